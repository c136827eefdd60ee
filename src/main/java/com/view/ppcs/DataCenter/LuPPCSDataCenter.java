/*
 * Keeps the saved camera list and a map from devId to one LuPPCSSession, and passes each UI call
 * to the session of the named device. initDataCenter must run before anything else: it stores the
 * context, starts the state center and the PPCS API, and rebuilds both collections from the saved
 * settings after destroying any earlier sessions. Adding, deleting and password changes rewrite
 * the saved list under the instance lock. Connects, reconnects and the LAN search each start a new
 * thread. The single media listener set through setInterface goes to every existing session and to
 * each session created later.
 */
package com.view.ppcs.DataCenter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.p2p.pppp_api.PPCS_APIs;
import com.view.ppcs.util.LuDefaultSetting;
import com.view.ppcs.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 数据中心
 * Keeps the saved cameras (LuDefaultSetting) and one LuPPCSSession per camera, keyed by devId.
 * Every device call is a thin call into that camera's session; connecting, reconnecting, adding
 * and the LAN search run on worker threads.
 */
public class LuPPCSDataCenter {

    private static final String TAG = "LuPPCSDataCenter";

    /**
     * Handed unchanged to PPCS_LanSearchDevices, which blocks the search thread while it runs.
     */
    private static final int g_lanSearchTimeout = 3000;

    private static LuPPCSDataCenter g_dataCenter = null;

    private Context m_context = null;

    /**
     * Copy-on-write, so loops over the list see a fixed snapshot while another thread adds or
     * removes a camera. This also lets deleteAllDevice remove entries while it is still iterating.
     */
    private List<LuCameraModel> mDevList = new CopyOnWriteArrayList<LuCameraModel>();     //设备列表
    /**
     * Reads happen outside the lock. Inserts and removes are made under synchronized(this),
     * together with the matching mDevList change.
     */
    private Map<String, LuPPCSSession> mSessionDict = new ConcurrentHashMap<String, LuPPCSSession>();
    /**
     * Kept so that newSession can give the current listener to sessions created after
     * setInterface.
     */
    private LuPPCSDataCenterInterface mInterface = null;                                 //当前唯一的数据回调

    /**
     * The context is supplied later, through initDataCenter, not here.
     */
    public static synchronized LuPPCSDataCenter getInstance() {
        if (g_dataCenter == null) {
            g_dataCenter = new LuPPCSDataCenter();
        }
        return g_dataCenter;
    }

    //手机是否连在设备的热点上
    public static boolean isAPModeWifi() {
        return NetUtil.isAP();
    }

    /**
     * 初始化：状态中心、PPCS，读取保存的设备并为每台设备建立会话。再次调用时重新读取。
     */
    public void initDataCenter(Context context) {
        // Must be set before the session loop below, because newSession and saveDevList both use
        // m_context.
        m_context = context;
        LuDeviceStateCenter.getInstance().initDeviceStateCenter(context);
        LuPPCSSession.initializePPCSAPI();

        // Old sessions are destroyed before the collections are cleared, so calling init a second
        // time leaves no session running unseen. The lock keeps addDevice and deleteDevice from
        // interleaving with the rebuild.
        synchronized (this) {
            for (LuPPCSSession session : mSessionDict.values()) {
                session.destroySession();
            }
            mSessionDict.clear();
            mDevList.clear();

            List<LuCameraModel> list = LuDefaultSetting.getDeviceInfo(context);
            for (LuCameraModel cam : list) {
                mDevList.add(cam);
                mSessionDict.put(cam.devId, newSession(cam.devId, cam.camPwd));
            }
        }
        Log.d(TAG, "initDataCenter with " + mDevList.size() + " devices");
    }

    /**
     * Only logs.
     */
    public void initNDTPush() {
        Log.d(TAG, "initNDTPush");
    }

    /**
     * Only logs.
     */
    public void checkSubscribInfo() {
        Log.d(TAG, "checkSubscribInfo");
    }

    /**
     * Gives the new session the listener that is current at creation time. Without this, a device
     * added after setInterface would deliver no media.
     */
    private LuPPCSSession newSession(String devid, String pwd) {
        LuPPCSSession session = new LuPPCSSession(m_context, devid, pwd);
        session.setInterface(mInterface);
        return session;
    }

    /**
     * A null devid is caught here because ConcurrentHashMap.get throws NullPointerException on a
     * null key.
     */
    private LuPPCSSession sessionForDevID(String devid) {
        if (devid == null) {
            return null;
        }
        return mSessionDict.get(devid);
    }

    /**
     * The lock is reentrant, so callers already inside synchronized(this) can call this too.
     */
    private void saveDevList() {
        synchronized (this) {
            LuDefaultSetting.setDeviceInfo(m_context, mDevList);
        }
    }

    /**
     * Starts a new, unpooled thread on each call; nothing waits for it to finish.
     */
    private void runInBackground(Runnable runnable) {
        new Thread(runnable).start();
    }

