/*
 * Stand-in camera (no real camera is available): one device id hosted by LuStandinCamera, with
 * its own state, answering every command the app sends from that
 * state. What the app sets is what it later reads back; reset returns to the first state.
 */
package com.view.ppcs.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class LuStandinDevice {

    public static final String SD_PREFIX = "/sd/record/";
    private static final String[] ALARM_INT_KEYS = {"time", "audio", "putalarm", "osd", "flag", "goptime", "sensitivity"};
    private static final String[] ALARM_TEXT_KEYS = {"starttime", "endtime", "twotime", "twoend"};
    private static final String[] LED_INT_KEYS = {"control", "flag"};
    private static final String[] LED_TEXT_KEYS = {"starttime", "endtime", "twotime", "twoend"};
    private static final String[] TF_KEYS = {"openRes", "alarmRes", "loopRes", "audio", "videoCycle", "videoRes"};

    public final String did;
    private final String firstPassword;
    private final File sdDir;

    // Fixed by the hardware and firmware; reset leaves them. Set them before the app connects.
    public volatile String devtype = "ipc";
    public volatile String fwVersion = "1.0.0 standin";
    public volatile int maxConnections = 4;
    public volatile int sampleRate = 8000;
    public volatile int audioCodecIdx = 0; // 0 G711A, 1 PCM
    public volatile int battery = -1; // -1 none, 1..5 levels, 99 charging
    public volatile boolean supportsTime = true;
    public volatile boolean tfPresent = true;
    public volatile boolean tfError = false;
    public volatile int tfTotalMB = 1024;
    public volatile long rebootMs = 1500;
    /** The link's speed for downloads in bytes per second; 0 sends as fast as the socket takes. */
    public volatile int downloadBytesPerSecond = 0;
    /** How long a login takes to answer, as over a real P2P link; 0 answers at once. */
    public volatile long loginDelayMs = 0;
    /** How long every other command takes to answer; 0 answers at once. */
    public volatile long replyDelayMs = 0;
    /** Networks the camera sees: {ssid, sig, pwd}. */
    public final List<String[]> visibleNetworks = new ArrayList<>(Arrays.asList(
            new String[]{"HomeNet", "80", "homepass1"},
            new String[]{"Office-5G", "55", "office2024"},
            new String[]{"Guest", "30", "guestguest"}));

    // The state the app changes; reset restores it.
    private String password;
    private String wifiSsid;
    private String wifiPwd;
    private int brightness;
    private int saturation;
    private boolean vflip;
    private boolean hflip;
    private int ptzX;
    private int ptzY;
    private int ledStatus;
    private int lightStatus;
    private int timeStatus;
    private long clockOffsetMs;
    private int zoneSeconds;
    private JSONObject alarm;
    private JSONObject irLed;
    private JSONObject tfParam;

    private final List<LuStandinSession> sessions = new ArrayList<>();
    private long rebootUntil = 0;
    private int boots = 1;
    private long talkBytes = 0;
    private int talkSegments = 0;

    public LuStandinDevice(String did, String password, File sdDir) {
        this.did = did;
        this.firstPassword = password;
        this.sdDir = sdDir;
        sdDir.mkdirs();
        resetState();
    }

    private void resetState() {
        password = firstPassword;
        wifiSsid = "HomeNet";
        wifiPwd = "homepass1";
        brightness = 50;
        saturation = 50;
        vflip = false;
        hflip = false;
        ptzX = 0;
        ptzY = 0;
        ledStatus = 0;
        lightStatus = 0;
        timeStatus = 1;
        clockOffsetMs = 0;
        zoneSeconds = 0;
        try {
            alarm = new JSONObject().put("time", 1).put("audio", 0).put("putalarm", 1).put("osd", 1)
                    .put("starttime", "00:00").put("endtime", "23:59").put("flag", 0)
                    .put("twotime", "00:00").put("twoend", "00:00").put("goptime", 60).put("sensitivity", 1);
            // the night in two windows: the app wants each window's start no later than its end
            irLed = new JSONObject().put("control", 0).put("starttime", "00:00").put("endtime", "06:00")
                    .put("flag", 1).put("twotime", "18:00").put("twoend", "23:59");
            tfParam = new JSONObject().put("openRes", 1).put("alarmRes", 0).put("loopRes", 1).put("audio", 1)
                    .put("videoCycle", 60).put("videoRes", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized String getPassword() {
        return password;
    }

    public synchronized String getWifiSsid() {
        return wifiSsid;
    }

    /** How often it has started: 1, and one more for each reboot or reset. */
    public synchronized int getBoots() {
        return boots;
    }

    /** The zone (seconds east of UTC) the app set with its time sync. */
    public synchronized int getZoneSeconds() {
        return zoneSeconds;
    }

    /** Sets the camera's clock, as its own menu or a flat clock battery would. */
    public synchronized void setClockMs(long ms) {
        clockOffsetMs = ms - System.currentTimeMillis();
    }

    /** Copies of the schedules and card options as the camera keeps them. */
    public synchronized JSONObject getAlarm() throws JSONException {
        return new JSONObject(alarm.toString());
    }

    public synchronized JSONObject getIrLed() throws JSONException {
        return new JSONObject(irLed.toString());
    }

    public synchronized JSONObject getTfParam() throws JSONException {
        return new JSONObject(tfParam.toString());
    }

    public synchronized long getTalkBytes() {
        return talkBytes;
    }

    public synchronized int getTalkSegments() {
        return talkSegments;
    }

    public synchronized int getLoggedInCount() {
        int n = 0;
        for (LuStandinSession s : sessions) {
            if (s.loggedIn) {
                n++;
            }
        }
        return n;
    }

    public File getSdDir() {
        return sdDir;
    }

    /** The camera's clock: local wall time as epoch ms, once the app has set it (AppointDev 3). */
    public synchronized long clockMs() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    synchronized LuStandinMedia.Look look() {
        LuStandinMedia.Look l = new LuStandinMedia.Look();
        l.brightness = brightness;
        l.saturation = saturation;
        l.vflip = vflip;
        l.hflip = hflip;
        l.ptzX = ptzX;
        l.ptzY = ptzY;
        l.whiteLight = lightStatus == 1;
        l.irLed = ledStatus == 1;
        l.clockMs = clockMs();
        return l;
    }

    synchronized double tonePitch() {
        return 300 + 5 * brightness;
    }

    synchronized boolean acceptsConnections() {
        return System.currentTimeMillis() >= rebootUntil;
    }

    synchronized void addSession(LuStandinSession s) {
        sessions.add(s);
    }

    synchronized void removeSession(LuStandinSession s) {
        sessions.remove(s);
    }

    synchronized List<LuStandinSession> sessions() {
        return new ArrayList<>(sessions);
    }

    synchronized void talk(int flag, int bytes) {
        talkBytes += bytes;
        if (flag == 0) {
            talkSegments++;
        }
    }

    /** Makes `count` recordings of its own stream, ending now by the camera clock. */
    public void recordClips(int count, int seconds) throws IOException {
        LuStandinMedia.Look look = look();
        long start = look.clockMs - (long) count * seconds * 1000L;
        for (int i = 0; i < count; i++) {
            look.clockMs = start + (long) i * seconds * 1000L;
            File f = new File(sdDir, LuStandinMedia.recordName(look.clockMs));
            LuStandinMedia.recordClip(f, look, seconds, battery, tfParamInt("audio") == 1, audioCodecIdx, sampleRate);
        }
    }

    private synchronized int tfParamInt(String key) {
        return tfParam.optInt(key);
    }

    /** Reboots: every session drops, and connects are refused for rebootMs. */
    public void reboot() {
        List<LuStandinSession> all;
        synchronized (this) {
            rebootUntil = System.currentTimeMillis() + rebootMs;
            boots++;
            all = new ArrayList<>(sessions);
        }
        for (LuStandinSession s : all) {
            s.close();
        }
    }

    /** The recordings, newest first. */
    synchronized File[] recordings() {
        File[] files = sdDir.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
        return files;
    }

    /** The file a patch from the app names, or null when it names none on the card. */
    File fileForPatch(String patch) {
        if (patch == null || !patch.startsWith(SD_PREFIX)) {
            return null;
        }
        String name = patch.substring(SD_PREFIX.length());
        if (name.isEmpty() || name.contains("/") || name.contains("..")) {
            return null;
        }
        File f = new File(sdDir, name);
        return f.isFile() ? f : null;
    }

    private int tfState() {
        return !tfPresent ? 0 : (tfError ? 2 : 1);
    }

    private long usedBytes() {
        long used = 0;
        for (File f : recordings()) {
            used += f.length();
        }
        return used;
    }

    /** Answers one command from a session; streaming and reboot are started from here. */
    void command(LuStandinSession s, JSONObject req) throws JSONException {
        String cmd = req.optString("cmd", "");
        JSONObject r = new JSONObject();
        r.put("cmd", cmd);
        boolean reboot = false;
        boolean reset = false;
        long delayMs = cmd.equals("LoginDev") ? loginDelayMs : replyDelayMs;
        if (delayMs > 0) {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this) {
            String pwd = req.optString("pwd", null);
            if (cmd.equals("LoginDev")) {
                int result;
                if (!password.equals(pwd)) {
                    result = -1;
                } else if (s.loggedIn || getLoggedInCount() < maxConnections) {
                    s.loggedIn = true;
                    result = 0;
                } else {
                    result = -2;
                }
                r.put("result", result).put("connectNum", getLoggedInCount()).put("MaxConnectNum", maxConnections)
                        .put("SampleRate", sampleRate).put("audioType", audioCodecIdx).put("devtype", devtype)
                        .put("time", supportsTime ? 1 : 0).put("timeStatus", timeStatus);
                s.sendJson(r);
                return;
            }
            if (cmd.equals("ModifyPwd")) {
                String newPwd = req.optString("newpwd", "");
                if (password.equals(pwd) && newPwd.length() > 0) {
                    password = newPwd;
                    r.put("result", 0);
                } else {
                    r.put("result", -1);
                }
                s.sendJson(r);
                return;
            }
            if (!password.equals(pwd)) {
                r.put("result", -1).put("state", -1);
                s.sendJson(r);
                return;
            }
            switch (cmd) {
                case "GetDevInfo":
                    r.put("ver", fwVersion).put("wifissid", wifiSsid).put("lightstatus", lightStatus)
                            .put("ledstatus", ledStatus);
                    break;
                case "GetDevVideoInfo":
                    r.put("brightness", brightness).put("saturation", saturation);
                    break;
                case "SetDevVideoInfo":
                    if (req.has("brightness")) {
                        brightness = Math.max(0, Math.min(100, req.getInt("brightness")));
                    }
                    if (req.has("saturation")) {
                        saturation = Math.max(0, Math.min(100, req.getInt("saturation")));
                    }
                    r.put("state", 0);
                    break;
                case "GetDevStream":
                    r.put("mainstream", LuStandinMedia.STREAM_SIZES[0][0] + "x" + LuStandinMedia.STREAM_SIZES[0][1]);
                    r.put("substream", LuStandinMedia.STREAM_SIZES[1][0] + "x" + LuStandinMedia.STREAM_SIZES[1][1]);
                    break;
                case "VerticalFlip":
                    vflip = !vflip;
                    r.put("state", 0);
                    break;
                case "LevelFlip":
                    hflip = !hflip;
                    r.put("state", 0);
                    break;
                case "SetPtz": {
                    // 1 up, 2 down, 3 left, 4 right: one step each; 0 stops
                    int value = req.optInt("value");
                    if (value == 1) {
                        ptzY = Math.max(-8, ptzY - 1);
                    } else if (value == 2) {
                        ptzY = Math.min(8, ptzY + 1);
                    } else if (value == 3) {
                        ptzX = Math.max(-8, ptzX - 1);
                    } else if (value == 4) {
                        ptzX = Math.min(8, ptzX + 1);
                    }
                    r.put("state", 0);
                    break;
                }
                case "SetLed":
                    ledStatus = req.getInt("ledstatus");
                    r.put("state", 0);
                    break;
                case "SetLight":
                    lightStatus = req.getInt("lightstatus");
                    r.put("state", 0);
                    break;
                case "OpenLock":
                    // a lock opens with the camera's own password
                    r.put("state", "lock".equals(devtype) && password.equals(req.optString("lockpwd")) ? 0 : 1);
                    break;
                case "OpenVideo": {
                    int state = req.optInt("state");
                    int stream = req.optInt("stream");
                    if (stream != 1 && stream != 2) {
                        stream = state == 1 ? 1 : 2;
                    }
                    if (state == 0) {
                        s.stopVideo();
                    } else {
                        s.startVideo(stream);
                    }
                    r.put("state", 0);
                    break;
                }
                case "OpenAudio":
                    s.setAudio(req.optInt("state") != 0);
                    r.put("state", 0);
                    break;
                case "AppointDev": {
                    int state = req.optInt("state");
                    if (state == 1) {
                        reboot = true;
                    } else if (state == 2) {
                        reset = true;
                    } else if (state == 3) {
                        clockOffsetMs = req.getLong("time") * 1000L - System.currentTimeMillis();
                        zoneSeconds = req.optInt("zone_s");
                    }
                    r.put("state", 0);
                    break;
                }
                case "TimeFlag":
                    timeStatus = req.optInt("status");
                    r.put("state", 0);
                    break;
                case "searchWiFiList": {
                    JSONArray list = new JSONArray();
                    for (String[] n : visibleNetworks) {
                        list.put(new JSONObject().put("ssid", n[0]).put("sig", Integer.parseInt(n[1])));
                    }
                    r.put("value", list);
                    break;
                }
                case "OpenWifi": {
                    String sid = req.optString("sid");
                    String wpwd = req.optString("wifiPwd");
                    int state = 0;
                    for (String[] n : visibleNetworks) {
                        if (n[0].equals(sid) && n[2].equals(wpwd)) {
                            wifiSsid = sid;
                            wifiPwd = wpwd;
                            state = 1;
                        }
                    }
                    r.put("state", state);
                    break;
                }
                case "GetAlarmInfo":
                    copy(alarm, r);
                    break;
                case "SetAlarmInfo":
                    store(req, alarm, ALARM_INT_KEYS, ALARM_TEXT_KEYS);
                    r.put("state", 0);
                    break;
                case "GetLedInfo":
                    copy(irLed, r);
                    break;
                case "SetLedInfo":
                    store(req, irLed, LED_INT_KEYS, LED_TEXT_KEYS);
                    r.put("state", 0);
                    break;
                case "GetDevTfParam":
                    r.put("state", tfState());
                    if (tfPresent) {
                        r.put("totalSpace", tfTotalMB);
                        r.put("freeSpace", Math.max(0, tfTotalMB - (int) ((usedBytes() + (1 << 20) - 1) >> 20)));
                        copy(tfParam, r);
                    }
                    break;
                case "SetDevTfParam":
                    if (tfState() == 1) {
                        store(req, tfParam, TF_KEYS, new String[0]);
                        r.put("state", 0);
                    } else {
                        r.put("state", -1);
                    }
                    break;
                case "FormatCard":
                    if (tfState() == 1) {
                        for (File f : recordings()) {
                            f.delete();
                        }
                        r.put("state", 0);
                    } else {
                        r.put("state", 2);
                    }
                    break;
                case "GetTfVideoList": {
                    int page = Math.max(1, req.optInt("page", 1));
                    int count = Math.max(1, req.optInt("count", 30));
                    File[] files = tfState() == 1 ? recordings() : new File[0];
                    JSONArray list = new JSONArray();
                    for (int i = (page - 1) * count; i < Math.min(files.length, page * count); i++) {
                        list.put(new JSONObject().put("name", files[i].getName())
                                .put("patch", SD_PREFIX + files[i].getName()).put("size", files[i].length())
                                .put("time", LuStandinMedia.recordTime(files[i].getName()) - zoneSeconds));
                    }
                    r.put("result", tfState() == 1 ? 0 : (tfPresent ? -3 : -2)).put("allCount", files.length)
                            .put("count", list.length()).put("page", page).put("value", list);
                    break;
                }
                case "DeleteTfFile": {
                    JSONArray list = req.optJSONArray("value");
                    boolean all = list != null;
                    for (int i = 0; list != null && i < list.length(); i++) {
                        File f = fileForPatch(list.getJSONObject(i).optString("patch"));
                        all &= f != null && f.delete();
                    }
                    r.put("state", all ? 0 : -1);
                    break;
                }
                case "PlaybackFile": {
                    int state = req.optInt("state");
                    String patch = req.optString("patch");
                    r.put("patch", patch).put("userid", req.optInt("userid"));
                    if (state == 1) {
                        File f = fileForPatch(patch);
                        if (f == null || tfState() != 1) {
                            r.put("result", -1);
                            break;
                        }
                        s.startPlayback(f, patch, req.optInt("userid"));
                    } else if (state == 2 || state == 3) {
                        s.pausePlayback(state == 2);
                    } else if (state == 4) {
                        s.seekPlayback(req.optLong("pos"));
                    } else if (state == 5) {
                        s.stopPlayback();
                    }
                    r.put("result", 0); // no "state": to the app a PlaybackFile state 4 means "ended"
                    break;
                }
                case "DownloadFile": {
                    int state = req.optInt("state");
                    if (state == 1) {
                        File f = tfState() == 1 ? fileForPatch(req.optString("patch")) : null;
                        if (f == null) {
                            r.put("result", -1);
                            break;
                        }
                        s.startDownload(f, req.optInt("userid"), req.optLong("pos"));
                    } else {
                        s.stopDownload();
                    }
                    r.put("result", 0);
                    break;
                }
                default:
                    r.put("result", -1).put("state", -1);
                    break;
            }
            if (reset) {
                resetState();
            }
        }
        s.sendJson(r);
        if (reboot || reset) {
            reboot();
        }
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            to.put(k, from.get(k));
        }
    }

    /** Stores the known keys of req; numbers may come as text ("goptime"). */
    private static void store(JSONObject req, JSONObject into, String[] intKeys, String[] textKeys) throws JSONException {
        for (String k : intKeys) {
            if (req.has(k)) {
                into.put(k, Integer.parseInt(req.getString(k).trim()));
            }
        }
        for (String k : textKeys) {
            if (req.has(k)) {
                into.put(k, req.getString(k));
            }
        }
    }
}
