/*
 * Screen for changing a device's access password: it reads the device id from the launching
 * intent, checks the typed passwords locally, and sends a ModifyPwd JSON command through
 * LuPPCSDataCenter on a background thread. The reply's result code is posted to uiHandler, which
 * shows a success or failure toast on the UI thread and closes the screen only on success. On
 * result 0 the new password is also passed to updateCameraPwd for this camera model.
 */
package com.view.ppcs.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.util.UiUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AccPwdActivity extends BaseActivity {
    @BindView(R.id.pwd_old_et)
    public EditText oldPwdEt;
    @BindView(R.id.pwd_new_et)
    public EditText newPwdEt;
    @BindView(R.id.pwd_confirm_et)
    public EditText confirmPwdEt;
    @BindView(R.id.ok_btn)
    public Button okBtn;
    @BindView(R.id.cancel_btn)
    public Button cancelBtn;

    /**
     * Camera found through the intent's devid; both checkInput and the request read from it.
     */
    private LuCameraModel mCamModel;

    /**
     * Built on the thread that creates the activity, so its callback runs there; what 0 means
     * success, and any other value, including the -1 used for timeout or exceptions, means
     * failure.
     */
    Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what == 0) { //设置成功
                UiUtil.showMsg(AccPwdActivity.this, AccPwdActivity.this.getString(R.string.dev_setting_acc_pwd_success));
                AccPwdActivity.this.finish();
            } else {
                UiUtil.showMsg(AccPwdActivity.this, AccPwdActivity.this.getString(R.string.dev_setting_acc_pwd_fail));
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before super.onCreate, because BaseActivity binds the ButterKnife
        // fields there and the required views would otherwise not be found.
        setContentView(R.layout.activity_setting_pwd);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.dev_setting_acc_pwd));
        initData();
        initOnClick();
    }

    private void initData() {
        Intent intent = getIntent();
        String DevId = intent.getStringExtra("devid");
        mCamModel = LuPPCSDataCenter.getInstance().camModelForDevID(DevId);
    }

    private void initOnClick() {
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkInput()) {
                    String oldPwd = oldPwdEt.getText().toString();
                    String newPwd = newPwdEt.getText().toString();
                    // sendUserData waits up to 2000 ms for the reply, so it runs off the UI thread.
                    // The result goes back to the UI through uiHandler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject jsonObjectRequest = new JSONObject();
                            try {
                                jsonObjectRequest.put("cmd", "ModifyPwd");
                                jsonObjectRequest.put("pwd", oldPwd);
                                jsonObjectRequest.put("newpwd", newPwd);

                                // Blocks for at most 2000 ms; a null reply stands for timeout or
                                // failure.
                                JSONObject responseObject = LuPPCSDataCenter.getInstance().sendUserData(jsonObjectRequest, mCamModel.devId, true, 2000);
                                if (null == responseObject) {
                                    AccPwdActivity.this.uiHandler.sendEmptyMessage(-1); // 超时或者失败
                                } else {
                                    // getInt throws JSONException if result is missing or not a
                                    // number, which also ends in the -1 failure message.
                                    int statusCode = responseObject.getInt("result");
                                    if (0 == statusCode) {
                                        LuPPCSDataCenter.getInstance().updateCameraPwd(newPwd,mCamModel);
                                    }

                                    AccPwdActivity.this.uiHandler.sendEmptyMessage(statusCode); // 设置监控密码返回结果： 0成功; 其它：自定义错误码
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                AccPwdActivity.this.uiHandler.sendEmptyMessage(-1);  // 超时或者失败
                            }
                        }
                    }).start();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * 输入信息检测
     */
    private boolean checkInput() {
        String oldPwd = oldPwdEt.getText().toString();
        // The old password is checked against the cached camPwd before anything is sent to the
        // device.
        if (!oldPwd.equals(mCamModel.camPwd)) {
            UiUtil.showMsg(this, this.getString(R.string.dev_setting_acc_pwd_error));
            return false;
        }

        String pwd = newPwdEt.getText().toString();
        String confirmPwd = confirmPwdEt.getText().toString();
        // An empty new password is rejected without a toast.
        if (pwd.equals("")) {
            return false;
        }
        if (!pwd.equals(confirmPwd)) {
            UiUtil.showMsg(this, this.getString(R.string.global_password_confirm_tip));
            return false;
        }

        return true;
    }
}
