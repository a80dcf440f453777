package com.qihoo360.xysdk.vendor.socket.helper;

import com.qihoo360.xysdk.vendor.socket.SocketClient;

/** Progress of each packet sent with sendString (heartbeats excluded); called on the main thread. */
public interface SocketClientSendingDelegate {
	void onSendPacketBegin(SocketClient client, SocketPacket packet);

	/** The packet was not sent completely (connection lost or send timeout). */
	void onSendPacketCancel(SocketClient client, SocketPacket packet);

	/** After each written segment; sendedLength counts the bytes written including header and trailer. */
	void onSendingPacketInProgress(SocketClient client, SocketPacket packet, float progress, int sendedLength);

	void onSendPacketEnd(SocketClient client, SocketPacket packet);
}
