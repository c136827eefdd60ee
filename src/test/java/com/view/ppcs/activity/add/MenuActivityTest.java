/*
 * Drives MenuActivity through Robolectric against the camera that StandIns serves, with a fresh
 * StandIns in a temporary folder for each test that is stopped afterwards. The hotspot tests first
 * set the phone's Wi-Fi state through the shadow ConnectivityManager. Each test then clicks one of
 * the menu's buttons and polls with UiWait until the screen finishes or starts its next activity.
 * Results are read from the data center's device list and from the served camera, which hosted()
 * finds by converting each of its ids the way the app does. The Wi-Fi and online tests build the
 * child activity from the captured intent and hand its result back to the menu with receiveResult.
 */
package com.view.ppcs.activity.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.DataCenter.LuPPCSSession;
import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.UiWait;
import com.view.ppcs.activity.settings.WifiActivity;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.List;

/**
 * The add menu as the device list's "+" opens it: through the camera's hotspot (with and without
 * moving the camera onto the home Wi-Fi afterwards), and the online add.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /**
     * Gives each test its own empty folder for StandIns, which JUnit deletes once the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Started before every test and always paired with stop() in tearDown, so no camera
        // outlives its test.
        standIns = StandIns.start(tmp.newFolder());
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /** Puts the phone on a Wi-Fi; a camera's own hotspot is one the system finds no internet on. */
    private void joinWifi(boolean validated) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without validated, the capabilities carry only the Wi-Fi transport; with it, INTERNET
        // and VALIDATED are added as on a home network.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        if (validated) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        // The capabilities are attached to the currently active network, so any query for the
        // active network's capabilities sees them.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** As DeviceFragment's "+" starts it. */
    private MenuActivity openMenu() {
        // setup() takes the activity through create, start and resume, so its buttons exist and
        // can be clicked when it returns.
        return Robolectric.buildActivity(MenuActivity.class, new Intent(app, MenuActivity.class)).setup().get();
    }

    /** The stand-in's camera that the app knows by devid. */
    private LuStandinDevice hosted(String devid) {
        // The app stores the converted id, not the served one, so each served id is converted
        // before it is compared; null means no served camera matches.
        for (String did : standIns.camera.deviceIds()) {
            if (LuPPCSSession.convertToViturlDevID(did).equals(devid)) {
                return standIns.camera.device(did);
            }
        }
        return null;
    }

    @Test
    public void hotspotAddFindsTheCameraAndAddsIt() throws Exception {
        joinWifi(false);
        final MenuActivity menu = openMenu();
        menu.findViewById(R.id.add_ap_btn).performClick();

        // Polls for up to 10 s because the search and the login do not finish within the click.
        assertTrue(UiWait.until(menu::isFinishing, 10000));
        // The first camera that answers is added, named by its id, with the default password.
        List<LuCameraModel> list = LuPPCSDataCenter.getInstance().getDevlist();
        // Exactly one camera must be in the list afterwards.
        assertEquals(1, list.size());
        final LuCameraModel cam = list.get(0);
        assertNotNull(hosted(cam.devId));
        assertEquals(cam.devId, cam.camAlias);
        // A login count above zero shows the app actually logged in to the camera, not only
        // recorded it.
        assertTrue(UiWait.until(() -> hosted(cam.devId).getLoggedInCount() > 0, 10000));
    }

    @Test
    public void offTheHotspotTheUserIsAskedToJoinIt() throws Exception {
        joinWifi(true);
        MenuActivity menu = openMenu();
        menu.findViewById(R.id.add_ap_btn).performClick();
        // Runs the queued main-looper work so the dialog the click posts is showing before it is
        // read.
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.add_menu_ap_connect),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Until the user joins the hotspot, the menu stays open and no camera is added.
        assertFalse(menu.isFinishing());
        assertTrue(LuPPCSDataCenter.getInstance().getDevlist().isEmpty());
    }

    @Test
    public void hotspotAddThenMovesTheCameraOntoTheHomeWifi() throws Exception {
        joinWifi(false);
        final MenuActivity menu = openMenu();
        // This button does the hotspot add and then starts WifiActivity for a result instead of
        // finishing.
        menu.findViewById(R.id.add_wifi_btn).performClick();

        final ShadowActivity shadowMenu = shadowOf(menu);
        // peek leaves the intent queued, so the get on the next line returns that same intent.
        assertTrue(UiWait.until(() -> shadowMenu.peekNextStartedActivityForResult() != null, 10000));
        ShadowActivity.IntentForResult started = shadowMenu.getNextStartedActivityForResult();
        assertEquals(WifiActivity.class.getName(), started.intent.getComponent().getClassName());
        String devid = started.intent.getStringExtra("devid");
        // The devid extra must name a camera that is already in the data center.
        assertNotNull(LuPPCSDataCenter.getInstance().camModelForDevID(devid));

        final WifiActivity wifi = Robolectric.buildActivity(WifiActivity.class, started.intent).setup().get();
        // More than one row shows the camera's scan has arrived; the loop then keeps the last row
        // whose text contains Office-5G.
        assertTrue(UiWait.until(() -> wifi.wifiLv.getCount() > 1, 10000));
        int row = -1;
        for (int i = 0; i < wifi.wifiLv.getCount(); i++) {
            if (wifi.wifiLv.getAdapter().getItem(i).toString().contains("Office-5G")) {
                row = i;
            }
        }
        // Clicking the row opens the password dialog, read back as the latest dialog.
        wifi.wifiLv.performItemClick(null, row, row);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.password_et)).setText("office2024");
        input.findViewById(R.id.ok_btn).performClick();

        assertTrue(UiWait.until(wifi::isFinishing, 10000));
        // The camera itself now holds the new network's SSID.
        assertEquals("Office-5G", hosted(devid).getWifiSsid());
        // WifiActivity's result is handed to the menu by hand, and the menu must then finish as
        // well.
        shadowMenu.receiveResult(started.intent, shadowOf(wifi).getResultCode(), shadowOf(wifi).getResultIntent());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void onlineAddOpensManualActivityAndPassesItsResultOn() throws Exception {
        // The online add is tried with the default network state, without joinWifi.
        MenuActivity menu = openMenu();
        menu.findViewById(R.id.add_online_btn).performClick();

        // The click starts ManualActivity at once, so the intent can be read without waiting.
        ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(ManualActivity.class.getName(), started.intent.getComponent().getClassName());
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, started.intent).setup().get();
        manual.idEt.setText(StandIns.OTHER_ID);
        manual.okBtn.performClick();
        assertTrue(manual.isFinishing());

        // The menu passes the manual screen's result on: RESULT_OK, with the entered id in the
        // devid extra.
        shadowOf(menu).receiveResult(started.intent, shadowOf(manual).getResultCode(), shadowOf(manual).getResultIntent());
        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        assertEquals(StandIns.OTHER_ID, shadowOf(menu).getResultIntent().getStringExtra("devid"));
    }
}
