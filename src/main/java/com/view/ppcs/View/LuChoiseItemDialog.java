/*
 * Builds a modal dialog that lists strings as centered rows under a title, with a cancel label,
 * and reports the tapped row to a callback. The nested Builder inflates the layout, creates a
 * settings adapter and serves as its holder callback, then returns the dialog from create(). Rows
 * are supplied afterwards through setDataList. The caller sets a tag and a callback on the
 * returned dialog; a row tap sends that tag and the row position to didSelectItem and then
 * dismisses the dialog.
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

import com.view.ppcs.Adapter.LuCenterTextItemViewHolde;
import com.view.ppcs.Adapter.LuSettingAdapter;
import com.view.ppcs.Adapter.LuSettingItem;
import com.view.ppcs.R;

import java.util.ArrayList;
import java.util.List;

public class LuChoiseItemDialog extends Dialog {
    private LuChoiseItemDialogCallback mInterface = null;
    /**
     * Value handed back unchanged with each selection, so one callback can serve several dialogs;
     * it defaults to 0.
     */
    private int tag = 0;

    public LuChoiseItemDialog(Context context) {
        super(context);
        // This right gravity does not last: Builder.create later sets the window's gravity to
        // centered.
        getWindow().getAttributes().gravity = Gravity.RIGHT; // 设置为靠右
    }

    public LuChoiseItemDialog(Context context, int theme) {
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
         * Must be called before setDataList, because the adapter that setDataList fills is only
         * created here.
         */
        public LuChoiseItemDialog create() {
            LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final LuChoiseItemDialog dialog = new LuChoiseItemDialog(m_context, R.style.MyDialogStyle);
            View layout = inflater.inflate(R.layout.view_lu_choise_item_dialog_view, null);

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
            // Back-key and outside-tap cancelling are both off, so within this class the dialog
            // closes only through the cancel label or a handled row tap.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Centering replaces the right gravity set in the dialog's constructor.
            window.setGravity(Gravity.CENTER);
            window.setAttributes(params);


            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // If no callback is registered, a row tap does nothing and the dialog stays
                    // open.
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


        public void setDataList(List<String> textList){
            this.mTextList = textList;
            mDataList.clear();
            for (int i = 0; i < mTextList.size(); i++) {
                // Row i is stored with its index as text. Titles are read from textList by
                // position, so ["Yes","No"] shows "Yes" and "No". The list is kept by reference.
                // Cell type 11 must match the check in createHolder, or these rows get no holder.
                LuSettingItem item = new LuSettingItem(11, Integer.valueOf(i).toString(), false);
                mDataList.add(item);
            }
            mListAdapter.setDataList(mDataList);
        }

        @Override
        public Object createHolder(int position, View view) {
            int cellType = mDataList.get(position).celltype;

            // Only rows of type 11, which setDataList creates, get a centered holder; any other
            // type returns null, and updateHolder ignores a null holder.
            if (cellType == 11) {
                //居中选项
                return new LuCenterTextItemViewHolde(view);
            } else {
                return null;
            }
        }

        @Override
        public void updateHolder(int position, Object holde) {
            if (holde == null) return;

            LuSettingItem item = mDataList.get(position);
            if (item == null) return;

            LuCenterTextItemViewHolde itemHolder = (LuCenterTextItemViewHolde) holde;
            // Centered rows have only a title, so unlike the general holder there is no detail
            // text to clear.
            itemHolder.titleTextView.setText(mTextList.get(position));
            // A divider shows only when the item asks for one and the row is not the last: with
            // two rows, position 1 never shows it.
            itemHolder.showBottomLint(item.bHasBottomLine && position < (mDataList.size() - 1));
        }

    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void setInterface(LuChoiseItemDialogCallback callback) {
        this.mInterface = callback;
    }

    public interface LuChoiseItemDialogCallback {
        void didSelectItem(int tag, int index);
    }
}
