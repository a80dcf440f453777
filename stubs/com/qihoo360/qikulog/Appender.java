/*
 * Stand-in for the qikulog logging library (com.qihoo360.qikulog), which is not served anywhere.
 * Only the members the app calls are written. An Appender is one place a log line goes to.
 */
package com.qihoo360.qikulog;

public interface Appender {
	/** level is one of the android.util.Log priorities (VERBOSE 2 .. ERROR 6); tr may be null. */
	void append(int level, String tag, String msg, Throwable tr);
}
