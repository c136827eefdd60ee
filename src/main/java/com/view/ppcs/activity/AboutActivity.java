package com.view.ppcs.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.view.ppcs.AppApplication;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.util.LuDefaultSetting;

/**
 * Shows the app version and lets the user turn the log mode on or off. The log mode is read when
 * the app starts (AppApplication.onCreate), so a change takes effect on the next start; while it is
 * on, the current log file is shown.
 */
public class AboutActivity extends BaseActivity {
    private static final String TAG = "AboutActivity";

    private TextView mVersionTextView;
    private CompoundButton mLogSwitch;
    private TextView mLogPathTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_about);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.app_name));

        mVersionTextView = findViewById(R.id.version_tv);
        mLogSwitch = findViewById(R.id.log_switch);
        mLogPathTextView = findViewById(R.id.log_path_tv);

        mVersionTextView.setText(String.format("%s (%d)", getAPPVer(), AppApplication.getAppVersionCode(m_context)));

        mLogSwitch.setChecked(LuDefaultSetting.getLogcatMode(m_context));
        mLogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LuDefaultSetting.setLogcatMode(m_context, isChecked);
            }
        });

        // g_logPath is set only when the app started in log mode.
        mLogPathTextView.setText(AppApplication.isLogcatMode && AppApplication.g_logPath != null ? AppApplication.g_logPath : "");
    }

    /**
     * Returns an empty string when the package info cannot be found.
     */
    private String getAPPVer() {
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
}
