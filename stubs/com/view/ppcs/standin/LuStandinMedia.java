/*
 * Stand-in camera (no real camera is available): what its sensor, encoder and SD recorder would
 * make. Pictures are drawn from the camera's state (clock, brightness, saturation, flips, PTZ,
 * white light, IR LED) and encoded to H.264 Annex-B with jcodec; listen audio is a tone in G.711
 * A-law or 16-bit PCM; recordings are files of LuPPCSParseTool media frames.
 */
package com.view.ppcs.standin;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import mykj.ppcstool.com.LuPPCSParseTool;

public class LuStandinMedia {

    public static final int FPS = 8;
    public static final int CODEC_H264 = 1;
    /** Width and height of stream 1 (main), 2 (sub). */
    public static final int[][] STREAM_SIZES = {{320, 192}, {160, 96}};
    public static final int AUDIO_PACKET_MS = 20;

    /** What the picture shows, copied from the device under its lock. */
    public static class Look {
        public int brightness;
        public int saturation;
        public boolean vflip;
        public boolean hflip;
        public int ptzX;
        public int ptzY;
        public boolean whiteLight;
        public boolean irLed;
        public long clockMs;
    }

    public static class Encoded {
        public byte[] data;
        public boolean key;
        public int width;
        public int height;
    }

    /** One encoder; its first frame is a key frame. */
    public static class VideoSource {
        private final H264Encoder encoder = H264Encoder.createH264Encoder();
        private final Picture picture;
        private final int width;
        private final int height;

        public VideoSource(int width, int height, int keyInterval) {
            this.width = width;
            this.height = height;
            this.picture = Picture.create(width, height, ColorSpace.YUV420J);
            encoder.setKeyInterval(keyInterval);
        }

        public Encoded encode(Look look, long frameNo) {
            draw(picture, look, frameNo);
            ByteBuffer out = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
            VideoEncoder.EncodedFrame f = encoder.encodeFrame(picture, out);
            ByteBuffer d = f.getData();
            Encoded e = new Encoded();
            e.data = new byte[d.remaining()];
            d.get(e.data);
            e.key = f.isKeyFrame();
            e.width = width;
            e.height = height;
            return e;
        }
    }

    public static int[] streamSize(int stream) {
        return STREAM_SIZES[stream == 1 ? 0 : 1];
    }

    // 3x5 digits 0-9 and ':', one row of 3 bits per line, top row first
    private static final int[] FONT = {
            075557, 026227, 071747, 071717, 055711, 074717, 074757, 071111, 075757, 075717, 002020};

