package com.qihoo360.xysdk.vendor.socket.server;

/** Events of a SocketServer; called on the main thread. */
public interface SocketServerDelegate {
	void onServerBeginListen(SocketServer socketServer, int port);

	/** Also called when listening could not start. */
	void onServerStopListen(SocketServer socketServer, int port);

	/** Register the client's delegates here: its packets are delivered after this call. */
	void onClientConnected(SocketServer socketServer, SocketServerClient socketServerClient);

	void onClientDisconnected(SocketServer socketServer, SocketServerClient socketServerClient);
}
