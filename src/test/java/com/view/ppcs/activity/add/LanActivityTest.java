/*
 * Goes from ManualActivity's LAN button into LanActivity. It checks that the search lists both
 * cameras StandIns serves, refuses the one already saved, and finds a third after a refresh. It
 * then checks that the chosen new camera goes back to ManualActivity, which saves it and connects.
 * The result is handed back by hand: LanActivity is built from the intent ManualActivity started,
 * and its result code and intent go back through receiveResult.
 */
package com.view.ppcs.activity.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.UiWait;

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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** LAN search from the add-by-id screen: the cameras found are listed, and a new one is added. */
@RunWith(RobolectricTestRunner.class)
public class LanActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIns = StandIns.start(tmp.newFolder());
        // Saved beforehand so this id counts as already in the list.
        StandIns.saveCamera(app, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /** The ids listed, in the order shown. */
    private static List<String> rows(LanActivity lan) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < lan.lanLv.getCount(); i++) {
            // Items are read through the adapter as strings, in whatever order the search produced
            // them.
            ids.add((String) lan.lanLv.getAdapter().getItem(i));
        }
        return ids;
    }

    private static int row(LanActivity lan, String id) {
        // Position of the id in the list, or -1 when it is absent.
        return rows(lan).indexOf(id);
    }

    @Test
    public void searchListsTheHostedCamerasAndAddsTheNewOne() throws Exception {
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, new Intent(app, ManualActivity.class)).setup().get();
        manual.lanBtn.performClick();
        ShadowActivity.IntentForResult started = shadowOf(manual).getNextStartedActivityForResult();
        assertEquals(LanActivity.class.getName(), started.intent.getComponent().getClassName());

        final LanActivity lan = Robolectric.buildActivity(LanActivity.class, started.intent).setup().get();
        // Polled for up to 10 s until both cameras appear.
        assertTrue(UiWait.until(() -> lan.lanLv.getCount() == 2, 10000));
        List<String> listed = rows(lan);
        // Sorted because the order found is not fixed; the two ids must be the saved one and the
        // other.
        listed.sort(null);
        assertEquals(Arrays.asList(StandIns.SAVED_ID, StandIns.OTHER_ID), listed);

        // The camera already in the list is refused; the refresh searches again.
        int saved = row(lan, StandIns.SAVED_ID);
        lan.lanLv.performItemClick(null, saved, saved);
        assertEquals(app.getString(R.string.device_add_lan_exist), ShadowToast.getTextOfLatestToast());
        assertFalse(lan.isFinishing());
        // A third device is added before the refresh, so a count of 3 shows the refresh searched
        // again.
        standIns.camera.addDevice("AHCC-123459-ABCDE", StandIns.PASSWORD);
        lan.refreshBtn.performClick();
        assertTrue(UiWait.until(() -> lan.lanLv.getCount() == 3, 10000));

        int other = row(lan, StandIns.OTHER_ID);
        lan.lanLv.performItemClick(null, other, other);
        assertTrue(lan.isFinishing());
        // Hands LanActivity's result to ManualActivity, as the system would on return.
        shadowOf(manual).receiveResult(started.intent, shadowOf(lan).getResultCode(), shadowOf(lan).getResultIntent());

        assertTrue(manual.isFinishing());
        assertEquals(StandIns.OTHER_ID, shadowOf(manual).getResultIntent().getStringExtra("devid"));
        // No name was typed, so the alias equals the id.
        assertEquals(StandIns.OTHER_ID, LuPPCSDataCenter.getInstance().camModelForDevID(StandIns.OTHER_ID).camAlias);
        // A login at the device shows the data center connected to the new camera.
        assertTrue(UiWait.until(() -> standIns.camera.device(StandIns.OTHER_P2P).getLoggedInCount() > 0, 10000));
    }
}
