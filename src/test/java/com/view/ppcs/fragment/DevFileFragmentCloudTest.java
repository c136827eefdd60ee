/*
 * Checks that the files tab, in the cloud mode it opens in, shows a buying guide instead of a
 * recording list for a camera without a cloud plan. It also checks that the guide's buy button
 * starts LuWillBuyCloudServiceActivity for that camera's device ID. The saved list is cut down to
 * one camera before MainActivity is built, so the tab can only pick that camera.
 */
package com.view.ppcs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.UiWait;
import com.view.ppcs.activity.Cloud.LuWillBuyCloudServiceActivity;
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
import org.robolectric.shadows.ShadowLooper;

/** The cloud panel of the files tab shows a camera without a plan the way to buy one. */
@RunWith(RobolectricTestRunner.class)
public class DevFileFragmentCloudTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private StandIns mStandIns;
    private Application mCtx;

    @Before
    public void setUp() throws Exception {
        mCtx = RuntimeEnvironment.getApplication();
        mStandIns = StandIns.start(mTmp.newFolder());
        // The files tab shows the first camera of the list: only this one.
        LuPPCSDataCenter.getInstance().deleteAllDevice();
        // Saved as Door with the StandIns password, so this camera logs in and is the one the tab
        // shows.
        StandIns.saveCamera(mCtx, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
    }

    @After
    public void tearDown() {
        mStandIns.stop();
    }

    @Test
    public void cameraWithoutPlanIsOfferedOne() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_dashboard);
        // Runs the pending tab switch so the files tab's views exist before they are looked up.
        ShadowLooper.idleMainLooper();

        View guide = main.findViewById(R.id.guide_layout);
        // The guide does not appear at once, so its visibility is polled for up to 10 s.
        assertTrue("the buying guide", UiWait.until(() -> guide.getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, main.findViewById(R.id.cloudview).findViewById(R.id.listview).getVisibility());

        main.findViewById(R.id.guide_buy_btn).performClick();
        // peek leaves the intent queued, so getNextStartedActivity on the next line still returns
        // it.
        assertTrue("the buy screen", UiWait.until(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
        Intent buy = shadowOf(main).getNextStartedActivity();
        assertEquals(LuWillBuyCloudServiceActivity.class.getName(), buy.getComponent().getClassName());
        // The purchase screen is given the saved device ID, not the P2P ID.
        assertEquals(StandIns.SAVED_ID, buy.getStringExtra("devid"));
    }
}
