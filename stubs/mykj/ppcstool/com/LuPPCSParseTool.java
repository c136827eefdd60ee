/*
 * Stand-in for the camera vendor's parse tool (mykj.ppcstool.com.LuPPCSParseTool), which is not
 * available. Written from its callers (LuPPCSSession, LuDeviceFilePlayActivity,
 * LuCloudPlaybackActivity); the framing below is this project's own, not the vendor's.
 *
 * Every frame, on any channel and in the stand-in camera's SD/cloud files:
 *   magic "LPFR" (4) | type (1) | field count n (1) | reserved (2) | payload length (4, big endian)
 *   | n fields (8 bytes each, big endian) | payload
 * Types and their fields:
 *   JSON     [timezoneHours]                                   payload: UTF-8 JSON
 *   TALK     [flag, channels, bits, sampleRate]                payload: talk audio (may be empty)
 *   VIDEO    [frameNo, keyFlag, codec, width, height, timestampMs, durationMs, battery]
 *                                                              payload: one H.264 Annex-B frame
 *   AUDIO    [codecIdx, rateIdx]                               payload: one audio packet
 *   DOWNLOAD [userid, packetNo]                                payload: file bytes
 * Decoders take chunks of any size, keep the unfinished rest per device, and skip bytes up to the
 * next magic when they lose step.
 */
