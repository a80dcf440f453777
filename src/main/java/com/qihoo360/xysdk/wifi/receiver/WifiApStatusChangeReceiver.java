/*
 * Broadcast receiver that, on any intent it gets, checks whether the hotspot is still enabled and,
 * if it is not, posts message 256 to the handler given at construction.
 */
package com.qihoo360.xysdk.wifi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.qihoo360.xysdk.wifi.WifiApAdmin;

public class WifiApStatusChangeReceiver extends BroadcastReceiver {	
	private Handler receiverHandler;
	
	public WifiApStatusChangeReceiver(Handler handler){
		receiverHandler = handler;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		WifiApAdmin mWifiApAdmin = new WifiApAdmin(context);				
			
		if(!mWifiApAdmin.isWifiApEnabled()){			
			receiverHandler.sendEmptyMessage(256);
		}
	}
}
