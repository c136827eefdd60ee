/*
 * Shows a gallery of locally stored photos and videos, filtered by a selected camera device or
 * covering every device. getFileList reads the file list from the local SQLite helper and hands
 * the same list to the large-image pager and the horizontal thumbnail strip, so the two stay
 * index-aligned. currIndex is the shared cursor: the pager, the thumbnails, the long-press menu
 * (delete, share, save to album) and deletion all read or move it. The chosen device is stored in
 * shared preferences and resolved again each time the view is created.
 */
package com.view.ppcs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.view.ppcs.AppApplication;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuLocalFileModel;
import com.view.ppcs.DataCenter.LuLocalFileSQLiteOpenHelper;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.fragment.base.BaseFragment;
import com.view.ppcs.util.FileUtil;
import com.view.ppcs.util.SharedPreferencesManager;
import com.view.ppcs.util.UiUtil;
import com.view.ppcs.widget.DeviceSelAdapter;
import com.view.ppcs.widget.PhotoListAdapter;
import com.view.ppcs.widget.gallery.ImageAdapter;
import com.view.ppcs.widget.gallery.PhotoViewPager;
import com.xujiaji.happybubble.BubbleDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PhotoFragment extends BaseFragment implements View.OnClickListener,PhotoListAdapter.OnRecyclerViewListener{

    /**
     * Set from getContext() in each onCreateView and used for database, sharing and video-playback
     * calls.
     */
    public Context m_context = null;

    private View rootView;
    private RecyclerView recyView;
    private PhotoViewPager mViewPager;
    private ImageAdapter viewPagerAdapter;
    private PhotoListAdapter adapter;
    private TextView fileNameTv;
    private TextView noFileTv;

    private AlertDialog.Builder builder;
    private AlertDialog alertDialog;
    private String TAG="guo..PhotoFragment";

    private BubbleDialog bubbleDialog;

    /**
     * Null means no device filter, so getFileList queries files of all devices.
     */
    private LuCameraModel mDevice;//当前需要显示图片的设备

    //用于存放所有的文件，以便点击缩略图查看大图。
    private List<LuLocalFileModel> fileNameList ;

    /**
     * Index into fileNameList of the file the pager shows; kept across list reloads and clamped by
     * getFileList.
     */
    private int currIndex = 0;//用于记住大图的索引值


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        m_context = getContext();

        // The inflated view is kept across view recreation. A view may have only one parent, so a
        // reused rootView is first detached from its old container.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (null != parent) {
                parent.removeView(rootView);
            }
        } else {

            rootView = inflater.inflate(R.layout.fragment_file, null);
            // initView must run before initData, because initData attaches the adapter to
            // mViewPager, which initView looks up.
            initView();
            initData();
            initDialog();

        }

        // The device is resolved only when a device id was stored. A stored id missing from
        // DeviceFragment.mDevList falls back to the first listed device. If that list is empty,
        // the stored id is cleared so the album shows all devices.
        mDevice = null;
        String devid = SharedPreferencesManager.getLastAlbumOperateDevid(AppApplication.appContext);
        if(devid!=null){
            for(LuCameraModel model:DeviceFragment.mDevList){
                if(model.devId.equals(devid)){
                    mDevice = model;
                    break;
                }
            }
            if(mDevice==null && DeviceFragment.mDevList.size()>0){
                mDevice = DeviceFragment.mDevList.get(0);
            }
            if(mDevice==null){
                SharedPreferencesManager.setLastAlbumOperateDevid(AppApplication.appContext,null);
            }
        }

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG,"hello.....start");
        // Sharing and video playback set this flag to true before leaving the app; returning here
        // sets it back to false.
        AppApplication.isBackgroundRun = false;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getFileList();
            }
        });

        // Restores the pager to the remembered file without animation after the list reload.
        mViewPager.setCurrentItem(currIndex,false);
    }

    private  void initData(){

        // The long-click listener opens the menu dialog, which initDialog builds later; by the
        // time a user long-presses, that dialog already exists.
        viewPagerAdapter = new ImageAdapter(getActivity(), new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                alertDialog.show();
                return false;
            }
        },new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The adapter is expected to tag each page view with its Integer position. Only
                // videos react to a click, by opening the system player.
                int pos =  (int)v.getTag();
                currIndex = pos;
                LuLocalFileModel model = fileNameList.get(pos);
                if(model.isVideo){
                    AppApplication.isBackgroundRun = true;
                    FileUtil.playVideoBySystem(model.filePath,m_context);
                }
            }
        });
        mViewPager.setAdapter(viewPagerAdapter);
        // Swiping keeps currIndex and the shown file name in step with the visible page.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                PhotoFragment.this.currIndex=position;
                showFileName(fileNameList.get(currIndex));
            }
        });
    }

    /**
     * 初始化界面
     */
    private void initView() {
        mViewPager = rootView.findViewById(R.id.view_pager_photo);
        fileNameTv = rootView.findViewById(R.id.filename_tv);
        noFileTv = rootView.findViewById(R.id.no_file_tv);


        mViewPager.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });



        Log.d(TAG,"...33.");

        LinearLayoutManager   mLayoutManager =  new LinearLayoutManager(getActivity());
        //设置为横向排列
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        adapter = new PhotoListAdapter(getActivity());
        adapter.setOnRecyclerViewListener(this);

        recyView = rootView.findViewById(R.id.rey_view);
        recyView.setLayoutManager(mLayoutManager);
        recyView.setAdapter(adapter);



        setTitle(getString(R.string.tabbar_photos),rootView);
        hiddenLeftIcon(rootView);

        // The filter icon rebuilds the device dialog on every tap, so the dialog picks up the
        // current contents of DeviceFragment.mDevList.
        showRightIcon(rootView, R.mipmap.image_nav_filter, new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                PhotoFragment.this.initBubbleDialog();
                bubbleDialog.show();

            }

        },getResources().getColor(R.color.title_blue));


    }

    private void initBubbleDialog() {
        //设备选项对话框
        ImageView clickV = rootView.findViewById(R.id.right_image);
        View         contentView  = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_device_sel, null);

        ListView deviceListView = contentView.findViewById(R.id.device_sel_lv);
        DeviceSelAdapter adapter = new DeviceSelAdapter(getActivity());
        deviceListView.setAdapter(adapter);


        // Index 0 of the dialog list is this extra model, ahead of the real devices. onItemClick
        // treats position 0 as "no device" and never reads this model.
        LuCameraModel model = new LuCameraModel(m_context,"B000000AAAAA"); //无设备
        final List<LuCameraModel> list = new ArrayList<LuCameraModel>();
        list.add(model);
        list.addAll(DeviceFragment.mDevList);

        adapter.setData(list ,true);

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Choosing position 0 clears both the field and the stored id. Any other position
                // stores that device's id. Either way the index resets to the first file before
                // reloading.
                if(position ==0){
                    PhotoFragment.this.mDevice = null;
                    SharedPreferencesManager.setLastAlbumOperateDevid(AppApplication.appContext,null);
                }else{
                    PhotoFragment.this.mDevice = list.get(position);
                    SharedPreferencesManager.setLastAlbumOperateDevid(AppApplication.appContext,mDevice.devId);
                }

                //重新获取文件目录
                PhotoFragment.this.currIndex = 0;
                PhotoFragment.this.getFileList();
                PhotoFragment.this.bubbleDialog.dismiss();
            }
        });

        bubbleDialog = new BubbleDialog(getActivity())
                .setBubbleContentView(contentView)
                .setClickedView(clickV)
                .setPosition(BubbleDialog.Position.BOTTOM)
                .setTransParentBackground() //透明背景
                .calBar(true);
    }

    /**
     * 初始化菜单Dialog
     */
    private void initDialog() {
        builder = new AlertDialog.Builder(getActivity());
        View view = View.inflate(getActivity(), R.layout.dialog_photo_menu, null);
        TextView cancelBtn = view.findViewById(R.id.cancel_btn);
        TextView deleteBtn = view.findViewById(R.id.delete_btn);
        TextView shareBtn = view.findViewById(R.id.share_btn);
        TextView albumBtn = view.findViewById(R.id.album_btn);



        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu acts on fileNameList.get(currIndex), so it relies on currIndex having
                // been clamped by the last getFileList.
                PhotoFragment.this.deleteImage(fileNameList.get(currIndex));
                alertDialog.dismiss();
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               PhotoFragment.this.shareImage(fileNameList.get(currIndex));
                alertDialog.dismiss();
            }
        });


        albumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Copies the current file into the camera folder; any exception is reported to
                    // the user with its text, and the dialog closes in both cases.
                    FileUtil.saveFileToDCIMCamera(getContext(), new File(fileNameList.get(currIndex).filePath));
                    UiUtil.showMsg(getContext(), getString(R.string.photos_save_to_album_ok));
                } catch (Exception e) {
                    UiUtil.showMsg(getContext(), getString(R.string.photos_save_to_album_failed) + e.toString());
                }


                alertDialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        builder.setView(view);
        alertDialog = builder.create();

    }

    /**
     * 删除当前显示的图片
     *
     * @param model - 当前显示的文件
     */
    private void deleteImage(LuLocalFileModel model) {
        // Picks the index to show after deletion. For example, with 3 files: deleting index 2 (the
        // last) moves to 1, deleting index 1 (middle) moves to 0, and deleting index 0 stays at 0.
        // A single remaining file also stays at 0 and its name is cleared.
        if(currIndex==0 && fileNameList.size()==1){//只剩一张
            Log.d(TAG,"只剩一张："+currIndex);
            currIndex=0;
            fileNameTv.setText("");
        }else if((currIndex+1)== fileNameList.size()){//删除最后一张
            Log.d(TAG,"最后一张:"+currIndex);
            currIndex--;
        }else if((currIndex+1)< fileNameList.size() && currIndex>0){//删除中间的
            Log.d(TAG,"中间:"+currIndex);
            currIndex--;
        }else if(currIndex==0){//删除第1张
            Log.d(TAG,"第一张:"+currIndex);
        }

        List<LuLocalFileModel> list = new ArrayList<LuLocalFileModel>();
        list.add(model);

        // The row is deleted through the helper, then the list is queried again, so the adapters
        // never hold the removed entry.
        LuLocalFileSQLiteOpenHelper.getInstance(m_context).deleteFiles(list);
        getFileList();
    }

    /**
     * 从数据库获取对应设备的文件列表
     */
    private void getFileList() {
        LuLocalFileSQLiteOpenHelper dbHelper =  LuLocalFileSQLiteOpenHelper.getInstance(m_context);
        String devid = null;
        if(mDevice!=null){
            devid = mDevice.devId;
        }
        fileNameList =  dbHelper.queryAll(devid);//devid 可能为空，表示显示所有设备的

        // showFileName needs currIndex to be below the new size. The list may have shrunk since
        // the index was kept (files removed, another device chosen), so it stops at the last file.
        if(fileNameList.size() >  0){
            // For example, if currIndex is 4 and the new list has 3 files, it becomes 2.
            if(currIndex >= fileNameList.size()){
                currIndex = fileNameList.size() - 1;
            }
            noFileTv.setVisibility(View.GONE);
            PhotoFragment.this.showBigImage();
            showFileName(fileNameList.get(currIndex));
       }else {
            // With no files, the name line stays empty when no device is chosen, and reads "no
            // file" when a device is chosen.
            if(mDevice==null){
                fileNameTv.setText("");
            }else{
                noFileTv.setVisibility(View.GONE);
                fileNameTv.setText(getString(R.string.global_nofile));
            }
        }

        // Both adapters get the new list even when it is empty, which clears the stale pages and
        // thumbnails.
        viewPagerAdapter.setData(fileNameList);

        adapter.setData(fileNameList);
    }


    /**
     * 分享当前显示的图
     */
    private void shareImage(LuLocalFileModel model) {
        AppApplication.isBackgroundRun = true;
        ArrayList<String> list = new ArrayList<String>();
        list.add(model.filePath);
        if(model.isVideo){
            FileUtil.shareVideos(m_context,list,getString(R.string.global_share));
        }else{
            FileUtil.shareImages(m_context,list,getString(R.string.global_share));
        }
    }

    /**
     * 自定义比较器
     */
    class FileComparator implements Comparator<File> {
        /**
         * Orders files newest first. It never returns 0, so two files with equal times compare as
         * -1 in either order.
         */
        public int compare(File o1, File o2) {
            if (o1.lastModified() < o2.lastModified()) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * 显示大图
     */
    private void showBigImage() {
        mViewPager.setCurrentItem(currIndex,false);

    }

    /**
     * The parameter hides the field, so this overload moves the pager without setting currIndex;
     * onPageSelected updates the field when the page changes.
     */
    private void showBigImage(int currIndex) {
        mViewPager.setCurrentItem(currIndex,false);

    }

    private void showFileName(LuLocalFileModel model){
        String displayName = model.fileName;

        // Any name that contains a dash loses its first 13 characters before display.
        if(displayName.contains("-")){
            displayName = displayName.substring(13);
        }
        //显示为 设备名+文件名
        String alias;
        // The alias comes from the data center's camera list. If that device is no longer listed,
        // the raw device id is shown instead. Files without a device id show only the trimmed
        // name.
        if(model.devid!=null){
            LuCameraModel camModel = LuPPCSDataCenter.getInstance().camModelForDevID(model.devid);
            if(camModel!=null){
                alias = camModel.camAlias;
                displayName = alias+"-"+displayName;
            }else{
                //列表中的对象已经不存在了
                displayName = model.devid+"-"+displayName;
            }
        }

        fileNameTv.setText(displayName);

    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onItemClick(int index) {
        Log.d(TAG,"onItemClick:"+index);
        PhotoFragment.this.showBigImage(index);
        // The name is set directly here, since tapping the thumbnail of the page already shown
        // does not change the page and so fires no page-selected callback.
        showFileName(fileNameList.get(index));
    }

    @Override
    public boolean onItemLongClick(int index) {
        Log.d(TAG,"onItemLongClick:"+index);
        // Returning false leaves the long press unconsumed; nothing else happens here.
        return false;
    }
}
