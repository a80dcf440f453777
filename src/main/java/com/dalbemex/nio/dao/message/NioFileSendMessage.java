/*
 * A NioMessage naming one file by id, name and path; its constructor sets the type code.
 */
package com.dalbemex.nio.dao.message;

public class NioFileSendMessage extends NioMessage {
	private static final long serialVersionUID = 1L;
	public long fileID;
	public String fileName;
	public String filePath;

	public NioFileSendMessage() {
		messageType = 384;
	}
}
