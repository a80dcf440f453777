/*
 * Static helpers for the reporting SDK: they read device, network and package facts, pack report
 * text as gzip plus Base64, write SDK logs, and trigger uploads through ReportScheduler. Network
 * handling runs in two steps: getRawNetworkType reads the platform code, mapNetworkType folds it
 * into a small class, and getUploadLimit picks a byte limit from that class. compressToString and
 * decompressString are a matched pair: UTF-8, then gzip, then unwrapped Base64, and the reverse.
 * Several values are cached in static fields for the life of the process. Failures in the upload
 * and decode paths go to QHStatAgent.onError only when bit 2 of the report mask is set.
 */
package com.qihoo.sdk.report.json;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.model.LocationInfo;
import com.qihoo.sdk.report.upload.ReportScheduler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Holds only static members; the four fields below act as process-wide caches and a counter shared
 * by every caller.
 */
@SuppressLint("SimpleDateFormat")
public class CommonUtil {

    /**
     * Cached app key; an empty string means "not loaded yet", so getAppKey reads the manifest
     * again on each call until it gets a non-empty value.
     */
    private static String appKey = "";
    /**
     * Manifest channel cache; null means the manifest has not been read, and a stored "" still
     * counts as read.
     */
    private static String channel = null;
    /**
     * Cached uid from the package manager; -1 means not yet known, and a failed lookup leaves it
     * at -1 so the next call retries.
     */
    private static int cachedUid = -1;
    /**
     * Counter appended by generateUniqueId; it only grows and is never reset.
     */
    private static long sequence = 0;

    private static final String TAG = "CommonUtil";

