/*
 * A NioMessage carrying a thumbnail's bytes with the info of its file; its constructor sets the
 * type code.
 */
package com.dalbemex.nio.dao.message;

import com.dalbemex.nio.dao.NioFileInfo;

public class NioFileThumbnailMessage extends NioMessage {
	private static final long serialVersionUID = 1L;
	public byte[] thumbnailByte;
	public NioFileInfo fileinfo;

	public NioFileThumbnailMessage() {
		messageType = 352;
	}
}
