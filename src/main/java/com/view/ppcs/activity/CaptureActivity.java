/*
 * Scans a QR code with the back camera and returns its text to the caller. The camera opens only
 * once the activity is resumed and the preview surface exists, and it closes when either goes
 * away; openCamera and closeCamera return at once if the camera is already open or already closed.
 * A preview frame that arrives while no decode is in flight is copied and posted to a
 * HandlerThread, which decodes it with a reader limited to QR codes. The result is posted back to
 * the main looper, which clears the busy flag, and a found text ends the scan through
 * didScanResult.
 */
package com.view.ppcs.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR code scanner. The back camera's preview frames are decoded with zxing on a worker thread, one
 * frame at a time; the first code found is returned as the String extra "result" with RESULT_OK.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";

    private SurfaceView mSurfaceView;
    private Camera mCamera = null;
    private boolean mHasSurface = false;
    /**
     * True from posting a frame until its decode result is back on the main looper, so at most one
     * frame is decoded at a time.
     */
    private boolean mIsDecoding = false;
    /**
     * Set once a code is found; later frames and results are then ignored.
     */
    private boolean mDidFinish = false;
    private int mPreviewWidth;
    private int mPreviewHeight;

    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;
    private Handler mUIHandler = new Handler(Looper.getMainLooper());
    /**
     * Used only on the decode thread and reset after each frame.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_capture);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.add_dev_title));

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // Limiting the formats to QR_CODE keeps the reader from trying other barcode types on each
        // frame.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        mReader.setHints(hints);

        mSurfaceView = findViewById(R.id.preview_view);
        mSurfaceView.getHolder().addCallback(this);

        mDecodeThread = new HandlerThread("QRDecode");
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a first start the surface does not exist yet, so surfaceCreated opens the camera
        // instead; after a pause the surface may still exist, and this reopens the camera.
        if (mHasSurface) {
            openCamera(mSurfaceView.getHolder());
        }
    }

    @Override
    protected void onPause() {
        // Releasing the camera on pause frees it for other apps; onResume opens it again.
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the decode looper; a frame still queued there is dropped.
        mDecodeThread.quit();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        openCamera(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
        closeCamera();
    }

    private void openCamera(SurfaceHolder holder) {
        if (mCamera != null) {
            return;
        }
        try {
            // Opens the first back-facing camera; it returns null when the device has none and
            // throws a RuntimeException when the camera cannot be connected, which the catch below
            // handles.
            mCamera = Camera.open();
            if (mCamera == null) {
                Log.e(TAG, "no back camera");
                return;
            }
            Camera.Parameters parameters = mCamera.getParameters();
            // The focus mode is set only when it is listed as supported, since an unsupported mode
            // makes setParameters throw.
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            // The size is read back after setParameters; decode uses it as the frame dimensions.
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
            // The back camera is mounted landscape; the screen is portrait.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "open camera failed", e);
            // Releases a camera that opened but failed at a later step and leaves mCamera null, so
            // the next openCamera starts over.
            closeCamera();
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            // The callback is cleared before release so no more frames reach onPreviewFrame.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Frames that arrive while the previous one is still being decoded are skipped.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (mIsDecoding || mDidFinish || data == null) {
            return;
        }
        mIsDecoding = true;
        // The size and a private copy of the frame are captured now, so a camera reopened before
        // the decode runs cannot change what gets decoded.
        final int width = mPreviewWidth;
        final int height = mPreviewHeight;
        final byte[] frame = data.clone();
        mDecodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final String text = decode(frame, width, height);
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the main looper only after the decode finishes, so the next
                        // frame is accepted only then; a null text just lets scanning go on.
                        mIsDecoding = false;
                        if (text != null) {
                            didScanResult(text);
                        }
                    }
                });
            }
        });
    }

    /**
     * The frame is NV21: its first width*height bytes are the brightness zxing reads.
     */
    private String decode(byte[] data, int width, int height) {
        // Rejects a frame shorter than its stated size; for example, 1280x720 needs at least
        // 921600 luminance bytes out of the 1382400-byte NV21 frame.
        if (data.length < width * height) {
            return null;
        }
        // The whole frame is scanned unrotated, because setDisplayOrientation changes only the
        // on-screen preview and not these bytes; zxing finds QR codes at any rotation.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            // decodeWithState reuses the hints set in onCreate instead of reading them again on
            // each call.
            Result result = mReader.decodeWithState(bitmap);
            return result.getText();
        } catch (NotFoundException e) {
            return null;
        } finally {
            // Reset runs on every path, found or not, so no state from one frame carries into the
            // next.
            mReader.reset();
        }
    }

    private void didScanResult(String text) {
        // Guards against handling a second result once finishing has started.
        if (mDidFinish) {
            return;
        }
        mDidFinish = true;
        Log.d(TAG, "scan result " + text);
        // Closing the camera first stops further preview frames before the activity finishes.
        closeCamera();
        Intent intent = new Intent();
        // Callers read the scanned text from the extra named result.
        intent.putExtra("result", text);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
