package com.view.ppcs.util;

import android.content.Context;

/**
 * The screen size in pixels, in the current orientation.
 */
public class DisplayUtil {

    public static int widthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int heightPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
