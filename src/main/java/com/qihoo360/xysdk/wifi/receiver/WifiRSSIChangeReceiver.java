/*
 * Watches signal-strength broadcasts during a connection attempt to a given SSID and reports the
 * outcome to a handler. It sends message 259 once the device is connected with a nonzero IP on
 * that SSID, and message 260 after repeated failed readings. Other states are only logged.
 */
package com.qihoo360.xysdk.wifi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.qihoo360.qikulog.Log;
import com.qihoo360.xysdk.wifi.WifiAdmin;
import com.qihoo360.xysdk.wifi.util.WifiUtil;

//信号强度改变
public class WifiRSSIChangeReceiver extends BroadcastReceiver {
	private static final String TAG = "WifiRSSIChangeReceiver";
	private Handler receiverHandler;	
	private String needToConnectSSID;
	/**
	 * Counts FAILED readings since the last report or success. Only the FAILED branch raises it,
	 * and both report paths reset it to zero.
	 */
	private int rssiRetryTimesForGetIP = 0;
	
	
	public WifiRSSIChangeReceiver(Handler handler, String _needToConnectSSID){
		receiverHandler = handler;
		needToConnectSSID = _needToConnectSSID;
		
		rssiRetryTimesForGetIP = 0;
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		WifiAdmin mWifiAdmin = new WifiAdmin(context);		

		// Any other action delivered to this receiver is ignored.
		if(intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)){
			String currentSSID = mWifiAdmin.getSSID();
			if(currentSSID != null){
				Log.e(TAG, "RSSI Changed. --- " + rssiRetryTimesForGetIP);
				Log.e(TAG, "CurrentSSID: " + currentSSID.replace("\"", "") +
						" NeedToConnectSSID: " + needToConnectSSID);
			}
			
			
			if(mWifiAdmin.isWifiConnectedDetail(context) == DetailedState.CONNECTED){
				//If WifiReceiver received connect success mes, and we didn't connect ap, this will check out 
				if((mWifiAdmin.getIPAddress() != 0) && (currentSSID != null)
						&& (currentSSID.replace("\"", "").equals(needToConnectSSID))){
					Log.e(TAG, "RSSI connect to ok.");
					
					receiverHandler.sendEmptyMessage(259);				
					rssiRetryTimesForGetIP = 0;
										
					Log.e(TAG, "RSSI - dhcp ip: " + mWifiAdmin.getIPAddress());
					Log.e(TAG, "RSSI - dhcp ip: " + WifiUtil.ipLongToString(mWifiAdmin.getIPAddress()) +
							" -- ssid" + currentSSID);
				}else{					
					Log.e(TAG, "RSSI connect to no ok.");
				}
			}else if(mWifiAdmin.isWifiConnectedDetail(context) == DetailedState.FAILED && currentSSID != null){
					// The count is checked before it is incremented, so the first 260 is sent on
					// the 31st FAILED reading. The counter then restarts at 1, so later reports
					// come every 30 readings.
					if(rssiRetryTimesForGetIP >= 30){
						Log.e(TAG, "RSSI - send message failed");
						receiverHandler.sendEmptyMessage(260);
						rssiRetryTimesForGetIP = 0;
					}					
					
					rssiRetryTimesForGetIP ++;
					
					Log.e(TAG, "RSSI - Connect to server failed");
					Log.e(TAG, "Failed RSSI - dhcp ip: " + mWifiAdmin.getIPAddress());
					Log.e(TAG, "Failed RSSI - dhcp ip: " + WifiUtil.ipLongToString(mWifiAdmin.getIPAddress()) +
							" -- ssid: " + currentSSID);
			}else if(mWifiAdmin.isWifiConnectedDetail(context) == DetailedState.CONNECTING){
				Log.e(TAG, "RSSI - Connecting to server.");
			}else{				
				Log.e(TAG, "RSSI Changed Other state");
			}
		}
	}

}
