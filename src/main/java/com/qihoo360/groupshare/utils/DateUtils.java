/*
 * Formats a Date as "yyyy-MM-dd HH:mm" in the English locale, building a new SimpleDateFormat on
 * each call so callers never share a formatter.
 */
package com.qihoo360.groupshare.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 操作date的工具类
 */
public class DateUtils {

	private DateUtils() {

	}

	public static String formatDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
		return format.format(date);
	}
}
