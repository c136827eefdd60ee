/*
 * Lets the user pick a cloud service plan for one camera, pay for it and have the server confirm
 * the payment. onCreate finds the camera from the "devid" extra, sets up the option buttons and
 * loads the price list and cloud status in the background. Each option tap re-runs
 * updateCurrentPrice, which fills the buttons from that JSON and stores the chosen plan in
 * mSelectedServiceInfo. Confirming goes to PayPal when LuCloudHttpUtil.paytype is 3, and otherwise
 * to a dialog offering Alipay or WeChat Pay; each path first asks the server to create an order
 * and keeps its serial in mOrderId. checkPayResult or checkPayPalPayResult then confirms the
 * payment with the server, notifies the static listener and the data center, and closes the
 * screen; WeChat results come back through static flags read in onResume.
 */
package com.view.ppcs.activity.Cloud;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.paypal.checkout.PayPalCheckout;
import com.paypal.checkout.approve.Approval;
import com.paypal.checkout.approve.OnApprove;
import com.paypal.checkout.cancel.OnCancel;
import com.paypal.checkout.config.CheckoutConfig;
import com.paypal.checkout.config.Environment;
import com.paypal.checkout.config.PaymentButtonIntent;
import com.paypal.checkout.config.SettingsConfig;
import com.paypal.checkout.config.UIConfig;
import com.paypal.checkout.createorder.CreateOrder;
import com.paypal.checkout.createorder.CreateOrderActions;
import com.paypal.checkout.createorder.CurrencyCode;
import com.paypal.checkout.createorder.OrderIntent;
import com.paypal.checkout.createorder.UserAction;
import com.paypal.checkout.error.ErrorInfo;
import com.paypal.checkout.error.OnError;
import com.paypal.checkout.order.Amount;
import com.paypal.checkout.order.AppContext;
import com.paypal.checkout.order.CaptureOrderResult;
import com.paypal.checkout.order.OnCaptureComplete;
import com.paypal.checkout.order.OrderRequest;
import com.paypal.checkout.order.PurchaseUnit;
import com.paypal.checkout.shipping.OnShippingChange;
import com.paypal.checkout.shipping.ShippingChangeActions;
import com.paypal.checkout.shipping.ShippingChangeData;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.view.ppcs.AppApplication;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.View.LuCloudCheckBtn;
import com.view.ppcs.View.LuSelectPayTypeDialog;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.util.LuCloudHttpUtil;
import com.view.ppcs.util.UiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in instance fields shared by the UI thread and the background steps of
 * several AsyncTasks; the static fields carry the listener, the PayPal setup flag and the WeChat
 * result across instances.
 */
public class LuWillBuyCloudServiceActivity extends BaseActivity {

    /**
     * Callback raised once the server confirms a purchase; checkPayResult and checkPayPalPayResult
     * call it from their background step, not on the UI thread.
     */
    public static interface LuWillBuyCloudServiceInterface {
        public void didBuyCloudService();
    }

    /**
     * Static, so a listener set through setInterface also applies to later instances of this
     * screen until it is replaced; null means nobody is told.
     */
    private static LuWillBuyCloudServiceInterface mInterface = null;

    public static void setInterface(LuWillBuyCloudServiceInterface in) {
        mInterface = in;
    }

    /**
     * Camera whose devId goes into every server call; resolved in onCreate from the "devid" extra.
     */
    private LuCameraModel mCamModel;

    private TextView mExpireDateTextview = null;
    private TextView mDevidTextview = null;

    /**
     * The two record-mode buttons form a pair that the action methods keep mutually exclusive;
     * updateCurrentPrice maps all-day to record_type 1 and this one to 2.
     */
    private Button mAlarmRECBtn;

    private Button mAlldayRECBtn;

    /**
     * Alarm sub-options, shown only in alarm mode: picture push switches to the single one-off
     * offer, cloud alarm recording to the storage and duration grids.
     */
    private LuCloudCheckBtn mAlarmPicPushBtn;
    private LuCloudCheckBtn mAlarmCloudBtn;

    private LinearLayout mAlarmTypeLayout;
    /**
     * Holds mOnlyoneBtn, the single never-expiring picture-push offer, which is visible only while
     * picture push is chosen.
     */
    private LinearLayout mServiceOnlyoneLayout;
    private LuCloudCheckBtn mOnlyoneBtn;

    private LinearLayout mCycleLayout;

    private LinearLayout mServiceLayout;

    /**
     * Storage-length choices; button index 0 to 2 matches entry j of a record type's data array in
     * updateCurrentPrice.
     */
    private LuCloudCheckBtn mCycleBtn1;
    private LuCloudCheckBtn mCycleBtn2;
    private LuCloudCheckBtn mCycleBtn3;

