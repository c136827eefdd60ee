/*
 * Shows the devices held by LuPPCSDataCenter as a list with online devices first, and sends taps,
 * long presses and row buttons to the video, settings, password, menu and QR flows. A broadcast
 * receiver is registered with each view. It adds devices found by a LAN search that are not
 * already known, and it rebuilds the list when a state update arrives. The static mDevList keeps
 * the data center's devices in display order, and click positions index into it, so refreshDevlist
 * must rebuild it whenever the data changes. Worker threads reach the UI through uiHandler:
 * message 0 redraws the adapter and message 2 shows the AP-to-WiFi prompt.
 */
package com.view.ppcs.fragment;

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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.view.ppcs.AppApplication;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuDeviceStateCenter;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.Cloud.LuCloudMainActivity;
import com.view.ppcs.activity.LuMultiVideoActivity;
import com.view.ppcs.activity.VideoActivity;
import com.view.ppcs.activity.add.ManualActivity;
import com.view.ppcs.activity.add.MenuActivity;
import com.view.ppcs.activity.settings.AccPwdActivity;
import com.view.ppcs.activity.settings.SettingsActivity;
import com.view.ppcs.activity.settings.WifiActivity;
import com.view.ppcs.fragment.base.BaseFragment;
import com.view.ppcs.push.google.FcmUtil;
import com.view.ppcs.util.LuUtils;
import com.view.ppcs.util.UiUtil;
import com.view.ppcs.widget.DeviceListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFragment extends BaseFragment {

    public Context m_context=null;
    public String TAG = "guo..DeviceFragment";
    private View rootView;
    private ListView deviceLv;
    DeviceListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean isRefreshing = false;
    private AlertDialog alertMenuDialog;
    private AlertDialog passwordErrDialog;
    private AlertDialog.Builder builder;
    /**
     * Static, so every instance of this fragment shares it. Within this class only refreshDevlist
     * rewrites it, so row i of the adapter and mDevList.get(i) name the same device after each
     * refresh.
     */
    public static List<LuCameraModel> mDevList = new ArrayList<>();
    /**
     * Holds the device IDs whose LAN search results are skipped. initView seeds it from the
     * current list and the receiver adds each newly found ID, so a found ID leads to at most one
     * addDevice call until the list is seeded again.
     */
    static List<String> g_ignoreDevIDArrM = new ArrayList<>();

    private LuGeneralReceiver mReceiver=null;
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_context = getActivity();
        // MainActivity shows this same fragment again after another tab, so the receiver is
        // registered with each view and unregistered in onDestroyView.
        mReceiver = new LuGeneralReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("g_lanDeviceSearchNotification");                        //局域网搜索 ..
        intentFilter.addAction("LuDeviceStateUpdateIntentAction");                        //设备状态更新 ..
        // On Android O and later the receiver is registered with the not-exported flag. Older
        // versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            m_context.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            m_context.registerReceiver(mReceiver, intentFilter);
        }
        // rootView outlives onDestroyView. It is removed from its old parent first because a view
        // that still has a parent cannot be attached to a new container.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            // Setup and the first LAN search run only on the first inflation. Later calls just
            // return the cached view.
            rootView = inflater.inflate(R.layout.fragment_device, null);
            // initData runs before initView, so any wait dialog for a "did" argument is already
            // showing when the list is built.
            initData();
            initView();
            Log.d(TAG,"DeviceFragment ..onCreateView.");
            LuPPCSDataCenter.getInstance().searchLanDevice();
        }
        return rootView;
    }
    private void initView() {
        setTitle(getString(R.string.global_device_mine_device), rootView);
        // The add icon opens MenuActivity with request code 0. The left icon opens the multi-video
        // screen without expecting a result.
        showRightIcon(rootView, R.mipmap.add_icon, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MenuActivity.class);
                startActivityForResult(intent, 0);
            }
        }, getResources().getColor(R.color.title_blue));
        showLeftIcon(rootView,R.mipmap.home_nav_st, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), LuMultiVideoActivity.class);
                startActivity(intent);
            }
        });
        deviceLv = rootView.findViewById(R.id.device_lv);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent),
                getResources().getColor(R.color.colorPrimaryDark),
                getResources().getColor(R.color.title_blue),
                getResources().getColor(R.color.translucent_black));
        // A pull starts the reconnect and push-token work on a worker thread right away. It then
        // keeps the spinner up for 2000 ms and runs a LAN search when that delay ends.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
                // While this flag is true the item click listener ignores taps. For example, a tap
                // one second after pulling does nothing, and a tap after the delayed runnable has
                // cleared the flag works again.
                isRefreshing = true;
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LuPPCSDataCenter.getInstance().searchLanDevice();
                        isRefreshing = false;
                        swipeRefreshLayout.setRefreshing(false);

                    }
                }, 2000);

            }
        });
        deviceLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position comes from the adapter, which refreshDevlist fills from mDevList,
                // so the menu opens for the device shown in the pressed row.
                initMenuDialog(mDevList.get(i));
                return true;
            }
        });
        adapter = new DeviceListAdapter(getActivity(), new SettingsOnClickListener());
        deviceLv.setAdapter(adapter);
        // The list is filled before the ignore list is seeded, so the seed holds every device
        // currently known to the data center.
        refreshDevlist();

        // Locked on the list itself while it is cleared and refilled with the displayed IDs, so
        // LAN results for devices already listed are skipped.
        synchronized (g_ignoreDevIDArrM) {
            g_ignoreDevIDArrM.clear();
            for (int i = 0; i < mDevList.size(); i++) {
                g_ignoreDevIDArrM.add(mDevList.get(i).devId);
            }
        }

        deviceLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Taps are dispatched by device state. A password error opens the password dialog.
                // Offline starts a background reconnect and shows the current error text. Online
                // opens video or the modify-password prompt. Any other state shows the error text.
                if (!isRefreshing) {
                    final LuCameraModel device = mDevList.get(i);
                    int state = device.state();
                    if (state == LuDeviceStateCenter.LuDeviceState_pwd_error) { // 密码错误
                        initPasswordDialog(device);
                    } else if (state == LuDeviceStateCenter.LuDeviceState_offline) { // 离线
                        // reconnectDevice runs off the UI thread. The message below is shown at
                        // once, so it reports the error text from before the reconnect attempt.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LuPPCSDataCenter.getInstance().reconnectDevice(device.devId);
                            }
                        }).start();
                        UiUtil.showMsg(m_context, LuDeviceStateCenter.getInstance().errorForDevid(device.devId));
                    } else if (state == LuDeviceStateCenter.LuDeviceState_online) { // 已连接
                        // For the g_oem_look variant an online device always goes straight to
                        // video. Other variants first check the stored camera password.
                        if (UiUtil.g_current_oem == UiUtil.g_oem_look) {
                            gotoVideo(device.p2pId());
                        } else {
                            // This literal is the same string the receiver passes to addDevice for
                            // LAN-found devices. A match prompts the user to change the password,
                            // with a skip option that still opens video.
                            if (device.camPwd.equals("123456")) { //设备初始密码强制要求修改 ..
                                showModifyPasswordDialog(device);
                            } else {
                                gotoVideo(device.p2pId());
                            }
                        }
                    } else {
                        UiUtil.showMsg(m_context, LuDeviceStateCenter.getInstance().errorForDevid(device.devId));
                    }
                }
            }
        });
    }

    /**
     * Handles the two actions added to the filter in onCreateView, and runs on the main thread of
     * the registering context. An unknown action falls through both branches and does nothing.
     */
    class LuGeneralReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("g_lanDeviceSearchNotification")) {  //局域网搜索 ..
                Bundle bundle = intent.getExtras();
                String strDevid = bundle.getString("devid");

                // 已处理过或已在列表中的设备不处理 ..
                boolean isIgnore = g_ignoreDevIDArrM.contains(strDevid)
                        || (LuPPCSDataCenter.getInstance().camModelForDevID(strDevid) != null);
                // A device is added only if its ID is neither in the ignore list nor known to the
                // data center. The ID is marked before the add, so a repeated broadcast for it is
                // dropped.
                if (!isIgnore) {
                    // 搜索到局域网内的新设备
                    g_ignoreDevIDArrM.add(strDevid);    // 只处理一次 ..

                    // The found ID is passed as both the first and the third argument of
                    // addDevice.
                    String password = "123456";
                    LuPPCSDataCenter.getInstance().addDevice(strDevid,password,strDevid);
                    refreshDevlist();
                    // In AP-mode WiFi the prompt goes through uiHandler as message 2, carrying the
                    // device ID in obj. Otherwise a formatted tip with the ID is shown directly.
                    if (LuPPCSDataCenter.isAPModeWifi()) {
                        Message msg = new Message();
                        msg.obj = strDevid;
                        msg.what = 2;
                        uiHandler.sendMessage(msg);
                    } else {
                        // m_context: the activity the receiver was registered on.
                        showMsg(m_context, String.format(m_context.getString(R.string.add_dev_lan_tip),strDevid));
                    }
                }
            }
            else if (action.equals("LuDeviceStateUpdateIntentAction")) {  //设备状态更新消息通知 ..
                // A state change can move a device between the online and offline groups, so the
                // whole list is re-sorted rather than only redrawn.
                refreshDevlist();
            }
        }
    }

    /**
     * Callers pass p2pId(), not devId, and VideoActivity receives it under the "devid" key.
     */
    private void gotoVideo(String devId) {
        Intent intent = new Intent(getActivity(), VideoActivity.class);
        intent.putExtra("devid", devId);
        startActivity(intent);
    }

    /**
     * The device is removed from the data center first. refreshDevlist then rebuilds mDevList from
     * the data center's updated list.
     */
    private void deleteDevice(final LuCameraModel camModel) {
        LuPPCSDataCenter.getInstance().deleteDevice(camModel.devId);
        refreshDevlist();
    }

    // 初始化设备列表 ..
    private void initDeviceList() {
        // Runs on the worker thread started by refreshList, so autoReconnectDevices blocks that
        // thread and not the UI.
        LuPPCSDataCenter.getInstance().autoReconnectDevices();  //更新设备状态 ...

        // The push token upload gets its own thread, so the redraw message below does not wait for
        // it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppApplication.uploadPushToken();
            }
        }).start();

        // A message to uiHandler, because notifyDataSetChanged must run on the UI thread and this
        // method does not run there.
        uiHandler.sendEmptyMessage(0);
    }

    private void refreshList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                initDeviceList();
            }
        }).start();
        // The refresh toast appears immediately, before the background work finishes.
        showMsg(getActivity(), getString(R.string.device_refresh));
    }

    /**
     * Created without an explicit Looper, so it binds to the thread that creates the fragment, and
     * messages sent from worker threads are handled there.
     */
    Handler uiHandler = new Handler(new Handler.Callback() {

        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    adapter.notifyDataSetChanged();
                    break;
                case 2: {		//提示先在AP模式下设置WiFi
                    String did = (String) msg.obj;
                    showAddApToWifiDialog(did);
                }
                break;
            }
            // Returning false lets the Handler also run its own handleMessage. Message codes other
            // than 0 and 2 do nothing here.
            return false;
        }
    });

    /**
     * Each call builds a new dialog and overwrites both builder and passwordErrDialog, so the
     * button handlers dismiss the most recently created password dialog.
     */
    private void initPasswordDialog(final LuCameraModel camModel) {
        builder = new AlertDialog.Builder(getActivity());
        View view = View.inflate(getActivity(), R.layout.dialog_pwd_error, null);
        final EditText passEt = view.findViewById(R.id.password_et);
        TextView okBtn = view.findViewById(R.id.ok_btn);
        TextView cancelBtn = view.findViewById(R.id.cancel_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed password is stored on the model first, and then the same devId is
                // reconnected. Both calls run on the UI thread before the dialog closes.
                LuPPCSDataCenter.getInstance().updateCameraPwd(passEt.getText().toString(), camModel);
                LuPPCSDataCenter.getInstance().reconnectDevice(camModel.devId);
                passwordErrDialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                passwordErrDialog.dismiss();
            }
        });
        builder.setView(view);
        passwordErrDialog = builder.create();
        passwordErrDialog.show();
    }

    /**
     * Builds the long-press menu. Every action dismisses alertMenuDialog, and the same field is
     * reused by showDeviceQr.
     */
    private void initMenuDialog(final LuCameraModel camModel) {
        builder = new AlertDialog.Builder(getActivity());
        View view = View.inflate(getActivity(), R.layout.dialog_device_menu, null);
        TextView nameTv = view.findViewById(R.id.name_tv);
        TextView deleteBtn = view.findViewById(R.id.delete_btn);
        TextView modifyBtn = view.findViewById(R.id.modify_btn);
        TextView reconnectBtn = view.findViewById(R.id.reconnect_btn);
        TextView settingsBtn = view.findViewById(R.id.settings_btn);
        TextView qrBtn = view.findViewById(R.id.qr_btn);
        TextView cancelBtn = view.findViewById(R.id.cancel_btn);

        nameTv.setText(camModel.camAlias);
        // Settings is hidden for offline devices. gotoSettings still sends a device with a
        // password error to the password dialog instead.
        if (!camModel.isOnline()) {
            settingsBtn.setVisibility(View.GONE);
        }
        settingsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d(TAG,"----222---gotoSettings");
                gotoSettings(camModel);
                alertMenuDialog.dismiss();
            }
        });
        reconnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LuPPCSDataCenter.getInstance().reconnectDevice(camModel.devId);
                    }
                }).start();
                alertMenuDialog.dismiss();
            }
        });
        modifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ManualActivity.class);
                intent.putExtra("devid", camModel.devId);
                // Request code 1 separates this result from the add screen, which uses code 0.
                startActivityForResult(intent, 1);
                alertMenuDialog.dismiss();
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                deleteDevice(camModel);
                alertMenuDialog.dismiss();
            }
        });
        // Only the g_oem_look variant offers delete-all, behind a confirmation. Other variants
        // hide both the button and its divider.
        if (UiUtil.g_current_oem == UiUtil.g_oem_look) {
            view.findViewById(R.id.delete_all_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertMenuDialog.dismiss();
                    UiUtil.showConfirmDialog(m_context, "提示", "确定要删除所有设备吗？", new UiUtil.LuConfirmDialogInterface() {
                        @Override
                        public void didClickedOK() {
                            LuPPCSDataCenter.getInstance().deleteAllDevice();
                            refreshDevlist();
                            UiUtil.showMsg(m_context,"删除成功");
                        }
                    });
                }
            });
        }
        else {
            view.findViewById(R.id.delete_all_btn).setVisibility(View.GONE);
            view.findViewById(R.id.delete_all_split).setVisibility(View.GONE);
        }
        qrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String devId = camModel.devId;
                // The menu must be dismissed before showDeviceQr runs, because that method stores
                // the QR dialog in alertMenuDialog. Dismissing afterwards would close the new QR
                // dialog instead of the menu.
                alertMenuDialog.dismiss();
                showDeviceQr(devId);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                alertMenuDialog.dismiss();
            }
        });
        builder.setView(view);
        alertMenuDialog = builder.create();
        alertMenuDialog.show();
    }

    /**
     * The QR image is generated from the device ID, and the ID is also shown as text. If
     * createQrcode returns null, the dialog opens with the ID text and no image.
     */
    private void showDeviceQr(String devId) {
        builder = new AlertDialog.Builder(getActivity());
        View view = View.inflate(getActivity(), R.layout.dialog_device_qr, null);
        TextView idTv = view.findViewById(R.id.id_tv);
        idTv.setText(devId);
        ImageView qrIv = view.findViewById(R.id.qr_iv);
        Bitmap bitmap = UiUtil.createQrcode(devId);
        if (bitmap != null) {
            qrIv.setImageBitmap(bitmap);
        }
        builder.setView(view);
        alertMenuDialog = builder.create();
        alertMenuDialog.show();
    }

    @Override
    public void onResume() {
        // The list is rebuilt on every return to this screen, so changes made in settings, video
        // or password screens show up in order.
        refreshDevlist();
        super.onResume();
    }

    private boolean isFormRecv;
    private String recvDid;

    /**
     * The "did" argument only records the ID and shows a wait dialog.
     */
    private void initData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String did = bundle.getString("did");
            if (did != null) {
                UiUtil.showWaitDialog(getActivity(), getString(R.string.wait));
                isFormRecv = true;
                recvDid = did;
            }
        }
    }

    private void gotoSettings(LuCameraModel camModel) {
        // A device with a password error gets the password dialog instead of settings, and this
        // method returns without starting SettingsActivity.
        if (camModel.state() == LuDeviceStateCenter.LuDeviceState_pwd_error) { // 密码错误
            initPasswordDialog(camModel);
            return;
        }
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        intent.putExtra("devid", camModel.devId);
        startActivity(intent);
    }

    /**
     * Shared by every row of DeviceListAdapter. Each clicked view carries the device ID as its
     * tag, and the branch is chosen by the view's resource ID.
     */
    class SettingsOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            String devId = (String) view.getTag();
            LuCameraModel camModel = null;
            Log.d(TAG,"clicked view "+view);
            // Sends the JSON {"cmd":"TimeFlag","status":0} to the device. The success toast is
            // shown as soon as sendUserData returns, and a JSON error skips the toast.
            if (view.getId()==R.id.setting_time_rl) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("cmd", "TimeFlag");
                    jsonObject.put("status", 0);
                    LuPPCSDataCenter.getInstance().sendUserData(jsonObject, devId);
                    showMsg(getActivity(), getString(R.string.global_operation_succeed));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if(view.getId()==R.id.cloud_layout){
                Bundle b = new Bundle();
                b.putString("devid",devId);
                UiUtil.gotoActivity(m_context, LuCloudMainActivity.class,b);
            }
            else {
                camModel= LuPPCSDataCenter.getInstance().camModelForDevID(devId); //获取设备 ...
                // A row drawn before its device was deleted finds no device and gets the offline
                // tip.
                if(camModel != null && camModel.isOnline()) {
                    gotoSettings(camModel);
                }
                else{
                    showMsg(getActivity(), getString(R.string.device_offline_tip));
                }
            }
        }
    }

    /**
     * Opened for online devices whose stored password equals the literal in the click handler.
     * "Modify" opens AccPwdActivity with the devId, and "skip" opens video with the p2pId.
     */
    private void showModifyPasswordDialog(final LuCameraModel camModel){
        builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.devlist_action_modifypwd_tip);
        builder.setPositiveButton(R.string.global_modify, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), AccPwdActivity.class);
                intent.putExtra("devid", camModel.devId);
                startActivity(intent);
            }
        }).setNegativeButton(R.string.global_skip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                gotoVideo(camModel.p2pId());
            }
        });
        builder.show();
    }

    private void showAddApToWifiDialog(final String devid) {
        // The g_oem_look variant never shows this prompt, so its LAN-found devices are only added
        // to the list.
        if (UiUtil.g_current_oem == UiUtil.g_oem_look) {
            return;
        }

        builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(String.format(getString(R.string.add_dev_lan_tip_ap), devid));
        builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), WifiActivity.class);
                intent.putExtra("devid", devid);
                startActivity(intent);
            }
        }).setNegativeButton(R.string.global_skip, null);
        builder.show();
    }

    /**
     * Splits the data center's list into online and offline devices while keeping their order
     * within each group. For example, [A offline, B online, C offline] becomes [B, A, C].
     */
    private void refreshDevlist() {
        List<LuCameraModel> devlist = LuPPCSDataCenter.getInstance().getDevlist();
        List<LuCameraModel> onlineDevList = new ArrayList<>();
        List<LuCameraModel> offlineDevList = new ArrayList<>();

        // 在线设备排在前面
        for(int i = 0;i<devlist.size();i++){
            if(devlist.get(i).isOnline()){
                onlineDevList.add(devlist.get(i));
            }
            else {
                offlineDevList.add(devlist.get(i));
            }
        }

        // mDevList is cleared and refilled in place rather than replaced, so the adapter and every
        // other holder of this static list see the new order.
        mDevList.clear();
        mDevList.addAll(onlineDevList);
        mDevList.addAll(offlineDevList);

        adapter.setData(mDevList);
        uiHandler.sendEmptyMessage(0);

        // Every refresh also calls starDpsServer on the app-wide FcmUtil instance.
        FcmUtil.getInstance(AppApplication.appContext).starDpsServer();    //push 功能 ...
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag set in initData is reset whenever the fragment pauses.
        isFormRecv = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so each created view registers the receiver
        // once and unregisters it once, using the same context.
        m_context.unregisterReceiver(mReceiver);
    }


}
