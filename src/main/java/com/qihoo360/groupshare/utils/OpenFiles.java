package com.qihoo360.groupshare.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.qihoo360.groupshare.R;

import java.io.File;

/**
 * Opening a received or shared file with the app the system picks for its type.
 */
public class OpenFiles {

	/** Views the file (installs an APK) with the app for its MIME type; a toast when that fails. */
	public static void openPointFile(Context context, File file) {
		if (!file.exists()) {
			ToastUtils.showToast(context, R.string.qihoo_fc_file_not_exist);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// needed when the context is not an activity
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), MimeTypeUtils.getMimetype(file));
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			ToastUtils.showToast(context, R.string.qihoo_fc_open_failed);
		}
	}

	/** Whether the name ends with one of the endings, ignoring case. */
	public static boolean checkEndsWithInStringArray(String name, String[] endings) {
		String lower = name.toLowerCase();
		for (String ending : endings) {
			if (lower.endsWith(ending.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
