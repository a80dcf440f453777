package com.dalbemex.nio.callback;

import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nio.dao.NioFileInfo;
import com.dalbemex.nio.dao.message.NioMessage;

import java.util.List;

/**
 * Receives every event the NIO layer raises for text and byte messages, registration, connections,
 * disconnects and file transfers, so an implementer has to supply all of these methods. Methods
 * that take a sessionID belong to a file-transfer session, and the remote user identifies the peer
 * in it. onMessageSendOK reports a sent message only by its hash code, while onMessageSendFailed
 * hands back the message object itself. onRequestSendFile is the one callback whose result
 * matters: its boolean return accepts or rejects the remote request. The isServer flag on the
 * disconnect callbacks tells whether the local side was acting as server.
 */
public interface NioProcessorCallback {
	/**
	 * Receive text message from remote client
	 * 
	 * @param message
	 */
	public void onReceiveTextMessage(String message);

	/**
	 * Receive BYTE message from remote client
	 * 
	 * @param message
	 */
	public void onReceiveByteMessage(byte[] message);

	/**
	 * The message is sent successfully.
	 * 
	 * @param messageHashCode
	 *            The hash code of message which has been sent out
	 */
	public void onMessageSendOK(long messageHashCode);

	/**
	 * The message has failed to send.
	 * 
	 * @param message
	 *            The message which has failed to send
	 */
	public void onMessageSendFailed(NioMessage message);

	/**
	 * Register successfully
	 * 
	 * @param useinfo
	 * @param userinfoList
	 */
	public void onRegisterOK(NioUserInfo useinfo,
			List<NioUserInfo> userinfoList);

	/**
	 * Register failed
	 * 
	 * @param useinfo
	 */
	public void onRegisterFailed(NioUserInfo useinfo);

	/**
	 * A new client attaches to the server
	 * 
	 * @param useinfo
	 */
	public void onRegisterNewClientOK(NioUserInfo useinfo);

	/**
	 * Connects to the server successfully
	 */
	public void onConnectServerOK();

	/**
	 * Connects to the server failed
	 * 
	 * @param useinfo
	 */
	public void onConnectServerFailed(NioUserInfo useinfo);

	/**
	 * 
	 * Receive the file list from remote client
	 * 
	 * @param useinfo
	 * @param filelist
	 */
	public void onReceiveFileList(NioUserInfo useinfo, List<NioFileInfo> filelist);

	/**
	 * All the file thumbnails have been received
	 * 
	 * @param remoteUser
	 */
	public void onAllFileThumbnailReceiveOK(NioUserInfo remoteUser);

	/**
	 * All the files have been received successfully
	 * 
	 * @param sessionID
	 * @param remoteUser
	 */
	public void onAllFileReceiveOK(long sessionID, NioUserInfo remoteUser);

	/**
	 * Cancel all the files which are receiving
	 * 
	 * @param sessionID
	 * @param remoteUser
	 */
	public void onAllReceiveFileCancel(long sessionID, NioUserInfo remoteUser);

	/**
	 * Cancel all the files which are sending
	 * 
	 * @param sessionID
	 * @param remoteUser
	 */
	public void onAllSendFileCancel(long sessionID, NioUserInfo remoteUser);

	/**
	 * Disconnect by exception
	 * 
	 * @param remoteUser
	 * @param isServer
	 */
	public void onDisconnectByException(NioUserInfo remoteUser, boolean isServer);

	/**
	 * Disconnect by local,this operate is normal
	 * 
	 * @param remoteUser
	 * @param isServer
	 */
	public void onDisconnectByLocal(NioUserInfo remoteUser, boolean isServer);

	/**
	 * Disconnect by remote side,this behavior is normal
	 * 
	 * @param remoteUser
	 * @param isServer
	 */
	public void onDisconnectByRemote(NioUserInfo remoteUser, boolean isServer);

	/**
	 * All the receiving files have been cancelled
	 * 
	 * @param sessionID
	 * @param remoteUser
	 */
	public void onAllReceiveFileCancelOK(long sessionID, NioUserInfo remoteUser);

