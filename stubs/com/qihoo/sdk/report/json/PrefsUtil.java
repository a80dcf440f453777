/*
 * Plain stand-in for an internal of the 360 stat SDK (com.qihoo.sdk.report), which is not served
 * anywhere. The first-commit json package (CommonUtil, ReportJsonBuilder) calls it; the SDK is not
 * rebuilt, so only those members are here, giving empty defaults or the value last stored.
 */
package com.qihoo.sdk.report.json;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

public class PrefsUtil {
	private static final ConcurrentHashMap<String, Object> VALUES = new ConcurrentHashMap<String, Object>();

	/** Keeps the value in memory for getValue. */
	public static void putValue(Context context, String key, Object value) {
		if (value == null) {
			VALUES.remove(key);
		} else {
			VALUES.put(key, value);
		}
	}

	/** The value stored under key when it has the default's type, else the default. */
	@SuppressWarnings("unchecked")
	public static <T> T getValue(String prefsName, Context context, String key, T defValue) {
		Object v = VALUES.get(key);
		return defValue != null && defValue.getClass().isInstance(v) ? (T) v : defValue;
	}
}
