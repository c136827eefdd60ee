/*
 * Looks up every label and value text view of one cloud service history row when it is
 * constructed. Each field has a label view paired with a value view, so an adapter can fill the
 * device ID, recording type, service, cycle, begin time, expiry and order ID, plus one standalone
 * state view. The class holds no logic: all fields are public and are set only in the constructor.
 */
package com.view.ppcs.Adapter;

import android.view.View;
import android.widget.TextView;

import com.view.ppcs.R;

public class LuCloudHistoryItemViewHolde {

    //viewholder container
    public TextView stateTextView;

    public TextView devidTextView;
    public TextView devidValueTextView;

    public TextView rectypeTextView;
    public TextView rectypeValueTextView;

    public TextView serviceTextView;
    public TextView serviceValueTextView;

    public TextView cycleTextView;
    public TextView cycleValueTextView;

    public TextView beginTimeTextView;
    public TextView beginTimeValueTextView;

    public TextView expireTextView;
    public TextView expireValueTextView;

    public TextView orderidTextView;
    public TextView orderidValueTextView;

    /**
     * Each lookup runs once per inflated row. The container must contain every listed ID, or
     * findViewById returns null and the matching field stays null.
     */
    public LuCloudHistoryItemViewHolde(View container) {
        stateTextView = container.findViewById(R.id.state_textview);

        devidTextView = container.findViewById(R.id.devid_textview);
        devidValueTextView = container.findViewById(R.id.devid_value_textview);

        rectypeTextView = container.findViewById(R.id.rectype_textview);
        rectypeValueTextView = container.findViewById(R.id.rectype_value_textview);

        serviceTextView = container.findViewById(R.id.service_textview);
        serviceValueTextView = container.findViewById(R.id.service_value_textview);

        cycleTextView = container.findViewById(R.id.cycle_textview);
        cycleValueTextView = container.findViewById(R.id.cycle_value_textview);

        beginTimeTextView = container.findViewById(R.id.begintime_textview);
        beginTimeValueTextView = container.findViewById(R.id.begintime_value_textview);

        expireTextView = container.findViewById(R.id.expire_textview);
        expireValueTextView = container.findViewById(R.id.expire_value_textview);

        orderidTextView = container.findViewById(R.id.orderid_textview);
        orderidValueTextView = container.findViewById(R.id.orderid_value_textview);
    }
}
