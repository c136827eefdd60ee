/*
 * Static helpers shared across the app's screens: settings that depend on the OEM chosen by the
 * mutable g_current_oem (storage folder and service credential strings), dp/px conversion, bitmap
 * loading, tinting, ZXing QR rendering, toasts, activity launching and AlertDialog builders.
 * showProgressDialog, showWaitDialog and dismissWaitDialog share one cached ProgressDialog held in
 * a static field. A show call creates or reuses that dialog, and only dismissing a showing dialog
 * clears the field. isWarningMode and supportSyncTime read the default time zone and locale on
 * every call, so their answers can change while the app runs.
 */
package com.view.ppcs.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.view.ppcs.AppApplication;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

public class UiUtil {


    /**
     * Public and non-final, so any assignment changes the result of every OEM-dependent getter
     * below. Each getter reads it on every call and nothing caches the result. The default of 1
     * equals g_oem_lookcam.
     */
    public static int g_current_oem = 1;
    /**
     * The OEM ids are compared with ==. The credential getters have no branch for g_oem_look (4)
     * or for any value outside 1 to 3, so those OEMs get the empty string.
     */
    public static int g_oem_lookcam = 1;
    public static int g_oem_lookcampro= 2;
    public static int g_oem_aiboxcam = 3;
    public static int g_oem_look = 4;

    /**
     * Returns a per-OEM folder under the app-specific external files dir, ending in '/' so file
     * names can be appended. OEM values without a branch use "LookGeneral". If shared storage is
     * unavailable getExternalFilesDir returns null, and the folder is under the internal files dir.
     */
    public static String getCacheRootPath(Context context) {
        String path;
        if (g_current_oem == g_oem_lookcam) {
            // The trailing '/' lets callers append a file name directly: getCacheRootPath(ctx) +
            // "a.jpg" gives ".../LookCam/a.jpg".
            path = filesDir(context, "LookCam") + '/';
        } else if (g_current_oem == g_oem_lookcampro) {
            path = filesDir(context, "LookCamPro") + '/';
        } else if (g_current_oem == g_oem_aiboxcam) {
            path = filesDir(context, "AIBoxcam") + '/';
        } else if (g_current_oem == g_oem_look) {
            path = filesDir(context, "Look") + '/';
        } else {
            path = filesDir(context, "LookGeneral") + '/';
        }
        return path;

    }

    /**
     * getExternalFilesDir(name) returns the named subfolder under the app-specific external
     * directory and creates it. The fallback File is only a path object, and nothing here creates
     * that internal folder.
     */
    private static String filesDir(Context context, String name) {
        File dir = context.getExternalFilesDir(name);
        return (dir != null ? dir : new File(context.getFilesDir(), name)).getAbsolutePath();
    }

    /**
     * Each credential getter below starts from "" and overwrites it only in the branch that
     * matches g_current_oem. An empty result is how these methods report that the current OEM has
     * no value.
     */
    public static String getUMengAPPKey(){
        String appkey = "";
        if (g_current_oem == g_oem_lookcam) {
            appkey = "YOUR_UMENG_APP_KEY_LOOKCAM";
        } else if (g_current_oem == g_oem_lookcampro) {
            appkey = "YOUR_UMENG_APP_KEY_LOOKCAMPRO";
        } else if (g_current_oem == g_oem_aiboxcam) {
            appkey = "YOUR_UMENG_APP_KEY_AIBOXCAM";
        }
        return appkey;
    }

    public static String getUMengMessageSecret(){
        String pushsecret = "";
        if (g_current_oem == g_oem_lookcam) {
            pushsecret = "YOUR_UMENG_MESSAGE_SECRET_LOOKCAM";
        } else if (g_current_oem == g_oem_lookcampro) {
            pushsecret = "YOUR_UMENG_MESSAGE_SECRET_LOOKCAMPRO";
        } else if (g_current_oem == g_oem_aiboxcam) {
            pushsecret = "YOUR_UMENG_MESSAGE_SECRET_AIBOXCAM";
        }
        return pushsecret;
    }

    public static String getUMengMasterSecret(){
        String massterSecret = "";
        if (g_current_oem == g_oem_lookcam) {
            massterSecret = "YOUR_UMENG_MASTER_SECRET_LOOKCAM";
        } else if (g_current_oem == g_oem_lookcampro) {
            massterSecret = "YOUR_UMENG_MASTER_SECRET_LOOKCAMPRO";
        } else if (g_current_oem == g_oem_aiboxcam) {
            massterSecret = "YOUR_UMENG_MASTER_SECRET_AIBOXCAM";
        }
        return massterSecret;
    }

