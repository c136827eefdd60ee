/*
 * Stand-in for Alipay's com.alipay.sdk.app.PayTask. Alipay cannot be reached from here, so every
 * payment ends as the buyer leaving it: resultStatus 6001 (cancelled), never paid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private final Activity m_activity;

    public PayTask(Activity activity) {
        m_activity = activity;
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "Alipay is not reachable");
        return result;
    }
}
