/*
 * Stand-in camera (no real camera is available): a program that hosts one or more device ids on
 * 127.0.0.1 for the loopback P2P transport (com.p2p.pppp_api.PPCS_APIs), each with its own state
 * and SD directory (LuStandinDevice). It runs alone (main) or inside a test (start/stop).
 *
 *   java -cp <classes>:<android-all jar (org.json)>:<jcodec jar> com.view.ppcs.standin.LuStandinCamera \
 *        [--port 32100] [--sd DIR] AHCC-123456-ABCDE:123456 [more DID:PASSWORD ...]
 *
 * Device ids are the P2P form the app dials (virtual "9123456ABCDE" is "AHCC-123456-ABCDE").
 */
package com.view.ppcs.standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LuStandinCamera {

    public static final int DEFAULT_PORT = 32100;
    public static final int CHANNEL_CONTROL = 0x7E;
    /** A session that has not logged in by then is dropped (the app never closes its probes). */
    public static long idleLoginMs = 20000;
    /** Recordings a device makes on a card that has none, and their length. */
    public static int initialClips = 3;
    public static int clipSeconds = 2;

    private final int requestedPort;
    private final File sdRoot;
    private final Map<String, LuStandinDevice> devices = new ConcurrentHashMap<>();
    private volatile ServerSocket server;
    private volatile boolean running = false;

    /** port 0 picks a free one (see getPort); sdRoot holds one directory per device id. */
    public LuStandinCamera(int port, File sdRoot) {
        this.requestedPort = port;
        this.sdRoot = sdRoot;
    }

    /** Hosts a device id with its first password; an empty card gets initialClips recordings. */
    public LuStandinDevice addDevice(String did, String password) throws IOException {
        LuStandinDevice d = new LuStandinDevice(did, password, new File(sdRoot, did));
        if (d.recordings().length == 0 && initialClips > 0) {
            d.recordClips(initialClips, clipSeconds);
        }
        devices.put(did, d);
        return d;
    }

    public LuStandinDevice device(String did) {
        return devices.get(did);
    }

    public String[] deviceIds() {
        return devices.keySet().toArray(new String[0]);
    }

    public int getPort() {
        return server == null ? requestedPort : server.getLocalPort();
    }

    /** Listens on 127.0.0.1 and returns the port. */
    public synchronized int start() throws IOException {
        if (running) {
            return getPort();
        }
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), requestedPort));
        server = s;
        running = true;
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "standin-accept");
        accept.setDaemon(true);
        accept.start();
        Thread idle = new Thread(new Runnable() {
            @Override
            public void run() {
                dropIdleSessions();
            }
        }, "standin-idle");
        idle.setDaemon(true);
        idle.start();
        return getPort();
    }

    /** Stops listening and drops every session. */
    public synchronized void stop() {
        running = false;
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            // already closed
        }
        for (LuStandinDevice d : devices.values()) {
            for (LuStandinSession s : d.sessions()) {
                s.close();
            }
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket socket = server.accept();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        open(socket);
                    }
                }, "standin-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void dropIdleSessions() {
        while (running) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            for (LuStandinDevice d : devices.values()) {
                for (LuStandinSession s : d.sessions()) {
                    if (!s.loggedIn && now - s.openedAt > idleLoginMs) {
                        s.close();
                    }
                }
            }
        }
    }

    /** The opening exchange: "C" + id answers 0 and runs a session, or -6 (not online); "L" lists the ids. */
    private void open(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            if (in.readUnsignedByte() != CHANNEL_CONTROL) {
                socket.close();
                return;
            }
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            String req = new String(b, StandardCharsets.UTF_8);
            if (req.startsWith("L")) {
                byte[] list = String.join("\n", deviceIds()).getBytes(StandardCharsets.UTF_8);
                out.writeByte(CHANNEL_CONTROL);
                out.writeInt(list.length);
                out.write(list);
                out.flush();
                socket.close();
                return;
            }
            LuStandinDevice d = req.startsWith("C") ? devices.get(req.substring(1)) : null;
            boolean online = running && d != null && d.acceptsConnections();
            out.writeByte(CHANNEL_CONTROL);
            out.writeInt(4);
            out.writeInt(online ? 0 : -6);
            out.flush();
            if (!online) {
                socket.close();
                return;
            }
            LuStandinSession session = new LuStandinSession(d, socket, in, out);
            d.addSession(session);
            session.run();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException e2) {
                // already closed
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        File sd = null;
        List<String[]> ids = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--sd")) {
                sd = new File(args[++i]);
            } else {
                int colon = args[i].indexOf(':');
                ids.add(colon < 0 ? new String[]{args[i], "123456"}
                        : new String[]{args[i].substring(0, colon), args[i].substring(colon + 1)});
            }
        }
        if (ids.isEmpty()) {
            ids.add(new String[]{"AHCC-123456-ABCDE", "123456"});
        }
        if (sd == null) {
            sd = Files.createTempDirectory("standin-sd").toFile();
        }
        LuStandinCamera camera = new LuStandinCamera(port, sd);
        for (String[] id : ids) {
            camera.addDevice(id[0], id[1]);
        }
        int bound = camera.start();
        System.out.println("standin camera on 127.0.0.1:" + bound + ", SD in " + sd + ", hosting "
                + String.join(", ", camera.deviceIds()));
        Thread.currentThread().join();
    }
}
