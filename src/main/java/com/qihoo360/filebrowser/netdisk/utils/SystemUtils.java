package com.qihoo360.filebrowser.netdisk.utils;

import android.os.Environment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Storage root and display formats of the file lists.
 */
public class SystemUtils {

	/** Root of the phone's own (primary external) storage, without a trailing slash. */
	public static String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath();

	/** Formats a modification time given in seconds (the netdisk tables store seconds). */
	public static String getTimeString(long mtime) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(mtime * 1000));
	}

	/** Formats a byte count with the given DecimalFormat pattern, e.g. 1536 and "0.00" give "1.50KB". */
	public static String formatUsedSpaceString(long bytes, String pattern) {
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		double value = bytes;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat(pattern).format(value) + units[unit];
	}
}
