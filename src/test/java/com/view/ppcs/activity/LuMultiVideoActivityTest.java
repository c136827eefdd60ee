/*
 * Runs LuMultiVideoActivity against four cameras served by StandIns, each set to a different
 * brightness. It checks that each of the four panes decodes its own camera, then opens the third
 * pane full screen and checks VideoActivity shows the same picture. Brightness is what tells the
 * panes apart: mean luma must rise from pane to pane. setUp adds two devices beside the two
 * StandIns ids, and tearDown stops any live activity and the servers.
 */
package com.view.ppcs.activity;

import static com.view.ppcs.UiWait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.DisplayManager.LuDisplayManager;
import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.View.LuDisplayPartView;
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

/** Four cameras at once, each in its pane, and one of them full screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LuMultiVideoActivityTest {

    /**
     * Upper bound in milliseconds for each until poll.
     */
    private static final long WAIT = 20000;
    private static final String[] IDS = {StandIns.SAVED_ID, StandIns.OTHER_ID, "9333333CCCCC", "9444444DDDDD"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private StandIns standIns;
    private ActivityController<LuMultiVideoActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Held at 0 while the servers start and the two extra devices are added, then put back to
        // 3 for later starts.
        LuStandinCamera.initialClips = 0;
        standIns = StandIns.start(tmp.newFolder());
        standIns.camera.addDevice("AHCC-333333-CCCCC", StandIns.PASSWORD);
        standIns.camera.addDevice("AHCC-444444-DDDDD", StandIns.PASSWORD);
        LuStandinCamera.initialClips = 3;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        standIns.stop();
    }

    private Bitmap shown(LuDisplayManager display) {
        File f = new File(tmp.getRoot(), "pane.jpg");
        // A snapsot return of 0 is taken as success and the saved file is decoded; any other value
        // means no picture yet and gives null. Every call overwrites the same pane.jpg.
        return display.snapsot(f.getPath()) == 0 ? BitmapFactory.decodeFile(f.getPath()) : null;
    }

    /**
     * Samples every second pixel in both directions, skipping a 24-row band at top and bottom, and
     * averages the weighted luma. The weights 299, 587 and 114 sum to 1000, so each term stays in
     * 0..255; white gives 255000/1000 = 255. The bitmap must be taller than 48 pixels so that at
     * least one row is sampled.
     */
    private static int meanLuma(Bitmap b) {
        long sum = 0;
        int n = 0;
        for (int y = 24; y < b.getHeight() - 24; y += 2) {
            for (int x = 0; x < b.getWidth(); x += 2) {
                int c = b.getPixel(x, y);
                sum += (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                n++;
            }
        }
        return (int) (sum / n);
    }

    @Test
    public void fourCamerasPlayInTheirPanesAndOneOpensFullScreen() throws Exception {
        // four cameras in the list, each set to its own brightness, last watched in SD quality
        for (int i = 0; i < 4; i++) {
            StandIns.saveCamera(app, IDS[i], StandIns.PASSWORD, "Cam" + (i + 1));
        }
        LuPPCSDataCenter center = LuPPCSDataCenter.getInstance();
        center.autoConnectDevices();
        for (int i = 0; i < 4; i++) {
            LuCameraModel cam = center.camModelForDevID(IDS[i]);
            assertTrue(until(cam::isOnline, WAIT));
            cam.isHDMode = false;
            // isHDMode false with stream 2 is the SD setting; the width of 160 asserted below
            // follows from it, where VideoActivityTest sees 320 for HD.
            cam.stream = 2;
            // Gives brightness 10, 35, 60 and 85 to cameras 1 to 4. These steps of 25 are what the
            // luma check below expects to show as more than 20.
            center.sendUserData(new JSONObject().put("cmd", "SetDevVideoInfo").put("brightness", 10 + 25 * i),
                    IDS[i], true, 5000);
        }

        controller = Robolectric.buildActivity(LuMultiVideoActivity.class,
                new Intent(app, LuMultiVideoActivity.class)).setup();
        LuMultiVideoActivity activity = controller.get();
        LuDisplayPartView[] panes = {activity.mPartView1, activity.mPartView2, activity.mPartView3, activity.mPartView4};
        for (int i = 0; i < 4; i++) {
            // Each pane's add button opens a dialog listing all four saved cameras. Clicking row i
            // binds camera i to pane i, and the play button then starts it.
            panes[i].findViewById(R.id.add_btn).performClick();
            ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
            assertEquals(4, list.getCount());
            list.performItemClick(null, i, i);
            assertEquals(IDS[i], panes[i].mCamModel.devId);
            panes[i].findViewById(R.id.play_btn).performClick();
        }
        // Drains the main looper so work posted by the play clicks runs before the polling starts.
        shadowOf(Looper.getMainLooper()).idle();

        int[] luma = new int[4];
        for (int i = 0; i < 4; i++) {
            LuDisplayManager display = panes[i].mDispMan;
            // Each pane is polled until its display can snapshot a picture. The pane number is the
            // failure message.
            assertTrue("pane " + (i + 1), until(() -> shown(display) != null, WAIT));
            luma[i] = meanLuma(shown(display));
            assertEquals(160, shown(display).getWidth());
        }
        for (int i = 1; i < 4; i++) {
            // Luma must rise by more than 20 from each pane to the next. This holds only if every
            // pane shows its own camera, since brightness was set in steps of 25.
            assertTrue(luma[i] > luma[i - 1] + 20);    // each pane shows its own camera
        }

        // the third pane full screen: every pane stops, the live view opens on that camera
        panes[2].findViewById(R.id.fullscreen_btn).performClick();
        // Going full screen must leave a preview image file for that camera and show the preview
        // layout over the pane.
        assertTrue(new File(panes[2].mCamModel.previewPath).exists());
        assertEquals(View.VISIBLE, panes[2].findViewById(R.id.preview_layout).getVisibility());
        Intent full = shadowOf(activity).getNextStartedActivity();
        // The multi view is paused and stopped before VideoActivity is built, as the system would
        // do on starting another activity.
        controller.pause().stop();
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, full).setup();
        Bitmap[] picture = new Bitmap[1];
        assertTrue(until(() -> (picture[0] = shown(video.get().mDispMan)) != null, WAIT));
        // The full screen picture must come from the same camera: its mean luma is within 10 of
        // what pane 3 showed.
        assertTrue(Math.abs(meanLuma(picture[0]) - luma[2]) < 10);
        video.get().onBackPressed();
        video.pause().stop().destroy();
        // Nulled after destroy so that tearDown does not take the activity through its lifecycle a
        // second time.
        controller.destroy();
        controller = null;
    }
}