    /**
     * 判断开发者的代码中是否有权限
     */
    public static boolean hasPermission(Context context, String permission) {
        // A result of 0 is PackageManager.PERMISSION_GRANTED; any other value, such as denied, is
        // treated as missing.
        int result = context.getPackageManager().checkPermission(permission,
                context.getPackageName());
        if (result == 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Only a string equal to one of the listed codes, ignoring case, is replaced by a display
     * name; any other value, including null, is returned unchanged.
     */
    public static String getOperatorName(String imsi) {
        String str = imsi;
        if (str != null) {
            if (str.equalsIgnoreCase("46000") || str.equalsIgnoreCase("46002")
                    || str.equalsIgnoreCase("46007")) {
                // 中国移动
                str = "中国移动";
            } else if (str.equalsIgnoreCase("46001")) {
                // 中国联通
                str = "中国联通";
            } else if (str.equalsIgnoreCase("46003")) {
                // 中国电信
                str = "中国电信";
            }
        }
        return str;
    }


    /**
     * The class comes from getNetworkType2. Wi-Fi (-101) uses the Wi-Fi limit, 2 uses the 3G limit
     * and 3 uses the 4G limit. Every other class (-1 no connection, 0 unknown, 1 older mobile)
     * falls to the default limit. For example, raw type 8 (HSDPA) maps to 2 and gets the 3G limit.
     */
    public static long getUploadLimit(Context context, QHStatAgent.DataUploadLevel uploadLevel) {
        long limit = -1;
        int networkType = CommonUtil.getNetworkType2(context);
        switch (networkType) {
            case -101: {
                limit = AppInfoProvider.getWifiUploadLimit(context, uploadLevel);
                break;
            }
            case 2: {
                limit = AppInfoProvider.get3gUploadLimit(context, uploadLevel);
                break;
            }
            case 3: {
                limit = AppInfoProvider.get4gUploadLimit(context, uploadLevel);
                break;
            }
            default: {
                limit = AppInfoProvider.getDefaultUploadLimit(context, uploadLevel);
                break;
            }
        }

        return limit;
    }

    /**
     * Folds a getRawNetworkType result into six values: -101 Wi-Fi, -1 none, 0 unknown, 1 slow
     * mobile, 2 mid mobile, 3 LTE. Codes not listed, including ones newer than 15, become 0.
     */
    private static int mapNetworkType(int networkType) {
        int type;
        switch (networkType) {
            case -101: {  // wifi
                type = -101;
                break;
            }
            case -1: {  // no connection
                type = -1;
                break;
            }
            case 0: {
                type = 0;
                break;
            }
            // Grouped by the telephony constants named alongside; raw 2 (EDGE) becomes class 1.
            // Class numbers differ from raw numbers, so class values must not be passed back in
            // here.
            case 1:  // NETWORK_TYPE_GPRS
            case 2:  // NETWORK_TYPE_EDGE
            case 4:  // NETWORK_TYPE_CDMA
            case 7:  // NETWORK_TYPE_1xRTT
            case 11: {  // NETWORK_TYPE_IDEN
                type = 1;
                break;
            }
            case 3:  // NETWORK_TYPE_UMTS
            case 5:  // NETWORK_TYPE_EVDO_0
            case 6:  // NETWORK_TYPE_EVDO_A
            case 8:  // NETWORK_TYPE_HSDPA
            case 9:  // NETWORK_TYPE_HSUPA
            case 10:  // NETWORK_TYPE_HSPA
            case 12:  // NETWORK_TYPE_EVDO_B
            case 14:  // NETWORK_TYPE_EHRPD
            case 15: {  // NETWORK_TYPE_HSPAP
                type = 2;
                break;
            }
            case 13: {  // NETWORK_TYPE_LTE
                type = 3;
                break;
            }
            default: {
                type = 0;
            }
        }

        return type;

    }

    /**
     * Callers that need a speed class use this method; getRawNetworkType alone returns platform
     * subtype codes.
     */
    public static int getNetworkType2(Context context) {
        return CommonUtil.mapNetworkType(CommonUtil.getRawNetworkType(context));
    }


    /**
     * Returns -1 when there is no usable connection and -101 for Wi-Fi. A mobile connection gives
     * the TelephonyManager subtype. Any other connection type, or any exception, gives 0.
     */
    public static int getRawNetworkType(Context context) {
        ConnectivityManager manager = null;
        try {
            manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // A network must be present, available and connected; any one failing reports "no
            // connection".
            if (info == null || !info.isAvailable() || !info.isConnected()) {
                return -1;
            }
            // -101 and -1 lie outside the 0..15 telephony codes listed in mapNetworkType, so both
            // sources can share one int without clashing.
            int type = info.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                return -101;
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                // Returns the TelephonyManager network type unchanged, for example 13 for LTE;
                // mapNetworkType interprets it later.
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                return telephonyManager.getNetworkType();
            }
        } catch (Exception e) {
            logError(TAG, "", e);
        }
        return 0;
    }

    /**
     * @return null 如果没有授权 或者获取异常
     */
    public static String getWifiBssid(Context context) {
        try {
            // 获取wifi信息
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // A missing WifiManager also gives null, as does a null connection info.
            if (wifiManager == null) {
                return null;
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                return wifiInfo.getBSSID();
            }
        } catch (Exception e) {
            logError(TAG, "", e);
        }
        return null;
    }

    /**
     * Null or empty input gives a zero-length array rather than a gzip stream. Errors thrown while
     * compressing are rethrown as Exception, with the error's class name as the message, so
     * callers need to handle only one type.
     */
    public static byte[] gzipCompress(String src) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = null;
        GZIPOutputStream gzipOutputStream = null;
        try {
            if (src != null && src.length() != 0) {
                byteArrayOutputStream = new ByteArrayOutputStream();
                gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
                gzipOutputStream.write(stringToUtf8Bytes(src));
                // finish() writes the gzip trailer into the byte buffer; without it toByteArray
                // would return an incomplete stream.
                gzipOutputStream.finish();
                return byteArrayOutputStream.toByteArray();
            } else {
                return new byte[0];
            }
        } catch (OutOfMemoryError e) {
            throw new Exception("OutOfMemoryError");
        } catch (StackOverflowError e) {
            throw new Exception("StackOverflowError");
        } catch (InternalError e) {
            throw new Exception("InternalError");
        } finally {
            closeQuietly(gzipOutputStream);
            closeQuietly(byteArrayOutputStream);
        }
    }

