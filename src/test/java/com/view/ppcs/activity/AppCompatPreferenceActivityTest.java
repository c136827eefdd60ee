/*
 * Opens SettingsActivity for a camera added straight to the data center, then checks that the
 * title view shows the settings string, that the device id preference exists and that the list
 * adapter holds rows.
 */
package com.view.ppcs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The device settings screen (a preference screen on AppCompatPreferenceActivity) shows its title in
 * the layout's title bar and lists its preferences.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppCompatPreferenceActivityTest {

    @Test
    public void settingsScreenShowsTitleAndPreferences() {
        Application ctx = RuntimeEnvironment.getApplication();
        LuPPCSDataCenter.getInstance().initDataCenter(ctx);
        // The camera gets password 123456 and alias Door; its id must match the devid extra the
        // screen is opened with below.
        LuPPCSDataCenter.getInstance().addDevice("B000004ABCDE", "123456", "Door");

        Intent intent = new Intent(ctx, SettingsActivity.class).putExtra("devid", "B000004ABCDE");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        TextView title = activity.findViewById(R.id.title);
        assertEquals(ctx.getString(R.string.devlist_action_setting), title.getText().toString());
        ListView list = activity.findViewById(android.R.id.list);
        // findPreference looks the key up in the screen's preference hierarchy, so null here means
        // its preferences were not loaded.
        assertNotNull(activity.findPreference("device_id_preference"));
        assertTrue(list.getAdapter().getCount() > 0);
    }
}
