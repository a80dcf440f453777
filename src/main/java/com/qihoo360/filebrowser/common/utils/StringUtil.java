/*
 * Tells whether a string is null or has zero characters.
 */
package com.qihoo360.filebrowser.common.utils;

public final class StringUtil {

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
