/*
 * Stand-in for com.aipn.AiPNSDK, the push SDK's set-up class. configAiPNSDK gives this install its
 * DPS push token (made once and kept in the app's preferences), which DPS_Service passes to
 * DPS_RecvNotify. It also gives g_fcmToken, made and kept the same way: it stands in for the FCM
 * token that the real SDK obtains from the push service (there is no Firebase here).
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
        g_dpsToken = keptToken(sp, "dps_token");
        g_fcmToken = keptToken(sp, "fcm_token");
        Log.d(TAG, "dps and fcm tokens set");
        return 0;
    }

    /** The token kept under key, made once on the first call. */
    private static String keptToken(SharedPreferences sp, String key) {
        String token = sp.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(key, token).apply();
        }
        return token;
    }
}
