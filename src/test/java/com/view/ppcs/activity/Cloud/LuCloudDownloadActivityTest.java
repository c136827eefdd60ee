/*
 * Exercises one day's cloud recordings list against StandIns' cloud. The main test checks paging
 * of 101 recordings by 100, plays the first through LuDeviceFilePlayActivity from its cloud
 * address, starts and cancels a download while CloudPlans stalls the cloud, downloads it whole,
 * and then expects a reopened list and the local-mode list to play the phone copy. Other tests
 * switch day while scrolling and play with the cloud stopped.
 */
package com.view.ppcs.activity.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.view.ppcs.DataCenter.LuDevFileManager;
import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.UiWait;
import com.view.ppcs.View.LuChoiseItemDialog;
import com.view.ppcs.activity.LuDeviceFilePlayActivity;
import com.view.ppcs.standin.CloudPlans;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

/**
 * The cloud recordings of a day: the list with its pages, playing one, downloading one with its
 * progress and cancelling, and the downloaded list.
 */
@RunWith(RobolectricTestRunner.class)
public class LuCloudDownloadActivityTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private StandIns mStandIns;
    private Application mCtx;
    private String mToday;

    @Before
    public void setUp() throws Exception {
        mCtx = RuntimeEnvironment.getApplication();
        mStandIns = StandIns.start(mTmp.newFolder());
        StandIns.saveCamera(mCtx, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
        mToday = DateUtil.parseDateToStr(new Date(), "yyyy-MM-dd");
    }

    @After
    public void tearDown() {
        mStandIns.stop();
    }

    /**
     * localMode adds isLocalMode true for the downloaded list; otherwise the extra is left out.
     */
    private LuCloudDownloadActivity start(boolean localMode) {
        // As the "download" and "downloaded" rows of the cloud screen open it.
        Intent intent = new Intent(mCtx, LuCloudDownloadActivity.class).putExtra("devid", StandIns.SAVED_ID);
        if (localMode) {
            intent.putExtra("isLocalMode", true);
        }
        return Robolectric.buildActivity(LuCloudDownloadActivity.class, intent).setup().get();
    }

    /**
     * Clicks a row of the latest dialog's menu after asserting it is a LuChoiseItemDialog; in
     * these tests index 0 leads to the player.
     */
    private static void choose(int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LuChoiseItemDialog);
        ListView menu = dialog.findViewById(R.id.listview);
        menu.performItemClick(null, index, index);
    }

    @Test
    public void listPlayDownloadAndDownloaded() throws Exception {
        // This recording at 00:00:01 is the one the first row shows below.
        mStandIns.cloud.record(StandIns.SAVED_ID, mToday, 2, "00:00:01");
        String[] times = new String[100];
        for (int i = 0; i < times.length; i++) {
            // i = 0 gives 01:00:00, i = 59 gives 01:59:00, i = 60 gives 02:00:00 and i = 99 gives
            // 02:39:00.
            times[i] = String.format("%02d:%02d:00", 1 + i / 60, i % 60);
        }
        mStandIns.cloud.record(StandIns.SAVED_ID, mToday, 0, times);

        LuCloudDownloadActivity activity = start(false);
        ListView list = activity.findViewById(R.id.listview);
        // getChildCount > 0 also waits for rows to be laid out, since the rows are read from the
        // view below.
        assertTrue("the first page", UiWait.until(() -> list.getCount() == 100 && list.getChildCount() > 0, 10000));
        // 101 recordings fill the first page of 100, so pulling up must load a second page holding
        // the remaining one.
        activity.pullupAction();
        assertTrue("the second page", UiWait.until(() -> list.getCount() == 101, 10000));

        // Play the first: the player gets the file's address on the cloud.
        View row = list.getChildAt(0);
        assertEquals("00:00:01-00:00:03", ((TextView) row.findViewById(R.id.filename_textview)).getText().toString());
        int shade = ((ColorDrawable) row.findViewById(R.id.preview_imageview).getBackground()).getColor();
        // The preview's background must be an opaque colour other than white: alpha 0xff and not
        // Color.WHITE.
        assertTrue("the preview placeholder shows", Color.alpha(shade) == 0xff && shade != Color.WHITE);
        list.performItemClick(row, 0, 0);
        choose(0);
        // The player may start only after more looper work, so the test waits for a started
        // activity before taking it.
        assertTrue("the player", UiWait.until(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(LuDeviceFilePlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(LuDeviceFilePlayActivity.LuPlaybackFileType_cloud_online, play.getIntExtra("filetype", 0));
        // The model is read from the static LuDeviceFilePlayActivity.fileModel once the player
        // starts; its cloud path must begin with the cloud's base URL.
        LuDevFileManager.LuDevFileModel file = LuDeviceFilePlayActivity.fileModel;
        assertTrue(file.devAbsolutPath.startsWith(mStandIns.cloud.getBaseUrl()));
        assertPlays(play);

        // Download it, cancel while the cloud stalls, then download it whole.
        View download = row.findViewById(R.id.download_imageview);
        ProgressBar progress = row.findViewById(R.id.progressbar);
        // Its word, whole under it, goes with it once the file is downloaded.
        TextView word = (TextView) ((ViewGroup) download.getParent()).getChildAt(1);
        assertEquals(mCtx.getString(R.string.cloud_download_file), word.getText().toString());
        assertTrue(word.getPaint().measureText(word.getText().toString()) <= word.getWidth());
        // While stalled, the first click must show the bar and select the icon, and the second
        // must cancel, hiding the bar and clearing the selection.
        CloudPlans.whileStalled(mStandIns.cloud, () -> {
            download.performClick();
            assertTrue("the download", UiWait.until(() -> progress.getVisibility() == View.VISIBLE && download.isSelected(), 10000));
            download.performClick();
            assertTrue("the cancel", UiWait.until(() -> progress.getVisibility() != View.VISIBLE && !download.isSelected(), 10000));
            return null;
        });
        // Unstalled, the download runs to the end: the icon is gone, the bar reads 100 and the
        // saved file's length equals the model's filesize.
        download.performClick();
        assertTrue("the whole file", UiWait.until(() -> download.getVisibility() == View.GONE && word.getWidth() == 0, 10000));
        assertEquals(100, progress.getProgress());
        assertEquals(new File(file.targetPath).length(), file.filesize);

        // Opened again, the list plays the downloaded file from the phone.
        LuCloudDownloadActivity again = start(false);
        ListView againList = again.findViewById(R.id.listview);
        assertTrue("the list", UiWait.until(() -> againList.getChildCount() > 0, 10000));
        againList.performItemClick(againList.getChildAt(0), 0, 0);
        assertOffline(shadowOf(again).getNextStartedActivity(), file);

        // So does the downloaded list of the day, which shows it under its title.
        LuCloudDownloadActivity local = start(true);
        ListView localList = local.findViewById(R.id.listview);
        // The local-mode list holds only the downloaded recording, titled as on the cloud.
        assertEquals(1, localList.getCount());
        assertEquals("00:00:01-00:00:03", ((TextView) localList.getChildAt(0).findViewById(R.id.filename_textview)).getText().toString());
        localList.performItemClick(localList.getChildAt(0), 0, 0);
        choose(0);
        assertOffline(shadowOf(local).getNextStartedActivity(), file);
    }

    @Test
    public void scrollingWhileAnotherDayLoads() throws Exception {
        String[] times = new String[30];
        for (int i = 0; i < times.length; i++) {
            times[i] = String.format("01:%02d:00", i);
        }
        mStandIns.cloud.record(StandIns.SAVED_ID, mToday, 0, times);
        // Yesterday is 86,400,000 ms before now, formatted the same way as mToday.
        String yesterday = DateUtil.parseDateToStr(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L), "yyyy-MM-dd");
        mStandIns.cloud.record(StandIns.SAVED_ID, yesterday, 0, "02:00:00");

        LuCloudDownloadActivity activity = start(false);
        ListView list = activity.findViewById(R.id.listview);
        assertTrue("today's files", UiWait.until(() -> list.getCount() == 30 && list.getChildCount() > 0, 10000));
        // Requests run at once here, so the other day's reply is in while the list scrolls, before it is shown.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.findViewById(R.id.right_image).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(Integer.parseInt(yesterday.substring(0, 4)), Integer.parseInt(yesterday.substring(5, 7)) - 1,
                Integer.parseInt(yesterday.substring(8, 10)));
        // The picker's positive button is sent straight through onClick with yesterday's date set.
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        list.scrollListBy(list.getHeight());

        // The list must end with yesterday's single recording, not today's thirty.
        assertTrue("yesterday's file", UiWait.until(() -> list.getCount() == 1, 10000));
        assertEquals("02:00:00-02:00:00", ((TextView) list.getChildAt(0).findViewById(R.id.filename_textview)).getText().toString());
    }

    @Test
    public void playingWithTheCloudUnreachable() throws Exception {
        mStandIns.cloud.record(StandIns.SAVED_ID, mToday, 0, "01:00:00");
        LuCloudDownloadActivity activity = start(false);
        ListView list = activity.findViewById(R.id.listview);
        assertTrue("the file", UiWait.until(() -> list.getChildCount() > 0, 10000));
        // The cloud stops only after the list loaded, so only the play request fails.
        mStandIns.cloud.stop();

        list.performItemClick(list.getChildAt(0), 0, 0);
        choose(0);
        String error = activity.getString(R.string.global_net_error);
        // The failed request must show the net error toast, and the ProgressDialog shown while
        // waiting, still the latest dialog, must be closed.
        assertTrue("the answer", UiWait.until(() -> error.equals(ShadowToast.getTextOfLatestToast()), 10000));
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        assertFalse("the wait dialog closes", wait.isShowing());
    }

    /**
     * A downloaded file plays as cloud offline, with the player's static localModel pointing at
     * the targetPath the download wrote.
     */
    private void assertOffline(Intent play, LuDevFileManager.LuDevFileModel file) throws Exception {
        assertEquals(LuDeviceFilePlayActivity.LuPlaybackFileType_cloud_offline, play.getIntExtra("filetype", 0));
        assertEquals(file.targetPath, LuDeviceFilePlayActivity.localModel.filePath);
        assertPlays(play);
    }

    /** The player plays the clip; it reads the clip's length from its title. */
    private static void assertPlays(Intent play) {
        // The player is set up and waited on until its duration ends with /00:02, then backed out
        // and destroyed before the next step.
        ActivityController<LuDeviceFilePlayActivity> player = Robolectric.buildActivity(LuDeviceFilePlayActivity.class, play).setup();
        TextView time = player.get().findViewById(R.id.duration_textview);
        assertTrue("the clip to play", UiWait.until(() -> time.getText().toString().endsWith("/00:02"), 10000));
        player.get().onBackPressed();
        player.pause().stop().destroy();
    }
}