    public static String getXiaomiAppID(){
        String appid = "";
        if (g_current_oem == g_oem_lookcam) {
            appid = "YOUR_XIAOMI_APP_ID_LOOKCAM";
        } else if (g_current_oem == g_oem_lookcampro) {
            // lookcampro is set to "" explicitly, which gives the same result as an unmatched OEM.
            appid = "";
        } else if (g_current_oem == g_oem_aiboxcam) {
            appid = "YOUR_XIAOMI_APP_ID_AIBOXCAM";
        }
        return appid;
    }

    public static String getXiaomiKey(){
        String key = "";
        if (g_current_oem == g_oem_lookcam) {
            key = "YOUR_XIAOMI_APP_KEY_LOOKCAM";
        } else if (g_current_oem == g_oem_lookcampro) {
            key = "";
        } else if (g_current_oem == g_oem_aiboxcam) {
            key = "YOUR_XIAOMI_APP_KEY_AIBOXCAM";
        }
        return key;
    }


    public static String getHuaweiAppID(){
        String appid = "";
        if (g_current_oem == g_oem_lookcam) {
            appid = "YOUR_HUAWEI_APP_ID_LOOKCAM";
        } else if (g_current_oem == g_oem_lookcampro) {
            // The lookcampro branch returns the same string as the lookcam branch, so these two
            // OEMs share one id here.
            appid = "YOUR_HUAWEI_APP_ID_LOOKCAM";
        } else if (g_current_oem == g_oem_aiboxcam) {
            appid = "YOUR_HUAWEI_APP_ID_AIBOXCAM";
        }
        return appid;
    }

    public static String getOPPOAppKey(){
        String appkey = "";
        if (g_current_oem == g_oem_lookcam) {
            appkey = "YOUR_OPPO_APP_KEY_LOOKCAM";
        } else if (g_current_oem == g_oem_lookcampro) {
            appkey = "YOUR_OPPO_APP_KEY_LOOKCAMPRO";
        } else if (g_current_oem == g_oem_aiboxcam) {
            appkey = "YOUR_OPPO_APP_KEY_AIBOXCAM";
        }
        return appkey;
    }

    public static String getOPPOAppSecret(){
        String pushsecret = "";
        if (g_current_oem == g_oem_lookcam) {
            pushsecret = "YOUR_OPPO_APP_SECRET_LOOKCAM";
        } else if (g_current_oem == g_oem_lookcampro) {
            pushsecret = "YOUR_OPPO_APP_SECRET_LOOKCAMPRO";
        } else if (g_current_oem == g_oem_aiboxcam) {
            pushsecret = "YOUR_OPPO_APP_SECRET_AIBOXCAM";
        }
        return pushsecret;
    }

    public static String getMeizuAPPID(){
        String appid = "";
        if (g_current_oem == g_oem_lookcam) {
            appid = "YOUR_MEIZU_APP_ID_LOOKCAM";
        } else if (g_current_oem == g_oem_lookcampro) {
            appid = "YOUR_MEIZU_APP_ID_LOOKCAMPRO";
        } else if (g_current_oem == g_oem_aiboxcam) {
            appid = "YOUR_MEIZU_APP_ID_AIBOXCAM";
        }
        return appid;
    }

    public static String getMeizuAPPKey(){
        String appkey = "";
        if (g_current_oem == g_oem_lookcam) {
            appkey = "YOUR_MEIZU_APP_KEY_LOOKCAM";
        } else if (g_current_oem == g_oem_lookcampro) {
            appkey = "YOUR_MEIZU_APP_KEY_LOOKCAMPRO";
        } else if (g_current_oem == g_oem_aiboxcam) {
            appkey = "YOUR_MEIZU_APP_KEY_AIBOXCAM";
        }
        return appkey;
    }

    public static String getFCMSecretKey() {
        String fcm = "";
        if (g_current_oem == g_oem_lookcam) {
            fcm = "YOUR_FCM_SERVER_KEY_LOOKCAM";
        } else if (g_current_oem == g_oem_lookcampro) {
            fcm = "";
        } else if (g_current_oem == g_oem_aiboxcam) {
            fcm = "YOUR_FCM_SERVER_KEY_AIBOXCAM";
        }
        return fcm;
    }

