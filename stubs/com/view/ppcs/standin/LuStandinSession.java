/*
 * Stand-in camera (no real camera is available): one app session on the camera side. Reads the
 * app's commands and talk audio from channel 1, and sends replies (channel 1), live video, listen
 * audio and SD playback (channel 0) and downloads (channel 3), framed as LuPPCSParseTool frames
 * inside the transport's messages (see com.p2p.pppp_api.PPCS_APIs).
 */
package com.view.ppcs.standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import mykj.ppcstool.com.LuPPCSParseTool;

class LuStandinSession implements Runnable {

    private static final int DOWNLOAD_PACKET = 32 * 1024;

    final LuStandinDevice device;
    final long openedAt = System.currentTimeMillis();
    volatile boolean loggedIn = false;

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private volatile boolean closed = false;
    private final LuStandinMedia.FrameReader cmdReader = new LuStandinMedia.FrameReader();
    private long liveFrameNo = 0;
    private volatile int videoGen = 0;
    private volatile int audioGen = 0;
    private volatile int playbackGen = 0;
    private volatile int downloadGen = 0;
    private volatile boolean paused = false;
    private volatile long seekTo = -1;

    LuStandinSession(LuStandinDevice device, Socket socket, DataInputStream in, DataOutputStream out) {
        this.device = device;
        this.socket = socket;
        this.in = in;
        this.out = out;
    }

    @Override
    public void run() {
        try {
            while (!closed) {
                int channel = in.readUnsignedByte();
                int len = in.readInt();
                byte[] b = new byte[len];
                in.readFully(b);
                if (channel != 1) {
                    continue;
                }
                for (LuStandinMedia.Frame f : cmdReader.feed(b, len)) {
                    if (f.type == LuPPCSParseTool.TYPE_JSON) {
                        try {
                            device.command(this, new JSONObject(new String(f.payload, StandardCharsets.UTF_8)));
                        } catch (JSONException e) {
                            System.out.println("standin " + device.did + ": bad command " + e);
                        }
                    } else if (f.type == LuPPCSParseTool.TYPE_TALK && f.fields.length >= 1) {
                        device.talk((int) f.fields[0], f.payload.length);
                    }
                }
            }
        } catch (IOException e) {
            // the app closed the session, or the camera did
        }
        close();
    }

