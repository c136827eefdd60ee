/*
 * Turns push messages into one system notification that opens the app for the device they concern.
 * sendNotification finds the device by matching the message body against the loaded device list.
 * showNotifications decodes a Base64 payload of device id, message and type, then takes the title
 * and text from string resources. Both paths end in doShowFCMNotification, which picks the target
 * screen from MainActivity's init flag, builds the pending intent and posts the notification. On
 * API 26 and newer it posts through a channel with sound; below that it uses the older builder.
 */
package com.view.ppcs.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.view.ppcs.DataCenter.DeviceDB;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.activity.VideoActivity;

import java.util.List;

public class Notifications {

    private DeviceDB deviceDB;
    private Context context;
    /**
     * Log tag used by showNotifications.
     */
    private String className = "AiPN.Notifications";
    private static Notifications notifications;

    public Notifications(Context context) {
        deviceDB = new DeviceDB(context);
        this.context = context;
    }

    /**
     * Creates the shared instance lazily from the first context passed in. Later calls return that
     * instance and ignore their argument, so the first context is held in a static field for the
     * life of the process.
     */
    public static Notifications getInstance(Context context) {
        if (notifications == null) {
            notifications = new Notifications(context);
        }
        return notifications;
    }

    public void sendNotification(Context context, String title, String body){
        Log.d("Service","will show notification...title: " + title+ " body: " + body);
        // Returns without showing anything when no device list is loaded yet, so pushes that
        // arrive before the list exists are dropped.
        List<LuCameraModel> devlist =  LuPPCSDataCenter.getInstance().getDevlist();
        if (devlist == null){
            return ;
        }
        String devid = null;
        // Picks the first device, in list order, whose id appears anywhere in the body. If no
        // device matches, nothing is shown.
        for (LuCameraModel cam : devlist) {
            if (body.contains(cam.devId)) {
                devid = cam.devId;
                break;
            }
        }
        if (devid == null){
            return ;
        }
        Log.d("Service", "will show notification..." + devid);
        // Prefixes both title and body with FCM so that the shown text marks where the push came
        // from.
        doShowFCMNotification(devid, "FCM" + title, "FCM" + body);
    }

    // Base64
    public void showNotifications(String did, String msg, boolean  isFCM) throws Exception {
        // Decodes the Base64 message into text. Input that is not valid Base64 throws, and the
        // exception reaches the caller through the throws clause.
        String payload = new String(Base64.decode(msg.getBytes(), Base64.DEFAULT));
        //[devid,message,type]
        payload = payload.replace("[", "");
        payload = payload.replace("]", "");
        payload = payload.replace("\"", "");
        // Example: the decoded payload ["cam1","hello","dbl"] loses its brackets and quotes to
        // become cam1,hello,dbl. That splits into three fields: device id, message and type.
        String[] strs = payload.split(",");

        String title = "";
        String content = "";
        String devId = did;

        // Exactly three fields means the payload names its own device, which overrides did. A
        // message containing a comma gives more fields and falls to the else branch: there did is
        // used and only the text before that comma is shown.
        if (strs.length == 3) {// dps
            devId = strs[0];
            String fuctionType = strs[2];
            // The type lock uses the fixed recv_title and recv_content texts with only the device
            // id filled in. Any other type formats the message field into recv_content_dps.
            if (fuctionType.equals("lock")) {
                title = context.getString(R.string.recv_title);
                Log.v(className, "DPS_RecvNotify:content= " + payload);

                content = String.format(context.getString(R.string.recv_content), devId);
                if (isFCM) {
                    content = "FCM" + content;
                }
            } else { // dbl
                title = context.getString(R.string.recv_title_dps);
                Log.v(className, "DPS_RecvNotify:content= " + payload);
                String message = payload.split(",")[1];
                content = String.format(context.getString(R.string.recv_content_dps), devId, message);
                if (isFCM) {
                    content = "FCM" + content;
                }
            }

        } else {
            // Payloads with any field count other than three use the caller's did. With a single
            // field there is no index 1, so the catch shows the same title with an empty message.
            try {
                title = context.getString(R.string.recv_title_dps);
                Log.v(className, "DPS_RecvNotify:content= " + payload);
                String message = payload.split(",")[1];
                content = String.format(context.getString(R.string.recv_content_dps), did, message);
                if (isFCM) {
                    content = "FCM" + content;
                }
            } catch (Exception e) {
                title = context.getString(R.string.recv_title_dps);
                content = String.format(context.getString(R.string.recv_content_dps), did, "");
                if (isFCM) {
                    content = "FCM" + content;
                }
            }
        }
        Log.v(className, "DPS_RecvNotify:" + devId);
        doShowFCMNotification(devId, title, content);
    }

