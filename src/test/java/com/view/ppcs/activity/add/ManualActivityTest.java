/*
 * Checks that ManualActivity adds a camera by id. A new typed id with a name is saved with the
 * StandIns password and connects. Empty, short and already saved ids are refused with a toast. A
 * QR code scanned through CaptureActivity fills both id and name, and without camera permission
 * the scan shows a dialog instead of starting. setUp saves one camera named Door and opens the
 * screen, so every test starts with a list of one.
 */
package com.view.ppcs.activity.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.UiWait;
import com.view.ppcs.activity.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Adding a camera by its id, typed or scanned from its QR code, as the add menu opens the screen. */
@RunWith(RobolectricTestRunner.class)
public class ManualActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private StandIns standIns;
    private ManualActivity manual;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIns = StandIns.start(tmp.newFolder());
        StandIns.saveCamera(app, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
        // As MenuActivity's online add starts it.
        manual = Robolectric.buildActivity(ManualActivity.class, new Intent(app, ManualActivity.class)).setup().get();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void newIdIsAddedAndConnects() throws Exception {
        manual.nameEt.setText("Yard");
        manual.idEt.setText(StandIns.OTHER_ID);
        // OK saves the camera and finishes with the id in the result. The password stored is the
        // StandIns one, since none is typed here.
        manual.okBtn.performClick();

        assertTrue(manual.isFinishing());
        assertEquals(StandIns.OTHER_ID, shadowOf(manual).getResultIntent().getStringExtra("devid"));
        LuCameraModel cam = LuPPCSDataCenter.getInstance().camModelForDevID(StandIns.OTHER_ID);
        assertEquals("Yard", cam.camAlias);
        assertEquals(StandIns.PASSWORD, cam.camPwd);
        assertTrue(UiWait.until(() -> standIns.camera.device(StandIns.OTHER_P2P).getLoggedInCount() > 0, 10000));
    }

    @Test
    public void emptyShortAndKnownIdsAreRefused() {
        // Each case pairs an id with the toast it must give: empty, seven characters, and the
        // already saved id.
        String[][] cases = {
                {"", app.getString(R.string.add_dev_uid_invalid)},
                {"9654321", app.getString(R.string.global_invalid_id)},
                {StandIns.SAVED_ID, app.getString(R.string.add_dev_uid_exist)},
        };
        for (String[] c : cases) {
            manual.idEt.setText(c[0]);
            manual.okBtn.performClick();
            // The id is the assert's message, so a failure names the case.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(manual.isFinishing());
        // Still one device, with Door unchanged: the refused ids neither added nor overwrote
        // anything.
        assertEquals(1, LuPPCSDataCenter.getInstance().getDevlist().size());
        assertEquals("Door", LuPPCSDataCenter.getInstance().camModelForDevID(StandIns.SAVED_ID).camAlias);
    }

    @Test
    public void scanningAQrCodeFillsTheId() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        manual.scanBtn.performClick();
        ShadowActivity.IntentForResult started = shadowOf(manual).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());

        final CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        SurfaceView surface = capture.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Calls surfaceCreated on every registered callback by hand, as creating a real surface
        // would.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        // An NV21 frame of the default 640x480 preview holding the camera's code.
        BitMatrix code = new QRCodeWriter().encode(StandIns.OTHER_ID, BarcodeFormat.QR_CODE, 400, 400);
        // NV21 is width*height luma bytes followed by half as many chroma bytes: 640*480*3/2 =
        // 460800. A fill of 128 makes the chroma neutral.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // The 400x400 code is centred at x 120..519 and y 40..439, since (640-400)/2 = 120
                // and (480-400)/2 = 40. Only the luma plane is written: 0 for dark modules, 255
                // elsewhere.
                boolean black = x >= 120 && x < 520 && y >= 40 && y < 440 && code.get(x - 120, y - 40);
                frame[y * 640 + x] = (byte) (black ? 0 : 255);
            }
        }
        // The frame goes straight to the preview callback with no camera behind it.
        capture.onPreviewFrame(frame, null);
        assertTrue(UiWait.until(capture::isFinishing, 10000));

        shadowOf(manual).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        // The scanned id fills both fields; the name takes the id as its default.
        assertEquals(StandIns.OTHER_ID, manual.idEt.getText().toString());
        assertEquals(StandIns.OTHER_ID, manual.nameEt.getText().toString());
    }

    @Test
    public void withoutCameraPermissionTheScanAsksForIt() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        manual.scanBtn.performClick();
        // No activity started and a dialog showing: without the permission, the scan button
        // prompts instead of opening the scanner.
        assertNull(shadowOf(manual).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