    /**
     * Duration and price choices; button index 0 to 2 matches entry k of the selected storage
     * entry's inner data array.
     */
    private LuCloudCheckBtn mServiceBtn1;
    private LuCloudCheckBtn mServiceBtn2;
    private LuCloudCheckBtn mServiceBtn3;

    private Button mConfirmBtn = null;

    /**
     * Price list from getServicePriceList; it stays null until the background step of
     * loadPriceInfo returns, and while it is null updateCurrentPrice does nothing.
     */
    private JSONObject mPriceJson = null;
    /**
     * Cloud status of this camera; confirmBtnAction reads its service_istimeout and end_time
     * fields.
     */
    private JSONObject mCloudInfoJson = null;

    /**
     * JSON object of the plan currently chosen, set by updateCurrentPrice; the pay methods read
     * service_id and a price field from it, so it has to be set before the user confirms.
     */
    private JSONObject mSelectedServiceInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_will_buy_cloud_service);
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.cloud_title));

        findViewById(R.id.top_bar_line).setVisibility(View.GONE);

        // The caller has to supply this extra; setupSubviews uses the model returned for it
        // without a null check.
        String devid = getIntent().getStringExtra("devid");
        mCamModel = LuPPCSDataCenter.getInstance().camModelForDevID(devid);

        // setupSubviews selects the default options, but the price fields stay empty until
        // loadPriceInfo finishes and calls updateCurrentPrice again.
        setupSubviews();
        loadPriceInfo();

        // Clears any WeChat flag left from an earlier purchase so onResume does not act on an old
        // result.
        handleWeiXinPayResult = false;
        // Raised here and cleared in onDestroy, so it spans this screen's lifetime.
        AppApplication.isBackgroundRun = true;

        // The PayPal SDK is configured at most once per process, guarded by the static
        // g_didInitPaypal, and only when the pay type is PayPal; the config sets the live
        // environment, USD, pay-now capture and the return URL.
        if (!g_didInitPaypal && LuCloudHttpUtil.paytype == 3) {
            g_didInitPaypal = true;
            PayPalCheckout.setConfig(
                    new CheckoutConfig(
                            AppApplication.getInstance(),
                            UiUtil.getPaypalClientID(false),
                            Environment.LIVE,
                            CurrencyCode.USD,
                            UserAction.PAY_NOW,
                            PaymentButtonIntent.CAPTURE,
                            new SettingsConfig(
                                    true,
                                    false ),
                            new UIConfig(true),
                            "com.view.ppcs://paypalpay"
                    )
            );
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppApplication.isBackgroundRun = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The WeChat outcome arrives outside this activity; when the static flag is set, the
        // stored code decides what happens: 0 starts a server check, -2 shows the cancel message
        // and anything else shows the failure message.
        if (handleWeiXinPayResult) {
            // Cleared first so that a later resume does not repeat the check.
            handleWeiXinPayResult = false;

            if (LuWillBuyCloudServiceActivity.weixinPayResult == 0) {
                checkPayResult();
            }
            else if (LuWillBuyCloudServiceActivity.weixinPayResult == -2) {
                showMsg(m_context, getString(R.string.cloud_did_cancel_order));
            }
            else {
                showMsg(m_context, getString(R.string.cloud_apple_buy_failed));
            }
        }
    }

    /**
     * Looks up every view and sets the start state: all-day recording, first storage length and
     * first duration. The three action calls at the end reuse the tap handlers, so the visibility
     * and selection rules are kept in one place.
     */
    private void setupSubviews() {
        mExpireDateTextview = (TextView)findViewById(R.id.expire_date_textview);

        mDevidTextview = (TextView)findViewById(R.id.devid_textview);
        // Reads mCamModel directly, so a devid without a camera model fails here.
        mDevidTextview.setText(mCamModel.devId);

        mAlarmRECBtn = (Button)findViewById(R.id.alarm_rec_btn);

        mAlldayRECBtn = (Button)findViewById(R.id.allday_rec_btn);
        mAlldayRECBtn.setSelected(true);
        mAlarmRECBtn.setSelected(false);

        mAlarmTypeLayout = (LinearLayout) findViewById(R.id.alarm_type_layout);
        mAlarmPicPushBtn = (LuCloudCheckBtn)findViewById(R.id.alarm_push_pic_btn);
        mAlarmPicPushBtn.setSelected(false);
        mAlarmPicPushBtn.setTitleText(R.string.cloud_push_picture);

        mAlarmCloudBtn = (LuCloudCheckBtn)findViewById(R.id.alarm_cloud_btn);
        mAlarmCloudBtn.setSelected(true);
        mAlarmCloudBtn.setTitleText(R.string.cloud_alarm_record);

        mServiceOnlyoneLayout = (LinearLayout) findViewById(R.id.service_onlyone_layout);
        mOnlyoneBtn = (LuCloudCheckBtn)findViewById(R.id.service_onlyone_btn);
        mOnlyoneBtn.showPrice();
        mOnlyoneBtn.setSubtitleText(getString(R.string.cloud_never_expire));

        mServiceLayout = (LinearLayout) findViewById(R.id.service_layout);
        mServiceBtn1 = (LuCloudCheckBtn)findViewById(R.id.service_1_btn);
        mServiceBtn1.showPrice();
        mServiceBtn2 = (LuCloudCheckBtn)findViewById(R.id.service_2_btn);
        mServiceBtn2.showPrice();
        mServiceBtn3 = (LuCloudCheckBtn)findViewById(R.id.service_3_btn);
        mServiceBtn3.showPrice();

        mCycleLayout = (LinearLayout) findViewById(R.id.cycle_layout);
        mCycleBtn1 = (LuCloudCheckBtn)findViewById(R.id.cycle_1_btn);
        mCycleBtn2 = (LuCloudCheckBtn)findViewById(R.id.cycle_2_btn);
        mCycleBtn3 = (LuCloudCheckBtn)findViewById(R.id.cycle_3_btn);

        mConfirmBtn = (Button)findViewById(R.id.confirm_button);

        alldayRECBtnAction(mAlldayRECBtn);
        cycleBtnAction(mCycleBtn1);
        serviceBtnAction(mServiceBtn1);
    }

    /**
     * All-day mode has no alarm sub-options, so this hides them and forces cloud-alarm mode. The
     * push-picture branch of updateCurrentPrice needs the alarm button selected, so it cannot be
     * reached while all-day is chosen.
     */
    public void alldayRECBtnAction(View sender) {
        mAlarmTypeLayout.setVisibility(View.GONE);

        mAlldayRECBtn.setSelected(true);
        mAlarmRECBtn.setSelected(false);

        alarmCloudBtnAction(mAlarmCloudBtn);
    }

    /**
     * Shows the alarm sub-options and keeps whichever of picture push or cloud alarm was last
     * selected, then updates the prices.
     */
    public void alarmRECBtnAction(View sender) {
        mAlarmTypeLayout.setVisibility(View.VISIBLE);

        mAlldayRECBtn.setSelected(false);
        mAlarmRECBtn.setSelected(true);

        try {
            updateCurrentPrice();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picture push is sold as one never-expiring item, so the storage and duration grids are
     * hidden and the single offer is shown instead.
     */
    public void alarmPicPushBtnAction(View sender) {
        mCycleLayout.setVisibility(View.GONE);
        mServiceLayout.setVisibility(View.GONE);
        mServiceOnlyoneLayout.setVisibility(View.VISIBLE);

        mAlarmPicPushBtn.setSelected(true);
        mAlarmCloudBtn.setSelected(false);

        try {
            updateCurrentPrice();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Brings back the storage and duration grids and hides the single picture-push offer.
     */
    public void alarmCloudBtnAction(View sender) {
        mCycleLayout.setVisibility(View.VISIBLE);
        mServiceLayout.setVisibility(View.VISIBLE);
        mServiceOnlyoneLayout.setVisibility(View.GONE);

        mAlarmPicPushBtn.setSelected(false);
        mAlarmCloudBtn.setSelected(true);

        try {
            updateCurrentPrice();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Radio-style behaviour: clears all three storage buttons, then selects the tapped one, which
     * has to be a LuCloudCheckBtn for the cast to work.
     */
    public void cycleBtnAction(View sender) {
        mCycleBtn1.setSelected(false);
        mCycleBtn2.setSelected(false);
        mCycleBtn3.setSelected(false);

        LuCloudCheckBtn curBtn = (LuCloudCheckBtn)sender;
        curBtn.setSelected(true);

        try {
            updateCurrentPrice();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same radio pattern for the duration buttons; the price shown and mSelectedServiceInfo follow
     * from the new pair of selections.
     */
    public void serviceBtnAction(View sender) {
        mServiceBtn1.setSelected(false);
        mServiceBtn2.setSelected(false);
        mServiceBtn3.setSelected(false);

        LuCloudCheckBtn curBtn = (LuCloudCheckBtn)sender;
        curBtn.setSelected(true);

        try {
            updateCurrentPrice();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pays for what updateCurrentPrice last selected. Picture push (alarm mode plus the push
     * button) charges message_price, unless is_open_message is already 1, in which case it only
     * reports that the feature was bought. Cloud plans charge price; when service_istimeout is
     * neither 0 nor 3, the user has to confirm first, with end_time shown in the prompt.
     */
    public void confirmBtnAction(View sender) {
        if (mAlarmRECBtn.isSelected() && mAlarmPicPushBtn.isSelected()) {
            try {
                if (mSelectedServiceInfo.getInt("is_open_message") == 1) {
                    mConfirmBtn.setText(getString(R.string.cloud_did_buy_push_picture));
                    showMsg(m_context, getString(R.string.cloud_did_buy_push_picture_msg));
                }
                else {
                    doShowPayInfoWithPrice(mSelectedServiceInfo.getString("message_price"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                int service_istimeout = mCloudInfoJson.getInt("service_istimeout");
                // Example: service_istimeout 3 goes straight to payment, while 1 shows the dialog
                // and pays only after OK.
                if (service_istimeout == 0 || service_istimeout == 3) {
                    doShowPayInfoWithPrice(mSelectedServiceInfo.getString("price"));
                }
                else {
                    // Service still running: ask before buying more
                    String end_time = mCloudInfoJson.getString("end_time");
                    String msg = getString(R.string.cloud_did_buy_confirm);
                    UiUtil.showConfirmDialog(m_context, getString(R.string.global_tip), String.format(msg, end_time), new UiUtil.LuConfirmDialogInterface() {
                        @Override
                        public void didClickedOK() {
                            try {
                                doShowPayInfoWithPrice(mSelectedServiceInfo.getString("price"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pay type 3 skips the dialog and goes to PayPal. Otherwise the dialog's caption is the
     * confirm button's text, which includes the price; choice 1 runs Alipay, choice 2 runs WeChat
     * Pay, and any other value does nothing.
     */
    public void doShowPayInfoWithPrice(String price) {
        if (LuCloudHttpUtil.paytype == 3) {
            doPaypalPay();
            return;
        }

        LuSelectPayTypeDialog.Builder builder = new LuSelectPayTypeDialog.Builder(m_context,
                mConfirmBtn.getText().toString(),
                new LuSelectPayTypeDialog.LuSelectPayTypeDialogCallback() {
                    @Override
                    public void willPayWithType(int type) {
                        if (type == 1) {
                            doAliPay();
                        } else if (type == 2) {
                            doWeixinPay();
                        }
                    }
                });

        LuSelectPayTypeDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Rebuilds button titles, prices and the confirm text from mPriceJson for the current
     * selection, and stores the chosen plan in mSelectedServiceInfo. It returns quietly until the
     * prices are loaded.
     */
    public void updateCurrentPrice() throws JSONException {
        if (mPriceJson == null) {
            return;
        }

        // Picture-push branch: only the first entry of message_service_data is used, for both the
        // price and the is_open_message state.
        if (mAlarmRECBtn.isSelected() && mAlarmPicPushBtn.isSelected()) {
            JSONArray jsonArray = (JSONArray)mPriceJson.getJSONArray("message_service_data");
            JSONObject service = jsonArray.getJSONObject(0);

            String price = service.getString("message_price");
            mOnlyoneBtn.setPrice(String.format("%s%s", LuCloudHttpUtil.priceUnit(), price));

            if (service.getInt("is_open_message") == 1) {
                mConfirmBtn.setText(getString(R.string.cloud_did_buy_push_picture));
            }
            else {
                mConfirmBtn.setText(String.format("%s: %s%s", getString(R.string.cloud_buy_confirm), LuCloudHttpUtil.priceUnit(), price));
            }
            mSelectedServiceInfo = service;
            mGoodsName = String.format("%s $%s%s", getString(R.string.cloud_push_picture), price, getString(R.string.cloud_never_expire));
        }
        else {
            // The buttons are listed in on-screen order so that a JSON array index picks the
            // matching button; more than three entries at either level would run past these lists.
            List<LuCloudCheckBtn> dateButtons = new ArrayList<>();
            dateButtons.add(mCycleBtn1);
            dateButtons.add(mCycleBtn2);
            dateButtons.add(mCycleBtn3);

            List<LuCloudCheckBtn> timeButtons = new ArrayList<>();
            timeButtons.add(mServiceBtn1);
            timeButtons.add(mServiceBtn2);
            timeButtons.add(mServiceBtn3);

            JSONArray cloudData = mPriceJson.getJSONArray("cloud_service_data");

            // record_type 1: all day, 2: alarm record
            int recordType = 1;
            if (!mAlldayRECBtn.isSelected()) {
                recordType = 2;
            }

            // Example: in alarm mode, with the second storage button and the first duration button
            // selected, the loop skips record_type 1 entries, titles all storage buttons from the
            // record_type 2 entry, and takes that entry's data[1].data[0] as mSelectedServiceInfo
            // and its price for the confirm text.
            for (int i = 0; i < cloudData.length(); i++) {
                JSONObject obj = cloudData.getJSONObject(i);
                if (recordType != obj.getInt("record_type")) {
                    continue;
                }

                JSONArray data = obj.getJSONArray("data");
                for (int j = 0; j < data.length(); j++) {
                    JSONObject oneData = data.getJSONObject(j);

                    int saveDay = oneData.getInt("save_day");
                    // Storage titles are refreshed for every entry, but durations and prices only
                    // for the selected storage entry.
                    dateButtons.get(j).setTitleText(String.format("%d%s", saveDay , getString(R.string.global_unit_day)));

                    if (dateButtons.get(j).isSelected()) {
                        JSONArray subData = oneData.getJSONArray("data");
                        for (int k = 0; k < subData.length(); k++) {
                            JSONObject subOneData = subData.getJSONObject(k);

                            int month = subOneData.getInt("month_count");
                            String price = subOneData.getString("price");

                            timeButtons.get(k).setSubtitleText(String.format("%d%s", month, getString(R.string.global_one_month)));
                            timeButtons.get(k).setPrice(String.format("%s%s", LuCloudHttpUtil.priceUnit(), price));

                            if (timeButtons.get(k).isSelected()) {
                                mSelectedServiceInfo = subOneData;
                                mConfirmBtn.setText(String.format("%s: %s%s", getString(R.string.cloud_buy_confirm), LuCloudHttpUtil.priceUnit(), price));

                                String endTime = subOneData.getString("end_time");
                                // Keeps the first ten characters of end_time; a shorter value
                                // leaves the previous expiry text in place.
                                if (endTime.length() >= 10) {
                                    mExpireDateTextview.setText(String.format("%s %s", endTime.substring(0, 10), getString(R.string.cloud_expire_time)));
                                }

                                // The goods name joins the active record-mode button's label with
                                // the selected storage title.
                                mGoodsName = String.format("%s %s",
                                        mAlldayRECBtn.isSelected()?mAlldayRECBtn.getText().toString():mAlarmRECBtn.getText().toString(),
                                        dateButtons.get(j).getTitleText());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes two requests one after the other off the UI thread; the cloud info is only requested
     * once the price list has arrived. Both results must be non-null to show prices; otherwise the
     * wait dialog closes and an OK-only error dialog finishes the screen.
     */
    public void loadPriceInfo() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                UiUtil.showWaitDialog(m_context, getString(R.string.wait));
            }

            @Override
            protected Void doInBackground(Void... params) {
                mPriceJson = LuCloudHttpUtil.getServicePriceList(mCamModel.devId);
                if (mPriceJson != null) {
                    mCloudInfoJson = LuCloudHttpUtil.getCloudInfoForDevid(mCamModel.devId);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (mPriceJson != null && mCloudInfoJson != null) {
                    try {
                        updateCurrentPrice();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    UiUtil.dismissWaitDialog();
                }
                else {
                    UiUtil.dismissWaitDialog();
                    UiUtil.showOnlyOKDialog(m_context, getString(R.string.global_tip), getString(R.string.global_net_error), new UiUtil.LuConfirmDialogInterface() {
                        @Override
                        public void didClickedOK() {
                            finish();
                        }
                    });
                }
            }
        }.execute();
    }

    private IWXAPI mWXAPI = null;

    /**
     * Stops early when WeChat is not installed, because the pay request could not be delivered.
     * Otherwise it creates a server order with pay type 2 and passes its signed fields to the
     * WeChat SDK; the outcome arrives later through weixinPayResult and onResume, not here.
     */
    private void doWeixinPay() {

        IWXAPI wxapi = WXAPIFactory.createWXAPI(m_context, null);
        boolean didInstall = wxapi.isWXAppInstalled();

        if (!didInstall) {
            showMsg(m_context, getString(R.string.cloud_call_weixin_failed));
            return;
        }

        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                UiUtil.showWaitDialog(m_context, getString(R.string.wait));
            }

            @Override
            protected JSONObject doInBackground(Void... voids) {
                try {
                    // Runs on the background thread; a JSONException while reading service_id
                    // turns into a null result and the network error message.
                    return LuCloudHttpUtil.createOrderWithDevid(mCamModel.devId, mSelectedServiceInfo.getString("service_id"), 2);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);
                if (result == null) {
                    showMsg(m_context, getString(R.string.global_net_error));
                    UiUtil.dismissWaitDialog();
                    return;
                }

                try {
                    if (!result.getBoolean("success")) {
                        showMsg(m_context, LuCloudHttpUtil.stringForErrorCode(m_context, result.getInt("result")));
                        UiUtil.dismissWaitDialog();
                        return;
                    }

                    JSONObject data = result.getJSONObject("data");
                    // Order serial number kept for the later checkPayResult query.
                    mOrderId = data.getString("order_serial_number");

                    mWXAPI = WXAPIFactory.createWXAPI(m_context, null);
                    // Registers the app ID with the SDK before sending; the PayReq fields are
                    // copied unchanged from the server's data object.
                    mWXAPI.registerApp(UiUtil.getWeixinAppID());
                    PayReq req = new PayReq();
                    req.appId = UiUtil.getWeixinAppID();
                    req.partnerId = data.getString("partnerid");
                    req.prepayId = data.getString("prepayid");
                    req.packageValue = data.getString("package");
                    req.nonceStr = data.getString("noncestr");
                    req.timeStamp = data.getString("timestamp");
                    req.sign = data.getString("sign");
                    mWXAPI.sendReq(req);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                UiUtil.dismissWaitDialog();
            }
        }.execute();
    }

    /**
     * Message code that carries the Alipay result map from the pay thread to mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int REQUEST_CODE_PAY_PAL = 10086;
    /**
     * Static, so the PayPal setup in onCreate runs once per process and not once per screen.
     */
    private static boolean g_didInitPaypal = false;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    Map<String, String> payResult = (Map<String, String>) msg.obj;
                    // Integer.valueOf throws on a missing or non-numeric resultStatus.
                    int resultStatus = Integer.valueOf(payResult.get("resultStatus"));
                    // These statuses may mean the order was paid, so ask the server
                    if (resultStatus == 9000 || resultStatus == 8000 || resultStatus == 6004) {
                        checkPayResult();
                    } else if (resultStatus == 6001) {
                        showMsg(m_context, getString(R.string.cloud_did_cancel_order));
                    } else {
                        showMsg(m_context, getString(R.string.cloud_apple_buy_failed));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Creates a server order with pay type 1, then hands its signed order string to Alipay. The
     * wait dialog closes as soon as the pay thread starts, and the result returns through
     * mHandler.
     */
    private void doAliPay() {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                UiUtil.showWaitDialog(m_context, getString(R.string.wait));
            }

            @Override
            protected JSONObject doInBackground(Void... voids) {
                try {
                    return LuCloudHttpUtil.createOrderWithDevid(mCamModel.devId, mSelectedServiceInfo.getString("service_id"), 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);
                if (result == null) {
                    showMsg(m_context, getString(R.string.global_net_error));
                    UiUtil.dismissWaitDialog();
                    return;
                }

                try {
                    if (!result.getBoolean("success")) {
                        showMsg(m_context, LuCloudHttpUtil.stringForErrorCode(m_context, result.getInt("result")));
                        UiUtil.dismissWaitDialog();
                        return;
                    }

                    JSONObject data = result.getJSONObject("data");
                    mOrderId = data.getString("order_serial_number");
                    final String aliPaySignPayStr = data.getString("aliPaySignPayStr");

                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // payV2 blocks until the payment flow ends, so it runs on its own
                            // thread and posts its result map to the UI thread.
                            PayTask alipay = new PayTask(LuWillBuyCloudServiceActivity.this);
                            Map<String, String> result = alipay.payV2(aliPaySignPayStr, true);
                            Log.i("alipay", result.toString());
                            Message msg = new Message();
                            msg.what = SDK_PAY_FLAG;
                            msg.obj = result;
                            mHandler.sendMessage(msg);
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                UiUtil.dismissWaitDialog();
            }
        }.execute();
    }

    /**
     * PayPal flow: first creates a server order with pay type 3 and keeps its serial in mOrderId,
     * then shows the pay dialog without a callback and attaches the PayPal button's handlers. The
     * SDK order is built in the create callback, approval triggers a capture, and a successful
     * capture is confirmed with the server using both order ids.
     */
    public void doPaypalPay() {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                UiUtil.showWaitDialog(m_context, getString(R.string.wait));
            }

            @Override
            protected JSONObject doInBackground(Void... voids) {
                try {
                    return LuCloudHttpUtil.createOrderWithDevid(mCamModel.devId, mSelectedServiceInfo.getString("service_id"), 3);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);
                if (result == null) {
                    showMsg(m_context, getString(R.string.global_net_error));
                    UiUtil.dismissWaitDialog();
                    return;
                }

                try {
                    if (!result.getBoolean("success")) {
                        showMsg(m_context, LuCloudHttpUtil.stringForErrorCode(m_context, result.getInt("result")));
                        UiUtil.dismissWaitDialog();
                        return;
                    }

                    JSONObject data = result.getJSONObject("data");
                    mOrderId = data.getString("order_serial_number");

                    // Cloud plans carry price and picture push carries message_price, so the key
                    // present decides which amount is charged; for example, a plan object with
                    // price "9.9" gives an amount of 9.9 USD.
                    String price = mSelectedServiceInfo.has("price")?
                            mSelectedServiceInfo.getString("price") :
                            mSelectedServiceInfo.getString("message_price");

                    LuSelectPayTypeDialog.Builder builder = new LuSelectPayTypeDialog.Builder(
                            m_context,
                            mConfirmBtn.getText().toString(),
                            null);

                    LuSelectPayTypeDialog dialog = builder.create();
                    dialog.show();

                    // The dialog was given no callback, so each handler below closes it itself.
                    builder.payPalButton.setup(
                        new CreateOrder() {
                            @Override
                            public void create(CreateOrderActions createOrderActions) {
                                Log.i("CaptureOrder", "create: ");
                                // One purchase unit in USD holding the chosen price, captured
                                // immediately with the pay-now action.
                                ArrayList<PurchaseUnit> purchaseUnits = new ArrayList<>();
                                purchaseUnits.add(
                                        new PurchaseUnit.Builder()
                                                .amount(
                                                        new Amount.Builder()
                                                                .currencyCode(CurrencyCode.USD)
                                                                .value(price)
                                                                .build()
                                                )
                                                .build()
                                );
                                OrderRequest order = new OrderRequest(
                                        OrderIntent.CAPTURE,
                                        new AppContext.Builder()
                                                .userAction(UserAction.PAY_NOW)
                                                .build(),
                                        purchaseUnits
                                );
                                createOrderActions.create(order, (CreateOrderActions.OnOrderCreated) null);
                            }
                        },
                        new OnApprove() {
                            @Override
                            public void onApprove(Approval approval) {
                                Log.i("CaptureOrder", "getOrderId: " + approval.getData().getOrderId());
                                dialog.dismiss();
                                UiUtil.showWaitDialog(m_context, getString(R.string.wait));
                                // The capture runs after approval. Only an exact
                                // CaptureOrderResult.Success goes on to the server check; any
                                // other result is cast to CaptureOrderResult.Error so its message
                                // can be shown.
                                approval.getOrderActions().capture(new OnCaptureComplete() {
                                    @Override
                                    public void onCaptureComplete(CaptureOrderResult captureOrderResult) {
                                        Log.i("CaptureOrder", String.format("CaptureOrderResult: %s", captureOrderResult));
                                        if (captureOrderResult.getClass() == CaptureOrderResult.Success.class) {
                                            checkPayPalPayResult(approval.getData().getOrderId());
                                        }
                                        else {
                                            UiUtil.dismissWaitDialog();
                                            String errorMsg = String.format("%s: %s", getString(R.string.cloud_apple_buy_failed),
                                                    ((CaptureOrderResult.Error)captureOrderResult).getMessage());
                                            UiUtil.showOnlyOKDialog(m_context, getString(R.string.global_tip), errorMsg, null);
                                        }
                                    }
                                });
                            }
                        },
                        new OnShippingChange() {
                            @Override
                            public void onShippingChanged(ShippingChangeData shippingChangeData, ShippingChangeActions shippingChangeActions) {

                            }
                        },
                        new OnCancel() {
                            @Override
                            public void onCancel() {
                                Log.d("CaptureOrder", "Buyer cancelled the PayPal experience.");
                                dialog.dismiss();
                                showMsg(m_context, getString(R.string.cloud_did_cancel_order));
                            }
                        },
                        new OnError() {
                            @Override
                            public void onError(ErrorInfo errorInfo) {
                                Log.d("CaptureOrder", String.format("Error: %s", errorInfo));
                                dialog.dismiss();
                                String errorMsg = String.format("%s: %s", getString(R.string.cloud_apple_buy_failed), errorInfo.getReason());
                                UiUtil.showOnlyOKDialog(m_context, getString(R.string.global_tip), errorMsg, null);
                            }
                        }
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs right after the dialog is shown and closes the order-creation wait; an
                // approval later opens a new wait dialog.
                UiUtil.dismissWaitDialog();
            }
        }.execute();
    }

    /**
     * Server order serial from the latest createOrderWithDevid; both check methods send it and
     * show it in their retry prompts.
     */
    private String mOrderId = null;
    /**
     * Label built by updateCurrentPrice for the chosen plan.
     */
    private String mGoodsName = "";

    /**
     * Asks the server about the order in mOrderId. The UI step then notifies the data center if
     * the camera is online, shows success and closes the screen. A null result, a false success or
     * any other pay_status each show a retry dialog that calls this method again.
     */
    public void checkPayResult() {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                UiUtil.showWaitDialog(m_context, getString(R.string.wait));
            }

            @Override
            protected JSONObject doInBackground(Void... voids) {
                JSONObject result = LuCloudHttpUtil.queryOrderInfo(mCamModel.devId, mOrderId);
                try {
                    // The listener is called here on the background thread, before onPostExecute
                    // runs.
                    if (result != null && result.getBoolean("success") && result.getInt("pay_status") == 1) {
                        if (mInterface != null) {
                            mInterface.didBuyCloudService();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);

                if (result == null) {
                    UiUtil.dismissWaitDialog();
                    // Choosing try again calls this method again with the same mOrderId.
                    UiUtil.showConfirmDialog(m_context, getString(R.string.global_tip), String.format(getString(R.string.cloud_check_order_failed_with_neterror), mOrderId), getString(R.string.global_cancel), getString(R.string.cloud_try_again), new UiUtil.LuConfirmDialogInterface() {
                        @Override
                        public void didClickedOK() {
                            checkPayResult();
                        }
                    });
                    return;
                }

                try {
                    if (!result.getBoolean("success")) {
                        UiUtil.dismissWaitDialog();
                        // This reads return_code, while the order-creation paths read result for
                        // their error code.
                        int code = result.getInt("return_code");
                        String codeStr = LuCloudHttpUtil.stringForErrorCode(m_context, code);
                        UiUtil.showConfirmDialog(m_context, getString(R.string.global_tip), String.format(getString(R.string.cloud_check_order_failed_with_server_error), mOrderId, code, codeStr), getString(R.string.global_cancel), getString(R.string.cloud_try_again), new UiUtil.LuConfirmDialogInterface() {
                            @Override
                            public void didClickedOK() {
                                checkPayResult();
                            }
                        });
                        return;
                    }

                    if (result.getInt("pay_status") == 1) {
                        // The data center is only told while the camera is online; the purchase is
                        // reported as succeeded either way.
                        if (mCamModel.isOnline()) {
                            LuPPCSDataCenter.getInstance().notifyDidBuyCloudServiceForDevID(mCamModel.devId);
                        }
                        UiUtil.dismissWaitDialog();
                        showMsg(m_context, getString(R.string.cloud_apple_buy_succeed));
                        LuWillBuyCloudServiceActivity.this.finish();
                    }
                    else {
                        UiUtil.dismissWaitDialog();
                        UiUtil.showConfirmDialog(m_context, getString(R.string.global_tip), String.format(getString(R.string.cloud_check_order_failed_with_server_failed), mOrderId), getString(R.string.global_cancel), getString(R.string.cloud_try_again), new UiUtil.LuConfirmDialogInterface() {
                            @Override
                            public void didClickedOK() {
                                checkPayResult();
                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Closes the wait dialog on paths that end without returning, such as after a
                // JSONException.
                UiUtil.dismissWaitDialog();
            }
        }.execute();
    }

    /**
     * Same shape as checkPayResult, but verifies through checkPayPalOrder with both the server
     * order id and the PayPal order id. Here a true success alone counts as paid, with no
     * pay_status check, and each retry passes the same PayPal id.
     */
    public void checkPayPalPayResult(String paypalOrderId) {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                UiUtil.showWaitDialog(m_context, getString(R.string.wait));
            }

            @Override
            protected JSONObject doInBackground(Void... voids) {
                JSONObject result = LuCloudHttpUtil.checkPayPalOrder(mCamModel.devId, mOrderId, paypalOrderId);
                try {
                    if (result != null && result.getBoolean("success")) {
                        if (mInterface != null) {
                            mInterface.didBuyCloudService();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);

                if (result == null) {
                    UiUtil.dismissWaitDialog();
                    UiUtil.showConfirmDialog(m_context, getString(R.string.global_tip), String.format(getString(R.string.cloud_check_order_failed_with_neterror), mOrderId), getString(R.string.global_cancel), getString(R.string.cloud_try_again), new UiUtil.LuConfirmDialogInterface() {
                        @Override
                        public void didClickedOK() {
                            checkPayPalPayResult(paypalOrderId);
                        }
                    });
                    return;
                }

                try {
                    if (!result.getBoolean("success")) {
                        UiUtil.dismissWaitDialog();
                        int code = result.getInt("return_code");
                        String codeStr = LuCloudHttpUtil.stringForErrorCode(m_context, code);
                        UiUtil.showConfirmDialog(m_context, getString(R.string.global_tip), String.format(getString(R.string.cloud_check_order_failed_with_server_error), mOrderId, code, codeStr), getString(R.string.global_cancel), getString(R.string.cloud_try_again), new UiUtil.LuConfirmDialogInterface() {
                            @Override
                            public void didClickedOK() {
                                checkPayPalPayResult(paypalOrderId);
                            }
                        });
                        return;
                    }

                    if (mCamModel.isOnline()) {
                        LuPPCSDataCenter.getInstance().notifyDidBuyCloudServiceForDevID(mCamModel.devId);
                    }
                    UiUtil.dismissWaitDialog();
                    showMsg(m_context, getString(R.string.cloud_apple_buy_succeed));
                    LuWillBuyCloudServiceActivity.this.finish();

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unlike checkPayResult, the wait dialog is closed inside the catch instead of
                    // after the try block.
                    UiUtil.dismissWaitDialog();
                }
            }
        }.execute();
    }

    /**
     * Static so the WeChat result, which arrives outside this activity, can be read in onResume;
     * this class only ever clears the flag and acts on it only when it is true.
     */
    public static boolean handleWeiXinPayResult = false;
    /**
     * Compared in onResume against 0 and -2; any other value, including this initial one, counts
     * as a failure.
     */
    public static int weixinPayResult = -110;
}
