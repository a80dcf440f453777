/*
 * Posts empty message 256 to the handler given at construction whenever a broadcast arrives while
 * a newly built WifiApAdmin reports isWifiApEnabled() as false. Otherwise the broadcast is
 * ignored.
 */
package com.dalbemex.wifi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.qihoo360.xysdk.wifi.WifiApAdmin;

public class WifiApStatusChangeReceiver extends BroadcastReceiver
{
	private Handler receiverHandler;

	public WifiApStatusChangeReceiver(Handler handler)
	{
		receiverHandler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		WifiApAdmin mWifiApAdmin = new WifiApAdmin(context);
		if (!mWifiApAdmin.isWifiApEnabled())
		{
			receiverHandler.sendEmptyMessage(256);
		}
	}
}
