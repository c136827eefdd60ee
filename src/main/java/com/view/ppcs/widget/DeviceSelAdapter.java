package com.view.ppcs.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the device picker: "alias(id)" per camera, row i for element i of the list given. With
 * firstRowIsAll, element 0 is a placeholder standing for all devices and its row says so.
 */
public class DeviceSelAdapter extends BaseAdapter {
    private Context mContext;
    private List<LuCameraModel> deviceList = new ArrayList<LuCameraModel>();
    private boolean mFirstRowIsAll = false;

    public DeviceSelAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * The items are copied, so later changes to the caller's list show after another setData.
     */
    public void setData(List<LuCameraModel> list, boolean firstRowIsAll) {
        deviceList = new ArrayList<LuCameraModel>(list);
        mFirstRowIsAll = firstRowIsAll;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_list_device_sel, null);
        }
        TextView nameTv = convertView.findViewById(R.id.name_tv);
        if (position == 0 && mFirstRowIsAll) {
            nameTv.setText(R.string.global_device_mine_device);
        } else {
            LuCameraModel model = deviceList.get(position);
            nameTv.setText(String.format("%s(%s)", model.camAlias, model.devId));
        }
        return convertView;
    }
}