    public static String getWeixinAppID() {
        String weixinId = "";
        if (g_current_oem == g_oem_lookcam) {
            weixinId = "YOUR_WEIXIN_APP_ID_LOOKCAM";
        } else if (g_current_oem == g_oem_lookcampro) {
        } else if (g_current_oem == g_oem_aiboxcam) {
            weixinId = "YOUR_WEIXIN_APP_ID_AIBOXCAM";
        }
        return weixinId;
    }

    public static String getPaypalClientID(boolean sandbox) {
        String clientID = "";
        // sandbox chooses between two strings only for lookcam and aiboxcam. For every other OEM
        // the flag is ignored and "" is returned.
        if (g_current_oem == g_oem_lookcam) {
            if (sandbox) {
                clientID = "YOUR_PAYPAL_CLIENT_ID_LOOKCAM_SANDBOX";
            } else {
                clientID = "YOUR_PAYPAL_CLIENT_ID_LOOKCAM";
            }
        } else if (g_current_oem == g_oem_lookcampro) {
        } else if (g_current_oem == g_oem_aiboxcam) {
            if (sandbox) {
                clientID = "YOUR_PAYPAL_CLIENT_ID_AIBOXCAM_SANDBOX";
            } else {
                clientID = "YOUR_PAYPAL_CLIENT_ID_AIBOXCAM";
            }

        }
        return clientID;
    }