package mykj.ppcstool.com;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LuPPCSParseTool {

    public interface LuPPCSParseToolCallback {
        void handleCmdData(String devid, byte[] cmd);

        void handleVideoData(String did, int type, byte[] videoData, int length, int avChannel, int codeID,
                             long pts, int flag, long frameNo, long recvms, int[] dataType);

        void handleAudioData(String did, byte[] audioData, int length, int type);

        void handleDownloadData(String did, byte[] downloadData, int length, int seek, int total);
    }

    public static final int MAGIC = 0x4C504652; // "LPFR"
    public static final int HEADER_SIZE = 12;
    public static final int TYPE_JSON = 1;
    public static final int TYPE_TALK = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_AUDIO = 4;
    public static final int TYPE_DOWNLOAD = 5;
    private static final int MAX_FIELDS = 16;
    private static final int MAX_PAYLOAD = 16 * 1024 * 1024;

    private static final Map<String, LuPPCSParseToolCallback> g_callbacks = new ConcurrentHashMap<>();
    private static final Map<String, Reassembler> g_cmdBuffers = new ConcurrentHashMap<>();
    private static final Map<String, Reassembler> g_mediaBuffers = new ConcurrentHashMap<>();
    private static final Map<String, Reassembler> g_downloadBuffers = new ConcurrentHashMap<>();
    private static final Map<String, Reassembler> g_csBuffers = new ConcurrentHashMap<>();

    public static void registCallback(String devid, LuPPCSParseToolCallback cb) {
        g_callbacks.put(devid, cb);
        g_cmdBuffers.remove(devid);
        g_mediaBuffers.remove(devid);
        g_downloadBuffers.remove(devid);
        g_csBuffers.remove(devid);
    }

    public static void unregistCallback(String devid) {
        g_callbacks.remove(devid);
        g_cmdBuffers.remove(devid);
        g_mediaBuffers.remove(devid);
        g_downloadBuffers.remove(devid);
        g_csBuffers.remove(devid);
    }

    /** The length the caller passes counts UTF-16 chars, so the frame is sized from the UTF-8 bytes. */
    public static byte[] encodeJson(String json, int len, int timezoneHours) {
        return encodeFrame(TYPE_JSON, new long[]{timezoneHours}, json.getBytes(StandardCharsets.UTF_8), -1);
    }

    /** Talk audio; data null (flag 0) marks the end of a talk segment. */
    public static byte[] encodeAudioData(byte[] data, int channels, int bits, int sampleRate, int flag) {
        return encodeFrame(TYPE_TALK, new long[]{flag, channels, bits, sampleRate}, data, -1);
    }

    /** A video frame, as the stand-in camera and the cloud stand-in produce them. */
    public static byte[] encodeVideoFrame(byte[] data, int len, long frameNo, int keyFlag, int codec, int width,
                                          int height, long timestampMs, long durationMs, int battery) {
        return encodeFrame(TYPE_VIDEO, new long[]{frameNo, keyFlag, codec, width, height, timestampMs, durationMs,
                battery}, data, len);
    }

    /** An audio packet; codecIdx indexes G711A, PCM, AAC, G711U; rateIdx 0 = 8000, 1 = 16000, 2 = 32000. */
    public static byte[] encodeAudioFrame(byte[] data, int len, int codecIdx, int rateIdx) {
        return encodeFrame(TYPE_AUDIO, new long[]{codecIdx, rateIdx}, data, len);
    }

    /** A download packet; packetNo -1000 marks the last one. */
    public static byte[] encodeDownloadData(byte[] data, int len, int userid, int packetNo) {
        return encodeFrame(TYPE_DOWNLOAD, new long[]{userid, packetNo}, data, len);
    }

    private static byte[] encodeFrame(int type, long[] fields, byte[] data, int len) {
        int size = data == null ? 0 : (len < 0 ? data.length : len);
        ByteBuffer bb = ByteBuffer.allocate(HEADER_SIZE + fields.length * 8 + size);
        bb.putInt(MAGIC);
        bb.put((byte) type);
        bb.put((byte) fields.length);
        bb.putShort((short) 0);
        bb.putInt(size);
        for (long f : fields) {
            bb.putLong(f);
        }
        if (size > 0) {
            bb.put(data, 0, size);
        }
        return bb.array();
    }

    public static void decodeCmdData(String devid, byte[] chunk, int len) {
        LuPPCSParseToolCallback cb = g_callbacks.get(devid);
        for (Frame f : feed(g_cmdBuffers, devid, chunk, len)) {
            if (cb != null && f.type == TYPE_JSON) {
                cb.handleCmdData(devid, f.payload);
            }
        }
    }

    public static void decodeMediaData(String devid, byte[] chunk, int len) {
        dispatchMedia(devid, feed(g_mediaBuffers, devid, chunk, len), false);
    }

    public static void decodeDownloadData(String devid, byte[] chunk, int len) {
        LuPPCSParseToolCallback cb = g_callbacks.get(devid);
        for (Frame f : feed(g_downloadBuffers, devid, chunk, len)) {
            if (cb != null && f.type == TYPE_DOWNLOAD && f.fields.length >= 2) {
                cb.handleDownloadData(devid, f.payload, f.payload.length, (int) f.fields[1], (int) f.fields[0]);
            }
        }
    }

    /** A stored stream (cloud or downloaded file): audio reports its sample-rate index, not its length. */
    public static void decodeCSStreamData(String devid, byte[] chunk, int len) {
        dispatchMedia(devid, feed(g_csBuffers, devid, chunk, len), true);
    }

    public static void clearMediaCache(String devid) {
        g_mediaBuffers.remove(devid);
    }

    public static void clearCSStreamCache(String devid) {
        g_csBuffers.remove(devid);
    }

    private static void dispatchMedia(String devid, List<Frame> frames, boolean stored) {
        LuPPCSParseToolCallback cb = g_callbacks.get(devid);
        if (cb == null) {
            return;
        }
        for (Frame f : frames) {
            if (f.type == TYPE_VIDEO && f.fields.length >= 8) {
                long[] v = f.fields;
                cb.handleVideoData(devid, 0, f.payload, f.payload.length, (int) v[3], (int) v[4], v[0], (int) v[1],
                        v[5], v[6], new int[]{0, 0, (int) v[7], (int) v[2]});
            } else if (f.type == TYPE_AUDIO && f.fields.length >= 2) {
                cb.handleAudioData(devid, f.payload, stored ? (int) f.fields[1] : f.payload.length, (int) f.fields[0]);
            }
        }
    }

    private static List<Frame> feed(Map<String, Reassembler> buffers, String devid, byte[] chunk, int len) {
        Reassembler r = buffers.get(devid);
        if (r == null) {
            r = new Reassembler();
            Reassembler old = buffers.putIfAbsent(devid, r);
            if (old != null) {
                r = old;
            }
        }
        synchronized (r) {
            r.append(chunk, Math.min(len, chunk.length));
            return r.takeFrames();
        }
    }

    private static class Frame {
        int type;
        long[] fields;
        byte[] payload;
    }

    private static class Reassembler {
        private byte[] buf = new byte[4096];
        private int count = 0;

        void append(byte[] data, int len) {
            if (count + len > buf.length) {
                byte[] n = new byte[Math.max(buf.length * 2, count + len)];
                System.arraycopy(buf, 0, n, 0, count);
                buf = n;
            }
            System.arraycopy(data, 0, buf, count, len);
            count += len;
        }

        List<Frame> takeFrames() {
            List<Frame> out = new ArrayList<>();
            int pos = 0;
            while (count - pos >= HEADER_SIZE) {
                ByteBuffer bb = ByteBuffer.wrap(buf, pos, count - pos);
                int fieldCount = buf[pos + 5] & 0xFF;
                int size = bb.getInt(pos + 8);
                if (bb.getInt(pos) != MAGIC || fieldCount > MAX_FIELDS || size < 0 || size > MAX_PAYLOAD) {
                    pos++; // lost step: look for the next magic
                    continue;
                }
                int total = HEADER_SIZE + fieldCount * 8 + size;
                if (count - pos < total) {
                    break;
                }
                Frame f = new Frame();
                f.type = buf[pos + 4] & 0xFF;
                f.fields = new long[fieldCount];
                for (int i = 0; i < fieldCount; i++) {
                    f.fields[i] = bb.getLong(pos + HEADER_SIZE + i * 8);
                }
                f.payload = new byte[size];
                System.arraycopy(buf, pos + HEADER_SIZE + fieldCount * 8, f.payload, 0, size);
                out.add(f);
                pos += total;
            }
            System.arraycopy(buf, pos, buf, 0, count - pos);
            count -= pos;
            return out;
        }
    }
}
