/*
 * Plain stand-in for an internal of the 360 stat SDK (com.qihoo.sdk.report), which is not served
 * anywhere. The first-commit json package (CommonUtil, ReportJsonBuilder) calls it; the SDK is not
 * rebuilt, so only those members are here, giving empty defaults or the value last stored.
 */
package com.qihoo.sdk.report.json;

import android.content.Context;

public class SessionProvider {
	/** null: no session is tracked. */
	public static String getSessionId(Context context) {
		return null;
	}
}
