/*
 * Drives the scanner without a camera: the fake surface holder's callbacks hear that the surface
 * exists, a hand-built NV21 preview frame carrying a QR code goes to onPreviewFrame, and the
 * looper is polled until the activity finishes with RESULT_OK and the text as extra "result".
 */
package com.view.ppcs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.view.ppcs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;

/**
 * Adding a camera by its QR code: a preview frame showing the code ends the scanner with the text
 * as extra "result".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CaptureActivityTest {

    @Test
    public void qrCodeInAPreviewFrameIsReturned() throws Exception {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        SurfaceView surface = activity.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        // An NV21 frame of the default 640x480 preview: the code, black on white, in the middle.
        BitMatrix code = new QRCodeWriter().encode("B000001ABCDE", BarcodeFormat.QR_CODE, 400, 400);
        // NV21 holds a full-size luminance plane and then a half-size chroma plane: 640*480 =
        // 307200 luma bytes plus 153600 chroma, 460800 in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // Filling with 128 leaves the chroma neutral; the loop below writes only the luma plane.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // The 400x400 code is centred at x 120..519 and y 40..439, since (640-400)/2 = 120
                // and (480-400)/2 = 40; code.get takes coordinates relative to that corner.
                boolean black = x >= 120 && x < 520 && y >= 40 && y < 440 && code.get(x - 120, y - 40);
                frame[y * 640 + x] = (byte) (black ? 0 : 255);
            }
        }
        activity.onPreviewFrame(frame, null);

        // Sleeps 50 ms and runs the looper's tasks, up to 100 rounds or about 5 seconds, stopping
        // early once the activity is finishing.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("B000001ABCDE", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }
}
