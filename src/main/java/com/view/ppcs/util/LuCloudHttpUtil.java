/*
 * Static helpers for a cloud-recording and payment HTTP API. Each public request method puts its
 * arguments into a string-to-string map, appends a fixed path to the shared
 * _normal_server_address, and passes both to postRequest. postRequest sends a form-encoded POST on
 * the calling thread and returns the parsed JSON reply, or null when the network call or JSON
 * parsing fails. The static fields _normal_server_address and paytype are shared by all calls, and
 * _normal_server_address must be assigned before any request is made. stringForErrorCode turns the
 * server's numeric error codes into localized text.
 */
package com.view.ppcs.util;

import android.content.Context;
import android.util.Log;

import com.view.ppcs.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class LuCloudHttpUtil {

    private static String TAG = "LuCloudHttpUtil";

    public static final boolean g_paypalSandboxEnvirment = false;

    public static final int LuCloudError_invalid_param = 1;
    public static final int LuCloudError_syserr = 2;
    public static final int LuCloudError_neterror = 101;
    public static final int LuCloudError_verify_failed = 102;
    public static final int LuCloudError_invalid_order = 103;

    public static final int LuCloudPayType_weixin_alipay = 1;
    public static final int LuCloudPayType_apple = 2;
    public static final int LuCloudPayType_paypal = 3;

    /**
     * Shared payment channel. priceUnit reads it, and getServicePriceList sends it as price_type,
     * so changing it changes both the currency symbol and the price list that is requested.
     */
    public static int paytype = LuCloudPayType_weixin_alipay;
    /**
     * Only the PayPal channel gives "$". The weixin_alipay and apple channels, and any other
     * value, give "¥".
     */
    public static String priceUnit() {
        return paytype == LuCloudPayType_paypal ? "$" : "¥";
    }

    public static final int LuCloudRecordType_allday = 1;
    public static final int LuCloudRecordType_alarm = 2;
    public static final int LuCloudRecordType_alarm_pic = 3;

    public static final int LuOrderType_valid = 1;
    public static final int LuOrderType_unused = 2;
    public static final int LuOrderType_invalid = 3;

    public static final String _lookcam_server_address = "https://api.cloudservice.example";
    public static final String _aiboxcam_server_address = "https://apicn.cloudservice.example";
    /**
     * Base URL that every request method concatenates with its path. It is not assigned in this
     * class, so it must be set before the first API call.
     */
    public static String _normal_server_address;

    public static final int _alipay_error_ok = 9000;
    public static final int _alipay_error_paying = 8000;
    public static final int _alipay_error_repeat = 5000;
    public static final int _alipay_error_neterror = 6002;
    public static final int _alipay_error_canceled = 6001;
    public static final int _alipay_error_payfailed = 4000;
    public static final int _alipay_error_unknow = 6004;

    private static final String _api_get_device_info = "/app/getDeviceInfo";
    private static final String _api_get_service_price_list = "/app/getServicePriceList";
    private static final String _api_get_cloud_state = "/app/cloudIndex";
    private static final String _api_enable_cloud_upload = "/app/cloudConfig";
    private static final String _api_get_service_list = "/app/serviceList";
    private static final String _api_get_cloud_file_list = "/app/getCloudFileList";
    private static final String _api_get_cloud_file_signed_path = "/app/getDownPresignedURL";

    // 删除某个时间段内的录像
    private static final String _api_delete_cloud_by_time = "/app/deleteVideoFile";
    // 删除所有的录像，is_delete_service字段固定传0
    private static final String _api_delete_all_cloud = "/app/removeAllVideoFile";
    // 获取某天的录像信息
    private static final String _api_get_cloud_file_by_ruler = "/app/getCloudFileRuler";
    // 获取某个开始时间之后的录像地址
    private static final String _api_get_cloud_file_sign_by_ruler = "/app/getPlayPresignedURL";

    private static final String _api_query_order = "/app/queryOrder";
    private static final String _api_create_order = "/app/createOrder";
    private static final String _api_check_apple_pay_result = "/app/applePayCallbackByAPP";
    private static final String _api_check_paypal_result = "/app/paypalCallbackByAPP";

    /**
     * Returns the server's JSON reply, or null under the same failure rules as postRequest; the
     * methods below follow the same pattern.
     */
    public static JSONObject getDeviceBuyInfo(String devid) {
        Map<String, String> param = new HashMap<>();
        param.put("device_id", devid);

        String server = _normal_server_address + _api_get_device_info;
        Log.i(TAG, "server: " + server + " param: " + param.toString());
        JSONObject result = postRequest(server, param);
        return result;
    }

    public static JSONObject getServicePriceList(String devid) {
        Map<String, String> param = new HashMap<>();
        param.put("device_id", devid);
        // The client's current local time is formatted as "yyyy-MM-dd HH:mm:ss", a 19-character
        // string, so the server can price against the request moment.
        param.put("date_time", DateUtil.getDateToString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        // Sends the current paytype as a decimal string, e.g. 3 for PayPal, so that the returned
        // prices belong to the active payment channel.
        param.put("price_type", Integer.valueOf(paytype).toString());

        String server = _normal_server_address + _api_get_service_price_list;
        Log.i(TAG, "server: " + server + " param: " + param.toString());
        JSONObject result = postRequest(server, param);
        return result;
    }

    public static JSONObject getCloudInfoForDevid(String devid) {
        Map<String, String> param = new HashMap<>();
        param.put("device_id", devid);

        String server = _normal_server_address + _api_get_cloud_state;
        Log.i(TAG, "server: " + server + " param: " + param.toString());
        JSONObject result = postRequest(server, param);
        return result;
    }

    public static JSONObject enableCloudUpload(String devid, boolean enable) {
        Map<String, String> param = new HashMap<>();
        param.put("device_id", devid);
        // The server receives "1" for enable and "0" for disable, not a JSON boolean.
        param.put("user_is_open", enable ? "1" : "0");

        String server = _normal_server_address + _api_enable_cloud_upload;
        Log.i(TAG, "server: " + server + " param: " + param.toString());
        JSONObject result = postRequest(server, param);
        return result;
    }

    public static JSONObject getCloudHistoryForDevid(String devid) {
        Map<String, String> param = new HashMap<>();
        param.put("device_id", devid);

        String server = _normal_server_address + _api_get_service_list;
        Log.i(TAG, "server: " + server + " param: " + param.toString());
        JSONObject result = postRequest(server, param);
        return result;
    }

    /**
     * start and limit are converted to decimal strings; for example, start 20 and limit 10 are
     * sent as "20" and "10" alongside the day string.
     */
    public static JSONObject getCloudFilesForDevid(String devid, String day, int start, int limit) {
        Map<String, String> param = new HashMap<>();
        param.put("device_id", devid);
        param.put("day", day);
        param.put("limit", Integer.valueOf(limit).toString());
        param.put("start", Integer.valueOf(start).toString());

        String server = _normal_server_address + _api_get_cloud_file_list;
        Log.i(TAG, "server: " + server + " param: " + param.toString());
        JSONObject result = postRequest(server, param);
        return result;
    }

    /**
     * Requests a presigned download URL for one file, identified by the numeric file_id from the
     * cloud file list.
     */
    public static JSONObject getSignedPathForFile(String devid, int file_id) {
        Map<String, String> param = new HashMap<>();
        param.put("device_id", devid);
        param.put("file_id", Integer.valueOf(file_id).toString());

        String server = _normal_server_address + _api_get_cloud_file_signed_path;
        Log.i(TAG, "server: " + server + " param: " + param.toString());
        JSONObject result = postRequest(server, param);
        return result;
    }

    // 删除某个时间段内的录像
    public static JSONObject deleteCloudFilesWithStartTime(String devid, String startTime, String endTime) {
        Map<String, String> param = new HashMap<>();
        param.put("device_id", devid);
        param.put("begin_time", startTime);
        param.put("end_time", endTime);

        String server = _normal_server_address + _api_delete_cloud_by_time;
        Log.i(TAG, "server: " + server + " param: " + param.toString());
        JSONObject result = postRequest(server, param);
        return result;
    }

    // 删除所有的录像
    // is_delete_service固定传0，不删除服务
    public static JSONObject deleteAllCloudFilesForDevid(String devid) {
        Map<String, String> param = new HashMap<>();
        param.put("device_id", devid);
        // The file flag is always "1", so this call deletes the recordings each time while the
        // service flag keeps the service.
        param.put("is_delete_file", "1");
        param.put("is_delete_service", "0");

        String server = _normal_server_address + _api_delete_all_cloud;
        Log.i(TAG, "server: " + server + " param: " + param.toString());
        JSONObject result = postRequest(server, param);
        return result;
    }

    // 查询某天的录像信息
    public static JSONObject cloudRecordInfoByDate(String devid, String day) {
        Map<String, String> param = new HashMap<>();
        param.put("device_id", devid);
        param.put("day", day);

        String server = _normal_server_address + _api_get_cloud_file_by_ruler;
        Log.i(TAG, "server: " + server + " param: " + param.toString());
        JSONObject result = postRequest(server, param);
        return result;
    }

    // 查询某个开始时间之后的录像地址(只传开始时间)
    public static JSONObject getCloudFileUrlByDateTime(String devid, String begin) {
        Map<String, String> param = new HashMap<>();
        param.put("device_id", devid);
        param.put("begin_time", begin);

        String server = _normal_server_address + _api_get_cloud_file_sign_by_ruler;
        Log.i(TAG, "server: " + server + " param: " + param.toString());
        JSONObject result = postRequest(server, param);
        return result;
    }

    /**
     * The pay type comes from the caller rather than from the shared paytype field, so the two can
     * differ.
     */
    public static JSONObject createOrderWithDevid(String devid, String serviceId, int payType) {
        Map<String, String> param = new HashMap<>();
        param.put("device_id", devid);
        param.put("service_id", serviceId);
        param.put("pay_type", Integer.valueOf(payType).toString());

        String server = _normal_server_address + _api_create_order;
        Log.i(TAG, "server: " + server + " param: " + param.toString());
        JSONObject result = postRequest(server, param);
        return result;
    }

    public static JSONObject queryOrderInfo(String devid, String orderId) {
        Map<String, String> param = new HashMap<>();
        param.put("device_id", devid);
        param.put("order_id", orderId);

        String server = _normal_server_address + _api_query_order;
        Log.i(TAG, "server: " + server + " param: " + param.toString());
        JSONObject result = postRequest(server, param);
        return result;
    }

    public static JSONObject checkPayPalOrder(String devid, String orderId, String sign_string) {
        Map<String, String> param = new HashMap<>();
        param.put("device_id", devid);
        param.put("order_id", orderId);
        param.put("sign_string", sign_string);
        // system_type follows the compile-time constant g_paypalSandboxEnvirment; with it false,
        // "live" is always sent.
        param.put("system_type", g_paypalSandboxEnvirment ? "test" : "live");

        String server = _normal_server_address + _api_check_paypal_result;
        Log.i(TAG, "server: " + server + " param: " + param.toString());
        JSONObject result = postRequest(server, param);
        return result;
    }

    /**
     * Builds a form body from the map, POSTs it to url, and parses the whole response body as a
     * JSONObject. The HTTP status code is not inspected, so an error response whose body is valid
     * JSON is still returned as a result.
     */
    private static JSONObject postRequest(String url, Map<String, String> param) {
        FormBody.Builder formbuild = new FormBody.Builder();
        // Each map entry becomes one form field. Because the map is a HashMap, the field order is
        // not the order in which the entries were put.
        Iterator<Map.Entry<String, String>> iter = param.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            formbuild.add(entry.getKey(), entry.getValue());

        }
        FormBody body = formbuild.build();
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Log.d(TAG, "will send request to url "+request.url()+" with body "+param);

            // A new client is built on every call, with a 5-second read timeout; the other
            // timeouts keep OkHttp's defaults.
            OkHttpClient httpClient = new OkHttpClient().newBuilder()
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build();
            // execute() blocks until the response arrives or fails, so callers need to run this
            // off Android's UI thread.
            Response response = httpClient.newCall(request).execute();
            ResponseBody responseBody = response.body();
            // string() reads the entire body into memory and then closes it.
            String result = responseBody.string();
            Log.d(TAG, "result: "+result);
            // A body that is not a JSON object, such as an HTML error page, throws JSONException
            // here and ends in the null return.
            JSONObject cloudInfo = new JSONObject(result);
            return cloudInfo;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException or JSONException, so callers must handle null.
        return null;
    }
    /**
     * Maps codes 1, 2, 101, 102 and 103 to localized resource strings. Any other code, e.g. 0 or
     * 104, returns the untranslated English "Unknown error".
     */
    public static String stringForErrorCode(Context context, int code) {
        String errorString = "Unknown error";
        switch (code) {
            case LuCloudError_invalid_param: {
                errorString = context.getString(R.string.cloud_error_invalid_param);
            }
            break;
            case LuCloudError_syserr: {
                errorString = context.getString(R.string.cloud_error_syserr);
            }
            break;
            case LuCloudError_neterror: {
                errorString = context.getString(R.string.cloud_error_neterror);
            }
            break;
            case LuCloudError_verify_failed: {
                errorString = context.getString(R.string.cloud_error_verify_failed);
            }
            break;
            case LuCloudError_invalid_order: {
                errorString = context.getString(R.string.cloud_error_invalid_order);
            }
            break;

        }
        return errorString;
    }
}
