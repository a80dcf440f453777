/*
 * Static helpers that read device identity values, app and package versions, system properties,
 * the device's local IPv4 address and the file path behind a Uri. Identity values come from
 * TelephonyManager and Settings.Secure, and placeholder text replaces them when the platform
 * returns null. getUUID folds three identity values into one UUID through their hash codes. The
 * two IP lookups scan network interfaces by name and return the first non-loopback IPv4 address,
 * and the host.local system property overrides either scan; getWifiHostIPAll then turns that
 * result into a gateway-style address ending in .1. System properties are read through the
 * reflective get method, which the product-name and UI-version checks build on.
 */
package com.qihoo360.feichuan.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.qihoo360.feichuan.engine.SettingCenter;
import com.qihoo360.qikulog.Log;
import com.qihoo360.xysdk.wifi.direct.WifiDirectCenter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

public class OSUtils {

    /**
     * Returns the telephony device ID, or the literal "deviceid=null" when none is reported;
     * getDeviceId is queried twice, once for the null test and once for the value.
     */
    public static String getImei(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId() == null ? "deviceid=null" : tm.getDeviceId();
        return imei;
    }

    /**
     * A missing ANDROID_ID is replaced by a literal placeholder, so callers always get a non-null
     * string.
     */
    public static String getSystemID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = "androidId=null";
        }

        return androidId;
    }

    /**
     * Same pattern as getImei, applied to the SIM serial number with its own placeholder string.
     */
    public static String getSerialNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String SerialNumber = tm.getSimSerialNumber() == null ? "erialNumber=null" : tm.getSimSerialNumber();
        return SerialNumber;
    }

    /**
     * Reads this app's own versionCode and yields 0 when the package lookup throws, after printing
     * the stack trace.
     */
    public static int getVersionCode(Context context) {
        int version = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Yields an empty string when the lookup for this app's own package throws.
     */
    public static String getVersionName(Context context) {
        String version = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 获取指定包的版本号
     *
     * @param cxt
     * @param pkgName
     * @return
     */
    public static int getPkgVersionCode(Context cxt, String pkgName) {
        // A package that is not installed leaves the result at 0; the exception is swallowed
        // without logging, and getPkgVersionName below does the same with an empty string.
        int versionCode = 0;
        try {
            PackageInfo pkgInfo = cxt.getPackageManager().getPackageInfo(pkgName, 0);
            if (pkgInfo != null) {
                versionCode = pkgInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * 获取指定包的版本名
     *
     * @param cxt
     * @param pkgName
     * @return
     */
    public static String getPkgVersionName(Context cxt, String pkgName) {
        String versionName = "";
        try {
            PackageInfo pkgInfo = cxt.getPackageManager().getPackageInfo(pkgName, 0);
            versionName = pkgInfo == null ? "" : pkgInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * 获取UUID
     *
     * @param cxt
     * @return
     */
    public static String getUUID(Context cxt) {
        /** 用TelephonyManager 读取 IMEI **/
        TelephonyManager tm = (TelephonyManager) cxt.getSystemService(Context.TELEPHONY_SERVICE);
        // Concatenating with "" turns a null ID into the text "null", so the hashCode calls below
        // never see a null reference.
        final String tmDevice = "" + tm.getDeviceId();
        final String tmSerial = "" + tm.getSimSerialNumber();
        final String androidId = "" + Settings.Secure.getString(cxt.getContentResolver(), Settings.Secure.ANDROID_ID);

        // 由3个字段的哈希值组合生成UUID
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String uniqueId = deviceUuid.toString();
        return uniqueId;
    }

    /**
     * Returns the Wi-Fi MAC only while the Wi-Fi network reports CONNECTED; in any other state it
     * returns null.
     */
    public static String getMacFromWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State wifiState = mWifi.getState();
        String mac = null;
        if (wifiState == NetworkInfo.State.CONNECTED) {
            WifiManager mWifiManager;
            mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // If the radio reports disabled, it is switched on before the connection info is read,
            // so callers should expect this side effect.
            if (!mWifiManager.isWifiEnabled())
                mWifiManager.setWifiEnabled(true);
            WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
            mac = mWifiInfo.getMacAddress();
        }
        return mac;
    }

    /**
     * Runs cat on the wlan0 sysfs address file and returns the first output line trimmed. It
     * returns null when the command prints nothing or an IOException occurs.
     */
    private String getMacFromSys() {// 无线网卡的mac地址
        String str = "";
        String macSerial = null;
        InputStreamReader ir = null;
        LineNumberReader input = null;
        try {
            Process pp = Runtime.getRuntime().exec(
                    "cat /sys/class/net/wlan0/address ");
            ir = new InputStreamReader(pp.getInputStream(), "utf-8");
            input = new LineNumberReader(ir);

            // The loop breaks on the first non-null line, so only one line is kept; a null first
            // read ends the loop with macSerial still null.
            for (; null != str; ) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();// 去空格
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (ir != null) {
                try {
                    ir.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return macSerial;
    }

    /**
     * 获取设备OS-Version
     *
     * @return
     */
    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取WIFI内网Host IP(所有版本)
     *
     * @return
     */
    public static String getWifiHostIPAll() {
        String ip = getLocalIpAll();
        if (!TextUtils.isEmpty(ip)) {
            if (ip.contains("192.168.1.")) {
                ip = System.getProperty("host.192.168.1.1", "192.168.1.1");
            } else if (ip.contains("192.168.43")) {
                ip = System.getProperty("host.192.168.43.1", "192.168.43.1");
            } else {
                // lastIndexOf keeps everything through the final dot, so only the last octet is
                // replaced by 1.
                int index = ip.lastIndexOf(".");
                ip = ip.substring(0, index + 1) + "1";
            }
        }
        return ip;
    }

    public static String getLocalIpAll() {
        // When host.local is set, its value is returned as is and no interface is scanned.
        if (System.getProperty("host.local") != null) return System.getProperty("host.local");
        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                // Only interfaces named ap0, eth0, wlan0, p2p0 or softap0 (case-insensitive)
                // count. The first non-loopback IPv4 address on any of them, in enumeration order,
                // is returned.
                if (intf.getName().toLowerCase().equals("ap0") || intf.getName().toLowerCase().equals("eth0")
                        || intf.getName().toLowerCase().equals("wlan0") || intf.getName().toLowerCase().equals("p2p0")
                        || intf.getName().toLowerCase().equals("softap0")) {
                    for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            if (inetAddress instanceof Inet4Address) {
                                return inetAddress.getHostAddress().toString();
                            }
                        }
                    }
                }

            }
        } catch (Exception ex) {
            if (ex instanceof SocketException) {
                return System.getProperty("host.192.168.1.1", "192.168.1.1");
            }
            return null;
        }
        return null;
    }

    /**
     * Works like getLocalIpAll, but when bIm is true and SettingCenter reports direct mode, only
     * p2p0 is scanned and WifiDirectCenter's directIP is the fallback. Otherwise p2p0 is left out
     * of the name list.
     */
    public static String getLocalIpAddress(boolean bIm) {
        if (System.getProperty("host.local") != null) return System.getProperty("host.local");
        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                if (bIm && SettingCenter.getInstance().getIsDirect()) {
                    if (intf.getName().toLowerCase().equals("p2p0")) {
                        for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                            InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress()) {
                                if (inetAddress instanceof Inet4Address) {
                                    return inetAddress.getHostAddress().toString();
                                }
                            }
                        }
                    }
                } else {
                    if (intf.getName().toLowerCase().equals("ap0") || intf.getName().toLowerCase().equals("eth0")
                            || intf.getName().toLowerCase().equals("wlan0") || intf.getName().toLowerCase().equals("softap0")) {
                        for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                            InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress()) {
                                if (inetAddress instanceof Inet4Address) {
                                    return inetAddress.getHostAddress().toString();
                                }
                            }
                        }
                    }
                }

            }
        } catch (Exception ex) {
            // The direct-mode fallback is tested before the SocketException case, so in direct
            // mode a socket error returns directIP rather than 192.168.1.1.
            if (bIm && SettingCenter.getInstance().getIsDirect()) {
                return WifiDirectCenter.getInstance().directIP;
            }
            if (ex instanceof SocketException) {
                return System.getProperty("host.192.168.1.1", "192.168.1.1");
            }
        }
        // Reached when no interface matched or a non-socket exception was caught; outside direct
        // mode this ends in null.
        if (bIm && SettingCenter.getInstance().getIsDirect()) {
            return WifiDirectCenter.getInstance().directIP;
        }
        return null;
    }

    /**
     * A null Uri gives null, and a Uri with no scheme or the file scheme gives its path. The
     * content scheme queries the DATA column of the first row, and any other scheme gives null.
     */
    public static String getRealFilePath(final Context context, final Uri uri) {
        if (null == uri)
            return null;

        final String scheme = uri.getScheme();
        String data = null;

        if (scheme == null) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[] {
                    MediaStore.Images.ImageColumns.DATA
            }, null, null, null);

            // An empty cursor or a result without the DATA column leaves data null; the cursor is
            // closed whether or not a row was read.
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return data;
    }

    public static String getQKproductName() {
        String strLanguage = (String) get("ro.qiku.product.devicename");
        // Empty property values become null, so callers test only one case; get also returns null
        // when reflection fails.
        if (TextUtils.isEmpty(strLanguage)) {
            strLanguage = null;
        }
        return strLanguage;
    }

    public static boolean is360OS() {

        boolean pinFlag = false;
        // The result is true only when ro.build.uiversion is non-empty and contains the UI marker
        // text; a missing property or a failed reflective read gives false.
        String mOS = (String) get("ro.build.uiversion");
        if (!TextUtils.isEmpty(mOS) && mOS.indexOf("360UI") >= 0) {

            pinFlag = true;
        }
        return pinFlag;
    }

    /***
     * 用反射调用android.os.SystemProperties.get，读取系统属性
     *
     * @param parameter 属性名
     */
    public static Object get(final Object... parameter) {
        // The varargs array is passed straight to invoke as the argument list, so callers must
        // supply exactly one String key. Any other count or type throws inside the try and comes
        // back as null. Every failure, including a missing SystemProperties class, is logged and
        // returns null.
        Object mObject = null;
        try {
            Class<?> mSystemProperties = Class.forName("android.os.SystemProperties");
            Method mMethod = mSystemProperties.getMethod("get", String.class);
            mObject = mMethod.invoke(null, parameter);
        } catch (Throwable e) {
            Log.e("SettingReader", " (Throwable): ", e);
        }
        return mObject;
    }

}
