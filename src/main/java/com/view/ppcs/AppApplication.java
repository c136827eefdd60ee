/*
 * Process-wide setup that runs once when the app process starts and publishes static state other
 * classes read, such as appContext, the server address and paytype. onCreate initializes the data
 * center before initPushService, whose background thread reads the device list and starts the DPS
 * server, then configures the image loader and registers a foreground/background listener.
 * Whenever isBackgroundRun is false, moving to the background or receiving TRIM_MEMORY_UI_HIDDEN
 * finishes every activity and ends the process. Logcat output is copied to a file when the saved
 * logcat mode is on.
 */
package com.view.ppcs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;

import com.aipn.AiPNSDK;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.push.google.FcmUtil;
import com.view.ppcs.util.ActivityManager;
import com.view.ppcs.util.AppFrontBackHelper;
import com.view.ppcs.util.CrashHandler;
import com.view.ppcs.util.DateUtil;
import com.view.ppcs.util.LuCloudHttpUtil;
import com.view.ppcs.util.LuDefaultSetting;
import com.view.ppcs.util.LuHttpUtil;
import com.view.ppcs.util.UiUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppApplication extends Application {

    private static Map<String, Activity> destoryMap = new HashMap<>();
    private static AppApplication g_appInstance = null;
    /**
     * Application context, null until onCreate runs; Alarm_Receiver and the push thread read it.
     */
    public static Context appContext = null;
    /**
     * Read by onBack and onTrimMemory: false makes leaving the foreground end the process.
     */
    public static boolean isBackgroundRun = false;
    public static boolean g_enableNotification = true;
    public static boolean isFormRecv = false;
    public static String g_pushEventDid = null;
    public static String recvDid = null;

    private static String TAG = "AppApplication";
    public static boolean isLogcatMode = false;
    /**
     * Path of the current log file, set only in logcat mode.
     */
    public static String g_logPath = null;

    /**
     * Null until onCreate has run.
     */
    public static AppApplication getInstance() {
        return g_appInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        g_appInstance = this;
        appContext = getApplicationContext();
        // The OEM picks LuCloudHttpUtil's server address: g_oem_aiboxcam gets the first one, every
        // other OEM the second.
        if (UiUtil.g_current_oem == UiUtil.g_oem_aiboxcam) {
            LuCloudHttpUtil._normal_server_address = "https://apicn.service.example";
        } else {
            LuCloudHttpUtil._normal_server_address = "https://api.service.example";
        }

        CrashHandler crashHandler = CrashHandler.getInstance();
        //注册crashHandler
        crashHandler.init(appContext);

        String logPath = "";
        isLogcatMode = LuDefaultSetting.getLogcatMode(appContext);
        // In logcat mode the log goes to the external "Log" directory in a file named appLog_ plus
        // the start time formatted as yyyyMMddHHmmss; logcat -c clears the buffer and logcat -f
        // then writes new output to that file from a separate process.
        if (isLogcatMode) {
            File dir = getExternalFilesDir("Log");
            if (dir != null) {
                logPath = dir.getPath();
            }
            if (dir != null && !dir.exists()) {
                dir.mkdir();
            }
            logPath = logPath + "/appLog_" + DateUtil.getDateToString(System.currentTimeMillis(), "yyyyMMddHHmmss") + ".txt";
            g_logPath = logPath;
            try {
                Log.i(TAG, "打开本地Log: " + logPath);
                Runtime.getRuntime().exec("logcat -c");
                Runtime.getRuntime().exec("logcat -f " + logPath);
            } catch (IOException e) {
                Log.e(TAG, "Error: 打开本地 Log 失败。");
            }
        }


        Log.d(TAG, "onCreate.....Application");

        // Must come before initPushService, whose thread reads the device list and starts NDT push
        // through the data center.
        LuPPCSDataCenter.getInstance().initDataCenter(getApplicationContext());

        initPushService();
        initImageLoader();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }

        // onBack applies the same rule as onTrimMemory: unless isBackgroundRun is set, every
        // activity is finished and System.exit ends the process.
        new AppFrontBackHelper().register(AppApplication.this, new AppFrontBackHelper.OnAppStatusListener() {
            @Override
            public void onFront() {
                Log.i("guo..", "前台");

            }

            @Override
            public void onBack() {
                Log.i("background", "onBack 后台");

                if (!isBackgroundRun) {
                    Log.d("background", "appapplication onback");
                    ActivityManager.getInstance().finishAll();
                    System.exit(0);
                    return;
                }


            }
        });
        Locale locale = Locale.getDefault();

        Log.d(TAG, "langeuage: " + locale.getLanguage() + " country: " + locale.getCountry());
        // Only language zh with country CN gives paytype 1; zh_TW or en_US, for example, give 3.
        if (locale.getLanguage().equals("zh") && locale.getCountry().equals("CN")) {

            LuCloudHttpUtil.paytype = 1;
        } else {

            LuCloudHttpUtil.paytype = 3;

        }

    }

    /**
     * Skipped for g_oem_look. The thread configures AiPNSDK, then copies AiPNSDK.g_fcmToken to
     * LuHttpUtil and uploads it with type 2 only when it is non-null; FcmUtil starts the DPS
     * server in either case.
     */
    private void initPushService() {
        if (UiUtil.g_current_oem == UiUtil.g_oem_look) {
            return;
        }
        new Thread() {
            @Override
            public void run() {

                AiPNSDK.getInstance().configAiPNSDK(AppApplication.appContext);
                //只初始化ndt 推送
                LuPPCSDataCenter.getInstance().initNDTPush();
                //上传主动获取的fcm token
                LuHttpUtil.g_fcmPushToken = AiPNSDK.g_fcmToken;
                if (AiPNSDK.g_fcmToken != null) {
                    LuHttpUtil.uploadPushToken(AppApplication.appContext, LuPPCSDataCenter.getInstance().getDevlist(), AiPNSDK.g_fcmToken, 2);
                }

                FcmUtil fcmUtil = FcmUtil.getInstance(appContext);
                fcmUtil.starDpsServer();

                super.run();
            }
        }.start();
    }

    /**
     * Uploads both stored push tokens for the current device list, g_umengPushToken as type 1 and
     * g_fcmPushToken as type 2, then has the data center check subscription info.
     */
    public static void uploadPushToken() {
        List<LuCameraModel> list = LuPPCSDataCenter.getInstance().getDevlist();
        LuHttpUtil.uploadPushToken(AppApplication.appContext, list, LuHttpUtil.g_umengPushToken, 1);
        LuHttpUtil.uploadPushToken(AppApplication.appContext, list, LuHttpUtil.g_fcmPushToken, 2);
        LuPPCSDataCenter.getInstance().checkSubscribInfo();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.i("background", "onTrimMemory 后台");
        // TRIM_MEMORY_UI_HIDDEN arrives when the app's whole UI is no longer visible and gets the
        // same exit as onBack; other levels are only logged.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            if (!isBackgroundRun) {
                Log.d("background", "appapplication onTrimMemory");
                ActivityManager.getInstance().finishAll();
                System.exit(0);
            }
            return;
        }
    }


    /**
     * Images are decoded down to 480x800, with power-of-two sampling. The memory cache is a 2 *
     * 1024 * 1024 = 2,097,152-byte LRU, and disk files go under the external "MyApp/files"
     * directory, or the internal cache directory while shared storage is unavailable. Three loader
     * threads take tasks in FIFO order.
     */
    public void initImageLoader() {

        // Sizing: a 480 x 800 ARGB_8888 bitmap takes 480 * 800 * 4 = 1,536,000 bytes, so the
        // 2,097,152-byte memory cache fits one at that size. Loading and failed images show
        // icon_default, and EXIF orientation is applied.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.icon_default)
                .showImageOnFail(R.mipmap.icon_default)
                .resetViewBeforeLoading(false)
                .delayBeforeLoading(0)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();
        File externalDir = getExternalFilesDir("MyApp");
        File cacheDir = externalDir != null ? new File(externalDir.getAbsolutePath() + File.separator + "files") : getCacheDir();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .memoryCacheExtraOptions(480, 800)
                .diskCacheExtraOptions(480, 800, null)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024).memoryCacheSizePercentage(13)

                .diskCache(new UnlimitedDiskCache(cacheDir))
                .diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(1000)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(getApplicationContext()))
                .imageDecoder(new BaseImageDecoder(true))
                .defaultDisplayImageOptions(defaultOptions).writeDebugLogs()
                .build();
        // Installs this configuration in the ImageLoader singleton, which needs one before it can
        // display images.
        ImageLoader.getInstance().init(config);

    }


    /**
     * Returns 0 when the package lookup throws, which callers cannot tell apart from a real
     * version code of 0.
     */
    public static int getAppVersionCode(Context context) {
        int versionCode = 0;
        try {
            // 获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionCode;
    }

}
