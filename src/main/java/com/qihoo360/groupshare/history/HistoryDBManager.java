/*
 * Keeps transfer history in one SQLite table, reached through a single process-wide instance that
 * getInstance creates and destory releases. Every data method is synchronized on that instance and
 * first calls tryOpenDb, so the database opens lazily and opens again after closeDB. Writes map a
 * HistoryInfo's fields onto the name, path, size, time, type, file_type and thumb_path columns.
 * Reads go through queryTheCursor, skip rows whose file is gone from disk, and attach a MediaStore
 * thumbnail to rows with file_type 302 or 304. getAllSize sums the size column under the same type
 * and file_type filters that the reads use.
 */
package com.qihoo360.groupshare.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.qihoo360.groupshare.core.ShareItem;
import com.qihoo360.groupshare.utils.DBUtil;
import com.qihoo360.groupshare.utils.ImageUtils;
import com.qihoo360.groupshare.utils.MyLog;

import java.io.File;
import java.util.List;

public class HistoryDBManager {
	private static final String Tag = "HistoryDBManager";

	private static HistoryDBManager mHistoryDBManager = null;

	private HistoryDBHelper helper;

	private SQLiteDatabase db;

	private Context mContext;

	public static final String TABEL_NAME = "history";

	/**
	 * Builds the instance on the first call and returns it on every later call; the method is
	 * synchronized so two threads can't each build one. The context passed on later calls is
	 * ignored.
	 */
	public synchronized static HistoryDBManager getInstance(Context context) {
		if (mHistoryDBManager != null) {
			return mHistoryDBManager;
		} else {
			mHistoryDBManager = new HistoryDBManager(context);
			return mHistoryDBManager;
		}
	}

	/**
	 * Closes the database and clears the instance, so the next getInstance call builds a new one.
	 */
	public static void destory() {
		if (mHistoryDBManager != null) {
			mHistoryDBManager.closeDB();
			mHistoryDBManager = null;
		}
	}

	/**
	 * tryOpenDb runs here before mContext is set, so it returns at once and the first data method
	 * opens the database. The application context is kept so the long-lived instance holds no
	 * activity.
	 */
	private HistoryDBManager(Context context) {
		tryOpenDb();
		mContext = context.getApplicationContext();
	}

	/**
	 * Creates the helper once, and gets a writable database whenever none is open, for example
	 * after closeDB. Does nothing while mContext is null.
	 */
	private void tryOpenDb() {
		if (mContext == null) {
			return;
		}
		if (helper == null) {
			helper = new HistoryDBHelper(mContext);
		}
		if (db == null || !db.isOpen()) {
			db = helper.getWritableDatabase();
		}
	}

