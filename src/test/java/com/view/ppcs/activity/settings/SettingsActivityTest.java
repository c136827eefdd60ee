/*
 * Tests SettingsActivity, the preference screen for one camera, against the cameras StandIns
 * serves. Each test saves a camera with connect(), waits until LuDeviceStateCenter reports state
 * 1, and then opens the screen for that devid. click() and confirm() are shared with the other
 * settings tests: the first performs a preference's click, the second presses the positive button
 * of the latest dialog, and each lets 100 ms pass. The default time zone is set to UTC for each
 * test and restored afterwards, because whether the sync-time entry appears depends on it.
 */
package com.view.ppcs.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.view.ppcs.DataCenter.LuDeviceStateCenter;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.QrText;
import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.UiWait;
import com.view.ppcs.standin.LuStandinDevice;
import com.view.ppcs.util.LuDefaultSetting;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

/** A camera's settings screen, opened as the device list opens it, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private StandIns standIns;
    /**
     * Captured when the test instance is made, before setUp changes the default, so tearDown can
     * put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // UTC is the baseline; the sync-time test moves to Tokyo on its own.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        app = RuntimeEnvironment.getApplication();
        standIns = StandIns.start(tmp.newFolder());
    }

    @After
    public void tearDown() {
        // The data center is a shared instance, so every camera is removed to keep devices from
        // carrying over into the next test.
        LuPPCSDataCenter.getInstance().deleteAllDevice();
        standIns.stop();
        TimeZone.setDefault(zone);
    }

    /** Saves the camera and waits until the app is logged in to it. */
    private void connect(String devid) {
        StandIns.saveCamera(app, devid, StandIns.PASSWORD, "Door");
        LuPPCSDataCenter.getInstance().autoConnectDevices();
        // State 1 means logged in; the wait allows up to 10 s.
        assertTrue(UiWait.until(() -> LuDeviceStateCenter.getInstance().stateForDevID(devid) == 1, 10000));
    }

    private SettingsActivity open(String devid) {
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("devid", devid);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    static void click(PreferenceActivity screen, String key) {
        // A preference's performClick needs its PreferenceScreen, and the pause lets posted work
        // run.
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        UiWait.pass(100);
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UiWait.pass(100);
    }

    private static String message() {
        // Reads the latest dialog's standard message view, which is used for both the confirm
        // dialogs and the result dialogs.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * NATIVE graphics gives the ImageView a real bitmap that QrText can read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsIdVersionAndQrCode() throws Exception {
        connect(StandIns.SAVED_ID);
        SettingsActivity settings = open(StandIns.SAVED_ID);

        String version = standIns.camera.device(StandIns.SAVED_P2P).fwVersion;
        // The version summary fills in once the camera answers, and it must equal the firmware
        // version the camera holds.
        assertTrue(UiWait.until(() -> version.equals(String.valueOf(settings.findPreference("ver_preference").getSummary())), 5000));
        assertEquals(StandIns.SAVED_ID, settings.findPreference("device_id_preference").getSummary());
        // At UTC+0 this id has no time sync.
        assertNull(settings.findPreference("device_synctime_preference"));

        click(settings, "device_id_preference");
        assertEquals(StandIns.SAVED_ID, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.id_tv)).getText().toString());
        // The QR code on the id dialog must carry the same id as the text.
        assertEquals(StandIns.SAVED_ID, QrText.of((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.qr_iv)));
    }

    @Test
    public void rebootRestartsTheCameraAndClosesTheScreen() throws Exception {
        connect(StandIns.SAVED_ID);
        LuStandinDevice camera = standIns.camera.device(StandIns.SAVED_P2P);
        SettingsActivity settings = open(StandIns.SAVED_ID);

        click(settings, "device_reboot_preference");
        // The first dialog asks for confirmation; a second dialog after the reboot reports
        // success.
        assertEquals(app.getString(R.string.dev_setting_reboot_tip), message());
        confirm();

        // A boot count of 2 counts the reboot that follows the camera's first start.
        assertTrue(UiWait.until(() -> camera.getBoots() == 2, 5000));
        assertEquals(app.getString(R.string.dev_setting_reboot_succeed), message());
        confirm();
        assertTrue(settings.isFinishing());
        // After the reboot, the app marks the camera offline (state 0).
        assertEquals(0, LuDeviceStateCenter.getInstance().stateForDevID(StandIns.SAVED_ID));
    }

    @Test
    public void resetPutsTheCameraBackToItsFirstState() throws Exception {
        connect(StandIns.SAVED_ID);
        LuStandinDevice camera = standIns.camera.device(StandIns.SAVED_P2P);
        // The camera is moved to another network first, so the reset has a change to undo.
        LuPPCSDataCenter.getInstance().sendUserData(new JSONObject().put("cmd", "OpenWifi")
                .put("sid", "Office-5G").put("wifiPwd", "office2024").put("state", 1), StandIns.SAVED_ID, true, 2000);
        assertEquals("Office-5G", camera.getWifiSsid());
        SettingsActivity settings = open(StandIns.SAVED_ID);

        click(settings, "device_restore_preference");
        assertEquals(app.getString(R.string.dev_setting_reset_tip), message());
        confirm();

        assertTrue(UiWait.until(() -> camera.getBoots() == 2, 5000));
        // The reset brings back HomeNet, the camera's first network.
        assertEquals("HomeNet", camera.getWifiSsid());
        assertEquals(app.getString(R.string.dev_setting_reset_success), message());
        confirm();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void syncTimeSetsTheCameraClockToThePhoneTime() throws Exception {
        // Set before connect, so the sync after login already uses UTC+9.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        connect(StandIns.OTHER_ID); // an id with time sync at UTC+9
        LuStandinDevice camera = standIns.camera.device(StandIns.OTHER_P2P);
        // The app syncs once after login; then the camera's clock goes wrong.
        assertTrue(UiWait.until(() -> camera.getZoneSeconds() == 9 * 3600, 5000));
        camera.setClockMs(946684800000L); // 2000-01-01
        SettingsActivity settings = open(StandIns.OTHER_ID);

        click(settings, "device_synctime_preference");

        // The success toast is already there right after the click.
        assertEquals(app.getString(R.string.dev_setting_sync_time_succed), ShadowToast.getTextOfLatestToast());
        // The expected camera time is the phone's UTC time plus the nine-hour offset; the 10 s
        // margin covers the time until the check.
        long phoneWallTime = System.currentTimeMillis() + 9 * 3600 * 1000L;
        assertTrue(UiWait.until(() -> Math.abs(camera.clockMs() - phoneWallTime) < 10000, 5000));
    }

    @Test
    public void deleteRemovesTheCameraAndClosesTheScreen() throws Exception {
        connect(StandIns.SAVED_ID);
        SettingsActivity settings = open(StandIns.SAVED_ID);

        click(settings, "device_delete_preference");
        assertEquals(app.getString(R.string.devlist_action_delete_tip), message());
        confirm();

        // The screen closes, the camera leaves both the data center and the saved list, and its
        // login count drops to zero as the session ends.
        assertTrue(settings.isFinishing());
        assertNull(LuPPCSDataCenter.getInstance().camModelForDevID(StandIns.SAVED_ID));
        assertEquals(0, LuDefaultSetting.getDeviceInfo(app).size());
        assertTrue(UiWait.until(() -> standIns.camera.device(StandIns.SAVED_P2P).getLoggedInCount() == 0, 5000));
    }

    @Test
    public void aCameraNoLongerInTheListClosesTheScreen() throws Exception {
        connect(StandIns.SAVED_ID);
        LuPPCSDataCenter.getInstance().deleteDevice(StandIns.SAVED_ID);   // deleted meanwhile

        SettingsActivity settings = open(StandIns.SAVED_ID);

        // Opening the screen for a devid that is no longer in the list makes it finish during
        // setup.
        assertTrue(settings.isFinishing());
    }
}
