/*
 * Holds one camera's settings: id, alias, password, HD flag, stream choice, preview thumbnail
 * path, a resolution list and localized alarm-sensitivity labels. A model is built either fresh
 * from a device id, with a three-entry default resolution list, or from a JSON object that uses
 * the same keys toJsonObject writes. The static g_maxIndex, shared by all instances, hands out
 * index values. Online state, state code, device type, Wi-Fi status and p2p id are looked up by
 * devId in LuDeviceStateCenter, LuPPCSDataCenter and LuPPCSSession. The password, alias and
 * resolution setters call updateLocalCameraInfo after changing their field.
 */
package com.view.ppcs.DataCenter;

import android.content.Context;

import com.view.ppcs.R;
import com.view.ppcs.util.FileUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuCameraModel implements Serializable,Comparable<LuCameraModel>{
	/**
	 * Keys for the JSON produced by toJsonObject and read back by the JSON constructor; changing
	 * one makes previously saved data unreadable.
	 */
	private static final String g_devIdKey = "g_devIdKey";
	private static final String g_camAliasKey = "g_camAliasKey";
	private static final String g_camPwdKey = "g_camPwdKey";
	
	private static final String g_HDModeKey = "g_HDModeKey";
	private static final String g_streamKey = "g_streamKey";
	private static final String g_indexKey = "g_indexKey";
	private static final String g_resArrKey = "g_resArrKey";
	
	public static final String g_defaultCameraPwd = "123456";
	public static final int g_minPwdLength = 4;
	
	/**
	 * Highest index seen so far, raised by the JSON constructor and by DeviceDB.getDeviceList, and
	 * read by the id constructor to pick the next index.
	 */
	public static int g_maxIndex = 0;
	
	
	public String devId = null;
	public String camAlias = "";
	public String camPwd = "";
	public String devType = "ipc";
	
	public String identify = null;
	public String previewPath = null;
	public boolean isHDMode = true;
	public int stream = 1;
	public int index = 0;
	public JSONArray resArr = new JSONArray();
	public ArrayList<String> audioSenArr = new ArrayList<String>();
	public ArrayList<String> motionSenArr = new ArrayList<String>();
	
	/**
	 * The alias starts as the id and the index is g_maxIndex+1, but g_maxIndex itself is not
	 * raised here; with g_maxIndex at 3 this camera gets 4 and g_maxIndex stays 3.
	 */
	public LuCameraModel(Context context, String did){		
		this.devId = did;
		this.camAlias = did;
		this.identify = this.devId;
		this.previewPath = FileUtil.getThumbnailPath(context) + identify +".jpg";
		this.index = LuCameraModel.g_maxIndex+1;
		this.camPwd = "";
		
		try {
			JSONObject resObj = null;
			if (true) {
				// Default resolutions: 1080P on stream 1 at level 1, then 720P on stream 2 and VGA
				// on stream 3, both at level 2.
				resObj = new JSONObject();
				
				resObj.put("title", "1080P");
				resObj.put("stream", 1);
				resObj.put("level", 1);
				
				resArr.put(resObj);
				
				resObj = new JSONObject();
				resObj.put("title", "720P");
				resObj.put("stream", 2);
				resObj.put("level", 2);
				
				resArr.put(resObj);
				
				resObj = new JSONObject();
				resObj.put("title", "VGA");
				resObj.put("stream", 3);
				resObj.put("level", 2);
				
				resArr.put(resObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		initBasicParam(context);
	}

	/**
	 * Each required get throws on a missing key, and the catch stops parsing there, so later
	 * fields keep their defaults; with g_resArrKey missing, identify and previewPath stay null.
	 * g_indexKey is optional, leaving index at 0, and a larger index raises g_maxIndex.
	 */
	public LuCameraModel(Context context, JSONObject json){		
		try {
			this.devId = json.getString(g_devIdKey);
			this.camAlias = json.getString(g_camAliasKey);
			this.camPwd = json.getString(g_camPwdKey);
			this.isHDMode = json.getBoolean(g_HDModeKey);
			this.stream = json.getInt(g_streamKey);
			this.resArr = json.getJSONArray(g_resArrKey);
			
			this.identify = this.devId;
			if (json.has(g_indexKey)) {
				this.index = json.getInt(g_indexKey);
			}
			if (this.index > LuCameraModel.g_maxIndex) {
				LuCameraModel.g_maxIndex = this.index;
			}
			
			this.previewPath = FileUtil.getThumbnailPath(context) + identify +".jpg";
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Runs even when parsing failed, so the sensitivity labels are always filled.
		initBasicParam(context);
	}

	/**
	 * Writes all seven keys the JSON constructor reads, so its output round-trips; the context is
	 * not used.
	 */
	public JSONObject toJsonObject(Context context){		
		JSONObject json = new JSONObject();
		try {
			json.put(g_devIdKey,this.devId);
			json.put(g_camAliasKey,this.camAlias);
			json.put(g_camPwdKey,this.camPwd);
			
			json.put(g_HDModeKey,this.isHDMode);
			json.put(g_streamKey,this.stream);
			json.put(g_resArrKey,this.resArr);
			json.put(g_indexKey,this.index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	/**
	 * Audio gets three labels from low to high, while motion gets four with "close" first, so the
	 * same level sits one position later in motionSenArr. Only audioSenArr is cleared first.
	 */
	private void initBasicParam(Context context) {
		
		audioSenArr.clear();
		audioSenArr.add(context.getString(R.string.dev_setting_alarm_level_low));
		audioSenArr.add(context.getString(R.string.dev_setting_alarm_level_medium));
		audioSenArr.add(context.getString(R.string.dev_setting_alarm_level_high));
		
		motionSenArr.add(context.getString(R.string.dev_setting_alarm_level_close));
		motionSenArr.add(context.getString(R.string.dev_setting_alarm_level_low));
		motionSenArr.add(context.getString(R.string.dev_setting_alarm_level_medium));
		motionSenArr.add(context.getString(R.string.dev_setting_alarm_level_high));
	}
	
	public boolean isOnline(){
		return LuDeviceStateCenter.getInstance().isOnlineForDevID(devId);
	}
	public boolean isConfigedWiFi(){
		return LuPPCSDataCenter.getInstance().isConfigedWiFi(this.devId);
	}			
	
	/**
	 * Converts the stored devId into the id used by the P2P session layer.
	 */
	public String p2pId(){
		return LuPPCSSession.convertViturlIDToDevId(devId);
	}
	
	public int state(){
		int state = LuDeviceStateCenter.getInstance().stateForDevID(devId);
		return state;
	}
		
	public String getDevType(){
		return LuPPCSDataCenter.getInstance().devtypeForDevID(devId);
	}

	/**
	 * Each of these setters stores the value before calling updateLocalCameraInfo, so the update
	 * sees the new field.
	 */
	public void setCamPwd(String new_pwd) {
		this.camPwd = new_pwd;
		LuPPCSDataCenter.getInstance().updateLocalCameraInfo();
	}

	public void setCamAlias(String new_name) {
		this.camAlias = new_name;
		LuPPCSDataCenter.getInstance().updateLocalCameraInfo();
	}
		
	public void setResArr(JSONArray arr) {
		this.resArr = arr;
		LuPPCSDataCenter.getInstance().updateLocalCameraInfo();
	}
	/**
	 * Orders cameras by devId string, so "A1" sorts before "B0".
	 */
	@Override
	public int compareTo(LuCameraModel another) {
		return this.devId.compareTo(another.devId);
	}
	/**
	 * Returns a fixed base URL that is the same for every camera, whatever its devId.
	 */
	public String serverAddr(){
		return "http://203.0.113.10:8765/4gcardv/";
	}
}
