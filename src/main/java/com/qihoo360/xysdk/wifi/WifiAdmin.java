/*
 * Drives the Android Wi-Fi radio through WifiManager: it switches Wi-Fi on and off, adds and joins
 * networks, scans, reads connection details and holds Wi-Fi locks. Most operations first wait up
 * to 3 s in isWifiEnabled(long) for the radio to be on. The SSID form of connectWifi builds a
 * configuration with WifiUtil, adds it, and passes the id to connectWifi(int), which enables,
 * saves and reconnects. Scan results, configured networks and the last WifiInfo and DhcpInfo are
 * cached in fields, and the getters refresh them on every call.
 */
package com.qihoo360.xysdk.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo360.qikulog.Log;
import com.qihoo360.xysdk.wifi.util.WifiUtil;

import java.lang.reflect.Method;
import java.util.List;

public class WifiAdmin {
    private static final String TAG = "WifiAdmin";
    /**
     * Obtained once in the constructor, and every method uses it without a null check.
     */
    private WifiManager mWifiManager;
    private WifiInfo mWifiInfo;
    private List<ScanResult> mWifiScanResultList;
    /**
     * Filled by getConfiguration and startWifiScan; connectConfiguration indexes into it, so one
     * of those must run first.
     */
    private List<WifiConfiguration> mWifiConfigurationList;
    /**
     * Set by creatWifiLock; acquireWifiLock and releaseWifiLock use it without a null check, so a
     * lock must be created first.
     */
    private WifiManager.WifiLock mWifiLock;
    private DhcpInfo mDhcpInfo;

