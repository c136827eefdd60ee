/*
 * Shows a form for adding a device by id, name and password, or for editing a stored one when the
 * starting intent carries a "devid" extra. The id can be typed, filled from a scan (request code
 * 0) or picked from a LAN search (request code 1). OK checks the form and either adds the device
 * to LuPPCSDataCenter or updates the stored model. Each successful path ends in gotoDeviceList,
 * which returns the id as "devid" with RESULT_OK and finishes.
 */
package com.view.ppcs.activity.add;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.CaptureActivity;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.util.ActivityManager;
import com.view.ppcs.util.LuUtils;
import com.view.ppcs.util.UiUtil;

public class ManualActivity extends BaseActivity {

    public @BindView(R.id.add_name_et) EditText nameEt;

    public @BindView(R.id.add_id_et) EditText idEt;

    public @BindView(R.id.add_password_et) EditText passwordEt;

    public @BindView(R.id.scan_btn) Button scanBtn;

    public @BindView(R.id.lan_btn) Button lanBtn;

    public @BindView(R.id.cancel_btn) Button cancelBtn;

    public @BindView(R.id.ok_btn) Button okBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_manual);
        super.onCreate(savedInstanceState);
        ActivityManager.getInstance().addActivity(this);
        initView();
    }

    private void addDeviceToDB(LuCameraModel camera) {
        String id = idEt.getText().toString();
        // The id must be exactly 12 characters. An empty field gets the missing-id message, any
        // other length such as 3 gets the invalid-id message, and nothing is saved.
        if (id.length() != 12) {
            if (id.length() == 0) {
                UiUtil.showMsg(this, getString(R.string.add_dev_uid_invalid));
            } else {
                UiUtil.showMsg(this, getString(R.string.global_invalid_id));
            }
            return;
        }
        String name = nameEt.getText().toString();
        String password = passwordEt.getText().toString();

        // Only a new device is checked against stored ids; in edit mode the id field is disabled,
        // so the id is the model's own.
        if (camera == null) {
            if (LuPPCSDataCenter.getInstance().camModelForDevID(id) != null) {
                UiUtil.showMsg(this, getString(R.string.add_dev_uid_exist));
                return;
            }
        }
        if (camera == null) {
            LuPPCSDataCenter.getInstance().addDevice(id, password, name);
        } else {
            boolean needReconn = false;
            // The alias and password are written to the model before connecting. A changed
            // password also triggers a reconnect so the link uses the new one.
            if (!password.equals(camera.camPwd)) {
                needReconn = true;
            }
            camera.setCamAlias(name);
            camera.setCamPwd(password);
            LuPPCSDataCenter.getInstance().connectDevice(camera.devId,camera.camPwd);
            if(needReconn){
                LuPPCSDataCenter.getInstance().reconnectDevice(camera.devId);
            }

        }
        gotoDeviceList(id);

    }

    public void gotoDeviceList(String dev) {
        Intent intent = new Intent();
        intent.putExtra("devid", dev);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    private void initView() {
        this.setTitle(getString(R.string.add_dev_title));
        Intent intent = this.getIntent();
        String devId = intent.getStringExtra("devid");
        LuCameraModel camera = LuPPCSDataCenter.getInstance().camModelForDevID(devId);

        // Add mode starts with the default camera password. Edit mode fills the name, id and
        // password from the stored model and hides the scan and LAN buttons.
        passwordEt.setText(LuCameraModel.g_defaultCameraPwd);
        if (devId != null) {
            nameEt.setText(camera.camAlias);
            idEt.setText(devId);
            idEt.setEnabled(false);
            scanBtn.setVisibility(View.GONE);
            lanBtn.setVisibility(View.GONE);
            passwordEt.setText(camera.camPwd);
        }

        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without camera permission, a confirm dialog offers to open the app's settings
                // page; the scanner starts only once permission is held.
                if (LuUtils.lacksPermission(m_context, Manifest.permission.CAMERA)) {
                    UiUtil.showConfirmDialog(m_context, getString(R.string.lu_permission_request_title), getString(R.string.lu_permission_camera_message), new UiUtil.LuConfirmDialogInterface() {
                        @Override
                        public void didClickedOK() {
                            LuUtils.toSelfSetting(m_context);
                        }
                    });
                } else {
                    Intent intent = new Intent(ManualActivity.this, CaptureActivity.class);
                    startActivityForResult(intent, 0);
                }

            }
        });
        lanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ManualActivity.this, LanActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // camera is null in add mode, which makes addDeviceToDB add rather than update.
                addDeviceToDB(camera);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                // A scanned id fills both the id and name fields. The user still confirms it with
                // OK, which runs the length and duplicate checks.
                String result = data.getStringExtra("result");
                if (result != null) {
                    idEt.setText(result);
                    nameEt.setText(result);
                }
            }
            if (requestCode == 1) {
                // A LAN pick is added at once, with the default password and its id as the name;
                // LanActivity has already refused ids that are stored.
                String result = data.getStringExtra("result");
                LuPPCSDataCenter.getInstance().addDevice(result, LuCameraModel.g_defaultCameraPwd, result);
                gotoDeviceList(result);
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
