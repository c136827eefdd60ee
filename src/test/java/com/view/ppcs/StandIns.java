package com.view.ppcs;

import android.content.Context;

import com.p2p.pppp_api.PPCS_APIs;
import com.torbemex.ppcs_api.DPS_API;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuDeviceStateCenter;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.standin.LuStandinCamera;
import com.view.ppcs.standin.LuStandinCloud;
import com.view.ppcs.standin.MessageServer;
import com.view.ppcs.standin.PushSource;
import com.view.ppcs.util.LuCloudHttpUtil;
import com.view.ppcs.util.LuDefaultSetting;
import com.view.ppcs.util.LuHttpUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-ins on 127.0.0.1 that the app talks to, for the tests and the start command: a camera
 * hosting two device ids, the cloud, the message server and the push source. Each listens on a
 * free port, and start points the app's settings at them.
 */
public class StandIns {
    /** The camera saved in the app's list beforehand, as a user would have added it (app id and P2P id). */
    public static final String SAVED_ID = "9123456ABCDE";
    public static final String SAVED_P2P = "AHCC-123456-ABCDE";
    /** A second camera the stand-in hosts, not in the list: LAN search finds it. */
    public static final String OTHER_ID = "9654321EDCBA";
    public static final String OTHER_P2P = "AHCC-654321-EDCBA";
    public static final String PASSWORD = LuCameraModel.g_defaultCameraPwd;

    public final LuStandinCamera camera;
    public final LuStandinCloud cloud;
    public final MessageServer messages;
    public final PushSource push;

    private StandIns(File dir) throws Exception {
        camera = new LuStandinCamera(0, new File(dir, "sd"));
        camera.addDevice(SAVED_P2P, PASSWORD);
        camera.addDevice(OTHER_P2P, PASSWORD);
        cloud = new LuStandinCloud(0);
        messages = new MessageServer(0);
        push = new PushSource(0);
    }

    /**
     * Starts the stand-ins and points the app at them. Call it after AppApplication.onCreate,
     * which sets the cloud address the code names, and before anything connects.
     */
    public static StandIns start(File dir) throws Exception {
        StandIns s = new StandIns(dir);
        PPCS_APIs.g_standinPort = s.camera.start();
        LuCloudHttpUtil._normal_server_address = s.cloud.getBaseUrl();
        LuHttpUtil._msg_server_address = s.messages.getBaseUrl();
        DPS_API.g_port = s.push.getPort();
        // Stopping the last screen in a test must not end the JVM (AppApplication's onBack exits).
        AppApplication.isBackgroundRun = true;
        // Each test is a new start of the app: the first MainActivity connects the cameras again.
        MainActivity.g_didFirstConnectDeivces = false;
        MainActivity.g_didInitMainActivity = false;
        return s;
    }

    /** Saves the camera in the app's list as adding it would have, then reloads the data center. */
    public static void saveCamera(Context context, String devid, String pwd, String alias) {
        List<LuCameraModel> list = new ArrayList<>(LuDefaultSetting.getDeviceInfo(context));
        LuCameraModel cam = new LuCameraModel(context, devid);
        cam.setCamPwd(pwd);
        cam.setCamAlias(alias);
        list.add(cam);
        LuDefaultSetting.setDeviceInfo(context, list);
        LuPPCSDataCenter.getInstance().initDataCenter(context);
    }

    /** Starts the stand-ins with the saved camera in the app's list, connected and online. */
    public static StandIns startOnline(Context context, File dir) throws Exception {
        StandIns s = start(dir);
        saveCamera(context, SAVED_ID, PASSWORD, "Door");
        LuPPCSDataCenter.getInstance().autoConnectDevices();
        if (!UiWait.until(() -> LuDeviceStateCenter.getInstance().stateForDevID(SAVED_ID) == 1, 10000)) {
            throw new AssertionError("the saved camera did not come online");
        }
        return s;
    }

    /**
     * The app as a real start makes it: the stand-ins run and the camera is in the list before
     * the application starts. A test names it with @Config(application = ...) and finds the
     * stand-ins in started.
     */
    public static class StartedApplication extends AppApplication {
        public static StandIns started;

        @Override
        public void onCreate() {
            try {
                started = start(Files.createTempDirectory("standins").toFile());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            LuPPCSDataCenter.getInstance().initDataCenter(this);
            saveCamera(this, SAVED_ID, PASSWORD, "Front door");
            super.onCreate();
            // onCreate sets the cloud address the code names.
            LuCloudHttpUtil._normal_server_address = started.cloud.getBaseUrl();
        }
    }

    /** Empties the app's camera list and stops the stand-ins. */
    public void stop() {
        LuPPCSDataCenter.getInstance().deleteAllDevice();
        LuPPCSDataCenter.getInstance().setInterface(null);
        camera.stop();
        cloud.stop();
        messages.stop();
        push.stop();
    }
}
