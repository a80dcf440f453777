/*
 * Builds the upgrade-check URL from the package name, installed version code, a channel, a token
 * from TokenManager, the device model, the screen size and the OS release. getDownloadInfo fetches
 * that URL with Utils' HTTP client and parses the reply into a DownloadApkInfo. StatManager also
 * calls getUpgradeUrl, only to learn whether a URL can be built. showUpgradeDlg offers to open a
 * download URL, and hasCheckUpgrade reports whether the stored last-check time falls on today.
 */
package com.qihoo360.groupshare.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.Display;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.compat.DisplayCompat;
import com.qihoo360.groupshare.setting.SettingUtils;
import com.qihoo360.groupshare.utils.MyLog;
import com.qihoo360.groupshare.widget.ExitDialog;
import com.qihoo360.launcher.stat.TokenManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class UpgradeManager {
	
	private static final String DEFAULT_UPGRADE_CHECK_URL = "http://upgrade.service.example/_s/%s/%s/upgrade?channel=%s&token=%s&model=%s&screen=%s&android_os=%s";
	
	/**
	 * A 200 reply yields the parsed info, which can still be null. A 304 reply yields null, and
	 * any other status throws IOException. The finally block shuts down the connection manager on
	 * every path, so the client is used for exactly one request.
	 */
	public static DownloadApkInfo getDownloadInfo(Context context) throws Exception {
		String url = getUpgradeUrl(context, true);
		HttpClient client = Utils.createHttpClient();
		try {
		HttpGet request = (HttpGet)Utils.createHttpRequest(context, url, true, true);
		HttpResponse response = client.execute(request);
		DownloadApkInfo downloadInfo = null;
		int statusCode = response.getStatusLine().getStatusCode();
		if (HttpStatus.SC_OK == statusCode) {
			downloadInfo = DownloadApkInfo.parseJson(context, Utils.getResponseStream(response));
		} else if(HttpStatus.SC_NOT_MODIFIED == statusCode) {
		} else {
			throw new IOException("Error response status code:" + statusCode);
		}
		return downloadInfo;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
	
	public static String getUpgradeUrl(Context context, boolean isUpgrade) throws Exception {
		String packageName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		Display display = null;
		// Only an Activity context supplies a display; an application or service context keeps the
		// default screen string.
		if (context instanceof Activity) {
			display = ((Activity)context).getWindowManager().getDefaultDisplay();
		} else if (context instanceof FragmentActivity) {
			display = ((FragmentActivity)context).getWindowManager().getDefaultDisplay();
		}
		String screen = "320X480";
		if (display != null) {
			int screenWidth = DisplayCompat.getWidth(display);
			int screenHeight = DisplayCompat.getHeight(display);
			// A 1080 by 1920 display gives "1080X1920", with a capital X as in the default.
			screen =  new StringBuilder().append(screenWidth).append("X").append(screenHeight).toString();
		}
		// An unknown package throws NameNotFoundException out of this method; StatManager swallows
		// it, while getDownloadInfo passes it on.
		PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
		String channel = isUpgrade?"100109":"100109";
		// The placeholders take, in order, package name, version code, channel, token, model,
		// screen and OS release. Model and release are URL-encoded, so a model "MI 2" becomes
		// "MI+2". The host can be replaced through a JVM system property.
		String url = String.format(DEFAULT_UPGRADE_CHECK_URL.replace("upgrade.service.example", System.getProperty("host.upgrade.service.example", "upgrade.service.example")), packageName, pi.versionCode, channel, TokenManager.getInstance(context).getAndReportToken(), URLEncoder.encode(Build.MODEL), screen, URLEncoder.encode(Build.VERSION.RELEASE));
		MyLog.d("xxf", "upgrade url:"+url);
		return url;
	}
	
	/**
	 * Confirming opens the URL with ACTION_VIEW. Cancelling has no listener, so it only dismisses
	 * the dialog.
	 */
	public static void showUpgradeDlg(Context context, final String downloadUrl) {
		ExitDialog dlg = new ExitDialog(context, R.string.qihoo_fc_upgrade_dlg_title, R.string.qihoo_fc_upgrade_dlg_content, R.string.qihoo_fc_sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(downloadUrl));
				try {
					// If no app can handle the URL, the exception is ignored and nothing is
					// opened.
					context.startActivity(i);
				} catch (Exception ingored) {}
			}
		}, R.string.qihoo_fc_cancel, null);
		dlg.show();
	}
	
	/**
	 * Uses the same local-calendar-day comparison as StatManager; this method only reads the
	 * stored time and never writes it.
	 */
	public static boolean hasCheckUpgrade(Context context) {
		long lastCheckTime = SettingUtils.getLastCheckUpgradeTime(context);
		if (lastCheckTime > 0L) {
			Calendar pre = Calendar.getInstance();
			pre.setTimeInMillis(lastCheckTime);
			Calendar now = Calendar.getInstance();
			if (now.get(Calendar.YEAR) == pre.get(Calendar.YEAR)
					&& now.get(Calendar.MONTH) == pre.get(Calendar.MONTH)
					&& now.get(Calendar.DATE) == pre.get(Calendar.DATE)) {
				return true;
			}
		}
		return false;
	}
}
