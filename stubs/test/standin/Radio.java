/*
 * Stand-in for the phone's Wi-Fi radio (test class path): a WifiManager subclass that Phone.install
 * registers as the app's Wi-Fi service. The station starts enabled and joined to the home network
 * "LAN" (the network both phones are on, for UDP discovery); it keeps the configured networks, the
 * connection (WifiInfo with host.local as its address, DhcpInfo with the network's owner as gateway
 * and server, ConnectivityManager's Wi-Fi network) and scans the air (Air) for the other phones'
 * hotspots. The hotspot is driven through the hidden methods the xysdk code reflects on
 * (setWifiApEnabled, isWifiApEnabled, getWifiApState, get/setWifiApConfiguration) and put on the air
 * while on. Each change sends the broadcast Android sends (STATE_CHANGE, RSSI_CHANGED,
 * SCAN_RESULTS, WIFI_STATE_CHANGED, WIFI_AP_STATE_CHANGED).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.IWifiManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

public final class Radio extends WifiManager {

	static final String LAN = "LAN";

	private final Application app;
	private boolean enabled = true;
	private final TreeMap<Integer, WifiConfiguration> networks = new TreeMap<Integer, WifiConfiguration>();
	private int nextId;
	/** The network the station wants (enableNetwork), the one it is on (null: none) and that network's owner. */
	private int target = -1;
	private WifiConfiguration connected;
	private String owner;
	private int apState = WIFI_AP_STATE_DISABLED;
	private WifiConfiguration apConfig;

	Radio(Application app, WifiManager real) {
		super(app, (IWifiManager) ReflectionHelpers.getField(real, "mService"), Looper.getMainLooper());
		this.app = app;
		WifiConfiguration lan = new WifiConfiguration();
		lan.SSID = "\"" + LAN + "\"";
		lan.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		enableNetwork(addNetwork(lan), true);
	}

	@Override
	public synchronized boolean isWifiEnabled() {
		return enabled;
	}

	@Override
	public synchronized int getWifiState() {
		return enabled ? WIFI_STATE_ENABLED : WIFI_STATE_DISABLED;
	}

	@Override
	public synchronized boolean setWifiEnabled(boolean on) {
		if (on != enabled) {
			if (!on) {
				drop();
			}
			enabled = on;
			send(new Intent(WIFI_STATE_CHANGED_ACTION).putExtra(EXTRA_WIFI_STATE, getWifiState()));
			if (on) {
				join();
			}
		}
		return true;
	}

	@Override
	public synchronized List<WifiConfiguration> getConfiguredNetworks() {
		return new ArrayList<WifiConfiguration>(networks.values());
	}

	@Override
	public synchronized int addNetwork(WifiConfiguration config) {
		config.networkId = nextId++;
		networks.put(config.networkId, config);
		return config.networkId;
	}

	@Override
	public synchronized boolean removeNetwork(int netId) {
		if (connected != null && connected.networkId == netId) {
			drop();
		}
		return networks.remove(netId) != null;
	}

	/** With disableOthers (how the code connects) the station leaves its network and joins this one. */
	@Override
	public synchronized boolean enableNetwork(int netId, boolean disableOthers) {
		if (!networks.containsKey(netId)) {
			return false;
		}
		if (disableOthers) {
			target = netId;
			if (connected != null && connected.networkId != netId) {
				drop();
			}
			join();
		}
		return true;
	}

	@Override
	public synchronized boolean disableNetwork(int netId) {
		if (target == netId) {
			target = -1;
		}
		return networks.containsKey(netId);
	}

	@Override
	public boolean saveConfiguration() {
		return true;
	}

	@Override
	public synchronized boolean reconnect() {
		join();
		return enabled;
	}

	@Override
	public synchronized boolean disconnect() {
		drop();
		return true;
	}

	@Override
	public synchronized WifiInfo getConnectionInfo() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo s = shadowOf(info);
		s.setNetworkId(connected == null ? -1 : connected.networkId);
		if (connected != null) {
			s.setSSID(unquote(connected.SSID));
			s.setBSSID(bssid(unquote(connected.SSID)));
			s.setInetAddress(address(Air.self()));
			s.setRssi(-45);
			s.setSupplicantState(SupplicantState.COMPLETED);
		}
		return info;
	}

	@Override
	public synchronized DhcpInfo getDhcpInfo() {
		DhcpInfo dhcp = new DhcpInfo();
		if (connected != null) {
			dhcp.ipAddress = ip(Air.self());
			dhcp.netmask = ip("255.255.255.0");
			dhcp.gateway = dhcp.serverAddress = owner == null ? 0 : ip(owner);
		}
		return dhcp;
	}

	/** Scans the air; the results arrive with SCAN_RESULTS. */
	@Override
	public synchronized boolean startScan() {
		if (enabled) {
			send(new Intent(SCAN_RESULTS_AVAILABLE_ACTION).putExtra(EXTRA_RESULTS_UPDATED, true));
		}
		return enabled;
	}

	@Override
	public synchronized List<ScanResult> getScanResults() {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (Properties h : enabled ? Air.hotspots() : new ArrayList<Properties>()) {
			ScanResult r = new ScanResult();
			r.SSID = h.getProperty("ssid");
			r.BSSID = h.getProperty("bssid");
			r.capabilities = h.getProperty("capabilities");
			r.level = -45;
			r.frequency = 2437;
			results.add(r);
		}
		return results;
	}

	/** The hidden hotspot switch (gone from WifiManager since Android 8, still looked up by reflection). */
	public synchronized boolean setWifiApEnabled(WifiConfiguration config, boolean on) {
		if (config != null) {
			apConfig = config;
		}
		if (on && apConfig != null) {
			String key = apConfig.preSharedKey != null ? apConfig.preSharedKey : apConfig.wepKeys[0];
			Air.publish(apConfig.SSID, key, key == null || key.isEmpty() ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]",
					bssid(apConfig.SSID));
			apState = WIFI_AP_STATE_ENABLED;
		} else {
			Air.withdraw();
			apState = on ? WIFI_AP_STATE_FAILED : WIFI_AP_STATE_DISABLED;
		}
		send(new Intent(WIFI_AP_STATE_CHANGED_ACTION).putExtra(EXTRA_WIFI_AP_STATE, apState));
		return apState != WIFI_AP_STATE_FAILED;
	}

	@Override
	public synchronized int getWifiApState() {
		return apState;
	}

	@Override
	public synchronized boolean isWifiApEnabled() {
		return apState == WIFI_AP_STATE_ENABLED;
	}

	@Override
	public synchronized WifiConfiguration getWifiApConfiguration() {
		return apConfig;
	}

	@Override
	public synchronized boolean setWifiApConfiguration(WifiConfiguration config) {
		apConfig = config;
		return true;
	}

	/** Joins the wanted network if it is in range and the key fits; otherwise the station stays off any network. */
	private void join() {
		WifiConfiguration c = networks.get(target);
		if (!enabled || c == null || connected != null) {
			return;
		}
		String ssid = unquote(c.SSID);
		if (ssid.equals(LAN)) {
			joined(c, null);
			return;
		}
		for (Properties h : Air.hotspots()) {
			String key = h.getProperty("key");
			String given = unquote(c.preSharedKey != null ? c.preSharedKey : c.wepKeys[0]);
			if (ssid.equals(h.getProperty("ssid")) && (key.isEmpty() ? given == null || given.isEmpty() : key.equals(given))) {
				joined(c, h.getProperty("owner"));
				return;
			}
		}
	}

	private void joined(WifiConfiguration c, String owner) {
		connected = c;
		this.owner = owner;
		network(NetworkInfo.DetailedState.CONNECTED);
		send(new Intent(RSSI_CHANGED_ACTION).putExtra(EXTRA_NEW_RSSI, -45));
	}

	private void drop() {
		if (connected != null) {
			connected = null;
			owner = null;
			network(NetworkInfo.DetailedState.DISCONNECTED);
		}
	}

	/** ConnectivityManager's Wi-Fi network follows the station; it is the active network while connected. */
	private void network(NetworkInfo.DetailedState state) {
		boolean up = state == NetworkInfo.DetailedState.CONNECTED;
		NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
				up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		if (up || cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
			shadowOf(cm).setActiveNetworkInfo(up ? info : null);
		}
		send(new Intent(NETWORK_STATE_CHANGED_ACTION).putExtra(EXTRA_NETWORK_INFO, info));
	}

	/** Broadcasts (to the receivers there are) come on the main looper, as for receivers registered without a handler. */
	private void send(Intent intent) {
		send(app, intent);
	}

	static void send(Application app, Intent intent) {
		if (shadowOf(app).hasReceiverForIntent(intent)) {
			app.sendBroadcast(intent);
		}
	}

	private static String unquote(String s) {
		return s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
	}

	/** A made-up access point address per network name. */
	static String bssid(String ssid) {
		int h = unquote(ssid).hashCode();
		return String.format("02:00:%02x:%02x:%02x:%02x", h >>> 24, (h >> 16) & 0xff, (h >> 8) & 0xff, h & 0xff);
	}

	static InetAddress address(String ip) {
		try {
			return InetAddress.getByName(ip);
		} catch (java.net.UnknownHostException e) {
			throw new IllegalArgumentException(ip, e);
		}
	}

	/** An IPv4 address as Android keeps it in an int: the first octet in the lowest byte. */
	private static int ip(String ip) {
		byte[] b = address(ip).getAddress();
		return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
	}
}
