package com.view.ppcs.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells when the whole app comes to the front or goes to the back, by counting the started
 * activities. Moving from one activity of the app to another never reaches zero, so it reports
 * nothing.
 */
public class AppFrontBackHelper {
    private OnAppStatusListener mOnAppStatusListener;
    private int mActivityStartCount = 0;
    // An activity re-created for a configuration change stops and starts again without the app
    // leaving the front.
    private boolean mIsChangingConfigurations = false;

    public AppFrontBackHelper() {
    }

    public void register(Application application, OnAppStatusListener listener) {
        mOnAppStatusListener = listener;
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            mActivityStartCount++;
            if (mActivityStartCount == 1 && !mIsChangingConfigurations && mOnAppStatusListener != null) {
                mOnAppStatusListener.onFront();
            }
            mIsChangingConfigurations = false;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            mActivityStartCount--;
            mIsChangingConfigurations = activity.isChangingConfigurations();
            if (mActivityStartCount == 0 && !mIsChangingConfigurations && mOnAppStatusListener != null) {
                mOnAppStatusListener.onBack();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public interface OnAppStatusListener {
        void onFront();

        void onBack();
    }
}
