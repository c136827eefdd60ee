/*
 * Keeps a SQLite table, LocalFileModel, that indexes local media records by fileID, shared through
 * a lazily created process-wide instance. insertModel writes records, the queryAll variants and
 * queryFileByFileID read them back, and deleteFiles removes them along with the media and
 * thumbnail files on disk. Every read turns rows into models through getFileModel, which drops
 * rows whose media file is gone. List queries sort their result newest first via the model's
 * compareTo. A version change drops and recreates the table.
 */
package com.view.ppcs.DataCenter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.view.ppcs.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LuLocalFileSQLiteOpenHelper extends SQLiteOpenHelper {
    /**
     * initDatabase replaces this with the simple class name, which is used as the log tag.
     */
    public String TAG = this.getClass().getName();
    public String sqliteDBName = null;
    public int mVersion = 0;
    private Context mContext = null;
    /**
     * The single shared helper handed out by getInstance.
     */
    private static LuLocalFileSQLiteOpenHelper g_localFileDB = null;



    public LuLocalFileSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        if (name != null && !name.equals("")) {
            this.sqliteDBName = name;
        }
        this.mVersion = version;
        this.mContext = context;
        this.initDatabase();
    }

    public LuLocalFileSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
        if (name != null && !name.equals("")) {
            this.sqliteDBName = name;
        }
        this.mVersion = version;
        this.mContext = context;
        this.initDatabase();
    }

    /**
     * The first call creates the helper with its context, a fixed database name and version 1;
     * later calls return that instance and ignore their context.
     */
    public static LuLocalFileSQLiteOpenHelper getInstance(Context context){
        if (g_localFileDB == null) {
            g_localFileDB = new LuLocalFileSQLiteOpenHelper(context, "LocalFilesInfo.db", null, 1);
        }
        return g_localFileDB;
    }

    public void initDatabase() {
        String classname = this.getClass().getName();
        // Trims only when a package prefix exists; otherwise the full name stays.
        if (classname.lastIndexOf(".") > 0) {
            TAG = classname.substring(classname.lastIndexOf(".") + 1);
        }
    }

    /**
     * fileID is the primary key, so a model whose id is already stored is rejected and the
     * existing row stays unchanged.
     */
    public void insertModel(LuLocalFileModel model) {
        // 创建数据库或者打开数据库
        SQLiteDatabase db = getWritableDatabase();

        // 需要保存的数据
        ContentValues values = new ContentValues();
        values.put("fileID", model.fileID);
        values.put("devid", model.devid);
        values.put("fileName", model.fileName);
        values.put("filePath", model.filePath);
        values.put("previewPath", model.previewPath);
        values.put("fileTime", model.dateTime);
        values.put("videoDuration", model.videoDuration);
        values.put("fileSize", model.fileSize);
        values.put("filetype", model.filetype);

        // 插入数据
        db.insert("LocalFileModel", null, values);
    }

    public void deleteFiles(List<LuLocalFileModel> models) {
        // 创建数据库或者打开数据库
        SQLiteDatabase db = getWritableDatabase();
        // All row deletions commit together at endTransaction, while the file removals below take
        // effect at once and are not tied to the transaction.
        db.beginTransaction();
        for (int i = 0; i < models.size(); i++) {
            LuLocalFileModel model = models.get(i);

            Log.d(TAG,"will delete fileID "+model.fileID);
            // 条件
            String[] whereArgs = { model.fileID };

            db.delete("LocalFileModel", "fileID=?", whereArgs);
            FileUtil.deleteFile(model.previewPath);
            FileUtil.deleteFile(model.filePath);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns records of every type except cloud, for one device, or for all devices when devid is
     * null.
     */
    public List<LuLocalFileModel> queryAll(String devid) {
        // 创建数据库或者打开数据库
        SQLiteDatabase db = getWritableDatabase();

        List<LuLocalFileModel> lst = new ArrayList<LuLocalFileModel>();

        Cursor cursor;
        if(devid == null){
            String[] caseArgs = {Integer.valueOf(LuLocalFileModel.LuLocalFileType_cloud).toString()};
            cursor = db.query("LocalFileModel", null, "filetype!=?", caseArgs , null, null, null);
        }else{
            String[] caseArgs = {devid, Integer.valueOf(LuLocalFileModel.LuLocalFileType_cloud).toString()};
            cursor = db.query("LocalFileModel", null, "devid=? and filetype!=?", caseArgs , null, null, null);
        }

        // Rows whose media file no longer exists come back null and are skipped, but they remain
        // in the table.
        while (cursor.moveToNext()) {
            LuLocalFileModel file = getFileModel(cursor);
            if (file != null) {
                lst.add(file);
            }
        }
        cursor.close();
        // Sorts newest first by the model's reversed dateTime comparison.
        Collections.sort(lst);

        return lst;
    }

    /**
     * Works like the device query above but matches one exact filetype, cloud included, and logs
     * each record found.
     */
    public List<LuLocalFileModel> queryAll(String devid,int filetype) {
        // 创建数据库或者打开数据库
        SQLiteDatabase db = getWritableDatabase();

        List<LuLocalFileModel> lst = new ArrayList<LuLocalFileModel>();

        Cursor cursor;
        if(devid == null){
            String[] caseArgs = { Integer.valueOf(filetype).toString() };
            cursor = db.query("LocalFileModel", null, "filetype=?", caseArgs , null, null, null);
        }else{
            String[] caseArgs = {devid, Integer.valueOf(filetype).toString()};
            cursor = db.query("LocalFileModel", null, "devid=? and filetype=?", caseArgs , null, null, null);
        }

        while (cursor.moveToNext()) {
            LuLocalFileModel file = getFileModel(cursor);
            if (file != null) {
                Log.d(TAG,"fileinfo " + file.descryption());
                lst.add(file);
            }
        }
        cursor.close();
        Collections.sort(lst);

        return lst;
    }

    /**
     * fileID is the primary key, so at most one row matches. Returns null if no row matches or its
     * media file is missing.
     */
    public LuLocalFileModel queryFileByFileID(String fileID) {
        // 创建数据库或者打开数据库
        SQLiteDatabase db = getWritableDatabase();

        LuLocalFileModel file = null;

        Cursor cursor;
        String[] caseArgs = {fileID};
        cursor = db.query("LocalFileModel", null, "fileID=?", caseArgs , null, null, null);
        if (cursor.moveToNext()) {
            file = getFileModel(cursor);
        }
        cursor.close();

        return file;
    }

    /**
     * Reads columns by name, which suits the all-column cursors the queries produce. Returns null
     * without building a model when filePath does not exist on disk.
     */
    public LuLocalFileModel getFileModel(Cursor cursor) {
        String fileID = cursor.getString(cursor.getColumnIndex("fileID"));
        String devid = cursor.getString(cursor.getColumnIndex("devid"));
        String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
        String filePath = cursor.getString(cursor.getColumnIndex("filePath"));
        String previewPath = cursor.getString(cursor.getColumnIndex("previewPath"));
        String fileTime = cursor.getString(cursor.getColumnIndex("fileTime"));
        String videoDuration = cursor.getString(cursor.getColumnIndex("videoDuration"));
        long fileSize = cursor.getLong(cursor.getColumnIndex("fileSize"));
        int filetype = cursor.getInt(cursor.getColumnIndex("filetype"));

        File file = new File(filePath);
        if(!file.exists()){
            return null;
        }

        // Uses the field constructor, so the file is not reread and no thumbnail is regenerated.
        LuLocalFileModel model = new LuLocalFileModel(fileID, devid, fileName, filePath, previewPath, fileTime, videoDuration, fileSize,filetype);
        return model;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // These column names must match the keys used in insertModel and getFileModel.
        String sql = "CREATE TABLE IF NOT EXISTS LocalFileModel (" +
                "fileID TEXT PRIMARY KEY," +
                "devid TEXT," +
                "fileName TEXT," +
                "filePath TEXT," +
                "previewPath TEXT," +
                "fileTime TEXT," +
                "videoDuration TEXT," +
                "fileSize INTEGER,"+
                "filetype INTEGER)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored record, while the media and thumbnail files on disk are
        // left in place.
        db.execSQL("DROP TABLE IF EXISTS LocalFileModel");
        onCreate(db);
    }
}
