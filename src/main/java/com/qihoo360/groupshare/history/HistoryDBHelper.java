/*
 * Creates and opens the SQLite database for share history: one table whose rows hold an
 * auto-increment id, path, name, size, time, type, file type and thumbnail path.
 */
package com.qihoo360.groupshare.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class HistoryDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "share_history.db";
    public static final String TABEL_NAME = "history";
    private static final int DATABASE_VERSION = 1;

    public HistoryDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS keeps creation harmless on an existing table; name, size, time, type and
        // file_type are NOT NULL, so inserts must supply them, while path and thumb_path may be
        // null.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + TABEL_NAME
                + "("
                + BaseColumns._ID
                + "  INTEGER PRIMARY KEY AUTOINCREMENT, path VARCHAR , name VARCHAR NOT NULL, size LONG NOT NULL,"
                + "time LONG NOT NULL,type INTEGER NOT NULL,file_type INTEGER NOT NULL, thumb_path VARCHAR)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
