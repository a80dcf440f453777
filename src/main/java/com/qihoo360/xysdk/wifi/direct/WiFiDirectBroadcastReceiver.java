/*
 * Routes four Wi-Fi P2P broadcasts to WifiDirectCenter: the enabled state, peer list changes,
 * connection changes and this device's details. Peer and connection changes are not read from the
 * intent. Instead the receiver asks the manager on the stored channel, which answers through the
 * center's listeners.
 */
package com.qihoo360.xysdk.wifi.direct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

/** Hands the Wi-Fi P2P broadcasts that WifiDirectCenter registers for on to it. */
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
	private final WifiP2pManager manager;
	private final WifiP2pManager.Channel channel;
	private final WifiDirectCenter center;
	private final boolean isCreator;

	public WiFiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel, WifiDirectCenter center,
			boolean isCreator) {
		this.manager = manager;
		this.channel = channel;
		this.center = center;
		this.isCreator = isCreator;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			// Only the enabled state is passed on, with the creator flag given at construction; a
			// disabled state or a missing extra (-1) is ignored.
			if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				center.setIsWifiP2pEnabled(true, isCreator);
			}
		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			manager.requestPeers(channel, center.peerListListener);
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			// A connection change requests both the connection info and the group info, each
			// answered through its own center listener.
			manager.requestConnectionInfo(channel, center.conInfoListener);
			manager.requestGroupInfo(channel, center.groupListener);
		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
			// A missing device extra is skipped.
			if (device != null) {
				center.setDeviceInfo(device);
			}
		}
	}
}
