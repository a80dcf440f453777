/*
 * Two device helpers: the platform SDK level, cached in a static field after the first positive
 * read, and the default display's width in pixels from WindowManager.
 */
package com.qihoo360.groupshare.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class AndroidUtils {
	private static int androidVersion = -1;
	public static int getSystemVersionCode() {
		try {
			if(androidVersion <= 0)
				androidVersion = Build.VERSION.SDK_INT;
		} catch (Exception e) {
			e.printStackTrace();
			// Resetting to -1 makes the next call read the SDK level again.
			androidVersion = -1;
		}
		return androidVersion;
	}
	public static int getScreenWidth(Context ctx) {
		DisplayMetrics dm = new DisplayMetrics(); 
		WindowManager wManager=(WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);  
        wManager.getDefaultDisplay().getMetrics(dm);  
        return dm.widthPixels;
	}
}
