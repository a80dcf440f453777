/*
 * Opens a named file from the app's assets in a buffered stream for the caller to read and close,
 * logging an error and returning null when opening fails.
 */
package com.meltavex.pinyin4j;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;

class ResourceHelper {
	static BufferedInputStream getResourceInputStream(Context context, String resource) {
		BufferedInputStream bfis = null;
		try {
			bfis = new BufferedInputStream(context.getAssets().open(resource));
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (bfis == null) {
			Log.e("resourse", "zwf");
		}
		return bfis;
	}
}