    /**
     * Uses NO_WRAP so the output has no line breaks; empty input stays empty after encoding.
     */
    public static byte[] compressToBase64(String src) throws Exception {
        byte[] dest = gzipCompress(src);
        return android.util.Base64.encode(dest, android.util.Base64.NO_WRAP);
    }

    /**
     * Base64 output is plain ASCII, so reading the bytes as UTF-8 gives the same characters.
     */
    public static String compressToString(String src) throws Exception {
        byte dest[] = compressToBase64(src);
        return bytesToUtf8String(dest);
    }

    /**
     * Takes the bytes produced by compressToBase64. Null, empty, or a length that is not a
     * multiple of 4 gives "". Decode failures are logged and give "", with an onError report when
     * mask bit 2 is set. Errors are rethrown as Exception.
     */
    public static String decompressString(byte[] comData) throws Exception {
        String str = null;
        ByteArrayOutputStream boutput = null;
        ByteArrayInputStream binput = null;
        GZIPInputStream ip = null;
        try {

            // The length is never negative, so "% 4 <= 0" holds only for multiples of 4; padded
            // NO_WRAP Base64 always has such a length.
            if (comData != null && comData.length != 0 && comData.length % 4 <= 0) {
                boutput = new ByteArrayOutputStream();
                // Base64 is decoded first, then the result is gunzipped and copied through a
                // 256-byte buffer until read returns -1.
                binput = new ByteArrayInputStream(Base64.decode(comData, Base64.NO_WRAP));
                ip = new GZIPInputStream(binput);
                int n;
                byte b[] = new byte[256];
                for (; (n = ip.read(b)) >= 0; ) {
                    boutput.write(b, 0, n);
                }
                // toString() uses the platform default charset, which on Android is UTF-8,
                // matching the encoding in gzipCompress.
                str = boutput.toString();
                return str;
            } else {
                return "";
            }
        } catch (OutOfMemoryError e) {
            throw new Exception("OutOfMemoryError");
        } catch (StackOverflowError e) {
            throw new Exception("StackOverflowError");
        } catch (InternalError e) {
            throw new Exception("InternalError");
        } catch (Exception ex) {
            // The app context from AppInfoProvider is used here because this method receives no
            // Context.
            long mask = AppInfoProvider.getReportMask(AppInfoProvider.getAppContext());
            if (CommonUtil.isBitSet(mask, 2)) {
                QHStatAgent.onError(AppInfoProvider.getAppContext(), exceptionToString(ex), "dcsdk");
            }
            logError(TAG, "", ex);
            return "";
        } finally {
            closeQuietly(ip);
            closeQuietly(binput);
            closeQuietly(boutput);
        }
    }

    /**
     * Returns a map with "up" set to bytes sent and "dn" set to bytes received for this app's uid.
     * Both stay 0 when the uid is unknown.
     */
    public static HashMap<String, Long> getTrafficStats(Context context) {
        HashMap<String, Long> map = new HashMap<String, Long>();
        map.put("up", Long.valueOf(0L));
        map.put("dn", Long.valueOf(0L));
        int uid = getUid(context);

        if (uid < 0) {
            map.put("up", Long.valueOf(0L));
            map.put("dn", Long.valueOf(0L));
        } else {
            // TrafficStats values are passed through exactly as returned, with no difference taken
            // from earlier readings.
            long rx = TrafficStats.getUidRxBytes(uid);
            long tx = TrafficStats.getUidTxBytes(uid);
            map.put("up", Long.valueOf(tx));
            map.put("dn", Long.valueOf(rx));
        }
        return map;
    }

