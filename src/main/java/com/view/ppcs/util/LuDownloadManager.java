/*
 * Runs one download at a time from a FIFO queue, with every piece of shared state guarded by
 * globalLock. download() queues a model and starts work only when nothing is current;
 * audoDownloadNextFile takes the head, records it in downloadModel together with its Call, and
 * runs it on a new thread. When that thread finishes, it starts the next model only if its own
 * model and call are still the current ones. cancel and cancelAllDownload clear downloadModel and
 * mCall, and a worker detects this through isStopped(model, call). Progress for file downloads
 * goes to the manager-wide callback; stream models talk only to their own callback.
 */
package com.view.ppcs.util;

import android.content.Context;
import android.util.Log;

import com.view.ppcs.DataCenter.LuDevFileManager;
import com.view.ppcs.DataCenter.LuDevFileManager.LuDevFileModel;
import com.view.ppcs.DataCenter.LuLocalFileModel;
import com.view.ppcs.DataCenter.LuLocalFileSQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 云存储文件下载
 * Downloads cloud files over HTTP, one at a time in queue order, like LuDevFileManager does over
 * P2P. A model with mInterface set is streamed to it chunk by chunk; any other model is written
 * to its tempPath, renamed to targetPath and recorded as a cloud file.
 */
public class LuDownloadManager {

    private static final String TAG = "LuDownloadManager";

    /**
     * Each read takes up to 20480 bytes.
     */
    private static final int g_readSize = 1024 * 20;

    private static LuDownloadManager g_downloadManager = null;

    private Context m_context;

    private List<LuDevFileModel> willDownloadFileArrM = new ArrayList<LuDevFileModel>();   //等待下载的列表
    private LuDevFileModel downloadModel = null;                                          //当前正在下载中的模型
    private Call mCall = null;                                                            //当前的请求
    /**
     * Guards the queue, downloadModel, mCall, and the progress fields of the current model.
     */
    private Object globalLock = new Object();

    private LuDevFileManager.LuDevFileManagerCallback mInterface = null;

    private OkHttpClient mHttpClient = null;

    public static synchronized LuDownloadManager getInstance(Context context) {
        if (g_downloadManager == null) {
            // Holding the application context keeps this long-lived singleton from holding on to
            // an activity.
            g_downloadManager = new LuDownloadManager(context.getApplicationContext());
        }
        return g_downloadManager;
    }

