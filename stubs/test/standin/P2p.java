/*
 * Stand-in for the phone's Wi-Fi Direct (test class path): a WifiP2pManager subclass that Phone.install
 * registers as the app's Wi-Fi P2P service; Robolectric's ShadowWifiP2pManager still answers
 * initialize and setWifiP2pChannels. The device name is kept (setDeviceName, hidden, found by
 * reflection); createGroup makes this phone the owner of a group named as Android names it
 * ("DIRECT-" + two random characters + "-" + device name, at most 32 characters) with a random
 * eight-character passphrase, and puts it on the air (Air) as a WPA2 network, so that the other
 * phone scans it and joins it as a plain Wi-Fi client. Results come on the main looper, followed by
 * the CONNECTION_CHANGED and THIS_DEVICE_CHANGED broadcasts.
 */
package standin;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.p2p.IWifiP2pManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;

import java.util.Random;

public final class P2p extends WifiP2pManager {

	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private final Application app;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final Random random = new Random();
	private String deviceName = Build.MODEL;
	private WifiP2pGroup group;

	P2p(Application app, WifiP2pManager real) {
		super((IWifiP2pManager) ReflectionHelpers.getField(real, "mService"));
		this.app = app;
	}

	@Override
	public synchronized void setDeviceName(Channel c, String name, ActionListener listener) {
		deviceName = name;
		answer(listener, -1);
	}

	@Override
	public synchronized void createGroup(Channel c, ActionListener listener) {
		if (group != null) {
			answer(listener, BUSY);
			return;
		}
		String name = "DIRECT-" + random(2) + "-" + deviceName;
		group = new WifiP2pGroup();
		group.setNetworkName(name.substring(0, Math.min(32, name.length())));
		group.setPassphrase(random(8));
		group.setIsGroupOwner(true);
		group.setInterface("p2p-wlan0-0");
		group.setOwner(device());
		Air.publish(group.getNetworkName(), group.getPassphrase(), "[WPA2-PSK-CCMP][ESS]", Radio.bssid(group.getNetworkName()));
		answer(listener, -1);
		changed();
	}

	@Override
	public synchronized void removeGroup(Channel c, ActionListener listener) {
		if (group == null) {
			answer(listener, ERROR);
			return;
		}
		group = null;
		Air.withdraw();
		answer(listener, -1);
		changed();
	}

	@Override
	public void deletePersistentGroup(Channel c, int netId, ActionListener listener) {
		answer(listener, -1);
	}

	@Override
	public synchronized void requestGroupInfo(Channel c, final GroupInfoListener listener) {
		final WifiP2pGroup g = group;
		main.post(() -> listener.onGroupInfoAvailable(g));
	}

	@Override
	public synchronized void requestConnectionInfo(Channel c, final ConnectionInfoListener listener) {
		final WifiP2pInfo info = info();
		main.post(() -> listener.onConnectionInfoAvailable(info));
	}

	private WifiP2pInfo info() {
		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = info.isGroupOwner = group != null;
		info.groupOwnerAddress = group == null ? null : Radio.address(Air.self());
		return info;
	}

	private WifiP2pDevice device() {
		WifiP2pDevice d = new WifiP2pDevice();
		d.deviceName = deviceName;
		d.deviceAddress = Radio.bssid(Air.self());
		d.status = group != null ? WifiP2pDevice.CONNECTED : WifiP2pDevice.AVAILABLE;
		return d;
	}

	private void changed() {
		Radio.send(app, new Intent(WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(EXTRA_WIFI_P2P_INFO, info())
				.putExtra(EXTRA_WIFI_P2P_GROUP, group));
		Radio.send(app, new Intent(WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(EXTRA_WIFI_P2P_DEVICE, device()));
	}

	/** onSuccess (reason -1) or onFailure(reason), on the main looper. */
	private void answer(final ActionListener listener, final int reason) {
		if (listener != null) {
			main.post(() -> {
				if (reason < 0) {
					listener.onSuccess();
				} else {
					listener.onFailure(reason);
				}
			});
		}
	}

	private String random(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) {
			s.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return s.toString();
	}
}
