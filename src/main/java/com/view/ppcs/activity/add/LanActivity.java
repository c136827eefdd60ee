/*
 * Lists the devices found by a LAN search and returns the one the user picks to the caller.
 * LuPPCSDataCenter starts the search, and each found id arrives as a g_lanDeviceSearchNotification
 * broadcast that the inner receiver appends to dList. A handler message then pushes dList into the
 * LanAdapter. Tapping a new id returns it as the "result" extra with RESULT_OK and closes the
 * screen. The receiver is registered in onCreate and removed in back or onDestroy.
 */
package com.view.ppcs.activity.add;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.BindView;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.util.ActivityManager;
import com.view.ppcs.util.UiUtil;
import com.view.ppcs.widget.LanAdapter;

import java.util.ArrayList;
import java.util.List;

public class LanActivity extends BaseActivity {
    public Context m_context = null;

    public @BindView(R.id.lan_device_lv)
    ListView lanLv;
    public @BindView(R.id.right_image)
    ImageView refreshBtn;

    /**
     * Holds the ids found in the current search, each at most once. The adapter is fed this list,
     * so a list position is also an index into it.
     */
    private List<String> dList = new ArrayList<>();
    private LuGeneralReceiver mReceiver = null;
    LanAdapter adapter;

    /**
     * Created during construction on the main thread, so it is bound to the main looper and every
     * refresh runs there. The message contents are ignored: any message hands the whole list to
     * the adapter.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            adapter.setData(dList);
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_lan);
        super.onCreate(savedInstanceState);
        m_context = this;
        ActivityManager.getInstance().addActivity(this);
        initView();

        mReceiver = new LuGeneralReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("g_lanDeviceSearchNotification");
        // From API 26 the three-argument form passes RECEIVER_NOT_EXPORTED; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 26){
            m_context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            m_context.registerReceiver(mReceiver, filter);
        }
        // The search starts once the receiver listens, so a quick answer is not missed.
        initData();
    }

    @Override
    public void back(View v) {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so a
        // call after the receiver is already gone is tolerated.
        try {
            m_context.unregisterReceiver(mReceiver);
        }catch (Exception e){

        }
        super.back(v);
    }

    @Override
    protected void onDestroy() {
        // A screen left with the system back key or closed by the system still unregisters its
        // receiver here. After back() it is already gone, and the exception is swallowed as there.
        try {
            m_context.unregisterReceiver(mReceiver);
        }catch (Exception e){

        }
        super.onDestroy();
    }

    private void initData() {
        // Emptying the list and refreshing before the new search clears ids left from an earlier
        // search, as when the refresh icon is tapped.
        dList.clear();
        handler.sendEmptyMessage(0);
        LuPPCSDataCenter.getInstance().searchLanDevice();
    }

    private void initView() {
        this.setTitle(getString(R.string.add_dev_lan_search));
        this.showRightIcon(R.mipmap.refresh_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initData();
            }
        });
        adapter = new LanAdapter(this);
        lanLv.setAdapter(adapter);
        lanLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A device already stored in LuPPCSDataCenter is refused with a message, and the
                // screen stays open.
                LuCameraModel camera = LuPPCSDataCenter.getInstance().camModelForDevID(dList.get(position));
                if(camera != null){
                    UiUtil.showMsg(LanActivity.this,getString(R.string.device_add_lan_exist));
                }else{
                    Intent intent = new Intent();
                    intent.putExtra("result", dList.get(position));
                    setResult(Activity.RESULT_OK, intent);
                    back(null);
                }
            }
        });


    }


    private boolean isExist(String devId) {
        for (String str : dList) {
            if (str.equals(devId)) {
                return true;
            }
        }
        return false;
    }
    class LuGeneralReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if (action.equals("g_lanDeviceSearchNotification")) {
                Bundle b = intent.getExtras();
                String uid = b.getString("devid");
                // Search answers can repeat an id; for example, notifications for A, B, A leave
                // dList as [A, B] after two refreshes.
                if (dList.contains(uid)) {

                } else {
                    dList.add(uid);
                    handler.sendEmptyMessage(0);
                }

            }
        }
    }
}
