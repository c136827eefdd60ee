/*
 * Binds one row of the device file list: name, size, time, a selection mark and a progress bar.
 * updateModel stores the file model and the edit flag, then calls setDownloadState, which rewrites
 * the size text as the stored size string plus a state label. Later download callbacks go through
 * updateDownloadState and are matched to the row by file ID before the state and progress change.
 * updateModel must run first, because both other paths read the stored model.
 */
package com.view.ppcs.Adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.view.ppcs.DataCenter.LuDevFileManager;
import com.view.ppcs.R;

public class LuDevFileListItemViewHolde {
    public ImageView previewImageView;
    public TextView nameTextView;
    public TextView sizeTextView;
    public TextView timeTextView;
    public ImageView selectImgView;
    private ProgressBar progressBar;

    private int downloadState;
    /**
     * Last value handed to the progress bar, in percent.
     */
    public int progress = 0;// 0 ~ 100

    private LuDevFileManager.LuDevFileModel fileModel = null;
    private boolean mIsEdit = false;

    private Context m_context;

    //viewholder container
    public LuDevFileListItemViewHolde(Context context, View container) {
        m_context = context;

        previewImageView = container.findViewById(R.id.preview_imageview);
        nameTextView = container.findViewById(R.id.filename_textview);
        sizeTextView = container.findViewById(R.id.filesize_textview);
        timeTextView = container.findViewById(R.id.filetime_textview);
        progressBar = container.findViewById(R.id.progressbar);
        selectImgView = container.findViewById(R.id.select_imageview);
    }

    public void updateModel(Context context, LuDevFileManager.LuDevFileModel model, boolean bEdit) {
        this.mIsEdit = bEdit;
        this.fileModel = model;
        nameTextView.setText(model.displayName);
        // Shown only briefly: setDownloadState below replaces this text with the size followed by
        // a state label.
        sizeTextView.setText(model.strFileSize);
        timeTextView.setText(model.time);
        selectImgView.setSelected(model.isSelected);

        setDownloadState(context, model.downloadState);

        // INVISIBLE rather than GONE, so the selection icon keeps its space and the row layout
        // does not shift between edit and normal mode.
        if (bEdit) {
            selectImgView.setVisibility(View.VISIBLE);
        } else {
            selectImgView.setVisibility(View.INVISIBLE);
        }
    }

    public void updateDownloadState(Context context, int downloadState, float progress, String strFileID) {
        // Rows are reused, so a callback counts only if its ID matches the model currently bound
        // to this row.
        if (!strFileID.equals(this.fileModel.fileID)) {
            return;
        }

        setDownloadState(context, downloadState);
        // Converts the 0 to 1 fraction to a percent by truncation, e.g. 0.755 becomes 75.
        setProgress((int) (progress * 100));
    }

    public void setDownloadState(Context context, int downloadState) {
        this.downloadState = downloadState;
        switch (downloadState) {
            case 2: { // waiting
                progressBar.setVisibility(View.VISIBLE);
                // Two tabs separate the size from the state label, e.g. a size of "1.2MB" becomes
                // "1.2MB", two tabs, then the waiting text.
                sizeTextView.setText(String.format("%s\t\t%s", fileModel.strFileSize, context.getString(R.string.lu_download_state_waiting)));
            }
            break;
            case 3: { // downloading
                progressBar.setVisibility(View.VISIBLE);
                sizeTextView.setText(String.format("%s\t\t%s", fileModel.strFileSize, context.getString(R.string.lu_download_state_wait)));
            }
            break;
            case 4: { // downloaded
                progressBar.setVisibility(View.INVISIBLE);
                sizeTextView.setText(String.format("%s\t\t%s", fileModel.strFileSize, context.getString(R.string.lu_download_state_downloaded)));
            }
            break;
            // Any state value not listed, including unknown ones, is labelled not downloaded and
            // hides the bar.
            default: {
                progressBar.setVisibility(View.INVISIBLE);
                sizeTextView.setText(String.format("%s\t\t%s", fileModel.strFileSize, context.getString(R.string.lu_download_state_not_download)));
            }
        }
    }

    public void setProgress(int progressValue) {
        this.progress = progressValue;
        progressBar.setProgress(progressValue);
    }
}
