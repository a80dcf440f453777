/*
 * Per-connection state kept for a selector key: remote user, session ID, role, heartbeat flags,
 * message buffers, and send and receive states with pending file lists. init allocates the buffers
 * with sizes from NioProcessor; each reset method returns one direction to TRANSFER_IDLE and drops
 * its pending data.
 */
package com.dalbemex.nio.dao;

import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nio.NioProcessor;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

public class NioSelectionKeyInfo {
    public NioUserInfo remoteUserinfo;

    public long sessionID = 0;

    public boolean isServer = false;

    public long isChannelAlive = 0;

    public boolean isTimeOut = false;

    /** 是否等待心跳包的状态 */
    public boolean isWaitHeartBeatAck = false;
    /** 心跳包时间标志 */
    public long heartBeartTimemark = 0;

    /* 发送的数据缓存 */
    public ByteBuffer sendMessageBuffer;

    /* 接收的数据缓存 */
    public ByteBuffer receiveMessageBuffer;

    public long totalReceiveSize = 0;

    /* 短消息发送状态 */
    public int messageSendState = TRANSFER_IDLE;

    /* 短消息接收状态 */
    public int messageReceiveState = TRANSFER_IDLE;

    /**
     * Static constants, so the instance fields above can use them even though they are declared
     * later.
     */
    public static final int TRANSFER_IDLE = 0x100;

    public static final int TRANSFER_SENDING = 0x102;

    public static final int TRANSFER_RECEIVEING = 0x103;

    public byte[] massMessageByte;
    public ByteBuffer sendMassMessageBuffer;
    public ByteBuffer receiveMassMessageBuffer;

    public HashMap<Long, List<NioFileInfo>> tosendFileList;

    public HashMap<Long, List<NioFileInfo>> toreceiveFileList;

    public HashMap<Long, String> toreceiveFileImageList;

    public void init() {
	sendMessageBuffer = null;
	receiveMessageBuffer = null;
	sendMessageBuffer = ByteBuffer
		.allocate(NioProcessor.MESSAGE_SEND_BUFFER_SIZE);
	receiveMessageBuffer = ByteBuffer
		.allocate(NioProcessor.MESSAGE_RECEIVE_BUFFER_SIZE);
    }

    /**
     * Clears only the send side; sendMessageBuffer itself is kept.
     */
    public void resetSendMessageState() {
	sendMassMessageBuffer = null;
	messageSendState = TRANSFER_IDLE;
	tosendFileList = null;
    }

    /**
     * Also zeroes totalReceiveSize and drops the image map, discarding any partly received mass
     * message.
     */
    public void resetReceiveMessageState() {
	totalReceiveSize = 0;
	receiveMassMessageBuffer = null;
	messageReceiveState = TRANSFER_IDLE;
	toreceiveFileList = null;
	toreceiveFileImageList = null;
    }
}
