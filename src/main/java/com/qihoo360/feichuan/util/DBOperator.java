/*
 * Keeps a local SQLite database of three tables: user records, transfer groups and per-file
 * transfer records. Callers get the shared object from getInstance and must call open before
 * anything else, because the data methods read dbSqlite and return early (null, false, 0 or
 * nothing) while it is null or closed. Writes use either ContentValues insert/update calls or one
 * compiled statement rebound per item inside a single transaction. Reads project a fixed column
 * list and copy each cursor column by position into User, History_GroupInfo or History_FileInfo
 * objects. Errors are mostly caught and logged rather than reported, and schema creation and
 * version changes go through the inner DatabaseHelper, which calls initDB.
 */
package com.qihoo360.feichuan.util;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo360.feichuan.model.History_FileInfo;
import com.qihoo360.feichuan.model.History_GroupInfo;
import com.qihoo360.feichuan.model.User;
import com.qihoo360.qikulog.Log;

import java.util.ArrayList;
import java.util.List;

public class DBOperator {

	private static final String TAG = "DBOperator";
	/**
	 * Writable handle set by open and shared by every data method; it stays null until open runs,
	 * which is why each method checks it before touching a table.
	 */
	private SQLiteDatabase dbSqlite;
	/**
	 * Helper built anew by each open call; close shuts it after the database handle.
	 */
	private DatabaseHelper DBHelper;
	/**
	 * When the object comes from getInstance this is the application context, so the shared
	 * instance does not keep an Activity alive.
	 */
	private final Context context;
	/**
	 * Created on the first getInstance call and reused for the rest of the process.
	 */
	private static DBOperator instance = null;
	private static String GET_INSTANCE = "GET_INSTANCE";

	/**
	 * File name and schema version handed to DatabaseHelper; a stored version lower than
	 * DATABASE_VERSION triggers onUpgrade and a higher one triggers onDowngrade.
	 */
	private static final String DATABASE_NAME = "fasttransfer";
	private static final int DATABASE_VERSION = 1;
	// table name;
	private static final String TABLE_USER = "user_info";
	private static final String TABLE_FILE_INFO = "file_info";
	private static final String TABLE_TRANSFER_GROUP_INFO = "transfer_group_info";

    /**
     * User rows carry no uniqueness constraint on userId; updateOrSaveUserInfo keeps one row per
     * userId by looking it up before inserting. totalRecvSize and totalSendSize are written only
     * by updateUserSRSizeInfo.
     */
    private static final String CREATE_TABLE_USER = "create table "+ TABLE_USER+" (_id integer primary key autoincrement, userId text, mac text, imei text,"
    		                                        + "uuid text,userName text,userIcon text,userIconPath text,osType text, "
    		                                        +"osVersion text,versionName text,versionCode text,displayName text,gender text,signature text,"
    		                                        +"channel text,type text,totalRecvSize integer,totalSendSize integer,data1 text,data2 text);";
    /**
     * groupId is an INTEGER PRIMARY KEY, so SQLite assigns the next id when an insert leaves it
     * null; getCurrentGroupId reads the largest one back.
     */
    private static final String CREATE_TABLE_TRANSFER_GROUP_INFO = "create table "+ TABLE_TRANSFER_GROUP_INFO+" (groupId integer primary key autoincrement, "
    		                                        + "md5 text,transfer_id text,type text, "
    		                                        +"toUserId text,fromUserId text,time text);";
    /**
     * md5 is what most updates and deletes match on, but it is not declared unique, so each such
     * statement affects every row sharing the value. state is declared text, so the integers
     * written into it are stored as text, and SQLite's text affinity lets the numeric literals in
     * initAllFileInfoState and the quoted '3' in getFileInfosByFileTypes both compare against it.
     * fileSize and downloadSize are integer, so the downloadSize/fileSize comparisons in the
     * queries are numeric.
     */
    private static final String CREATE_TABLE_FILE_INFO = "create table "+TABLE_FILE_INFO+" (fileId integer primary key autoincrement, md5 text,"
    		+ "parentMd5 text,groupMd5 text, fileName text, filePath text,fileSize integer,fileDisplayName text,fileType text,fileThumbUrl text,"
    		+ "savePath text,sendPath text,createTime text,type text,downloadSize integer,state text,"
    		+ "subDownCount text,subTotalCount text,ownerIp text,ownerPort text,fromUserId text,toUserId text,data1 text,data2 text);";
    /**
     * The three drop statements are used only by onDowngrade, just before initDB recreates the
     * tables.
     */
    private static final String DROP_TABLE_USER = "drop table user_info ;";
    private static final String DROP_TABLE_FILE_INFO = "drop table file_info ;";
    private static final String DROP_TABLE_GROUP_INFO = "drop table transfer_group_info ;";

	/**
	 * Only stores the context; no database work happens until open.
	 */
	public DBOperator(Context ctx) {
		this.context = ctx;
	}

