package com.qihoo360.groupshare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.qihoo360.groupshare.core.ShareCircleManager;
import com.qihoo360.groupshare.main.SendingActivity;
import com.qihoo360.groupshare.service.ShareService;
import com.qihoo360.groupshare.setting.SettingUtils;

import java.io.File;

public class GroupShareManager {

	private static Context mApplicationContext = null;
	private static final String HTTP_PREFIX = "http://";
	/**
	 * 用于分享该app的网址
	 */
	private static String sAppDownloadUrl = Constants.DEFAULT_DOWNLOAD_URL;
	/**
	 * 用于显示的App的名称
	 */
	private static String sAppDisplayName = "360飞传";

	public static void start(Context c) {
		mApplicationContext = c.getApplicationContext();
		ShareCircleManager.getInstance(mApplicationContext);
		// Until the license dialog has been shown, the service stays stopped; only a start call
		// made after that starts it.
		if (SettingUtils.hasShowLicenseDialog(c)) {
			mApplicationContext.startService(new Intent(mApplicationContext,
					ShareService.class));
		}
	}

	public static void stop() {
		// Any exception is ignored, including the NullPointerException when start was never
		// called, and the context is cleared either way.
		try {
			mApplicationContext.stopService(new Intent(mApplicationContext,
					ShareService.class));
		} catch (Exception e) {
		}
		mApplicationContext = null;
	}

	public static Context getApplicationContext() {
		return mApplicationContext;
	}

	public static void setAppDownloadUrl(String downloadUrl) {
		if (downloadUrl != null) {
			if (downloadUrl.trim().toLowerCase().startsWith(HTTP_PREFIX)) {
				sAppDownloadUrl = downloadUrl.trim().substring(HTTP_PREFIX.length());
			} else {
				sAppDownloadUrl = downloadUrl;
			}
		}
	}

	public static String getShortAppDownloadUrl() {
		return sAppDownloadUrl;
	}

	public static String getFullAppDownloadUrl() {
		return HTTP_PREFIX + sAppDownloadUrl;
	}

	public static void setAppDisplayName(String displayName) {
		sAppDisplayName = displayName;
	}

	public static String getAppDisplayName() {
		return sAppDisplayName;
	}
	
	/**
	 * 分享某个APP应用出去的接口
	 * 
	 * @param c
	 *            ：上下文
	 * @param file
	 *            ：apk应用文件
	 */
	public static void shareAppFile(Context c, File file) {
		// 检查文件
		if (file == null || !file.exists()) {
			// A null or missing file is skipped silently without starting anything.
			return;
		}

		Intent shareIntent = new Intent(c, SendingActivity.class);
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("application/*");
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		c.startActivity(shareIntent);
	}

}
