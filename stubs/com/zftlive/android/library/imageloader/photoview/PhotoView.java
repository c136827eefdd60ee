/*
 * Stand-in for com.zftlive.android.library.imageloader.photoview.PhotoView, used from the layout
 * item_pager_image: an ImageView showing the whole picture (the app only loads pictures into it
 * and listens for long clicks).
 */
package com.zftlive.android.library.imageloader.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
