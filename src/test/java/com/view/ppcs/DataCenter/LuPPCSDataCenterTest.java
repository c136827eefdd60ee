/*
 * Drives the singleton LuPPCSDataCenter against a LuStandinCamera listening on a local port. The
 * tests cover saving a camera, reconnecting it with a changed password after the data center is
 * initialised again, sending video to a listener set before the session exists, and reporting LAN
 * search results as broadcasts. One test calls LuDeviceStateCenter directly and counts its
 * broadcasts. setUp starts the camera and gives its port to PPCS_APIs; tearDown clears the
 * listener and the saved devices so the shared instance carries nothing into the next test.
 */
package com.view.ppcs.DataCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.p2p.pppp_api.PPCS_APIs;
import com.view.ppcs.standin.LuStandinCamera;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The data center over the stand-in camera: saved cameras, one listener, LAN search. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LuPPCSDataCenterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private LuStandinCamera camera;
    private LuPPCSDataCenter dataCenter;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // No recordings are created in the camera's SD folder before it starts.
        LuStandinCamera.initialClips = 0;
        camera = new LuStandinCamera(0, tmp.newFolder("sd"));
        // Set before initDataCenter, so any session the data center opens reaches this camera.
        PPCS_APIs.g_standinPort = camera.start();
        dataCenter = LuPPCSDataCenter.getInstance();
        dataCenter.initDataCenter(context);
    }

    @After
    public void tearDown() {
        dataCenter.setInterface(null);
        // The saved cameras and the listener live in the singleton, so without this cleanup a
        // later test would start with them.
        dataCenter.deleteAllDevice();
        camera.stop();
    }

    /** The device's info once the session for devid is logged in with the right password. */
    private JSONObject devInfo(String devid) throws Exception {
        // Polls up to 100 rounds, each a request with a 300 ms timeout followed by a 100 ms pause.
        // A missing reply or one without "ver" counts as not ready, and null is returned if no
        // round succeeds.
        for (int i = 0; i < 100; i++) {
            JSONObject reply = dataCenter.sendUserData(new JSONObject().put("cmd", "GetDevInfo"), devid, true, 300);
            if (reply != null && reply.has("ver")) {
                return reply;
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void camerasAndChangedPasswordSurviveRestart() throws Exception {
        camera.addDevice("AHCC-123456-ABCDE", "123456");
        dataCenter.addDevice("9123456ABCDE", "123456", "Door");
        assertNotNull(devInfo("9123456ABCDE"));

        JSONObject reply = dataCenter.sendUserData(new JSONObject().put("cmd", "ModifyPwd")
                .put("pwd", "123456").put("newpwd", "654321"), "9123456ABCDE", true, 2000);
        assertEquals(0, reply.getInt("result"));
        // The ModifyPwd reply covers only the camera's side. This call stores the new password
        // with the saved camera, so the reload and reconnect below use it.
        dataCenter.updateCameraPwd("654321", dataCenter.camModelForDevID("9123456ABCDE"));
        assertNotNull(devInfo("9123456ABCDE"));

        // Initialising again reloads the saved cameras, so the alias and password read next must
        // come from what addDevice and updateCameraPwd stored.
        dataCenter.initDataCenter(context);
        LuCameraModel cam = dataCenter.camModelForDevID("9123456ABCDE");
        assertEquals("Door", cam.camAlias);
        assertEquals("654321", cam.camPwd);
        dataCenter.autoConnectDevices();
        assertNotNull(devInfo("9123456ABCDE"));
    }

    @Test
    public void listenerReachesSessionsAddedLater() throws Exception {
        final List<Long> frames = new CopyOnWriteArrayList<>();
        // The listener is set before addDevice creates the session; the test checks that video
        // still reaches it.
        dataCenter.setInterface(new LuPPCSDataCenterInterface() {
            public void handleVideoData(String did, int ch, byte[] data, int len, int width, int height,
                                        long frameNo, int keyFlag, long timestampMs, long duration, int[] params) {
                frames.add(frameNo);
            }

            public void handleAudioData(String did, byte[] data, int p3, int codecIdx) {
            }

            public void handleDownloadData(String did, byte[] data, int len, int packetNum, int userid) {
            }
        });
        camera.addDevice("AHCC-123457-ABCDE", "123456");
        dataCenter.addDevice("9123457ABCDE", "123456", "Yard");
        assertNotNull(devInfo("9123457ABCDE"));

        dataCenter.startVideo("9123457ABCDE", 1, 1);
        // Waits up to 200 rounds of 20 ms, about 4 s, for the first frame.
        for (int i = 0; i < 200 && frames.isEmpty(); i++) {
            Thread.sleep(20);
        }
        dataCenter.stopVideo("9123457ABCDE");
        assertFalse(frames.isEmpty());
    }

    /** Broadcasts of a device state change for devid sent so far. */
    private int stateBroadcasts(String devid) {
        int count = 0;
        for (Intent intent : shadowOf((Application) context).getBroadcastIntents()) {
            if (LuDeviceStateCenter.g_LuDeviceStateUpdateIntentAction.equals(intent.getAction())
                    && devid.equals(intent.getStringExtra("devid"))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void liteOSStateBroadcastsOnlyItsChanges() {
        LuDeviceStateCenter states = LuDeviceStateCenter.getInstance();
        List<Integer> counts = new ArrayList<>();
        // The counts are cumulative because the shadow keeps every broadcast. The first true sends
        // one, the repeated true sends none and the change to false sends one more, giving [1, 1,
        // 2].
        for (boolean online : new boolean[] {true, true, false}) {
            states.updateLiteOSOnlineState(online, "9123459ABCDE");
            counts.add(stateBroadcasts("9123459ABCDE"));
        }
        assertEquals("[1, 1, 2]", counts.toString());
    }

    @Test
    public void lanSearchBroadcastsEachHostedCamera() throws Exception {
        camera.addDevice("AHCC-123458-ABCDE", "123456");
        dataCenter.searchLanDevice();

        List<String> found = new ArrayList<>();
        for (int i = 0; i < 200 && found.isEmpty(); i++) {
            Thread.sleep(20);
            // The list is copied before it is read, since the search may still be broadcasting.
            for (Intent intent : new ArrayList<>(shadowOf((Application) context).getBroadcastIntents())) {
                if ("g_lanDeviceSearchNotification".equals(intent.getAction())) {
                    found.add(intent.getStringExtra("devid"));
                }
            }
        }
        assertEquals("[9123458ABCDE]", found.toString());
    }
}
