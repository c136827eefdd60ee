/*
 * Supplies ViewPager pages for local files, each showing a zoomable preview loaded by Glide, with
 * a play button shown only for videos. Pages are plain inflated views added to and removed from
 * the container. Every page forwards long presses and play taps to the two listeners given to the
 * constructor.
 */
package com.view.ppcs.widget.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.view.ppcs.DataCenter.LuLocalFileModel;
import com.view.ppcs.R;
import com.zftlive.android.library.imageloader.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends PagerAdapter {
    private Context context;
    private List<LuLocalFileModel> files=new ArrayList<LuLocalFileModel>();
    private ImageLoader imageLoader;

    private View.OnLongClickListener longClickListener;
    private View.OnClickListener playClickListener;

    public ImageAdapter(Context context,View.OnLongClickListener longClickListener,View.OnClickListener playClickListener) {
        this.context = context;
        this.longClickListener=longClickListener;
        this.playClickListener=playClickListener;
        imageLoader = ImageLoader.getInstance();
    }

    public void setData(List<LuLocalFileModel> list) {
        if (list != null) {
            files.clear();
            files.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files != null ? files.size() : 0;
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = View.inflate(context, R.layout.item_pager_image, null);
        PhotoView photoView = itemView.findViewById(R.id.img_iv);
        ImageView playView = itemView.findViewById(R.id.play_iv);
        // The play button carries its page index so the shared play listener can look up which
        // file to open.
        playView.setTag(position);

        LuLocalFileModel luLocalFileModel=files.get(position);
        if(luLocalFileModel.isVideo){
            playView.setVisibility(View.VISIBLE);
        }else {
            playView.setVisibility(View.GONE);
        }

        Glide.with(photoView).load(luLocalFileModel.previewPath).into(photoView);
        photoView.setOnLongClickListener(longClickListener);
        playView.setOnClickListener(playClickListener);

        container.addView(itemView);
        return itemView;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager destroy and rebuild all live pages after
        // notifyDataSetChanged, so setData shows the new content even at positions that did not
        // change.
        return POSITION_NONE;
    }

}
