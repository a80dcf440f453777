package com.dalbemex.wifi.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dalbemex.nearfield.util.SDKLog;
import com.dalbemex.wifi.WifiApManagerAdmin;
import com.qihoo360.xysdk.wifi.WifiApAdmin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Shares one file with any phone that has a browser: opens an open hotspot (no password) named
 * after the share, then serves the file over HTTP on every path. Results go to the handler:
 * 1024 AP starting, 1025/1026 AP open OK/failed, 1027/1028 AP closed/close failed,
 * 1029 HTTP started (obj = the URL without "http://", e.g. "192.168.43.1:8888"),
 * 1030 HTTP start failed, 1031/1032 HTTP stopped/stop failed.
 */
public class HotspotHttpFileService {

	/** The port of the web server, the same as the group share web page. */
	public static final int HTTP_PORT = 8888;

	private static HotspotHttpFileService instance;

	private WifiApManagerAdmin mWifiApManagerAdmin;
	private Handler mHandler;
	private File mFile;
	private NanoHTTPD mServer;

	public static synchronized HotspotHttpFileService getInstance() {
		if (instance == null) {
			instance = new HotspotHttpFileService();
		}
		return instance;
	}

	public void initHttpShareAp(Context context, Handler handler) {
		mWifiApManagerAdmin = new WifiApManagerAdmin(context);
		mHandler = handler;
	}

	/** Opens the open hotspot "name"; 1025 or 1026 follows. */
	public void startHttpShareAp(String name, File file, boolean autoStop3G) {
		mFile = file;
		mHandler.sendEmptyMessage(1024);
		mWifiApManagerAdmin.openWifiAp(name, null, 17, autoStop3G, relay(mHandler, 2, 1025, 1026));
	}

	/** Starts serving the file; 1029 with the URL, or 1030. */
	public void startHttpShareServer() {
		stopServer();
		mServer = new NanoHTTPD(System.getProperty("host.local"), HTTP_PORT) { // a run's own address; unset: all
			@Override
			public Response serve(IHTTPSession session) {
				try {
					Response res = new Response(Response.Status.OK, "application/octet-stream",
							new FileInputStream(mFile));
					res.addHeader("Content-Disposition", "attachment; filename=\"" + mFile.getName() + "\"");
					return res;
				} catch (IOException e) {
					return new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
				}
			}
		};
		try {
			mServer.start();
			mHandler.obtainMessage(1029, WifiApAdmin.getIPAddress() + ":" + HTTP_PORT).sendToTarget();
		} catch (IOException e) {
			SDKLog.e("HotspotHttpFileService: " + e);
			mServer = null;
			mHandler.sendEmptyMessage(1030);
		}
	}

	/** Stops the web server (1031) and closes the hotspot (1027 or 1028). */
	public void stopHttpShare(Handler handler) {
		stopServer();
		handler.sendEmptyMessage(1031);
		mWifiApManagerAdmin.closeWifiAp(relay(handler, 5, 1027, 1028));
	}

	private void stopServer() {
		if (mServer != null) {
			mServer.stop();
			mServer = null;
		}
	}

	/** Turns WifiApManagerAdmin's result (okWhat or anything else) into okCode or failCode on target. */
	private static Handler relay(final Handler target, final int okWhat, final int okCode, final int failCode) {
		return new Handler(target.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				target.sendEmptyMessage(msg.what == okWhat ? okCode : failCode);
			}
		};
	}
}
