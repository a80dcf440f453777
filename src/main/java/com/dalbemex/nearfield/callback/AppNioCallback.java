/*
 * Declares the callbacks a listener implements for NIO sessions: server start, registration of
 * this user and of new clients, client exits and disconnects, messages sent and received,
 * processor stop, and the file send and receive steps from prepare through progress to a result or
 * cancel. Only onRequestSendFile returns a value; the rest report events. Compared with
 * AppApCallback, it drops the AP, search and HTTP state callbacks and adds registration, server
 * start, processor stop and onMessageSendOK.
 */
package com.dalbemex.nearfield.callback;

import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nio.dao.NioFileInfo;
import com.dalbemex.nio.dao.message.NioMessage;

import java.util.List;

/**
 * The App Nio communication callback interface
 *
 */
public interface AppNioCallback {
	
	/**
	 * These have the same names and values as the exit codes in AppApCallback. The exitType passed
	 * to onClientExit is a plain int, so nothing here limits it to these three values.
	 */
	public static final int EXIT_BY_LOCAL = 16;
	public static final int EXIT_BY_REMOTE = 17;
	public static final int EXIT_BY_EXCEPTION = 18;
	
	public void onAllFileReceiveOK(NioUserInfo clientInfo);
	
	public void onAllReceiveFileCancelOK(NioUserInfo clientInfo);

	public void onAllSendFileCancel(NioUserInfo clientInfo);

	public void onAllSendFileCancelOK(NioUserInfo clientInfo);

	public void onBeginReceiveFile(NioUserInfo userinfo, NioFileInfo fileinfo);

	public void onBeginSendFile(NioUserInfo userinfo, NioFileInfo fileinfo);

	public void onClientExit(NioUserInfo clientInfo, int exitType);

	public void onDisconnectByException(NioUserInfo clientInfo);

	public void onDisconnectByLocal(NioUserInfo clientInfo);

	public void onDisconnectByRemote(NioUserInfo clientInfo);

	public void onFileDisconnectByException(long fid, NioUserInfo clientInfo);

	public void onFileDisconnectByLocal(long fid, NioUserInfo clientInfo);

	public void onFileDisconnectByRemote(long fid, NioUserInfo clientInfo);

	public void onMessageSendFailed(NioMessage message);

	public void onNioProcessorStopFailed();

	public void onNioProcessorStopOK();

	public void onPrepareReceiveFile(NioUserInfo userinfo, NioFileInfo fileinfo);

	public void onPrepareSendFile(NioUserInfo userinfo, NioFileInfo fileinfo);

	public void onReceiveByteMessage(byte[] bytemessage);

	public void onReceiveFileCancelOK(NioUserInfo userinfo, NioFileInfo fileinfo);

	public void onReceiveFileFailed(NioUserInfo userinfo, NioFileInfo fileinfo);

	public void onReceiveFileList(NioUserInfo userinfo, List<NioFileInfo> filelist);
	
	public void onReceiveFileOK(NioUserInfo userinfo, NioFileInfo fileinfo);
	
	public void onReceiveFileThumbnail(NioUserInfo userinfo, NioFileInfo fileinfo, byte[] filethumbnail);

	public void onReceiveTextMessage(String textmessage);

	public void onRegisterFailed(NioUserInfo userinfo);

	public void onRegisterNewClientOK(NioUserInfo userinfo);

	public void onRegisterOK(NioUserInfo userinfo, List<NioUserInfo> userlist);

	public void onRequestFileInvalid(NioUserInfo userinfo);

	public void onRequestFileNotFound(NioUserInfo userinfo);

	public boolean onRequestSendFile(NioUserInfo userinfo, NioFileInfo fileinfo);

	public void onSendFileCancelOK(NioUserInfo userinfo, NioFileInfo fileinfo);

	public void onSendFileFailed(NioUserInfo userinfo, NioFileInfo fileinfo);

	public void onSendFileOK(NioUserInfo userinfo, NioFileInfo fileinfo);

	public void onServerStartFailed();

	public void onServerStartOK();

	public void onUpdateFileReceivingProgress(NioUserInfo userinfo, NioFileInfo fileinfo, int percent, float speed, long time);

	public void onUpdateFileSendingProgress(NioUserInfo userinfo, NioFileInfo fileinfo, int percent, float speed, long time);
	
	public void onAllFileThumbnailReceiveOK(NioUserInfo clientInfo);

	/**
	 * Success reports only a long message id, while onMessageSendFailed passes the whole
	 * NioMessage, so the two outcomes give a listener different handles.
	 */
	public void onMessageSendOK(long messageid);
}
