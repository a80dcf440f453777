/*
 * Close helpers that accept null and skip an already-closed cursor. Errors while closing are
 * logged as warnings instead of thrown, so callers can use them in finally blocks.
 */
package com.qihoo360.groupshare.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

public class DBUtil {
	private static final String TAG = DBUtil.class.getSimpleName();

	public static void close(Cursor cursor){
		try{
			if(cursor != null && !cursor.isClosed() ){
				cursor.close();
			}
		}catch(Exception e){
			MyLog.w(TAG, e.toString());
		}
	}

	public static void close(SQLiteStatement obj){
		try{
			if(obj != null){
				obj.close();
			}
		}catch(Exception e){
			MyLog.w(TAG, e.toString());
		}
	}
}
