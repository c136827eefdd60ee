/*
 * Handles two broadcasts, and only when the current OEM is g_oem_lookcam. The "timer" alarm that
 * DPS_Service arms around each blocking receive deinitializes DPS once DPS_API reports a
 * last-alive time above 40. The boot-completed broadcast starts the DPS server again through
 * FcmUtil.
 */
package com.torbemex.ppcs_api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.view.ppcs.AppApplication;
import com.view.ppcs.push.google.FcmUtil;
import com.view.ppcs.util.UiUtil;

public class Alarm_Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(UiUtil.g_current_oem != UiUtil.g_oem_lookcam)
            return;

        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("msg") && bundle.get("msg").equals("timer"))
        {
            // Out parameter: DPS_GetLastAliveTime writes element 0 and returns 0 on success.
            int[] tm_arr = new int[1];
            // Drop the DPS connection if it has not been alive for too long
            if (DPS_API.DPS_GetLastAliveTime(tm_arr) == 0) {
                if (tm_arr[0] > 40)
                {
                    DPS_API.DPS_DeInitialize();

                }
            }
        }

		String action = intent.getAction();
		if(action != null)
		{
			Log.v("Alarm_Receiver", action);
			if(action.equals("android.intent.action.BOOT_COMPLETED"))
			{
				FcmUtil instance = FcmUtil.getInstance(AppApplication.appContext);
				if(instance != null) {
					instance.starDpsServer();
				}
			}
		}
    }

}
