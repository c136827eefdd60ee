package com.view.ppcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aipn.AiPNSDK;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.fragment.DeviceFragment;
import com.view.ppcs.standin.MessageServer;
import com.view.ppcs.util.LuCloudHttpUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The app's start, as a user would make it: the stand-ins run, one camera is saved in the list
 * before the application starts (StandIns.StartedApplication), the launcher activity of the manifest opens with its permissions granted, the splash passes and
 * MainActivity stays. Run alone, it is the start command of the README:
 * mvn -B test -Dtest=AppStartTest. It prints what the main screen shows and the push token that
 * the start registered with the message server, and writes a screenshot
 * to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StandIns.StartedApplication.class)
public class AppStartTest {


    @After
    public void tearDown() {
        StandIns.StartedApplication.started.stop();
    }

    @Test
    public void startsOnTheDeviceListWithTheSavedCameraOnline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        Activity splash = startLauncher(app);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = main.findViewById(R.id.device_lv);
        String online = app.getString(R.string.global_online);
        UiWait.until(() -> online.equals(statusOfRow(list, 0)) && online.equals(statusOfRow(list, 1)), 10000);

        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        System.out.println("Tab: " + navigation.getMenu().findItem(navigation.getSelectedItemId()).getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Camera: " + textOf(list.getChildAt(i), R.id.name_tv)
                    + " (" + textOf(list.getChildAt(i), R.id.id_tv) + "): " + statusOfRow(list, i));
        }
        MessageServer messages = StandIns.StartedApplication.started.messages;
        UiWait.until(() -> AiPNSDK.g_fcmToken.equals(messages.tokenFor(StandIns.SAVED_P2P, 2)), 5000);
        System.out.println("Push token at the message server for " + StandIns.SAVED_P2P + ": "
                + messages.tokenFor(StandIns.SAVED_P2P, 2));
        File shot = screenshot(main, new File("target", "app-start.png"));
        System.out.println("Screenshot: " + shot.getAbsolutePath());

        assertEquals(R.id.navigation_home, navigation.getSelectedItemId());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof DeviceFragment);
        // the saved camera first; the LAN search at start adds the other one the stand-in hosts
        assertEquals(2, list.getChildCount());
        assertEquals("Front door", textOf(list.getChildAt(0), R.id.name_tv));
        assertEquals(online, statusOfRow(list, 0));
        assertEquals(StandIns.OTHER_ID, textOf(list.getChildAt(1), R.id.id_tv));
        assertEquals(AiPNSDK.g_fcmToken, messages.tokenFor(StandIns.SAVED_P2P, 2));
    }

    /** A first start, no camera saved yet, on a phone whose shared storage is unavailable. */
    public static class NoSharedStorageApplication extends AppApplication {
        @Override
        public void onCreate() {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
            try {
                StandIns.StartedApplication.started = StandIns.start(Files.createTempDirectory("standins").toFile());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            super.onCreate();
            LuCloudHttpUtil._normal_server_address = StandIns.StartedApplication.started.cloud.getBaseUrl();
        }
    }

    @Test
    @Config(application = NoSharedStorageApplication.class)
    public void startsWhileSharedStorageIsUnavailable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(app.getExternalFilesDir("MyApp"));
        assertTrue(ImageLoader.getInstance().isInited());

        Activity splash = startLauncher(app);
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // the LAN search at start lists the cameras the stand-in hosts
        ListView list = main.findViewById(R.id.device_lv);
        assertTrue(UiWait.until(() -> list.getChildCount() == 2, 10000));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof DeviceFragment);
    }

    /** Opens the manifest's launcher activity as the phone's launcher would, and lets the splash pass. */
    private static Activity startLauncher(Application app) throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return splash;
    }

    private static String statusOfRow(ListView list, int row) {
        return row < list.getChildCount() ? textOf(list.getChildAt(row), R.id.status_tv) : null;
    }

    private static String textOf(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
