/*
 * Keeps registered users in one SQLite table on Android through an inner SQLiteOpenHelper. A
 * caller gets the shared instance, calls open to get a writable database, then registers, updates,
 * deletes, clears or queries users by uni_id. open must run first, since dbSqlite is only set
 * there. Each data method first checks that the database is open and otherwise does nothing,
 * returning false, null or an empty list. The table and its uni_id index are created by initDB
 * when the helper first creates the database file.
 */
package com.dalbemex.nio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nearfield.util.SDKLog;

import java.util.ArrayList;
import java.util.List;

public class DBOperator {
    private static DBOperator instance;
    /**
     * String used only as the lock object in getInstance.
     */
    private static String GET_INSTANCE = "GET_INSTANCE";

    public static final int TYPE_MESSAGE = 1;
    public static final int TYPE_FILE_SEND = 2;
    public static final int TYPE_DATA_SEND = 3;
    public static final int TYPE_FILE_REQUEST = 4;
    public static final int TYPE_DATA_REQUEST = 5;

    // Database fields
    private static final String DATABASE_NAME = "nearfield";
    private static final String TAG = "DBOperator";

    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_REGISTERINFO = "registerinfolist";

    /**
     * uni_id is not declared unique, so registerNewUser deletes matching rows before inserting;
     * _id is only an autoincrement row key.
     */
    private static final String CREATE_TABLE_REGISTERINFO_LIST = "create table "
	    + TABLE_REGISTERINFO + " ("
	    + "_id integer primary key autoincrement, "
	    + "uni_id integer not null, " + "account text not null, "
	    + "nickname text not null, " + "headimg blob, " + "ip integer not null, "
	    + "port integer not null" + ");";


    /**
     * Index on uni_id, the column that the per-user lookups, updates and deletes filter on.
     */
    private static final String CREATE_INDEX_REGISTERINFO_LIST = "create index index_registerinfo on "
	    + TABLE_REGISTERINFO + " (" + "uni_id" + ");";

    private static final String DROP_TABLE_REGISTERINFO_LIST = "drop table "
	    + TABLE_REGISTERINFO + " ;";

    private final Context context;

    private DatabaseHelper DBHelper;
    private SQLiteDatabase dbSqlite;

    public DBOperator(Context ctx) {
	this.context = ctx;
    }

    /**
     * Double-checked creation: the first caller's Context is kept, and later calls return that
     * instance and ignore their ctx.
     */
    public static DBOperator getInstance(Context ctx) {
	if (instance == null) {
	    synchronized (GET_INSTANCE) {
		if (instance == null) {
		    instance = new DBOperator(ctx);
		}
	    }
	}
	return instance;
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
	public DatabaseHelper(Context context, String name,
		SQLiteDatabase.CursorFactory factory, int version) {
	    super(context, name, factory, version);
	}

	DatabaseHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the database file does not exist yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	    Log.e(TAG, "DatabaseHelper - onCreate - Begin to init db...");
	    initDB(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.e(TAG, "DatabaseHelper - onUpgrade - Begin to upgrade db...");
	}
    }

    /**
     * Builds a new helper on each call; getWritableDatabase runs onCreate on first use and throws
     * if the database cannot be opened.
     */
    public void open() throws SQLException {
	DBHelper = new DatabaseHelper(context, DATABASE_NAME, null,
		DATABASE_VERSION);
	dbSqlite = DBHelper.getWritableDatabase();
    }

    public boolean isDBOpen() {
	return dbSqlite.isOpen();
    }

    /**
     * Closes the database, then its helper; open must be called again before further use.
     */
    public void close() {
	dbSqlite.close();
	DBHelper.close();
    }

    // Insert a new user
    public boolean registerNewUser(NioUserInfo userInfo) {
	boolean isSuccess = false;
	if (dbSqlite.isOpen()) {
	    // Deleting rows with the same uni_id first turns this into a replace: registering uni_id 7
	    // twice leaves one row with the newer values.
	    this.deleteRegisterUserInfo(userInfo.uni_id);
	    ContentValues initialValues = new ContentValues();
	    initialValues.put("uni_id", userInfo.uni_id);
	    initialValues.put("account", userInfo.account);
	    initialValues.put("nickname", userInfo.nickName);
	    initialValues.put("headimg", userInfo.headImageIndex);
	    initialValues.put("ip", userInfo.ip);
	    initialValues.put("port", userInfo.listenPort);
	    // insert returns the new row id, or -1 on failure, which becomes false.
	    isSuccess = (dbSqlite.insert(TABLE_REGISTERINFO, null,
		    initialValues) != -1);
	}

	return isSuccess;
    }

