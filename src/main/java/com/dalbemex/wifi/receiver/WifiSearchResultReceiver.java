/*
 * Posts empty message 771 to the handler for every broadcast it receives, without looking at the
 * intent's action or extras, so which broadcasts trigger it depends only on how the receiver is
 * registered.
 */
package com.dalbemex.wifi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dalbemex.nearfield.util.SDKLog;

public class WifiSearchResultReceiver extends BroadcastReceiver
{
	private Handler handlerSearch;

	public WifiSearchResultReceiver(Handler handler)
	{
		handlerSearch = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		SDKLog.e("Received broadcast...");
		handlerSearch.sendEmptyMessage(771);
	}
}
