/*
 * Follows a connection attempt to one SSID through RSSI_CHANGED_ACTION broadcasts, and ignores
 * every other action. It posts 259 to the handler once the device is CONNECTED to that SSID with a
 * non-zero IP, and 260 after repeated FAILED states. The failure counter lives in the receiver
 * instance, so each new receiver counts from zero.
 */
package com.dalbemex.wifi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.dalbemex.nearfield.util.SDKLog;
import com.dalbemex.wifi.WifiAdmin;
import com.qihoo360.xysdk.wifi.util.WifiUtil;

public class WifiRSSIChangeReceiver extends BroadcastReceiver {

	private Handler receiverHandler;
	private String needToConnectSSID;
	/**
	 * Counts FAILED events and goes back to 0 only after a 259 or 260 message is posted.
	 */
	private int rssiRetryTimesForGetIP = 0;

	public WifiRSSIChangeReceiver(Handler handler, String ssid) {
		receiverHandler = handler;
		needToConnectSSID = ssid;
		rssiRetryTimesForGetIP = 0;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		WifiAdmin mWifiAdmin = new WifiAdmin(context);
		if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
			String currentSSID = mWifiAdmin.getSSID();
			if (currentSSID != null) {
				SDKLog.e("RSSI Changed. --- " + rssiRetryTimesForGetIP);
				SDKLog.e("CurrentSSID: " + currentSSID.replace("\"", "")
						+ " NeedToConnectSSID: " + needToConnectSSID);
			}

			if (mWifiAdmin.isWifiConnectedDetail(context)
					== NetworkInfo.DetailedState.CONNECTED) {
				// Quotes are stripped from the current SSID so a quoted value still equals the
				// unquoted target. A zero IP address posts nothing, so success waits for a later
				// RSSI event.
				if (mWifiAdmin.getIPAddress() != 0 && currentSSID != null
						&& currentSSID.replace("\"", "").equals(needToConnectSSID)) {
					SDKLog.e("RSSI connect to ok.");
					receiverHandler.sendEmptyMessage(259);
					rssiRetryTimesForGetIP = 0;
					SDKLog.e("RSSI - dhcp ip: " + mWifiAdmin.getIPAddress());
					SDKLog.e("RSSI - dhcp ip: "
							+ WifiUtil.ipLongToString(mWifiAdmin
									.getIPAddress()) + " -- ssid"+currentSSID);
				}
			} else if (mWifiAdmin.isWifiConnectedDetail(context)
					== NetworkInfo.DetailedState.FAILED
					&& currentSSID != null) {
				// report a DHCP failure after 30 failed RSSI events
				if (rssiRetryTimesForGetIP >= 30) {
					SDKLog.e("RSSI - send message failed");
					receiverHandler
							.sendEmptyMessage(260);
					rssiRetryTimesForGetIP = 0;
				}
				// The increment runs after the reset. The counter reaches 30 after 30 FAILED
				// events; event 31 posts 260, resets the counter to 0, then raises it to 1, so
				// later reports come every 30 events.
				rssiRetryTimesForGetIP++;
				SDKLog.e("RSSI - Connect to server failed");
				SDKLog.e("Failed RSSI - dhcp ip: "
						+ mWifiAdmin.getIPAddress());
				SDKLog.e("Failed RSSI - dhcp ip: "
						+ WifiUtil.ipLongToString(mWifiAdmin
								.getIPAddress()) + " -- ssid: " + currentSSID);
			} else if (mWifiAdmin.isWifiConnectedDetail(context)
					== NetworkInfo.DetailedState.CONNECTING) {
				SDKLog.e("RSSI - Connecting to server.");
			}
		}
	}

}
