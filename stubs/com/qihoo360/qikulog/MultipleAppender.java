/*
 * Stand-in for the qikulog logging library (com.qihoo360.qikulog), which is not served anywhere.
 * Hands every line on to each appender added, in the order they were added.
 */
package com.qihoo360.qikulog;

import java.util.concurrent.CopyOnWriteArrayList;

public class MultipleAppender implements Appender {
	private final CopyOnWriteArrayList<Appender> appenders = new CopyOnWriteArrayList<Appender>();

	public void addAppender(Appender appender) {
		if (appender != null) {
			appenders.add(appender);
		}
	}

	@Override
	public void append(int level, String tag, String msg, Throwable tr) {
		for (Appender a : appenders) {
			a.append(level, tag, msg, tr);
		}
	}
}
