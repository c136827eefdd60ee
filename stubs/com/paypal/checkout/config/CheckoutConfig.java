/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.config.CheckoutConfig: holds what the app
 * passes, nothing is paid with it.
 */
package com.paypal.checkout.config;

import android.app.Application;

import com.paypal.checkout.createorder.CurrencyCode;
import com.paypal.checkout.createorder.UserAction;

public class CheckoutConfig {
    public final Application application;
    public final String clientId;
    public final Environment environment;
    public final CurrencyCode currencyCode;
    public final UserAction userAction;
    public final PaymentButtonIntent paymentButtonIntent;
    public final SettingsConfig settingsConfig;
    public final UIConfig uiConfig;
    public final String returnUrl;

    public CheckoutConfig(Application application, String clientId, Environment environment,
                          CurrencyCode currencyCode, UserAction userAction,
                          PaymentButtonIntent paymentButtonIntent, SettingsConfig settingsConfig,
                          UIConfig uiConfig, String returnUrl) {
        this.application = application;
        this.clientId = clientId;
        this.environment = environment;
        this.currencyCode = currencyCode;
        this.userAction = userAction;
        this.paymentButtonIntent = paymentButtonIntent;
        this.settingsConfig = settingsConfig;
        this.uiConfig = uiConfig;
        this.returnUrl = returnUrl;
    }
}
