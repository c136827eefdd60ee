package com.view.ppcs.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.view.ppcs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter whose rows are described by LuSettingItem. The row layout follows the item's
 * celltype; the caller builds the holder for a new row (createHolder) and fills it on every bind
 * (updateHolder). The holder is kept as the row view's tag, so callers can find it again from a
 * visible row.
 */
public class LuSettingAdapter extends BaseAdapter {
    private static final String TAG = "LuSettingAdapter";

    /**
     * Every celltype a caller uses, in view-type order. 11 and 17 share the centred text row.
     */
    private static final int[] g_cellTypes = {0, 7, 11, 12, 13, 14, 15, 16, 17};

    private Context m_context;
    private List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>();
    private LuSettingAdapterCallback mInterface = null;

    public LuSettingAdapter(Context context) {
        this.m_context = context;
    }

    public void setInterface(LuSettingAdapterCallback callback) {
        this.mInterface = callback;
    }

    /**
     * Keeps the caller's list, so a change the caller makes to it shows on its next
     * notifyDataSetChanged.
     */
    public void setDataList(List<LuSettingItem> list) {
        this.mDataList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return g_cellTypes.length;
    }

    @Override
    public int getItemViewType(int position) {
        int celltype = mDataList.get(position).celltype;
        for (int i = 0; i < g_cellTypes.length; i++) {
            if (g_cellTypes[i] == celltype) {
                return i;
            }
        }
        return 0;
    }

    private int layoutForCellType(int celltype) {
        switch (celltype) {
            case 7:
                return R.layout.item_setting_button;
            case 11:
            case 17:
                return R.layout.item_setting_center_text;
            case 12:
                return R.layout.item_setting_dev_file;
            case 13:
                return R.layout.item_setting_message;
            case 14:
                return R.layout.item_setting_cloud_info;
            case 15:
                return R.layout.item_setting_cloud_history;
            case 16:
                return R.layout.item_setting_cloud_file;
            default:
                return R.layout.item_setting_general;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object holder;
        // A recycled row always has the same view type, so its holder fits this position.
        if (convertView == null) {
            LuSettingItem item = mDataList.get(position);
            convertView = LayoutInflater.from(m_context).inflate(layoutForCellType(item.celltype), parent, false);
            holder = mInterface != null ? mInterface.createHolder(position, convertView) : null;
            convertView.setTag(holder);
        } else {
            holder = convertView.getTag();
        }

        if (mInterface != null) {
            mInterface.updateHolder(position, holder);
        }
        return convertView;
    }

    public interface LuSettingAdapterCallback {
        /**
         * Called once for each new row view; may return null.
         */
        Object createHolder(int position, View itemView);

        /**
         * Called on every bind with the row's holder, which may be null.
         */
        void updateHolder(int position, Object holder);
    }
}