    /*************************** 设备列表 ***************************/

    public List<LuCameraModel> getDevlist() {
        // Returns the live list itself, not a copy.
        return mDevList;
    }

    /**
     * Linear scan comparing devId. Returns null for a null or unknown id.
     */
    public LuCameraModel camModelForDevID(String devid) {
        if (devid == null) {
            return null;
        }
        for (LuCameraModel cam : mDevList) {
            if (devid.equals(cam.devId)) {
                return cam;
            }
        }
        return null;
    }

    //添加设备并开始连接
    public void addDevice(String devid, String pwd, String alias) {
        final LuPPCSSession session;
        synchronized (this) {
            // A devid that is already present is ignored. No new session is created and no connect
            // is started.
            if (camModelForDevID(devid) != null) {
                return;
            }
            LuCameraModel cam = new LuCameraModel(m_context, devid);
            cam.camPwd = pwd;
            // A null or empty alias leaves the alias that the LuCameraModel constructor set.
            if (alias != null && alias.length() > 0) {
                cam.camAlias = alias;
            }
            // Copies the new camera's index into the class-wide LuCameraModel.g_maxIndex.
            LuCameraModel.g_maxIndex = cam.index;
            mDevList.add(cam);
            // The list is saved before connecting starts, so the device stays stored even if the
            // connect fails.
            saveDevList();

            session = newSession(devid, pwd);
            mSessionDict.put(devid, session);
        }
        Log.d(TAG, "addDevice " + devid);
        // Connecting runs outside the lock, so a slow connect does not hold up other list changes.
        runInBackground(new Runnable() {
            @Override
            public void run() {
                session.connectDevice(pwd, true);
            }
        });
    }

    public void deleteDevice(String devid) {
        LuPPCSSession session;
        synchronized (this) {
            LuCameraModel cam = camModelForDevID(devid);
            if (cam != null) {
                mDevList.remove(cam);
                saveDevList();
            }
            // The session is removed even when no camera entry matched the id.
            session = devid == null ? null : mSessionDict.remove(devid);
        }
        Log.d(TAG, "deleteDevice " + devid);
        if (session != null) {
            // destroySession is called outside the lock.
            session.destroySession();
        }
    }

    public void deleteAllDevice() {
        // Iterates the copy-on-write snapshot, so deleteDevice removing entries does not disturb
        // this loop.
        for (LuCameraModel cam : mDevList) {
            deleteDevice(cam.devId);
        }
    }

    /**
     * Persists changes that callers made directly to the camera model fields.
     */
    public void updateLocalCameraInfo() {
        saveDevList();
    }

