package com.qihoo360.feichuan.wifi.callback;

/**
 * Registered by IWifiAP.waitForWifiRestore; nothing reports to it yet, so it declares no event.
 */
public interface WifiRestoreCallback {
}
