/*
 * Runs a camera device's Wi‑Fi settings screen. On creation it registers a receiver for
 * "g_controlResultNotification" broadcasts, then asks the device for its info and for a network
 * scan through LuPPCSDataCenter.sendUserData. The receiver keeps only replies for this device id
 * and parses them by "cmd". It passes results to a Handler as codes: 0 refreshes the list, 1 shows
 * the connected SSID, 2 means the join succeeded and 3 means it failed. Tapping a network opens a
 * password dialog that sends an "OpenWifi" command, and a success reply reconnects the device and
 * closes the screen.
 */
package com.view.ppcs.activity.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;

import com.view.ppcs.AppApplication;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.util.ActivityManager;
import com.view.ppcs.util.LuDefaultSetting;
import com.view.ppcs.util.UiUtil;
import com.view.ppcs.widget.EditTextDrawable;
import com.view.ppcs.widget.WifiAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * wifi设置界面Activity
 *
 */
public class WifiActivity extends BaseActivity {

    @BindView(R.id.wifi_lv)
    public ListView wifiLv;

    @BindView(R.id.connected_tv)
    public TextView connectedTv;

    private WifiAdapter adapter;

    public Context m_context = null;

    /**
     * Filled by the receiver and read by the item-click listener, so a list position maps straight
     * to an index here. The last entry may be a placeholder with ssid "" and sig -1.
     */
    private List<JSONObject> wifiList = new ArrayList<>();
    private LuCameraModel mCamModel;

    /**
     * Taken from the "wifissid" field of the GetDevInfo reply and shown by handler case 1.
     */
    private String ConnectedSid;

