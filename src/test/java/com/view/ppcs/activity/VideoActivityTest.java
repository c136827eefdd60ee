/*
 * Opens VideoActivity on the saved camera and judges what it shows by snapshotting its display
 * into a bitmap and sampling pixels. The helpers turn a snapshot into yes-or-no facts: where sky
 * and ground lie, whether colour is gone, where the clock's white pixels sit, and the mean luma.
 * The tests drive buttons, touches, seek bars, the speaker and the microphone, then poll with
 * until for the picture or the camera's counters to follow. tearDown presses back on any open
 * activity before destroying it, clears the audio source and stops the servers.
 */
package com.view.ppcs.activity;

import static com.view.ppcs.UiWait.pass;
import static com.view.ppcs.UiWait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.activity.Cloud.LuCloudMainActivity;
import com.view.ppcs.standin.LuStandinCamera;
import com.view.ppcs.standin.LuStandinDevice;
import com.view.ppcs.util.FileUtil;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Live view of one camera, opened as the device list opens it. The stand-in camera draws its
 * picture from its state: a blue sky over green ground, a checkerboard moved by PTZ, its clock
 * top left; flips mirror it, brightness, light and LED change it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoActivityTest {

    private static final long WAIT = 20000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private StandIns standIns;
    private LuStandinDevice camera;
    private ActivityController<VideoActivity> controller;
    private VideoActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LuStandinCamera.initialClips = 0;   // live view needs no recordings on the card
        standIns = StandIns.start(tmp.newFolder());
        // Restored right after start, so later StandIns starts get their usual 3 clips.
        LuStandinCamera.initialClips = 3;
        // The device behind SAVED_P2P. Tests set its fields, such as battery, devtype, rebootMs
        // and loginDelayMs, to shape what it reports.
        camera = standIns.camera.device(StandIns.SAVED_P2P);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            activity.onBackPressed();
            controller.pause().stop().destroy();
        }
        ShadowAudioRecord.clearSource();
        standIns.stop();
    }

    /** Connects the saved camera as the app's start does, then opens it as the device list does. */
    private void open() {
        StandIns.saveCamera(app, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
        LuPPCSDataCenter.getInstance().autoConnectDevices();
        LuCameraModel cam = LuPPCSDataCenter.getInstance().camModelForDevID(StandIns.SAVED_ID);
        // Waiting for isOnline keeps the activity from opening before the camera is connected.
        assertTrue(until(cam::isOnline, WAIT));
        Intent intent = new Intent(app, VideoActivity.class);
        // The extra carries the model's p2pId, not the saved id.
        intent.putExtra("devid", cam.p2pId());
        controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        activity = controller.get();
    }

    /** The picture the display shows now, or null before the first one. */
    private Bitmap shown() {
        File f = new File(tmp.getRoot(), "shown.jpg");
        // A snapsot return of 0 is taken as success and the saved file is decoded; any other value
        // gives null. Every call overwrites shown.jpg.
        return activity.mDispMan.snapsot(f.getPath()) == 0 ? BitmapFactory.decodeFile(f.getPath()) : null;
    }

    /**
     * Polls for up to WAIT ms until a snapshot exists and passes the test. A null snapshot counts
     * as not yet.
     */
    private boolean showsSoon(java.util.function.Predicate<Bitmap> test) {
        return until(() -> {
            Bitmap b = shown();
            return b != null && test.test(b);
        }, WAIT);
    }

    /**
     * Returns the file with the given ending that was modified last. With >=, a later file in
     * listing order wins a tie. Gives null when the directory is missing (listFiles returns null)
     * or holds no such file.
     */
    private static File newest(String dir, String ext) {
        File newest = null;
        File[] files = new File(dir).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().endsWith(ext) && (newest == null || files[i].lastModified() >= newest.lastModified())) {
                newest = files[i];
            }
        }
        return newest;
    }

    private int movs() {
        // Counts every entry in the video directory, whatever its ending. A missing directory
        // gives 0.
        String[] names = new File(FileUtil.getVideoPath(app)).list();
        return names == null ? 0 : names.length;
    }

    private static int luma(int c) {
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
    }

    /** The sky (blue) is in the top half of the picture, the ground (green) below. */
    private static boolean skyOnTop(Bitmap b) {
        // Samples 8 pixels in from the right edge, 30 rows from the top and from the bottom, clear
        // of the clock at top left. A channel must lead the other by more than 20 to count.
        int top = b.getPixel(b.getWidth() - 8, 30);
        int bottom = b.getPixel(b.getWidth() - 8, b.getHeight() - 30);
        return Color.blue(top) > Color.green(top) + 20 && Color.green(bottom) > Color.blue(bottom) + 20;
    }

    private static boolean skyAtBottom(Bitmap b) {
        int top = b.getPixel(b.getWidth() - 8, 30);
        int bottom = b.getPixel(b.getWidth() - 8, b.getHeight() - 30);
        return Color.blue(bottom) > Color.green(bottom) + 20 && Color.green(top) > Color.blue(top) + 20;
    }

    /** No colour left: sky and ground alike grey. */
    private static boolean grey(Bitmap b) {
        int top = b.getPixel(b.getWidth() - 8, 30);
        // Only the top sample is checked: blue and red must each be within 12 of green.
        return Math.abs(Color.blue(top) - Color.green(top)) < 12 && Math.abs(Color.red(top) - Color.green(top)) < 12;
    }

    /** Pixels of the white clock in a 100 x 20 box at the given corner. */
    private static int clockPixels(Bitmap b, boolean right, boolean bottom) {
        // With right set, the box starts 104 from the right edge, leaving the same 4-pixel margin
        // as on the left. With bottom set, it starts 20 above the lower edge. Only 16 rows are
        // scanned, and a pixel counts when its luma is over 200.
        int x0 = right ? b.getWidth() - 104 : 4;
        int y0 = bottom ? b.getHeight() - 20 : 4;
        int n = 0;
        for (int y = y0; y < y0 + 16; y++) {
            for (int x = x0; x < x0 + 100; x++) {
                n += luma(b.getPixel(x, y)) > 200 ? 1 : 0;
            }
        }
        return n;
    }

    private static int meanLuma(Bitmap b) {
        long sum = 0;
        for (int y = 24; y < b.getHeight() - 24; y += 4) {
            for (int x = 0; x < b.getWidth(); x += 4) {
                sum += luma(b.getPixel(x, y));
            }
        }
        // Samples every fourth pixel, skipping 24 rows at top and bottom. The divisor is the
        // sample count when sizes are multiples of 4: for 320x192, (192-48)/4 = 36 rows times
        // 320/4 = 80 columns gives 2880 samples.
        return (int) (sum / ((b.getHeight() - 48) / 4 * (b.getWidth() / 4)));
    }

    private static int imageOf(ImageView v) {
        // The resource id the view's drawable was created from, so icons can be compared with
        // R.mipmap ids.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static void click(View v) {
        v.performClick();
        // Idles the main looper after the click so posted UI updates land before the icon is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void touch(View v, int action, long down, long at, float x, float y) {
        // Builds one event at the given times and point, sends it through the view's touch
        // dispatch, recycles it and drains the looper. The same down time across DOWN, MOVE and UP
        // makes the three events one gesture.
        MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void pictureShowsAndSnapshotRecordAndQualityKeepIt() throws Exception {
        open();
        assertTrue("no picture", showsSoon(b -> true));
        Bitmap first = shown();
        assertEquals(320, first.getWidth());      // the main stream, HD by default
        assertTrue(skyOnTop(first));

        activity.findViewById(R.id.capture_btn).performClick();
        assertEquals(app.getString(R.string.hw_device_record_cut_out_screen_succeed), ShadowToast.getTextOfLatestToast());
        // The snapshot is the newest .jpg in the photo directory. It must keep the main stream's
        // 320 width and the upright picture.
        Bitmap snap = BitmapFactory.decodeFile(newest(FileUtil.getPhotoPath(app), ".jpg").getPath());
        assertEquals(320, snap.getWidth());
        assertTrue(skyOnTop(snap));

        activity.findViewById(R.id.record_btn).performClick();
        assertTrue(until(() -> movs() == 1, WAIT));      // from the next key frame on
        // Records for a second so the file holds more than one frame; the check below needs at
        // least 2.
        pass(1000);
        activity.findViewById(R.id.record_btn).performClick();
        assertTrue(until(() -> app.getString(R.string.hw_device_record_video_finish)
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())), WAIT));
        File mov = newest(FileUtil.getVideoPath(app), ".mov");
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mov));
        assertTrue(demuxer.getVideoTrack().getMeta().getTotalFrames() >= 2);
        // Decodes the first video frame into a 320x192 YUV420 buffer. A decoded width of 320 shows
        // the recording was taken from the main stream.
        Picture picture = new H264Decoder().decodeFrame(demuxer.getVideoTrack().nextFrame().getData(),
                Picture.create(320, 192, ColorSpace.YUV420).getData());
        assertEquals(320, picture.getWidth());

        // switching to SD quality while recording ends the recording, and the button shows it
        ImageView record = activity.findViewById(R.id.record_btn);
        // Starts a second recording. The pressed icon and a second file show it is running.
        record.performClick();
        assertEquals(R.mipmap.video_tab_video_pressed, shadowOf(record.getBackground()).getCreatedFromResId());
        assertTrue(until(() -> movs() == 2, WAIT));
        pass(500);
        // The toast count is taken before the switch, so the wait below catches only a toast shown
        // after it.
        int toasts = ShadowToast.shownToastCount();
        TextView quality = activity.findViewById(R.id.quality_tv);
        quality.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sd_btn).performClick();
        // The quality label changes to the SD size 160x96 as soon as SD is chosen.
        assertEquals("160x96", quality.getText().toString());
        assertTrue(until(() -> ShadowToast.shownToastCount() > toasts, WAIT));
        assertEquals(app.getString(R.string.hw_device_record_video_finish), ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.video_tab_video, shadowOf(record.getBackground()).getCreatedFromResId());
        // After the switch the picture itself shrinks to 160 wide.
        assertTrue(showsSoon(b -> b.getWidth() == 160));
    }

    @Test
    public void pictureComesBackWhenTheLinkDrops() throws Exception {
        open();
        assertTrue(showsSoon(b -> true));
        camera.rebootMs = 0;
        camera.loginDelayMs = 500;
        camera.reboot();       // every session drops; the next login is answered after half a second
        LuCameraModel cam = LuPPCSDataCenter.getInstance().camModelForDevID(StandIns.SAVED_ID);
        // Waits for one logged-in session and for the model to report online again.
        assertTrue(until(() -> camera.getLoggedInCount() == 1 && cam.isOnline(), WAIT));
        pass(500);
        // Taken once the link is back. A later frame that differs from it shows frames are flowing
        // again, not one picture held on screen.
        Bitmap after = shown();
        assertTrue(showsSoon(b -> !b.sameAs(after)));    // new frames again
    }

    @Test
    public void controlsChangeThePictureAndListenAndTalkReachTheCamera() throws Exception {
        // Set before open so the status the screen reads includes it; the screen is expected to
        // show batterylevel_2 for a value of 3.
        camera.battery = 3;
        open();
        // Waits for the upright picture with the clock at top left, meaning more than 20 white
        // pixels there.
        assertTrue(showsSoon(b -> skyOnTop(b) && clockPixels(b, false, false) > 20));
        ImageView battery = activity.findViewById(R.id.battery_img);
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertEquals(R.mipmap.batterylevel_2, imageOf(battery));

        // PTZ: a swipe to the left moves the checkerboard by half a square
        int before = luma(shown().getPixel(4, 104));
        long t = SystemClock.uptimeMillis();
        // A swipe on the display view from x 300 to x 100 over 40 ms, drifting 10 pixels down.
        touch(activity.mDispMan, MotionEvent.ACTION_DOWN, t, t, 300, 100);
        touch(activity.mDispMan, MotionEvent.ACTION_MOVE, t, t + 20, 200, 105);
        touch(activity.mDispMan, MotionEvent.ACTION_UP, t, t + 40, 100, 110);
        // A luma change of more than 30 at the same pixel shows the board moved.
        assertTrue(showsSoon(b -> Math.abs(luma(b.getPixel(4, 104)) - before) > 30));

        activity.findViewById(R.id.v_flip_btn).performClick();
        // The vertical flip puts the sky at the bottom and moves the clock to bottom left.
        assertTrue(showsSoon(b -> skyAtBottom(b) && clockPixels(b, false, true) > 20));
        activity.findViewById(R.id.h_flip_btn).performClick();
        // The horizontal flip then moves the clock to bottom right and leaves no white pixels at
        // bottom left.
        assertTrue(showsSoon(b -> clockPixels(b, true, true) > 20 && clockPixels(b, false, true) == 0));

        ImageView led = activity.findViewById(R.id.led_img);
        assertEquals(View.VISIBLE, led.getVisibility());
        click(led);
        assertEquals(R.mipmap.video_icon_led_pressed, imageOf(led));
        assertTrue(showsSoon(VideoActivityTest::grey));     // IR light: no colour
        click(led);
        assertEquals(R.mipmap.video_icon_led, imageOf(led));
        // LED off brings the colour back. The sky stays at the bottom because the vertical flip is
        // still on.
        assertTrue(showsSoon(VideoActivityTest::skyAtBottom));

        // Mean luma with the light off, the baseline for the light and brightness checks.
        int dark = meanLuma(shown());
        ImageView light = activity.findViewById(R.id.light_img);
        click(light);
        assertEquals(R.mipmap.video_icon_light_pressed, imageOf(light));
        assertTrue(showsSoon(b -> meanLuma(b) > dark + 25));
        click(light);
        // Light off brings the mean luma back to within 10 of the baseline.
        assertTrue(showsSoon(b -> Math.abs(meanLuma(b) - dark) < 10));

        activity.findViewById(R.id.brightness_img).performClick();
        SeekBar brightness = activity.findViewById(R.id.brightness_seekbar);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.brightness_seekbar_rl).getVisibility());
        assertEquals(50, brightness.getProgress());          // from the camera
        brightness.setProgress(90);
        // onStopTrackingTouch is called by hand, as a finished drag would call it, since
        // setProgress does not raise it.
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        assertTrue(showsSoon(b -> meanLuma(b) > dark + 50));

        activity.findViewById(R.id.saturated_img).performClick();
        SeekBar saturation = activity.findViewById(R.id.saturated_seekbar);
        saturation.setProgress(0);
        shadowOf(saturation).getOnSeekBarChangeListener().onStopTrackingTouch(saturation);
        // Saturation 0 removes the colour, which the grey check tests.
        assertTrue(showsSoon(VideoActivityTest::grey));

        // listen: the camera's tone comes out of the speaker
        AtomicLong played = new AtomicLong();
        AtomicLong loud = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            played.addAndGet(data.length);
            for (int i = 0; i + 1 < data.length; i += 2) {
                // Reads the audio as 16-bit little-endian samples: the low byte is masked to
                // unsigned and the high byte is shifted and kept signed. loud keeps the largest
                // magnitude seen; bytes 0x00, 0x80 give -32768, a magnitude of 32768.
                loud.set(Math.max(loud.get(), Math.abs((short) ((data[i] & 0xFF) | (data[i + 1] << 8)))));
            }
        });
        ImageView mute = activity.findViewById(R.id.mute_btn);
        mute.performClick();
        // Unmuted, more than 8000 bytes must play with some sample above 4000 in magnitude, so
        // what plays is not silence.
        assertTrue(until(() -> played.get() > 8000 && loud.get() > 4000, WAIT));
        mute.performClick();
        long stopped = played.get();
        pass(1000);
        // After muting, fewer than 4000 further bytes may arrive within a second, which allows for
        // data already queued.
        assertTrue(played.get() - stopped < 4000);

        // talk: held down, the microphone reaches the camera; let go, the talk ends
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                // Each read sleeps 40 ms to pace the microphone and fills the requested range with
                // a repeating non-zero pattern, returning the full size.
                SystemClock.sleep(40);
                for (int i = offset; i < offset + size; i++) {
                    buf[i] = (byte) (i * 7);
                }
                return size;
            }
        });
        View talk = activity.findViewById(R.id.talk_btn);
        t = SystemClock.uptimeMillis();
        // Holding the talk button shows the talk flag, and the camera must receive more than 3000
        // bytes.
        touch(talk, MotionEvent.ACTION_DOWN, t, t, 10, 10);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.talk_flag_rl).getVisibility());
        assertTrue(until(() -> camera.getTalkBytes() > 3000, WAIT));
        touch(talk, MotionEvent.ACTION_UP, t, t + 1000, 10, 10);
        assertEquals(View.GONE, activity.findViewById(R.id.talk_flag_rl).getVisibility());
        // Letting go ends the talk: the camera counts exactly one segment.
        assertTrue(until(() -> camera.getTalkSegments() == 1, WAIT));
    }

    @Test
    public void lockOpensAndCloudLinkOpensTheCloudScreen() throws Exception {
        camera.devtype = "lock";   // it opens with the camera's own password
        open();
        ImageView lock = activity.findViewById(R.id.lock_img);
        assertEquals(View.VISIBLE, lock.getVisibility());
        lock.performClick();
        assertTrue(until(() -> app.getString(R.string.dev_lock_success)
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())), WAIT));

        // the camera has no cloud plan: the tip offers one, its link opens the cloud screen
        TextView tip = activity.findViewById(R.id.tv_cloud_tip);
        // Waits until the tip's text is Spanned, so a link span exists to click.
        assertTrue(until(() -> tip.getText() instanceof Spanned, WAIT));
        assertEquals(app.getString(R.string.live_cloud_not_opened), tip.getText().toString());
        ClickableSpan[] link = ((Spanned) tip.getText()).getSpans(0, tip.length(), ClickableSpan.class);
        // Calls the first ClickableSpan directly, as a tap on the link would.
        link[0].onClick(tip);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LuCloudMainActivity.class.getName(), next.getComponent().getClassName());
        // The cloud screen receives the saved id, not the p2p id that the video screen was opened
        // with.
        assertEquals(StandIns.SAVED_ID, next.getStringExtra("devid"));
    }
}
