/*
 * Shows a camera's cloud-recording screen: a purchase guide and a settings-style list, with only
 * one of them visible depending on whether the cloud service is open. updateCamera picks the
 * current camera, and reloadCloudState fetches cloud and purchase JSON through LuCloudHttpUtil,
 * then posts an empty message to a UI handler. That handler switches visibility and refreshes the
 * adapter. The adapter calls back createHolder and updateHolder for each row, keyed by the
 * celltype of the matching mItemList entry (0, 7 or 14). Row taps and button clicks are forwarded
 * to the LuCloudMainViewInterface listener only when one has been set.
 */
package com.view.ppcs.View;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.view.ppcs.Adapter.LuCloudInfoItemViewHolde;
import com.view.ppcs.Adapter.LuCornerButtonItemViewHolde;
import com.view.ppcs.Adapter.LuGeneralItemViewHolde;
import com.view.ppcs.Adapter.LuSettingAdapter;
import com.view.ppcs.Adapter.LuSettingItem;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.R;
import com.view.ppcs.util.LuCloudHttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the container view and the LuSettingAdapter callback that builds and binds every
 * list row.
 */
public class LuCloudMainView extends LuBasicView implements LuSettingAdapter.LuSettingAdapterCallback {

    private Context m_context = null;
    private LuCloudMainViewInterface mInterface = null;

    private ImageView mGuideImgView = null;
    private LinearLayout mGuideLayout = null;
    private LuSettingAdapter mListAdapter = null;
    private ListView	mListView = null;
    /**
     * Row model whose index equals the ListView position; onItemClick, createHolder and
     * updateHolder all index into it, so it must match the data last handed to the adapter.
     */
    private List<LuSettingItem> mItemList = new ArrayList<>();
    /**
     * Maps a cellid to its localized title; only the type-0 rows read it, in updateHolder.
     */
    private Map<String, String> mTitleMap = new HashMap<>();

    private LuCameraModel mCamModel = null;
    /**
     * Last cloud info that was fetched successfully; updateHolder reads record_type, save_day,
     * user_is_open, price and end_time from it. A null fetch result keeps the old value, and it is
     * cleared only when the camera changes or is null.
     */
    public JSONObject mCloudInfo  = null;
    /**
     * Last purchase info that was fetched successfully; the UI handler reads is_open_service from
     * it to decide between the guide and the list.
     */
    public JSONObject mBuyInfo   = null;

    /**
     * Row identifiers stored in LuSettingItem.cellid; onItemClick dispatches on them, and
     * mTitleMap uses them as keys.
     */
    private static final String g_cloudinfo_cell    = "g_cloudinfo_cell";
    private static final String g_playback_cell     = "g_playback_cell";
    private static final String g_delete_cell       = "g_delete_cell";
    private static final String g_download_cell     = "g_download_cell";
    private static final String g_downloaded_cell   = "g_downloaded_cell";
    private static final String g_review_btn_cell 	 = "g_review_btn_cell";

    /**
     * Callbacks for user actions; every call site checks for a null listener first.
     */
    public interface LuCloudMainViewInterface {
        void willDeleteCloudFiles();
        void willEnableUploadVideo(boolean bEnable);
        void willShowCloudFiles();
        void willShowDownloadCloudFiles();
        void willPlaybackCloudVideo();
        void willBuyCloudService();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view, so this
     * code runs there, whatever thread called reloadCloudState.
     */
    private Handler mUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                // Defaults of 0 mean that with no buy info the guide is shown and the list is
                // hidden.
                int is_open_service = 0;
                int is_open_message = 0;
                int is_support_service = 0;

                if (mBuyInfo != null) {
                    is_open_service = mBuyInfo.getInt("is_open_service");
                }
                if (mBuyInfo != null){
                    is_open_message = mBuyInfo.getInt("is_open_message");
                }
                if (mBuyInfo != null){
                    is_support_service = mBuyInfo.getInt("is_support_service");
                }

