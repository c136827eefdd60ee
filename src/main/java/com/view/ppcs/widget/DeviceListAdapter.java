/*
 * Feeds an adapter view with one row per camera model, showing its alias, device id, last snapshot
 * and a connection status looked up live from the device-state singleton. setData copies the given
 * list and refreshes the display. getView inflates each row once, caches its child views in a
 * ViewHolder stored as the row's tag, and rebinds that row whenever it is reused. The four
 * clickable areas of every row share the single listener passed to the constructor and carry the
 * row's device id as their tag, so that listener must read the tag to learn which camera was
 * touched.
 */
package com.view.ppcs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuDeviceStateCenter;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The adapter's own list: setData copies the caller's elements into it, so later adds or
     * removes on the caller's list do not reach the adapter until setData is called again.
     */
    private List<LuCameraModel> deviceList = new ArrayList<LuCameraModel>();

    /**
     * Shared by the settings icon, settings area, time area and cloud area of every row; the
     * receiving view and its device-id tag are the only way to tell the clicks apart.
     */
    private View.OnClickListener settingsOnClickListener;

    private ImageLoader imageLoader;

    public DeviceListAdapter(Context context, View.OnClickListener onClickListener) {
        this.mContext = context;
        this.settingsOnClickListener = onClickListener;
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * A null list is ignored and leaves the current rows and display unchanged; otherwise the rows
     * are replaced and the view is redrawn.
     */
    public void setData(List<LuCameraModel> list) {
        if (list != null) {
            deviceList.clear();
            deviceList.addAll(list);
            notifyDataSetChanged();
        }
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
        // The row's position doubles as its id, so an id follows the slot rather than the device
        // when setData reorders cameras.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available: inflate one, look up its children
        // once and keep them in the tag so reuse skips findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_list_device_small, null);
            holder.nameTv = convertView.findViewById(R.id.name_tv);
            holder.statusTv = convertView.findViewById(R.id.status_tv);
            holder.idTv = convertView.findViewById(R.id.id_tv);
            holder.thumbnailIv = convertView.findViewById(R.id.thumbnail_iv);
            holder.settingIv = convertView.findViewById(R.id.setting_iv);
            holder.settingRl = convertView.findViewById(R.id.setting_rl);
            holder.settingTimeRl = convertView.findViewById(R.id.setting_time_rl);
            holder.cloudLayout= convertView.findViewById(R.id.cloud_layout);
            holder.settingTimeImage= convertView.findViewById(R.id.setting_time_image);

            // Listeners are attached only when a row is created; the device-id tags rewritten on
            // each bind are what keep a recycled row pointing at its current device.
            holder.settingIv.setOnClickListener(settingsOnClickListener);
            holder.settingRl.setOnClickListener(settingsOnClickListener);

            holder.settingTimeRl.setOnClickListener(settingsOnClickListener);
            holder.cloudLayout.setOnClickListener(settingsOnClickListener);
            UiUtil.setSelectorDrawable(holder.settingIv, mContext.getResources().getColor(R.color.line_color), mContext.getResources().getColor(R.color.translucent_black));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        LuCameraModel luCameraModel = deviceList.get(position);
        // Rewritten on every bind because a recycled row may still carry the id of the device it
        // showed before.
        holder.settingIv.setTag(luCameraModel.devId);
        holder.settingRl.setTag(luCameraModel.devId);
        holder.settingTimeRl.setTag(luCameraModel.devId);
        holder.cloudLayout.setTag(luCameraModel.devId);

        holder.nameTv.setText(luCameraModel.camAlias);
        holder.statusTv.setText(LuDeviceStateCenter.getInstance().errorForDevid(luCameraModel.devId));
        holder.idTv.setText(luCameraModel.devId);
        // Uses the camera's last saved snapshot when UiUtil can supply one and otherwise the
        // default icon, so a recycled row never keeps the previous device's picture.
        Bitmap bitmap = UiUtil.getLastSnap(mContext, luCameraModel);
        if (bitmap != null) {
            holder.thumbnailIv.setImageBitmap(bitmap);
        } else {
            holder.thumbnailIv.setImageResource(R.mipmap.icon_default);
        }

        int state = LuDeviceStateCenter.getInstance().stateForDevID(luCameraModel.devId);
        // Hidden first on every bind because only the online branch can show it; without this, a
        // recycled row could keep the time button of another device.
        holder.settingTimeRl.setVisibility(View.GONE);
        // Each branch sets both the text and the colour, so neither survives from an earlier bind
        // of the row; only the online state uses the blue colour, and any state value not listed
        // falls to default and shows the connecting text.
        switch (state) {
            case LuDeviceStateCenter.LuDeviceState_offline:
                holder.statusTv.setText(R.string.global_offline);
                holder.statusTv.setTextColor(mContext.getResources().getColor(R.color.text_black));
                break;
            case LuDeviceStateCenter.LuDeviceState_online:
                holder.statusTv.setText(mContext.getString(R.string.global_online));
                holder.statusTv.setTextColor(mContext.getResources().getColor(R.color.title_blue));
                // The time area appears only for online devices whose data-center entry reports
                // time support.
                boolean supportTime = LuPPCSDataCenter.getInstance().supportTimeForDevid(luCameraModel.devId);
                holder.settingTimeRl.setVisibility(supportTime?View.VISIBLE:View.GONE);
                if (supportTime)
                {
                    int timestatus=LuPPCSDataCenter.getInstance().timeStatusForDevid(luCameraModel.devId);
                    // A time status of 1 selects the _s variant of the time icon; any other value,
                    // 0 included, shows the plain icon.
                    holder.settingTimeImage.setImageResource(timestatus==1? R.mipmap.devlist_setting_time_s:R.mipmap.devlist_setting_time);
                }
                break;
            case LuDeviceStateCenter.LuDeviceState_pwd_error:
                holder.statusTv.setText(R.string.device_password_error_tip);
                holder.statusTv.setTextColor(mContext.getResources().getColor(R.color.text_black));
                break;
            case LuDeviceStateCenter.LuDeviceState_invalid_id:
                holder.statusTv.setText(R.string.global_invalid_id);
                holder.statusTv.setTextColor(mContext.getResources().getColor(R.color.text_black));
                break;
            case LuDeviceStateCenter.LuDeviceState_connect_over:
                holder.statusTv.setText(R.string.device_connect_tip);
                holder.statusTv.setTextColor(mContext.getResources().getColor(R.color.text_black));
                break;
            case LuDeviceStateCenter.LuDeviceState_denied:
                // This state's message is a literal in the code rather than a string resource.
                holder.statusTv.setText("不支持此地区访问");
                holder.statusTv.setTextColor(mContext.getResources().getColor(R.color.text_black));
                break;
            default:
                holder.statusTv.setText(R.string.global_connecting);
                holder.statusTv.setTextColor(mContext.getResources().getColor(R.color.text_black));
        }
        return convertView;
    }

    /**
     * Cached child views of one row, stored as the row view's tag; created once per inflated row
     * and reused on every later bind.
     */
    class ViewHolder {
        public TextView nameTv;
        public TextView statusTv;
        public TextView idTv;
        public ImageView playbackIv;
        public ImageView thumbnailIv;
        public ImageView settingIv;
        public RelativeLayout settingRl;
        public RelativeLayout settingTimeRl;
        public RelativeLayout cloudLayout;
        public ImageView settingTimeImage;
        public ImageView deleteIv;
    }
}
