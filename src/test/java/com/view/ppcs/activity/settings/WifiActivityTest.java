/*
 * Exercises the camera Wi-Fi screen in Robolectric. open waits for the network list the camera
 * reports, join taps a network's row and submits a password through the dialog that row opens, and
 * the tests check the toast, the screen's result code and the SSID the camera ends up with. A
 * successful join finishes the screen with RESULT_OK. A short password is turned down in the
 * dialog, and a wrong one is refused by the camera, which stays on its first network.
 */
package com.view.ppcs.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.view.ppcs.AppApplication;
import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.UiWait;
import com.view.ppcs.standin.LuStandinDevice;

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

/** Moving a camera to another Wi-Fi (WifiActivity, as the settings screen opens it). */
@RunWith(RobolectricTestRunner.class)
public class WifiActivityTest {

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
        // isBackgroundRun is static, so it is restored here before the next test runs.
        AppApplication.isBackgroundRun = true; // a joined network clears it
        standIns.stop();
    }

    /** Opens the screen and waits for the camera's network list. */
    private WifiActivity open() {
        Intent intent = new Intent(app, WifiActivity.class).putExtra("devid", StandIns.SAVED_ID);
        WifiActivity screen = Robolectric.buildActivity(WifiActivity.class, intent).setup().get();
        // A non-empty adapter shows the camera answered; the connected name is waited for
        // separately by the test.
        assertTrue(UiWait.until(() -> screen.wifiLv.getAdapter().getCount() > 0, 5000));
        return screen;
    }

    private static String name(WifiActivity screen, int position) {
        ListAdapter adapter = screen.wifiLv.getAdapter();
        // Builds a fresh row view from the adapter, so the name can be read for positions the
        // ListView has not laid out.
        return ((TextView) adapter.getView(position, null, screen.wifiLv).findViewById(R.id.name_tv)).getText().toString();
    }

    /** Taps the network's row and types the password into the dialog it opens. */
    private static Dialog join(WifiActivity screen, String ssid, String password) {
        // Clicks every row whose name matches. With no match, nothing is clicked and the latest
        // dialog is whatever opened before, which the SSID check below then catches.
        for (int i = 0; i < screen.wifiLv.getAdapter().getCount(); i++) {
            if (ssid.equals(name(screen, i))) {
                screen.wifiLv.performItemClick(null, i, i);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must come prefilled with the tapped network's name.
        assertEquals(ssid, ((EditText) dialog.findViewById(R.id.ssid_et)).getText().toString());
        ((EditText) dialog.findViewById(R.id.password_et)).setText(password);
        dialog.findViewById(R.id.ok_btn).performClick();
        UiWait.pass(100);
        return dialog;
    }

    @Test
    public void showsTheCameraNetworksAndJoinsOneWithItsPassword() throws Exception {
        WifiActivity screen = open();
        assertTrue(UiWait.until(() -> "HomeNet".equals(screen.connectedTv.getText().toString()), 5000));
        // Three networks from the camera plus a last row carrying the other-network text.
        assertEquals(4, screen.wifiLv.getAdapter().getCount());
        assertEquals("HomeNet", name(screen, 0));
        assertEquals("Office-5G", name(screen, 1));
        assertEquals("Guest", name(screen, 2));
        assertEquals(app.getString(R.string.dev_setting_wifi_other), name(screen, 3));

        join(screen, "Office-5G", "office2024");

        assertTrue(UiWait.until(screen::isFinishing, 5000));
        assertEquals(app.getString(R.string.dev_setting_wifi_scuuess), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Office-5G", camera.getWifiSsid());
    }

    @Test
    public void aWrongOrShortPasswordDoesNotMoveTheCamera() throws Exception {
        WifiActivity screen = open();

        // Five characters is refused inside the dialog itself, which stays open and sends nothing
        // to the camera.
        Dialog dialog = join(screen, "Office-5G", "short");
        assertEquals(app.getString(R.string.settings_wifi_pwd_short), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // This password is long enough to pass the local check, so it reaches the camera, which
        // refuses it with the operation-failed toast.
        join(screen, "Office-5G", "wrongpass1");
        assertTrue(UiWait.until(() -> app.getString(R.string.global_operation_failed)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(screen.isFinishing());
        // The camera keeps its first network, and the screen stays open.
        assertEquals("HomeNet", camera.getWifiSsid());
    }
}