    /**
     * Needs the INTERNET permission and an available active network. Unlike getRawNetworkType, it
     * does not also require isConnected().
     */
    public static boolean isNetworkAvailable(Context context) {
        Context appContext = context.getApplicationContext();
        if (hasPermission(appContext, "android.permission.INTERNET")) {
            NetworkInfo networkInfo = ((ConnectivityManager) appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            // Each false result also writes an error log line naming the reason.
            if (networkInfo == null || !networkInfo.isAvailable()) {
                logErrorMessage(TAG, "Network error");
                return false;
            }
            return true;
        }
        logErrorMessage(TAG, "lost----> android.permission.INTERNET");
        return false;
    }

    /**
     * Returns "" for a null context, missing meta-data, a missing key, a null value or a lookup
     * failure. Otherwise it returns the value's toString() with whitespace trimmed, so a numeric
     * entry comes back as its digits.
     */
    public static String getMetaData(Context context, String key) {
        if (context == null) {
            return "";
        }
        String str = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);

            if (appInfo != null) {
                if (appInfo.metaData == null)
                    return "";
                if (appInfo.metaData.containsKey(key)) {
                    Object obj = appInfo.metaData.get(key);
                    if (obj == null) {
                        return "";
                    }
                    // Meta-data values may be non-strings, which is why toString() is used instead
                    // of a cast.
                    str = obj.toString().trim();
                    return str;
                }
            }

        } catch (Exception e) {
            logError(TAG,
                    "Could not read " + key + " meta-data from AndroidManifest.xml.", e);
            return str;
        }
        return str;
    }

    /**
     * The first non-empty DC_APPKEY read is kept; a key set through setAppKey takes priority until
     * it is replaced.
     */
    public static String getAppKey(Context context) {
        if (appKey.length() > 0) {
            return appKey;
        }
        appKey = getMetaData(context, "DC_APPKEY");
        return appKey;
    }

    /**
     * Passing "" makes the next getAppKey call read the manifest again.
     */
    public static void setAppKey(String key) {
        appKey = key;
    }

    /**
     * 获取渠道信息：先取代码中设置的渠道，没有则读取 AndroidManifest 中的 DC_CHANNEL
     */
    public static String getChannel(Context context) {
        // A channel set in code wins; the manifest DC_CHANNEL value is used only when QHStatAgent
        // returns null.
        String str = QHStatAgent.getChannel(context);
        if (str == null) {
            // The manifest is read at most once per process, because even an empty result makes
            // the field non-null.
            if (CommonUtil.channel == null) {
                CommonUtil.channel = getMetaData(context, "DC_CHANNEL");
            }

            str = CommonUtil.channel;
        }

        return str;
    }

    /**
     * Relies on the default Object.toString() form "package.Class@hash". For example,
     * "com.example.MainActivity@41a2b3" yields "MainActivity".
     */
    public static String getContextName(Context context) {
        if (context == null) {
            return "";
        }

        String str = context.toString();
        // The text between the last dot and the first '@' is the simple class name.
        return str.substring(str.lastIndexOf(".") + 1, str.indexOf("@"));
    }

    /**
     * Returns "" for a null context, without GET_TASKS, or when no task is returned.
     */
    public static String getTopActivityName(Context context) {
        if (context == null) {
            return "";
        }

        String str = "";
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        if (hasPermission(context, "android.permission.GET_TASKS")) {
            // Only the single most recent task is requested.
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            if (!tasks.isEmpty()) {
                // getShortClassName gives a name starting with '.' when the activity is in the
                // app's own package, and the full name otherwise.
                str = tasks.get(0).topActivity.getShortClassName();
            }
        } else {
            logErrorMessage(TAG, "android.permission.GET_TASKS");
        }
        return str;
    }

    /**
     * Reads the uid once and caches it.
     */
    public static int getUid(Context context) {
        // Zero is a valid uid, so the check is >= 0 rather than > 0.
        if (cachedUid >= 0) {
            return cachedUid;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            cachedUid = packageManager.getPackageInfo(context.getPackageName(), 0).applicationInfo.uid;
        } catch (Exception e) {
            logError(TAG, "", e);
        }
        return cachedUid;
    }

    /**
     * Returns Build.VERSION.RELEASE only when READ_PHONE_STATE is granted; otherwise it returns
     * null and logs an error.
     */
    public static String getOsVersion(Context context) {
        String str = null;

        if (hasPhoneStatePermission(context)) {
            str = Build.VERSION.RELEASE;
            if (QHStatAgent.isLoggingEnabled())
                logDebug("android_osVersion", "OsVersion" + str);
        } else {
            logErrorMessage(TAG, "OsVersion get failed");
        }
        return str;
    }

    /**
     * Passes the input straight to HashUtil.hash; getImei2 and getInstalledAppsHash both build
     * their identifiers through it.
     */
    public static String encryptString(String imei) {
        return HashUtil.hash(imei);
    }

    /**
     * 计算设备标识 imei2，已缓存时直接返回缓存值
     */
    public static String getImei2(Context context, String imei) {
        // The result comes from AppInfoProvider's cache when present. Otherwise it is computed
        // once, saved back, and a readable record of its inputs is stored under "M2_Info". Any
        // failure returns "".
        String sImei2 = "";
        try {
            sImei2 = AppInfoProvider.getCachedImei2(context);
            if (TextUtils.isEmpty(sImei2)) {
                // A null ANDROID_ID or serial is added by string concatenation as the text "null",
                // so the hash input is always defined.
                String androidId = Settings.System.getString(context.getContentResolver(),
                        Settings.System.ANDROID_ID);

                String sn = getSerialNumber();
                // The order matters: imei, then ANDROID_ID, then serial, with no separators. A
                // different order gives a different identifier.
                sImei2 = encryptString(imei + androidId + sn);

                final String calErit = "imei=" + imei + ", androidId=" + androidId + ", serialNo=" + sn
                        + ", sImei2=" + sImei2;

                // 缓存计算结果
                CommonUtil.logDebug("getIMEI2", calErit);
                // Saving here means later calls return the stored value even if the IMEI or
                // ANDROID_ID changes.
                AppInfoProvider.saveImei2(context, sImei2);

                // 本地备份一份计算信息
                PrefsUtil.putValue(context, "M2_Info", calErit);
            }
        } catch (Exception e) {
            logError(TAG, "", e);
            sImei2 = "";
        }
        return sImei2;
    }

    /**
     * Returns the derived imei2, not the raw device id.
     */
    public static String getImei(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE the device id is skipped, and "" stands in for it in the imei2
        // input.
        String rawId = hasPhoneStatePermission(context) ? tm.getDeviceId() : null;
        return getImei2(context, rawId == null ? "" : rawId);
    }

    /**
     * 获取设备的cpu
     */
    public static String getCpuInfo() {
        // Returns the words after the "name :" prefix on the first line of /proc/cpuinfo. It
        // returns "" if the file is empty or unreadable.
        String path = "/proc/cpuinfo";
        String[] cpuInfo = {"", ""};
        FileReader fileReader = null;
        BufferedReader reader = null;
        try {
            fileReader = new FileReader(path);
            reader = new BufferedReader(fileReader, 8192);
            String line = reader.readLine();
            if (line == null) {
                return "";
            }
            // Index 0 is the field name and index 1 is the colon. For example, "Processor : ARMv7
            // rev 0" splits so that fields 2 and later rejoin as "ARMv7 rev 0".
            String[] fields = line.split("\\s+");
            for (int j = 2; j < fields.length; j++) {
                cpuInfo[0] = cpuInfo[0] + fields[j] + " ";
            }
            // If there is no second line, readLine returns null and the split throws. The catch
            // logs it, and the first-line result built so far is still returned.
            fields = reader.readLine().split("\\s+");
            cpuInfo[1] = cpuInfo[1] + fields[2];
            reader.close();
        } catch (Exception e) {
            logError(TAG, "", e);
        } finally {
            closeQuietly(reader);
            closeQuietly(fileReader);
        }
        return cpuInfo[0].trim();
    }

    /**
     * Reads the ro.serialno system property by reflection through android.os.SystemProperties.get.
     * It returns null if the class or method cannot be reached.
     */
    private static String getSerialNumber() {
        Class<?> c = null;
        try {
            // The get method is static, so the receiver passed to invoke is ignored.
            c = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method get = c.getMethod("get", String.class);
            String serialnumber = (String) (get.invoke(c, "ro.serialno"));
            return serialnumber;
        } catch (Exception e) {
            logError(TAG, "", e);
            return null;
        }
    }

    /**
     * Joins the current time in milliseconds with the counter, then increments the counter. For
     * example, time 1000 with counter 5 gives "10005".
     */
    public static String generateUniqueId() {
        return String.valueOf(System.currentTimeMillis()) + String.valueOf(sequence++);
    }

    /**
     * Same grant check as hasPermission, fixed to READ_PHONE_STATE.
     */
    public static boolean hasPhoneStatePermission(Context context) {
        if (context.getPackageManager().checkPermission(
                "android.permission.READ_PHONE_STATE", context.getPackageName()) == 0) {
            return true;
        }

        return false;
    }

    /**
     * Reads a long with 1L passed as the default and narrows it to int.
     */
    public static int getReportPolicy(Context context) {
        return (int) PrefsUtil.getValue("QH_SDK_ReportPolicy", context, "local_report_policy",
                Long.valueOf(1L)).longValue();
    }

    /**
     * Walks every location provider and keeps the last non-null last-known fix in the list,
     * because each later fix overwrites the fields. Latitude and longitude are stored as decimal
     * strings.
     */
    public static LocationInfo getLocation(Context context) {
        LocationInfo location = new LocationInfo();
        try {
            LocationManager locationManager;
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationManager.getAllProviders();
            // Exceptions, for example from a provider that needs a missing location permission,
            // end the loop. Fields already set are kept.
            for (String provider : providers) {
                Location f = locationManager.getLastKnownLocation(provider);

                if (f != null) {
                    location.latitude = f.getLatitude() + "";
                    location.longitude = f.getLongitude() + "";
                } else {
                    logDebug("QHStatAgent", "location is null");
                }
            }
        } catch (Exception e) {
            logError(TAG, "", e);
        }
        return location;
    }

    /**
     * 把异常打印到字符串中
     */
    public static String exceptionToString(Exception e) {
        // Builds the exception's toString() followed by one "\n\t"-prefixed line per stack frame.
        // A null exception gives "".
        String ret = "";
        if (e != null) {
            ret = e.toString();
            if (e.getStackTrace() != null) {
                for (StackTraceElement trace : e.getStackTrace()) {
                    ret += "\n\t" + trace.toString();
                }
            }
        }
        return ret;
    }


    /**
     * 获取开发者打包时候的应用程序名
     */
    public static String getAppName(Context context) {
        // Returns "" on any failure, including when the label is not a String.
        String none = "";
        String label = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager
                    .getApplicationInfo(context.getPackageName(), 0);
            // getApplicationLabel returns a CharSequence. A non-String label makes this cast
            // throw, and the catch handles it.
            label = (String) packageManager.getApplicationLabel(appInfo);
            return label;
        } catch (Exception e) {
            logError(TAG, "AppName", e);
        }
        return none;
    }


    /**
     * 获取开发者app的版本名
     */
    public static String getVersionName(Context context) {
        // A null or empty versionName gives "", so callers never receive null.
        String str = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            str = info.versionName;
            // Returns "" for a missing or empty version name.
            if ((str == null) || (str.length() <= 0)) {
                str = "";
                return str;
            }

        } catch (Exception e) {
            logError(TAG, "VersionInfo", e);
            return str;
        }
        return str;
    }

    /**
     * Returns 0 for a null context or a failed lookup.
     */
    public static int getVersionCode(Context context) {
        int verCode = 0;
        try {
            if (context != null) {
                verCode = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionCode;
            }
        } catch (Exception e) {
            logError(TAG, "getVersionCode", e);
        }

        return verCode;
    }

    /**
     * Writes nothing unless SDK logging is enabled. The debug output goes only to logcat and never
     * to the log file.
     */
    public static void logDebug(String tag, String msg) {

        if (QHStatAgent.isLoggingEnabled()) {

            String fullTag;

            fullTag = "";
            // Tags gain the "QHStatAgent_" prefix unless they already start with "QHStatAgent".
            // For example, "CommonUtil" becomes "QHStatAgent_CommonUtil".
            if (!tag.startsWith("QHStatAgent")) {
                fullTag = "QHStatAgent_" + tag;
            } else {
                fullTag = tag;
            }
            Log.d(fullTag, msg);
        }

    }

    /**
     * tr must be non-null, since printStackTrace is called on it unconditionally.
     * Logcat always gets the entry. The file copy is written only when SDK logging is enabled.
     */
    public static void logError(String tag, String msg,
                                Throwable tr) {
        String tagStr = "";
        if (!tag.startsWith("QHStatAgent")) {
            tagStr = "QHStatAgent_" + tag;
        } else {
            tagStr = tag;
        }
        // Only the logcat line carries the "2.3.7s " prefix; the file copy has the tag, the
        // message and the stack trace.
        Log.e(tagStr, "2.3.7s " + msg, tr);
        if (QHStatAgent.isLoggingEnabled()) {
            writeLogToFile(tagStr + "\t" + msg + "\n" + Log.getStackTraceString(tr));
        }
        tr.printStackTrace();
    }

    /**
     * Same tag rule and file behaviour as logError, but with no throwable, so the file line holds
     * only the tag and the message.
     */
    public static void logErrorMessage(String tag, String msg) {
        String str = "";
        if (!tag.startsWith("QHStatAgent")) {
            str = "QHStatAgent_" + tag;
        } else {
            str = tag;
        }
        Log.e(str, "2.3.7s " + msg);
        if (QHStatAgent.isLoggingEnabled()) {
            writeLogToFile(str + "\t" + msg);
        }
    }

    /**
     * Appends one line to the path from AppInfoProvider, with a timestamp, pid-tid and the data,
     * separated by tabs. Missing directories and the file are created first. Every failure is
     * printed and swallowed.
     */
    private static void writeLogToFile(String data) {
        try {
            String path = AppInfoProvider.getLogFilePath();
            File dbFile = new File(path);
            // The parent directories must exist before createNewFile or FileOutputStream can
            // create the file.
            if (!dbFile.getParentFile().exists()) {
                dbFile.getParentFile().mkdirs();
            }
            if (!dbFile.exists()) {
                // These progress messages go through logDebug, which never writes to the file, so
                // this method does not call itself.
                logDebug("CommonUtil", "开始创建文件" + path);
                try {
                    dbFile.createNewFile();
                    logDebug("CommonUtil", "文件" + path + "创建成功");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Append mode keeps earlier entries. The stream is opened and closed on each call, so
            // every line is written out right away.
            FileOutputStream fos = new FileOutputStream(path, true);
            PrintStream ps = new PrintStream(fos);
            ps.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\t"
                    + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "\t" + data);
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Closes 'closeable', ignoring any checked exceptions. Does nothing
    // if 'closeable' is null.
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ex) {
            // do nothing
        }
    }

    /**
     * Manual mode is checked first, then recorder mode; in either case nothing is scheduled.
     * Exceptions are reported only when mask bit 2 is set and are otherwise swallowed.
     */
    public static void triggerReport(Context context, boolean immediately) {
        try {
            // QHConfig.isManualMode needs the context, while recorder mode is a global flag.
            if (QHConfig.isManualMode(context)) {
                CommonUtil.logDebug("isManualMode", "true");
            }
            // 如果是录制器模式也无需触发
            else if (QHConfig.isRecorderMode()) {
                CommonUtil.logDebug("isRecorderMode", "true");
            } else {
                CommonUtil.logDebug("isManualMode", "false");
                CommonUtil.scheduleUpload(context, immediately);
            }
        } catch (Exception e) {
            long mask = AppInfoProvider.getReportMask(context);
            if (CommonUtil.isBitSet(mask, 2)) {
                QHStatAgent.onError(context, CommonUtil.exceptionToString(e), "dcsdk");
            }
        }
    }

    /**
     * An immediate request uploads now; otherwise the upload is scheduled after the interval
     * stored by AppInfoProvider.
     */
    public static void scheduleUpload(Context context, boolean immediately) {
        try {
            if (immediately) {
                CommonUtil.logDebug("QHStatAgent", "immediately");
                ReportScheduler.getInstance(context).uploadNow();
            } else {
                long interval = AppInfoProvider.getUploadInterval(context);
                ReportScheduler.getInstance(context).schedule(interval);
            }
        } catch (Exception e) {
            long mask = AppInfoProvider.getReportMask(context);
            if (CommonUtil.isBitSet(mask, 2)) {
                QHStatAgent.onError(context, CommonUtil.exceptionToString(e), "dcsdk");
            }
        }
    }

    /**
     * This method has no catch, unlike scheduleUpload, so exceptions from the scheduler reach the
     * caller.
     */
    public static void flushReports(Context context) {
        ReportScheduler.getInstance(context).flush();
    }

    /**
     * Bit numbers above 63 return false. For example, a mask of 5 (binary 101) gives true for bit
     * 2, because 4 & 5 = 4, and false for bit 1.
     */
    public static boolean isBitSet(long value, int bitNo) {
        boolean isSet = false;
        if (bitNo <= 63) {
            // The shift uses 1L so that bits above 31 are tested as a long.
            isSet = (1L << bitNo & value) > 0 ? true : false;
        }
        return isSet;
    }

    /**
     * Falls back to the default charset only if UTF-8 is reported unsupported.
     */
    public static String bytesToUtf8String(byte[] data) {
        String str;
        try {
            str = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            str = new String(data);
        }
        return str;
    }

    /**
     * Counterpart of bytesToUtf8String, used to feed gzipCompress; it has the same fallback.
     */
    public static byte[] stringToUtf8Bytes(String str) {
        byte[] data;
        try {
            data = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            data = str.getBytes();
        }
        return data;
    }

    /**
     * 获取可用内存大小，单位Byte
     */
    public static long getAvailableMemory(Context context) {
        // Returns the free memory reported by ActivityManager in bytes, or -1 if the query throws.
        long availableMemory = -1;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            availableMemory = memoryInfo.availMem;
        } catch (Exception ex) {

        }

        return availableMemory;
    }

    /**
     * 获取当前安装的所有app包名的hash值，出错时返回E字符串，内存不足时返回OOM
     */
    public static String getInstalledAppsHash(Context context) {
        // The initial "OOM" is the result left when OutOfMemoryError is caught, because hash is
        // never reassigned on that path.
        String hash = "OOM";
        try {
            List<String> apps = new ArrayList<String>(256);
            List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < packages.size(); i++) {
                apps.add(packages.get(i).packageName);
            }

            // Sorting makes the result independent of the order the package manager returns.
            Collections.sort(apps);

            StringBuilder builder = new StringBuilder(apps.size() + 10);
            // Names are joined with no separator. For example, "b.app" and "a.app" sort and join
            // to "a.appb.app" before hashing.
            for (int i = 0; i < apps.size(); i++) {
                builder.append(apps.get(i));
            }

            hash = encryptString(builder.toString());
        } catch (OutOfMemoryError e) {

        } catch (Exception ex) {
            // Any other exception, such as a package-manager failure, gives "E".
            hash = "E";
        }

        return hash;
    }

}
