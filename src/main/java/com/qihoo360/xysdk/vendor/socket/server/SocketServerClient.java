/*
 * Server's end of one accepted connection: SocketServer constructs it, adds it to its client list,
 * then calls start to run the connection on a thread named after the remote IP.
 */
package com.qihoo360.xysdk.vendor.socket.server;

import com.qihoo360.xysdk.vendor.socket.SocketClient;
import com.qihoo360.xysdk.vendor.socket.helper.SocketHeartBeatHelper;
import com.qihoo360.xysdk.vendor.socket.helper.SocketPacketHelper;

import java.net.Socket;

/** The server's end of one accepted connection, with copies of the server's settings. */
public class SocketServerClient extends SocketClient {
	private final SocketServer server;

	SocketServerClient(SocketServer server, Socket socket, String charsetName, SocketPacketHelper packetHelper,
			SocketHeartBeatHelper heartBeatHelper) {
		super(socket, charsetName, packetHelper, heartBeatHelper);
		this.server = server;
	}

	void start(final Socket socket) {
		new Thread("SocketServerClient-" + getAddress().getRemoteIP()) {
			@Override
			public void run() {
				runConnection(socket);
			}
		}.start();
	}

	@Override
	protected void onClosed() {
		// Drops this client from the server's list and posts onClientDisconnected to the delegates
		// on the main thread.
		server.clientClosed(this);
	}
}
