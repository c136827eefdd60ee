/*
 * Opens LuWillBuyCloudServiceActivity for a saved camera, waits for the confirm button to show a
 * price, and follows each payment path that the set LuCloudHttpUtil.paytype offers. setUp saves
 * that static pay type, and tearDown restores it and deletes the devices in LuPPCSDataCenter,
 * because both outlive a single test. tapPay makes sure the Pay button is fully on screen before
 * clicking it, and payDialog returns the LuSelectPayTypeDialog that the click opens. The
 * Alipay/WeChat test checks each way back to the screen: a toast, the AlertDialog from the
 * purchase check, and the result activity for WeChat.
 */
package com.view.ppcs.activity.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.UiWait;
import com.view.ppcs.View.LuSelectPayTypeDialog;
import com.view.ppcs.util.LuCloudHttpUtil;
import com.view.ppcs.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Buying a plan: the prices load from the cloud server, every way to pay reaches its payment
 * stand-in, which answers "not paid", the screen says so, and the purchase check finds the order
 * unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class LuWillBuyCloudServiceActivityTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private StandIns mStandIns;
    private Application mCtx;
    /**
     * The static pay type as setUp found it, so tearDown can put it back after a test changes it.
     */
    private int mPaytype;

    @Before
    public void setUp() throws Exception {
        mCtx = RuntimeEnvironment.getApplication();
        mStandIns = StandIns.start(mTmp.newFolder());
        StandIns.saveCamera(mCtx, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
        mPaytype = LuCloudHttpUtil.paytype;
    }

    @After
    public void tearDown() {
        LuPPCSDataCenter.getInstance().deleteAllDevice();
        LuCloudHttpUtil.paytype = mPaytype;
        mStandIns.stop();
    }

    private ActivityController<LuWillBuyCloudServiceActivity> start(String price) throws Exception {
        // As LuCloudMainActivity.doBuyAction opens it.
        Intent intent = new Intent(mCtx, LuWillBuyCloudServiceActivity.class).putExtra("devid", StandIns.SAVED_ID);
        ActivityController<LuWillBuyCloudServiceActivity> controller = Robolectric.buildActivity(LuWillBuyCloudServiceActivity.class, intent).setup();
        Button confirm = controller.get().findViewById(R.id.confirm_button);
        // The button's text ends with the price once the prices have loaded, for example ¥20.00 or
        // $3.00.
        assertTrue("the prices", UiWait.until(() -> confirm.getText().toString().endsWith(price), 10000));
        return controller;
    }

    /** Taps the Pay button as a user would: scrolled into the window, where it shows whole. */
    private static void tapPay(Activity activity) {
        Button pay = activity.findViewById(R.id.confirm_button);
        // Asks the window to scroll the whole button into view; idle() then lets that scroll run.
        pay.requestRectangleOnScreen(new Rect(0, 0, pay.getWidth(), pay.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        Rect shown = new Rect();
        assertTrue("the Pay button on screen", pay.getGlobalVisibleRect(shown));
        // Full height visible and bottom within the decor view, so the button is not clipped by
        // the window.
        assertEquals(pay.getHeight(), shown.height());
        assertTrue(shown.bottom <= activity.getWindow().getDecorView().getHeight());
        pay.performClick();
    }

    private LuSelectPayTypeDialog payDialog(LuWillBuyCloudServiceActivity activity) {
        tapPay(activity);
        // The dialog the click opened is the latest one shown.
        return (LuSelectPayTypeDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the text view in which an AlertDialog shows its message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void alipayAndWeChatAreNotPaid() throws Exception {
        // AppApplication picks Alipay/WeChat for a zh_CN phone.
        LuCloudHttpUtil.paytype = LuCloudHttpUtil.LuCloudPayType_weixin_alipay;
        // Registers a package named com.tencent.mm with Robolectric's package manager, so a lookup
        // of that name finds it installed.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(mCtx.getPackageManager()).installPackage(wechat);
        ActivityController<LuWillBuyCloudServiceActivity> controller = start("¥20.00");
        LuWillBuyCloudServiceActivity activity = controller.get();
        String cancelled = activity.getString(R.string.cloud_did_cancel_order);

        // Alipay is the chooser's first choice.
        payDialog(activity).findViewById(R.id.confirm_button).performClick();
        assertTrue("Alipay's answer", UiWait.until(() -> cancelled.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Called directly to run the purchase check.
        activity.checkPayResult();
        assertTrue("the purchase check", UiWait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000));
        String notPaid = message(ShadowDialog.getLatestDialog());
        // The message format has its %1$s replaced by \d+, so any digits in that place match.
        assertTrue(notPaid, notPaid.matches(activity.getString(R.string.cloud_check_order_failed_with_server_failed).replace("%1$s", "\\d+")));
        // Dismissed so it is not mistaken for the next dialog.
        ShadowDialog.getLatestDialog().dismiss();

        // Clears the Alipay toast, so the final check sees only what the WeChat path shows.
        ShadowToast.reset();
        LuSelectPayTypeDialog dialog = payDialog(activity);
        dialog.findViewById(R.id.weixin_layout).performClick();
        dialog.findViewById(R.id.confirm_button).performClick();
        // Choosing WeChat starts another activity, so the test waits for that intent instead of a
        // toast.
        assertTrue("WeChat", UiWait.until(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        Intent answer = shadowOf(activity).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Pausing, running WXPayEntryActivity with the captured intent and then resuming takes the
        // screen away to the payment and back.
        controller.pause();
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();
        controller.resume();
        // The toast is already there when the screen resumes, with no wait.
        assertEquals(cancelled, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payPalIsNotPaid() throws Exception {
        // AppApplication picks PayPal for every other locale.
        LuCloudHttpUtil.paytype = LuCloudHttpUtil.LuCloudPayType_paypal;
        LuWillBuyCloudServiceActivity activity = start("$3.00").get();

        tapPay(activity);
        // The PayPal path also opens a LuSelectPayTypeDialog, and its payPalButton is used next.
        assertTrue("the PayPal button", UiWait.until(() -> ShadowDialog.getLatestDialog() instanceof LuSelectPayTypeDialog, 10000));
        ShadowDialog.getLatestDialog().findViewById(R.id.payPalButton).performClick();
        assertEquals(activity.getString(R.string.cloud_did_cancel_order), ShadowToast.getTextOfLatestToast());
    }
}
