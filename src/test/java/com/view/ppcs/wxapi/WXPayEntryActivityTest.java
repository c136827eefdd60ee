/*
 * Makes the phone appear to have WeChat and sends a pay request through the WeChat SDK. The intent
 * of the activity that request starts is fed to WXPayEntryActivity, which must pass the result to
 * the buy screen's static fields and then close itself.
 */
package com.view.ppcs.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.view.ppcs.activity.Cloud.LuWillBuyCloudServiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * WeChat's answer to a payment reaches the buy screen through WXPayEntryActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WXPayEntryActivityTest {

    @Test
    public void payAnswerIsHandedToTheBuyScreen() {
        Application ctx = RuntimeEnvironment.getApplication();
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Registers a package under WeChat's name, so the phone appears to have WeChat installed.
        shadowOf(ctx.getPackageManager()).installPackage(wechat);
        // The flag is cleared first, so the later check proves that this answer set it.
        LuWillBuyCloudServiceActivity.handleWeiXinPayResult = false;

        // As LuWillBuyCloudServiceActivity sends the order; the stand-in answers "cancelled".
        WXAPIFactory.createWXAPI(ctx, null).sendReq(new PayReq());
        Intent answer = shadowOf(ctx).getNextStartedActivity();
        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();

        assertTrue(LuWillBuyCloudServiceActivity.handleWeiXinPayResult);
        assertEquals(-2, LuWillBuyCloudServiceActivity.weixinPayResult);
        assertTrue(activity.isFinishing());
    }
}
