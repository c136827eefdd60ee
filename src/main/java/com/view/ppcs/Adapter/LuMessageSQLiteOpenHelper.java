package com.view.ppcs.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the alarm messages fetched from the message server in the single table MessageModel,
 * keyed by the server msgid. A deleted message keeps its row with delflag 1, so fetching it again
 * from the server does not bring it back. Lists are newest first (highest msgid first).
 */
public class LuMessageSQLiteOpenHelper extends SQLiteOpenHelper {
    public String TAG = "LuMessageSQLiteOpenHelper";
    private static LuMessageSQLiteOpenHelper g_messageDB = null;

    public LuMessageSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Only the first caller's context is kept.
     */
    public static synchronized LuMessageSQLiteOpenHelper getInstance(Context context) {
        if (g_messageDB == null) {
            g_messageDB = new LuMessageSQLiteOpenHelper(context.getApplicationContext(), "MessagesInfo.db", null, 1);
        }
        return g_messageDB;
    }

    /**
     * Messages already stored (deleted ones included) are left as they are.
     */
    public void insertMessages(List<LuMessageModel> models) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (LuMessageModel model : models) {
                StringBuilder fileurls = new StringBuilder();
                for (String url : model.fileArr) {
                    if (fileurls.length() > 0) {
                        fileurls.append(LuMessageModel.g_fileurl_split);
                    }
                    fileurls.append(url);
                }

                ContentValues values = new ContentValues();
                values.put("id", model.msgid);
                values.put("devid", model.devid);
                values.put("type", model.type);
                values.put("datetime", model.datetimeStr);
                values.put("lat", model.lat);
                values.put("lng", model.lng);
                values.put("delflag", 0);
                values.put("fileurls", fileurls.toString());
                db.insertWithOnConflict("MessageModel", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The newest maxCount messages of the device that are not deleted; a maxCount of 0 or less
     * means all of them.
     */
    public List<LuMessageModel> queryMessageForDevid(String devid, int maxCount) {
        String[] caseArgs = {devid};
        return queryMessages("devid=? and delflag=0", caseArgs, maxCount);
    }

    /**
     * The page older than msgid: up to maxCount messages with a smaller msgid, newest first.
     */
    public List<LuMessageModel> queryMsgForDevid(String devid, int maxCount, long msgid) {
        String[] caseArgs = {devid, Long.valueOf(msgid).toString()};
        return queryMessages("devid=? and delflag=0 and id<?", caseArgs, maxCount);
    }

    private List<LuMessageModel> queryMessages(String selection, String[] caseArgs, int maxCount) {
        SQLiteDatabase db = getReadableDatabase();
        List<LuMessageModel> lst = new ArrayList<LuMessageModel>();
        String limit = maxCount > 0 ? Integer.valueOf(maxCount).toString() : null;
        Cursor cursor = db.query("MessageModel", null, selection, caseArgs, null, null, "id DESC", limit);
        try {
            while (cursor.moveToNext()) {
                lst.add(new LuMessageModel(cursor));
            }
        } finally {
            cursor.close();
        }
        return lst;
    }

    /**
     * The oldest msgid stored for the device, deleted messages included, or 0 when none is
     * stored. The server is asked for the messages older than this one.
     */
    public long lastMessageForDevid(String devid) {
        SQLiteDatabase db = getReadableDatabase();
        String[] caseArgs = {devid};
        Cursor cursor = db.rawQuery("SELECT MIN(id) FROM MessageModel WHERE devid=?", caseArgs);
        long msgid = 0;
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                msgid = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        return msgid;
    }

    /**
     * How many messages of the device, not deleted, are older than msgid.
     */
    public int msgCountForDevid(String devid, long msgid) {
        SQLiteDatabase db = getReadableDatabase();
        String[] caseArgs = {devid, Long.valueOf(msgid).toString()};
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM MessageModel WHERE devid=? and delflag=0 and id<?", caseArgs);
        int count = 0;
        try {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return count;
    }

    public void deleteMessages(List<LuMessageModel> models) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (LuMessageModel model : models) {
                deleteMessageForMsgid(model.msgid);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Marks the message deleted; its row stays so that a later server fetch skips it.
     */
    public void deleteMessageForMsgid(long msgid) {
        SQLiteDatabase db = getWritableDatabase();
        Log.d(TAG, "will delete msgid " + msgid);
        ContentValues values = new ContentValues();
        values.put("delflag", 1);
        String[] whereArgs = {Long.valueOf(msgid).toString()};
        db.update("MessageModel", values, "id=?", whereArgs);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The columns are the ones LuMessageModel(Cursor) reads; datetime keeps the
        // "yyyy-MM-dd HH:mm:ss" form and fileurls the urls joined by g_fileurl_split.
        String sql = "CREATE TABLE IF NOT EXISTS MessageModel (" +
                "id INTEGER PRIMARY KEY," +
                "devid TEXT," +
                "type INTEGER," +
                "datetime TEXT," +
                "lat REAL," +
                "lng REAL," +
                "delflag INTEGER," +
                "fileurls TEXT)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS MessageModel");
        onCreate(db);
    }
}
