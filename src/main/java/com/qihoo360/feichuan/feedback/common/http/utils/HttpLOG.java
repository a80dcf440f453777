/*
 * Static wrappers that pass a tag, a message and an optional throwable unchanged to the matching
 * android.util.Log level.
 */
package com.qihoo360.feichuan.feedback.common.http.utils;

import android.util.Log;

/**
 * Logging of the feedback module.
 */
public class HttpLOG {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
