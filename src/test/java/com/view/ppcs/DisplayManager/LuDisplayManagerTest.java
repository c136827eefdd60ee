/*
 * Feeds LuDisplayManager H.264 frames that jcodec encodes from one picture, half red and half
 * blue, and checks what comes out. The tests cover a snapshot with those colours once a frame is
 * decoded, a MOV file written by recording, timestamp-paced playback ending in an empty end
 * marker, and taps and swipes reported through the callback. The callback set in setUp appends to
 * records, shown and gestures, which the tests read back in order.
 */
package com.view.ppcs.DisplayManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.view.ppcs.DataCenter.LuMediaObject;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the display shows and records from the H.264 frames pushed to it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LuDisplayManagerTest {

    private static final int W = 160;
    private static final int H = 96;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LuDisplayManager display;
    private final List<Object[]> records = new ArrayList<>();
    /**
     * Filled by two callbacks. handleMediaData adds the length and the wall-clock ms, and
     * didDisplayTimestamp adds the negated timestamp and the buffered ms.
     */
    private final List<long[]> shown = new CopyOnWriteArrayList<>();
    private final List<Integer> gestures = new ArrayList<>();
    private H264Encoder encoder;
    private Picture yuv;

    @Before
    public void setUp() {
        display = new LuDisplayManager(RuntimeEnvironment.getApplication(), null);
        display.setInterface(new LuDisplayManager.LuDisplayManagerCallback() {
            public void handleMediaData(LuMediaObject obj) {
                shown.add(new long[]{obj.length, System.nanoTime() / 1000000});
            }

            public void didDisplayTimestamp(long timestampMs, int bufferedMs) {
                shown.add(new long[]{-timestampMs, bufferedMs});
            }

            public void didEncodeAudio(byte[] data) {
            }

            public void didEndRecord(int ret, String path) {
                records.add(new Object[]{ret, path});
            }

            public void didSingleTapDisplayView() {
                gestures.add(0);
            }

            public void onSwipeOnDisplay(int direction) {
                gestures.add(direction);
            }
        });

        // left half red, right half blue
        Picture rgb = Picture.create(W, H, ColorSpace.RGB);
        // jcodec keeps 8-bit samples shifted down by 128, so 128 is subtracted from each channel.
        // Samples are R, G, B for each pixel, row by row.
        byte[] d = rgb.getPlaneData(0);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int i = (y * W + x) * 3;
                d[i] = (byte) ((x < W / 2 ? 230 : 20) - 128);
                d[i + 1] = (byte) (20 - 128);
                d[i + 2] = (byte) ((x < W / 2 ? 20 : 230) - 128);
            }
        }
        encoder = H264Encoder.createH264Encoder();
        yuv = Picture.create(W, H, ColorSpace.YUV420J);
        // Converted once; every nextFrame call encodes this same picture.
        ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(rgb, yuv);
    }

    /**
     * Encodes the picture again into a new LuMediaObject that carries the encoder's key-frame flag
     * and the given timestamp.
     */
    private LuMediaObject nextFrame(long timestamp) {
        VideoEncoder.EncodedFrame frame = encoder.encodeFrame(yuv, ByteBuffer.allocate(encoder.estimateBufferSize(yuv)));
        byte[] data = NIOUtils.toArray(frame.getData());
        LuMediaObject obj = new LuMediaObject(data, data.length, W, H, "H264", true, frame.isKeyFrame());
        obj.timestamp = timestamp;
        return obj;
    }

    @Test
    public void decodedFrameShowsThePictureAndEndsTheLoading() throws Exception {
        File snap = tmp.newFile("snap.jpg");
        display.startAnimal(true);
        display.initMediaDecoder("9123456ABCDE");
        // snapsot gives -1 before a frame is pushed. The loop below waits until it returns 0.
        assertEquals(-1, display.snapsot(snap.getPath()));

        display.pushMediaData(nextFrame(0));
        for (int i = 0; i < 250 && display.snapsot(snap.getPath()) != 0; i++) {
            Thread.sleep(20);
        }
        display.deinitMediaDecoder();
        // Runs main-thread work queued during decoding, so the loading view's visibility is
        // settled before it is checked.
        shadowOf(Looper.getMainLooper()).idle();

        byte[] jpeg = Files.readAllBytes(snap.toPath());
        Bitmap shown = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(W, shown.getWidth());
        assertEquals(H, shown.getHeight());
        // Samples one pixel in each half, at a quarter and at three quarters of the width.
        int left = shown.getPixel(W / 4, H / 2);
        int right = shown.getPixel(3 * W / 4, H / 2);
        assertTrue(Color.red(left) > 180 && Color.blue(left) < 80);
        assertTrue(Color.blue(right) > 180 && Color.red(right) < 80);
        assertEquals(View.GONE, display.getChildAt(0).getVisibility());
    }

    @Test
    public void recordingWritesTheReceivedFramesIntoAMov() throws Exception {
        File mov = new File(tmp.getRoot(), "9123456ABCDE-1.mov");
        display.startRecord(mov.getPath());
        for (int i = 0; i < 5; i++) {
            // Timestamps run from 1000 to 1500 ms, 125 ms apart.
            display.pushMediaData(nextFrame(1000 + i * 125));
        }
        display.stopRecord();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, records.size());
        assertEquals(0, records.get(0)[0]);
        assertEquals(mov.getPath(), records.get(0)[1]);
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mov));
        assertEquals(5, demuxer.getVideoTrack().getMeta().getTotalFrames());
        // Five frames of 125 ms each give 0.625 s, so the last frame also counts as 125 ms.
        assertEquals(0.625, demuxer.getVideoTrack().getMeta().getTotalDuration(), 0.001);
    }

    @Test
    public void playbackIsPacedByTimestampAndEndsAfterTheLastFrame() throws Exception {
        List<LuMediaObject> frames = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            frames.add(nextFrame(5000 + i * 200));
        }
        display.isPlaybackMode = true;
        display.initMediaDecoder("9123456ABCDE");
        long start = System.nanoTime() / 1000000;
        // Held while the frames are queued, as a download hands them over at once.
        display.pauseDecode(true);
        for (LuMediaObject frame : frames) {
            display.pushMediaData(frame);
        }
        // Null data with length 0 marks the end. It shows up in shown as the entry whose first
        // value is 0.
        display.pushMediaData(new LuMediaObject(null, 0, 0, 0, "H264", true, true));
        display.pauseDecode(false);
        // Eleven entries: a media callback and a timestamp callback for each of the five frames,
        // then the end marker.
        for (int i = 0; i < 250 && shown.size() < 11; i++) {
            Thread.sleep(20);
        }
        display.deinitMediaDecoder();

        assertEquals(11, shown.size());
        // Entries alternate media then timestamp. Index 1 is the first frame's timestamp, and
        // index 9 is the fifth frame's, 5000 + 4*200 = 5800.
        assertEquals(-5000, shown.get(1)[0]);
        assertEquals(800, shown.get(1)[1]);      // the rest of the queue
        assertEquals(-5800, shown.get(9)[0]);
        assertEquals(0, shown.get(9)[1]);
        // Index 8 is the fifth frame's media callback; four gaps of 200 ms place it at least 800
        // ms after start.
        assertTrue(shown.get(8)[1] - start >= 800);   // 800 ms of video, paced
        assertEquals(0, shown.get(10)[0]);       // the end marker comes last
    }

    private void touch(int action, long downTime, long time, float x, float y) {
        // Builds a one-pointer event at x, y with no meta state and dispatches it to the display.
        display.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0));
    }

    @Test
    public void tapAndSwipeReachTheScreen() {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t, 100, 100);
        touch(MotionEvent.ACTION_UP, t, t + 50, 100, 100);
        // Gives the main looper 500 ms so the tap is reported before the swipe begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        t = SystemClock.uptimeMillis();
        // Moves 200 px left, from x 300 to 100, within 40 ms and with 10 px of vertical drift.
        touch(MotionEvent.ACTION_DOWN, t, t, 300, 100);
        touch(MotionEvent.ACTION_MOVE, t, t + 20, 200, 105);
        touch(MotionEvent.ACTION_UP, t, t + 40, 100, 110);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[0, 3]", gestures.toString());   // a tap, then a swipe to the left
    }
}
