/*
 * An edit field that reports taps on its left or right compound drawable to an optional listener
 * while keeping normal editing behaviour, and that forces its text size to 14 on every draw.
 */
package com.view.ppcs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextDrawable extends AppCompatEditText {
    DrawableListener listener;

    public EditTextDrawable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditTextDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextDrawable(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable drawableLeft = getCompoundDrawables()[0];
        Drawable drawableRight = getCompoundDrawables()[2];
        // Only a finger lift counts as a tap, with x measured from the view's left edge; the right
        // zone lies between the drawable's outer edge and the right padding, e.g. width 300,
        // padding 10 and total padding 50 give 250 < x < 290.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            if (listener != null) {
                boolean isLeftClicked = x > getPaddingLeft() && x < getTotalPaddingLeft();
                boolean isRightClicked = x > getWidth() - getTotalPaddingRight() && x < getWidth() - getPaddingRight();
                if (drawableLeft != null && isLeftClicked) {
                    listener.onLeft();
                } else if (drawableRight != null && isRightClicked) {
                    listener.onRight();
                }
            }
        }
        // The event is always passed on, so cursor placement and focus still happen after a
        // drawable tap.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        setTextSize(14);
        super.onDraw(canvas);
    }

    public void setDrawableListener(DrawableListener listener) {
        this.listener = listener;
    }

    public interface DrawableListener {
        void onLeft();

        void onRight();
    }
}
