/*
 * Stand-in for com.torbemex.ppcs_api.DPS_API, the push (DPS) SDK whose native library is not in
 * the tree. It keeps one connection to the push source (com.view.ppcs.standin.PushSource) on
 * 127.0.0.1: the server address the caller passes is never dialled, and g_port names the port
 * (system property "dps.port"; 0 keeps the port the caller passes). The push source sends lines:
 * "ALIVE" (keep-alive) and "NOTIFY <json>" (one notification); the first DPS_RecvNotify with a
 * token sends "SUBSCRIBE <token>". Return codes are the ones DPS_Service names (0, -1..-14).
 */
package com.torbemex.ppcs_api;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DPS_API {
    private static final String TAG = "DPS_API";

    /**
     * Port of the push source on 127.0.0.1. 0 means the port passed to DPS_Initialize.
     */
    public static int g_port = Integer.getInteger("dps.port", 0);

    private static final byte[] WAKE = new byte[0];
    private static Session g_session = null;

    private static class Session {
        Socket socket;
        OutputStream out;
        String token = null;
        volatile long lastAliveMs = System.currentTimeMillis();
        // 0 while open; -1 after DPS_DeInitialize, -8 once the push source is gone.
        volatile int endCode = 0;
        final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();

        void end(int code) {
            if (endCode == 0) {
                endCode = code;
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
            queue.offer(WAKE);
        }
    }

    public static synchronized int DPS_Initialize(String server, int port, String license, int flag) {
        if (g_session != null) {
            return -2;
        }
        final Session s = new Session();
        s.socket = new Socket();
        try {
            s.socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), g_port > 0 ? g_port : port), 5000);
            s.out = s.socket.getOutputStream();
        } catch (IOException e) {
            Log.d(TAG, "connect failed: " + e);
            try {
                s.socket.close();
            } catch (IOException e1) {
            }
            return -7;
        }
        g_session = s;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.socket.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    while ((line = in.readLine()) != null) {
                        s.lastAliveMs = System.currentTimeMillis();
                        if (line.startsWith("NOTIFY ")) {
                            s.queue.offer(line.substring(7).getBytes(StandardCharsets.UTF_8));
                        }
                    }
                } catch (IOException e) {
                    Log.d(TAG, "read: " + e);
                }
                s.end(-8);
            }
        }, "DPS_API reader").start();
        return 0;
    }

    public static synchronized int DPS_DeInitialize() {
        if (g_session != null) {
            g_session.end(-1);
            g_session = null;
        }
        return 0;
    }

    /**
     * Blocks until a notification arrives (0, its bytes in buf and its length in size[0]), the
     * time-out passes (-3), the session is torn down (-1) or the push source goes away (-8).
     */
    public static int DPS_RecvNotify(String token, byte[] buf, int[] size, int timeoutMs) {
        Session s;
        synchronized (DPS_API.class) {
            s = g_session;
            if (s == null) {
                size[0] = 0;
                return -1;
            }
            if (token == null) {
                size[0] = 0;
                return -11;
            }
            if (!token.equals(s.token)) {
                try {
                    s.out.write(("SUBSCRIBE " + token + "\n").getBytes(StandardCharsets.UTF_8));
                    s.out.flush();
                    s.token = token;
                } catch (IOException e) {
                    s.end(-8);
                }
            }
        }
        byte[] msg;
        try {
            msg = s.queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            msg = null;
        }
        if (msg == null) {
            size[0] = 0;
            return -3;
        }
        if (msg == WAKE) {
            s.queue.offer(WAKE);
            size[0] = 0;
            return s.endCode;
        }
        if (msg.length > size[0]) {
            size[0] = 0;
            return -9;
        }
        System.arraycopy(msg, 0, buf, 0, msg.length);
        size[0] = msg.length;
        return 0;
    }

    /**
     * out[0] = seconds since the push source was last heard from.
     */
    public static synchronized int DPS_GetLastAliveTime(int[] out) {
        if (g_session == null) {
            return -1;
        }
        out[0] = (int) ((System.currentTimeMillis() - g_session.lastAliveMs) / 1000);
        return 0;
    }
}
