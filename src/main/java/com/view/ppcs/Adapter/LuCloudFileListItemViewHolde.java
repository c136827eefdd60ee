/*
 * Binds one row of a cloud file list by finding its preview, name, progress bar and download icon
 * once, then showing a name and download state from either a device file model or a local file
 * model. updateModel stores the device model and shows its state through setDownloadState. Later
 * download callbacks go through updateDownloadState, which matches them to this row by file ID
 * before changing the icon and the progress. updateModel must run before updateDownloadState,
 * because that method reads the stored model's fileID.
 */
package com.view.ppcs.Adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.view.ppcs.DataCenter.LuDevFileManager;
import com.view.ppcs.DataCenter.LuLocalFileModel;
import com.view.ppcs.R;

public class LuCloudFileListItemViewHolde {
	public ImageView previewImageView;
	public TextView  nameTextView;

	public ImageView downloadImageView;
	
    private ProgressBar progressBar;
	
	private int  downloadState;	
	/**
	 * Last value handed to the progress bar, in percent.
	 */
	public  int  progress = 0;// 0 ~ 100
	
	private LuDevFileManager.LuDevFileModel fileModel = null;
	
	private Context m_context;
	
    //viewholder container
	public LuCloudFileListItemViewHolde(Context context, View container)
	{
		m_context = context;
		
		previewImageView = container.findViewById(R.id.preview_imageview);
		nameTextView = container.findViewById(R.id.filename_textview);
		progressBar = container.findViewById(R.id.progressbar);
		downloadImageView = container.findViewById(R.id.download_imageview);
	}
	
	public void updateModel(Context context, LuDevFileManager.LuDevFileModel model, boolean bEdit)
	{		
		this.fileModel = model;
		nameTextView.setText(model.displayName);
		setDownloadState(context, model.downloadState);
	}
	
	/**
	 * Leaves the stored device model as it was; local rows just hide both download widgets.
	 */
	public void setLocalModel(Context context, LuLocalFileModel model)
	{
		nameTextView.setText(model.fileName);
		
		progressBar.setVisibility(View.GONE);
		downloadImageView.setVisibility(View.GONE);
	}
	
	/**
	 * Only a callback whose strFileID equals the bound model's fileID changes this row, so a
	 * reused row now showing another file ignores updates meant for its old file.
	 */
	public void updateDownloadState(Context context, int downloadState, float progress, String strFileID)
	{
		if(!strFileID.equals(this.fileModel.fileID))
		{
			Log.i("TAG", "download finished..888");
			return;
		}
		
		setDownloadState(context, downloadState);
		// The progress arrives as a fraction and becomes a percent by multiplying and truncating,
		// e.g. 0.427 gives 42.
		setProgress((int)(progress*100));
	}
	
	public void setDownloadState(Context context, int downloadState)
	{ 
		this.downloadState = downloadState;
		switch (downloadState) 
		{
			// Waiting and downloading show the same UI: the bar is visible and the icon is shown
			// selected.
			case 2: // waiting
			{
				progressBar.setVisibility(View.VISIBLE);
				downloadImageView.setSelected(true);
				downloadImageView.setVisibility(View.VISIBLE);
			}
			break;
			case 3: // downloading
			{
				progressBar.setVisibility(View.VISIBLE);
				downloadImageView.setSelected(true);
				downloadImageView.setVisibility(View.VISIBLE);
			}
			break;
			// Once downloaded, the bar turns INVISIBLE and keeps its space, while the icon is
			// removed with GONE.
			case 4: // downloaded
			{
				progressBar.setVisibility(View.INVISIBLE);
        		
				downloadImageView.setSelected(false);
				downloadImageView.setVisibility(View.GONE);
      		}
      		break;
      		// Any other state value, including unknown ones, shows the unselected download icon
      		// and hides the bar.
      		default:
      		{
      			progressBar.setVisibility(View.INVISIBLE);
      			
      			downloadImageView.setSelected(false);
      			downloadImageView.setVisibility(View.VISIBLE);
      		}	
		}
	}
	
	public void setProgress(int progressValue)
	{
		this.progress = progressValue;
		progressBar.setProgress(progressValue);		
	}
}
