/*
 * Starts a plan on StandIns' cloud for the saved camera through CloudPlans, opens
 * LuCloudHistoryActivity for it and checks its single row: activated state, the device id, the
 * alarm recording type, 12 months of service and a 7 day cycle, each built from the app's strings.
 */
package com.view.ppcs.activity.Cloud;

import static org.junit.Assert.assertEquals;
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

/** The purchase history of a camera lists its plans from the cloud server. */
@RunWith(RobolectricTestRunner.class)
public class LuCloudHistoryActivityTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private StandIns mStandIns;
    private Application mCtx;

    @Before
    public void setUp() throws Exception {
        mCtx = RuntimeEnvironment.getApplication();
        // StandIns.start runs first so the cloud address is set before the camera is saved and the
        // screen asks for its history.
        mStandIns = StandIns.start(mTmp.newFolder());
        StandIns.saveCamera(mCtx, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
    }

    @After
    public void tearDown() {
        mStandIns.stop();
    }

    /**
     * Reads a row's TextView by id; it throws ClassCastException if that view is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsThePlans() throws Exception {
        // Of these arguments, 12 and 7 reappear below as the months of service and the days of the
        // cycle; the others are not checked on screen.
        CloudPlans.startPlan(mStandIns.cloud, StandIns.SAVED_ID, 2, 7, 12, "1.50");
        // As the cloud screen's "buy history" title opens it.
        Intent intent = new Intent(mCtx, LuCloudHistoryActivity.class).putExtra("devid", StandIns.SAVED_ID);
        LuCloudHistoryActivity activity = Robolectric.buildActivity(LuCloudHistoryActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        // The list fills once the cloud answers, so the wait ends when a row is laid out and can
        // be read.
        assertTrue("the history", UiWait.until(() -> list.getChildCount() > 0, 10000));

        View row = list.getChildAt(0);
        assertEquals(1, list.getCount());
        assertEquals(activity.getString(R.string.cloud_history_activated), text(row, R.id.state_textview));
        assertEquals(StandIns.SAVED_ID, text(row, R.id.devid_value_textview));
        assertEquals(activity.getString(R.string.cloud_save_alarm), text(row, R.id.rectype_value_textview));
        assertEquals("12 " + activity.getString(R.string.global_one_month), text(row, R.id.service_value_textview));
        assertEquals("7/" + activity.getString(R.string.global_unit_day), text(row, R.id.cycle_value_textview));
    }
}
