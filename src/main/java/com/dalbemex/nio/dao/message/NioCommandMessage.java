/*
 * A NioMessage carrying one int command; its constructor sets the type code.
 */
package com.dalbemex.nio.dao.message;

public class NioCommandMessage extends NioMessage {
	private static final long serialVersionUID = 1L;
	public int commandType;

	public NioCommandMessage() {
		messageType = 304;
	}
}