	/**
	 * The first call wraps the given context's application context; later calls ignore their
	 * argument and return the same object.
	 */
	public static DBOperator getInstance(Context ctx) {
		if (instance == null) {
			instance = new DBOperator(ctx.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 
	 * 打开数据库实例
	 * 
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		// getWritableDatabase creates the file and runs onCreate the first time, or
		// onUpgrade/onDowngrade when the stored version differs from DATABASE_VERSION.
		DBHelper = new DatabaseHelper(context,DATABASE_NAME,null,DATABASE_VERSION);
		dbSqlite = DBHelper.getWritableDatabase();
	}
	
	/**
	 * Same as open() with another file name; because the fields are shared, later calls on the
	 * shared instance act on whichever database was opened last.
	 */
	public void open(String databaseName) throws SQLException {
		DBHelper = new DatabaseHelper(context,databaseName,null,DATABASE_VERSION);
		dbSqlite = DBHelper.getWritableDatabase();
	}

	/**
	 * Requires open to have run first, since dbSqlite is not checked for null here as it is in the
	 * data methods.
	 */
	public boolean isDBOpen() {
		return dbSqlite.isOpen();
	}

	/**
	 * Closes the handle before the helper; afterwards the data methods return early through their
	 * isOpen checks until open is called again.
	 */
	public void close() {
		dbSqlite.close();
		DBHelper.close();
	}
	
	/**
	 * Upsert keyed on userId: it asks getUserInfo whether a row exists, then updates all rows with
	 * that userId or inserts a new one. The two totals are not part of the values, so an update
	 * leaves them untouched and an insert leaves them NULL, which getUserInfo later reads back as
	 * 0.
	 */
	public void updateOrSaveUserInfo(User userInfo) {
		if (dbSqlite == null)
			return;

		if (!dbSqlite.isOpen())
			return;

		if (!dbSqlite.isOpen()) {
			return;
		}

		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("userId", userInfo.userId);
			initialValues.put("mac", userInfo.mac);
			initialValues.put("imei", userInfo.imei);
			initialValues.put("uuid", userInfo.uuid);
			initialValues.put("userName", userInfo.userName);
			initialValues.put("userIcon", userInfo.userIcon);
			initialValues.put("userIconPath", userInfo.userIconPath);
			initialValues.put("displayName", userInfo.displayName);
			initialValues.put("osType", userInfo.osType);
			initialValues.put("osVersion", userInfo.osVersion);
			initialValues.put("versionName", userInfo.versionName);
			initialValues.put("versionCode", userInfo.versionCode);
			initialValues.put("gender", userInfo.gender);
			initialValues.put("signature", userInfo.signature);
			initialValues.put("type", userInfo.type);
			initialValues.put("channel", userInfo.channel);
			String where = "userId = ?";
			// String.valueOf on a null userId yields the text "null", so a null id would match
			// only a row whose userId is literally that text.
			String[] whereValue = { String.valueOf(userInfo.userId) };
			// The lookup and the following write are separate statements with no transaction
			// around them.
			User temp = getUserInfo(userInfo.userId);
			if (temp != null) {
				dbSqlite.update(TABLE_USER, initialValues, where, whereValue);
			} else {
				dbSqlite.insert(TABLE_USER, null, initialValues);
			}
		} catch (Exception e) {
			Log.e(TAG, android.util.Log.getStackTraceString(e));
		}
	}
	
	// SEND total size  and RECV total size
	public void updateUserSRSizeInfo(User userInfo) {
		if (dbSqlite == null)
			return;

		if (!dbSqlite.isOpen())
			return;

		if (!dbSqlite.isOpen()) {
			return;
		}
		try {
			ContentValues initialValues = new ContentValues();
			if(userInfo.totalSendSize>0){
				initialValues.put("totalSendSize", userInfo.totalSendSize);
			}
			if(userInfo.totalRecvSize>0){
				initialValues.put("totalRecvSize", userInfo.totalRecvSize);
			}
			String where = "userId = ?";
			String[] whereValue = { String.valueOf(userInfo.userId) };
			dbSqlite.update(TABLE_USER, initialValues, where, whereValue);
		} catch (Exception e) {
			Log.e(TAG, android.util.Log.getStackTraceString(e));
		}
	}
	
	

	/**
	 * Writes only the fields that are non-empty; TextUtils.isEmpty treats null and "" alike, so an
	 * empty displayName, userName or userIcon keeps the stored value. With all three empty the
	 * update has no values and the resulting exception is logged.
	 */
	public void updateUserNameAndIcon(User userInfo) {
		if (dbSqlite == null)
			return;

		if (!dbSqlite.isOpen())
			return;

		if (!dbSqlite.isOpen()) {
			return;
		}
		try {
			ContentValues initialValues = new ContentValues();
			if(!TextUtils.isEmpty(userInfo.displayName))
					initialValues.put("displayName", userInfo.displayName);
			if(!TextUtils.isEmpty(userInfo.userName))
				initialValues.put("userName", userInfo.userName);
			if(!TextUtils.isEmpty(userInfo.userIcon))
				initialValues.put("userIcon", userInfo.userIcon);
			String where = "userId = ?";
			String[] whereValue = { String.valueOf(userInfo.userId) };
			dbSqlite.update(TABLE_USER, initialValues, where, whereValue);
		} catch (Exception e) {
			Log.e(TAG, android.util.Log.getStackTraceString(e));
		}
	}

	/**
	 * 清除所有用户相关的数据
	 */
	public void clearUserInfo() {
		if (dbSqlite == null)
			return;

		if (!dbSqlite.isOpen())
			return;

		if (!dbSqlite.isOpen()) {
			return;
		}
		try {
			dbSqlite.delete(TABLE_USER, null, null);
		} catch (IllegalStateException e) {
			Log.e(TAG, android.util.Log.getStackTraceString(e));
		}
	}

	/**
	 * Returns null when the database is unavailable or no row matches; with several matching rows
	 * only the first is used. The getString/getLong indexes below must follow the order of colums,
	 * and the stored userId at index 0 is not read because the argument is copied instead.
	 */
	public User getUserInfo(String userID) {
		if (dbSqlite == null)
			return null;

		if (!dbSqlite.isOpen()) {
			return null;
		}

		User userinfo = null;
		if (!dbSqlite.isOpen()) {
			return userinfo;
		}

		String[] colums = { "userId", "mac", "imei", "uuid", "userName",
				"userIcon","displayName", "osType", "osVersion",
				"versionName", "versionCode", "gender", "signature", "type", "channel",
				"totalSendSize","totalRecvSize","userIconPath" };
		String where = "userId = ? ";
		String[] wherArgs = { String.valueOf(userID) };
		Cursor query = dbSqlite.query(TABLE_USER, colums, where, wherArgs,
				null, null, null);
		if (query != null) {
			if (query.moveToFirst()) {
				userinfo = new User();
				userinfo.userId = userID;
				userinfo.mac = query.getString(1);
				userinfo.imei = query.getString(2);
				userinfo.uuid = query.getString(3);
				userinfo.userName = query.getString(4);
				userinfo.userIcon = query.getString(5);
				userinfo.displayName = query.getString(6);
				userinfo.osType = query.getString(7);
				userinfo.osVersion = query.getString(8);
				userinfo.versionName = query.getString(9);
				userinfo.versionCode = query.getString(10);
				userinfo.gender = query.getString(11);
				userinfo.signature = query.getString(12);
				userinfo.type = query.getString(13);
				userinfo.channel = query.getString(14);
				userinfo.totalSendSize = query.getLong(15);
				userinfo.totalRecvSize = query.getLong(16);
				userinfo.userIconPath = query.getString(17);
			}
			query.close();
		}
		return userinfo;
	}

	/**
	 * Returns null when there is no open database, otherwise a list that may be empty. The two
	 * totals are not in the projection, so they keep User's defaults here. If reading fails
	 * midway, the rows read so far are still returned.
	 */
	public List<User> getAllUserInfo() {
		if (dbSqlite == null)
			return null;

		if (!dbSqlite.isOpen()) {
			return null;
		}

		List<User> usersList = new ArrayList<User>();
		if (!dbSqlite.isOpen()) {
			return usersList;
		}

		String[] colums = { "userId", "mac", "imei", "uuid", "userName",
				"userIcon","displayName", "osType", "osVersion",
				"versionName", "versionCode", "gender", "signature", "type", "channel","userIconPath" };
		Cursor query = dbSqlite.query(TABLE_USER, colums, null, null, null,
				null, null);
		try {
			if (query.moveToFirst()) {
				do {
					User userinfo = new User();
					userinfo.userId = query.getString(0);
					userinfo.mac = query.getString(1);
					userinfo.imei = query.getString(2);
					userinfo.uuid = query.getString(3);
					userinfo.userName = query.getString(4);
					userinfo.userIcon = query.getString(5);
					userinfo.displayName = query.getString(6);
					userinfo.osType = query.getString(7);
					userinfo.osVersion = query.getString(8);
					userinfo.versionName = query.getString(9);
					userinfo.versionCode = query.getString(10);
					userinfo.gender = query.getString(11);
					userinfo.signature = query.getString(12);
					userinfo.type = query.getString(13);
					userinfo.channel = query.getString(14);
					userinfo.userIconPath = query.getString(15);
					usersList.add(userinfo);
				} while (query.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, "getAllDownLoadTasks " + e.getMessage());
		} finally {
			if (query != null)
				query.close();
		}
		return usersList;
	}
	
	/*********************************** 用户数据库结束 *************************************************/

	public void saveGroupInfo(History_GroupInfo groupInfo) {
		if (dbSqlite == null)
			return;

		if (!dbSqlite.isOpen())
			return;

		if (!dbSqlite.isOpen()) {
			return;
		}
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("groupId", groupInfo.groupId);
			initialValues.put("type", groupInfo.type);
			initialValues.put("toUserId", groupInfo.toUserId);
			initialValues.put("fromUserId", groupInfo.fromUserId);
			initialValues.put("time", groupInfo.time);
			initialValues.put("md5", groupInfo.md5);
			dbSqlite.insert(TABLE_TRANSFER_GROUP_INFO, null, initialValues);
		} catch (Exception e) {
			Log.e(TAG, android.util.Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Sorting groupId descending with a limit of 1 leaves a single row, so moveToLast lands on the
	 * largest id. Example: ids 3, 7 and 5 give "7". The result is null when the database is
	 * missing or closed and "" when the table is empty.
	 */
	public String getCurrentGroupId(){
		if (dbSqlite == null)
			return null;

		if (!dbSqlite.isOpen())
			return null;

		if (!dbSqlite.isOpen()) {
			return "";
		}
		String result = "";
		try {
			String[] columns = { "groupId" };
			String orderBy = "groupId desc";
			String limit = "1";
			Cursor cursor = dbSqlite.query(TABLE_TRANSFER_GROUP_INFO, columns,
					null, null, null, null, orderBy, limit);
			if (cursor != null) {
				if (cursor.moveToLast()) {
					int index = cursor.getColumnIndex("groupId");
					Log.e("index", "index="+index);
					result = cursor.getString(index);
				}
				cursor.close();
			}
		} catch (Exception e) {
			Log.e(TAG, android.util.Log.getStackTraceString(e));
		}
		return result;
	}

	/**
	 * Bulk insert in one transaction with a single compiled statement rebound for each item. An
	 * empty list commits nothing and returns true. If executeInsert reports -1, ending the
	 * transaction without marking it successful rolls back every row of this call, so with three
	 * items and a failure on the second none are kept.
	 */
	public boolean saveFileInfos(List<History_FileInfo> fileInfos) {
		boolean flag = false;
		if (dbSqlite == null)
			return flag;

		if (!dbSqlite.isOpen())
			return flag;
		try {
			String sql = "insert into " + TABLE_FILE_INFO
					+ "(md5 ,parentMd5,groupMd5,fileName,filePath,fileSize,fileDisplayName,fileType,fileThumbUrl,savePath, "
					+ "sendPath,downloadSize,createTime,type,state,subDownCount, subTotalCount,ownerIp,ownerPort,fromUserId,toUserId)"
					+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			SQLiteStatement stat = dbSqlite.compileStatement(sql);
			dbSqlite.beginTransaction();
			for (History_FileInfo fileInfo : fileInfos) {
				// getSafeValue turns null into "", because bindString rejects null; those columns
				// therefore hold "" rather than NULL for rows saved through this method.
				stat.bindString(1, getSafeValue(fileInfo.md5));
				stat.bindString(2, getSafeValue(fileInfo.parentMd5));
				stat.bindString(3, getSafeValue(fileInfo.groupMd5));
				stat.bindString(4, getSafeValue(fileInfo.fileName));
				stat.bindString(5, getSafeValue(fileInfo.filePath));
				stat.bindLong(6, fileInfo.fileSize);
				stat.bindString(7, getSafeValue(fileInfo.fileDisplayName));
				stat.bindString(8, getSafeValue(fileInfo.fileType));
				stat.bindString(9, getSafeValue(fileInfo.fileThumbUrl));
				stat.bindString(10, getSafeValue(fileInfo.savePath));
				stat.bindString(11, getSafeValue(fileInfo.sendPath));
				stat.bindLong(12, fileInfo.downloadSize);
				stat.bindLong(13, fileInfo.createTime);
				stat.bindString(14, getSafeValue(fileInfo.type));
				stat.bindLong(15, fileInfo.state);
				stat.bindString(16, getSafeValue(fileInfo.subDownCount));
				stat.bindString(17, getSafeValue(fileInfo.subTotalCount));
				stat.bindString(18, getSafeValue(fileInfo.ownerIp));
				stat.bindString(19, getSafeValue(fileInfo.ownerPort));
				stat.bindString(20, getSafeValue(fileInfo.fromUserId));
				stat.bindString(21, getSafeValue(fileInfo.toUserId));
				if (stat.executeInsert() < 0) {
					Log.e("insertBySql", " if false**********");
					dbSqlite.endTransaction();
					return flag;
				}
			}
			// Marking the transaction successful and then ending it is what commits the rows; flag
			// turns true only once that commit completes.
			try {
				if (dbSqlite != null) {
					dbSqlite.setTransactionSuccessful();
					dbSqlite.endTransaction();
				}
				flag = true;
			} catch (Exception e) {
				flag = false;
				Log.e("insertBySql", "insertAllFileCount finally false**********"
						+ e);
			}
		} catch (Exception e) {
			// Any earlier exception rolls back an open transaction and leaves flag false.
			if (dbSqlite.inTransaction())
				dbSqlite.endTransaction();
			Log.e("insertBySql", "insertAllFileCount catch false**********" + e);
		}
		return flag;
	}

	/**
	 * Maps null and "" to "" so the result can always be bound as a string.
	 */
	private String getSafeValue(String value) {
		return TextUtils.isEmpty(value) ? "" : value;
	}

	/**
	 * Single-row insert; unlike saveFileInfos it keeps null strings as SQL NULL, which is why
	 * getFileInfosByFileTypeWithoutParent accepts both '' and NULL parentMd5. Failures are logged
	 * only.
	 */
	public void saveFileInfo(History_FileInfo fileInfo) {
		if (dbSqlite == null)
			return;

		if (!dbSqlite.isOpen())
			return;

		if (!dbSqlite.isOpen()) {
			return;
		}
		try {
			ContentValues initialValues = new ContentValues();
			
			initialValues.put("md5", fileInfo.md5);
			initialValues.put("parentMd5", fileInfo.parentMd5);
			initialValues.put("groupMd5", fileInfo.groupMd5);
			initialValues.put("fileName", fileInfo.fileName);
			initialValues.put("filePath", fileInfo.filePath);
			initialValues.put("fileSize", fileInfo.fileSize);
			initialValues.put("fileDisplayName", fileInfo.fileDisplayName);
			initialValues.put("fileType", fileInfo.fileType);
			initialValues.put("fileThumbUrl", fileInfo.fileThumbUrl);
			initialValues.put("savePath", fileInfo.savePath);
			initialValues.put("sendPath", fileInfo.sendPath);
			initialValues.put("downloadSize", fileInfo.downloadSize);
			initialValues.put("createTime", fileInfo.createTime);
			initialValues.put("type", fileInfo.type);
			initialValues.put("state", fileInfo.state);
			initialValues.put("subDownCount", fileInfo.subDownCount);
			initialValues.put("subTotalCount", fileInfo.subTotalCount);
			initialValues.put("ownerIp", fileInfo.ownerIp);
			initialValues.put("ownerPort", fileInfo.ownerPort);
			initialValues.put("fromUserId", fileInfo.fromUserId);
			initialValues.put("toUserId", fileInfo.toUserId);
			dbSqlite.insert(TABLE_FILE_INFO, null, initialValues);
		} catch (Exception e) {
			Log.e(TAG, android.util.Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Sets state on every row whose md5 matches; a row-less md5 changes nothing without error.
	 */
	public void updateFileInfoState(History_FileInfo fileInfo) {
		if (dbSqlite == null)
			return;

		if (!dbSqlite.isOpen())
			return;

		if (!dbSqlite.isOpen()) {
			return;
		}
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("state", fileInfo.state);
			String where = "md5 = ?";
			String[] whereValue = { String.valueOf(fileInfo.md5) };
			dbSqlite.update(TABLE_FILE_INFO, initialValues, where, whereValue);
		} catch (Exception e) {
			Log.e(TAG, android.util.Log.getStackTraceString(e));
		}
	}
	
	/**
	 * fileSize is replaced only when it is positive and state is 2, while downloadSize and state
	 * are always written. Example: state 1, fileSize 5000 and downloadSize 2000 update only
	 * downloadSize and state; the same values with state 2 also store fileSize 5000.
	 */
	public void updateFileInfoStateAndSize(History_FileInfo fileInfo) {
		if (dbSqlite == null)
			return;

		if (!dbSqlite.isOpen())
			return;

		if (!dbSqlite.isOpen()) {
			return;
		}
		try {
			ContentValues initialValues = new ContentValues();
			if(fileInfo.fileSize>0&&fileInfo.state==2){
				initialValues.put("fileSize", fileInfo.fileSize);
			}
			initialValues.put("downloadSize", fileInfo.downloadSize);
			initialValues.put("state", fileInfo.state);
			String where = "md5 = ?";
			String[] whereValue = { String.valueOf(fileInfo.md5) };
			dbSqlite.update(TABLE_FILE_INFO, initialValues, where, whereValue);
		} catch (Exception e) {
			Log.e(TAG, android.util.Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Replaces createTime on all rows sharing the md5.
	 */
	public void updateFileInfoTime(History_FileInfo fileInfo) {
		if (dbSqlite == null)
			return;

		if (!dbSqlite.isOpen())
			return;

		if (!dbSqlite.isOpen()) {
			return;
		}
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("createTime", fileInfo.createTime);
			String where = "md5 = ?";
			String[] whereValue = { String.valueOf(fileInfo.md5) };
			dbSqlite.update(TABLE_FILE_INFO, initialValues, where, whereValue);
		} catch (Exception e) {
			Log.e(TAG, android.util.Log.getStackTraceString(e));
		}
	}
	
	/**
	 * One statement moves every row in state 0 or 1 to state 3 across all files, with no md5
	 * filter. Example: rows in states 0, 1 and 2 end up as 3, 3 and 2.
	 */
	public void initAllFileInfoState() {
		if (dbSqlite == null)
			return;

		if (!dbSqlite.isOpen())
			return;

		if (!dbSqlite.isOpen()) {
			return;
		}
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("state", "3");
			String where = "state in (0,1)";
			dbSqlite.update(TABLE_FILE_INFO, initialValues, where, null);
		} catch (Exception e) {
			Log.e(TAG, android.util.Log.getStackTraceString(e));
		}
	}

	/**
	 * Uses update with CONFLICT_REPLACE, so only rows whose md5 already exists change; an item
	 * with no matching row updates 0 rows and nothing is inserted. Each affected count is logged,
	 * and an empty list commits and returns true.
	 */
	public boolean insertOrReplace(List<History_FileInfo> fileInfo) {
		boolean flag = false;
		if (dbSqlite == null)
			return flag;

		if (dbSqlite.isOpen()) {
			dbSqlite.beginTransaction();
			try {
				for (History_FileInfo file : fileInfo) {
					ContentValues cv = new ContentValues();
					cv.put("downloadSize", file.downloadSize);
					cv.put("state", file.state);
					int result = dbSqlite.updateWithOnConflict(TABLE_FILE_INFO, cv, " md5=?", new String[] { file.md5 },
							SQLiteDatabase.CONFLICT_REPLACE);
					android.util.Log.e("insertOrReplace",result+"");
				}
			} catch (RuntimeException e) {
				dbSqlite.endTransaction();
				throw e;
			}
			try {
				if (dbSqlite != null) {
					dbSqlite.setTransactionSuccessful();
					dbSqlite.endTransaction();
				}
				flag = true;
			} catch (Exception e) {
				flag = false;
				Log.e("insertBySql", "insertAllFileCount finally false**********"
						+ e);
			}
		}
		return flag;
	}

	/**
	 * Same transaction pattern as saveFileInfos: all items commit together or none do. A null md5
	 * is bound as "", so it matches the rows that saveFileInfos stored with an empty md5.
	 */
	public boolean updateFilesInfoStateAndDownLoadSize(
			List<History_FileInfo> fileInfos) {
		boolean flag = false;
		if (dbSqlite == null)
			return flag;

		if (!dbSqlite.isOpen())
			return flag;
		try {
			String sql = "update "
					+ TABLE_FILE_INFO
					+ " set downloadSize = ?,state = ? where md5 = ?";
			SQLiteStatement stat = dbSqlite.compileStatement(sql);
			dbSqlite.beginTransaction();
			for (History_FileInfo fileInfo : fileInfos) {
				stat.bindLong(1, fileInfo.downloadSize);
				stat.bindLong(2, fileInfo.state);
				stat.bindString(3, getSafeValue(fileInfo.md5));
				stat.execute();
			}
			try {
				if (dbSqlite != null) {
					dbSqlite.setTransactionSuccessful();
					dbSqlite.endTransaction();
				}
				flag = true;
			} catch (Exception e) {
				flag = false;
				Log.e("insertBySql", "insertAllFileCount finally false**********"
						+ e);
			}
		} catch (Exception e) {
			if (dbSqlite.inTransaction())
				dbSqlite.endTransaction();
			Log.e("insertBySql", "insertAllFileCount catch false**********" + e);
		}
		return flag;
	}
	
	/**
	 * Like updateFilesInfoStateAndDownLoadSize but writes only state; returns true once the whole
	 * list has committed.
	 */
	public boolean updateFilesInfoState(
			List<History_FileInfo> fileInfos) {
		boolean flag = false;
		if (dbSqlite == null)
			return flag;

		if (!dbSqlite.isOpen())
			return flag;
		try {
			String sql = "update " + TABLE_FILE_INFO + " set state = ? where md5 = ?";
			SQLiteStatement stat = dbSqlite.compileStatement(sql);
			dbSqlite.beginTransaction();
			for (History_FileInfo fileInfo : fileInfos) {
				stat.bindLong(1, fileInfo.state);
				stat.bindString(2, getSafeValue(fileInfo.md5));
				stat.execute();
			}
			try {
				if (dbSqlite != null) {
					dbSqlite.setTransactionSuccessful();
					dbSqlite.endTransaction();
				}
				flag = true;
			} catch (Exception e) {
				flag = false;
				Log.e("updateFilesInfoState", "Error"+e);
			}
		} catch (Exception e) {
			if (dbSqlite.inTransaction())
				dbSqlite.endTransaction();
			Log.e("updateFilesInfoState", "Error"+e);
		}
		return flag;
	}

	/**
	 * Replaces fileThumbUrl on all rows sharing the md5; a null value stores NULL.
	 */
	public void updateFileInfoThumb(History_FileInfo fileInfo) {
		if (dbSqlite == null)
			return;

		if (!dbSqlite.isOpen())
			return;

		if (!dbSqlite.isOpen()) {
			return;
		}
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("fileThumbUrl", fileInfo.fileThumbUrl);
			String where = "md5 = ?";
			String[] whereValue = { String.valueOf(fileInfo.md5) };
			dbSqlite.update(TABLE_FILE_INFO, initialValues, where, whereValue);
		} catch (Exception e) {
			Log.e(TAG, android.util.Log.getStackTraceString(e));
		}
	}

	/**
	 * Replaces subDownCount on all rows sharing the md5.
	 */
	public void updateFileInfoSubDownCount(History_FileInfo fileInfo) {
		if (dbSqlite == null)
			return;

		if (!dbSqlite.isOpen())
			return;

		if (!dbSqlite.isOpen()) {
			return;
		}
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("subDownCount", fileInfo.subDownCount);
			String where = "md5 = ?";
			String[] whereValue = { String.valueOf(fileInfo.md5) };
			dbSqlite.update(TABLE_FILE_INFO, initialValues, where, whereValue);
		} catch (Exception e) {
			Log.e(TAG, android.util.Log.getStackTraceString(e));
		}
	}

	/**
	 * Deletes, in one transaction, every row whose parentMd5 equals any listed value. A null or
	 * empty entry becomes "" and so deletes every row saved by saveFileInfos with an empty
	 * parentMd5, not just a single child set.
	 */
	public boolean deleteFileByParentMd5s(List<String> fileInfos) {
		boolean flag = false;
		if (dbSqlite == null)
			return flag;

		if (!dbSqlite.isOpen())
			return flag;
		try {
			String sql = "delete from " + TABLE_FILE_INFO + " where parentMd5 = ?";
			SQLiteStatement stat = dbSqlite.compileStatement(sql);
			dbSqlite.beginTransaction();
			for (String fileInfo : fileInfos) {
				stat.bindString(1, getSafeValue(fileInfo));
				stat.execute();
			}
			try {
				if (dbSqlite != null) {
					dbSqlite.setTransactionSuccessful();
					dbSqlite.endTransaction();
				}
				flag = true;
			} catch (Exception e) {
				flag = false;
				Log.e("deleteFileByMd5s", "" + e);
			}
		} catch (Exception e) {
			if (dbSqlite.inTransaction())
				dbSqlite.endTransaction();
			Log.e("deleteFileByMd5s", "" + e);
		}
		return flag;
	}
	
	/**
	 * Deletes all rows for each listed md5 in one transaction; a null or empty entry matches rows
	 * stored with an empty md5.
	 */
	public boolean deleteFileByMd5s(List<String> fileInfos) {
		boolean flag = false;
		if (dbSqlite == null)
			return flag;

		if (!dbSqlite.isOpen())
			return flag;
		try {
			String sql = "delete from " + TABLE_FILE_INFO + " where md5 = ?";
			SQLiteStatement stat = dbSqlite.compileStatement(sql);
			dbSqlite.beginTransaction();
			for (String fileInfo : fileInfos) {
				stat.bindString(1, getSafeValue(fileInfo));
				stat.execute();
			}
			try {
				if (dbSqlite != null) {
					dbSqlite.setTransactionSuccessful();
					dbSqlite.endTransaction();
				}
				flag = true;
			} catch (Exception e) {
				flag = false;
				Log.e("deleteFileByMd5s", "" + e);
			}
		} catch (Exception e) {
			if (dbSqlite.inTransaction())
				dbSqlite.endTransaction();
			Log.e("deleteFileByMd5s", "" + e);
		}
		return flag;
	}
	
	/**
	 * time is read with getLong although the column is text; SQLite converts numeric text, and
	 * text that is not a number reads as 0. Rows read before a failure are still returned.
	 */
	public List<History_GroupInfo> getAllGroupInfo(){
		if (dbSqlite == null)
			return null;

		if (!dbSqlite.isOpen()) {
			return null;
		}

		List<History_GroupInfo> groupInfoList = new ArrayList<History_GroupInfo>();
		if (!dbSqlite.isOpen()) {
			return groupInfoList;
		}

		String[] colums = { "groupId","type", "toUserId", "fromUserId","time", "md5" };
		Cursor query = dbSqlite.query(TABLE_TRANSFER_GROUP_INFO, colums, null, null,
				null, null, null);
		try{
			if (query.moveToFirst()) {
				do {
					History_GroupInfo groupInfo = new History_GroupInfo();
					groupInfo.groupId = query.getString(0);
					groupInfo.type = query.getString(1);
					groupInfo.toUserId = query.getString(2);
					groupInfo.fromUserId = query.getString(3);
					groupInfo.time = query.getLong(4);
					groupInfo.md5 = query.getString(5);
					groupInfoList.add(groupInfo);
				} while (query.moveToNext());
			}
		}catch (Exception e) {
			Log.e(TAG, "getAllDownLoadTasks "+e.getMessage());
		}finally {
			if(query!=null)
				query.close();
		}
		return groupInfoList;
	}
	
	/**
	 * Starting at moveToLast means the following moveToNext fails at once, so only the last row of
	 * the cursor is built; without an ORDER BY that is whichever matching row SQLite returns last.
	 * Returns null when no row matches.
	 */
	public History_FileInfo getFileInfosByMd5(String md5) {
		if (dbSqlite == null)
			return null;

		if (!dbSqlite.isOpen()) {
			return null;
		}

		History_FileInfo fileInfo = null;
		if (!dbSqlite.isOpen()) {
			return null;
		}

		// This column order is shared by every file query in this class; the index used in each
		// getX call below depends on it.
		String[] colums = { "fileId", "groupMd5", "fileName", "filePath",
				"fileSize", "fileDisplayName", "fileType", "fileThumbUrl",
				"md5", "savePath", "sendPath","createTime",
				"downloadSize", "state", "type", "subDownCount","subTotalCount",
				"ownerIp", "ownerPort", "parentMd5", "fromUserId","toUserId" };
		String where = "md5 = ? ";
		String[] wherArgs = { md5 };
		Cursor query = dbSqlite.query(TABLE_FILE_INFO, colums, where, wherArgs,
				null, null, null);
		try{
			if (query.moveToLast()) {
				do {
					fileInfo = new History_FileInfo();
					fileInfo.fileId = query.getString(0);
					fileInfo.groupMd5 = query.getString(1);
					fileInfo.fileName = query.getString(2);
					fileInfo.filePath = query.getString(3);
					fileInfo.fileSize = query.getLong(4);
					fileInfo.fileDisplayName = query.getString(5);
					fileInfo.fileType = query.getString(6);
					fileInfo.fileThumbUrl = query.getString(7);
					fileInfo.md5 = query.getString(8);
					fileInfo.savePath = query.getString(9);
					fileInfo.sendPath = query.getString(10);
					fileInfo.createTime = query.getLong(11);
					fileInfo.downloadSize = query.getLong(12);
					fileInfo.state = query.getInt(13);
					fileInfo.type = query.getString(14);
					fileInfo.subDownCount = query.getString(15);
					fileInfo.subTotalCount = query.getString(16);
					fileInfo.ownerIp = query.getString(17);
					fileInfo.ownerPort = query.getString(18);
					fileInfo.parentMd5 = query.getString(19);
					fileInfo.fromUserId = query.getString(20);
					fileInfo.toUserId = query.getString(21);
				} while (query.moveToNext());
			}
		}
		catch (Exception e) {
			Log.e(TAG, "getAllDownLoadTasks"+e.getMessage());
		}finally {
			if(query!=null)
				query.close();
		}
		return fileInfo;
	}

	/**
	 * Returns every row whose state differs from the argument, with isDel computed per row, and
	 * logs the elapsed milliseconds.
	 */
	public List<History_FileInfo> getAllFileInfoExceptState(String state) {
		if (dbSqlite == null)
			return null;

		if (!dbSqlite.isOpen()) {
			return null;
		}

		List<History_FileInfo> fileInfoList = new ArrayList<History_FileInfo>();
		long t1 = System.currentTimeMillis();
		if (!dbSqlite.isOpen()) {
			return fileInfoList;
		}

		String[] colums = { "fileId", "groupMd5", "fileName", "filePath",
				"fileSize", "fileDisplayName", "fileType", "fileThumbUrl",
				"md5", "savePath", "sendPath","createTime",
				"downloadSize", "state", "type", "subDownCount","subTotalCount",
				"ownerIp", "ownerPort", "parentMd5", "fromUserId","toUserId" };
		String where = "state != ? ";
		String[] wherArgs = { state };
		Cursor query = dbSqlite.query(TABLE_FILE_INFO, colums, where, wherArgs,
				null, null, null);
		try{
			if (query.moveToFirst()) {
				do {
					History_FileInfo fileInfo = new History_FileInfo();
					fileInfo.fileId = query.getString(0);
					fileInfo.groupMd5 = query.getString(1);
					fileInfo.fileName = query.getString(2);
					fileInfo.filePath = query.getString(3);
					fileInfo.fileSize = query.getLong(4);
					fileInfo.fileDisplayName = query.getString(5);
					fileInfo.fileType = query.getString(6);
					fileInfo.fileThumbUrl = query.getString(7);
					fileInfo.md5 = query.getString(8);
					fileInfo.savePath = query.getString(9);
					fileInfo.sendPath = query.getString(10);
					fileInfo.createTime = query.getLong(11);
					fileInfo.downloadSize = query.getLong(12);
					fileInfo.state = query.getInt(13);
					fileInfo.type = query.getString(14);
					fileInfo.subDownCount = query.getString(15);
					fileInfo.subTotalCount = query.getString(16);
					fileInfo.ownerIp = query.getString(17);
					fileInfo.ownerPort = query.getString(18);
					fileInfo.parentMd5 = query.getString(19);
					fileInfo.fromUserId = query.getString(20);
					fileInfo.toUserId = query.getString(21);
					
					String filePath = "";
					// isDel is false only for a finished transfer (downloadSize at least fileSize
					// and state 2) whose file still exists: savePath for "recv" rows, sendPath for
					// "send" rows. Example: a "recv" row with fileSize 100, downloadSize 100,
					// state 2 and an existing savePath gives false; the same row with downloadSize
					// 60 gives true.
					if(fileInfo.downloadSize>=fileInfo.fileSize&&fileInfo.state == 2){
						if(TextUtils.equals(fileInfo.type, "recv")){
							filePath = fileInfo.savePath;
						}else if(TextUtils.equals(fileInfo.type, "send")){
							filePath = fileInfo.sendPath;
						}
						if (Utils.isFileExist(filePath)) {
							fileInfo.isDel = false;
						} else {
							fileInfo.isDel = true;
						}
					}else{
						fileInfo.isDel = true;
					}
					
					fileInfoList.add(fileInfo);
				} while (query.moveToNext());
			}
		}catch (Exception e) {
			Log.e(TAG, "getAllDownLoadTasks "+e.getMessage());
		}finally {
			if(query!=null)
				query.close();
		}
		long t2 = System.currentTimeMillis();
		Log.e("TIME DB", "="+(t2-t1));
		return fileInfoList;
	}

	/**
	 * Returns all rows under the given parent without checking the disk, so isDel keeps
	 * History_FileInfo's default.
	 */
	public List<History_FileInfo> getFileInfosByParentMd5(String parentMd5) {
		if (dbSqlite == null)
			return null;

		if (!dbSqlite.isOpen()) {
			return null;
		}

		List<History_FileInfo> fileInfoList = new ArrayList<History_FileInfo>();
		if (!dbSqlite.isOpen()) {
			return fileInfoList;
		}

		String[] colums = { "fileId", "groupMd5", "fileName", "filePath",
				"fileSize", "fileDisplayName", "fileType", "fileThumbUrl",
				"md5", "savePath", "sendPath","createTime",
				"downloadSize", "state", "type", "subDownCount","subTotalCount",
				"ownerIp", "ownerPort", "parentMd5", "fromUserId","toUserId" };
		String where = "parentMd5 = ? ";
		String[] wherArgs = { parentMd5 };
		Cursor query = dbSqlite.query(TABLE_FILE_INFO, colums, where, wherArgs,
				null, null, null);
		try{
			if (query.moveToFirst()) {
				do {
					History_FileInfo fileInfo = new History_FileInfo();
					fileInfo.fileId = query.getString(0);
					fileInfo.groupMd5 = query.getString(1);
					fileInfo.fileName = query.getString(2);
					fileInfo.filePath = query.getString(3);
					fileInfo.fileSize = query.getLong(4);
					fileInfo.fileDisplayName = query.getString(5);
					fileInfo.fileType = query.getString(6);
					fileInfo.fileThumbUrl = query.getString(7);
					fileInfo.md5 = query.getString(8);
					fileInfo.savePath = query.getString(9);
					fileInfo.sendPath = query.getString(10);
					fileInfo.createTime = query.getLong(11);
					fileInfo.downloadSize = query.getLong(12);
					fileInfo.state = query.getInt(13);
					fileInfo.type = query.getString(14);
					fileInfo.subDownCount = query.getString(15);
					fileInfo.subTotalCount = query.getString(16);
					fileInfo.ownerIp = query.getString(17);
					fileInfo.ownerPort = query.getString(18);
					fileInfo.parentMd5 = query.getString(19);
					fileInfo.fromUserId = query.getString(20);
					fileInfo.toUserId = query.getString(21);
					fileInfoList.add(fileInfo);
				} while (query.moveToNext());
			}
		}catch (Exception e) {
			Log.e(TAG, "getAllDownLoadTasks"+e.getMessage());
		}finally{
			if(query!=null)
				query.close();
		}
		return fileInfoList;
	}

	/**
	 * Counts distinct non-null savePath values among rows of the given fileType and type whose
	 * downloadSize equals fileSize exactly. The aggregate yields one row, so the loop runs once.
	 * Example: finished rows with savePath a, a and b give 2.
	 */
	public int getFileCountByType(String fileType,String type){	
		if (dbSqlite == null)
			return 0;

		if (!dbSqlite.isOpen()) {
			return 0;
		}
		int count = 0;
		if (!dbSqlite.isOpen()) {
			return 0;
		}
		String[] colums = { "count(distinct savePath)" };
		String where = "fileType = ? and type = ?  and downloadSize=fileSize";
		String[] wherArgs = { fileType,type };
		Cursor query = dbSqlite.query(TABLE_FILE_INFO, colums, where, wherArgs,
				null, null, null);
		try {
			if (query.moveToFirst()) {
				do {
					count = query.getInt(0);
				} while (query.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, "getAllDownLoadTasks " + e.getMessage());
		} finally {
			if (query != null)
				query.close();
		}
		return count;
	}
	

	/**
	 * The selection carries its own group by and order by, which end up after WHERE in the built
	 * query; the result has one row per savePath, newest createTime first. With no aggregate,
	 * SQLite takes the other columns of each group from one of its rows, not a chosen one.
	 * Completion here is downloadSize>=fileSize, whereas getFileCountByType requires equality.
	 */
	public List<History_FileInfo> getFileInfosByFileType(String fileType,String type) {
		if (dbSqlite == null)
			return null;

		if (!dbSqlite.isOpen()) {
			return null;
		}

		List<History_FileInfo> fileInfoList = new ArrayList<History_FileInfo>();
		if (!dbSqlite.isOpen()) {
			return fileInfoList;
		}
		String[] colums = { "fileId", "groupMd5", "fileName", "filePath",
				"fileSize", "fileDisplayName", "fileType", "fileThumbUrl",
				"md5", "savePath", "sendPath","createTime",
				"downloadSize", "state", "type", "subDownCount","subTotalCount",
				"ownerIp", "ownerPort", "parentMd5", "fromUserId","toUserId" };
		String where = "fileType = ? and type = ? and downloadSize>=fileSize group by savePath order by createTime desc";
		String[] wherArgs = { fileType,type };
		Cursor query = dbSqlite.query(TABLE_FILE_INFO, colums, where, wherArgs,
				null, null, null);
		try {
			if (query.moveToFirst()) {
				do {
					History_FileInfo fileInfo = new History_FileInfo();
					fileInfo.fileId = query.getString(0);
					fileInfo.groupMd5 = query.getString(1);
					fileInfo.fileName = query.getString(2);
					fileInfo.filePath = query.getString(3);
					fileInfo.fileSize = query.getLong(4);
					fileInfo.fileDisplayName = query.getString(5);
					fileInfo.fileType = query.getString(6);
					fileInfo.fileThumbUrl = query.getString(7);
					fileInfo.md5 = query.getString(8);
					fileInfo.savePath = query.getString(9);
					fileInfo.sendPath = query.getString(10);
					fileInfo.createTime = query.getLong(11);
					fileInfo.downloadSize = query.getLong(12);
					fileInfo.state = query.getInt(13);
					fileInfo.type = query.getString(14);
					fileInfo.subDownCount = query.getString(15);
					fileInfo.subTotalCount = query.getString(16);
					fileInfo.ownerIp = query.getString(17);
					fileInfo.ownerPort = query.getString(18);
					fileInfo.parentMd5 = query.getString(19);
					fileInfo.fromUserId = query.getString(20);
					fileInfo.toUserId = query.getString(21);
					
					if (Utils.isFileExist(fileInfo.savePath)) {
						fileInfo.isDel = false;
					} else {
						fileInfo.isDel = true;
					}
					
					fileInfoList.add(fileInfo);
				} while (query.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, "getAllDownLoadTasks "+e.getMessage());
		} finally {
			if(query!=null)
				query.close();
		}
		return fileInfoList;
	}
	/**
	 * Example: fileTypes ["image","video"] with type "recv" builds fileType in (?,?) and type = ?
	 * with arguments image, video, recv. An empty fileTypes list leaves in (), which SQLite treats
	 * as an empty set, so the query returns no rows. Besides finished rows it keeps rows in state
	 * 3 whose subDownCount is above 0, newest createTime first.
	 */
	public List<History_FileInfo> getFileInfosByFileTypes(List<String> fileTypes,String type) {
		if (dbSqlite == null)
			return null;

		if (!dbSqlite.isOpen()) {
			return null;
		}

		List<History_FileInfo> fileInfoList = new ArrayList<History_FileInfo>();
		if (!dbSqlite.isOpen()) {
			return fileInfoList;
		}
		String[] colums = { "fileId", "groupMd5", "fileName", "filePath",
				"fileSize", "fileDisplayName", "fileType", "fileThumbUrl",
				"md5", "savePath", "sendPath","createTime",
				"downloadSize", "state", "type", "subDownCount","subTotalCount",
				"ownerIp", "ownerPort", "parentMd5", "fromUserId","toUserId" };
		String where = "";
		String sa = "";
		// one bound placeholder per file type, followed by the transfer type
		List<String> argList = new ArrayList<String>();
		for(String fileType : fileTypes){
			if(TextUtils.isEmpty(sa)){
				sa += "?";
			}else{
				sa += ",?";
			}
			argList.add(String.valueOf(fileType));
		}
		argList.add(type);
		where = "fileType in (" + sa + ") and type = ? and (downloadSize>=fileSize or (state = '3' and subDownCount>0)) order by createTime desc";
		String[] wherArgs = argList.toArray(new String[argList.size()]);
		Cursor query = dbSqlite.query(TABLE_FILE_INFO, colums, where, wherArgs,
				null, null, null);
		try {
			if (query.moveToFirst()) {
				do {
					History_FileInfo fileInfo = new History_FileInfo();
					fileInfo.fileId = query.getString(0);
					fileInfo.groupMd5 = query.getString(1);
					fileInfo.fileName = query.getString(2);
					fileInfo.filePath = query.getString(3);
					fileInfo.fileSize = query.getLong(4);
					fileInfo.fileDisplayName = query.getString(5);
					fileInfo.fileType = query.getString(6);
					fileInfo.fileThumbUrl = query.getString(7);
					fileInfo.md5 = query.getString(8);
					fileInfo.savePath = query.getString(9);
					fileInfo.sendPath = query.getString(10);
					fileInfo.createTime = query.getLong(11);
					fileInfo.downloadSize = query.getLong(12);
					fileInfo.state = query.getInt(13);
					fileInfo.type = query.getString(14);
					fileInfo.subDownCount = query.getString(15);
					fileInfo.subTotalCount = query.getString(16);
					fileInfo.ownerIp = query.getString(17);
					fileInfo.ownerPort = query.getString(18);
					fileInfo.parentMd5 = query.getString(19);
					fileInfo.fromUserId = query.getString(20);
					fileInfo.toUserId = query.getString(21);
					if (Utils.isFileExist(fileInfo.savePath)) {
						fileInfo.isDel = false;
					} else {
						fileInfo.isDel = true;
					}
					fileInfoList.add(fileInfo);
				} while (query.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, "getAllDownLoadTasks "+e.getMessage());
		} finally {
			if(query!=null)
				query.close();
		}
		return fileInfoList;
	}
	
	/**
	 * Like getFileInfosByFileType but needs downloadSize equal to fileSize and keeps only
	 * top-level rows, whose parentMd5 is '' (as saveFileInfos writes) or NULL (as saveFileInfo
	 * writes for a null value).
	 */
	public List<History_FileInfo> getFileInfosByFileTypeWithoutParent(String fileType,String type) {
		if (dbSqlite == null)
			return null;

		if (!dbSqlite.isOpen()) {
			return null;
		}

		List<History_FileInfo> fileInfoList = new ArrayList<History_FileInfo>();
		if (!dbSqlite.isOpen()) {
			return fileInfoList;
		}
		String[] colums = { "fileId", "groupMd5", "fileName", "filePath",
				"fileSize", "fileDisplayName", "fileType", "fileThumbUrl",
				"md5", "savePath", "sendPath","createTime",
				"downloadSize", "state", "type", "subDownCount","subTotalCount",
				"ownerIp", "ownerPort", "parentMd5", "fromUserId","toUserId" };
		String where = "fileType = ? and type = ? and downloadSize=fileSize and (parentMd5='' or parentMd5 is null)  group by savePath order by createTime desc";
		String[] wherArgs = { fileType, type };
		Cursor query = dbSqlite.query(TABLE_FILE_INFO, colums, where, wherArgs,
				null, null, null);
		try {
			if (query.moveToFirst()) {
				do {
					History_FileInfo fileInfo = new History_FileInfo();
					fileInfo.fileId = query.getString(0);
					fileInfo.groupMd5 = query.getString(1);
					fileInfo.fileName = query.getString(2);
					fileInfo.filePath = query.getString(3);
					fileInfo.fileSize = query.getLong(4);
					fileInfo.fileDisplayName = query.getString(5);
					fileInfo.fileType = query.getString(6);
					fileInfo.fileThumbUrl = query.getString(7);
					fileInfo.md5 = query.getString(8);
					fileInfo.savePath = query.getString(9);
					fileInfo.sendPath = query.getString(10);
					fileInfo.createTime = query.getLong(11);
					fileInfo.downloadSize = query.getLong(12);
					fileInfo.state = query.getInt(13);
					fileInfo.type = query.getString(14);
					fileInfo.subDownCount = query.getString(15);
					fileInfo.subTotalCount = query.getString(16);
					fileInfo.ownerIp = query.getString(17);
					fileInfo.ownerPort = query.getString(18);
					fileInfo.parentMd5 = query.getString(19);
					fileInfo.fromUserId = query.getString(20);
					fileInfo.toUserId = query.getString(21);
					if (Utils.isFileExist(fileInfo.savePath)) {
						fileInfo.isDel = false;
					} else {
						fileInfo.isDel = true;
					}
					fileInfoList.add(fileInfo);
				} while (query.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, "getAllDownLoadTasks "+e.getMessage());
		} finally {
			if(query!=null)
				query.close();
		}
		return fileInfoList;
	}

	/**
	 * Returns only received children of the given parent, with isDel set from whether savePath
	 * exists on disk.
	 */
	public List<History_FileInfo> getsubFileInfosByParentMd5(String parentMd5) {
		if (dbSqlite == null)
			return null;

		if (!dbSqlite.isOpen()) {
			return null;
		}

		List<History_FileInfo> mList = new ArrayList<History_FileInfo>();
		if (!dbSqlite.isOpen()) {
			return mList;
		}

		String[] colums = { "fileId", "groupMd5", "fileName", "filePath",
				"fileSize", "fileDisplayName", "fileType", "fileThumbUrl",
				"md5", "savePath", "sendPath","createTime",
				"downloadSize", "state", "type", "subDownCount","subTotalCount",
				"ownerIp", "ownerPort", "parentMd5", "fromUserId","toUserId" };
		String where = "parentMd5 = ? and type='recv'";
		String[] wherArgs = { parentMd5 };
		Cursor query = dbSqlite.query(TABLE_FILE_INFO, colums, where, wherArgs,
				null, null, null);
		try {
			if (query.moveToFirst()) {
				do {
					History_FileInfo fileInfo = new History_FileInfo();
					fileInfo.fileId = query.getString(0);
					fileInfo.groupMd5 = query.getString(1);
					fileInfo.fileName = query.getString(2);
					fileInfo.filePath = query.getString(3);
					fileInfo.fileSize = query.getLong(4);
					fileInfo.fileDisplayName = query.getString(5);
					fileInfo.fileType = query.getString(6);
					fileInfo.fileThumbUrl = query.getString(7);
					fileInfo.md5 = query.getString(8);
					fileInfo.savePath = query.getString(9);
					fileInfo.sendPath = query.getString(10);
					fileInfo.createTime = query.getLong(11);
					fileInfo.downloadSize = query.getLong(12);
					fileInfo.state = query.getInt(13);
					fileInfo.type = query.getString(14);
					fileInfo.subDownCount = query.getString(15);
					fileInfo.subTotalCount = query.getString(16);
					fileInfo.ownerIp = query.getString(17);
					fileInfo.ownerPort = query.getString(18);
					fileInfo.parentMd5 = query.getString(19);
					fileInfo.fromUserId = query.getString(20);
					fileInfo.toUserId = query.getString(21);
					if (Utils.isFileExist(fileInfo.savePath)) {
						fileInfo.isDel = false;
					} else {
						fileInfo.isDel = true;
					}
					mList.add(fileInfo);
				} while (query.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, "getAllDownLoadTasks "+e.getMessage());
		} finally {
			if (query != null)
				query.close();
		}
		return mList;
	}
	
	public void upadateFiles(){
	}
	

	/**
	 * Deletes group rows by md5 in one transaction, so all listed groups go or none do; their file
	 * rows are left in file_info.
	 */
	public boolean deleteGroups(List<History_GroupInfo> fileInfos) {
		boolean flag = false;
		if (dbSqlite == null)
			return flag;

		if (!dbSqlite.isOpen())
			return flag;
		try {
			String sql = "delete from " + TABLE_TRANSFER_GROUP_INFO + " where md5 = ?";
			SQLiteStatement stat = dbSqlite.compileStatement(sql);
			dbSqlite.beginTransaction();
			for (History_GroupInfo fileInfo : fileInfos) {
				stat.bindString(1, getSafeValue(fileInfo.md5));
				stat.execute();
			}
			try {
				if (dbSqlite != null) {
					dbSqlite.setTransactionSuccessful();
					dbSqlite.endTransaction();
				}
				flag = true;
			} catch (Exception e) {
				flag = false;
				Log.e("insertBySql", "insertAllFileCount finally false**********"
						+ e);
			}
		} catch (Exception e) {
			if (dbSqlite.inTransaction())
				dbSqlite.endTransaction();
			Log.e("insertBySql", "insertAllFileCount catch false**********" + e);
		}
		return flag;
	}
	
	/**
	 * Uses plain create table, so it expects the three tables to be absent; onCreate on a new file
	 * and onDowngrade after its drops both meet that.
	 */
	public void initDB(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_USER);
		db.execSQL(CREATE_TABLE_TRANSFER_GROUP_INFO);
		db.execSQL(CREATE_TABLE_FILE_INFO);
	}


	/**
	 * 
	 * 数据库帮助类
	 * 
	 * 
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Lets open choose the file name while DBOperator supplies the version.
		 */
		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs once, when getWritableDatabase finds no database file, and builds the empty schema.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.e(TAG, "DatabaseHelper - onCreate - Begin to init db...");
			initDB(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.e(TAG, "DatabaseHelper - onUpgrade - Begin to init db...");
			if (newVersion > oldVersion) {
				initDB(db);
			}
		}

		
		/**
		 * The default onDowngrade of SQLiteOpenHelper throws, so this override is what allows a
		 * lower version to open. It drops all three tables, losing their rows, and recreates them
		 * empty.
		 */
		@Override
		@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
		public void onDowngrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			if (newVersion < oldVersion) {
				db.execSQL(DROP_TABLE_USER);
				db.execSQL(DROP_TABLE_FILE_INFO);
				db.execSQL(DROP_TABLE_GROUP_INFO);
				initDB(db);
			}
		}

	}
	
}
