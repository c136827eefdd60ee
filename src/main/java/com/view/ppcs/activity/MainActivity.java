/*
 * Hosts the app's five main tabs and does one-time startup work. onCreate starts device
 * auto-connection once unless SplashActivity already did, and shows an optional warning dialog.
 * When launched with a devid extra for a known camera, it stores the camera's virtual ID in
 * AppApplication.g_pushEventDid. onResume uses that stored ID once to open VideoActivity. The
 * bottom navigation swaps the content frame between fragment instances built once in initView.
 */
package com.view.ppcs.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.view.ppcs.AppApplication;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.DataCenter.LuPPCSSession;
import com.view.ppcs.R;
import com.view.ppcs.fragment.DevFileFragment;
import com.view.ppcs.fragment.DeviceFragment;
import com.view.ppcs.fragment.MessageFragment;
import com.view.ppcs.fragment.MoreFragment;
import com.view.ppcs.fragment.PhotoFragment;
import com.view.ppcs.util.ActivityManager;
import com.view.ppcs.util.StatusBarUtil;
import com.view.ppcs.util.UiUtil;

public class MainActivity extends Activity {
    private static String TAG = "com.view.ppcs.activity.MainActivity";
    /**
     * Set to true at the end of onCreate and never reset in this class.
     */
    public static boolean g_didInitMainActivity = false;

    /**
     * Guards the background auto-connect so it starts at most once. SplashActivity sets it to true
     * and starts its own connect, so a launch through the splash screen skips the one in onCreate.
     */
    public static boolean g_didFirstConnectDeivces = false;

    private FragmentTransaction transaction;
    private DeviceFragment deviceFragment;
    private DevFileFragment devFileFragment;
    private MoreFragment moreFragment;
    private PhotoFragment photoFragment;
    private MessageFragment messageFragment;

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Each tab puts the same fragment instance into the content frame every time, so
            // fragments are reused, not recreated. Returning true marks the item selected; an
            // unknown id returns false and leaves the selection as it was.
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, deviceFragment);
                    transaction.commit();
                    return true;
                case R.id.navigation_message:
                    transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, messageFragment);
                    transaction.commit();
                    return true;
                case R.id.navigation_notifications:
                    transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, photoFragment);
                    transaction.commit();
                    return true;
                case R.id.navigation_dashboard:
                    transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, devFileFragment);
                    transaction.commit();
                    return true;
                case R.id.navigation_more:
                    transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, moreFragment);
                    transaction.commit();
                    return true;
            }
            return false;
        }
    };

    private void initView() {
        Resources resource = getBaseContext().getResources();
        // Index 0 of states pairs with index 0 of colors: checked items use title_blue and
        // unchecked items use darker_gray. The first matching state set wins, so the checked entry
        // must stay first.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked}, // checked
                new int[]{-android.R.attr.state_checked} // unchecked
        };
        int[] colors = new int[]{
                resource.getColor(R.color.title_blue),
                resource.getColor(android.R.color.darker_gray)
        };
        moreFragment = new MoreFragment();
        photoFragment = new PhotoFragment();
        deviceFragment = new DeviceFragment();
        devFileFragment = new DevFileFragment();
        messageFragment = new MessageFragment();
        // Launch extras, if any, become the device fragment's arguments.
        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            String did = arguments.getString("did");
            arguments.putString("did", did);
            deviceFragment.setArguments(arguments);
        }

        // The device fragment is shown first, the same one the home tab selects.
        transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, deviceFragment);
        transaction.commit();

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setItemIconTintList(null);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        ColorStateList colorStateList = new ColorStateList(states, colors);
        navigation.setItemTextColor(colorStateList);
        navigation.setItemIconTintList(colorStateList);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_main);

        super.onCreate(savedInstanceState);
        if (!g_didFirstConnectDeivces) {
            g_didFirstConnectDeivces = true;
            // Connecting runs on its own thread so onCreate does not wait for the devices.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "autoConnectDevices....");
                    //自动连接
                    LuPPCSDataCenter.getInstance().autoConnectDevices();
                }
            }).start();
        }
        StatusBarUtil.setStatusBarLayoutStyle(this);
        ButterKnife.bind(this);
        ActivityManager.getInstance().addActivity(this);

        initView();


        // 特别声明
        if (UiUtil.isWarningMode()) {
            // Shown only in warning mode. setCancelable(false) keeps back presses and outside taps
            // from closing it, so the user must pick a button. The positive button finishes every
            // activity tracked by ActivityManager and ends the process; the negative one only
            // dismisses the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("特别声明");
            builder.setMessage("本APP为普通安防行业的网络摄像机操作工具，禁止用于赌博、偷拍等违法用途。如果本公司发现您将APP用于任何违法用途，我们将在第一时间通知警方处理，并且追究相关的法律责任。");

            builder.setPositiveButton("退出APP", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ActivityManager.getInstance().finishAll();
                    System.exit(0);
                }
            }).setNegativeButton("我知道了", null).setCancelable(false);

            builder.create().show();
        }

        g_didInitMainActivity = true;

        String devId = getIntent().getStringExtra("devid");
        if (devId != null && devId.length() > 0) {
            // The incoming ID is converted to its virtual form before lookup. Only an ID the data
            // center knows is stored for onResume; an unknown one is only logged.
            String virtualDID = LuPPCSSession.convertToViturlDevID(devId);
            LuCameraModel camModel = LuPPCSDataCenter.getInstance().camModelForDevID(virtualDID);
            if (camModel != null) {
                Log.d(TAG, "will open video by MainActivity onCreate " + virtualDID);
                AppApplication.g_pushEventDid = virtualDID;
            } else {
                Log.d(TAG, "will open video by MainActivity onCreate, but devid not exist ");
            }
        }

    }

    public void onMessage(Intent message) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Turns the shared notification flag back on after LuMultiVideoActivity turned it off.
        AppApplication.g_enableNotification = true;

        // The pending ID is cleared before the launch, so the video opens only once even if
        // onResume runs again. CLEAR_TOP together with SINGLE_TOP reuses an existing VideoActivity
        // in the task instead of stacking a new one.
        if (AppApplication.g_pushEventDid != null) {
            String virtualDID = AppApplication.g_pushEventDid;
            AppApplication.g_pushEventDid = null;

            Log.d(TAG, "will open video by MainActivity resume " + virtualDID);
            Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("devid", virtualDID);

            startActivity(intent);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
