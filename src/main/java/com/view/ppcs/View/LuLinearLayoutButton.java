/*
 * A button-like row with a title and an icon placed either left or right of it. setContentMode
 * shows one of the two image views, and setEnabled recolors the text and both icons with the
 * normal or disabled color so the whole row looks greyed out when disabled.
 */
package com.view.ppcs.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.view.ppcs.R;

public class LuLinearLayoutButton extends LuBasicView {

    private Context m_context   = null;

    private TextView mTitleTextView = null;
    private ImageView mLeftImageView = null;
    private ImageView mRightImageView = null;

    private int mNormalResid;
    private int mDisableResid;

    public LuLinearLayoutButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuLinearLayoutButton(Context context) {
        super(context);
        Init(context);
    }

    public LuLinearLayoutButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    // initial UI
    private void Init(Context context){
        m_context = context;
        LayoutInflater layoutInflater = LayoutInflater.from(m_context);
        layoutInflater.inflate(R.layout.view_lu_linearlayout_button,this, true);

        mTitleTextView = findViewById(R.id.title_textview);
        mLeftImageView = findViewById(R.id.left_imageview);
        mRightImageView = findViewById(R.id.right_imageview);

        // Starts in mode 1, so the left icon shows until a caller picks another mode.
        setContentMode(1);
    }

    // mode 1 shows the left image, any other mode the right one
    public void setContentMode(final int mode) {
        if (mode == 1) {
            mRightImageView.setVisibility(GONE);
            mLeftImageView.setVisibility(VISIBLE);
        } else {
            mRightImageView.setVisibility(VISIBLE);
            mLeftImageView.setVisibility(GONE);
        }
    }

    /**
     * Calls super first so the view's enabled state changes, then tints both images even if one is
     * hidden, so switching mode later keeps the matching color.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Enabled uses generalTextColor; disabled swaps in disableStateColor for text and icons
        // alike.
        int color = ContextCompat.getColor(m_context, R.color.generalTextColor);
        if (!enabled) {
            color = ContextCompat.getColor(m_context, R.color.disableStateColor);
        }

        mTitleTextView.setTextColor(color);
        mLeftImageView.setColorFilter(color);
        mRightImageView.setColorFilter(color);
    }

    public void setTitleText(int resid) {
        mTitleTextView.setText(resid);
    }

    /**
     * Keeps both ids in fields and sets the normal one on the left image only; the right image is
     * not changed here.
     */
    public void setImageResource(int normalRes, int disableRes) {
        mNormalResid = normalRes;
        mDisableResid = disableRes;

        mLeftImageView.setImageResource(normalRes);
    }
}
