package com.qihoo360.xysdk.socket.callback;

/** Events of the group owner's socket server; called on the main thread. */
public interface SocketServerCallback {
	/** A JSON SocketMessage addressed to this server. */
	void onRecvClientMessage(String message);

	void onClientConnected(String ip);

	void onClientDisConnected(String ip);
}
