package com.qihoo360.xysdk.vendor.socket.helper;

/** One packet queued for sending: its payload, without header, length or trailer. */
public class SocketPacket {
	private final byte[] data;
	private final boolean heartBeat;

	public SocketPacket(byte[] data, boolean heartBeat) {
		this.data = data;
		this.heartBeat = heartBeat;
	}

	public byte[] getData() {
		return data;
	}

	public boolean isHeartBeat() {
		return heartBeat;
	}
}
