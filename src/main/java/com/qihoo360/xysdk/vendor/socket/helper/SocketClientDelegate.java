package com.qihoo360.xysdk.vendor.socket.helper;

import com.qihoo360.xysdk.vendor.socket.SocketClient;

/** Connection events of a SocketClient; called on the main thread. */
public interface SocketClientDelegate {
	void onConnected(SocketClient client);

	/** Also called when a connect attempt fails. */
	void onDisconnected(SocketClient client);

	void onResponse(SocketClient client, SocketResponsePacket responsePacket);
}
