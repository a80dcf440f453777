package com.qihoo360.groupshare.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.qihoo360.feichuan.util.NetUtils;

/**
 * Network state: whether a data connection is up (for the upgrade check) and whether the Wi-Fi radio
 * is on (needed to search share circles).
 */
public class NetworkUtils {

	public static boolean isNetworkAvailable(Context context) {
		return NetUtils.getNetworkAvalible(context);
	}

	public static boolean isWifiAvailable(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wm != null && wm.isWifiEnabled();
	}

	public static void openWifi(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			wm.setWifiEnabled(true);
		}
	}
}
