/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.paymentbutton.PayPalButton, used from the
 * layout view_lu_check_result_dialog_view. A tap builds the order through the app's CreateOrder;
 * the PayPal sheet cannot be opened from here, so the buyer never approves and the flow ends in
 * OnCancel: never paid.
 */
package com.paypal.checkout.paymentbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.paypal.checkout.approve.OnApprove;
import com.paypal.checkout.cancel.OnCancel;
import com.paypal.checkout.createorder.CreateOrder;
import com.paypal.checkout.createorder.CreateOrderActions;
import com.paypal.checkout.error.OnError;
import com.paypal.checkout.shipping.OnShippingChange;

public class PayPalButton extends Button {
    private CreateOrder mCreateOrder = null;
    private OnCancel mOnCancel = null;

    public PayPalButton(Context context) {
        this(context, null);
    }

    public PayPalButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public PayPalButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setText("PayPal");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCreateOrder == null) {
                    return;
                }
                mCreateOrder.create(new CreateOrderActions());
                if (mOnCancel != null) {
                    mOnCancel.onCancel();
                }
            }
        });
    }

    public void setup(CreateOrder createOrder, OnApprove onApprove, OnShippingChange onShippingChange,
                      OnCancel onCancel, OnError onError) {
        mCreateOrder = createOrder;
        mOnCancel = onCancel;
    }
}
