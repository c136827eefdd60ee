/*
 * Shows the more tab, with the app version and a link to the about screen. A tap on the version
 * row clears the stored uploaded device ids for kinds 1 and 2. It then uploads the push token
 * again on a worker thread and shows the version. This runs at most once every ten minutes.
 */
package com.view.ppcs.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.view.ppcs.AppApplication;
import com.view.ppcs.R;
import com.view.ppcs.activity.AboutActivity;
import com.view.ppcs.fragment.base.BaseFragment;
import com.view.ppcs.util.LuDefaultSetting;
import com.view.ppcs.util.UiUtil;

public class MoreFragment extends BaseFragment {
    RelativeLayout aboutRl;
    TextView verTv;
    /**
     * Time in milliseconds of the last accepted version-row tap. It starts at 0, so the first tap
     * always passes.
     */
    private long lastClearTime = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_more,null);
        setTitle(getString(R.string.tabbar_more),view);
        hiddenLeftIcon(view);
        initView(view);
        return view;
    }

    private void initView(View view) {
        verTv =  view.findViewById(R.id.app_ver_tv);
        verTv.setText(getAPPVer());
        view.findViewById(R.id.ver_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 10 * 60 * 1000 = 600000 ms. Taps within that time of the last accepted one are
                // ignored.
                if(System.currentTimeMillis()-lastClearTime < 10 * 60 * 1000){
                    return;
                }
                lastClearTime = System.currentTimeMillis();
                LuDefaultSetting.setUploadedDevids(getContext(),1, "");
                LuDefaultSetting.setUploadedDevids(getContext(),2, "");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AppApplication.uploadPushToken();
                    }
                }).start();

                UiUtil.showMsg(getContext(),getAPPVer());
            }
        });
        aboutRl = view.findViewById(R.id.about_ll);
        aboutRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        });
    }

    /**
     * Returns the installed versionName, or an empty string if the package info lookup fails.
     */
    private String getAPPVer() {
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return version;
    }
}
