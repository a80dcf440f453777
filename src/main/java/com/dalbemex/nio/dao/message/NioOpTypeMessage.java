/*
 * A NioMessage carrying an int optype within a session; its constructor sets the type code.
 */
package com.dalbemex.nio.dao.message;

public class NioOpTypeMessage extends NioMessage {
	private static final long serialVersionUID = 1L;
	public long sessionID;
	public int optype;

	public NioOpTypeMessage() {
		messageType = 256;
	}
}
