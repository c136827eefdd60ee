/*
 * Shows a segment tab as a title with an underline. The selected tab gets bold text and a visible
 * line, and the title turns gray when the tab is disabled. Init inflates the layout once; after
 * that, setSelected, setEnabled and setTitleText only restyle the two inner views.
 */
package com.view.ppcs.View;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.view.ppcs.R;

public class LuAlbumSegmentBtn extends LuBasicView {
    private Context m_context = null;
    private TextView mTitleTextView = null;
    private View mLineView = null;

    public LuAlbumSegmentBtn(@NonNull Context context) {
        super(context);
        Init(context);
    }

    public LuAlbumSegmentBtn(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuAlbumSegmentBtn(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    private void Init(Context context) {
        this.m_context = context;
        LayoutInflater.from(context).inflate(R.layout.view_lu_album_segment_btn, this, true);
        mTitleTextView = findViewById(R.id.title_textview);
        mLineView = findViewById(R.id.bottom_line_view);
    }

    /**
     * Does not call the superclass, so the view's built-in selected state stays unchanged; only
     * the bold text and the underline show the choice.
     */
    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            mTitleTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            showBottomLine(true);
        } else {
            mTitleTextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            showBottomLine(false);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // super.setEnabled above still records the state; this branch only switches the title
        // between the normal and disabled colors.
        if (enabled) {
            mTitleTextView.setTextColor(ContextCompat.getColor(m_context, R.color.generalTextColor));
        } else {
            mTitleTextView.setTextColor(ContextCompat.getColor(m_context, R.color.disableStateColor));
        }
    }

    public void showBottomLine(boolean show) {
        // Uses GONE rather than INVISIBLE, so the hidden line takes no space in the layout.
        int visible = show ? View.VISIBLE : View.GONE;
        mLineView.setVisibility(visible);
    }

    public void setTitleText(int resId) {
        mTitleTextView.setText(resId);
    }
}
