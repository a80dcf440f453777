/*
 * Plain stand-in for an internal of the 360 stat SDK (com.qihoo.sdk.report), which is not served
 * anywhere. The first-commit json package (CommonUtil, ReportJsonBuilder) calls it; the SDK is not
 * rebuilt, so only those members are here, giving empty defaults or the value last stored.
 */
package com.qihoo.sdk.report.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPutter {
	/** Puts the value; a null value leaves the key out. */
	public static void putValue(JSONObject json, String key, Object value) throws JSONException {
		json.put(key, value);
	}
}