    void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        device.removeSession(this);
    }

    boolean send(int channel, byte[] data) {
        try {
            synchronized (out) {
                out.writeByte(channel);
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    void sendJson(JSONObject json) {
        send(1, LuPPCSParseTool.encodeJson(json.toString(), 0, 0));
    }

    private static void sleepUntil(long when) {
        long left = when - System.currentTimeMillis();
        if (left > 0) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void start(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private synchronized long nextLiveFrameNo() {
        return ++liveFrameNo;
    }

    /** Live video of a stream; frame numbers go on from the last one, starting with a key frame. */
    void startVideo(final int stream) {
        final int gen = ++videoGen;
        start(new Runnable() {
            @Override
            public void run() {
                int[] size = LuStandinMedia.streamSize(stream);
                LuStandinMedia.VideoSource src = new LuStandinMedia.VideoSource(size[0], size[1], 2 * LuStandinMedia.FPS);
                long next = System.currentTimeMillis();
                while (!closed && videoGen == gen) {
                    LuStandinMedia.Look look = device.look();
                    long frameNo = nextLiveFrameNo();
                    LuStandinMedia.Encoded e = src.encode(look, frameNo);
                    send(0, LuPPCSParseTool.encodeVideoFrame(e.data, e.data.length, frameNo, e.key ? 1 : 0,
                            LuStandinMedia.CODEC_H264, e.width, e.height, look.clockMs, 0, device.battery));
                    next += 1000 / LuStandinMedia.FPS;
                    sleepUntil(next);
                }
            }
        }, "standin-video-" + device.did);
    }

    void stopVideo() {
        videoGen++;
    }

    /** Listen audio: a 20 ms tone packet every 20 ms. */
    void setAudio(boolean on) {
        final int gen = ++audioGen;
        if (!on) {
            return;
        }
        start(new Runnable() {
            @Override
            public void run() {
                double[] phase = {0};
                long next = System.currentTimeMillis();
                int rate = device.sampleRate;
                int rateIdx = rate == 16000 ? 1 : (rate == 32000 ? 2 : 0);
                while (!closed && audioGen == gen) {
                    int codec = device.audioCodecIdx;
                    byte[] pkt = LuStandinMedia.tone(codec, rate, device.tonePitch(), phase);
                    send(0, LuPPCSParseTool.encodeAudioFrame(pkt, pkt.length, codec, rateIdx));
                    next += LuStandinMedia.AUDIO_PACKET_MS;
                    sleepUntil(next);
                }
            }
        }, "standin-audio-" + device.did);
    }

    /** Plays a recording at its own pace: p9 = position in ms, p10 = its length in ms; ends with state 4. */
    void startPlayback(final File file, final String patch, final int userid) {
        final int gen = ++playbackGen;
        paused = false;
        seekTo = -1;
        start(new Runnable() {
            @Override
            public void run() {
                List<LuStandinMedia.Frame> frames;
                try {
                    frames = LuStandinMedia.readFile(file);
                } catch (IOException e) {
                    return;
                }
                long first = -1;
                long last = 0;
                for (LuStandinMedia.Frame f : frames) {
                    if (f.type == LuPPCSParseTool.TYPE_VIDEO) {
                        first = first < 0 ? f.fields[5] : first;
                        last = f.fields[5];
                    }
                }
                long duration = last - first + 1000 / LuStandinMedia.FPS;
                long base = System.currentTimeMillis();
                long frameNo = 0;
                int i = 0;
                while (!closed && playbackGen == gen && i < frames.size()) {
                    if (paused) {
                        long at = System.currentTimeMillis();
                        sleepUntil(at + 20);
                        base += System.currentTimeMillis() - at;
                        continue;
                    }
                    long to = seekTo;
                    if (to >= 0) {
                        seekTo = -1;
                        int key = 0;
                        for (int k = 0; k < frames.size(); k++) {
                            LuStandinMedia.Frame f = frames.get(k);
                            if (f.type == LuPPCSParseTool.TYPE_VIDEO && f.fields[1] == 1 && f.fields[5] - first <= to) {
                                key = k;
                            }
                        }
                        i = key;
                        base = System.currentTimeMillis() - (frames.get(i).fields[5] - first);
                    }
                    LuStandinMedia.Frame f = frames.get(i++);
                    if (f.type == LuPPCSParseTool.TYPE_VIDEO) {
                        long pos = f.fields[5] - first;
                        sleepUntil(base + pos);
                        send(0, LuPPCSParseTool.encodeVideoFrame(f.payload, f.payload.length, ++frameNo, (int) f.fields[1],
                                (int) f.fields[2], (int) f.fields[3], (int) f.fields[4], pos, duration, (int) f.fields[7]));
                    } else if (f.type == LuPPCSParseTool.TYPE_AUDIO) {
                        send(0, LuPPCSParseTool.encodeAudioFrame(f.payload, f.payload.length, (int) f.fields[0],
                                (int) f.fields[1]));
                    }
                }
                if (!closed && playbackGen == gen) {
                    try {
                        sendJson(new JSONObject().put("cmd", "PlaybackFile").put("state", 4).put("patch", patch)
                                .put("userid", userid));
                    } catch (JSONException e) {
                        // not reached: the keys are plain
                    }
                }
            }
        }, "standin-playback-" + device.did);
    }

    void pausePlayback(boolean pause) {
        paused = pause;
    }

    void seekPlayback(long posMs) {
        seekTo = Math.max(0, posMs);
    }

    void stopPlayback() {
        playbackGen++;
    }

    /** Sends the file from pos on channel 3 in packets 0, 1, ...; the last one is numbered -1000. */
    void startDownload(final File file, final int userid, final long pos) {
        final int gen = ++downloadGen;
        start(new Runnable() {
            @Override
            public void run() {
                try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                    long len = raf.length();
                    long offset = Math.min(Math.max(pos, 0), len);
                    raf.seek(offset);
                    // a slow link sends smaller packets, four a second
                    int rate = device.downloadBytesPerSecond;
                    byte[] buf = new byte[rate > 0 ? Math.max(1024, Math.min(DOWNLOAD_PACKET, rate / 4)) : DOWNLOAD_PACKET];
                    long began = System.currentTimeMillis();
                    long sent = 0;
                    int packetNo = 0;
                    boolean lastPacket = false;
                    while (!lastPacket && !closed && downloadGen == gen) {
                        int n = Math.max(raf.read(buf), 0);
                        offset += n;
                        lastPacket = offset >= len;
                        send(3, LuPPCSParseTool.encodeDownloadData(buf, n, userid, lastPacket ? -1000 : packetNo++));
                        sent += n;
                        if (rate > 0) {
                            sleepUntil(began + sent * 1000 / rate);
                        }
                    }
                } catch (IOException e) {
                    System.out.println("standin " + device.did + ": download failed " + e);
                }
            }
        }, "standin-download-" + device.did);
    }

    void stopDownload() {
        downloadGen++;
    }
}
