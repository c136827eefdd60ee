/*
 * Opens LuCloudMainActivity for the camera saved in setUp. A plan is first registered through
 * CloudPlans on mStandIns.cloud, and the test checks the plan's row and the upload switch against
 * that server state. Each test starts its own StandIns in a fresh temporary folder and stops it in
 * tearDown. The plan and the switch changes reach the screen and the server asynchronously, so
 * each check is polled with UiWait.until.
 */
package com.view.ppcs.activity.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.UiWait;
import com.view.ppcs.standin.CloudPlans;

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
 * The cloud screen of a camera shows its plan from the cloud server, and its upload switch turns
 * uploading on and off there.
 */
@RunWith(RobolectricTestRunner.class)
public class LuCloudMainActivityTest {
    /**
     * Gives StandIns.start a new folder for every test; JUnit deletes it once the test ends.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private StandIns mStandIns;
    private Application mCtx;

    @Before
    public void setUp() throws Exception {
        mCtx = RuntimeEnvironment.getApplication();
        mStandIns = StandIns.start(mTmp.newFolder());
        // Saved before any activity is built, because start() passes only the id, in the devid
        // extra.
        StandIns.saveCamera(mCtx, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
    }

    @After
    public void tearDown() {
        mStandIns.stop();
    }

    private LuCloudMainActivity start() {
        // As the cloud button of a camera row in DeviceFragment opens it.
        Intent intent = new Intent(mCtx, LuCloudMainActivity.class).putExtra("devid", StandIns.SAVED_ID);
        // Robolectric's setup() takes the activity through create, start, resume and visible, so
        // its views can be looked up at once.
        return Robolectric.buildActivity(LuCloudMainActivity.class, intent).setup().get();
    }

    @Test
    public void cloudStatusAndUploadSwitch() throws Exception {
        // Registers a plan whose cycle text must contain 30 and whose service text must contain
        // 5.00; the other two numbers are not asserted.
        CloudPlans.startPlan(mStandIns.cloud, StandIns.SAVED_ID, 1, 30, 6, "5.00");
        LuCloudMainActivity activity = start();
        ListView list = activity.findViewById(R.id.listview);
        // The screen may first show what an earlier load left; the plan shows once the server answers.
        assertTrue("the plan", UiWait.until(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0
                && ((TextView) list.getChildAt(0).findViewById(R.id.cycle_textview)).getText().toString().contains("30"), 10000));

        // Taken after the wait, so it is the row that already shows the plan.
        View info = list.getChildAt(0);
        assertEquals(activity.getString(R.string.cloud_save_allday), ((TextView) info.findViewById(R.id.type_textview)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.cycle_textview)).getText().toString().contains("30"));
        assertTrue(((TextView) info.findViewById(R.id.service_textview)).getText().toString().contains("5.00"));
        assertEquals(View.GONE, activity.findViewById(R.id.guide_layout).getVisibility());

        View upload = info.findViewById(R.id.upload_btn);
        // The switch starts unselected, so the first click turns uploading on and the second turns
        // it off.
        assertFalse(upload.isSelected());
        upload.performClick();
        // Checked on the server through CloudPlans rather than on the button, so the request must
        // really reach mStandIns.cloud.
        assertTrue("upload on", UiWait.until(() -> CloudPlans.uploadOn(mStandIns.cloud, StandIns.SAVED_ID), 10000));
        assertTrue("the toast", UiWait.until(() -> activity.getString(R.string.global_operation_succeed).equals(ShadowToast.getTextOfLatestToast()), 10000));

        upload.performClick();
        assertTrue("upload off", UiWait.until(() -> !CloudPlans.uploadOn(mStandIns.cloud, StandIns.SAVED_ID), 10000));
    }
}
