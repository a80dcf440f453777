package com.qihoo360.launcher.stat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite store of the events of one report policy ("r", "o" or "w"), in the database file
 * "stat_<name>.db". A row holds the (encrypted) tag, data type, data policy, value, the day of the
 * event (yyyyMMdd of its time) and the time itself; get, update and merge find a row by tag and day.
 * EventDispatcher and EventReporter each make their own instance, so all instances of one database
 * file share one helper and one lock.
 */
final class EventDatabase {
	private static final String TABLE = "events";
	/** By database file path. */
	private static final Map<String, Store> STORES = new HashMap<String, Store>();

	private final Store mStore;

	/** The rows handed out by dumpJSON: a JSON array, and the highest row id in it. */
	static final class DumpResult {
		private final String mData;
		private final long mMaxRowId;

		DumpResult(String data, long maxRowId) {
			mData = data;
			mMaxRowId = maxRowId;
		}

		String getData() {
			return mData;
		}

		long getMaxRowId() {
			return mMaxRowId;
		}
	}

	private static final class Store extends SQLiteOpenHelper {
		final ReentrantLock lock = new ReentrantLock();

		Store(Context context, String fileName) {
			super(context, fileName, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT NOT NULL,"
					+ " type INTEGER, policy INTEGER, value TEXT, day TEXT NOT NULL, time INTEGER)");
			db.execSQL("CREATE INDEX " + TABLE + "_tag_day ON " + TABLE + " (tag, day)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	EventDatabase(Context context, String name) {
		String fileName = "stat_" + name + ".db";
		String path = context.getDatabasePath(fileName).getPath();
		synchronized (STORES) {
			Store store = STORES.get(path);
			if (store == null) {
				store = new Store(context, fileName);
				STORES.put(path, store);
			}
			mStore = store;
		}
	}

	void lock() {
		mStore.lock.lock();
	}

	void unlock() {
		mStore.lock.unlock();
	}

	private static String day(Date time) {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(time);
	}

	/** Adds a row; false when the insert fails. */
	boolean add(String tag, int type, int policy, String value, Date time) {
		ContentValues cv = new ContentValues();
		cv.put("tag", tag);
		cv.put("type", type);
		cv.put("policy", policy);
		cv.put("value", value);
		cv.put("day", day(time));
		cv.put("time", time.getTime());
		return mStore.getWritableDatabase().insert(TABLE, null, cv) != -1;
	}

	/** Keeps one row per tag and day: replaces the value of that day's row, or adds one. */
	boolean merge(String tag, int type, int policy, String value, Date time) {
		return update(tag, value, time) || add(tag, type, policy, value, time);
	}

	/** The value of the tag's latest row of that day, or null. */
	String get(String tag, Date time) {
		Cursor c = mStore.getReadableDatabase().query(TABLE, new String[] { "value" }, "tag = ? AND day = ?",
				new String[] { tag, day(time) }, null, null, "_id DESC", "1");
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** Sets the value (and time) of the tag's rows of that day; false when there is none. */
	boolean update(String tag, String value, Date time) {
		ContentValues cv = new ContentValues();
		cv.put("value", value);
		cv.put("time", time.getTime());
		return mStore.getWritableDatabase().update(TABLE, cv, "tag = ? AND day = ?",
				new String[] { tag, day(time) }) > 0;
	}

	boolean isEmpty() {
		return DatabaseUtils.queryNumEntries(mStore.getReadableDatabase(), TABLE) == 0;
	}

	/**
	 * The oldest rows, at most max, as a JSON array of {tag, type, policy, value, day, time};
	 * null when there are none.
	 */
	DumpResult dumpJSON(int max) {
		Cursor c = mStore.getReadableDatabase().query(TABLE,
				new String[] { "_id", "tag", "type", "policy", "value", "day", "time" }, null, null, null, null,
				"_id", String.valueOf(max));
		try {
			JSONArray rows = new JSONArray();
			long maxRowId = -1;
			while (c.moveToNext()) {
				maxRowId = c.getLong(0);
				JSONObject row = new JSONObject();
				try {
					row.put("tag", c.getString(1));
					row.put("type", c.getInt(2));
					row.put("policy", c.getInt(3));
					row.put("value", c.getString(4));
					row.put("day", c.getString(5));
					row.put("time", c.getLong(6));
				} catch (JSONException e) {
					// only non-finite numbers are refused; none are put here
				}
				rows.put(row);
			}
			return maxRowId < 0 ? null : new DumpResult(rows.toString(), maxRowId);
		} finally {
			c.close();
		}
	}

	/** Deletes the rows up to and including maxRowId. */
	void clear(long maxRowId) {
		mStore.getWritableDatabase().delete(TABLE, "_id <= ?", new String[] { String.valueOf(maxRowId) });
	}
}
