/*
 * Stand-in for the alarm-message server that util.LuHttpUtil talks to (the code's address is
 * LuCameraModel.serverAddr(), "http://203.0.113.10:8765/4gcardv/"). An HTTP server on 127.0.0.1
 * under the same base path, keeping its messages and push tokens in memory:
 *   {base}queryMsgFromMsgid  GET or POST, fields devid, msgid, type (pwd is accepted, not checked).
 *       type 3: the newest PAGE_SIZE messages of devid; type 1: the PAGE_SIZE messages just older
 *       than msgid. Answer: a JSON array, newest first, of
 *       {"id", "name" (message type), "deviceid", "createtime" "yyyy-MM-dd HH:mm:ss", "lat", "lon",
 *        "list": [{"fileurl"}]}.
 *   {base}uploadPushToken    GET or POST, fields devid, token, tokenType. Answer {"result":0}.
 *   {base}pic/<id>_<n>.png   the n-th picture of message id, a PNG drawn here.
 * Messages come from addMessage (a test, the start command, or a camera's alarm).
 */
package com.view.ppcs.standin;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class MessageServer {
    private static final String TAG = "MessageServer";
    public static final String BASE = "/4gcardv/";
    public static final int PAGE_SIZE = 100;

    private static class Message {
        long id;
        int type;
        String devid;
        String createtime;
        int pictures;
    }

    private final HttpServer mServer;
    // Oldest first, so ids rise along the list.
    private final List<Message> mMessages = new ArrayList<>();
    // devid -> tokenType -> token
    private final Map<String, Map<String, String>> mTokens = new HashMap<>();
    private long mNextId = 1;

    /**
     * port 0 picks a free port; getBaseUrl tells the address.
     */
    public MessageServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext(BASE, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    route(ex);
                } catch (Exception e) {
                    Log.d(TAG, "request failed: " + e);
                    LuStandinHttp.send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        mServer.start();
        Log.d(TAG, "listening on " + getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + BASE;
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Stores a new message of devid, made now, with the given number of pictures; returns its id.
     */
    public synchronized long addMessage(String devid, int type, int pictures) {
        Message m = new Message();
        m.id = mNextId++;
        m.type = type;
        m.devid = devid;
        m.createtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        m.pictures = pictures;
        mMessages.add(m);
        return m.id;
    }

    /** Drops every registered token, as a server that lost them. */
    public synchronized void forgetTokens() {
        mTokens.clear();
    }

    /**
     * The push token last uploaded for devid with tokenType, or null.
     */
    public synchronized String tokenFor(String devid, int tokenType) {
        Map<String, String> t = mTokens.get(devid);
        return t == null ? null : t.get(String.valueOf(tokenType));
    }

    private void route(HttpExchange ex) throws Exception {
        String name = ex.getRequestURI().getPath().substring(BASE.length());
        Map<String, String> p = LuStandinHttp.params(ex);
        if (name.equals("queryMsgFromMsgid")) {
            String devid = p.get("devid");
            if (devid == null || p.get("type") == null) {
                LuStandinHttp.send(ex, 400, "text/plain", "devid and type needed".getBytes(StandardCharsets.UTF_8));
                return;
            }
            int type = Integer.parseInt(p.get("type"));
            long msgid = p.get("msgid") == null ? 0 : Long.parseLong(p.get("msgid"));
            LuStandinHttp.send(ex, 200, "application/json", query(devid, type, msgid).toString().getBytes(StandardCharsets.UTF_8));
        } else if (name.equals("uploadPushToken")) {
            String devid = p.get("devid");
            if (devid == null || p.get("token") == null || p.get("tokenType") == null) {
                LuStandinHttp.send(ex, 400, "text/plain", "devid, token and tokenType needed".getBytes(StandardCharsets.UTF_8));
                return;
            }
            synchronized (this) {
                Map<String, String> t = mTokens.get(devid);
                if (t == null) {
                    t = new HashMap<>();
                    mTokens.put(devid, t);
                }
                t.put(p.get("tokenType"), p.get("token"));
            }
            LuStandinHttp.send(ex, 200, "application/json", "{\"result\":0}".getBytes(StandardCharsets.UTF_8));
        } else if (name.startsWith("pic/") && name.endsWith(".png")) {
            String[] idn = name.substring(4, name.length() - 4).split("_");
            long id = Long.parseLong(idn[0]);
            int n = Integer.parseInt(idn[1]);
            synchronized (this) {
                for (Message m : mMessages) {
                    if (m.id == id && n < m.pictures) {
                        LuStandinHttp.send(ex, 200, "image/png", picture(id, n));
                        return;
                    }
                }
            }
            LuStandinHttp.send(ex, 404, "text/plain", "no such picture".getBytes(StandardCharsets.UTF_8));
        } else {
            LuStandinHttp.send(ex, 404, "text/plain", "no such path".getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JSONArray query(String devid, int type, long msgid) throws Exception {
        JSONArray arr = new JSONArray();
        for (int i = mMessages.size() - 1; i >= 0 && arr.length() < PAGE_SIZE; i--) {
            Message m = mMessages.get(i);
            if (!m.devid.equals(devid) || (type == 1 && m.id >= msgid)) {
                continue;
            }
            JSONObject o = new JSONObject();
            o.put("id", m.id);
            o.put("name", m.type);
            o.put("deviceid", m.devid);
            o.put("createtime", m.createtime);
            o.put("lat", 0.0);
            o.put("lon", 0.0);
            JSONArray list = new JSONArray();
            for (int n = 0; n < m.pictures; n++) {
                list.put(new JSONObject().put("fileurl", getBaseUrl() + "pic/" + m.id + "_" + n + ".png"));
            }
            o.put("list", list);
            arr.put(o);
        }
        return arr;
    }

    /**
     * A 320x180 RGB PNG: a backdrop whose colour follows the message id, with a bright block whose
     * place follows the picture number.
     */
    static byte[] picture(long id, int n) throws IOException {
        int w = 320, h = 180;
        int r0 = (int) (id * 53 % 200), g0 = (int) (id * 97 % 200), b0 = (int) (id * 31 % 200);
        byte[] raw = new byte[h * (1 + w * 3)];
        int k = 0;
        for (int y = 0; y < h; y++) {
            raw[k++] = 0;
            for (int x = 0; x < w; x++) {
                boolean block = x >= 40 + n * 60 && x < 100 + n * 60 && y >= 60 && y < 120;
                raw[k++] = (byte) (block ? 255 : r0 + y / 4);
                raw[k++] = (byte) (block ? 255 : g0);
                raw[k++] = (byte) (block ? 255 : b0 + x / 8);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        d.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
