package com.dalbemex.nearfield.util;

import com.dalbemex.nearfield.dao.AppInfo;

/**
 * The global data for library
 *
 */
public final class GlobalData {

	/**
	 * The app information 
	 */
	public static AppInfo appInfo;

	// ap mode
	/**
	 * The default ip of the AP server
	 */
	public static final String DEFAULT_AP_SERVER_IP = System.getProperty("host.192.168.43.1", "192.168.43.1");
	/**
	 * The listening port of the NIO server(clients can connect to the port)
	 */
	public static final int DEFAULT_SERVER_LISTEN_PORT = 1117;


	/**
	 * Initialize application information
	 */
	public static void initAppInfo(String appKey, String appName, String appVersion) {
		// A fresh instance is filled before the single assignment to appInfo. extraInfo is never
		// set here and stays null.
		AppInfo app = new AppInfo();
		app.appKey = appKey;
		app.phoneType = 1;
		app.name = appName;
		app.version = appVersion;
		appInfo = app;
	}
}
