package com.view.ppcs.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.view.ppcs.activity.Cloud.LuWillBuyCloudServiceActivity;
import com.view.ppcs.util.UiUtil;

/**
 * WeChat opens this screen with the answer to a payment request. The answer is handed to
 * LuWillBuyCloudServiceActivity, which reads it in onResume (0 paid, -2 cancelled, other values
 * failed), and the screen closes at once.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXPayEntryActivity";
    private IWXAPI mWXAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWXAPI = WXAPIFactory.createWXAPI(this, UiUtil.getWeixinAppID());
        // Without an answer in the intent there is nothing to hand over.
        if (!mWXAPI.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mWXAPI.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "pay result " + resp.errCode);
        LuWillBuyCloudServiceActivity.weixinPayResult = resp.errCode;
        LuWillBuyCloudServiceActivity.handleWeiXinPayResult = true;
        finish();
    }
}