	/**
	 * Called before the file is sent
	 * 
	 * @param sessionID
	 * @param remoteUser
	 * @param fileinfo
	 */
	public void onPrepareSendFile(long sessionID, NioUserInfo remoteUser,
			NioFileInfo fileinfo);

	/**
	 * Called before the file is received
	 * 
	 * @param sessionID
	 * @param remoteUser
	 * @param fileinfo
	 */
	public void onPrepareReceiveFile(long sessionID, NioUserInfo remoteUser,
			NioFileInfo fileinfo);

	/**
	 * Receive the thumbnail of a file
	 * 
	 * @param remoteUser
	 * @param fileinfo
	 * @param thumbnail
	 */
	public void onReceiveFileThumbnail(NioUserInfo remoteUser,
			NioFileInfo fileinfo, byte thumbnail[]);

	/**
	 * The thumbnail of the file was not found
	 * 
	 * @param remoteUser
	 * @param fileinfo
	 */
	public void onFileThumbnailNotFound(NioUserInfo remoteUser,
			NioFileInfo fileinfo);

	/**
	 * The remote side requests to send a file
	 * 
	 * @param sessionID
	 * @param remoteUser
	 * @param fileinfo
	 * @return whether the request is accepted
	 */
	public boolean onRequestSendFile(long sessionID, NioUserInfo remoteUser,
			NioFileInfo fileinfo);

	/**
	 * The requested file is invalid
	 * 
	 * @param sessionID
	 * @param remoteUser
	 * @param fileinfo
	 */
	public void onRequestFileInvalid(long sessionID, NioUserInfo remoteUser,
			NioFileInfo fileinfo);

	/**
	 * The requested file was not found
	 * 
	 * @param sessionID
	 * @param remoteUser
	 * @param fileinfo
	 */
	public void onRequestFileNotFound(long sessionID, NioUserInfo remoteUser,
			NioFileInfo fileinfo);

	/**
	 * Called when the file begins to be received
	 * 
	 * @param sessionID
	 * @param remoteUser
	 * @param fileinfo
	 */
	public void onBeginReceiveFile(long sessionID, NioUserInfo remoteUser,
			NioFileInfo fileinfo);

	/**
	 * Called when the file begins to be sent
	 * 
	 * @param sessionID
	 * @param remoteUser
	 * @param fileinfo
	 */
	public void onBeginSendFile(long sessionID, NioUserInfo remoteUser,
			NioFileInfo fileinfo);

	/**
	 * Updating your receiving progress here
	 * 
	 * @param sessionID
	 *            [IN]
	 * @param remoteUser
	 *            [IN]
	 * @param fileinfo
	 *            [IN]
	 * @param progress
	 *            [IN]
	 * @param receiveSpeed
	 *            [IN]
	 * @param receiveSize
	 *            [IN]
	 */
	public void onUpdateFileReceivingProgress(long sessionID,
			NioUserInfo remoteUser, NioFileInfo fileinfo, int progress,
			float receiveSpeed, long receiveSize);

	/**
	 * 
	 * Updating your sending progress here
	 * 
	 * @param sessionID
	 *            [IN]
	 * @param remoteUser
	 *            [IN]
	 * @param fileinfo
	 *            [IN]
	 * @param progress
	 *            [IN]
	 * @param sendSpeed
	 *            [IN]
	 * @param sendSize
	 *            [IN]
	 */
	public void onUpdateFileSendingProgress(long sessionID,
			NioUserInfo remoteUser, NioFileInfo fileinfo, int progress,
			float sendSpeed, long sendSize);

	/**
	 * Received the file successfully
	 * 
	 * @param sessionID
	 * @param remoteUser
	 * @param fileinfo
	 */
	public void onReceiveFileOK(long sessionID, NioUserInfo remoteUser,
			NioFileInfo fileinfo);

