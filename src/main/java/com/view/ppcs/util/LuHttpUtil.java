package com.view.ppcs.util;

import android.content.Context;
import android.util.Log;

import com.view.ppcs.Adapter.LuMessageModel;
import com.view.ppcs.Adapter.LuMessageSQLiteOpenHelper;
import com.view.ppcs.AppApplication;
import com.view.ppcs.DataCenter.LuCameraModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the alarm-message server: the push-token upload and the message queries. The server
 * is the device's LuCameraModel.serverAddr() unless _msg_server_address is set. Every request is a
 * synchronous form POST, so call these off the main thread.
 */
public class LuHttpUtil {
    private static String TAG = "LuHttpUtil";

    /**
     * Tokens handed over by the umeng and FCM push services; null until one arrives.
     */
    public static String g_umengPushToken = null;
    public static String g_fcmPushToken = null;

    /**
     * When set (e.g. "http://127.0.0.1:8765/4gcardv/"), used instead of the device's own message
     * server address.
     */
    public static String _msg_server_address = null;

    private static final String _api_query_msg = "queryMsgFromMsgid";
    private static final String _api_upload_push_token = "uploadPushToken";

    private static String serverFor(String serverAddr) {
        return _msg_server_address != null ? _msg_server_address : serverAddr;
    }

    /**
     * Registers the token (tokenType 1 umeng, 2 FCM) for every device of the list not yet
     * registered with this token type. The devices done are remembered in LuDefaultSetting, so a
     * device is sent again only after it left the list or the record was cleared.
     */
    public static void uploadPushToken(Context context, List<LuCameraModel> devices, String token, int tokenType) {
        if (token == null || devices == null) {
            return;
        }
        List<String> uploaded = LuDefaultSetting.getUploadedDevids(context, tokenType);
        StringBuilder done = new StringBuilder();
        for (LuCameraModel cam : new ArrayList<LuCameraModel>(devices)) {
            String devid = cam.p2pId();
            boolean ok = uploaded.contains(devid);
            if (!ok) {
                FormBody body = new FormBody.Builder()
                        .add("devid", devid)
                        .add("token", token)
                        .add("tokenType", Integer.valueOf(tokenType).toString())
                        .build();
                String result = postRequest(serverFor(cam.serverAddr()) + _api_upload_push_token, body);
                try {
                    ok = result != null && new JSONObject(result).getInt("result") == 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (ok) {
                done.append(devid).append(",");
            }
        }
        LuDefaultSetting.setUploadedDevids(context, tokenType, done.toString());
    }

    /**
     * Asks the server for messages of devid (type 3 the newest, type 1 those older than msgid),
     * stores them in LuMessageSQLiteOpenHelper and returns the server's array, or null when the
     * request fails.
     */
    public static JSONArray queryMsgFromMsgid(long msgid, int type, String pwd, String devid, String serverAddr) {
        FormBody body = new FormBody.Builder()
                .add("devid", devid)
                .add("msgid", Long.valueOf(msgid).toString())
                .add("type", Integer.valueOf(type).toString())
                .add("pwd", pwd)
                .build();
        String result = postRequest(serverFor(serverAddr) + _api_query_msg, body);
        if (result == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(result);
            List<LuMessageModel> models = new ArrayList<LuMessageModel>();
            for (int i = 0; i < array.length(); i++) {
                models.add(new LuMessageModel(AppApplication.appContext, array.getJSONObject(i), devid));
            }
            LuMessageSQLiteOpenHelper.getInstance(AppApplication.appContext).insertMessages(models);
            Log.d(TAG, "stored " + models.size() + " messages of " + devid);
            return array;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The reply body of a 2xx answer, otherwise null.
     */
    private static String postRequest(String url, FormBody body) {
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.d(TAG, "will send request to url " + request.url());
            OkHttpClient httpClient = new OkHttpClient().newBuilder()
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build();
            Response response = httpClient.newCall(request).execute();
            try {
                if (!response.isSuccessful()) {
                    Log.d(TAG, "http error " + response.code());
                    return null;
                }
                return response.body().string();
            } finally {
                response.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
