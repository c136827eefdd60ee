package com.view.ppcs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.aipn.AiPNSDK;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.UiWait;
import com.view.ppcs.activity.AboutActivity;
import com.view.ppcs.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The More tab of MainActivity: the version, a tap on it sending the push token again to the
 * message stand-in, and the About screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandIns.StartedApplication.class)
public class MoreFragmentTest {

    private static final String VERSION = "V2024071101";

    private StandIns standIns;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        standIns = StandIns.StartedApplication.started;
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void moreTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // The app's start registered the push service's FCM token for the saved camera; the LAN
        // search then adds the other camera the stand-in hosts.
        String fcm = AiPNSDK.g_fcmToken;
        assertTrue(UiWait.until(() -> fcm != null && fcm.equals(standIns.messages.tokenFor(StandIns.SAVED_P2P, 2)), 5000));
        assertTrue(UiWait.until(() -> LuPPCSDataCenter.getInstance().getDevlist().size() == 2, 10000));
        standIns.messages.forgetTokens();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_more);
        assertTrue(UiWait.until(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof MoreFragment, 5000));
        View tab = main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
        assertEquals(VERSION, ((TextView) tab.findViewById(R.id.app_ver_tv)).getText().toString());

        // A tap on the version sends the token again for every camera; a second one within ten
        // minutes does nothing. There is no umeng token to send.
        tab.findViewById(R.id.ver_ll).performClick();
        assertEquals(VERSION, ShadowToast.getTextOfLatestToast());
        assertTrue(UiWait.until(() -> fcm.equals(standIns.messages.tokenFor(StandIns.SAVED_P2P, 2))
                && fcm.equals(standIns.messages.tokenFor(StandIns.OTHER_P2P, 2)), 5000));
        assertNull(standIns.messages.tokenFor(StandIns.SAVED_P2P, 1));
        int toasts = ShadowToast.shownToastCount();
        tab.findViewById(R.id.ver_ll).performClick();
        assertEquals(toasts, ShadowToast.shownToastCount());

        tab.findViewById(R.id.about_ll).performClick();
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.version_tv)).getText().toString().startsWith(VERSION));
    }
}
