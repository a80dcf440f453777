/*
 * Opens the user license or the privacy policy page in a browser, picking the Chinese or the
 * English page from the default locale. The index chooses the page from one of two parallel
 * two-entry arrays.
 */
package com.qihoo360.feichuan.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class UserLicenseAndPolicy {

	private static final String TAG = "UserLicenseAndPolicy";

	private static final String[] DEFAULT_PATH = {
		// user license
		"http://www.vendor.example/os/fuwuxieyi_en.html",
		// privacy policy
		"http://www.vendor.example/os/baohuzhengce_en.html",
	};
	
	private static final String[] CHINESE_DEFAULT_PATH = {
		// user license
		"http://www.vendor.example/os/fuwuxieyi.html",
		// privacy policy
		"http://www.vendor.example/os/baohuzhengce.html",
	};
	
	
	/**
	 * Only simplified-Chinese mainland locales or plain "zh" match. For example, zh_TW is neither
	 * zh_CN nor bare Chinese, so it gets the English pages.
	 */
	public static boolean isChineseLocale() {
		return (Locale.getDefault().equals(Locale.CHINA) 
				|| Locale.getDefault().toString().contains("zh_CN") 
				|| Locale.getDefault().toString().contains("zh-CN") 
				|| Locale.getDefault().equals(Locale.CHINESE));
	}

	/**
	 * The index must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException before the
	 * try block is reached.
	 */
	public static void viewLicenseOrPolicy(Context context, int index) {
		String path;
		if (isChineseLocale()) {
			path = CHINESE_DEFAULT_PATH[index];
		} else {
			path = DEFAULT_PATH[index];
		}
		path = path.replace("www.vendor.example", System.getProperty("host.www.vendor.example", "www.vendor.example"));
		if (TextUtils.isEmpty(path)) {
			Log.e(TAG, "view License Or Policy path is null");
			return;
		}
		
		// A failure to start the activity, for example when no app handles ACTION_VIEW for the
		// URL, is logged and not rethrown.
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri content_url = Uri.parse(path);
			intent.setData(content_url);
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "Failed to view info : ", e);
		}
		
	}

}
