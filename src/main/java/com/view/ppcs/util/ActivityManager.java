package com.view.ppcs.util;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Remembers the app's open activities so that they can all be closed at once when the app leaves
 * the foreground. Nothing removes an activity when it closes, so closed ones are dropped here.
 */
public class ActivityManager {
    private static final String TAG = "ActivityManager";
    private static ActivityManager g_instance = null;
    private final List<Activity> mActivityList = new ArrayList<Activity>();

    public static synchronized ActivityManager getInstance() {
        if (g_instance == null) {
            g_instance = new ActivityManager();
        }
        return g_instance;
    }

    /**
     * Adding the same activity twice keeps one entry.
     */
    public synchronized void addActivity(Activity activity) {
        Iterator<Activity> iter = mActivityList.iterator();
        while (iter.hasNext()) {
            Activity old = iter.next();
            if (old.isFinishing() || old.isDestroyed()) {
                iter.remove();
            }
        }
        if (!mActivityList.contains(activity)) {
            mActivityList.add(activity);
        }
        Log.d(TAG, "activity count " + mActivityList.size());
    }

    public synchronized void finishAll() {
        for (Activity activity : mActivityList) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        mActivityList.clear();
    }
}