	/**
	 * All inserts share one transaction, which is marked successful only if the loop completes;
	 * otherwise endTransaction rolls the whole batch back.
	 */
	public synchronized void add(List<HistoryInfo> historyInfos) {
		tryOpenDb();
		db.beginTransaction();
		try {
			for (HistoryInfo info : historyInfos) {
				ContentValues cv = new ContentValues();
				cv.put("name", info.mName);
				cv.put("path", info.mPath);
				cv.put("size", info.mSize);
				cv.put("time", info.mTime);
				cv.put("type", info.mType);
				cv.put("file_type", info.mFileType);
				cv.put("thumb_path", info.mThumbPath);
				db.insert("history", null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Returns the new row id, or -1 if the insert failed.
	 */
	public synchronized long add(HistoryInfo historyInfo) {
		tryOpenDb();
		long insertID = -1;
		ContentValues cv = new ContentValues();
		cv.put("name", historyInfo.mName);
		cv.put("path", historyInfo.mPath);
		cv.put("size", historyInfo.mSize);
		cv.put("time", historyInfo.mTime);
		cv.put("type", historyInfo.mType);
		cv.put("file_type", historyInfo.mFileType);
		cv.put("thumb_path", historyInfo.mThumbPath);
		insertID = db.insert("history", null, cv);
		return insertID;
	}

	/**
	 * Rows of type 102 are matched by path. An existing row is overwritten with the new values,
	 * otherwise a new row is inserted. Returns -1 after an update, so a row id comes back only for
	 * a fresh insert.
	 */
	public synchronized long insertOrUpdateReceiveHistory(HistoryInfo historyInfo) {
		tryOpenDb();
		long insertID = -1;
		ContentValues cv = new ContentValues();
		cv.put("name", historyInfo.mName);
		cv.put("path", historyInfo.mPath);
		cv.put("size", historyInfo.mSize);
		cv.put("time", historyInfo.mTime);
		cv.put("type", historyInfo.mType);
		cv.put("file_type", historyInfo.mFileType);
		cv.put("thumb_path", historyInfo.mThumbPath);
		int updateCount = db.update(TABEL_NAME, cv,
				"type=102 and path=?", new String[] { historyInfo.mPath });
		if (updateCount <= 0) {
			insertID = db.insert("history", null, cv);
		}
		return insertID;
	}

	/**
	 * Deletes by _id in one transaction, so all the deletions commit together.
	 */
	public synchronized void deleteOldhistoryInfo(List<HistoryInfo> needDeleteList) {
		tryOpenDb();
		db.beginTransaction();
		try {
			for (HistoryInfo needDelete : needDeleteList) {
				db.delete("history", "_id=?", new String[] { String.valueOf(needDelete.mId) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized void deleteOldhistoryInfoByShareItem(List<ShareItem> needDeleteList) {
		tryOpenDb();
		db.beginTransaction();
		try {
			for (ShareItem needDelete : needDeleteList) {
				// Matches on each item's receive path, so every row with that path is removed,
				// whatever its type.
				db.delete("history", "path=?", new String[] { String.valueOf(needDelete.mFileInfo.receiveFileFullPath) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized void deleteOnehistoryInfo(HistoryInfo needDelete) {
		tryOpenDb();
		db.beginTransaction();
		try {
			db.delete("history", "_id=?", new String[] { String.valueOf(needDelete.mId) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	// Delete all data
	public synchronized void truncateHistory() {
		tryOpenDb();
		db.execSQL("delete from 'history';");
		// Setting the sqlite_sequence counter to 0 makes new _id values start again from 1 once
		// the table is empty.
		db.execSQL("update sqlite_sequence set seq=0 where name='history';");
	}

	/**
	 * Appends one page to resultList and returns whether another page may exist. The answer uses
	 * the raw row count, taken before rows with missing files are skipped. With pageCount 20, a
	 * full 20-row page returns true even if some rows were dropped, and 13 rows return false. A
	 * pageCount of 0 or less returns false.
	 */
	public synchronized boolean query(List<HistoryInfo> resultList, int type, int pageCount, int offsetCount, int fileType) {
		Cursor cursor = queryTheCursor(type, pageCount, offsetCount, fileType);
		boolean hasMore = true;
		int count = 0;
		try {
			if (cursor != null) {
				count = cursor.getCount();

				while (cursor.moveToNext()) {
					String path = cursor.getString(cursor.getColumnIndex("path"));
					if(TextUtils.isEmpty(path)){
						continue;
					}
					File file = new File(path);
					// Entries whose file was deleted from disk are hidden from the result but stay
					// in the table.
					if (file == null || !file.exists()) {
						continue;
					}
					HistoryInfo hi = new HistoryInfo();
					hi.mPath = path;
					hi.mName = cursor.getString(cursor.getColumnIndex("name"));
					hi.mSize = cursor.getLong(cursor.getColumnIndex("size"));
					hi.mTime = cursor.getLong(cursor.getColumnIndex("time"));
					hi.mType = cursor.getInt(cursor.getColumnIndex("type"));
					hi.mId = cursor.getInt(cursor.getColumnIndex("_id"));
					hi.mFileType = cursor.getInt(cursor.getColumnIndex("file_type"));
					hi.mThumbPath = cursor.getString(cursor.getColumnIndex("thumb_path"));
					hi.generateCacheKey();
					getSystemThumbFromPath(hi);
					resultList.add(hi);
				}
			}
		} catch (Exception e) {
			MyLog.e(Tag, "error : " + e.getMessage());
			// On a read error more data is still reported as available
			return hasMore;
		} finally {
			DBUtil.close(cursor);
		}

		if (pageCount <= 0) {
			hasMore = false;
		} else {
			hasMore = (count < pageCount) ? false : true;
		}

		return hasMore;
	}

	/**
	 * Sums size for one type, optionally filtered by file_type. Returns 0 when the query throws.
	 */
	public synchronized long getAllSize(int type, int fileType) {
		tryOpenDb();
		long allSize = 0l;
		Cursor cursor = null;
		try {
			String argValues[] = new String[] { String.valueOf(type) };

			String subsql = "";
			// fileType is concatenated into the SQL as an int rather than bound; a value of 0 or
			// less means all file types.
			if (fileType > 0) {
				subsql = " AND file_type =" + fileType + " ";
			}

			cursor = db.rawQuery("SELECT " + "sum(size) FROM history WHERE " + "type= ?" + subsql + "ORDER BY " + "time DESC",
					argValues);

			if (cursor != null && cursor.moveToNext()) {
				allSize = cursor.getLong(0);
			}
		} catch (Exception e) {

		} finally {
			DBUtil.close(cursor);
		}
		return allSize;
	}

	/**
	 * Looks up the MediaStore id for the entry's path and stores it with the system thumbnail
	 * path. The id stays 0 when no media row matches, and the path becomes empty when the
	 * thumbnail file doesn't exist.
	 */
	private void getSystemThumbFromPath(HistoryInfo historyInfo) {
		if (historyInfo == null) {
			return;
		}

		if (historyInfo.mFileType == 302) {
			Cursor cursor = null;
			try {
				String[] proj = { MediaStore.Images.Media._ID };

				String where = MediaStore.Images.Media.DATA + "=?";

				cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						proj, where, new String[] { historyInfo.mPath }, null);

				long id = 0;
				if (cursor != null && cursor.moveToNext()) {
					id = cursor.getLong(0);
				}
				historyInfo.mSystemId = id;
				historyInfo.mSystemThumbPath = ImageUtils.getImageThumbnailPath(mContext, id);
			} catch (Exception e) {
			} finally {
				DBUtil.close(cursor);
			}
			File file = new File(historyInfo.mSystemThumbPath);
			if (!file.exists()) {
				historyInfo.mSystemThumbPath = "";
			}
		} else if (historyInfo.mFileType == 304) {
			Cursor cursor = null;
			try {
				String[] proj = { MediaStore.Video.Media._ID };

				String where = MediaStore.Video.Media.DATA + "=?";

				cursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
						where, new String[] { historyInfo.mPath }, null);

				long id = 0;
				if (cursor != null && cursor.moveToNext()) {
					id = cursor.getLong(0);
				}
				historyInfo.mSystemId = id;
				historyInfo.mSystemThumbPath = ImageUtils.getVideoThumbnailPath(mContext, id);
			} catch (Exception e) {
			} finally {
				DBUtil.close(cursor);
			}
			File file = new File(historyInfo.mSystemThumbPath);
			if (!file.exists()) {
				historyInfo.mSystemThumbPath = "";
			}
		}
	}

	/**
	 * A pageCount or offsetCount of 0 or less drops LIMIT or OFFSET, and a fileType of 0 or less
	 * drops the file_type filter. Types 102 and 100 filter on type; any other type reads all
	 * types, newest first. Example: type 100, pageCount 20, offset 40 and fileType 302 read rows
	 * 41 to 60 of type 100 with file_type 302.
	 */
	private Cursor queryTheCursor(int type, int pageCount, int offsetCount, int fileType) {
		tryOpenDb();

		String limit = "";
		if (pageCount > 0) {
			limit = " limit " + pageCount;
		}

		String offset = "";
		if (offsetCount > 0) {
			offset = " offset " + offsetCount;
		}

		String subsql = "";
		if (fileType > 0) {
			subsql = " AND file_type =" + fileType + " ";
		}
		Cursor cursor = null;
		if (type == 102) {
			cursor = db.rawQuery("SELECT * FROM history WHERE " + "type= ?" + subsql + "ORDER BY " + "time DESC" + limit
					+ offset, new String[] { String.valueOf(type) });
		} else if (type == 100) {
			cursor = db.rawQuery("SELECT * FROM history WHERE " + "type= ?" + subsql + "ORDER BY " + "time DESC" + limit
					+ offset, new String[] { String.valueOf(type) });
		} else {
			cursor = db.rawQuery("SELECT * FROM history" + (fileType > 0 ? " WHERE file_type = ?" : "") + " ORDER BY "
					+ "time DESC" + limit + offset, fileType > 0 ? new String[] { String.valueOf(fileType) } : null);
		}
		return cursor;
	}

	/**
	 * Nulling db and helper lets tryOpenDb open fresh ones on the next call.
	 */
	public synchronized void closeDB() {
		try {
			db.close();
			helper.close();
			helper = null;
			db = null;
		} catch (Exception e) {

		}
	}
}
