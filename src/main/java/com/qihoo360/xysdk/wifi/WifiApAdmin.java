/*
 * Reads and changes the Wi-Fi hotspot and mobile-data settings by calling WifiManager and
 * ConnectivityManager methods through reflection. Most failures are reported as false, null or a
 * default code rather than thrown. Hotspot configuration is read or written only up to API 25, and
 * enabling the hotspot first switches Wi-Fi off. Raw hotspot state codes are turned into
 * WifiUtil.WifiApStatus values, and static helpers pick a gateway address and judge hotspot
 * support.
 */
package com.qihoo360.xysdk.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo360.xysdk.wifi.util.WifiUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WifiApAdmin {

    public static final String TAG = "WifiApAdmin";
    public WifiManager mWifiManager;
    private Context mContext;
    /**
     * Holds the last value computed by getCurrentApStatus; nothing else in this class reads it.
     */
    private WifiUtil.WifiApStatus mCurrentStatus;

    public WifiApAdmin(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    public WifiManager getWifiManager() {
        return mWifiManager;
    }

    /**
     * 获取Ap的基本属性
     */
    public WifiConfiguration getApConfig() {
        // Above API 25, null is returned without trying; otherwise null also stands for any
        // failure of the reflective getWifiApConfiguration call.
        WifiConfiguration netConfig = null;
        if (Build.VERSION.SDK_INT > 25) {
            netConfig = null;
        } else
            try {
                Method method = mWifiManager.getClass().getMethod("getWifiApConfiguration");
                method.setAccessible(true);
                netConfig = (WifiConfiguration) method.invoke(mWifiManager);
            } catch (Exception e) {
            }
        return netConfig;
    }

    /**
     * 设置Ap的基本属性
     *
     * @param config 热点配置
     * @throws NoSuchMethodException
     * @throws SecurityException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     * @throws NoSuchFieldException
     */
    public void setApConfig(WifiConfiguration config) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, NoSuchFieldException {
        // Above API 25 this returns without acting or throwing. At or below it, the configuration
        // passes through WifiUtil.configHtcWithOutSharekey before being set, and reflection
        // failures reach the caller.
        if (Build.VERSION.SDK_INT <= 25) {
            //for HTC
            WifiUtil.configHtcWithOutSharekey(config);
            setNormalApConfig(config);
        }
    }

    private void setNormalApConfig(WifiConfiguration config) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // getMethod sees public methods only, and an exception inside the framework call arrives
        // as InvocationTargetException.
        Method method = mWifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
        method.invoke(mWifiManager, config);
    }

    /**
     * 开启或关闭网络热点
     *
     * @param config  新设置的热点配置
     * @param enabled true 开启热点 false 关闭热点
     */
    public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        boolean success = true;
        // From API 25 on, Wi-Fi is turned off, the hotspot call gets enabled as given, and the result
        // reflects only setApConfig, which does nothing above 25.
        if (Build.VERSION.SDK_INT >= 25) {
            try {
                mWifiManager.setWifiEnabled(false);
            } catch (Exception e1) {
            }

            try {
                Method method = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                method.invoke(mWifiManager, config, enabled);
            } catch (Exception e) {
            }
            try {
                setApConfig(config);
            } catch (Exception e1) {
                success = false;
            }
        } else {
            // Below API 25, enabling first turns Wi-Fi off and returns false on SecurityException,
            // while disabling leaves Wi-Fi alone. Config failures are ignored, and the result is
            // the framework's own answer from setWifiApEnabled.
            if (enabled) {
                try {
                    mWifiManager.setWifiEnabled(false);
                } catch (SecurityException localSecurityException) {
                    return false;
                }
            }

            try {
                setApConfig(config);
            } catch (Exception e1) {
            }

            try {
                Method method = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                success = (Boolean) method.invoke(mWifiManager, config, enabled);
            } catch (IllegalAccessException e) {
                com.qihoo360.qikulog.Log.e(TAG, Log.getStackTraceString(e));
                success = false;
            } catch (IllegalArgumentException e) {
                com.qihoo360.qikulog.Log.e(TAG, Log.getStackTraceString(e));
                success = false;
            } catch (InvocationTargetException e) {
                com.qihoo360.qikulog.Log.e(TAG, Log.getStackTraceString(e));
                success = false;
            } catch (NoSuchMethodException e) {
                com.qihoo360.qikulog.Log.e(TAG, Log.getStackTraceString(e));
                success = false;
            } catch (SecurityException e) {
                com.qihoo360.qikulog.Log.e(TAG, Log.getStackTraceString(e));
                success = false;
            }
        }

        return success;
    }

    /**
     * 获取网络热点启用状态
     */
    public boolean isWifiApEnabled() {
        // Any reflection or framework failure is logged and reported as false, the same as a
        // disabled hotspot.
        try {
            Method method = mWifiManager.getClass().getMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(mWifiManager);
        } catch (NoSuchMethodException e) {
            com.qihoo360.qikulog.Log.e(TAG, Log.getStackTraceString(e));
        } catch (Exception e) {
            com.qihoo360.qikulog.Log.e(TAG, Log.getStackTraceString(e));
        }
        return false;
    }

    public boolean isWifiApEnabledByStatus() {
        return getCurrentApStatus() == WifiUtil.WifiApStatus.ENABLED;
    }

    /**
     * Refreshes mCurrentStatus from the raw code, with WifiUtil.StatusArray doing the mapping.
     */
    public WifiUtil.WifiApStatus getCurrentApStatus() {
        int status = getWifiApStatus();
        mCurrentStatus = WifiUtil.StatusArray.get(status);
        return mCurrentStatus;
    }

    public int getWifiApStatus() {
        // 4 is returned unchanged whenever the reflective getWifiApState lookup or call fails,
        // including when a null result fails to unbox.
        int status = 4;
        try {
            Method method = mWifiManager.getClass().getMethod("getWifiApState");
            status = (Integer) method.invoke(mWifiManager);
        } catch (Throwable ignored) {

        }
        return status;
    }

    public static String getIPAddress() {
        String ip = WifiUtil.getLocalIpAddress();
        if (!TextUtils.isEmpty(ip)) {
            if (ip.contains("192.168.1.")) {
                return System.getProperty("host.192.168.1.1", "192.168.1.1");
            } else if (ip.contains("192.168.43")) {
                return System.getProperty("host.192.168.43.1", "192.168.43.1");
            }
        }
        if (WifiUtil.isHTCPhone())
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? System.getProperty("host.192.168.1.1", "192.168.1.1") : System.getProperty("host.192.168.43.1", "192.168.43.1");
        return System.getProperty("host.192.168.43.1", "192.168.43.1");
    }

    /**
     * Null argument arrays select the no-argument getMobileDataEnabled; any failure is logged and
     * reads as false.
     */
    public boolean getMobileDataStatus() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        Class<?> cmClass = cm.getClass();
        Class<?>[] argClasses = null;
        Object[] argObject = null;

        Boolean isOpen = false;
        try {
            Method method = cmClass.getMethod("getMobileDataEnabled", argClasses);

            isOpen = (Boolean) method.invoke(cm, argObject);
        } catch (Exception e) {
            com.qihoo360.qikulog.Log.d("getMobileDataStatus", e.toString());
        }
        return isOpen;
    }

    /**
     * Reads the private mService field declared on the manager's own class and calls
     * setMobileDataEnabled(boolean) on that object. True only means the reflective call completed;
     * any exception gives false.
     */
    public boolean setMobileDataStatus(boolean enabled) {
        boolean success = true;
        ConnectivityManager conMgr = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            final Field iConMgrField = Class.forName(conMgr.getClass().getName()).getDeclaredField("mService");
            iConMgrField.setAccessible(true);
            final Object iConMgr = iConMgrField.get(conMgr);
            final Class<?> iConMgrClass = Class.forName(iConMgr.getClass().getName());
            final Method setMobileDataEnabledMethod = iConMgrClass.getDeclaredMethod("setMobileDataEnabled", boolean.class);
            setMobileDataEnabledMethod.setAccessible(true);
            setMobileDataEnabledMethod.invoke(iConMgr, enabled);
        } catch (Exception e) {
            com.qihoo360.qikulog.Log.d("setMobileDataStatus", e.toString());
            success = false;
        }
        return success;
    }

    /**
     * 检测当前设备是否支持SoftAP特性
     *
     * @return 0 不支持
     * 1 设备无电话模块
     * 2 支持
     */
    public static int checkWifiApFeature(Context mContext) {
        // The telephony service comes from the argument, and the phone-type check runs only above
        // API 8 (FROYO).
        int ret = 0;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            return ret;
        } else {
            TelephonyManager telmanager = (TelephonyManager)
                    mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (telmanager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                ret = 1;
            } else {
                ret = 2;
            }
        }
        return ret;
    }

}
