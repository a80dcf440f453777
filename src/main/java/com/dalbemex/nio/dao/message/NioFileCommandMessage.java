/*
 * A NioMessage pairing an int command with a session id and file info; its constructor sets the
 * type code.
 */
package com.dalbemex.nio.dao.message;

import com.dalbemex.nio.dao.NioFileInfo;

public class NioFileCommandMessage extends NioMessage {
	private static final long serialVersionUID = 1L;
	public int commandType;
	public long sessionID;
	public NioFileInfo fileinfo;

	public NioFileCommandMessage() {
		messageType = 320;
	}
}
