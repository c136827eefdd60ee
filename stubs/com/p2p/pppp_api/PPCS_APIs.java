/*
 * Stand-in for the P2P SDK (com.p2p.pppp_api.PPCS_APIs), which is not available. Written from its
 * callers in LuPPCSSession: the same members, error numbers and buffer rules, but each session is
 * one TCP connection to the stand-in camera (com.view.ppcs.standin.LuStandinCamera) on 127.0.0.1,
 * at the port g_standinPort names (system property "ppcs.standin.port", default 32100). Nothing
 * here dials any other address.
 *
 * On the socket every message is: channel (1 byte) | length (4, big endian) | bytes. Channels
 * 0-3 are the session's data channels; channel 0x7E carries the opening exchange: the client sends
 * "C" + device id and gets back a 4-byte result (0 = accepted, else an error below), or sends "L"
 * and gets back the ids the camera hosts, one a line.
 */
package com.p2p.pppp_api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PPCS_APIs {

    public static final int ERROR_PPCS_SUCCESSFUL = 0;
    public static final int ERROR_PPCS_NOT_INITIALIZED = -1;
    public static final int ERROR_PPCS_ALREADY_INITIALIZED = -2;
    public static final int ERROR_PPCS_TIME_OUT = -3;
    public static final int ERROR_PPCS_INVALID_ID = -4;
    public static final int ERROR_PPCS_INVALID_PARAMETER = -5;
    public static final int ERROR_PPCS_DEVICE_NOT_ONLINE = -6;
    public static final int ERROR_PPCS_FAIL_TO_RESOLVE_NAME = -7;
    public static final int ERROR_PPCS_INVALID_PREFIX = -8;
    public static final int ERROR_PPCS_ID_OUT_OF_DATE = -9;
    public static final int ERROR_PPCS_NO_RELAY_SERVER_AVAILABLE = -10;
    public static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
    public static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;
    public static final int ERROR_PPCS_SESSION_CLOSED_TIMEOUT = -13;
    public static final int ERROR_PPCS_SESSION_CLOSED_CALLED = -14;
    public static final int ERROR_PPCS_REMOTE_SITE_BUFFER_FULL = -15;
    public static final int ERROR_PPCS_USER_LISTEN_BREAK = -16;
    public static final int ERROR_PPCS_MAX_SESSION = -17;
    public static final int ERROR_PPCS_UDP_PORT_BIND_FAILED = -18;
    public static final int ERROR_PPCS_USER_CONNECT_BREAK = -19;
    public static final int ERROR_PPCS_SESSION_CLOSED_INSUFFICIENT_MEMORY = -20;
    public static final int ERROR_PPCS_INVALID_APILICENSE = -21;
    public static final int ERROR_PPCS_FAIL_TO_CREATE_THREAD = -22;

    /** The setting: the stand-in camera's port on 127.0.0.1. */
    public static volatile int g_standinPort = Integer.getInteger("ppcs.standin.port", 32100);

    public static final String LOOPBACK = "127.0.0.1";
    public static final int CHANNEL_CONTROL = 0x7E;
    private static final int CONNECT_TIMEOUT_MS = 3000;

    private static volatile boolean g_initialized = false;
    private static final AtomicInteger g_nextHandle = new AtomicInteger(0);
    private static final Map<Integer, Conn> g_sessions = new ConcurrentHashMap<>();
    private static final Set<PendingConnect> g_pending = new HashSet<>();

    public static int PPCS_GetAPIVersion() {
        // The version is a fixed number, the same on every call, whereas the vendor SDK reports
        // the version of its own library build.
        return 0x01000000;
    }

    /**
     * initString is never read in this stub, so any value, including null, initializes; the vendor
     * SDK takes its server settings from that string.
     */
    public static int PPCS_Initialize(byte[] initString) {
        if (g_initialized) {
            return ERROR_PPCS_ALREADY_INITIALIZED;
        }
        g_initialized = true;
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_DeInitialize() {
        if (!g_initialized) {
            return ERROR_PPCS_NOT_INITIALIZED;
        }
        PPCS_Connect_Break();
        for (Integer handle : new ArrayList<>(g_sessions.keySet())) {
            PPCS_Close(handle);
        }
        g_initialized = false;
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_NetworkDetect(st_PPCS_NetInfo info, int udpPort) {
        if (!g_initialized) {
            return ERROR_PPCS_NOT_INITIALIZED;
        }
        info.myLanIP = LOOPBACK;
        info.myWanIP = LOOPBACK;
        info.bFlagInternet = 0;
        info.bFlagHostResolved = 1;
        info.natType = 0;
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(LOOPBACK, g_standinPort), CONNECT_TIMEOUT_MS);
            info.bFlagServerHello = 1;
        } catch (IOException e) {
            info.bFlagServerHello = 0;
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    /**
     * bEnableLanSearch and udpPort are ignored here, so every connect is the same loopback dial.
     * The vendor SDK uses them to choose how to look for the device and which local UDP port to
     * bind.
     */
    public static int PPCS_Connect(String did, byte bEnableLanSearch, int udpPort) {
        return connect(did);
    }

    /**
     * serverString is ignored too, so this behaves exactly like PPCS_Connect; the vendor SDK
     * reaches the device through the servers that string names.
     */
    public static int PPCS_ConnectByServer(String did, byte bEnableLanSearch, int udpPort, String serverString) {
        return connect(did);
    }

    /** Aborts every connect in progress in the process; each returns ERROR_PPCS_USER_CONNECT_BREAK. */
    public static int PPCS_Connect_Break() {
        synchronized (g_pending) {
            for (PendingConnect p : g_pending) {
                p.broken = true;
                try {
                    p.socket.close();
                } catch (IOException e) {
                    // closing is all that is wanted
                }
            }
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Check(int session, st_PPCS_Session info) {
        Conn c = g_sessions.get(session);
        if (c == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        if (c.remoteClosed) {
            return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
        // mode is always 0 and remoteIP always loopback here, while the vendor SDK reports how the
        // session was actually routed and the peer's real address.
        info.mode = 0;
        info.remoteIP = LOOPBACK;
        info.remotePort = c.socket.getPort();
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Write(int session, byte channel, byte[] data, int size) {
        Conn c = g_sessions.get(session);
        if (c == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        if (channel < 0 || channel > 3 || data == null || size < 0 || size > data.length) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        if (c.remoteClosed) {
            return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
        try {
            synchronized (c.out) {
                c.out.writeByte(channel);
                c.out.writeInt(size);
                c.out.write(data, 0, size);
                c.out.flush();
            }
        } catch (IOException e) {
            c.markRemoteClosed();
            return c.closedLocally ? ERROR_PPCS_SESSION_CLOSED_CALLED : ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
        return size;
    }

    /**
     * size[0] is the capacity on the way in and the count read on the way out. Returns what is
     * queued on the channel (possibly part of a frame, or several), or ERROR_PPCS_TIME_OUT with
     * size[0] = 0 when nothing came within timeoutMs.
     */
    public static int PPCS_Read(int session, byte channel, byte[] buf, int[] size, int timeoutMs) {
        Conn c = g_sessions.get(session);
        if (c == null) {
            if (size != null) {
                size[0] = 0;
            }
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        if (channel < 0 || channel > 3 || buf == null || size == null) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        int capacity = Math.min(size[0], buf.length);
        size[0] = 0;
        long deadline = System.currentTimeMillis() + Math.max(timeoutMs, 0);
        synchronized (c) {
            ChannelQueue q = c.queues[channel];
            while (q.available() == 0) {
                if (c.closedLocally) {
                    return ERROR_PPCS_SESSION_CLOSED_CALLED;
                }
                if (c.remoteClosed) {
                    return ERROR_PPCS_SESSION_CLOSED_REMOTE;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return ERROR_PPCS_TIME_OUT;
                }
                try {
                    c.wait(left);
                } catch (InterruptedException e) {
                    return ERROR_PPCS_TIME_OUT;
                }
            }
            size[0] = q.read(buf, capacity);
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Close(int session) {
        Conn c = g_sessions.remove(session);
        if (c == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        synchronized (c) {
            c.closedLocally = true;
            c.notifyAll();
        }
        try {
            c.socket.close();
        } catch (IOException e) {
            // already closed
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    /**
     * Not in the vendor SDK: the device ids (P2P form, e.g. "AHCC-123456-ABCDE") that the stand-in
     * camera on the LAN (127.0.0.1, g_standinPort) hosts, for the app's LAN search. Empty when no
     * camera answers within timeoutMs.
     */
    public static String[] PPCS_LanSearchDevices(int timeoutMs) {
        List<String> ids = new ArrayList<>();
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(LOOPBACK, g_standinPort), timeoutMs);
            s.setSoTimeout(timeoutMs);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            writeControl(out, "L");
            String text = readControl(new DataInputStream(s.getInputStream()));
            for (String line : text.split("\n")) {
                if (line.trim().length() > 0) {
                    ids.add(line.trim());
                }
            }
        } catch (IOException e) {
            // nothing answers on the LAN
        }
        return ids.toArray(new String[0]);
    }

    /** The P2P id form PREFIX-NUMBER-CHECK: a bad prefix gives INVALID_PREFIX, any other fault INVALID_ID. */
    private static int checkDid(String did) {
        String[] parts = did.split("-", -1);
        if (parts.length != 3) {
            return ERROR_PPCS_INVALID_ID;
        }
        if (!parts[0].matches("[A-Z]{1,8}")) {
            return ERROR_PPCS_INVALID_PREFIX;
        }
        if (!parts[1].matches("[0-9]{1,9}") || !parts[2].matches("[A-Z]{1,8}")) {
            return ERROR_PPCS_INVALID_ID;
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    private static int connect(String did) {
        if (!g_initialized) {
            return ERROR_PPCS_NOT_INITIALIZED;
        }
        if (did == null) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        int check = checkDid(did);
        if (check != ERROR_PPCS_SUCCESSFUL) {
            return check;
        }
        PendingConnect p = new PendingConnect(new Socket());
        synchronized (g_pending) {
            g_pending.add(p);
        }
        try {
            p.socket.connect(new InetSocketAddress(LOOPBACK, g_standinPort), CONNECT_TIMEOUT_MS);
            p.socket.setTcpNoDelay(true);
            p.socket.setSoTimeout(CONNECT_TIMEOUT_MS);
            DataOutputStream out = new DataOutputStream(p.socket.getOutputStream());
            DataInputStream in = new DataInputStream(p.socket.getInputStream());
            writeControl(out, "C" + did);
            if (in.readUnsignedByte() != CHANNEL_CONTROL || in.readInt() != 4) {
                p.socket.close();
                return ERROR_PPCS_DEVICE_NOT_ONLINE;
            }
            int result = in.readInt();
            if (result != ERROR_PPCS_SUCCESSFUL) {
                p.socket.close();
                return result;
            }
            p.socket.setSoTimeout(0);
            synchronized (g_pending) {
                if (p.broken) {
                    p.socket.close();
                    return ERROR_PPCS_USER_CONNECT_BREAK;
                }
                g_pending.remove(p);
            }
            int handle = g_nextHandle.getAndIncrement();
            Conn c = new Conn(p.socket, out, in);
            g_sessions.put(handle, c);
            Thread reader = new Thread(c, "PPCS-session-" + handle);
            reader.setDaemon(true);
            reader.start();
            return handle;
        } catch (IOException e) {
            try {
                p.socket.close();
            } catch (IOException e2) {
                // already closed
            }
            if (p.broken) {
                return ERROR_PPCS_USER_CONNECT_BREAK;
            }
            if (e instanceof SocketTimeoutException) {
                return ERROR_PPCS_TIME_OUT;
            }
            return ERROR_PPCS_DEVICE_NOT_ONLINE; // ConnectException: no camera answers
        } finally {
            synchronized (g_pending) {
                g_pending.remove(p);
            }
        }
    }

    private static void writeControl(DataOutputStream out, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        out.writeByte(CHANNEL_CONTROL);
        out.writeInt(b.length);
        out.write(b);
        out.flush();
    }

    private static String readControl(DataInputStream in) throws IOException {
        if (in.readUnsignedByte() != CHANNEL_CONTROL) {
            throw new IOException("unexpected channel");
        }
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static class PendingConnect {
        final Socket socket;
        volatile boolean broken = false;

        PendingConnect(Socket socket) {
            this.socket = socket;
        }
    }

    /** Bytes queued on one channel, read out in order across chunk boundaries. */
    private static class ChannelQueue {
        private final LinkedList<byte[]> chunks = new LinkedList<>();
        private int headOffset = 0;
        private int available = 0;

        void add(byte[] b) {
            if (b.length > 0) {
                chunks.add(b);
                available += b.length;
            }
        }

        int available() {
            return available;
        }

        int read(byte[] buf, int max) {
            int n = 0;
            while (n < max && !chunks.isEmpty()) {
                byte[] head = chunks.getFirst();
                int take = Math.min(max - n, head.length - headOffset);
                System.arraycopy(head, headOffset, buf, n, take);
                n += take;
                headOffset += take;
                if (headOffset == head.length) {
                    chunks.removeFirst();
                    headOffset = 0;
                }
            }
            available -= n;
            return n;
        }
    }

    /** One session: its socket, and a reader that sorts what arrives into the four channels. */
    private static class Conn implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        final DataInputStream in;
        final ChannelQueue[] queues = {new ChannelQueue(), new ChannelQueue(), new ChannelQueue(), new ChannelQueue()};
        volatile boolean remoteClosed = false;
        volatile boolean closedLocally = false;

        Conn(Socket socket, DataOutputStream out, DataInputStream in) {
            this.socket = socket;
            this.out = out;
            this.in = in;
        }

        synchronized void markRemoteClosed() {
            remoteClosed = true;
            notifyAll();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    int channel = in.readUnsignedByte();
                    int len = in.readInt();
                    if (len < 0) {
                        break;
                    }
                    byte[] b = new byte[len];
                    in.readFully(b);
                    if (channel > 3) {
                        continue;
                    }
                    synchronized (this) {
                        queues[channel].add(b);
                        notifyAll();
                    }
                }
            } catch (IOException e) {
                // the camera closed the session, or PPCS_Close did
            }
            markRemoteClosed();
        }
    }
}
