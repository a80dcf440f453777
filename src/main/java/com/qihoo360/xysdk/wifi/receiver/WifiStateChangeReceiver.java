/*
 * Broadcast receiver that logs the current SSID on each intent it receives and posts message 257
 * to its handler whenever WiFi is found disabled. Enabled states produce no message.
 */
package com.qihoo360.xysdk.wifi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.qihoo360.qikulog.Log;
import com.qihoo360.xysdk.wifi.WifiAdmin;

//wifi状态改变
public class WifiStateChangeReceiver extends BroadcastReceiver {
	private static final String TAG = "WifiStateChangeReceiver";

	private Handler receiverHandler;	
	
	
	public WifiStateChangeReceiver(Handler handler){
		receiverHandler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		WifiAdmin mWifiAdmin = new WifiAdmin(context);		
		
			String currentSSID = mWifiAdmin.getSSID();
			Log.e(TAG, "Wifi State Changed. --- " + currentSSID);
			
			// The intent's action and extras are not read; the check asks WifiAdmin for the live
			// state instead.
			if(!mWifiAdmin.isWifiEnabled()){
				receiverHandler.sendEmptyMessage(257);
			}
	}

}
