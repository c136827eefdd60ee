/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.config.SettingsConfig.
 */
package com.paypal.checkout.config;

public class SettingsConfig {
    public final boolean loggingEnabled;
    public final boolean shouldFailEligibility;

    public SettingsConfig(boolean loggingEnabled, boolean shouldFailEligibility) {
        this.loggingEnabled = loggingEnabled;
        this.shouldFailEligibility = shouldFailEligibility;
    }
}
