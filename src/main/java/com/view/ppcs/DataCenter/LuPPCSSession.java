/*
 * Manages one peer-to-peer device session over the PPCS API. Static helpers start and stop the
 * library, convert between short and dashed device IDs, pick a connect call by ID prefix, and name
 * error codes. An instance's connectDevice starts LuConnectRunnable threads, which open a session,
 * start the command reader and run loginDevice, and then blocks on a CountDownLatch until every
 * thread has counted down. Reader threads poll PPCS_Read on one channel each and queue copies of
 * the bytes to a per-channel processing thread, which hands them to LuPPCSParseTool; that tool
 * calls back handleCmdData or the media handlers. JSON requests go out on the command channel, and
 * a request that needs an answer waits on mOperateLock until handleCmdData sees a reply with the
 * same cmd.
 */
package com.view.ppcs.DataCenter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_NetInfo;
import com.p2p.pppp_api.st_PPCS_Session;
import com.view.ppcs.util.UiUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import mykj.ppcstool.com.LuPPCSParseTool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连接对象类
 * 这个类里有三个很重要的状态需要判断
 *      1.登录成功 isLogined 这个状态只有在 PPCS_Connect 系列之后会为真，loginDevice 之后会变成最终状态 登录成功就是真，登录失败就是假
 *      2.maxConnectNum 最大连接数
 *      3.devType 设备类型
 *
 */
public class LuPPCSSession implements LuPPCSParseTool.LuPPCSParseToolCallback {
    private static final String TAG = "LuPPCSSession";
    /**
     * Receives forwarded video, audio and download data; while it is null the media callbacks drop
     * everything.
     */
    private LuPPCSDataCenterInterface mInterface = null;

    /**设备的开关密码登录密码**/
    private boolean hasPwd = false;

    //设备当前的连接状态
    private static final int LuPPCSSessionConnectState_none = 0;
    /**
     * connectDevice holds this state while it waits on the latch; disConnect returns false in it,
     * and reconnectDevice and connectDevice do nothing.
     */
    private static final int LuPPCSSessionConnectState_connecting = 1;
    private static final int LuPPCSSessionConnectState_connected = 2;

    //登陆设备成功后 这个数值为网络类型  LuDeviceWorkMode_ap 只允许局域网内连接  LuDeviceWorkMode_p2p  LuDeviceWorkMode_relay
    private static final int LuDeviceWorkMode_ap = 0;
    private static final int LuDeviceWorkMode_p2p = 1;
    private static final int LuDeviceWorkMode_relay = 2;
    /**
     * Set by the LuConnectRunnable that claims the session: ap for lanSearch 63 on AP-mode Wi-Fi,
     * otherwise p2p or relay from the session's mode.
     */
    private int workmode = LuDeviceWorkMode_ap;

    /**
     * Both counts are overwritten from the LoginDev reply (connectNum always, MaxConnectNum when
     * present).
     */
    private int maxConnectNum = 0; //当前设备最大连接值
    private int curConnectNum = 0; //当前该设备已有的连接数

    /**
     * Reset to 8000 in the constructor and replaced by the SampleRate field of a LoginDev reply
     * when one is present.
     */
    private int samplerate = 8000; //当前该设备开启音频的采样率

    //当前该设备开启的音频类型
    private int audioType = 1;

    /**
     * Replaced by the devtype field of a LoginDev reply when present; otherwise it keeps its
     * previous value.
     */
    private String devType = "ipc"; //设备类型 默认ipc

    /**
     * Static, so every session shares it and broadcasts use the context passed to the most
     * recently constructed session.
     */
    private static Context m_context = null;

    private String mDevid = null;
    private String mPwd = null;
    /**
     * Every send and login path first checks sessionID >= 0, so -1 turns them into no-ops that
     * return -1 or null.
     */
    private int sessionID = -1; //连接开启session会话时 对应的一个句柄

    /**
     * Holds the raw return of each connect attempt of the current round, including negative error
     * codes. It is cleared when a round starts and scanned afterwards for invalid-ID codes.
     */
    private List<Integer> sessionIDList = new ArrayList<Integer>();

    /**
     * Any LoginDev reply that parses sets this to true, whatever its result value. The result only
     * chooses which state is reported.
     */
    private boolean isLogined = false;   //设备是否已经登陆且最新状态是否在线


    /**
     * Static guard shared by all sessions: connectDevice refuses to run while it is false, and
     * destroyPPCSAPI clears it.
     */
    private static boolean g_isInitPPCSAPI = false;
    /**
     * These thread types select both the channel a reader polls and the decoder a processing
     * thread calls.
     */
    public static int g_threadType_cmd = 1;
    public static int g_threadType_video = 2;
    public static int g_threadType_download = 3;
    /**
     * Channel numbers passed to PPCS_Read and PPCS_Write.
     */
    private static final byte YJP2PCnIdStreamData = 0;
    private static final byte YJP2PCnIdCmdData = 1;
    private static final byte YJP2PCnIdAudioData = 2;
    private static final byte YJP2PCnIdDownload = 3;


    private static final String g_rtos_init_string =
            "EFGBFFBJKEJKGGJJEEGFFHELHHNNHONHGLFNBHCCAEJDLNLPDDAGCIOFGDLGJMLAAOMOKCDLOONOBICJJIMM";

    private static final String g_ppcs_init_string = // 用于登录PPCS平台的license
            "EBGAEIBIKHJJGFJKEOGCFAEPHPMAHONDGJFPBKCPAJJMLFKBDBAGCJPBGOLKIKLKAJMJKFDOOFMOBECEJIMM";

    private static final String g_hekai_init_string = // PPCS_Initialize 使用的初始化串
            "EEGDFHBIKAJNGBJOENGPFNECHDMAHONCGLFNBBCBBNJFLMLFDJAECNPFGLLMIMLPAJMFKJDEOANABACHIP";

    /**
     * LuPPCSConnect passes this to PPCS_ConnectByServer for the FHBB to KHBB prefixes, and
     * g_ppcs_init_string for the PPCS prefix.
     */
    private static final String g_mykj_init_string = // 用于登录MYKJ平台的license
            "EEGDFHBBKAIEGEJLEPHFFPEBGJNLHOMIHOFOANDNANIFKNKHCJBFCBOHHMKFJFKGBBNMLACNPPMN";

    /**
     * Returns 0 at once when the static flag is already set. Otherwise it sets the flag, logs the
     * API version and returns the result of PPCS_Initialize.
     */
    public static int initializePPCSAPI() {
        if (g_isInitPPCSAPI) {
            return 0;
        }
        g_isInitPPCSAPI = true;
        int version = PPCS_APIs.PPCS_GetAPIVersion();
        // Each byte of the version is one part, high byte first. For example, 0x04020100 logs
        // 4.2.1.0.
        Log.d(TAG, String.format("PPCS_API Version(0x%X): %d.%d.%d.%d\n",
                version,
                (version & 0xFF000000) >> 24,
                (version & 0x00FF0000) >> 16,
                (version & 0x0000FF00) >> 8,
                (version & 0x000000FF) >> 0));
        int ret = PPCS_APIs.PPCS_Initialize(g_hekai_init_string.getBytes());
        Log.d(TAG, String.format("PPCS_Initialize done! ret= %d \n", ret));
        return ret;
    }

