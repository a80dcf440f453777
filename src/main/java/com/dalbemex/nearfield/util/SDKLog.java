package com.dalbemex.nearfield.util;

import android.util.Log;

/**
 * The log of the library: every line goes to logcat under LogUtil.TAG.
 */
public final class SDKLog {

	public static void e(String msg) {
		Log.e(LogUtil.TAG, String.valueOf(msg));
	}

	public static void error(String msg) {
		e(msg);
	}

	public static void i(String msg) {
		Log.i(LogUtil.TAG, String.valueOf(msg));
	}

	public static void info(String msg) {
		i(msg);
	}

	public static void d(String msg) {
		Log.d(LogUtil.TAG, String.valueOf(msg));
	}

	public static void v(String msg) {
		Log.v(LogUtil.TAG, String.valueOf(msg));
	}
}
