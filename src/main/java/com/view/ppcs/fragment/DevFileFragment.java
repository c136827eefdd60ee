/*
 * Shows the video files stored on a selected camera's SD card and, behind a segment toggle, a
 * cloud-service panel for the same camera. The camera comes from DeviceFragment.mDevList,
 * preferring the device id last saved in SharedPreferencesManager. loadDeviceFiles builds a
 * LuDevFileManager for it, and refreshAction sends a GetTfVideoList request for the first page.
 * The reply arrives as a g_controlResultNotification broadcast and is forwarded to mUIHandler,
 * where the file manager merges it and mDataSource is refilled for the adapter. Deletes, page
 * requests and cloud HTTP calls run off the UI thread and report back through the same handler or
 * through AsyncTask callbacks.
 */
package com.view.ppcs.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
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

import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.view.ppcs.Adapter.LuDevFileListItemViewHolde;
import com.view.ppcs.Adapter.LuSettingAdapter;
import com.view.ppcs.Adapter.LuSettingItem;
import com.view.ppcs.AppApplication;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuDevFileManager;
import com.view.ppcs.DataCenter.LuDeviceStateCenter;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.DataCenter.LuPPCSDataCenterInterface;
import com.view.ppcs.R;
import com.view.ppcs.View.LuAlbumSegmentBtn;
import com.view.ppcs.View.LuCloudMainView;
import com.view.ppcs.View.LuEmptyView;
import com.view.ppcs.activity.Cloud.LuCloudDeleteActivity;
import com.view.ppcs.activity.Cloud.LuCloudDownloadActivity;
import com.view.ppcs.activity.Cloud.LuCloudHistoryActivity;
import com.view.ppcs.activity.Cloud.LuCloudPlaybackActivity;
import com.view.ppcs.activity.Cloud.LuWillBuyCloudServiceActivity;
import com.view.ppcs.activity.LuDeviceFilePlayActivity;
import com.view.ppcs.fragment.base.BaseFragment;
import com.view.ppcs.util.FileUtil;
import com.view.ppcs.util.LuCloudHttpUtil;
import com.view.ppcs.util.LuUtils;
import com.view.ppcs.util.SharedPreferencesManager;
import com.view.ppcs.util.UiUtil;
import com.view.ppcs.widget.DeviceSelAdapter;
import com.xujiaji.happybubble.BubbleDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own callback target for four sources: the list adapter asks it to create and bind
 * row holders, the PPCS data center and the file manager deliver download data and progress, and
 * the cloud panel forwards its button actions.
 */
public class DevFileFragment extends BaseFragment implements LuSettingAdapter.LuSettingAdapterCallback, LuPPCSDataCenterInterface, LuDevFileManager.LuDevFileManagerCallback , LuCloudMainView.LuCloudMainViewInterface{

    /**
     * Message codes for mUIHandler. Their values only need to differ from one another so that
     * handleMessage can tell a download-progress update, a file-list reply, a successful delete
     * and a failed delete apart.
     */
    private static final int g_message_what_downloadstate = 10010;
    private static final int g_did_load_flielist= 10011;
    private static final int g_delete_files_succeed = 10012;
    private static final int g_delete_files_failed = 10013;

    /**
     * Rebuilt by initBubbleDialog each time the filter icon is tapped, so the device list it shows
     * matches DeviceFragment.mDevList at that moment.
     */
    private BubbleDialog bubbleDialog;

    /**
     * Set to the hosting activity in onCreate, and used for strings, dialogs and receiver
     * registration. The broadcast receiver is unregistered on this same context in onDestroyView.
     */
    private Context m_context = null;
    private View rootView;
    private String TAG = "DevFileFragment";

    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    private TextView fileNameTv;
    /**
     * Holds one LuSettingItem per entry of mDataSource. The adapter later calls updateHolder with
     * a row position that indexes mDataSource directly, so reloadData must rebuild this list
     * whenever mDataSource changes length.
     */
    private List<LuSettingItem> mItemList = new ArrayList<>();
    private  LuEmptyView mEmptyView = null;

    private RefreshLayout mRefreshLayout= null;
    /**
     * Remembers whether the last file-list reply reported more pages. Edit mode and cloud mode
     * both switch load-more off, and leaving either mode restores the control from this value.
     */
    private boolean fileEnableLoadMore = false;

    /**
     * Copy of fileManager.videoFileList that the rows are bound from. It is refilled on every
     * file-list reply and replaced on the UI thread after a successful delete.
     */
    private ArrayList<LuDevFileManager.LuDevFileModel> mDataSource = new ArrayList<>();
    public LuCameraModel mCamModel = null;
    public LuDevFileManager fileManager = null;

    private LuDeviceParamReceiver mParamReceiver = null;
    /**
     * Set true when loadMoreDevFile starts a page request, and reset when the list reply is
     * handled.
     */
    private boolean mIsLoading = false;

    public boolean mIsEdit = false;

    private LuCloudMainView mCloudMainView;

    /**
     * Starts false, so the setCloudMode(true) call in initView passes its unchanged-mode check and
     * runs in full.
     */
    private boolean isCloudMode = false;
    private LuAlbumSegmentBtn mCloudSegment;

    private LuAlbumSegmentBtn mSDFileSegment;

