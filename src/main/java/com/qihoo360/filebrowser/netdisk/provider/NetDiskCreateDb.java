/*
 * Opens one writable SQLite database, shares it among callers and counts their opens, so the
 * connection is closed only when the last counted caller releases it. A getter either returns the
 * cached handle or, when its increment brings the counter to 1, builds a DatabaseHelper and opens
 * the file through it. close() lowers the counter and, at zero, closes the stored helper and drops
 * the handle. On first creation the helper builds the tables, seeds tbl_file_list with fixed rows
 * and resets the shared preferences. On a version change it drops and rebuilds the listed tables.
 */
package com.qihoo360.filebrowser.netdisk.provider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qihoo360.filebrowser.netdisk.utils.SharedPreferenceUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class NetDiskCreateDb {
    private static final String CREATE_IF_NOT_EXIST = "CREATE TABLE IF NOT EXISTS ";
    static final String DATABASE_NAME = "Netdisk.db";
    /**
     * Passed to every helper; raising it makes SQLiteOpenHelper call onUpgrade on existing files,
     * which here drops the tables in TABLE_NAMES and loses their rows.
     */
    public static final int DATABASE_VERSION = 2;
    private static final String INTEGER = " integer ";
    private static final String INTEGER_COMMA = " integer,";
    private static final String LONG = " LONG ";
    private static final String LONG_COMMA = " LONG, ";
    private static final String PRIMARYID_STRING = " (_id INTEGER PRIMARY KEY, ";
    private static final String TEXT = " text ";
    private static final String TEXT_COMMA = " text,";
    /**
     * Tables that onUpgrade drops; tbl_type_file is not listed, so it keeps its old schema and
     * rows across an upgrade, because createDB only creates missing tables.
     */
    private static final String[] TABLE_NAMES = {
            "tbl_file_list", "tbl_local_files", "tbl_search_history",
            "tbl_task_info", "tbl_dirs_cached",
            "tbl_account_info"
    };
    /**
     * Number of counted opens; close() releases the database only when this returns to 0. The
     * getDatabase overloads do not raise it while a handle is cached, whereas getDatabaseEx raises
     * it on every call.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();
    /**
     * Helper that close() calls close on, so it must be set by an earlier getter before close()
     * brings the counter to 0.
     */
    private DatabaseHelper mDbHelper;
    /**
     * Handle shared by all callers; null before the first open and again after the counter returns
     * to 0.
     */
    private SQLiteDatabase mDatabase;

    /**
     * Every call increments the counter. Only the first call (count 1) builds a helper and
     * opens the writable database; later calls return the one already open. close() closes
     * that helper.
     */
    public synchronized SQLiteDatabase getDatabaseEx(Context context) {
        if (mOpenCounter.incrementAndGet() == 1) {
            mDbHelper = new DatabaseHelper(context, DATABASE_NAME);
            mDatabase = mDbHelper.getWritableDatabase();
        }
        if (mDatabase != null)
            mDatabase.setLockingEnabled(true);
        return mDatabase;
    }

    public synchronized SQLiteDatabase getDatabase(Context context) {
        if (mDatabase != null) {
            return mDatabase;
        }

        // A new helper replaces mDbHelper on every call that gets past the cache check, even when
        // the counter is already above 0 and nothing is opened, in which case null is returned.
        mDbHelper = new DatabaseHelper(context, DATABASE_NAME);
        if (mOpenCounter.incrementAndGet() == 1) {
            mDatabase = mDbHelper.getWritableDatabase();
        }
        if (mDatabase != null)
            mDatabase.setLockingEnabled(true);
        return mDatabase;
    }

    /**
     * The file name is db_name prefixed to "Netdisk.db", e.g. "user1" gives "user1Netdisk.db".
     * Once any database is cached, db_name is ignored. This helper is kept in mDbHelper, so
     * close() reaches it.
     */
    public synchronized SQLiteDatabase getDatabase(Context context, String db_name) {
        if (mDatabase != null) {
            return mDatabase;
        }

        // Unlike the one-argument overload, the new helper is stored only when this call opens the
        // database, so mDbHelper keeps pointing at the helper that owns mDatabase.
        DatabaseHelper helper = new DatabaseHelper(context, db_name + DATABASE_NAME);
        if (mOpenCounter.incrementAndGet() == 1) {
            mDbHelper = helper;
            mDatabase = helper.getWritableDatabase();
        }
        if (mDatabase != null)
            mDatabase.setLockingEnabled(true);
        return mDatabase;
    }

    public synchronized void close() {
        // Each close() is meant to balance one counted open; at 0 the helper is closed and the
        // handle cleared, so the next getter reopens the file.
        if (mOpenCounter.decrementAndGet() == 0) {
            mDbHelper.close();
            mDatabase = null;
        }
    }

    /**
     * SQLiteOpenHelper that builds the schema on first creation and rebuilds it on a version
     * change; it keeps the Context only so onCreate can reset the preferences.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private Context context;

        DatabaseHelper(Context context, String db_name) {
            super(context, db_name, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Tables and seed rows are written first, then the preferences are wiped and refilled
            // with defaults, so creating a new database file also resets the settings.
            createDB(db);
            initialSettingItems();
        }

        /**
         * Creates seven tables, each with IF NOT EXISTS, so existing tables are left untouched,
         * then inserts the seed rows; a null db does nothing.
         */
        private void createDB(SQLiteDatabase db) {
            if (db != null) {
                createCachedFileTable(db);
                createSearchHistoryTable(db);
                createLocalFilesTable(db);
                createTaskInfoTable(db);
                createTypeFileTable(db);
                createDirsCachedTable(db);
                createAccountInfoTable(db);
                insertDefaultData(db);
            }
        }

        private void initialSettingItems() {
            SharedPreferenceUtils.initialSettingItems(context);
        }

        private void insertDefaultData(SQLiteDatabase db) {
            try {
                // Each insert gives all 21 columns by position without a column list, following
                // createCachedFileTable's order: _id, fid 0, account '0', parent_path, empty
                // local_path, server_path, file_name, isdir 1, and file_type set to the negated
                // _id. Adding or reordering columns there breaks these rows. All five share one
                // try block, so the first SQLException skips the rest.
                db.execSQL("insert into tbl_file_list values(1,0,'0','/NetdiskServerRoot','','/NetdiskServerRoot/\u56fe\u7247','\u56fe\u7247',1,0,'',-1,0,'','',0,0,0,0,0,'','')");

                db.execSQL("insert into tbl_file_list values(2,0,'0','/NetdiskServerRoot','','/NetdiskServerRoot/\u97f3\u4e50','\u97f3\u4e50',1,0,'',-2,0,'','',0,0,0,0,0,'','')");

                db.execSQL("insert into tbl_file_list values(3,0,'0','/NetdiskServerRoot','','/NetdiskServerRoot/\u89c6\u9891','\u89c6\u9891',1,0,'',-3,0,'','',0,0,0,0,0,'','')");

                db.execSQL("insert into tbl_file_list values(4,0,'0','/NetdiskServerRoot','','/NetdiskServerRoot/\u6587\u6863','\u6587\u6863',1,0,'',-4,0,'','',0,0,0,0,0,'','')");

                db.execSQL("insert into tbl_file_list values(6,0,'0','/NetdiskServerRoot','','/apps/\u9177\u4e91','\u5168\u90e8\u6587\u4ef6',1,0,'',-6,0,'','',0,0,0,0,0,'','')");

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        private void createCachedFileTable(SQLiteDatabase db) {
            // Every column but the last ends with a comma constant and the last uses TEXT before
            // the closing parenthesis; the positional seed rows in insertDefaultData depend on
            // this exact order.
            String tbl_name = " (_id INTEGER PRIMARY KEY, fid LONG, " + "account" + TEXT_COMMA
                    + "parent_path" + TEXT_COMMA +

                    "local_path" + TEXT_COMMA + "server_path" + TEXT_COMMA
                    + "file_name" + TEXT_COMMA
                    + "isdir" + INTEGER_COMMA +

                    "block_list" + INTEGER_COMMA
                    + "file_md5" + TEXT_COMMA
                    + "file_type" + INTEGER_COMMA
                    + "has_subfolder" + INTEGER_COMMA +

                    "thumb_url" + TEXT_COMMA
                    + "thumb_local" + TEXT_COMMA
                    + "file_size" + LONG_COMMA +

                    "server_ctime" + LONG_COMMA
                    + "server_mtime" + LONG_COMMA
                    + "client_ctime" + LONG_COMMA
                    + "client_mtime" + LONG_COMMA +

                    "data1" + TEXT_COMMA
                    + "data2" + TEXT + ");";

            db.execSQL(CREATE_IF_NOT_EXIST + "tbl_file_list" + tbl_name);
        }

        private void createSearchHistoryTable(SQLiteDatabase db) {
            String tbl_name = " (_id INTEGER PRIMARY KEY, "
                    + "search_text" + TEXT_COMMA
                    + "search_count" + INTEGER_COMMA +

                    "search_time" + LONG_COMMA +

                    "data1" + TEXT + ");";

            db.execSQL(CREATE_IF_NOT_EXIST + "tbl_search_history" + tbl_name);
        }

        private void createLocalFilesTable(SQLiteDatabase db) {
            String tbl_name = " (_id INTEGER PRIMARY KEY, file_path" + TEXT_COMMA
                    + "folder_path" + TEXT_COMMA
                    + "file_name" + TEXT_COMMA
                    + "file_type" + INTEGER_COMMA +

                    "size" + LONG_COMMA
                    + "client_ctime" + LONG_COMMA
                    + "client_mtime" + LONG_COMMA
                    + "modify_state" + INTEGER_COMMA +

                    "data1" + TEXT_COMMA
                    + "data2" + TEXT + ");";

            db.execSQL(CREATE_IF_NOT_EXIST + "tbl_local_files" + tbl_name);
        }

        private void createTaskInfoTable(SQLiteDatabase db) {
            String tbl_name = " (_id INTEGER PRIMARY KEY, fid LONG, " + "account" + TEXT_COMMA +

                    "task_status" + INTEGER_COMMA
                    + "local_url" + TEXT_COMMA
                    + "remote_url" + TEXT_COMMA
                    + "server_path" + TEXT_COMMA
                    + "file_name" + TEXT_COMMA + "file_type" + INTEGER_COMMA
                    + "type" + INTEGER_COMMA + "size" + LONG_COMMA + "offset_size" + LONG_COMMA
                    + "date" + LONG_COMMA + "data1" + TEXT_COMMA + "data2" + TEXT + ");";

            db.execSQL(CREATE_IF_NOT_EXIST + "tbl_task_info" + tbl_name);
        }

        /**
         * Built like the others, but it is absent from TABLE_NAMES, so onUpgrade never drops it.
         */
        private void createTypeFileTable(SQLiteDatabase db) {
            String tbl_name = " (_id INTEGER PRIMARY KEY, " + "account" + TEXT_COMMA +
                    "parent_path" + TEXT_COMMA
                    + "server_path" + TEXT_COMMA
                    + "file_name" + TEXT_COMMA +

                    "file_md5" + TEXT_COMMA
                    + "file_type" + INTEGER_COMMA
                    + "has_subfolder" + INTEGER_COMMA +

                    "thumb_url" + TEXT_COMMA
                    + "thumb_local" + TEXT_COMMA
                    + "file_size" + LONG_COMMA

                    + "server_ctime" + LONG_COMMA
                    + "server_mtime" + LONG_COMMA +

                    "data1" + TEXT_COMMA
                    + "data2" + TEXT + ");";

            db.execSQL(CREATE_IF_NOT_EXIST + "tbl_type_file" + tbl_name);
        }

        private void createDirsCachedTable(SQLiteDatabase db) {
            String tbl_name = " (_id INTEGER PRIMARY KEY, "
                    + "server_path" + TEXT_COMMA +

                    "is_cached" + INTEGER + ");";

            String sql = CREATE_IF_NOT_EXIST + "tbl_dirs_cached" + tbl_name;
            db.execSQL(sql);
        }

        private void createAccountInfoTable(SQLiteDatabase db) {
            String tbl_name = " (_id INTEGER PRIMARY KEY, "
                    + "account_type" + TEXT_COMMA +

                    "create_time" + LONG_COMMA
                    + "server_id" + TEXT_COMMA +

                    "account_uid" + LONG_COMMA
                    + "account_name" + TEXT_COMMA
                    + "nick_name" + TEXT_COMMA +

                    "image_url" + TEXT_COMMA

                    + "data1" + TEXT_COMMA
                    + "data2" + TEXT + ");";

            db.execSQL(CREATE_IF_NOT_EXIST + "tbl_account_info" + tbl_name);
        }

        /** android 升级 */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // When the versions differ, every table in TABLE_NAMES is dropped with its rows.
            // createDB then recreates them and the seed rows, and unlike onCreate it leaves the
            // shared preferences as they are.
            if (newVersion != oldVersion) {
                if (db != null) {
                    for (String table_name : TABLE_NAMES) {
                        db.execSQL("DROP TABLE IF EXISTS " + table_name);
                    }
                }
            }

            createDB(db);
        }
    }
}
