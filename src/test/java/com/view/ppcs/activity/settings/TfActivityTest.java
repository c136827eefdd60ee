/*
 * Drives the TF card screen in Robolectric against the camera that StandIns brings online, and
 * compares what the screen shows with the camera's stored card parameters and card folder. Each
 * test opens the screen through open, which blocks until the card total appears, so no check reads
 * a half-loaded screen. Changes are made through SettingsActivityTest.click and choose. They are
 * verified on the camera side with getTfParam and the folder listing, and then by opening a fresh
 * screen that must read the new values back.
 */
package com.view.ppcs.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.UiWait;
import com.view.ppcs.standin.LuStandinCamera;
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

import java.io.File;

/** The TF card screen (TfActivity, as the settings screen opens it) against the stand-in camera's card. */
@RunWith(RobolectricTestRunner.class)
public class TfActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private StandIns standIns;
    private LuStandinDevice camera;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LuStandinCamera.initialClips = 2; // the card holds two recordings
        // Called after initialClips is set, so the camera created here starts with those clips.
        // tmp.newFolder gives each test its own folder, which TemporaryFolder removes afterwards.
        standIns = StandIns.startOnline(app, tmp.newFolder());
        camera = standIns.camera.device(StandIns.SAVED_P2P);
    }

    @After
    public void tearDown() {
        // Stops everything startOnline started, so the next test's startOnline begins from
        // nothing.
        standIns.stop();
    }

    private TfActivity open() {
        // 1024 MB is the total a present, healthy card reports here. The fault test passes the
        // message text it expects instead.
        return open("1024 MB");
    }

    /** Opens the screen and waits until it shows the card's total. */
    private TfActivity open(String total) {
        Intent intent = new Intent(app, TfActivity.class).putExtra("devid", StandIns.SAVED_ID);
        TfActivity screen = Robolectric.buildActivity(TfActivity.class, intent).setup().get();
        // The summary fills in only after the camera's answer reaches the screen, so this polls
        // for up to 5000 ms. A timeout fails the test at this point rather than in a later, less
        // clear assert.
        assertTrue(UiWait.until(() -> total.equals(summary(screen, "sd_total_preference")), 5000));
        return screen;
    }

    private static String summary(TfActivity screen, String key) {
        // String.valueOf turns a null summary into the text "null", so a missing value fails an
        // equals check instead of throwing.
        return String.valueOf(screen.findPreference(key).getSummary());
    }

    private static void choose(TfActivity screen, String key, int index) {
        SettingsActivityTest.click(screen, key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        // Gives the chosen item 100 ms to be handled before the caller goes on.
        UiWait.pass(100);
    }

    private String freeOnCard() {
        long used = 0;
        for (File f : camera.getSdDir().listFiles()) {
            used += f.length();
        }
        // Rounds the bytes used up to whole MiB (1 << 20 = 1048576) and subtracts them from 1024.
        // For example, 1500000 bytes gives (1500000 + 1048575) / 1048576 = 2, so the expected text
        // is "1022 MB".
        return (1024 - (used + (1 << 20) - 1) / (1 << 20)) + " MB";
    }

    @Test
    public void showsTheCardFiguresAndSetsEachOption() throws Exception {
        TfActivity screen = open();
        assertEquals(2, camera.getSdDir().listFiles().length);
        assertEquals(freeOnCard(), summary(screen, "sd_free_preference"));
        assertEquals("1" + app.getString(R.string.global_minute), summary(screen, "sd_cycle_list_preference"));
        assertEquals(app.getString(R.string.global_resolution_hd_unit), summary(screen, "sd_quality_list_preference"));

        SettingsActivityTest.click(screen, "sd_auto_checkbox_preference");
        SettingsActivityTest.click(screen, "sd_alarm_checkbox_preference");
        SettingsActivityTest.click(screen, "sd_loop_checkbox_preference");
        SettingsActivityTest.click(screen, "sd_audio_checkbox_preference");
        // Index 2 of the cycle list makes the camera store 300 (seconds), and the reopened screen
        // shows it as 5 minutes.
        choose(screen, "sd_cycle_list_preference", 2);
        // Index 1 of the quality list stores videoRes 1, which the reopened screen shows as the bd
        // resolution text.
        choose(screen, "sd_quality_list_preference", 1);

        // Each checkbox was clicked exactly once, so these values are the camera's state after one
        // toggle of each setting.
        JSONObject card = camera.getTfParam();
        assertEquals(0, card.getInt("openRes"));
        assertEquals(1, card.getInt("alarmRes"));
        assertEquals(0, card.getInt("loopRes"));
        assertEquals(0, card.getInt("audio"));
        assertEquals(300, card.getInt("videoCycle"));
        assertEquals(1, card.getInt("videoRes"));

        // A second screen must take its values from the camera, because the first screen's
        // in-memory state plays no part here.
        TfActivity again = open();
        assertEquals("5" + app.getString(R.string.global_minute), summary(again, "sd_cycle_list_preference"));
        assertEquals(app.getString(R.string.global_resolution_bd_unit), summary(again, "sd_quality_list_preference"));
    }

    @Test
    public void showsAMissingOrFaultyCardAndAFaultyCardDoesNotFormat() throws Exception {
        // With no card, open waits for the no-card text in the total, and the free summary must
        // show the same text.
        camera.tfPresent = false;
        TfActivity screen = open(app.getString(R.string.dev_setting_sd_nocard));
        assertEquals(app.getString(R.string.dev_setting_sd_nocard), summary(screen, "sd_free_preference"));

        camera.tfPresent = true;
        camera.tfError = true;
        // A card in error shows the error text as its total, and a format request on it ends in
        // the fail toast.
        screen = open(app.getString(R.string.dev_setting_sd_card_error));
        SettingsActivityTest.click(screen, "sd_format_preference");
        SettingsActivityTest.confirm();

        assertTrue(UiWait.until(() -> app.getString(R.string.dev_setting_sd_format_fail)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Both recordings are still on the card, so the refused format removed nothing.
        assertEquals(2, camera.getSdDir().listFiles().length);
    }

    @Test
    public void formattingEmptiesTheCard() throws Exception {
        TfActivity screen = open();

        SettingsActivityTest.click(screen, "sd_format_preference");
        SettingsActivityTest.confirm();

        assertTrue(UiWait.until(() -> app.getString(R.string.dev_setting_sd_format_success)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(0, camera.getSdDir().listFiles().length);
        // The free figure returns to the full 1024 MB only after the emptied card reports back,
        // which can lag the toast, so it is polled.
        assertTrue(UiWait.until(() -> "1024 MB".equals(summary(screen, "sd_free_preference")), 5000));
    }
}
