package com.view.ppcs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.UiWait;
import com.view.ppcs.activity.AboutActivity;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.util.LuDefaultSetting;
import com.view.ppcs.util.LuHttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The More tab of MainActivity: the version, a tap on it sending the push tokens again to the
 * message stand-in, and the About screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {

    private static final String VERSION = "V2024071101";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandIns standIns;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIns = StandIns.start(tmp.getRoot());
        StandIns.saveCamera(app, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
        // The tokens the umeng and FCM push services handed over, which the app's record says
        // were sent for this camera already, but which the server no longer has.
        LuHttpUtil.g_umengPushToken = "umeng-token";
        LuHttpUtil.g_fcmPushToken = "fcm-token";
        LuDefaultSetting.setUploadedDevids(app, 1, StandIns.SAVED_P2P + ",");
        LuDefaultSetting.setUploadedDevids(app, 2, StandIns.SAVED_P2P + ",");
    }

    @After
    public void tearDown() {
        standIns.stop();
        LuHttpUtil.g_umengPushToken = null;
        LuHttpUtil.g_fcmPushToken = null;
    }

    @Test
    public void moreTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_more);
        assertTrue(UiWait.until(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof MoreFragment, 5000));
        View tab = main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
        assertEquals(VERSION, ((TextView) tab.findViewById(R.id.app_ver_tv)).getText().toString());

        // A tap on the version sends both tokens again; a second one within ten minutes does nothing.
        assertNull(standIns.messages.tokenFor(StandIns.SAVED_P2P, 1));
        tab.findViewById(R.id.ver_ll).performClick();
        assertEquals(VERSION, ShadowToast.getTextOfLatestToast());
        assertTrue(UiWait.until(() -> "umeng-token".equals(standIns.messages.tokenFor(StandIns.SAVED_P2P, 1))
                && "fcm-token".equals(standIns.messages.tokenFor(StandIns.SAVED_P2P, 2)), 5000));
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
