/*
 * Stores app settings in the private SharedPreferences file "APPPreference". It keeps the saved
 * camera list as a Base64-encoded JSON array, Wi-Fi passwords as one JSON object keyed by SSID,
 * comma-separated uploaded device IDs per token, a logcat flag, and device IDs bound to numbered
 * slots. Every setter writes with commit(), which is synchronous, so a getter called right
 * afterwards sees the new value. Getters fall back to an empty list, an empty string, false or
 * null when nothing is stored.
 */
package com.view.ppcs.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.view.ppcs.DataCenter.LuCameraModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuDefaultSetting {
    private final static String preferenceName="APPPreference";
    public final static String TAG = "LuDefaultSetting";

    private static final String g_userDeviceInfo = "g_userDeviceInfo";
    private static final String g_configedWifiInfoKey = "g_configedWifiInfoKey";

    private static final String g_uploadedDevidsKey = "g_uploadedDevidsKey";
    private static final String g_enableLogcatKey = "g_enableLogcatKey";
    private static final String g_multiplayDevidKey = "g_multiplayDevidKey";

    /**
     * With no stored string it returns an empty list. If parsing fails partway, the cameras built
     * before the bad element are kept and returned.
     */
    public static List<LuCameraModel> getDeviceInfo(Context context){
        List<LuCameraModel> cameraList = new ArrayList<LuCameraModel>();
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        String deviceString = preferences.getString(g_userDeviceInfo, null);
        if(deviceString != null) {
            byte[] original = Base64.decode(deviceString, Base64.DEFAULT);
            // Decoding uses the platform default charset, matching the getBytes call in
            // setDeviceInfo, so the text survives the round trip.
            deviceString = new String(original);
            try {
                JSONArray array = new JSONArray(deviceString);
                for (int i = 0; i< array.length(); i++) {
                    JSONObject info = array.getJSONObject(i);
                    LuCameraModel newCameraInfo = new LuCameraModel(context, info);
                    cameraList.add(newCameraInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cameraList;
    }

    /**
     * Replaces the whole stored list; an empty list is saved as the encoding of "[]".
     */
    public static void setDeviceInfo(Context context, List<LuCameraModel> info) {
        JSONArray array = new JSONArray();
        for (LuCameraModel camera: info) {
            array.put(camera.toJsonObject(context));
        }
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String deviceString = array.toString();
        byte[] original = deviceString.getBytes();
        // Base64.DEFAULT adds line breaks to long output; getDeviceInfo decodes with the same
        // flag, which accepts them.
        deviceString = Base64.encodeToString(original, Base64.DEFAULT);
        editor.putString(g_userDeviceInfo, deviceString);
        editor.commit();
    }

    /**
     * Returns "" for a null SSID, no saved map, an unknown SSID or unparsable JSON. The log
     * records only whether a password was found, not the password itself.
     */
    public static String getPasswordBySSID(Context context, String ssid) {
        if (ssid == null) {
            return "";
        }
        String password = "";
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        String pwdlist = preferences.getString(g_configedWifiInfoKey, null);
        if(pwdlist != null) {
            try {
                JSONObject wifilist = new JSONObject(pwdlist);
                if (wifilist.has(ssid)) {
                    password = wifilist.getString(ssid);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "ssid = "+ssid+" pwd found = "+(password.length() > 0));
        return password;
    }

    /**
     * A null SSID or password is ignored without writing. Saving an SSID that is already stored
     * overwrites its password.
     */
    public static void setPasswordToSSID(Context context, String ssid, String password) {
        if (ssid == null || password == null) {
            return ;
        }

        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        JSONObject pwdlist = null;
        String ssidpwd = preferences.getString(g_configedWifiInfoKey, null);
        if(ssidpwd != null) {
            try {
                pwdlist = new JSONObject(ssidpwd);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            pwdlist = new JSONObject();
        }
        try {
            pwdlist.put(ssid, password);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(g_configedWifiInfoKey, pwdlist.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The key is the prefix plus the token's digits, e.g. token 3 reads "g_uploadedDevidsKey3".
     * Empty pieces are dropped, so "a,,b" gives [a, b] and "" gives an empty list.
     */
    public static List<String> getUploadedDevids(Context context, int tokenId) {
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        String devids = preferences.getString(g_uploadedDevidsKey+Integer.valueOf(tokenId).toString(), "");
        String[] array = devids.split(",");

        List<String> result = new ArrayList<>();
        for (int i = 0; i < array.length; i++) {
            if(array[i].length() > 0) {
                result.add(array[i]);
            }
        }
        Log.d(TAG, tokenId+" 上次上报的设备ID是: "+ result);
        return result;
    }

    public static void setUploadedDevids(Context context, int tokenId, String devids) {
        // Removes a single trailing comma, e.g. "a,b," becomes "a,b". A string ending in ",,"
        // keeps one comma, which the empty-piece filter in getUploadedDevids later ignores.
        if (devids.endsWith(",")) {
            devids = devids.substring(0, devids.length() - 1);
        }
        Log.d(TAG, tokenId+" 本次已经上报的设备ID是: "+ devids);
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(g_uploadedDevidsKey+Integer.valueOf(tokenId).toString(), devids);
        editor.commit();
    }

    /**
     * Always returns true; the context is not used.
     */
    public static boolean isEnableReportAppInfo(Context context) {
        return true;
    }

    /**
     * Returns false until setLogcatMode has stored a value.
     */
    public static boolean getLogcatMode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return preferences.getBoolean(g_enableLogcatKey, false);
    }

    public static void setLogcatMode(Context context, boolean enable) {
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(g_enableLogcatKey, enable);
        editor.commit();
    }

    /**
     * Slot keys are the prefix plus the index, e.g. index 2 uses "g_multiplayDevidKey2"; an empty
     * slot gives null.
     */
    public static String getBindedDevid(Context context, int index) {
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        String key = g_multiplayDevidKey + index;
        Log.d(TAG, "get "+index+" with key "+key);
        return preferences.getString(key, null);
    }

    public static void setBindedDevid(Context context, String devid, int index) {
        String key = g_multiplayDevidKey + index;
        Log.d(TAG, "set "+index+" with devid "+ devid +" and key "+key);
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Passing null removes the key, so getBindedDevid returns null for that slot again.
        if (devid == null){
            editor.remove(key);
        } else {
            editor.putString(key, devid);
        }
        editor.commit();
    }
}
