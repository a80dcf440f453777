package com.qihoo360.groupshare.utils;

import android.util.Log;

/**
 * Logging of the group share program to logcat; calls without a tag use "GroupShare".
 */
public class MyLog {

	private static final String TAG = "GroupShare";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}
