package com.view.ppcs.push.google;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.aipn.AiPNSDK;
import com.torbemex.ppcs_api.DPS_Service;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;

public class FcmUtil {

    private static final String TAG = "FcmUtil";

    public String appName;
    Context context;
    public static FcmUtil fcmUtil;

    private boolean isStartedDPSServer = false;

    public FcmUtil(Context context) {
        this.context = context;
    }

    /**
     * Returns null when no instance exists yet and context is null.
     */
    public static FcmUtil getInstance(Context context) {
        if (fcmUtil == null && context != null) {
            fcmUtil = new FcmUtil(context);
        }
        return fcmUtil;
    }


    /**
     * Starts the DPS server (DPS_Service) unless in AP mode or already started with a token.
     */
    public void starDpsServer() {
       // Returns without setting the flag, so a later call outside AP mode still runs.
       if (LuPPCSDataCenter.isAPModeWifi()) {
           Log.d(TAG, "is ap mode, will starDpsServer later...");
           return ;
       }

        // Starts DPS_Service, in the foreground from API 26 as its onCreate expects. A null token
        // lets this run again even after the first start, as the service waits for one.
        if (!isStartedDPSServer || AiPNSDK.g_dpsToken == null) {
            isStartedDPSServer = true;
            Log.v(TAG, "starDpsServer");
            Intent intent = new Intent(context, DPS_Service.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

}
