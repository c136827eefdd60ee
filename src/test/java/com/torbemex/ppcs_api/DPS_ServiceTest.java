package com.torbemex.ppcs_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.aipn.AiPNSDK;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.standin.PushSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * An alarm that the push source sends for a camera reaches the running DPS_Service and is shown
 * as a notification that opens that camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DPS_ServiceTest {
    private PushSource mSource;
    private ServiceController<DPS_Service> mService;

    @Before
    public void setUp() throws Exception {
        mSource = new PushSource(0);
        DPS_API.g_port = mSource.getPort();
    }

    @After
    public void tearDown() {
        if (mService != null) {
            mService.destroy();
        }
        mSource.stop();
        DPS_API.g_port = 0;
    }

    @Test
    public void pushedAlarmIsShownAsNotificationForThatCamera() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        AiPNSDK.getInstance().configAiPNSDK(ctx);
        mService = Robolectric.buildService(DPS_Service.class).create().startCommand(0, 1);

        assertTrue(mSource.waitForSubscriber(5000));
        assertEquals(1, mSource.pushAlarm("9123456ABCDE", "motion", "alarm"));

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        Notification n = null;
        for (int i = 0; i < 100 && n == null; i++) {
            Thread.sleep(50);
            n = shadowOf(nm).getNotification(0);
        }
        assertNotNull(n);
        String text = shadowOf(n).getContentText().toString();
        assertTrue(text, text.contains("9123456ABCDE") && text.contains("motion"));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("9123456ABCDE", open.getStringExtra("devid"));
    }
}
