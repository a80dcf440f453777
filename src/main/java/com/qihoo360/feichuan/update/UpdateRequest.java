/*
 * Downloads the update descriptor text from a fixed path and hands it to a listener on the thread
 * that asked for it. itDoInternet builds a MyHandler bound to the caller's Looper, then starts a
 * MyThread that calls connFromQK off that thread. MyThread posts the body as a success message, or
 * an empty error message when nothing came back. MyHandler maps these to onResult("0", body) and
 * onResult("2", null).
 */
package com.qihoo360.feichuan.update;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo360.qikulog.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateRequest {
	private static final String TAG = "UpdateRequest";

	// path on the update host (host.storage.example)
	public static final String UPDATE_URL = "/Object.getFile/qkfile/T1NTMy5BOS5CTEFOSy5mZWljaHVhbl91cGRhdGUueG1s";

	private static final int MSG_GOTO_ERROR_CON = 10003;
	private static final int MSG_GOTO_GET_UPDATE = 10004;

	/**
	 * Reads the body as UTF-8, joining lines without separators, and returns it; it returns ""
	 * when the status is not 200 or anything throws. The timeouts of 5 s to connect and 10 s to
	 * read bound how long the background thread waits.
	 */
	public static String connFromQK() {
		String result = "";
		try {
			URL url = new URL("http://" + System.getProperty("host.storage.example", "storage.example") + UPDATE_URL);
			HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(true);
			httpConnection.setRequestMethod("GET");
			httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
			httpConnection.setUseCaches(false);
			httpConnection.setConnectTimeout(5000);
			httpConnection.setReadTimeout(10000);
			httpConnection.connect();
			if (httpConnection.getResponseCode() == 200) {
				InputStreamReader inStream = new InputStreamReader(httpConnection.getInputStream(), "utf-8");
				BufferedReader buffer = new BufferedReader(inStream);
				try {
					StringBuilder resultData = new StringBuilder("");
					String inputLine;
					while (((inputLine = buffer.readLine())) != null) {
						resultData.append(inputLine);
					}
					result = resultData.toString();
				} finally {
					// The finally block runs even when readLine throws, so the stream is closed
					// and the connection released. The exception then reaches the outer catch, and
					// result keeps its initial "".
					buffer.close();
					httpConnection.disconnect();
				}
			} else {
				httpConnection.disconnect();
			}
		} catch (Exception e) {
			Log.e(TAG, "[ConnFromQK][Exception]" + e);
		}
		return result;
	}

	private static void DoInternet(final String postString, String methodString, final int msgType,
								   final IHandleUpdateResultListener listener) {
		// The handler is created here, on the caller's thread, so results come back on that
		// thread's Looper; a thread with no Looper cannot start a request.
		MyHandler handler = new MyHandler(listener, methodString);
		MyThread thread = new MyThread(handler, msgType);
		new Thread(thread).start();
	}

	public static void itDoInternet(final IHandleUpdateResultListener listener) {
		DoInternet(null, null, 0, listener);
	}

	private static class MyHandler extends Handler {

		public IHandleUpdateResultListener listener = null;
		private String methodString = null;

		public MyHandler(IHandleUpdateResultListener listener, String methodString) {
			this.listener = listener;
			this.methodString = methodString;
		}

		@Override
		public void handleMessage(Message msg) {
			methodString = "-1";
			switch (msg.what) {
				case MSG_GOTO_ERROR_CON:
					// Error messages carry no obj, so data is null whenever the event is "2".
					methodString = "2";
					if (listener != null) {
						listener.onResult(methodString, (String) msg.obj);
					}
					break;
				case MSG_GOTO_GET_UPDATE:
					methodString = "0";
					if (listener != null) {
						listener.onResult(methodString, (String) msg.obj);
					}
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	}

	private static class MyThread implements Runnable {
		private MyHandler mHandler = null;

		public MyThread(MyHandler mHandler, int msgType) {
			this.mHandler = mHandler;
		}

		@Override
		public void run() {
			String jSonDataString = connFromQK();
			// A 200 response with an empty body is reported exactly like a connection failure.
			if (TextUtils.isEmpty(jSonDataString)) {
				Log.e(TAG, "[run error]jSonDataString 空");
				mHandler.sendEmptyMessage(MSG_GOTO_ERROR_CON);
			} else {
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_GOTO_GET_UPDATE;
				msg.obj = jSonDataString;
				mHandler.sendMessage(msg);
			}
		}
	}

	public interface IHandleUpdateResultListener {
		void onResult(String event, String data);
	}

}
