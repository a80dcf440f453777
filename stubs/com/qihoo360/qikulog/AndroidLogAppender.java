/*
 * Stand-in for the qikulog logging library (com.qihoo360.qikulog), which is not served anywhere.
 * Writes lines to logcat under the appender's own tag, the caller's tag leading the message, so the
 * app's log can be filtered by one tag. Lines below the set level are dropped.
 */
package com.qihoo360.qikulog;

public class AndroidLogAppender implements Appender {
	private final String tag;
	private int logLevel;

	public AndroidLogAppender(String tag) {
		this.tag = tag;
	}

	public void setLogLevel(int level) {
		this.logLevel = level;
	}

	@Override
	public void append(int level, String msgTag, String msg, Throwable tr) {
		if (level < logLevel) {
			return;
		}
		String text = "[" + msgTag + "] " + msg;
		if (tr != null) {
			text += '\n' + android.util.Log.getStackTraceString(tr);
		}
		android.util.Log.println(level, tag, text);
	}
}
