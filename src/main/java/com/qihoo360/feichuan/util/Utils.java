package com.qihoo360.feichuan.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers of the group transfer program.
 */
public class Utils {

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/** Little-endian 4 bytes, the framing of the album stream (NanoHTTPServer / HttpEngineLite). */
	public static byte[] int2bytes(int num) {
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			bytes[i] = (byte) ((num >> (i * 8)) & 0xff);
		}
		return bytes;
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	/** Deletes a file or a folder with everything in it. */
	public static void deleteFolder(String path) {
		if (path != null) {
			delete(new File(path));
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** A size such as "1.5MB". */
	public static String sizeToString(long size) {
		return FileUtils.formatFileSize(size, 1);
	}

	/** A storage size such as "12.3GB". */
	public static String sizeToStringDu(long size) {
		return sizeToStringDu(size, false);
	}

	/** A storage size; whole gives no decimals (a capacity such as "32GB"). */
	public static String sizeToStringDu(long size, boolean whole) {
		return FileUtils.formatFileSize(size, whole ? 0 : 1);
	}

	/** Date and time such as "2016-05-20 14:03". */
	public static String formatDate(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
	}

	/** This app's package info (versionCode, versionName). */
	public static PackageInfo getAppVersionInfor(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** The stats channel; the same one the user record carries (UserCenter). */
	public static String getChannelID() {
		return "360";
	}

	/** True when a VPN interface (tun / ppp) is up. */
	public static boolean isVpnUsed() {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				String name = intf.getName();
				if (intf.isUp() && (name.startsWith("tun") || name.startsWith("ppp"))) {
					return true;
				}
			}
		} catch (SocketException e) {
			// no interfaces to look at
		}
		return false;
	}
}
