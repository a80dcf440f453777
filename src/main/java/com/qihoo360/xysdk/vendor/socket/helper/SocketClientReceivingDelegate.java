package com.qihoo360.xysdk.vendor.socket.helper;

import com.qihoo360.xysdk.vendor.socket.SocketClient;

/** Progress of each received packet (begin: header read; end: complete, just before onResponse); called on the main thread. */
public interface SocketClientReceivingDelegate {
	void onReceivePacketBegin(SocketClient client, SocketResponsePacket packet);

	void onReceivePacketEnd(SocketClient client, SocketResponsePacket packet);

	/** The packet was not received completely (connection lost or receive timeout). */
	void onReceivePacketCancel(SocketClient client, SocketResponsePacket packet);

	/** Not reported by this implementation. */
	void onReceivingPacketInProgress(SocketClient client, SocketResponsePacket packet, float progress, int receivedLength);
}
