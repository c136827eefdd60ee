/*
 * Stand-in for the cloud-storage server that util.LuCloudHttpUtil talks to (AppApplication.onCreate
 * names its fixed addresses; a test or the start command points LuCloudHttpUtil._normal_server_address
 * at getBaseUrl() afterwards). An HTTP server on 127.0.0.1 keeping, per device_id, its plans,
 * orders, upload switch and recordings in memory. Every /app/... call is a form POST answered with
 * a JSON object; a failure is {"success":false,"result":code,"return_code":code} with the codes of
 * LuCloudHttpUtil.stringForErrorCode. Times in forms are the phone's "yyyy-MM-dd HH:mm:ss" in this
 * JVM's time zone.
 *
 * Plans and prices are this stand-in's own catalogue (service ids "cloud_<record type>_<save
 * days>_<months>" and "message"). Payments never complete here: an order stays unpaid, queryOrder
 * answers pay_status 0 and a PayPal capture cannot be verified, so no plan starts. Recordings
 * come from record(): files of LuPPCSParseTool frames (H.264 from the
 * stand-in camera's encoder, frame timestamps in ms of the camera's wall clock read as GMT, which
 * LuCloudPlaybackActivity counts from GMT midnight; G.711 A-law tone) served at
 * {base}/file/<file_id>.
 *
 *   java -cp <classes>:<android-all jar (org.json)>:<jcodec jar> com.view.ppcs.standin.LuStandinCloud \
 *        [--port 0] [--seconds 10] [DEVID[@yyyy-MM-dd]=HH:mm:ss,HH:mm:ss ...]
 */
package com.view.ppcs.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.view.ppcs.util.LuCloudHttpUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mykj.ppcstool.com.LuPPCSParseTool;

/**
 * Runs the cloud API on one HttpServer whose handler sends each request through route: /file/<id>
 * returns a recorded clip's bytes, and /app/<name> goes to answer, which picks the reply by name
 * and reads or changes the per-device plans, orders and clip list. Requests run on a cached thread
 * pool, so route, record, setSupported and stop take this object's lock around the shared maps,
 * counters and clip list. record encodes its clip file outside the lock and lists the clip only
 * once the file is written. Prices come from the static catalogue tables, and all dates are parsed
 * and formatted in the JVM's default time zone.
 */
public class LuStandinCloud {

    /** Files a getPlayPresignedURL answer lists at most; the app asks again when it runs out. */
    public static final int PLAY_LIST_SIZE = 5;
    private static final String DATETIME = "yyyy-MM-dd HH:mm:ss";

    // record type, save days, price of one month in fen (price_type 1) and in cents (price_type 3)
    private static final int[][] PLANS = {{1, 7, 2000, 300}, {1, 30, 5000, 700}, {2, 7, 1000, 150}, {2, 30, 2500, 350}};
    /**
     * priceOf checks for 1, 6 and 12 itself, so a count added here would be offered in the price
     * list but refused by createOrder.
     */
    private static final int[] MONTHS = {1, 6, 12};
    /**
     * Message push price per month: index 0 is in fen for price_type 1 and index 1 is in cents for
     * PayPal, read as MESSAGE_PRICE[col - 2]; col 3 gives 149, shown as "1.49".
     */
    private static final int[] MESSAGE_PRICE = {990, 149};

    /**
     * One bought plan of a device: active and serviceList treat beginMs as inclusive and endMs as
     * exclusive, and cloudIndex returns monthPrice as its price.
     */
    static class Service {
        String orderId;
        int recordType;
        int saveDay;
        int months;
        String monthPrice;
        long beginMs;
        long endMs;
    }

    /**
     * Kept by id so that queryOrder and paypalCallbackByAPP can check that the order belongs to
     * the device_id asking; price is the money() text of its catalogue price.
     */
    private static class Order {
        String id;
        String devid;
        String serviceId;
        int payType;
        String price;
    }

    private static class Clip {
        int id;
        String devid;
        long beginMs;
        long endMs;
        File file;
    }

    /**
     * Cloud state of one device_id, created with these defaults the first time any call names that
     * id.
     */
    static class Device {
        boolean supported = true;
        int userIsOpen = 0;
        boolean messageOpen = false;
        final List<Service> services = new ArrayList<>();
    }

