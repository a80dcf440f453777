/*
 * Collects the installed non-system apps whose APK file still exists on a background thread and
 * turns each into an AppFragment.AppEntry holding the APK file, icon, label and package name. It
 * sorts the entries by label and stores the list in the caller's QueryAppObject. It then posts
 * that object as msg.obj with what 101 through the WeakHandler, so the receiver reads mList on the
 * handler's thread.
 */
package com.qihoo360.groupshare.fragment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo360.groupshare.app.WeakHandler;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class QueryAppThread extends Thread {
	private final Context mContext;
	private final QueryAppObject mQueryObject;
	private final WeakHandler mHandler;
	/**
	 * Compares labels with a Collator for Locale.CHINA rather than by raw char values. The
	 * comparator is an instance field, so each thread object builds its own Collator.
	 */
	public final Comparator<AppFragment.AppEntry> ALPHA_COMPARATOR = new Comparator<AppFragment.AppEntry>() {
		private final Collator sCollator = Collator.getInstance(Locale.CHINA);
		@Override
		public int compare(AppFragment.AppEntry object1, AppFragment.AppEntry object2) {
			return sCollator.compare(object1.label, object2.label);
		}
	};
	
	public QueryAppThread(Context context, WeakHandler handler, QueryAppObject queryObject) {
		// Keeps the application context, so the running thread never holds the context it was
		// given.
		mContext = context.getApplicationContext();
		mHandler = handler;
		mQueryObject = queryObject;
	}
	
	@Override
	public void run() {
		PackageManager mgr = mContext.getPackageManager();
		List<ApplicationInfo> apps = mgr.getInstalledApplications(8704);
		// A null result is treated as an empty list, so the loop runs zero times and an empty,
		// sorted list is still posted.
		if (apps == null) {
			apps = new ArrayList<ApplicationInfo>();
		}
		final List<AppFragment.AppEntry> result = new ArrayList<AppFragment.AppEntry>();
		for (int i=0; i<apps.size(); i++) {
			ApplicationInfo info = apps.get(i);
			// Only apps without FLAG_SYSTEM get past this check, and of those only ones with a
			// nonempty sourceDir that exists on disk.
			if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				if (TextUtils.isEmpty(info.sourceDir)) {
					continue;
				}
				File apk = new File(info.sourceDir);
				if (apk.exists()) {
					AppFragment.AppEntry app = new AppFragment.AppEntry();
					app.apkFile = apk;
					app.icon = info.loadIcon(mgr);
					CharSequence label = info.loadLabel(mgr);
					// Falls back to the package name when loadLabel returns null, so the
					// comparator always gets a label.
					app.label = label != null ? label.toString() : info.packageName;
					app.packageName = info.packageName;
					result.add(app);
				}
			}
		}
		Collections.sort(result, ALPHA_COMPARATOR);
		
		// The list is stored before the message is sent, so the handler never sees the object
		// without its result.
		mQueryObject.mList = result;
		Message msg = mHandler.obtainMessage(101);
		msg.obj = mQueryObject;
		mHandler.sendMessage(msg);
	}
}
