/*
 * Shows a camera's SD card status and its recording settings as an Android preference screen, and
 * sends changes back to the device. onCreate looks up the camera model from the "devid" extra,
 * gives every preference the same change and click listeners, registers a receiver for
 * "g_controlResultNotification", then asks the device for "GetDevTfParam". The receiver keeps only
 * that command's replies for this device, stores them in the static mSDInfoJson and posts
 * CMD_TFINFO, so updateToUI fills the screen through the handler. Each toggle or list change sends
 * a "SetDevTfParam" object with one field. Confirming the format dialog sends "FormatCard" on a
 * worker thread, whose outcome comes back as CMD_FORMAT.
 */
package com.view.ppcs.activity.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.AppCompatPreferenceActivity;
import com.view.ppcs.util.ActivityManager;
import com.view.ppcs.util.UiUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TfActivity extends AppCompatPreferenceActivity {

    private String TAG = "TfActivity";


    /**
     * Static, so the last reply is shared by every instance of this screen and outlives it;
     * updateToUI reads whatever was stored most recently.
     */
    public static JSONObject mSDInfoJson = null;

    public Context m_context = null ;

    private AlertDialog.Builder builder = null;
    private AlertDialog tipDialog = null;

    private CheckBoxPreference autoCheckBoxpreference = null;
    private CheckBoxPreference alarmCheckBoxpreference = null;
    private CheckBoxPreference loopCheckBoxpreference = null;
    private CheckBoxPreference audioCheckBoxPreference = null;
    private Preference totalPreference = null;
    private Preference freePreference = null;
    private Preference formatPreference = null;
    private ListPreference cycleListPreference = null;
    private ListPreference qualityListPreference = null;

    private LuCameraModel mCamModel = null ;
    private LuDeviceParamReceiver mParamReceiver = null;

    /**
     * Message codes for the handler: CMD_TFINFO redraws from mSDInfoJson, and CMD_FORMAT carries
     * the boxed state of a format attempt.
     */
    private final int CMD_TFINFO = 1;
    private final int CMD_FORMAT = 2;


    //这个方法管理有哪些fcheckbox什么的
    private Preference bindPreferenceSummaryToValue(Preference preference) {
        // Gives the preference both shared listeners and returns the same object, so intiView can
        // cast and store it in one line. The key must exist in R.xml.pref_tf, because a null from
        // findPreference fails here.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference ) {

                // Only the format entry reacts to clicks; taps on the other entries go on to the
                // default handling.
                if (preference.getKey().equals("sd_format_preference")) {
                    showTipDialog();
                }

                // Returning false lets the framework continue with its own click handling, such as
                // toggling a box or opening a list.
                return false;
            }
        });
        return preference ;
    }

    /**
     * 设置信息改变时监听
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {


        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            // Every branch builds the same "SetDevTfParam" command with exactly one field named
            // after the setting; the total, free and format keys match no branch and only return
            // true.
            String stringValue = value.toString();
            JSONObject jsonobj = new JSONObject();
            try {
                jsonobj.put("cmd", "SetDevTfParam");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (preference.getKey().equals("sd_auto_checkbox_preference")) {
                int auto = 0;
                // The listener runs before the framework stores the new value, so isChecked()
                // still gives the old state, and the 1 sent is therefore the new checked state.
                // Example: an unchecked box is tapped, isChecked() is false, and openRes 1 goes
                // out.
                if (!((CheckBoxPreference) preference).isChecked() ) {
                    auto = 1;
                }
                try {
                    jsonobj.put("openRes", auto);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LuPPCSDataCenter.getInstance().sendUserData(jsonobj,mCamModel.devId,true,1000);
            } else if (preference.getKey().equals("sd_alarm_checkbox_preference")) {
                int alarm = 0;
                if (!((CheckBoxPreference) preference).isChecked() ) {
                    alarm = 1;
                }
                try {
                    jsonobj.put("alarmRes", alarm);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LuPPCSDataCenter.getInstance().sendUserData(jsonobj,mCamModel.devId,true,1000);
            } else if (preference.getKey().equals("sd_audio_checkbox_preference")) {
                int audio = 0;
                if (!((CheckBoxPreference) preference).isChecked() ) {
                    audio = 1;
                }
                try {
                    jsonobj.put("audio", audio);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LuPPCSDataCenter.getInstance().sendUserData(jsonobj,mCamModel.devId,true,1000);
            } else if (preference.getKey().equals("sd_loop_checkbox_preference")) {
                int res = 0;
                if (!((CheckBoxPreference) preference).isChecked()) {
                    res = 1;
                }
                try {
                    jsonobj.put("loopRes", res);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LuPPCSDataCenter.getInstance().sendUserData(jsonobj,mCamModel.devId,true,1000);
            } else if (preference.getKey().equals("sd_quality_list_preference")) {
                ListPreference listPreference = (ListPreference) preference;
                // The summary shows the entry label for the chosen value, or is cleared when the
                // value is not among the entry values (index -1).
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(
                        index >= 0 ? listPreference.getEntries()[index]
                                : null);
                try {
                    // The list value is parsed as a decimal integer, so the entry values in the
                    // resource must be numeric strings.
                    jsonobj.put("videoRes", Integer.valueOf(stringValue).intValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LuPPCSDataCenter.getInstance().sendUserData(jsonobj,mCamModel.devId,true,1000);
            } else if (preference.getKey().equals("sd_cycle_list_preference")) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(
                        index >= 0 ? listPreference.getEntries()[index]
                                : null);
                try {
                    jsonobj.put("videoCycle", Integer.valueOf(stringValue).intValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LuPPCSDataCenter.getInstance().sendUserData(jsonobj,mCamModel.devId,true,1000);
            }

            // Returning true makes the framework keep the new value without waiting for the
            // device's answer.
            return true;
        }
    };

    @Override
    public void onBackPressed() {
        back(null);
    }

    /**
     * Shared exit path for a view click handler, the back key and onBackPressed.
     * unregisterReceiver throws when the receiver is no longer registered, so a repeated call is
     * swallowed and only finish() follows.
     */
    public void back(View view) {
        //注销广播接收器
        try {
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e) {

        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // A screen closed without the back key still unregisters its receiver here. After back()
        // it is already gone, and the exception is swallowed as there.
        try {
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    /**
     * 显示提示对话框
     */
    private void showTipDialog() {
        //有两个按钮，这是个模式对话框
        builder = new AlertDialog.Builder(TfActivity.this);
        //定义builder
        builder.setMessage(R.string.dev_setting_sd_format_tip);
        // The confirm button starts the format; cancel just closes the dialog.
        builder.setPositiveButton(R.string.global_ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The wait dialog stays up until the handler processes CMD_FORMAT and
                        // dismisses it.
                        UiUtil.showWaitDialog(TfActivity.this, getString(R.string.wait));
                        // The format request returns its reply to this call, so it runs off the
                        // main thread and reports back through the handler.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                JSONObject jsonobj = new JSONObject();
                                try {
                                    jsonobj.put("cmd", "FormatCard");
                                    JSONObject jo = LuPPCSDataCenter.getInstance().sendUserData(jsonobj,mCamModel.devId, true, 30000);

                                    // The value stays -1 when there is no reply or no "state" key,
                                    // and the handler treats -1 like a failure.
                                    int state = -1;
                                    if (jo != null) {
                                        if (jo.has("state")) {
                                            state = jo.getInt("state");   //0 ok  1 ok重启  2 格式化失败了
                                            // Whenever a reply carries a state, fresh card info is
                                            // requested at once from this thread; for state 0 the
                                            // handler requests it a second time.
                                            initData();
                                        }
                                    }
                                    Message msg = new Message();
                                    msg.what = CMD_FORMAT;
                                    // The int is boxed into an Integer here and unboxed by the
                                    // CMD_FORMAT case.
                                    msg.obj = state;
                                    handler.sendMessage(msg);


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                            }
                        }).start();

                    }
                });
        builder.setNegativeButton(R.string.global_cancel, null);
        tipDialog = builder.create();
        tipDialog.show();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled on key down by back(), and super still receives the event afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 把获取到的数据更新到界面
     */
    private void updateToUI() {
        // Nothing changes until a reply has been stored, so the preferences show their resource
        // defaults at first.
        if (mSDInfoJson != null) {
            // A reply without "state" counts as 0 and shows the no-card text.
            int state = 0;
            if (mSDInfoJson.has("state")) {
                try {
                    state = mSDInfoJson.getInt("state");  //0: no SD ; 1: SD is exist; 2: error
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (state == 0) {
                totalPreference.setSummary(getString(R.string.dev_setting_sd_nocard));
                freePreference.setSummary(getString(R.string.dev_setting_sd_nocard));
            } else if(state == 2) {
                totalPreference.setSummary(getString(R.string.dev_setting_sd_card_error));
                freePreference.setSummary(getString(R.string.dev_setting_sd_card_error));
            } else {
                // Any state other than 0 and 2 reads both sizes as whole MB. If either key is
                // missing, the JSONException leaves both summaries as they were. Example:
                // totalSpace 30436 gives the summary "30436 MB".
                try {
                    int free = mSDInfoJson.getInt("freeSpace");
                    int total = mSDInfoJson.getInt("totalSpace");
                    totalPreference.setSummary(String.valueOf(total) + " MB");
                    freePreference.setSummary(String.valueOf(free) + " MB" );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Each flag is 1 for checked and anything else for unchecked. setChecked does not call
            // the change listener, so redrawing does not send settings back to the device.
            if (mSDInfoJson.has("openRes")) {
                try {
                    autoCheckBoxpreference.setChecked(mSDInfoJson.getInt("openRes") == 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (mSDInfoJson.has("alarmRes")) {
                try {
                    alarmCheckBoxpreference.setChecked(mSDInfoJson.getInt("alarmRes") == 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (mSDInfoJson.has("loopRes")) {
                try {
                    loopCheckBoxpreference.setChecked(mSDInfoJson.getInt("loopRes") == 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (mSDInfoJson.has("audio")) {
                try {
                    audioCheckBoxPreference.setChecked(mSDInfoJson.getInt("audio") == 1    ?true:false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (mSDInfoJson.has("videoCycle")) {
                try {
                    int cycle = mSDInfoJson.getInt("videoCycle");
                    // The summary divides the cycle by 60 with integer division, so 300 shows 5
                    // followed by the minute text and 90 shows 1. The list selection is the entry
                    // whose string equals the raw number; with no match, the selection is left as
                    // it was.
                    cycleListPreference.setSummary((cycle / 60) + getString(R.string.global_minute));
                    String[] values = getResources().getStringArray(R.array.sd_cycle_values);
                    String cycleStr=String.valueOf(cycle);
                    for (int i = 0, len = values.length; i < len; i++) {
                        if (values[i].equals(cycleStr)) {
                            cycleListPreference.setValueIndex(i);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (mSDInfoJson.has("videoRes")) {
                try {
                    int res = mSDInfoJson.getInt("videoRes");
                    // Only 0 gets the first resolution text; every other value gets the second.
                    if (res == 0) {  //高清
                        qualityListPreference.setSummary(getString(R.string.global_resolution_hd_unit));
                    } else {
                        qualityListPreference.setSummary(getString(R.string.global_resolution_bd_unit));
                    }
                    CharSequence[] qualityValues = qualityListPreference.getEntryValues();
                    // videoRes is used directly as the entry position, and only when it falls
                    // inside the entry values; for example, 1 with two entries selects the second.
                    if (qualityValues != null && res >= 0 && res < qualityValues.length) {
                        qualityListPreference.setValueIndex(res);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Created with no Looper argument while the activity is constructed, so messages from the
     * worker thread and the receiver run on the main thread, where preferences may be changed.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case CMD_TFINFO:
                    updateToUI();
                    break;
                case CMD_FORMAT:
                    // 0 is success and asks for new card info. 1 is success that needs a reboot
                    // notice. Anything else, including -1, is reported as a failure.
                    int res = (Integer) msg.obj;
                    if (res == 0) {
                        UiUtil.showMsg(TfActivity.this, getString(R.string.dev_setting_sd_format_success));
                        initData();
                    } else if (res == 1) {
                        UiUtil.showOnlyOKDialog(m_context, getString(R.string.global_tip), getString(R.string.dev_setting_sd_format_success_reboot), null);
                    } else {
                        UiUtil.showMsg(TfActivity.this, getString(R.string.dev_setting_sd_format_fail));
                    }
                    // Drops any further queued format results before the wait dialog is dismissed.
                    handler.removeMessages(CMD_FORMAT);
                    UiUtil.dismissWaitDialog();
                    break;

            }
            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // here.
            return false;
        }


    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The preferences must be loaded before intiView looks them up by key.
        addPreferencesFromResource(R.xml.pref_tf);

        ActivityManager.getInstance().addActivity(this);

        setContentView(R.layout.activity_setting_tf);

        m_context = this;

        // mCamModel must be set before initData and the receiver use it.
        String devID = getIntent().getStringExtra("devid") ;
        mCamModel = LuPPCSDataCenter.getInstance().camModelForDevID(devID);

        intiView();

        // The receiver is registered before the first request so that the reply broadcast is not
        // missed. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out on the versions that
        // apply it.
        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("g_controlResultNotification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //android8.0后适配
            m_context.registerReceiver(mParamReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            m_context.registerReceiver(mParamReceiver, iFilter);
        }
        initData();
    }

    /**
     * 初始化界面
     */
    private void intiView() {
        // Each of the nine keys must exist in R.xml.pref_tf with the type it is cast to, or the
        // cast fails at startup.
        setTitle(getString(R.string.dev_setting_sd_title));
        autoCheckBoxpreference = (CheckBoxPreference) bindPreferenceSummaryToValue(findPreference("sd_auto_checkbox_preference"));
        alarmCheckBoxpreference = (CheckBoxPreference) bindPreferenceSummaryToValue(findPreference("sd_alarm_checkbox_preference"));
        loopCheckBoxpreference = (CheckBoxPreference) bindPreferenceSummaryToValue(findPreference("sd_loop_checkbox_preference"));
        audioCheckBoxPreference = (CheckBoxPreference) bindPreferenceSummaryToValue(findPreference("sd_audio_checkbox_preference"));
        totalPreference = bindPreferenceSummaryToValue(findPreference("sd_total_preference"));
        freePreference = bindPreferenceSummaryToValue(findPreference("sd_free_preference"));
        formatPreference = bindPreferenceSummaryToValue(findPreference("sd_format_preference"));
        cycleListPreference = (ListPreference) bindPreferenceSummaryToValue(findPreference("sd_cycle_list_preference"));
        qualityListPreference = (ListPreference) bindPreferenceSummaryToValue(findPreference("sd_quality_list_preference"));
    }

    private void initData() {
        // With the camera offline, no request is sent and the screen keeps what it already shows.
        if (!mCamModel.isOnline()) {
            return ;
        }
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("cmd", "GetDevTfParam");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply is not taken from this call; it arrives later as a broadcast handled by
        // LuDeviceParamReceiver.
        LuPPCSDataCenter.getInstance().sendUserData(jsonobj,mCamModel.devId);
    }

    class LuDeviceParamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("g_controlResultNotification")) {
                String devId = intent.getExtras().getString("devid");

                // Broadcasts for other devices are dropped, as are any that arrive while mCamModel
                // is null.
                if (devId!=null && mCamModel != null && devId.equals(mCamModel.devId)) {

                    String userInfo = intent.getExtras().getString("userinfo");

                    try {
                        // Malformed user info throws JSONException, which is printed and dropped.
                        JSONObject json = new JSONObject(userInfo);
                        String cmd = json.getString("cmd");
                        // Only card-info replies are kept; replies to other commands on the same
                        // action are ignored here.
                        if (cmd.equals("GetDevTfParam")) {
                            mSDInfoJson = json;
                            handler.sendEmptyMessage(CMD_TFINFO);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
