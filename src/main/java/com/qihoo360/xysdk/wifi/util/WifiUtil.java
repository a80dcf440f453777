package com.qihoo360.xysdk.wifi.util;

import android.net.wifi.WifiConfiguration;
import android.os.Build;

import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Wi-Fi helpers shared by the xysdk and the com.dalbemex stacks.
 * Secret types: 17 open, 18 WEP, 19 WPA/WPA2-PSK, 20 Wi-Fi Direct group (PSK).
 */
public class WifiUtil {

	/** Hotspot states in the order of WifiManager's WIFI_AP_STATE_* values. */
	public enum WifiApStatus {
		DISABLING, DISABLED, ENABLING, ENABLED, FAILED
	}

	/** Maps the reflected getWifiApState() value: 10-14 (API 14 on) and the old 0-4; 4 is also what a reflection failure gives. */
	public static class StatusArray {
		public static WifiApStatus get(int state) {
			int i = state >= 10 ? state - 10 : state;
			WifiApStatus[] all = WifiApStatus.values();
			return i >= 0 && i < all.length ? all[i] : WifiApStatus.FAILED;
		}
	}

	/** netType "ap" builds a hotspot config (plain SSID and key); any other value a station config (quoted). */
	public static WifiConfiguration createWifiInfo(String ssid, String password, int type, String netType) {
		return createWifiInfo(ssid, password, type, netType, false);
	}

	public static WifiConfiguration createWifiInfo(String ssid, String password, int type, String netType, boolean is5G) {
		boolean ap = "ap".equals(netType);
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = ap ? ssid : "\"" + ssid + "\"";
		if (ap && is5G) {
			try {
				// hidden field: 0 = 2.4 GHz, 1 = 5 GHz
				WifiConfiguration.class.getField("apBand").setInt(config, 1);
			} catch (Exception ignored) {
			}
		}
		if (type == 17) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (type == 18) {
			config.wepKeys[0] = ap ? password : "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else {
			config.preSharedKey = ap ? password : "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		}
		return config;
	}

	public static boolean isHTCPhone() {
		return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("htc");
	}

	/**
	 * HTC keeps its hotspot settings in the hidden mWifiApProfile of the config; copies SSID and key there
	 * (secure type "open" when there is no key). Does nothing on other phones or when the field is absent.
	 */
	public static void configHtcWithOutSharekey(WifiConfiguration config) {
		if (!isHTCPhone() || config == null) {
			return;
		}
		try {
			Field f = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
			f.setAccessible(true);
			Object profile = f.get(config);
			if (profile == null) {
				return;
			}
			boolean open = config.preSharedKey == null || config.preSharedKey.isEmpty();
			profile.getClass().getField("SSID").set(profile, config.SSID);
			profile.getClass().getField("secureType").set(profile, open ? "open" : "wpa2-psk");
			if (!open) {
				profile.getClass().getField("key").set(profile, config.preSharedKey);
			}
		} catch (Exception ignored) {
		}
	}

	/** Android keeps IPv4 addresses in an int with the first octet in the lowest byte. */
	public static String ipLongToString(long ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	/**
	 * The hotspot's address prefix from the phone type in the SSID's last character (dalbemex SSIDs):
	 * 2 (HTC) "192.168.1.", 1 "192.168.43."; anything else "DHCP" (ask DHCP for the server address).
	 */
	public static String getPreIPByPhoneType(String ssid) {
		String s = stripQuotes(ssid);
		char type = s == null || s.isEmpty() ? ' ' : s.charAt(s.length() - 1);
		return type == '2' ? "192.168.1." : type == '1' ? "192.168.43." : "DHCP";
	}

	public static boolean isEqualsSSID(String a, String b) {
		return a != null && b != null && stripQuotes(a).equals(stripQuotes(b));
	}

	private static String stripQuotes(String ssid) {
		if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			return ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/** Channel number of a frequency in MHz; 0 when unknown. */
	public static int getChannel(int frequency) {
		if (frequency == 2484) {
			return 14;
		} else if (frequency >= 2412 && frequency < 2484) {
			return (frequency - 2407) / 5;
		} else if (frequency >= 5000 && frequency <= 5900) {
			return (frequency - 5000) / 5;
		}
		return 0;
	}

	/** This phone's first non-loopback IPv4 address, or null; the property host.local overrides the scan. */
	public static String getLocalIpAddress() {
		String local = System.getProperty("host.local");
		if (local != null) {
			return local;
		}
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception ignored) {
		}
		return null;
	}
}