    private LuDownloadManager(Context context) {
        m_context = context;
        // The 10-second read timeout limits each wait for data, not the whole transfer.
        mHttpClient = new OkHttpClient().newBuilder()
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    //设置回调接口
    public void setInterface(LuDevFileManager.LuDevFileManagerCallback callback) {
        mInterface = callback;
    }

    //开始下载，正在下载时加入等待队列
    public void download(LuDevFileModel aFileModel) {
        synchronized (globalLock) {
            boolean isStream = aFileModel.mInterface != null;
            // Stream models skip this check because they produce no file; a file model is refused
            // once the database has a row for its fileID.
            if (!isStream && LuLocalFileSQLiteOpenHelper.getInstance(m_context).queryFileByFileID(aFileModel.fileID) != null) {
                Log.d(TAG, aFileModel.displayName + " did downloaded, donot download it again...");
                return;
            }
            // The current job is matched by reference, and the queue through contains.
            if (downloadModel == aFileModel || willDownloadFileArrM.contains(aFileModel)) {
                Log.d(TAG, aFileModel.displayName + " is downloading or waiting...");
                return;
            }

            if (!isStream) {
                aFileModel.downloadState = LuDevFileManager.LuDownloadState_wait;
                // The UI hears the wait state before the model is queued.
                updateState(aFileModel, aFileModel.downloadProgress());
            }
            willDownloadFileArrM.add(aFileModel);
            // When a download is already running, its worker thread starts this one after it
            // finishes.
            if (downloadModel == null) {
                audoDownloadNextFile();
            }
        }
    }

    //取消一个下载，已下载的临时文件删除
    public void cancel(LuDevFileModel fileModel) {
        synchronized (globalLock) {
            if (downloadModel == fileModel) {
                if (mCall != null) {
                    // Cancelling the call makes the worker's blocked execute or read throw, and
                    // the worker then finds through isStopped that it has been stopped.
                    mCall.cancel();
                }
                // Cleared before the next job starts, so the old worker's end-of-run check no
                // longer matches and it does not start another job.
                downloadModel = null;
                mCall = null;
                audoDownloadNextFile();
            } else if (willDownloadFileArrM.contains(fileModel)) {
                willDownloadFileArrM.remove(fileModel);
            } else {
                return;
            }
            // Resets the model only after the queue state has changed, which also deletes its temp
            // file.
            resetModel(fileModel);
        }
    }

    public void cancelAllDownload() {
        synchronized (globalLock) {
            List<LuDevFileModel> cancelled = new ArrayList<LuDevFileModel>(willDownloadFileArrM);
            willDownloadFileArrM.clear();
            if (downloadModel != null) {
                if (mCall != null) {
                    mCall.cancel();
                }
                // The running model goes first, so its reset is reported first.
                cancelled.add(0, downloadModel);
                downloadModel = null;
                mCall = null;
            }
            for (LuDevFileModel fileM : cancelled) {
                resetModel(fileM);
            }
        }
    }

    private void resetModel(LuDevFileModel fileModel) {
        // Stream models have no temp file and no UI state to reset.
        if (fileModel.mInterface != null) {
            return;
        }
        FileUtil.deleteFile(fileModel.tempPath);
        fileModel.downloadedSize = 0;
        fileModel.downloadState = LuDevFileManager.LuDownloadState_none;
        updateState(fileModel, 0);
    }

    private void updateState(LuDevFileModel fileModel, float progress) {
        // A local copy, so a setInterface(null) on another thread cannot clear the field between
        // the check and the call.
        LuDevFileManager.LuDevFileManagerCallback callback = mInterface;
        if (callback != null) {
            callback.updateDownloadState(fileModel.downloadState, progress, fileModel.fileID, fileModel.positionInAdapter);
        }
    }

    //等待表中的下一个任务，调用时持有 globalLock
    private void audoDownloadNextFile() {
        if (willDownloadFileArrM.size() == 0) {
            return;
        }
        // Takes from the front of the queue, giving first-in, first-out order.
        final LuDevFileModel model = willDownloadFileArrM.remove(0);
        Request request = new Request.Builder().url(model.devAbsolutPath).build();
        final Call call = mHttpClient.newCall(request);
        // Set under the lock before the thread starts, so isStopped sees this model as current
        // from the first chunk.
        downloadModel = model;
        mCall = call;
        Log.d(TAG, "will download " + model.devAbsolutPath);

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                if (model.mInterface != null) {
                    ok = doStreamDownload(model, call);
                } else {
                    ok = doFileDownload(model, call);
                }
                Log.d(TAG, model.displayName + " download end, success " + ok);

                synchronized (globalLock) {
                    // If a cancel has already moved on to another job, this thread must not clear
                    // that job or start a second one.
                    if (downloadModel == model && mCall == call) {
                        downloadModel = null;
                        mCall = null;
                        audoDownloadNextFile();
                    }
                }
            }
        }).start();
    }

    //边下边播，交给模型的回调，回调返回 false 时停止
    private boolean doStreamDownload(LuDevFileModel model, Call call) {
        LuDevFileManager.LuDownloadInterface callback = model.mInterface;
        boolean goOn = true;
        boolean finished = false;
        try (Response response = call.execute()) {
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                InputStream in = body.byteStream();
                byte[] buffer = new byte[g_readSize];
                int readLen;
                // The receiver stops the transfer by returning false.
                while (goOn && (readLen = in.read(buffer)) != -1) {
                    if (readLen > 0) {
                        // Each chunk gets its own array, so the receiver may keep it while the
                        // buffer is reused.
                        byte[] data = new byte[readLen];
                        System.arraycopy(buffer, 0, data, 0, readLen);
                        goOn = callback.handleFileData(data, readLen, false);
                    }
                }
                // Finished only if the stream reached its end and the receiver never asked to
                // stop.
                finished = goOn;
            } else {
                Log.d(TAG, "http error " + response.code());
            }
        } catch (IOException e) {
            Log.d(TAG, "stream download failed: " + e.toString());
        }
        // 读完或者失败时告诉接收方数据已经结束；被取消或被接收方停止的不再回调
        if (goOn && !isStopped(model, call)) {
            // A null chunk with the end flag marks the end of data, after a full read and after a
            // failure alike.
            callback.handleFileData(null, 0, true);
        }
        return finished;
    }

    private boolean isStopped(LuDevFileModel model, Call call) {
        synchronized (globalLock) {
            return downloadModel != model || mCall != call;
        }
    }

    //下载到文件：先写临时文件，完成后改名并存入数据库
    private boolean doFileDownload(LuDevFileModel model, Call call) {
        File tempFile = new File(model.tempPath);
        // createFile makes the parent folder; the stream below then truncates any earlier partial
        // file.
        FileUtil.createFile(model.tempPath);
        model.downloadedSize = 0;
        boolean complete = false;
        try (Response response = call.execute(); FileOutputStream out = new FileOutputStream(tempFile, false)) {
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                InputStream in = body.byteStream();
                byte[] buffer = new byte[g_readSize];
                int readLen;
                while ((readLen = in.read(buffer)) != -1) {
                    // Checking and writing under one lock means that once a cancel returns, no
                    // further bytes are written or reported.
                    synchronized (globalLock) {
                        if (isStopped(model, call)) {
                            break;
                        }
                        out.write(buffer, 0, readLen);
                        model.downloadedSize += readLen;
                        model.downloadState = LuDevFileManager.LuDownloadState_downloading;
                        updateState(model, model.downloadProgress());
                    }
                }
                // A break leaves readLen at 0 or more, so only a read that reached the end counts
                // as complete.
                complete = readLen == -1;
            } else {
                Log.d(TAG, "http error " + response.code());
            }
        } catch (IOException e) {
            Log.d(TAG, "file download failed: " + e.toString());
        }

        synchronized (globalLock) {
            if (isStopped(model, call)) {
                // 已被取消，cancel 已经通知界面；临时文件不保留，除非它又在等待或下载中
                if (downloadModel != model && !willDownloadFileArrM.contains(model)) {
                    FileUtil.deleteFile(model.tempPath);
                }
                return false;
            }
            if (!complete) {
                // Reached on an HTTP error, an I/O error or a timeout; the partial file is dropped
                // and the failed state is reported.
                FileUtil.deleteFile(model.tempPath);
                model.downloadedSize = 0;
                model.downloadState = LuDevFileManager.LuDownloadState_failed;
                updateState(model, 0);
                return false;
            }
            tempFile.renameTo(new File(model.targetPath));
            // The success state is set under the lock; the database row and the final report come
            // after it is released.
            model.downloadState = LuDevFileManager.LuDownloadState_succeed;
        }

        //存进数据库，文件名用云文件的标题（播放界面从 "HH:mm:ss-HH:mm:ss" 读出时长），日期用录像时间
        LuLocalFileModel fileModel = new LuLocalFileModel(model.fileID, model.devid, model.displayName != null ? model.displayName : model.fileID,
                model.targetPath, model.previewPath, model.time, "00:00", new File(model.targetPath).length(), LuLocalFileModel.LuLocalFileType_cloud);
        // The insert makes a later download() of the same fileID return early.
        LuLocalFileSQLiteOpenHelper.getInstance(m_context).insertModel(fileModel);

        // A progress of 1.0 is the final success report to the UI.
        updateState(model, 1.0f);
        return true;
    }
}
