/*
 * Keeps a process-wide record of each device's connection state, plus a separate LiteOS online
 * flag, both keyed by device id. Each write broadcasts an intent carrying that id and a changed
 * flag. One eagerly built instance is shared through getInstance. initDeviceStateCenter must
 * supply the Context before any update or error lookup, since both use it.
 */
package com.view.ppcs.DataCenter;

import android.content.Context;
import android.content.Intent;

import com.view.ppcs.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

public class LuDeviceStateCenter {

    private static final String TAG="LuDeviceStateCenter";

    /**
     * Stored per device id; online, pwd_error and connect_over all count as online in
     * isOnlineForDevID.
     */
    public static final int LuDeviceState_offline=0;
    public static final int LuDeviceState_online=1;
    public static final int LuDeviceState_pwd_error=2;
    public static final int LuDeviceState_invalid_id=3;
    public static final int LuDeviceState_connect_over=4;
    public static final int LuDeviceState_connecting=5;
    public static final int LuDeviceState_denied=6;

    /**
     * Marker for parameters that take one of the states above; it lists no allowed values itself.
     */
    @Retention(RetentionPolicy.CLASS)
    public @interface LuDeviceState{
    }

    /**
     * Action of every state broadcast; its extras are devid (String) and changed (boolean).
     */
    public static final String g_LuDeviceStateUpdateIntentAction="LuDeviceStateUpdateIntentAction";

    private static final LuDeviceStateCenter g_devStateCenter = new LuDeviceStateCenter();

    private Map<String,Integer> stateByDevIDDictM = null;
    private Map<String,Boolean> liteosStateByDevIDDictM = null;

    /**
     * Guards both maps.
     */
    private Object m_Lock=new Object();
    Context m_context=null;

    public static LuDeviceStateCenter getInstance(){
        return g_devStateCenter;
    }

    //实例化
    public LuDeviceStateCenter(){
        stateByDevIDDictM=new HashMap<String,Integer>();
        liteosStateByDevIDDictM = new HashMap<>();
    }

    //与应用程序context关联起来
    public void initDeviceStateCenter(Context context){
        m_context=context;
    }

    public void updateState(@LuDeviceState int state,String devid){

        synchronized (m_Lock){
            // An unknown devid counts as LuDeviceState_offline.
            int oldState=LuDeviceState_offline;
            if(stateByDevIDDictM.containsKey(devid)){
                oldState=stateByDevIDDictM.get(devid);
            }

            stateByDevIDDictM.put(devid,state);

            // These three states report changed=true even when repeated, so listeners refresh
            // every time. Other states report true only on a real change: connecting after offline
            // gives true, and connecting again gives false.
            if(state==LuDeviceState_online||state==LuDeviceState_pwd_error||state==LuDeviceState_connect_over){
                Intent intent=new Intent();
                intent.setAction(g_LuDeviceStateUpdateIntentAction);
                intent.putExtra("devid",devid);
                intent.putExtra("changed",true);
                m_context.sendBroadcast(intent);
            }else{
                Intent intent=new Intent();
                intent.setAction(g_LuDeviceStateUpdateIntentAction);
                intent.putExtra("devid",devid);
                intent.putExtra("changed",oldState==state?false:true);
                m_context.sendBroadcast(intent);
            }


        }

    }

    //LiteOS
    public void updateLiteOSOnlineState(boolean state, String devid){
        // An unknown devid counts as false, so a first update to true broadcasts and a first
        // update to false does not.
        boolean oldState = false;
        synchronized (m_Lock){
            if (liteosStateByDevIDDictM.containsKey(devid)){
                oldState = liteosStateByDevIDDictM.get(devid);
            }
            liteosStateByDevIDDictM.put(devid, state);
        }

        // The broadcast is sent outside the lock, and only when the flag actually changed.
        if (oldState != state){
            Intent intent = new Intent();
            intent.setAction(g_LuDeviceStateUpdateIntentAction);
            intent.putExtra("devid",devid);
            intent.putExtra("changed",true);
            m_context.sendBroadcast(intent);
        }

    }

    //是否在线
    public boolean isOnlineForDevID(String devid){
        synchronized (m_Lock){
            int state=LuDeviceState_offline;
            if(stateByDevIDDictM.containsKey(devid)){
                state=stateByDevIDDictM.get(devid);
            }
            return (state==LuDeviceState_online||state==LuDeviceState_pwd_error||state==LuDeviceState_connect_over);
        }

    }

    //获取设备状态
    public int stateForDevID(String devid){
        synchronized (m_Lock){
            int state=LuDeviceState_offline;
            if(stateByDevIDDictM.containsKey(devid)){
                state=stateByDevIDDictM.get(devid);
            }
            return state;
        }

    }

    public String errorForDevid(String devid){
        return errorForState(stateForDevID(devid));
    }

    //根据设备状态错误码获取错误信息
    public String errorForState(int state){

        // Stays null for any state outside the seven constants.
        String error=null;

        if(state==LuDeviceState_pwd_error){
            error=m_context.getString(R.string.device_password_error_tip);
        }else if(state==LuDeviceState_offline){
            error=m_context.getString(R.string.global_offline);
        }else if(state==LuDeviceState_invalid_id){
            error=m_context.getString(R.string.global_invalid_id);
        }else if(state==LuDeviceState_connect_over){     //通道已满
            error=m_context.getString(R.string.device_connect_tip);
        }else if(state==LuDeviceState_connecting){       //正在连接
            error=m_context.getString(R.string.global_connecting);
        }else if(state==LuDeviceState_online){       //在线
            error=m_context.getString(R.string.global_online);
        }else if(state==LuDeviceState_denied){       //地域
            // The only message given as a fixed string rather than a string resource.
            error="不支持在此地区访问";
        }


        return error;
    }

    //LiteOS是否在线
    public boolean isLiteOSOnline(String devid){
        // Returns true for every devid; liteosStateByDevIDDictM is not consulted.
        return true;
    }

}