    /**
     * px转成dip
     */
    private int px2dip(float pxValue, Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5f before the int cast rounds non-negative values to nearest: 301px at density
        // 2.0 gives 150.5 + 0.5 = 151.
        return (int) (pxValue / scale + 0.5f);
    }
    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in the other direction, e.g. 10dp at density 2.75 gives 27.5 + 0.5 = 28.
        // The cast truncates toward zero, so -1.4dp at density 1 gives -0.9, which becomes 0
        // rather than -1.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 加载本地图片
     */
    public static Bitmap getLocalBitmap(String url) {
        // try-with-resources closes the stream after decoding. An unopenable path throws
        // FileNotFoundException (an IOException) and returns null. decodeStream also returns null
        // for a file it cannot decode as an image, so callers see null in both cases.
        try (FileInputStream fis = new FileInputStream(url)) {
            return BitmapFactory.decodeStream(fis);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap getLastSnap(Context context, LuCameraModel model)
    {
        Bitmap bitmap = null;
        // new File(null) throws NullPointerException, so model.previewPath must be set. A missing
        // file returns null without calling the decoder.
        File mFile = new File(model.previewPath);
        if(mFile.exists()){
            Log.i("images", "snapshot is not null");
            // Concatenating "" turns the absolute File into its path string.
            String imagePath = mFile.getAbsoluteFile() + "";
            Log.i("images", "snapshot:" + mFile.getAbsoluteFile());
            bitmap = UiUtil.getLocalBitmap(imagePath);
        }
        return bitmap;
    }

    /**
     * The single dialog used by showProgressDialog, showWaitDialog and dismissWaitDialog. Being
     * static, it keeps the Context it was built with until the field is cleared.
     */
    private static ProgressDialog progressDialog;
    public static ProgressDialog showProgressDialog(Context context, String msg) {
        // When a dialog is already cached it is returned as is, so msg is ignored and the earlier
        // message stays. Nothing here calls show(); the caller does.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(msg);
            // Every dismissal of this dialog, including through dismissWaitDialog, sets
            // AppApplication.recvDid to null and isFormRecv to false, but only when recvDid was
            // non-null. When recvDid is already null, isFormRecv is left unchanged.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (AppApplication.recvDid != null) {
                        AppApplication.recvDid = null;
                        AppApplication.isFormRecv = false;
                    }
                }
            });
        }
        return progressDialog;
    }

    /* 取消加载对话框*/
    public static void dismissProgressDialog(ProgressDialog progressDialog) {
        // Acts only on the dialog passed in, not on the static field. The cached field therefore
        // stays set, and a later showWaitDialog finds it not showing and builds a new dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public static void setSelectorDrawable(ImageView view, int pressColor, int nomalColor) {
        // setImageTintList needs API 21, so on older devices the view stays untinted and both
        // colors are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {//>=21
            // State specs are checked in order and the first match wins. A pressed view gets
            // pressColor, any other enabled view gets nomalColor, and a disabled view matches
            // neither row.
            ColorStateList colorstatelist =
                    new ColorStateList(
                            new int[][]
                                    {
                                            new int[]{android.R.attr.state_pressed}, //pressed
                                            new int[]{android.R.attr.state_enabled}  //defult
                                    },
                            new int[]
                                    {
                                            pressColor,
                                            nomalColor
                                    }
                    );
            view.setImageTintList(colorstatelist);
        }
    }

    public static void setSelectorBackground(ImageView view, int pressColor, int nomalColor) {
        // Same state list as setSelectorDrawable, applied to the background tint instead of the
        // image tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {//>=21
            ColorStateList colorstatelist =
                    new ColorStateList(
                            new int[][]
                                    {
                                            new int[]{android.R.attr.state_pressed}, //pressed
                                            new int[]{android.R.attr.state_enabled}  //defult
                                    },
                            new int[]
                                    {
                                            pressColor,
                                            nomalColor
                                    }
                    );
            view.setBackgroundTintList(colorstatelist);
        }
    }

    /**
     * The text is used only when no dialog is cached yet. A cached dialog that no longer shows
     * (cancelled with the back key) may belong to a finished activity, so it is replaced by one
     * built for ctx.
     */
    public static void showWaitDialog(Context ctx, String text) {
        if(progressDialog != null && !progressDialog.isShowing()) {
            progressDialog = null;
        }
        if(progressDialog == null) {
            progressDialog = showProgressDialog(ctx, text);
        }
        // Calling show() on a dialog that is already showing leaves that one dialog visible, so
        // repeated calls do not stack dialogs.
        progressDialog.show();
    }

    /**
     * The field is reset only when the dialog is showing. A built but hidden dialog stays cached
     * with its old message until the next showWaitDialog replaces it.
     */
    public static void dismissWaitDialog() {
        if(null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Clearing the field lets the next showWaitDialog build a dialog with its own context
            // and message.
            progressDialog = null;
        }
    }

    public static void showMsg(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }

    public static void showMsgShort(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    public static boolean isWarningMode() {
        // For g_oem_look the result depends only on Wi-Fi mode: it is true when
        // LuPPCSDataCenter.isAPModeWifi() returns false. Every other OEM checks the device's
        // locale and time zone instead.
        if (g_current_oem == g_oem_look) {
            return !LuPPCSDataCenter.isAPModeWifi();
        } else {
            // getOffset at the current instant includes daylight saving, and the float division
            // gives hours: UTC+8 gives 28800000 / 3600000 = 8.0, and UTC+5:30 gives 5.5.
            float timezone = (float) TimeZone.getDefault().getOffset(new Date().getTime()) / (60 * 60 * 1000);
            Log.d("timezone", "timezone = " + timezone);
            Locale locale = Locale.getDefault();
            String language = locale.getLanguage();
            String country = locale.getCountry();
            Log.d("timezone", "language = " + language + " country = " + country);
            // All three conditions must hold. For example, zh_TW at UTC+8 returns false because
            // the country is TW, and zh_CN at UTC+9 returns false because of the offset.
            if (language.startsWith("zh") && country.startsWith("CN") && timezone == 8) {
                return true;
            } else {
                return  false;
            }
        }

    }

    public static boolean supportSyncTime(String did) {

        // The offset is in seconds. Any zone west of UTC, e.g. UTC-5 = -18000, returns true before
        // did is checked, so a null did is accepted there.
        long timezone = TimeZone.getDefault().getOffset(new Date().getTime()) / (1000);
        if (timezone < 0) {
            return true;
        }

        // Past the time zone check, a null id or one shorter than 12 characters returns false.
        if (did != null && did.length() >= 12 ) {
            // An id starting with "G" is accepted without parsing its digits.
            if (did.startsWith("G")) return true;
            try {
                // Parses the six characters after the first as a decimal int, and non-numeric text
                // throws and returns false. "A020002BCDEF" gives 20002, which lies in [20002,
                // 315000), so the result is false. "A315000BCDEF" gives 315000, which is outside
                // that range, so the result is true.
                int value = Integer.valueOf(did.substring(1, 7));
                Log.d("appoint", did + " id number is " + value);
                if (value >= 20002 && value < 315000) {
                    return false;
                }
            } catch (Exception exception) {
                return false;
            }
        } else {
            return false;
        }

        // Reached by ids of 12 or more characters whose parsed number lies outside the range.
        return  true;
    }

    public static void gotoActivity(Context ctx, Class<?> cls, Bundle data) {
        // A null class or context is ignored and no activity starts.
        if (cls != null && ctx != null) {
            Intent intent = new Intent();
            intent.setClass(ctx, cls);
            // NEW_TASK allows starting from a non-Activity Context such as the application.
            // CLEAR_TOP with SINGLE_TOP reuses a running instance of cls: the activities above it
            // are finished and the intent goes to its onNewIntent instead of recreating it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (data != null) {
                intent.putExtras(data);
            }
            ctx.startActivity(intent);

        }
    }

    ///创建二维码
    public static Bitmap createQrcode(String contentString) {
        Bitmap bitmap = null;
        try {
            Hashtable hints = new Hashtable();
            // The UTF-8 hint makes ZXing encode non-ASCII content as UTF-8 bytes.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // 图像数据转换，使用了矩阵转换
            BitMatrix bitMatrix = new QRCodeWriter().encode(contentString,
                    BarcodeFormat.QR_CODE, 640, 640, hints);
            // Filled row by row at index y * 640 + x, so the cell at x = 3, y = 2 lands at 1283.
            int[] pixels = new int[640 * 640];
            // 下面这里按照二维码的算法，逐个生成二维码的图片，
            // 两个for循环是图片横列扫描的结果
            for (int y = 0; y < 640; y++) {
                for (int x = 0; x < 640; x++) {
                    if (bitMatrix.get(x, y)) {
                        // Set modules become opaque black and clear modules opaque white, so the
                        // bitmap has no transparent pixels.
                        pixels[y * 640 + x] = 0xff000000;
                    } else {
                        pixels[y * 640 + x] = 0xffffffff;
                    }
                }
            }

            bitmap = Bitmap.createBitmap(640, 640,
                    Bitmap.Config.ARGB_8888);
            // A stride of 640 equals the row width, so the rows are copied back to back.
            bitmap.setPixels(pixels, 0, 640, 0, 0, 640, 640);

        } catch (Exception e) {
            // Any failure, including WriterException or an empty or null contentString, returns
            // null rather than a partial bitmap.
            return null;
        }
        return bitmap;
    }

    /**
     * Invoked only from the OK button. Cancelling or pressing back sends no notification.
     */
    public interface  LuConfirmDialogInterface {
        void  didClickedOK();
    }

    /* 显示二次确认对话框*/
    public static void showConfirmDialog(Context context,String title,String content, String cancleButtonTtile, String okButtonTitle, LuConfirmDialogInterface callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Title and message are set only when non-null, so a null title gives a dialog with no
        // title area.
        if (title != null) {
            builder.setTitle(title);
        }
        if (content != null) {
            builder.setMessage(content);
        }

        // Button titles come from the caller here, while the four-argument overload uses the
        // global_ok and global_cancel string resources.
        builder.setNegativeButton(cancleButtonTtile ,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                builder.create().dismiss();
            }
        });
        builder.setPositiveButton(okButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null callback is allowed, and the button then only closes the dialog.
                if (callback != null) {
                    callback.didClickedOK();
                }
                builder.create().dismiss();
            }
        });
        builder.create();
        builder.show();
    }

    /* 显示二次确认对话框*/
    public static void showConfirmDialog(Context context,String title,String content, LuConfirmDialogInterface callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (title != null) {
            builder.setTitle(title);
        }
        if (content != null) {
            builder.setMessage(content);
        }

        builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.didClickedOK();
                }
                builder.create().dismiss();
            }
        });
        // A null listener still shows the cancel button, and pressing it just closes the dialog.
        builder.setNegativeButton(R.string.global_cancel,null);
        builder.create();
        builder.show();
    }

    /* 显示单一确认对话框*/
    public static void showOnlyOKDialog(Context context,String title,String content, LuConfirmDialogInterface callback) {

        // Delegates with cancelable set to false, so the back key and outside taps do not close
        // the dialog.
        showOnlyOKDialog(context, title, content, false, callback);
    }

    public static void showOnlyOKDialog(Context context, String title, String content, boolean cancelable, LuConfirmDialogInterface callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (title != null) {
            builder.setTitle(title);
        }
        if (content != null) {
            builder.setMessage(content);
        }

        builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.didClickedOK();
                }
                builder.create().dismiss();
            }
        });
        // When cancelable is false, the OK button is the user's only way to close the dialog, so
        // that path runs the callback.
        builder.setCancelable(cancelable);
        builder.create();
        builder.show();
    }
}
