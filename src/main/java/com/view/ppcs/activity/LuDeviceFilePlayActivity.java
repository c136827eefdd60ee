/*
 * Plays one recorded camera video full screen from one of three sources chosen by the "filetype"
 * extra. The sources are an SD-card file on the device, driven remotely through LuPPCSDataCenter;
 * an online cloud file streamed through LuDownloadManager; and an offline cloud file read from
 * local storage on a worker thread. The static fileModel (SD and online cloud) or localModel
 * (offline cloud) must be set before onCreate, because setupSubviews reads the title from it.
 * Cloud stream bytes go to LuPPCSParseTool. Frames arrive through the LuPPCSDataCenterInterface
 * callbacks, are filtered for key frames and are pushed to the LuDisplayManager view.
 * handleMediaData turns what the display reports into time values and posts to mUIHandler so the
 * seek bar, label and end-of-playback dialog change on the main thread. mPlayState is set under
 * synchronized blocks in the control methods and is polled by the file reader and download
 * callback to stop them.
 */
package com.view.ppcs.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuDevFileManager;
import com.view.ppcs.DataCenter.LuLocalFileModel;
import com.view.ppcs.DataCenter.LuMediaObject;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.DataCenter.LuPPCSDataCenterInterface;
import com.view.ppcs.DisplayManager.LuDisplayManager;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.util.LuDownloadManager;
import com.view.ppcs.util.UiUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import mykj.ppcstool.com.LuPPCSParseTool;

import org.json.JSONException;
import org.json.JSONObject;

public class LuDeviceFilePlayActivity extends BaseActivity implements LuPPCSDataCenterInterface, LuDisplayManager.LuDisplayManagerCallback {

    /**
     * Values of the "filetype" intent extra; they pick the control path in play, pause, resume,
     * stop and seek2Position.
     */
    public static int LuPlaybackFileType_sd = 0;
    public static int LuPlaybackFileType_cloud_online = 1;
    public static int LuPlaybackFileType_cloud_offline = 2;

    public Context m_context = null;
    private String TAG = "LuDeviceFilePlayActivity";

    /**
     * Read for its display name, device path and download callback in SD and online cloud
     * playback.
     */
    public static LuDevFileManager.LuDevFileModel fileModel = null;
    /**
     * Read only for offline cloud playback: fileName gives the title and filePath the file that
     * readLocalFileFrame opens.
     */
    public static LuLocalFileModel localModel = null;
    public LuCameraModel mCamModel = null;

    /**
     * Set by doBackAction so that onDestroy does not stop playback and release the decoder a
     * second time.
     */
    private boolean isDestroyed = false;
    private boolean isPlaying = false;
    /**
     * Gates handleAudioData; while false every audio frame is dropped before decoding.
     */
    private boolean isListening = true;
    private boolean isRecording = false;

    /**
     * Starts true so video frames are dropped until the first key frame, and is set again when an
     * SD frame-number gap is seen.
     */
    private boolean bWaitKeyframe = true;
    /**
     * For SD files, the last frame number received from the device; for cloud files, a counter
     * reset to 1 in play that numbers frames in arrival order.
     */
    private long mLastFrameNum = -1;

    private LuDeviceParamReceiver mParamReceiver=null;
    private LuDeviceStateReceiver mStateReceiver=null;
    /**
     * Control codes sent as the command argument of playDeviceFile for SD files.
     */
    private int LuPlaybackControl_play = 1;
    private int LuPlaybackControl_pause = 2;
    private int LuPlaybackControl_resume = 3;
    private int LuPlaybackControl_seek = 4;
    private int LuPlaybackControl_stop = 5;

    /**
     * Local playback states; stop is the one the reader thread, download callback and
     * handleVideoData check to end work.
     */
    private int LuPlaybackState_play = 1;
    private int LuPlaybackState_pause = 2;
    private int LuPlaybackState_stop = 3;

    /**
     * Written inside synchronized(this) by the control methods but read without the lock by the
     * worker thread and callbacks.
     */
    private int mPlayState = LuPlaybackState_stop;

    /**
     * Selected means playing: onResume resumes only a selected button, and the play-end message
     * deselects it.
     */
    private ImageButton mPlayBtn = null;

    private LuDisplayManager mDispMan = null;
    private LinearLayout mBottomLayout = null;
    private LinearLayout mTopLayout = null;
    private SeekBar mSeekbar = null;

