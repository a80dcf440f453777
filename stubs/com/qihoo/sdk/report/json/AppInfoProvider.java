/*
 * Plain stand-in for an internal of the 360 stat SDK (com.qihoo.sdk.report), which is not served
 * anywhere. The first-commit json package (CommonUtil, ReportJsonBuilder) calls it; the SDK is not
 * rebuilt, so only those members are here, giving empty defaults or the value last stored.
 */
package com.qihoo.sdk.report.json;

import android.content.Context;

import com.qihoo.sdk.report.QHStatAgent;

public class AppInfoProvider {
	private static volatile String imei2;

	/** The SDK's own application context; this stand-in is never given one. */
	public static Context getAppContext() {
		return null;
	}

	public static String getVersionName() {
		return "";
	}

	/** Upload limits: -1, no limit known. */
	public static long getWifiUploadLimit(Context context, QHStatAgent.DataUploadLevel level) {
		return -1;
	}

	public static long get3gUploadLimit(Context context, QHStatAgent.DataUploadLevel level) {
		return -1;
	}

	public static long get4gUploadLimit(Context context, QHStatAgent.DataUploadLevel level) {
		return -1;
	}

	public static long getDefaultUploadLimit(Context context, QHStatAgent.DataUploadLevel level) {
		return -1;
	}

	/** No report bits set. */
	public static long getReportMask(Context context) {
		return 0;
	}

	public static long getUploadInterval(Context context) {
		return 0;
	}

	/** null: the SDK's log file is not kept. */
	public static String getLogFilePath() {
		return null;
	}

	public static String getCachedImei2(Context context) {
		return imei2;
	}

	public static void saveImei2(Context context, String value) {
		imei2 = value;
	}
}
