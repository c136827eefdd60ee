/*
 * Serves as the entry screen for adding a device, offering a manual form and two setup flows that
 * share a tip panel. Choosing AP or Wi-Fi setup hides the menu and calls configAp, which shows a
 * wait dialog and starts a LAN search when NetUtil.isAP() holds. The inner receiver then takes the
 * first g_lanDeviceSearchNotification, stores the device if it is new, and either opens
 * WifiActivity or closes. Results from child screens pass straight on to this screen's caller.
 */
package com.view.ppcs.activity.add;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.activity.settings.WifiActivity;
import com.view.ppcs.util.NetUtil;
import com.view.ppcs.util.UiUtil;

public class MenuActivity extends BaseActivity implements View.OnClickListener {
    private AnimationDrawable animationDrawable;
    /**
     * Set by configAp and cleared by the first broadcast handled afterwards, so each search
     * attempt acts on one device only and later answers are ignored.
     */
    private boolean isWaitOnline = false;

    public Context m_context = null;

    public @BindView(R.id.anim_img) ImageView animImg;

    public @BindView(R.id.menu_ll) LinearLayout menuLl;

    public @BindView(R.id.tip_ll) LinearLayout tipLl;

    public @BindView(R.id.ok_btn) Button okBtn;

    public @BindView(R.id.add_wifi_btn) RelativeLayout wifiBtn;

    public @BindView(R.id.add_online_btn) RelativeLayout onlineBtn;

    public @BindView(R.id.add_ap_btn) RelativeLayout apBtn;

    private AlertDialog.Builder builder;

    /**
     * Chooses the receiver's next step: true opens WifiActivity for the found device, false closes
     * the screen.
     */
    private boolean isNeedConfigWifi;

    private LuGeneralReceiver mReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_menu);
        super.onCreate(savedInstanceState);
        m_context = this;
        this.setTitle(getString(R.string.add_dev_title));
        String currentIp = NetUtil.getIpAddressString();
        Log.d("guo...", "IP="+currentIp);

        initView();

        mReceiver = new LuGeneralReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("g_lanDeviceSearchNotification");
        if (Build.VERSION.SDK_INT >= 26){
            m_context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            m_context.registerReceiver(mReceiver, filter);
        }

    }

    private void initView() {
        animationDrawable = (AnimationDrawable) animImg.getBackground();
        animationDrawable.start();
        wifiBtn.setOnClickListener(this);
        onlineBtn.setOnClickListener(this);
        apBtn.setOnClickListener(this);

        okBtn.setOnClickListener(this);
    }

    private void showConnectApDialog() {
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.global_tip);
        builder.setMessage(R.string.add_menu_ap_connect);
        builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();

    }

    private void configAp() {
        // When NetUtil.isAP() is false, nothing is searched. Any open wait dialog is dismissed and
        // a dialog asks the user to connect, after which the OK button can call configAp again.
        if (NetUtil.isAP()) {
            isWaitOnline = true;
            try {
                UiUtil.showWaitDialog(this, getString(R.string.wait));
                LuPPCSDataCenter.getInstance().searchLanDevice();
            } catch (Exception e) {
                Log.e("MenuActivity", e.toString());

            }
        } else {
            UiUtil.dismissWaitDialog();
            showConnectApDialog();
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // AP and Wi-Fi setup differ only in title and isNeedConfigWifi; both swap the menu for
            // the tip panel.
            case R.id.add_ap_btn:
                menuLl.setVisibility(View.GONE);
                tipLl.setVisibility(View.VISIBLE);
                setTitle(getString(R.string.add_menu_ap));
                isNeedConfigWifi = false;
                configAp();


                break;
            case R.id.add_online_btn:
                Intent intent = new Intent(this, ManualActivity.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.add_wifi_btn:
                menuLl.setVisibility(View.GONE);
                tipLl.setVisibility(View.VISIBLE);
                setTitle(getString(R.string.add_menu_wifi));
                isNeedConfigWifi = true;
                configAp();

                break;
            case R.id.ok_btn:
                configAp();

                break;
            default:
                break;

        }


    }


    @Override
    public void back(View v) {

        // Back first leaves the tip panel for the menu and finishes only from the menu itself.
        if (tipLl.getVisibility() == View.VISIBLE) {
            tipLl.setVisibility(View.GONE);
            menuLl.setVisibility(View.VISIBLE);
            setTitle(getString(R.string.add_dev_title));
        } else {
            finish();
        }
    }

    private void gotoWifi(String devId) {

        Intent intent = new Intent(this, WifiActivity.class);
        intent.putExtra("devid", devId);
        startActivityForResult(intent, 1);

        UiUtil.dismissWaitDialog();

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed through back, so it also steps from the tip panel to the menu.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                back(null);
                break;
        }
        return false;
    }

    @Override
    protected void onDestroy() {

        if(animationDrawable != null){
            animationDrawable.stop();
            // Removing the callback detaches the drawable from the image view before the reference
            // is dropped.
            animationDrawable.setCallback(null);
            animationDrawable = null;
        }
        try {
            m_context.unregisterReceiver(mReceiver);
        }catch (Exception e){

        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from ManualActivity or WifiActivity closes this screen too. A result intent
        // is forwarded as RESULT_OK, while a return without data ends the screen with no result
        // set.
        if (data != null) {
            setResult(Activity.RESULT_OK, data);
        }
        finish();

    }

    class LuGeneralReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while no configAp search is pending, including those meant
            // for LanActivity, are ignored here.
            if(!isWaitOnline) return;
            isWaitOnline = false;

            String action = intent.getAction();


            if (action.equals("g_lanDeviceSearchNotification")) {
                Bundle b = intent.getExtras();
                String uid = b.getString("devid");
                LuCameraModel camera = LuPPCSDataCenter.getInstance().camModelForDevID(uid);
                if(camera == null){
                    // An unknown id is stored with the default password and its id as the name; a
                    // known one is left as it is.
                    LuPPCSDataCenter.getInstance().addDevice(uid, LuCameraModel.g_defaultCameraPwd, uid);
                }
                if (isNeedConfigWifi){
                    // onReceive runs on the main thread, so Wi-Fi setup opens 3000 ms later from
                    // the main looper instead of holding the UI meanwhile.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            UiUtil.dismissWaitDialog();
                            gotoWifi(uid);
                        }
                    }, 3000);

                }
                else {
                    // In AP mode the screen finishes without setting a result.
                    UiUtil.dismissWaitDialog();
                    finish();
                }
            }
        }
    }
}
