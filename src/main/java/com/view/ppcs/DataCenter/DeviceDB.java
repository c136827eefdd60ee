/*
 * Keeps saved devices in a SQLite table named device, reached through DatabaseHelper. The
 * context-taking constructor creates the table if it is absent, getDeviceList turns up to 50 rows
 * into LuCameraModel objects, and clearDevice drops the table. Each method opens its own helper
 * and database and closes them before returning, using the context stored at construction.
 * getInstance shares one instance, and reading rows raises LuCameraModel.g_maxIndex.
 */
package com.view.ppcs.DataCenter;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DeviceDB {
	private Context context;
	public static DeviceDB deviceDB = null;
	
	static final String TableName = "device";
	/**
	 * Lazily builds the shared instance; once it exists, later calls return it and ignore their
	 * context argument.
	 */
	public static DeviceDB getInstance(Context mcontext)
	{
		if(deviceDB == null)
		{
			deviceDB = new DeviceDB(mcontext);
		}
		return deviceDB;
	}
	public DeviceDB(Context context) {
		this.context = context;
		SQLiteDatabase db = null;
		DatabaseHelper dbHelper = null;
		// With a null context nothing is opened and no table is created; a SQLException during
		// creation is swallowed, and the finally block still closes the database and then the
		// helper.
		if (this.context != null) {
			try {
				dbHelper = new DatabaseHelper(this.context, null);
				db = dbHelper.getWritableDatabase();
				String createString = "CREATE TABLE IF NOT EXISTS "+TableName+"(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
						"dev_did VARCHAR(20) NULL," +
						"dev_name VARCHAR(30) NULL," +
						"dev_pwd VARCHAR(30) NULL," +
						"dev_lid VARCHAR(30) NULL);";
				db.execSQL(createString);
			} catch (SQLException e) {
			} finally {
				if (db != null) {
					db.close();
				}
				if (dbHelper != null) {
					dbHelper.close();
				}
			}
		}
	}
	public DeviceDB() {

	}

	public List<LuCameraModel> getDeviceList() {
		SQLiteDatabase db = null;
		DatabaseHelper dbHelper = null;
		Cursor cur = null;
		
        dbHelper = new DatabaseHelper(context, null);
		db = dbHelper.getReadableDatabase();
		// LIMIT is appended to the orderBy argument, so the result is the 50 rows with the lowest
		// _id, in ascending order.
		cur = db.query(TableName, new String[] { "_id", "dev_did", "dev_name", "dev_pwd", "dev_lid"}, null, null, null,
				null, "_id LIMIT 50");
		List<LuCameraModel> deviceArr = new ArrayList<>();
		while (cur.moveToNext()) {
			long ldId = cur.getLong(0);
			// dev_did is read and discarded; the model's id comes from dev_lid, upper-cased so
			// "abc1" and "ABC1" give the same devId.
			cur.getString(1);
			String name = cur.getString(2);
			String passwd = cur.getString(3);
			String deviceid = cur.getString(4);
			deviceid = deviceid.toUpperCase();
			LuCameraModel camera = new LuCameraModel(context, deviceid);
			camera.camAlias = name;
			camera.camPwd = passwd;
			camera.index = (int)ldId; // 数据库row从1开始
			// Tracks the highest stored row id so a camera created later gets the next index; rows
			// 1, 2 and 5 leave g_maxIndex at 5, so the next new camera gets 6.
			if (LuCameraModel.g_maxIndex < camera.index)
			{
				LuCameraModel.g_maxIndex = camera.index;
			}
			deviceArr.add(camera);
		}
		cur.close();
		db.close();
		dbHelper.close();
		return deviceArr;
	}
	public void clearDevice()
	{
		SQLiteDatabase db = null;
		DatabaseHelper dbHelper = null;
		
        dbHelper = new DatabaseHelper(context, null);
		db = dbHelper.getReadableDatabase();
		// The whole table is removed, not just its rows; constructing a DeviceDB with a context
		// runs CREATE TABLE IF NOT EXISTS and recreates it.
		db.execSQL("drop table "+TableName);
		db.close();
		dbHelper.close();
	}
}
