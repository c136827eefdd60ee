/*
 * Shows and drives the settings of one camera, picked by the "devid" intent extra. onCreate loads
 * the preference rows and gives each one a click handler for its action: a QR dialog, sub-screens,
 * time sync, or reboot, restore and delete confirmations. It then registers a receiver for control
 * results and sends the GetDevInfo and GetDevTfParam requests. A GetDevInfo reply is stored in a
 * static field and posted to uiHandler, which writes the version into its row. Confirming reboot
 * or restore sends the command and then posts a success dialog. Leaving through back() unregisters
 * the receiver and finishes the screen.
 */
package com.view.ppcs.activity.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuDeviceStateCenter;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.AppCompatPreferenceActivity;
import com.view.ppcs.util.ActivityManager;
import com.view.ppcs.util.UiUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatPreferenceActivity {
    private ListPreference mTurnListPreference;
    private ListPreference mAlarmTextPreference;
    private EditTextPreference nameEditPreference;
    private CheckBoxPreference mLedCheckBoxPreference;
    /**
     * Set to this in onCreate. back() checks for null before unregistering, so it is safe to call
     * even if onCreate has not reached that assignment.
     */
    public Context m_context = null;
    private String TAG="guo..SettingsActivity.";
    private Preference tfPreference;
    private Preference verPreference;
    private Preference didPreference;

    /**
     * Static, so it is shared by every instance of this screen. It holds the most recent
     * GetDevInfo reply, which uiHandler reads when it handles RESPONSE_GETVER.
     */
    public static JSONObject mDevinfoJson;
    public static JSONObject mSDInfoJson;
    private PreferenceScreen accpwdPreference;
    private PreferenceScreen alarmPreference;
    private PreferenceScreen wifiPreference;
    private PreferenceScreen irPreference;
    private PreferenceScreen rebootPreference;
    private PreferenceScreen restorePreference;
    private PreferenceScreen deletePreference;
    /**
     * showDeviceQr and showTipDialog both overwrite this builder and tipDialog, so the fields only
     * ever refer to the dialog opened last.
     */
    private AlertDialog.Builder builder;
    private AlertDialog tipDialog;
    /**
     * Null when the data center has no camera for the given id; initData then closes the screen.
     */
    private LuCameraModel mCamModel;
    private LuDeviceParamReceiver mParamReceiver = null;
    /**
     * CMD_* and RESPONSE_* values both go into showTipDialog, which picks its text by value, so
     * every one of them must stay distinct.
     */
    private final int CMD_REBOOT=0x01;
    private final int CMD_RESTORE=0x02;
    private final int CMD_DELETE=0x04;
    /**
     * The RESPONSE_* values also serve as Message.what codes for uiHandler. RESPONSE_GETVER only
     * updates the version row and is never passed to showTipDialog.
     */
    private final int RESPONSE_REBOOT=0x0b;
    private final int RESPONSE_RESTORE=0x0c;
    private final int RESPONSE_GETVER=0x0d;

    /**
     * For a ListPreference the summary becomes the display entry of the new value; a value found
     * at index 2 shows getEntries()[2], and a value not in the list clears the summary. EditText
     * and CheckBox rows keep their summary, and any other row shows the raw value text. Returning
     * true lets the new value be stored.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof EditTextPreference) {
            } else if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            } else if(preference instanceof CheckBoxPreference){
                ((CheckBoxPreference) preference).isChecked();

            }else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Created in a field initializer, so it uses the looper of the thread that builds the
     * activity. Dialogs and summary changes therefore run on the UI thread.
     */
    Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case RESPONSE_REBOOT:
                    showTipDialog(RESPONSE_REBOOT);
                    break;
                case RESPONSE_RESTORE:
                    showTipDialog(RESPONSE_RESTORE);
                    break;
                case RESPONSE_GETVER:
                    try {
                        // getString throws if the reply has no "ver" key. That is caught and
                        // logged, and the row keeps its old summary.
                        String ver=mDevinfoJson.getString("ver");
                        verPreference.setSummary(ver);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Attaches the shared change listener and a key-based click dispatcher, then returns the same
     * preference so initView can cast and keep it. The keys are distinct, so a click runs at most
     * one action.
     */
    private Preference bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (preference.getKey().equals("device_id_preference")) {
                    showDeviceQr();
                }
                if(preference.getKey().equals("device_wifi_preference")) {
                    jumpActivity(WifiActivity.class);
                }
                if(preference.getKey().equals("device_restore_preference")) {
                    showTipDialog(CMD_RESTORE);
                }
                if(preference.getKey().equals("device_reboot_preference")) {
                    showTipDialog(CMD_REBOOT);
                }
                if(preference.getKey().equals("device_delete_preference")) {
                    showTipDialog(CMD_DELETE);
                }
                if(preference.getKey().equals("device_synctime_preference")) {
                    syncSystemTime();
                }
                if(preference.getKey().equals("device_ir_preference")){
                    jumpActivity(IrActivity.class);
                }
                if(preference.getKey().equals("tf_preference")){
                    jumpActivity(TfActivity.class);
                }
                if(preference.getKey().equals("accpwd_preference")){
                    jumpActivity(AccPwdActivity.class);
                }
                if(preference.getKey().equals("alarm_preference")){
                    jumpActivity(AlarmActivity.class);
                }
                // Returning false means the click is not reported as handled, so the framework's
                // default click handling for the row still runs.
                return false;
            }
        });
        return preference;
    }
    @Override
    public void onBackPressed() {
        // The system back key goes through back(), so the receiver is unregistered before the
        // screen finishes.
        this.back(null);
    }

    /**
     * The View parameter allows a layout onClick to call this; all code here passes null. If the
     * receiver was already unregistered, unregisterReceiver throws and the exception is swallowed.
     * The finally block makes finish() run in every case.
     */
    public void back(View v){
        try{
            if (m_context != null){
                m_context.unregisterReceiver(mParamReceiver);
            }
        }catch (Exception e){

        }finally {
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        // A screen closed without back() still unregisters its receiver here. After back() it is
        // already gone, and the exception is swallowed as there.
        try{
            m_context.unregisterReceiver(mParamReceiver);
        }catch (Exception e){

        }
        super.onDestroy();
    }

    /**
     * Every sub-screen gets the camera id as "devid". Only WifiActivity is started for a result,
     * so onActivityResult can close this screen when it returns.
     */
    private void jumpActivity(Class<?> classObj) {
        Intent intent = new Intent(this, classObj);
        intent.putExtra("devid",mCamModel.devId);
        if(classObj==WifiActivity.class){
            startActivityForResult(intent,0);
        }else {
            startActivity(intent);
        }

    }

    private void reboot(){
        LuPPCSDataCenter.getInstance().rebootDevice(mCamModel.devId);
    }
    private void restore(){
        LuPPCSDataCenter.getInstance().resetDevice(mCamModel.devId);
    }
    /**
     * Shows the camera id as text together with a QR code made from it. If UiUtil returns no
     * bitmap, the dialog shows only the text.
     */
    private void showDeviceQr(){
        builder = new AlertDialog.Builder(SettingsActivity.this);
        View qrView = View.inflate(SettingsActivity.this, R.layout.dialog_device_qr, null);
        ImageView qrIv=qrView.findViewById(R.id.qr_iv);
        TextView idTv=qrView.findViewById(R.id.id_tv);
        idTv.setText(mCamModel.devId);
        Bitmap bitmap=UiUtil.createQrcode(mCamModel.devId);
        if(bitmap!=null){
            qrIv.setImageBitmap(bitmap);

        }
        builder.setView(qrView);
        tipDialog = builder.create();
        tipDialog.show();
    }
    /**
     * Sends the delete request, then closes at once; delete has no follow-up dialog.
     */
    private void delete(){
        LuPPCSDataCenter.getInstance().deleteDevice(mCamModel.devId);
        this.back(null);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_main);
        ActivityManager.getInstance().addActivity(this);
        setContentView(R.layout.preference_main);
        Log.d(TAG,"..............111");
        m_context=this;

        // If the extra is missing or unknown, camModelForDevID can give null. initView tolerates
        // that, and initData then closes the screen.
        String strDevID = getIntent().getStringExtra("devid");

        mCamModel = LuPPCSDataCenter.getInstance().camModelForDevID(strDevID);

        Log.d(TAG,"..............222");
        // Must run before initData, which writes to didPreference.
        initView();
        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("g_controlResultNotification");
        // The three-argument registerReceiver exists only from API 26. RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.m_context.registerReceiver(mParamReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            this.m_context.registerReceiver(mParamReceiver, intentFilter);
        }
        // The requests go out once the receiver listens, so a quick reply is not missed.
        initData();
    }

    private void initView(){

        setTitle(getString(R.string.devlist_action_setting));

        accpwdPreference = (PreferenceScreen) bindPreferenceSummaryToValue(findPreference("accpwd_preference"));
        alarmPreference = (PreferenceScreen) bindPreferenceSummaryToValue(findPreference("alarm_preference"));
        irPreference = (PreferenceScreen) bindPreferenceSummaryToValue(findPreference("device_ir_preference"));
        wifiPreference=(PreferenceScreen) bindPreferenceSummaryToValue(findPreference("device_wifi_preference"));
        rebootPreference=(PreferenceScreen) bindPreferenceSummaryToValue(findPreference("device_reboot_preference"));
        restorePreference=(PreferenceScreen) bindPreferenceSummaryToValue(findPreference("device_restore_preference"));
        deletePreference=(PreferenceScreen) bindPreferenceSummaryToValue(findPreference("device_delete_preference"));
        tfPreference=bindPreferenceSummaryToValue(findPreference("tf_preference"));
        verPreference=bindPreferenceSummaryToValue(findPreference("ver_preference"));
        didPreference=bindPreferenceSummaryToValue(findPreference("device_id_preference"));



        // The time-sync row is removed from "setting_category" only when a model exists and UiUtil
        // reports no sync support. With a null model it stays, but initData closes the screen
        // anyway.
        PreferenceScreen synctimePreference=(PreferenceScreen) bindPreferenceSummaryToValue(findPreference("device_synctime_preference"));
        if(mCamModel!=null && !UiUtil.supportSyncTime(mCamModel.devId)){
            PreferenceCategory systemCategory = (PreferenceCategory) findPreference("setting_category");
            systemCategory.removePreference(synctimePreference);
        }
    }

    private void initData() {
        // With no model for the id (the camera is no longer in the list) there is nothing to ask
        // or show, so the screen closes.
        if (mCamModel == null) {
            back(null);
            return;
        }
        // A JSONException on put is only logged, and the request is still sent, possibly without
        // its "cmd".
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("cmd","GetDevInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuPPCSDataCenter.getInstance().sendUserData(requestJson,mCamModel.devId);

        JSONObject requestTFJson = new JSONObject();
        try {
            requestTFJson.put("cmd","GetDevTfParam");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The receiver below acts only on GetDevInfo replies, so this screen never reads the reply
        // to this TF request.
        LuPPCSDataCenter.getInstance().sendUserData(requestTFJson,mCamModel.devId);
        // The id row is filled from the model straight away, without waiting for a device reply.
        didPreference.setSummary(mCamModel.devId);
    }
    private void syncSystemTime(){
        LuPPCSDataCenter.getInstance().syncSystemTime(mCamModel.devId);
        // The success toast appears as soon as the request is handed to the data center, not after
        // any reply.
        Toast.makeText(this.m_context, this.getString(R.string.dev_setting_sync_time_succed), Toast.LENGTH_SHORT).show();
    }
    /**
     * Each CMD_* value builds a confirmation with OK and Cancel. Each RESPONSE_* value builds a
     * result notice with OK only. A value matching no branch still shows an empty dialog.
     */
    private void showTipDialog(int cmd){
        builder = new AlertDialog.Builder(SettingsActivity.this);

        if(cmd==CMD_REBOOT){
            builder.setMessage(R.string.dev_setting_reboot_tip);
            builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() { // 设置一个"确认"按钮
                public void onClick(DialogInterface dialog, int which) {
                    reboot();
                    // The success dialog is posted right after the command is sent, without
                    // waiting for the device to answer.
                    uiHandler.sendEmptyMessage(RESPONSE_REBOOT);
                }
            }).setNegativeButton(R.string.global_cancel, null); // 设置一个"取消"按钮
        }
        if(cmd==CMD_RESTORE){
            builder.setMessage(R.string.dev_setting_reset_tip);
            builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() { // 设置一个"确认"按钮
                public void onClick(DialogInterface dialog, int which) {
                    restore();
                    uiHandler.sendEmptyMessage(RESPONSE_RESTORE);
                }
            }).setNegativeButton(R.string.global_cancel, null); // 设置一个"取消"按钮
        }
        if(cmd==CMD_DELETE){
            builder.setMessage(R.string.devlist_action_delete_tip);
            builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() { // 设置一个"确认"按钮
                public void onClick(DialogInterface dialog, int which) {
                    delete();
                }
            }).setNegativeButton(R.string.global_cancel, null); // 设置一个"取消"按钮
        }
        if(cmd==RESPONSE_REBOOT){
            builder.setMessage(R.string.dev_setting_reboot_succeed);
            builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() { // 设置一个"确认"按钮
                public void onClick(DialogInterface dialog, int which) {
                    // Records state 0 for this camera in LuDeviceStateCenter, then leaves the
                    // screen through back(), which also unregisters the receiver.
                    LuDeviceStateCenter.getInstance().updateState(0, mCamModel.devId);
                    back(null);
                }
            });
        }
        if(cmd==RESPONSE_RESTORE){
            builder.setMessage(R.string.dev_setting_reset_success);
            builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() { // 设置一个"确认"按钮
                public void onClick(DialogInterface dialog, int which) {
                    LuDeviceStateCenter.getInstance().updateState(0, mCamModel.devId);
                    back(null);
                }
            });
        }
        tipDialog = builder.create();  // 创建对话框
        tipDialog.show();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only WifiActivity is started for a result, so a RESULT_OK from the Wi-Fi screen closes
        // this settings screen too.
        if (resultCode == RESULT_OK) {
            this.back(null);
        }
    }
    /* Receives control results for the current device and picks up its device info. */
    class LuDeviceParamReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("g_controlResultNotification"))
            {
                Bundle bundle = intent.getExtras();
                String devid = bundle.getString("devid");
                // Broadcasts for other cameras are ignored, as are all broadcasts once no model is
                // set.
                if(devid!=null && mCamModel!=null && devid.equals(mCamModel.devId)){
                    String userinfo = bundle.getString("userinfo");
                    JSONObject jsonobj = null;
                    try{
                        jsonobj = new JSONObject(userinfo);
                        String cmd=jsonobj.getString("cmd");
                        if(cmd.equals("GetDevInfo")){
                            // The reply is kept in the static field so the handler can read it.
                            // Posting RESPONSE_GETVER then updates the version row through
                            // uiHandler.
                            mDevinfoJson=jsonobj;
                            uiHandler.sendEmptyMessage(RESPONSE_GETVER);
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }

            }
        }
    }
}
