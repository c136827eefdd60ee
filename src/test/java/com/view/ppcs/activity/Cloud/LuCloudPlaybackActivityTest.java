/*
 * Drives LuCloudPlaybackActivity against recordings placed on mStandIns.cloud: setUp adds two of
 * today's, at 10:00:00 and 10:00:10, and some tests add yesterday's before starting. start()
 * builds the activity and waits until the play button shows. drag() and the fling test move the
 * ruler by scrolling its HorizontalScrollView between touch events. They then sleep on the wall
 * clock and idle the main looper, so the ruler's end-of-drag handling runs. Results are read back
 * from the status view, the ruler's time label, a drawing of the ruler and the album database, and
 * are polled with UiWait wherever they change asynchronously.
 */
package com.view.ppcs.activity.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.view.ppcs.DataCenter.LuLocalFileSQLiteOpenHelper;
import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.UiWait;
import com.view.ppcs.View.LuPlayBackStatusView;
import com.view.ppcs.View.RuleView;
import com.view.ppcs.util.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;

/**
 * Timeline playback of the cloud recordings of a day: the ruler, playing from a time, listening,
 * snapshot, recording, and changing the day.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LuCloudPlaybackActivityTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private StandIns mStandIns;
    private Application mCtx;
    /**
     * Dates in yyyy-MM-dd, the same text the date label is asserted to show and the form passed to
     * record().
     */
    private String mToday;
    private String mYesterday;

    @Before
    public void setUp() throws Exception {
        mCtx = RuntimeEnvironment.getApplication();
        mStandIns = StandIns.start(mTmp.newFolder());
        StandIns.saveCamera(mCtx, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
        long now = System.currentTimeMillis();
        mToday = DateUtil.parseDateToStr(new Date(now), "yyyy-MM-dd");
        // One day earlier: 24 * 3600 * 1000 = 86,400,000 ms, with the L making the product a long
        // before it is subtracted from now.
        mYesterday = DateUtil.parseDateToStr(new Date(now - 24 * 3600 * 1000L), "yyyy-MM-dd");
        // Two recordings on today's ruler: start() lands on the first, and the tests drag to
        // 10:00:12 to reach the second.
        mStandIns.cloud.record(StandIns.SAVED_ID, mToday, 2, "10:00:00");
        mStandIns.cloud.record(StandIns.SAVED_ID, mToday, 6, "10:00:10");
    }

    @After
    public void tearDown() {
        mStandIns.stop();
    }

    private LuCloudPlaybackActivity start() throws Exception {
        // As the "playback" row of the cloud screen opens it.
        Intent intent = new Intent(mCtx, LuCloudPlaybackActivity.class).putExtra("devid", StandIns.SAVED_ID);
        LuCloudPlaybackActivity activity = Robolectric.buildActivity(LuCloudPlaybackActivity.class, intent).setup().get();
        View play = activity.findViewById(R.id.play_btn);
        // The ruler stops at the day's first recording, ready to play.
        assertTrue("the day's ruler", UiWait.until(() -> play.getVisibility() == View.VISIBLE, 10000));
        return activity;
    }

    /** Drags the ruler to second of the day, as a finger would. */
    private static void drag(LuCloudPlaybackActivity activity, int second) throws Exception {
        // Advances the main looper 1.1 s first, so any delayed work posted while the activity
        // started has run before the touch begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        HorizontalScrollView scroll = activity.findViewById(R.id.horizontal_scrollview);
        RuleView ruler = activity.findViewById(R.id.rulerview);
        long t = SystemClock.uptimeMillis();
        // The scroll happens between a down and an up event, as it does during a finger drag.
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Pixels per second are hSpace / (60 * minutesPerSpace). With, say, hSpace 60 and
        // minutesPerSpace 1, second 36012 (10:00:12) scrolls to x = 36012; the int cast drops any
        // fraction.
        scroll.scrollTo((int) (second * ruler.hSpace / (60 * ruler.minutesPerSpace)), 0);
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 10, 0));
        // The ruler ends a drag once it has not moved for 200 ms of the wall clock.
        Thread.sleep(250);
        // The sleep lets that real time pass, and idling 200 ms of looper time then runs whatever
        // the ruler posted for that moment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The camera's snapshots (0) or recordings (1) in the album. */
    private int files(int type) {
        // Counts every album row for the camera and type, so tests compare the count before and
        // after an action instead of expecting an exact number.
        return LuLocalFileSQLiteOpenHelper.getInstance(mCtx).queryAll(StandIns.SAVED_ID, type).size();
    }

    private static String rulerTime(LuCloudPlaybackActivity activity) {
        return ((TextView) activity.findViewById(R.id.time_textview)).getText().toString();
    }

    /** Whether the ruler, drawn, shows a recording's bar within a few pixels of its centre line. */
    private static boolean barAtCentre(RuleView ruler) {
        // Draws the ruler into its own bitmap at its laid-out size so its pixels can be read; this
        // uses the NATIVE graphics mode set on the class.
        Bitmap shot = Bitmap.createBitmap(ruler.getWidth(), ruler.getHeight(), Bitmap.Config.ARGB_8888);
        ruler.draw(new Canvas(shot));
        // Scans 13 pixels of the middle row, from width/2 - 6 to width/2 + 6; for a 1080-pixel
        // ruler that is x = 534 to 546.
        for (int x = ruler.getWidth() / 2 - 6; x <= ruler.getWidth() / 2 + 6; x++) {
            if (shot.getPixel(x, ruler.getHeight() / 2) == Color.parseColor("#D5D5D5")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playFromATimeWithListenSnapshotAndRecord() throws Exception {
        LuCloudPlaybackActivity activity = start();
        LuPlayBackStatusView status = activity.findViewById(R.id.status_view);
        // start() leaves the ruler on the day's first recording.
        assertEquals("10:00:00", rulerTime(activity));

        // 10 * 3600 + 12 = 36012 s, which is 10:00:12, two seconds into the recording that starts
        // at 10:00:10.
        drag(activity, 10 * 3600 + 12);
        // Dragging alone does not start playback; the status stays paused until play is clicked.
        assertEquals(LuPlayBackStatusView.HWPlayBackStatusType_pause, status.getStatus());
        activity.findViewById(R.id.play_btn).performClick();
        assertTrue("the video", UiWait.until(() -> status.getStatus() == LuPlayBackStatusView.HWPlayBackStatusType_playing, 10000));
        // The ruler follows the second recording as it plays: as wide as its view, it shows the
        // recording's bar at the centre line.
        assertTrue(rulerTime(activity), rulerTime(activity).startsWith("10:00:1"));
        RuleView ruler = activity.findViewById(R.id.rulerview);
        // The ruler must be exactly as wide as its parent, so the centre barAtCentre checks is the
        // centre of what is visible.
        assertEquals(((View) ruler.getParent()).getWidth(), ruler.getWidth());
        assertTrue("a recording at the centre line", barAtCentre(ruler));

        activity.findViewById(R.id.listen_btn).performClick();
        assertFalse(activity.isListen);

        // Counted before the action, so the +1 check holds however many files were already in the
        // album.
        int photos = files(0);
        // Called directly, with null in place of a view.
        activity.captureBtnAction(null);
        assertEquals(activity.getString(R.string.hw_device_record_cut_out_screen_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals(photos + 1, files(0));

        int videos = files(1);
        activity.findViewById(R.id.record_btn).performClick();
        Thread.sleep(1500);
        activity.findViewById(R.id.record_btn).performClick();
        // The file reaches the album asynchronously, so the count is polled.
        assertTrue("the recording", UiWait.until(() -> files(1) == videos + 1, 10000));
        assertEquals(activity.getString(R.string.hw_device_record_video_finish), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changingTheDayEndsTheRecording() throws Exception {
        LuCloudPlaybackActivity activity = start();
        LuPlayBackStatusView status = activity.findViewById(R.id.status_view);
        // Recording needs a playing video, so the test waits for the playing status before tapping
        // record.
        activity.findViewById(R.id.play_btn).performClick();
        assertTrue("the video", UiWait.until(() -> status.getStatus() == LuPlayBackStatusView.HWPlayBackStatusType_playing, 10000));
        int videos = files(1);
        activity.findViewById(R.id.record_btn).performClick();
        Thread.sleep(1500);

        // Changing the day while recording must still save the file and leave the record state
        // reset.
        activity.prevDayBtnAction(null);
        assertTrue("the recording", UiWait.until(() -> files(1) == videos + 1, 10000));
        // The record button is ready to start a new recording.
        assertFalse(activity.isRecording);
    }

    @Test
    public void seekingBackAfterTheLastFilePlaysOnIntoTheNext() throws Exception {
        // Two recordings yesterday, at 11:00:00 and 11:00:05; the later one is the last of that
        // day.
        mStandIns.cloud.record(StandIns.SAVED_ID, mYesterday, 1, "11:00:00");
        mStandIns.cloud.record(StandIns.SAVED_ID, mYesterday, 2, "11:00:05");
        LuCloudPlaybackActivity activity = start();
        activity.prevDayBtnAction(null);
        assertTrue("yesterday's ruler", UiWait.until(() -> "11:00:00".equals(rulerTime(activity)), 10000));

        // The day's last recording plays to its end, where the cloud has nothing after it.
        drag(activity, 11 * 3600 + 5);
        activity.findViewById(R.id.play_btn).performClick();
        // 11:00:06 is one second past where the drag put the ruler, which shows the recording
        // played.
        assertTrue("the last recording", UiWait.until(() -> "11:00:06".equals(rulerTime(activity)), 10000));
        // Lets 2.5 s go by, so the last recording reaches its end before the ruler is moved again.
        UiWait.pass(2500);

        // Played again from the one before it, it goes on into the last one.
        drag(activity, 11 * 3600);
        // 11 * 3600 = 39600 s is exactly 11:00:00.
        assertEquals("11:00:00", rulerTime(activity));
        activity.findViewById(R.id.play_btn).performClick();
        // compareTo works because the labels are zero-padded HH:mm:ss, so text order equals time
        // order and any time from 11:00:05 on compares >= 0.
        assertTrue("the next recording", UiWait.until(() -> rulerTime(activity).compareTo("11:00:05") >= 0, 10000));
    }

    @Test
    public void playingRightAfterChangingTheDayPlaysThatDay() throws Exception {
        LuCloudPlaybackActivity activity = start();
        activity.prevDayBtnAction(null);
        // Play is tapped before the day's recordings have come in.
        View play = activity.findViewById(R.id.play_btn);
        // The play button is still visible from today's ruler when it is tapped.
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        String none = activity.getString(R.string.cloud_no_record_data);
        assertTrue("yesterday has no recordings", UiWait.until(() -> none.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The tap ends in the no-recordings toast and leaves isPlaying false instead of playing
        // today's video.
        assertFalse(activity.isPlaying);
    }

    @Test
    public void previousNextAndChosenDay() throws Exception {
        LuCloudPlaybackActivity activity = start();
        LuPlayBackStatusView status = activity.findViewById(R.id.status_view);
        TextView date = activity.findViewById(R.id.datetime_textview);
        // The date label starts on today.
        assertEquals(mToday, date.getText().toString());

        activity.prevDayBtnAction(null);
        assertEquals(mYesterday, date.getText().toString());
        // A day with no recordings ends in the fileNotExist status.
        assertTrue("no video", UiWait.until(() -> status.getStatus() == LuPlayBackStatusView.HWPlayBackStatusType_fileNotExist, 10000));

        activity.nextDayBtnAction(null);
        assertEquals(mToday, date.getText().toString());
        assertTrue("today's ruler", UiWait.until(() -> status.getStatus() == LuPlayBackStatusView.HWPlayBackStatusType_pause, 10000));
        assertEquals("10:00:00", rulerTime(activity));

        activity.dateSelectBtnAction(null);
        // The picker is the latest dialog, opened by dateSelectBtnAction.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Splits yyyy-MM-dd at fixed offsets: the year is characters 0-3, the month 5-6 and the
        // day 8-9. One is subtracted from the month because DatePickerDialog counts months from 0.
        picker.updateDate(Integer.parseInt(mYesterday.substring(0, 4)), Integer.parseInt(mYesterday.substring(5, 7)) - 1,
                Integer.parseInt(mYesterday.substring(8, 10)));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the positive button's handling reach the date label.
        ShadowLooper.idleMainLooper();
        assertEquals(mYesterday, date.getText().toString());
    }

    @Test
    public void aDayWhoseFirstRecordingStartsAtMidnightPlaysFromMidnight() throws Exception {
        // A recording at 00:00:00 yesterday, at the very start of the ruler.
        mStandIns.cloud.record(StandIns.SAVED_ID, mYesterday, 2, "00:00:00");
        LuCloudPlaybackActivity activity = start();
        LuPlayBackStatusView status = activity.findViewById(R.id.status_view);
        // Moved away from zero first, so the later scrollX of 0 shows that changing the day
        // scrolled the ruler back to midnight.
        drag(activity, 10 * 3600 + 12);

        activity.prevDayBtnAction(null);
        assertTrue("yesterday's ruler", UiWait.until(() -> "00:00:00".equals(rulerTime(activity)), 10000));
        // Second 0 maps to scroll x 0 on the per-second scale that drag() uses.
        assertEquals(0, ((HorizontalScrollView) activity.findViewById(R.id.horizontal_scrollview)).getScrollX());
        activity.findViewById(R.id.play_btn).performClick();
        assertTrue("the video", UiWait.until(() -> status.getStatus() == LuPlayBackStatusView.HWPlayBackStatusType_playing, 10000));
    }

    @Test
    public void aFlingAfterTheFingerRestedEndsWhereTheRulerStops() throws Exception {
        LuCloudPlaybackActivity activity = start();
        LuPlayBackStatusView status = activity.findViewById(R.id.status_view);
        // The same settling that drag() does before its touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        HorizontalScrollView scroll = activity.findViewById(R.id.horizontal_scrollview);
        RuleView ruler = activity.findViewById(R.id.rulerview);
        // Pixels per second of the day, the scale drag() uses.
        float perSecond = ruler.hSpace / (60 * ruler.minutesPerSpace);
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // The finger goes down and moves to 11:00:00, after today's recordings.
        scroll.scrollTo((int) (11 * 3600 * perSecond), 0);
        // The finger rests on the ruler past the day's recordings, then moves on and lifts, and
        // the fling carries the ruler back to the second recording.
        Thread.sleep(250);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Moves on to 11:30:00 just before lifting, 400 ms after the down event.
        scroll.scrollTo((int) (11.5 * 3600 * perSecond), 0);
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 10, 0));
        // Puts the ruler where the fling ends, at 10:00:12, inside the second recording.
        scroll.scrollTo((int) ((10 * 3600 + 12) * perSecond), 0);
        // The same wall-clock wait and looper idle as in drag(), so the ruler acts on where it
        // stopped.
        Thread.sleep(250);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        activity.findViewById(R.id.play_btn).performClick();
        assertTrue("the video", UiWait.until(() -> status.getStatus() == LuPlayBackStatusView.HWPlayBackStatusType_playing, 10000));
        // Playback starts from the rest position, not from 11:00:00 or 11:30:00 where the finger
        // was.
        assertTrue(rulerTime(activity), rulerTime(activity).startsWith("10:00:1"));
    }
}
