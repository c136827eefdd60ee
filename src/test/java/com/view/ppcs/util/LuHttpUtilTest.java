package com.view.ppcs.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.view.ppcs.AppApplication;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.standin.MessageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * The push token is registered once per device; MoreFragment clears the record to send it again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LuHttpUtilTest {
    private MessageServer mServer;
    private Application ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        AppApplication.appContext = ctx;
        mServer = new MessageServer(0);
        // The app context and the server address are statics; the address is reset in tearDown so
        // later tests do not reach a stopped server.
        LuHttpUtil._msg_server_address = mServer.getBaseUrl();
    }

    @After
    public void tearDown() {
        mServer.stop();
        LuHttpUtil._msg_server_address = null;
    }

    @Test
    public void tokenIsSentOncePerDeviceUntilTheRecordIsCleared() {
        List<LuCameraModel> devices = Arrays.asList(new LuCameraModel(ctx, "B000001ABCDE"), new LuCameraModel(ctx, "C000002ABCDE"));

        LuHttpUtil.uploadPushToken(ctx, devices, "token-1", 2);
        // The local id B000001ABCDE is looked up on the server as BHCC-000001-ABCDE; the same type
        // 2 is passed to upload, lookup and record.
        assertEquals("token-1", mServer.tokenFor("BHCC-000001-ABCDE", 2));
        assertEquals("token-1", mServer.tokenFor("CHCC-000002-ABCDE", 2));
        assertEquals(2, LuDefaultSetting.getUploadedDevids(ctx, 2).size());

        LuHttpUtil.uploadPushToken(ctx, devices, "token-2", 2);
        assertEquals("token-1", mServer.tokenFor("BHCC-000001-ABCDE", 2));

        LuDefaultSetting.setUploadedDevids(ctx, 2, "");
        LuHttpUtil.uploadPushToken(ctx, devices, "token-2", 2);
        assertEquals("token-2", mServer.tokenFor("BHCC-000001-ABCDE", 2));
    }
}