    /**
     * Only deinitializes after a successful guard check, then clears the flag so that
     * initializePPCSAPI can run again; until then connectDevice returns immediately.
     */
    public static void destroyPPCSAPI() {
        if (!g_isInitPPCSAPI) {
            return;
        }
        PPCS_APIs.PPCS_DeInitialize();
        g_isInitPPCSAPI = false;
    }

    /**
     * Runs only for diagnostics: it fills a st_PPCS_NetInfo from PPCS_NetworkDetect and logs its
     * fields, returning nothing.
     */
    public static void detectPPCSNetwork() {

        Log.d(TAG, "---------------will PPCS_NetworkDetect()---------------");
        st_PPCS_NetInfo strNetinfo = new st_PPCS_NetInfo();

        int ret = PPCS_APIs.PPCS_NetworkDetect(strNetinfo, 0);
        Log.d(TAG, String.format("PPCS_NetworkDetect() ret = %d\n", ret));


        Log.d(TAG, "---------------- NetInfo: ----------------\n");
        Log.d(TAG, String.format("My Lan IP:%s\n", strNetinfo.getMyLanIP()));
        Log.d(TAG, String.format("My Wan IP:%s\n", strNetinfo.getMyWanIP()));

        Log.d(TAG, String.format("Internet Reachable:%s\n", strNetinfo.getbFlagInternet() == 1 ? "Yes" : "No"));
        Log.d(TAG, String.format("P2P Server IP resolved:%s\n", strNetinfo.getbFlagHostResolved() == 1 ? "Yes" : "No"));
        Log.d(TAG, String.format("Server Hello Ack:%s\n", strNetinfo.getbFlagServerHello() == 1 ? "Yes" : "No"));

        // NAT type codes 0 to 3 are logged by name; any other value logs nothing.
        switch (strNetinfo.getNAT_Type()) {

            case 0:
                Log.d(TAG, "Local NAT Type         : Unknow\n");
                break;
            case 1:
                Log.d(TAG, "Local NAT Type         : IP-Restricted Cone\n");
                break;
            case 2:
                Log.d(TAG, "Local NAT Type         : Port-Restricted Cone\n");
                break;
            case 3:
                Log.d(TAG, "Local NAT Type         : Symmetric\n");
                break;
            default:
                break;
        }

        Log.d(TAG, "------------------------------------------\n");

    }


    /**
     * Counts the device as offline only for the four listed error codes. A success, a timeout or
     * any other error all count as online.
     */
    public static boolean isOnlineState(String did) {
        Log.d(TAG, did + " will check session state...0x7F");
        int simplesession = LuPPCSConnect(did, (byte) 0x7F);
        Log.d(TAG, did + " will check session state " + simplesession);
        // -6 不在线, -4 无效ID, -8 无效前缀, -5 无效参数
        if (simplesession == PPCS_APIs.ERROR_PPCS_DEVICE_NOT_ONLINE
                || simplesession == PPCS_APIs.ERROR_PPCS_INVALID_ID
                || simplesession == PPCS_APIs.ERROR_PPCS_INVALID_PREFIX
                || simplesession == PPCS_APIs.ERROR_PPCS_INVALID_PARAMETER
        ) {
            return false;
        }
        return true;
    }


    /**
     * Turns a short ID into the dashed form by mapping the first character to a four-letter
     * prefix. For example, "9123456ABCDE" gives prefix AHCC, middle "123456" from substring(1,7)
     * and the rest "ABCDE", so the result is "AHCC-123456-ABCDE".
     */
    public static String convertViturlIDToDevId(String deviceId) {
        // Null input and IDs already in PPCS- or RTOS- form are returned unchanged.
        if (deviceId == null || deviceId.startsWith("PPCS-") || deviceId.startsWith("RTOS-")) {
            return deviceId;
        }

        String newDid = "";

        if (deviceId.startsWith("9")) {
            newDid = "AHCC";
        } else if (deviceId.startsWith("B")) {
            newDid = "BHCC";
        } else if (deviceId.startsWith("C")) {
            newDid = "CHCC";
        } else if (deviceId.startsWith("F")) {
            newDid = "FHBB";
        } else if (deviceId.startsWith("G")) {
            newDid = "GHBB";
        } else if (deviceId.startsWith("H")) {
            newDid = "HHBB";
        } else if (deviceId.startsWith("I")) {
            newDid = "IHBB";
        } else if (deviceId.startsWith("J")) {
            newDid = "JHBB";
        } else if (deviceId.startsWith("K")) {
            newDid = "KHBB";
        }

        try {
            // An ID shorter than 7 characters makes substring throw; the exception is swallowed
            // and the input is returned as it came.
            deviceId = String.format("%s-%s-%s", newDid, deviceId.substring(1, 7), deviceId.substring(7, deviceId.length()));
        } catch (Exception ex) {

        }

        return deviceId;
    }

    /**
     * Reverse of convertViturlIDToDevId. For example, "AHCC-123456-ABCDE" splits into three parts
     * and becomes "9123456ABCDE". An unknown prefix is kept as it is with the dashes removed, and
     * input that does not split into exactly three parts is returned unchanged.
     */
    public static String convertToViturlDevID(String did) {
        if (did == null || did.startsWith("PPCS-") || did.startsWith("RTOS-")) {
            return did;
        }

        String[] split = did.split("-");
        if (split.length != 3) {
            return did;
        }

        String prefix = split[0];
        String mid = split[1];
        String end = split[2];
        String newprefix = prefix;


        if (prefix.equals("AHCC")) {
            newprefix = "9";
        } else if (prefix.equals("BHCC")) {
            newprefix = "B";
        } else if (prefix.equals("CHCC")) {
            newprefix = "C";
        } else if (prefix.equals("FHBB")) {
            newprefix = "F";
        } else if (prefix.equals("GHBB")) {
            newprefix = "G";
        } else if (prefix.equals("HHBB")) {
            newprefix = "H";
        } else if (prefix.equals("IHBB")) {
            newprefix = "I";
        } else if (prefix.equals("JHBB") || prefix.equals("JHBB")) {
            newprefix = "J";
        } else if (prefix.equals("KHBB")) {
            newprefix = "K";
        }

        did = String.format("%s%s%s", newprefix, mid, end);

        return did;

    }

    /**
     * Expects the dashed form, so callers such as connectDevice convert first. A null did throws
     * NullPointerException at startsWith.
     */
    public static boolean isMYKJPlatform(String did) {
        if (did.startsWith("FHBB")
                || did.startsWith("GHBB")
                || did.startsWith("HHBB")
                || did.startsWith("IHBB")
                || did.startsWith("JHBB")
                || did.startsWith("KHBB")
        ) {
            return true;
        }
        return false;
    }

    /**
     * Returns a session handle (>= 0) or a negative PPCS error. The six FHBB to KHBB prefixes go
     * to PPCS_ConnectByServer, except when UiUtil.g_current_oem equals g_oem_aiboxcam, where
     * ERROR_PPCS_INVALID_ID is returned without any network call. The PPCS prefix uses the other
     * server string, and every other ID uses plain PPCS_Connect.
     */
    public static int LuPPCSConnect(String did, byte lanSearch) {
        int ret = -1;

        if (did.startsWith("FHBB")
                || did.startsWith("GHBB")
                || did.startsWith("HHBB")
                || did.startsWith("IHBB")
                || did.startsWith("JHBB")
                || did.startsWith("KHBB")
        ) {
            //MYKJ 平台使用服务器连接
            if (UiUtil.g_current_oem == UiUtil.g_oem_aiboxcam) {
                ret = PPCS_APIs.ERROR_PPCS_INVALID_ID;
            } else {
                ret = PPCS_APIs.PPCS_ConnectByServer(did, lanSearch, 0, g_mykj_init_string);
            }

        } else if (did.startsWith("PPCS")) {
            ret = PPCS_APIs.PPCS_ConnectByServer(did, lanSearch, 0, g_ppcs_init_string);
        } else {
            ret = PPCS_APIs.PPCS_Connect(did, lanSearch, 0);
        }


        return ret;
    }

