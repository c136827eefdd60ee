/*
 * Adapts a list of Wi-Fi entries, held as JSON objects, to list rows. setData replaces a private
 * copy and tells the list to redraw, and getView fills a recycled or newly inflated row with a
 * name and a signal text.
 */
package com.view.ppcs.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.view.ppcs.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the Wi-Fi networks a camera sees: the name and the signal ("sig") of each
 * {"ssid","sig"}. The entry with an empty ssid and sig -1 is the row for typing a network name.
 */
public class WifiAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Starts empty, so getCount is 0 before the first setData.
     */
    private List<JSONObject> wifiList = new ArrayList<JSONObject>();

    public WifiAdapter(Context context) {
        this.mContext = context;
    }

    public void setData(List<JSONObject> list) {
        // Later edits to the caller's list stay hidden until setData runs again, but the JSON
        // objects themselves are shared, not copied.
        wifiList = new ArrayList<JSONObject>(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return wifiList.size();
    }

    @Override
    public Object getItem(int position) {
        return wifiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A new row is inflated only when no recycled view is given; both texts are set on
            // every call, so a reused row keeps no stale text.
            convertView = View.inflate(mContext, R.layout.item_list_wifi, null);
        }
        TextView nameTv = convertView.findViewById(R.id.name_tv);
        TextView statusTv = convertView.findViewById(R.id.status_tv);

        JSONObject wifi = wifiList.get(position);
        // Missing keys read as an empty ssid and sig -1, so an object without them is shown like
        // the typing row.
        String ssid = wifi.optString("ssid", "");
        int sig = wifi.optInt("sig", -1);
        // Any empty ssid, whatever its sig, shows the "other" label with a blank status.
        if (ssid.length() == 0) {
            nameTv.setText(R.string.dev_setting_wifi_other);
            statusTv.setText("");
        } else {
            nameTv.setText(ssid);
            // A negative sig, such as the -1 default, leaves the status blank; 0 and above show as
            // the number, e.g. 72 shows "72".
            statusTv.setText(sig >= 0 ? String.valueOf(sig) : "");
        }
        return convertView;
    }
}
