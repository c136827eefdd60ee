/*
 * Starts MainActivity with the StandIns servers running and selects each bottom navigation tab in
 * turn. For each tab it checks that the fragment in content_frame has the expected class and that
 * its view is shown. The two arrays are parallel: tab i must show fragment i.
 */
package com.view.ppcs.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.fragment.DevFileFragment;
import com.view.ppcs.fragment.DeviceFragment;
import com.view.ppcs.fragment.MessageFragment;
import com.view.ppcs.fragment.MoreFragment;
import com.view.ppcs.fragment.PhotoFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each of MainActivity's five tabs shows its own fragment. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandIns standIns;

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void eachTabShowsItsFragment() throws Exception {
        // Uses the temporary root itself rather than a new subfolder; tearDown stops the servers.
        standIns = StandIns.start(tmp.getRoot());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView navigation = main.findViewById(R.id.navigation);

        int[] tabs = {R.id.navigation_message, R.id.navigation_notifications, R.id.navigation_dashboard,
                R.id.navigation_more, R.id.navigation_home};
        Class<?>[] fragments = {MessageFragment.class, PhotoFragment.class, DevFileFragment.class,
                MoreFragment.class, DeviceFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            navigation.setSelectedItemId(tabs[i]);
            // The tab change's fragment transaction runs on the main looper. Idling it lets the
            // new fragment attach before the lookup.
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = main.getFragmentManager().findFragmentById(R.id.content_frame);
            // The expected class's simple name is the failure message, so a failed check names the
            // fragment that tab should show.
            assertTrue(fragments[i].getSimpleName(), fragments[i].isInstance(shown));
            assertTrue(fragments[i].getSimpleName(), shown.getView().isShown());
        }
    }
}
