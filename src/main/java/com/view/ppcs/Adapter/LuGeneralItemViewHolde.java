/*
 * Caches the icon, arrow, title, detail and bottom divider of a general list row, hiding the icon
 * at construction so only callers that make it visible show one. showBottomLint toggles the
 * divider without leaving a gap.
 */
package com.view.ppcs.Adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.ppcs.R;

public class LuGeneralItemViewHolde {
	public ImageView iconImageView;
	public ImageView arrowImageView;
	public View bottomLine;
	public TextView titleTextView;
	public TextView detailTextView;

    //viewholder container
	public LuGeneralItemViewHolde(View container)
	{
		titleTextView = container.findViewById(R.id.title_textview);
		detailTextView = container.findViewById(R.id.detail_textview);
		
		iconImageView = container.findViewById(R.id.icon_imageview);
		// The icon starts GONE, so a row without one lays out as text only.
		iconImageView.setVisibility(View.GONE);
		bottomLine = container.findViewById(R.id.bottom_splitline_view);
		arrowImageView = container.findViewById(R.id.arrow_imageview);
	}
	
	public void showBottomLint(boolean bFlag)
	{
		bottomLine.setVisibility(bFlag?View.VISIBLE:View.GONE);
	}
}
