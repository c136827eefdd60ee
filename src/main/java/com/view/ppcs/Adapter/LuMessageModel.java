/*
 * Holds one device message, built either from a server JSON object or from a database cursor row.
 * Both constructors cut the timestamp to 19 characters, parse it as yyyy-MM-dd HH:mm:ss and take
 * its first 10 characters as the date. Both then sort the file URLs into image and video lists
 * with FileUtil. The JSON path keeps every URL in fileArr in server order, while the cursor path
 * rebuilds fileArr as images followed by videos. getTypeStr turns the numeric type into a display
 * label.
 */
package com.view.ppcs.Adapter;

import android.content.Context;
import android.database.Cursor;

import com.view.ppcs.R;
import com.view.ppcs.util.DateUtil;
import com.view.ppcs.util.FileUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuMessageModel {
    private static final String TAG = "LuMessageModel";
    public int type;
    public String devid;
    public long msgid;                  //消息ID
    public boolean isSelected;          //是否处于编辑模式下被选中
    public int positionInAdapter = -1;  //在adapter的位置

    public String date;
    public Date datetime;
    public String datetimeStr;
    private boolean delFlag;

    /**
     * Joins URLs in the stored fileurls column, and the cursor constructor splits on it.
     * String.split takes a regex, but "###" has no special characters, so it matches literally.
     */
    public static String g_fileurl_split = "###"; //文件url之间的分隔符

    public static int g_server_msg_query_max_count = 100;

    public double lat, lng;
    public List<String> fileArr = new ArrayList<String>();
    public List<String> picArr = new ArrayList<String>();
    public List<String> videoArr = new ArrayList<String>();

    public LuMessageModel(Context context, JSONObject jobj, String strDeviceID) throws JSONException {
        // The JSON keys differ from the cursor columns: the type comes from "name" and the
        // longitude from "lon", where the cursor uses "type" and "lng".
        type = jobj.getInt("name");
        devid = jobj.getString("deviceid");
        String strDateTime = jobj.getString("createtime");

        // A longer timestamp, e.g. one with fractional seconds, is cut to the 19 characters the
        // pattern covers. A string under 10 characters makes substring(0, 10) below throw
        // StringIndexOutOfBoundsException.
        if (strDateTime.length() > 19) {
            strDateTime = strDateTime.substring(0, 19);
        }

        this.datetime = DateUtil.parseStrToDate(strDateTime, "yyyy-MM-dd HH:mm:ss");

        datetimeStr = strDateTime;
        date = strDateTime.substring(0, 10);

        lat = jobj.getDouble("lat");
        lng = jobj.getDouble("lon");

        msgid = jobj.getLong("id");

        delFlag = false;

        List<String> arrFiles = new ArrayList<String>();
        JSONArray jLst = jobj.getJSONArray("list");
        for (int i = 0; i < jLst.length(); i++) {
            JSONObject jfile = jLst.getJSONObject(i);
            arrFiles.add(jfile.getString("fileurl"));
        }

        // fileArr keeps every URL, including ones FileUtil classes as neither image nor video.
        fileArr = arrFiles;

        List<String> arrPic = new ArrayList<String>();
        List<String> arrVideo = new ArrayList<String>();

        for (int i = 0; i < fileArr.size(); i++) {
            String strFile = fileArr.get(i);

            if (FileUtil.isImage(strFile)) {
                arrPic.add(strFile);
            } else if (FileUtil.isVideo(strFile)) {
                arrVideo.add(strFile);
            }
        }

        picArr = arrPic;
        videoArr = arrVideo;
    }


    /**
     * The cursor must already sit on a row containing every column read below.
     */
    public LuMessageModel(Cursor cursor) {
        this.type = cursor.getInt(cursor.getColumnIndex("type"));
        this.datetimeStr = cursor.getString(cursor.getColumnIndex("datetime"));
        if (datetimeStr.length() > 19) {
            datetimeStr = datetimeStr.substring(0, 19);
        }

        this.datetime = DateUtil.parseStrToDate(datetimeStr, "yyyy-MM-dd HH:mm:ss");
        this.date = datetimeStr.substring(0, 10);

        this.devid = cursor.getString(cursor.getColumnIndex("devid"));

        this.lat = cursor.getDouble(cursor.getColumnIndex("lat"));
        this.lng = cursor.getDouble(cursor.getColumnIndex("lng"));

        // Only a stored 1 means deleted; any other value gives false.
        this.delFlag = (cursor.getInt(cursor.getColumnIndex("delflag")) == 1) ? true : false;

        this.msgid = cursor.getLong(cursor.getColumnIndex("id"));

        String files = cursor.getString(cursor.getColumnIndex("fileurls"));

        List<String> arrFiles = new ArrayList<String>();
        // An empty fileurls string yields no files. Empty pieces from split, such as the leading
        // one in "###a.jpg", are skipped.
        if (files.length() > 0) {
            String[] separated = files.split(g_fileurl_split);

            for (int i = 0; i < separated.length; i++) {
                String strUrl = separated[i];
                if (strUrl.length() > 0) {
                    arrFiles.add(strUrl);
                }
            }
        }

        List<String> arrPic = new ArrayList<String>();
        List<String> arrVideo = new ArrayList<String>();
        for (int i = 0; i < arrFiles.size(); i++) {
            String strFile = arrFiles.get(i);

            if (FileUtil.isImage(strFile)) {
                arrPic.add(strFile);
            } else if (FileUtil.isVideo(strFile)) {
                arrVideo.add(strFile);
            }
        }

        picArr = arrPic;
        videoArr = arrVideo;

        // Images come first and then videos, whatever the stored order. URLs that FileUtil classes
        // as neither are dropped here, unlike the JSON path.
        fileArr = new ArrayList<String>();
        if (picArr.size() > 0) fileArr.addAll(picArr);
        if (videoArr.size() > 0) fileArr.addAll(videoArr);
    }

    public String toString() {
        return "id: " + msgid + ", type: " + this.type + ", devid: " + this.devid + ", datetime: " + datetimeStr + ", delflat: " + this.delFlag + ", files: " + this.fileArr.toString();
    }

    /**
     * Type 3 and any unlisted type both give the motion label; only type 15 gives the audio motion
     * label.
     */
    public String getTypeStr(Context context) {

        if (type == 3)
        {
            return context.getString(R.string.lu_message_type_motion);
        } else if (type == 15)
        {
            return context.getString(R.string.lu_message_type_audio_motion);
        } else {
            return context.getString(R.string.lu_message_type_motion);
        }
    }
}
