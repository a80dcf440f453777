/*
 * Plain stand-in for the Qiku device-id SDK (com.dalrira.sdk.deviceid), which is not served
 * anywhere. Only the member ReportKeeper calls is here.
 */
package com.dalrira.sdk.deviceid;

import android.content.Context;

public class QKDevice {
	/** The SDK's soft id; this stand-in has none and returns "". */
	public static String getSoftId(Context context) {
		return "";
	}
}
