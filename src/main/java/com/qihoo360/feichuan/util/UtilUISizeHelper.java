/*
 * Converts a dp value to whole pixels by delegating to Utils.dip2px.
 */
package com.qihoo360.feichuan.util;

import android.content.Context;

/**
 * Size conversions for views.
 */
public class UtilUISizeHelper {

	public static int dpTopx(Context context, int dp) {
		return Utils.dip2px(context, dp);
	}
}
