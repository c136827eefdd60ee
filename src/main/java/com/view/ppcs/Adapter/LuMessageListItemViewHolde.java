/*
 * Binds one message row from a LuMessageModel. The name view shows the message's full date-time
 * string, and the time view shows a caller-supplied day string followed by the message's type
 * label. The select icon mirrors the model's selection state and is visible only in edit mode, but
 * it keeps its space in normal mode so the layout does not shift.
 */
package com.view.ppcs.Adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.ppcs.R;

public class LuMessageListItemViewHolde {
	public ImageView previewImageView;
	public TextView  nameTextView;
	public TextView  timeTextView;
    public ImageView selectImgView;
	
    private LuMessageModel model = null;
    private boolean mIsEdit = false;
    
    private Context m_context;
    
    //viewholder container
	public LuMessageListItemViewHolde(Context context, View container)
	{
		m_context = context;
		
		previewImageView = container.findViewById(R.id.preview_imageview);
		nameTextView = container.findViewById(R.id.filename_textview);
		timeTextView = container.findViewById(R.id.filetime_textview);
		selectImgView = container.findViewById(R.id.select_imageview);
	}
	
	public void updateModel(Context context, String strDay, LuMessageModel model, boolean bEdit)
	{
		this.mIsEdit = bEdit;
		this.model = model;
		
		nameTextView.setText(model.datetimeStr);
		// The day string and the type label are joined by one space, e.g. a strDay of "Today" and
		// type 15 give "Today " followed by the audio motion label.
		timeTextView.setText(strDay + " " + model.getTypeStr(context));
		selectImgView.setSelected(model.isSelected);
		
		if(bEdit)
		{
			selectImgView.setVisibility(View.VISIBLE);
		}
		else
		{
			selectImgView.setVisibility(View.INVISIBLE);
		}
	}

}
