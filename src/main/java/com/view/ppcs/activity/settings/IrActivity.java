/*
 * Lets the user view and edit a camera's infrared schedule: manual or timer control, with one time
 * window or, when the device reports flag 1, two. onCreate looks up the camera model from the
 * "devid" extra, registers LuDeviceParamReceiver for "g_controlResultNotification" and sends a
 * GetLedInfo request. The receiver stores the matching reply in mInfraredInfo and posts an empty
 * message, so uiHandler fills the views. Click handlers edit that same object in place and show
 * the change in the views. OK validates it with checkTime, turns it into a SetLedInfo command and
 * sends it on a worker thread, which passes the reply state back to uiHandler as
 * g_save_succeed_msg.
 */
package com.view.ppcs.activity.settings;

import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.BindView;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.util.UiUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class IrActivity extends BaseActivity {

    /**
     * The what-code for the save result. Any other what value sent to uiHandler is treated as
     * "settings loaded" and redraws the views from mInfraredInfo.
     */
    private static final int g_save_succeed_msg = 0x6e;//110

    @BindView(R.id.right_1)
    public ImageView manualIv;
    @BindView(R.id.right_2)
    public ImageView timerIv;
    @BindView(R.id.manual_rl)
    public RelativeLayout manualRl;
    @BindView(R.id.timer_rl)
    public RelativeLayout timerRl;
    @BindView(R.id.timer_ll)
    public LinearLayout timerLl;
    @BindView(R.id.start_time_rl)
    public RelativeLayout startTimeRl;
    @BindView(R.id.end_time_rl)
    public RelativeLayout endTimeRl;
    @BindView(R.id.start_time_tv)
    public TextView startTimeTv;
    @BindView(R.id.end_time_tv)
    public TextView endTimeTv;
    @BindView(R.id.timer2_ll)
    public LinearLayout timer2Ll;
    @BindView(R.id.start_time2_rl)
    public RelativeLayout startTime2Rl;
    @BindView(R.id.end_time2_rl)
    public RelativeLayout endTime2Rl;
    @BindView(R.id.start_time2_tv)
    public TextView startTime2Tv;
    @BindView(R.id.end_time2_tv)
    public TextView endTime2Tv;
    @BindView(R.id.ok_btn)
    public Button okBtn;
    @BindView(R.id.cancel_btn)
    public Button cancelBtn;


    public Context m_context = null;
    /**
     * Registered in onCreate and unregistered in both back and onDestroy.
     */
    private LuDeviceParamReceiver mParamReceiver = null;
    private LuCameraModel mCamModel;
    /**
     * This screen's camera's settings, null until its GetLedInfo reply arrives.
     */
    public JSONObject mInfraredInfo;

    /**
     * Built during activity construction on the main thread, so messages posted from the save
     * thread are handled where views may be touched.
     */
    Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == g_save_succeed_msg) {
                // arg1 holds the device's "state". 0 means success; the save thread sends -1 when
                // it got no reply or the reply had no "state" key.
                int state = msg.arg1;
                UiUtil.dismissWaitDialog();
                if (state == 0) {
                    UiUtil.showMsg(IrActivity.this, getString(R.string.global_operation_succeed));
                    // back unregisters the receiver and finishes, so a successful save also closes
                    // the screen.
                    back(null);
                } else
                    UiUtil.showMsg(IrActivity.this, getString(R.string.global_operation_failed));
                return false;
            }

            // starttime, endtime and control are read with getString/getInt. If one of them is
            // absent, a JSONException skips every view update after that point.
            if (mInfraredInfo != null) {
                try {
                    startTimeTv.setText(mInfraredInfo.getString("starttime"));
                    endTimeTv.setText(mInfraredInfo.getString("endtime"));

                    // An absent "flag" counts as 0, a single window. Only flag 1 fills the second
                    // window and numbers the four titles "1" and "2".
                    int flag = 0;
                    if (mInfraredInfo.has("flag"))
                        flag = mInfraredInfo.getInt("flag");
                    if (flag == 1) {
                        startTime2Tv.setText(mInfraredInfo.getString("twotime"));
                        endTime2Tv.setText(mInfraredInfo.getString("twoend"));

                        ((TextView) findViewById(R.id.start_time_title)).setText(getString(R.string.dev_setting_alarm_time_begin) + " 1");
                        ((TextView) findViewById(R.id.start_time2_title)).setText(getString(R.string.dev_setting_alarm_time_begin) + " 2");
                        ((TextView) findViewById(R.id.end_time_title)).setText(getString(R.string.dev_setting_alarm_time_end) + " 1");
                        ((TextView) findViewById(R.id.end_time2_title)).setText(getString(R.string.dev_setting_alarm_time_end) + " 2");
                    }
                    // control 0 (manual) hides both timer rows and puts gou on the manual row. Any
                    // other value shows the first row, shows the second only when flag is 1, and
                    // moves gou to the timer row.
                    int control = mInfraredInfo.getInt("control");
                    if (control == 0) {
                        timerLl.setVisibility(View.GONE);
                        timer2Ll.setVisibility(View.GONE);
                        manualIv.setBackgroundResource(R.mipmap.gou);
                        timerIv.setBackgroundResource(R.mipmap.ic_right);
                    } else {
                        timerLl.setVisibility(View.VISIBLE);
                        timer2Ll.setVisibility(flag == 1 ? View.VISIBLE : View.GONE);
                        manualIv.setBackgroundResource(R.mipmap.ic_right);
                        timerIv.setBackgroundResource(R.mipmap.gou);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_setting_ir);
        super.onCreate(savedInstanceState);

        m_context = IrActivity.this;
        setTitle(getString(R.string.dev_setting_ir));

        String devId = getIntent().getStringExtra("devid");
        // initData and the save thread read fields of mCamModel without a null check, so the devid
        // extra must name a device the data center knows.
        mCamModel = LuPPCSDataCenter.getInstance().camModelForDevID(devId);

        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("g_controlResultNotification");
        // From Android O on, the flag-taking overload registers the receiver as not exported.
        // Older versions use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            m_context.registerReceiver(mParamReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            m_context.registerReceiver(mParamReceiver, filter);

        // The request is sent only after the receiver is registered, so the reply broadcast has a
        // listener waiting.
        initData();

        initOnClick();
    }

    @Override
    public void back(View v) {
        // onDestroy unregisters the receiver as well. Unregistering twice throws
        // IllegalArgumentException, which is swallowed.
        try {
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception ex) {
        }
        finish();

    }

    @Override
    protected void onDestroy() {
        // A screen closed without back() still unregisters its receiver here. After back() it is
        // already gone, and the exception is swallowed as there.
        try {
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    /**
     * An offline device gets no request, so mInfraredInfo stays null and the screen stays empty.
     */
    private void initData() {
        if (!mCamModel.isOnline())
            return;
        //获取时间
        JSONObject content = new JSONObject();
        try {
            content.put("cmd", "GetLedInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The reply is handled by LuDeviceParamReceiver, which keeps only messages whose cmd is
        // GetLedInfo.
        LuPPCSDataCenter.getInstance().sendUserData(content, mCamModel.devId);
    }

    /**
     * Compares "HH:mm" strings as integers after removing the colon. For example, "08:30" becomes
     * 830 and "22:05" becomes 2205. Equal times pass, but a window that crosses midnight such as
     * 22:00–06:00 fails because 2200 > 600. Text that is not digits and a colon makes
     * Integer.valueOf throw.
     */
    private boolean checkTime() {
        int start = Integer.valueOf(startTimeTv.getText().toString().replace(":", ""));
        int end = Integer.valueOf(endTimeTv.getText().toString().replace(":", ""));
        if (start > end) {
            UiUtil.showMsg(this, getString(R.string.dev_setting_alarm_time_invalid));
            return false;
        }
        int flag = 0;
        // The second window is checked whenever the device reported flag 1, even in manual mode
        // where its row is hidden.
        if (mInfraredInfo != null && mInfraredInfo.has("flag")) {
            try {
                flag = mInfraredInfo.getInt("flag");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (flag == 1) {
            start = Integer.valueOf(startTime2Tv.getText().toString().replace(":", ""));
            end = Integer.valueOf(endTime2Tv.getText().toString().replace(":", ""));
            if (start > end) {
                UiUtil.showMsg(this, getString(R.string.dev_setting_alarm_time_invalid));
                return false;
            }
        }

        return true;
    }

    /**
     * flag picks the key: 0 starttime, 1 endtime, 2 twotime, 3 twoend. Any other value opens the
     * picker at 00:00 and changes nothing when a time is set. A missing key throws to the click
     * handler, which only prints it.
     */
    private void showTimeDialog(final int flag) throws JSONException {
        if (mInfraredInfo == null)
            return;
        String time = null;
        if (flag == 0)
            time = mInfraredInfo.getString("starttime");
        else if (flag == 1)
            time = mInfraredInfo.getString("endtime");
        else if (flag == 2)
            time = mInfraredInfo.getString("twotime");
        else if (flag == 3)
            time = mInfraredInfo.getString("twoend");

        int hour = 0, min = 0;
        // A malformed time keeps whatever was parsed before the failure. For example, "7" gives
        // hour 7, then hms[1] throws and min stays 0.
        try {
            if (time != null) {
                String[] hms = time.split(":");
                hour = Integer.valueOf(hms[0]);
                min = Integer.valueOf(hms[1]);
            }
        } catch (Exception ex) {
        }
        // The final true selects a 24-hour picker, which matches the HH:mm format written back
        // below.
        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Pads to two digits, so 7 and 5 become "07:05", the form checkTime parses. Each
                // branch writes both the shared object and the matching TextView so the saved
                // value and the shown value agree.
                String time = String.format("%02d:%02d", hourOfDay, minute);
                if (flag == 0) {
                    try {
                        mInfraredInfo.put("starttime", time);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startTimeTv.setText(time);
                } else if (flag == 1) {
                    try {
                        mInfraredInfo.put("endtime", time);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    endTimeTv.setText(time);
                } else if (flag == 2) {
                    try {
                        mInfraredInfo.put("twotime", time);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startTime2Tv.setText(time);
                } else if (flag == 3) {
                    try {
                        mInfraredInfo.put("twoend", time);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    endTime2Tv.setText(time);
                }
            }
        }, hour, min, true);
        dialog.show();
    }

    private void initOnClick() {
        // Only sets control 0 in the in-memory object. Nothing reaches the device until OK.
        manualRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInfraredInfo == null)
                    return;
                try {
                    mInfraredInfo.put("control", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                timerLl.setVisibility(View.GONE);
                timer2Ll.setVisibility(View.GONE);
                manualIv.setBackgroundResource(R.mipmap.gou);
                timerIv.setBackgroundResource(R.mipmap.ic_right);
            }
        });

        // Sets control 1 and re-reads flag, so the second row appears only for devices that
        // reported flag 1.
        timerRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInfraredInfo == null)
                    return;
                int flag = 0;
                try {
                    mInfraredInfo.put("control", 1);
                    if (mInfraredInfo.has("flag"))
                        flag = mInfraredInfo.getInt("flag");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                timerLl.setVisibility(View.VISIBLE);
                timer2Ll.setVisibility(flag == 1 ? View.VISIBLE : View.GONE);
                manualIv.setBackgroundResource(R.mipmap.ic_right);
                timerIv.setBackgroundResource(R.mipmap.gou);
            }
        });
        startTimeRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showTimeDialog(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        endTimeRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showTimeDialog(1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        startTime2Rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showTimeDialog(2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        endTime2Rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showTimeDialog(3);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInfraredInfo == null)
                    return;
                if (checkTime()) {
                    try {
                        // Overwrites the GetLedInfo cmd in the reply object, so every field the
                        // device sent, with the user's edits, goes back as the SetLedInfo payload.
                        mInfraredInfo.put("cmd", "SetLedInfo");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    UiUtil.showWaitDialog(m_context, getString(R.string.wait));
                    // The four-argument sendUserData returns its reply directly, so it runs off
                    // the main thread. The wait dialog shown above is dismissed by uiHandler when
                    // the result arrives.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //设置时间到设备
                            JSONObject result = LuPPCSDataCenter.getInstance()
                                    .sendUserData(mInfraredInfo, mCamModel.devId, true, 2000);
                            try {
                                // A null reply or a missing "state" key becomes -1, which
                                // uiHandler reports as failure.
                                int state = result != null && result.has("state") ? result.getInt("state") : -1;
                                Message msg = new Message();
                                msg.what = g_save_succeed_msg;
                                msg.arg1 = state;
                                uiHandler.sendMessage(msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        });


        // Edits live only in mInfraredInfo, which is never sent on this path, so cancelling
        // discards them.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back(null);
            }
        });

    }


    /**
     * Accepts only broadcasts for this screen's device whose cmd is GetLedInfo. Replies to other
     * commands and other devices are ignored.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("g_controlResultNotification")) {
                String msgDevID = intent.getExtras().getString("devid");
                if (msgDevID != null && mCamModel != null && msgDevID.equals(mCamModel.devId)) {
                    String retMsg = intent.getExtras().getString("userinfo");
                    try {
                        // userinfo that is not a JSON object throws here and is printed, which
                        // leaves mInfraredInfo unchanged.
                        JSONObject retObject = new JSONObject(retMsg);
                        String cmd = retObject.getString("cmd");
                        if (cmd.equals("GetLedInfo")) {
                            // Replaces the whole object. A later GetLedInfo reply for the same
                            // device would therefore discard unsaved edits.
                            mInfraredInfo = retObject;
                            // what 0 differs from g_save_succeed_msg, so uiHandler takes the
                            // redraw path.
                            uiHandler.sendEmptyMessage(0);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }
}