    private static void set(byte[] plane, int stride, int x, int y, int v) {
        plane[y * stride + x] = (byte) (clamp(v, 0, 255) - 128);
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /** Draws the scene: a checkerboard moved by PTZ, the clock top left, a seconds bar at the bottom. */
    static void draw(Picture p, Look look, long frameNo) {
        int w = p.getWidth();
        int h = p.getHeight();
        byte[] y = p.getPlaneData(0);
        byte[] u = p.getPlaneData(1);
        byte[] v = p.getPlaneData(2);
        int base = 30 + look.brightness * 8 / 5 + (look.whiteLight ? 40 : 0);
        int sat = look.irLed ? 0 : look.saturation;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int cx = Math.floorDiv(i + look.ptzX * 8, 16);
                int cy = Math.floorDiv(j + look.ptzY * 8, 16);
                set(y, w, i, j, base + (((cx + cy) & 1) == 0 ? 30 : -30));
            }
        }
        for (int j = 0; j < h / 2; j++) {
            boolean sky = j < h / 4 - look.ptzY * 2;
            for (int i = 0; i < w / 2; i++) {
                set(u, w / 2, i, j, 128 + (sky ? 40 : -30) * sat / 50);
                set(v, w / 2, i, j, 128 + (sky ? -20 : -30) * sat / 50);
            }
        }
        // clock, local wall time as the camera keeps it
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        String text = fmt.format(new Date(look.clockMs));
        int scale = w >= 320 ? 3 : 2;
        for (int c = 0; c < text.length(); c++) {
            int ch = text.charAt(c) == ':' ? 10 : text.charAt(c) - '0';
            int glyph = FONT[ch];
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 3; col++) {
                    if ((glyph >> ((4 - row) * 3 + (2 - col)) & 1) == 0) {
                        continue;
                    }
                    for (int sy = 0; sy < scale; sy++) {
                        for (int sx = 0; sx < scale; sx++) {
                            set(y, w, 4 + (c * 4 + col) * scale + sx, 4 + row * scale + sy, 235);
                        }
                    }
                }
            }
        }
        int bar = (int) ((frameNo % FPS) + 1) * w / FPS;
        for (int j = h - 6; j < h; j++) {
            for (int i = 0; i < bar; i++) {
                set(y, w, i, j, 235);
            }
        }
        if (look.vflip || look.hflip) {
            for (int plane = 0; plane < 3; plane++) {
                int pw = plane == 0 ? w : w / 2;
                int ph = plane == 0 ? h : h / 2;
                mirror(p.getPlaneData(plane), pw, ph, look.hflip, look.vflip);
            }
        }
    }

    private static void mirror(byte[] d, int w, int h, boolean horizontal, boolean vertical) {
        byte[] src = d.clone();
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int si = horizontal ? w - 1 - i : i;
                int sj = vertical ? h - 1 - j : j;
                d[j * w + i] = src[sj * w + si];
            }
        }
    }

    /** One 20 ms packet of a sine tone; phase[0] carries the phase on to the next packet. */
    public static byte[] tone(int codecIdx, int sampleRate, double hz, double[] phase) {
        int samples = sampleRate * AUDIO_PACKET_MS / 1000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < samples; i++) {
            short s = (short) (Math.sin(phase[0]) * 8000);
            phase[0] += 2 * Math.PI * hz / sampleRate;
            if (codecIdx == 0) {
                out.write(alaw(s));
            } else {
                out.write(s & 0xFF);
                out.write((s >> 8) & 0xFF);
            }
        }
        return out.toByteArray();
    }

    /** G.711 A-law of one 16-bit sample. */
    static int alaw(short pcm) {
        int sign = pcm >= 0 ? 0x80 : 0x00;
        int mag = pcm >= 0 ? pcm : -pcm - 1;
        mag >>= 3; // 13-bit magnitude
        int seg = 0;
        while (seg < 8 && mag > (0x20 << seg) - 1) {
            seg++;
        }
        if (seg == 8) {
            return (sign | 0x7F) ^ 0x55;
        }
        int mant = seg < 2 ? (mag >> 1) & 0x0F : (mag >> seg) & 0x0F;
        return ((sign | (seg << 4) | mant) ^ 0x55) & 0xFF;
    }

    public static String recordName(long clockMs) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date(clockMs)) + ".h264";
    }

    /** Epoch seconds of a recording from its name, as the camera clock read when it began. */
    public static long recordTime(String name) {
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            return fmt.parse(name.substring(0, 14)).getTime() / 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Records `seconds` of the sub stream, starting at look.clockMs, into file: video frames, and
     * audio packets when withAudio.
     */
    public static void recordClip(File file, Look look, int seconds, int battery, boolean withAudio,
                                  int audioCodecIdx, int sampleRate) throws IOException {
        int[] size = streamSize(2);
        VideoSource src = new VideoSource(size[0], size[1], FPS);
        long start = look.clockMs;
        double[] phase = {0};
        try (OutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < seconds * FPS; i++) {
                look.clockMs = start + i * 1000L / FPS;
                Encoded e = src.encode(look, i + 1);
                out.write(LuPPCSParseTool.encodeVideoFrame(e.data, e.data.length, i + 1, e.key ? 1 : 0, CODEC_H264,
                        e.width, e.height, look.clockMs, 0, battery));
                if (withAudio) {
                    for (int a = 0; a < 1000 / FPS / AUDIO_PACKET_MS; a++) {
                        byte[] pkt = tone(audioCodecIdx, sampleRate, 300 + 5 * look.brightness, phase);
                        out.write(LuPPCSParseTool.encodeAudioFrame(pkt, pkt.length, audioCodecIdx, 0));
                    }
                }
            }
        }
        look.clockMs = start;
    }

    /** One frame as the camera reads its own files and its command channel. */
    public static class Frame {
        public int type;
        public long[] fields;
        public byte[] payload;
    }

    /** The camera's own reader of the frame format (see LuPPCSParseTool's header). */
    public static class FrameReader {
        private byte[] buf = new byte[0];

        public List<Frame> feed(byte[] data, int len) {
            byte[] n = new byte[buf.length + len];
            System.arraycopy(buf, 0, n, 0, buf.length);
            System.arraycopy(data, 0, n, buf.length, len);
            ByteBuffer bb = ByteBuffer.wrap(n);
            List<Frame> out = new ArrayList<>();
            int pos = 0;
            while (n.length - pos >= 12) {
                if (bb.getInt(pos) != LuPPCSParseTool.MAGIC) {
                    pos++;
                    continue;
                }
                int fields = n[pos + 5] & 0xFF;
                int size = bb.getInt(pos + 8);
                if (size < 0 || fields > 16) {
                    pos++;
                    continue;
                }
                if (n.length - pos < 12 + fields * 8 + size) {
                    break;
                }
                Frame f = new Frame();
                f.type = n[pos + 4];
                f.fields = new long[fields];
                for (int i = 0; i < fields; i++) {
                    f.fields[i] = bb.getLong(pos + 12 + i * 8);
                }
                f.payload = new byte[size];
                System.arraycopy(n, pos + 12 + fields * 8, f.payload, 0, size);
                out.add(f);
                pos += 12 + fields * 8 + size;
            }
            buf = new byte[n.length - pos];
            System.arraycopy(n, pos, buf, 0, buf.length);
            return out;
        }
    }

    public static List<Frame> readFile(File file) throws IOException {
        byte[] all = Files.readAllBytes(file.toPath());
        return new FrameReader().feed(all, all.length);
    }
}
