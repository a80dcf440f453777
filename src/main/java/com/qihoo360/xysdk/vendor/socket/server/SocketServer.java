package com.qihoo360.xysdk.vendor.socket.server;

import android.os.Handler;
import android.os.Looper;

import com.qihoo360.xysdk.vendor.socket.helper.SocketHeartBeatHelper;
import com.qihoo360.xysdk.vendor.socket.helper.SocketPacketHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts TCP connections on a port, each becoming a SocketServerClient with copies of this server's
 * charset, packet and heartbeat settings. Listens on the address in the property host.local when it is
 * set, else on all addresses. Delegates are called on the main thread.
 */
public class SocketServer {
	private String charsetName;
	private final SocketPacketHelper socketPacketHelper = new SocketPacketHelper();
	private final SocketHeartBeatHelper heartBeatHelper = new SocketHeartBeatHelper();
	private final List<SocketServerDelegate> delegates = new CopyOnWriteArrayList<>();
	private final List<SocketServerClient> clients = new CopyOnWriteArrayList<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile ServerSocket serverSocket;
	private volatile boolean stopped;

	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
	}

	public SocketPacketHelper getSocketPacketHelper() {
		return socketPacketHelper;
	}

	public SocketHeartBeatHelper getHeartBeatHelper() {
		return heartBeatHelper;
	}

	public void registerSocketServerDelegate(SocketServerDelegate delegate) {
		delegates.add(delegate);
	}

	/** Starts listening in the background: onServerBeginListen, or onServerStopListen when binding fails. */
	public void beginListenFromPort(final int port) {
		stopped = false;
		new Thread("SocketServer-" + port) {
			@Override
			public void run() {
				ServerSocket ss = null;
				try {
					ss = new ServerSocket();
					ss.setReuseAddress(true);
					String local = System.getProperty("host.local");
					ss.bind(local == null ? new InetSocketAddress(port) : new InetSocketAddress(local, port));
					serverSocket = ss;
					if (stopped) {
						ss.close();
					}
					post(() -> {
						for (SocketServerDelegate d : delegates) {
							d.onServerBeginListen(SocketServer.this, port);
						}
					});
					while (true) {
						Socket s = ss.accept();
						final SocketServerClient client = new SocketServerClient(SocketServer.this, s, charsetName,
								socketPacketHelper.copy(), heartBeatHelper.copy());
						clients.add(client);
						post(() -> {
							for (SocketServerDelegate d : delegates) {
								d.onClientConnected(SocketServer.this, client);
							}
						});
						client.start(s);
					}
				} catch (IOException e) {
					// bind failed or stopListen closed the socket
				}
				if (ss != null) {
					try {
						ss.close();
					} catch (IOException ignored) {
					}
				}
				for (SocketServerClient c : clients) {
					c.disconnect();
				}
				post(() -> {
					for (SocketServerDelegate d : delegates) {
						d.onServerStopListen(SocketServer.this, port);
					}
				});
			}
		}.start();
	}

	/** Stops listening and disconnects every client. */
	public void stopListen() {
		stopped = true;
		ServerSocket ss = serverSocket;
		if (ss != null) {
			try {
				ss.close();
			} catch (IOException ignored) {
			}
		}
	}

	void clientClosed(final SocketServerClient client) {
		clients.remove(client);
		post(() -> {
			for (SocketServerDelegate d : delegates) {
				d.onClientDisconnected(SocketServer.this, client);
			}
		});
	}

	private void post(Runnable r) {
		mainHandler.post(r);
	}
}
