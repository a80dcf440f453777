package com.qihoo360.xysdk.vendor.socket.helper;

import com.qihoo360.xysdk.vendor.socket.util.CharsetUtil;

/** One received packet: its payload (header, length and trailer removed), as bytes and as text. */
public class SocketResponsePacket {
	private byte[] data;
	private final String charsetName;
	private boolean heartBeat;

	/** Created when a packet's header has been read; the payload is set once it is complete. */
	public SocketResponsePacket(String charsetName) {
		this.charsetName = charsetName;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	/** The payload decoded with the connection's charset; null when none is set. */
	public String getMessage() {
		return charsetName == null ? null : CharsetUtil.dataToString(data, charsetName);
	}

	public boolean isHeartBeat() {
		return heartBeat;
	}

	public void setHeartBeat(boolean heartBeat) {
		this.heartBeat = heartBeat;
	}
}
