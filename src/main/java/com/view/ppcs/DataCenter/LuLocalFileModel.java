/*
 * Describes one locally stored photo, video or cloud entry. When it is built from a path on disk,
 * it also derives the entry's metadata and writes a JPEG thumbnail. The path constructor reads
 * size and modification time from the file, derives an id and a thumbnail path, renders the
 * thumbnail, then hands everything to initFileModel. The field-by-field constructor, used when
 * loading stored rows, goes straight to initFileModel. The date helpers slice the fixed-width
 * dateTime text, and compareTo orders models newest first.
 */
package com.view.ppcs.DataCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.view.ppcs.util.FileUtil;
import com.view.ppcs.util.MD5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LuLocalFileModel implements Comparable<LuLocalFileModel> {

    public static final int LuLocalFileType_photo = 0;
    public static final int LuLocalFileType_video = 1;
    public static final int LuLocalFileType_cloud = 2;

    public String devid = null;
    public String fileID = null;
    public String fileName = null;
    public String filePath = null;
    public String previewPath = null;
    public String dateTime = null;
    public String videoDuration = null;
    public long fileSize = 0;
    public boolean isVideo = false;
    public boolean isSelected = false;

    public int filetype = LuLocalFileType_photo;


    public LuLocalFileModel(Context context, String fullPath, String devid,int filetype,String fileid) {
        String filename = FileUtil.lastPathComponent(fullPath);

        File file = new File(fullPath);
        long size = file.length();

        // Without a caller id, the file name plus its byte size becomes the id. For example,
        // "a.jpg" of 1024 bytes gives "a.jpg1024", so the same file maps to the same thumbnail
        // name each time.
        if(fileid == null){
            fileid = filename + Long.valueOf(size).toString();
        }
        // The thumbnail name is the MD5Util hash of the id inside the thumbnail folder, so
        // building a model again for the same id overwrites the earlier preview.
        String previewpath = FileUtil.getThumbnailPath(context) + MD5Util.MD5(fileid);
        long lastModified = file.lastModified();
        // getFileDate, getFileTime and compareTo all rely on this fixed-width pattern.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = formatter.format(new Date(lastModified));

        String videoduration = "00:00";
        // The branch is chosen from the file name, independently of the filetype argument, which
        // alone decides isVideo.
        if (FileUtil.isVideo(filename)) {
            Bitmap bitmap = null;
            // 获取视频缩略图
            int duration = FileUtil.getLocalVideoDuration(fullPath);
            // The duration is split as seconds, so 125 gives 2 and 5, formatted as "02:05".
            int minute = duration/60;
            int second = duration%60;
            videoduration = String.format("%02d:%02d",minute,second);

            bitmap = FileUtil.getMp4Bitmap(fullPath);
            if(bitmap != null){
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(previewpath);
                    // Quality 10 keeps the stored video preview small; photo previews use 20.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 10, fos);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else {
            // 获取图片缩略图
            Bitmap bitmap = BitmapFactory.decodeFile(fullPath);
            if(bitmap != null){
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(previewpath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fos);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        initFileModel(fileid, devid, filename, fullPath, previewpath, date, videoduration, size,filetype);

    }



    public LuLocalFileModel(String fileid, String devid, String filename, String fullPath, String previewpath, String date, String videoDuration, long size,int filetype) {

        initFileModel(fileid, devid, filename, fullPath, previewpath, date, videoDuration, size,filetype);
    }

    public void initFileModel(String fileid, String devid, String filename, String fullPath, String previewpath, String date, String videoDuration, long size,int filetype) {
        this.fileID = fileid;
        this.devid = devid;
        this.fileName = filename;
        this.filePath = fullPath;
        this.previewPath = previewpath;
        this.dateTime = date;
        this.videoDuration = videoDuration;
        this.fileSize = size;
        this.filetype = filetype;
        // isVideo follows filetype only, so a cloud entry is never flagged as video.
        this.isVideo = filetype == LuLocalFileType_video;

    }

    public String descryption() {
        return String.format("fileid = %s, devid = %s filename = %s previewPath = %s filetype = %d",
                this.fileID, this.devid, this.fileName, this.previewPath, filetype);
    }

    /**
     * Characters 0 to 9 of "yyyy-MM-dd HH:mm:ss" are the date, so dateTime must hold at least ten
     * characters.
     */
    public String getFileDate() {
        return dateTime.substring(0, 10);
    }

    public String getFileTime() {
        return dateTime.substring(11, dateTime.length());
    }

    /**
     * Removing the dashes turns the date into an eight-digit yyyyMMdd number that is equal for all
     * files from the same day.
     */
    public long getHeaderID() {
        long headerid = 0;
        String date = this.getFileDate();

        date = date.replace("-", "");
        headerid = Long.parseLong(date);
        return headerid;
    }

    /**
     * Compares the argument against this object, reversing string order. Because the timestamp
     * text is fixed-width, lexical order matches time order and sorting puts the newest first.
     */
    @Override
    public int compareTo(LuLocalFileModel another) {
        return another.dateTime.compareTo(dateTime);
    }
}
