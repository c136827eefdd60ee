/*
 * Edits a camera's alarm settings on a preference screen and writes them back to the device as
 * JSON. onCreate binds one shared change listener and one click listener to every preference,
 * hides the schedule rows, registers a broadcast receiver and sends GetAlarmInfo. The receiver
 * stores the matching reply in mAlarmInfo and has uiHandler call updateToUI on the main thread.
 * Each later edit is written straight into that same JSON object, so the screen state and the
 * outgoing request share one map. Pressing OK checks the time windows, relabels the object as
 * SetAlarmInfo and sends it from a worker thread, whose result comes back through uiHandler.
 */
package com.view.ppcs.activity.settings;

import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TimePicker;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.AppCompatPreferenceActivity;
import com.view.ppcs.util.ActivityManager;
import com.view.ppcs.util.UiUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmActivity extends AppCompatPreferenceActivity {

    /**
     * Message codes for uiHandler. The save result carries the device's state in arg1; the load
     * message carries nothing and only triggers updateToUI.
     */
    private final static int g_save_succeed_msg = 110; //保存成功
    private final static int g_load_param_msg = 111; //加载参数
    /**
     * Preferences looked up and bound once in initView. The four time rows are detached from and
     * reattached to alarm_timer_category, so these fields keep them reachable while they are off
     * the screen.
     */
    private CheckBoxPreference timerCheckBoxpreference;
    private CheckBoxPreference audioCheckBoxpreference;
    private CheckBoxPreference pushCheckBoxpreference;
    private CheckBoxPreference osdCheckBoxPreference;
    private ListPreference levelListPreference;
    private EditTextPreference intervalPreference;
    private Preference startTimePreference;
    private Preference endTimePreference;
    private Preference startTime2Preference;
    private Preference endTime2Preference;
    private Preference okPreference;
    private Preference cancelPreference;

    /**
     * Set to this in onCreate and used for receiver registration and the wait dialog.
     */
    public Context m_context = null;
    /**
     * Camera found from the devid intent extra. Its devId filters incoming broadcasts and
     * addresses every request.
     */
    private LuCameraModel mCamModel;
    private LuDeviceParamReceiver mParamReceiver=null;
    /**
     * This screen's camera's info, null until its GetAlarmInfo reply arrives. The null checks
     * detect that nothing has been loaded yet.
     */
    public JSONObject mAlarmInfo;

    /**
     * Closes the screen from every exit path: the view click handler, the back key, onBackPressed,
     * cancel and a successful save. unregisterReceiver throws IllegalArgumentException if the
     * receiver is already gone, for example when back() runs twice. That exception is ignored so
     * finish() still runs.
     */
    public void back(View v) {
        try {
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e) {

        }
        finish();
    }

    /**
     * Validates the schedule from the shown summaries rather than from the JSON. Removing the
     * colon from "HH:MM" gives a number, so 08:30 becomes 830 and 22:00 becomes 2200. A window
     * from 22:00 to 06:00 fails because 2200 > 600, so a window cannot cross midnight, while equal
     * start and end pass. The second window is checked only when the device reported flag 1.
     * Returns false with no message when nothing has loaded.
     */
    private boolean checkTime() {
        if (mAlarmInfo == null)return false;
        int time1Begin = Integer.valueOf(startTimePreference.getSummary().toString().replace(":", ""));
        int time1End = Integer.valueOf(endTimePreference.getSummary().toString().replace(":", ""));

        if (time1Begin > time1End) {
            UiUtil.showMsg(AlarmActivity.this, getString(R.string.dev_setting_alarm_time_invalid));
            return false;
        }

        int flag = 0;
        try {
            if (mAlarmInfo.has("flag")) {
                flag = mAlarmInfo.getInt("flag");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (flag == 1) {
            int time2Begin = Integer.valueOf(startTime2Preference.getSummary().toString().replace(":", ""));
            int time2End = Integer.valueOf(endTime2Preference.getSummary().toString().replace(":", ""));
            if (time2Begin > time2End) {
                UiUtil.showMsg(AlarmActivity.this, getString(R.string.dev_setting_alarm_time_invalid));
                return false;
            }
        }
        return true;
    }

    /**
     * The back key runs back() first so the receiver is dropped, then still passes the event on to
     * the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_BACK){
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * One change listener shared by every bound preference. It dispatches on the key and writes
     * the edit into mAlarmInfo. It runs before the new value is stored, so for a checkbox
     * isChecked() still returns the old state. Returning true lets the change stick; false rejects
     * it, which keeps every box frozen until the settings load.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            //如果还没有获取到信息，先返回。防止下面使用到mAlarmInfo出现空指针
            if (mAlarmInfo == null) return false;

            // The interval accepts whole numbers from 30 to 240. Entering "60" sets both the
            // summary and goptime to 60. Entering "25" or "abc" shows the invalid-interval message
            // and leaves both unchanged, yet the method still returns true.
            if (preference.getKey().equals("alarm_interval_checkbox_preference")) {
                try {
                    int newGopTime = Integer.valueOf(stringValue);
                    if (newGopTime < 30 || newGopTime > 240) {
                        UiUtil.showMsg(AlarmActivity.this, getString(R.string.dev_setting_alarm_space_invalid));
                    } else {
                        intervalPreference.setSummary(stringValue);
                        mAlarmInfo.put("goptime", newGopTime);
                    }
                } catch (Exception e) {
                    UiUtil.showMsg(AlarmActivity.this, getString(R.string.dev_setting_alarm_space_invalid));
                    e.printStackTrace();
                }
            }

            // An old unchecked state means the box is being turned on. The first-window rows
            // return, the second pair returns only when flag is 1, and time becomes 1. Turning it
            // off removes all four rows and sets time to 0.
            if (preference.getKey().equals("alarm_timer_checkbox_preference")) {
                boolean recordTimerFlag = ((CheckBoxPreference) preference).isChecked();
                PreferenceCategory category = (PreferenceCategory) findPreference("alarm_timer_category");
                if (!recordTimerFlag) {
                    category.addPreference(startTimePreference);
                    category.addPreference(endTimePreference);
                    int flag = 0;
                    try {
                        if (mAlarmInfo.has("flag")) {
                            flag = mAlarmInfo.getInt("flag");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (flag == 1) {
                        category.addPreference(startTime2Preference);
                        category.addPreference(endTime2Preference);
                    } else {
                        category.removePreference(startTime2Preference);
                        category.removePreference(endTime2Preference);
                    }

                    try {
                        mAlarmInfo.put("time", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    category.removePreference(startTimePreference);
                    category.removePreference(endTimePreference);
                    category.removePreference(startTime2Preference);
                    category.removePreference(endTime2Preference);
                    try {
                        mAlarmInfo.put("time", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Audio, push and OSD are written inverted from the old state, which equals the new
            // state. A box that was checked is being cleared, so 0 is written. This matches
            // updateToUI, where 1 shows as checked.
            if (preference.getKey().equals("alarm_audio_checkbox_preference")) {
                boolean audioFlag = ((CheckBoxPreference) preference).isChecked();
                try {
                    mAlarmInfo.put("audio", audioFlag ? 0 : 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (preference.getKey().equals("alarm_push_checkbox_preference")) {
                boolean pushFlag = ((CheckBoxPreference) preference).isChecked();
                try {
                    mAlarmInfo.put("putalarm", pushFlag ? 0 : 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (preference.getKey().equals("alarm_osd_checkbox_preference")) {
                boolean osdFlag = ((CheckBoxPreference) preference).isChecked();
                try {
                    mAlarmInfo.put("osd", osdFlag ? 0 : 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // For a list, the value passed in is the new selection. Its index in the entries gives
            // the summary, and the value string itself is parsed as the sensitivity number. A
            // value not found in the list leaves the summary null.
            if (preference.getKey().equals("alarm_level_list_preference")) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
                try {
                    mAlarmInfo.put("sensitivity", Integer.valueOf(stringValue).intValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Keys not matched above, such as the time rows and the two buttons, fall through and
            // accept the change.
            return true;
        }
    };

    /**
     * Opens a 24-hour picker for one of four schedule fields chosen by flag: 0 is starttime, 1
     * endtime, 2 twotime and 3 twoend. It reads mAlarmInfo without a null check. The rows that
     * call it are only attached after a null check has passed, since initView removes them and
     * only updateToUI or the timer listener adds them back.
     */
    private void showTimeDialog(final int flag) {
        int hour = 0;
        int min = 0;
        String time = null;

        try {
            if (flag == 0) {
                time = mAlarmInfo.getString("starttime");
            } else if (flag == 1) {
                time = mAlarmInfo.getString("endtime");
            } else if (flag == 2) {
                time = mAlarmInfo.getString("twotime");
            } else if (flag == 3) {
                time = mAlarmInfo.getString("twoend");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A stored "07:05" splits into hour 7 and minute 5 as the picker's starting time. A
        // missing key or unparsable text leaves the picker at 00:00.
        if (time != null) {
            try {
                String[] timeNew = time.split(":");
                hour = Integer.valueOf(timeNew[0]);
                min = Integer.valueOf(timeNew[1]);
            } catch (Exception e) {

            }
        }
        TimePickerDialog dialog = new TimePickerDialog(AlarmActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int min) {
                // Zero-padded, so hour 7 and minute 5 give "07:05", which checkTime strips to 705.
                // The choice goes into both the JSON and the row's summary.
                String SettingTime = String.format("%02d:%02d", hour, min);
                if (flag == 0) {
                    try {
                        mAlarmInfo.put("starttime", SettingTime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startTimePreference.setSummary(SettingTime);
                } else if (flag == 1) {
                    try {
                        mAlarmInfo.put("endtime", SettingTime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    endTimePreference.setSummary(SettingTime);
                } else if (flag == 2) {
                    try {
                        mAlarmInfo.put("twotime", SettingTime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startTime2Preference.setSummary(SettingTime);
                } else if (flag == 3) {
                    try {
                        mAlarmInfo.put("twoend", SettingTime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    endTime2Preference.setSummary(SettingTime);
                }
            }
        }, hour, min, true);
        dialog.show();
    }

    /**
     * Attaches the shared change listener and a new click listener to a preference, then returns
     * it so initView can cast and store it in one step. The click listener routes by key: time
     * rows open the picker, OK saves and cancel leaves.
     */
    private Preference bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (preference.getKey().equals("alarm_timer_start_preference")) {
                    showTimeDialog(0);
                } else if (preference.getKey().equals("alarm_timer_end_preference")) {
                    showTimeDialog(1);
                } else if (preference.getKey().equals("alarm_timer_start_preference2")) {
                    showTimeDialog(2);
                } else if (preference.getKey().equals("alarm_timer_end_preference2")) {
                    showTimeDialog(3);
                }

                // OK does nothing until the device's settings have loaded, so a request is only
                // ever built on top of a received reply.
                if (mAlarmInfo != null) {
                    if (preference.getKey().equals("button_ok_preference")) {
                        if (checkTime()) {

                            try {
                                // The reply itself is reused as the request. Its cmd changes from
                                // GetAlarmInfo to SetAlarmInfo, and every edited field is already
                                // inside it.
                                mAlarmInfo.put("cmd", "SetAlarmInfo");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            UiUtil.showWaitDialog(m_context, getString(R.string.wait));
                            // The four-argument send returns a reply JSONObject and runs off the
                            // main thread. Its state is passed to uiHandler so the dialog and
                            // toasts are handled on the main thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    JSONObject JsonReturn = LuPPCSDataCenter.getInstance().sendUserData(mAlarmInfo, mCamModel.devId, true, 2000);
                                    // state stays -1 when there is no reply or the reply has no
                                    // state field, and the handler treats -1 as failure.
                                    int state = -1;
                                    try {
                                        if (JsonReturn != null && JsonReturn.has("state")) {
                                            state = JsonReturn.getInt("state");
                                        }
                                        Message msg = new Message();
                                        msg.what = g_save_succeed_msg;
                                        msg.arg1 = state;
                                        uiHandler.sendMessage(msg);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }
                }
                // Cancel works even before the settings load, because it sits outside the
                // mAlarmInfo check.
                if (preference.getKey().equals("button_cancel_preference")) {
                    back(null);
                }
                return false;
            }
        });
        return preference;
    }



    //处理消息
    Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The handler was created with the activity on the main thread, so both the worker's
            // save result and the receiver's load signal are handled there.
            switch (msg.what) {
                case g_save_succeed_msg: {
                    int retVal = msg.arg1;
                    UiUtil.dismissWaitDialog();
                    // Only 0 counts as success. The worker's -1, or any other device state, shows
                    // the failure message and keeps the screen open so the user can press OK
                    // again.
                    if (retVal == 0) {
                        // 操作成功
                        UiUtil.showMsg(AlarmActivity.this, getString(R.string.global_operation_succeed));
                        back(null);
                    } else {
                        // 操作失败
                        UiUtil.showMsg(AlarmActivity.this, getString(R.string.global_operation_failed));
                    }
                }
                break;
                case g_load_param_msg: {
                    try {
                        updateToUI();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                default:
                    break;
            }
            return false;
        }
    });


    /**
     * Copies the loaded JSON onto the screen. A value of 1 checks a box, and the time strings
     * become summaries. sensitivity serves as both the title index and the list's value index, so
     * 2 picks the third title. With flag 1, the rows are numbered "1" and "2" and the second
     * window is filled in. The rows attached at the end follow time and flag the same way the
     * timer listener does. A missing key throws JSONException, which the handler catches, and the
     * update stops at that key.
     */
    private void updateToUI() throws JSONException {
        if (mAlarmInfo == null) return;
        timerCheckBoxpreference.setChecked(mAlarmInfo.getInt("time") == 1);
        audioCheckBoxpreference.setChecked(mAlarmInfo.getInt("audio") == 1);
        pushCheckBoxpreference.setChecked(mAlarmInfo.getInt("putalarm") == 1);
        osdCheckBoxPreference.setChecked(mAlarmInfo.getInt("osd") == 1);
        startTimePreference.setSummary(mAlarmInfo.getString("starttime"));
        endTimePreference.setSummary(mAlarmInfo.getString("endtime"));
        int flag = 0;
        if (mAlarmInfo.has("flag")) {
            flag = mAlarmInfo.getInt("flag");
        }
        if (flag == 1) {
            startTimePreference.setTitle(getString(R.string.dev_setting_alarm_time_begin) + " 1");
            endTimePreference.setTitle(getString(R.string.dev_setting_alarm_time_end) + " 1");
            startTime2Preference.setTitle(getString(R.string.dev_setting_alarm_time_begin) + " 2");
            endTime2Preference.setTitle(getString(R.string.dev_setting_alarm_time_end) + " 2");

            startTime2Preference.setSummary(mAlarmInfo.getString("twotime"));
            endTime2Preference.setSummary(mAlarmInfo.getString("twoend"));
        }

        intervalPreference.setSummary(mAlarmInfo.getString("goptime"));

        levelListPreference.setSummary(getResources().getStringArray(R.array.pref_level_list_titles)[mAlarmInfo.getInt("sensitivity")]);
        levelListPreference.setValueIndex(mAlarmInfo.getInt("sensitivity"));
        PreferenceCategory category = (PreferenceCategory) findPreference("alarm_timer_category");
        if (mAlarmInfo.getInt("time") == 0) {
            category.removePreference(startTimePreference);
            category.removePreference(endTimePreference);
            category.removePreference(startTime2Preference);
            category.removePreference(endTime2Preference);
        } else {
            category.addPreference(startTimePreference);
            category.addPreference(endTimePreference);
            if (flag == 0) {
                category.removePreference(startTime2Preference);
                category.removePreference(endTime2Preference);
            } else {
                category.addPreference(startTime2Preference);
                category.addPreference(endTime2Preference);
            }
        }
    }

    /**
     * Order matters. The preference XML must load before initView looks up keys, and the camera
     * must be found before initData uses it. The receiver is registered before GetAlarmInfo is
     * sent so the reply broadcast has a listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_alarm);
        ActivityManager.getInstance().addActivity(this);
        setContentView(R.layout.activity_setting_alarm);
        m_context = this;

        Intent intent = getIntent();
        String devid = intent.getStringExtra("devid");// 获取参数
        mCamModel = LuPPCSDataCenter.getInstance().camModelForDevID(devid);
        initView();
        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter deviceParamfilter = new IntentFilter();
        // Device replies arrive as this broadcast, carrying devid and userinfo extras.
        deviceParamfilter.addAction("g_controlResultNotification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            m_context.registerReceiver(mParamReceiver, deviceParamfilter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            m_context.registerReceiver(mParamReceiver, deviceParamfilter);
        }
        initData();
    }

    /**
     * Sends the system back action through back() so the receiver is unregistered before the
     * screen finishes.
     */
    @Override
    public void onBackPressed() {
        back(null);
    }

    @Override
    protected void onDestroy() {
        // A screen closed without back() still unregisters its receiver here. After back() it is
        // already gone, and the IllegalArgumentException is swallowed as there.
        try {
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    /**
     * 只是初始化界面显示
     */
    private void initView() {
        setTitle(getString(R.string.dev_setting_alarm));
        //进行页面的UI显示配置
        timerCheckBoxpreference = (CheckBoxPreference) bindPreferenceSummaryToValue(findPreference("alarm_timer_checkbox_preference"));
        audioCheckBoxpreference = (CheckBoxPreference) bindPreferenceSummaryToValue(findPreference("alarm_audio_checkbox_preference"));
        pushCheckBoxpreference = (CheckBoxPreference) bindPreferenceSummaryToValue(findPreference("alarm_push_checkbox_preference"));
        osdCheckBoxPreference = (CheckBoxPreference) bindPreferenceSummaryToValue(findPreference("alarm_osd_checkbox_preference"));
        levelListPreference = (ListPreference) bindPreferenceSummaryToValue(findPreference("alarm_level_list_preference"));
        intervalPreference = (EditTextPreference) bindPreferenceSummaryToValue(findPreference("alarm_interval_checkbox_preference"));
        startTimePreference = bindPreferenceSummaryToValue(findPreference("alarm_timer_start_preference"));
        endTimePreference = bindPreferenceSummaryToValue(findPreference("alarm_timer_end_preference"));
        startTime2Preference = bindPreferenceSummaryToValue(findPreference("alarm_timer_start_preference2"));
        endTime2Preference = bindPreferenceSummaryToValue(findPreference("alarm_timer_end_preference2"));
        okPreference = bindPreferenceSummaryToValue(findPreference("button_ok_preference"));
        cancelPreference = bindPreferenceSummaryToValue(findPreference("button_cancel_preference"));

        // Until the device replies, the timer box is off and all four time rows are detached, so
        // no picker can open while mAlarmInfo is null.
        timerCheckBoxpreference.setChecked(false);
        PreferenceCategory category = (PreferenceCategory) findPreference("alarm_timer_category");
        category.removePreference(startTime2Preference);
        category.removePreference(endTime2Preference);
        category.removePreference(startTimePreference);
        category.removePreference(endTimePreference);
    }

    private void initData() {

        // An offline camera gets no request, so mAlarmInfo stays null and OK sends nothing.
        if (mCamModel.isOnline() == false) return;

        // The call's result is not used. The settings arrive later as a
        // g_controlResultNotification broadcast handled by LuDeviceParamReceiver.
        JSONObject cmdObj = new JSONObject();
        try {
            cmdObj.put("cmd", "GetAlarmInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuPPCSDataCenter.getInstance().sendUserData(cmdObj,mCamModel.devId);

    }



    /**
     * Accepts only broadcasts for this screen's camera whose userinfo parses as JSON with cmd
     * GetAlarmInfo; other commands are ignored. The whole reply replaces mAlarmInfo, so a later
     * GetAlarmInfo reply discards unsaved edits. The screen refresh is then posted to uiHandler.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("g_controlResultNotification")){
                Bundle bundle = intent.getExtras();
                String devid = bundle.getString("devid");
                if(devid != null && null != mCamModel && devid.equals(mCamModel.devId)){
                    String returnData = bundle.getString("userinfo");
                    try {
                        JSONObject retJson = new JSONObject(returnData);
                        String cmd = retJson.getString("cmd");
                        if (cmd.equals("GetAlarmInfo")) {
                            mAlarmInfo = retJson;
                            uiHandler.sendEmptyMessage(g_load_param_msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }
}
