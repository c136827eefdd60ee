/*
 * Keeps one process-wide crash handler that writes each uncaught exception to a file and then
 * passes it on to whatever default handler was installed before it. init must run with a context
 * before any crash, because saveCrashInfo reads m_context. The file is written before the previous
 * handler is called, because that handler normally ends the process. If there was no previous
 * handler, the exception goes no further once the file is written.
 */
package com.view.ppcs.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes an uncaught exception, with the app version and the phone model, to a crash file in the
 * external "Log" directory (next to the logcat files), then lets the default handler end the
 * process as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static CrashHandler g_instance = null;
    private Context m_context;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static synchronized CrashHandler getInstance() {
        if (g_instance == null) {
            g_instance = new CrashHandler();
        }
        return g_instance;
    }

    public void init(Context context) {
        m_context = context;
        // Installing twice must not make this handler its own default.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            // Keeps the earlier handler so that uncaughtException can chain to it.
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
        saveCrashInfo(thread, ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashInfo(Thread thread, Throwable ex) {
        // getExternalFilesDir returns null when external storage is not available; then only the
        // log line records the crash.
        File dir = m_context.getExternalFilesDir("Log");
        if (dir == null) {
            return;
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // One timestamp serves both the file name and the "time:" line, so they agree. Two crashes
        // in the same second share a name, and FileWriter replaces the first file.
        long crashTime = System.currentTimeMillis();
        File file = new File(dir, "crash_" + DateUtil.getDateToString(crashTime, "yyyyMMddHHmmss") + ".txt");
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(file));
            writer.println("time: " + DateUtil.getDateToString(crashTime, "yyyy-MM-dd HH:mm:ss"));
            // getPackageInfo can throw NameNotFoundException, which the generic catch handles; the
            // lines written before it stay in the file.
            writer.println("version: " + m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0).versionName);
            writer.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE);
            writer.println("thread: " + thread.getName());
            ex.printStackTrace(writer);
        } catch (IOException e) {
            Log.e(TAG, "write crash file failed", e);
        } catch (Exception e) {
            Log.e(TAG, "read crash info failed", e);
        } finally {
            // close flushes the buffered text to the file.
            if (writer != null) {
                writer.close();
            }
        }
    }
}