    public WifiAdmin(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns the new network id, or the old id when adding fails and the old entry could not be
     * removed. It returns -1 when Wi-Fi stays off for 3 s, when adding fails otherwise, or when
     * the join fails while the device is on another SSID. Any saved entry for the SSID is removed
     * first so that the new credentials replace it.
     */
    public int connectWifi(String ssid, String passwd, int type, String capabilities) {
        int netID = -1;
        if (isWifiEnabled(3000)) {
            WifiConfiguration exsits = isSSIDExsits(ssid);
            boolean isRemoved = true;
            if (exsits != null) {
                isRemoved = mWifiManager.removeNetwork(exsits.networkId);
                Log.e("connectWifi", "[isRemoved]" + isRemoved + "[netID]" + exsits.networkId);
            }
            WifiConfiguration wifiCfg = null;
            // An empty password forces type 0x11 (17), whatever type the caller passed; 17 is the
            // value getWifiScrettype gives when the capabilities name no p2p, WPA or WEP.
            if (TextUtils.isEmpty(passwd)) {
                wifiCfg = WifiUtil.createWifiInfo(ssid, passwd, 0x11, capabilities, false);
            } else {
                wifiCfg = WifiUtil.createWifiInfo(ssid, passwd, type, capabilities, false);
            }

            netID = mWifiManager.addNetwork(wifiCfg);
            // isRemoved is false only when a saved entry existed and its removal failed, so exsits
            // is non-null here and its id is reused.
            if (-1 == netID && !isRemoved) {
                netID = exsits.networkId;
            }
            if (!connectWifi(netID)) {
                WifiInfo wfInfo = mWifiManager.getConnectionInfo();
                String currentSssid = "";
                if(null != wfInfo) {
                    currentSssid = wfInfo.getSSID();
                }
                // After a failed connect, the id is kept only if the device is currently on the
                // requested SSID (quoted or unquoted).
                if (TextUtils.isEmpty(currentSssid)
                        || !(currentSssid.equals(ssid) || currentSssid.equals("\"" + ssid + "\""))) {
                    netID = -1;
                }

            }
        } else {
            Log.e(TAG, "connectWifi - wifi is not connected.");
        }
        return netID;
    }

    /**
     * Looks up a reflective connect method by SDK level and invokes it at once. API 17 and above
     * uses the last declared method named connect whose first parameter is int, and API 14-15 uses
     * connectNetwork; API 16 and levels below 14 find nothing. Returns the invoked method, or null
     * when none was found or the call threw.
     */
    private Method connectWifiByReflectMethod(int netId) {
        Method connectMethod = null;
        if (Build.VERSION.SDK_INT >= 17/* version.JELLY_BEAN_MR1 */) {
            {
                Log.i(TAG, "connectWifiByReflectMethod road 1");
                for (Method methodSub : mWifiManager.getClass().getDeclaredMethods()) {
                    if ("connect".equalsIgnoreCase(methodSub.getName())) {
                        Class<?>[] types = methodSub.getParameterTypes();
                        if (types != null && types.length > 0) {
                            if ("int".equalsIgnoreCase(types[0].getName())) {
                                connectMethod = methodSub;
                            }
                        }
                    }
                }
                if (connectMethod != null) {
                    try {
                        // Two arguments are passed, the id and null, so an overload taking only
                        // the int makes invoke throw and this method return null.
                        connectMethod.invoke(mWifiManager, netId, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i(TAG, "connectWifiByReflectMethod Android " + Build.VERSION.SDK_INT + " error!");
                        return null;
                    }
                }
            }
        } else if (Build.VERSION.SDK_INT == 16/* Build.VERSION_CODES.JELLY_BEAN */) {
            {
                Log.i(TAG, "connectWifiByReflectMethod road 2");
            }
        } else if (Build.VERSION.SDK_INT >= 14/* Build.VERSION_CODES.ICE_CREAM_SANDWICH */ && Build.VERSION.SDK_INT < 16/* Build.VERSION_CODES.JELLY_BEAN */) {
            {
                Log.i(TAG, "connectWifiByReflectMethod road 3");
                for (Method methodSub : mWifiManager.getClass().getDeclaredMethods()) {
                    if ("connectNetwork".equalsIgnoreCase(methodSub.getName())) {
                        Class<?>[] types = methodSub.getParameterTypes();
                        if (types != null && types.length > 0) {
                            if ("int".equalsIgnoreCase(types[0].getName())) {
                                connectMethod = methodSub;
                            }
                        }
                    }
                }
                if (connectMethod != null) {
                    try {
                        connectMethod.invoke(mWifiManager, netId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i(TAG, "connectWifiByReflectMethod Android " + Build.VERSION.SDK_INT + " error!");
                        return null;
                    }
                }
            }
        }
        return connectMethod;
    }

    /**
     * Turns Wi-Fi on, waits up to 3 s, then enables the network while disabling the others, saves
     * the configuration and asks for a reconnect. The result is the answer from reconnectWifi, or
     * false when Wi-Fi stays off, the id is -1 or enableNetwork refuses.
     */
    public boolean connectWifi(int netID) {
        openWifi();
        boolean isEnabled = false;
        if (isWifiEnabled(3000)) {
            if(netID == -1) {
                Log.e(TAG, "netid = -1，无法连接指定网络");
                return false;
            }
            isEnabled = mWifiManager.enableNetwork(netID, true);
            if (isEnabled) {
                mWifiManager.saveConfiguration();
                // On API 23 and above, a 700 ms pause separates enabling from reconnecting; an
                // interrupt only cuts the pause short.
                if (Build.VERSION.SDK_INT >= 23 /* Build.VERSION_CODES.M */) {
                    try {
                        Thread.sleep(700);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                isEnabled = reconnectWifi();
            } else {
                Log.e(TAG, "enableNetwork failed.");
            }
        }
        return isEnabled;
    }

    /**
     * The reflective connect runs before the Wi-Fi wait, and enableNetwork is tried only when no
     * method was found or the call threw. The value returned is the result of reconnectWifi, or
     * false when Wi-Fi stays off for 3 s.
     */
    private boolean connectNewWay(int netID) {
        Method connectMethod = connectWifiByReflectMethod(netID);
        boolean isEnabled = false;
        if (isWifiEnabled(3000)) {
            if (connectMethod == null) {
                isEnabled = mWifiManager.enableNetwork(netID, true);
            }
            if (Build.VERSION.SDK_INT >= 23 /* Build.VERSION_CODES.M */) {
                try {
                    Thread.sleep(700);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            isEnabled = reconnectWifi();
        }
        return isEnabled;
    }

    public boolean reconnectWifi() {
        return mWifiManager.reconnect();
    }

    /**
     * Reports true without acting when Wi-Fi stays off for 3 s. Otherwise the current id is read
     * before disconnecting and is then disabled, unless it is -1, which the framework reports when
     * no network is associated.
     */
    public boolean disconnectWifi() {
        boolean isDisable = true;
        if (isWifiEnabled(3000)) {
            int netID = mWifiManager.getConnectionInfo().getNetworkId();
            isDisable = mWifiManager.disconnect();
            if (netID > -1) {
                mWifiManager.disableNetwork(netID);
            }
        }
        return isDisable;
    }

    /**
     * True only means that a scan was requested while Wi-Fi was on.
     */
    public boolean searchWifiAp() {
        boolean bSerchAp = true;
        if (isWifiEnabled(3000)) {
            startWifiScan();
        } else {
            bSerchAp = false;
        }
        return bSerchAp;
    }

    /**
     * True when Wi-Fi is already on; otherwise the framework's answer to the enable request, or
     * false on SecurityException. It does not wait for the radio to come up.
     */
    public boolean openWifi() {
        boolean bOpen = true;
        if (!isWifiEnabled()) {
            try {
                bOpen = mWifiManager.setWifiEnabled(true);
            } catch (SecurityException e) {
                bOpen = false;
                e.printStackTrace();
            }

        }
        return bOpen;
    }

    public boolean closeWifi() {
        boolean bClose;
        if (isWifiEnabled()) {
            try {
                bClose = mWifiManager.setWifiEnabled(false);
            } catch (SecurityException e) {
                bClose = false;
            }
        } else {
            bClose = true;
        }
        return bClose;
    }

    /**
     * Removes the entry of the network named in the current connection info; any exception is
     * logged and reported as false.
     */
    public boolean removeSSID() {
        boolean bRemove = false;
        try {
            int nCurrentNetID = mWifiManager.getConnectionInfo().getNetworkId();
            bRemove = mWifiManager.removeNetwork(nCurrentNetID);
        } catch (Exception e) {
            com.qihoo360.qikulog.Log.e(TAG, android.util.Log.getStackTraceString(e));
        }
        return bRemove;
    }

    public boolean removeSSID(int netID) {
        boolean bRemove = false;
        try {
            bRemove = mWifiManager.removeNetwork(netID);
        } catch (Exception e) {
            com.qihoo360.qikulog.Log.e(TAG, android.util.Log.getStackTraceString(e));
        }

        return bRemove;
    }

    public boolean saveConfig() {
        boolean bSave = false;
        try {
            bSave = mWifiManager.saveConfiguration();
        } catch (Exception e) {
            com.qihoo360.qikulog.Log.e(TAG, android.util.Log.getStackTraceString(e));
        }

        return bSave;
    }

    /**
     * Returns 0 when the connection info is null; otherwise the framework id, which is -1 when no
     * network is associated.
     */
    public int getCurrentNetId() {
        int netID = 0;
        WifiInfo wi = mWifiManager.getConnectionInfo();
        if (wi != null) {
            netID = wi.getNetworkId();
        }
        return netID;
    }

    /**
     * Counts as connected whenever the state is ENABLED and the connection info carries any
     * non-null SSID; association itself is not checked.
     */
    public boolean isWifiConnected() {
        if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            WifiInfo wi = mWifiManager.getConnectionInfo();
            return wi != null && wi.getSSID() != null;
        } else {
            return false;
        }
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    /**
     * Polls every 100 ms while Wi-Fi is off and connectStart minus connectEnd is at most waittime,
     * then reads the state once more. With waittime 0 and Wi-Fi off, the loop still sleeps once,
     * because 0 <= 0 passes. With 3000, about 31 polls run.
     */
    public boolean isWifiEnabled(long waittime) {
        long connectTimeout = waittime;
        long connectEnd = System.currentTimeMillis();
        long connectStart = connectEnd;
        while (!mWifiManager.isWifiEnabled() && connectStart - connectEnd <= connectTimeout) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                com.qihoo360.qikulog.Log.e(TAG, android.util.Log.getStackTraceString(e));
            }
            connectStart = System.currentTimeMillis();
        }
        return mWifiManager.isWifiEnabled();
    }

    /**
     * Null when the connectivity service or its Wi-Fi NetworkInfo is null, because the resulting
     * NullPointerException is caught; other exceptions propagate.
     */
    public NetworkInfo.DetailedState isWifiConnectedDetail(Context context) {
        NetworkInfo.DetailedState isWifi = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            Log.d(TAG, "isConnectedOrConnecting = " + wifiNetworkInfo.isConnectedOrConnecting());
            Log.d(TAG, "wifiNetworkInfo.getDetailedState() = " + wifiNetworkInfo.getDetailedState());
            isWifi = wifiNetworkInfo.getDetailedState();
        } catch (NullPointerException e) {
        }
        return isWifi;
    }

    /**
     * Compares only against the quoted form, so SSID must be passed unquoted. Returns the first
     * configured match, or null when nothing matches or the list is null.
     */
    public WifiConfiguration isSSIDExsits(String SSID) {
        List<WifiConfiguration> exsitWifiConf = mWifiManager.getConfiguredNetworks();
        if (exsitWifiConf != null) {
            for (WifiConfiguration wc : exsitWifiConf) {
                if (wc.SSID.equals("\"" + SSID + "\"")) {
                    return wc;
                }
            }
        }
        return null;
    }

    public List<WifiConfiguration> getConfiguration() {
        mWifiConfigurationList = mWifiManager.getConfiguredNetworks();
        return mWifiConfigurationList;
    }

    /**
     * An index at or past the cached list's size is ignored; it must also be non-negative.
     */
    public void connectConfiguration(int index) {
        if (index >= mWifiConfigurationList.size()) {
            return;
        }
        mWifiManager.enableNetwork(mWifiConfigurationList.get(index).networkId, true);
    }

    /**
     * startScan only requests a scan, so the cached lists hold whatever results and configurations
     * the manager has at this moment.
     */
    public void startWifiScan() {
        mWifiManager.startScan();
        mWifiScanResultList = mWifiManager.getScanResults();
        mWifiConfigurationList = mWifiManager.getConfiguredNetworks();
    }


    public List<ScanResult> getWifiList() {
        mWifiScanResultList = mWifiManager.getScanResults();
        return mWifiScanResultList;
    }

    public int checkState() {
        return mWifiManager.getWifiState();
    }


    public WifiInfo getWifiInfo() {
        mWifiInfo = mWifiManager.getConnectionInfo();
        if (mWifiInfo == null)
            return null;
        else
            return mWifiInfo;
    }

    /**
     * This getter and the next two re-read the connection info into mWifiInfo and return the
     * literal text "NULL" when it is null.
     */
    public String getMacAddress() {
        mWifiInfo = mWifiManager.getConnectionInfo();
        return (mWifiInfo == null) ? "NULL" : mWifiInfo.getMacAddress();
    }

    public String getSSID() {
        mWifiInfo = mWifiManager.getConnectionInfo();
        return (mWifiInfo == null) ? "NULL" : mWifiInfo.getSSID();
    }

    public String getBSSID() {
        mWifiInfo = mWifiManager.getConnectionInfo();
        return (mWifiInfo == null) ? "NULL" : mWifiInfo.getBSSID();
    }

    /**
     * The address as the framework's packed int, or 0 when there is no connection info.
     */
    public int getIPAddress() {
        mWifiInfo = mWifiManager.getConnectionInfo();
        return (mWifiInfo == null) ? 0 : mWifiInfo.getIpAddress();
    }

    public int getServerIPAddress() {
        mDhcpInfo = mWifiManager.getDhcpInfo();
        return (mDhcpInfo == null) ? 0 : mDhcpInfo.serverAddress;
    }

    public int getNetworkId() {
        mWifiInfo = mWifiManager.getConnectionInfo();
        return (mWifiInfo == null) ? 0 : mWifiInfo.getNetworkId();
    }

    public void creatWifiLock(String loacWifi) {
        mWifiLock = mWifiManager.createWifiLock(loacWifi);
    }

    public void creatWifiLock(int locakType, String loacWifi) {
        mWifiLock = mWifiManager.createWifiLock(locakType, loacWifi);
    }

    /**
     * Throws NullPointerException unless creatWifiLock ran first.
     */
    public void acquireWifiLock() {
        mWifiLock.acquire();
    }

    public void releaseWifiLock() {
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    /**
     * Tests the lowercased capabilities in the order p2p, wpa, wep, returning 20, 19 or 18, and 17
     * for anything else. For example, "[WPA2-PSK-CCMP][ESS]" contains "wpa" and yields 19, while
     * "[ESS]" yields 17.
     */
    public int getWifiScrettype(ScanResult scanresult) {
        int type = 0;
        if (scanresult.capabilities.toLowerCase().contains("p2p")) {
            type = 20;
        } else if (scanresult.capabilities.toLowerCase().contains("wpa")) {
            type = 19;
        } else if (scanresult.capabilities.toLowerCase().contains("wep")) {
            type = 18;
        } else {
            type = 17;
        }
        return type;
    }
}
