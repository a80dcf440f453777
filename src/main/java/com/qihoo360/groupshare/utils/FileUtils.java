package com.qihoo360.groupshare.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * File helpers of the group share program. formatFileSize, getExtension(File), getExtensionName
 * and getFileName are the ones of the group transfer program's FileUtils, inherited from it.
 */
public class FileUtils extends com.qihoo360.feichuan.util.FileUtils {

	/** The names of the files in dir, each mapped to 0, the last copy number given out for it. */
	public static Map<String, Integer> getDirFileNameMap(String dir) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		String[] names = new File(dir).list();
		if (names != null) {
			for (String name : names) {
				map.put(name, 0);
			}
		}
		return map;
	}

	/**
	 * A name that is not in the map yet, which is then added to it: the name itself, else
	 * "base(n).ext" with the next free n ("a.txt" gives "a(1).txt", then "a(2).txt").
	 */
	public static String getNewFileNameFromMap(Map<String, Integer> map, String name) {
		if (!map.containsKey(name)) {
			map.put(name, 0);
			return name;
		}
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		int n = map.get(name);
		String newName;
		do {
			n++;
			newName = base + "(" + n + ")" + ext;
		} while (map.containsKey(newName));
		map.put(name, n);
		map.put(newName, 0);
		return newName;
	}

	/**
	 * The sender's display name with the received file's extension ("微信" and "base(1).apk" give
	 * "微信.apk"); the received name when there is no display name.
	 */
	public static String getDisplayName(String recvName, String displayName) {
		if (TextUtils.isEmpty(displayName)) {
			return recvName;
		}
		String ext = getExtension(recvName);
		if (TextUtils.isEmpty(ext) || displayName.toLowerCase().endsWith("." + ext)) {
			return displayName;
		}
		return displayName + "." + ext;
	}

	/** The package name of the APK file at path, or null when it can't be read as one. */
	public static String getPackageNameFromFile(Context context, String path) {
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
		return info == null ? null : info.packageName;
	}

	/** Has the media scanner add (or refresh) the file at path in the media store. */
	public static void insertToMedia(Context context, String path) {
		refreshFileToMediaDB(context, new File(path));
	}

	/** Has the media scanner drop the media store entry of the file at path, deleted before. */
	public static void delFromMedia(Context context, String path) {
		refreshFileToMediaDB(context, new File(path));
	}
}
