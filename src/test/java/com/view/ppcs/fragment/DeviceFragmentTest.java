/*
 * Runs the device list of MainActivity against cameras that StandIns hosts, saved beforehand with
 * StandIns.saveCamera. Helpers find a row by alias, read its status text, tap or long-press it,
 * and click inside the latest dialog. Tests wait on status texts because connection results arrive
 * asynchronously. The tests cover the state each kind of camera shows at start, reconnecting by
 * tap and by pull to refresh, and the screens and dialogs a row opens. They also cover password
 * and name edits saved through LuDefaultSetting, single and full deletes, and receiver
 * registration following the tab and the screen's life. Two more check that a row's snapshot file
 * is not left open and that the wait dialog of a push intent is not shown again once cancelled.
 */
package com.view.ppcs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.QrText;
import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.UiWait;
import com.view.ppcs.activity.LuMultiVideoActivity;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.activity.VideoActivity;
import com.view.ppcs.activity.Cloud.LuCloudMainActivity;
import com.view.ppcs.activity.add.ManualActivity;
import com.view.ppcs.activity.settings.SettingsActivity;
import com.view.ppcs.util.LuDefaultSetting;
import com.view.ppcs.util.UiUtil;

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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * The device list (DeviceFragment in MainActivity) against the stand-in camera: states at start,
 * reconnecting, pull to refresh, what a row opens, and the list's password and edit/delete jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentTest {

    /** Not hosted by the stand-in at first, so it is offline. */
    private static final String LATE_ID = "9111111AAAAA";
    /**
     * P2P ID that StandIns.camera.addDevice adds later, which brings LATE_ID online.
     */
    private static final String LATE_P2P = "AHCC-111111-AAAAA";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with a fresh StandIns in its own temporary folder.
        standIns = StandIns.start(tmp.newFolder());
    }

    @After
    public void tearDown() {
        // deletingAllCameras changes this static OEM setting, so it is restored to lookcam for the
        // tests that follow.
        UiUtil.g_current_oem = UiUtil.g_oem_lookcam;
        standIns.stop();
    }

    private MainActivity openList() {
        // setup runs create, start and resume, so the list fragment is live and its cameras begin
        // connecting.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The row the list's adapter makes for the camera named alias (the screen may show only some). */
    private static View row(MainActivity main, String alias) {
        ListView list = main.findViewById(R.id.device_lv);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row, so cameras outside the visible
            // part of the list can be checked too.
            View row = list.getAdapter().getView(i, null, list);
            if (alias.equals(((TextView) row.findViewById(R.id.name_tv)).getText().toString())) {
                return row;
            }
        }
        // null when no camera has that alias, which is how deletingOneCamera checks a removed row.
        return null;
    }

    private static int position(MainActivity main, String alias) {
        ListView list = main.findViewById(R.id.device_lv);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches on the model's alias rather than on the drawn text.
            if (alias.equals(((LuCameraModel) list.getAdapter().getItem(i)).camAlias)) {
                return i;
            }
        }
        return -1;
    }

    private static String status(MainActivity main, String alias) {
        View row = row(main, alias);
        // null when there is no row, so a status wait simply keeps polling.
        return row == null ? null : ((TextView) row.findViewById(R.id.status_tv)).getText().toString();
    }

    private boolean waitStatus(MainActivity main, String alias, int textId) {
        String text = app.getString(textId);
        // States change as connection results arrive, so this polls for up to 10 s.
        return UiWait.until(() -> text.equals(status(main, alias)), 10000);
    }

    private static void tapRow(MainActivity main, String alias) {
        ListView list = main.findViewById(R.id.device_lv);
        int position = position(main, alias);
        // Passes the built row as the clicked view, with the position doubling as the id.
        list.performItemClick(row(main, alias), position, position);
        UiWait.pass(100);
    }

    private static void longPressRow(MainActivity main, String alias) {
        ListView list = main.findViewById(R.id.device_lv);
        int position = position(main, alias);
        // Calls the list's long-click listener directly with the row and position, the same
        // arguments a long press would deliver.
        list.getOnItemLongClickListener().onItemLongClick(list, row(main, alias), position, position);
        UiWait.pass(100);
    }

    private static void clickInLatestDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        // The 100 ms pause lets whatever the click starts run before the next step.
        UiWait.pass(100);
    }

    private static void clickButtonOfLatestDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        UiWait.pass(100);
    }

    @Test
    public void savedCamerasConnectAtStartAndShowTheirState() throws Exception {
        StandIns.saveCamera(app, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
        StandIns.saveCamera(app, LATE_ID, StandIns.PASSWORD, "Garage");
        // Saved with a password the camera does not accept, so Yard shows the password error tip.
        StandIns.saveCamera(app, StandIns.OTHER_ID, "000000", "Yard");
        // A hosted camera that takes no connections, so Shed stays on the connecting tip.
        standIns.camera.addDevice("AHCC-333333-CCCCC", StandIns.PASSWORD).maxConnections = 0;
        StandIns.saveCamera(app, "9333333CCCCC", StandIns.PASSWORD, "Shed");
        StandIns.saveCamera(app, "XABCDEF12345", StandIns.PASSWORD, "Attic"); // no P2P prefix for X

        MainActivity main = openList();

        assertTrue(waitStatus(main, "Door", R.string.global_online));
        assertTrue(waitStatus(main, "Yard", R.string.device_password_error_tip));
        // LATE_ID is not hosted at this point, so Garage is offline.
        assertTrue(waitStatus(main, "Garage", R.string.global_offline));
        assertTrue(waitStatus(main, "Shed", R.string.device_connect_tip));
        assertTrue(waitStatus(main, "Attic", R.string.global_invalid_id));
    }

    @Test
    public void tappingAnOfflineCameraReconnectsIt() throws Exception {
        StandIns.saveCamera(app, LATE_ID, StandIns.PASSWORD, "Garage");
        MainActivity main = openList();
        assertTrue(waitStatus(main, "Garage", R.string.global_offline));

        // Now hosted, so the tap can reach it: the tap first toasts offline, then the reconnect
        // brings Garage online.
        standIns.camera.addDevice(LATE_P2P, StandIns.PASSWORD);
        tapRow(main, "Garage");

        assertEquals(app.getString(R.string.global_offline), ShadowToast.getTextOfLatestToast());
        assertTrue(waitStatus(main, "Garage", R.string.global_online));
    }

    @Test
    public void pullToRefreshReconnectsAllAndAddsCamerasFoundOnTheLan() throws Exception {
        StandIns.saveCamera(app, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
        StandIns.saveCamera(app, LATE_ID, StandIns.PASSWORD, "Garage");
        MainActivity main = openList();
        assertTrue(waitStatus(main, "Door", R.string.global_online));
        assertTrue(waitStatus(main, "Garage", R.string.global_offline));
        // The search at start adds the camera it finds that is not in the list yet.
        assertTrue(waitStatus(main, StandIns.OTHER_ID, R.string.global_online));

        // The first call hosts Garage's camera. The second hosts a camera the refresh must find
        // and add under its device ID, as it has no alias.
        standIns.camera.addDevice(LATE_P2P, StandIns.PASSWORD);
        standIns.camera.addDevice("AHCC-222222-BBBBB", StandIns.PASSWORD);
        pullToRefresh(main);

        assertTrue(waitStatus(main, "Garage", R.string.global_online));
        assertTrue(waitStatus(main, "9222222BBBBB", R.string.global_online));
        // The saved list now has Door, Garage, the camera found at start and the one found on
        // refresh: 4 in all.
        assertEquals(4, LuDefaultSetting.getDeviceInfo(app).size());
    }

    /** What the pull gesture ends in: the listener the fragment gave the SwipeRefreshLayout. */
    private static void pullToRefresh(MainActivity main) throws Exception {
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_layout);
        // The fragment's refresh listener is private inside SwipeRefreshLayout, so it is read from
        // mListener by reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set first, as the end of a pull gesture leaves it, before the listener
        // runs.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void aRowOpensLiveViewFourPaneViewSettingsAndCloud() throws Exception {
        StandIns.saveCamera(app, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
        MainActivity main = openList();
        assertTrue(waitStatus(main, "Door", R.string.global_online));

        // The camera still has its first password: the app asks to change it, skipping opens video.
        tapRow(main, "Door");
        // The negative button skips the password change, and live video opens instead.
        clickButtonOfLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // Live video is given the P2P ID, while settings and cloud below are given the device ID.
        assertEquals(StandIns.SAVED_P2P, video.getStringExtra("devid"));

        // The back view on the list screen opens the four-pane view.
        main.findViewById(R.id.back).performClick();
        assertEquals(LuMultiVideoActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        row(main, "Door").findViewById(R.id.setting_iv).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(StandIns.SAVED_ID, settings.getStringExtra("devid"));

        row(main, "Door").findViewById(R.id.cloud_layout).performClick();
        Intent cloud = shadowOf(main).getNextStartedActivity();
        assertEquals(LuCloudMainActivity.class.getName(), cloud.getComponent().getClassName());
        assertEquals(StandIns.SAVED_ID, cloud.getStringExtra("devid"));
    }

    /**
     * Native graphics gives the QR bitmap real pixels, which QrText.of needs to read the code
     * back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMenuShowsTheNameAndTheQrCodeAndOpensSettings() throws Exception {
        StandIns.saveCamera(app, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
        MainActivity main = openList();
        assertTrue(waitStatus(main, "Door", R.string.global_online));

        longPressRow(main, "Door");
        assertEquals("Door", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.name_tv)).getText().toString());
        clickInLatestDialog(R.id.qr_btn);
        assertEquals(StandIns.SAVED_ID, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.id_tv)).getText().toString());
        // The QR image must encode the device ID shown above it.
        assertEquals(StandIns.SAVED_ID, QrText.of((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.qr_iv)));

        longPressRow(main, "Door");
        clickInLatestDialog(R.id.settings_btn);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(StandIns.SAVED_ID, settings.getStringExtra("devid"));
    }

    @Test
    public void theTimeButtonClearsTheCameraTimeFlag() throws Exception {
        StandIns.saveCamera(app, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
        MainActivity main = openList();
        assertTrue(waitStatus(main, "Door", R.string.global_online));
        // Before the click, the row shows the _s variant of the time icon.
        assertEquals(R.mipmap.devlist_setting_time_s, timeIcon(main, "Door"));

        row(main, "Door").findViewById(R.id.setting_time_rl).performClick();
        assertEquals(app.getString(R.string.global_operation_succeed), ShadowToast.getTextOfLatestToast());

        // The icon follows the flag the camera reports at the next login.
        pullToRefresh(main);
        // The new icon appears only after a fresh login reads the cleared flag, which the refresh
        // starts.
        assertTrue(UiWait.until(() -> timeIcon(main, "Door") == R.mipmap.devlist_setting_time, 10000));
    }

    private static int timeIcon(MainActivity main, String alias) {
        View row = row(main, alias);
        // Returns 0 when the time button is hidden, otherwise the resource ID the icon's drawable
        // was created from.
        if (row.findViewById(R.id.setting_time_rl).getVisibility() != View.VISIBLE) {
            return 0;
        }
        ImageView icon = row.findViewById(R.id.setting_time_image);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aWrongPasswordIsFixedFromTheList() throws Exception {
        StandIns.saveCamera(app, StandIns.SAVED_ID, "000000", "Door");
        MainActivity main = openList();
        assertTrue(waitStatus(main, "Door", R.string.device_password_error_tip));

        tapRow(main, "Door");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.password_et)).setText(StandIns.PASSWORD);
        // The tap opened the password dialog because the row is in the password error state.
        clickInLatestDialog(R.id.ok_btn);

        assertTrue(waitStatus(main, "Door", R.string.global_online));
        // The corrected password is kept in the saved list, not just used for this login.
        assertEquals(StandIns.PASSWORD, LuDefaultSetting.getDeviceInfo(app).get(0).camPwd);
    }

    @Test
    public void editingNameAndPasswordFromTheMenu() throws Exception {
        StandIns.saveCamera(app, StandIns.SAVED_ID, "000000", "Door");
        MainActivity main = openList();
        assertTrue(waitStatus(main, "Door", R.string.device_password_error_tip));

        longPressRow(main, "Door");
        // Robolectric records started activities without launching them, so ManualActivity is
        // built here from the captured intent.
        clickInLatestDialog(R.id.modify_btn);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(ManualActivity.class.getName(), edit.getComponent().getClassName());
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, edit).setup().get();
        assertEquals(StandIns.SAVED_ID, manual.idEt.getText().toString());
        // The form comes filled with the stored password, still the wrong one.
        assertEquals("000000", manual.passwordEt.getText().toString());
        manual.nameEt.setText("Porch");
        manual.passwordEt.setText(StandIns.PASSWORD);
        manual.okBtn.performClick();
        // OK closes the form, and its changes reach the list on the main screen.
        assertTrue(manual.isFinishing());

        // Renamed, and now online, which shows the new password reached the camera.
        assertTrue(waitStatus(main, "Porch", R.string.global_online));
        LuCameraModel saved = LuDefaultSetting.getDeviceInfo(app).get(0);
        assertEquals("Porch", saved.camAlias);
        assertEquals(StandIns.PASSWORD, saved.camPwd);
    }

    @Test
    public void deletingOneCamera() throws Exception {
        StandIns.saveCamera(app, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
        StandIns.saveCamera(app, LATE_ID, StandIns.PASSWORD, "Garage");
        MainActivity main = openList();
        assertTrue(waitStatus(main, "Door", R.string.global_online));

        // Kept from before the delete, so the test can tap a row that is no longer in the list.
        View doorRow = row(main, "Door");
        longPressRow(main, "Door");
        clickInLatestDialog(R.id.delete_btn);
        UiWait.pass(200);

        // A tap on the settings of the row as it was drawn before: the camera is gone.
        doorRow.findViewById(R.id.setting_iv).performClick();
        // The stale row's handler finds no camera and toasts the offline tip instead of opening
        // settings.
        assertEquals(app.getString(R.string.device_offline_tip), ShadowToast.getTextOfLatestToast());
        assertNull(row(main, "Door"));
        assertTrue(row(main, "Garage") != null);
        for (LuCameraModel saved : LuDefaultSetting.getDeviceInfo(app)) {
            assertTrue(!saved.devId.equals(StandIns.SAVED_ID));
        }
        // The app also logs out of the camera, so its login count falls to 0.
        assertTrue(UiWait.until(() -> standIns.camera.device(StandIns.SAVED_P2P).getLoggedInCount() == 0, 5000));
    }

    @Test
    public void deletingAllCameras() throws Exception {
        UiUtil.g_current_oem = UiUtil.g_oem_look; // the build that offers "delete all"
        StandIns.saveCamera(app, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
        StandIns.saveCamera(app, LATE_ID, StandIns.PASSWORD, "Garage");
        MainActivity main = openList();
        assertTrue(waitStatus(main, "Door", R.string.global_online));

        longPressRow(main, "Door");
        clickInLatestDialog(R.id.delete_all_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete itself empties the list, before the cameras' state broadcasts arrive.
        for (int i = 0; i < 100 && !LuPPCSDataCenter.getInstance().getDevlist().isEmpty(); i++) {
            // Runs one main-looper task at a time, at most 100, and stops as soon as the data
            // center's list is empty, so the adapter is checked before any later broadcast can
            // run.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(0, ((ListView) main.findViewById(R.id.device_lv)).getAdapter().getCount());

        // The list must stay empty after those broadcasts have been handled too.
        assertTrue(UiWait.until(() -> ((ListView) main.findViewById(R.id.device_lv)).getAdapter().getCount() == 0, 5000));
        assertEquals(0, LuDefaultSetting.getDeviceInfo(app).size());
    }

    /** The receivers of this type that are registered now. */
    static int registeredReceivers(Class<? extends BroadcastReceiver> type) {
        int n = 0;
        // Counts over the application's registered receivers with isInstance, so subclasses of the
        // type count as well.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (type.isInstance(wrapper.broadcastReceiver)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void theListListensWhileItsTabShowsAndNotAfterTheScreenCloses() throws Exception {
        StandIns.saveCamera(app, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
        // The controller is kept so the screen can later be paused, stopped and destroyed.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        assertTrue(waitStatus(main, "Door", R.string.global_online));
        assertEquals(1, registeredReceivers(DeviceFragment.LuGeneralReceiver.class));

        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        // Another tab unregisters the list's receiver, and home registers it again.
        navigation.setSelectedItemId(R.id.navigation_more);
        UiWait.pass(100);
        assertEquals(0, registeredReceivers(DeviceFragment.LuGeneralReceiver.class));
        navigation.setSelectedItemId(R.id.navigation_home);
        UiWait.pass(100);
        assertEquals(1, registeredReceivers(DeviceFragment.LuGeneralReceiver.class));

        screen.pause().stop().destroy();
        // Destroying the screen leaves no receiver of this type behind.
        assertEquals(0, registeredReceivers(DeviceFragment.LuGeneralReceiver.class));
    }

    @Test
    public void aRowShowsTheLastSnapshotAndLeavesItsFileClosed() throws Exception {
        StandIns.saveCamera(app, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
        // A fresh LuCameraModel for the ID gives the path where the list looks for the snapshot.
        File snapshot = new File(new LuCameraModel(app, StandIns.SAVED_ID).previewPath);
        snapshot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(snapshot)) {
            // A 64 by 36 JPEG is enough for the row to load and draw.
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MainActivity main = openList();
        assertTrue(waitStatus(main, "Door", R.string.global_online));

        // Each drawing of the row read the snapshot; none keeps it open (Linux lists open files
        // under /proc/self/fd).
        int open = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // Each entry is a link to an open file. It counts only if it resolves to the
                // snapshot's canonical path.
                open += Files.readSymbolicLink(fd.toPath()).equals(snapshot.getCanonicalFile().toPath()) ? 1 : 0;
            } catch (IOException closedMeanwhile) {
                // a descriptor closed while the folder was read
            }
        }
        assertEquals(0, open);
    }

    @Test
    public void theWaitOfAPushCancelledWithBackIsNotShownAgainByTheNextScreen() throws Exception {
        StandIns.saveCamera(app, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
        // The did extra makes MainActivity show a wait dialog at start, as when opened from a
        // push.
        Intent fromPush = new Intent(app, MainActivity.class).putExtra("did", StandIns.SAVED_ID);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, fromPush).setup();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // Back cancels the wait, and the first screen is then fully closed.
        wait.onBackPressed();
        first.pause().stop().destroy();

        Robolectric.buildActivity(MainActivity.class, fromPush).setup();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        // The next screen shows its own new dialog, not the cancelled one.
        assertNotSame(wait, again);
    }
}
