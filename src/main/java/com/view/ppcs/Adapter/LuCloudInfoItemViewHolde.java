/*
 * Caches a cloud plan row's type, cycle, service and expiry text views and its upload button,
 * found once from the container so an adapter can fill and wire them up without repeated lookups.
 */
package com.view.ppcs.Adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.view.ppcs.R;

public class LuCloudInfoItemViewHolde {

    //viewholder container
    public TextView typeTextView;
    public TextView cycleTextView;
    public TextView serviceTextView;
    public TextView expireTextView;
    public ImageButton uploadBtn;

    public LuCloudInfoItemViewHolde(View container) {
        typeTextView = container.findViewById(R.id.type_textview);
        cycleTextView = container.findViewById(R.id.cycle_textview);
        serviceTextView = container.findViewById(R.id.service_textview);
        expireTextView = container.findViewById(R.id.expire_textview);
        uploadBtn = container.findViewById(R.id.upload_btn);
    }
}
