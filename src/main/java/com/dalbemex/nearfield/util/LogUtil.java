package com.dalbemex.nearfield.util;

/**
 * The log tags of the library
 *
 */
public final class LogUtil {

	/**
	 * Log tags
	 */
	public static String TAG = "-- sharesdk-05 --";
    /**
     * Both tags are mutable statics, so reassigning one affects every later use.
     */
    public static String TAG_OLD = "ShareService";

}
