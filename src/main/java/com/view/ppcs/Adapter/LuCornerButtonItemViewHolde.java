/*
 * Finds a row's confirm button once so an adapter can set it up directly.
 */
package com.view.ppcs.Adapter;

import android.view.View;
import android.widget.Button;

import com.view.ppcs.R;

public class LuCornerButtonItemViewHolde {
	
	public Button confirmButton;
	
    public  LuCornerButtonItemViewHolde(View container)
    {
    	confirmButton = container.findViewById(R.id.confirm_button);
    }
    
}
