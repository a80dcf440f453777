/*
 * A NioMessage carrying raw bytes; its constructor sets the type code.
 */
package com.dalbemex.nio.dao.message;

public class NioByteMessage extends NioMessage {
	private static final long serialVersionUID = 1L;
	public byte[] messageData;

	public NioByteMessage() {
		messageType = 528;
	}
}
