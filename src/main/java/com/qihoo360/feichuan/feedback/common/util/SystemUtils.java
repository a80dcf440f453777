/*
 * Collects device and app facts for feedback: network type and availability, Wi-Fi state, a device
 * ID, device model, and app version and package name. getDeviceId prefers the telephony ID. When
 * that is empty or all zeros, getCustomAndSync reads an ID kept in system settings under two keys.
 * Failing that, it generates an ID from MAC address, Android ID, serial or timestamp and writes it
 * back so later calls reuse it. valid is the shared test: non-empty and not made only of zeros.
 */
package com.qihoo360.feichuan.feedback.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.qihoo360.feichuan.feedback.common.http.utils.HttpLOG;
import com.qihoo360.qikulog.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemUtils {
	
	private static final String TAG = "SystemUtils";
	/**
	 * 获取联网方式. 格式：TypeName/ExtraName
	 * 
	 * @param ctx
	 *            上下文
	 * @return 网络类型
	 */
	public static String getNetworkType(Context ctx) {
		// Stays "unknown" for a null context, a missing connectivity service or no active network;
		// getNetworkAvalible depends on this exact string.
		String netType = "unknown";
		if (ctx == null) {
		    HttpLOG.w(TAG, "get network type failed(null context)");
		} else {
			ConnectivityManager connMgr = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connMgr == null) {
			    HttpLOG.e(TAG, "get connectivity manager failed");
			} else {
				NetworkInfo info = connMgr.getActiveNetworkInfo();
				if (info != null) {
					String typeName = info.getTypeName();
					String subType = info.getSubtypeName();
					String extraName = info.getExtraInfo();
					// Example: type "MOBILE", subtype "LTE", extra info "net" gives
					// "MOBILE(LTE)/net"; with an empty subtype it gives "MOBILE/net".
					if (TextUtils.isEmpty(subType)) {
						netType = typeName + "/" + extraName;
					} else {
						netType = typeName + "(" + subType + ")/" + extraName;
					}
				}
			}
		}
		return netType;
	}
	
	public static boolean getNetworkAvalible(Context ctx) {
		String netType = getNetworkType(ctx);
		// Every other result of getNetworkType contains a slash, so this is true exactly when an
		// active network was found.
		if (TextUtils.isEmpty(netType) || netType.equals("unknown")) {
			return false;
		}
		return true;
	}
	
	public static boolean isWiFiConnected(Context ctx) {
		boolean rlt = false;
		// Any exception, such as one from a null context or service, leaves the result false.
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkinfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			rlt = networkinfo != null && networkinfo.getState() == NetworkInfo.State.CONNECTED;
		} catch (Exception e) {
		}
		return rlt;
	}
	
    public static String getDeviceId(Context ctx) {
        String deviceId = null;
        // A null context is not checked here; a missing telephony service makes the method return
        // null.
        TelephonyManager tm =  (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            deviceId = tm.getDeviceId();
            // Empty or all-zero telephony IDs fall back to the stored or newly generated ID.
            if (!valid(deviceId)) {
            	deviceId = getCustomAndSync(ctx);
            }
        } else {
            HttpLOG.e(TAG, "get telephony manager failed while getting deviceId");
        }
        return deviceId;
    }
    
    /**
     * Synchronized so two threads cannot interleave the read, generate and write steps and store
     * different IDs.
     */
    private synchronized static String getCustomAndSync(Context context) {
	    String customId = readFromSettings(context, null);
	    if (!valid(customId)) {
	        customId = generateDeviceId(context);
	        if (valid(customId)) {
	            writeToSettings(context, customId);
	        }
	    }
	    return customId;
	}
    
    private static boolean putSettingsString(Context context, String devId) {
		boolean rlt;
		ContentResolver cr = context.getContentResolver();
		// Only the result for the first key is returned; the second write's outcome is ignored.
		rlt = Settings.System.putString(cr, "persist.coolcloud.devid", devId);
		Settings.System.putString(cr, "persit.coolcloud.devid", devId);//拼写有误的键名，一并写入
		return rlt;
	}

	/**
	 * Any Throwable is logged and reported as false; getCustomAndSync still returns the generated
	 * ID even when it was not stored.
	 */
	private static boolean writeToSettings(Context context, String devId) {
	    boolean rlt = false;
	    try {
	        rlt = putSettingsString(context, devId);
	        Log.d(TAG, "[deviceId:" + devId + "] write to settings(" + rlt + ")");
	    } catch (Throwable tr) {
	    	Log.d(TAG, "[deviceId:" + devId + "] write to settings failed(Throwable): " + tr.getMessage());
	    }
	    return rlt;
	}

	/**
     * 获取Android ID
     */
    private static String getAndroidId(Context context) {
    	String android_id = "";
        try {
            android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Throwable tr) {
        	Log.w(TAG, "get android ID failed(Throwable): " + tr.getMessage());
        }
        return android_id;
    }
	
	/**
	 * 如果获取不到deviceid时，重新生成一个deviceid
	 */
	private static String generateDeviceId(Context context) {
	    String deviceId = getMACAddress(context);
	    // Fallback order is MAC without colons, Android ID, serial, then timestamp; a MAC equal to
	    // "020000000000" is treated like an invalid one.
	    if (!valid(deviceId) || "020000000000".equals(deviceId)) {
	    	deviceId = getAndroidId(context);
	        if (!valid(deviceId)) {
	        	deviceId = getSerial();
	            if (!valid(deviceId)) {
	            	deviceId = nowMillis();
	            }
	        }
	    }
	    if (!valid(deviceId)) {
	    	deviceId = getDefault();
	    }
	    Log.w(TAG, "generate custom deviceId: " + deviceId);
	    return deviceId;
	}
	
	/**
	 * Example: brand "b" and model "M 2" give "bM2" followed by the 17-character timestamp.
	 */
	private static String getDefault() {
	    String model = getDeviceModel();
	    model = replace(model, "[^0-9a-zA-Z]", "");
	    return model + nowMillis();
	}
	
	private static String nowMillis() {
	    // Produces 17 characters: year, then month, day, hour, minute and second as two each, then
	    // three for milliseconds, using the default locale.
	    SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
	    return formater.format(new Date());
	}
	
	private static String getSerial() {
	    String sn = null;
	    try {
	        sn = Build.SERIAL;
	    } catch (Throwable tr) {
	    	Log.w("Device", "get serial failed(Throwable): " + tr.getMessage());
	    }
	    return sn;
	}

	/**
	 * 读取系统配置
	 */
	private static String readFromSettings(Context context, String defaultDeviceId) {
	    String deviceId = defaultDeviceId;
	    try {
	        String settingsDevId = getSettingsString(context);
	        // Yields the given default (null from getCustomAndSync) when neither key holds a value
	        // or reading throws.
	        deviceId = empty(settingsDevId) ? defaultDeviceId : settingsDevId;
	        Log.w(TAG, "[default:" + defaultDeviceId + "] read from settings(" + deviceId + ")");
	    } catch (Throwable tr) {
	    	Log.w(TAG, "[defaultDeviceId:" + defaultDeviceId + "] read from settings failed(Throwable): " + tr.getMessage());
	    }
	    return deviceId;
	}
	
	public static boolean valid(String str) {
		// Whole-string match: "" and "000" are invalid, while "100" and "0a0" are valid.
		return !empty(str) && !str.matches("[0]+");
	}
	
	private static String getSettingsString(Context context) {
		String rlt;
		ContentResolver cr = context.getContentResolver();
		String rlt1 = Settings.System.getString(cr, "persist.coolcloud.devid");
		String rlt2 = Settings.System.getString(cr, "persit.coolcloud.devid");//拼写有误的键名，作为备选
		// The first key wins when non-empty; otherwise the second key's value is used, which may
		// be null.
		if (!empty(rlt1)) {
			rlt2 = rlt1;
		}
		rlt = rlt2;
		return rlt;
	}
	
	/**
	 * 获取Android设备类型
	 * 
	 * @return 设备类型
	 */
	public static String getDeviceType() {
		return "android";
	}

	/**
	 * 获取Android设备型号（品牌+型号，去掉空格）
	 * 
	 * @return 设备型号
	 */
	public static String getDeviceModel() {
		String model = Build.MODEL;
		// Case-sensitive prefix check: brand "b" with model "b X1" stays "bX1", while model "M 2"
		// becomes "bM2".
		if (model.startsWith(Build.BRAND)) {
			model = Build.MODEL;// 型号已含品牌前缀，不再重复添加
		} else {
			model = Build.BRAND + Build.MODEL;
		}
		// Only spaces are removed here; getDefault additionally strips every other
		// non-alphanumeric character.
		if (!empty(model)) {
			model = model.replaceAll(" ", "");
			return model;
		}
		return model;
	}

	private static boolean empty(final String s) {
		return s == null || s.length() <= 0;
	}
	/**
	 * 获取应用程序的版本号
	 * 
	 * @param ctx
	 *            上下文
	 * @return 应用程序的版本号
	 */
	public static String getAPKVersion(Context ctx) {
		String version = "";
		// Returns an empty string for a null context or when the package lookup throws
		// NameNotFoundException.
		if (ctx != null) {
			try {
				PackageManager packageManager = ctx.getPackageManager();
				PackageInfo packInfo = packageManager.getPackageInfo(
						ctx.getPackageName(), 0);
				version = packInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return version;
	}

	/**
	 * 获取APK程序包名称
	 */
	public static String getAPKName(Context ctx) {
		if(ctx!=null)
		{
			return ctx.getPackageName();
		}
		return "";
	}
	
	/**
	 * 获取设备的MAC地址
	 * 
	 * @return MAC地址
	 */
	public static String getMACAddress(Context ctx) {
		// Returns "" on failure or the MAC without colons, e.g. "aa:bb:cc:dd:ee:ff" becomes
		// "aabbccddeeff"; a null connection info is caught below.
		String mac = "";
		try {
			WifiManager wifiMgr = (WifiManager) ctx
					.getSystemService(Context.WIFI_SERVICE);
			if (wifiMgr != null) {
				WifiInfo info = wifiMgr.getConnectionInfo();
				mac = info.getMacAddress();
				mac = replace(mac, ":", "");
			}
		} catch (Throwable t) {
			HttpLOG.e(TAG, "get mac address failed(Throwable)", t);
		}
		return mac;
	}

	private static String replace(final String str, final String regex, final String replacement) {
		// Null or empty input is returned unchanged instead of being passed to replaceAll.
		return empty(str) ? str : str.replaceAll(regex, replacement);
	}
}
