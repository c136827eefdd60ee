/*
 * Stand-in for the AVLoadingIndicatorView library's com.wang.avi.AVLoadingIndicatorView, used from
 * the layout view_lu_playback_status: a spinner of eight dots, the bright one going round while
 * shown. show() makes it visible and turning, hide() stops and hides it.
 */
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setColor(Color.WHITE);
    }

    public void show() {
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hide() {
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = Math.min(cx, cy);
        if (r <= 0) {
            return;
        }
        int lit = (int) (SystemClock.uptimeMillis() / 100 % 8);
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2 * i / 8;
            mPaint.setAlpha(i == lit ? 255 : 90);
            canvas.drawCircle(cx + (float) (Math.cos(a) * r * 0.7), cy + (float) (Math.sin(a) * r * 0.7), r * 0.15f, mPaint);
        }
        if (getVisibility() == VISIBLE) {
            postInvalidateDelayed(100);
        }
    }
}
