/*
 * Lets the user pick a begin and end date and time, then asks the cloud HTTP helper to delete one
 * camera's stored files in that range, or all of them. onCreate finds the camera model from the
 * "devid" extra and sets both dates to today. The four picker handlers rewrite the date and time
 * string fields and their text views. confirmBtnAction joins those strings into "yyyy-MM-dd
 * HH:mm:ss" values, checks their order, asks for confirmation and sends the request on a
 * background thread, then shows the JSON reply on the UI thread; deleteAllBtnAction follows the
 * same path without a range.
 */
package com.view.ppcs.activity.Cloud;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.util.DateUtil;
import com.view.ppcs.util.LuCloudHttpUtil;
import com.view.ppcs.util.UiUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LuCloudDeleteActivity extends BaseActivity {

    /**
     * Found by device id in onCreate; its devId is the only camera identity sent with either
     * delete request.
     */
    private LuCameraModel mCamModel;

    private TextView beginDateTextview;
    private TextView beginTimeTextview;
    private TextView endDateTextview;
    private TextView endTimeTextview;

    /**
     * Dates are kept as "yyyy-MM-dd" and times as "HH:mm:ss". The pickers parse them by fixed
     * character offsets, and confirmBtnAction compares them as text, so this zero-padded layout
     * must be kept. The default times of the first and last second of the day make an untouched
     * range cover whole days.
     */
    private String beginDateStr = null;
    private String beginTimeStr = "00:00:00";
    private String endDateStr = null;
    private String endTimeStr = "23:59:59";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cloud_delete);
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.cloud_cell_delete));

        Intent intent = getIntent();
        String devId = intent.getStringExtra("devid");
        mCamModel = LuPPCSDataCenter.getInstance().camModelForDevID(devId);

        // Both dates start as today, so confirming without changes targets today from 00:00:00 to
        // 23:59:59.
        endDateStr = beginDateStr = DateUtil.parseDateToStr(new Date(System.currentTimeMillis()), "yyyy-MM-dd");

        setupSubviews();
    }

    private void setupSubviews() {
        beginDateTextview = findViewById(R.id.begin_date_textview);
        beginTimeTextview = findViewById(R.id.begin_time_textview);
        endDateTextview = findViewById(R.id.end_date_textview);
        endTimeTextview = findViewById(R.id.end_time_textview);

        beginDateTextview.setText(beginDateStr);
        beginTimeTextview.setText(beginTimeStr);
        endDateTextview.setText(endDateStr);
        endTimeTextview.setText(endTimeStr);
    }

    /**
     * Parses the stored date by position. A month substring "03" becomes 2, because
     * DatePickerDialog counts months from zero, and onDateSet adds one back before formatting.
     */
    public void beginDateBtnAction(View view) {
        int yy = Integer.valueOf(beginDateStr.substring(0, 4));
        int mm = Integer.valueOf(beginDateStr.substring(5, 7)) - 1;
        int dd = Integer.valueOf(beginDateStr.substring(8, 10));
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // Zero padding keeps the fixed-width layout that the next parse and the text
                // comparison in confirmBtnAction rely on.
                beginDateStr = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth);
                beginDateTextview.setText(beginDateStr);
            }
        }, yy, mm, dd).show();
    }

    /**
     * Same parse and zero-based month handling as beginDateBtnAction, applied to the end date.
     */
    public void endDateBtnAction(View view) {
        int yy = Integer.valueOf(endDateStr.substring(0, 4));
        int mm = Integer.valueOf(endDateStr.substring(5, 7)) - 1;
        int dd = Integer.valueOf(endDateStr.substring(8, 10));
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                endDateStr = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth);
                endDateTextview.setText(endDateStr);
            }
        }, yy, mm, dd).show();
    }

    /**
     * Hours and minutes are read by position and passed to a 24-hour picker; the picker has no
     * seconds field.
     */
    public void beginTimeBtnAction(View view) {
        int hh = Integer.valueOf(beginTimeStr.substring(0, 2));
        int mm = Integer.valueOf(beginTimeStr.substring(3, 5));
        int ss = Integer.valueOf(beginTimeStr.substring(6, 8));
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                // The picker gives no seconds, so any chosen time ends in ":00".
                beginTimeStr = String.format("%02d:%02d:00", hourOfDay, minute);
                beginTimeTextview.setText(beginTimeStr);
            }
        }, hh, mm, true).show();
    }

    public void endTimeBtnAction(View view) {
        int hh = Integer.valueOf(endTimeStr.substring(0, 2));
        int mm = Integer.valueOf(endTimeStr.substring(3, 5));
        int ss = Integer.valueOf(endTimeStr.substring(6, 8));
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                // Choosing 23:59 here gives "23:59:00", which no longer reaches the last second
                // that the default "23:59:59" covered.
                endTimeStr = String.format("%02d:%02d:00", hourOfDay, minute);
                endTimeTextview.setText(endTimeStr);
            }
        }, hh, mm, true).show();
    }

    public void confirmBtnAction(View view) {
        final String beginDatetime = String.format("%s %s", beginDateStr, beginTimeStr);
        final String endDatetime = String.format("%s %s", endDateStr, endTimeStr);
        // Both values share the zero-padded, year-first layout, so text order matches time order.
        // For example, on the same date, a begin of "10:00:00" and an end of "09:30:00" compare
        // '1' > '0', so the range is rejected. An equal begin and end is accepted.
        if (beginDatetime.compareTo(endDatetime) > 0) {
            showMsg(m_context, getString(R.string.dev_setting_alarm_time_invalid));
            return;
        }

        // Deletion starts only after the user presses OK. The request runs on a new thread, and
        // its result comes back through runOnUiThread, where the messages and the wait dialog are
        // handled.
        UiUtil.showConfirmDialog(m_context, getString(R.string.global_tip), getString(R.string.cloud_delete_custom_confirm), new UiUtil.LuConfirmDialogInterface() {
            @Override
            public void didClickedOK() {
                UiUtil.showWaitDialog(m_context, getString(R.string.wait));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final JSONObject retJson = LuCloudHttpUtil.deleteCloudFilesWithStartTime(mCamModel.devId, beginDatetime, endDatetime);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // No reply, a reply without "success", or one without
                                    // "result" when it fails, is shown as a network error.
                                    // The wait dialog is closed either way.
                                    if (retJson == null) {
                                        showMsg(m_context, getString(R.string.global_net_error));
                                    } else if (retJson.getBoolean("success")) {
                                        showMsg(m_context, getString(R.string.lu_album_delete_succeed_hint));
                                    } else {
                                        // On failure, the numeric "result" code from the reply is
                                        // turned into message text by stringForErrorCode.
                                        showMsg(m_context, LuCloudHttpUtil.stringForErrorCode(m_context, retJson.getInt("result")));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    showMsg(m_context, getString(R.string.global_net_error));
                                }
                                UiUtil.dismissWaitDialog();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Deletes every cloud file for the camera after confirmation. No range is checked or sent,
     * only the device id.
     */
    public void deleteAllBtnAction(View view) {
        UiUtil.showConfirmDialog(m_context, getString(R.string.global_tip), getString(R.string.cloud_delete_all_confirm), new UiUtil.LuConfirmDialogInterface() {
            @Override
            public void didClickedOK() {
                UiUtil.showWaitDialog(m_context, getString(R.string.wait));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final JSONObject retJson = LuCloudHttpUtil.deleteAllCloudFilesForDevid(mCamModel.devId);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Same reply handling as in confirmBtnAction. A null reply, or a
                                // missing "success" or "result" key, is shown as a network error,
                                // and the wait dialog is then closed.
                                try {
                                    if (retJson == null) {
                                        showMsg(m_context, getString(R.string.global_net_error));
                                    } else if (retJson.getBoolean("success")) {
                                        showMsg(m_context, getString(R.string.lu_album_delete_succeed_hint));
                                    } else {
                                        showMsg(m_context, LuCloudHttpUtil.stringForErrorCode(m_context, retJson.getInt("result")));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    showMsg(m_context, getString(R.string.global_net_error));
                                }
                                UiUtil.dismissWaitDialog();
                            }
                        });
                    }
                }).start();
            }
        });
    }

}