    private TextView mTimeTextview = null;

    /**
     * True while the user drags the seek bar, so handleMediaData does not move the thumb under the
     * finger.
     */
    private boolean isSeeking = false;

    /**
     * Separates the first onResume, which starts playback, from later ones, which resume it.
     */
    private boolean mIsFirstAppear = true;

    private int filetype = LuPlaybackFileType_sd;

    /**
     * Mirrors the resumed state: true between onResume and onPause.
     */
    private boolean isActiveState = false;

    /**
     * The timer is a self-reposting TimerRunnable on this handler; mRunnable non-null means a
     * chain is running.
     */
    private Handler mTimerHandler = null;
    private boolean isStartTimer = false;
    private LuDeviceFilePlayActivity.TimerRunnable mRunnable = null;
    private int mTimerMSecond=0;

    /**
     * Reset to zero by startTimer.
     */
    public int mTimerCount=0;

    /**
     * Runs doLayoutSubviews on each global layout pass of a view tree it is added to.
     */
    ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            doLayoutSubviews();
        }
    };
    /**
     * Kept in step with the orientation in onConfigurationChanged; it decides whether back leaves
     * full screen and whether the toolbars auto-hide.
     */
    private boolean isLandscape=false;

    //音频相关
    private int mUserid=0;
    //音频数组
    private static List<Integer> mSamplerateList = Arrays
            .asList(new Integer[]{8000, 16000, 32000});
    /**
     * Indexed by the codec number in handleAudioData: 0 is G711A, 1 PCMA, 2 AAC and 3 G711U.
     */
    private static List<String> mAudioCodecList = Arrays.asList(new String[]{"G711A", "PCMA", "AAC","G711U"});
    /**
     * Sample rate the listen decoder was last set to for cloud audio; zero means not yet, so the
     * first audio frame sets it up.
     */
    private int samplerate = 0;
    /**
     * At one tick per second the toolbars hide on the sixth tick after a tap, about six seconds
     * later.
     */
    private int tapStaticCount;//上次点击显示区域后经过的定时器次数


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_context=LuDeviceFilePlayActivity.this;
        // requestWindowFeature has to come before setContentView; any exception it throws is
        // ignored so the screen still opens.
        try {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            //全屏
        } catch (Exception e) {
        }

        try {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {}

        setContentView(R.layout.activity_lu_device_file_play);

        // Without extras, mCamModel stays null and filetype stays SD.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String devid = extras.getString("devid");
            if (devid == null) {
                devid = getIntent().getStringExtra("devid");
            }
            if (devid != null) {
                // The camera is looked up by id in the shared data center; if none matches,
                // mCamModel keeps its null value.
                LuCameraModel camModel = LuPPCSDataCenter.getInstance().camModelForDevID(devid);

                if (camModel != null) {
                    this.mCamModel = camModel;
                }
            }

            filetype = extras.getInt("filetype", LuPlaybackFileType_sd);
        }

        // Must run after filetype is read, since it picks the title source and parses durations by
        // type. It also assigns mDispMan, which the decoder calls below need.
        setupSubviews();
        // Only SD playback listens for broadcasts: the control-result notice that reports the end
        // of playback, and device state updates.
        if (filetype == LuPlaybackFileType_sd) {
            //主动请求相关通知
            mParamReceiver = new LuDeviceParamReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("g_controlResultNotification");
            // From Android O on, the flag form of registerReceiver is used to register the
            // receiver as not exported.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                m_context.registerReceiver(mParamReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                m_context.registerReceiver(mParamReceiver, intentFilter);

            mStateReceiver = new LuDeviceStateReceiver();
            IntentFilter stateFilter = new IntentFilter();
            stateFilter.addAction("LuDeviceStateUpdateIntentAction");
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                m_context.registerReceiver(mStateReceiver, stateFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                m_context.registerReceiver(mStateReceiver, stateFilter);
        }

        //启动一个定时器
        startTimer(1000);
        // The video decoder is keyed by device id. For SD files the audio decoder is also set up
        // at once with the device's stored sample rate and audio type. Cloud audio sets it up in
        // handleAudioData instead, once a frame's sample-rate index is known.
        mDispMan.initMediaDecoder(mCamModel.devId);
        if (filetype == LuPlaybackFileType_sd) {
            mDispMan.initListenDecoder(LuPPCSDataCenter.getInstance().getSamplerate(mCamModel.devId),LuPPCSDataCenter.getInstance().getAudioType(mCamModel.devId));
        }
    }

    public void setupSubviews() {
        mPlayBtn = findViewById(R.id.play_btn);
        // Starts selected so that the button shows the playing state playback begins in.
        mPlayBtn.setSelected(true);

        mBottomLayout = findViewById(R.id.bottomtool_layout);
        mTopLayout = findViewById(R.id.toptool_layout);

        mSeekbar = findViewById(R.id.seekbar);

        mTimeTextview = findViewById(R.id.duration_textview);

        LinearLayout backLayout = findViewById(R.id.back_layout);
        backLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In landscape the first back press only returns to portrait; it leaves
                        // the screen only in portrait.
                        if (isLandscape) {
                            quitFullScreen();
                        }
                        else {
                            doBackAction();
                        }
                    }
                }
        );

        TextView backTextview = findViewById(R.id.back_textview);

        String strTitle = "";
        // SD and online cloud files take their title from fileModel, offline ones from localModel;
        // any other filetype leaves the title empty.
        if (filetype == LuPlaybackFileType_sd || filetype == LuPlaybackFileType_cloud_online) {
            strTitle = fileModel.displayName;
        }
        else if (filetype == LuPlaybackFileType_cloud_offline) {
            strTitle = localModel.fileName;
        }

        backTextview.setText(strTitle);
        // Cloud titles are read as a time range at fixed positions: start hour, minute and second
        // at 0-2, 3-5 and 6-8, end at 9-11, 12-14 and 15-17. A title shorter than 17 characters,
        // or with non-digits at those places, throws here.
        if (filetype == LuPlaybackFileType_cloud_offline || filetype == LuPlaybackFileType_cloud_online) {
            Log.d(TAG, "strTitle = " + strTitle);

            int iStartHour = Integer.valueOf(strTitle.substring(0, 2));
            int iStartMinute = Integer.valueOf(strTitle.substring(3, 5));
            int iStartSecond = Integer.valueOf(strTitle.substring(6, 8));

            int iEndHour = Integer.valueOf(strTitle.substring(9, 11));
            int iEndMinute = Integer.valueOf(strTitle.substring(12, 14));
            int iEndSecond = Integer.valueOf(strTitle.substring(15, 17));

            int iTotalStart = iStartHour * 3600 + iStartMinute * 60 + iStartSecond;
            int iTotalEnd = iEndHour * 3600 + iEndMinute * 60 + iEndSecond;

            int iTotalDuration = 0;

            // An end earlier than the start is taken as a range over midnight. For example, start
            // 23:50:00 (85800 s) and end 00:10:30 (630 s) give 86400 - 85800 + 630 = 1230 s, shown
            // as "20:30" with mTotalTime 1230000.
            if (iTotalStart > iTotalEnd) {
                iTotalDuration = (3600 * 24 - iTotalStart) + iTotalEnd;
            } else {
                iTotalDuration = iTotalEnd - iTotalStart;
            }
            int iHour = (iTotalDuration / 3600);
            int iMinute = (iTotalDuration - 3600 * iHour) / 60;
            int iSecond = iTotalDuration % 60;

            // Stored in milliseconds, matching setTotalTime and the seek bar range set in
            // mUIHandler.
            mTotalTime = iTotalDuration * 1000;
            mTotalTimeStr = iHour > 0 ? String.format("%02d:%02d:%02d", iHour, iMinute, iSecond) : String.format("%02d:%02d", iMinute, iSecond);
        }

        mDispMan = findViewById(R.id.displayManagerView);
        // Registers this activity for display callbacks such as handleMediaData and
        // didSingleTapDisplayView.
        mDispMan.setInterface(this);
        mDispMan.isPlaybackMode = true;

        // Disabled until the first time update of an SD file; the seek listener is set up regardless.
        mSeekbar.setEnabled(false);
        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // Raised on touch so handleMediaData stops moving the thumb until the drag ends.
                isSeeking = true;
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in milliseconds because the maximum is mTotalTime; seek2Position
                // sends it only for SD files, the only type whose bar gets enabled.
                seek2Position(seekBar.getProgress());
                isSeeking = false;
            }
        });
    }

    protected void onResume() {
        super.onResume();

        isActiveState = true;

        if (mIsFirstAppear) {
            // Later resumes go on from the pause that onPause made.
            mIsFirstAppear = false;
            // Registers this activity for the data center's video, audio and media callbacks
            // before playback starts, so the first frames are not missed.
            LuPPCSDataCenter.getInstance().setInterface(this);

            if (filetype == LuPlaybackFileType_sd) {
                play();
            }
            else {
                // Cloud playback asks the data center to deliver media data for this device before
                // the local file or download starts feeding bytes.
                LuPPCSDataCenter.getInstance().enableCallbackMediaData(mCamModel.devId, true);
                play();
            }

            doLayoutSubviews();
        }
        else if (mPlayBtn.isSelected()) {
            // A playback the user paused with the play button, or one that has ended, stays so.
            resume();
        }
    }

    /**
     * Pausing only a running playback keeps onPause from sending an SD pause command when nothing
     * is playing.
     */
    protected void onPause() {
        super.onPause();

        isActiveState = false;

        if (mPlayState == LuPlaybackState_play) {
            pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroyed without the back action (e.g. by the system): the timer, the playback with its
        // download and media callback, and the decoder are released here as doBackAction does.
        if (!isDestroyed) {
            isDestroyed = true;
            stopTimer();
            stop();
            mDispMan.deinitMediaDecoder();
            mDispMan.destroyDisplayManager();
        }
        // Both receivers are registered only for SD files; unregisterReceiver throws for one that
        // was never registered, which these catch blocks absorb.
        try
        {
            m_context.unregisterReceiver(mStateReceiver);
        }
        catch (Exception ex)
        {

        }

        try
        {
            m_context.unregisterReceiver(mParamReceiver);
        }
        catch (Exception ex)
        {

        }
        super.onDestroy();
    }

    public void onBackPressed() {
        doBackAction();
    }

    private void quitFullScreen() {
        Log.d(TAG, "will exit fullscreen");
        // Forcing portrait makes onConfigurationChanged clear isLandscape when the change is
        // delivered there.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    //启动定时器
    public void startTimer(int msecond)
    {
        // Repeated calls only reset the count and interval; no second runnable chain starts while
        // one exists.
        mTimerCount=0;
        mTimerMSecond = msecond;
        if (mTimerHandler == null)
        {
            // Created without an explicit looper, so it uses the looper of the calling thread, the
            // main thread when called from onCreate.
            mTimerHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (isStartTimer)
                        timerAction();
                }
            };
        }
        if (mRunnable == null)
        {
            mRunnable = new LuDeviceFilePlayActivity.TimerRunnable();

            //第二个参数表示多长时间运行一次
            mTimerHandler.postDelayed(mRunnable, mTimerMSecond);
        }
    }

    //停止定时器
    public void stopTimer()
    {
        isStartTimer=false;
        Log.d(TAG,"stopTimer...");
        if (mRunnable != null)
        {
            Log.d(TAG,"stopTimer...22");
            // Removing the pending runnable and nulling the handler ends the chain, since
            // TimerRunnable reposts only while mTimerHandler is non-null.
            mTimerHandler.removeCallbacks(mRunnable);
            mRunnable = null;
            mTimerHandler = null;
        }
    }


    public void timerAction()
    {
        // Only landscape auto-hides the toolbars. After more than five ticks since the last tap
        // they are hidden, and each later tick hides them again.
        if (isLandscape){
            tapStaticCount++;
            if(tapStaticCount>5){
                hideToolViews(true);
            }
        }
    }

    /**
     *
     * 屏幕旋转后设置相应的布局
     */

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(TAG, "this.getResources().getConfiguration().orientation = " + this.getResources().getConfiguration().orientation);

        // The orientation is read from the activity's current resources, not from newConfig.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            isLandscape=true;
        }else{
            isLandscape=false;
        }
        doLayoutSubviews();
    }

    public void doLayoutSubviews() {
        // Guards calls made before setupSubviews has found the views.
        if (m_context == null || mDispMan == null) {
            return;
        }

        mTopLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the worker thread started by play() for offline cloud files and feeds the raw file
     * to the stream parser in 20 KB chunks.
     */
    private void readLocalFileFrame() {
        FileInputStream fis = null;
        try {
            try {
                fis = new FileInputStream(new File(localModel.filePath));

                int readSize = 1024 * 20;
                byte[] recvData = new byte[readSize];
                int readLen = 0;

                // Stops when playback is stopped, at end of file (-1), or after a read shorter
                // than the buffer, which is taken as the last chunk.
                while (mPlayState != LuPlaybackState_stop) {
                    readLen = fis.read(recvData);
                    if (readLen == -1) {
                        break;
                    }

                    Log.i(TAG, "will decodeCSStreamData " + mCamModel.devId + " readLen = " + readLen);

                    if (readLen > 0) {
                        //解码H264
                        LuPPCSParseTool.decodeCSStreamData(mCamModel.devId, recvData, readLen);
                    }

                    if (readLen < readSize) {
                        break;
                    }
                }

                // Pushed after the loop ends, whether by end of file or by stop, as the empty H264
                // end marker; a zero-length media object is what handleMediaData treats as the end
                // of playback.
                LuMediaObject mediaObj = new LuMediaObject(null, 0, 0, 0, "H264", true, true);
                mDispMan.pushMediaData(mediaObj);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "readLocalFileFrame exception: " + e.toString());
            }
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks a random id from 1 to 100 that differs from the previous one. For example, 0.734 gives
     * 73.4, then 73, then 74. Each SD play request therefore carries a fresh user id, which the
     * later pause, resume, seek and stop commands reuse.
     */
    public void updateUserid() {
        int userid =1;
        while(true) {
            double num = Math.random();
            num = num * 100;
            userid = (int)num + 1;
            if (userid != mUserid) {
                mUserid = userid;
                break;
            }
        }
    }

    public void play() {
        synchronized (this) {
            // The state is set first so the reader thread and download callback started below see
            // a running playback.
            mPlayState = LuPlaybackState_play;
            if (filetype == LuPlaybackFileType_sd) {
                updateUserid();
                LuPPCSDataCenter.getInstance().playDeviceFile(fileModel.devAbsolutPath,
                        mUserid, LuPlaybackControl_play, 0, mCamModel.devId);
            } else if (filetype == LuPlaybackFileType_cloud_offline) {
                // Frame numbering restarts at 1 and the parser cache for this device is cleared,
                // so bytes left from an earlier stream are not mixed in.
                mLastFrameNum = 1;
                LuPPCSParseTool.clearCSStreamCache(mCamModel.devId);
                new Thread(new Runnable() {
                    public void run() {
                        readLocalFileFrame();
                    }
                }).start();
            } else if (filetype == LuPlaybackFileType_cloud_online) {
                mLastFrameNum = 1;
                LuPPCSParseTool.clearCSStreamCache(mCamModel.devId);
                // Each downloaded chunk goes to the parser, and the end flag becomes the empty end
                // marker. The callback returns false once playback is stopped.
                fileModel.mInterface = new LuDevFileManager.LuDownloadInterface() {
                    @Override
                    public boolean handleFileData(byte[] data, int len, boolean isEnd) {
                        if (isEnd == true) {
                            LuMediaObject mediaObj = new LuMediaObject(null, 0, 0, 0, "H264", true, true);
                            mDispMan.pushMediaData(mediaObj);
                        } else {
                            LuPPCSParseTool.decodeCSStreamData(mCamModel.devId, data, len);
                        }
                        return mPlayState != LuPlaybackState_stop;
                    }
                };
                LuDownloadManager.getInstance(m_context).download(fileModel);
            }
        }
    }

    public void pause() {
        Log.d(TAG, "will pause");
        // The decoder is paused before the lock is taken; for cloud files this and the state
        // change are all that pausing does.
        mDispMan.pauseDecode(true);

        synchronized (this) {
            if (filetype == LuPlaybackFileType_sd) {
                LuPPCSDataCenter.getInstance().playDeviceFile(fileModel.devAbsolutPath, mUserid, LuPlaybackControl_pause, 0, mCamModel.devId);
            }

            mPlayState = LuPlaybackState_pause;
        }
    }

    public void resume() {
        Log.d(TAG, "will resume");
        mDispMan.pauseDecode(false);

        synchronized (this) {
            if (filetype == LuPlaybackFileType_sd) {
                LuPPCSDataCenter.getInstance().playDeviceFile(fileModel.devAbsolutPath, mUserid, LuPlaybackControl_resume, 0, mCamModel.devId);
            }

            mPlayState = LuPlaybackState_play;
        }
    }

    public void stop() {
        synchronized (this) {
            if (filetype == LuPlaybackFileType_sd) {
                LuPPCSDataCenter.getInstance().playDeviceFile(fileModel.devAbsolutPath, mUserid, LuPlaybackControl_stop, 0, mCamModel.devId);
            }
            else {
                // Cloud playback switches the media callback off. An online download is also
                // cancelled and its callback detached; an offline reader thread ends on seeing the
                // stop state.
                LuPPCSDataCenter.getInstance().enableCallbackMediaData(mCamModel.devId, false);
                if (filetype == LuPlaybackFileType_cloud_online) {
                    LuDownloadManager.getInstance(m_context).cancel(fileModel);

                    fileModel.mInterface = null;
                }
            }
            mPlayState = LuPlaybackState_stop;
        }
    }

    public void seek2Position(int position) {
        synchronized (this) {
            if (filetype == LuPlaybackFileType_sd) {
                // position is the seek bar progress in milliseconds; for cloud files no command is
                // sent and only the state changes.
                LuPPCSDataCenter.getInstance().playDeviceFile(fileModel.devAbsolutPath, mUserid, LuPlaybackControl_seek, position, mCamModel.devId);
            }

            mPlayState = LuPlaybackState_play;
        }
    }

    /**
     * Called from the display callback and the broadcast receiver. The dialog and button change
     * are therefore posted to mUIHandler rather than done here.
     */
    public void doPlayEnd() {
        stop();
        mUIHandler.sendEmptyMessage(LuUIHandlerMsg_playend);
    }

    public void doBackAction() {
        // Set before releasing so a later onDestroy does not repeat this work. Playback is stopped
        // before the decoder is released, and finish() comes last.
        isDestroyed = true;
        isPlaying = false;
        stopTimer();

        stop();

        mDispMan.deinitMediaDecoder();
        mDispMan.destroyDisplayManager();

        finish();
    }

    public void playBtnAction(View sender) {
        // Toggles the selection first, so a selected button after the click means resume and an
        // unselected one pause.
        mPlayBtn.setSelected(!mPlayBtn.isSelected());
        if (mPlayBtn.isSelected()) {
            resume();
        }
        else {
            pause();
        }
    }
    public void hideToolViews(boolean isHide) {
        if (isHide) {
            mBottomLayout.setVisibility(View.GONE);
            mTopLayout.setVisibility(View.GONE);
        }
        else {
            mBottomLayout.setVisibility(View.VISIBLE);
            mTopLayout.setVisibility(View.VISIBLE);
        }
    }

    /*******************LuPPCSDataCenterInterface*********************/
    @Override
    public void handleDownloadData(String devid, byte[] recvData, int len, int packetNum, int userid) {

    }
    @Override
    public void handleVideoData(String devId, int nChannel, byte[] frameData,
                                int nFrameSize, int nVideoWidth, int nVideoHeight, long fFrameNo,int nEnctype,
                                long timestamp, long videoDuration, int[] nParam) {
        // Frames that arrive after stop are dropped before any frame-number bookkeeping.
        if (mPlayState == LuPlaybackState_stop) {
            return;
        }

        if (filetype == LuPlaybackFileType_sd) {
            // A jump of more than one frame number marks lost frames, so decoding waits for the
            // next key frame. For example, last 10 and next 12 give a difference of 2. The
            // starting value -1 lets a first frame numbered 0 pass.
            if (fFrameNo - mLastFrameNum > 1) {
                Log.d(TAG, "missed frame...");
                bWaitKeyframe = true;
            }
            mLastFrameNum = fFrameNo;
        }
        LuMediaObject mediaObj;
        // An encoding type of 1 marks a key frame, which ends any wait; frames before it are
        // dropped.
        boolean isKeyframe = nEnctype == 1;
        if (bWaitKeyframe && isKeyframe) {
            bWaitKeyframe = false;
        }

        if (bWaitKeyframe) {
            Log.d(TAG, "wait key frame...");
            return;
        }

        String codecType = "H264";
        // The fourth parameter value 3 selects H265; every other value is decoded as H264.
        if (nParam[3] == 3) {
            codecType = "H265";
        }
        mediaObj = new LuMediaObject(frameData, nFrameSize,
                nVideoWidth, nVideoHeight, codecType, true, isKeyframe);
        mediaObj.timestamp = timestamp;
        mediaObj.videoDuration = videoDuration;
        mediaObj.videoTimespace = timestamp;
        if (filetype == LuPlaybackFileType_sd) {
            mediaObj.framenum = fFrameNo;
        }
        else {
            // Cloud frames are numbered in arrival order from 1 rather than by the frame number
            // passed in.
            mediaObj.framenum = mLastFrameNum++;
        }
        mDispMan.pushMediaData(mediaObj);
        if (!isPlaying) {
            isPlaying = true;
        }

    }
    @Override
    public void handleAudioData(String devid, byte[] frameData,int samplerate, int codec) {
        if(!isListening){
            return;
        }
        // Cloud audio carries a sample-rate index: 0, 1 and 2 map to 8000, 16000 and 32000, and
        // any other value to 8000. The decoder is set up again only when the rate changes.
        if (filetype != LuPlaybackFileType_sd) {
            int samplerates = 8000;
            if (samplerate >=0 && samplerate < mSamplerateList.size()){
                samplerates = mSamplerateList.get(samplerate);
            }
            if (this.samplerate != samplerates) {
                this.samplerate = samplerates;
                mDispMan.initListenDecoder(samplerates,codec);
            }
        }

        String audioType = "PCMA";
        try {
            // An out-of-range codec index makes get() throw; the exception is logged and the frame
            // is decoded as PCMA.
            audioType = mAudioCodecList.get(codec);
        } catch (Exception ex) {
            Log.e(TAG, "audio type is " + codec);
            Log.e(TAG, ex.toString());
        }
        LuMediaObject mediaObj = new LuMediaObject(
                frameData, frameData.length, 0, 0, audioType, false, false);
        mDispMan.pushMediaData(mediaObj);//推送音频数据
    }
    @Override
    public void handleMediaData(LuMediaObject mediaObj) {
        // A zero-length object is the end marker. For SD files the current time is set to the full
        // duration, so the bar shows the end before the play-end dialog.
        if (mediaObj.length == 0) {
            if (filetype == LuPlaybackFileType_sd) {
                setTotalTime((int)mediaObj.videoDuration);
                setCurrentTime((int)mediaObj.videoDuration);
                mUIHandler.sendEmptyMessage(LuUIHandlerMsg_updatetime);
            }
            doPlayEnd();
            return;
        }

        // Only video frames carry the timing used for the seek bar; audio is ignored here.
        if (!mediaObj.isVideo) {
            return;
        }

        // While the user drags, the time values are left alone so the thumb stays under the
        // finger.
        if (isSeeking == false) {
            if (filetype == LuPlaybackFileType_sd) {
                setTotalTime((int) mediaObj.videoDuration);
                setCurrentTime((int) mediaObj.videoTimespace);

                mUIHandler.sendEmptyMessage(LuUIHandlerMsg_updatetime);
            } else {
                // Cloud times are counted from the first displayed frame. For example, a first
                // timestamp of 5000 and a current one of 65000 give 60000, shown as "01:00".
                if (firstTimestamp == -1) {
                    firstTimestamp = mediaObj.timestamp;
                }

                setCurrentTime((int) (mediaObj.timestamp - firstTimestamp));

                mUIHandler.sendEmptyMessage(LuUIHandlerMsg_updatetime);
            }
        }
    }
    @Override
    public void didDisplayTimestamp(long timestamp, int chnid) {
    }

    @Override
    public void onSwipeOnDisplay(int direction) {

    }

    @Override
    public void didEncodeAudio(byte[] audioData) {

    }

    @Override
    public void didEndRecord(int result, String recordFilePath) {

    }

    /********************LuDisplayManagerCallback**********************/
    public void didSingleTapDisplayView() {
        // Each tap restarts the auto-hide countdown in timerAction; the toolbars are toggled only
        // in landscape, based on the bottom bar's visibility.
        tapStaticCount=0;
        if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
            if (mBottomLayout.getVisibility() == View.GONE) {
                hideToolViews(false);
            } else {
                hideToolViews(true);
            }
        }
    }

    /*************************class LuDeviceParamReceiver***********************/
    //播放录像结束时 接收相关信息，关闭播放等操作
    class LuDeviceParamReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("g_controlResultNotification")) {
                Bundle extras = intent.getExtras();
                String devid = extras.getString("devid");

                // Only notices for this activity's camera are handled; other devices' results are
                // ignored.
                if (devid != null && mCamModel != null && devid.equals(mCamModel.devId)) {

                    //接收到返回的信息
                    String infoString = intent.getExtras().getString("userinfo");

                    try {
                        JSONObject jObj = new JSONObject(infoString);
                        String cmdString = jObj.getString("cmd");

                        if (cmdString.equals("PlaybackFile")) {
                            int state = jObj.getInt("state");
                            // In a PlaybackFile result, state 4 is handled as the end of playback;
                            // other states are ignored.
                            if (state == 4) {
                                doPlayEnd();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /*************************class LuDeviceStateReceiver***********************/
    class LuDeviceStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("LuDeviceStateUpdateIntentAction")) {
                Bundle extras = intent.getExtras();
                String devid = extras.getString("devid");

                if (devid != null && mCamModel != null && devid.equals(mCamModel.devId)) {
                    if (isDestroyed) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * -1 means no cloud frame has been timed yet; handleMediaData then stores the first timestamp
     * here.
     */
    private long firstTimestamp = -1;
    /**
     * Milliseconds; also the seek bar maximum, so seek positions share the unit.
     */
    private int mTotalTime = 0;
    private int mCurrentTime = 0;

    private String mTotalTimeStr = "00:00";
    private String mCurrentTimeStr = "00:00";

    /**
     * Message codes for mUIHandler, sent from callbacks that may run off the main thread.
     */
    private final int LuUIHandlerMsg_updatetime = 1;
    private final int LuUIHandlerMsg_playend = 2;

    /**
     * Built without an explicit looper, so its messages run on the thread that creates the
     * activity, the main thread, where views may be changed.
     */
    private Handler mUIHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case LuUIHandlerMsg_updatetime: {
                    // Only the camera's SD playback can seek.
                    mSeekbar.setEnabled(filetype == LuPlaybackFileType_sd);
                    // The maximum and progress are in milliseconds, from setTotalTime and
                    // setCurrentTime or the duration parsed from a cloud title.
                    mSeekbar.setMax(mTotalTime);
                    mSeekbar.setProgress(mCurrentTime);

                    mTimeTextview.setText(String.format("%s/%s", mCurrentTimeStr, mTotalTimeStr));
                }
                break;
                case LuUIHandlerMsg_playend: {
                    // Deselecting the button keeps a later onResume from resuming the ended
                    // playback; OK on the dialog leaves the screen through doBackAction.
                    setPlaying(false);

                    UiUtil.showOnlyOKDialog(m_context, null, getString(R.string.lu_download_playback_end), false, new UiUtil.LuConfirmDialogInterface() {
                        @Override
                        public void didClickedOK() {
                            doBackAction();
                        }
                    });
                }
                break;
            }
            return false;
        }
    });

    public void setTotalTime(int totalTime) {
        mTotalTime = totalTime;

        // Milliseconds are cut to whole seconds and shown as minutes:seconds, with the hours in
        // front from one hour on. For example, 125000 gives "02:05" and 3725000 "01:02:05".
        int iTotalTime = totalTime / 1000;
        int iHour = (iTotalTime / 3600);
        int iMinute = (iTotalTime - 3600 * iHour) / 60;
        int iSecond = iTotalTime % 60;

        mTotalTimeStr = iHour > 0 ? String.format("%02d:%02d:%02d", iHour, iMinute, iSecond) : String.format("%02d:%02d", iMinute, iSecond);
    }

    public void setCurrentTime(int curTime) {
        mCurrentTime = curTime;

        // Formatted like setTotalTime. For example, 59999 ms is cut to 59 s and shown as "00:59".
        int iCurrentTime = curTime / 1000;
        int iHour = (iCurrentTime / 3600);
        int iMinute = (iCurrentTime - 3600 * iHour) / 60;
        int iSecond = iCurrentTime % 60;

        mCurrentTimeStr = iHour > 0 ? String.format("%02d:%02d:%02d", iHour, iMinute, iSecond) : String.format("%02d:%02d", iMinute, iSecond);
    }
    public void setPlaying(boolean isPlaying) {
        mPlayBtn.setSelected(isPlaying);
    }

    /**
     * Handles each tick and reposts itself after mTimerMSecond; nulling mTimerHandler in stopTimer
     * ends the chain.
     */
    private class TimerRunnable implements Runnable {
        public void run() {
            timerAction();

            if (mTimerHandler != null) {
                mTimerHandler.postDelayed(this, mTimerMSecond);
            }
        }
    }
}
