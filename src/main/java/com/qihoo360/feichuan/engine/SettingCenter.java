package com.qihoo360.feichuan.engine;

/**
 * Settings of the running session: whether the group runs over Wi-Fi Direct instead of a hotspot.
 */
public class SettingCenter {

	private static SettingCenter instance;

	private volatile boolean isDirect = false;

	public static synchronized SettingCenter getInstance() {
		if (instance == null) {
			instance = new SettingCenter();
		}
		return instance;
	}

	public boolean getIsDirect() {
		return isDirect;
	}

	public void setWifiDirect(boolean isDirect) {
		this.isDirect = isDirect;
	}
}
