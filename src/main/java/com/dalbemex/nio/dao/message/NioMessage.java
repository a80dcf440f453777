package com.dalbemex.nio.dao.message;

import com.dalbemex.nearfield.dao.NioUserInfo;

import java.io.Serializable;

/**
 * Base of every message sent over the NIO channels (Java-serialized). Each subclass sets its
 * type code in its constructor.
 */
public abstract class NioMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	public int messageType;
	public long messageID;
	public NioUserInfo fromUser;
	public NioUserInfo toUser;
}
