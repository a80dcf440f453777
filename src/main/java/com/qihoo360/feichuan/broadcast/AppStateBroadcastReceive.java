package com.qihoo360.feichuan.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.qihoo360.feichuan.FastTransferApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered listeners when a package is installed, removed or replaced. One instance is
 * registered on the application while any listener is registered (apps targeting API 26+ get no
 * package broadcasts through the manifest). The steps of an update (removed and added, both with
 * EXTRA_REPLACING) are reported once, as a replace.
 */
public class AppStateBroadcastReceive extends BroadcastReceiver {

	public interface IAppStatusManagerListener {
		void onAppInstall(String packageName);

		void onAppUninstall(String packageName);

		void onAppReplace(String packageName);
	}

	private static final List<IAppStatusManagerListener> listeners = new ArrayList<IAppStatusManagerListener>();
	private static AppStateBroadcastReceive registered;

	public static synchronized void addManagerListener(IAppStatusManagerListener listener) {
		if (listener == null || listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);
		if (registered == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			filter.addDataScheme("package");
			registered = new AppStateBroadcastReceive();
			FastTransferApplication.getInstance().registerReceiver(registered, filter);
		}
	}

	public static synchronized void removeManagerListener(IAppStatusManagerListener listener) {
		listeners.remove(listener);
		if (listeners.isEmpty() && registered != null) {
			FastTransferApplication.getInstance().unregisterReceiver(registered);
			registered = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Uri data = intent.getData();
		if (data == null) {
			return;
		}
		String packageName = data.getSchemeSpecificPart();
		boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		List<IAppStatusManagerListener> copy;
		synchronized (AppStateBroadcastReceive.class) {
			copy = new ArrayList<IAppStatusManagerListener>(listeners);
		}
		for (IAppStatusManagerListener listener : copy) {
			if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
				listener.onAppReplace(packageName);
			} else if (!replacing && Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
				listener.onAppInstall(packageName);
			} else if (!replacing && Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
				listener.onAppUninstall(packageName);
			}
		}
	}
}
