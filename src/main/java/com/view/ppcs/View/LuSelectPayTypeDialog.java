/*
 * A payment-type dialog built through Builder. create inflates the layout and uses the static
 * LuCloudHttpUtil.paytype to choose which option rows and buttons are shown. It wires the rows to
 * the builder's onClick, which keeps mPaytype and each row's selected state in step. With paytype
 * 1, a confirm button reports the chosen type to the callback and dismisses the dialog. With
 * paytype 3, the rows and confirm button are hidden and the PayPalButton is shown; callers reach
 * it through the public field.
 */
package com.view.ppcs.View;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.paypal.checkout.paymentbutton.PayPalButton;
import com.view.ppcs.R;
import com.view.ppcs.util.LuCloudHttpUtil;

public class LuSelectPayTypeDialog extends Dialog {
    /**
     * Type codes passed to willPayWithType.
     */
    public static final int LuPayType_alipay = 1;
    public static final int LuPayType_weixin = 2;
    public static final int LuPayType_paypal = 3;
    public static final int LuPayType_apple = 4;

    public static interface LuSelectPayTypeDialogCallback {
        public void willPayWithType(int paytype);
    }

    /**
     * Both constructors set right gravity, but create later sets the window gravity to CENTER.
     */
    public LuSelectPayTypeDialog(Context context) {
        super(context);
        getWindow().getAttributes().gravity = Gravity.RIGHT;
    }

    public LuSelectPayTypeDialog(Context context, int theme) {
        super(context, theme);
        getWindow().getAttributes().gravity = Gravity.RIGHT;
    }

    /**
     * Keeps the views found by create, so calling create again re-inflates the layout and replaces
     * these references.
     */
    public static class Builder implements View.OnClickListener {

        private Context m_context;
        private String mTitle = "";

        private LinearLayout mAlipayLayout = null;
        private LinearLayout mWeixinLayout = null;
        private LinearLayout mPaypalLayout = null;

        private ImageButton mAlipayCheckBtn = null;
        private ImageButton mWeixinCheckBtn = null;
        private ImageButton mPaypalCheckBtn = null;
        /**
         * Starts as LuPayType_alipay until a row is clicked.
         */
        private int mPaytype = 1;

        /**
         * Filled by create; it stays null before create runs.
         */
        public PayPalButton payPalButton = null;

        private LuSelectPayTypeDialogCallback mInterface = null ;

        public Builder(Context context) {
            m_context = context;
        }

        public Builder(Context context, String title, LuSelectPayTypeDialogCallback inter){
            m_context = context;
            mInterface = inter;
            mTitle = title;
        }

        /**
         * Ignores its argument and only returns the builder for chaining.
         */
        public Builder setContentView(View v) {
            return this;
        }

        public LuSelectPayTypeDialog create() {
            LayoutInflater inflater = (LayoutInflater) m_context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LuSelectPayTypeDialog dialog = new LuSelectPayTypeDialog(m_context,
                    R.style.MyDialogStyle);

            View layout = inflater.inflate(R.layout.view_lu_check_result_dialog_view, null);

            mAlipayLayout = layout.findViewById(R.id.alipay_layout);
            mWeixinLayout = layout.findViewById(R.id.weixin_layout);
            mPaypalLayout = layout.findViewById(R.id.paypal_layout);

            // Otherwise the rows are clickable and their selection mirrors mPaytype, but the
            // PayPal row is hidden, so only the first two types can be picked.
            if(LuCloudHttpUtil.paytype == 3){
                mAlipayLayout.setVisibility(View.GONE);
                mWeixinLayout.setVisibility(View.GONE);
                mPaypalLayout.setVisibility(View.GONE);
            }else {
                mAlipayLayout.setOnClickListener(this);
                mWeixinLayout.setOnClickListener(this);
                mPaypalLayout.setOnClickListener(this);

                mAlipayLayout.setSelected(mPaytype == LuPayType_alipay);
                mWeixinLayout.setSelected(mPaytype == LuPayType_weixin);
                mPaypalLayout.setSelected(mPaytype == LuPayType_paypal);
                mPaypalLayout.setVisibility(View.GONE);
            }

            payPalButton = layout.findViewById(R.id.payPalButton);
            Button payment = layout.findViewById(R.id.confirm_button);
            // For any paytype other than 1 or 3, both buttons keep the visibility set in the
            // layout.
            if (LuCloudHttpUtil.paytype == 1) {
                payPalButton.setVisibility(View.GONE);
                payment.setVisibility(View.VISIBLE);
                payment.setText(mTitle);
                payment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mPaytype is read at click time, so the report carries the last row the
                        // user chose.
                        if (mInterface != null) {
                            mInterface.willPayWithType(mPaytype);
                        }
                        dialog.dismiss();
                    }
                });
            } else if (LuCloudHttpUtil.paytype == 3) {
                payPalButton.setVisibility(View.VISIBLE);
                payment.setVisibility(View.GONE);
            }

            dialog.addContentView(layout, new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.setContentView(layout);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setAttributes(lp);

            return dialog;
        }

        @Override
        public void onClick(View v) {
            if (v == mAlipayLayout) {
                mPaytype = LuPayType_alipay;
            }
            else if (v == mWeixinLayout) {
                mPaytype = LuPayType_weixin;
            }
            else if (v == mPaypalLayout) {
                mPaytype = LuPayType_paypal;
            }

            mAlipayLayout.setSelected(mPaytype == LuPayType_alipay);
            mWeixinLayout.setSelected(mPaytype == LuPayType_weixin);
            mPaypalLayout.setSelected(mPaytype == LuPayType_paypal);
        }
    }

}
