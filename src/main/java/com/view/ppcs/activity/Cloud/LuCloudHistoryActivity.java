/*
 * Shows the cloud-service purchase records of one camera as a list. onCreate finds the camera
 * model for the "devid" extra and wires a LuSettingAdapter whose holder callbacks are this
 * activity's createHolder and updateHolder. It then shows a wait dialog and runs loadCloudHistory
 * on a worker thread. That method keeps the fetched records in mDataArr and adds one placeholder
 * item per record. On the UI thread it hands the items to the adapter and closes the dialog.
 * updateHolder reads the record at a row's position from mDataArr, so the item list and the array
 * must stay the same length.
 */
package com.view.ppcs.activity.Cloud;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.view.ppcs.Adapter.LuCloudHistoryItemViewHolde;
import com.view.ppcs.Adapter.LuSettingAdapter;
import com.view.ppcs.Adapter.LuSettingItem;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.util.LuCloudHttpUtil;
import com.view.ppcs.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuCloudHistoryActivity extends BaseActivity implements LuSettingAdapter.LuSettingAdapterCallback {
    public ListView mListView;
    private LuCameraModel mCamModel;
    /**
     * One item per record in mDataArr, in the same order; the adapter shows as many rows as this
     * list holds.
     */
    private List<LuSettingItem> mItemList = new ArrayList<LuSettingItem>();
    private LuSettingAdapter mListAdapter = null;
    /**
     * Kept after loading so updateHolder can look up a row's full record by its position.
     */
    private JSONArray mDataArr = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_cloud_history);
        super.onCreate(savedInstanceState);
        this.setTitle(getString(R.string.cloud_buy_history));
        String devid = getIntent().getStringExtra("devid");
        this.mCamModel = LuPPCSDataCenter.getInstance().camModelForDevID(devid);
        this.mListView = findViewById(R.id.listview);
        this.mListAdapter = new LuSettingAdapter(this.m_context);
        this.mListAdapter.setInterface(this);
        this.mListView.setAdapter(this.mListAdapter);
        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        UiUtil.showWaitDialog(this.m_context, this.getString(R.string.wait));
        // The history request runs off the UI thread; the wait dialog stays up until
        // loadCloudHistory posts its UI step.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadCloudHistory();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void loadCloudHistory() throws JSONException {
        // Clearing first keeps items from an earlier load out of the new list.
        this.mItemList.clear();
        JSONObject rsp = LuCloudHttpUtil.getCloudHistoryForDevid(this.mCamModel.devId);
        // When there is no response, success is false or missing, or data is no array, the list
        // stays empty, but the UI step below still runs and closes the wait dialog.
        if (rsp != null && rsp.optBoolean("success") && rsp.optJSONArray("data") != null) {
            this.mDataArr = rsp.getJSONArray("data");
            for (int i = 0; i < this.mDataArr.length(); i++) {
                // The item only carries the record's index as text, for example "2" for the third
                // record; all shown values come from mDataArr in updateHolder.
                LuSettingItem item = new LuSettingItem(15, Integer.valueOf(i).toString());
                this.mItemList.add(item);
            }
        }

        // The adapter and the dialog belong to the UI thread, so the result is posted there rather
        // than set from the worker thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListAdapter.setDataList(mItemList);
                UiUtil.dismissWaitDialog();
            }
        });
    }

    Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
            }
            return false;
        }
    });

    @Override
    public Object createHolder(int pos, View v) {
        // Each new row view is wrapped in a history holder, which updateHolder later fills.
        return new LuCloudHistoryItemViewHolde(v);
    }

    @Override
    public void updateHolder(int pos, Object holde) {
        if (holde == null) {
            return;
        }
        try {
            // getJSONObject throws if pos is past the array's end or the entry is not an object;
            // the catch below then leaves the row's texts unchanged.
            JSONObject cloudInf = this.mDataArr.getJSONObject(pos);
            LuCloudHistoryItemViewHolde historyHolde = (LuCloudHistoryItemViewHolde) holde;
            // A missing field reads as empty or 0, so the fields after it are still filled and keep
            // no text of the record this recycled row showed before.
            // A type other than 1, 2 or 3 leaves the state text as it was.
            int nType = cloudInf.optInt("type");
            if (nType == 1) {
                historyHolde.stateTextView.setText(R.string.cloud_history_activated);
            } else if (nType == 2) {
                historyHolde.stateTextView.setText(R.string.cloud_history_wait_active);
            } else if (nType == 3) {
                historyHolde.stateTextView.setText(R.string.cloud_history_expired);
            }
            historyHolde.devidValueTextView.setText(cloudInf.optString("device_id"));
            int nRecordType = cloudInf.optInt("record_type");
            // Record type 1 shows all-day saving, 2 alarm saving, and 3 picture push; any other
            // value leaves the text as it was.
            if (nRecordType == 1) {
                historyHolde.rectypeValueTextView.setText(R.string.cloud_save_allday);
            } else if (nRecordType == 2) {
                historyHolde.rectypeValueTextView.setText(R.string.cloud_save_alarm);
            } else if (nRecordType == 3) {
                historyHolde.rectypeValueTextView.setText(R.string.cloud_push_picture);
            }
            // A picture-push record (type 3) has no end time, month count or save days, so all
            // three fields show the never-expire text.
            if (nRecordType == 3) {
                historyHolde.expireValueTextView.setText(R.string.cloud_never_expire);
                historyHolde.serviceValueTextView.setText(R.string.cloud_never_expire);
                historyHolde.cycleValueTextView.setText(R.string.cloud_never_expire);
            } else {
                historyHolde.expireValueTextView.setText(cloudInf.optString("end_time"));
                // With month_count 12 this reads "12 " followed by the one-month string, and with
                // save_day 7 the next line reads "7/" followed by the day unit.
                historyHolde.serviceValueTextView.setText(String.format("%s %s", cloudInf.optString("month_count"), getString(R.string.global_one_month)));
                historyHolde.cycleValueTextView.setText(String.format("%s/%s", cloudInf.optString("save_day"), getString(R.string.global_unit_day)));
            }
            historyHolde.beginTimeValueTextView.setText(cloudInf.optString("begin_time"));
            historyHolde.orderidValueTextView.setText(cloudInf.optString("order_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
