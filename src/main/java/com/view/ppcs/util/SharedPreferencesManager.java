/*
 * Stores and reads two device ids under fixed keys in the private "APPPreference" file. Each
 * getter and setter pair shares one key, and both go through the two private helpers, which open
 * the preferences on every call.
 */
package com.view.ppcs.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers which device the device-file/message screens and the album showed last. A null id
 * means "none" and removes the stored value.
 */
public class SharedPreferencesManager {
    private final static String preferenceName = "APPPreference";
    private static final String g_lastDevFileOperateDevidKey = "g_lastDevFileOperateDevidKey";
    private static final String g_lastAlbumOperateDevidKey = "g_lastAlbumOperateDevidKey";

    public static String getLastDevFileOperateDevid(Context context) {
        return getString(context, g_lastDevFileOperateDevidKey);
    }

    public static void setLastDevFileOperateDevid(Context context, String devid) {
        setString(context, g_lastDevFileOperateDevidKey, devid);
    }

    public static String getLastAlbumOperateDevid(Context context) {
        return getString(context, g_lastAlbumOperateDevidKey);
    }

    public static void setLastAlbumOperateDevid(Context context, String devid) {
        setString(context, g_lastAlbumOperateDevidKey, devid);
    }

    private static String getString(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // Gives null when the key was never set or was removed by a null set, so callers must
        // handle null as "no device yet".
        return preferences.getString(key, null);
    }

    private static void setString(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // A null value removes the key instead of storing it, so a later read falls back to the
        // null default.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // commit writes to storage before returning and blocks the calling thread while doing so;
        // a read right after sees the new value.
        editor.commit();
    }
}