    // Update a registered user
    public void updateRegisterUserInfo(NioUserInfo userInfo) {
	// Changes every row with this uni_id; if none exists nothing is inserted and the caller gets
	// no result.
	if (dbSqlite.isOpen()) {
	    ContentValues updateValues = new ContentValues();
	    updateValues.put("account", userInfo.account);
	    updateValues.put("nickname", userInfo.nickName);
	    updateValues.put("headimg", userInfo.headImageIndex);
	    updateValues.put("ip", userInfo.ip);
	    updateValues.put("port", userInfo.listenPort);
	    String whereClause = "uni_id = ?";
	    String[] whereArgs = new String[] { String.valueOf(userInfo.uni_id) };
	    dbSqlite.update(TABLE_REGISTERINFO, updateValues, whereClause,
		    whereArgs);
	}
    }

    public void deleteRegisterUserInfo(long userID) {
	if (dbSqlite.isOpen()) {
	    String whereClause = "uni_id = ?";
	    String[] whereArgs = new String[] { String.valueOf(userID) };
	    dbSqlite.delete(TABLE_REGISTERINFO, whereClause, whereArgs);
	}
    }

    public void clearRegisterUserInfo() {
	if (dbSqlite.isOpen()) {
	    try {
		// Deletes every row; an IllegalStateException is logged and swallowed.
		dbSqlite.delete(TABLE_REGISTERINFO, null, null);
	    } catch (IllegalStateException e) {
		SDKLog.e(Log.getStackTraceString(e));
		return;
	    }
	}
    }

    public NioUserInfo getRegisterUserInfo(long userID) {
	NioUserInfo userinfo = null;
	if (dbSqlite.isOpen()) {
	    // The cursor indexes below follow this array: 1 account, 2 nickname, 3 ip, 4 port; headimg
	    // is not read.
	    String[] columns = new String[] { "uni_id", "account", "nickname",
		    "ip", "port" };
	    String selection = "uni_id = ? ";
	    String[] selectionArgs = new String[] { String.valueOf(userID) };
	    Cursor cursor = dbSqlite.query(TABLE_REGISTERINFO, columns,
		    selection, selectionArgs, null, null, null);
	    if (cursor != null) {
		// Only the first matching row is used; no match leaves the result null.
		if (cursor.moveToFirst()) {
		    userinfo = new NioUserInfo();
		    userinfo.uni_id = userID;
		    userinfo.account = cursor.getString(1);
		    userinfo.nickName = cursor.getString(2);
		    userinfo.ip = cursor.getString(3);
		    userinfo.listenPort = cursor.getInt(4);
		}
		cursor.close();
	    }
	}

	return userinfo;
    }

    public List<NioUserInfo> getRegisterUserInfoList() {
	// An empty table or closed database yields this empty list, never null.
	List<NioUserInfo> userInfoList = new ArrayList<NioUserInfo>();
	if (dbSqlite.isOpen()) {
	    String[] columns = new String[] { "uni_id", "account", "nickname",
		    "ip", "port" };
	    Cursor cursor = dbSqlite.query(TABLE_REGISTERINFO, columns, null,
		    null, null, null, null);
	    if (cursor != null) {
		if (cursor.moveToFirst()) {
		    do {
			NioUserInfo userinfo = new NioUserInfo();
			userinfo.uni_id = cursor.getLong(0);
			userinfo.account = cursor.getString(1);
			userinfo.nickName = cursor.getString(2);
			userinfo.ip = cursor.getString(3);
			userinfo.listenPort = cursor.getInt(4);
			userInfoList.add(userinfo);
		    } while (cursor.moveToNext());
		}
		cursor.close();
	    }
	}

	return userInfoList;
    }

    public void initDB(SQLiteDatabase db) {
	// The table is created before the index, which refers to it.
	db.execSQL(CREATE_TABLE_REGISTERINFO_LIST);
	db.execSQL(CREATE_INDEX_REGISTERINFO_LIST);
    }
}
