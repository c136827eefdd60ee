/*
 * Stand-in for the push server that the DPS SDK (stubs/com/torbemex/ppcs_api/DPS_API.java) talks
 * to. It listens on 127.0.0.1, sends every connected app "ALIVE" every g_keepAliveSeconds, and on
 * pushAlarm sends each app that has sent "SUBSCRIBE <token>" one line "NOTIFY <json>", the json
 * being {"content": devid, "custom_content": base64 of ["devid","msg","type"]} as DPS_Service and
 * Notifications read it. A camera or a shell can push too: connect and send one line
 * "ALARM <devid> [msg [type]]"; the answer is "OK <apps reached>".
 */
package com.view.ppcs.standin;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An accept thread starts one thread per connection running serve, which adds a Client to the
 * shared mClients list that the keep-alive thread, pushAlarm, waitForSubscriber and stop walk.
 * SUBSCRIBE sets the token and calls notifyAll on this object, waking waitForSubscriber, which
 * holds the same monitor and rechecks the list. An ALARM connection leaves the list before
 * pushing, so its own "OK n" does not count it, and is closed after the reply. A failed write on
 * any path drops the client and closes its socket. stop closes the server socket, so accept throws
 * and its loop ends.
 */
public class PushSource {
    private static final String TAG = "PushSource";

    public static int g_keepAliveSeconds = 10;

    private final ServerSocket mServer;
    private final Thread mAliveThread;
    private final List<Client> mClients = new CopyOnWriteArrayList<>();
    private volatile boolean mRunning = true;

    private static class Client {
        Socket socket;
        OutputStream out;
        volatile String token = null;

        synchronized boolean send(String line) {
            try {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * port 0 picks a free port; getPort tells which.
     */
    public PushSource(int port) throws IOException {
        mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mRunning) {
                    try {
                        final Socket s = mServer.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(s);
                            }
                        }, "PushSource client").start();
                    } catch (IOException e) {
                        break;
                    }
                }
            }
        }, "PushSource accept");
        accept.setDaemon(true);
        accept.start();
        mAliveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mRunning) {
                    try {
                        Thread.sleep(g_keepAliveSeconds * 1000L);
                    } catch (InterruptedException e) {
                        break;
                    }
                    for (Client c : mClients) {
                        if (!c.send("ALIVE")) {
                            drop(c);
                        }
                    }
                }
            }
        }, "PushSource alive");
        mAliveThread.setDaemon(true);
        mAliveThread.start();
        Log.d(TAG, "listening on 127.0.0.1:" + getPort());
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    private void serve(Socket s) {
        Client c = new Client();
        c.socket = s;
        try {
            c.out = s.getOutputStream();
            mClients.add(c);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.trim().split(" ");
                if (parts[0].equals("SUBSCRIBE") && parts.length > 1) {
                    c.token = parts[1];
                    synchronized (this) {
                        notifyAll();
                    }
                } else if (parts[0].equals("ALARM") && parts.length > 1) {
                    mClients.remove(c);
                    int n = pushAlarm(parts[1], parts.length > 2 ? parts[2] : "motion", parts.length > 3 ? parts[3] : "alarm");
                    c.send("OK " + n);
                    break;
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "client: " + e);
        }
        drop(c);
    }

    private void drop(Client c) {
        mClients.remove(c);
        try {
            c.socket.close();
        } catch (IOException e) {
        }
    }

    /**
     * Sends one alarm for devid to every subscribed app; returns how many it reached.
     */
    public int pushAlarm(String devid, String msg, String type) {
        String json;
        try {
            JSONArray fields = new JSONArray();
            fields.put(devid).put(msg).put(type);
            JSONObject obj = new JSONObject();
            obj.put("content", devid);
            obj.put("custom_content", Base64.getEncoder().encodeToString(fields.toString().getBytes(StandardCharsets.UTF_8)));
            json = obj.toString();
        } catch (Exception e) {
            return 0;
        }
        int n = 0;
        for (Client c : mClients) {
            if (c.token == null) {
                continue;
            }
            if (c.send("NOTIFY " + json)) {
                n++;
            } else {
                drop(c);
            }
        }
        Log.d(TAG, "alarm for " + devid + " reached " + n);
        return n;
    }

    /**
     * Waits until at least one app has subscribed, at most timeoutMs.
     */
    public synchronized boolean waitForSubscriber(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Client c : mClients) {
                if (c.token != null) {
                    return true;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
    }

    public void stop() {
        mRunning = false;
        mAliveThread.interrupt();
        try {
            mServer.close();
        } catch (IOException e) {
        }
        for (Client c : mClients) {
            drop(c);
        }
    }
}