	/**
	 * Received the file failed
	 * 
	 * @param sessionID
	 * @param remoteUser
	 * @param fileinfo
	 */
	public void onReceiveFileFailed(long sessionID, NioUserInfo remoteUser,
			NioFileInfo fileinfo);

	/**
	 * Sent the file successfully
	 * 
	 * @param sessionID
	 * @param remoteUser
	 * @param fileinfo
	 */
	public void onSendFileOK(long sessionID, NioUserInfo remoteUser,
			NioFileInfo fileinfo);

	/**
	 * Sent the file failed
	 * 
	 * @param sessionID
	 * @param remoteUser
	 * @param fileinfo
	 */
	public void onSendFileFailed(long sessionID, NioUserInfo remoteUser,
			NioFileInfo fileinfo);

	/**
	 * Received the cancel file message from remote client
	 * 
	 * @param sessionID
	 * @param remoteUser
	 * @param fileinfo
	 */
	public void onReceiveFileCancel(long sessionID, NioUserInfo remoteUser,
			NioFileInfo fileinfo);

	/**
	 * Cancel receive the file successfully
	 * 
	 * @param sessionID
	 * @param remoteUser
	 * @param fileinfo
	 * @param error
	 */
	public void onReceiveFileCancelOK(long sessionID, NioUserInfo remoteUser,
			NioFileInfo fileinfo, int error);

	/**
	 * Cancel sending the file
	 * 
	 * @param sessionID
	 * @param remoteUser
	 * @param fileinfo
	 */
	public void onSendFileCancel(long sessionID, NioUserInfo remoteUser,
			NioFileInfo fileinfo);

	/**
	 * Cancel sending the file successfully
	 * 
	 * @param sessionID
	 * @param remoteUser
	 * @param fileinfo
	 */
	public void onSendFileCancelOK(long sessionID, NioUserInfo remoteUser,
			NioFileInfo fileinfo);

	/**
	 * All the remote send cancel messages have been received from the remote
	 * client.
	 * 
	 * @param sessionID
	 * @param remoteUser
	 */
	public void onAllRemoteSendFileCancelOK(long sessionID,
			NioUserInfo remoteUser);

	/**
	 * The remote client confirmed that it stopped sending the file.
	 */
	public void onRemoteSendFileCancelOK(long sessionID, NioUserInfo remoteUser,
			NioFileInfo fileinfo);

	/**
	 * The remote client is ready to receive the file.
	 * 
	 * @param sessionID
	 * @param remoteUser
	 * @param fileinfo
	 */
	public void onRemoteReceiveFileReady(long sessionID,
			NioUserInfo remoteUser, NioFileInfo fileinfo);

	/**
	 * The remote client is ready to send the file.
	 * 
	 * @param sessionID
	 * @param remoteUser
	 * @param fileinfo
	 */
	public void onRemoteSendFileReady(long sessionID, NioUserInfo remoteUser,
			NioFileInfo fileinfo);

	/**
	 * 
	 * The channel for receiving files is ready
	 * 
	 * @param sessionID
	 * @param remoteUser
	 */
	public void onReceiveFileChannelReady(long sessionID,
			NioUserInfo remoteUser);

	/**
	 * when Remote Disconnect occurs, this function is called
	 * 
	 * @param sessionID
	 * @param remoteUser
	 */
	public void onFileDisconnectByRemote(long sessionID, NioUserInfo remoteUser);

	/**
	 * when the channel stops abnormally, this function is called
	 */
	public void onChannelStopAbnormal();

	/**
	 * 
	 * when exception occurs, this function is called
	 * 
	 * @param sessionID
	 * @param remoteUser
	 */
	public void onFileDisconnectByException(long sessionID,
			NioUserInfo remoteUser);

	/**
	 * when Local Disconnect occurs, this function is called
	 * 
	 * @param sessionID
	 * @param remoteUser
	 */
	public void onFileDisconnectByLocal(long sessionID, NioUserInfo remoteUser);

	/**
	 * is call when NIO processor is going to stop
	 * 
	 */
	public void onProcessorStopRequest();

}
