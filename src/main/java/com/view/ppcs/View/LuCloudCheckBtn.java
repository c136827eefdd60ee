/*
 * Shows a selectable plan card with a title, a subtitle and a price; a border and a check image
 * appear while it is selected. It keeps its own selection flag, which setSelected updates and
 * isSelected reports. showPrice switches the card from the plain title to the price layout.
 */
package com.view.ppcs.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.view.ppcs.R;

public class LuCloudCheckBtn extends LuBasicView {
    private Context m_context = null;
    private TextView mTitleTextView = null;
    private TextView mSubTitleTextview = null;
    private TextView mPriceTextview = null;
    private View mSelectedBorderView = null;
    private ImageView mSelectedImageView = null;
    /**
     * setSelected does not call the superclass, so isSelected returns this field rather than the
     * view's built-in state.
     */
    private boolean isSelected = false;

    public LuCloudCheckBtn(@NonNull Context context) {
        super(context);
        Init(context);
    }

    public LuCloudCheckBtn(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuCloudCheckBtn(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    private void Init(Context context) {
        this.m_context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.view_lu_cloud_check_btn, this, true);
        mTitleTextView = view.findViewById(R.id.title_textview);
        mSelectedBorderView = view.findViewById(R.id.selected_border_view);
        mSelectedImageView = view.findViewById(R.id.selected_flag_imageview);
        mSubTitleTextview = view.findViewById(R.id.sub_title_textview);
        // The price layout itself is not cached here; showPrice looks it up when it is called.
        mPriceTextview = view.findViewById(R.id.price_textview);
    }

    @Override
    public void setSelected(boolean selected) {
        isSelected = selected;

        if (isSelected) {
            // The border and the check image always change together, so they show the same
            // selection state.
            mSelectedBorderView.setVisibility(VISIBLE);
            mSelectedImageView.setVisibility(VISIBLE);
        } else {
            mSelectedBorderView.setVisibility(GONE);
            mSelectedImageView.setVisibility(GONE);
        }
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    public String getTitleText(){
        // Returns whatever text is shown, whether it was set from a resource id or from a string.
        return mTitleTextView.getText().toString();
    }

    public void setTitleText(int resId) {
        mTitleTextView.setText(resId);
    }

    public void setTitleText(String text) {
        mTitleTextView.setText(text);
    }

    public void setSubtitleText(String subtitle) {
        mSubTitleTextview.setText(subtitle);
    }

    public void setPrice(String price) {
        mPriceTextview.setText(price);
    }

    public void showPrice() {
        // Shows the price row and hides the title; nothing in this class switches back.
        View view = findViewById(R.id.price_layout);
        view.setVisibility(VISIBLE);
        mTitleTextView.setVisibility(View.GONE);
    }
}
