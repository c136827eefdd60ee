/*
 * Exercises LuPPCSSession against a LuStandinCamera that hosts one device with one recording. The
 * tests cover the device state after connecting to an unknown, malformed or wrong-password id, a
 * password change, live video, a download from an offset, and decoding a video frame that arrives
 * in two pieces. Every session reports to recorder, which copies video and download callbacks into
 * lists that the tests poll. tearDown destroys only the session left in the session field.
 */
package com.view.ppcs.DataCenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.p2p.pppp_api.PPCS_APIs;
import com.view.ppcs.standin.LuStandinCamera;
import com.view.ppcs.standin.LuStandinDevice;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mykj.ppcstool.com.LuPPCSParseTool;

/** Sessions of the app against the stand-in camera over the loopback P2P transport. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LuPPCSSessionTest {

    private static final String DEV = "9123456ABCDE"; // hosted as AHCC-123456-ABCDE

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private LuStandinCamera camera;
    private LuStandinDevice device;
    private LuPPCSSession session;
    /**
     * One entry per frame holding data, width, height, frame number and key flag; the tests read
     * them back by index.
     */
    private final List<Object[]> video = new CopyOnWriteArrayList<>();
    private final List<Object[]> download = new CopyOnWriteArrayList<>();

    private final LuPPCSDataCenterInterface recorder = new LuPPCSDataCenterInterface() {
        public void handleVideoData(String did, int ch, byte[] data, int len, int width, int height,
                                    long frameNo, int keyFlag, long timestampMs, long duration, int[] params) {
            video.add(new Object[]{data, width, height, frameNo, keyFlag});
        }

        public void handleAudioData(String did, byte[] data, int p3, int codecIdx) {
        }

        public void handleDownloadData(String did, byte[] data, int len, int packetNum, int userid) {
            // Keeps only the first len bytes of data, plus packetNum and userid. The download test
            // treats packetNum -1000 as the last packet.
            download.add(new Object[]{Arrays.copyOf(data, len), packetNum, userid});
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        LuDeviceStateCenter.getInstance().initDeviceStateCenter(context);
        LuPPCSSession.initializePPCSAPI();
        // One recording is placed in the device's SD folder; the download test lists it and
        // fetches it.
        LuStandinCamera.initialClips = 1;
        camera = new LuStandinCamera(0, tmp.newFolder("sd"));
        device = camera.addDevice("AHCC-123456-ABCDE", "123456");
        PPCS_APIs.g_standinPort = camera.start();
    }

    @After
    public void tearDown() {
        if (session != null) {
            session.destroySession();
        }
        camera.stop();
    }

    private LuPPCSSession connect(String devid, String pwd) {
        session = new LuPPCSSession(context, devid, pwd);
        session.setInterface(recorder);
        session.connectDevice(pwd, false);
        return session;
    }

    private static void waitFor(List<?> list, int count) throws InterruptedException {
        // Up to 300 rounds of 20 ms, about 6 s. It returns without failing, so the caller's
        // assertions catch a list that is too short.
        for (int i = 0; i < 300 && list.size() < count; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void unknownIdEndsOfflineAndMalformedIdInvalid() {
        // Destroyed at once because tearDown destroys only the session left in the field, and the
        // next connect replaces it.
        connect("9654321ABCDE", "123456").destroySession();
        // The camera hosts no device with this id, and the test expects state 0. For the id
        // starting with X rather than 9 it expects 3.
        assertEquals(0, LuDeviceStateCenter.getInstance().stateForDevID("9654321ABCDE"));
        connect("XABCDEF12345", "123456");
        assertEquals(3, LuDeviceStateCenter.getInstance().stateForDevID("XABCDEF12345"));
    }

    @Test
    public void wrongPasswordIsRefusedAndChangedPasswordHolds() throws Exception {
        connect(DEV, "000000");
        assertEquals(2, LuDeviceStateCenter.getInstance().stateForDevID(DEV));

        // The old password travels inside the request, and the camera accepts the change even
        // though this session connected with a wrong password.
        JSONObject reply = session.sendUserData(new JSONObject().put("cmd", "ModifyPwd")
                .put("pwd", "123456").put("newpwd", "654321"), true, 2000);
        assertEquals(0, reply.getInt("result"));
        assertEquals(0, session.checkDevicePwd("123456"));
        assertEquals(1, session.checkDevicePwd("654321"));
    }

    @Test
    public void frameSplitAcrossTwoReadsIsDecodedOnce() {
        // No connectDevice here. The frame is fed to decodeMediaData by hand, which reaches this
        // session's listener through DEV.
        session = new LuPPCSSession(context, DEV, "123456");
        session.setInterface(recorder);
        session.enableCallbackMediaData(true);
        byte[] payload = {0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5};
        // The encoded frame carries frame number 7, and the decoded callback must report it.
        byte[] frame = LuPPCSParseTool.encodeVideoFrame(payload, payload.length, 7, 1, 1, 160, 96, 0, 0, -1);

        // The first 20 bytes hold no complete frame, so nothing is reported until the rest arrives
        // and the two parts are joined.
        LuPPCSParseTool.decodeMediaData(DEV, Arrays.copyOf(frame, 20), 20);
        assertEquals(0, video.size());
        byte[] rest = Arrays.copyOfRange(frame, 20, frame.length);
        LuPPCSParseTool.decodeMediaData(DEV, rest, rest.length);
        assertEquals(1, video.size());
        assertArrayEquals(payload, (byte[]) video.get(0)[0]);
        assertEquals(7L, video.get(0)[3]);
    }

    @Test
    public void liveVideoStartsWithKeyFrameOfTheStreamSize() throws Exception {
        connect(DEV, "123456");
        session.startVideo(1, 1);
        // Three frames are awaited so the numbers of the first and third can be compared.
        waitFor(video, 3);
        session.stopVideo();

        byte[] first = (byte[]) video.get(0)[0];
        assertEquals(1, video.get(0)[4]);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67}, Arrays.copyOf(first, 5)); // SPS first
        assertEquals(320, video.get(0)[1]);
        assertEquals(192, video.get(0)[2]);
        // Frame numbers rise by one per frame, so the third is the first plus 2.
        assertEquals((long) video.get(0)[3] + 2, (long) video.get(2)[3]);
    }

    @Test
    public void downloadSendsTheRecordingFromItsOffset() throws Exception {
        connect(DEV, "123456");
        JSONObject list = session.sendUserData(new JSONObject().put("cmd", "GetTfVideoList")
                .put("page", 1).put("count", 30), true, 2000);
        // The first listed recording's "patch" is an SD path. Removing SD_PREFIX maps it to the
        // file under the device's SD folder, which is read for comparison.
        String patch = list.getJSONArray("value").getJSONObject(0).getString("patch");
        File file = new File(device.getSdDir(), patch.substring(LuStandinDevice.SD_PREFIX.length()));

        // Download id 42 with offset 100: every packet must carry 42, and together the packets
        // hold the file from byte 100 to its end.
        session.startDownload(42, patch, 100);
        // Stops once the newest packet has number -1000, or after 300 rounds of 20 ms.
        for (int i = 0; i < 300 && (download.isEmpty() || (int) download.get(download.size() - 1)[1] != -1000); i++) {
            Thread.sleep(20);
        }
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (Object[] p : download) {
            assertEquals(42, p[2]);
            got.write((byte[]) p[0]);
        }
        byte[] all = Files.readAllBytes(file.toPath());
        assertArrayEquals(Arrays.copyOfRange(all, 100, all.length), got.toByteArray());
        assertTrue(all.length > 100);
    }
}