    private final HttpServer mServer;
    /**
     * A cached pool lets requests run at the same time, which is why the shared state below is
     * touched only under this object's lock.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final File mDir;
    private final Map<String, Device> mDevices = new HashMap<>();
    private final Map<String, Order> mOrders = new HashMap<>();
    // in the order they were made; ids rise along the list
    private final List<Clip> mClips = new ArrayList<>();
    /**
     * File ids start at 1, so the -1 that toInt gives for a missing or bad file_id never matches a
     * clip.
     */
    private int mNextFileId = 1;
    private int mNextOrder = 1;

    /** port 0 picks a free port; getBaseUrl tells the address. */
    public LuStandinCloud(int port) throws IOException {
        mDir = Files.createTempDirectory("standin-cloud").toFile();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // Any exception while routing, JSON or I/O included, becomes a 500 whose body is
                // the exception text, so every call still gets a reply.
                try {
                    route(ex);
                } catch (Exception e) {
                    LuStandinHttp.send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /** "http://127.0.0.1:port", no trailing slash: LuCloudHttpUtil appends "/app/...". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        // Stops accepting at once without waiting for exchanges in progress, then interrupts the
        // pool threads before the clip files are deleted.
        mServer.stop(0);
        mExecutor.shutdownNow();
        synchronized (this) {
            for (Clip c : mClips) {
                c.file.delete();
            }
            mClips.clear();
        }
        // File.delete removes a directory only when it is empty, so this works only if every clip
        // file above was deleted.
        mDir.delete();
    }

    /**
     * Records one clip of `seconds` for devid at each time ("HH:mm:ss") of day ("yyyy-MM-dd"), as
     * the camera would upload them; returns their file ids.
     */
    public List<Integer> record(String devid, String day, int seconds, String... times) throws IOException {
        List<Integer> ids = new ArrayList<>();
        for (String t : times) {
            long begin = parse(day + " " + t, DATETIME);
            File f;
            int id;
            // Only the id and file name are taken under the lock, so the slow encoding below does
            // not hold up HTTP answers.
            synchronized (this) {
                id = mNextFileId++;
                f = new File(mDir, id + ".cs");
            }
            writeClip(f, begin, seconds);
            Clip c = new Clip();
            c.id = id;
            c.devid = devid;
            c.beginMs = begin;
            c.endMs = begin + seconds * 1000L;
            c.file = f;
            // The clip is listed only after its file is fully written, so /file/ and the list
            // calls never see a half-written file.
            synchronized (this) {
                mClips.add(c);
            }
            ids.add(id);
        }
        return ids;
    }
    /** A device whose camera cannot use the cloud answers is_support_service 0. */
    public synchronized void setSupported(String devid, boolean supported) {
        // device() creates the entry if it is missing, so support can be switched off before the
        // app first asks about the device.
        device(devid).supported = supported;
    }

    Device device(String devid) {
        Device d = mDevices.get(devid);
        if (d == null) {
            d = new Device();
            mDevices.put(devid, d);
        }
        return d;
    }

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        // Any HTTP method fetches a clip; the path must equal "/file/" plus the id exactly, so
        // "/file/07" finds nothing.
        if (path.startsWith("/file/")) {
            File f = null;
            synchronized (this) {
                for (Clip c : mClips) {
                    if (path.equals("/file/" + c.id)) {
                        f = c.file;
                    }
                }
            }
            if (f == null) {
                LuStandinHttp.send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            } else {
                LuStandinHttp.send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
            }
        } else if (path.startsWith("/app/")) {
            JSONObject o;
            // answer runs wholly under the lock, so one API call cannot see another's half-made
            // change; the reply is sent after the lock is released.
            synchronized (this) {
                o = answer(path.substring(5), LuStandinHttp.params(ex));
            }
            LuStandinHttp.send(ex, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            LuStandinHttp.send(ex, 404, "text/plain", "no such path".getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String api, Map<String, String> p) throws Exception {
        String devid = p.get("device_id");
        if (devid == null || devid.isEmpty()) {
            return fail(LuCloudHttpUtil.LuCloudError_invalid_param);
        }
        // Any non-empty device_id gets state here, even one that has no recordings; such a device
        // starts out supported, with no plans.
        Device d = device(devid);
        long now = System.currentTimeMillis();
        JSONObject o = new JSONObject().put("success", true);
        if (api.equals("getDeviceInfo")) {
            o.put("is_open_service", active(d, now) != null ? 1 : 0);
            o.put("is_open_message", d.messageOpen ? 1 : 0);
            o.put("is_support_service", d.supported ? 1 : 0);
        } else if (api.equals("getServicePriceList")) {
            // parse gives -1 for a missing or malformed date, which the check below turns into
            // invalid_param.
            long at = parse(p.get("date_time"), DATETIME);
            String type = p.get("price_type");
            if (at < 0 || !("1".equals(type) || "3".equals(type))) {
                return fail(LuCloudHttpUtil.LuCloudError_invalid_param);
            }
            // price_type 1 reads the fen column 2 of PLANS, and 3 reads the cents column 3; col -
            // 2 picks the matching MESSAGE_PRICE.
            int col = type.equals("1") ? 2 : 3;
            o.put("message_service_data", new JSONArray().put(new JSONObject()
                    .put("message_price", money(MESSAGE_PRICE[col - 2]))
                    .put("is_open_message", d.messageOpen ? 1 : 0)
                    .put("service_id", "message")));
            // Options count from the end of the device's last plan when that plan runs past
            // date_time, so a renewal starts where the current plan stops: if it ends 10 days
            // after date_time, a 6-month option ends 6 months after those 10 days.
            long base = Math.max(at, lastEnd(d, at));
            JSONArray cloud = new JSONArray();
            for (int rt = 1; rt <= 2; rt++) {
                JSONArray cycles = new JSONArray();
                for (int[] plan : PLANS) {
                    if (plan[0] != rt) {
                        continue;
                    }
                    JSONArray options = new JSONArray();
                    for (int m : MONTHS) {
                        // Each option costs the month price times the months: row {1, 30, 5000,
                        // 700} with price_type 1 and 6 months gives 30000 fen, "300.00", and
                        // service id "cloud_1_30_6".
                        options.put(new JSONObject()
                                .put("month_count", m)
                                .put("price", money(plan[col] * m))
                                .put("end_time", format(addMonths(base, m), DATETIME))
                                .put("service_id", "cloud_" + rt + "_" + plan[1] + "_" + m));
                    }
                    cycles.put(new JSONObject().put("save_day", plan[1]).put("data", options));
                }
                cloud.put(new JSONObject().put("record_type", rt).put("data", cycles));
            }
            o.put("cloud_service_data", cloud);
        } else if (api.equals("cloudIndex")) {
            // Alarm-picture plans are skipped for both cur and last, so they never drive this
            // answer.
            Service cur = active(d, now);
            Service last = null;
            for (Service s : d.services) {
                if (s.recordType != LuCloudHttpUtil.LuCloudRecordType_alarm_pic && (last == null || s.endMs > last.endMs)) {
                    last = s;
                }
            }
            // A running plan wins; otherwise the plan with the latest end is shown, which may be
            // one that has not started yet.
            Service shown = cur != null ? cur : last;
            o.put("record_type", shown != null ? shown.recordType : LuCloudHttpUtil.LuCloudRecordType_allday);
            o.put("save_day", shown != null ? shown.saveDay : 0);
            o.put("user_is_open", d.userIsOpen);
            o.put("price", shown != null ? shown.monthPrice : "");
            o.put("end_time", last != null ? format(last.endMs, DATETIME) : "");
            // 1 while a plan runs, 3 when plans exist but none runs now, 0 when there are none;
            // end_time follows the latest-ending plan even while another one is current.
            o.put("service_istimeout", cur != null ? 1 : (last != null ? 3 : 0));
        } else if (api.equals("cloudConfig")) {
            String open = p.get("user_is_open");
            if (!("1".equals(open) || "0".equals(open))) {
                return fail(LuCloudHttpUtil.LuCloudError_invalid_param);
            }
            d.userIsOpen = Integer.parseInt(open);
        } else if (api.equals("serviceList")) {
            JSONArray list = new JSONArray();
            for (Service s : d.services) {
                boolean pic = s.recordType == LuCloudHttpUtil.LuCloudRecordType_alarm_pic;
                // The type follows now: unused before beginMs, invalid from endMs on, valid in
                // between; picture plans get an empty end_time, and save_day is sent as text.
                list.put(new JSONObject()
                        .put("type", now < s.beginMs ? LuCloudHttpUtil.LuOrderType_unused
                                : (now >= s.endMs ? LuCloudHttpUtil.LuOrderType_invalid : LuCloudHttpUtil.LuOrderType_valid))
                        .put("device_id", devid)
                        .put("record_type", s.recordType)
                        .put("end_time", pic ? "" : format(s.endMs, DATETIME))
                        .put("month_count", s.months)
                        .put("save_day", String.valueOf(s.saveDay))
                        .put("begin_time", format(s.beginMs, DATETIME))
                        .put("order_id", s.orderId));
            }
            o.put("data", list);
        } else if (api.equals("getCloudFileList")) {
            long day = parse(p.get("day"), "yyyy-MM-dd");
            // start is a 1-based page number, not an offset; a missing value becomes -1 through
            // toInt and is rejected below.
            int page = toInt(p.get("start"));
            int limit = toInt(p.get("limit"));
            if (day < 0 || page < 1 || limit < 1) {
                return fail(LuCloudHttpUtil.LuCloudError_invalid_param);
            }
            List<Clip> clips = clipsOfDay(devid, day);
            JSONArray list = new JSONArray();
            // Page p of size n covers indices (p - 1) * n to p * n - 1, so start 2 with limit 5
            // lists the 6th to 10th clips of the day; a page past the end is empty, while
            // file_total_count still counts the whole day.
            for (int i = (page - 1) * limit; i < clips.size() && i < page * limit; i++) {
                Clip c = clips.get(i);
                list.put(new JSONObject()
                        .put("file_id", c.id)
                        .put("file_name", format(c.beginMs, "yyyyMMddHHmmss") + ".h264")
                        .put("title", format(c.beginMs, "HH:mm:ss") + "-" + format(c.endMs, "HH:mm:ss"))
                        .put("timestamp_begin", c.beginMs / 1000));
            }
            o.put("data_list", list);
            o.put("file_total_count", clips.size());
        } else if (api.equals("getDownPresignedURL")) {
            Clip c = clip(devid, toInt(p.get("file_id")));
            if (c == null) {
                return fail(LuCloudHttpUtil.LuCloudError_invalid_param);
            }
            o.put("file_url", getBaseUrl() + "/file/" + c.id);
            o.put("file_size", c.file.length());
        } else if (api.equals("deleteVideoFile")) {
            long begin = parse(p.get("begin_time"), DATETIME);
            long end = parse(p.get("end_time"), DATETIME);
            // Both ends are inclusive and are compared with each clip's begin, so a clip that
            // starts before begin_time is kept even if it runs into the range.
            if (begin < 0 || end < begin) {
                return fail(LuCloudHttpUtil.LuCloudError_invalid_param);
            }
            for (Clip c : new ArrayList<>(mClips)) {
                if (c.devid.equals(devid) && c.beginMs >= begin && c.beginMs <= end) {
                    mClips.remove(c);
                    c.file.delete();
                }
            }
        } else if (api.equals("removeAllVideoFile")) {
            // The two flags act independently; is_delete_service also turns the message push off
            // but leaves user_is_open unchanged.
            if ("1".equals(p.get("is_delete_file"))) {
                for (Clip c : new ArrayList<>(mClips)) {
                    if (c.devid.equals(devid)) {
                        mClips.remove(c);
                        c.file.delete();
                    }
                }
            }
            if ("1".equals(p.get("is_delete_service"))) {
                d.services.clear();
                d.messageOpen = false;
            }
        } else if (api.equals("getCloudFileRuler")) {
            long day = parse(p.get("day"), "yyyy-MM-dd");
            if (day < 0) {
                return fail(LuCloudHttpUtil.LuCloudError_invalid_param);
            }
            // Calendar gives the next local midnight, so a day of 23 or 25 hours still ends at
            // midnight.
            long dayEnd = addDays(day, 1);
            JSONArray list = new JSONArray();
            for (Clip c : clipsOfDay(devid, day)) {
                // A clip running past midnight is cut to "23:59:59" on the ruler; unlike the file
                // and play lists, these timestamps are in ms, not seconds.
                list.put(new JSONObject()
                        .put("time_begin", format(c.beginMs, "HH:mm:ss"))
                        .put("time_end", c.endMs < dayEnd ? format(c.endMs, "HH:mm:ss") : "23:59:59")
                        .put("timestamp_begin", c.beginMs)
                        .put("timestamp_end", c.endMs));
            }
            o.put("data_list", list);
        } else if (api.equals("getPlayPresignedURL")) {
            long at = parse(p.get("begin_time"), DATETIME);
            if (at < 0) {
                return fail(LuCloudHttpUtil.LuCloudError_invalid_param);
            }
            // Formatting and then reparsing drops the time of day, which gives the midnight after
            // begin_time's local day.
            long dayEnd = addDays(parse(format(at, "yyyy-MM-dd"), "yyyy-MM-dd"), 1);
            JSONArray list = new JSONArray();
            for (Clip c : sorted(devid)) {
                // Taken oldest first, a clip qualifies when it is still running at begin_time or
                // starts later that day, up to PLAY_LIST_SIZE clips; for 10 s clips at 10:00:00
                // and 10:00:20, a begin_time of 10:00:05 lists both.
                if (c.endMs > at && c.beginMs < dayEnd && list.length() < PLAY_LIST_SIZE) {
                    list.put(new JSONObject()
                            .put("file_id", c.id)
                            .put("file_size", (int) c.file.length())
                            .put("file_url", getBaseUrl() + "/file/" + c.id)
                            .put("timestamp_begin", c.beginMs / 1000)
                            .put("timestamp_end", c.endMs / 1000));
                }
            }
            o.put("data_list", list);
        } else if (api.equals("createOrder")) {
            int payType = toInt(p.get("pay_type"));
            // price is null for a missing or unknown service id; a pay type outside 1 to 3 is
            // rejected only after pricing.
            String price = p.get("service_id") == null ? null : priceOf(p.get("service_id"), payType);
            if (price == null || payType < 1 || payType > 3) {
                return fail(LuCloudHttpUtil.LuCloudError_invalid_param);
            }
            Order order = new Order();
            order.id = newOrderId();
            order.devid = devid;
            order.serviceId = p.get("service_id");
            order.payType = payType;
            order.price = price;
            mOrders.put(order.id, order);
            JSONObject data = new JSONObject().put("order_serial_number", order.id);
            if (payType == 1) {
                // Pay type 1 gets a query string signed with its own MD5 hex; type 3 gets only the
                // order number.
                String info = "out_trade_no=" + order.id + "&subject=" + order.serviceId + "&total_amount=" + price;
                data.put("aliPaySignPayStr", info + "&sign=" + md5(info));
            } else if (payType == 2) {
                // Pay type 2 gets the fields a WeChat PayReq carries; the nonce is the first 16
                // hex digits of an MD5 over the order id and the time, and timestamp is in
                // seconds.
                String nonce = md5(order.id + now).substring(0, 16);
                String stamp = String.valueOf(now / 1000);
                data.put("partnerid", "standin");
                data.put("prepayid", "wx" + order.id);
                data.put("package", "Sign=WXPay");
                data.put("noncestr", nonce);
                data.put("timestamp", stamp);
                // The sign is the upper-case MD5 hex of partner id, order id, nonce and timestamp,
                // joined without separators.
                data.put("sign", md5("standin" + order.id + nonce + stamp).toUpperCase(Locale.US));
            }
            o.put("data", data);
        } else if (api.equals("queryOrder")) {
            Order order = mOrders.get(p.get("order_id"));
            // An order is found only for the device_id that created it; any other device gets
            // invalid_order.
            if (order == null || !order.devid.equals(devid)) {
                return fail(LuCloudHttpUtil.LuCloudError_invalid_order);
            }
            // no payment reaches this stand-in, so an order made by the app is never paid
            o.put("pay_status", 0);
        } else if (api.equals("paypalCallbackByAPP")) {
            Order order = mOrders.get(p.get("order_id"));
            if (order == null || !order.devid.equals(devid)) {
                return fail(LuCloudHttpUtil.LuCloudError_invalid_order);
            }
            // the PayPal stand-in never captures a payment, so there is nothing to verify
            return fail(LuCloudHttpUtil.LuCloudError_verify_failed);
        } else {
            return fail(LuCloudHttpUtil.LuCloudError_invalid_param);
        }
        return o;
    }

    private static JSONObject fail(int code) throws JSONException {
        // result and return_code carry the same code, so a reader of either field sees the
        // failure.
        return new JSONObject().put("success", false).put("result", code).put("return_code", code);
    }

    /** The plan running now (not the picture push), or null. */
    private static Service active(Device d, long now) {
        for (Service s : d.services) {
            // The first match in list order is returned; because the end is exclusive, a plan
            // ending exactly at now no longer counts as active.
            if (s.recordType != LuCloudHttpUtil.LuCloudRecordType_alarm_pic && s.beginMs <= now && now < s.endMs) {
                return s;
            }
        }
        return null;
    }

    /** The end of the device's last plan if it ends after `at`, else `at`. */
    private static long lastEnd(Device d, long at) {
        long end = at;
        for (Service s : d.services) {
            if (s.recordType != LuCloudHttpUtil.LuCloudRecordType_alarm_pic && s.endMs > end) {
                end = s.endMs;
            }
        }
        return end;
    }

    /**
     * Row (2, 30) gives {2, 30, 2500, 350}; null when no row matches, which includes the -1 that
     * toInt gives for bad parts.
     */
    private static int[] planRow(int recordType, int saveDay) {
        for (int[] plan : PLANS) {
            if (plan[0] == recordType && plan[1] == saveDay) {
                return plan;
            }
        }
        return null;
    }

    /** Price of a catalogue service paid with payType (3 PayPal in dollars, else yuan), or null. */
    private static String priceOf(String serviceId, int payType) {
        // Every pay type except PayPal is priced from the fen column, including the types that
        // createOrder then rejects.
        int col = payType == LuCloudHttpUtil.LuCloudPayType_paypal ? 3 : 2;
        if (serviceId.equals("message")) {
            return money(MESSAGE_PRICE[col - 2]);
        }
        // "cloud_2_7_12" splits into record type 2, 7 save days and 12 months, priced 1000 * 12 =
        // 12000, "120.00", in yuan, or 150 * 12 = 1800, "18.00", with PayPal.
        String[] p = serviceId.split("_");
        if (p.length != 4 || !p[0].equals("cloud")) {
            return null;
        }
        int[] plan = planRow(toInt(p[1]), toInt(p[2]));
        int months = toInt(p[3]);
        // Only 1, 6 and 12 months are sold; a non-numeric count parses to -1 and is refused here.
        if (plan == null || (months != 1 && months != 6 && months != 12)) {
            return null;
        }
        return money(plan[col] * months);
    }

    private String newOrderId() {
        // A 14-digit local timestamp followed by the counter padded to four digits (counter 7 ends
        // in "0007"), so orders made in the same second still get different ids.
        return String.format(Locale.US, "%s%04d", format(System.currentTimeMillis(), "yyyyMMddHHmmss"), mNextOrder++);
    }

    private List<Clip> sorted(String devid) {
        List<Clip> out = new ArrayList<>();
        for (Clip c : mClips) {
            if (c.devid.equals(devid)) {
                out.add(c);
            }
        }
        out.sort((a, b) -> Long.compare(a.beginMs, b.beginMs));
        return out;
    }

    /** The device's clips that begin on the day starting at dayStart, oldest first. */
    private List<Clip> clipsOfDay(String devid, long dayStart) {
        long dayEnd = addDays(dayStart, 1);
        List<Clip> out = new ArrayList<>();
        for (Clip c : sorted(devid)) {
            if (c.beginMs >= dayStart && c.beginMs < dayEnd) {
                out.add(c);
            }
        }
        return out;
    }

    private Clip clip(String devid, int id) {
        for (Clip c : mClips) {
            if (c.id == id && c.devid.equals(devid)) {
                return c;
            }
        }
        return null;
    }

    /** The stand-in camera's sub stream, its picture showing the wall clock, with a tone. */
    private static void writeClip(File f, long beginMs, int seconds) throws IOException {
        int[] size = LuStandinMedia.streamSize(2);
        LuStandinMedia.VideoSource src = new LuStandinMedia.VideoSource(size[0], size[1], LuStandinMedia.FPS);
        LuStandinMedia.Look look = new LuStandinMedia.Look();
        look.brightness = 50;
        look.saturation = 50;
        // A one-element array passed to every tone call, so the phase can carry from one packet to
        // the next across frames.
        double[] phase = {0};
        try (OutputStream out = new FileOutputStream(f)) {
            for (int i = 0; i < seconds * LuStandinMedia.FPS; i++) {
                // Frame i's time in ms after beginMs; the integer division drops any fraction of a
                // frame interval.
                long ms = beginMs + i * 1000L / LuStandinMedia.FPS;
                // Adding the zone offset makes the GMT reading of clockMs equal local time: a
                // frame at 10:00 local in a zone 8 hours ahead of GMT gets a clockMs whose GMT
                // time is 10:00.
                look.clockMs = ms + TimeZone.getDefault().getOffset(ms);
                LuStandinMedia.Encoded e = src.encode(look, i + 1);
                out.write(LuPPCSParseTool.encodeVideoFrame(e.data, e.data.length, i + 1, e.key ? 1 : 0,
                        LuStandinMedia.CODEC_H264, e.width, e.height, look.clockMs, 1000 / LuStandinMedia.FPS, 100));
                // Audio packets per frame are the frame interval divided by the packet length in
                // whole packets; any remainder is not written.
                for (int a = 0; a < 1000 / LuStandinMedia.FPS / LuStandinMedia.AUDIO_PACKET_MS; a++) {
                    byte[] pkt = LuStandinMedia.tone(0, 8000, 440, phase);
                    out.write(LuPPCSParseTool.encodeAudioFrame(pkt, pkt.length, 0, 0));
                }
            }
        }
    }

    private static String money(int cents) {
        // Splits minor units into whole units and hundredths: 4200 gives "42.00" and 149 gives
        // "1.49".
        return String.format(Locale.US, "%d.%02d", cents / 100, cents % 100);
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            // Null or non-numeric text gives -1, which every caller here treats as out of range or
            // not found.
            return -1;
        }
    }

    /** Epoch ms of s in pattern (local time), or -1. */
    private static long parse(String s, String pattern) {
        if (s == null) {
            return -1;
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        // Non-lenient, so a field out of range, such as hour 25, fails instead of rolling over;
        // parse ignores any text left after a full match.
        f.setLenient(false);
        try {
            return f.parse(s).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    private static String format(long ms, String pattern) {
        // Uses the same default time zone as parse, so parsing text and formatting it again in the
        // same pattern gives back the same text.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(ms));
    }

    private static long addMonths(long ms, int months) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        // Calendar clamps the day, so the 31st plus one month lands on the last day of a shorter
        // month.
        c.add(Calendar.MONTH, months);
        return c.getTimeInMillis();
    }

    private static long addDays(long ms, int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        int port = 0;
        int seconds = 10;
        List<String> recordings = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--seconds")) {
                seconds = Integer.parseInt(args[++i]);
            } else {
                recordings.add(args[i]);
            }
        }
        LuStandinCloud cloud = new LuStandinCloud(port);
        for (String rec : recordings) {
            // A recording list is a DEVID with an optional @day, then '=' and comma-separated
            // times of day; without @day the clips are recorded on today's local date.
            int eq = rec.indexOf('=');
            String who = rec.substring(0, eq);
            int at = who.indexOf('@');
            String day = at < 0 ? format(System.currentTimeMillis(), "yyyy-MM-dd") : who.substring(at + 1);
            cloud.record(at < 0 ? who : who.substring(0, at), day, seconds, rec.substring(eq + 1).split(","));
        }
        System.out.println("standin cloud on " + cloud.getBaseUrl() + ", "
                + recordings.size() + " recording list(s)");
        // Joining its own thread blocks main for good, so the server keeps running until the
        // process is killed.
        Thread.currentThread().join();
    }
}
