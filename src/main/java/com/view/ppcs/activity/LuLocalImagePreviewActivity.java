/*
 * Shows the pictures passed in the intent in a swipeable pager titled "current/total", and deletes
 * the shown picture's message after the user confirms. mDataArr and mFileidArr are parallel lists:
 * one pager position indexes both, so deletion always removes from both at the same index. After a
 * delete the adapter is told to refresh, and because getItemPosition always answers POSITION_NONE,
 * every page is rebuilt from the shortened lists. The screen closes once no picture is left.
 */
package com.view.ppcs.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.view.ppcs.Adapter.LuMessageSQLiteOpenHelper;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.fragment.MessageFragment;
import com.view.ppcs.widget.gallery.PhotoViewPager;
import com.zftlive.android.library.imageloader.photoview.PhotoView;

import java.util.ArrayList;

/**
 * Pages through a message's pictures. Extras: "dataArray" the picture urls, "fileidArray" the msgid
 * of each picture (as text), "index" the first page. Delete removes the shown picture's message
 * from the message database and tells MessageFragment to reload.
 */
public class LuLocalImagePreviewActivity extends BaseActivity {
    private static final String TAG = "LuLocalImagePreviewActivity";

    private PhotoViewPager mViewPager;
    /**
     * Empty by default, so an intent without extras gives zero pages and the title "0/0".
     */
    private ArrayList<String> mDataArr = new ArrayList<String>();
    private ArrayList<String> mFileidArr = new ArrayList<String>();
    private PreviewAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_local_image_preview);
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        int index = 0;
        if (bundle != null) {
            index = bundle.getInt("index", 0);
            if (bundle.getStringArrayList("dataArray") != null) {
                mDataArr = bundle.getStringArrayList("dataArray");
            }
            if (bundle.getStringArrayList("fileidArray") != null) {
                mFileidArr = bundle.getStringArrayList("fileidArray");
            }
        }

        mViewPager = findViewById(R.id.view_pager_photo);
        mAdapter = new PreviewAdapter();
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle();
            }
        });
        // Passing false jumps to the start page without a scroll animation.
        mViewPager.setCurrentItem(index, false);
        // A start index of 0 leaves the current item unchanged, so no page-change event arrives
        // and the title has to be set here as well.
        updateTitle();

        showRightTitle(getString(R.string.global_delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                willDeleteMessage();
            }
        }, getResources().getColor(R.color.theamColor));
    }

    private void updateTitle() {
        // Shows the 1-based position over the count: the third of 5 pictures gives "3/5". An empty
        // list gives "0/0" rather than "1/0".
        setTitle(String.format("%d/%d", mDataArr.size() > 0 ? mViewPager.getCurrentItem() + 1 : 0, mDataArr.size()));
    }

    private void willDeleteMessage() {
        // With no picture there is nothing to delete, so no dialog opens.
        if (mDataArr.size() <= 0) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.global_tip));
        builder.setMessage(R.string.lu_message_delete_confirm);
        builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteCurrentMessage();
            }
        });
        builder.setNegativeButton(R.string.global_cancel, null);
        builder.show();
    }

    /**
     * Every page of the deleted message goes; the screen closes when no page is left.
     */
    private void deleteCurrentMessage() {
        // The fileid of the shown page; every picture of the same message shares it.
        String fileid = mFileidArr.get(mViewPager.getCurrentItem());
        Log.d(TAG, "delete message " + fileid);
        LuMessageSQLiteOpenHelper.getInstance(m_context).deleteMessageForMsgid(Long.parseLong(fileid));
        MessageFragment.didDeleteMsg = true;

        // Walks backwards so that each removal shifts only indices already visited. For example,
        // fileids [7, 7, 9] with page 0 shown remove index 1 and then 0, leaving [9].
        for (int i = mFileidArr.size() - 1; i >= 0; i--) {
            if (mFileidArr.get(i).equals(fileid)) {
                mFileidArr.remove(i);
                mDataArr.remove(i);
            }
        }
        if (mDataArr.size() <= 0) {
            finish();
            return;
        }
        // Because getItemPosition returns POSITION_NONE, this rebuilds every page, so no view of a
        // deleted picture stays on screen.
        mAdapter.notifyDataSetChanged();
        updateTitle();
    }

    private class PreviewAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mDataArr.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity is the test.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = View.inflate(m_context, R.layout.item_pager_image, null);
            PhotoView photoView = itemView.findViewById(R.id.img_iv);
            ImageView playView = itemView.findViewById(R.id.play_iv);
            // The play icon in the shared page layout stays hidden, since every page here is a
            // still picture.
            playView.setVisibility(View.GONE);
            // Glide.with(view) ties the load to that view, so a page destroyed mid-load does not
            // receive a late image.
            Glide.with(photoView).load(mDataArr.get(position)).into(photoView);
            container.addView(itemView);
            return itemView;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
