package com.qihoo360.xysdk.vendor.socket.helper;

import java.util.Arrays;

/**
 * Heartbeats of a connection: when sending is enabled, a heartbeat packet (the builder's data, else the
 * default send data) goes out every interval ms. A received packet is a heartbeat when the checker says
 * so, else when it equals the default receive data.
 */
public class SocketHeartBeatHelper {

	public interface SendDataBuilder {
		byte[] obtainSendHeartBeatData(SocketHeartBeatHelper helper);
	}

	public interface ReceiveHeartBeatPacketChecker {
		boolean isReceiveHeartBeatPacket(SocketHeartBeatHelper helper, SocketResponsePacket packet);
	}

	private byte[] defaultSendData;
	private byte[] defaultReceiveData;
	private SendDataBuilder sendDataBuilder;
	private ReceiveHeartBeatPacketChecker receiveHeartBeatPacketChecker;
	private long heartBeatInterval;
	private boolean sendHeartBeatEnabled;

	public SocketHeartBeatHelper copy() {
		SocketHeartBeatHelper h = new SocketHeartBeatHelper();
		h.defaultSendData = defaultSendData;
		h.defaultReceiveData = defaultReceiveData;
		h.sendDataBuilder = sendDataBuilder;
		h.receiveHeartBeatPacketChecker = receiveHeartBeatPacketChecker;
		h.heartBeatInterval = heartBeatInterval;
		h.sendHeartBeatEnabled = sendHeartBeatEnabled;
		return h;
	}

	public void setDefaultSendData(byte[] data) {
		defaultSendData = data;
	}

	public void setDefaultReceiveData(byte[] data) {
		defaultReceiveData = data;
	}

	public void setSendDataBuilder(SendDataBuilder builder) {
		sendDataBuilder = builder;
	}

	public void setReceiveHeartBeatPacketChecker(ReceiveHeartBeatPacketChecker checker) {
		receiveHeartBeatPacketChecker = checker;
	}

	public void setHeartBeatInterval(long interval) {
		heartBeatInterval = interval;
	}

	public long getHeartBeatInterval() {
		return heartBeatInterval;
	}

	public void setSendHeartBeatEnabled(boolean enabled) {
		sendHeartBeatEnabled = enabled;
	}

	/** True when heartbeats are to be sent and there is data for them. */
	public boolean isSendHeartBeatEnabled() {
		return sendHeartBeatEnabled && heartBeatInterval > 0 && (sendDataBuilder != null || defaultSendData != null);
	}

	public byte[] getSendData() {
		return sendDataBuilder != null ? sendDataBuilder.obtainSendHeartBeatData(this) : defaultSendData;
	}

	public boolean isReceiveHeartBeatPacket(SocketResponsePacket packet) {
		if (receiveHeartBeatPacketChecker != null) {
			try {
				return receiveHeartBeatPacketChecker.isReceiveHeartBeatPacket(this, packet);
			} catch (RuntimeException e) {
				return false; // e.g. a checker reading past a too short packet
			}
		}
		return defaultReceiveData != null && Arrays.equals(defaultReceiveData, packet.getData());
	}
}
