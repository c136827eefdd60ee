/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.config.UIConfig.
 */
package com.paypal.checkout.config;

public class UIConfig {
    public final boolean showExitSurveyDialog;

    public UIConfig(boolean showExitSurveyDialog) {
        this.showExitSurveyDialog = showExitSurveyDialog;
    }
}
