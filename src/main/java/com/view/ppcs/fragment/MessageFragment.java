/*
 * Shows the stored messages of one camera device in a pull-to-refresh list, with an edit mode for
 * selecting and deleting them. The device comes from DeviceFragment.mDevList: the id saved in
 * shared preferences is preferred, then the first entry, and the device filter dropdown can change
 * it. Loads run on new threads. loadLatestMessage runs on create, refresh and device pick, and
 * loadMoreOldMessage runs on pull-up. Each asks the server through LuHttpUtil, reads a page from
 * the LuMessageSQLiteOpenHelper database, posts the list change to mUIHandler and then sends
 * g_msg_refresh_message_data. The handler for that message ends the refresh animations, sets
 * whether load-more is enabled, rebuilds the rows and hides the wait dialog.
 */
package com.view.ppcs.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.view.ppcs.Adapter.LuMessageListItemViewHolde;
import com.view.ppcs.Adapter.LuMessageModel;
import com.view.ppcs.Adapter.LuMessageSQLiteOpenHelper;
import com.view.ppcs.Adapter.LuSettingAdapter;
import com.view.ppcs.Adapter.LuSettingItem;
import com.view.ppcs.AppApplication;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.R;
import com.view.ppcs.View.LuAlbumToolView;
import com.view.ppcs.View.LuEmptyView;
import com.view.ppcs.activity.LuLocalImagePreviewActivity;
import com.view.ppcs.fragment.base.BaseFragment;
import com.view.ppcs.util.LuHttpUtil;
import com.view.ppcs.util.SharedPreferencesManager;
import com.view.ppcs.util.UiUtil;
import com.view.ppcs.widget.DeviceSelAdapter;
import com.xujiaji.happybubble.BubbleDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class MessageFragment extends BaseFragment implements LuAlbumToolView.LuAlbumToolViewCallback,LuSettingAdapter.LuSettingAdapterCallback
{
    /**
     * onResume reloads the list from the local database only while this is true, then clears it.
     * itemClickedAction clears it before opening a preview.
     */
    public static boolean didDeleteMsg = false;
    /**
     * The device whose messages are listed. It is null only when DeviceFragment.mDevList was
     * empty; then the loaders skip all queries and the name label is hidden.
     */
    public LuCameraModel mDevice = null;
    private boolean mIsLoading = false;
    /**
     * Passed to every row holder so rows draw in edit mode. It also makes a row tap toggle
     * selection instead of opening the preview.
     */
    public boolean mIsEdit = false;
    private Context m_context = null;
    private TextView fileNameTv;
    private String TAG = "MessageFragment";
    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    private LuAlbumToolView mToolView = null;
    /**
     * One row item per mDataSource entry, rebuilt in full by reloadData.
     */
    private List<LuSettingItem> mItemList = new ArrayList<>();
    private LuEmptyView mEmptyView = null;
    private RefreshLayout mRefreshLayout = null;
    /**
     * Models in display order, so an adapter position is an index here. Change it only on the UI
     * thread, as the loaders do through mUIHandler.
     */
    private ArrayList<LuMessageModel> mDataSource = new ArrayList<LuMessageModel>();
    /**
     * Starts true. loadLatestMessage sets it from whether the newest page of the current device
     * is full, loadMoreOldMessage from whether the server's older page had
     * g_server_msg_query_max_count messages. loadMoreOldMessage only asks the server while it is true.
     */
    private boolean hasOldOnServer = true;
    private BubbleDialog bubbleDialog;
    private View rootView;
    /**
     * The message code sent to mUIHandler after any load, to refresh the list and hide the wait
     * dialog.
     */
    static final int g_msg_refresh_message_data = 1;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The activity is kept as the context for the database helper, resources and row holders.
        m_context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The root view is inflated once and reused when the view is created again. A reused view
        // is first removed from its old parent, because Android throws when a view that still has
        // a parent is added to another one.
        if (rootView==null){
            rootView = inflater.inflate(R.layout.fragment_message,null);
            initView(rootView);
        }else{
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent!=null){
                parent.removeView(rootView);
            }
        }
        //显示上次显示的设备
        String lastShowDeviceId = SharedPreferencesManager.getLastDevFileOperateDevid(AppApplication.appContext);
        // Starts from null so that a saved id no longer in the device list falls back to the first
        // device. With an empty list, the saved id is cleared and the label is hidden.
        mDevice = null;
        if(lastShowDeviceId!=null) {
            for(LuCameraModel model : DeviceFragment.mDevList)
            {
                if(model.devId.equals(lastShowDeviceId)) {
                    mDevice = model;
                    break;
                }
            }
        }

        if(mDevice==null && DeviceFragment.mDevList.size()>0)
        {
            mDevice = DeviceFragment.mDevList.get(0);
        }
        if(mDevice==null){
            SharedPreferencesManager.setLastDevFileOperateDevid(AppApplication.appContext, null);
            fileNameTv.setVisibility(View.GONE);
        }else{
            fileNameTv.setVisibility(View.VISIBLE);
            fileNameTv.setText(String.format("%s(%s)",mDevice.camAlias,mDevice.devId));
        }
        // The wait dialog is hidden by mUIHandler once loadLatestMessage sends its refresh
        // message, which it does even with no device.
        UiUtil.showWaitDialog(getActivity(),getString(R.string.wait));
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"load message 3333");
                loadLatestMessage();
            }
        }).start();

        return rootView;
    }
    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen ends edit mode, which clears all selections and hides the toolbar.
        willEnterEditMode(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(didDeleteMsg){
            didDeleteMsg = false;
            loadLocalMessages();
        }
    }

    /**
     * Fills the title bar, list, toolbar and refresh layout of a freshly inflated root view. It is
     * called only once per root view.
     */
    private void initView(View view) {
        setTitle(getString(R.string.tabbar_message),rootView);
        hiddenLeftIcon(rootView);

        fileNameTv = view.findViewById(R.id.filename_tv);
        showRightIcon(rootView,R.mipmap.image_nav_filter, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initBubbleDialog();
                bubbleDialog.show();
            }
        },getResources().getColor(R.color.title_blue));
        showLeftTitle(rootView,m_context.getString(R.string.global_edit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                willEnterEditMode(mIsEdit?false:true);
            }
        },m_context.getColor(R.color.theamColor));

        mEmptyView = view.findViewById(R.id.emptyview);
        mEmptyView.setEmptyInfo(R.string.global_no_message,R.mipmap.blank_new_bg);

        mListView = view.findViewById(R.id.listview);
        mToolView = view.findViewById(R.id.toolview);
        mToolView.setVisibility(View.GONE);
        mToolView.setToolViewType(LuAlbumToolView.LuToolViewType_message);
        mToolView.setInterface(this);

        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        // The empty view takes the list's place while mDataSource has no messages.
        mListView.setEmptyView(mEmptyView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClickedAction(position);
            }
        });

        mRefreshLayout = (RefreshLayout) view.findViewById(R.id.refreshLayout);
        // With auto load-more off, older pages load only on an explicit pull-up.
        mRefreshLayout.setEnableAutoLoadMore(false);
        ClassicsHeader header = new ClassicsHeader(m_context);
        header.setEnableLastTime(false);
        header.setFinishDuration(0);//刷新结束时间
        mRefreshLayout.setRefreshHeader(header);
        ClassicsHeader.REFRESH_HEADER_PULLING = getString(R.string.global_refresh_pulldown_to_refresh);
        ClassicsHeader.REFRESH_HEADER_REFRESHING = getString(R.string.global_refresh_loading);
        ClassicsHeader.REFRESH_HEADER_RELEASE = getString(R.string.global_refresh_release_to_refresh);

        ClassicsFooter.REFRESH_FOOTER_PULLING = getString(R.string.global_refresh_pull_up);
        ClassicsFooter.REFRESH_FOOTER_RELEASE = getString(R.string.global_refresh_loading_to_refresh);
        ClassicsFooter.REFRESH_FOOTER_LOADING = getString(R.string.global_refresh_loading);

        ClassicsFooter footer = new ClassicsFooter(m_context);
        footer.setFinishDuration(0);
        mRefreshLayout.setRefreshFooter(footer);
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                refreshAction();
            }
        });
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                pullupAction();
            }
        });
        // mDataSource is still empty here, so the list starts by showing the empty view.
        reloadData();
    }

    /**
     * Builds a new dropdown on every tap, anchored below the right icon. The adapter is given
     * DeviceFragment.mDevList itself, so a clicked position indexes that same list.
     */
    private void initBubbleDialog(){
        ImageView imageView = rootView.findViewById(R.id.right_image);
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_device_sel,null);
        ListView listView = contentView.findViewById(R.id.device_sel_lv);
        DeviceSelAdapter adapter = new DeviceSelAdapter(getActivity());
        listView.setAdapter(adapter);
        adapter.setData(DeviceFragment.mDevList,false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDevice = DeviceFragment.mDevList.get(position);
                // Saving the id makes the next onCreateView reopen the same device.
                SharedPreferencesManager.setLastDevFileOperateDevid(AppApplication.appContext, mDevice.devId);
                fileNameTv.setVisibility(View.VISIBLE);
                fileNameTv.setText(String.format("%s(%s)",mDevice.camAlias,mDevice.devId));
                UiUtil.showWaitDialog(getActivity(),getString(R.string.wait));
                //这里处理加载数据
                bubbleDialog.dismiss();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG,"load message 11111");
                        loadLatestMessage();
                    }
                }).start();
            }
        });
        bubbleDialog = new BubbleDialog(getActivity())
                .setBubbleContentView(contentView)
                .setClickedView(imageView)
                .setPosition(BubbleDialog.Position.BOTTOM)
                .setTransParentBackground()
                .calBar(true);
    }
    /**
     * Each row item holds only its index as text, and updateHolder uses the position to find the
     * model. The last argument is false only for the final row, so three messages give true, true,
     * false.
     */
    public void reloadData()
    {
        mItemList.clear();
        for (int i=0; i<mDataSource.size(); i++)
        {
            LuSettingItem item = new LuSettingItem(13,Integer.valueOf(i).toString(),i < mDataSource.size()-1 );
            mItemList.add(item);
        }
        mListAdapter.setDataList(mItemList);
    }
    /**
     * Synchronous and local only, with no server request. It reads at most
     * g_server_msg_query_max_count messages, and onResume calls it on the UI thread.
     */
    public void loadLocalMessages(){
        //加载本地消息数据库
        if ( mDevice==null){
            initTableRefreshFooter();
            reloadData();
            return;
        }

        LuMessageSQLiteOpenHelper helper = LuMessageSQLiteOpenHelper.getInstance(m_context);
        List<LuMessageModel> dbMessages = helper.queryMessageForDevid(mDevice.p2pId(),LuMessageModel.g_server_msg_query_max_count);
        mDataSource.clear();
        if (dbMessages!=null&&dbMessages.size()>0){
            mDataSource.addAll(dbMessages);
        }
        initTableRefreshFooter();
        reloadData();
    }
    /**
     * Blocking: asks the server for the newest messages (first argument 0L, mode 3), then reads
     * the newest database page for the device. Call it only from a worker thread.
     */
    public void loadLatestMessage(){
        if (mDevice != null) {
            LuMessageSQLiteOpenHelper helper = LuMessageSQLiteOpenHelper.getInstance(m_context);
            helper.queryMessageForDevid(mDevice.p2pId(), 0);
            //请求服务器最近消息
            LuHttpUtil.queryMsgFromMsgid(0L, 3, "123456", mDevice.p2pId(), mDevice.serverAddr());
            List<LuMessageModel> dbMessages = helper.queryMessageForDevid(mDevice.p2pId(), LuMessageModel.g_server_msg_query_max_count);
            // The adapter reads mDataSource on the UI thread, so the new list is swapped in there,
            // before the refresh message below.
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDataSource.clear();
                    if (dbMessages != null && dbMessages.size() > 0) {
                        mDataSource.addAll(dbMessages);
                    }
                }
            });
            //如果结果远小于设定的消息结果，可以断定服务器也没有剩余的更多消息了
            // Set both ways: the device may have changed since the last load.
            hasOldOnServer = dbMessages != null && dbMessages.size() >= LuMessageModel.g_server_msg_query_max_count;
        }
        // Sent even when mDevice is null, so the wait dialog is hidden and load-more is turned
        // off.
        mUIHandler.sendEmptyMessage(g_msg_refresh_message_data);
    }
    /**
     * Blocking. The msgid of the last, oldest shown message is the cursor for the older database
     * page. With no device or an empty list, it only sends the refresh message.
     */
    public void loadMoreOldMessage(){
        if (mDevice!=null&&mDataSource.size()>0){
            //请求服务器更早的消息
            long msgid = mDataSource.get(mDataSource.size()-1).msgid;
            if (hasOldOnServer){
                JSONArray jReply = LuHttpUtil.queryMsgFromMsgid(
                        LuMessageSQLiteOpenHelper.getInstance(m_context).lastMessageForDevid(mDevice.p2pId())
                        ,1,"123456",mDevice.p2pId(),mDevice.serverAddr());
                // A null reply counts as nothing left. If the limit is 20, a reply of 12 messages
                // also turns server requests off until loadLatestMessage sets the flag again.
                if (jReply == null || jReply.length()<LuMessageModel.g_server_msg_query_max_count)
                    hasOldOnServer = false;
                else{
                    hasOldOnServer = true;
                }
            }

            LuMessageSQLiteOpenHelper helper = LuMessageSQLiteOpenHelper.getInstance(m_context);
            List<LuMessageModel> dbMessages = helper.queryMsgForDevid(mDevice.p2pId(),
                    LuMessageModel.g_server_msg_query_max_count,msgid);
            // The older page is appended to the end, which keeps the oldest message last. Like
            // the newest page, it is added on the UI thread.
            if (dbMessages!=null){
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDataSource.addAll(dbMessages);
                    }
                });
            }
        }

        mUIHandler.sendEmptyMessage(g_msg_refresh_message_data);
    }

    /**
     * Load-more stays on while the server may hold older messages, or while the database has
     * messages for the device past the oldest shown msgid. With an empty list, that msgid is 0.
     */
    public void initTableRefreshFooter(){
        long nMinMsgId= 0;
        if (mDataSource.size()>0)
            nMinMsgId = mDataSource.get(mDataSource.size()-1).msgid;
        //更新底部上拉加载的启用状态
        if (mDevice!=null){
            mRefreshLayout.setEnableLoadMore(hasOldOnServer||LuMessageSQLiteOpenHelper.getInstance(m_context).msgCountForDevid(mDevice.p2pId(),nMinMsgId)>0);
        }else {
            mRefreshLayout.setEnableLoadMore(false);
        }
    }
    /**
     * Built without a Looper, so it is bound to the thread that constructs the fragment. Posts and
     * messages from loader threads run there in the order they are queued, so a posted list swap
     * always runs before the refresh message sent after it.
     */
    Handler mUIHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == g_msg_refresh_message_data){
                if (mRefreshLayout != null)
                {
                    mRefreshLayout.finishRefresh();
                    mRefreshLayout.finishLoadMore();
                }
                initTableRefreshFooter();
                reloadData();
                UiUtil.dismissWaitDialog();
            }
        }
    };
    /**
     * The pull header is closed at once, and the modal wait dialog shows progress instead.
     */
    public void refreshAction()
    {
        mRefreshLayout.finishRefresh();
        UiUtil.showWaitDialog(getActivity(),getString(R.string.wait));
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"load message 22222");
                loadLatestMessage();
            }
        }).start();
    }
    /**
     * The wait dialog appears only when the server may be asked. Database-only loads are usually
     * quick, and the refresh message hides the dialog in either case. It always returns true.
     */
    public boolean pullupAction()
    {
        mRefreshLayout.finishLoadMore();
        if (hasOldOnServer)
            UiUtil.showWaitDialog(getActivity(),getString(R.string.wait));
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadMoreOldMessage();
            }
        }).start();
        return true;
    }
    private boolean mSelectAll = false;
    /**
     * Selecting all turns the toolbar on, and clearing all turns it off, since the second argument
     * to updateSelectCount is the reverse of isSelect.
     */
    public void selectAll(boolean isSelect)
    {
        mSelectAll = isSelect;
        updateSelectCount(isSelect,isSelect==false);
        for (LuMessageModel model:mDataSource)
        {
            model.isSelected = isSelect;
        }

        mListAdapter.notifyDataSetChanged();
    }
    //切换编辑模式
    public void setEdit(boolean edit)
    {
        // Entering or leaving edit mode always clears every selection first.
        mIsEdit = edit;
        //list全部为未选中状态。
        selectAll(false);
        mListAdapter.notifyDataSetChanged();

        // Pull gestures are off while editing, so no load replaces the list during a selection.
        mRefreshLayout.setEnableRefresh(!edit);
        mRefreshLayout.setEnableLoadMore(!edit);
        // In edit mode, the filter icon gives way to a select-all title and the left title reads
        // cancel. Leaving edit mode restores both.
        if(edit) {
            hiddenRightIcon(rootView);
            showRightTitle(rootView,m_context.getString(R.string.lu_album_select_all), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectAll(mSelectAll?false:true);
                }
            }, m_context.getColor(R.color.theamColor));
            setLeftTitle(m_context.getString(R.string.global_cancel),rootView);
        }else{
            showRightIcon(rootView);
            hiddenRightTitle(rootView);
            setLeftTitle(m_context.getString(R.string.global_edit),rootView);
        }
    }

    /**
     * Counts selected models in mDataSource. itemClickedAction uses it to decide the select-all
     * state.
     */
    public int getSelectCount()
    {
        int count=0;
        for (LuMessageModel model:mDataSource)
        {
            if (model.isSelected)
                count++;
        }
        return count;
    }
    public List<LuMessageModel> getSelectFiles(){
        List<LuMessageModel> selectFiles = new ArrayList<>();
        for (LuMessageModel model:mDataSource)
        {
            if (model.isSelected)
                selectFiles.add(model);
        }
        return selectFiles;
    }
    /**
     * bEnable is inverted: true disables the toolbar. For example, (false, true) is used when
     * nothing is selected.
     */
    public void updateSelectCount(boolean isSelectAll,boolean bEnable)
    {
        mSelectAll = isSelectAll;
        setRightTitle(isSelectAll?m_context.getString(R.string.lu_album_un_select_all):m_context.getString(R.string.lu_album_select_all),rootView);
        mToolView.setEnabled(!bEnable);
    }
    @Override
    public Object createHolder(int positionInAdapter, View convertView)
    {
        // Every row uses the same holder type, LuMessageListItemViewHolde.
        return new LuMessageListItemViewHolde(m_context,convertView);
    }

    @Override
    public void updateHolder(int positionInAdapter, Object viewHolder)
    {
        // A load swaps mDataSource on this thread just before the refresh it posts builds the rows
        // again, so a row may briefly outnumber it.
        if (viewHolder == null || positionInAdapter >= mDataSource.size()){
            return;
        }
        LuMessageModel model = mDataSource.get(positionInAdapter);
        model.positionInAdapter = positionInAdapter;
        ((LuMessageListItemViewHolde)viewHolder).updateModel(m_context,mDevice.camAlias,model,mIsEdit);

    }

    /**
     * In edit mode, a tap toggles the row and updates the select-all title from the new count. For
     * example, with 5 messages, selecting the fifth calls updateSelectCount(true, false). Outside
     * edit mode, it opens the preview with only the message's first picture, its msgid as the file
     * id, and index 0.
     */
    public void itemClickedAction(int index)
    {
        LuMessageModel model = mDataSource.get(index);
        if (mIsEdit)
        {
            model.isSelected = !model.isSelected;
            mListAdapter.notifyDataSetChanged();

            int currCount = getSelectCount();
            if (currCount==mDataSource.size())
                updateSelectCount(true,false);
            else if (currCount==0)
                updateSelectCount(false,true);
            else
                updateSelectCount(false,false);
        }
        else
        {
            // A message with no pictures opens nothing and only shows a notice.
            if (model.picArr.size()<=0){
                UiUtil.showMsg(m_context,getString(R.string.lu_message_no_files));
                return;
            }
            ArrayList<String> dataArr = new ArrayList<String>();
            dataArr.add(model.picArr.get(0));
            ArrayList<String> fileidArr = new ArrayList<>();
            fileidArr.add(Long.valueOf(model.msgid).toString());
            MessageFragment.didDeleteMsg = false;
            Bundle bundle = new Bundle();
            bundle.putInt("index",0);
            bundle.putStringArrayList("dataArray",dataArr);
            bundle.putStringArrayList("fileidArray",fileidArr);
            UiUtil.gotoActivity(m_context, LuLocalImagePreviewActivity.class,bundle);
        }
    }
    /**
     * The toolbar shows only in edit mode and starts disabled, until updateSelectCount enables it
     * after a selection.
     */
    public void willEnterEditMode(boolean edit)
    {
        this.setEdit(edit);
        mToolView.setVisibility(edit?View.VISIBLE:View.GONE);
        mToolView.setEnabled(false);
    }
    @Override
    public void willDeleteFiles() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(m_context.getString(R.string.global_tip));
        builder.setMessage(R.string.lu_message_delete_confirm);
        builder.setPositiveButton(R.string.global_ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                UiUtil.showWaitDialog(getActivity(),getString(R.string.wait));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<LuMessageModel> list = getSelectFiles();
                        LuMessageSQLiteOpenHelper helper = LuMessageSQLiteOpenHelper.getInstance(m_context);
                        helper.deleteMessages(list);
                        if(mDataSource.size()-list.size()<10) {
                            loadMoreOldMessage();
                            loadLatestMessage();
                        }else{
                            mUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mDataSource.removeAll(list);
                                }
                            });
                            mUIHandler.sendEmptyMessage(g_msg_refresh_message_data);
                        }
                        // The fragment's handler, not getActivity(): the user may have left the
                        // screen, and a detached fragment has no activity.
                        mUIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                UiUtil.dismissWaitDialog();
                                willEnterEditMode(false);
                            }
                        });
                    }
                }).start();
            }
        });
        builder.setNegativeButton(R.string.global_cancel,null);
        builder.create();
        builder.show();
    }
    /**
     * The message toolbar offers no download action here, so this does nothing.
     */
    @Override
    public void willDownloadFiles() {}

    /**
     * Sharing does nothing for messages.
     */
    @Override
    public void willShareFiles() {}
}
