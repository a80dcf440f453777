/*
 * Contract for scanning Wi-Fi access points and joining one with a password. The result comes back
 * through WifiConnectResult. saveWifiState and restoreWifiState save and restore the device's
 * Wi-Fi state, and the restore reports through CommonOpResult.
 */
package com.dalbemex.wifi.http;

import android.net.wifi.ScanResult;

import com.dalbemex.wifi.callback.CommonOpResult;

public interface WifiConnectManager {
	
	public void searchWifiAp();
	public void connectWifi(ScanResult result, String password, WifiConnectResult connectResult,String shareCircleName);
	public void restoreWifiState(CommonOpResult opResult);
	public void saveWifiState();
	public boolean isWifiConnected();
	public void forgetCurrentSSID();
	public boolean isWifiEnabled();
	
	public void cancelCurrentOperation();
	/**
	 * On success it passes the SSID, IP address and circle name. On failure it passes only the
	 * SSID.
	 */
	public interface WifiConnectResult{
		public void onConnectSuccess(String ssid, String ip, String shareCircleName);
		public void onConnectFailed(String ssid);
	}
}
