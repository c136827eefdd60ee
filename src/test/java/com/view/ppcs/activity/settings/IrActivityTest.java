/*
 * Tests IrActivity's IR/LED schedule, which has two time windows, against a camera that StandIns
 * brings online. open() waits until the second window's start shows the expected text, which marks
 * the camera's values as loaded. pickTime opens a row's time picker, sets the time and confirms
 * it, then lets 100 ms pass. Saved values are checked in the camera's IR/LED JSON: control holds
 * the mode, twotime and twoend hold the second window.
 */
package com.view.ppcs.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.UiWait;
import com.view.ppcs.standin.LuStandinDevice;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The IR/LED schedule (IrActivity, as the settings screen opens it) against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class IrActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private StandIns standIns;
    private LuStandinDevice camera;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIns = StandIns.startOnline(app, tmp.newFolder());
        camera = standIns.camera.device(StandIns.SAVED_P2P);
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /** Opens the screen and waits until it shows the camera's second window starting at start2. */
    private IrActivity open(String start2) {
        Intent intent = new Intent(app, IrActivity.class).putExtra("devid", StandIns.SAVED_ID);
        IrActivity screen = Robolectric.buildActivity(IrActivity.class, intent).setup().get();
        assertTrue(UiWait.until(() -> start2.equals(screen.startTime2Tv.getText().toString()), 5000));
        return screen;
    }

    private static void pickTime(View row, int hour, int minute) {
        // Clicking the row opens the picker, which is then read back as the latest dialog.
        row.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UiWait.pass(100);
    }

    @Test
    public void loadChangeSaveAndReloadShowsTheChange() throws Exception {
        IrActivity screen = open("18:00");
        assertEquals("00:00", screen.startTimeTv.getText().toString());
        assertEquals("06:00", screen.endTimeTv.getText().toString());
        assertEquals("23:59", screen.endTime2Tv.getText().toString());
        assertEquals(View.GONE, screen.timerLl.getVisibility()); // manual

        // Choosing the timer mode shows the rows of both windows.
        screen.timerRl.performClick();
        assertEquals(View.VISIBLE, screen.timerLl.getVisibility());
        assertEquals(View.VISIBLE, screen.timer2Ll.getVisibility());
        // Only the second window's start changes, from 18:00 to 19:30.
        pickTime(screen.startTime2Rl, 19, 30);
        screen.okBtn.performClick();

        assertTrue(UiWait.until(screen::isFinishing, 5000));
        assertEquals(app.getString(R.string.global_operation_succeed), ShadowToast.getTextOfLatestToast());
        JSONObject ir = camera.getIrLed();
        // control 1 is the timer mode chosen above, and twotime holds the new start of the second
        // window.
        assertEquals(1, ir.getInt("control"));
        assertEquals("19:30", ir.getString("twotime"));

        IrActivity again = open("19:30");
        // After reloading from the camera, the timer mode shows its rows again.
        assertEquals(View.VISIBLE, again.timerLl.getVisibility());
    }

    @Test
    public void refusesAWindowEndingBeforeItStarts() throws Exception {
        IrActivity screen = open("18:00");
        screen.timerRl.performClick();

        // An end at 17:00 comes before the second window's 18:00 start.
        pickTime(screen.endTime2Rl, 17, 0);
        screen.okBtn.performClick();
        UiWait.pass(500);

        assertEquals(app.getString(R.string.dev_setting_alarm_time_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // The camera keeps the manual mode and its original end of 23:59.
        assertEquals(0, camera.getIrLed().getInt("control"));
        assertEquals("23:59", camera.getIrLed().getString("twoend"));
    }

    @Test
    public void okForAnotherCameraNotYetLoadedSendsNothing() throws Exception {
        open("18:00");
        // a second camera in the list, offline: its screen has nothing loaded
        StandIns.saveCamera(app, StandIns.OTHER_ID, StandIns.PASSWORD, "Yard");
        Intent intent = new Intent(app, IrActivity.class).putExtra("devid", StandIns.OTHER_ID);
        IrActivity other = Robolectric.buildActivity(IrActivity.class, intent).setup().get();
        // Cleared so that only a toast from the second screen would count.
        ShadowToast.reset();

        other.okBtn.performClick();
        UiWait.pass(500);

        // OK with nothing loaded neither shows a toast nor closes the screen.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(other.isFinishing());
    }
}