    /**
     * disConnect calls this before anything else, even while a connect attempt may still be
     * running in another thread.
     */
    public static void forceBreakConnect() {
        PPCS_APIs.PPCS_Connect_Break();
    }

    /**
     * Maps PPCS return codes to names for logging; any code not listed, such as -99, gives
     * "(-99)Unknow, something is wrong!".
     */
    public static String getP2PErrorCodeInfo(int code) {
        switch (code) {
            case 0:
                return "ERROR_P2P_SUCCESSFUL";
            case -1:
                return "ERROR_P2P_NOT_INITIALIZED";
            case -2:
                return "ERROR_P2P_ALREADY_INITIALIZED";
            case -3:
                return "ERROR_P2P_TIME_OUT";
            case -4:
                return "ERROR_P2P_INVALID_ID";
            case -8:
                return "ERROR_P2P_INVALID_PREFIX";
            case -7:
                return "ERROR_P2P_FAIL_TO_RESOLVE_NAME";
            case -6:
                return "ERROR_P2P_DEVICE_NOT_ONLINE";
            case -5:
                return "ERROR_P2P_INVALID_PARAMETER";
            case -11:
                return "ERROR_P2P_INVALID_SESSION_HANDLE";
            case -12:
                return "ERROR_P2P_SESSION_CLOSED_REMOTE";
            case -13:
                return "ERROR_P2P_SESSION_CLOSED_TIMEOUT";
            case -14:
                return "ERROR_P2P_SESSION_CLOSED_CALLED";
            case -15:
                return "ERROR_P2P_REMOTE_SITE_BUFFER_FULL";
            case -16:
                return "ERROR_P2P_USER_LISTEN_BREAK";
            case -17:
                return "ERROR_P2P_MAX_SESSION";
            case -18:
                return "ERROR_P2P_UDP_PORT_BIND_FAILED";
            case -19:
                return "ERROR_P2P_USER_CONNECT_BREAK";
            case -20:
                return "ERROR_P2P_SESSION_CLOSED_INSUFFICIENT_MEMORY";
            case -21:
                return "ERROR_P2P_INVALID_APILICENSE";
            case -22:
                return "ERROR_P2P_FAIL_TO_CREATE_THREAD";
            case -9:
                return "ERROR_P2P_ID_OUT_OF_DATE";
            case -10:
                return "ERROR_P2P_NO_RELAY_SERVER_AVAILABLE";
        }
        return String.format("(%d)Unknow, something is wrong!", code);
    }

    /**
     * The timezone is computed once from the default zone. For example, UTC+8 gives an offset of
     * 28800000 ms, so timezoneSecond is 28800 and timezone is 8; a +5:30 zone gives 19800 and the
     * integer division truncates timezone to 5. Registering with LuPPCSParseTool under did is what
     * routes decoded data back to this object.
     */
    public LuPPCSSession(Context context, String did, String pwd) {

        Log.d(TAG, "devid = " + did);

        m_context = context;
        this.mDevid = did;
        this.mPwd = pwd;
        this.sessionID = -1;
        this.isLogined = false;
        this.samplerate = 8000;
        this.audioType = 1;
        this.timezoneSecond = (TimeZone.getDefault().getOffset(new Date().getTime())) / 1000;
        this.timezone = (this.timezoneSecond / 3600);
        mThreadGroup = new ThreadGroup(did);

        LuPPCSParseTool.registCallback(did, this);
    }

    public String getDevType() {
        return devType;
    }

    /**
     * isDestroyed is set first so connectDevice and handleVideoData stop at once; it is never
     * cleared, so a destroyed session cannot connect again. The parse-tool callback is removed
     * last, after the session is closed.
     */
    public void destroySession() {
        isDestroyed = true;
        isReceiveData = false;

        disConnect();

        LuPPCSParseTool.unregistCallback(mDevid);
    }


    /**
     * Only this setter locks on this; the media handlers read mInterface without taking that lock.
     */
    public void setInterface(LuPPCSDataCenterInterface mInterface) {
        synchronized (this) {
            this.mInterface = mInterface;
        }
    }

    public int getSamplerate() {
        return samplerate;
    }

    public int getAudioType() {
        return audioType;
    }

