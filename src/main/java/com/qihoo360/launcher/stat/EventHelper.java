package com.qihoo360.launcher.stat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small helpers shared by the stat classes.
 */
final class EventHelper {
	/** Event times are kept as wall-clock time in Beijing time (UTC+8). */
	static final TimeZone DEFAULT_TIMEZONE = TimeZone.getTimeZone("GMT+08:00");

	/** Name of the asset file and of the manifest meta-data that hold the lc (channel). */
	private static final String LC_NAME = "lc";

	private EventHelper() {
	}

	/** {contentKey: contentValue}. */
	static JSONObject getJsonData(String contentKey, Number contentValue) {
		JSONObject json = new JSONObject();
		try {
			json.put(contentKey, contentValue);
		} catch (JSONException e) {
			// a non-finite number: left out
		}
		return json;
	}

	/** First line of the asset "lc", trimmed; null when there is none. */
	static String getLcFromAssets(Context context) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(LC_NAME),
					StandardCharsets.UTF_8));
			try {
				String line = reader.readLine();
				return line == null ? null : line.trim();
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** The application meta-data "lc" as text; null when there is none. */
	static String getLcFromManifest(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Object lc = ai.metaData == null ? null : ai.metaData.get(LC_NAME);
			return lc == null ? null : lc.toString().trim();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	static boolean isWifiAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** Commits, ignoring a failure: the values stay in memory and are written on a later commit. */
	static void commitQuietly(SharedPreferences.Editor editor) {
		try {
			editor.commit();
		} catch (Exception e) {
			// nothing to do
		}
	}

	/** A message for the handler with the given what, obj and data bundle (either may be null). */
	static Message createMessage(Handler handler, int what, Object obj, Bundle data) {
		Message msg = Message.obtain(handler, what, obj);
		if (data != null) {
			msg.setData(data);
		}
		return msg;
	}

	static long milliSecToSec(long millis) {
		return millis / 1000;
	}

	/** The text as UTF-8, gzip-compressed. */
	static byte[] zipContent(String content) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(out);
		try {
			gz.write(content.getBytes(StandardCharsets.UTF_8));
		} finally {
			gz.close();
		}
		return out.toByteArray();
	}
}
