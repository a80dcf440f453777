/*
 * Holds the remote host, the port and a connect timeout, with setters that return the object for
 * chaining. The port is kept as text and parsed only when an InetSocketAddress is built.
 */
package com.qihoo360.xysdk.vendor.socket.helper;

import java.net.InetSocketAddress;

/** Remote end of a socket connection and the time allowed to connect (ms). */
public class SocketClientAddress {
	private String remoteIP;
	/**
	 * Kept as a String; getInetSocketAddress parses it, so a null or non-numeric port throws
	 * NumberFormatException there.
	 */
	private String remotePort;
	/**
	 * Defaults to 15000 ms when setConnectionTimeout is never called.
	 */
	private int connectionTimeout = 15000;

	public SocketClientAddress setRemoteIP(String remoteIP) {
		this.remoteIP = remoteIP;
		return this;
	}

	public String getRemoteIP() {
		return remoteIP;
	}

	public SocketClientAddress setRemotePort(String remotePort) {
		this.remotePort = remotePort;
		return this;
	}

	public SocketClientAddress setRemotePortWithInteger(int remotePort) {
		return setRemotePort(String.valueOf(remotePort));
	}

	public String getRemotePort() {
		return remotePort;
	}

	public SocketClientAddress setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
		return this;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public InetSocketAddress getInetSocketAddress() {
		// Each call builds a new address from the current fields.
		return new InetSocketAddress(remoteIP, Integer.parseInt(remotePort));
	}

	/**
	 * Returns a separate object with the same three values, so later setters on one do not change
	 * the other.
	 */
	public SocketClientAddress copy() {
		return new SocketClientAddress().setRemoteIP(remoteIP).setRemotePort(remotePort)
				.setConnectionTimeout(connectionTimeout);
	}
}