    /**是否已经配置过wifi**/
    public boolean isConfigedWiFi() {
        // Returns false only when a cached GetDevInfo reply has an empty wifissid. With no cached
        // reply, or with the key missing (JSONException), it returns true.
        if (mDevinfoJson != null) {
            try {
                String wifissid = mDevinfoJson.getString("wifissid");
                if (wifissid.length() <= 0) {
                    return false;
                } else {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Setting bForceDisconnect first makes a connect round in progress, and its login retry loop,
     * treat the attempt as failed. While connecting it returns false without closing anything and
     * leaves cleanup to connectDevice. Otherwise it closes the session, stops all data threads,
     * reports offline or invalid ID, resets the state and returns true. The command reader only
     * reconnects when this returns true.
     */
    public boolean disConnect() {

        bForceDisconnect = true;

        forceBreakConnect();


        Log.d(TAG, mDevid + " will disconnect with state " + connectState);
        if (connectState == LuPPCSSessionConnectState_connecting) {
            return false;
        }

        synchronized (mSessionLock) {

            Log.d(TAG, String.format("%s will disconnect with state %d--------session %d", mDevid, connectState, this.sessionID));

            isReceiveData = false;
            // sessionID goes to -1 right after the close, so later sends and the login retry check
            // see that there is no session.
            PPCS_APIs.PPCS_Close(this.sessionID);
            sessionID = -1;
            hasPwd = false;

            exitAllThread();
            LuDeviceStateCenter.getInstance().updateState(this.isInvalidID ? LuDeviceStateCenter.LuDeviceState_invalid_id : LuDeviceStateCenter.LuDeviceState_offline, mDevid);
            // Dropping the cached device info makes isConfigedWiFi return true until a new
            // GetDevInfo reply arrives.
            mDevinfoJson = null;
            connectState = LuPPCSSessionConnectState_none;
            mConnectTryCount = 0;
            isLogined = false;
            Log.d(TAG, "did disconnect session.....");

        }

        return true;
    }

    //退出所有收发线程
    private void exitAllThread() {
        // Clearing the shared flag ends every reader loop at its next check. The processing
        // threads are only woken, and they exit because they then see the flag false.
        isReceiveData = false;
        mReceiveCmdRunable = null;
        mReceiveVideoRunable = null;
        mReceiveDownloadRunable = null;


        if (mProcReceiveCmdRunable != null) {
            mProcReceiveCmdRunable.exitThread();
            mProcReceiveCmdRunable = null;
        }
        if (mProcReceiveVideoRunable != null) {
            mProcReceiveVideoRunable.exitThread();
            mProcReceiveVideoRunable = null;
        }
        if (mProcReceiveDownloadRunable != null) {
            mProcReceiveDownloadRunable.exitThread();
            mProcReceiveDownloadRunable = null;
        }
    }

    /**
     * 重连并登录
     **/
    public void reconnectDevice() {

        // In the connected state it only disconnects. The command reader, on leaving its loop,
        // calls disConnect again, and that call returns true, so the reader starts connectDevice.
        // In the none state it connects right away and blocks the caller until the round ends.
        Log.d(TAG, mDevid + " reconnectDevice with connect state " + connectState);

        if (connectState == LuPPCSSessionConnectState_connecting) {
            return;
        } else if (connectState == LuPPCSSessionConnectState_connected) {
            disConnect();
        } else {
            connectDevice(mPwd, true);
        }
    }

    /**
     * Connect threads are created in this group, which is named after the device ID.
     */
    private ThreadGroup mThreadGroup = null;
    /**
     * Guards sessionID and the connected, failed and disconnected transitions. A LuConnectRunnable
     * holds it for the whole login.
     */
    private Object mSessionLock = new Object();
    /**
     * Shared run flag for all reader and processing threads of this session.
     */
    private boolean isReceiveData = false;
    private boolean isDestroyed = false;
    /**
     * Set once by a connect thread on an invalid ID or prefix and never cleared, so later
     * connectDevice calls return immediately.
     */
    private boolean isInvalidID = false;
    private boolean isOpenedVideo = false;

    private int connectState = LuPPCSSessionConnectState_none;
    /**
     * A new latch is created each round, with one count per connect thread.
     */
    private CountDownLatch mLoginLatch = null;
    /**
     * Monitor for request and reply: mWaitCmd is the cmd name being waited for, and mWaitRetJson
     * receives the matching reply.
     */
    private Object mOperateLock = new Object();
    private String mWaitCmd = null;
    private JSONObject mWaitRetJson = null;

    /**
     * Blocks until the connect round ends. On success the state becomes connected. On failure it
     * closes any half-open session, reports a final state and may start another round on a new
     * thread.
     */
    public void connectDevice(String pwd, boolean bAutoReconnect) {
        //不属于服务器的id应该直接拒绝登陆
        if (UiUtil.g_current_oem == UiUtil.g_oem_aiboxcam && isMYKJPlatform(convertViturlIDToDevId(mDevid))) {
            LuDeviceStateCenter.getInstance().updateState(LuDeviceStateCenter.LuDeviceState_invalid_id, mDevid);
            return;
        }

        // In warning mode the same prefixes are reported as denied instead.
        if (UiUtil.isWarningMode() && isMYKJPlatform(convertViturlIDToDevId(mDevid))) {
            LuDeviceStateCenter.getInstance().updateState(LuDeviceStateCenter.LuDeviceState_denied, mDevid);
            return;
        }

        if (isDestroyed || isInvalidID || !g_isInitPPCSAPI) {
            return;
        }

        // One connect thread is started per entry; with the single value here, exactly one thread
        // runs.
        byte[] lanSearchs = {126};
        // Limit on consecutive automatic attempts, checked against mConnectTryCount.
        int testTime = 3;
        mPwd = pwd;

        // Only a session in the none state can start a round, so an overlapping call returns here.
        if (connectState != LuPPCSSessionConnectState_none) {
            return;
        }

        // Counts consecutive attempts; it is reset to 0 on success and whenever retrying stops.
        mConnectTryCount++;
        Log.d(TAG, mDevid + " mConnectTryCount = " + mConnectTryCount);

        LuDeviceStateCenter.getInstance().updateState(LuDeviceStateCenter.LuDeviceState_connecting, mDevid);
        connectState = LuPPCSSessionConnectState_connecting;
        // Clears a force flag left by an earlier disConnect so that it does not fail this new
        // round.
        bForceDisconnect = false;
        sessionIDList.clear();

        // Each LuConnectRunnable counts down exactly once on each of its paths, so await returns
        // only after every thread has finished.
        mLoginLatch = new CountDownLatch(lanSearchs.length);
        for (int i = 0; i < lanSearchs.length; i++) {
            Thread connectThread = new Thread(mThreadGroup, new LuConnectRunnable(lanSearchs[i], this));
            connectThread.setDaemon(true);
            connectThread.start();
        }


        //等待登录结果
        Log.d(TAG, mDevid + " will wait connect result");
        try {
            // An interrupt is only logged; the result check below then runs on whatever state the
            // threads have left.
            mLoginLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(TAG, mDevid + " did wait connect result");
        Log.d(TAG, String.format("%s finish connect _sessionID %d, _isLogined %b", mDevid, this.sessionID, this.isLogined));

        synchronized (mSessionLock) {


            // Success needs a handle, a parsed LoginDev reply, and no disConnect during the wait.
            if (this.sessionID >= 0 && this.isLogined && !bForceDisconnect) {
                mConnectTryCount = 0;

                connectState = LuPPCSSessionConnectState_connected;

                // The time sync is sent from its own thread when UiUtil.supportSyncTime allows it
                // for this device.
                if (UiUtil.supportSyncTime(mDevid)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            syncSystemTime();
                        }
                    }).start();
                }
            } else {
                // A session was opened but login failed or a disconnect was requested, so the
                // handle is closed here.
                if (this.sessionID >= 0) {
                    Log.d(TAG, "did connect to session, but login failed");
                    PPCS_APIs.PPCS_Close(this.sessionID);
                    this.sessionID = -1;
                }

                connectState = LuPPCSSessionConnectState_none;
                // The reported state starts from the center's current value, and any invalid-ID or
                // invalid-prefix code among the attempts overrides it. For example, sessionIDList
                // [-4] reports invalid ID, while a state still at connecting becomes offline.
                int state = LuDeviceStateCenter.getInstance().stateForDevID(mDevid);
                Log.d(TAG, "check invalid id" + sessionIDList);
                for (Integer sessionID : sessionIDList) {
                    if (sessionID == PPCS_APIs.ERROR_PPCS_INVALID_ID
                            || sessionID == PPCS_APIs.ERROR_PPCS_INVALID_PREFIX
                    ) {
                        Log.d(TAG, "is invalid id");
                        state = LuDeviceStateCenter.LuDeviceState_invalid_id;
                        break;
                    }
                }
                if (state == LuDeviceStateCenter.LuDeviceState_connecting) {
                    state = LuDeviceStateCenter.LuDeviceState_offline;
                }
                LuDeviceStateCenter.getInstance().updateState(state, mDevid);

                isReceiveData = false;
                exitAllThread();

                Log.d(TAG, mDevid + " Connect Failed!!" + state);


                // Tracing with testTime 3: the first round raises the count to 1 and retries, the
                // second raises it to 2 and retries, and the third raises it to 3, fails the 3 < 3
                // test and resets to 0. So at most three rounds run in a row. The retry runs on a
                // new thread and passes the none check because connectState was already reset.
                if (!isInvalidID && bAutoReconnect) {
                    if (isOnlineState(convertViturlIDToDevId(mDevid)) && mConnectTryCount < testTime) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                connectDevice(mPwd, bAutoReconnect);
                            }
                        }).start();

                    } else {
                        mConnectTryCount = 0;
                    }
                } else {
                    mConnectTryCount = 0;
                }
            }
        }
    }


    private LuReceiveDataRunnable mReceiveCmdRunable = null;
    private LuReceiveDataRunnable mReceiveVideoRunable = null;
    private LuReceiveDataRunnable mReceiveDownloadRunable = null;
    private LuProcReceivedDataRunable mProcReceiveCmdRunable = null;
    private LuProcReceivedDataRunable mProcReceiveVideoRunable = null;
    private LuProcReceivedDataRunable mProcReceiveDownloadRunable = null;

    /**
     * Set by disConnect and cleared when a round starts; the round and the login loop both read it
     * to give up.
     */
    private boolean bForceDisconnect = false;
    private int mConnectTryCount = 0;

    /**
     * Waits for the reply for up to 2000 ms, the Object.wait timeout in milliseconds.
     */
    public JSONObject sendUserData(JSONObject info, boolean bReponseForced) throws JSONException {
        return this.sendUserData(info, bReponseForced, 2000);

    }

    /**
     * Must run while holding mOperateLock, since Object.wait needs the monitor; sendUserData calls
     * it inside that block. It returns null when the write failed, on timeout, or when the command
     * reader exits and notifies. A reply from handleCmdData comes back as a fresh JSONObject
     * parsed from its text.
     */
    public JSONObject waitWithResult(int ret, int timeout) {

        if (ret < 0) {
            this.mWaitCmd = null;
            return null;
        }

        // Cleared before waiting so that a reply left from an earlier request is never returned.
        this.mWaitRetJson = null;
        try {
            this.mOperateLock.wait(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.mWaitCmd = null;

        if (this.mWaitRetJson == null) {
            return null;
        } else {
            JSONObject o = null;
            try {
                o = new JSONObject(this.mWaitRetJson.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o;
        }
    }

    /**
     * Sends without waiting. It requires a session and a "cmd" key, adds mPwd as "pwd" to the
     * caller's object when that key is absent, and returns the PPCS_Write result or -1.
     */
    public int sendUserData(JSONObject info) {
        //send user command
        if (this.sessionID >= 0 && info != null && info.has("cmd")) {
            if (!info.has("pwd")) {
                try {
                    info.put("pwd", mPwd);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return -1;
                }
            }
            int ret = sendData(info.toString());

            return ret;
        }
        return -1;
    }

    /**
     * mWaitCmd is set only after the write. A quick reply still matches, because handleCmdData
     * needs mOperateLock, which this thread releases only inside wait. It returns null when there
     * is no session, no cmd, no forced response, or no reply.
     */
    public JSONObject sendUserData(JSONObject info, boolean bReponseForced, int timeout) throws JSONException {
        JSONObject retJson = null;

        //send user command
        if (this.sessionID >= 0 && info != null && info.has("cmd")) {
            synchronized (this.mOperateLock) {
                if (!info.has("pwd")) {
                    info.put("pwd", mPwd);
                }
                int ret = sendData(info.toString());
                if (bReponseForced) {
                    this.mWaitCmd = info.getString("cmd");
                    retJson = waitWithResult(ret, timeout);
                }
            }
        }

        return retJson;
    }

    /**
     * The JSON text is framed by LuPPCSParseTool.encodeJson, which receives the string's character
     * count and the hour offset, and is then written on the command channel.
     */
    private int sendData(String input) {

        Log.d(TAG, "sendData length: " + input.length());
        byte[] data = LuPPCSParseTool.encodeJson(input, input.length(), this.timezone);
        int ret = PPCS_APIs.PPCS_Write(this.sessionID, YJP2PCnIdCmdData, data, data.length);

        return ret;
    }

    /**
     * Polls one channel of the session and passes each chunk to that channel's processing thread,
     * creating that thread when the first data arrives. The handle is copied at construction, so
     * the reader keeps using the session that was open then.
     */
    public class LuReceiveDataRunnable implements Runnable {

        private int type = 0;
        private LuPPCSSession sessionClass = null;
        private int sessionID = -1;
        private byte channel = YJP2PCnIdCmdData;

        /**
         * The 262144-byte buffer is reused for every read, so each chunk is copied into its own
         * array before it is queued.
         */
        int maxReadSize = 256 * 1024;
        byte[] pReadBuffer = new byte[maxReadSize];
        int[] readSize = new int[1];
        long mLastTime = System.currentTimeMillis();

        public LuReceiveDataRunnable(LuPPCSSession sessionClass, int type) {
            this.type = type;
            this.sessionClass = sessionClass;
            this.sessionID = sessionClass.sessionID;
            if (type == g_threadType_cmd) {
                channel = YJP2PCnIdCmdData;
            } else if (type == g_threadType_video) {
                channel = YJP2PCnIdStreamData;
            } else if (type == g_threadType_download) {
                channel = YJP2PCnIdDownload;
            }
        }

        @Override
        public void run() {

            String typeStr = (type == g_threadType_cmd ? "cmd" : (type == g_threadType_video ? "video" : "download"));
            Log.d(TAG, this.sessionID + " will start LuReceiveDataRunnable " + typeStr);
            while (isReceiveData) {
                // readSize works both ways: it carries the capacity into each read, and the
                // library writes the received length back into it.
                readSize[0] = maxReadSize;
                int ret = PPCS_APIs.PPCS_Read(this.sessionID, channel, pReadBuffer, readSize, 10);
                int readLength = readSize[0];

                // 0 成功, -3 读取超时 都继续读取
                if (ret == PPCS_APIs.ERROR_PPCS_SUCCESSFUL || ret == PPCS_APIs.ERROR_PPCS_TIME_OUT) {
                } else {
                    // Any code other than success or timeout ends this loop. It also clears the
                    // shared flag, which stops every other reader and processing thread of the
                    // session.
                    Log.d(TAG, String.format("=== %d 接收控制流异常:[%d] %s ===", this.sessionID, ret, getP2PErrorCodeInfo(ret)));
                    isReceiveData = false;
                    break;
                }

                if (readLength > 0) {
                    if (this.type == g_threadType_cmd) {
                        Log.d(TAG, String.format("(%d)收到控制流数据: %d 字节 %d", this.sessionID, readLength, ret));

                        // The processing thread for a channel is created lazily on the first
                        // non-empty read.
                        if (mProcReceiveCmdRunable == null) {
                            mProcReceiveCmdRunable = new LuProcReceivedDataRunable(sessionClass, this.type);
                            Thread threadCmd = new Thread(mProcReceiveCmdRunable);
                            threadCmd.start();
                        }

                        if (mProcReceiveCmdRunable != null) {
                            final byte[] data = new byte[readLength];
                            System.arraycopy(pReadBuffer, 0, data, 0, readLength);
                            mProcReceiveCmdRunable.pushData(data);
                        }


                    } else if (this.type == g_threadType_video) {

                        if (mProcReceiveVideoRunable == null) {
                            mProcReceiveVideoRunable = new LuProcReceivedDataRunable(sessionClass, this.type);
                            Thread threadCmd = new Thread(mProcReceiveVideoRunable);
                            threadCmd.start();
                        }
                        if (mProcReceiveVideoRunable != null) {
                            final byte[] data = new byte[readLength];
                            System.arraycopy(pReadBuffer, 0, data, 0, readLength);
                            mProcReceiveVideoRunable.pushData(data);
                        }
                    } else if (this.type == g_threadType_download) {
                        if (mProcReceiveDownloadRunable == null) {
                            mProcReceiveDownloadRunable = new LuProcReceivedDataRunable(sessionClass, this.type);
                            Thread threadCmd = new Thread(mProcReceiveDownloadRunable);
                            threadCmd.start();
                        }
                        if (mProcReceiveDownloadRunable != null) {
                            final byte[] data = new byte[readLength];
                            System.arraycopy(pReadBuffer, 0, data, 0, readLength);
                            mProcReceiveDownloadRunable.pushData(data);
                        }
                    }
                }
            }

            //唤醒取消阻塞
            synchronized (mOperateLock) {
                // Wakes a sendUserData caller that is still waiting, so it returns null now
                // instead of waiting out its timeout.
                if (mWaitCmd != null) {
                    mOperateLock.notify();
                }
            }

            //走到这里说明已经退出
            if (this.type == g_threadType_cmd) {
                // Clearing its own field lets startVideo, playDeviceFile or startDownload create a
                // new reader later.
                mReceiveCmdRunable = null;
            } else if (this.type == g_threadType_video) {
                mReceiveVideoRunable = null;
            } else if (this.type == g_threadType_download) {
                mReceiveDownloadRunable = null;
            }

            Log.d(TAG, "did exit LuReceiveDataRunnable " + (type == g_threadType_cmd ? "cmd" : (type == g_threadType_video ? "video" : "download")));
            //检测是否能够成功重连
            if (this.type == g_threadType_cmd && disConnect()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        connectDevice(mPwd, true);
                    }
                }).start();
            }
        }
    }


    /**
     * FIFO worker for one channel: pushData appends chunks under mDataLock, and run takes them in
     * order and hands each one to the decoder for its type.
     */
    public class LuProcReceivedDataRunable implements Runnable {

        private int type = 0;
        private LuPPCSSession sessionClass = null;
        private int sessionID = -1;
        private byte channel = YJP2PCnIdCmdData;
        private LinkedList<byte[]> dataList = new LinkedList<byte[]>();
        private Object mDataLock = new Object();

        public LuProcReceivedDataRunable(LuPPCSSession sessionClass, int type) {
            this.type = type;
            this.sessionClass = sessionClass;
            this.sessionID = sessionClass.sessionID;
            if (type == g_threadType_cmd) {
                channel = YJP2PCnIdCmdData;
            } else if (type == g_threadType_video) {
                channel = YJP2PCnIdStreamData;
            } else if (type == g_threadType_download) {
                channel = YJP2PCnIdDownload;
            }
        }

        /**
         * Data arriving after the flag is cleared is dropped instead of queued.
         */
        public void pushData(byte[] data) {

            if (!isReceiveData) {
                return;
            }

            synchronized (mDataLock) {
                dataList.add(data);

                mDataLock.notify();
            }
        }

        /**
         * Only wakes the worker; it exits because isReceiveData is already false when disconnect
         * code calls this.
         */
        public void exitThread() {
            synchronized (mDataLock) {
                mDataLock.notify();
            }
        }

        @Override
        public void run() {

            Log.d(TAG, this.sessionID + " will start LuProcReceivedDataRunable " + (type == g_threadType_cmd ? "cmd" : (type == g_threadType_video ? "video" : "download")));
            while (isReceiveData) {
                byte[] data = null;
                synchronized (mDataLock) {
                    // The flag is checked again under the lock: a disconnect that cleared it and
                    // notified before this wait would otherwise leave the thread waiting forever.
                    if (dataList.size() == 0 && isReceiveData) {
                        try {
                            mDataLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // continue goes back to the while test, so a cleared flag ends the loop even
                    // when chunks remain queued.
                    if (dataList.size() == 0 || !isReceiveData) {
                        continue;
                    }
                    data = dataList.poll();
                }


                if (data != null) {
                    if (this.type == g_threadType_cmd) {
                        // Decoded commands come back through handleCmdData, because the
                        // constructor registered this session for mDevid.
                        LuPPCSParseTool.decodeCmdData(mDevid, data, data.length);
                    } else if (this.type == g_threadType_video) {
                        LuPPCSParseTool.decodeMediaData(mDevid, data, data.length);
                    } else if (this.type == g_threadType_download) {
                        LuPPCSParseTool.decodeDownloadData(mDevid, data, data.length);
                    }
                }
            }

            // Chunks still queued at exit are discarded, and the field is cleared so that a new
            // worker can be created.
            dataList.clear();
            if (this.type == g_threadType_cmd) {
                mProcReceiveCmdRunable = null;
            } else if (this.type == g_threadType_video) {
                mProcReceiveVideoRunable = null;
            } else if (this.type == g_threadType_download) {
                mProcReceiveDownloadRunable = null;
            }
            Log.d(TAG, "did exit LuProcReceivedDataRunable " + (type == g_threadType_cmd ? "cmd" : (type == g_threadType_video ? "video" : "download")));
        }
    }

    /**
     * 登录设备
     **/

    public boolean loginDevice() {

        // Sends LoginDev with mPwd and waits for the reply for up to 2000 ms. It returns false
        // with no session, on timeout, or when a reply lacks result or connectNum (JSONException).
        Log.d(TAG, "will login with session " + this.sessionID);

        if (this.sessionID < 0) {
            return false;
        }

        // Reset first, so the flag stays false unless this attempt receives a valid reply.
        this.isLogined = false;
        //1. login device
        boolean w_bLogin = false;

        JSONObject cmdJson = new JSONObject();
        JSONObject retJson = null;
        try {
            cmdJson.put("cmd", "LoginDev");
            cmdJson.put("pwd", mPwd);
            retJson = sendUserData(cmdJson, true);

            if (retJson != null && retJson.getString("cmd").equals("LoginDev")) {
                int result = retJson.getInt("result");
                int connectNum = retJson.getInt("connectNum");

                this.curConnectNum = connectNum;
                if (retJson.has("MaxConnectNum")) {
                    this.maxConnectNum = retJson.getInt("MaxConnectNum");
                }

                if (retJson.has("SampleRate")) {
                    this.samplerate = retJson.getInt("SampleRate");
                }

                if (retJson.has("audioType")) {
                    this.audioType = retJson.getInt("audioType");
                }

                if (retJson.has("devtype")) {
                    this.devType = retJson.getString("devtype");
                }

                if (retJson.has("time")) {
                    // time equal to 1 marks time support; any other value clears it, and a missing
                    // key leaves the previous value.
                    this.supportTime = (retJson.getInt("time") == 1) ? true : false;
                }

                if (retJson.has("timeStatus")) {
                    this.timeStatus = retJson.getInt("timeStatus");
                } else {
                    // timeStatus falls back to 0 whenever the reply omits it, so no value carries
                    // over from an earlier login.
                    this.timeStatus = 0;
                }

                w_bLogin = true;
                this.isLogined = w_bLogin;
                hasPwd = true;

                // 1 在线, 2 密码错误, 4 超过最大连接数
                int state = LuDeviceStateCenter.LuDeviceState_online;
                // result 0 maps to online, -1 to password error and -2 to too many connections;
                // any other value is treated as online.
                if (result == 0) {
                    state = LuDeviceStateCenter.LuDeviceState_online;
                } else if (result == -1) {
                    state = LuDeviceStateCenter.LuDeviceState_pwd_error;

                } else if (result == -2) {
                    state = LuDeviceStateCenter.LuDeviceState_connect_over;

                } else {
                    state = LuDeviceStateCenter.LuDeviceState_online;
                }

                LuDeviceStateCenter.getInstance().updateState(state, mDevid);

            } else {
                w_bLogin = false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return w_bLogin;

    }

    /**
     * Tests a password without storing it. It returns -1 with no session, 1 when the reply's
     * result is 0, and 0 for any other result, a timeout or a parse error.
     */
    public int checkDevicePwd(String pwd) {

        if (this.sessionID < 0) {
            return -1;
        }

        JSONObject cmdJson = new JSONObject();
        JSONObject retJson = null;
        try {
            cmdJson.put("cmd", "LoginDev");
            cmdJson.put("pwd", pwd);
            retJson = sendUserData(cmdJson, true);

            if (retJson != null && retJson.getString("cmd").equals("LoginDev")) {
                int result = retJson.getInt("result");


                if (result == 0) {
                    return 1;
                } else {
                    return 0;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 0;

    }


    //重启设备
    public void rebootDevice() {

        // Sent without waiting; any reply goes out through the broadcast in handleCmdData.
        JSONObject cmdJson = new JSONObject();
        try {
            cmdJson.put("cmd", "AppointDev");
            cmdJson.put("state", 1);
            cmdJson.put("pwd", mPwd);
            sendUserData(cmdJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //重置设备 Reset
    public void resetDevice() {

        // Same AppointDev command as rebootDevice, with state 2.
        JSONObject cmdJson = new JSONObject();
        try {
            cmdJson.put("cmd", "AppointDev");
            cmdJson.put("state", 2);
            cmdJson.put("pwd", mPwd);
            sendUserData(cmdJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Both are fixed in the constructor and sent with every command: timezone by sendData and both
     * values by syncSystemTime.
     */
    private int timezoneSecond = 0;
    private int timezone = 0;

    public void syncSystemTime() {

        JSONObject cmdJson = new JSONObject();
        try {
            cmdJson.put("cmd", "AppointDev");
            cmdJson.put("state", 3);
            cmdJson.put("zone", this.timezone);
            cmdJson.put("zone_s", this.timezoneSecond);

            // Sends local wall-clock seconds rather than UTC. For example, an epoch second count
            // of 1000000 with timezoneSecond 28800 sends 1028800.
            cmdJson.put("time", (System.currentTimeMillis() / 1000 + this.timezoneSecond));
            cmdJson.put("pwd", mPwd);
            sendUserData(cmdJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Both are filled from the LoginDev reply.
     */
    public boolean supportTime = false;
    public int timeStatus = 0;

    /**
     * Cached by handleCmdData from an unanswered GetDevInfo reply and dropped on disconnect;
     * isConfigedWiFi reads it.
     */
    private JSONObject mDevinfoJson = null;

    public void getDevinfo() {
        JSONObject cmdJson = new JSONObject();
        try {
            cmdJson.put("cmd", "GetDevInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The password is added by sendUserData. The reply is cached in mDevinfoJson and also
        // broadcast.
        sendUserData(cmdJson);
    }


    /**
     * Clears cached media, starts the video reader if none is running, and sets isOpenedVideo
     * before sending OpenVideo, so the first frames are forwarded by handleVideoData.
     */
    public void startVideo(int resolution, int streamtype) {
        LuPPCSParseTool.clearMediaCache(mDevid);

        if (mReceiveVideoRunable == null) {
            mReceiveVideoRunable = new LuReceiveDataRunnable(this, g_threadType_video);
            Thread threadVideo = new Thread(mReceiveVideoRunable);
            threadVideo.start();

        }


        this.isOpenedVideo = true;
        this.doStartVideo(resolution, streamtype);
    }

    /**
     * The flag is cleared before the request, so frames already on the way are dropped. The video
     * reader thread keeps running.
     */
    public void stopVideo() {
        this.isOpenedVideo = false;
        this.doStartVideo(0, 0);
    }

    private void doStartVideo(int resolution, int streamtype) {
        JSONObject cmdJson = new JSONObject();
        try {
            // Math.random() is in [0,1), so this gives an integer from 1 to 100.
            int userid = (int) ((Math.random() * 100) + 1);
            cmdJson.put("cmd", "OpenVideo");
            cmdJson.put("state", resolution);
            cmdJson.put("pwd", mPwd);
            cmdJson.put("stream", streamtype);
            cmdJson.put("userid", userid);
            sendUserData(cmdJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void openListen(boolean open) {
        JSONObject cmdJson = new JSONObject();
        try {
            int userid = (int) ((Math.random() * 100) + 1);
            cmdJson.put("cmd", "OpenAudio");
            cmdJson.put("pwd", mPwd);
            cmdJson.put("state", open ? 1 : 0);
            sendUserData(cmdJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendAudioData(byte[] data, boolean muteMic) {
        // The last argument is 0 when the mic is muted and 1 otherwise. The encoded frame is
        // written on channel 1 without waiting for any reply.
        final byte[] sendData = LuPPCSParseTool.encodeAudioData(data, 1, 16, 8000, muteMic ? 0 : 1);
        int ret = PPCS_APIs.PPCS_Write(this.sessionID, (byte) 1, sendData, sendData.length);

        Log.d(TAG, "did send audio data length " + sendData.length + " ret = " + ret);

    }

    // 回放记录
    public void playDeviceFile(String patch, int userid, int state, long pos) {
        // Starts the video reader if needed and enables forwarding before the request is sent.
        // state 5 disables forwarding; every other state is written through the locked overload
        // without waiting for a reply.
        LuPPCSParseTool.clearMediaCache(mDevid);

        if (mReceiveVideoRunable == null) {
            mReceiveVideoRunable = new LuReceiveDataRunnable(this, g_threadType_video);
            Thread threadVideo = new Thread(mReceiveVideoRunable);
            threadVideo.start();
        }


        this.isOpenedVideo = true;
        JSONObject cmdJson = new JSONObject();
        try {
            cmdJson.put("cmd", "PlaybackFile");
            cmdJson.put("pwd", mPwd);
            cmdJson.put("userid", userid);
            cmdJson.put("state", state);
            cmdJson.put("pos", pos);
            cmdJson.put("patch", patch);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (state == 5) {
            this.isOpenedVideo = false;
            sendUserData(cmdJson);
        } else {
            try {
                sendUserData(cmdJson, false, 3000);

            } catch (JSONException e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * The download reader is started before the request is written. Data reaches
     * mInterface.handleDownloadData through the parse tool.
     */
    public void startDownload(int userid, String patch, long seekpos) {
        JSONObject cmdJson = new JSONObject();
        try {
            cmdJson.put("cmd", "DownloadFile");
            cmdJson.put("userid", userid);
            cmdJson.put("patch", patch);
            cmdJson.put("pos", seekpos);
            cmdJson.put("state", 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (mReceiveDownloadRunable == null) {
            mReceiveDownloadRunable = new LuReceiveDataRunnable(this, g_threadType_download);
            Thread threadDownload = new Thread(mReceiveDownloadRunable);
            threadDownload.start();
        }

        this.sendUserData(cmdJson);
    }

    /**
     * Sends state 2 with the password added by sendUserData. The download reader is left running.
     */
    public void stopDownload() {
        JSONObject cmdJson = new JSONObject();
        try {
            cmdJson.put("cmd", "DownloadFile");
            cmdJson.put("state", 2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        this.sendUserData(cmdJson);
    }

    /**
     * Only toggles forwarding in handleVideoData; nothing is sent to the device.
     */
    public void enableCallbackMediaData(boolean isEnable) {

        this.isOpenedVideo = isEnable;
    }

    /**
     * Runs on the command processing thread and holds mOperateLock, so it cannot run while a
     * sender is between its write and its wait. A reply whose cmd matches mWaitCmd goes to the
     * waiter. Any other message is broadcast within this app's package with action
     * g_controlResultNotification and extras devid and userinfo. Text that is not JSON, or that
     * has no cmd, is dropped.
     */
    @Override

    public void handleCmdData(String devid, byte[] cmd) {
        synchronized (mOperateLock) {

            Log.d(TAG, "handleCmdData devid = " + devid + " json = " + new String(cmd) + "^^^^");

            JSONObject userJson = null;
            try {
                userJson = new JSONObject(new String(cmd));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String cmdString = null;
            if (userJson != null) {
                try {
                    cmdString = userJson.getString("cmd");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (cmdString == null) {
                return;
            }

            if (this.mWaitCmd != null && cmdString.equals(this.mWaitCmd)) {
                this.mWaitCmd = null;

                this.mWaitRetJson = userJson;
                mOperateLock.notify();
            } else {
                // Only unanswered GetDevInfo replies are cached; one that a waiter consumes is
                // not.
                if (cmdString.equals("GetDevInfo")) {
                    this.mDevinfoJson = userJson;
                }
                Intent intent = new Intent();
                intent.setAction("g_controlResultNotification");
                intent.setPackage(m_context.getPackageName());
                intent.putExtra("devid", devid);
                intent.putExtra("userinfo", new String(cmd));
                m_context.sendBroadcast(intent);
            }
        }

    }


    @Override
    public void handleVideoData(String did, int type, byte[] videoData, int length
            , int avChannel, int codeID, long pts, int flag, long frameNo, long recvms, int[] dataType) {

        // Frames are dropped after destroySession, while video is off, or when they belong to
        // another device ID.
        if (isDestroyed || !isOpenedVideo) {
            return;
        }

        if (!did.equals(mDevid)) {
            return;
        }

        if (mInterface != null) {
            mInterface.handleVideoData(did, type, videoData, length, avChannel, codeID, pts, flag, frameNo, recvms, dataType);
        }
    }

    @Override
    public void handleAudioData(String did, byte[] audioData, int length, int type) {

        // Audio is forwarded whenever an interface is set, with no check of isOpenedVideo or the
        // device ID.
        if (mInterface != null) {
            mInterface.handleAudioData(did, audioData, length, type);
        }
    }

    @Override
    public void handleDownloadData(String did, byte[] downloadData, int length, int seek, int total) {
        if (mInterface != null) {
            mInterface.handleDownloadData(did, downloadData, length, seek, total);
        }
    }


    /**
     * Marker annotations with no members; CLASS retention keeps them in class files but not at
     * runtime.
     */
    @Retention(RetentionPolicy.CLASS)
    public @interface LuDeviceWorkMode {
    }


    @Retention(RetentionPolicy.CLASS)
    public @interface LuPPCSSessionConnectState {
    }

    /**
     * One connect attempt: the first thread to open a session claims it, starts the command reader
     * and logs in while holding mSessionLock. Later successful threads close their own handles.
     * Every path counts the latch down exactly once.
     */
    public class LuConnectRunnable implements Runnable {
        private byte lanSearch = 0;
        private LuPPCSSession sessionClass = null;

        public LuConnectRunnable(byte lanSearch, LuPPCSSession sessionClass) {
            this.lanSearch = lanSearch;
            this.sessionClass = sessionClass;
        }

        @Override
        public void run() {

            Log.d(TAG, "lansearch is " + this.lanSearch);

            // Connecting needs the dashed form, so short IDs are converted first.
            String did = convertViturlIDToDevId(sessionClass.mDevid);
            long mLastTime = System.currentTimeMillis();
            int newSessionID = LuPPCSConnect(did, this.lanSearch);
            long mCurTime = System.currentTimeMillis();
            long dtTime = mCurTime - mLastTime;
            // Every result, including negative codes, is recorded for connectDevice's invalid-ID
            // check.
            sessionIDList.add(newSessionID);
            if (newSessionID >= 0) {
                st_PPCS_Session Sinfo = new st_PPCS_Session();
                // Sinfo is filled only when PPCS_Check returns 0; its mode then chooses between
                // p2p and relay below.
                if (PPCS_APIs.PPCS_Check(newSessionID, Sinfo) == 0) {
                    Log.d(TAG, String.format("%s-----%s--bEnableLanSearch: %d, Session: %d, Time: %d ms, Remote Addr : %s:%d [Success]",
                            did, this.lanSearch == 63 ? "Lan" : (Sinfo.getMode() == 0 ? "P2P" : "RLY"), this.lanSearch, newSessionID, dtTime, Sinfo.getRemoteIP(), Sinfo.getRemotePort()));

                }

                synchronized (sessionClass.mSessionLock) {
                    // A sessionID below 0 means no other thread has claimed the session yet.
                    if (sessionClass.sessionID < 0) {
                        sessionClass.sessionID = newSessionID;

                        if (lanSearch == 63 && LuPPCSDataCenter.isAPModeWifi()) {
                            sessionClass.workmode = LuDeviceWorkMode_ap;
                        } else {
                            if (Sinfo.getMode() == 0) {
                                sessionClass.workmode = LuDeviceWorkMode_p2p;
                            } else {
                                sessionClass.workmode = LuDeviceWorkMode_relay;
                            }
                        }

                        //登入
                        isReceiveData = true;
                        // The command reader has to be running before loginDevice is called,
                        // because the LoginDev reply arrives only through it and handleCmdData.
                        mReceiveCmdRunable = new LuReceiveDataRunnable(sessionClass, g_threadType_cmd);
                        Thread threadCmd = new Thread(mReceiveCmdRunable);
                        threadCmd.start();

                        // Allows three loginDevice calls in total. After each failure tryTimes
                        // goes 3 to 2, 2 to 1 and 1 to 0, and the loop breaks at 0. Each call can
                        // wait up to 2000 ms.
                        int tryTimes = 3;

                        //登录失败后 延迟20ms再重试
                        while (!loginDevice()) {
                            try {
                                Thread.sleep(20);

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Log.d(TAG, "try login device after 20ms");
                            --tryTimes;

                            if (sessionClass.sessionID < 0 || tryTimes <= 0 || sessionClass.bForceDisconnect) {
                                break;
                            }
                        }
                        if (mLoginLatch != null) {
                            mLoginLatch.countDown();
                        }
                    } else {
                        // Another thread already owns the session, so this duplicate handle is
                        // closed at once.
                        PPCS_APIs.PPCS_Close(newSessionID);
                        if (mLoginLatch != null) {
                            Log.d(TAG, mDevid + " wakeup connect result");
                            mLoginLatch.countDown();
                        }
                    }
                }
            } else {
                Log.d(TAG, String.format("%s--%s--bEnableLanSearch: %d - PPCS_Connect failed : %d. [%s], Time: %d ms",
                        did,
                        (63 == this.lanSearch ? "Lan" : (32 == this.lanSearch ? "P2P" : "RLY")),
                        this.lanSearch, newSessionID, getP2PErrorCodeInfo(newSessionID),
                        dtTime
                ));

                // -4 无效ID, -8 无效前缀
                if (newSessionID == PPCS_APIs.ERROR_PPCS_INVALID_ID
                        || newSessionID == PPCS_APIs.ERROR_PPCS_INVALID_PREFIX
                ) {
                    // This flag makes every later connectDevice call return early, and it also
                    // suppresses the automatic retry in the current round.
                    sessionClass.isInvalidID = true;
                    LuDeviceStateCenter.getInstance().updateState(LuDeviceStateCenter.LuDeviceState_invalid_id, did);
                }

                // The failure path counts down too, so connectDevice never waits on a thread that
                // could not connect.
                if (mLoginLatch != null) {
                    Log.d(TAG, mDevid + " wakeup connect result 222");
                    mLoginLatch.countDown();
                }
            }

        }
    }


}
