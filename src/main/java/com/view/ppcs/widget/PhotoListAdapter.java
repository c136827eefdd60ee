/*
 * Binds local photo and video files to RecyclerView previews, overlaying a play icon on videos,
 * and forwards taps and long presses on a preview to an optional listener as the item's position.
 * setData copies the given list and refreshes the display. Each ViewHolder records the position it
 * was last bound to, so its click handlers can report that position.
 */
package com.view.ppcs.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.view.ppcs.DataCenter.LuLocalFileModel;
import com.view.ppcs.R;

import java.util.ArrayList;
import java.util.List;

public class PhotoListAdapter extends RecyclerView.Adapter<PhotoListAdapter.ViewHolder> {
    private Context mContext;
    private List<LuLocalFileModel> fileList=new ArrayList<LuLocalFileModel>();
    private ImageLoader imageLoader;
    private OnRecyclerViewListener onRecyclerViewListener;

    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }

    public PhotoListAdapter(Context context) {
        this.mContext = context;
        imageLoader=ImageLoader.getInstance();
    }

    /**
     * A null list keeps the current files but still triggers a full refresh.
     */
    public void setData(List<LuLocalFileModel> list){

        if(list!=null){
            this.fileList.clear();
            this.fileList.addAll(list);
        }

        notifyDataSetChanged();
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView= LayoutInflater.from(mContext).inflate(R.layout.item_list_photo,parent,false);
        return new ViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        LuLocalFileModel luLocalFileModel=fileList.get(position);
        // Kept on the holder because the click handlers in ViewHolder have no other way to know
        // which file they belong to.
        holder.position=position;
        if(luLocalFileModel.isVideo){
            holder.playImg.setVisibility(View.VISIBLE);
        }else {
            holder.playImg.setVisibility(View.GONE);
        }

        // Glide loads the preview path into the image and ties the request to that view, so a
        // rebind replaces the load of the row shown before.
        Glide.with(holder.photoImg).load(luLocalFileModel.previewPath).into(holder.photoImg);

    }

    @Override
    public int getItemCount() {
        return fileList.size();
    }

    public interface OnRecyclerViewListener {

        void onItemClick(int position);

        boolean onItemLongClick(int position);
    }
    class ViewHolder extends  RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener {

        ImageView photoImg;
        ImageView playImg;

        public int position;

        public ViewHolder(View itemView) {
            super(itemView);
            photoImg= itemView.findViewById(R.id.photo_img);
            playImg= itemView.findViewById(R.id.play_img);
            photoImg.setOnClickListener(this);
            photoImg.setOnLongClickListener(this);
        }


        @Override
        public boolean onLongClick(View v) {
            // With no listener the long press is not consumed: returning false lets the system
            // handle it normally.
            if(onRecyclerViewListener != null){
                return onRecyclerViewListener.onItemLongClick(position);
            }
            return false;
        }

        @Override
        public void onClick(View v) {
            if(onRecyclerViewListener != null){
                onRecyclerViewListener.onItemClick(position);
            }
        }
    }
}
