package com.qihoo360.xysdk.vendor.socket.helper;

/**
 * Framing of the packets on a connection. Sent: header + [length data, when a length convertor is set]
 * + payload + trailer, written in segments when enabled. Received, by ReadStrategy:
 * <ul>
 * <li>AutoReadToTrailer: after the header, up to the trailer. With an empty trailer a packet ends where
 * the next header starts or when no byte arrives for {@link #PACKET_GAP_MS}.</li>
 * <li>AutoReadByLength: after the header, receivePacketLengthDataLength bytes give (through the
 * convertor) the number of bytes that follow; a trailer at their end is removed.</li>
 * <li>Manually: every chunk read from the socket is delivered as it is.</li>
 * </ul>
 * The timeouts (ms) bound the sending of one packet and the receiving of the rest of a begun packet;
 * when one expires the connection is closed.
 */
public class SocketPacketHelper {
	public static final int PACKET_GAP_MS = 200;

	public enum ReadStrategy {
		AutoReadToTrailer, AutoReadByLength, Manually
	}

	public interface SendPacketLengthDataConvertor {
		byte[] obtainSendPacketLengthDataForPacketLength(SocketPacketHelper helper, int packetLength);
	}

	public interface ReceivePacketDataLengthConvertor {
		int obtainReceivePacketDataLength(SocketPacketHelper helper, byte[] packetLengthData);
	}

	private byte[] sendHeaderData = new byte[0];
	private byte[] sendTrailerData = new byte[0];
	private SendPacketLengthDataConvertor sendPacketLengthDataConvertor;
	private int sendSegmentLength = 1024;
	private boolean sendSegmentEnabled;
	private long sendTimeout;
	private boolean sendTimeoutEnabled;

	private ReadStrategy readStrategy = ReadStrategy.Manually;
	private byte[] receiveHeaderData = new byte[0];
	private byte[] receiveTrailerData = new byte[0];
	private int receivePacketLengthDataLength;
	private ReceivePacketDataLengthConvertor receivePacketDataLengthConvertor;
	private long receiveTimeout;
	private boolean receiveTimeoutEnabled;

	public SocketPacketHelper copy() {
		SocketPacketHelper h = new SocketPacketHelper();
		h.sendHeaderData = sendHeaderData;
		h.sendTrailerData = sendTrailerData;
		h.sendPacketLengthDataConvertor = sendPacketLengthDataConvertor;
		h.sendSegmentLength = sendSegmentLength;
		h.sendSegmentEnabled = sendSegmentEnabled;
		h.sendTimeout = sendTimeout;
		h.sendTimeoutEnabled = sendTimeoutEnabled;
		h.readStrategy = readStrategy;
		h.receiveHeaderData = receiveHeaderData;
		h.receiveTrailerData = receiveTrailerData;
		h.receivePacketLengthDataLength = receivePacketLengthDataLength;
		h.receivePacketDataLengthConvertor = receivePacketDataLengthConvertor;
		h.receiveTimeout = receiveTimeout;
		h.receiveTimeoutEnabled = receiveTimeoutEnabled;
		return h;
	}

	/** The bytes sent for one payload. */
	public byte[] frame(byte[] data) {
		byte[] length = sendPacketLengthDataConvertor == null ? new byte[0]
				: sendPacketLengthDataConvertor.obtainSendPacketLengthDataForPacketLength(this,
						data.length + sendTrailerData.length);
		byte[] out = new byte[sendHeaderData.length + length.length + data.length + sendTrailerData.length];
		int pos = 0;
		for (byte[] part : new byte[][] {sendHeaderData, length, data, sendTrailerData}) {
			System.arraycopy(part, 0, out, pos, part.length);
			pos += part.length;
		}
		return out;
	}

	public void setSendHeaderData(byte[] data) {
		sendHeaderData = data == null ? new byte[0] : data;
	}

	public void setSendTrailerData(byte[] data) {
		sendTrailerData = data == null ? new byte[0] : data;
	}

	public void setSendPacketLengthDataConvertor(SendPacketLengthDataConvertor convertor) {
		sendPacketLengthDataConvertor = convertor;
	}

	public void setSendSegmentLength(int length) {
		sendSegmentLength = length;
	}

	public int getSendSegmentLength() {
		return sendSegmentLength;
	}

	public void setSendSegmentEnabled(boolean enabled) {
		sendSegmentEnabled = enabled;
	}

	public boolean isSendSegmentEnabled() {
		return sendSegmentEnabled && sendSegmentLength > 0;
	}

	public void setSendTimeout(long timeout) {
		sendTimeout = timeout;
	}

	public void setSendTimeoutEnabled(boolean enabled) {
		sendTimeoutEnabled = enabled;
	}

	/** 0 = no limit. */
	public long getActualSendTimeout() {
		return sendTimeoutEnabled ? sendTimeout : 0;
	}

	public void setReadStrategy(ReadStrategy strategy) {
		readStrategy = strategy;
	}

	public ReadStrategy getReadStrategy() {
		return readStrategy;
	}

	public void setReceiveHeaderData(byte[] data) {
		receiveHeaderData = data == null ? new byte[0] : data;
	}

	public byte[] getReceiveHeaderData() {
		return receiveHeaderData;
	}

	public void setReceiveTrailerData(byte[] data) {
		receiveTrailerData = data == null ? new byte[0] : data;
	}

	public byte[] getReceiveTrailerData() {
		return receiveTrailerData;
	}

	public void setReceivePacketLengthDataLength(int length) {
		receivePacketLengthDataLength = length;
	}

	public int getReceivePacketLengthDataLength() {
		return receivePacketLengthDataLength;
	}

	public void setReceivePacketDataLengthConvertor(ReceivePacketDataLengthConvertor convertor) {
		receivePacketDataLengthConvertor = convertor;
	}

	public ReceivePacketDataLengthConvertor getReceivePacketDataLengthConvertor() {
		return receivePacketDataLengthConvertor;
	}

	public void setReceiveTimeout(long timeout) {
		receiveTimeout = timeout;
	}

	public void setReceiveTimeoutEnabled(boolean enabled) {
		receiveTimeoutEnabled = enabled;
	}

	/** 0 = no limit. */
	public int getActualReceiveTimeout() {
		return receiveTimeoutEnabled ? (int) receiveTimeout : 0;
	}
}
