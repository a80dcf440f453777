/*
 * Logs every broadcast it receives and posts empty message 257 to the handler only when a new
 * WifiAdmin reports isWifiEnabled() as false. While Wi-Fi is enabled, nothing is sent.
 */
package com.dalbemex.wifi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dalbemex.nearfield.util.SDKLog;
import com.dalbemex.wifi.WifiAdmin;

public class WifiStateChangeReceiver extends BroadcastReceiver
{
	private Handler receiverHandler;

	public WifiStateChangeReceiver(Handler handler)
	{
		receiverHandler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		WifiAdmin mWifiAdmin = new WifiAdmin(context);
		SDKLog.e("Wifi State Changed. --- ");
		if (!mWifiAdmin.isWifiEnabled())
		{
			receiverHandler.sendEmptyMessage(257);
		}
	}
}
