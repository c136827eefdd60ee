package com.view.ppcs.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * Small helpers: runtime permissions, the app's system settings page, and display texts for sizes
 * and times of day. Opening another screen is UiUtil.gotoActivity.
 */
public class LuUtils {

    /**
     * True when the permission is NOT granted.
     */
    public static boolean lacksPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * Opens this app's page in the system settings, where the user can grant a permission.
     */
    public static void toSelfSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * A byte count in MB with two decimals, e.g. 1572864 gives "1.50 MB"; sizes from 1 GB on are
     * shown in GB.
     */
    public static String stringFromBytes(long bytes) {
        double mb = bytes / (1024.0 * 1024.0);
        if (mb >= 1024) {
            return String.format(Locale.US, "%.2f GB", mb / 1024.0);
        }
        return String.format(Locale.US, "%.2f MB", mb);
    }

    /**
     * A second of the day as "HH:mm:ss", e.g. 3725 gives "01:02:05".
     */
    public static String timeFormatFromSecond(int secondOfDay) {
        int hour = secondOfDay / 3600;
        int minute = secondOfDay % 3600 / 60;
        int second = secondOfDay % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
    }
}
