/*
 * Shows one camera's live video and its controls. onCreate looks up the camera from the intent's
 * device id and wires the controls. It registers a receiver for command replies and device-state
 * broadcasts, makes this screen the data centre's callback, and queries the device for its info,
 * video settings and stream list. onStart starts the video if the camera is online; otherwise it
 * sets a flag so the state broadcast starts it later. onStop, the back action and the cloud link
 * tear listening and video down again. Frames arrive through handleVideoData and handleAudioData
 * and go into the display manager, which reports taps, swipes, encoded mic audio and finished
 * recordings back here.
 */
package com.view.ppcs.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.view.ppcs.AppApplication;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuDeviceStateCenter;
import com.view.ppcs.DataCenter.LuLocalFileModel;
import com.view.ppcs.DataCenter.LuLocalFileSQLiteOpenHelper;
import com.view.ppcs.DataCenter.LuMediaObject;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.DataCenter.LuPPCSDataCenterInterface;
import com.view.ppcs.DataCenter.LuPPCSSession;
import com.view.ppcs.DisplayManager.LuDisplayManager;
import com.view.ppcs.R;
import com.view.ppcs.activity.Cloud.LuCloudMainActivity;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.util.ActivityManager;
import com.view.ppcs.util.DateUtil;
import com.view.ppcs.util.FileUtil;
import com.view.ppcs.util.LuCloudHttpUtil;
import com.view.ppcs.util.LuUtils;
import com.view.ppcs.util.UiUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoActivity extends BaseActivity implements LuDisplayManager.LuDisplayManagerCallback, LuPPCSDataCenterInterface {
    /**
     * Set to this activity in onCreate and used as the context for the receiver, dialogs, file
     * paths and the local file database.
     */
    public Context m_context = null;
    private String TAG = "VideoActivity";

    @BindView(R.id.quality_tv)
    public TextView qualityTv;
    @BindView(R.id.capture_btn)
    public ImageView captureBtn;
    @BindView(R.id.display_manager)
    public LuDisplayManager mDispMan;
    @BindView(R.id.mute_btn)
    public ImageView muteBtn;
    @BindView(R.id.v_flip_btn)
    public ImageView VFlipBtn;
    @BindView(R.id.h_flip_btn)
    public ImageView HFlipBtn;
    @BindView(R.id.record_btn)
    public ImageView recordBtn;
    @BindView(R.id.mic_clip_img)
    public ImageView micClipImg;
    @BindView(R.id.record_time_tv)
    public TextView recordTimeTv;
    @BindView(R.id.record_flag_ll)
    public LinearLayout recordFlagLl;
    @BindView(R.id.talk_btn)
    public ImageView talkBtn;
    @BindView(R.id.talk_flag_rl)
    public RelativeLayout talkFlgRl;
    @BindView(R.id.light_img)
    public ImageView lightBtn;
    @BindView(R.id.led_img)
    public ImageView ledBtn;
    @BindView(R.id.lock_img)
    public ImageView lockBtn;
    @BindView(R.id.brightness_seekbar)
    public SeekBar brightnessSeekBar;
    @BindView(R.id.brightness_img)
    public ImageView brightnessBtn;
    @BindView(R.id.brightness_seekbar_rl)
    public LinearLayout brightnessSeekbarRl;
    @BindView(R.id.saturated_img)
    public ImageView saturatedBtn;
    @BindView(R.id.saturated_seekbar)
    public SeekBar saturatedSeekBar;
    @BindView(R.id.saturated_seekbar_rl)
    public LinearLayout saturatedSeekbarRl;
    @BindView(R.id.top_bar_rl)
    public RelativeLayout topBarLl;
    @BindView(R.id.bottom_bar_ll)
    public LinearLayout bottomBarLl;

    /**
     * 电池图标
     */
    @BindView(R.id.battery_img)
    ImageView battery_img;

    /**
     * 云存储提示
     */
    @BindView(R.id.tv_cloud_tip)
    TextView tv_cloud_tip;

    private AlertDialog.Builder builder;
    private AlertDialog qualityDialog;
    /**
     * Filled from the "ver" field of the GetDevInfo reply. Until that reply is handled it stays
     * empty, so a GetDevVideoInfo reply handled first never matches the firmware check in the
     * receiver.
     */
    private String fwVersion = "";

    private LuCameraModel mCamModel;
    /**
     * Stream choices, each an object with "title", "stream" and "level". It starts as the model's
     * list and is replaced by every GetDevStream reply. Indices 0, 1 and 2 feed the three buttons
     * of the quality dialog.
     */
    private JSONArray mResInfoArr = null;

    //video
    private boolean bIgnoreVideo = false;
    /**
     * While true, handleVideoData drops every frame until one arrives with iskeyframe == 1. It is
     * set again on each stop, restart and frame-number gap.
     */
    private boolean bWaitKeyframe = true;
    /**
     * Starts at -1, so a first frame numbered 0 gives a gap of 1 and does not count as missed.
     */
    private long mLastFrameNum = -1;

    //play
    private boolean isDestroyed = false;
    /**
     * Set by the first frame pushed after a start and cleared by stopVideo. capture refuses to run
     * without it, and record refuses to start a new recording without it.
     */
    private boolean isPlaying = false;
    private boolean isListening = false;
    /**
     * While the user holds the talk button, handleAudioData drops incoming device audio.
     */
    private boolean isSpeaking = false;
    private boolean isRecording = false;
    private boolean isRecord;
    private int recordTime;
    /**
     * Taken from the mic clip image in initView; its level is reset to 0 when talking ends.
     */
    private Drawable drawable;

    //亮度
    private int videoBrightness;
    /**
     * 饱和度
     */
    private int videoSaturation;

    /**
     * These two codes go only to micClipHandler.
     */
    private static final int g_open_speak_msg = 110;
    private static final int g_close_speak_msg = 111;
    /**
     * This has the same value as g_open_speak_msg, but it is sent only to mUIHandler, which checks
     * for no other code.
     */
    private static final int g_stop_ptz_msg  = 110;

    /**
     * Indexed by the codec id given to handleAudioData: id 0 selects "G711A" and id 3 selects
     * "G711U". Any id outside 0 to 3 makes get throw, and the default "PCMA" is kept.
     */
    private static List<String> mAudioCodecList = Arrays.asList("G711A", "PCMA", "AAC", "G711U");

    /**
     * Battery levels come from videoParms[2] in handleVideoData: 99 maps to the charging type, 1
     * to 5 map to types 0 to 4, and 0 or below maps to unsupported. For example, a reported 3
     * gives LuBatteryType_2.
     */
    private static final int LuBatteryType_unsupport = -1;
    private static final int LuBatteryType_0 = 0;
    private static final int LuBatteryType_1 = 1;
    private static final int LuBatteryType_2 = 2;
    private static final int LuBatteryType_3 = 3;
    private static final int LuBatteryType_4 = 4;
    private static final int LuBatteryType_charge = 99;

    /**
     * Set when the video should start but the camera is offline. The device-state broadcast clears
     * it and calls startVideo once the camera reports online.
     */
    private boolean bStartVideoWhenOnline = false;

    /**
     * The battery type last shown. handleVideoData redraws the icon on the UI thread only when the
     * type changes.
     */
    int batteryType = LuBatteryType_unsupport;

    /**
     * 设备参数接收器
     */
    private LuDeviceParamReceiver mParamReceiver = null;

    /**
     * 页面显示状态
     */
    private boolean isActiveState = false;

    /**
     * Keeps two runs of reloadCloudState from overlapping when onStart fires again before the
     * previous network check finishes.
     */
    boolean isLoadingCloud = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        m_context = this;

        // Clears the application-wide g_enableNotification flag as soon as this screen is created.
        AppApplication.g_enableNotification = false;

        // requestWindowFeature must run before setContentView. Any exception it throws is ignored
        // so the screen still opens, only without that window feature.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏
        } catch (Exception ignored) {
        }

        // Full screen, and the screen is kept on while video is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // This static display manager flag is set before setContentView builds the display manager
        // view from the layout.
        LuDisplayManager.isWhiteBackground = false;
        setContentView(R.layout.activity_video);
        super.onCreate(savedInstanceState);

        ActivityManager.getInstance().addActivity(this);

        // The "devid" extra is converted to the data centre's id form before the lookup. The model
        // then supplies the stream list, password, preview path, online state and chosen stream
        // for the whole screen.
        String devId = LuPPCSSession.convertToViturlDevID(getIntent().getStringExtra("devid"));
        mCamModel = LuPPCSDataCenter.getInstance().camModelForDevID(devId);
        mResInfoArr = mCamModel.resArr;

        initView();

        // The receiver handles command replies and device-state updates. On newer systems it is
        // registered as not exported, so other apps' broadcasts do not reach it.
        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("g_controlResultNotification");
        filter.addAction("LuDeviceStateUpdateIntentAction");

        if (Build.VERSION.SDK_INT >= 26) {
            m_context.registerReceiver(mParamReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            m_context.registerReceiver(mParamReceiver, filter);
        }

        // Routes incoming audio and video to this activity. onStart sets it again, so the callback
        // is restored each time the screen becomes visible.
        LuPPCSDataCenter.getInstance().setInterface(this);

        // The three queries are only sent here; their replies come back later as
        // g_controlResultNotification broadcasts handled by LuDeviceParamReceiver.
        loadDeviceInfo();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Lets device-state broadcasts and the delayed restart in doStartVideo act; both do
        // nothing while this is false.
        isActiveState = true;

        LuPPCSDataCenter.getInstance().setInterface(this);

        // If the camera is online, the video starts now. If it is offline, the state broadcast
        // starts the video when the camera reports online.
        if (mCamModel.isOnline()) {
            bStartVideoWhenOnline = false;
            startVideo();
        } else {
            bStartVideoWhenOnline = true;
        }

        // reloadCloudState makes HTTP calls, so it runs off the UI thread and posts its view
        // changes back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    reloadCloudState();
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The guard makes the teardown run once per start. The cloud link's click handler does the
        // same teardown and clears isActiveState, so a following onStop skips it.
        if (isActiveState) {
            isActiveState = false;
            // Waiting for a keyframe again means the next start feeds the decoder from a keyframe.
            bIgnoreVideo = true;
            bWaitKeyframe = true;
            if (isListening) {
                openListen(false, false);
            }
            stopVideo();
            mDispMan.startAnimal(true);
        }
    }

    @Override
    public void back(View view) {
        doBackAction();
    }

    @Override
    public void onBackPressed() {
        doBackAction();
    }

    public void doBackAction(){
        // Set first so that reloadCloudState and the delayed restart in doStartVideo stop early.
        // onDestroy also reads it to see that the receiver was already unregistered here.
        isDestroyed = true;
        isPlaying = false;
        if (isListening) {
            openListen(false, false);
        }
        stopVideo();

        mDispMan.destroyDisplayManager();
        // Any exception from unregistering is ignored so finish is still reached.
        try{
            m_context.unregisterReceiver(mParamReceiver);
        }catch (Exception ignored){
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // The back action has unregistered the receiver already. A screen closed any other way
        // unregisters it here.
        if (!isDestroyed) {
            m_context.unregisterReceiver(mParamReceiver);
        }
        super.onDestroy();
    }

    /**
     * Picks the cloud-storage tip. If the service is unsupported, the tip is cleared. If it is
     * supported but not opened, the tip says not opened. If it is opened and already expired, the
     * tip says expired. If it expires within seven days, the tip says it will expire. Otherwise
     * the tip is cleared. The keyword inside the tip becomes a link to the cloud screen. This runs
     * on a background thread started by onStart.
     */
    void reloadCloudState() throws JSONException{
        if (isLoadingCloud) {
            return;
        }
        isLoadingCloud = true;
        if (isDestroyed) {
            return;
        }
        // A null reply leaves the current tip text untouched. It also resets the guard so the next
        // onStart can try again.
        JSONObject buyInfo = LuCloudHttpUtil.getDeviceBuyInfo(mCamModel.devId);
        if (buyInfo == null){
            isLoadingCloud = false;
            return;
        }
        // getInt throws JSONException when a key is missing. reloadCloudState declares that
        // exception, so it goes up to the thread in onStart.
        int isOpenService = buyInfo.getInt("is_open_service");
        /*
         * is_support_service: 是否支持
         * is_open_service: 是否开通
         */
        int isSupportService = buyInfo.getInt("is_support_service");
        // 如果不支持直接结束
        if (isSupportService != 1){
            isLoadingCloud = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_cloud_tip.setText("");
                }
            });
            return;
        }

        // 如果没有开通，提示用户开通
        String finalTipStr = null;
        String finalKeyStr = null;
        if (isOpenService != 1){
            // 未开通
            finalTipStr = getString(R.string.live_cloud_not_opened);
            finalKeyStr = getString(R.string.live_cloud_not_opened_key);
        }
        else{
            // 如果开通后，根据过期时间提示续费
            if (isDestroyed) {
                return;
            }
            // A second request, made only for opened services, to read the expiry time.
            JSONObject info = LuCloudHttpUtil.getCloudInfoForDevid(mCamModel.devId);
            if (info == null){
                isLoadingCloud = false;
                return;
            }

            String endTime = info.getString("end_time");
            if (isDestroyed) {
                return;
            }
            // Seconds left until "end_time", read with the pattern "yyyy-MM-dd HH:mm". For
            // example, an end time three days ahead gives about 259200 seconds. That is positive
            // and under 604800, so the will-expire tip is chosen.
            long timesp = (DateUtil.parseStrToDate(endTime, "yyyy-MM-dd HH:mm").getTime() - System.currentTimeMillis()) / 1000;


            if (timesp <= 0){

                finalTipStr = getString(R.string.live_cloud_did_expired);
                finalKeyStr = getString(R.string.live_cloud_did_expired_key);
            }
            else{
                // 提前7日提示续费
                if (timesp <= (60 * 60 * 24 * 7)){

                    finalTipStr = getString(R.string.live_cloud_will_expired);
                    finalKeyStr = getString(R.string.live_cloud_will_expired_key);
                }
            }
        }

        if (isDestroyed) {
            return;
        }
        if (finalTipStr == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_cloud_tip.setText("");
                }
            });
            isLoadingCloud = false;
            return;
        }
        // Effectively final copies so the UI-thread Runnable can capture them.
        String finalTipStr1 = finalTipStr;
        String finalKeyStr1 = finalKeyStr;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SpannableString spannableString = new SpannableString(finalTipStr1);
                // lastIndexOf gives -1 if the keyword is not in the tip. setSpan then throws, the
                // catch swallows it, and the tip is shown as plain text with no link.
                int start = finalTipStr1.lastIndexOf(finalKeyStr1);
                try {
                    spannableString.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            // Performs the same teardown as onStop and clears isActiveState before
                            // leaving, then opens the cloud screen for this device.
                            isActiveState = false;
                            bIgnoreVideo = true;
                            bWaitKeyframe = true;
                            if (isListening) {
                                openListen(false, false);
                            }
                            stopVideo();
                            mDispMan.startAnimal(true);
                            Bundle infoBundle = new Bundle();
                            infoBundle.putString("devid",mCamModel.devId);
                            UiUtil.gotoActivity(m_context,LuCloudMainActivity.class,infoBundle);

                        }

                        // super.updateDrawState is not called, so the keyword gets the theme color
                        // but no default link underline.
                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            //参数里面的ds就是TextView的画笔，与TextView的画笔属性完全一致，在这里定义画笔就是定义TextView的样式
                            ds.setColor(getColor(R.color.theamColor));
                        }
                    }, start, start + finalKeyStr1.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                } catch (Exception exception) {

                }

                TextView tv = (TextView) findViewById(R.id.tv_cloud_tip);
                tv.setText(spannableString);
                // A clear highlight keeps the link from tinting when pressed. LinkMovementMethod
                // is what lets a ClickableSpan receive taps in a TextView.
                int color = ContextCompat.getColor(m_context, R.color.clearColor);
                tv.setHighlightColor(color);
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
        isLoadingCloud = false;
    }

    //获取设备信息
    private void loadDeviceInfo(){
        // Each query is a JSON object with only "cmd". The replies are handled in the receiver:
        // GetDevInfo sets the light, LED and firmware version; GetDevVideoInfo sets the two seek
        // bars; GetDevStream rebuilds the stream list. This is called from onCreate and, on a
        // background thread, after every startVideo.
        JSONObject devInfoCmd = new JSONObject();
        try{
            devInfoCmd.put("cmd","GetDevInfo");
        }catch (JSONException e){
            e.printStackTrace();
        }
        LuPPCSDataCenter.getInstance().sendUserData(devInfoCmd,mCamModel.devId);

        JSONObject videoInfoCmd = new JSONObject();
        try{
            videoInfoCmd.put("cmd","GetDevVideoInfo");
        }catch (JSONException e){
            e.printStackTrace();
        }
        LuPPCSDataCenter.getInstance().sendUserData(videoInfoCmd,mCamModel.devId);

        JSONObject streamCmd = new JSONObject();
        try{
            streamCmd.put("cmd","GetDevStream");
        }catch (JSONException e){
            e.printStackTrace();
        }
        LuPPCSDataCenter.getInstance().sendUserData(streamCmd,mCamModel.devId);
    }

    private void initView(){
        // On "lock" devices, lockHandler shows the lock button and hides the top control bar.
        if (mCamModel.getDevType().equals("lock")) {
            lockHandler.sendEmptyMessage(g_lock_type_msg);
        }

        drawable = micClipImg.getDrawable();

        // The bars start visible; single taps on the video and rotation change them later.
        bottomBarLl.setVisibility(View.VISIBLE);
        tv_cloud_tip.setVisibility(View.VISIBLE);
        topBarLl.setVisibility(View.VISIBLE);

        qualityTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQualityDialog();
            }
        });

        captureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capture();
            }
        });

        muteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mute();
            }
        });

        // The flip commands carry no value, so the screen keeps no flip state of its own.
        VFlipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject json = new JSONObject();
                try{
                    json.put("cmd","VerticalFlip");
                }catch (JSONException e){
                    e.printStackTrace();
                }
                LuPPCSDataCenter.getInstance().sendUserData(json,mCamModel.devId,false);
            }
        });

        HFlipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject json = new JSONObject();
                try{
                    json.put("cmd","LevelFlip");
                }catch (JSONException e){
                    e.printStackTrace();
                }
                LuPPCSDataCenter.getInstance().sendUserData(json,mCamModel.devId,false);
            }
        });

        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                record();
            }
        });

        // Any state other than 1, including 2, becomes 1. The new state is sent and drawn right
        // away, without waiting for a reply. For example, a state of 2 followed by a tap gives 1,
        // and the button is shown with its pressed icon.
        ledBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ledState == 1) {
                    ledState = 0;
                } else {
                    ledState = 1;
                }
                JSONObject json = new JSONObject();
                try{
                    json.put("cmd","SetLed");
                    json.put("ledstatus",ledState);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                LuPPCSDataCenter.getInstance().sendUserData(json,mCamModel.devId,true);

                ledHandler.sendEmptyMessage(0);
            }
        });

        // Same toggle as the LED button: any state other than 1 becomes 1, and the icon is redrawn
        // through lightHandler without waiting for the device.
        lightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lightState == 1) {
                    lightState = 0;
                } else {
                    lightState = 1;
                }
                JSONObject json = new JSONObject();
                try{
                    json.put("cmd","SetLight");
                    json.put("lightstatus",lightState);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                LuPPCSDataCenter.getInstance().sendUserData(json,mCamModel.devId,true);

                lightHandler.sendEmptyMessage(0);
            }
        });

        lockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject json = new JSONObject();
                try{
                    json.put("cmd","OpenLock");
                    // The lock opens with the camera's own password, the one this device was added
                    // with.
                    json.put("lockpwd",mCamModel.camPwd);
                    json.put("value",103);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                LuPPCSDataCenter.getInstance().sendUserData(json,mCamModel.devId,false);
            }
        });

        // Brightness is sent only when the drag ends, so one drag sends one command rather than
        // one per progress step.
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setBrightness(seekBar.getProgress());
            }
        });

        saturatedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setSaturation(seekBar.getProgress());
            }
        });

        // The brightness and saturation panels are mutually exclusive. Opening either one closes
        // the other and resets the other's icon.
        brightnessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saturatedSeekbarRl.setVisibility(View.GONE);
                saturatedBtn.setImageResource(R.mipmap.video_icon_compared);

                if (brightnessSeekbarRl.getVisibility()==View.GONE) {
                    brightnessSeekbarRl.setVisibility(View.VISIBLE);
                    brightnessBtn.setImageResource(R.mipmap.video_icon_brightness_pressed);
                } else {
                    brightnessSeekbarRl.setVisibility(View.GONE);
                    brightnessBtn.setImageResource(R.mipmap.video_icon_brightness);
                }
            }
        });

        saturatedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brightnessSeekbarRl.setVisibility(View.GONE);
                brightnessBtn.setImageResource(R.mipmap.video_icon_brightness);

                if (saturatedSeekbarRl.getVisibility()==View.GONE) {
                    saturatedSeekbarRl.setVisibility(View.VISIBLE);
                    saturatedBtn.setImageResource(R.mipmap.video_icon_compared_pressed);
                } else {
                    saturatedSeekbarRl.setVisibility(View.GONE);
                    saturatedBtn.setImageResource(R.mipmap.video_icon_compared);
                }
            }
        });

        // Press and hold to talk. ACTION_DOWN starts microphone capture and ACTION_UP stops it.
        // Returning true keeps the up event coming to this listener.
        talkBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP){
                    Log.d("test","cansal button ---> cancel");
                    // This runs on every release, even when the press was refused for lack of
                    // permission.
                    openSpeak(false);

                    micClipHandler.sendEmptyMessage(g_close_speak_msg);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    Log.d("test","cansal button ---> down");

                    // Without the audio permission, a dialog offers the app settings and talking
                    // does not start.
                    if (LuUtils.lacksPermission(m_context, Manifest.permission.RECORD_AUDIO)) {
                        UiUtil.showConfirmDialog(m_context, getString(R.string.lu_permission_request_title), getString(R.string.lu_permission_record_audio_message), new UiUtil.LuConfirmDialogInterface() {
                            @Override
                            public void didClickedOK() {
                                LuUtils.toSelfSetting(m_context);
                            }
                        });
                        return true;
                    }

                    openSpeak(true);

                    micClipHandler.sendEmptyMessage(g_open_speak_msg);
                }
                return true;
            }
        });

        // Display manager callbacks such as taps, swipes, encoded audio and recording results come
        // to this activity. The preview path and live mode are set here.
        mDispMan.setInterface(this);
        mDispMan.previewPath = mCamModel.previewPath;
        mDispMan.isPlaybackMode = false;
    }

    /**
     * Sends only "brightness" with the seek bar value. The receiver also calls this from a
     * background thread for its firmware correction.
     */
    private void setBrightness(int value){
        // 设置亮度
        JSONObject json = new JSONObject();
        try{
            json.put("cmd","SetDevVideoInfo");
            json.put("brightness",value);
        }catch (JSONException e){
            e.printStackTrace();
        }
        LuPPCSDataCenter.getInstance().sendUserData(json,mCamModel.devId,false);
    }

    /**
     * Sends only "saturation" with the seek bar value, once per finished drag.
     */
    private void setSaturation(int value){
        // 设置饱和度
        JSONObject json = new JSONObject();
        try{
            json.put("cmd","SetDevVideoInfo");
            json.put("saturation",value);
        }catch (JSONException e){
            e.printStackTrace();
        }
        LuPPCSDataCenter.getInstance().sendUserData(json,mCamModel.devId,false);
    }

    /**
     * A tap while recording always stops. A tap while not recording starts only if frames are
     * playing. The result of a stop comes back through didEndRecord, which stores the file.
     */
    private void record(){
        if (isRecording == false && isPlaying == false) {
            return;
        }

        if (isRecording == false) {
            isRecording = true;

            // A millisecond timestamp after the device id gives each recording its own name in the
            // video folder.
            String dateStr = DateUtil.parseDateToStr(new Date (System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
            String filename = mCamModel.devId + "-" + dateStr + ".mov";
            String filepath = FileUtil.getVideoPath(m_context) + filename;
            Log.i(TAG, "record filepath " + filepath);

            mDispMan.startRecord(filepath);
        } else {
            isRecording = false;

            mDispMan.stopRecord();
        }

        if (isRecording) {
            recordBtn.setBackgroundResource(R.mipmap.video_tab_video_pressed);
        } else {
            recordBtn.setBackgroundResource(R.mipmap.video_tab_video);
        }
    }


    /**
     * Rebuilt on every showQualityDialog, so the buttons follow the latest mResInfoArr. Buttons
     * map to indices 0, 1 and 2. The second and third buttons are hidden when their entry is
     * missing. With an empty list the first button keeps its layout text, and tapping it only
     * closes the dialog because the lookup throws and is caught.
     */
    private void initMenuDialog() {
        builder = new AlertDialog.Builder(this);
        View layout = View.inflate(this, R.layout.dialog_video_quality, null);

        TextView name_tv = layout.findViewById(R.id.name_tv);
        TextView hd_btn = layout.findViewById(R.id.hd_btn);
        TextView sd_btn = layout.findViewById(R.id.sd_btn);
        TextView vga_btn = layout.findViewById(R.id.vga_btn);
        TextView cancel_btn = layout.findViewById(R.id.cancel_btn);

        if (mResInfoArr.length() > 0){
            try {
                hd_btn.setText(mResInfoArr.getJSONObject(0).getString("title"));
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
        if (mResInfoArr.length() > 1){
            try {
                sd_btn.setText(mResInfoArr.getJSONObject(1).getString("title"));
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
        if (mResInfoArr.length() > 2){
            try {
                vga_btn.setText(mResInfoArr.getJSONObject(2).getString("title"));
            }catch(JSONException e){
                e.printStackTrace();
            }
        }

        // 第二路码流存在时才显示
        sd_btn.setVisibility(mResInfoArr.length() < 2 ? View.GONE : View.VISIBLE);
        // 第三路码流存在时才显示
        if (mResInfoArr.length() < 3) {
            // The divider line above the third button is hidden or shown together with that
            // button.
            vga_btn.setVisibility(View.GONE);
            layout.findViewById(R.id.vga_btn_line).setVisibility(View.GONE);
        } else {
            vga_btn.setVisibility(View.VISIBLE);
            layout.findViewById(R.id.vga_btn_line).setVisibility(View.VISIBLE);
        }

        name_tv.setText(mCamModel.devId);

        hd_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Every choice closes the dialog, even when the lookup or the change fails.
                    willChangeResolution(mResInfoArr.getJSONObject(0));
                }catch (JSONException e){
                    e.printStackTrace();
                }
                qualityDialog.dismiss();
            }
        });

        sd_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    willChangeResolution(mResInfoArr.getJSONObject(1));
                }catch (JSONException e){
                    e.printStackTrace();
                }
                qualityDialog.dismiss();
            }
        });

        vga_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    willChangeResolution(mResInfoArr.getJSONObject(2));
                }catch (JSONException e){
                    e.printStackTrace();
                }
                qualityDialog.dismiss();
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qualityDialog.dismiss();
            }
        });

        builder.setView(layout);
        qualityDialog = builder.create();
    }

    /**
     * Level 1 means HD mode; any other level does not. The video restarts only if the mode or the
     * stream number differs from the model. For example, with HD mode on stream 1, choosing {level
     * 2, stream 2} restarts the video, while choosing the current entry does nothing.
     */
    private void willChangeResolution(JSONObject json){
        Log.d(TAG, "willChangeResolution: " + json);
        try {
            int level = json.getInt("level");
            boolean isHDMode = false;
            if (level == 1) {
                isHDMode = true;
            }
            int stream = json.getInt("stream");
            if (mCamModel.isHDMode != isHDMode || mCamModel.stream != stream) {
                doChangeResolution(json.getString("title"), isHDMode, stream);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * The label is set on the UI thread. The model is then updated and saved through
     * updateLocalCameraInfo before the restart, so the restart uses the new mode and stream.
     */
    private void doChangeResolution(String title, boolean isHDMode, int stream){
        runOnUiThread(new Runnable() {
            public void run() { qualityTv.setText(title); }
        });

        mCamModel.isHDMode = isHDMode;
        mCamModel.stream = stream;
        LuPPCSDataCenter.getInstance().updateLocalCameraInfo();

        doStartVideo();
    }

    // 切换清晰度的时候需要重新连接
    public void doStartVideo() {
        // The restart path also serves the receiver when the camera reports offline. It stops
        // listening and video first, then starts again after a pause, or sets
        // bStartVideoWhenOnline if the camera is still offline.
        bIgnoreVideo = true;
        bWaitKeyframe = true;

        if (isListening) {
            openListen(false, false);
        }
        stopVideo();

        mDispMan.startAnimal(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The sleep runs on its own thread, so the 200 ms gap between stopVideo and
                    // the next start does not block the UI.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // startVideo touches views, so it runs on the UI thread. It is skipped when the
                // screen was left during the wait; onStart starts the video again on return.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed || !isActiveState) {
                            return;
                        }
                        if (mCamModel.isOnline()) {
                            bStartVideoWhenOnline = false;
                            startVideo();
                        } else {
                            bStartVideoWhenOnline = true;
                        }
                    }
                });
            }
        }).start();

    }

    public void startVideo(){
        // A password error in the device state centre skips starting, and bIgnoreVideo stays set.
        if (LuDeviceStateCenter.getInstance().stateForDevID(mCamModel.devId) == LuDeviceStateCenter.LuDeviceState_pwd_error){
            return;
        }

        // Frames are accepted again from here on.
        bIgnoreVideo = false;

        // The decoder is set up before the stream is requested, so it exists before any frames are
        // requested.
        mDispMan.initMediaDecoder(mCamModel.devId);
        // The quality argument is 1 in HD mode and 2 otherwise, followed by the stream number. For
        // example, isHDMode false with stream 3 gives (2, 3).
        LuPPCSDataCenter.getInstance().startVideo(mCamModel.devId, mCamModel.isHDMode?1:2, mCamModel.stream);

        // When g_current_oem equals g_oem_look, listening starts by itself with changeIcon true,
        // so the mute button shows the listening icon.
        if (UiUtil.g_current_oem == UiUtil.g_oem_look && !isListening) {
            openListen(true, true);
        }
        // Device info is queried again after every start, on a background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadDeviceInfo();
            }
        }).start();
    }

    public void stopVideo(){
        // An active recording is stopped before the decoder is torn down, and the record button
        // shows it, so the next tap starts a new one.
        if (isRecording) {
            mDispMan.stopRecord();
            isRecording = false;
            recordBtn.setBackgroundResource(R.mipmap.video_tab_video);
        }
        // The stream is stopped before the decoder is released. Clearing isPlaying makes capture
        // refuse to run, and record refuse to start, until the next frame arrives.
        LuPPCSDataCenter.getInstance().stopVideo(mCamModel.devId);
        mDispMan.deinitMediaDecoder();
        isPlaying = false;
    }

    /**
     * Opening starts PCM capture in the display manager; encoded chunks then come back through
     * didEncodeAudio. Closing stops the capture and sends a final call with no data.
     */
    public void openSpeak(boolean bopen) {
        if (bopen) {
            mDispMan.startPCMRecord();
            isSpeaking = true;
        } else {
            isSpeaking = false;

            mDispMan.stopPCMRecord();
            LuPPCSDataCenter.getInstance().sendAudioData(mCamModel.devId, null, true);
        }
    }

    /**
     * Opening sets up a listen decoder with the sample rate and audio type the data centre reports
     * for this device. changeIcon false leaves the mute button as it is; the teardown paths use
     * that.
     */
    public void openListen(boolean bopen, boolean changeIcon) {
        if (bopen) {
            LuPPCSDataCenter.getInstance().openListen(mCamModel.devId, true);
            if (changeIcon) {
                muteBtn.setBackgroundResource(R.mipmap.video_tab_jy);
            }

            isListening = true;
            mDispMan.initListenDecoder(LuPPCSDataCenter.getInstance().getSamplerate(mCamModel.devId), LuPPCSDataCenter.getInstance().getAudioType(mCamModel.devId));
        } else {
            LuPPCSDataCenter.getInstance().openListen(mCamModel.devId, false);

            if (changeIcon) {
                muteBtn.setBackgroundResource(R.mipmap.video_tab_jy_pressed);
            }
            isListening = false;
        }
    }

    /**
     * The dialog is rebuilt each time so it reflects the latest stream list.
     */
    private void showQualityDialog(){
        initMenuDialog();
        qualityDialog.show();
    }

    /**
     * Toggles listening and always updates the mute icon.
     */
    private void mute(){
        if (isListening) {
            openListen(false, true);
        } else {
            openListen(true, true);
        }
    }

    /**
     * Photos use type 0 both in the detail label and in the model, while recordings in
     * didEndRecord use 1. The label is "type_size_filename". For example, a 20480-byte photo gets
     * "0_20480_" followed by its file name.
     */
    private void capture() {
        if (isPlaying == false) {
            return;
        }

        String dateStr = DateUtil.parseDateToStr(new Date(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
        String filename = mCamModel.devId + "-" + dateStr + ".jpg";
        String filepath = FileUtil.getPhotoPath(m_context) + filename;

        // A return of 0 is treated as success. Only then is the file size read and the photo added
        // to the local database.
        int ret = mDispMan.snapsot(filepath);
        if (ret == 0) {
            long fileSize = FileUtil.getFileSize(filepath);
            String detailLabel = String.format("%d_%d_%s", 0, fileSize, filename);
            LuLocalFileModel fileModel = new LuLocalFileModel(m_context, filepath, mCamModel.devId, 0, detailLabel);
            LuLocalFileSQLiteOpenHelper.getInstance(m_context).insertModel(fileModel);

            String info = getString(R.string.hw_device_record_cut_out_screen_succeed);
            UiUtil.showMsg(m_context, info);
        } else {
            String info = getString(R.string.video_capture_fail);
            UiUtil.showMsg(m_context, info);
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread. It may therefore set
     * seek bars directly and post to the view handlers.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("g_controlResultNotification")) {
                String devid = intent.getExtras().getString("devid");
                // Replies for other devices are ignored, so several camera screens can share the
                // broadcast.
                if (devid == null || mCamModel == null || !devid.equals(mCamModel.devId)) {
                    return;
                }

                String info = intent.getExtras().getString("userinfo");
                try {
                    JSONObject json = new JSONObject(info);
                    String cmd = json.getString("cmd");
                    if (cmd.equals("GetDevInfo")) {
                        // A status of 0 or 1 shows the button with its off or on icon. A status of
                        // 2 leaves the button as it is.
                        lightState = json.getInt("lightstatus");
                        lightHandler.sendEmptyMessage(0);

                        ledState = json.getInt("ledstatus");
                        ledHandler.sendEmptyMessage(0);

                        fwVersion = json.getString("ver");
                    }else if(cmd.equals("GetDevVideoInfo")){
                        // Both seek bars are set from the device's values without sending anything
                        // back.
                        videoSaturation = json.getInt("saturation");
                        videoBrightness = json.getInt("brightness");

                        // 该固件版本亮度为30时改为10
                        boolean isFirstVersion = fwVersion.equals("Aug 20 2021 13:04:47");
                        boolean isFirstBrightness = videoBrightness == 30;
                        // Only when the firmware version matches this one string and the
                        // brightness is 30 is it shown as 10. The 10 is then written back to the
                        // device from a background thread.
                        if (isFirstVersion && isFirstBrightness) {
                            videoBrightness = 10;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // 设置亮度
                                    setBrightness(10);
                                }
                            }).start();

                        }
                        saturatedSeekBar.setProgress(videoSaturation);
                        brightnessSeekBar.setProgress(videoBrightness);
                    }else if (cmd.equals("GetDevStream")) {
                        // The list is built in the order main, sub, third. Main is level 1 with
                        // stream 1; sub is level 2 with stream 2; third is level 2 with stream 3.
                        // Missing keys are skipped and later entries move up. For example, a
                        // device with only "mainstream" and "threestream" gives [main, third], so
                        // the dialog's second button selects stream 3 and the third button is
                        // hidden.
                        JSONArray arr = new JSONArray();

                        if (json.has("mainstream")) {
                            JSONObject streamInfo = new JSONObject();
                            streamInfo.put("title", json.getString("mainstream"));
                            streamInfo.put("stream", 1);
                            streamInfo.put("level", 1);
                            arr.put(streamInfo);
                        }

                        if (json.has("substream")) {
                            JSONObject streamInfo = new JSONObject();
                            streamInfo.put("title", json.getString("substream"));
                            streamInfo.put("stream", 2);
                            streamInfo.put("level", 2);
                            arr.put(streamInfo);
                        }

                        if (json.has("threestream")) {
                            JSONObject streamInfo = new JSONObject();
                            streamInfo.put("title", json.getString("threestream"));
                            streamInfo.put("stream", 3);
                            streamInfo.put("level", 2);
                            arr.put(streamInfo);
                        }

                        // Stored both here and in the model. streamHandler then shows the title
                        // that matches the current mode and stream.
                        mResInfoArr = arr;
                        mCamModel.setResArr(arr);
                        streamHandler.sendEmptyMessage(0);
                    }else if (cmd.equals("OpenLock")) {
                        // State 0 shows success. Every other state shows the failure message, so a
                        // state of 3 is not taken for g_lock_type_msg.
                        int cstate = json.getInt("state");
                        lockHandler.sendEmptyMessage(cstate == 0 ? g_lock_succeed_msg : g_lock_fail_msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equals("LuDeviceStateUpdateIntentAction")) {
                // Ignored for other devices, and once the screen is closing or hidden.
                String devid = intent.getExtras().getString("devid");
                if (devid == null || mCamModel == null || !devid.equals(mCamModel.devId) || isDestroyed || !isActiveState) {
                    return;
                }
                // Going online while waiting starts the video. Going offline runs the full
                // restart, which sets bStartVideoWhenOnline again if the camera is still offline,
                // so the next online broadcast starts it.
                if (bStartVideoWhenOnline && mCamModel.isOnline()) {
                    Log.i(TAG, devid + " device is online, will connect video");
                    bStartVideoWhenOnline = false;
                    startVideo();
                } else if (!mCamModel.isOnline()) {
                    Log.i(TAG, devid + " device is offline, will reconnect it...");
                    doStartVideo();
                }
            }
        }
    }

    /**
     * mic_clip选中事件
     */
    Handler micClipHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Open shows the pressed talk icon and the talking indicator. Close restores the icon,
            // hides the indicator and resets the mic drawable's level.
            switch (msg.what) {
                case g_open_speak_msg:
                    talkBtn.setBackgroundResource(R.mipmap.video_tab_yy_pressed);

                    talkFlgRl.setVisibility(View.VISIBLE);
                    break;
                case g_close_speak_msg:
                    talkBtn.setBackgroundResource(R.mipmap.video_tab_yy);

                    talkFlgRl.setVisibility(View.GONE);
                    drawable.setLevel(0);
                    break;
            }
            return false;
        }
    });

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Portrait shows the bars and the cloud tip; landscape hides them. Only the saturation
        // panel is closed on rotation.
        super.onConfigurationChanged(newConfig);

        hideTopSeekBar();

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏
            bottomBarLl.setVisibility(View.VISIBLE);
            tv_cloud_tip.setVisibility(View.VISIBLE);
            topBarLl.setVisibility(View.VISIBLE);
        } else {
            // 横屏
            bottomBarLl.setVisibility(View.GONE);
            tv_cloud_tip.setVisibility(View.GONE);
            topBarLl.setVisibility(View.GONE);
        }
    }

    /**
     * 隐藏头部seekBar
     */
    private void hideTopSeekBar() {
        // Only the saturation panel is closed; the brightness panel is left as it is.
        saturatedSeekbarRl.setVisibility(View.GONE);
        saturatedBtn.setImageResource(R.mipmap.video_icon_compared);
    }

    @Override
    public void didEndRecord(int ret, String path) {
        if (ret >= 0) {
            if (!isDestroyed) {
                String info = getString(R.string.hw_device_record_video_finish);
                UiUtil.showMsg(m_context, info);
            }

            new Thread(new Runnable() {
                public void run() {
                    Log.d(TAG, "will insert record state to DB");

                    long fileSize = FileUtil.getFileSize(path);
                    String detailLabel = String.format("%d_%d_%s", 1, fileSize, FileUtil.lastPathComponent(path));
                    LuLocalFileModel obj = new LuLocalFileModel(m_context, path, mCamModel.devId, 1, detailLabel);
                    LuLocalFileSQLiteOpenHelper.getInstance(m_context).insertModel(obj);

                    Log.d(TAG, "did insert record state to DB");
                }
                }).start();
        } else {
            if (!isDestroyed) {
                String info = getString(R.string.hw_device_record_video_failed);
                UiUtil.showMsg(m_context, info);
            }
        }
    }

    @Override
    public void didSingleTapDisplayView() {
        // The two bars and the cloud tip are toggled together. Hiding them also closes the
        // saturation panel.
        if (bottomBarLl.getVisibility() == View.GONE) {
            bottomBarLl.setVisibility(View.VISIBLE);
            tv_cloud_tip.setVisibility(View.VISIBLE);
            topBarLl.setVisibility(View.VISIBLE);
        } else {
            bottomBarLl.setVisibility(View.GONE);
            tv_cloud_tip.setVisibility(View.GONE);
            topBarLl.setVisibility(View.GONE);
            hideTopSeekBar();
        }
    }

    @Override
    public void didDisplayTimestamp(long timestamp, int duration) {

    }

    @Override
    public void onSwipeOnDisplay(int direction) {
        Log.d(TAG, "onSwipeOnDisplay......" + direction);
        JSONObject json = new JSONObject();
        try{
            json.put("cmd","SetPtz");
            json.put("value",direction);
            LuPPCSDataCenter.getInstance().sendUserData(json,mCamModel.devId);

            // This is delayed only when the first command was built without a JSONException.
            mUIHandler.sendEmptyMessageDelayed(g_stop_ptz_msg, 50);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void didEncodeAudio(byte[] data) {
        // Encoded microphone chunks from the display manager go to the device while the talk
        // button is held.
        Log.d(TAG, "didEncodeAudio " + data.length);
        LuPPCSDataCenter.getInstance().sendAudioData(mCamModel.devId, data, false);
    }

    Handler mUIHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Sends SetPtz with value 0. This is the delayed follow-up that onSwipeOnDisplay
            // schedules after each swipe.
            switch (msg.what) {
                case g_stop_ptz_msg:
                    JSONObject json = new JSONObject();
                    try{
                        json.put("cmd","SetPtz");
                        json.put("value",0);
                        LuPPCSDataCenter.getInstance().sendUserData(json,mCamModel.devId);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * 灯光控制事件
     */
    Handler lightHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // A state of 2 leaves the button as it is. A state of 0 or 1 shows it with its off or
            // on icon. Any other value shows it without changing the icon.
            if (lightState != 2) {
                lightBtn.setVisibility(View.VISIBLE);
                if (lightState == 0) {
                    lightBtn.setImageResource(R.mipmap.video_icon_light);
                }
                if (lightState == 1) {
                    lightBtn.setImageResource(R.mipmap.video_icon_light_pressed);
                }
            }
            return false;
        }
    });
    /**
     * Written both by the tap toggle and by the GetDevInfo reply; lightHandler reads it on the
     * main thread.
     */
    private int lightState = 0;

    /**
     * lockHandler shows success for 0, sets up the lock button for g_lock_type_msg (3), and shows
     * failure for any other code.
     */
    static final int g_lock_succeed_msg = 0;
    static final int g_lock_fail_msg = 1;

    /**
     * 门锁控制事件
     */
    Handler lockHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case g_lock_succeed_msg:
                    showMsg(VideoActivity.this,getString(R.string.dev_lock_success));
                    break;
                case g_lock_type_msg:
                    lockBtn.setVisibility(View.VISIBLE);
                    // Lock devices hide the top control bar and get a blue-and-white selector on
                    // the lock button instead.
                    findViewById(R.id.top_ctrl_bar).setVisibility(View.GONE);

                    UiUtil.setSelectorDrawable(lockBtn, getResources().getColor(R.color.title_blue), getResources().getColor(R.color.white));
                    break;
                default:
                    showMsg(VideoActivity.this,getString(R.string.dev_lock_fail));
                    break;
            }
            return false;
        }
    });
    static final int g_lock_type_msg = 3;

    /**
     * 补光控制事件
     */
    Handler ledHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Same rule as lightHandler: 2 leaves the button alone, 0 and 1 choose the icon.
            if (ledState != 2) {
                ledBtn.setVisibility(View.VISIBLE);
                if (ledState == 0) {
                    ledBtn.setImageResource(R.mipmap.video_icon_led);
                }
                if (ledState == 1) {
                    ledBtn.setImageResource(R.mipmap.video_icon_led_pressed);
                }
            }
            return false;
        }
    });
    /**
     * Written by the tap toggle and the GetDevInfo reply, and read by ledHandler.
     */
    private int ledState = 0;

    /**
     * 视频清晰度显示控制
     */
    Handler streamHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // The first entry whose level-derived mode and stream number match the model sets the
            // label; if none match, the label is unchanged. For example, HD mode off with stream 3
            // matches the entry {level 2, stream 3}.
            for (int i=0; i < mResInfoArr.length( ); ++i) {
                try {
                    JSONObject json = mResInfoArr.getJSONObject(i);

                    int level = json.getInt("level");
                    boolean isHD = false;
                    if (level == 1) {
                        isHD = true;
                    }
                    int stream = json.getInt("stream");
                    if (mCamModel.isHDMode == isHD && mCamModel.stream == stream) {
                        qualityTv.setText(json.getString("title"));
                        break;
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
            return false;
        }
    });

    // audio recv
    @Override
    public void handleAudioData(String devid, byte[] databuf, int bufsize, int codecId) {
        // Device audio is played only while listening, and not while the user is talking.
        if (!isListening || isSpeaking) {
            return;
        }

        String audioType = "PCMA";
        try{
            audioType = mAudioCodecList.get(codecId);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        Log.e (TAG, "audio type is " + codecId + " codeName = " + audioType);
        // Audio objects carry no size and are not marked as keyframes.
        LuMediaObject object = new LuMediaObject(databuf, bufsize, 0, 0, audioType, false, false);
        mDispMan.pushMediaData(object);
    }

    // video recv
    @Override
    public void handleVideoData(String devid, int channel, byte[] buf, int len, int width, int height, long framecount, int iskeyframe, long videoTS, long videoDuration, int[] videoParms) {
        // A gap of more than one in frame numbers means frames were lost, so decoding waits for
        // the next keyframe. For example, frame 10 after frame 8 is a gap of 2, and frames are
        // dropped until a keyframe. Frame 9 after 8 passes. A key frame that ends the wait is
        // itself pushed.
        boolean isIframe = false;
        if (framecount - mLastFrameNum > 1) {
            Log.d(TAG, "missed frame...");
            bWaitKeyframe = true;
        }

        mLastFrameNum = framecount;

        if (iskeyframe == 1) {
            isIframe = true;
        }

        if (bWaitKeyframe && isIframe) {
            bWaitKeyframe = false;
        }
        if (bWaitKeyframe) {
            Log.d(TAG, "wait key frame...");
            return;
        }

        int newBatteryType = LuBatteryType_unsupport;
        // videoParms[2] carries the battery level and videoParms[3] the codec id. Only codec id 3
        // selects H265; every other id is decoded as H264.
        if (videoParms[2] == 99) {
            newBatteryType = LuBatteryType_charge;

        } else if (videoParms[2] > 0) {
            newBatteryType = videoParms[2] - 1;
        }
        if (batteryType != newBatteryType) {
            batteryType = newBatteryType;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateBatteryInfo();
                }
            });
        }

        int codecId = videoParms[3];
        String codecName = "H264";
        if (codecId == 3) {
            codecName = "H265";
        }

        boolean bneedFree = true;

        LuMediaObject object = new LuMediaObject(buf, len, width, height, codecName, bneedFree, isIframe);
        // videoTS is used both as the timestamp and as the time spacing value.
        object.timestamp = videoTS;
        object.videoDuration = videoDuration;
        object.videoTimespace = videoTS;
        object.framenum = framecount;
        mDispMan.pushMediaData(object);

        // The first pushed frame after a start marks playback, which lets capture run and lets
        // record start.
        if (isPlaying == false) {
            isPlaying = true;
        }
    }

    @Override
    public void handleDownloadData(String devid, byte[] data, int len, int packetNum, int userid) {

    }

    @Override
    public void handleMediaData(LuMediaObject obj) {

    }

    /**
     * Runs on the UI thread via handleVideoData. Unsupported hides the icon. Types 0 to 4 and the
     * charging type each have their own image. Any other type, such as 5 from a reported 6, shows
     * the icon without changing its image.
     */
    void updateBatteryInfo() {
        if (batteryType == LuBatteryType_unsupport) {
            battery_img.setVisibility(View.GONE);
            return;
        }

        battery_img.setVisibility(View.VISIBLE);

        if (batteryType == LuBatteryType_0) {
            battery_img.setImageResource(R.mipmap.batterylevel_0);

        } else if (batteryType == LuBatteryType_1) {
            battery_img.setImageResource(R.mipmap.batterylevel_1);

        } else if (batteryType == LuBatteryType_2) {
            battery_img.setImageResource(R.mipmap.batterylevel_2);

        } else if (batteryType == LuBatteryType_3) {
            battery_img.setImageResource(R.mipmap.batterylevel_3);

        } else if (batteryType == LuBatteryType_4) {
            battery_img.setImageResource(R.mipmap.batterylevel_4);

        } else if (batteryType == LuBatteryType_charge) {
            battery_img.setImageResource(R.mipmap.batterylevel_99);
        }
    }
}
