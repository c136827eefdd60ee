/*
 * Checks the About screen in a plain Application: the version text must start with the expected
 * build string, and clicking the log switch, unchecked at first, must store log mode as on in
 * LuDefaultSetting.
 */
package com.view.ppcs.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.view.ppcs.R;
import com.view.ppcs.util.LuDefaultSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The About screen shows the version and turns on the log mode that AppApplication reads at start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AboutActivityTest {

    @Test
    public void showsVersionAndSwitchesLogMode() {
        Application ctx = RuntimeEnvironment.getApplication();
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        TextView version = activity.findViewById(R.id.version_tv);
        // The message argument makes a failure print the actual version text.
        assertTrue(version.getText().toString(), version.getText().toString().startsWith("V2024071101"));

        CompoundButton logSwitch = activity.findViewById(R.id.log_switch);
        assertFalse(logSwitch.isChecked());
        // performClick toggles the switch as a tap would, so the screen's own listener is what
        // stores the mode.
        logSwitch.performClick();
        assertTrue(LuDefaultSetting.getLogcatMode(ctx));
    }
}
