/*
 * Plays a recording from the SD card of a camera run by StandIns, and drives
 * LuDeviceFilePlayActivity through playing, lifecycle pause and resume, the play button, seeking
 * and the end of the file. The test connects LuPPCSDataCenter, waits for the camera to be online,
 * and fetches the card's list with a GetTfVideoList command. It then passes the first video to the
 * activity through the static fileModel before building it. The played time is read from the
 * duration label through played(), and each change is awaited with UiWait.until for up to WAIT ms.
 */
package com.view.ppcs.activity;

import static com.view.ppcs.UiWait.pass;
import static com.view.ppcs.UiWait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuDevFileManager;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.DisplayManager.LuDisplayManager;
import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.standin.LuStandinCamera;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Playing a recording from the camera's SD card, as the files tab opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LuDeviceFilePlayActivityTest {

    /**
     * Upper bound, in ms, for each wait on the camera or the player.
     */
    private static final long WAIT = 20000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // initialClips is 0 while StandIns.start runs and 3 once it has returned, so the two
        // values apply to different stages of setup.
        LuStandinCamera.initialClips = 0;
        standIns = StandIns.start(tmp.newFolder());
        LuStandinCamera.initialClips = 3;
        standIns.camera.device(StandIns.SAVED_P2P).recordClips(1, 8);
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /** Seconds played, from the "mm:ss/mm:ss" label. */
    private static int played(TextView label) {
        String t = label.getText().toString();
        // Takes the minutes from characters 0-1 and the seconds from 3-4 of the label; 01:05/02:00
        // gives 1 * 60 + 5 = 65.
        return Integer.parseInt(t.substring(0, 2)) * 60 + Integer.parseInt(t.substring(3, 5));
    }

    @Test
    public void playPauseResumeSeekAndEnd() throws Exception {
        StandIns.saveCamera(app, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
        LuPPCSDataCenter center = LuPPCSDataCenter.getInstance();
        center.autoConnectDevices();
        LuCameraModel cam = center.camModelForDevID(StandIns.SAVED_ID);
        // The file list request below goes to the camera, so the test first waits for it to come
        // online.
        assertTrue(until(cam::isOnline, WAIT));
        // the files tab's list of the card and the row tapped, as it builds them
        LuDevFileManager files = new LuDevFileManager(app, cam);
        files.updateFileListInfo(center.sendUserData(new JSONObject().put("cmd", "GetTfVideoList")
                .put("page", 1).put("count", 30), cam.devId, true, 5000));
        // Static field, so it must be set before buildActivity creates the activity.
        LuDeviceFilePlayActivity.fileModel = files.videoFileList.get(0);
        Bundle bundle = new Bundle();
        bundle.putString("devid", cam.devId);
        Intent intent = new Intent(app, LuDeviceFilePlayActivity.class).putExtras(bundle);

        ActivityController<LuDeviceFilePlayActivity> controller =
                Robolectric.buildActivity(LuDeviceFilePlayActivity.class, intent).setup();
        LuDeviceFilePlayActivity activity = controller.get();
        TextView label = activity.findViewById(R.id.duration_textview);
        LuDisplayManager display = activity.findViewById(R.id.displayManagerView);
        File shown = new File(tmp.getRoot(), "shown.jpg");
        assertTrue(until(() -> played(label) >= 1, WAIT));
        // The total on the label is eight seconds.
        assertTrue(label.getText().toString().endsWith("/00:08"));
        // snapsot returns 0 here, and the file it writes decodes to an image 160 pixels wide.
        assertEquals(0, display.snapsot(shown.getPath()));
        assertEquals(160, BitmapFactory.decodeFile(shown.getPath()).getWidth());

        // leaving the screen pauses it, coming back goes on from there
        int before = played(label);
        controller.pause();
        controller.resume();
        assertTrue(until(() -> played(label) > before, WAIT));

        // the play button pauses and resumes
        activity.findViewById(R.id.play_btn).performClick();
        // Waits 300 ms for the pause to take hold, then checks that the time stays the same for
        // 1.5 s.
        pass(300);
        int paused = played(label);
        pass(1500);
        assertEquals(paused, played(label));
        activity.findViewById(R.id.play_btn).performClick();
        assertTrue(until(() -> played(label) > paused, WAIT));

        // paused with the button, it stays paused when the screen is left and shown again
        activity.findViewById(R.id.play_btn).performClick();
        pass(300);
        // Same check as above, but with a lifecycle pause and resume in between, which must not
        // restart playback.
        int held = played(label);
        controller.pause();
        controller.resume();
        pass(1500);
        assertEquals(held, played(label));
        activity.findViewById(R.id.play_btn).performClick();
        assertTrue(until(() -> played(label) > held, WAIT));

        // back to the third second with the seek bar
        SeekBar seek = activity.findViewById(R.id.seekbar);
        assertTrue(until(() -> played(label) >= 5, WAIT));
        assertTrue(seek.isEnabled());
        // Progress is in milliseconds here: 2000 puts the label at 2 seconds, as asserted below.
        seek.setProgress(2000);
        // setProgress called from code does not trigger onStopTrackingTouch, so the listener is
        // called as a finger release would call it.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertTrue(until(() -> played(label) < 5, WAIT));
        assertEquals(2, played(label));
        // and forward to the seventh: the picture goes on from there at once
        seek.setProgress(7000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        // Only 2.5 s is allowed, so the jump must show at once rather than by playing up to it.
        assertTrue(until(() -> played(label) >= 7, 2500));

        // the end of the file: a message, then the screen closes
        assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 30000));
        AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.lu_download_playback_end),
                ((TextView) end.findViewById(android.R.id.message)).getText().toString());
        // The positive button closes the screen; idling the looper runs that, so isFinishing
        // becomes true.
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Completes the activity's lifecycle before tearDown stops StandIns.
        controller.pause().stop().destroy();
    }
}
