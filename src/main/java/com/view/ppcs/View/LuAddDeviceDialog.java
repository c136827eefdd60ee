/*
 * Builds a modal list dialog with a title, a cancel label and one row per string, and reports the
 * tapped row back through a callback. The nested Builder inflates the layout, creates a settings
 * adapter and serves as that adapter's holder callback, then returns the dialog from create().
 * Rows are filled by setDataList after create(). The caller sets a tag and a callback on the
 * returned dialog, so a tapped row passes that tag and its position to didSelectItem before the
 * dialog closes.
 */
package com.view.ppcs.View;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.view.ppcs.Adapter.LuGeneralItemViewHolde;
import com.view.ppcs.Adapter.LuSettingAdapter;
import com.view.ppcs.Adapter.LuSettingItem;
import com.view.ppcs.R;

import java.util.ArrayList;
import java.util.List;

public class LuAddDeviceDialog extends Dialog {
    private LuAddDeviceDialogCallback mInterface = null;
    /**
     * Value handed back unchanged with each selection, so one callback can tell several dialogs
     * apart; it defaults to 0.
     */
    private int tag = 0;

    public LuAddDeviceDialog(Context context) {
        super(context);
        // This right gravity does not last: Builder.create later sets the window's gravity to
        // centered.
        getWindow().getAttributes().gravity = Gravity.RIGHT; // 设置为靠右
    }

    public LuAddDeviceDialog(Context context, int theme) {
        super(context, theme);
        getWindow().getAttributes().gravity = Gravity.RIGHT; // 设置为靠右
    }

    public static class Builder implements LuSettingAdapter.LuSettingAdapterCallback {
        private Context m_context = null;
        private String mTitle = "";
        private ListView mListView=null;
        private LuSettingAdapter mListAdapter = null;
        private List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>();
        private List<String> mTextList = new ArrayList<String>();

        public Builder(Context context) {
            this.m_context = context;
        }

        public Builder(Context context, String title) {
            this.m_context = context;
            mTitle = title;
        }

        /**
         * Must run before setDataList, because the adapter that setDataList fills is created here
         * and is null until then.
         */
        public LuAddDeviceDialog create() {
            LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final LuAddDeviceDialog dialog = new LuAddDeviceDialog(m_context, R.style.MyDialogStyle);
            View layout = inflater.inflate(R.layout.view_lu_add_device, null);

            mListView = layout.findViewById(R.id.listview);
            mListAdapter = new LuSettingAdapter(m_context);
            mListAdapter.setInterface(this);
            mListView.setAdapter(mListAdapter);
            TextView titleTextview = layout.findViewById(R.id.title_textview);
            titleTextview.setText(mTitle);
            final TextView cancel_textview = layout.findViewById(R.id.cancel_textview);
            cancel_textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.addContentView(layout, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
            dialog.setContentView(layout);
            // Neither the back key nor an outside tap closes the dialog, so within this class only
            // the cancel label or a handled row tap dismisses it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(params);


            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // With no callback registered, a tap does nothing and the dialog stays open.
                    if(dialog.mInterface != null){
                        dialog.mInterface.didSelectItem(dialog.tag, position);
                        dialog.dismiss();
                    }
                }
            });
            return dialog;
        }

        public Builder setContentView(View v) {
            return this;
        }


        /**
         * The caller's list is stored by reference and read later by position, so it must still
         * hold at least as many entries as there are rows.
         */
        public void setDataList(List<String> textList){
            this.mTextList = textList;
            mDataList.clear();
            for (int i = 0; i < mTextList.size(); i++) {
                // createHolder checks for cell type 0 to build a general item holder. The item's
                // text is only the index; the shown titles come from textList.
                LuSettingItem item = new LuSettingItem(0, Integer.valueOf(i).toString(), false);
                mDataList.add(item);
            }
            mListAdapter.setDataList(mDataList);
        }

        @Override
        public Object createHolder(int position, View view) {
            int cellType = mDataList.get(position).celltype;

            if (cellType == 0) {
                //普通选项
                return new LuGeneralItemViewHolde(view);
            } else {
                return null;
            }
        }

        @Override
        public void updateHolder(int position, Object holde) {
            if (holde == null) return;

            LuSettingItem item = mDataList.get(position);
            if (item == null) return;

            LuGeneralItemViewHolde itemHolder = (LuGeneralItemViewHolde) holde;
            itemHolder.titleTextView.setText(mTextList.get(position));
            itemHolder.detailTextView.setText("");
            // A divider shows only when the item asks for one and the row is not the last: with
            // three rows, position 2 never shows it.
            itemHolder.showBottomLint(item.bHasBottomLine && position < (mDataList.size() - 1));
        }

    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void setInterface(LuAddDeviceDialogCallback callback) {
        this.mInterface = callback;
    }

    public interface LuAddDeviceDialogCallback {
        void didSelectItem(int tag, int index);
    }
}
