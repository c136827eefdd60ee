package com.torbemex.ppcs_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.StandIns;
import com.view.ppcs.UiWait;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.activity.VideoActivity;
import com.view.ppcs.push.google.FcmUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start brings DPS_Service up; an alarm that a camera pushes is shown as a notification
 * that opens that camera's live view; after a reboot Alarm_Receiver starts the service again.
 */
@RunWith(RobolectricTestRunner.class)
public class DPS_ServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private StandIns standIns;
    private ServiceController<DPS_Service> mService;

    /**
     * Each test is a new process: the tests before it in this JVM leave the process-wide push
     * state behind (FcmUtil's "started" mark, MainActivity's "initialized" mark).
     */
    @BeforeClass
    public static void newProcess() {
        FcmUtil.fcmUtil = null;
        MainActivity.g_didInitMainActivity = false;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIns = StandIns.start(tmp.getRoot());
        StandIns.saveCamera(app, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
    }

    @After
    public void tearDown() {
        if (mService != null) {
            mService.destroy();
        }
        standIns.stop();
        newProcess();
    }

    @Test
    public void alarmPushedByCameraIsNotifiedAndOpensItsLiveView() throws Exception {
        Intent start = startedPushService();
        mService = Robolectric.buildService(DPS_Service.class, start).create().startCommand(0, 1);
        assertTrue(standIns.push.waitForSubscriber(5000));

        assertEquals(1, standIns.push.pushAlarm(StandIns.SAVED_P2P, "motion", "alarm"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertTrue(UiWait.until(() -> shadowOf(nm).getNotification(0) != null, 5000));
        Notification n = shadowOf(nm).getNotification(0);
        String text = shadowOf(n).getContentText().toString();
        assertTrue(text, text.contains(StandIns.SAVED_P2P) && text.contains("motion"));

        // Tapping it: MainActivity with the camera's devid, which goes on to its live view.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("Door", LuPPCSDataCenter.getInstance().camModelForDevID(live.getStringExtra("devid")).camAlias);
    }

    @Test
    public void bootCompletedStartsThePushServiceAgain() {
        startedPushService();
        // The process that the system starts for the broadcast after a reboot.
        FcmUtil.fcmUtil = null;

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        UiWait.pass(100);
        Intent restart = shadowOf(app).getNextStartedService();
        assertNotNull(restart);
        assertEquals(DPS_Service.class.getName(), restart.getComponent().getClassName());
    }

    /** The start of DPS_Service that AppApplication.onCreate asks for, off the main thread. */
    private Intent startedPushService() {
        assertTrue(UiWait.until(() -> shadowOf(app).peekNextStartedService() != null, 5000));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DPS_Service.class.getName(), start.getComponent().getClassName());
        return start;
    }
}
