/*
 * Stand-in for com.aipn.AiPNSDK, the push SDK's set-up class. configAiPNSDK gives this install its
 * DPS push token (made once and kept in the app's preferences), which DPS_Service passes to
 * DPS_RecvNotify. There is no Firebase here, so g_fcmToken stays null.
 */
package com.aipn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class AiPNSDK {
    private static final String TAG = "AiPNSDK";

    public static String g_dpsToken = null;
    public static String g_fcmToken = null;

    private static AiPNSDK g_instance = null;

    public static synchronized AiPNSDK getInstance() {
        if (g_instance == null) {
            g_instance = new AiPNSDK();
        }
        return g_instance;
    }

    public int configAiPNSDK(Context context) {
        SharedPreferences sp = context.getSharedPreferences("aipn_sdk", Context.MODE_PRIVATE);
        String token = sp.getString("dps_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("dps_token", token).apply();
        }
        g_dpsToken = token;
        Log.d(TAG, "dps token set");
        return 0;
    }
}
