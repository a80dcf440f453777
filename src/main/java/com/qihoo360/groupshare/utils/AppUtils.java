/*
 * Inspects device state for the app: which activity or package is in the foreground, whether the
 * screen is locked, which home launchers are installed, and whether a package is present. The
 * foreground checks read the single top task from ActivityManager.getRunningTasks(1), a deprecated
 * call that on recent Android versions only reports the caller's own tasks. System services are
 * always fetched through the application context by getSystemService. The remaining helpers open
 * the app's details screen, register broadcast receivers and read version and ROM information.
 */
package com.qihoo360.groupshare.utils;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class AppUtils {
	/**
	 * Matched against the top activity's class name by exact equality, with no prefix matching.
	 */
	private static String[] LOCK_SCREEN_NAME = {
		"com.qihoo360.launcher.screenlock.ScreenLockActivity",
		"com.jiubang.goscreenlock.activity.LockScreenActivity",
		"com.innowebtech.g0t0.Goto",
		"com.miui.home.lockscreen.LockscreenActivity",
		"cn.mobgo.lockgo.LockGo",
		"com.nanoha.MyLockScreen.CircleLockScreen",
		"com.nanoha.ziplock.ZipperLockScreen",
		"com.qihoo360.launcher.screenlock.FullscreenActivity",
		"com.jiubang.goscreenlock.activity.FullScreenActivity",
		"com.qihoo360.launcher.screenlock.core.LockScreenActivity",
		"com.mobint.locker",
		"com.qiigame.flocker.lockscreen.LockscreenActivity"
	};
	
	public static String[] SHOW_APP_DETAILS_SETTINGS_TIP_MODELS = {"MI 2", "MI 2S"};
	public static String[] SHOW_APP_DETAILS_SETTINGS_TIP_DEVICE = {"HM"};
	/* first check the activity name, then check the keyguard status
	 */
	@SuppressWarnings("deprecation")
	public static boolean isSceenLockLocked(Context context) {
		// Starts true, so a matching lock activity returns true and a missing keyguard service
		// also yields true.
		boolean bResult = true;
		String topActivity = getTopActivityName(context);
		for (int i = 0; i < LOCK_SCREEN_NAME.length; ++i) {
			if (LOCK_SCREEN_NAME[i].equals(topActivity)) {
				return bResult;
			}
		}
		
		KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(context, Context.KEYGUARD_SERVICE);
		if(mKeyguardManager != null) {
			bResult = mKeyguardManager.inKeyguardRestrictedInputMode();
		}
		return bResult;
    }
	
	@SuppressWarnings("deprecation")
	public static boolean isOnLanucherActivity(Context context) {
		String top_pkg = "";
		ActivityManager activityManager = (ActivityManager) getSystemService(context, Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> lstTask = activityManager.getRunningTasks(1);
		if (lstTask != null && lstTask.size() > 0) {
			ComponentName topActivityComp = lstTask.get(0).topActivity;
			// A null top component keeps the package "", which no launcher entry is expected to
			// match, so the result is false.
			top_pkg = topActivityComp != null ? topActivityComp.getPackageName() : top_pkg;
			if (topActivityComp != null && top_pkg != null
					&& (top_pkg.equals("com.qihoo360.mobilesafe") || top_pkg.startsWith("com.qihoo360.mobilesafe_"))) {
				String name = topActivityComp.getClassName();
				if (name != null) {
					if (name.equals("com.qihoo360.mobilesafe.assist.widget.ChangeBrightness")) {
						return true;
					} else if (name.equals("com.qihoo360.mobilesafe.switcher.SwitcherActivity")) {
						return true;
					}
				}
			}
		}

		List<String> lanucherList = getHomeLauncherPackages(context);
		if (lanucherList.contains(top_pkg)) {
			return true;
		}

		return false;
	}
	
	public static boolean isOnMyAppActivity(Context context) {
		String topApp = getTopAppPackageName(context);
		String myApp = context.getApplicationContext().getPackageName();
		// Compares against the application's package name, so any activity of this app counts.
		return topApp.equals(myApp);
	}
	
	@SuppressWarnings("deprecation")
	private static String getTopAppPackageName(Context context) {
		String top_pkg = "";
		ActivityManager activityManager = (ActivityManager) getSystemService(context, Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> lstTask = activityManager.getRunningTasks(1);
		if (lstTask != null && lstTask.size() > 0) {
			ComponentName topActivityComp = lstTask.get(0).topActivity;
			top_pkg = topActivityComp.getPackageName();
		}
		
		return top_pkg;
	}

	/**
	 * 获取系统中的桌面应用包名，默认桌面排在首位
	 * @param context
	 * @return
	 */
	public static ArrayList<String> getHomeLauncherPackages(Context context) {
		// Resolves activities for MAIN with HOME category using MATCH_DEFAULT_ONLY; if the query
		// throws, an empty list is used and an empty result returned.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> list;
		try {
			list = context.getPackageManager().queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
		} catch (Exception e) {
			list = new ArrayList<ResolveInfo>(1);
		}
		ArrayList<String> ret = new ArrayList<String>();
		if (list != null && list.size() > 0) {
			for (ResolveInfo resolveInfo : list) {
				try {
					// An entry that throws is skipped without dropping the others. One hard-coded
					// package is excluded. An entry flagged isDefault is inserted at index 0, so
					// with several such entries the last one seen ends up first.
					String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
					// 排除掉 com.kingsoft
					if ("com.kingsoft".equals(pkgName)) {
						continue;
					} else if (resolveInfo.isDefault) {
						// preferred home launcher goes first
						ret.add(0, pkgName);
					} else {
						ret.add(pkgName);
					}
				} catch (Exception ex) {
				}
			}
			return ret;
		}
		return ret;
	}
	
	/**
	 * Returns "" when the service is unavailable or no task is reported; otherwise the top
	 * activity's full class name.
	 */
	public static String getTopActivityName(Context context) {
		String bResult = "";
		ActivityManager activityManager = (ActivityManager) getSystemService(context, Context.ACTIVITY_SERVICE);
		if (activityManager == null) {
			return bResult;
		}
		List<ActivityManager.RunningTaskInfo> lstTask = activityManager.getRunningTasks(1);
		if (lstTask != null && lstTask.size() > 0) {
			bResult = lstTask.get(0).topActivity.getClassName();
		}
		return bResult;
	}
	
	public static Object getSystemService(Context context, String key) {
		return context.getApplicationContext().getSystemService(key);
	}
	
	/**
	 * A null name gives false. The app's own package gives true without querying PackageManager.
	 * An unknown package gives false, and each lookup result is logged.
	 */
	public static boolean isApkInstalled(Context mContext, String packageName) {
		boolean result = false;
		if (packageName != null) {
			if (mContext.getPackageName().equals(packageName)) {
				result = true;
			} else {
				try {
					PackageManager pm = mContext.getPackageManager();
					PackageInfo pi = pm.getPackageInfo(packageName, 0);
					if (pi != null) {
						result = true;
					}
				} catch (PackageManager.NameNotFoundException e) {
					result = false;
				}
				MyLog.d("isApkInstalled", new StringBuilder(packageName).append(" , ").append(result).toString());
			}
		}
		return result;
	}
	
	/**
	 * The intent names the system Settings component explicitly; this method does not catch the
	 * exception thrown if that activity cannot be started.
	 */
	public static void openAppDetailsSettings(Context context) {
		if (context != null) {
			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.parse("package:" + context.getPackageName());
			intent.setData(uri);
			intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails"));
			context.startActivity(intent);
		}
	}
	
	/** Registers a receiver for broadcasts that are not the system's; Android 14 requires saying who may send them. */
	public static void registerExportedReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the overload with RECEIVER_EXPORTED is used; older levels fall back to the
		// two-argument form.
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * The result depends only on the ROM fingerprint check.
	 */
	public static boolean isShowAppDetailsSettingsTipModel() {
		return isMiuiRom();
	}
	
	public static String getVersionName(Context context) {
		// "v1.2.0" is returned only when context is null or the lookup fails. A package whose
		// versionName is null makes this return null.
		String versionName = "v1.2.0";
		if (context != null) {
			PackageManager pm = context.getPackageManager();
			try {
				PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
				if (pInfo != null) {
					versionName = pInfo.versionName;
				}
			} catch (PackageManager.NameNotFoundException e) {}
		}
		return versionName;
	}
	
	public static boolean isMiuiRom() {
		// A null fingerprint is treated as "", and matching is case-insensitive because the string
		// is lowercased first.
		String finger = (Build.FINGERPRINT != null) ? Build.FINGERPRINT.toLowerCase() : "";
		return finger.contains("miui") || finger.contains("xiaomi");
	}
}
