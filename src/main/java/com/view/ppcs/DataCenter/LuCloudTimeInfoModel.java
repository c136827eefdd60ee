/*
 * Describes one recorded segment on a day's timeline, parsed by init from a JSON entry. init turns
 * the begin and end clock times into seconds since midnight, builds Date objects from the raw
 * timestamps, and forms display strings by prefixing the given date text. The constants give
 * record-type codes and a display color for each type. init sets channel to 0 and recType to
 * normal.
 */
package com.view.ppcs.DataCenter;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LuCloudTimeInfoModel {
    public int startSecond;
    public int endSecond;
    public int recType;
    public int channel;
    public long startTimeStamp;
    public long endTimeStamp;
    public String startTimeStr;
    public String endTimeStr;
    public Date startTime;
    public Date endTime;
    
    /**
     * Record-type codes; the value 2 has no constant.
     */
    public static final int LuRecordStreamType_normal = 0;
    public static final int LuRecordStreamType_motion_alarm = 1;
    public static final int LuRecordStreamType_audio_alarm = 3;

    public static final String _normal_record_color = "#D5D5D5";
    public static final String _motion_alarm_record_color = "#FF9500";
    public static final String _audio_alarm_record_color = "#62CEBF";

    /**
     * Both times are cut at fixed positions as HH:MM:SS, so "01:02:03" gives 3600+120+3 = 3723; a
     * shorter string makes substring throw, and non-digits make Integer.valueOf throw.
     */
    public void init(JSONObject obj, String dateStr) throws JSONException {
        String timeBegin = obj.getString("time_begin");
        String timeEnd = obj.getString("time_end");

        int hour = Integer.valueOf(timeBegin.substring(0, 2));
        int min = Integer.valueOf(timeBegin.substring(3, 5));
        int sec = Integer.valueOf(timeBegin.substring(6, 8));
        this.startSecond = hour * 3600 + min * 60 + sec;
        hour = Integer.valueOf(timeEnd.substring(0, 2));
        min = Integer.valueOf(timeEnd.substring(3, 5));
        sec = Integer.valueOf(timeEnd.substring(6, 8));
        this.endSecond = hour * 3600 + min * 60 + sec;
        // A segment whose begin is later than its end is clipped to start at midnight; begin
        // 23:50:00 (85800) with end 00:10:00 (600) gives startSecond 0 and a start string ending
        // in 00:00:00.
        if (this.startSecond > this.endSecond) {
            this.startSecond = 0;
            timeBegin = "00:00:00";
        }
        // Date(long) takes milliseconds, so the timestamps are used as milliseconds; startTime
        // comes from the raw timestamp and is not clipped like startSecond.
        this.startTimeStamp = obj.getLong("timestamp_begin");
        this.endTimeStamp = obj.getLong("timestamp_end");

        // Display strings are dateStr, a space, then the possibly clipped clock time.
        this.startTimeStr = String.format("%s %s", dateStr, timeBegin);

        this.endTimeStr = String.format("%s %s", dateStr, timeEnd);
        this.startTime = new Date(this.startTimeStamp);
        this.endTime = new Date(this.endTimeStamp);

        this.channel = 0;
        this.recType = LuRecordStreamType_normal;
    }
}
