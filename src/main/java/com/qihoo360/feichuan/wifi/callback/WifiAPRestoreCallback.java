/*
 * Lets a restore caller learn whether restoring Wi-Fi state succeeded or failed.
 */
package com.qihoo360.feichuan.wifi.callback;

/**
 * Result of IWifiAP.restoreWifiState.
 */
public interface WifiAPRestoreCallback {
	void onRestoreSuccess();

	void onRestoreFailed();
}
