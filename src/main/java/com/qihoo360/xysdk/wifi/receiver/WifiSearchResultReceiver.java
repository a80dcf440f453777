/*
 * Broadcast receiver that posts message 771 to the handler given at construction on every intent
 * it receives, leaving all scan handling to that handler.
 */
package com.qihoo360.xysdk.wifi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class WifiSearchResultReceiver extends BroadcastReceiver{
	private static final String TAG = "WifiSearchResultReceiver";
	private Handler handlerSearch;
	
	
	public WifiSearchResultReceiver(Handler handler){
		handlerSearch = handler;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		handlerSearch.sendEmptyMessage(771); 
	}
}
