/*
 * Runs the cloud deletion screen against StandIns' cloud holding three of today's recordings for
 * the saved camera, at 01:00, 02:00 and 03:00. One test picks a range through the time and date
 * dialogs, sees a begin date after the end refused, deletes the 02:00 recording and then all; the
 * other stops the cloud and expects the network error toast with the screen left open.
 */
package com.view.ppcs.activity.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.UiWait;
import com.view.ppcs.util.DateUtil;
import com.view.ppcs.util.LuCloudHttpUtil;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Deleting the cloud recordings of a time range, and all of them. */
@RunWith(RobolectricTestRunner.class)
public class LuCloudDeleteActivityTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private StandIns mStandIns;
    private Application mCtx;
    private String mToday;

    @Before
    public void setUp() throws Exception {
        mCtx = RuntimeEnvironment.getApplication();
        // StandIns.start runs before the camera is saved or the screen opens, because it points
        // the app's server addresses at the servers on 127.0.0.1.
        mStandIns = StandIns.start(mTmp.newFolder());
        StandIns.saveCamera(mCtx, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
        // The same yyyy-MM-dd text is used for recording, for listing in recordings() and for the
        // year, month and day parsed in the test.
        mToday = DateUtil.parseDateToStr(new Date(), "yyyy-MM-dd");
        mStandIns.cloud.record(StandIns.SAVED_ID, mToday, 0, "01:00:00", "02:00:00", "03:00:00");
    }

    @After
    public void tearDown() {
        mStandIns.stop();
    }

    private LuCloudDeleteActivity start() {
        // As the "delete" row of the cloud screen opens it.
        Intent intent = new Intent(mCtx, LuCloudDeleteActivity.class).putExtra("devid", StandIns.SAVED_ID);
        return Robolectric.buildActivity(LuCloudDeleteActivity.class, intent).setup().get();
    }

    /** The titles of today's recordings on the cloud server. */
    private List<String> recordings() throws Exception {
        // Page 1 with 100 per page covers all three recordings, so a single request lists the
        // whole day.
        JSONArray list = LuCloudHttpUtil.getCloudFilesForDevid(StandIns.SAVED_ID, mToday, 1, 100).getJSONArray("data_list");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            // Only the first eight characters, the hh:mm:ss start, are kept, so the lists compare
            // with the times recorded in setUp.
            titles.add(list.getJSONObject(i).getString("title").substring(0, 8));
        }
        return titles;
    }

    /**
     * Both pickers act on the latest dialog, so each must run right after the click that opened
     * it; idling the main looper then delivers the button's callback.
     */
    private static void pickTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void pickDate(int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deleteATimeRangeThenAll() throws Exception {
        LuCloudDeleteActivity activity = start();
        String deleted = activity.getString(R.string.lu_album_delete_succeed_hint);
        int year = Integer.parseInt(mToday.substring(0, 4));
        // DatePickerDialog counts months from 0, so the two-digit month of mToday is lowered by
        // one: 03 becomes 2.
        int month = Integer.parseInt(mToday.substring(5, 7)) - 1;
        int day = Integer.parseInt(mToday.substring(8, 10));

        activity.findViewById(R.id.begin_time_textview).performClick();
        pickTime(1, 30);
        activity.findViewById(R.id.end_time_textview).performClick();
        pickTime(2, 30);
        // An end before the begin is refused.
        activity.findViewById(R.id.begin_date_textview).performClick();
        // A begin date a year later puts the begin after the end, so confirm must show the
        // invalid-time toast and not ask to delete.
        pickDate(year + 1, month, day);
        activity.confirmBtnAction(null);
        assertEquals(activity.getString(R.string.dev_setting_alarm_time_invalid), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.begin_date_textview).performClick();
        pickDate(year, month, day);

        // With begin 01:30 and end 02:30 today, only the 02:00 recording lies inside, so 01:00 and
        // 03:00 must remain.
        activity.confirmBtnAction(null);
        confirm();
        // The answer comes over the network, so the test waits up to 10 s for the success toast.
        assertTrue("the deletion", UiWait.until(() -> deleted.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(List.of("01:00:00", "03:00:00"), recordings());

        // Clearing the toasts keeps the first success toast from satisfying the wait for the
        // second deletion.
        ShadowToast.reset();
        activity.deleteAllBtnAction(null);
        confirm();
        assertTrue("deleting all", UiWait.until(() -> deleted.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(List.of(), recordings());
    }

    @Test
    public void unreachableServerShowsNetError() throws Exception {
        LuCloudDeleteActivity activity = start();
        // Stopping the cloud after the screen opened makes only the deletion request fail.
        mStandIns.cloud.stop();

        activity.deleteAllBtnAction(null);
        confirm();
        assertTrue("the answer", UiWait.until(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals(activity.getString(R.string.global_net_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
