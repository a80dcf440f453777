/*
 * Plain stand-in for the 360 stat SDK (com.qihoo.sdk.report), which is not served anywhere. The
 * analytics SDK is not rebuilt: only the members the first-commit proxies call are here; they do
 * nothing, except that a value a setter stores is what the matching getter returns.
 */
package com.qihoo.sdk.report.upload;

import android.content.Context;

public class ReportScheduler {
	private static final ReportScheduler INSTANCE = new ReportScheduler();

	public static ReportScheduler getInstance(Context context) {
		return INSTANCE;
	}

	public void uploadNow() {
	}

	public void schedule(long interval) {
	}

	public void flush() {
	}
}
