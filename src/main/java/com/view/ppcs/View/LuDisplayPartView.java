/*
 * Shows one camera slot of a multi-view live screen: a preview image, a tool bar and an add
 * button, laid over a LuDisplayManager that decodes and draws the stream. Each slot has an index,
 * and setCamModel saves the bound device id under that index through LuDefaultSetting, so setIndex
 * can bind the same camera again later. Button taps go through onClick to the action methods,
 * which start or stop video and audio through LuPPCSDataCenter. Selection, settings, full screen
 * and device choice are reported to the owner through LuDisplayPartViewCallback. isPlaying,
 * isListening and isSelected together decide which device calls are made and which media frames
 * are decoded.
 */
package com.view.ppcs.View;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuDeviceStateCenter;
import com.view.ppcs.DataCenter.LuMediaObject;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.DisplayManager.LuDisplayManager;
import com.view.ppcs.R;
import com.view.ppcs.util.LuDefaultSetting;
import com.view.ppcs.util.UiUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LuDisplayPartView extends LuBasicView
        implements View.OnClickListener, LuDisplayManager.LuDisplayManagerCallback {

    private Context m_context   = null;

    /**
     * Camera bound to this slot, or null when the slot is empty; playBtnAction reads its devId
     * directly, and stopVideo and listenBtnAction read it only while isPlaying is true.
     */
    public LuCameraModel mCamModel;
    private ImageButton mPlayBtn;
    public LinearLayout mToolLayout;
    private RelativeLayout mPreviewLayout;
    private ImageButton mFullscreenBtn;
    public LuDisplayManager mDispMan;
    private ImageButton mMoreBtn;

    /**
     * Owner told about selection, settings, full screen and add requests; each call through it is
     * skipped while it is null.
     */
    private LuDisplayPartViewCallback mInterface = null;
    private ImageButton mListenBtn;
    private ImageButton mAddBtn;
    private ImageButton mPauseBtn;

    private ImageView mPreviewImgView = null;

    private View mRootView = null;
    /**
     * True from a successful playBtnAction until stopVideo; stopVideo returns at once when it is
     * false, so a second stop does nothing.
     */
    private boolean isPlaying   = false;
    /**
     * The user's audio choice; it may be true while nothing plays, and playBtnAction then opens
     * audio as the video starts.
     */
    private boolean isListening = false;

    /**
     * Slot index used as the key for the device binding saved in LuDefaultSetting.
     */
    private int mIndex = 0;
    /**
     * Highlight state; together with isListening it decides whether audio frames reach the
     * decoder.
     */
    private boolean isSelected = false;

    /**
     * Implemented by the screen that owns the slots; didAddDevice returns true to stop this slot
     * from binding the chosen camera.
     */
    public interface LuDisplayPartViewCallback {

        void willEnterFullscreen(LuCameraModel cammodel);
        void didSelectPartView(LuDisplayPartView partview);
        void willShowSetting(LuCameraModel cammodel);

        boolean didAddDevice(LuDisplayPartView partview, LuCameraModel cammodel);
    }

    public LuDisplayPartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuDisplayPartView(Context context) {
        super(context);
        Init(context);
    }

    public LuDisplayPartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    // initial preview UI
    private void Init(Context context){
        m_context = context;
        LayoutInflater layoutInflater = LayoutInflater.from(m_context);
        // With attachToRoot true the call returns this view itself, so the ids below are looked up
        // among this view's children.
        View rootView = layoutInflater.inflate(R.layout.view_lu_display_part,this, true);

        mPreviewImgView = rootView.findViewById(R.id.preview_imageview);
        mPreviewLayout  = rootView.findViewById(R.id.preview_layout);

        mPlayBtn = rootView.findViewById(R.id.play_btn);
        mPlayBtn.setOnClickListener(this);
        mToolLayout = rootView.findViewById(R.id.tool_layout);
        // The tool bar stays hidden until setCamModel binds a camera.
        mToolLayout.setVisibility(GONE);
        mFullscreenBtn = rootView.findViewById(R.id.fullscreen_btn);
        mFullscreenBtn.setOnClickListener(this);
        mMoreBtn = rootView.findViewById(R.id.more_btn);
        mMoreBtn.setOnClickListener(this);
        mListenBtn = rootView.findViewById(R.id.listen_btn);
        mListenBtn.setOnClickListener(this);
        mAddBtn = rootView.findViewById(R.id.add_btn);
        mAddBtn.setOnClickListener(this);
        mPauseBtn = rootView.findViewById(R.id.pause_btn);
        mPauseBtn.setOnClickListener(this);

        mDispMan = rootView.findViewById(R.id.display_manager);
        // Tap and decoder events come back through the LuDisplayManagerCallback methods at the end
        // of this class.
        mDispMan.setInterface(this);
        // A non-null mRootView tells setIndex that the child views exist, so it can bind the
        // stored camera at once.
        mRootView = rootView;

        Log.d(TAG, " 222222  mIndex = " + mIndex);

        if (mIndex > 0) {
            String devid = LuDefaultSetting.getBindedDevid(m_context, mIndex);
            LuCameraModel cammodel = LuPPCSDataCenter.getInstance().camModelForDevID(devid);
            setCamModel(cammodel);
        }
    }

    public void setInterface(LuDisplayPartViewCallback ui){
        mInterface = ui;
    }

    /**
     * Loads the device id saved for idx and binds the matching camera; if the lookup yields null,
     * the slot shows the add button and null is saved back under idx.
     */
    public void setIndex(int idx) {
        mIndex = idx;

        Log.d(TAG, " 111111  mIndex = " + mIndex);

        if (mRootView != null) {
            String devid = LuDefaultSetting.getBindedDevid(m_context, mIndex);
            LuCameraModel cammodel = LuPPCSDataCenter.getInstance().camModelForDevID(devid);
            setCamModel(cammodel);
        }
    }

    /**
     * Video frames are always forwarded; audio frames only while this slot is both selected and
     * listening, so unselected slots stay silent.
     */
    public void pushMediaData(LuMediaObject mediaObj) {
        Log.d(TAG, " video type " + mediaObj.isVideo);
        if (mediaObj.isVideo || (isSelected && isListening)) {
            mDispMan.pushMediaData(mediaObj);
        } else {
            Log.d(TAG, " ignore audio data");
        }
    }

    /**
     * Switches between the add button and the tool bar and shows the saved preview image when its
     * file exists; otherwise the image view keeps what it showed before. The device id, or null,
     * is then saved under mIndex.
     */
    public void setCamModel(LuCameraModel camModel){
        mCamModel = camModel;
        if (camModel == null) {
            mAddBtn.setVisibility(VISIBLE);
            mToolLayout.setVisibility(GONE);
        } else {
            mToolLayout.setVisibility(VISIBLE);
            mAddBtn.setVisibility(GONE);

            if (new File(camModel.previewPath).exists()) {
                mPreviewImgView.setImageBitmap(UiUtil.getLocalBitmap(camModel.previewPath));
            }
        }

        String devid = null;
        if (camModel != null) {
            devid = camModel.devId;
        }
        // Saving null clears this slot's binding, which deleteBtnAction relies on.
        LuDefaultSetting.setBindedDevid(m_context, devid, mIndex);


    }

    /**
     * Keeps the selection in this class's own field and shows background_layout as the highlight;
     * the same field gates audio in pushMediaData.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;

        if (isSelected) {
            Log.d(TAG, "1111......................." + isSelected);
            findViewById(R.id.background_layout).setVisibility(VISIBLE);
        } else {
            Log.d(TAG, "2222......................." + isSelected);
            findViewById(R.id.background_layout).setVisibility(GONE);
        }
    }

    public boolean isSelected() {
        return isSelected;
    }

    // Button Action
    @Override
    public void onClick(View view) {
        // Clicks from any other id are ignored.
        switch (view.getId()) {
            case R.id.add_btn:
                addBtnAction();
                break;
            case R.id.fullscreen_btn:
                fullscreenBtnAction();
                break;
            case R.id.listen_btn:
                listenBtnAction();
                break;
            case R.id.more_btn:
                moreBtnAction();
                break;
            case R.id.pause_btn:
                pauseBtnAction();
                break;
            case R.id.play_btn:
                playBtnAction();
                break;
        }
    }

    /**
     * Audio is closed and the stream stopped on the device first; the last frame is then written
     * to previewPath before the decoder is released, and that same file is read back as the
     * preview image.
     */
    public void stopVideo() {
        if (!isPlaying) {
            return;
        }

        if (isListening) {
            LuPPCSDataCenter.getInstance().openListen(mCamModel.devId, false);
        }

        LuPPCSDataCenter.getInstance().stopVideo(mCamModel.devId);
        mDispMan.snapsot(mCamModel.previewPath);
        mDispMan.deinitMediaDecoder();

        isPlaying = false;

        mPreviewLayout.setVisibility(VISIBLE);
        mPauseBtn.setVisibility(GONE);

        if (new File(mCamModel.previewPath).exists()) {
            mPreviewImgView.setImageBitmap(UiUtil.getLocalBitmap(mCamModel.previewPath));
        }

    }
    /**
     * While unselected and with an owner set, the first tap only asks to select this slot and
     * leaves playback running; a second tap stops it.
     */
    void pauseBtnAction() {
        if (!isSelected) {
            if (mInterface != null) {
                mInterface.didSelectPartView(this);
                return;
            }
        }

        Log.d(TAG, ".....pause btn action....");
        stopVideo();
    }

    /**
     * Checks the online state first and shows the device's error text in a dialog when offline.
     * Otherwise it selects the slot, prepares the decoder before requesting the stream, asks for
     * quality 1 in HD mode and 2 otherwise along with the camera's stream, and opens audio if
     * listening was switched on earlier.
     */
    void playBtnAction() {

        Log.d(TAG, ".....play btn action....");

        // state 1 means the device is online
        if (LuDeviceStateCenter.getInstance().stateForDevID(mCamModel.devId) != LuDeviceStateCenter.LuDeviceState_online) {
            UiUtil.showOnlyOKDialog(m_context, m_context.getString(R.string.global_tip),
                    LuDeviceStateCenter.getInstance().errorForDevid(mCamModel.devId), null);
            return;
        }

        if (mInterface != null) {
            mInterface.didSelectPartView(this);
        }

        isPlaying = true;
        mDispMan.initMediaDecoder(mCamModel.devId);
        mDispMan.startAnimal(true);
        LuPPCSDataCenter.getInstance().startVideo(mCamModel.devId,
                mCamModel.isHDMode? 1:2, mCamModel.stream);

        if (isListening) {
            LuPPCSDataCenter.getInstance().openListen(mCamModel.devId, true);
            mDispMan.initListenDecoder(LuPPCSDataCenter.getInstance().getSamplerate(mCamModel.devId),
                    LuPPCSDataCenter.getInstance().getAudioType(mCamModel.devId));
        }

        // The pause button replaces the preview layer while video runs; stopVideo reverses both.
        mPauseBtn.setVisibility(VISIBLE);
        mPreviewLayout.setVisibility(GONE);
    }

    /**
     * Builds a two-entry menu: setting forwards to the owner, delete asks for confirmation before
     * unbinding.
     */
    void moreBtnAction() {
        // show more action menu
        final String settingAction = m_context.getString(R.string.devlist_action_setting);
        final String deleteAction = m_context.getString(R.string.devlist_action_delete);
        final List<String> actionList = new ArrayList<String>();
        actionList.add(settingAction);
        actionList.add(deleteAction);

        final LuAddDeviceDialog.Builder builder = new LuAddDeviceDialog.Builder(m_context,
                m_context.getString(R.string.global_tip));
        final LuAddDeviceDialog dialog = builder.create();
        builder.setDataList(actionList);

        dialog.setInterface(new LuAddDeviceDialog.LuAddDeviceDialogCallback() {

            @Override
            public void didSelectItem(int tag, int index) {
                // index, not tag, picks the entry of actionList. The chosen entry
                // is then matched by string equality.
                String action = actionList.get(index);
                if (action.equals(settingAction)) {
                    settingBtnAction();
                } else if (action.equals(deleteAction)) {
                    deleteBtnAction();
                }
            }
        });

        dialog.show();
    }

    void settingBtnAction() {
        if (mInterface != null) {
            mInterface.willShowSetting(mCamModel);
        }
    }

    /**
     * On confirmation it stops any playback, clears the drawn frame and unbinds the slot, which
     * also erases its saved device id.
     */
    void deleteBtnAction() {
        UiUtil.showConfirmDialog(m_context, m_context.getString(R.string.global_tip),
                m_context.getString(R.string.liveview_multi_remove_confirm), new UiUtil.LuConfirmDialogInterface() {
                    @Override
                    public void didClickedOK() {

                        // empty media
                        stopVideo();
                        mDispMan.clearDisplay();
                        setCamModel(null);
                    }
                });
    }

    /**
     * Selects the slot, then lists every camera by alias; devnames is filled in the same order as
     * devlist, so the dialog index picks the matching camera.
     */
    void addBtnAction() {

        if (mInterface != null) {
            mInterface.didSelectPartView(this);
        }
        // show devicelist
        final List<LuCameraModel> devlist = LuPPCSDataCenter.getInstance().getDevlist();
        List<String> devnames = new ArrayList<String>();
        for (LuCameraModel cam: devlist) {
            devnames.add(cam.camAlias);
        }
        final LuAddDeviceDialog.Builder builder = new LuAddDeviceDialog.Builder(m_context,
                m_context.getString(R.string.liveview_multi_select_device));
        final LuAddDeviceDialog dialog = builder.create();
        builder.setDataList(devnames);

        dialog.setInterface(new LuAddDeviceDialog.LuAddDeviceDialogCallback() {
            @Override
            public void didSelectItem(int tag, int index) {

                LuCameraModel cam = devlist.get(index);

                // The camera is bound only when an owner exists and its didAddDevice returns
                // false; with no owner the choice is dropped.
                if (mInterface != null) {
                    boolean block = mInterface.didAddDevice(LuDisplayPartView.this, cam);
                    if (block) {
                        return ;
                    }

                    setCamModel(cam);
                }
            }
        });

        dialog.show();
    }

    /**
     * Toggles the listen flag; the device and audio decoder are touched only while video plays,
     * otherwise the flag waits for playBtnAction. The button's selected state mirrors the flag.
     */
    void listenBtnAction() {
        Log.d(TAG, "is listening...." + isListening);
        if (isListening) {
            if (isPlaying) {
                LuPPCSDataCenter.getInstance().openListen(mCamModel.devId, false);
            }
            isListening = false;
        } else {
            if (isPlaying) {
                LuPPCSDataCenter.getInstance().openListen(mCamModel.devId, true);
                mDispMan.initListenDecoder(LuPPCSDataCenter.getInstance().getSamplerate(mCamModel.devId),
                        LuPPCSDataCenter.getInstance().getAudioType(mCamModel.devId));
            }
            isListening = true;
        }

        Log.d(TAG, "listen btn is selected " + isListening);
        mListenBtn.setSelected(isListening);
    }

    void fullscreenBtnAction() {
        if (mInterface != null) {
            mInterface.willEnterFullscreen(mCamModel);
        }
    }

    // displaymanager delegate
    @Override
    public void handleMediaData(LuMediaObject mediaobject) {

    }

    /**
     * This and the other empty callbacks ignore their events; only a single tap is acted on.
     */
    @Override
    public void didDisplayTimestamp(long timestamp, int position) {

    }

    @Override
    public void didEncodeAudio(byte[] audioData) {

    }

    @Override
    public void didEndRecord(int status, String path) {

    }

    /**
     * A tap on the video asks the owner to select this slot.
     */
    @Override
    public void didSingleTapDisplayView() {
        Log.d(TAG, "did select " + getId());
        if (mInterface != null) {
            mInterface.didSelectPartView(this);
        }
    }

    @Override
    public void onSwipeOnDisplay(int direction) {

    }

}