    //修改密码：保存，并交给会话，下次登录使用新密码
    public void updateCameraPwd(String newPwd, LuCameraModel cam) {
        // Changes the caller's model in place and saves it before the session is told.
        cam.camPwd = newPwd;
        saveDevList();

        final LuPPCSSession session = sessionForDevID(cam.devId);
        if (session != null) {
            // connectDevice 先记下密码；已连接时立即返回，未连接时用新密码连接
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    session.connectDevice(newPwd, true);
                }
            });
        }
    }

    /*************************** 连接 ***************************/

    public void autoConnectDevices() {
        // Each camera gets its own connect thread through connectDevice. Cameras without a session
        // are skipped.
        for (LuCameraModel cam : mDevList) {
            connectDevice(cam.devId, cam.camPwd);
        }
    }

    public void autoReconnectDevices() {
        for (LuCameraModel cam : mDevList) {
            reconnectDevice(cam.devId);
        }
    }

    public void connectDevice(String devid, final String pwd) {
        final LuPPCSSession session = sessionForDevID(devid);
        if (session == null) {
            return;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                session.connectDevice(pwd, true);
            }
        });
    }

    public void reconnectDevice(String devid) {
        final LuPPCSSession session = sessionForDevID(devid);
        if (session == null) {
            return;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                session.reconnectDevice();
            }
        });
    }

    //局域网搜索，每找到一台设备发一次广播
    public void searchLanDevice() {
        // The blocking search runs on its own thread. Each id found is sent as a separate
        // broadcast, limited to this app's package.
        runInBackground(new Runnable() {
            @Override
            public void run() {
                String[] dids = PPCS_APIs.PPCS_LanSearchDevices(g_lanSearchTimeout);
                Log.d(TAG, "lan search found " + dids.length);
                for (String did : dids) {
                    Intent intent = new Intent();
                    intent.setAction("g_lanDeviceSearchNotification");
                    intent.setPackage(m_context.getPackageName());
                    // Each id the LAN search finds goes through LuPPCSSession.convertToViturlDevID
                    // before it is broadcast.
                    intent.putExtra("devid", LuPPCSSession.convertToViturlDevID(did));
                    m_context.sendBroadcast(intent);
                }
            }
        });
    }

    /*************************** 命令 ***************************/

    public void sendUserData(JSONObject cmd, String devid) {
        // The command is dropped without notice when the devid has no session.
        LuPPCSSession session = sessionForDevID(devid);
        if (session != null) {
            session.sendUserData(cmd);
        }
    }

    public void sendUserData(JSONObject cmd, String devid, boolean waitReply) {
        LuPPCSSession session = sessionForDevID(devid);
        if (session != null) {
            // A JSONException from the session is logged and swallowed.
            try {
                session.sendUserData(cmd, waitReply);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //超时或没有会话时返回 null
    public JSONObject sendUserData(JSONObject cmd, String devid, boolean waitReply, int timeoutMs) {
        // Runs on the caller's thread; the session call is not moved to a worker.
        LuPPCSSession session = sessionForDevID(devid);
        if (session == null) {
            return null;
        }
        try {
            return session.sendUserData(cmd, waitReply, timeoutMs);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void rebootDevice(String devid) {
        LuPPCSSession session = sessionForDevID(devid);
        if (session != null) {
            session.rebootDevice();
        }
    }

    public void resetDevice(String devid) {
        LuPPCSSession session = sessionForDevID(devid);
        if (session != null) {
            session.resetDevice();
        }
    }

    public void syncSystemTime(String devid) {
        LuPPCSSession session = sessionForDevID(devid);
        if (session != null) {
            session.syncSystemTime();
        }
    }

    public void notifyDidBuyCloudServiceForDevID(String devid) {
        Log.d(TAG, "notifyDidBuyCloudServiceForDevID " + devid);
    }

    /*************************** 媒体 ***************************/

    //只有一个当前回调，所有会话（包括之后建立的）都用它
    public void setInterface(LuPPCSDataCenterInterface iface) {
        // Runs under the same lock that guards newSession in addDevice and initDataCenter. A
        // session created at the same moment therefore either picks up the new listener in
        // newSession or is already in the map for this loop.
        synchronized (this) {
            mInterface = iface;
            for (LuPPCSSession session : mSessionDict.values()) {
                session.setInterface(iface);
            }
        }
    }

    public void startVideo(String devid, int resolution, int stream) {
        LuPPCSSession session = sessionForDevID(devid);
        if (session != null) {
            session.startVideo(resolution, stream);
        }
    }

    public void stopVideo(String devid) {
        LuPPCSSession session = sessionForDevID(devid);
        if (session != null) {
            session.stopVideo();
        }
    }

    public void openListen(String devid, boolean open) {
        LuPPCSSession session = sessionForDevID(devid);
        if (session != null) {
            session.openListen(open);
        }
    }

    public void sendAudioData(String devid, byte[] pcm, boolean muteMic) {
        LuPPCSSession session = sessionForDevID(devid);
        if (session != null) {
            session.sendAudioData(pcm, muteMic);
        }
    }

    public int getSamplerate(String devid) {
        LuPPCSSession session = sessionForDevID(devid);
        // This fallback value is returned when the devid has no session.
        return session != null ? session.getSamplerate() : 8000;
    }

    public int getAudioType(String devid) {
        LuPPCSSession session = sessionForDevID(devid);
        // This fallback value is returned when the devid has no session.
        return session != null ? session.getAudioType() : 1;
    }

    public void playDeviceFile(String path, int userid, int ctrl, long pos, String devid) {
        LuPPCSSession session = sessionForDevID(devid);
        if (session != null) {
            session.playDeviceFile(path, userid, ctrl, pos);
        }
    }

    public void enableCallbackMediaData(String devid, boolean enable) {
        LuPPCSSession session = sessionForDevID(devid);
        if (session != null) {
            session.enableCallbackMediaData(enable);
        }
    }

    public void startDownload(String devid, int userid, String devPath, long offset) {
        LuPPCSSession session = sessionForDevID(devid);
        if (session != null) {
            session.startDownload(userid, devPath, offset);
        }
    }

    public void stopDownload(String devid) {
        LuPPCSSession session = sessionForDevID(devid);
        if (session != null) {
            session.stopDownload();
        }
    }

    /*************************** 设备信息 ***************************/

    public boolean isConfigedWiFi(String devid) {
        LuPPCSSession session = sessionForDevID(devid);
        // A devid with no session counts as configured.
        return session == null || session.isConfigedWiFi();
    }

    public String devtypeForDevID(String devid) {
        LuPPCSSession session = sessionForDevID(devid);
        // "ipc" is returned when the devid has no session.
        return session != null ? session.getDevType() : "ipc";
    }

    public boolean supportTimeForDevid(String devid) {
        LuPPCSSession session = sessionForDevID(devid);
        // Reads the session's field directly; false when the devid has no session.
        return session != null && session.supportTime;
    }

    public int timeStatusForDevid(String devid) {
        LuPPCSSession session = sessionForDevID(devid);
        // Reads the session's field directly; 0 when the devid has no session.
        return session != null ? session.timeStatus : 0;
    }
}
