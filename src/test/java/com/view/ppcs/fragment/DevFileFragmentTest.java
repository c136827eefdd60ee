/*
 * Tests the files tab of MainActivity against two saved cameras, Door and Yard, whose cards hold
 * 32 and 3 recordings. It checks the cloud and SD-card modes, paging in steps of 30, deletes from
 * the file menu and in edit mode, and a delete confirmed off the UI thread. It also covers
 * throttled downloads with progress, cancel and a second run, a download whose writes fail, and
 * switching camera. Helpers idle the main looper after each click so dialogs and adapter updates
 * are in place before they are read. The second test counts the tab's parameter receiver as the
 * tab is left and shown again.
 */
package com.view.ppcs.fragment;

import static com.view.ppcs.UiWait.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.view.ppcs.DataCenter.LuDevFileManager;
import com.view.ppcs.DataCenter.LuLocalFileSQLiteOpenHelper;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.standin.LuStandinCamera;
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

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The files tab: cloud and SD-card modes, the camera's recordings page by page, choosing the
 * camera, deleting and downloading them.
 */
@RunWith(RobolectricTestRunner.class)
public class DevFileFragmentTest {

    /**
     * Upper bound in ms for every wait here, because downloads are throttled and steps can take
     * seconds.
     */
    private static final long WAIT = 20000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private StandIns standIns;
    private LuStandinDevice door;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Zero while start creates its cameras, so their cards begin empty and the row counts
        // below match exactly the clips recorded in this method.
        LuStandinCamera.initialClips = 0;
        standIns = StandIns.start(tmp.newFolder());
        LuStandinCamera.initialClips = 3;
        door = standIns.camera.device(StandIns.SAVED_P2P);
        door.recordClips(32, 1);        // more than one page of 30
        // Three on the second camera, checked once the test switches to it.
        standIns.camera.device(StandIns.OTHER_P2P).recordClips(3, 1);
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    private int files(LuStandinDevice camera) {
        // Counts the files in the camera's card folder, which is how a delete is checked on the
        // camera side.
        return camera.getSdDir().list().length;
    }

    private int rows() {
        // Rows the adapter holds, which can be more than the ListView has laid out.
        return list.getAdapter().getCount();
    }

