/*
 * Tests AlarmActivity, a PreferenceActivity, against a camera that StandIns brings online under
 * SAVED_P2P. open() waits until the interval summary shows the camera's value, which marks the
 * settings as loaded. typeInterval and pickTime drive the preference dialogs and then let 100 ms
 * pass. Clicks go through SettingsActivityTest.click, and button_ok_preference sends the settings,
 * so the camera's alarm JSON is the record of what was saved.
 */
package com.view.ppcs.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;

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

/** The motion alarm settings (AlarmActivity, as the settings screen opens it) against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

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

    /** Opens the screen and waits until it shows the camera's interval. */
    private AlarmActivity open(String interval) {
        Intent intent = new Intent(app, AlarmActivity.class).putExtra("devid", StandIns.SAVED_ID);
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
        // The interval summary is the signal that the camera's reply has filled the screen; the
        // other summaries are read only after it.
        assertTrue(UiWait.until(() -> interval.equals(summary(screen, "alarm_interval_checkbox_preference")), 5000));
        return screen;
    }

    private static String summary(AlarmActivity screen, String key) {
        // String.valueOf turns a null summary into the text "null", so a comparison with it never
        // throws.
        return String.valueOf(screen.findPreference(key).getSummary());
    }

    private static void typeInterval(AlarmActivity screen, String seconds) {
        // Clicking the preference opens its edit dialog; the text goes into that dialog's EditText
        // and the positive button commits it.
        SettingsActivityTest.click(screen, "alarm_interval_checkbox_preference");
        ((EditTextPreference) screen.findPreference("alarm_interval_checkbox_preference")).getEditText().setText(seconds);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UiWait.pass(100);
    }

    private static void pickTime(AlarmActivity screen, String key, int hour, int minute) {
        SettingsActivityTest.click(screen, key);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker as a user would before confirming.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UiWait.pass(100);
    }

    @Test
    public void loadChangeSaveAndReloadShowsTheChange() throws Exception {
        AlarmActivity screen = open("60");
        // Before any change, the camera reports a window from 00:00 to 23:59 and the Low level.
        assertEquals("00:00", summary(screen, "alarm_timer_start_preference"));
        assertEquals("23:59", summary(screen, "alarm_timer_end_preference"));
        assertEquals("Low", summary(screen, "alarm_level_list_preference"));

        typeInterval(screen, "120");
        SettingsActivityTest.click(screen, "alarm_level_list_preference");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        UiWait.pass(100);
        // Toggles audio, which the camera then stores as 1.
        SettingsActivityTest.click(screen, "alarm_audio_checkbox_preference");
        pickTime(screen, "alarm_timer_start_preference", 7, 30);
        SettingsActivityTest.click(screen, "button_ok_preference");

        assertTrue(UiWait.until(screen::isFinishing, 5000));
        assertEquals(app.getString(R.string.global_operation_succeed), ShadowToast.getTextOfLatestToast());
        JSONObject alarm = camera.getAlarm();
        assertEquals(120, alarm.getInt("goptime"));
        assertEquals(3, alarm.getInt("sensitivity"));
        assertEquals(1, alarm.getInt("audio"));
        assertEquals("07:30", alarm.getString("starttime"));

        // A fresh screen must read back the saved values, so it waits for the new interval of 120.
        AlarmActivity again = open("120");
        assertEquals("07:30", summary(again, "alarm_timer_start_preference"));
        assertEquals("High", summary(again, "alarm_level_list_preference"));
    }

    @Test
    public void refusesAnIntervalOutOfRangeAndAWindowEndingBeforeItStarts() throws Exception {
        AlarmActivity screen = open("60");

        // 20 s is out of range: it brings a toast and the summary keeps 60.
        typeInterval(screen, "20");
        assertEquals(app.getString(R.string.dev_setting_alarm_space_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals("60", summary(screen, "alarm_interval_checkbox_preference"));

        pickTime(screen, "alarm_timer_start_preference", 9, 0);
        // An end at 8:00 before a start at 9:00 is reported only once OK is clicked.
        pickTime(screen, "alarm_timer_end_preference", 8, 0);
        SettingsActivityTest.click(screen, "button_ok_preference");
        UiWait.pass(500);

        assertEquals(app.getString(R.string.dev_setting_alarm_time_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // The camera still has its original interval and start time, so nothing was sent.
        assertEquals(60, camera.getAlarm().getInt("goptime"));
        assertEquals("00:00", camera.getAlarm().getString("starttime"));
    }

    @Test
    public void okForAnotherCameraNotYetLoadedSendsNothing() throws Exception {
        open("60");
        // a second camera in the list, offline: its screen has nothing loaded
        StandIns.saveCamera(app, StandIns.OTHER_ID, StandIns.PASSWORD, "Yard");
        Intent intent = new Intent(app, AlarmActivity.class).putExtra("devid", StandIns.OTHER_ID);
        AlarmActivity other = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
        // Cleared so that a toast from the first screen is not taken for one from this screen.
        ShadowToast.reset();

        SettingsActivityTest.click(other, "button_ok_preference");
        UiWait.pass(500);

        // OK with nothing loaded neither shows a toast nor closes the screen.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(other.isFinishing());
    }
}
