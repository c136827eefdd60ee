/*
 * Stand-in for the HappyBubble library's com.xujiaji.happybubble.BubbleDialog: a dialog that shows
 * its content view next to the clicked view (below it, for Position.BOTTOM), over a clear or a
 * dimmed background. calBar(true) takes the status bar off the anchor's screen position, since
 * the window's y counts from below the status bar.
 */
package com.xujiaji.happybubble;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class BubbleDialog extends Dialog {
    public enum Position {
        BOTTOM
    }

    private View mContentView = null;
    private View mClickedView = null;
    private Position mPosition = Position.BOTTOM;
    private boolean mCalBar = false;

    public BubbleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public BubbleDialog setBubbleContentView(View view) {
        mContentView = view;
        setContentView(view);
        return this;
    }

    public BubbleDialog setClickedView(View view) {
        mClickedView = view;
        return this;
    }

    public BubbleDialog setPosition(Position position) {
        mPosition = position;
        return this;
    }

    public BubbleDialog setTransParentBackground() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return this;
    }

    public BubbleDialog calBar(boolean cal) {
        mCalBar = cal;
        return this;
    }

    @Override
    public void show() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        if (mClickedView != null) {
            int[] loc = new int[2];
            mClickedView.getLocationOnScreen(loc);
            int bar = 0;
            if (mCalBar) {
                int id = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
                bar = id > 0 ? getContext().getResources().getDimensionPixelSize(id) : 0;
            }
            window.setGravity(Gravity.TOP | Gravity.START);
            lp.x = loc[0];
            lp.y = loc[1] + mClickedView.getHeight() - bar;
        }
        window.setAttributes(lp);
        super.show();
    }
}
