/*
 * Stand-in for the qikulog logging library (com.qihoo360.qikulog), which is not served anywhere.
 * Static logging calls. Until initLog is called, lines go straight to logcat; afterwards they go to
 * the given appender, dropping those below the given level (android.util.Log priorities).
 * error and info are other names for e and i.
 */
package com.qihoo360.qikulog;

public final class Log {
	private static volatile Appender appender;
	private static volatile int minLevel = android.util.Log.VERBOSE;

	private Log() {
	}

	public static void initLog(Appender a, int level) {
		minLevel = level;
		appender = a;
	}

	public static void d(String tag, String msg) {
		log(android.util.Log.DEBUG, tag, msg, null);
	}

	public static void i(String tag, String msg) {
		log(android.util.Log.INFO, tag, msg, null);
	}

	public static void info(String tag, String msg) {
		log(android.util.Log.INFO, tag, msg, null);
	}

	public static void info(String msg) {
		log(android.util.Log.INFO, "info", msg, null);
	}

	public static void w(String tag, String msg) {
		log(android.util.Log.WARN, tag, msg, null);
	}

	public static void e(String tag, String msg) {
		log(android.util.Log.ERROR, tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		log(android.util.Log.ERROR, tag, msg, tr);
	}

	public static void error(String tag, String msg) {
		log(android.util.Log.ERROR, tag, msg, null);
	}

	public static void error(String tag, String msg, Throwable tr) {
		log(android.util.Log.ERROR, tag, msg, tr);
	}

	private static void log(int level, String tag, String msg, Throwable tr) {
		if (level < minLevel) {
			return;
		}
		msg = String.valueOf(msg); // logcat refuses a null message
		Appender a = appender;
		if (a != null) {
			a.append(level, tag, msg, tr);
		} else if (tr != null) {
			android.util.Log.println(level, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
		} else {
			android.util.Log.println(level, tag, msg);
		}
	}
}
