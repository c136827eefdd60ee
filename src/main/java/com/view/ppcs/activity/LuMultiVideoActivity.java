/*
 * Shows up to four camera streams side by side and sends incoming media to the right one by device
 * ID. The data center delivers packets through handleVideoData and handleAudioData. Each packet is
 * wrapped in a LuMediaObject and pushed to the part view that mPartViewMap holds for its device
 * ID. Part views call back through didAddDevice, didSelectPartView, willEnterFullscreen and
 * willShowSetting. The last two stop all four streams before opening another screen, and streams
 * also stop on onStop and on back.
 */
package com.view.ppcs.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import butterknife.BindView;

import com.view.ppcs.AppApplication;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuMediaObject;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.DataCenter.LuPPCSDataCenterInterface;
import com.view.ppcs.DisplayManager.LuDisplayManager;
import com.view.ppcs.R;
import com.view.ppcs.View.LuDisplayPartView;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.activity.settings.SettingsActivity;
import com.view.ppcs.util.ActivityManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuMultiVideoActivity extends BaseActivity implements LuPPCSDataCenterInterface, LuDisplayPartView.LuDisplayPartViewCallback {
    private String TAG = "LuMultiVideoActivity";
    @BindView(R.id.display_manager1)
    public LuDisplayPartView mPartView1;
    @BindView(R.id.display_manager2)
    public LuDisplayPartView mPartView2;
    @BindView(R.id.display_manager3)
    public LuDisplayPartView mPartView3;
    @BindView(R.id.display_manager4)
    public LuDisplayPartView mPartView4;
    public Context m_context = null;
    private boolean isDestroyed = false;
    /**
     * Maps a device ID to the part view showing it. It is filled by initView and didAddDevice and
     * read for every incoming video and audio packet; a second put for the same ID replaces the
     * earlier view.
     */
    private Map<String, LuDisplayPartView> mPartViewMap = new HashMap<String, LuDisplayPartView>();
    /**
     * Indexed by the audioType number from the data center: 0 is G711A, 1 is PCMA, 2 is AAC and 3
     * is G711U.
     */
    private static List<String> mAudioCodecList = Arrays.asList("G711A", "PCMA", "AAC", "G711U");
    private boolean isLandscape = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        m_context = this;

        // Shared flag that MainActivity.onResume sets back to true; it is false while this screen
        // is created.
        AppApplication.g_enableNotification = false;
        LuDisplayManager.isWhiteBackground = true;

        setContentView(R.layout.activity_multi_video);
        super.onCreate(savedInstanceState);

        ActivityManager.getInstance().addActivity(this);

        initView();
        // Registers this activity as the receiver of the data center's media callbacks.
        LuPPCSDataCenter.getInstance().setInterface(this);
        loadDeviceInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LuDisplayManager.isWhiteBackground = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registering again on every start makes this activity the receiver again after it returns
        // from the fullscreen or settings screens it opens.
        LuPPCSDataCenter.getInstance().setInterface(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the screen stops all four streams, and nothing here restarts them on return.
        stopVideo();
    }

    @Override
    public void back(View view) {
        doBackAction();
    }

    @Override
    public void onBackPressed() {
        doBackAction();
    }

    /**
     * Both the toolbar back button and the system back key come here, so streams always stop
     * before finish.
     */
    public void doBackAction() {
        isDestroyed = true;
        stopVideo();
        finish();
    }

    private void initView() {
        setTitle(getString(R.string.liveview_multi_select_device));

        showRightIcon(R.mipmap.video_nav_shitu, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks views 1 to 4 in order and opens the first one that is selected and has a
                // camera. Since didSelectPartView keeps just one view selected, a selected view
                // without a camera means the click does nothing.
                if (mPartView1.isSelected() && mPartView1.mCamModel != null) {
                    willEnterFullscreen(mPartView1.mCamModel);
                } else if (mPartView2.isSelected() && mPartView2.mCamModel != null) {
                    willEnterFullscreen(mPartView2.mCamModel);
                } else if (mPartView3.isSelected() && mPartView3.mCamModel != null) {
                    willEnterFullscreen(mPartView3.mCamModel);
                } else if (mPartView4.isSelected() && mPartView4.mCamModel != null) {
                    willEnterFullscreen(mPartView4.mCamModel);
                }
            }
        });

        mPartView1.setInterface(this);
        mPartView1.setIndex(1);
        // View 1 starts selected so that one view is selected from the start.
        mPartView1.setSelected(true);
        mPartView2.setInterface(this);
        mPartView2.setIndex(2);
        mPartView3.setInterface(this);
        mPartView3.setIndex(3);
        mPartView4.setInterface(this);
        mPartView4.setIndex(4);
        // Only views that already hold a camera model are mapped here; the rest are mapped by
        // didAddDevice when a camera is chosen for them.
        if (mPartView1.mCamModel != null) {
            mPartViewMap.put(mPartView1.mCamModel.devId, mPartView1);
        }
        if (mPartView2.mCamModel != null) {
            mPartViewMap.put(mPartView2.mCamModel.devId, mPartView2);
        }
        if (mPartView3.mCamModel != null) {
            mPartViewMap.put(mPartView3.mCamModel.devId, mPartView3);
        }
        if (mPartView4.mCamModel != null) {
            mPartViewMap.put(mPartView4.mCamModel.devId, mPartView4);
        }
    }

    public void doStartVideo() {
        stopVideo();
    }

    public void stopVideo() {
        mPartView1.stopVideo();
        mPartView2.stopVideo();
        mPartView3.stopVideo();
        mPartView4.stopVideo();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape switches the window to fullscreen and hides the view with id ti, and portrait
        // reverses both. Each branch clears the opposite flag first so the two flags are never set
        // together.
        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? true : false;
        if (isLandscape) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            findViewById(R.id.ti).setVisibility(View.GONE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            findViewById(R.id.ti).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void handleVideoData(String did, int channel, byte[] videoBuffer, int videoBufferSize, int width, int height, long frameNumber, int frameType, long timestamp, long videoDuration, int[] params) {
        // frameType 1 marks a key frame. params[3] == 3 selects H265; any other value means H264.
        boolean isKeyFrame = frameType == 1 ? true : false;
        String codecName = params[3] == 3 ? "H265" : "H264";
        LuMediaObject data = new LuMediaObject(videoBuffer, videoBufferSize, width, height, codecName, true, isKeyFrame);
        data.timestamp = timestamp;
        data.videoDuration = videoDuration;
        data.videoTimespace = timestamp;
        data.framenum = frameNumber;

        // A frame whose device ID has no mapped part view is dropped.
        LuDisplayPartView partView = mPartViewMap.get(did);
        if (partView != null) {
            partView.pushMediaData(data);
        }

    }

    @Override
    public void handleAudioData(String did, byte[] audioBuffer, int audioBufferSize, int audioType) {
        String codeName = "PCMA";
        try {
            // An audioType outside 0 to 3 makes get throw, which is logged and leaves codeName as
            // PCMA. For example, type 2 gives AAC and type 7 falls back to PCMA.
            codeName = mAudioCodecList.get(audioType);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        Log.e(TAG, "audio type is " + audioType + " codeName = " + codeName);
        LuMediaObject data = new LuMediaObject(audioBuffer, audioBufferSize, 0, 0, codeName, false, false);
        LuDisplayPartView partView = mPartViewMap.get(did);
        if (partView != null) {
            partView.pushMediaData(data);
        }
    }

    @Override
    public void handleDownloadData(String did, byte[] data, int len, int packetNum, int userid) {

    }

    @Override
    public boolean didAddDevice(LuDisplayPartView partView, LuCameraModel cameraModel) {
        // Duplicates are found by reference equality, so this only matches when the same
        // LuCameraModel object is already in one of the four views. True reports a duplicate after
        // showing a message; false means the device was accepted and mapped to partView.
        if (mPartView1.mCamModel == cameraModel || mPartView2.mCamModel == cameraModel || mPartView3.mCamModel == cameraModel || mPartView4.mCamModel == cameraModel) {
            showMsg(m_context, getString(R.string.liveview_multi_select_exist));
            return true;
        }
        mPartViewMap.put(cameraModel.devId, partView);
        return false;
    }

    @Override
    public void willEnterFullscreen(LuCameraModel cameraModel) {
        // Streams stop before VideoActivity starts; it gets the device ID under the key devid.
        stopVideo();
        Intent video = new Intent(m_context, VideoActivity.class);
        video.putExtra("devid", cameraModel.devId);
        startActivity(video);
    }

    @Override
    public void willShowSetting(LuCameraModel cameraModel) {
        // Same order as willEnterFullscreen: stop all streams, then pass the device ID to
        // SettingsActivity as devid.
        stopVideo();
        Intent intent = new Intent(m_context, SettingsActivity.class);
        intent.putExtra("devid", cameraModel.devId);
        startActivity(intent);
    }

    @Override
    public void didSelectPartView(LuDisplayPartView partView) {
        // Clearing all four first keeps exactly one part view selected, which the fullscreen icon
        // relies on.
        mPartView1.setSelected(false);
        mPartView2.setSelected(false);
        mPartView3.setSelected(false);
        mPartView4.setSelected(false);
        partView.setSelected(true);
    }

    private void loadDeviceInfo() {

    }
}
