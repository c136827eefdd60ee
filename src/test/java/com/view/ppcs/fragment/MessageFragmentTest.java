/*
 * Drives the messages tab of MainActivity under Robolectric against the message server that
 * StandIns starts, with setUp filling it for two saved cameras before each test. setUp empties the
 * message table, starts standIns in a temporary folder, saves both cameras and queues their
 * messages, and tearDown stops standIns again. Each test builds MainActivity and switches to the
 * tab through the bottom navigation. It then acts as the user through chooseCamera and deleteRows,
 * polling with UiWait because loads finish on other threads. row and typeOf inflate a fresh row
 * from the adapter on each call, so the assertions read the adapter's data rather than views
 * already on screen.
 */
package com.view.ppcs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.view.ppcs.Adapter.LuMessageSQLiteOpenHelper;
import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.UiWait;
import com.view.ppcs.activity.LuLocalImagePreviewActivity;
import com.view.ppcs.activity.MainActivity;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The messages tab of MainActivity against the message stand-in: choosing a camera, its newest
 * messages, the older page, selecting and deleting (gone for good), and a message's picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageFragmentTest {

    /**
     * Gives each test a fresh root directory for standIns, deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandIns standIns;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The message database is one for the whole run: each test starts with it empty.
        LuMessageSQLiteOpenHelper.getInstance(app).getWritableDatabase().delete("MessageModel", null, null);
        // Started after the table is emptied; the returned handle's messages field is filled below
        // and stopped in tearDown.
        standIns = StandIns.start(tmp.getRoot());
        StandIns.saveCamera(app, StandIns.OTHER_ID, StandIns.PASSWORD, "Yard");
        StandIns.saveCamera(app, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
        // Yard: three motion alarms without pictures. Door: 150 alarms with a picture each, the
        // oldest and the two newest heard (type 15), the others seen (type 3).
        for (int i = 0; i < 3; i++) {
            standIns.messages.addMessage(StandIns.OTHER_P2P, 3, 0);
        }
        for (int i = 0; i < 150; i++) {
            // Messages are added oldest first, so indexes 148 and 149 are the newest: the test
            // expects them at rows 0 and 1, and index 0 at row 149 once both pages are loaded.
            standIns.messages.addMessage(StandIns.SAVED_P2P, i == 0 || i >= 148 ? 15 : 3, 1);
        }
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the next test's start does not find the previous one
        // still running.
        standIns.stop();
    }

    @Test
    public void messagesTab() throws Exception {
        // setup() drives create, start and resume, so the camera list is already loaded when the
        // next line checks it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // mDevList is static on DeviceFragment; two entries mean both cameras saved in setUp were
        // loaded.
        assertEquals(2, DeviceFragment.mDevList.size());
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_message);
        // The fragment switch may land later, so the test polls for up to 5 s instead of reading
        // it at once.
        assertTrue(UiWait.until(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof MessageFragment, 5000));
        View tab = main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
        ListView list = tab.findViewById(R.id.listview);
        TextView device = tab.findViewById(R.id.filename_tv);
        String motion = app.getString(R.string.lu_message_type_motion);
        String sound = app.getString(R.string.lu_message_type_audio_motion);

        // Yard's messages have no picture.
        chooseCamera(tab, "Yard(" + StandIns.OTHER_ID + ")");
        assertTrue(UiWait.until(() -> list.getAdapter().getCount() == 3, 10000));
        // Yard is also the tab's first camera: its own load and the choice's run together, and
        // the later one replaces the rows (and any ticks) when it lands.
        UiWait.pass(500);
        assertEquals("Yard(" + StandIns.OTHER_ID + ")", device.getText().toString());
        // Yard's messages carry no picture, so the preview view keeps a ColorDrawable background
        // as its placeholder.
        int shade = ((ColorDrawable) row(list, 0).findViewById(R.id.preview_imageview).getBackground()).getColor();
        // Opaque and not white separates the placeholder from an empty or plain white background.
        assertTrue("the preview placeholder shows", Color.alpha(shade) == 0xff && shade != Color.WHITE);
        list.performItemClick(row(list, 0), 0, 0);
        // A message without a picture answers a tap with this toast instead of opening a preview.
        assertEquals(app.getString(R.string.lu_message_no_files), ShadowToast.getTextOfLatestToast());
        // Deleting one of few reloads the list from the database and the server.
        deleteRows(tab, 0);
        // The tool bar going back to GONE shows that edit mode ended with the delete.
        assertTrue(UiWait.until(() -> list.getAdapter().getCount() == 2 && tab.findViewById(R.id.toolview).getVisibility() == View.GONE, 10000));

        // Door: the newest page, then the older one by pulling up.
        chooseCamera(tab, "Door(" + StandIns.SAVED_ID + ")");
        // The first page holds 100 of Door's 150 messages; row 0 is index 149, a heard alarm, and
        // waiting for that text also waits out the Yard rows still being replaced.
        assertTrue(UiWait.until(() -> list.getAdapter().getCount() == 100 && typeOf(list, 0).endsWith(sound), 10000));
        // The type column reads the camera's name, a space, then the type label.
        assertEquals("Door " + sound, typeOf(list, 0));
        // Row 2 is index 147, a seen alarm.
        assertEquals("Door " + motion, typeOf(list, 2));
        RefreshLayout refresh = tab.findViewById(R.id.refreshLayout);
        // Fires the load-more callback as a pull up would, fetching the 50 older messages.
        refresh.autoLoadMore();
        assertTrue(UiWait.until(() -> list.getAdapter().getCount() == 150, 10000));
        // Row 149 is index 0, the oldest message, which was added as a heard alarm.
        assertEquals("Door " + sound, typeOf(list, 149));

        // Select the two newest and delete them.
        deleteRows(tab, 0, 1);
        // 150 rows minus the 2 ticked ones leaves 148.
        assertTrue(UiWait.until(() -> list.getAdapter().getCount() == 148 && tab.findViewById(R.id.toolview).getVisibility() == View.GONE, 10000));
        // With indexes 149 and 148 gone, the newest left is index 147, a seen alarm.
        assertEquals("Door " + motion, typeOf(list, 0));

        // Pulling down reloads from the server; the deleted ones stay away.
        refresh.autoRefresh();
        // A refresh goes back to one page of 100; had the deleted pair come back, row 0 would read
        // as a heard alarm.
        assertTrue(UiWait.until(() -> list.getAdapter().getCount() == 100, 10000));
        assertEquals("Door " + motion, typeOf(list, 0));

        // A message opens its picture, served by the message stand-in.
        list.performItemClick(row(list, 0), 0, 0);
        // Robolectric records the started intent instead of launching the screen, so it is read
        // back here.
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(LuLocalImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // Builds the preview screen from the recorded intent to see what it loads.
        LuLocalImagePreviewActivity pictures = Robolectric.buildActivity(LuLocalImagePreviewActivity.class, preview).setup().get();
        ImageView picture = pictures.findViewById(R.id.img_iv);
        assertTrue(UiWait.until(() -> picture.getDrawable() instanceof BitmapDrawable, 10000));
        Bitmap bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // The picture's white block (MessageServer draws it at 40..100 x 60..120 for the first picture).
        int x = bitmap.getWidth() * 70 / 320, y = bitmap.getHeight() * 90 / 180;
        assertEquals(0xffffffff, bitmap.getPixel(x, y));
    }

    /**
     * Opens the messages tab and returns its root view, as the first test does inline.
     */
    private View messagesTab(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_message);
        assertTrue(UiWait.until(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof MessageFragment, 5000));
        return main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /**
     * Runs loadLatestMessage on a worker thread while the 150 rows are shown and checks that the
     * rows change only once the main thread applies the result.
     */
    @Test
    public void aLoadOnItsThreadLeavesTheDrawnRowsAloneUntilTheListIsRebuilt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        View tab = messagesTab(main);
        ListView list = tab.findViewById(R.id.listview);
        String sound = app.getString(R.string.lu_message_type_audio_motion);
        chooseCamera(tab, "Door(" + StandIns.SAVED_ID + ")");
        assertTrue(UiWait.until(() -> list.getAdapter().getCount() == 100, 10000));
        ((RefreshLayout) tab.findViewById(R.id.refreshLayout)).autoLoadMore();
        assertTrue(UiWait.until(() -> list.getAdapter().getCount() == 150, 10000));

        // The newest page loads again on a worker thread while the 150 rows are on screen.
        MessageFragment fragment = (MessageFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
        // Calling loadLatestMessage through a Thread keeps the load off the main looper.
        Thread load = new Thread(fragment::loadLatestMessage);
        load.start();
        load.join();
        // Checked right after join, before the main looper has run, so the adapter must still hold
        // all 150 rows with the oldest last.
        assertEquals("Door " + sound, typeOf(list, 149));
        assertTrue(UiWait.until(() -> list.getAdapter().getCount() == 100, 10000));
    }

    /**
     * Holds the message server's monitor while a delete is confirmed and the tab is left, then
     * checks that the delete's background thread ends without an uncaught exception.
     */
    @Test
    public void leavingTheTabWhileADeleteRunsEndsItQuietly() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        View tab = messagesTab(main);
        ListView list = tab.findViewById(R.id.listview);
        chooseCamera(tab, "Yard(" + StandIns.OTHER_ID + ")");
        assertTrue(UiWait.until(() -> list.getAdapter().getCount() == 3, 10000));
        UiWait.pass(500); // the tab's own load of Yard lands too

        // The handler may add from a worker thread while the test thread reads, so a copy-on-write
        // list is used.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler catches exceptions from any thread that has none of its own.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The message server answers the delete's reload only once the user is on another tab.
            synchronized (standIns.messages) {
                // The delete is confirmed inside the block, so its reload waits on the held
                // monitor.
                deleteRows(tab, 0);
                // Runs the posted UI work so the tab switch completes before the monitor is
                // released.
                ShadowLooper.idleMainLooper();
                ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_more);
                ShadowLooper.idleMainLooper();
            }
            // Returns early once a crash is recorded, otherwise after 2 s; its result is ignored
            // because the assertion below reads the list itself.
            UiWait.until(() -> !crashes.isEmpty(), 2000);
        } finally {
            // Restored in finally so later tests keep the previous handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing against "[]" puts any recorded crash into the failure message.
        assertEquals("the delete's thread ends without a crash", "[]", crashes.toString());
    }

    /**
     * Opens the camera choice under right_image and taps the row whose name is exactly
     * "alias(id)"; the tap must close the dialog, and no match fails the test.
     */
    private static void chooseCamera(View tab, String name) {
        tab.findViewById(R.id.right_image).performClick();
        Dialog bubble = ShadowDialog.getLatestDialog();
        assertTrue(bubble.isShowing());
        ListView cameras = bubble.findViewById(R.id.device_sel_lv);
        for (int i = 0; i < cameras.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a new row for each index.
            View row = cameras.getAdapter().getView(i, null, cameras);
            if (name.equals(((TextView) row.findViewById(R.id.name_tv)).getText().toString())) {
                cameras.performItemClick(row, i, i);
                assertFalse(bubble.isShowing());
                return;
            }
        }
        throw new AssertionError("no camera " + name);
    }

    /** Edit mode, the rows ticked, delete, confirmed. */
    private static void deleteRows(View tab, int... rows) {
        // left_tv enters edit mode; the tool bar shows but stays disabled until a row is ticked.
        tab.findViewById(R.id.left_tv).performClick();
        View tool = tab.findViewById(R.id.toolview);
        assertEquals(View.VISIBLE, tool.getVisibility());
        assertFalse(tool.isEnabled());
        ListView list = tab.findViewById(R.id.listview);
        for (int i : rows) {
            // In edit mode an item click ticks the row instead of opening it.
            list.performItemClick(row(list, i), i, i);
        }
        assertTrue(tool.isEnabled());
        // The delete asks for confirmation; the latest dialog is that AlertDialog, and its
        // positive button confirms.
        tool.findViewById(R.id.delete_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static View row(ListView list, int i) {
        // Inflates a new view, so it shows the adapter's data as it is at the time of the call.
        return list.getAdapter().getView(i, null, list);
    }

    private static String typeOf(ListView list, int i) {
        ListAdapter adapter = list.getAdapter();
        // filetime_textview holds the type label, for example "Door " followed by the heard type.
        return ((TextView) adapter.getView(i, null, list).findViewById(R.id.filetime_textview)).getText().toString();
    }
}
