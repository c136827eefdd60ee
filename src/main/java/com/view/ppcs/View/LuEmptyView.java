/*
 * Shows an empty-state hint made of an icon and a title line, both filled from resource ids
 * through setEmptyInfo. The icon is tinted with the theme color once in Init, and because the
 * filter belongs to the ImageView it also applies to any image set later.
 */
package com.view.ppcs.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.view.ppcs.R;

// 没有数据时候的提示视图
public class LuEmptyView extends LuBasicView {

    private Context m_context   = null;
    private LuEmptyViewCallback mInterface = null;

    private ImageView mImageView = null;
    private TextView mTextView = null;

    public interface LuEmptyViewCallback {
    }

    public LuEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuEmptyView(Context context) {
        super(context);
        Init(context);
    }

    public LuEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    // initial UI
    private void Init(Context context){
        m_context = context;
        LayoutInflater layoutInflater = LayoutInflater.from(m_context);
        layoutInflater.inflate(R.layout.view_lu_empty_view,this, true);

        mImageView = findViewById(R.id.imageview);
        mImageView.setColorFilter(ContextCompat.getColor(m_context, R.color.theamColor));
        mTextView  = findViewById(R.id.title_textview);
    }

    public void setInterface(LuEmptyViewCallback ui){
        mInterface = ui;
    }

    /**
     * Both arguments are resource ids: a string for the title and a drawable for the icon, which
     * keeps the tint set in Init.
     */
    public void setEmptyInfo(int tipsResid, int imgResid) {
        mTextView.setText(tipsResid);
        mImageView.setImageResource(imgResid);
    }
}
