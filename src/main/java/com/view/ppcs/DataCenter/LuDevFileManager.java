/*
 * Keeps one camera's list of recorded files and runs their downloads one at a time, with a waiting
 * queue behind the current one. updateFileListInfo parses a page of the device's file list into
 * LuDevFileModel entries and records the page counts. startDownload either starts a transfer
 * through LuPPCSDataCenter or queues the model. handleDownloadData then takes the packets, appends
 * them to the model's temp file and, at the end, renames it to the target path, records it in
 * LuLocalFileSQLiteOpenHelper and starts the next queued model. downloadModel,
 * willDownloadFileArrM, the output stream and m_curUserid make up the shared download state,
 * guarded by globalLock, and each change is reported through LuDevFileManagerCallback.
 */
package com.view.ppcs.DataCenter;

import android.content.Context;
import android.util.Log;

import com.view.ppcs.util.DateUtil;
import com.view.ppcs.util.FileUtil;
import com.view.ppcs.util.LuUtils;
import com.view.ppcs.util.MD5Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuDevFileManager {

    private static final String TAG="LuDevFileManager";

    static final public int LuDownloadState_none=0; //初始状态
    static final public int LuDownloadState_failed=1; //下载失败
    static final public int LuDownloadState_downloading=2; //正在下载
    static final public int LuDownloadState_wait=3;        //等待下载
    static final public int LuDownloadState_succeed=4;        //下载成功

    static final public int LuDevFileType_video=1;
    static final public int LuDevFileType_picture=0;
    /**
     * Page size of the device's file list, and also the count a page must reach before another
     * page is assumed to exist.
     */
    public static final int g_devfile_max_number_page = 30;

    public List<LuDevFileModel> videoFileList = null;           //设备记录列表
    public List<LuDevFileModel> pictureFileList = null;         //设备截图列表

    public LuDevFileModel downloadModel;                        //当前正在下载中的模型
    public String downloadingFileID=null;

    public LuCameraModel camModel=null;                         //关联的camera模型


    private Context m_context;

    /**
     * Keyed by LuDevFileType_video or LuDevFileType_picture; updateFileListInfo writes only the
     * video key.
     */
    private Map<Integer,Integer> totalPageDict=null;                   //设备记录列表总页数
    private Map<Integer,Integer> curPageDict=null;                     //设备记录列表当前页数

    /**
     * The front entry is started next; urgent requests are inserted at index 0, others are
     * appended.
     */
    private List<LuDevFileModel> willDownloadFileArrM=null;     //等待下载的列表
    private Object globalLock=new Object();                     //全局锁

    /**
     * Tag sent with each transfer start; handleDownloadData drops packets whose userid differs. It
     * is reset to 0 when a transfer ends or is cancelled, and new tags are drawn from 1 to 100, so
     * 0 never matches a live transfer.
     */
    private int m_curUserid=-1;                                 //当前下载任务的userid

    private LuDevFileManagerCallback mInterface = null;

    /**
     * Opened in append mode, so a resumed transfer continues after the bytes already in the temp
     * file; null when no transfer is open or opening failed.
     */
    private FileOutputStream mOutputStream = null;             //下载流
    private File mTempRecordFile = null;                       //临时下载文件

    /*
    * 文件管理模块
    * */
    public LuDevFileManager(Context context, LuCameraModel model){
        m_context=context;
        camModel=model;

        videoFileList=new ArrayList<LuDevFileModel>();
        pictureFileList=new ArrayList<LuDevFileModel>();
        totalPageDict=new HashMap<Integer,Integer>();
        curPageDict=new HashMap<Integer,Integer>();

        willDownloadFileArrM=new ArrayList<LuDevFileModel>();
    }

    //设置回调接口
    public void setInterface(LuDevFileManagerCallback callback){
        mInterface = callback;
    }

    //解析文件列表
    public boolean updateFileListInfo(JSONObject resultDict){

        boolean didHaveMore=false;
        int aPageCount=0;
        try {

            //设置总页数
            int totalCount=resultDict.getInt("allCount");
            aPageCount=resultDict.getInt("count");
            int curPage=resultDict.getInt("page");
            // Ceiling division: allCount 61 gives 61/30 = 2 plus 1 for the remainder, so 3 pages;
            // allCount 60 gives exactly 2.
            int totalPage=totalCount/g_devfile_max_number_page + (totalCount%g_devfile_max_number_page == 0 ? 0:1);

            //获取数组信息
            JSONArray resultArray=resultDict.getJSONArray("value");
            int result=resultDict.getInt("result");

            // Every page is stored in videoFileList; page 1 replaces the cached entries and later
            // pages append to them.
            List<LuDevFileModel> fileAM = videoFileList;
            if (curPage == 1){
                Log.d(TAG,"加载的是第一页的数据，先清除旧的缓存");
                fileAM.clear();
            }
            //解析数组
            if (result == 0) {
                for(int i=0;i<resultArray.length();i++){
                    JSONObject info = resultArray.getJSONObject(i);
                    fileAM.add(new LuDevFileModel(m_context, info, camModel.devId));
                }
            }
            totalPageDict.put(LuDevFileType_video,totalPage);
            curPageDict.put(LuDevFileType_video,curPage);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // More pages are assumed when this page came back full: count 30 returns true and 29
        // returns false. If parsing failed before count was read, the result is false.
        if(aPageCount>=g_devfile_max_number_page)
            didHaveMore=true;

        return didHaveMore;
    }

    /**
     * Returns 0 when no page has been recorded for the type.
     */
    public int curPageWithType(int type){
        int curpage=0;
        if(curPageDict!=null){
            if(curPageDict.containsKey(Integer.valueOf(type) )){
                curpage=curPageDict.get(Integer.valueOf(type));
            }
        }

        return curpage;
    }

    public int totalPageWithType(int type){
        int totalPage=0;
        if(totalPageDict.containsKey(Integer.valueOf(type) )){
            totalPage=totalPageDict.get(Integer.valueOf(type));
        }
        // Reports at least one page, so an empty list or an unrecorded type still gives 1.
        if(totalPage==0){
            totalPage=1;
        }
        return totalPage;
    }

    //是否在下载过程中
    public boolean isDownloading(){
        // True from the moment a transfer starts until it completes, fails or is cancelled; queued
        // files alone do not count.
        return downloadModel!=null;
    }

    //用文件模型删除
    public void deleteFileModel(LuDevFileModel fileModel){
        List<LuDevFileModel> fileArrM=null;
        if(fileModel.fileType==LuDevFileType_video){
            fileArrM=videoFileList;
        }else if(fileModel.fileType==LuDevFileType_picture){
            fileArrM=pictureFileList;
        }
        if(fileArrM.contains(fileModel)){
            fileArrM.remove(fileModel);
        }
    }
    public void deleteFiles(List<LuDevFileModel> fileArrM,int fileType){

        List<LuDevFileModel> typeFileArrM=null;
        if(fileType==LuDevFileType_video){
            typeFileArrM=videoFileList;
        }else if(fileType==LuDevFileType_picture){
            typeFileArrM=pictureFileList;
        }
        // removeAll matches with equals, which LuDevFileModel does not override, so only the very
        // same instances are removed.
        typeFileArrM.removeAll(fileArrM);
    }
    /**
     * Non-urgent request: if a transfer is running, the model goes to the end of the queue.
     */
    public int startDownload(Context context,LuDevFileModel aFileModel){
        return startDownload(context,aFileModel,false);
    }

    /**
    * 开始下载文件
    *  下载条件：  所选文件未曾下载过
     *            目前没有下载任务
     *            不存在该文件的任务堆积
    *
    *
    * */

    //开始下载模块
    public int startDownload(Context context,LuDevFileModel aFileModel,boolean didUrgentFile){

        // The checks run in this order, so the return code names the first rule hit: -1 already
        // recorded as downloaded, -2 already queued, -3 already the current transfer, -4 queued
        // now behind the current one, 0 transfer started.
        synchronized (globalLock){
            // a. 判断文件是否曾经下载过
            LuLocalFileModel fileModel=LuLocalFileSQLiteOpenHelper.getInstance(context).queryFileByFileID(aFileModel.fileID);
            if(fileModel!=null){
                Log.d(TAG,aFileModel.displayName+" did downloaded, donot download it again...");
                return -1;
            }

            //b. 判断是否在堆积列表中
            if(willDownloadFileArrM.contains(aFileModel)){
                Log.d(TAG,aFileModel.displayName+" did wait download, donot download it again...");
                return -2;
            }

            //c. 判断是否正在下载中
            if(downloadModel==aFileModel){
                Log.d(TAG,aFileModel.displayName+" is downloading, donot download it again...");
                return -3;
            }

            //d. 判断是否有其他下载任务
            if(downloadModel!=null){
                //如果是重要任务，加入到队列的开头
                if(didUrgentFile){
                    willDownloadFileArrM.add(0,aFileModel);
                }else{
                    willDownloadFileArrM.add(aFileModel);
                }

                // Queued files are marked wait and shown that way before any of their data
                // arrives.
                aFileModel.downloadState=LuDownloadState_wait;
                Log.d(TAG,String.format("%s is downloading, so %s will wait download, current wait count is %d",
                                                        downloadModel.displayName,aFileModel.displayName,willDownloadFileArrM.size()));
                //UI上显示 待下载
                if (this.mInterface != null){
                    mInterface.updateDownloadState(aFileModel.downloadState,aFileModel.downloadProgress(),aFileModel.fileID,aFileModel.positionInAdapter);
                }
                return -4;
            }

            //e. 开始下载任务
            downloadModel=aFileModel;
            // Math.random()*100 + 1 lies in [1, 101), so the cast yields 1 to 100. Drawing again
            // until the tag differs from the last one keeps late packets of the previous transfer
            // from matching.
            int userid= (int) (Math.random()*100 + 1);
            while (userid == m_curUserid){
                userid= (int) (Math.random()*100 + 1);
            }

            /* 路径 userid 下载目标文件路径  已下载文件的大小 */
            LuPPCSDataCenter.getInstance().startDownload(camModel.devId,userid,aFileModel.devAbsolutPath,aFileModel.downloadedSize);
            m_curUserid = userid;

            mTempRecordFile = new File(downloadModel.tempPath);
            try {
                if (!mTempRecordFile.exists())
                    FileUtil.createFile(downloadModel.tempPath);

                // If the file cannot be opened, the stream stays null. The transfer still counts
                // as started, and the first packet in handleDownloadData then ends it as failed.
                mOutputStream = new FileOutputStream(mTempRecordFile,true);

            }catch (FileNotFoundException e){
                e.printStackTrace();
            }

            //UI上显示 下载状态
            aFileModel.downloadState = LuDownloadState_wait;
            if (this.mInterface != null){
                mInterface.updateDownloadState(downloadModel.downloadState,downloadModel.downloadProgress(),downloadModel.fileID,downloadModel.positionInAdapter);
            }
            return 0;
        }

    }

    //未完成表中的下一个任务
    public void audoDownloadNextFile(){
        if(willDownloadFileArrM.size()>0){
            downloadModel=willDownloadFileArrM.get(0);
            willDownloadFileArrM.remove(0);

            int userid= (int) (Math.random()*100 + 1);
            while (userid == m_curUserid){
                userid= (int) (Math.random()*100 + 1);
            }
            LuPPCSDataCenter.getInstance().startDownload(camModel.devId,userid,downloadModel.devAbsolutPath,downloadModel.downloadedSize);
            m_curUserid = userid;

            // Unlike startDownload, the temp file is not created first. FileOutputStream creates
            // it if its folder exists; otherwise the stream stays null and the first packet fails
            // the transfer.
            mTempRecordFile = new File(downloadModel.tempPath);
            try {
                mOutputStream = new FileOutputStream(mTempRecordFile,true);
            }catch (FileNotFoundException e){
                e.printStackTrace();
            }

            //UI上显示 下载状态
            downloadModel.downloadState = LuDownloadState_wait;
            if (this.mInterface != null){
                mInterface.updateDownloadState(downloadModel.downloadState,downloadModel.downloadProgress(),downloadModel.fileID,downloadModel.positionInAdapter);
            }
        }
    }

    /**
     * Cancels the current transfer or removes a queued one; a model that is neither is ignored and
     * no callback fires.
     */
    public void cancelDownload(LuDevFileModel fileModel){
        synchronized (globalLock){
            if(downloadModel==fileModel){
                LuPPCSDataCenter.getInstance().stopDownload(camModel.devId);

                fileModel.downloadState=LuDownloadState_none;

                if(mTempRecordFile!=null){
                    try {
                        if(mOutputStream!=null)
                            mOutputStream.close();
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                    mOutputStream = null;
                    mTempRecordFile = null;
                }

                // Zeroing the tag makes packets still arriving for the stopped transfer fail the
                // userid check; the temp file and downloadedSize are kept, so a later start
                // resumes.
                m_curUserid = 0;
                downloadModel=null;
                // The next queued file starts here, before the callback below reports the
                // cancelled one as none.
                audoDownloadNextFile();
            }else if(willDownloadFileArrM.contains(fileModel)){
                willDownloadFileArrM.remove(fileModel);
                fileModel.downloadState=LuDownloadState_none;
            }else{
                return;
            }

            //UI显示 下载状态
            if (this.mInterface != null){
                mInterface.updateDownloadState(LuDownloadState_none,0,fileModel.fileID,fileModel.positionInAdapter);
            }
        }
    }

    /**
     * Stops the current transfer and empties the queue without starting anything new; each
     * affected model is set to none and reported.
     */
    public void cancelAllDownload(){

        synchronized (globalLock){
            if(downloadModel!=null){

                LuPPCSDataCenter.getInstance().stopDownload(camModel.devId);

                downloadModel.downloadState=LuDownloadState_none;
                if(mTempRecordFile!=null){
                    if(mOutputStream!=null){
                        try {
                            mOutputStream.close();
                        }catch (IOException e){
                            e.printStackTrace();
                        }
                        mOutputStream = null;
                    }
                    mTempRecordFile = null;
                }

                if (this.mInterface != null){
                    mInterface.updateDownloadState(LuDownloadState_none,0,downloadModel.fileID,downloadModel.positionInAdapter);
                }
                m_curUserid = 0;
                downloadModel=null;
            }
            for(LuDevFileModel fileM:willDownloadFileArrM){
                fileM.downloadState=LuDownloadState_none;
                //UI显示 下载状态
                if (this.mInterface != null){
                    mInterface.updateDownloadState(LuDownloadState_none,0,fileM.fileID,fileM.positionInAdapter);
                }
            }
            willDownloadFileArrM.clear();

        }
    }

    //下载文件处理
    //如果文件已经全部下载出来了，那就需要在数据库中存放已下载的模型
    public void handleDownloadData(String devid,byte[] data,int length,int packetNum,int userid){
        Log.d(TAG,"handleDownloadData length " + length + " paknum " + packetNum + " userid " + userid);
        synchronized (globalLock){
            // Drops packets tagged for any transfer other than the current one, including those
            // that arrive after a cancel has set the tag to 0.
            if(userid!=m_curUserid){
                return;
            }

            // The size is counted before the write; a failed write, or a temp file that could not
            // be opened, ends the transfer as failed and drops the temp file, so a new start
            // begins at 0.
            downloadModel.downloadedSize+=length;

            // A missing stream counts as a failed write, even for a zero-length packet.
            boolean written = mOutputStream != null;
            if(length>0 && mOutputStream != null){
                try {
                    // The whole array is written, not just length bytes, so each call must pass an
                    // array sized exactly to its packet.
                    mOutputStream.write(data);
                    mOutputStream.flush();
                }catch (IOException e){
                    e.printStackTrace();
                    written = false;
                }
            }
            if(!written){
                LuDevFileModel failedModel = downloadModel;
                // cancelDownload reenters globalLock, reports none and starts the next queued
                // file; the failed state is set on the model only after that callback.
                cancelDownload(failedModel);
                FileUtil.deleteFile(failedModel.tempPath);
                failedModel.downloadedSize = 0;
                failedModel.downloadState = LuDownloadState_failed;
                return;
            }

            // Finishes on packetNum -1000 or when the counted bytes equal filesize; for example,
            // filesize 1000 with packets of 600 and 400 finishes on the second packet.
            if(packetNum==-1000||downloadModel.downloadedSize==downloadModel.filesize){ //如果下载完成了
                Log.i(TAG,"下戴完成");
                m_curUserid = 0;
                if(mOutputStream!=null){
                    try {
                        mOutputStream.close();
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                    mOutputStream = null;
                }
                // The database record added below is what later makes startDownload return -1 for
                // this fileID and makes new models start as succeed.
                mTempRecordFile.renameTo(new File(downloadModel.targetPath));
                mTempRecordFile = null;

                downloadModel.downloadState=LuDownloadState_succeed;
                //存进数据库
                LuLocalFileModel fileModel=new LuLocalFileModel(m_context,downloadModel.targetPath,camModel.devId, LuLocalFileModel.LuLocalFileType_video,downloadModel.fileID);
                LuLocalFileSQLiteOpenHelper.getInstance(m_context).insertModel(fileModel);

                //刷新显示
                if (this.mInterface != null){
                    mInterface.updateDownloadState(downloadModel.downloadState,1.0f,downloadModel.fileID, downloadModel.positionInAdapter);
                }
                //加载下一个文件
                downloadModel=null;
                audoDownloadNextFile();

            }else{
                // Any packet that does not finish the file moves the model to downloading and
                // reports the new fraction.
                downloadModel.downloadState=LuDownloadState_downloading;
                //刷新进度
                if (this.mInterface != null){
                    mInterface.updateDownloadState(downloadModel.downloadState,downloadModel.downloadProgress(),downloadModel.fileID, downloadModel.positionInAdapter);
                }
            }

        }
    }

    /**
     * 下载状态回调
     */
    public interface LuDevFileManagerCallback{
        /*
        * state    文件状态
        * progress 下载进度
        * fileID   文件唯一id
        * position 展示在列表的位置
        * */
        void updateDownloadState(int state,float progress,String fileID,int position);
    }

    //文件model
    public static class LuDevFileModel {

        //公共属性
        public String devAbsolutPath=null;      //设备中路径 远端路径
        public String targetPath=null;          //文件下载完成后的路径  本地路径
        public String tempPath=null;            //下载过程中的临时路径
        public String previewPath=null;         //抓拍预览的路径
        public String name=null;                //文件名字
        public String displayName=null;         //展示名字
        public String time=null;                //文件产生的时间
        public String date=null;

        public String devid;                    //从属于某一台设备

        /**
         * Set only by the cloud initializers.
         */
        public int index;                       //文件标识 通过该标识从远端下载文件
        public int fileType=LuDevFileType_video;
        public long filesize=0;                   //文件大小
        public String strFileSize="0 MB";                   //文件大小
        /**
         * Seconds, multiplied by 1000 before formatting.
         */
        public long timecode=0;                   //文件时间戳
        /**
         * Seconds since midnight of the end time; set only by initWithCloudRulerJson.
         */
        public int endSecond;                            //文件结束时间 单位秒
        /**
         * Starts at the temp file's length, grows with each packet and is passed as the offset on
         * the next start.
         */
        public long downloadedSize=0;             //从设备已下载大小
        public int downloadState=LuDownloadState_none;        //下载状态 与FileType联合标识妹一条子记录

        public boolean isSelected=false;                   //是不是被选中
        /**
         * Key for the local download database and for callbacks; its format depends on which
         * initializer built the model.
         */
        public String fileID=null;              //unicID 唯一标识
        public int positionInAdapter=-1;


        public LuDownloadInterface mInterface = null; //用于接收回调

        /**
         * Leaves every field at its default, for filling through one of the initWith methods.
         */
        public LuDevFileModel(){

        }
        //初始化设备记录模型
        public LuDevFileModel(Context context,JSONObject resuldict,String devid) throws JSONException {

            this.devid = devid;

            // size is read twice: once formatted for display and once as the raw byte count.
            strFileSize = LuUtils.stringFromBytes(resuldict.getLong("size"));//解析文件大小
            filesize = resuldict.getLong("size");
            name = resuldict.getString("name");
            devAbsolutPath = resuldict.getString("patch");        //这个path 用于接拉流
            displayName = name;

            timecode = resuldict.getLong("time");
            time = DateUtil.getDateToString(timecode * 1000L,"yyyy-MM-dd HH:mm:ss");

            fileType = LuDevFileType_video;
            // For example, size 2048 and name a.mp4 give 1_2048_a.mp4, so the same name with a
            // different size counts as a different file.
            fileID = String.format("%d_%d_%s",fileType,filesize,name);

            // Only the last path segment of name is kept, prefixed with devid, so files from
            // different devices get different local names.
            String lastPart=devid+"-"+new File(name).getName();

            targetPath = FileUtil.getVideoPath(context)+lastPart;
            tempPath = FileUtil.getTemplPath(context)+lastPart+".temp";  //记录下载文件大小的临时路径
            File file = new File(tempPath);
            // A leftover temp file from an earlier run sets the resume offset.
            if(file.exists()){
                downloadedSize = file.length();
                Log.d(TAG,displayName+" downloadedSize = "+downloadedSize);
            }
            // The thumbnail file is named by the MD5 of fileID, not by fileID itself.
            previewPath=FileUtil.getThumbnailPath(context)+ MD5Util.MD5(fileID);

            LuLocalFileModel model = LuLocalFileSQLiteOpenHelper.getInstance(context).queryFileByFileID(fileID);

            // A database record for this fileID marks the file as already downloaded.
            downloadState=model!=null ? LuDownloadState_succeed:LuDownloadState_none;

            Log.d(TAG,"downloadstate "+downloadState);
        }
        /* 初始化云平台视频文件信息 */
        public void initWithCloudJson(Context con, JSONObject cam_json, String devid) throws JSONException {

            this.devid = devid;

            index = cam_json.getInt("file_id");  //文件id

            // A fixed 2 MiB (2097152 bytes) is used as the size, and progress is measured against
            // it.
            filesize = 2*1024*1024;
            strFileSize = LuUtils.stringFromBytes(filesize);
            // A missing file_name or title leaves that field null instead of failing the whole
            // entry.
            try {
                name = cam_json.getString("file_name");  //文件名
            }catch (Exception e){

            }
            try {
                displayName = cam_json.getString("title");  //文件title
            }catch (Exception e){

            }
            timecode = cam_json.getLong("timestamp_begin");  //文件开始时间戳
            time = DateUtil.parseDateToStr(new Date(timecode*1000),"yyyy-MM-dd HH:mm:ss");

            fileType = LuDevFileType_video;
            // For example, timestamp 1000 and file_id 7 give 1_1000_7; the same string is used
            // directly as the local file name.
            fileID = String.format("%d_%d_%d",fileType,timecode,index);

            targetPath = FileUtil.getVideoPath(con)+fileID;
            tempPath = FileUtil.getTemplPath(con)+fileID+".temp";  //记录下载文件大小的临时路径
            File file = new File(tempPath);
            if(file.exists()){
                downloadedSize = file.length();
                Log.d(TAG,displayName+" downloadedSize = "+downloadedSize);
            }
            previewPath=FileUtil.getThumbnailPath(con)+ fileID;

            LuLocalFileModel model = LuLocalFileSQLiteOpenHelper.getInstance(con).queryFileByFileID(fileID);
            downloadState=model!=null ? LuDownloadState_succeed:LuDownloadState_none;
        }
        /* 初始化云平台规则录像文件信息 */
        public void initWithCloudRulerJson(Context con, JSONObject cam_json, String devid) throws JSONException{
            this.devid = devid;

            index = cam_json.getInt("file_id");  //规则录像文件id
            strFileSize = LuUtils.stringFromBytes(cam_json.getInt("file_size"));
            filesize = cam_json.getInt("file_size");
            try {
                // A missing file_url leaves devAbsolutPath null.
                devAbsolutPath = cam_json.getString("file_url");
            }catch (Exception e){

            }

            timecode = cam_json.getLong("timestamp_begin");
            long endTimestamp = cam_json.getLong("timestamp_end");
            time = DateUtil.getDateToString(timecode * 1000L,"yyyy-MM-dd HH:mm:ss");
            String endTime = DateUtil.getDateToString(endTimestamp*1000L,"yyyy-MM-dd HH:mm:ss");

            // The name is built from the start time as yyyyMMddHHmmss.mp4.
            name = DateUtil.getDateToString(timecode * 1000L,"yyyyMMddHHmmss") + ".mp4";
            // From index 11, a yyyy-MM-dd HH:mm:ss string holds only its HH:mm:ss part.
            String startTimeStr = time.substring(11);
            String endTimeStr = endTime.substring(11);

            //计算结束时间的秒数
            int hour = Integer.valueOf(endTimeStr.substring(0,2));
            int minute = Integer.valueOf(endTimeStr.substring(3,5));
            int second = Integer.valueOf(endTimeStr.substring(6,8));
            // For example, an end of 13:05:09 gives 13*3600 + 5*60 + 9 = 47109; the date is
            // dropped, so this counts from midnight of the end day.
            endSecond = hour*3600 + minute*60 + second;

            // Shown as start and end clock times, for example 13:00:00-13:05:09.
            displayName = String.format("%s-%s",startTimeStr,endTimeStr);
            fileType = LuDevFileType_video;
            fileID = String.format("%d_%d_%d",fileType,timecode,index);

            targetPath = FileUtil.getVideoPath(con)+fileID;
            tempPath = FileUtil.getTemplPath(con)+fileID+".temp";  //记录下载文件大小的临时路径
            File file = new File(tempPath);
            if(file.exists()){
                downloadedSize = file.length();
                Log.d(TAG,displayName+" downloadedSize = "+downloadedSize);
            }
            previewPath=FileUtil.getThumbnailPath(con)+ fileID;

            LuLocalFileModel model = LuLocalFileSQLiteOpenHelper.getInstance(con).queryFileByFileID(fileID);
            downloadState=model!=null ? LuDownloadState_succeed:LuDownloadState_none;
        }

        //下载进度
        public float downloadProgress(){

            // A fraction from 0 to 1. This is float division, so filesize 0 yields NaN or Infinity
            // instead of throwing.
            float progress=(float)downloadedSize/filesize;

            return progress;
        }

    }

    /**
     * 数据接收回调
     */
    public interface LuDownloadInterface{
        public boolean handleFileData(byte[] data,int length,boolean didFinish);
    }



}
