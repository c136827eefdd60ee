/*
 * Lists one camera's recorded files for a single day, either fetched page by page from the cloud
 * service or read from the phone's local download database when the activity is opened in local
 * mode. mDataSource holds the file models, and mItemList holds one placeholder row per model; the
 * adapter calls back into createHolder and updateHolder, which read the real model from
 * mDataSource by row position. Tapping a row opens a dialog of play, download, pause or delete
 * actions. Play and download first fetch a signed file URL when the model lacks one. Download
 * progress arrives through updateDownloadState and is posted to a Handler, which redraws only the
 * visible row it concerns.
 */
package com.view.ppcs.activity.Cloud;

import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;

import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.view.ppcs.Adapter.LuCenterTextItemViewHolde;
import com.view.ppcs.Adapter.LuCloudFileListItemViewHolde;
import com.view.ppcs.Adapter.LuSettingAdapter;
import com.view.ppcs.Adapter.LuSettingItem;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuDevFileManager;
import com.view.ppcs.DataCenter.LuLocalFileModel;
import com.view.ppcs.DataCenter.LuLocalFileSQLiteOpenHelper;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.View.LuChoiseItemDialog;
import com.view.ppcs.View.LuEmptyView;
import com.view.ppcs.activity.LuDeviceFilePlayActivity;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.util.DateUtil;
import com.view.ppcs.util.LuCloudHttpUtil;
import com.view.ppcs.util.LuDownloadManager;
import com.view.ppcs.util.LuUtils;
import com.view.ppcs.util.UiUtil;
import com.xujiaji.happybubble.BubbleDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: LuCloudDownloadActivity
 * @Description: 云文件列表
 */
public class LuCloudDownloadActivity extends BaseActivity implements LuSettingAdapter.LuSettingAdapterCallback, LuDevFileManager.LuDevFileManagerCallback {

