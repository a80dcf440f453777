/*
 * Both public checks read the connectivity service's active network. getNetworkStatus uses the
 * application instance as its context and turns the network type into a code.
 */
package com.qihoo360.feichuan.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo360.feichuan.FastTransferApplication;

/**
 * State of the phone's data connection.
 */
public class NetUtils {

	public static boolean getNetworkAvalible(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/** 0 no connection, 1 Wi-Fi, 2 mobile data. */
	public static int getNetworkStatus() {
		NetworkInfo info = activeNetwork(FastTransferApplication.getInstance());
		if (info == null || !info.isConnected()) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		// A connected network of any other type, such as Ethernet, reports 0, the same as no
		// connection.
		return info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 0;
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as no network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
