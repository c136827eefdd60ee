package com.view.ppcs.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.view.ppcs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the LAN search result: one device id per row.
 */
public class LanAdapter extends BaseAdapter {
    private Context mContext;
    private List<String> devList = new ArrayList<String>();

    public LanAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * The ids are copied: the caller keeps filling its own list and hands it over again.
     */
    public void setData(List<String> list) {
        devList = new ArrayList<String>(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devList.size();
    }

    @Override
    public Object getItem(int position) {
        return devList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_list_lan, null);
        }
        TextView nameTv = convertView.findViewById(R.id.name_tv);
        nameTv.setText(devList.get(position));
        return convertView;
    }
}
