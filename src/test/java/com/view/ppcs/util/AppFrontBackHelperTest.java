package com.view.ppcs.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * AppApplication closes everything when the app goes to the back, so moving between the app's own
 * screens must not count as going to the back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppFrontBackHelperTest {
    private int fronts = 0;
    private int backs = 0;

    @Test
    public void onlyTheWholeAppGoesToTheBack() {
        new AppFrontBackHelper().register(RuntimeEnvironment.getApplication(), new AppFrontBackHelper.OnAppStatusListener() {
            @Override
            public void onFront() {
                fronts++;
            }

            @Override
            public void onBack() {
                backs++;
            }
        });

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, fronts);
        // Opening a second screen: it starts before the first one stops.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        first.pause().stop();
        second.resume();
        assertEquals(0, backs);

        second.pause().stop();
        assertEquals(1, backs);
        second.start();
        assertEquals(2, fronts);
    }
}