                // The guide and the list are exclusive: is_open_service of 1 shows the list, and
                // any other value shows the guide.
                mGuideLayout.setVisibility(is_open_service == 1 ? View.GONE : View.VISIBLE);
                mListView.setVisibility(is_open_service == 1 ? View.VISIBLE : View.GONE);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs even after a JSON error, so the rows re-bind with the latest mCloudInfo.
            mListAdapter.notifyDataSetChanged();
        }
    };

    public void setInterface(LuCloudMainViewInterface anInterface) {
        mInterface = anInterface;
    }

    public LuCloudMainView(Context context) {
        super(context);
        Init(context);
    }

    public LuCloudMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuCloudMainView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    /**
     * The adapter must be created and attached before reloadData, because reloadData passes the
     * rows to mListAdapter.
     */
    private void Init(Context context) {
        m_context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        View parentView = inflater.inflate(R.layout.view_lu_cloud_main_view, this,true);

        View buyNow = parentView.findViewById(R.id.guide_buy_btn);
        buyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInterface != null) {
                    mInterface.willBuyCloudService();
                }
            }
        });

        mGuideLayout = parentView.findViewById(R.id.guide_layout);
        // Stays hidden until the first handler message decides which view to show.
        mGuideLayout.setVisibility(View.GONE);

        mGuideImgView = parentView.findViewById(R.id.guide_imageview);
        Locale locale = Locale.getDefault();
        Log.d(TAG, "langeuage: "+locale.getLanguage()+" country: "+locale.getCountry());
        // Only a Chinese default locale gets the Chinese guide image; every other language falls
        // back to English.
        if (locale.getLanguage().equals("zh")) {
            mGuideImgView.setImageResource(R.mipmap.cloud_guide_zh);
        } else {
            mGuideImgView.setImageResource(R.mipmap.cloud_guide_en);
        }

        mListView = parentView.findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Assumes the list has no header views, so position i is the mItemList index. Taps
                // on the info and buy rows match no branch and do nothing.
                LuSettingItem item = mItemList.get(i);
                if (item.cellid.equals(g_delete_cell)) {
                    if (null!=mInterface) {
                        mInterface.willDeleteCloudFiles();
                    }
                } else if (item.cellid.equals(g_download_cell)) {
                    if (null!=mInterface) {
                        mInterface.willShowCloudFiles();
                    }
                } else if (item.cellid.equals(g_downloaded_cell)) {
                    if (null!=mInterface) {
                        mInterface.willShowDownloadCloudFiles();
                    }
                } else if (item.cellid.equals(g_playback_cell)) {
                    if (null!=mInterface) {
                        mInterface.willPlaybackCloudVideo();			
                    }
                }
            }
        });

        initTitleMap();
        reloadData();
    }

    public void initTitleMap(){
        mTitleMap.put(g_playback_cell, m_context.getString(R.string.cloud_cell_playback));
        mTitleMap.put(g_delete_cell, m_context.getString(R.string.cloud_cell_delete));
        mTitleMap.put(g_download_cell, m_context.getString(R.string.cloud_cell_download));
        mTitleMap.put(g_downloaded_cell, m_context.getString(R.string.lu_download_state_downloaded));
        mTitleMap.put(g_review_btn_cell, m_context.getString(R.string.cloud_buy_now2));
    }

    /**
     * Rebuilds the same six fixed rows: an info card (type 14), four general rows (type 0) and a
     * buy-button row (type 7). The third argument is the bottom-line flag, which only type-0 rows
     * use.
     */
    public void reloadData() {
        mItemList.clear();

        mItemList.add(new LuSettingItem(14, g_cloudinfo_cell, false));
        mItemList.add(new LuSettingItem(0, g_playback_cell, true));
        mItemList.add(new LuSettingItem(0, g_delete_cell, true));
        mItemList.add(new LuSettingItem(0, g_download_cell, true));
        mItemList.add(new LuSettingItem(0, g_downloaded_cell, true));
        mItemList.add(new LuSettingItem(7, g_review_btn_cell, false));

        mListAdapter.setDataList(mItemList);
    }

    @Override
    public Object createHolder(int index, View itemView) {
        LuSettingItem itemData = mItemList.get(index);
        if (itemData.celltype == 0) {
            LuGeneralItemViewHolde anHolder = new LuGeneralItemViewHolde(itemView);
            return anHolder;
        } else if (itemData.celltype == 7) {
            LuCornerButtonItemViewHolde anHolder = new LuCornerButtonItemViewHolde(itemView);
            anHolder.confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mInterface != null) {
                        mInterface.willBuyCloudService();
                    }
                }
            });
            return anHolder;
        } else if (itemData.celltype == 14) {
            LuCloudInfoItemViewHolde anHolder = new LuCloudInfoItemViewHolde(itemView);
            anHolder.uploadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImageButton imageButton = (ImageButton)view;
                    // Flips the button's selected state and reports the new state. mCloudInfo is
                    // not updated, so a later rebind resets the button from user_is_open.
                    imageButton.setSelected(!imageButton.isSelected());
                    if (mInterface != null) {
                        mInterface.willEnableUploadVideo(imageButton.isSelected());
                    }
                }
            });
            return anHolder;
        }

        // An unknown celltype yields null, which updateHolder ignores.
        return null;
    }

    @Override
    public void updateHolder(int index, Object holder) {
        if (holder == null) {
            return;
        }

        LuSettingItem item = mItemList.get(index);
        if (item.celltype == 0) {
            LuGeneralItemViewHolde anHolder = (LuGeneralItemViewHolde)holder;
            anHolder.titleTextView.setText(mTitleMap.get(item.cellid));
            // Clears the detail text, which can hold text from a previous bind when the holder is
            // recycled.
            anHolder.detailTextView.setText("");
            anHolder.showBottomLint(item.bHasBottomLine);
        } else if (item.celltype == 7) {
            LuCornerButtonItemViewHolde anHolder = (LuCornerButtonItemViewHolde)holder;
            anHolder.confirmButton.setText(R.string.cloud_buy_now2);
        } else if (item.celltype == 14) {
            LuCloudInfoItemViewHolde anHolder = (LuCloudInfoItemViewHolde)holder;
            //云视频招牌
            int record_type = 1;
            try {
                if (mCloudInfo != null) {
                    record_type = mCloudInfo.getInt("record_type");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String typeText = "";
            if (record_type == 1) {
                typeText = m_context.getString(R.string.cloud_save_allday);
            } else {
                typeText = m_context.getString(R.string.cloud_save_alarm);
            }
            anHolder.typeTextView.setText(typeText);

            // Defaults to 7 when no info is present; for example, save_day 30 renders as "<cycle
            // label>: 30 <day unit>".
            int save_day = 7;
            try {
                if (mCloudInfo != null) {
                    save_day = mCloudInfo.getInt("save_day");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String cycleText = "";
            cycleText = String.format("%s: %d %s",
                    m_context.getString(R.string.cloud_cycle_save),
                    save_day,
                    m_context.getString(R.string.global_unit_day));
            anHolder.cycleTextView.setText(cycleText);

            int user_is_open = 0;
            try {
                if (mCloudInfo != null) {
                    user_is_open = mCloudInfo.getInt("user_is_open");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //上传按钮
            anHolder.uploadBtn.setSelected(user_is_open == 1 ? true : false);

            String priceText = "";
            String price = "";
            try {
                if (mCloudInfo != null) {
                    price = mCloudInfo.getString("price");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The price string is inserted as received after a ¥ sign; if it is missing, nothing
            // follows the sign.
            priceText = String.format("%s: ¥%s/%s",
                    m_context.getString(R.string.cloud_service),
                    price,
                    m_context.getString(R.string.cloud_service_price_month));
            anHolder.serviceTextView.setText(priceText);

            String exprieText = "";
            String end_time = "";
            try {
                if (mCloudInfo != null) {
                    end_time = mCloudInfo.getString("end_time");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Keeps only the first 10 characters of longer values, such as a 19-character
            // timestamp; shorter or missing values are left unchanged.
            if (end_time.length() > 10) {
                end_time = end_time.substring(0, 10);
            }

            exprieText = String.format("%s: %s",
                    m_context.getString(R.string.cloud_expire_time_long),
                    end_time);
            anHolder.expireTextView.setText(exprieText);
        }
    }

    /**
     * Compares by reference: passing the same model keeps the cached JSON, so a failed fetch still
     * shows the earlier data. A new model clears both objects before the refetch, and a reload
     * happens on every call.
     */
    public void updateCamera(LuCameraModel camModel) {
        if (mCamModel != camModel) {
            mCamModel = camModel;
            mCloudInfo = null;
            mBuyInfo = null;
        }

        try {
            reloadCloudState();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both lookups run on the caller's thread and use their return values directly; the UI is
     * updated only through mUIHandler, even when the camera is null.
     */
    public void reloadCloudState() throws JSONException {
        if (mCamModel == null) {
            mCloudInfo = null;
            mBuyInfo = null;
        } else {
            JSONObject info = LuCloudHttpUtil.getCloudInfoForDevid(mCamModel.devId);
            if (info != null) {
                mCloudInfo = info;
            }
            info = LuCloudHttpUtil.getDeviceBuyInfo(mCamModel.devId);
            if (info != null) {
                mBuyInfo = info;
            }
        }

        // The message content is ignored; the handler just re-reads mBuyInfo and refreshes the
        // list.
        mUIHandler.sendEmptyMessage(0);
    }
}
