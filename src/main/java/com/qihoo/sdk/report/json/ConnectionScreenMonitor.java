/*
 * Keeps a static set of listeners and one broadcast receiver for connectivity changes, screen on
 * and screen off. addListener stores the listener and registers the receiver on the first call.
 * Each matching broadcast reads the network type and availability once, then calls the matching
 * callback on each listener with those values.
 */
package com.qihoo.sdk.report.json;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.Collection;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Iterator;

public class ConnectionScreenMonitor {

	/**
	 * Guards against registering the receiver twice. Nothing in this class resets it, so the
	 * receiver stays registered for the life of the process.
	 */
	private static boolean receiverRegistered = false;

	private static Collection listeners;

	public static void addListener(Context context, ConnectionScreenListener l) {
		if (listeners == null) {
			// A HashSet ignores a listener added twice and gives no fixed notification order.
			listeners = new HashSet();
		}

		// The listener must be stored before registerReceiver2 runs, because its log line reads
		// listeners.size().
		listeners.add(l);

		registerReceiver2(context);
	}

	private static void registerReceiver2(Context context) {
		CommonUtil.logDebug("BM", "StartRegisterReceiver:"
				+ receiverRegistered + ",listeners.size:" + listeners.size());
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter();

			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);

			// Registered on the application context so the registration is not tied to the
			// caller's own context, such as an Activity.
			context.getApplicationContext().registerReceiver(receiver, filter);
			receiverRegistered = true;
		}
		CommonUtil.logDebug("BM", "EndRegisterReceiver:" + receiverRegistered
				+ ",listeners.size:" + listeners.size());
	}

	private static BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			CommonUtil.logDebug("BM", action);
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				CommonUtil.logDebug("BM", "网络状态已经改变");
				notifyListeners(context, action);
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				CommonUtil.logDebug("BM", "屏幕已解锁");
				notifyListeners(context, action);
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				CommonUtil.logDebug("BM", "已锁屏");
				notifyListeners(context, action);
			}
		}
	};

	private static void notifyListeners(Context context, String action) {
		// notify all observers
		try {
			int networkType = CommonUtil.getNetworkType2(context);
			boolean isConnected = CommonUtil.isNetworkAvailable(context);
			// An exception from one listener ends the loop, so listeners after it miss this
			// broadcast; the error is only logged.
			Iterator iter = listeners.iterator();
			while (iter.hasNext()) {
				ConnectionScreenListener l = (ConnectionScreenListener) iter
						.next();
				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					l.onConnectivityChanged(isConnected, networkType);
				} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
					l.onScreenOn(isConnected, networkType);
				} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					l.onScreenOff(isConnected, networkType);
				}
			}
		} catch (Exception e) {
			CommonUtil.logError("BM", "", e);
		}
	}

	public interface ConnectionScreenListener extends EventListener {
		void onConnectivityChanged(boolean isConnected, int networkType);

		void onScreenOn(boolean isConnected, int networkType);

		void onScreenOff(boolean isConnected, int networkType);
	}
}
