/*
 * Gathers device identifiers and display and storage figures from Android system services and
 * build properties, with each getter returning a string and swallowing its own exceptions.
 * getHwInfo calls the getters in turn and stores each acceptable result under a one-letter key
 * constant, so one failing getter yields a fallback or empty value instead of aborting the whole
 * map. The getters keep no state and can be called on their own, as TokenManager does for the
 * device ID, serial number and Wi-Fi MAC.
 */
package com.qihoo360.launcher.stat;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

public final class HwInfoUtil {

	private static final String TAG = "stat.HwInfoUtil";

	public static final String PREF_FILE_NAME = "h";

	// 硬件信息字段
	public static final String KEY_HWID = "a"; // 硬件ID，如手机型号
	public static final String KEY_SN = "b"; // 唯一序列号

	public static final String KEY_LC = "l";
	public static final String KEY_IMEI = "c"; // 基带芯片串号，GSM设备返回
	public static final String KEY_WIFIMAC = "d"; // WIFI的MAC地址
	public static final String KEY_MANUFACTURER = "j"; // 厂商
	public static final String KEY_ANDROID_VERSION = "k"; // android版本
	public static final String KEY_CARRIER = "m"; // 运营商
	public static final String KEY_RAM = "g"; // 数据分区总容量
	public static final String KEY_DPI = "h"; // DPI（像素密度）
	public static final String KEY_RESOLUTION = "i"; // 分辨率

	// -----------------------------------------------------------------------

	public static Map<String, String> getHwInfo(Context context) {
		// Hashtable throws NullPointerException on a null value, so every value reaches the map
		// only through collectData's EventHelper.isNotEmpty check; some getters here can return
		// null, getWifiMac for one.
		Map<String, String> ret = new Hashtable<String, String>();

		String hwID = getHwID(context);
		String sn = getSN(context);
		String imei = getIMEI(context);
		String wifimac = getWifiMac(context);
		String androidversion = getAndroidVersion(context);
		String ram = getRam(context);
		String dpi = getDpi(context);
		String resolution = getResolution(context);
		String minufacturer = getManufacturer(context);

		collectData(ret, hwID, KEY_HWID);
		collectData(ret, sn, KEY_SN);
		collectData(ret, imei, KEY_IMEI);
		collectData(ret, wifimac, KEY_WIFIMAC);
		collectData(ret, androidversion, KEY_ANDROID_VERSION);
		collectData(ret, ram, KEY_RAM);
		collectData(ret, dpi, KEY_DPI);
		collectData(ret, resolution, KEY_RESOLUTION);
		collectData(ret, minufacturer, KEY_MANUFACTURER);

		return ret;
	}

	/**
	 * Puts the value only when EventHelper.isNotEmpty accepts it, so a rejected value leaves its
	 * key absent from the map instead of storing an entry for it.
	 */
	private static void collectData(Map<String, String> ret, String value, String key) {
		if (EventHelper.isNotEmpty(value)) {
			ret.put(key, value);
		}
	}

	public static String getManufacturer(Context context) {
		// "N/A" is returned only if reading the Build field throws; otherwise the field value is
		// returned as is.
		String ret = "N/A";
		try {
			ret = Build.MANUFACTURER;
		} catch (Exception e) {
		}
		return ret;
	}

	public static String getHwID(Context context) {
		String ret = "N/A";
		try {
			ret = Build.MODEL;
		} catch (Exception e) {
		}
		return ret;
	}

	public static String getSN(Context context) {
		String ret;
		try {
			ret = SystemProperties.get("ro.serialno");
			ret.length(); // ret为null时抛异常，返回空串
		} catch (Exception e) {
			ret = "";
		}
		return ret;
	}

	/**
	 * TelephonyManager api 如果返回值全为0，则返回空串
	 * 
	 * @param context
	 * @return
	 */
	public static String getIMEI(Context context) {
		// Three outcomes: an empty string when the device ID consists only of '0' characters
		// (including an empty ID) or when the lookup throws, null when TelephonyManager returns
		// null, and the raw ID otherwise. Trace: "0000" never sets the flag and returns "", while
		// "0010" sets it at the third character and is returned unchanged.
		String ret = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			String deviceId = "";
			deviceId = telephonyManager.getDeviceId();
			if (deviceId != null) {
				// Becomes true as soon as one character differs from '0', so it records that a
				// nonzero character exists.
				boolean isAllZero = false;
				for (int i = 0; i < deviceId.length(); i++) {
					if (deviceId.charAt(i) != '0') {
						isAllZero = true;
						break;
					}
				}
				if (!isAllZero) {
					return ret;
				} else {
					ret = deviceId;
				}
			} else {
				// deviceId is null here, so the method returns null rather than the empty default;
				// getHwInfo and generateToken both check for emptiness before use.
				ret = deviceId;
			}
		} catch (Exception e) {
		}
		return ret;
	}

	public static String getAndroidVersion(Context context) {
		String ret = "N/A";
		try {
			ret = Build.VERSION.RELEASE;
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * 取不到时返回null，出现异常时返回空串
	 * 
	 * @param context
	 * @return
	 */
	public static String getWifiMac(Context context) {
		// Stays null when there is no connection info or the MAC itself is null, and becomes "" on
		// any exception, so callers must handle both forms.
		String ret = null;
		try {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				ret = wifiInfo.getMacAddress();
			}
		} catch (Exception e) {
			ret = "";
		}
		return ret;
	}

	@SuppressWarnings("unused")
	private static String getCarrier(final Context context) {
		String ret = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			ret = telephonyManager.getNetworkOperator();
		} catch (Exception e) {

		}
		return ret;
	}

	public static String getRam(Context context) {
		String ret = "N/A";
		try {
			// Yields the total size in bytes of the data partition. blockSize is already a long
			// before multiplying, so for example 4096 * 2,000,000 blocks = 8,192,000,000 does not
			// overflow as an int product would.
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long blockCount = stat.getBlockCount();
			long memory = blockSize * blockCount;
			ret = Long.toString(memory);
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * 获取屏幕像素点（dpi)
	 * 
	 * @param context
	 * @return
	 */
	public static String getDpi(Context context) {
		String ret = "N/A";
		try {
			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);
			ret = Integer.toString(displayMetrics.densityDpi);
		} catch (Exception e) {
		}
		return ret;
	}

	public static String getResolution(Context context) {
		String ret = "N/A";
		try {
			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);
			// Puts the smaller dimension first so the string does not depend on orientation: 1920
			// wide by 1080 tall gives "1080*1920", as does portrait 1080 by 1920. A square screen
			// takes the else branch with identical numbers.
			if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
				ret = displayMetrics.widthPixels + "*"
						+ displayMetrics.heightPixels;
			} else {
				ret = displayMetrics.heightPixels + "*"
						+ displayMetrics.widthPixels;
			}
		} catch (Exception e) {
		}
		return ret;
	}
}
