/*
 * Holds a list row's title text view and bottom divider, both looked up once from the container,
 * so callers can set the title and toggle the divider without repeated lookups.
 */
package com.view.ppcs.Adapter;

import android.view.View;
import android.widget.TextView;

import com.view.ppcs.R;

public class LuCenterTextItemViewHolde {
	
	public View bottomLine;
	
	public TextView titleTextView;
	
	
    //viewholder container
	public LuCenterTextItemViewHolde(View container)
	{
		titleTextView = container.findViewById(R.id.title_textview);
		bottomLine = container.findViewById(R.id.bottom_splitline_view);
	}
	
	public void showBottomLint(boolean bFlag)
	{
		// GONE rather than INVISIBLE, so a hidden divider takes no layout space.
		bottomLine.setVisibility(bFlag?View.VISIBLE:View.GONE);
	}
}
