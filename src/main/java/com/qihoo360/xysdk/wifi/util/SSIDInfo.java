package com.qihoo360.xysdk.wifi.util;

/** The parts that WifiSSIDNameCodec packs into a hotspot or Wi-Fi Direct name. */
public class SSIDInfo {
	/** "i2T" plain, "e2T" Base64 user name; for Direct names the first character of the uuid. */
	public String prefix;
	public String userName;
	public String uuid;
	public String icon;
}