    private static final String TAG = "LuCloudDownloadActivity";
    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    /**
     * One placeholder item per entry of mDataSource, at the same index; rebuilt by reloadData
     * whenever mDataSource changes.
     */
    private List<LuSettingItem> mItemList = new ArrayList<>();
    private RefreshLayout mRefreshLayout = null;
    private LuEmptyView mEmptyView = null;
    /**
     * Holds LuLocalFileModel entries in local mode and LuDevFileManager.LuDevFileModel entries
     * otherwise; every cast below depends on isLocalMode to pick the type.
     */
    private List<Object> mDataSource = new ArrayList<>();
    private LuCameraModel mCamModel;
    /**
     * Distinct dates that have local files, gathered by loadLocalFiles and offered in the
     * local-mode date bubble.
     */
    private List<String> validDateList = new ArrayList<>();
    /**
     * Always in "yyyy-MM-dd" form, because dateBtnAction reads the year, month and day back out of
     * it by fixed character positions.
     */
    private String mStrDate = "";
    private BubbleDialog bubbleDialog;  // 时间选择
    /**
     * 1-based page of the cloud listing that was last requested; pullupAction advances it and a
     * failed load steps it back.
     */
    private int mCurPage = 1;
    private boolean isLocalMode = false;
    private boolean mHasMoreData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cloud_download);
        super.onCreate(savedInstanceState);

        // The device id chosen by the caller selects the camera whose files are shown;
        // mCamModel.devId is used by every later query.
        String strDevID = getIntent().getStringExtra("devid");
        isLocalMode = getIntent().getBooleanExtra("isLocalMode", false);
        mCamModel = LuPPCSDataCenter.getInstance().camModelForDevID(strDevID);

        // Starts on today's date, so the first listing is of today's files.
        mStrDate = DateUtil.parseDateToStr(new Date(System.currentTimeMillis()), "yyyy-MM-dd");
        setTitle(mStrDate);
        setupSubviews();

        // Local mode reads the SQLite table at once; cloud mode starts at page 1 through
        // refreshAction.
        if (isLocalMode)
            loadLocalFiles();
        else
            refreshAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume so download progress reaches this screen; back() clears the
        // registration again.
        LuDownloadManager.getInstance(m_context).setInterface(this);
    }

    @Override
    public void onBackPressed() {
        back(null);
    }

    @Override
    public void back(View v) {
        // Leaving the screen cancels every download that is running and unregisters the callback,
        // so no progress is delivered to a finished activity.
        LuDownloadManager.getInstance(m_context).cancelAllDownload();
        LuDownloadManager.getInstance(m_context).setInterface(null);
        super.back(v);
    }

    /**
     * @Title: setupSubviews
     * @Description: 初始化视图
     */
    private void setupSubviews() {
        showRightIcon(R.mipmap.nav_time, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateBtnAction();
            }
        });

        mListView = findViewById(R.id.listview);
        mEmptyView = findViewById(R.id.emptyview);
        mEmptyView.setEmptyInfo(R.string.global_nofile, R.mipmap.blank_new_bg);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        mListView.setEmptyView(mEmptyView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                onItemClickedAction(i);
            }
        });
        // The pull-to-refresh layout is set up only in cloud mode, so mRefreshLayout stays null in
        // local mode and must not be touched there.
        if (!isLocalMode) {
            mRefreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
            // Load-more runs only when the user pulls up, never on its own when the list end is
            // reached.
            mRefreshLayout.setEnableAutoLoadMore(false);
            //设置 Header 为 经典样式
            ClassicsHeader refreshHeader = new ClassicsHeader(m_context);
            refreshHeader.setEnableLastTime(false);
            refreshHeader.setFinishDuration(0);
            mRefreshLayout.setRefreshHeader(refreshHeader);

            // These label fields are static, so the strings apply to every classic header and
            // footer in the process, not only to this screen.
            ClassicsHeader.REFRESH_HEADER_PULLING = getString(R.string.global_refresh_pulldown_to_refresh);
            ClassicsHeader.REFRESH_HEADER_REFRESHING = getString(R.string.global_refresh_loading);
            ClassicsHeader.REFRESH_HEADER_RELEASE = getString(R.string.global_refresh_release_to_refresh);

            ClassicsFooter.REFRESH_FOOTER_PULLING = getString(R.string.global_refresh_pull_up);
            ClassicsFooter.REFRESH_FOOTER_RELEASE = getString(R.string.global_refresh_loading_to_refresh);
            ClassicsFooter.REFRESH_FOOTER_LOADING = getString(R.string.global_refresh_loading);

            //设置 Footer 为 经典样式
            ClassicsFooter refreshFooter = new ClassicsFooter(m_context);
            refreshFooter.setFinishDuration(0);
            mRefreshLayout.setRefreshFooter(refreshFooter);

            mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh(RefreshLayout refreshLayout) {
                    refreshAction();
                }
            });
            mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore(RefreshLayout layout) {
                    pullupAction();
                }
            });
        }

        // Shows the list empty at first; the list's empty view appears until data arrives.
        reloadData();
    }

    public void reloadData() {
        mItemList.clear();
        // For example, 3 files give items titled "0", "1" and "2", and only the first two draw a
        // bottom separator line.
        for (int i = 0; i < mDataSource.size(); i++) {
            boolean needBottomLine = false;
            if (i < (mDataSource.size() - 1))
                needBottomLine = true;
            // The title is just the index as text; the row content comes from updateHolder, which
            // looks the model up in mDataSource at that position.
            mItemList.add(new LuSettingItem(16, Integer.valueOf(i).toString(), needBottomLine));
        }

        mListAdapter.setDataList(mItemList);
    }

    private void loadLocalFiles() {
        // Reads every stored file of this camera, then narrows to the chosen date below.
        List<LuLocalFileModel> fileList =
                LuLocalFileSQLiteOpenHelper.getInstance(m_context).queryAll(mCamModel.devId, 2);
        mDataSource.clear();
        List<String> dateList = new ArrayList<>();
        for (LuLocalFileModel item : fileList) {
            // Dates are collected from all files before the date filter, so the bubble lists every
            // day with files, in first-seen order.
            if (!dateList.contains(item.getFileDate()))
                dateList.add(item.getFileDate());

            // A null mStrDate would keep every file; otherwise only files of the selected day are
            // shown.
            if (mStrDate != null && !mStrDate.equals(item.getFileDate())) continue;
            mDataSource.add(item);
        }
        validDateList = dateList;
        reloadData();
    }

    private void initBubbleDialog() {
        List<LuSettingItem> itemList = new ArrayList<>();
        // The dialog is rebuilt on each open, so it reflects the validDateList from the most
        // recent loadLocalFiles.
        for (String date : validDateList) {
            itemList.add(new LuSettingItem(17, date, false));
        }

        View anchorView = findViewById(R.id.right_image);
        View contentView = LayoutInflater.from(m_context).inflate(R.layout.dialog_device_sel, null);
        ListView listView = contentView.findViewById(R.id.device_sel_lv);
        LuSettingAdapter listAdapter = new LuSettingAdapter(m_context);
        listView.setAdapter(listAdapter);
        listAdapter.setInterface(new LuSettingAdapter.LuSettingAdapterCallback() {
            @Override
            public Object createHolder(int positionInAdapter, View itemView) {
                return new LuCenterTextItemViewHolde(itemView);
            }

            @Override
            public void updateHolder(int positionInAdapter, Object holder) {
                LuCenterTextItemViewHolde vh = (LuCenterTextItemViewHolde) holder;
                // Reads validDateList by position, which lines up with itemList because both were
                // built from the same list.
                vh.titleTextView.setText(validDateList.get(positionInAdapter));
                vh.showBottomLint(false);
            }
        });
        listAdapter.setDataList(itemList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a date re-reads the local table filtered to that day and closes the
                // bubble.
                mStrDate = validDateList.get(position);
                setTitle(mStrDate);
                loadLocalFiles();
                bubbleDialog.dismiss();
            }
        });
        // The bubble opens below the title bar's right icon, the same icon that triggers
        // dateBtnAction.
        bubbleDialog = new BubbleDialog(m_context).setBubbleContentView(contentView)
                    .setClickedView(anchorView).setPosition(BubbleDialog.Position.BOTTOM)
                    .setTransParentBackground().calBar(true);
    }

    private void onItemClickedAction(int position) {
        String title = "";
        final Object m = mDataSource.get(position);
        final List<String> actionlist = new ArrayList<>();
        final String delete_local_tip = getString(R.string.cloud_delete_file);
        final String download_tip = getString(R.string.cloud_download_file);
        final String pause_download_tip = getString(R.string.cloud_pause_download_file);
        final String play_tip = getString(R.string.cloud_play_file);

        if (isLocalMode) {
            LuLocalFileModel itemModel = (LuLocalFileModel) m;
            title = itemModel.fileName;
            actionlist.add(play_tip);
            actionlist.add(delete_local_tip);
        } else {
            final LuDevFileManager.LuDevFileModel itemModel = (LuDevFileManager.LuDevFileModel) m;
            title = itemModel.displayName;
            // States 2 and 3 are the ones where the download can be paused; state 4 skips the
            // dialog and plays the saved copy; any other state offers play and download.
            if (itemModel.downloadState == 3 || itemModel.downloadState == 2) {
                actionlist.add(play_tip);
                actionlist.add(pause_download_tip);
            } else if (itemModel.downloadState == 4) {
                // A downloaded file plays from its copy on the phone; the list gives no address.
                doPlaySigleCloudFile(LuLocalFileSQLiteOpenHelper.getInstance(m_context).queryFileByFileID(itemModel.fileID));
                return;
            } else {
                actionlist.add(play_tip);
                actionlist.add(download_tip);
            }
        }

        LuChoiseItemDialog.Builder builder = new LuChoiseItemDialog.Builder(m_context, title);
        final LuChoiseItemDialog dialog = builder.create();
        builder.setDataList(actionlist);
        dialog.setInterface(new LuChoiseItemDialog.LuChoiseItemDialogCallback() {
            @Override
            public void didSelectItem(int listItemPosition, int selItemPosition) {
                String title = actionlist.get(selItemPosition);
                // The chosen action is found by comparing its label with the four strings above,
                // so those labels must differ from one another.
                if (title.equals(play_tip)) {
                    // isLocalMode is tested first so a local model is never cast to
                    // LuDevFileModel; a cloud model that already has a URL plays at once.
                    if (isLocalMode || ((LuDevFileManager.LuDevFileModel) m).devAbsolutPath != null) {
                        doPlaySigleCloudFile(m);
                    } else {
                        final LuDevFileManager.LuDevFileModel devModel = (LuDevFileManager.LuDevFileModel) m;
                        new AsyncTask<Void, Void, JSONObject>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                UiUtil.showWaitDialog(m_context, getString(R.string.wait));
                            }

                            @Override
                            protected JSONObject doInBackground(Void... voids) {
                                // Asks the cloud service for a signed URL for this file by device
                                // id and file index.
                                return LuCloudHttpUtil.getSignedPathForFile(devModel.devid, devModel.index);
                            }

                            @Override
                            protected void onPostExecute(JSONObject jsonObject) {
                                super.onPostExecute(jsonObject);
                                if (jsonObject != null && jsonObject.has("file_url")) {
                                    UiUtil.dismissWaitDialog();
                                    try {
                                        // The URL and size are stored on the model, so a later
                                        // play or download of the same row skips this request.
                                        devModel.devAbsolutPath = jsonObject.getString("file_url");
                                        devModel.filesize = jsonObject.getLong("file_size");
                                        doPlaySigleCloudFile(m);
                                        return;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Reached on a null response, a response without "file_url", or a
                                // JSON error while reading it; all three show the network error.
                                UiUtil.dismissWaitDialog();
                                showMsg(m_context, getString(R.string.global_net_error));
                            }
                        }.execute();

                    }
                } else if (title.equals(download_tip)) {
                    // Download, pause and delete labels appear only in the modes that hold the
                    // matching model type, so these casts match.
                    doDownloadFile((LuDevFileManager.LuDevFileModel) m);
                } else if (title.equals(pause_download_tip)) {
                    LuDownloadManager.getInstance(m_context).cancel((LuDevFileManager.LuDevFileModel) m);
                } else if (title.equals(delete_local_tip)) {
                    willDeleteLocalFile((LuLocalFileModel) m);
                }
            }
        });
        dialog.show();
    }

    private void doPlaySigleCloudFile(Object m) {
        // The model goes to the player through static fields rather than the Bundle; only the
        // field for this model's type is set, and the other keeps its earlier value.
        Bundle data = new Bundle();
        data.putString("devid", mCamModel.devId);
        if (m instanceof LuLocalFileModel) {
            data.putInt("filetype", LuDeviceFilePlayActivity.LuPlaybackFileType_cloud_offline);
            LuDeviceFilePlayActivity.localModel = (LuLocalFileModel) m;
        } else {
            data.putInt("filetype", LuDeviceFilePlayActivity.LuPlaybackFileType_cloud_online);
            LuDeviceFilePlayActivity.fileModel = (LuDevFileManager.LuDevFileModel) m;
        }
        UiUtil.gotoActivity(m_context, LuDeviceFilePlayActivity.class, data);
    }

    /**
     * After confirmation the row is removed from the database and from mDataSource, then the list
     * is rebuilt.
     */
    private void willDeleteLocalFile(final LuLocalFileModel model) {
        UiUtil.showConfirmDialog(m_context, model.fileName, getString(R.string.photos_delete_one_tip),
                new UiUtil.LuConfirmDialogInterface() {
                    @Override
                    public void didClickedOK() {
                        List<LuLocalFileModel> dataList = new ArrayList<>();
                        dataList.add(model);
                        LuLocalFileSQLiteOpenHelper.getInstance(m_context).deleteFiles(dataList);
                        mDataSource.remove(model);
                        reloadData();
                    }
                });
    }

    private void dateBtnAction() {
        // Local mode offers only dates that have saved files; cloud mode offers any date through
        // the system date picker.
        if (isLocalMode) {
            initBubbleDialog();
            bubbleDialog.show();
        } else {
            int iYear = Integer.valueOf(mStrDate.substring(0, 4));
            // Character positions 5 to 6 hold the month; one is subtracted because
            // DatePickerDialog counts months from 0.
            int iMonth = Integer.valueOf(mStrDate.substring(5, 7)) - 1;
            int iDay = Integer.valueOf(mStrDate.substring(8, 10));

            DatePickerDialog dpd = new DatePickerDialog(m_context,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker arg0, int year, int month, int day) {
                            // The month is turned back to 1-based and padded, so month index 0 and
                            // day 7 give "01" and "07" in the new string.
                            mStrDate = String.format("%04d-%02d-%02d", year, month + 1, day);
                            setTitle(mStrDate);
                            refreshAction();
                        }
                    }, iYear, iMonth, iDay);
            dpd.show();
        }
    }

    /**
     * @Title: refreshAction
     * @Description: 下拉刷新
     */
    public void refreshAction() {
        // The header is closed at once; the wait dialog shown by loadCloudFilesForPage marks the
        // loading instead.
        mRefreshLayout.finishRefresh();
        mCurPage = 1;
        loadCloudFilesForPage(1);
    }

    /**
     * @Title: pullupAction
     * @Description: 上拉加载更多
     */
    public boolean pullupAction() {
        mRefreshLayout.finishLoadMore();
        // The page is advanced before the request; loadCloudFilesForPage steps it back if that
        // page fails.
        mCurPage++;
        loadCloudFilesForPage(mCurPage);
        return true;
    }

    private void loadCloudFilesForPage(final int iPageIndex) {
        new AsyncTask<Void, Void, JSONObject>() {
            // The page's files are read into this list off the UI thread. mDataSource, which the
            // list view reads, changes only on the UI thread, in onPostExecute.
            private List<Object> mPageFiles = new ArrayList<>();
            private int mTotalCount = 0;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                UiUtil.showWaitDialog(m_context, getString(R.string.wait));
            }

            @Override
            protected JSONObject doInBackground(Void... voids) {
                // Requests one page of at most g_page_limit files for the selected date.
                JSONObject cloudfile = LuCloudHttpUtil.getCloudFilesForDevid(
                        mCamModel.devId, mStrDate, iPageIndex, g_page_limit);
                if (cloudfile != null) {
                    try {
                        JSONArray jsonArray = cloudfile.getJSONArray("data_list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            LuDevFileManager.LuDevFileModel model = new LuDevFileManager.LuDevFileModel();
                            model.initWithCloudJson(m_context, jsonObject, mCamModel.devId);
                            mPageFiles.add(model);
                        }
                        // If any JSON read fails, the models parsed before the error are still
                        // kept and the total stays 0, so load-more is switched off.
                        mTotalCount = cloudfile.getInt("file_total_count");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return cloudfile;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                // A null result means the request failed; the list keeps its current content.
                if (jsonObject == null) {
                    // The failed page is asked for again by the next pull-up.
                    if (iPageIndex > 1)
                        mCurPage--;
                    showMsg(m_context, getString(R.string.global_net_error));
                    UiUtil.dismissWaitDialog();
                    return;
                }

                // Page 1 replaces the list; later pages are appended.
                if (iPageIndex == 1)
                    mDataSource.clear();
                mDataSource.addAll(mPageFiles);
                // For example, with 250 files in total and 100 per page, load-more stays on after
                // pages 1 and 2 (100 and 200 rows) and turns off after page 3 reaches 250.
                mHasMoreData = (mDataSource.size() < mTotalCount);
                reloadData();
                mRefreshLayout.setEnableLoadMore(mHasMoreData);
                // After a refresh the list scrolls back to its top.
                if (iPageIndex == 1 && mDataSource.size() > 0)
                    mListView.setSelection(0);
                UiUtil.dismissWaitDialog();
            }
        }.execute();
    }

    private void doDownloadFile(final LuDevFileManager.LuDevFileModel model) {
        // The progress counter is reset before any download starts, whether or not a URL has to be
        // fetched first.
        model.downloadedSize = 0;
        if (model.devAbsolutPath == null) {
            new AsyncTask<Void, Void, JSONObject>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    UiUtil.showWaitDialog(m_context, getString(R.string.wait));
                }

                @Override
                protected JSONObject doInBackground(Void... voids) {
                    // The same signed-URL request as playback, using this screen's device id and
                    // the file index.
                    return LuCloudHttpUtil.getSignedPathForFile(mCamModel.devId, model.index);
                }

                @Override
                protected void onPostExecute(JSONObject jsonObject) {
                    super.onPostExecute(jsonObject);
                    if (jsonObject != null && jsonObject.has("file_url")) {
                        try {
                            // The stored URL and size let a later play or download reuse them
                            // without another request.
                            model.devAbsolutPath = jsonObject.getString("file_url");
                            model.filesize = jsonObject.getLong("file_size");
                            LuDownloadManager.getInstance(m_context).download(model);
                            UiUtil.dismissWaitDialog();
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    UiUtil.dismissWaitDialog();
                    showMsg(m_context, getString(R.string.versionchecklib_download_fail));
                }
            }.execute();
        } else {
            LuDownloadManager.getInstance(m_context).download(model);
        }
    }

    @Override
    public Object createHolder(int positionInAdapter, View itemView) {
        LuCloudFileListItemViewHolde holder = new LuCloudFileListItemViewHolde(m_context, itemView);
        holder.downloadImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row position comes from the tag that updateHolder sets on each bind, so it
                // stays correct when the row view is reused for another file.
                int position = (Integer)v.getTag();
                LuDevFileManager.LuDevFileModel model = (LuDevFileManager.LuDevFileModel)(mDataSource.get(position));
                // States 2 and 3 cancel the running download; states 0 and 1 start one; any other
                // state ignores the tap.
                if (model.downloadState == 3 || model.downloadState == 2) {
                    LuDownloadManager.getInstance(m_context).cancel(model);
                } else if (model.downloadState == 0 || model.downloadState == 1) {
                    doDownloadFile(model);
                }
            }
        });
        return holder;
    }

    @Override
    public void updateHolder(int positionInAdapter, Object holderObj) {
        if (holderObj == null) return;

        if (isLocalMode) {
            LuLocalFileModel model = (LuLocalFileModel) mDataSource.get(positionInAdapter);
            LuCloudFileListItemViewHolde holder = ((LuCloudFileListItemViewHolde) holderObj);
            holder.downloadImageView.setTag(positionInAdapter);
            holder.setLocalModel(m_context, model);
        } else {
            LuDevFileManager.LuDevFileModel model = (LuDevFileManager.LuDevFileModel) mDataSource.get(positionInAdapter);
            // The position is written onto the model on each bind, keeping it in step with the row
            // the model now shows.
            model.positionInAdapter = positionInAdapter;
            LuCloudFileListItemViewHolde holder = ((LuCloudFileListItemViewHolde) holderObj);
            holder.downloadImageView.setTag(positionInAdapter);
            holder.updateModel(m_context, model, false);
        }
    }

    /**
     * Message code that marks download-state messages for mUIHandler.
     */
    private static final int g_message_what_downloadstate = 10010;
    /**
     * Files requested per cloud page; also the step in which mDataSource grows on each pull-up.
     */
    private static final int g_page_limit = 100;
    /**
     * Created while the activity object is built, so it runs its callback on the main thread,
     * where row views may be changed.
     */
    final Handler mUIHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == g_message_what_downloadstate) {
                Bundle bundle = message.getData();
                if (bundle != null) {
                    int downState = bundle.getInt("state");
                    float downloadRatio = bundle.getFloat("progress");
                    int modelPos = bundle.getInt("position");
                    String fileid = bundle.getString("fileid");

                    // Progress for a row that is off screen is dropped; that row is drawn again by
                    // updateHolder when it scrolls back in.
                    if (modelPos < mListView.getFirstVisiblePosition() || modelPos > mListView.getLastVisiblePosition())
                        return false;
                    // ListView children are indexed from the first visible row, so with the first
                    // visible row at 5, position 7 is child 2.
                    int visiblePos = modelPos - mListView.getFirstVisiblePosition();
                    View itemView = mListView.getChildAt(visiblePos);
                    if (itemView != null) {
                        Object tag = itemView.getTag();
                        // Only acts when the row view's tag holds a file-list holder.
                        if (tag instanceof LuCloudFileListItemViewHolde) {
                            LuCloudFileListItemViewHolde itemViewHolder = (LuCloudFileListItemViewHolde) tag;
                            itemViewHolder.updateDownloadState(m_context, downState, downloadRatio, fileid);
                        }
                    }
                }
            }
            return false;
        }
    });
    @Override
    public void updateDownloadState(int downState, float downloadRatio, String fileid, int itemPosition) {
        Message msg = new Message();
        msg.what = g_message_what_downloadstate;
        Bundle bundle = new Bundle();
        bundle.putInt("state", downState);
        bundle.putFloat("progress", downloadRatio);
        bundle.putInt("position", itemPosition);
        bundle.putString("fileid", fileid);
        msg.setData(bundle);
        mUIHandler.sendMessage(msg);
    }
}
