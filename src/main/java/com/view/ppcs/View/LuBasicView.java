/*
 * A FrameLayout base class that gives subclasses a short log tag and a repeating timer driven by a
 * Handler. startTimer posts a runnable that reschedules itself and calls timerAction at the given
 * interval in milliseconds, and stopTimer cancels it. Subclasses override timerAction for their
 * periodic work.
 */
package com.view.ppcs.View;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LuBasicView extends FrameLayout {
    /**
     * Starts as the full class name of the runtime subclass; init shortens it to the simple name.
     */
    public String TAG = this.getClass().getName();
    private Handler mHandler = null;
    private boolean isStartTimer = false;
    private MyRunnable mRunnable = null;
    private int mTimerMSecond = 0;
    public int mTimerCount = 0;

    public LuBasicView(@NonNull Context context) {
        super(context);
        init(context, null, 0);
    }

    public LuBasicView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public LuBasicView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Keeps the part after the last dot, so com.view.ppcs.View.LuAlbumToolView becomes
     * LuAlbumToolView; a name with no dot is kept whole.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        String name = this.getClass().getName();
        int index = name.lastIndexOf(".");
        if (index > 0) {
            TAG = name.substring(index + 1);
        }
    }

    /*
        启动定时器
     */
    public void startTimer(int mSecond) {
        mTimerCount = 0;
        mTimerMSecond = mSecond;

        // A Handler built with no arguments binds to the calling thread's Looper, so the first
        // startTimer must run on a looper thread such as the UI thread.
        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);

                    if (isStartTimer) {
                        timerAction();
                    }
                }
            };
        }

        // Only the first call while the timer runs posts the runnable; a repeat call just resets
        // the count and changes the delay for later ticks.
        if (mRunnable == null) {
            mRunnable = new MyRunnable();
            mHandler.postDelayed(mRunnable, mTimerMSecond);
        }
    }

    /*
        停止定时器
     */
    public void stopTimer() {
        isStartTimer = false;
        Log.d(TAG, "stopTimer...");

        if (mRunnable != null) {
            // The handler is dropped as well, so the next startTimer creates a fresh one.
            mHandler.removeCallbacks(mRunnable);
            mRunnable = null;
            mHandler = null;
        }
    }

    /*
        定时器处理函数
     */
    public void timerAction() {
        Log.d(TAG, "timer action...");
        // Overrides should call super so that mTimerCount keeps counting ticks since the last
        // startTimer.
        mTimerCount++;
    }

    private class MyRunnable implements Runnable {

        @Override
        public void run() {
            timerAction();

            if (mHandler != null) {
                // The next tick is scheduled after timerAction returns, so each period is the
                // delay plus the time the action takes.
                mHandler.postDelayed(this, mTimerMSecond);
            }
        }
    }
}
