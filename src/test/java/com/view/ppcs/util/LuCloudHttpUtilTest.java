package com.view.ppcs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.view.ppcs.standin.LuStandinCloud;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The cloud calls reach the server the app is pointed at: a camera without a plan, and its upload
 * switch turned on and off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LuCloudHttpUtilTest {
    private static final String DID = "AHCC-123456-ABCDE";
    private LuStandinCloud mCloud;

    @Before
    public void setUp() throws Exception {
        mCloud = new LuStandinCloud(0);
        LuCloudHttpUtil._normal_server_address = mCloud.getBaseUrl();
    }

    @After
    public void tearDown() {
        mCloud.stop();
        LuCloudHttpUtil._normal_server_address = null;
    }

    @Test
    public void uploadSwitchIsReadBackForACameraWithoutPlan() throws Exception {
        JSONObject buyInfo = LuCloudHttpUtil.getDeviceBuyInfo(DID);
        assertEquals(0, buyInfo.getInt("is_open_service"));
        assertEquals(1, buyInfo.getInt("is_support_service"));
        assertEquals(0, LuCloudHttpUtil.getCloudInfoForDevid(DID).getInt("service_istimeout"));

        // Each switch change is read back through a separate info call, so the test checks the
        // stored value and not only the reply to the change.
        assertTrue(LuCloudHttpUtil.enableCloudUpload(DID, true).getBoolean("success"));
        assertEquals(1, LuCloudHttpUtil.getCloudInfoForDevid(DID).getInt("user_is_open"));
        assertTrue(LuCloudHttpUtil.enableCloudUpload(DID, false).getBoolean("success"));
        assertEquals(0, LuCloudHttpUtil.getCloudInfoForDevid(DID).getInt("user_is_open"));
    }
}