    private AlertDialog.Builder builder;
    private AlertDialog alertDialog;
    private String TAG = "WifiActivity";
    /**
     * Flipped by taps on the password field's right drawable. Because it is a field, the show or
     * hide state carries over to the next dialog opened.
     */
    private boolean isShowPwd = false;
    private Drawable showpsdOff;
    private Drawable showpsdOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_setting_wifi);
        super.onCreate(savedInstanceState);
        ActivityManager.getInstance().addActivity(this);
        m_context = this;
        initView();
        // Every command this screen sends is addressed to mCamModel.devId, which comes from this
        // lookup.
        String devid = getIntent().getStringExtra("devid");
        mCamModel = LuPPCSDataCenter.getInstance().camModelForDevID(devid);
        // The receiver is registered before any command is sent, so replies that arrive after
        // registration are not lost.
        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("g_controlResultNotification");    //注册广播发送通知
        // On API 26 and above the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            m_context.registerReceiver(mParamReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            m_context.registerReceiver(mParamReceiver, intentFilter);
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmd", "GetDevInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply to this command carries "wifissid", which fills the connected-network label.
        LuPPCSDataCenter.getInstance().sendUserData(jsonObject, mCamModel.devId);
        doLoadSSIDList();

    }

    /**
     * Unregisters the receiver before finishing. The exception is swallowed because this can run
     * more than once, for example from the success path and then from a dialog button.
     */
    @Override
    public void back(View v) {
        try {
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e) {

        }
        finish();
    }

    /**
     * Ignores other actions and other device ids. It dispatches on "cmd" and passes UI work to the
     * handler by message code.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("g_controlResultNotification")) {
                Bundle bundle = intent.getExtras();
                String ndevID = bundle.getString("devid");
                if (ndevID != null && mCamModel != null) {
                    if (ndevID.equals(mCamModel.devId)) {
                        String userinfo = intent.getExtras().getString("userinfo");
                        try {
                            JSONObject jsonObject = new JSONObject(userinfo);
                            String p_cmd = jsonObject.getString("cmd");
                            if (p_cmd.equals("GetDevInfo")) {
                                ConnectedSid = jsonObject.getString("wifissid");
                                handler.sendEmptyMessage(1);
                            } else if (p_cmd.equals("searchWiFiList")) {
                                if (jsonObject.has("value")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("value");
                                    if (jsonArray != null) {
                                        // The list is replaced only when the reply has a "value"
                                        // array. A reply without one leaves the old list and sends
                                        // no refresh.
                                        wifiList.clear();
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            wifiList.add(jsonArray.getJSONObject(i));
                                        }
                                    }
                                    // An empty scan becomes one placeholder entry, and a scan of 3
                                    // networks becomes 4 entries with the placeholder last.
                                    // Tapping the placeholder opens the input dialog with an empty
                                    // SSID field to type into.
                                    if (wifiList.size() == 0) {
                                        JSONObject ssidObj = new JSONObject();
                                        ssidObj.put("ssid", "");
                                        ssidObj.put("sig", -1);
                                        wifiList.add(ssidObj);
                                    } else {
                                        JSONObject lastObj = wifiList.get(wifiList.size() - 1);
                                        try {

                                            // No placeholder is added if the device's last entry
                                            // already has an empty ssid or sig -1. A missing key
                                            // also skips it, because the exception is ignored.
                                            if (!lastObj.getString("ssid").equals("") && lastObj.getInt("sig") != -1) {
                                                JSONObject ssidObj = new JSONObject();
                                                ssidObj.put("ssid", "");
                                                ssidObj.put("sig", -1);
                                                wifiList.add(ssidObj);

                                            }
                                        }catch (Exception e){

                                        }

                                    }

                                    handler.sendEmptyMessage(0);
                                }
                            } else if (p_cmd.equals("OpenWifi")) {
                                int state = jsonObject.getInt("state");
                                // A state of 1 maps to code 2 (success), and any other value maps
                                // to code 3 (failure).
                                handler.sendEmptyMessage(state == 1 ? 2 : 3);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a message whose OK button closes the screen through back().
     */
    private void showTipDialog() {
        builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dev_setting_reboot_succeed);
        builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                back(null);
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Builds the join dialog with the SSID field pre-set to the tapped name and the password field
     * pre-filled with the password saved for that SSID.
     */
    private void initInputDialog(final String ssid) {
        builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.dialog_wifi_input, null);
        final EditTextDrawable passwordEditText = view.findViewById(R.id.password_et);
        final EditText sidEt = view.findViewById(R.id.ssid_et);

        // Autofill is turned off for both fields. If an autofill service is on, or the check
        // throws, isBackgroundRun is set; handler case 2 clears it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            passwordEditText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            sidEt.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            try {
                if (this.getSystemService(AutofillManager.class).isEnabled()) {
                    AppApplication.isBackgroundRun = true;
                }
            } catch (Exception e) {
                AppApplication.isBackgroundRun = true;
                e.printStackTrace();
            }
        }
        TextView okTv = view.findViewById(R.id.ok_btn);
        TextView cancelTv = view.findViewById(R.id.cancel_btn);
        sidEt.setText(ssid);
        passwordEditText.setText(LuDefaultSetting.getPasswordBySSID(m_context, ssid));
        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The SSID is read back from the field, so the user may edit it or type one for
                // the placeholder entry. Passwords shorter than 8 characters are rejected before
                // anything is sent.
                String ssid = sidEt.getText().toString();
                String pws = passwordEditText.getText().toString();
                if (pws.length() < 8) {
                    UiUtil.showMsg(WifiActivity.this, getString(R.string.settings_wifi_pwd_short));
                } else {

                    JSONObject cmdObj = new JSONObject();
                    try {
                        // The password is stored under the SSID before sending, so the next dialog
                        // for that SSID pre-fills it even if the join fails.
                        LuDefaultSetting.setPasswordToSSID(m_context, ssid, pws);
                        cmdObj.put("cmd", "OpenWifi");
                        cmdObj.put("sid", ssid);
                        cmdObj.put("wifiPwd", pws);
                        cmdObj.put("state", 1);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "set ssid info " + ssid);
                    LuPPCSDataCenter.getInstance().sendUserData(cmdObj, mCamModel.devId);
                    // The dialog closes as soon as the command is sent. The outcome arrives later
                    // as an "OpenWifi" reply.
                    alertDialog.dismiss();
                }
            }
        });
        passwordEditText.setDrawableListener(new EditTextDrawable.DrawableListener() {
            @Override
            public void onLeft() {

            }

            @Override
            public void onRight() {
                isShowPwd = !isShowPwd;
                toggleShowpsd(passwordEditText);
            }
        });
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        builder.setView(view);

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Swaps only the right drawable and keeps the other three. It switches between plain and
     * masked text, then puts the caret back at the end of the input.
     */
    private void toggleShowpsd(EditTextDrawable ed) {
        if (isShowPwd) {
            ed.setCompoundDrawables(ed.getCompoundDrawables()[0], ed.getCompoundDrawables()[1], showpsdOn,
                    ed.getCompoundDrawables()[3]);
            ed.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        } else {
            ed.setCompoundDrawables(ed.getCompoundDrawables()[0], ed.getCompoundDrawables()[1], showpsdOff,
                    ed.getCompoundDrawables()[3]);
            ed.setTransformationMethod(PasswordTransformationMethod.getInstance());

        }
        ed.setSelection(ed.getText().length());
    }

    /**
     * Asks the device to scan. The "searchWiFiList" reply repopulates wifiList through the
     * receiver.
     */
    public void doLoadSSIDList() {
        JSONObject cmdObj = new JSONObject();
        try {
            cmdObj.put("cmd", "searchWiFiList");


        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuPPCSDataCenter.getInstance().sendUserData(cmdObj, mCamModel.devId);
    }

    private LuDeviceParamReceiver mParamReceiver = null;

    /**
     * Code 0 pushes wifiList to the adapter, 1 sets the connected label, 2 finishes a successful
     * join and 3 reports failure.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    adapter.setData(wifiList);
                    break;
                case 1:
                    connectedTv.setText(ConnectedSid);
                    break;
                case 2:
                    // On success it clears the flag, reconnects to the device, returns RESULT_OK
                    // to the caller and closes the screen.
                    AppApplication.isBackgroundRun = false;
                    LuPPCSDataCenter.getInstance().reconnectDevice(mCamModel.devId);
                    UiUtil.showMsg(WifiActivity.this, getString(R.string.dev_setting_wifi_scuuess));
                    setResult(RESULT_OK, null);
                    back(null);
                    break;
                case 3:
                    UiUtil.showMsg(WifiActivity.this, getString(R.string.global_operation_failed));
                    break;
            }

            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });


    private void initView() {
        setTitle(getString(R.string.dev_setting_wifi_title));
        adapter = new WifiAdapter(this);
        wifiLv.setAdapter(adapter);
        // The clicked position indexes wifiList directly, so the adapter must show the same list
        // in the same order.
        wifiLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    initInputDialog(wifiList.get(position).getString("ssid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        showpsdOn = this.getResources().getDrawable(R.mipmap.add_icon_seen_press);
        showpsdOff = this.getResources().getDrawable(R.mipmap.add_icon_seen);
        // Bounds must be set because setCompoundDrawables draws with each drawable's existing
        // bounds.
        showpsdOn.setBounds(0, 0, showpsdOn.getIntrinsicWidth(),
                showpsdOn.getIntrinsicHeight());
        showpsdOff.setBounds(0, 0, showpsdOff.getIntrinsicWidth(),
                showpsdOff.getIntrinsicHeight());
    }
}
