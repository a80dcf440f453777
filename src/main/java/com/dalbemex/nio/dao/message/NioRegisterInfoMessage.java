/*
 * A NioMessage adding no fields; its type code, set in the constructor, is all that sets it apart.
 */
package com.dalbemex.nio.dao.message;

public class NioRegisterInfoMessage extends NioMessage {
	private static final long serialVersionUID = 1L;

	public NioRegisterInfoMessage() {
		messageType = 288;
	}
}
