/*
 * Overlay for video playback that shows one state at a time: a forward or back icon, a loading
 * spinner, a no-video text, a play button, or nothing while playing. setStatus stores the code and
 * sets the visibility of each child and of the overlay itself. Tapping the play button switches to
 * loading and asks the owner, through LuPlayBackStatusViewCallback, to reconnect playback.
 */
package com.view.ppcs.View;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.ppcs.R;
import com.wang.avi.AVLoadingIndicatorView;

public class LuPlayBackStatusView extends LuBasicView {

    /**
     * Status codes accepted by setStatus; a code without a case is stored but changes nothing on
     * screen.
     */
    public static final int HWPlayBackStatusType_forward  = 1;
    public static final int HWPlayBackStatusType_back     = 2;
    public static final int HWPlayBackStatusType_loading  = 0;
    public static final int HWPlayBackStatusType_fileNotExist    = 4;
    public static final int HWPlayBackStatusType_playing  = 5;
    public static final int HWPlayBackStatusType_pause    = 6;

    private ImageView mStatusImgView;

    private Context m_context   = null;
    private LuPlayBackStatusViewCallback mInterface = null;

    private ImageButton mPlayBtn;
    private TextView mNoVideoTextview;
    private AVLoadingIndicatorView mLoadingView;

    /**
     * Starts as pause, but Init at once sets fileNotExist, so a new view shows the no-video text.
     */
    private int status = HWPlayBackStatusType_pause;

    public interface LuPlayBackStatusViewCallback {

        /**
         * Called after the view has already switched to loading.
         */
        void reconnectPlayback();
    }

    public LuPlayBackStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuPlayBackStatusView(Context context) {
        super(context);
        Init(context);
    }

    public LuPlayBackStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    private void Init(Context context){
        m_context = context;
        LayoutInflater layoutInflater = LayoutInflater.from(m_context);
        layoutInflater.inflate(R.layout.view_lu_playback_status,this, true);

        mStatusImgView = findViewById(R.id.state_imageview);
        mPlayBtn = findViewById(R.id.play_btn);
        mNoVideoTextview = findViewById(R.id.novideo_textview);
        mLoadingView = findViewById(R.id.loading_view);

        mPlayBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshBtnAciton(view);
            }
        });

        setStatus(HWPlayBackStatusType_fileNotExist);
    }

    public void setInterface(LuPlayBackStatusViewCallback ui){
        mInterface = ui;
    }

    // Methods
    public void setStatus(int newStatus) {
        // Each case sets all four children, so the result does not depend on the previous status;
        // only playing hides the whole overlay, and only pause shows the play button.
        Log.i(TAG, "will set status " + newStatus);
        status = newStatus;
        switch (newStatus) {
            case HWPlayBackStatusType_forward:
                mStatusImgView.setImageResource(R.mipmap.playback_forward);
                mStatusImgView.setVisibility(VISIBLE);
                mPlayBtn.setVisibility(GONE);
                mNoVideoTextview.setVisibility(GONE);
                mLoadingView.hide();

                setVisibility(VISIBLE);
                break;
            case HWPlayBackStatusType_back:
                mStatusImgView.setImageResource(R.mipmap.playback_back);
                mStatusImgView.setVisibility(VISIBLE);
                mPlayBtn.setVisibility(GONE);
                mNoVideoTextview.setVisibility(GONE);
                mLoadingView.hide();

                setVisibility(VISIBLE);
                break;
            case HWPlayBackStatusType_loading:
                mStatusImgView.setVisibility(GONE);
                mPlayBtn.setVisibility(GONE);
                mNoVideoTextview.setVisibility(GONE);
                // The spinner animation runs only in this state; every other case hides it.
                mLoadingView.show();

                setVisibility(VISIBLE);
                break;
            case HWPlayBackStatusType_fileNotExist:
                mStatusImgView.setVisibility(GONE);
                mPlayBtn.setVisibility(GONE);
                mNoVideoTextview.setVisibility(VISIBLE);
                mLoadingView.hide();

                setVisibility(VISIBLE);
                break;
            case HWPlayBackStatusType_playing:
                mStatusImgView.setVisibility(GONE);
                mPlayBtn.setVisibility(GONE);
                mNoVideoTextview.setVisibility(GONE);
                mLoadingView.hide();

                // Hiding the overlay itself leaves the video beneath it uncovered.
                setVisibility(GONE);
                break;
            case HWPlayBackStatusType_pause:
                mStatusImgView.setVisibility(GONE);
                mPlayBtn.setVisibility(VISIBLE);
                mNoVideoTextview.setVisibility(GONE);
                mLoadingView.hide();
                setVisibility(VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the last code passed to setStatus, even one with no matching case.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Shows loading before notifying the owner, so the spinner appears even when no owner is set
     * and no reconnect follows.
     */
    public void refreshBtnAciton(View view) {
        // reconnect playback
        setStatus(HWPlayBackStatusType_loading);
        if (mInterface != null) {
             mInterface.reconnectPlayback();
        }
    }
}
