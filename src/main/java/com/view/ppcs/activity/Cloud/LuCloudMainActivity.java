/*
 * Main cloud-storage screen for one camera. onCreate resolves the camera from the "devid" extra,
 * adds a title button to the purchase history, and sets up a LuCloudMainView that reports user
 * actions back through this activity. It also adds a pull-to-refresh layout, then loads once
 * through refreshAction, which runs the view's updateCamera on a worker thread behind a wait
 * dialog. The view callbacks either open another cloud screen with the device id, or make a
 * LuCloudHttpUtil call in an AsyncTask and write the result into the view's mBuyInfo or
 * mCloudInfo. Buying runs willBuyCloudService, which fetches buy info if the view has none, then
 * doBuyAction, which opens the purchase screen.
 */
package com.view.ppcs.activity.Cloud;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.View.LuCloudMainView;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.util.LuCloudHttpUtil;
import com.view.ppcs.util.LuUtils;
import com.view.ppcs.util.UiUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LuCloudMainActivity extends BaseActivity implements LuCloudMainView.LuCloudMainViewInterface {
    private static final String TAG = "LuCloudMainActivity";
    private LuCameraModel mCamModel;
    private LuCloudMainView mCloudMainView;
    private RefreshLayout mRefreshLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_cloud_main);
        super.onCreate(savedInstanceState);
        this.setTitle(this.getString(R.string.cloud_title));
        this.showRightTitle(this.getString(R.string.cloud_buy_history), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // mCamModel is read at click time, after onCreate has set it below.
                bundle.putString("devid", mCamModel.devId);
                UiUtil.gotoActivity(m_context, LuCloudHistoryActivity.class, bundle);
            }
        }, this.m_context.getColor(R.color.theamColor));

        String devid = getIntent().getStringExtra("devid");
        this.mCamModel = LuPPCSDataCenter.getInstance().camModelForDevID(devid);
        this.setupSubviews();
        this.refreshAction();
    }

    private void setupSubviews() {
        this.mCloudMainView = this.findViewById(R.id.cloudview);
        this.mCloudMainView.setInterface(this);

        this.mRefreshLayout = (RefreshLayout) this.findViewById(R.id.refreshLayout);
        // Only pull-down refresh is used; loading more at the bottom is switched off.
        this.mRefreshLayout.setEnableAutoLoadMore(false);

        ClassicsHeader refreshHeader = new ClassicsHeader(this.m_context);
        refreshHeader.setEnableLastTime(false);
        // A finish duration of zero closes the header at once when the refresh ends.
        refreshHeader.setFinishDuration(0);
        this.mRefreshLayout.setRefreshHeader(refreshHeader);
        // These header texts are static fields, so they are set on the ClassicsHeader class rather
        // than on this one header.
        ClassicsHeader.REFRESH_HEADER_PULLING = getString(R.string.global_refresh_pulldown_to_refresh);
        ClassicsHeader.REFRESH_HEADER_REFRESHING = getString(R.string.global_refresh_loading);
        ClassicsHeader.REFRESH_HEADER_RELEASE = getString(R.string.global_refresh_release_to_refresh);
        this.mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // The header is closed right away; progress for the reload is shown by
                // refreshAction's wait dialog instead.
                refreshLayout.finishRefresh();
                refreshAction();
            }
        });
    }

    public void refreshAction() {
        try {
            UiUtil.showWaitDialog(this.m_context, this.m_context.getString(R.string.wait));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // updateCamera runs on the worker thread, and the dialog is closed as soon as
                    // it returns.
                    mCloudMainView.updateCamera(mCamModel);
                    UiUtil.dismissWaitDialog();
                }
            }).start();
        } catch (Exception e) {
            // Only errors from showing the dialog or starting the thread reach this catch; an
            // exception inside run is not caught here.
            Log.e(TAG, e.toString());
        }
    }

    private void doBuyAction() {
        // Starts at 0 so that a missing or non-integer field, which makes getInt throw, is treated
        // as unsupported.
        int isSupportService = 0;
        try {
            isSupportService = this.mCloudMainView.mBuyInfo.getInt("is_support_service");    // 0:不支持 1:支持
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isSupportService == 0) {
            UiUtil.showOnlyOKDialog(this.m_context, this.getString(R.string.global_tip), this.getString(R.string.cloud_not_support), null);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("devid", this.mCamModel.devId);
        UiUtil.gotoActivity(this.m_context, LuWillBuyCloudServiceActivity.class, bundle);
        // After a purchase the view reloads its cloud state; a JSONException from that reload is
        // only printed.
        LuWillBuyCloudServiceActivity.setInterface(new LuWillBuyCloudServiceActivity.LuWillBuyCloudServiceInterface() {
            @Override
            public void didBuyCloudService() {
                try {
                    mCloudMainView.reloadCloudState();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void willBuyCloudService() {
        // mCamModel is null when no camera matched the "devid" extra; every other callback
        // dereferences it without this check.
        if (mCamModel == null) {
            this.showMsg(this.m_context, this.getString(R.string.file_device_nodevice));
            return;
        }

        // Buy info is fetched once and kept in the view; later taps reuse it and go straight to
        // doBuyAction.
        if (this.mCloudMainView.mBuyInfo == null) {
            new AsyncTask<Void, Void, JSONObject>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    UiUtil.showWaitDialog(m_context, getString(R.string.wait));
                }

                @Override
                protected JSONObject doInBackground(Void... args) {
                    JSONObject buyinfo = LuCloudHttpUtil.getDeviceBuyInfo(mCamModel.devId);
                    return buyinfo;
                }

                @Override
                protected void onPostExecute(JSONObject buyinfo) {
                    super.onPostExecute(buyinfo);
                    UiUtil.dismissWaitDialog();
                    // A null result is reported as a network error, and mBuyInfo stays null, so
                    // the next tap fetches again.
                    if (buyinfo == null) {
                        showMsg(m_context, getString(R.string.global_net_error));
                    } else {
                        mCloudMainView.mBuyInfo = buyinfo;
                        doBuyAction();
                    }
                }
            }.execute();
        } else {
            this.doBuyAction();
        }
    }

    @Override
    public void willEnableUploadVideo(boolean bEnable) {    // 是否上传视频到云存储
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                UiUtil.showWaitDialog(m_context, m_context.getString(R.string.wait));
            }

            @Override
            protected JSONObject doInBackground(Void... args) {
                // bEnable is captured by the anonymous task, so the requested state reaches the
                // background call unchanged.
                return LuCloudHttpUtil.enableCloudUpload(mCamModel.devId, bEnable);
            }

            @Override
            protected void onPostExecute(JSONObject objrsp) {
                super.onPostExecute(objrsp);
                UiUtil.dismissWaitDialog();

                if (objrsp == null) {
                    // The view is reloaded on each failure path: no response, success false, or a
                    // missing or non-boolean "success", which makes getBoolean throw.
                    mCloudMainView.reloadData();
                    showMsg(m_context, getString(R.string.global_net_error));
                } else {
                    try {
                        if (objrsp.getBoolean("success")) {
                            // The data center is told only while the camera is online.
                            if (mCamModel.isOnline()) {
                                LuPPCSDataCenter.getInstance().notifyDidBuyCloudServiceForDevID(mCamModel.devId);
                            }
                            // Writes the new switch state into the view's cached cloud info as 1
                            // or 0, so it matches the server without another request.
                            mCloudMainView.mCloudInfo.put("user_is_open", bEnable ? 1 : 0);
                            showMsg(m_context, getString(R.string.global_operation_succeed));
                        } else {
                            mCloudMainView.reloadData();
                            showMsg(m_context, getString(R.string.global_operation_failed));
                        }
                    } catch (JSONException e) {
                        mCloudMainView.reloadData();
                        showMsg(m_context, getString(R.string.global_operation_failed));
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    @Override
    public void willPlaybackCloudVideo() { // 回放云视频
        Bundle bundle = new Bundle();
        bundle.putString("devid", this.mCamModel.devId);
        // Each of these navigation callbacks passes only the device id; the opened screen looks up
        // the rest itself.
        UiUtil.gotoActivity(this.m_context, LuCloudPlaybackActivity.class, bundle);
    }

    @Override
    public void willDeleteCloudFiles() { // 删除云视频
        Bundle bundle = new Bundle();
        bundle.putString("devid", this.mCamModel.devId);
        UiUtil.gotoActivity(this.m_context, LuCloudDeleteActivity.class, bundle);
    }

    @Override
    public void willShowCloudFiles() {    // 显示历史云视频
        Bundle bundle = new Bundle();
        bundle.putString("devid", this.mCamModel.devId);
        UiUtil.gotoActivity(this.m_context, LuCloudDownloadActivity.class, bundle);
    }

    @Override
    public void willShowDownloadCloudFiles() {    // 显示已下载的视频
        Bundle bundle = new Bundle();
        bundle.putString("devid", this.mCamModel.devId);
        // Same screen as willShowCloudFiles, but this flag makes it show files already downloaded
        // to the phone.
        bundle.putBoolean("isLocalMode", true); // 显示本地视频
        UiUtil.gotoActivity(this.m_context, LuCloudDownloadActivity.class, bundle);
    }
}
