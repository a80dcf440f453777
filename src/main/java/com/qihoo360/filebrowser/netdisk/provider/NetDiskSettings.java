package com.qihoo360.filebrowser.netdisk.provider;

import android.os.Environment;

/**
 * Default values of the "netdisk" settings.
 */
public class NetDiskSettings {

	/** Default download folder: "netdisk/" under the primary storage root, trailing slash included. */
	public static String SETTING_DOWNLOAD_PATH_VALUE = Environment.getExternalStorageDirectory().getPath() + "/netdisk/";
}