    private static Dialog dialog() {
        // Runs queued main-thread work first, so a dialog shown by the last click is already the
        // latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void ok() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work the confirmation started run on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row: in edit mode it toggles the row, otherwise it opens the file's menu. */
    private void tapRow(int position) {
        // The position is passed as both position and id.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int position, int button) {
        tapRow(position);
        // Clicks one button of the file menu the row tap opened, chosen by view ID.
        dialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String rowSize(int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Reads the size text of a freshly built row; the download state is appended to its end.
        return ((TextView) row.findViewById(R.id.filesize_textview)).getText().toString();
    }

    @Test
    public void sdCardFilesArePagedChosenDeletedAndDownloaded() throws Exception {
        StandIns.saveCamera(app, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
        StandIns.saveCamera(app, StandIns.OTHER_ID, StandIns.PASSWORD, "Yard");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both cameras must be online and in the device list before the files tab can offer them.
        assertTrue(until(() -> LuPPCSDataCenter.getInstance().camModelForDevID(StandIns.SAVED_ID).isOnline()
                && LuPPCSDataCenter.getInstance().camModelForDevID(StandIns.OTHER_ID).isOnline()
                && DeviceFragment.mDevList.size() == 2, WAIT));

        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.navigation_dashboard);
        shadowOf(Looper.getMainLooper()).idle();
        // The tab lives in the platform fragment manager (getFragmentManager), so it is looked up
        // there.
        DevFileFragment tab = (DevFileFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
        View root = tab.getView();
        list = root.findViewById(R.id.listview);
        TextView left = root.findViewById(R.id.left_tv);
        assertEquals(View.VISIBLE, root.findViewById(R.id.cloudview).getVisibility());   // cloud mode first
        // In cloud mode the left button carries the buy-history text; in SD mode it becomes Edit.
        assertEquals(app.getString(R.string.cloud_buy_history_simple), left.getText().toString());
        // The header names the first saved camera as alias(ID).
        assertEquals("Door(" + StandIns.SAVED_ID + ")", ((TextView) root.findViewById(R.id.filename_tv)).getText().toString());

        // SD-card mode: the first page, newest first, then the next one
        root.findViewById(R.id.sdfile_segment_btn).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.cloudview).getVisibility());
        assertEquals(app.getString(R.string.global_edit), left.getText().toString());
        assertTrue(until(() -> rows() == 30, WAIT));
        // Reads the colour behind the first row's preview image before any thumbnail has loaded.
        int shade = ((ColorDrawable) list.getAdapter().getView(0, null, list).findViewById(R.id.preview_imageview).getBackground()).getColor();
        assertTrue("the preview placeholder shows", Color.alpha(shade) == 0xff && shade != Color.WHITE);
        String[] names = door.getSdDir().list();
        // Sorted, the names run oldest to newest, so the newest, names[31], must head the list and
        // names[0] must close it once the second page is in.
        Arrays.sort(names);
        assertEquals(names[31], tab.fileManager.videoFileList.get(0).name);
        ((SmartRefreshLayout) root.findViewById(R.id.refreshLayout)).autoLoadMore();
        // autoLoadMore fetches the second page: 30 + 2 = 32 rows.
        assertTrue(until(() -> rows() == 32, WAIT));
        assertEquals(names[0], tab.fileManager.videoFileList.get(31).name);

        // delete one from its menu, then three in edit mode
        menu(0, R.id.delete_btn);
        // Confirms the delete, after which the row and the card file both go: 32 to 31.
        ok();
        assertTrue(until(() -> rows() == 31, WAIT));
        assertEquals(app.getString(R.string.lu_album_delete_file_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals(31, files(door));
        // The left button now switches edit mode on.
        left.performClick();
        assertTrue(tab.mIsEdit);
        tapRow(0);
        tapRow(1);
        tapRow(2);
        // The right button deletes the three marked rows after confirmation: 31 - 3 = 28, and edit
        // mode ends.
        root.findViewById(R.id.right_tv).performClick();
        ok();
        assertTrue(until(() -> rows() == 28 && !tab.mIsEdit, WAIT));
        assertEquals(28, files(door));

        // The camera confirms a delete on the worker thread; the rows drawn until the UI thread
        // takes the shorter list still have their files.
        Thread delete = new Thread(() -> tab.doDeleteFiles(Arrays.asList(tab.fileManager.videoFileList.get(27))));
        delete.start();
        // join returns once the worker has finished its part. Row 27 is then drawn from an adapter
        // that still counts 28, and drawing it must not fail before the UI thread takes the
        // 27-item list.
        delete.join();
        list.getAdapter().getView(27, null, list);
        assertTrue(until(() -> rows() == 27, WAIT));

        // download: progress, then the recording on the phone
        door.downloadBytesPerSecond = 8 * 1024;
        LuDevFileManager.LuDevFileModel first = tab.fileManager.videoFileList.get(0);
        File onCard = new File(door.getSdDir(), first.name);
        menu(0, R.id.download_btn);
        // Child 0 is the first row on screen, the one being downloaded.
        ProgressBar bar = list.getChildAt(0).findViewById(R.id.progressbar);
        assertTrue(until(() -> bar.getVisibility() == View.VISIBLE && bar.getProgress() > 0 && bar.getProgress() < 100, WAIT));
        assertTrue(until(() -> !tab.fileManager.isDownloading(), WAIT));
        assertEquals(LuDevFileManager.LuDownloadState_succeed, first.downloadState);
        assertTrue(rowSize(0).endsWith(app.getString(R.string.lu_download_state_downloaded)));
        // The copy at targetPath must match the card file byte for byte.
        assertArrayEquals(Files.readAllBytes(onCard.toPath()), Files.readAllBytes(new File(first.targetPath).toPath()));

        // cancel half way, then resume from there
        LuDevFileManager.LuDevFileModel second = tab.fileManager.videoFileList.get(1);
        menu(1, R.id.download_btn);
        // At least 4096 bytes must be in, about half a second at 8 KiB/s, before the cancel.
        assertTrue(until(() -> second.downloadedSize >= 4096, WAIT));
        tapRow(1);
        // While a download runs, the menu's download button reads as a cancel button.
        TextView cancel = dialog().findViewById(R.id.download_btn);
        assertEquals(app.getString(R.string.liveview_cancel_download), cancel.getText().toString());
        cancel.performClick();
        long kept = second.downloadedSize;
        assertEquals(LuDevFileManager.LuDownloadState_none, second.downloadState);
        assertTrue(kept < second.filesize);
        // The partial data is kept: the temp file holds exactly downloadedSize bytes, less than
        // the whole file, while the state is back to none.
        assertEquals(kept, new File(second.tempPath).length());
        // A second download request on the same row must finish and still give an exact copy of
        // the card file.
        menu(1, R.id.download_btn);
        assertTrue(until(() -> !tab.fileManager.isDownloading(), WAIT));
        assertEquals(LuDevFileManager.LuDownloadState_succeed, second.downloadState);
        assertArrayEquals(Files.readAllBytes(new File(door.getSdDir(), second.name).toPath()),
                Files.readAllBytes(new File(second.targetPath).toPath()));

        // a full disk: the write fails, so the download fails and is not kept
        LuDevFileManager.LuDevFileModel third = tab.fileManager.videoFileList.get(2);
        // On Linux every write to /dev/full fails with no space left, and the download writes its
        // temp file through this link.
        Files.createSymbolicLink(new File(third.tempPath).toPath(), new File("/dev/full").toPath());
        menu(2, R.id.download_btn);
        assertTrue(until(() -> third.downloadState == LuDevFileManager.LuDownloadState_failed, WAIT));
        assertNull(LuLocalFileSQLiteOpenHelper.getInstance(app).queryFileByFileID(third.fileID));
        assertFalse(new File(third.targetPath).exists());
        // A failed download leaves no database record and no file at targetPath, and its row reads
        // not downloaded.
        assertTrue(rowSize(2).endsWith(app.getString(R.string.lu_download_state_not_download)));

        // the other camera
        root.findViewById(R.id.right_image).performClick();
        ListView cameras = dialog().findViewById(R.id.device_sel_lv);
        // Position 1 of the camera picker is Yard, the camera saved second.
        cameras.performItemClick(null, 1, 1);
        assertEquals("Yard(" + StandIns.OTHER_ID + ")", ((TextView) root.findViewById(R.id.filename_tv)).getText().toString());
        // Yard's card holds three recordings, all on one page.
        assertTrue(until(() -> rows() == 3, WAIT));

        // Back in cloud mode, the cloud view and the buy-history text return.
        root.findViewById(R.id.cloud_segment_btn).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.cloudview).getVisibility());
        assertEquals(app.getString(R.string.cloud_buy_history_simple), left.getText().toString());
    }

    @Test
    public void theTabListensForTheCameraWhileItShows() throws Exception {
        StandIns.saveCamera(app, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(until(() -> LuPPCSDataCenter.getInstance().camModelForDevID(StandIns.SAVED_ID).isOnline(), WAIT));
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.navigation_dashboard);
        shadowOf(Looper.getMainLooper()).idle();
        // One parameter receiver is registered while the files tab shows, counted with
        // DeviceFragmentTest.registeredReceivers.
        assertEquals(1, DeviceFragmentTest.registeredReceivers(DevFileFragment.LuDeviceParamReceiver.class));
        navigation.setSelectedItemId(R.id.navigation_home);
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving the tab for home unregisters it.
        assertEquals(0, DeviceFragmentTest.registeredReceivers(DevFileFragment.LuDeviceParamReceiver.class));

        // Back on the tab, the card's recordings arrive.
        navigation.setSelectedItemId(R.id.navigation_dashboard);
        shadowOf(Looper.getMainLooper()).idle();
        View root = main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
        list = root.findViewById(R.id.listview);
        root.findViewById(R.id.sdfile_segment_btn).performClick();
        assertTrue(until(() -> rows() == 30, WAIT));
        // Returning registers exactly one again, not a second copy alongside an old one.
        assertEquals(1, DeviceFragmentTest.registeredReceivers(DevFileFragment.LuDeviceParamReceiver.class));
    }
}
