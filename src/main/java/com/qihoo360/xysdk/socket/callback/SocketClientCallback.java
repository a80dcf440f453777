package com.qihoo360.xysdk.socket.callback;

/** Events of a member's connection to the group owner; called on the main thread. */
public interface SocketClientCallback {
	/** A JSON SocketMessage from the server. */
	void onRecvServerMessage(String message);

	void onConnectedServer();

	void onDisConnectedServer();
}