    public void doShowFCMNotification(String did, String title, String content) {

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id and name are fixed, so every notification shares one channel. On API 26
        // and newer, the sound and vibration set when the channel is first created stay in effect,
        // because creating an existing channel again does not change them.
        String channelId = "Push";
        String channelName = "Push";


        // If MainActivity has already initialised, a tap opens VideoActivity directly with the
        // device id. Otherwise the tap starts MainActivity with the same devid extra, carried in a
        // bundle.
        Intent intent;
        Bundle bundle;
        //if main activity is initialized, the notification opens video
        if (MainActivity.g_didInitMainActivity) {
            Log.d("service","will open video by fcm notification " + did);
            intent = new Intent();
            intent.putExtra("devid", did);
            intent.setClass(context, VideoActivity.class);
        } else {
            Log.d("service","show fcm as background mode");
            bundle = new Bundle();
            bundle.putString("devid", did);
            intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(context, MainActivity.class);
        }

        PendingIntent pIntent;
        // From API 31 a pending intent must declare its mutability, hence FLAG_IMMUTABLE. The
        // fixed request code 110 makes each call replace the previous pending intent, so a tap
        // delivers only the latest device id.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            pIntent = PendingIntent.getActivity(context, 110, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getActivity(context, 110, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        // 构建的是通知
        Bitmap LargeBitmap = BitmapFactory.decodeResource(
                context.getResources(), R.mipmap.icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 创建通知通道
            String alarmPath = "android.resource://" + context.getPackageName() + "/" + R.raw.alarm;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            // The sound is the bundled alarm raw resource, given as an android.resource URI;
            // passing null attributes leaves the audio attributes at their defaults.
            notificationChannel.setSound(Uri.parse(alarmPath), null);
            notificationChannel.enableVibration(true);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // 设置要通知的信息，使用上面创建的通知通道
            Notification notification = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.mipmap.icon) // 设置通知的icon
                    .setLargeIcon(LargeBitmap)//设置通知的icon图片
                    .setContentIntent(pIntent)
                    .setTicker(title)
                    .setContentText(content)
                    .setContentTitle(title)
                    .setAutoCancel(true).build();
            // Every post reuses id 0, so each new push replaces the notification already shown
            // instead of adding another.
            notificationManager.notify(0, notification);

        } else {
            // Below API 26 there are no channels, so priority, vibration and sound are set on the
            // notification itself. Default vibration needs the VIBRATE permission.
            Notification.Builder mBuilder = new Notification.Builder(context)
                    .setSmallIcon(R.mipmap.icon) // 设置通知的icon
                    .setLargeIcon(LargeBitmap)//设置通知的icon图片
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(pIntent)
                    .setTicker(title)
                    .setContentText(content) // 设置内容
                    .setContentTitle(title); // 设置标题
            //设置震动,必须添加震动权限
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            Notification mNotification = mBuilder.build();
            // The sound is assigned after build through the public field, using the same alarm URI
            // as the channel path.
            mNotification.sound = Uri.parse("android.resource://" + context.getPackageName() +"/" + R.raw.alarm);
            notificationManager.notify(0, mNotification);
        }


    }
}
