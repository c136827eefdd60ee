/*
 * Keeps a push connection open in the background: a foreground service holding a wake lock runs
 * one reader thread that blocks on DPS_API.DPS_RecvNotify and shows each received JSON message
 * through Notifications. onStartCommand initializes DPS on a worker thread and starts the reader
 * only when no reader runs and AiPNSDK.g_dpsToken is set; for OEMs other than g_oem_lookcam it
 * only takes the wake lock. RUN_THREAD is the stop flag shared by the reader, that worker and
 * onDestroy. Around each blocking receive the reader arms a repeating alarm to Alarm_Receiver and
 * cancels it afterwards, so the receiver can deinitialize a stale connection mid-wait.
 */
package com.torbemex.ppcs_api;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.aipn.AiPNSDK;
import com.view.ppcs.push.Notifications;
import com.view.ppcs.util.UiUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class DPS_Service extends Service {
    /**
     * Set true only inside the synchronized block that starts a reader; clearing it ends the
     * reader after its current pass, and a false value lets the next start command create a new
     * reader.
     */
    Boolean RUN_THREAD = false;
    Intent gIntent;
    Thread  readthread;
    /**
     * True once DPS_Init has called DPS_Initialize, whatever that call returned; reset to false
     * after each DPS_DeInitialize so the next DPS_Init calls DPS_Initialize again.
     */
    private boolean isDPSInit = false;

    private PowerManager.WakeLock wakeLock = null; // 唤醒锁

    public DPS_Service() {
    }

    public String TAG = "DPS_Service";

    /**
     * onStartCommand's worker runs DPS_Init before starting this reader, so the reader
     * deinitializes and clears isDPSInit first; without that reset its own DPS_Init would skip
     * DPS_Initialize and only return -1.
     */
    private Runnable DPS_RecvNotify = new Runnable() {
        @Override
        public void run() {
            try {
                int ret = -1;
                byte[] recvBuff = new byte[1408];
                int[] recvSize = new int[1];
                DPS_API.DPS_DeInitialize();
                isDPSInit = false;
                DPS_Init();
                while (RUN_THREAD) {
                    // recvSize is in/out: capacity before the call, received length after. It is
                    // reset every pass so a short message does not shrink the next capacity.
                    Arrays.fill(recvBuff, (byte) 0);
                    recvSize[0] = recvBuff.length;
                    // The alarm is armed only while DPS_RecvNotify blocks: Alarm_Receiver first
                    // fires 60 seconds in, then every 300 seconds, and can deinitialize DPS during
                    // a long wait; CancelAlarmTimer disarms it once the call returns.
                    SetAlarmTimer();
                    Log.d(TAG, "dpstoken is " + (AiPNSDK.g_dpsToken != null ? "set" : "null"));
                    ret = DPS_API.DPS_RecvNotify(AiPNSDK.g_dpsToken, recvBuff, recvSize, 24 * 60 * 60 * 1000);
                    Log.v(TAG, "DPS_RecvNotify:ret=" + ret);
                    CancelAlarmTimer();
                    // Negative returns: -12 (ERROR_DPS_OnRecvNotify) ends the loop; -1, -8 and -7
                    // (not initialized, failed to receive, failed to connect) reinitialize and
                    // wait 20 seconds; any other negative code, such as -3 (timeout), goes
                    // straight to the next pass.
                    if (ret < 0) {
                        writeToFile("DPS_RecvNotify Th read ret: "+ ret);
                        if (ret == -12)
                        {
                            RUN_THREAD = false;
                        } else if (ret == -1 || ret == -8 || ret == -7) {
                            DPS_API.DPS_DeInitialize();
                            isDPSInit = false;
                            ret = DPS_Init();
                            writeToFile("DPS_RecvNotify Thread - reInit in thread: " + ret);
                            // An interrupt from onDestroy during this sleep throws
                            // InterruptedException, which jumps to the outer catch and then to the
                            // final deinitialize.
                            Thread.sleep(20 * 1000);
                        }
                    } else {
                        // Only the first recvSize[0] bytes are decoded, using the platform default
                        // charset.
                        String recvString = new String(Arrays.copyOf(recvBuff, recvSize[0]));
                        Log.v(TAG, "DPS_RecvNotify:recvString=" + recvString);

                        try {

                            // The message must be a JSON object with string fields "content" and
                            // "custom_content"; a parse error or missing field is logged and the
                            // loop keeps reading.
                            JSONObject json_content = new JSONObject(recvString);
                            String content = json_content.getString("content");
                            String custom_content = json_content.getString("custom_content");

                            Notifications.getInstance(DPS_Service.this).showNotifications(content, custom_content, false);//显示
                        } catch (Exception e) {
                            Log.e(TAG, "Error json parser:" + e.toString());
                        }
                    }
                }
                RUN_THREAD = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after a normal exit and after any exception, so a finished reader leaves DPS
            // deinitialized and isDPSInit false for the next DPS_Init.
            DPS_API.DPS_DeInitialize();
            isDPSInit = false;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG,"onCreate");


          // From Android 8.0 a foreground notification needs a channel, so a silent channel is
          // created and the service is promoted to foreground under notification id 1; on older
          // versions it stays a background service.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              String CHANNEL_ONE_ID = "Service1";
              String CHANNEL_ONE_NAME = "Service1";
              NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                      CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_DEFAULT);
              NotificationManager manager = (NotificationManager) getSystemService(
                      Context.NOTIFICATION_SERVICE);
              notificationChannel.setSound(null, null);
              if (manager != null) {
                  manager.createNotificationChannel(notificationChannel);
              }
              Notification notification = new NotificationCompat.Builder(this, CHANNEL_ONE_ID)
                      .build();
              startForeground(1, notification);
          }


    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs before the OEM check, so every start command takes the wake lock; acquireWakeLock
        // keeps at most one at a time.
        acquireWakeLock();
        if(UiUtil.g_current_oem != UiUtil.g_oem_lookcam)
            return START_STICKY;

        // DPS_Init and the reader start run on a separate thread rather than the thread that
        // delivers onStartCommand; START_STICKY asks the system to recreate the service after it
        // is killed.
        new Thread(new Runnable() {
            public void run() {
                int ret = DPS_Init();
                gIntent = intent;
                Log.v(TAG,"onStartCommand");
                try {
                    // RUN_THREAD keeps this to one reader. Without g_dpsToken nothing starts until
                    // a later start command. The check and set are one step, so two close start
                    // commands cannot both start a reader.
                    synchronized (DPS_Service.this) {
                        if (!RUN_THREAD && AiPNSDK.g_dpsToken != null) {
                            RUN_THREAD = true;
                            readthread = new Thread(DPS_RecvNotify);
                            Log.v(TAG,"onStartCommand - readthread.start" );
                            readthread.start();
                        }
                    }
                } catch (Exception e) {
                    // Clears the flag so a later start command can try again.
                    RUN_THREAD = false;
                    Log.e(TAG, "DPS service readthread start exception: " + e.toString());
                }

            }
        }).start();

        return START_STICKY;
    }


    private static PackageInfo getPackageInfo(Context context) {
        try {
            // 获取packagemanager的实例
            PackageManager packageManager = context.getPackageManager();
            return packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void onDestroy() {
        // Clearing the flag stops the reader at the top of its next pass; the interrupt also cuts
        // short its 20-second sleep.
        RUN_THREAD = false;
        if (readthread != null) {
            readthread.interrupt();
            readthread = null;
        }
        releaseWakeLock();
        super.onDestroy();
    }

    /**
     * Returns null when the download fails, when decoding runs out of memory, or when
     * BitmapFactory cannot decode the stream.
     */
    public Bitmap getbitmap(String imageUri) {
        Bitmap bitmap = null;
        try {
            URL myFileUrl = new URL(imageUri);
            HttpURLConnection conn = (HttpURLConnection) myFileUrl
                    .openConnection();
            conn.setDoInput(true);
            conn.setUseCaches(true);
            conn.connect();
            // The stream is closed on every way out, an out-of-memory decode too.
            try (InputStream is = conn.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(is);
            }
            Log.v(TAG, "image download finished." + imageUri);
        } catch (OutOfMemoryError e) {

            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
            Log.v(TAG, "getbitmap bmp fail---");
            return bitmap;
        }
        return bitmap;
    }

    /**
     * DPS_Initialize is called only while isDPSInit is false, and the flag is then set even on
     * failure, so another attempt needs a deinitialize first; -2 (already initialized) is not
     * logged as an error. With the flag already set it returns -1 without calling the library.
     */
    public int DPS_Init() {
        String g_UID = "203.0.113.10";
        int g_PORT = 32750;
        String ConnLicense = "YOUR_DPS_LICENSE";
        int bRet = -1;
        if (!isDPSInit) {
            Log.d("guo..","will DPS_Initialize");
            bRet = DPS_API.DPS_Initialize(g_UID, g_PORT, ConnLicense, 0);

            Log.d("guo..","DPS_Init..ret="+bRet);
            if (bRet < 0 && bRet != -2)//不等于已经初始化，输出错误信息
            {
                String strMsg = String.format("DPS_Initialize fail ret=%d[%s]", bRet, getErrorCodeInfo(bRet));
                writeToFile(strMsg);
            }
            isDPSInit = true;
        } else {
            bRet = -1;
            writeToFile("DPS_Initialize AlreadyInitialized.");
        }
        return bRet;
    }

    /**
     * A partial wake lock keeps the CPU running with the screen off; it is acquired without a
     * timeout and held until releaseWakeLock runs in onDestroy, which nulls the field so the next
     * call creates a new lock.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getClass().getCanonicalName());
            if (wakeLock != null) {
                Log.i("PM", "call acquireWakeLock");
                wakeLock.acquire();

            }
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            Log.i("PM", "call releaseWakeLock");
            wakeLock.release();
            wakeLock = null;

        }
    }

    /**
     * Builds a PendingIntent with the same component and request code 0 as SetAlarmTimer so the
     * alarm manager matches it; extras are not part of intent matching, so the missing "msg" extra
     * does not matter.
     */
    private void CancelAlarmTimer()
    {
        if(UiUtil.g_current_oem != UiUtil.g_oem_lookcam)
            return;

        Intent alarmIntent = new Intent(this, Alarm_Receiver.class);
        PendingIntent sender;

        // Above Android 11 a PendingIntent must state its mutability, hence FLAG_IMMUTABLE.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            sender = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            sender = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        am.cancel(sender);
    }

    public void SetAlarmTimer() {
        if(UiUtil.g_current_oem != UiUtil.g_oem_lookcam)
            return;

        Intent alarmIntent = new Intent(this, Alarm_Receiver.class);

        alarmIntent.putExtra("msg", "timer");

        PendingIntent sender;

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            sender = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            sender = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        am.cancel(sender);
        int delayTime = 60;//单位秒
        int intervalTime = 60 * 5;//单位秒

        // Example: if elapsedRealtime() is 1,000,000 ms, the first broadcast is due at 1,060,000
        // and later ones every 300,000 ms, at 1,360,000, 1,660,000 and so on; the wakeup type
        // delivers them even while the device sleeps.
        am.setRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,   //系统启动后开始算起
                SystemClock.elapsedRealtime() + delayTime * 1000,//延迟多久后开始定时器(延迟60秒后启动定时器)
                intervalTime * 1000,//重复间隔
                sender
        );
    }
    /**
     * Turns a DPS return code from 0 to -14 into its constant name for DPS_Init's failure log;
     * positive values get a note that they may be a handle or data size, other negatives a generic
     * message.
     */
    private String getErrorCodeInfo(int errorCode) {
        String RetMsg = "";
        switch (errorCode) {
            case 0: {
                RetMsg = "NDT_ERROR_NoError";
            }
            break;

            case -1: {
                RetMsg = "ERROR_DPS_NotInitialized";
            }
            break;

            case -2: {
                RetMsg = "ERROR_DPS_AlreadyInitialized";
            }
            break;

            case -3: {
                RetMsg = "ERROR_DPS_TimeOut";
            }
            break;

            case -4: {
                RetMsg = "ERROR_DPS_FailedToResolveHostName";
            }
            break;

            case -5: {
                RetMsg = "ERROR_DPS_FailedToCreateSocket";
            }
            break;

            case -6: {
                RetMsg = "ERROR_DPS_FailedToBindPort";
            }
            break;

            case -7: {
                RetMsg = "ERROR_DPS_FailedToConnectServer";
            }
            break;

            case -8: {
                RetMsg = "ERROR_DPS_FailedToRecvData";
            }
            break;

            case -9: {
                RetMsg = "ERROR_DPS_NotEnoughBufferSize";
            }
            break;

            case -10: {
                RetMsg = "ERROR_DPS_InvalidAES128Key";
            }
            break;

            case -11: {
                RetMsg = "ERROR_DPS_InvalidToken";
            }
            break;

            case -12: {
                RetMsg = "ERROR_DPS_OnRecvNotify";
            }
            break;

            case -13: {
                RetMsg = "ERROR_DPS_OnAcquireToken";
            }
            break;

            case -14: {
                RetMsg = "ERROR_DPS_NotOnRecvNotify";
            }
            break;

            default: {
                if (errorCode > 0)
                    RetMsg = "UnknownError, May be a handle value or Data Size!";
                else
                    RetMsg = "Unknown, something is wrong!";
            }
            break;
        }
        return RetMsg;
    }

    private static void writeToFile(String msg) {
    }
}
