package com.qihoo360.xysdk.vendor.socket.udp;

import com.qihoo360.qikulog.Log;
import com.qihoo360.xysdk.vendor.socket.util.CharsetUtil;
import com.qihoo360.xysdk.wifi.util.GlobalThread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Broadcasts one text message to the UDPServer port (6000) of every phone on the network, framed as
 * 0x1F 0x1F + UTF-8 text + 0x1F 0x1F. Sending runs on the GlobalThread pool, so send() may be called
 * from the main thread.
 */
public class UDPClient {
	private static final String TAG = "UDPClient";
	private static final int PORT = 6000;
	private static final byte[] MARK = {0x1f, 0x1f};
	private String msg;

	/** A message: cmd "Search" (data = the sender's User JSON) or "Connect" (data = UDPConnectData JSON). */
	public class UDPObj {
		public String cmd;
		public String data;
	}

	/** Asks the phone at toIp to join fromIp. */
	public class UDPConnectData {
		public String fromIp;
		public String toIp;
		public String userIcon;
		public String userName;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void send() {
		final byte[] text = CharsetUtil.stringToData(msg, "UTF-8");
		GlobalThread.threadExecutor().execute(new Runnable() {
			@Override
			public void run() {
				byte[] data = new byte[text.length + 2 * MARK.length];
				System.arraycopy(MARK, 0, data, 0, MARK.length);
				System.arraycopy(text, 0, data, MARK.length, text.length);
				System.arraycopy(MARK, 0, data, MARK.length + text.length, MARK.length);
				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					socket.setBroadcast(true);
					InetAddress to = InetAddress.getByName(System.getProperty("host.255.255.255.255", "255.255.255.255"));
					socket.send(new DatagramPacket(data, data.length, to, PORT));
				} catch (Exception e) {
					Log.e(TAG, "send failed: " + e);
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
			}
		});
	}
}
