/*
 * A NioMessage carrying one text string; its constructor sets the type code.
 */
package com.dalbemex.nio.dao.message;

public class NioTextMessage extends NioMessage {
	private static final long serialVersionUID = 1L;
	public String text;

	public NioTextMessage() {
		messageType = 336;
	}
}
