/*
 * Plain stand-in for an internal of the 360 stat SDK (com.qihoo.sdk.report), which is not served
 * anywhere. The first-commit json package (CommonUtil, ReportJsonBuilder) calls it; the SDK is not
 * rebuilt, so only those members are here, giving empty defaults or the value last stored.
 */
package com.qihoo.sdk.report.json;

import android.content.Context;

import org.json.JSONObject;

public class HeaderBuilder {
	/** An empty header: the SDK's device fields are not gathered. */
	public static JSONObject buildHeader(Context context, String appKey, boolean full) {
		return new JSONObject();
	}
}
