/*
 * Builds the lists of user apps, music and videos offered for sharing. getApps keeps packages
 * without FLAG_SYSTEM and has AppAccessor fill each one, dropping any it returns null for.
 * getAudioes and getVideos run the same two-column media query and hand each row to fill. fill
 * takes name and size from the file on disk and rejects rows with no path or no regular file. Each
 * cursor is closed in finally, even if filling throws.
 */
package com.qihoo360.feichuan.business;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.qihoo360.feichuan.business.media.AppAccessor;
import com.qihoo360.feichuan.business.media.model.AppInfo;
import com.qihoo360.feichuan.business.media.model.AudioInfo;
import com.qihoo360.feichuan.business.media.model.FileBaseInfo;
import com.qihoo360.feichuan.business.media.model.VideoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the apps the user installed (PackageManager) and the music and videos of the media store.
 */
public class BusinessImpl {

	/** Installed apps that are not part of the system image. */
	public ArrayList<AppInfo> getApps(Context context) {
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		for (PackageInfo pkg : packages) {
			// Packages with no application info or with FLAG_SYSTEM set are skipped, so
			// preinstalled apps stay out of the list.
			if (pkg.applicationInfo == null || (pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				continue;
			}
			AppInfo app = AppAccessor.getAppInfo(context, pkg.packageName);
			// AppAccessor returns null when the package is no longer found, e.g. removed between
			// the listing and this call.
			if (app != null) {
				apps.add(app);
			}
		}
		return apps;
	}

	public ArrayList<AudioInfo> getAudioes(Context context) {
		ArrayList<AudioInfo> audios = new ArrayList<AudioInfo>();
		Cursor cursor = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		// The resolver may return null instead of a cursor; the list is then returned empty.
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					AudioInfo audio = new AudioInfo();
					if (fill(audio, cursor)) {
						audios.add(audio);
					}
				}
			} finally {
				cursor.close();
			}
		}
		return audios;
	}

	public ArrayList<VideoInfo> getVideos(Context context) {
		ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>();
		Cursor cursor = query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					VideoInfo video = new VideoInfo();
					if (fill(video, cursor)) {
						videos.add(video);
					}
				}
			} finally {
				cursor.close();
			}
		}
		return videos;
	}

	private static Cursor query(Context context, Uri uri) {
		// Column 0 is the file path and column 1 the title; fill reads them by these indexes.
		return context.getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE }, null, null, null);
	}

	/** Name and size come from the file itself; rows whose file is gone are skipped. */
	private static boolean fill(FileBaseInfo info, Cursor cursor) {
		String path = cursor.getString(0);
		if (path == null) {
			return false;
		}
		File file = new File(path);
		if (!file.isFile()) {
			return false;
		}
		info.filePath = path;
		info.fileName = file.getName();
		info.fileSize = file.length();
		String title = cursor.getString(1);
		// A null title falls back to the file name, so the display name is never null.
		info.fileDisplayName = title != null ? title : file.getName();
		return true;
	}
}
