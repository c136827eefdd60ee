/*
 * Plays back one camera's cloud recordings for one day at a time, picked with next/previous
 * buttons or a date picker. Loading a day fetches its recorded time spans (cached per date, except
 * today) and draws them on the ruler view. Scrolling the ruler sets a start time, and the status
 * view's reconnectPlayback fetches the file list from that time and starts playback: files are
 * downloaded in turn, their chunks pass through handleFileData into the stream parser, and decoded
 * frames reach the display through handleVideoData and handleAudioData. didDisplayTimestamp moves
 * the ruler and, when the buffer runs low near a file's end, downloads the next file or asks the
 * server for more. The isPlaying flag is shared by all of these paths, and stopPlayback and
 * startPlayback are its only writers.
 */
package com.view.ppcs.activity.Cloud;

import android.app.DatePickerDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuCloudTimeInfoModel;
import com.view.ppcs.DataCenter.LuDevFileManager;
import com.view.ppcs.DataCenter.LuLocalFileModel;
import com.view.ppcs.DataCenter.LuLocalFileSQLiteOpenHelper;
import com.view.ppcs.DataCenter.LuMediaObject;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.DataCenter.LuPPCSDataCenterInterface;
import com.view.ppcs.DisplayManager.LuDisplayManager;
import com.view.ppcs.R;
import com.view.ppcs.View.LuPlayBackStatusView;
import com.view.ppcs.View.LuRecordControlRulerView;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.util.DateUtil;
import com.view.ppcs.util.DisplayUtil;
import com.view.ppcs.util.FileUtil;
import com.view.ppcs.util.LuCloudHttpUtil;
import com.view.ppcs.util.LuDownloadManager;
import com.view.ppcs.util.UiUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import mykj.ppcstool.com.LuPPCSParseTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuCloudPlaybackActivity extends BaseActivity implements LuRecordControlRulerView.LuRecordControlRulerViewCallback, LuPlayBackStatusView.LuPlayBackStatusViewCallback, LuDevFileManager.LuDownloadInterface, LuDisplayManager.LuDisplayManagerCallback, LuPPCSDataCenterInterface {

    private LuRecordControlRulerView mRulerView = null;
    private LuPlayBackStatusView mStatusView = null;
    private LuDisplayManager mDispMan = null;
    private RelativeLayout mBottomLayout = null;
    private LinearLayout mDateLayout = null;
    /**
     * Looked up from the "devid" intent extra in onCreate; its devId is read on almost every path,
     * so every callback below expects it to be set.
     */
    private LuCameraModel mCamModel;//当前的设备

    /**
     * Day record spans keyed by the "yyyy-MM-dd" date string; only successful server answers are
     * stored, and today's entry is dropped before each load so today is always fetched again.
     */
    private Map<String, List<LuCloudTimeInfoModel>> videoInfoDictM = new HashMap<String, List<LuCloudTimeInfoModel>>();
    /**
     * Cloud files to play in order from curDateTime; reconnectPlayback replaces the list, and the
     * prefetch in didDisplayTimestamp appends to it.
     */
    private List<LuDevFileManager.LuDevFileModel> playModelArr  = new ArrayList<LuDevFileManager.LuDevFileModel>();
    /**
     * Index into playModelArr of the file now being downloaded; reset to 0 by reconnectPlayback
     * and advanced by the prefetch.
     */
    private int playModelIndex = 0;
    /**
     * Epoch seconds of curDateStr at 00:00:00 parsed in GMT; subtracting it from a display
     * timestamp gives the second of the day shown on the ruler.
     */
    private long basicTime;
    private String todayStr;//今天的日期
    /**
     * "yyyy-MM-dd HH:mm:ss" start time sent to the server when asking for files; set by day load,
     * ruler scroll end and the server prefetch.
     */
    private String curDateTime;
    private String curDateStr;//当前日期
    /**
     * Checked before showing record messages and before the delayed orientation reset.
     */
    boolean isDestroyed = false;
    boolean isRecording = false;
    boolean isListen = false;
    /**
     * Gate for the whole data path: file chunks, video frames and display timestamps are ignored
     * while it is false.
     */
    boolean isPlaying = false;
    /**
     * True until the first key frame of a playback arrives; earlier video frames are dropped.
     */
    private boolean bWaitKeyframe = true;
    /**
     * Frame counter given to the display; restarted at 1 by startPlayback and incremented per
     * pushed video frame.
     */
    private long mLastFrameNum = 0;
    /**
     * Set in onConfigurationChanged; single taps hide or show the toolbars only while it is true.
     */
    private boolean isLandscape = false;
    /***************************** UI ************************************/
    private ImageButton mRecordBtn;//录像按钮
    private ImageButton mListenBtn;//监听按钮
    private ImageButton mRecordBtn1;//录像按钮
    private ImageButton mListenBtn1;//监听按钮
    private TextView mtimeTextView;//切换日期的textview

    private static final int g_reset_screen_sensor_msg = 1;

    /**
     * Handles the delayed message from exitFullscreenAction, giving orientation control back to
     * the sensor after portrait was forced.
     */
    private Handler mUiHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == g_reset_screen_sensor_msg) {
                if (isDestroyed == false) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
        }
    };

    /**
     * Sample rate the listen decoder was last set up with; 0 means none yet, so the first audio
     * packet always sets it up.
     */
    private int samplerate = 0;
    private int audiotype = 0;
    private static final String TAG = "LuCloudPlaybackActivity";
    /**
     * Indexed by the audio callback's codec type: 0 is G711A, 1 PCMA, 2 AAC, 3 G711U.
     */
    private static List<String> mAudioCodecList = Arrays.asList("G711A", "PCMA", "AAC", "G711U");
    /**
     * Indexed by the audio callback's sample rate value: 0 gives 8000, 1 gives 16000, 2 gives
     * 32000.
     */
    private static List<Integer> mSamplerateList = Arrays.asList(8000, 16000, 32000);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cloud_playback);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.cloud_cell_playback));
        String devid = getIntent().getStringExtra("devid");
        mCamModel = LuPPCSDataCenter.getInstance().camModelForDevID(devid);

        /** 設置日期 **/
        Date nowDate = new Date(System.currentTimeMillis());
        // Reference date that loadRecordInfoByDay compares against to skip the cache.
        todayStr = DateUtil.parseDateToStr(nowDate, "yyyy-MM-dd");

        // The views must be bound before the next two calls, which set button icons and the date
        // text.
        setupSubviews();
        // Audio decoding starts on, and the icons of both listen buttons are updated to match.
        openListen(true, true);
        // curDateStr is still null here, so the same-day check in loadRecordInfoByDay never skips
        // this first load.
        loadRecordInfoByDay(todayStr);
    }

    /**
     * Binds the views and registers this activity as callback of the display manager, ruler and
     * status view.
     */
    private void setupSubviews() {
        mDispMan = findViewById(R.id.display_manager);
        mDispMan.setInterface(this);
        mDispMan.isPlaybackMode = true;
        mtimeTextView = findViewById(R.id.datetime_textview);

        mRulerView = findViewById(R.id.record_rulerview);
        mRulerView.setInterface(this);

        mStatusView = findViewById(R.id.status_view);
        mStatusView.setInterface(this);

        mRecordBtn = findViewById(R.id.record_btn);
        mListenBtn = findViewById(R.id.listen_btn);
        mRecordBtn1 = findViewById(R.id.record_btn1);
        mListenBtn1 = findViewById(R.id.listen_btn1);
        mBottomLayout = findViewById(R.id.bottom_layout);
        mDateLayout = findViewById(R.id.date_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes this activity the data center's callback and turns on media data for this device;
        // onPause undoes both.
        LuPPCSDataCenter.getInstance().setInterface(this);
        LuPPCSDataCenter.getInstance().enableCallbackMediaData(mCamModel.devId, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops before media callbacks are switched off, so no download keeps feeding a
        // detached screen.
        stopPlayback();
        // onResume registers this screen again.
        LuPPCSDataCenter.getInstance().enableCallbackMediaData(mCamModel.devId, false);
        LuPPCSDataCenter.getInstance().setInterface(null);
    }

    @Override
    public void onBackPressed() {
        back(null);
    }

    public void back(View view) {
        // Drops any pending orientation reset so it does not fire after leaving the screen.
        mUiHandler.removeMessages(g_reset_screen_sensor_msg);
        stopPlayback();
        super.back(view);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        isLandscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);

        if (isLandscape) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mDateLayout.setVisibility(View.GONE);
            findViewById(R.id.land_top_layout).setVisibility(View.GONE);
            findViewById(R.id.tool_layout).setVisibility(View.GONE);
            findViewById(R.id.ti).setVisibility(View.GONE);
            mBottomLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams bottomparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The bottom bar is pinned to the bottom while hidden, so a single tap in landscape
            // shows it over the video.
            bottomparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            mBottomLayout.setLayoutParams(bottomparams);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mDispMan.setLayoutParams(params);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            mDateLayout.setVisibility(View.VISIBLE);
            // The landscape top bar stays hidden in portrait; only doHideToolView shows it.
            findViewById(R.id.land_top_layout).setVisibility(View.GONE);
            findViewById(R.id.tool_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.ti).setVisibility(View.VISIBLE);
            mBottomLayout.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            bottomParams.addRule(RelativeLayout.BELOW, R.id.tool_layout);
            mBottomLayout.setLayoutParams(bottomParams);
            int widthpixel = DisplayUtil.widthPixels(m_context);
            int height = 11 * widthpixel / 16;
            RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(widthpixel, height);
            parms.addRule(RelativeLayout.BELOW, R.id.ti);
            mDispMan.setLayoutParams(parms);
        }
    }

    /**
     * Switches to another day. It returns early for the day already shown, stops playback, resets
     * the play start to midnight and recomputes basicTime. It then draws the day's spans from the
     * cache or from the server.
     */
    private void loadRecordInfoByDay(String dateStr) {
        if (curDateStr != null && curDateStr.equals(dateStr)) {
            return;
        }
        mtimeTextView.setText(dateStr);
        stopPlayback();
        curDateStr = dateStr;
        String strBaseDateTime = String.format("%s 00:00:00", dateStr);
        // Playing before the ruler has been moved on this day starts from the day's beginning.
        curDateTime = strBaseDateTime;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Parsed in GMT, so basicTime is a whole multiple of 86400 seconds for any date.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date;
        try {
            date = sdf.parse(strBaseDateTime);
            basicTime = date.getTime() / 1000;
        } catch (ParseException e) {
            // If parsing fails, basicTime keeps the previous day's value.
            e.printStackTrace();
        }
        if(curDateStr.equals(todayStr)){
            //今天的录像还会增加，不使用缓存
            videoInfoDictM.remove(curDateStr);
        }
        if (videoInfoDictM.containsKey(curDateStr)) {
            List<LuCloudTimeInfoModel> cachedArr = videoInfoDictM.get(curDateStr);
            didLoadRecordInfo(cachedArr);
        } else {
            // 从服务器加载当天的录像信息
            new AsyncTask<Void, Void, JSONObject>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    UiUtil.showWaitDialog(m_context, getString(R.string.wait));
                }

                @Override
                protected JSONObject doInBackground(Void... voids) {
                    return LuCloudHttpUtil.cloudRecordInfoByDate(mCamModel.devId, curDateStr);
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                    super.onPostExecute(result);

                    // A null answer is treated as a network error; nothing is cached, so the next
                    // visit to this day asks again.
                    if (result == null) {
                        UiUtil.dismissWaitDialog();
                        showMsg(m_context, getString(R.string.global_net_error));
                    } else {
                        try {
                            boolean success = result.getBoolean("success");
                            if (success) {
                                JSONArray recordDataArr = result.getJSONArray("data_list");
                                List<LuCloudTimeInfoModel> newArr = new ArrayList<LuCloudTimeInfoModel>();
                                for (int i = 0; i < recordDataArr.length(); i++) {
                                    JSONObject recordInfo = recordDataArr.getJSONObject(i);
                                    LuCloudTimeInfoModel cloudModel = new LuCloudTimeInfoModel();
                                    // Each span is parsed with the day's date so its times can be
                                    // placed on that day.
                                    cloudModel.init(recordInfo, curDateStr);
                                    newArr.add(cloudModel);
                                }
                                // Cached before drawing, so returning to this day later uses the
                                // stored list unless it is today.
                                videoInfoDictM.put(curDateStr, newArr);
                                didLoadRecordInfo(newArr);
                                UiUtil.dismissWaitDialog();
                            } else {
                                UiUtil.dismissWaitDialog();
                                // A failed answer shows the message for its return_code.
                                showMsg(m_context, LuCloudHttpUtil.stringForErrorCode(m_context, result.getInt("return_code")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            UiUtil.dismissWaitDialog();
                            showMsg(m_context, getString(R.string.global_net_error));
                        }
                    }
                }
            }.execute();

        }
    }

    private void stopPlayback() {
        // No-op when nothing is playing. isPlaying is cleared before the downloads are cancelled,
        // so any data chunk still arriving is refused by handleFileData. A running recording is
        // stopped, as by its button, before the decoder is torn down.
        if (!isPlaying) {
            return;
        }
        if (isRecording) {
            // With isRecording true, recordBtnAction takes its stop branch whatever the play
            // state, so the recording file is closed before the decoder goes.
            recordBtnAction(null);
        }
        isPlaying = false;
        LuDownloadManager.getInstance(m_context).cancelAllDownload();
        mDispMan.deinitMediaDecoder();
        mStatusView.setStatus(LuPlayBackStatusView.HWPlayBackStatusType_pause);
    }

    /**
     * Does nothing while already playing. Expects playModelArr to hold a file at playModelIndex;
     * reconnectPlayback calls it only after checking the list is not empty, with the index at 0.
     */
    private void startPlayback() {
        if (isPlaying) {
            return;
        }
        // Frame numbers handed to the display restart at 1 for every playback. The new decoder
        // waits for a key frame, and the next file is fetched again as this one nears its end.
        mLastFrameNum = 1;
        bWaitKeyframe = true;
        // Resetting the prefetch state lets a playback prefetch again even after an earlier one
        // reached nomore.
        autoLoadState = LuAutoLoadState_none;
        isPlaying = true;
        mStatusView.setStatus(LuPlayBackStatusView.HWPlayBackStatusType_loading);
        mDispMan.initMediaDecoder(mCamModel.devId);
        // The file model's mInterface is this activity, so its downloaded chunks come back through
        // handleFileData.
        LuDownloadManager.getInstance(m_context).download(playModelArr.get(playModelIndex));
    }

    /**
     * An empty day shows the no-file status on the status view; the ruler is given the list either
     * way, so it also clears for an empty day.
     */
    private void didLoadRecordInfo(List<LuCloudTimeInfoModel> newArr) {
        if (newArr.size() == 0) {
            mStatusView.setStatus(LuPlayBackStatusView.HWPlayBackStatusType_fileNotExist);
        }
        mRulerView.setRecordInfoArr(newArr, -1);
    }

    /**
     * bListen switches audio decoding on the display manager and sets isListen; bUpdate decides
     * whether the icons of both listen buttons follow, with the pressed icon meaning muted.
     */
    public void openListen(boolean bListen, boolean bUpdate) {
        if (bListen) {
            if (bUpdate) {
                mListenBtn.setImageResource(R.mipmap.video_tab_jy);
                mListenBtn1.setImageResource(R.mipmap.video_tab_jy);
            }
            isListen = true;
            mDispMan.enableDecodeAudio(true);
        } else {
            mDispMan.enableDecodeAudio(false);
            if (bUpdate) {
                mListenBtn.setImageResource(R.mipmap.video_tab_jy_pressed);
                mListenBtn1.setImageResource(R.mipmap.video_tab_jy_pressed);
            }
            isListen = false;
        }
    }

    /********************************* UI actions **************************************/

    public void exitFullscreenAction(View sender) {
        // Forces portrait to leave fullscreen, then after 1000 ms the handler gives rotation back
        // to the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mUiHandler.sendEmptyMessageDelayed(g_reset_screen_sensor_msg, 1000);
    }

    public void enterFullscreenAction(View sender) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public void listenBtnAction(View sender) {
        if (isListen) {
            openListen(false, true);
        } else {
            openListen(true, true);
        }
    }

    /**
     * Only works while playing. Saves a JPEG named "<devId>-<yyyyMMddHHmmssSSS>.jpg" and on
     * success, when snapsot returns 0, stores it in the local file database as type 0 with key
     * "0_<size>_<name>"; a 52000-byte shot gets "0_52000_<name>".
     */
    public void captureBtnAction(View sender) {
        if (!isPlaying) {
            return;
        }

        Date nowDate = new Date(System.currentTimeMillis());
        String timeStr = DateUtil.parseDateToStr(nowDate, "yyyyMMddHHmmssSSS");
        String fileName = mCamModel.devId + "-" + timeStr + ".jpg";
        String filePath = FileUtil.getPhotoPath(m_context) + fileName;
        int ret = mDispMan.snapsot(filePath);
        if (ret == 0) {
            long filesize = FileUtil.getFileSize(filePath);
            String filekey = String.format("%d_%d_%s", 0, filesize, fileName);
            LuLocalFileModel model = new LuLocalFileModel(m_context, filePath, mCamModel.devId, 0, filekey);
            LuLocalFileSQLiteOpenHelper.getInstance(m_context).insertModel(model);
            UiUtil.showMsg(m_context, getString(R.string.hw_device_record_cut_out_screen_succeed));
        } else {
            UiUtil.showMsg(m_context, getString(R.string.video_capture_fail));
        }
    }

    /**
     * Starting a recording needs playback running, but stopping is always allowed. Both record
     * buttons show the pressed icon while recording, and the outcome of a stopped recording
     * arrives in didEndRecord.
     */
    public void recordBtnAction(View sender) {
        if (!isRecording) {
            if (!isPlaying) {
                return;
            }
        }

        String filePath;
        if (!isRecording) {
            isRecording = true;
            Date nowDate = new Date(System.currentTimeMillis());
            String timeStr = DateUtil.parseDateToStr(nowDate, "yyyyMMddHHmmssSSS");
            // Recordings are named "<devId>-<yyyyMMddHHmmssSSS>.mov" in the app's video folder.
            String targetFileName = mCamModel.devId + "-" + timeStr + ".mov";
            filePath = FileUtil.getVideoPath(m_context) + targetFileName;
            Log.i(TAG, "record filepath " + filePath);
            mDispMan.startRecord(filePath);
        } else {
            isRecording = false;
            mDispMan.stopRecord();
        }

        if (isRecording) {
            mRecordBtn.setImageResource(R.mipmap.video_tab_video_pressed);
            mRecordBtn1.setImageResource(R.mipmap.video_tab_video_pressed);
        } else {
            mRecordBtn.setImageResource(R.mipmap.video_tab_video);
            mRecordBtn1.setImageResource(R.mipmap.video_tab_video);
        }
    }

    public void nextDayBtnAction(View sender) {
        Date date = DateUtil.parseStrToDate(curDateStr, "yyyy-MM-dd");
        // Adds one calendar day to curDateStr, so a day of 23 or 25 hours still gives the next
        // date, and formats the result back to "yyyy-MM-dd".
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, 1);
        String dateStr = DateUtil.parseDateToStr(calendar.getTime(), "yyyy-MM-dd");
        loadRecordInfoByDay(dateStr);
    }

    /**
     * Same as nextDayBtnAction but one calendar day back.
     */
    public void prevDayBtnAction(View sender) {
        Date date = DateUtil.parseStrToDate(curDateStr, "yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, -1);
        String dateStr = DateUtil.parseDateToStr(calendar.getTime(), "yyyy-MM-dd");
        loadRecordInfoByDay(dateStr);
    }

    public void dateSelectBtnAction(View sender) {
        // Reads the fixed "yyyy-MM-dd" positions of curDateStr; the picker's month is zero-based,
        // so "03" becomes 2.
        int year = Integer.valueOf(curDateStr.substring(0, 4));
        int month = Integer.valueOf(curDateStr.substring(5, 7)) - 1;
        int day = Integer.valueOf(curDateStr.substring(8, 10));
        DatePickerDialog dialog = new DatePickerDialog(m_context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Rebuilt in the same zero-padded form as curDateStr, so picking the current day
                // matches and returns early.
                String change_date = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                if (change_date.equals(curDateStr)) {
                    return;
                }
                loadRecordInfoByDay(change_date);
            }
        }, year, month, day);

        dialog.show();
    }

    /*******************************   LuRecordControlRulerViewCallback **************************************/
    @Override
    public void beginScroll() {
        stopPlayback();
    }

    @Override
    public void updateScrollDirection(boolean isToLeft) {
        mStatusView.setStatus(isToLeft ? LuPlayBackStatusView.HWPlayBackStatusType_forward : LuPlayBackStatusView.HWPlayBackStatusType_back);
    }

    /**
     * Turns the ruler's second of the day into curDateTime and shows the pause status so the user
     * can start from there; 3725 gives 1 hour, 2 minutes and 5 seconds, "01:02:05".
     */
    @Override
    public void didEndScrollWithSecond(int second) {
        Log.d(TAG, "定位到位置 " + second);
        int hours = second / 3600;
        int minutes = (second % 3600) / 60;
        int leftSeconds = second - hours * 3600 - minutes * 60;
        curDateTime = String.format("%s %02d:%02d:%02d", curDateStr, hours, minutes, leftSeconds);

        Log.i(TAG, "self.curDateTime " + curDateTime);
        mStatusView.setStatus(LuPlayBackStatusView.HWPlayBackStatusType_pause);
    }

    /* LuPlayBackStatusViewCallback */
    @Override
    public void reconnectPlayback() {

        // Asks the server for the files from curDateTime on, replaces playModelArr with them from
        // index 0 and starts playback if any came back.
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                UiUtil.showWaitDialog(m_context, getString(R.string.wait));
            }

            @Override
            protected JSONObject doInBackground(Void... voids) {
                // Uses curDateTime from the last scroll end, from the last prefetch, or the start
                // of the day last picked.
                return LuCloudHttpUtil.getCloudFileUrlByDateTime(mCamModel.devId, curDateTime);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);
                try {
                    // A null answer counts as a plain failure, so it clears the list and shows the
                    // no-record message rather than the network error.
                    boolean success = result != null ? result.getBoolean("success") : false;
                    if (success) {
                        List<LuDevFileManager.LuDevFileModel> newArr = new ArrayList<LuDevFileManager.LuDevFileModel>();
                        JSONArray recordArr = result.getJSONArray("data_list");
                        for (int i = 0; i < recordArr.length(); i++) {
                            JSONObject fileJson = recordArr.getJSONObject(i);
                            LuDevFileManager.LuDevFileModel model = new LuDevFileManager.LuDevFileModel();
                            model.initWithCloudRulerJson(m_context, fileJson, mCamModel.devId);
                            // Each file routes its downloaded data to handleFileData.
                            model.mInterface = LuCloudPlaybackActivity.this;
                            newArr.add(model);
                        }
                        playModelArr = newArr;
                        playModelIndex = 0;
                    } else {
                        playModelArr.clear();
                        playModelIndex = 0;
                    }

                    UiUtil.dismissWaitDialog();
                    if (playModelArr.size() == 0) {
                        Log.d(TAG, "播放失败，没有文件信息");
                        showMsg(m_context, getString(R.string.cloud_no_record_data));
                    } else {
                        startPlayback();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    UiUtil.dismissWaitDialog();
                    showMsg(m_context, getString(R.string.global_net_error));
                }
            }
        }.execute();
    }

    /**
     * Prefetch state used by didDisplayTimestamp: none allows a new prefetch, loading blocks
     * another one while it runs, and nomore stops prefetching until startPlayback resets it.
     */
    private int autoLoadState = LuAutoLoadState_none;//当前的加载状态
    private static final int LuAutoLoadState_none = 0;//没有加载
    private static final int LuAutoLoadState_loading = 1;//正在加载
    private static final int LuAutoLoadState_nomore = 2;//停止加载
    /************************* LuDownloadInterface *******************************/
    @Override
    public boolean handleFileData(byte[] data, int datalen, final boolean downloadFinish) {
        if (!isPlaying) {
            //本次播放已经被停止
            return false;
        }
        Log.d(TAG, "handleFileData length " + datalen + " as last frame " + downloadFinish);
        if(downloadFinish){
            LuPPCSParseTool.clearCSStreamCache(mCamModel.devId);
        }else{
            LuPPCSParseTool.decodeCSStreamData(mCamModel.devId, data, datalen);
        }
        return isPlaying;
    }

    @Override
    public void didEndRecord(final int errcode, final String filePath) {
        if (errcode>=0) {
            if (isDestroyed == false) {
                UiUtil.showMsg(m_context, getString(R.string.hw_device_record_video_finish));
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "will insert record state to DB");
                    long filesize = FileUtil.getFileSize(filePath);
                    String filekey = String.format("%d_%d_%s", 1, filesize, FileUtil.lastPathComponent(filePath));
                    LuLocalFileModel model = new LuLocalFileModel(m_context, filePath, mCamModel.devId, 1, filekey);
                    LuLocalFileSQLiteOpenHelper.getInstance(m_context).insertModel(model);
                    Log.d(TAG, "did insert record state to DB");
                }
            }).start();
        } else {
            if (isDestroyed == false) {
                UiUtil.showMsg(m_context, getString(R.string.hw_device_record_video_failed));
            }
        }
    }

    /********************* LuDisplayManagerCallback *******************************************/
    @Override
    public void handleMediaData(LuMediaObject mediaObj) {
    }

    // 横屏时显示或隐藏底部和顶部工具栏
    private void doHideToolView(boolean isHide){
        if(isHide == false){
            mBottomLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.land_top_layout).setVisibility(View.VISIBLE);

        }else{
            mBottomLayout.setVisibility(View.GONE);
            findViewById(R.id.land_top_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onSwipeOnDisplay(int direction) {
    }

    @Override
    public void didSingleTapDisplayView() {
        //单击view显示或隐藏bottomview
        if(isLandscape){
            //横屏状态下才操作
            doHideToolView(mBottomLayout.getVisibility() == View.VISIBLE);
        }
    }

    @Override
    public void didDisplayTimestamp(final long timestamp_ms, final int buffer_ms) {
        if (!isPlaying) {
            return;
        }

        if (mStatusView.getStatus() != LuPlayBackStatusView.HWPlayBackStatusType_playing) {
            // The status change is posted with runOnUiThread, so it reaches the view on the UI
            // thread whatever thread calls this.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mStatusView.setStatus(LuPlayBackStatusView.HWPlayBackStatusType_playing);
                }
            });
        }

        // Second of the day for the ruler; a timestamp of (basicTime + 3600) × 1000 ms gives 3600,
        // one o'clock.
        int seconds = (int) (timestamp_ms / 1000 - basicTime);
        // Prefetch is considered only when less than 500 ms is buffered.
        if (buffer_ms < 500) {
            //缓冲
            //当前正在播放的一个文件，数据量可能不够了，如果不够10秒钟，就需要加载下一个文件
            int currentModelIndex = playModelIndex;
            if (currentModelIndex >= 0 && currentModelIndex < playModelArr.size()) {
                // 当前文件都播放不完了，需要加载下一个文件
                if (autoLoadState == LuAutoLoadState_none) {//没有加载 才开始加载
                    autoLoadState = LuAutoLoadState_loading;//设置为正在加载
                    final LuDevFileManager.LuDevFileModel model = playModelArr.get(playModelIndex);
                    // Seconds left in the current file. Only 1 to 9 seconds left triggers the
                    // prefetch; anything else puts the state back to none below, so a later frame
                    // can try again.
                    int currentFileLeftSeconds = model.endSecond - seconds;
                    Log.e(TAG, String.format("------------当前相差 %d 秒", currentFileLeftSeconds));
                    if (currentFileLeftSeconds > 0 && currentFileLeftSeconds < 10) {
                        // 当前文件不够播放的了，应该加载下一个文件。这里需要异步加载
                        // 先看下一个文件是否已经加载
                        Log.i(TAG, playModelIndex + " 数据不够了，赶紧加载下一个文件");
                        // The index moves ahead before any download, so later checks and the
                        // download below target the new file.
                        playModelIndex ++;
                        if (playModelIndex >= 0 && playModelIndex < playModelArr.size()) {
                            // 本地还有可用的文件，直接下载
                            Log.i(TAG, "本地还有可用的文件，直接下载");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The state is set back to none before the next file starts
                                    // downloading on the worker thread.
                                    autoLoadState = LuAutoLoadState_none;//已开始下载下一个文件，允许下一次自动加载
                                    LuDevFileManager.LuDevFileModel nextModel = playModelArr.get(playModelIndex);
                                    LuDownloadManager.getInstance(m_context).download(nextModel);
                                }
                            }).start();

                        } else {
                            // 从本地加载不到下一个文件，应该去服务器加载更多
                            Log.i(TAG, "本地没有可用的文件，需要加载更多。。。");
                            // Asks the server for files starting two seconds after the current
                            // file's end; an end of 3599 gives 3601, "01:00:01". Only a start time
                            // before 86400, still on the same day, is asked for.
                            int currentSecondIndex = model.endSecond + 2;
                            if (currentSecondIndex < 24 * 60 * 60) {
                                // 下一秒还是当天，只有当天才可能加载到内容
                                Log.i(TAG, "下一秒仍然是当天，可以考虑加载数据...");
                                int hour = currentSecondIndex / 3600;
                                int minute = (currentSecondIndex % 3600) / 60;
                                int second = (currentSecondIndex % 60);
                                curDateTime = String.format("%s %02d:%02d:%02d", curDateStr, hour, minute, second);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        JSONObject recordJson = LuCloudHttpUtil.getCloudFileUrlByDateTime(mCamModel.devId, curDateTime);
                                        try {
                                            boolean success = recordJson != null && recordJson.getBoolean("success");
                                            if (success) {
                                                List<LuDevFileManager.LuDevFileModel> newArr = new ArrayList<LuDevFileManager.LuDevFileModel>();
                                                JSONArray recordArr = recordJson.getJSONArray("data_list");
                                                for (int i = 0; i < recordArr.length(); i++) {
                                                    JSONObject fileJson = recordArr.getJSONObject(i);
                                                    LuDevFileManager.LuDevFileModel model = new LuDevFileManager.LuDevFileModel();
                                                    model.initWithCloudRulerJson(m_context, fileJson, mCamModel.devId);
                                                    model.mInterface = LuCloudPlaybackActivity.this;
                                                    newArr.add(model);
                                                }

                                                // 追加到播放数组中
                                                playModelArr.addAll(newArr);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // No file at the advanced index means the server had
                                        // nothing newer, so prefetching stops for this playback.
                                        if (playModelIndex < 0 || playModelIndex >= playModelArr.size()) {
                                            // 仍然没有可以播放的文件
                                            Log.i(TAG, "从服务器加载数据后，仍然没有可用数据，不再加载数据...");
                                            autoLoadState = LuAutoLoadState_nomore;//没有更多数据，停止加载
                                        } else {
                                            // 可以播放剩余的文件
                                            Log.i(TAG, "从服务器加载到了更多数据，可以继续缓存和播放...");
                                            autoLoadState = LuAutoLoadState_none;//已开始下载下一个文件，允许下一次自动加载
                                            LuDevFileManager.LuDevFileModel nextModel = playModelArr.get(playModelIndex);
                                            LuDownloadManager.getInstance(m_context).download(nextModel);
                                        }
                                    }
                                }).start();

                            } else {
                                // 下一秒超过当天，不再加载数据
                                Log.i(TAG, "下一秒超过当天，不再加载数据...");
                                // The next file would start on the following day, so prefetching
                                // stops for this playback.
                                autoLoadState = LuAutoLoadState_nomore;
                            }
                        }
                    }else {
                        autoLoadState = LuAutoLoadState_none;
                    }
                }
            }
        }
        // While the user drags the ruler, its position is left to the drag.
        if (mRulerView.isScrolling) {
            return;
        }
        mRulerView.updateCurrentSecond(seconds);
    }

    @Override
    public void handleVideoData(String devid, int avChannelIndex, byte[] data, int datalen, final int frametype, final int codectype, long framenum, final int headdata, long timestamp, final long frameinfo, final int[] videoinfo) {
        if (!isPlaying) {
            //本次播放已经被停止
            return;
        }


        boolean isKeyFrame = headdata == 1;
        // 如果不是从关键帧开始的，需要忽略
        if (bWaitKeyframe) {
            //跳过非关键帧
            if (isKeyFrame == true) {
                bWaitKeyframe = false;
            }
        }
        if (bWaitKeyframe == true) {
            Log.d(TAG, "wait key frame...");
            return;
        }


        String codecname = "H264";
        if (videoinfo[3] == 3) {
            codecname = "H265";
        }
        LuMediaObject mediaObj = new LuMediaObject(data, datalen, frametype, codectype, codecname, true, isKeyFrame);
        mediaObj.timestamp = timestamp;
        mediaObj.videoDuration = frameinfo;
        mediaObj.videoTimespace = timestamp;
        mediaObj.framenum = mLastFrameNum++;


        mDispMan.pushMediaData(mediaObj);
    }

    @Override
    public void handleAudioData(String devid, byte[] data, int samplerate, int codectype) {
        int sample = 8000;
        if (samplerate >= 0 && samplerate < mSamplerateList.size()) sample = mSamplerateList.get(samplerate);
        if (this.samplerate != sample) {
            this.samplerate = sample;
            mDispMan.initListenDecoder(sample, codectype);
        }
        String coderId = "PCMA";
        try {
            coderId = mAudioCodecList.get(codectype);
        } catch (Exception e) {
            Log.e(TAG, "audio type is " + codectype);
            Log.e(TAG, e.toString());
        }
        LuMediaObject audioMedia = new LuMediaObject(data, data.length, 0, 0, coderId, false, false);
        mDispMan.pushMediaData(audioMedia);
    }

    @Override
    public void didEncodeAudio(byte[] data) {

    }

    @Override
    public void handleDownloadData(String dev, byte[] encodedData, int state_id, int total, int downloaded) {

    }



}