    /**
     * The callback runs on the looper of the thread that constructs the fragment. Background
     * threads, the broadcast receiver and the download callbacks all route their UI changes
     * through it.
     */
    final Handler mUIHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // Download progress for one row. The position arrives in the Bundle, and only a row
            // that is currently on screen is redrawn.
            if (msg.what == g_message_what_downloadstate) {
                Bundle extraData = msg.getData();
                if (extraData != null) {
                    int downloadState = extraData.getInt("state");
                    float downloadProgress = extraData.getFloat("progress");
                    int rowPosition = extraData.getInt("position");
                    String fileId = extraData.getString("fileid");

                    //回调后的下载，只有cell是展示的情況，才進行更新，否则不更新
                    if (rowPosition < mListView.getFirstVisiblePosition() || rowPosition > mListView.getLastVisiblePosition()){
                        //just ignore , do nothing
                    }
                    else {
                        // Converts the adapter position to a child index of the ListView. For
                        // example, with first visible position 5 and row 7, child 2 is updated.
                        int positionInList = rowPosition - mListView.getFirstVisiblePosition();
                        View itemView = mListView.getChildAt(positionInList);

                        if (itemView != null) {
                            Object tag = itemView.getTag();
                            if (tag instanceof LuDevFileListItemViewHolde) {
                                ((LuDevFileListItemViewHolde) tag).updateDownloadState(m_context, downloadState, downloadProgress, fileId);
                            }
                        }
                    }
                }
            }
            else if(msg.what == g_did_load_flielist){
                // A GetTfVideoList reply forwarded by LuDeviceParamReceiver. msg.obj holds the
                // parsed JSON sent by the device.
                mIsLoading = false;
                JSONObject msgInfo = (JSONObject)msg.obj;

                // The file manager merges the reply into its own state and returns whether another
                // page exists. That result drives the load-more control below.
                boolean hasMorePage  = fileManager.updateFileListInfo(msgInfo);
                int errCode = 0;
                // The error code is read from "result" when present, otherwise from "state". If
                // neither key exists, the JSONException sets -1, which is handled like 0 and shows
                // no message.
                try{
                    if (msgInfo.has("result")) {
                         errCode = msgInfo.getInt("result");
                    }
                    else {
                        errCode = msgInfo.getInt("state");
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    errCode = -1;
                }

                // The whole list is copied from the manager rather than appended, so the rows
                // always mirror whatever the manager now holds.
                mDataSource.clear();
                mDataSource.addAll(fileManager.videoFileList);

                //让刷新控件停下来，在刷新前先 enable
                mRefreshLayout.finishLoadMore();
                mRefreshLayout.setEnableLoadMore(hasMorePage);
                fileEnableLoadMore = hasMorePage;

                reloadData();

                // After a delete in edit mode that requested a refill page, doDeleteFiles does not
                // send the success message. This branch then leaves edit mode and reports success
                // once the refill arrives.
                if (mIsEdit){
                    willEnterEditMode(false);
                    UiUtil.showMsg(m_context, getString(R.string.global_operation_succeed));
                }

                // Dismisses the wait dialog shown by refreshAction or by a delete. The SD-card
                // messages follow: -2 shows the no-card string, -3 shows the card-error string,
                // and 0 or -1 shows nothing.
                UiUtil.dismissWaitDialog();
                if (errCode == 0 || errCode == -1){

                }
                else if (errCode == -2 || errCode == -3){
                    String errMessage = getString(R.string.dev_setting_sd_card_error);
                    if (errCode == -2 ){
                        errMessage = getString(R.string.dev_setting_sd_nocard);
                    }

                    UiUtil.showMsg(m_context, errMessage);
                }
            }
            else if (msg.what == g_delete_files_succeed){
                // The posted runnable in doDeleteFiles that swaps mDataSource was queued on this
                // same handler before this message, so the rows are rebuilt from the
                // already-trimmed list.
                reloadData();
                willEnterEditMode(false);
                UiUtil.dismissWaitDialog();
                UiUtil.showMsg(m_context, getString(R.string.lu_album_delete_file_succeed));
            }
            else if (msg.what == g_delete_files_failed){
                UiUtil.dismissWaitDialog();
                UiUtil.showMsg(m_context, getString(R.string.lu_download_delete_failed));
            }

            return false;
        }
    });


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept across onCreateView calls. If it is still attached to an old
        // parent, it is detached so it can be returned again, and initView runs only on the first
        // inflation.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_device_files, null);
            this.initView(rootView);
        }

        // MainActivity shows this same fragment again after another tab, so the receiver is
        // registered with each view and unregistered in onDestroyView.
        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter filter = new IntentFilter();
        // Only device control results are listened for. The receiver then keeps just
        // GetTfVideoList replies for the current camera.
        filter.addAction("g_controlResultNotification");

        // From API level 26 up, the receiver is registered with RECEIVER_NOT_EXPORTED so it does
        // not receive broadcasts sent by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            m_context.registerReceiver(mParamReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            m_context.registerReceiver(mParamReceiver, filter);
        }

        // Chooses the camera. A saved id that matches a device in mDevList wins; otherwise the
        // first device is used; with an empty list the result is null. For example, with a saved
        // id not in the list and two devices, the first device is chosen.
        String lastDeviceId = SharedPreferencesManager.getLastDevFileOperateDevid(AppApplication.appContext);
        mCamModel = null;
        if (lastDeviceId != null){
            for (LuCameraModel model : DeviceFragment.mDevList){
                if (model.devId.equals(lastDeviceId)){
                    mCamModel = model;
                    break;
                }
            }
        }

        if(mCamModel == null && DeviceFragment.mDevList.size() > 0)
            mCamModel = DeviceFragment.mDevList.get(0);


        // With no camera, the saved id is cleared so a stale id is not looked up again, and the
        // device label is hidden.
        if(mCamModel == null){
            SharedPreferencesManager.setLastDevFileOperateDevid(AppApplication.appContext, null);
            fileNameTv.setVisibility(View.GONE);
        }
        else {
            fileNameTv.setVisibility(View.VISIBLE);
            fileNameTv.setText(String.format("%s(%s)", mCamModel.camAlias, mCamModel.devId));
        }

        // Uses reference comparison, so files are reloaded when there is no manager yet or when
        // the chosen model object differs from the manager's, even if both have the same devId.
        if (fileManager == null || fileManager.camModel != mCamModel)
            loadDeviceFiles();

        // Registers this fragment as the data center's interface for download data. onResume
        // repeats the registration each time the fragment returns to the foreground.
        LuPPCSDataCenter.getInstance().setInterface(this);

        return rootView;
    }


    @Override
    public void onStop() {
        super.onStop();

        // Leaving the screen cancels running downloads. Edit mode is ended only in SD mode,
        // because edit mode applies only to the file list.
        if (fileManager != null && fileManager.isDownloading())
            fileManager.cancelAllDownload();

        if (!isCloudMode)
            willEnterEditMode(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        LuPPCSDataCenter.getInstance().setInterface(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration made in every onCreateView, so each view lifetime registers
        // exactly one receiver.
        m_context.unregisterReceiver(mParamReceiver);
    }

    @Override
    public void setTitle(String title, View holderView) {

        // Wires the two segment buttons found in the title bar of holderView. Each tap calls
        // setCloudMode, which ignores a tap on the mode already shown.
        mCloudSegment = holderView.findViewById(R.id.cloud_segment_btn);
        mCloudSegment.setTitleText(R.string.cloud_title_simple);
        mCloudSegment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCloudMode(true);
            }
        });

        mSDFileSegment = holderView.findViewById(R.id.sdfile_segment_btn);
        mSDFileSegment.setTitleText(R.string.cloud_segment_sdfiles);
        mSDFileSegment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCloudMode(false);
            }
        });

        setTopBarLine(holderView);
    }



    /**
     * The left title view serves as the cloud-history link in cloud mode and as the edit toggle in
     * SD mode. Its click handler in initView checks isCloudMode to decide which action to take.
     */
    public void showLeftTitle(View root, String leftTitle) {
        TextView leftTitleTv = root.findViewById(R.id.left_tv);
        leftTitleTv.setText(leftTitle);
        leftTitleTv.setTextColor(m_context.getColor(R.color.theamColor));
    }

    private void setCloudMode(boolean modeCloud){
        // Returning early when the mode is unchanged keeps a repeated tap from resetting titles or
        // reloading files.
        if (this.isCloudMode == modeCloud)
            return;

        this.isCloudMode = modeCloud;
        if (this.isCloudMode){
            mCloudSegment.setSelected(true);
            mSDFileSegment.setSelected(false);

            showLeftTitle(rootView, m_context.getString(R.string.cloud_buy_history_simple));
            if (mCloudMainView != null){
                mCloudMainView.setVisibility(View.VISIBLE);
            }

            // Cloud mode has no paging, so load-more is turned off. The null checks cover the
            // first call from initView, which runs before mRefreshLayout and mCloudMainView are
            // assigned.
            if (mRefreshLayout != null){
                mRefreshLayout.setEnableLoadMore(false);
            }
        }
        else {
            mCloudSegment.setSelected(false);
            mSDFileSegment.setSelected(true);

            showLeftTitle(rootView, m_context.getString(R.string.global_edit));

            if (mCloudMainView != null)
                mCloudMainView.setVisibility(View.GONE);

            if (mRefreshLayout != null){
                mRefreshLayout.setEnableLoadMore(fileEnableLoadMore);
            }

            // Files are fetched on return to SD mode only when nothing is loaded yet, so pages
            // already loaded are kept when switching modes back and forth.
            if (fileManager == null|| fileManager.videoFileList.size() == 0){
                loadDeviceFiles();
            }
        }

        // Restores the filter icon and removes any right-hand title, such as the delete action
        // left over from edit mode.
        showRightIcon(rootView);
        hiddenRightTitle(rootView);
    }

    private void initView(View rootView){
        this.setTitle(getString(R.string.tabbar_message), rootView);
        showLeftTitle(rootView, m_context.getString(R.string.cloud_buy_history_simple));

        fileNameTv = rootView.findViewById(R.id.filename_tv);

        // The filter icon opens the device picker. It is refused when there is no camera or while
        // a download is running, since switching devices replaces the file manager.
        showRightIcon(rootView, R.mipmap.image_nav_filter, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCamModel == null){
                    UiUtil.showMsg(m_context, getString(R.string.file_device_nodevice));
                    return;
                }

                if (fileManager.isDownloading()){
                    UiUtil.showMsg(m_context, getString(R.string.lu_download_wait_by_download));
                    return;
                }

                initBubbleDialog();
                bubbleDialog.show();
            }
        }, getResources().getColor(R.color.title_blue));


        View leftTitle = rootView.findViewById(R.id.left_tv);
        leftTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mCamModel == null){
                    UiUtil.showMsg(m_context, getString(R.string.file_device_nodevice));
                    return;
                }

                // In cloud mode the left title opens purchase history for the camera. In SD mode
                // it toggles edit mode, which is blocked while a download runs.
                if (isCloudMode){
                    Bundle bundle = new Bundle();
                    bundle.putString("devid",mCamModel.devId);
                    UiUtil.gotoActivity(m_context, LuCloudHistoryActivity.class,bundle);
                }
                else {
                    if (fileManager.isDownloading()){
                        UiUtil.showMsg(m_context, getString(R.string.lu_download_wait_by_download));
                        return;
                    }

                    willEnterEditMode(!mIsEdit );
                }
            }
        });

        // Called before the list, the refresh layout and the cloud view exist; setCloudMode guards
        // those references with null checks.
        setCloudMode(true);

        //create empty view
        mEmptyView = rootView.findViewById(R.id.emptyview);
        mEmptyView.setEmptyInfo(R.string.global_nofile, R.mipmap.blank_new_bg);

        //create list view
        mListView = rootView.findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        // The ListView shows mEmptyView on its own whenever the adapter reports no rows.
        mListView.setEmptyView(mEmptyView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClickedAction(position);
            }
        });

        //cloud services
        mCloudMainView = rootView.findViewById(R.id.cloudview);
        mCloudMainView.setInterface(this);

        //pulldown , and pulluploasd
        mRefreshLayout = rootView.findViewById(R.id.refreshLayout);
        // Auto load-more is off, so pullupAction runs only when the user pulls up past the end of
        // the list.
        mRefreshLayout.setEnableAutoLoadMore(false);
        fileEnableLoadMore = false;

        ClassicsHeader header = new ClassicsHeader(m_context);
        header.setEnableLastTime(false);
        header.setFinishDuration(0);
        mRefreshLayout.setRefreshHeader(header);

        // These are static fields of the header and footer classes, so they change the labels for
        // every instance. The footer strings are assigned before the footer is constructed below.
        ClassicsHeader.REFRESH_HEADER_PULLING = getString(R.string.global_refresh_pulldown_to_refresh);
        ClassicsHeader.REFRESH_HEADER_REFRESHING = getString(R.string.global_refresh_loading);
        ClassicsHeader.REFRESH_HEADER_RELEASE = getString(R.string.global_refresh_release_to_refresh);

        ClassicsFooter.REFRESH_FOOTER_PULLING = getString(R.string.global_refresh_pull_up); //上拉加载
        ClassicsFooter.REFRESH_FOOTER_RELEASE = getString(R.string.global_refresh_loading_to_refresh); //释放立即加载
        ClassicsFooter.REFRESH_FOOTER_LOADING = getString(R.string.global_refresh_loading);

        ClassicsFooter footer = new ClassicsFooter(m_context);
        footer.setFinishDuration(0);
        mRefreshLayout.setRefreshFooter(footer);

        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // The pull-down indicator is closed at once, because refreshAction shows its own
                // wait dialog until the reply arrives.
                refreshLayout.finishRefresh();
                refreshAction();
            }
        });

        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                pullupAction();
            }
        });

        // Builds the initial rows from mDataSource, which is still empty here, so the empty view
        // is shown.
        this.reloadData();
    }

    private void initBubbleDialog() {
        ImageView rightIv = rootView.findViewById(R.id.right_image);

        // The device list uses DeviceFragment.mDevList as its data, so a tapped position indexes
        // that same list directly.
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_device_sel, null);
        ListView devSelLv = contentView.findViewById(R.id.device_sel_lv);
        DeviceSelAdapter deviceSelAdapter = new DeviceSelAdapter(getActivity());
        devSelLv.setAdapter(deviceSelAdapter);
        deviceSelAdapter.setData(DeviceFragment.mDevList, false);

        devSelLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a device saves its id for the next launch, updates the label and reloads
                // files for the new camera.
                mCamModel = DeviceFragment.mDevList.get(position);
                SharedPreferencesManager.setLastDevFileOperateDevid(AppApplication.appContext,mCamModel.devId);

                fileNameTv.setVisibility(View.VISIBLE);

                fileNameTv.setText(String.format("%s(%s)", mCamModel.camAlias, mCamModel.devId));
                bubbleDialog.dismiss();

                loadDeviceFiles();
            }
        });

        // The bubble is anchored to the right_image view and opens below it.
        bubbleDialog = new BubbleDialog(getActivity())
                .setBubbleContentView(contentView)
                .setClickedView(rightIv)
                .setPosition(BubbleDialog.Position.BOTTOM)
                .setTransParentBackground()
                .calBar(true);

    }

    /********************************************************************
     *
     *  Data Operation
     *
     ********************************************************************/
    public void reloadData(){
        // Rebuilds one row item per file, passing the index as a string and drawing a continuation
        // line on every row but the last. For example, with 3 files the items are "0", "1" and
        // "2", with lines on the first two.
        mItemList.clear();

        for (int i = 0; i < mDataSource.size(); i++) {
            boolean isContinueLine = i < mDataSource.size() -1;
            LuSettingItem item = new LuSettingItem(12,Integer.valueOf(i).toString(),isContinueLine);
            mItemList.add(item);
        }

        mListAdapter.setDataList(mItemList);
    }

    public void loadDeviceFiles(){
        // With no camera, the manager is dropped, the rows are emptied and the cloud panel is told
        // there is no camera.
        if (mCamModel == null){
            fileManager = null;
            mDataSource.clear();
            this.reloadData();
            mCloudMainView.updateCamera(null);
        }
        else {
            // A new manager is built for each load, so paging state from the previous camera is
            // not carried over.
            fileManager = new LuDevFileManager(m_context, mCamModel);
            fileManager.setInterface(this);
            mDataSource.clear();
            this.reloadData();

            //SDCard refresh fileLists first
            this.refreshAction();
        }
    }

    /********************************************************************
     *
     *  Fragment Events
     *
     ********************************************************************/
    public boolean loadMoreDevFile(int currentPage) {
        // currentPage is the count of pages already loaded, and the request asks for the next one.
        // For example, currentPage 0 with 3 total pages sends page 1, while currentPage 3 sends
        // nothing and disables load-more. A true return means a request went out and the reply
        // will come through the broadcast receiver.
        mIsLoading = true;

        if (currentPage < fileManager.totalPageWithType(LuDevFileManager.LuDevFileType_video)){
            //send message to device;
            JSONObject fileListObj = new JSONObject();
            try {
                fileListObj.put("cmd", "GetTfVideoList");
                fileListObj.put("page", currentPage + 1);
                fileListObj.put("count", LuDevFileManager.g_devfile_max_number_page);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Sent without waiting for a response here. The result returns asynchronously as a
            // g_controlResultNotification broadcast.
            LuPPCSDataCenter.getInstance().sendUserData(fileListObj, mCamModel.devId);
            return true;
        }
        else {
            Log.d(TAG, "已经是最后一页了");
            //让刷新控件停下来，在刷新前先 enable
            mRefreshLayout.finishLoadMore();
            mRefreshLayout.setEnableLoadMore(false);
            fileEnableLoadMore = false;
            return false;
        }
    }

    /**
     * Does nothing without a camera. In SD mode, a password error opens the password dialog and an
     * offline camera shows the state center's error text, and both stop the refresh. Cloud mode
     * skips these checks.
     */
    public void refreshAction() {
        if (mCamModel == null)
            return;

        if (!isCloudMode) {
            if (mCamModel.state() == LuDeviceStateCenter.LuDeviceState_pwd_error) {
                //提示 密码错误
                //开启对话框
                initPasswordDialog(mCamModel);
                return;
            }
            if (!mCamModel.isOnline()) {
                UiUtil.showMsg(m_context, LuDeviceStateCenter.getInstance().errorForDevid(mCamModel.devId));
                return;
            }

        }

        // If the wait dialog cannot be shown, the refresh is abandoned silently.
        try {
            UiUtil.showWaitDialog(m_context, m_context.getString(R.string.wait));
        }
        catch (Exception e){
            //判断这里抛出来的异常不处理，
            return;
        }

       // Runs on a worker thread. It updates the cloud panel for the camera and then, in SD mode,
       // requests the first page, leaving the dialog open until the file-list reply dismisses it.
       // In cloud mode it dismisses the dialog here.
       Thread waitAction = new Thread(new Runnable() {
            @Override
            public void run() {
                mCloudMainView.updateCamera(mCamModel);

                if (!isCloudMode){
                    loadMoreDevFile(0);
                }
                else {
                    UiUtil.dismissWaitDialog();
                }
            }
        });

       waitAction.start();
    }

    public boolean pullupAction() {

        // Without a manager nothing is requested and false is returned. Otherwise the next page
        // after the manager's current video page is requested.
        if (fileManager == null)
            return  false;
        else
            return loadMoreDevFile(fileManager.curPageWithType(LuDevFileManager.LuDevFileType_video));

    }

    /**
     * OK stores the typed password for the camera and asks the data center to reconnect it. The
     * dialog is kept in a field so both click handlers, created before the dialog exists, can
     * dismiss it.
     */
    private void initPasswordDialog(LuCameraModel model){
        AlertDialog.Builder pwdErrBuilder = new AlertDialog.Builder(getActivity());
        View pwdErrContent = View.inflate(getActivity(), R.layout.dialog_pwd_error, null);
        EditText passEt = pwdErrContent.findViewById(R.id.password_et);
        TextView okBtn = pwdErrContent.findViewById(R.id.ok_btn);
        TextView cancelBtn = pwdErrContent.findViewById(R.id.cancel_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //update camera password, and reconnect
                LuPPCSDataCenter.getInstance().updateCameraPwd(passEt.getText().toString(), model);
                LuPPCSDataCenter.getInstance().reconnectDevice(model.devId);
                passwordErrDialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordErrDialog.dismiss();
            }
        });
        pwdErrBuilder.setView(pwdErrContent);
        passwordErrDialog = pwdErrBuilder.create();
        passwordErrDialog.show();
    }

    AlertDialog passwordErrDialog;

    /********************************************************************
     *
     *  SDCard Operation
     *
     ********************************************************************/
    public void setEdit(boolean edit){
        // Pull-down refresh is off during editing. Load-more is off in edit mode and otherwise
        // restored from fileEnableLoadMore. The cloud segment is disabled so the mode cannot
        // change mid-edit.
        mIsEdit = edit;
        mListAdapter.notifyDataSetChanged();

        mRefreshLayout.setEnableRefresh(!mIsEdit);
        mRefreshLayout.setEnableLoadMore(mIsEdit?false:fileEnableLoadMore);
        mCloudSegment.setEnabled(!edit);

        if (mIsEdit){
            // Entering edit mode clears every selection and replaces the filter icon with a delete
            // title.
            selectAll(false);
            hiddenRightIcon(rootView);
            showRightTitle(rootView, m_context.getString(R.string.global_delete), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete needs at least one selected file. After confirmation, the selected
                    // files are gathered and deleted on a worker thread, because doDeleteFiles
                    // blocks while it waits for the camera.
                    if (DevFileFragment.this.getSelectCount() == 0 ){
                        UiUtil.showMsg(m_context, m_context.getString(R.string.lu_download_need_select_file));
                        return;
                    }
                    String title = null;
                    String message = m_context.getString(R.string.lu_download_delete_all_confirm);
                    UiUtil.showConfirmDialog(m_context, title, message, new UiUtil.LuConfirmDialogInterface() {
                        @Override
                        public void didClickedOK() {
                            UiUtil.showWaitDialog(m_context, m_context.getString(R.string.wait));

                            Thread deleteAction = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<LuDevFileManager.LuDevFileModel> deleteList = getSelectFiles();
                                    doDeleteFiles(deleteList);
                                }
                            });

                            deleteAction.start();
                        }
                    });
                }
            }, m_context.getColor(R.color.theamColor));
            // The left title becomes Cancel. Tapping it runs the left-title handler, which toggles
            // edit mode off again.
            setLeftTitle(m_context.getString(R.string.global_cancel),rootView);
        }
        else {
            showRightIcon(rootView);
            hiddenRightTitle(rootView);
            setLeftTitle(m_context.getString(R.string.global_edit),rootView);
        }
    }

    /**
     * Counts selected files across mDataSource. The delete action uses this count to refuse an
     * empty selection.
     */
    public int getSelectCount(){
        int selCount = 0;
        for (LuDevFileManager.LuDevFileModel model : mDataSource){
            if (model.isSelected){
                selCount++;
            }
        }

        return selCount;
    }

    public List<LuDevFileManager.LuDevFileModel> getSelectFiles(){

        List<LuDevFileManager.LuDevFileModel> selList = new ArrayList<>();
        for (LuDevFileManager.LuDevFileModel model : mDataSource){
            if (model.isSelected){
                selList.add(model);
            }
        }

        return selList;
    }

    /**
     * Sets every file's selection flag and redraws the rows. setEdit calls it with false when
     * editing starts.
     */
    public void selectAll(boolean isSel){
        for (LuDevFileManager.LuDevFileModel model : mDataSource){
            model.isSelected = isSel;
        }
        mListAdapter.notifyDataSetChanged();
    }

    private void showOperateMenu(LuDevFileManager.LuDevFileModel model){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View operateMenuView = View.inflate(getActivity(), R.layout.dialog_file_menu, null);

        TextView nameTv = operateMenuView.findViewById(R.id.name_tv);
        TextView playBtn = operateMenuView.findViewById(R.id.play_btn);
        TextView cancelBtn = operateMenuView.findViewById(R.id.cancel_btn);
        TextView deleteBtn = operateMenuView.findViewById(R.id.delete_btn);
        TextView downloadBtn = operateMenuView.findViewById(R.id.download_btn);
        nameTv.setText(model.displayName);

        // Files in download state 2 or 3 get a cancel label; any other state gets the download
        // label. The download button's handler below uses the same test.
        if (model.downloadState == 2 || model.downloadState == 3){
            downloadBtn.setText(R.string.liveview_cancel_download);
        }
        else {
            downloadBtn.setText(R.string.liveview_download);
        }

        builder.setView(operateMenuView);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Playing is refused while any download runs. A file in state 4 whose local target file
        // exists is opened with the system player and AppApplication.isBackgroundRun set. Any
        // other file opens LuDeviceFilePlayActivity, with the model passed through its static
        // field and the device id in the bundle.
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //have downloaded, play by system
                if (fileManager.isDownloading()){
                    UiUtil.showMsg(m_context, getString(R.string.lu_download_wait_by_download));
                }
                else if (model.downloadState == 4 && new File(model.targetPath).exists()){
                    if (new File(model.targetPath).exists()) {
                        AppApplication.isBackgroundRun = true;
                        FileUtil.playVideoBySystem(model.targetPath, m_context);
                    }
                    else {
                        Bundle bundle = new Bundle();
                        bundle.putString("devid", mCamModel.devId);
                        LuDeviceFilePlayActivity.fileModel = model;
                        UiUtil.gotoActivity(m_context, LuDeviceFilePlayActivity.class, bundle);
                    }
                }
                else {
                    Bundle bundle = new Bundle();
                    bundle.putString("devid", mCamModel.devId);
                    LuDeviceFilePlayActivity.fileModel = model;
                    UiUtil.gotoActivity(m_context, LuDeviceFilePlayActivity.class, bundle);
                }
                alertDialog.dismiss();
            }
        });

        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // States 2 and 3 cancel this file's download; any other state starts one through
                // the file manager.
                if (model.downloadState == 2 || model.downloadState == 3){
                    //need cancel download operation
                    fileManager.cancelDownload(model);
                }
                else {
                    fileManager.startDownload(m_context, model);
                }
                alertDialog.dismiss();
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Single-file delete. Confirming it closes the menu and sends a one-item list to
                // doDeleteFiles on a worker thread, the same path used for multi-select.
                String titleTip = model.displayName;
                String needDeleleTip = getString(R.string.lu_download_delete_confirm);

                UiUtil.showConfirmDialog(m_context, titleTip, needDeleleTip, new UiUtil.LuConfirmDialogInterface() {
                    @Override
                    public void didClickedOK() {
                        alertDialog.dismiss();

                        List<LuDevFileManager.LuDevFileModel> deleteList = new ArrayList<>();
                        deleteList.add(model);

                        UiUtil.showWaitDialog(m_context, m_context.getString(R.string.wait));
                        Thread deleteAction = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                doDeleteFiles(deleteList);
                            }
                        });

                        deleteAction.start();
                    }
                });
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Runs on a worker thread and blocks on the camera's answer. It builds
     * {"cmd":"DeleteTfFile","count":n,"value":[{"patch":path},...]}, with a "patch" entry per
     * file, and first cancels any download in state 2 or 3 for the files being deleted.
     */
    public void doDeleteFiles(List<LuDevFileManager.LuDevFileModel> fileList){
        JSONArray fileValue = new JSONArray();
        for (LuDevFileManager.LuDevFileModel model : fileList){

            if (model.downloadState == 2 || model.downloadState == 3){
                //need cancel download operation
                fileManager.cancelDownload(model);
            }

            JSONObject valueDetail = new JSONObject();
            try {
                valueDetail.put("patch", model.devAbsolutPath);
                fileValue.put(valueDetail);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject needDeleleFileList = new JSONObject();
        try {
            needDeleleFileList.put("cmd", "DeleteTfFile");
            needDeleleFileList.put("count", fileValue.length());
            needDeleleFileList.put("value", fileValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A blocking send with a timeout argument of 20*1000. A null reply or a reply without
        // "state" counts as a failure.
        JSONObject json = LuPPCSDataCenter.getInstance().sendUserData(needDeleleFileList, mCamModel.devId, true, 20*1000);
        if (json ==null|| !json.has("state") )
        {
            mUIHandler.sendEmptyMessage(g_delete_files_failed);
        }
        else {
            try {
                int state = json.getInt("state");
                if (state == 0)
                {
                    //delete succeed, reload data from camera
                    // The list the adapter reads is built here and swapped in on the UI thread.
                    ArrayList<LuDevFileManager.LuDevFileModel> newDataSource = new ArrayList<>(mDataSource);
                    // On state 0, each deleted model is removed from the manager and from a copy
                    // of mDataSource. The copy is then posted to the UI thread to replace the list
                    // the adapter reads.
                    for (LuDevFileManager.LuDevFileModel model : fileList){
                        fileManager.deleteFileModel(model);
                        newDataSource.remove(model);
                    }
                    mUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mDataSource.clear();
                            mDataSource.addAll(newDataSource);
                        }
                    });

                    // When fewer than 15 files remain and pullupAction sent a request for another
                    // page, the success message is left to the file-list reply. For example, 20
                    // files minus 8 deleted leaves 12, so a page is requested; if no page is left,
                    // success is posted at once.
                    if (newDataSource.size() < 15 && pullupAction()){

                    }
                    else {
                        mUIHandler.sendEmptyMessage(g_delete_files_succeed);
                    }
                }
                else {
                    mUIHandler.sendEmptyMessage(g_delete_files_failed);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mUIHandler.sendEmptyMessage(g_delete_files_failed);
            }
        }
    }

    /********************************************************************
     *
     *  Adapter Callback
     *
     ********************************************************************/
    @Override
    public Object createHolder(int position, View itemView) {
        // Each row view gets a LuDevFileListItemViewHolde. The download-progress handler later
        // finds it again through the view's tag.
        return new LuDevFileListItemViewHolde(m_context, itemView);
    }

    @Override
    public void updateHolder(int position, Object holder) {
        if (holder== null)
            return;

        // Binds a row from mDataSource at the adapter's position and stores that index on the
        // model. The holder also receives the current edit flag.
        LuDevFileManager.LuDevFileModel model = mDataSource.get(position);
        model.positionInAdapter = position;
        ((LuDevFileListItemViewHolde)holder).updateModel(m_context, model, mIsEdit);
    }

    @Override
    public void hiddenLeftIcon(View rootView) {

    }


    public void itemClickedAction(int position) {
        // In edit mode a tap toggles the file's selection; otherwise it opens the per-file menu.
        LuDevFileManager.LuDevFileModel model = mDataSource.get(position);

        if (mIsEdit){

            model.isSelected = !model.isSelected;

            mListAdapter.notifyDataSetChanged();

        }
        else {

            showOperateMenu(model);
        }
    }

    public void willEnterEditMode(boolean isEdit){
        setEdit(isEdit);
    }

    /********************************************************************
     *  LuPPCSDataCenterInterface Parse Operation
     ********************************************************************/

    @Override
    public void handleAudioData(String did, byte[] dat, int datSize, int cmdNo) {

    }

    @Override
    public void handleVideoData(String did, int cmdNo, byte[] dat, int frameSize, int isIFrame, int codecId, long timeStamp, int isMotionDetect, long videoTS, long timeStamp90Khz, int[] tp) {

    }


    @Override
    public void handleDownloadData(String filepath, byte[] dat, int datSize, int currentSize, int totalSize) {
        // Download bytes from the data center are handed straight to the file manager, which
        // writes and tracks them.
        fileManager.handleDownloadData(filepath, dat, datSize, currentSize, totalSize);
    }

    @Override
    public void updateDownloadState(int downloadState, float progress, String filePath, int rowPostion) {//using this callback function to tracking the file downloading status

        // Packs state, progress, row position and file path into a Bundle and hands it to
        // mUIHandler, so the row view is touched only on the handler's thread.
        Message updateMsg = new Message();
        updateMsg.what = g_message_what_downloadstate;

        Bundle paramData = new Bundle();
        paramData.putInt("state", downloadState);
        paramData.putFloat("progress", progress);
        paramData.putInt("position", rowPostion);
        paramData.putString("fileid", filePath);

        updateMsg.setData(paramData);
        mUIHandler.sendMessage(updateMsg);

    }

    class LuDeviceParamReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //视频文件时候发送这个命令
            if (intent.getAction().equals("g_controlResultNotification")) {
                // Broadcasts for other devices, or arriving while no camera is chosen, are
                // ignored. Only GetTfVideoList replies reach the handler, and parse errors are
                // printed and dropped.
                String sourceDid = intent.getExtras().getString("devid");
                if (sourceDid == null || mCamModel == null || !sourceDid.equals(mCamModel.devId))
                    return;

                String userinfoString = intent.getExtras().getString("userinfo");
                try {
                    JSONObject userInfo = new JSONObject(userinfoString);

                    String cmdType = userInfo.getString("cmd");

                    if (cmdType.equals("GetTfVideoList")) {
                        Message uiMsg = new Message();
                        uiMsg.what = g_did_load_flielist ;
                        uiMsg.obj = userInfo;

                        mUIHandler.sendMessage(uiMsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }


    private void doBuyAction(){
        // A missing or unreadable is_support_service leaves the value at 0, which shows the
        // not-supported dialog. Otherwise the purchase screen opens with a static callback that
        // reloads the cloud panel after a purchase.
        int isSupport = 0;
        try {
            isSupport = mCloudMainView.mBuyInfo.getInt("is_support_service");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (isSupport == 0){
            String titleTip = getString(R.string.global_tip);
            String notSupportTip = getString(R.string.cloud_not_support);
            UiUtil.showOnlyOKDialog(m_context, titleTip, notSupportTip, null);
        }
        else {
            Bundle bundle = new Bundle();
            bundle.putString("devid", mCamModel.devId);
            UiUtil.gotoActivity(m_context, LuWillBuyCloudServiceActivity.class, bundle);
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

    }

    @Override
    public void willBuyCloudService() {
        // Purchase info is fetched once and cached in mCloudMainView.mBuyInfo, and later taps
        // reuse it. A null result shows a network error and leaves the cache empty, so the next
        // tap fetches again.
        if (mCamModel == null){
            showMsg(m_context,getString(R.string.file_device_nodevice));
            return;
        }

        if (mCloudMainView.mBuyInfo == null){

            AsyncTask<Void, Void, JSONObject> deviceBuyInfoTask = new AsyncTask<Void, Void, JSONObject>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    UiUtil.showWaitDialog(m_context, getString(R.string.wait));
                }

                @Override
                protected JSONObject doInBackground(Void... voids) {
                    return LuCloudHttpUtil.getDeviceBuyInfo(mCamModel.devId);
                }

                @Override
                protected void onPostExecute(JSONObject jsonObject) {
                    super.onPostExecute(jsonObject);
                    UiUtil.dismissWaitDialog();

                    if (jsonObject == null){
                        showMsg(m_context,getString(R.string.global_net_error));
                    }
                    else {
                        mCloudMainView.mBuyInfo = jsonObject;
                        doBuyAction();
                    }
                }
            };

            deviceBuyInfoTask.execute();
        }
        else {

            doBuyAction();
        }

    }


    @Override
    public void willEnableUploadVideo(boolean isEnable) {

        // Sends the upload switch to the cloud service in the background. On success it notifies
        // the data center when the camera is online and caches user_is_open as 1 or 0. On a null
        // reply, a false "success" or a parse error it reloads the cloud panel instead.
        AsyncTask<Void, Void, JSONObject> enableUploadTask = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                UiUtil.showWaitDialog(m_context, m_context.getString(R.string.wait));
            }

            @Override
            protected JSONObject doInBackground(Void... voids) {
                return LuCloudHttpUtil.enableCloudUpload(mCamModel.devId, isEnable);
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                UiUtil.dismissWaitDialog();

                if (jsonObject == null){
                    mCloudMainView.reloadData();
                    showMsg(m_context, getString(R.string.global_net_error));
                }
                else {
                    try {
                        if (jsonObject.getBoolean("success")){
                            if (mCamModel.isOnline()){
                                LuPPCSDataCenter.getInstance().notifyDidBuyCloudServiceForDevID(mCamModel.devId);
                            }

                            mCloudMainView.mCloudInfo.put("user_is_open", isEnable?1:0);

                            showMsg(m_context, getString(R.string.global_operation_succeed));
                        }
                        else {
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
        };


        enableUploadTask.execute();
    }

    @Override
    public void willPlaybackCloudVideo() {

        // Opens cloud playback for the current camera, passing its id under "devid", like the
        // other cloud navigation methods below.
        Bundle bundle = new Bundle();
        bundle.putString("devid", mCamModel.devId);
        UiUtil.gotoActivity(m_context, LuCloudPlaybackActivity.class, bundle);
    }

    @Override
    public void willDeleteCloudFiles(){

        Bundle bundle = new Bundle();
        bundle.putString("devid", mCamModel.devId);

        UiUtil.gotoActivity(m_context, LuCloudDeleteActivity.class, bundle);
    }


    @Override
    public void willShowCloudFiles() {

        Bundle bundle = new Bundle();
        bundle.putString("devid", mCamModel.devId);

        UiUtil.gotoActivity(m_context, LuCloudDownloadActivity.class, bundle);
    }

    @Override
    public void willShowDownloadCloudFiles() {
        // Opens the same download activity as willShowCloudFiles, but sets isLocalMode to true.
        Bundle bundle = new Bundle();
        bundle.putString("devid", mCamModel.devId);

        bundle.putBoolean("isLocalMode", true);

        UiUtil.gotoActivity(m_context, LuCloudDownloadActivity.class, bundle);
    }

}
