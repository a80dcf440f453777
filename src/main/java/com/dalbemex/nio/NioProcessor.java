/*
 * Runs a local peer-to-peer transfer service that starts and stops the connection channels, sends
 * messages and file lists, and drives file receive and cancel sessions. Start-up opens the user
 * database, registers the local user, builds a message channel, a file channel and an accept
 * channel over that user, and runs all three on the shared executor. Those channels report back
 * through the NioProcessorCallback methods here. Most of those callbacks forward to the
 * application's AppNioCallback without the session ID. The file callbacks instead advance the
 * per-session receive list or send file command messages to the peer. Stopping hands a main-thread
 * Handler to the file channel, and the stop finishes when that Handler clears the channel
 * references and reports the stop upward.
 */
package com.dalbemex.nio;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalbemex.nearfield.callback.AppNioCallback;
import com.dalbemex.nearfield.dao.NioUserInfo;
import com.qihoo360.xysdk.wifi.util.GlobalThread;
import com.dalbemex.nearfield.util.SDKLog;
import com.dalbemex.nio.callback.NioProcessorCallback;
import com.dalbemex.nio.dao.NioFileInfo;
import com.dalbemex.nio.dao.message.NioMessage;
import com.dalbemex.nio.db.DBOperator;
import com.dalbemex.nio.util.NioMessageUtil;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.List;

/**
 * The channels are constructed with this object as their NioProcessorCallback, so every on* method
 * below can be entered from a channel's own thread rather than the caller's.
 */
public class NioProcessor implements NioProcessorCallback {
	
	public static final int WAITING_FILE_CANCELED = 16;	// Waiting file cancel.
	public static final int RECEIVING_FILE_CANCELED = 17;	// Receiving file cancel.
	
	/**
	 * Both sizes are 2 * 1024 * 1024 = 2,097,152 bytes; they are public, static and not final, so
	 * any code can change them for all instances.
	 */
	public static int MESSAGE_SEND_BUFFER_SIZE = 2 * 1024 * 1024; 	// Send buffer size : 2M
	public static int MESSAGE_RECEIVE_BUFFER_SIZE = 2 * 1024 * 1024; 	// Receive buffer size : 2M

	/**
	 * Set true only at the end of a start that succeeded; stopNioProcessor clears it first thing,
	 * which makes a second stop take the quick else branch.
	 */
	private boolean isProcessorRunning = false;
	
	private int maxActiveConnections = 5;	// 默认支持5个连接
	
	private int activeConnections = 0;
	
	private NioMessageChannel nioMessageChannel;
	private NioFileChannel nioFileChannel;
	private NioAcceptChannel nioAcceptChannel;

	/**
	 * Holds the user from the latest onRegisterNewClientOK; each new registration overwrites it.
	 */
	private NioUserInfo clientUserInfo;
	private NioUserInfo processorUserInfo;	// 数据接收服务器，充当服务器角色的用户信息

	private AppNioCallback appCallback;
	private DBOperator dbOperator;
	

	// 停止时依次关闭各通道，全部关闭后回调上层
	private Handler stopProcessorHandler = new Handler(){
		// The Handler is built with no Looper argument, so NioProcessor must be constructed on a
		// thread that has a Looper, and every case below runs on that thread. The same Handler is
		// passed to each channel's stop call.
		public void handleMessage(Message msg){
			switch(msg.what){
			// Final step: drops all three channel references and reports the stop to the app;
			// after this, methods that dereference the channels without a null check will throw.
			case 16:
				nioMessageChannel = null;
				nioFileChannel = null;
				nioAcceptChannel = null;
				
				appCallback.onNioProcessorStopOK();
				break;
			// Stops the acceptor listening and hands this Handler on; an IOException is only
			// logged, so the stop sequence stalls here.
			case 17:
				try {
					if(nioAcceptChannel != null)
						nioAcceptChannel.stopAcceptorListen(this);
				} catch (IOException e) {
					SDKLog.e(Log.getStackTraceString(e));
				}
				break;
			// Stops the message channel and hands this Handler on to it; skipped if the reference
			// is already gone.
			case 19:
				if(nioMessageChannel != null)
					nioMessageChannel.stopMessageChannel(this);
				break;
			}
		}
	};
	
	private Context context;
	public NioProcessor(Context context){
		this.context = context;
	}
	
	/**
	 * Requires createProcessorUserInfo or updateProcessorUserInfo to have run first, because the
	 * listen port is read from processorUserInfo and a null user throws here.
	 */
	public boolean startNioProcessor(int maxConnections, AppNioCallback callback){
		return startNioProcessor(maxConnections, callback,
				processorUserInfo.listenPort);
	}
	
	/**
	 * Returns true only when the acceptor bound a port and the three channel runnables were
	 * submitted. The callback is stored before anything can fail, so stop and failure callbacks
	 * have a target even when start returns false.
	 */
	public boolean startNioProcessor(int maxConnections, AppNioCallback callback, int listenPort){
		appCallback = callback;
		
		dbOperator = DBOperator.getInstance(context);
		dbOperator.open();
		// Clears the registered users before adding the local user, so the list begins with only
		// the local user on each start.
		dbOperator.clearRegisterUserInfo();
		SDKLog.i("local remoteUserInfo : " + processorUserInfo.uni_id);
		dbOperator.registerNewUser(processorUserInfo);
		
		maxActiveConnections = maxConnections;
		try {
			nioMessageChannel = new NioMessageChannel(processorUserInfo, this);
			nioFileChannel = new NioFileChannel(processorUserInfo, this);
			nioAcceptChannel = new NioAcceptChannel(processorUserInfo, 
					nioMessageChannel, nioFileChannel);
			
			// A returned port of 0 is taken as failure to listen; any other value lets the three
			// channels start.
			int okServerPort = nioAcceptChannel.statAcceptorListen(listenPort);
			if(okServerPort != 0){
				// The accept channel is built around the message and file channels, and all three
				// run as separate tasks on the shared executor.
				GlobalThread.threadExecutor().execute(nioAcceptChannel);
				GlobalThread.threadExecutor().execute(nioMessageChannel);
				GlobalThread.threadExecutor().execute(nioFileChannel);
			}else{
				// On a failed bind the database is closed and the channel references are dropped,
				// so isProcessorRunning stays false and nothing is left half started.
				dbOperator.close();
				nioMessageChannel = null;
				nioFileChannel = null;
				nioAcceptChannel = null;
				return false;
			}
			
		} catch (IOException e) {
			// An IOException while building the channels closes the database and returns false;
			// the channel fields keep whatever was assigned before the throw.
			SDKLog.e(Log.getStackTraceString(e));
			dbOperator.close();
			return false;
		}
		
		// Reached only on success; this is the flag that decides whether stopNioProcessor does a
		// full stop.
		isProcessorRunning = true;
		return true;
	}
	
	public long createProcessorUserInfo(String account, String nickname, int headImageIndex){
		processorUserInfo = new NioUserInfo();
		// The user ID is the current time in milliseconds, so two users created in the same
		// millisecond get the same ID.
		long userID = System.currentTimeMillis();
		processorUserInfo.uni_id = userID;
		processorUserInfo.account = account;
		processorUserInfo.nickName = nickname;
		processorUserInfo.headImageIndex = headImageIndex;
		processorUserInfo.listenPort = 1117;	// 不设置时，使用默认端口 1117
		
		return userID;
	}
	
	public long createProcessorUserInfo(String account, String nickname, int headImageIndex, 
			String ip, int port){
		processorUserInfo = new NioUserInfo();
		long userID = System.currentTimeMillis();
		processorUserInfo.uni_id = userID;
		processorUserInfo.account = account;
		processorUserInfo.nickName = nickname;
		processorUserInfo.headImageIndex = headImageIndex;
		processorUserInfo.ip = ip;
		processorUserInfo.listenPort = port;
		
		return userID;
	}
	
	/**
	 * Stores what the given user's copyOf returns and reports that object's uni_id as the ID.
	 */
	public long createProcessorUserInfo(NioUserInfo userinfo){
		processorUserInfo = userinfo.copyOf();
		return processorUserInfo.uni_id;
	}

	/**
	 * Changes the current user object in place, which is the same object passed to the channels at
	 * start; it throws if no user was created yet.
	 */
	public void updateProcessorUserInfo(String account, String nickname, int headImageIndex){
		processorUserInfo.account = account;
		processorUserInfo.nickName = nickname;
		processorUserInfo.headImageIndex = headImageIndex;
	}
	
	/**
	 * Points the field at a new object from copyOf, which leaves the object handed to the channels
	 * at start unchanged.
	 */
	public void updateProcessorUserInfo(NioUserInfo creatorInfo){
		processorUserInfo = creatorInfo.copyOf();
	}
	
	/**
	 * 查询当前用户信息
	 * @return 当前用户信息
	 */
	public NioUserInfo getProcessorUserInfo(){
		return processorUserInfo;
	}
	
	
	/**
	 * 当前NIO是否已经启动
	 * @return true: 已经启动, false: 未启动
	 */
	public boolean isNioProcessorRunning(){
		return isProcessorRunning;
	}

	/**
	 * 停止网络服务，结束所有连接
	 */
	public void stopNioProcessor(){
		// A full stop clears the registered users and closes the database, then starts the channel
		// stop sequence, which ends when the Handler reports onNioProcessorStopOK.
		if(isProcessorRunning){
			isProcessorRunning = false;
			
			if(dbOperator != null && dbOperator.isDBOpen()){
				dbOperator.clearRegisterUserInfo();
				dbOperator.close();
			}

			SDKLog.i("closeProcessor");
			if(nioFileChannel != null){
				// Only the file channel's stop is started directly; if that reference is null, no
				// stop callback is produced on this branch.
				nioFileChannel.stopFileChannel(stopProcessorHandler);
			}
		}else{
			// When nothing is running, the stop is reported to the app at once, if a callback has
			// ever been set.
			isProcessorRunning = false;
			if(appCallback != null)
				appCallback.onNioProcessorStopOK();
		}
	}

///////////////////////////////////////////////////////////////////////////////////////
//////////////////////////  ---------------  消息通道管理   ---------------
///////////////////////////////////////////////////////////////////////////////////////
	
	public boolean newMessageChannel(NioUserInfo connecttoUser){
		// Always returns true because the connection is made on a background thread; failure is
		// reported later through onConnectServerFailed.
		newMessageClientChannel(connecttoUser);
		
		return true;
	}
	
	/**
	 * 新建客户端连接线程，并且启动连接，避免客户端连接时，阻塞主线程(应用主线程)
	 * @param connecttoUser
	 */
	private void newMessageClientChannel(final NioUserInfo connecttoUser){
		// A new plain Thread per connection request keeps the blocking connect and the one-second
		// retry sleeps off the caller's thread.
		new Thread(new Runnable() {
			public void run() {
				// The counter is decremented before it is checked. With 5, failures take it to 4,
				// 3, 2, 1, 0, and the sixth failure makes it -1. That gives six attempts in all,
				// with five one-second waits.
				int connectRetrytimes = 5;	// 连接重试次数
				for(;;){
					try {
						nioMessageChannel.newClientChannel(connecttoUser);
						break;
					} catch (IOException e) {
						SDKLog.e(Log.getStackTraceString(e));
						if(--connectRetrytimes < 0){
							SDKLog.i("newMessageClientChannel：" +
									"超过：" + connectRetrytimes + "次重试连接失败，返回onConnectServerFailed");
							// After the last retry the failure goes out through
							// onConnectServerFailed, which the app receives as onRegisterFailed.
							onConnectServerFailed(connecttoUser);
							return;
						}
						SDKLog.i("newMessageClientChannel：连接异常，1秒后进行重试连接，剩余重试次数为：" + connectRetrytimes);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							SDKLog.i(Log.getStackTraceString(e1));
						}
					}
				}
				// Reached only after newClientChannel returns without an exception.
				SDKLog.i("newMessageClientChannel：连接中，等待连接返回");
			}
		}).start();
	}
	
	
	public boolean isMessageChannelExists(NioUserInfo channelUserInfo){
		// Throws if called before start or after the stop sequence has cleared the channel
		// reference; the file disconnect callbacks below depend on this check.
		return nioMessageChannel.isMessageChannelExists(channelUserInfo);
	}
	
	
	/**
	 * 关闭消息通道，包括服务器和客户端通道
	 */
	public void closeMessageChannel(NioUserInfo channelUserInfo){
		// The server-side channel is closed before the client-side one; each close logs its own
		// ClosedChannelException, so a failure in the first does not skip the second.
		closeServerMessageChannel(channelUserInfo);
		closeClientMessageChannel(channelUserInfo);
	}
	
	private void closeServerMessageChannel(NioUserInfo channelUserInfo){
		try {
			nioMessageChannel.closeServerChannel(channelUserInfo);
		} catch (ClosedChannelException e) {
			SDKLog.e(Log.getStackTraceString(e));
		}
	}
	
	private void closeClientMessageChannel(NioUserInfo channelUserInfo){
		try {
			nioMessageChannel.closeClientChannel(channelUserInfo);
		} catch (ClosedChannelException e) {
			SDKLog.e(Log.getStackTraceString(e));
		}
	}
	
	/**
	 * 发送的是 NioMessage 对象
	 * @param message
	 * @return 发送结果，true: 发送成功，false: 发送失败，找不到可用通道
	 */
	public boolean sendMessage(NioMessage message){
		// The result is false when no channel matches the message's target or when the channel is
		// already closed; otherwise it is true.
		boolean sendRestult = true;
		
		try {
			if(nioMessageChannel.sendMessage(message)){
				SDKLog.i("nioprocessor: Send message OK.");
			}else{
				SDKLog.i("nioprocessor: Send message failed, can not find channel by the userid.");
				sendRestult = false;
			}
		} catch (ClosedChannelException e) {
			SDKLog.e(Log.getStackTraceString(e));
			sendRestult = false;
		}

		return sendRestult;
	}
	
	
	/**
	 * 发送文本消息
	 * @param targetUserInfo
	 * @param message
	 */
	public void sendTextMessage(NioUserInfo targetUserInfo, String message){
		try {
			// The text is wrapped with the local user as sender; the outcome is only logged, so
			// callers get no result.
			if(nioMessageChannel.sendMessage(NioMessageUtil.genTextMessage(processorUserInfo, 
					targetUserInfo, message))){
				SDKLog.i("nioprocessor: Send message OK.");
			}else{
				SDKLog.i("nioprocessor: Send message failed, can not find channel by the userid.");
			}
		} catch (ClosedChannelException e) {
			SDKLog.e(Log.getStackTraceString(e));
		}
	}
	
	/**
	 * 在线用户列表
	 * @return 已注册用户列表，未启动时为 null
	 */
	public List<NioUserInfo> getRegisterUserInfoList(){
		// Returns null only before the first start; after that it reads from the database object,
		// even once stop has closed it.
		if(dbOperator != null)
			return dbOperator.getRegisterUserInfoList();
		
		return null;
	}
	
///////////////////////////////////////////////////////////////////////////////////////
//////////////////////////  ---------------  文件通道管理   ---------------
///////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * 发送文件列表
	 * @param targetUserinfo
	 * @param fileinfoList
	 */
	public void sendFilelist(NioUserInfo targetUserinfo, List<NioFileInfo> fileinfoList){
		SDKLog.i("Begin file transfer test...");
		SDKLog.i("发送 filelist... -- remote userid: " + targetUserinfo + 
				" - 文件数量：" + fileinfoList.size());
		try {
			// The file list is sent over the message channel, but only while both channels exist,
			// so a call after the stop sequence does nothing.
			if(nioFileChannel != null && nioMessageChannel != null){
				nioMessageChannel.sendMessage(NioMessageUtil.genFileListMessage(
						processorUserInfo, targetUserinfo, fileinfoList));
			}
		} catch (ClosedChannelException e) {
			SDKLog.e(Log.getStackTraceString(e));
		}
	}

	/**
	 * 发送文件列表缩略图请求
	 * @param remoteUserInfo
	 * @param fileinfoList
	 * @throws IOException
	 */
	public void receiveFileThumbnailInList(NioUserInfo remoteUserInfo, List<NioFileInfo> fileinfoList) throws IOException{
		// The request gets a new list holding the same file objects, so the caller's list is not
		// changed by the message channel.
		List<NioFileInfo> thumbnailList = new ArrayList<NioFileInfo>();
		
		for(NioFileInfo fileinfo : fileinfoList){
			thumbnailList.add(fileinfo);
		}
		// A false return from the request is treated as nothing left to fetch, and completion is
		// reported right away.
		if(!nioMessageChannel.requestFileThumbnailInlist(remoteUserInfo, thumbnailList)){
			onAllFileThumbnailReceiveOK(remoteUserInfo);
		}
	}

	/**
	 * 接收文件列表
	 * @param remoteUserInfo
	 * @param receiveFilePath
	 * @param toReceiveFileList
	 * @return sessionID
	 */
	public long receiveFileInList(NioUserInfo remoteUserInfo, String receiveFilePath,
			List<NioFileInfo> toReceiveFileList){
		// The session ID is the current time in milliseconds; this overload returns it even when
		// the inner call failed and would have returned 0.
		long sessionID = System.currentTimeMillis();
		receiveFileInList(sessionID, remoteUserInfo, receiveFilePath, toReceiveFileList);
		return sessionID;
	}
	
	/**
	 * 接收文件列表
	 * @param sessionID	以前接收文件会话Id
	 * @param remoteUserInfo
	 * @param receiveFilePath	文件接收路径
	 * @param toReceiveFileList	需要接收的文件列表
	 * @return sessionID- 新的接收文件会话 ID，0:失败，sessionID -- 成功
	 */
	public long receiveFileInList(long sessionID, NioUserInfo remoteUserInfo, String receiveFilePath,
			List<NioFileInfo> toReceiveFileList){
		
		// Ensures the path ends in a slash; for example "/sdcard/recv" becomes "/sdcard/recv/". An
		// empty path throws here, because substring is called with begin index -1.
		if(!receiveFilePath.substring(receiveFilePath.length() - 1, 
				receiveFilePath.length()).equals("/"))
			receiveFilePath += "/";

		// The message channel gets a new list built from each entry's newCopy, not the caller's
		// list.
		List<NioFileInfo> filelist = copyFilelist(toReceiveFileList);
		
		// The receive list is registered with the session before the file channel connects,
		// because onReceiveFileChannelReady asks the message channel for the session's next file.
		nioMessageChannel.addReceiveFileList(sessionID, remoteUserInfo, filelist, receiveFilePath);
		try {
			// Any failure to open the file client channel makes the method return 0, but the list
			// registered just above is not removed here.
			nioFileChannel.newClientChannel(sessionID, remoteUserInfo, receiveFilePath);
		} catch (IOException e) {
			SDKLog.e(Log.getStackTraceString(e));
			sessionID = 0;
		} catch (Exception e){
			SDKLog.e(Log.getStackTraceString(e));
			sessionID = 0;
		}
		
		return sessionID;
	}
	
	/**
	 * 接收文件列表，接着接收剩下的文件
	 * @param sessionID
	 * @param remoteUserInfo
	 * @return	0: 失败，sessionID -- 成功
	 */
	public long receiveFileInListContinue(long sessionID, NioUserInfo remoteUserInfo){

		try {
			// Continuing reuses the receive path stored with the session, so the session must
			// still be registered in the message channel.
			nioFileChannel.newClientChannel(sessionID, remoteUserInfo,
					nioMessageChannel.getReceiveFileListInfo(sessionID).receiveFilePath);
		} catch (IOException e) {
			SDKLog.e(Log.getStackTraceString(e));
			sessionID = 0;
		}
		
		return sessionID;
	}
	
	private List<NioFileInfo> copyFilelist(List<NioFileInfo> fromFileList){
		List<NioFileInfo> toFileList = new ArrayList<NioFileInfo>();
		for(NioFileInfo fileinfo : fromFileList){
			NioFileInfo newFileinfo = new NioFileInfo();
			// The new list holds what each entry's newCopy returns, in the same order as the
			// input.
			newFileinfo = fileinfo.newCopy();
			toFileList.add(newFileinfo);
		}
		
		return toFileList;
	}
	
	/**
	 * A null file becomes file ID 0. The method returns true whenever both channels exist, whether
	 * or not a transfer was actually active.
	 */
	private boolean cancelSendOneFile(long sessionID, NioUserInfo targetUserInfo, NioFileInfo fileinfo){
		boolean cancelResult = false;
		long fileID = 0;
		if(fileinfo == null)
			fileID = 0;
		else
			fileID = fileinfo.fileID;
		
		SDKLog.e(" -- cancelSendOneFile -- sessionID: " + sessionID);
		if(nioMessageChannel != null && nioFileChannel != null){
			// A false result means the file channel was not sending that file, so no later
			// confirmation will come and cancel-OK is reported here directly.
			if(!nioFileChannel.cancelSendingFile(sessionID, fileID)){
				onSendFileCancelOK(sessionID, targetUserInfo, fileinfo);
			}
			cancelResult = true;
		}
		
		return cancelResult;
	}
	
	/**
	 * 取消发送某个文件
	 * @param targetUserInfo
	 * @param fileinfo
	 * @return true: 通道存在并已执行取消
	 */
	public boolean cancelSendOneFile(NioUserInfo targetUserInfo, NioFileInfo fileinfo){
		// Same as the session form, except the file channel finds the session from the file ID; a
		// null file again becomes file ID 0.
		boolean cancelResult = false;
		long fileID = 0;
		if(fileinfo == null)
			fileID = 0;
		else
			fileID = fileinfo.fileID;
		
		SDKLog.e(" -- cancelSendOneFile -- userID: " + targetUserInfo.uni_id);
		if(nioMessageChannel != null && nioFileChannel != null){
			// A returned session of 0 means no active send was found, so cancel-OK is reported at
			// once with session 0.
			long sessionID = nioFileChannel.cancelSendingFile(fileID);
			if(sessionID == 0){
				onSendFileCancelOK(sessionID, targetUserInfo, fileinfo);
			}
			cancelResult = true;
		}
		
		return cancelResult;
	}
	
	private boolean cancelAllSendFiles(long sessionID, NioUserInfo remoteUserInfo){
		boolean cancelResult = false;
		
		if(nioMessageChannel != null && nioFileChannel != null){
			// File ID 0 is passed with the session; the peer and the app are told only when the
			// file channel reports true.
			cancelResult = nioFileChannel.cancelSendingFile(sessionID, 0);
		}
		
		if(cancelResult){
			onAllSendFileCancelOK(sessionID, remoteUserInfo);
		}
		
		return cancelResult;
	}
	
	/**
	 * 取消发送文件列表
	 * @param remoteUserInfo
	 * @return 取消结果
	 */
	public boolean cancelAllSendFiles(NioUserInfo remoteUserInfo){
		boolean cancelResult = false;
		
		if(nioMessageChannel != null && nioFileChannel != null){
			// This form has no session, so success is reported with session 0.
			cancelResult = nioFileChannel.cancelSendingFile();
		}
		
		if(cancelResult){
			onAllSendFileCancelOK(0, remoteUserInfo);
		}
		
		return cancelResult;
	}
	
	private void cancelReceiveOneFile(long sessionID, NioUserInfo targetUserInfo, NioFileInfo fileinfo){
		
		SDKLog.e("NioProcessor: -- cancelReceiveOneFile -- sessionID: " + sessionID);
		
		try {
			// This only asks the peer, with file command 4432, to stop sending; local state
			// changes later, when the peer's confirmation arrives in onReceiveFileCancel.
			nioMessageChannel.sendMessage(NioMessageUtil.genFileCommandMessage(sessionID, processorUserInfo, 
					targetUserInfo, 4432, fileinfo));
			SDKLog.e(" -- onReceivingFileCanceled -- 发送消息通知对方取消发送.");
		} catch (ClosedChannelException e) {
			SDKLog.e(Log.getStackTraceString(e));
		}
	}
	
	/**
	 * 取消接收文件，发送消息通知对方取消发送
	 * @param targetUserInfo
	 * @param fileinfo
	 */
	public void cancelReceiveOneFile(NioUserInfo targetUserInfo, NioFileInfo fileinfo){
		// Session 0 lets the peer find the transfer without a session ID.
		cancelReceiveOneFile(0, targetUserInfo, fileinfo);
	}
	
	/**
	 * 在本地取消接收文件
	 * @param sessionID
	 * @param targetUserInfo
	 * @param fileinfo
	 */
	private void cancelReceiveOneFileReally(long sessionID, NioUserInfo targetUserInfo, NioFileInfo fileinfo){
		SDKLog.e(" -- cancelReceiveOneFile -- " + targetUserInfo);
		
		if(nioMessageChannel != null && nioFileChannel != null){
			// If the file is not being received now, it is taken out of the waiting list instead;
			// only that case reports WAITING_FILE_CANCELED, which does not request the next file.
			// The file must not be null, because its fileID is read.
			if(!nioFileChannel.cancelReceivingFile(sessionID, fileinfo.fileID)){
				if(nioMessageChannel.cancelReceiveOneFileInlist(sessionID, 
						targetUserInfo.uni_id, fileinfo.fileID)){
					onReceiveFileCancelOK(sessionID, targetUserInfo, fileinfo, WAITING_FILE_CANCELED);
				}
			}
		}
	}
	
	/**
	 * 在本地取消接收文件
	 * @param targetUserInfo
	 * @param fileinfo
	 */
	private void cancelReceiveOneFileReally(NioUserInfo targetUserInfo, NioFileInfo fileinfo){
		SDKLog.e(" -- cancelReceiveOneFile -- " + targetUserInfo);
		
		if(nioMessageChannel != null && nioFileChannel != null){
			// A session of 0 means no active receive matched the file ID, so the waiting-list
			// removal is tried by the user's uni_id.
			long sessionID = nioFileChannel.cancelReceivingFile(fileinfo.fileID);
			if(sessionID == 0){
				if(nioMessageChannel.cancelReceiveOneFileInlist(targetUserInfo.uni_id, fileinfo.fileID)){
					onReceiveFileCancelOK(sessionID, targetUserInfo, fileinfo, WAITING_FILE_CANCELED);
				}
			}
		}
	}

	
	private void cancelAllReceiveFiles(long sessionID, NioUserInfo targetUserInfo){
		
		try {
			// File command 4435 with no file is sent to the peer, which asks it to stop the whole
			// session.
			nioMessageChannel.sendMessage(NioMessageUtil.genFileCommandMessage(sessionID, processorUserInfo, 
					targetUserInfo, 4435, null));
		} catch (ClosedChannelException e) {
			SDKLog.e(Log.getStackTraceString(e));
		}
	}
	
	/**
	 * 取消接收文件列表，发送消息通知对方取消发送
	 * @param targetUserInfo
	 */
	public void cancelAllReceiveFiles(NioUserInfo targetUserInfo){

		try {
			// Same request as the session form, with session 0.
			nioMessageChannel.sendMessage(NioMessageUtil.genFileCommandMessage(0, processorUserInfo, 
					targetUserInfo, 4435, null));
		} catch (ClosedChannelException e) {
			SDKLog.e(Log.getStackTraceString(e));
		}
	}

	
	/**
	 * 在本地取消接收文件列表
	 * @param sessionID
	 * @param targetUserInfo
	 * @return 取消结果
	 */
	private boolean cancelAllReceiveFilesReally(long sessionID, NioUserInfo targetUserInfo){
		boolean cancelResult = false;
		
		if(nioMessageChannel != null && nioFileChannel != null){
			// The waiting entries are cancelled in the message channel first, then the file
			// channel's result becomes the return value.
			nioMessageChannel.cancelAllReceiveFiles(sessionID);
			cancelResult = nioFileChannel.cancelReceivingFile(sessionID, 0);
		}
		
		return cancelResult;
	}
	
	/**
	 * 在本地取消接收文件列表
	 * @param targetUserInfo
	 * @return 取消结果
	 */
	private boolean cancelAllReceiveFilesReally(NioUserInfo targetUserInfo){
		boolean cancelResult = false;
		
		if(nioMessageChannel != null && nioFileChannel != null){
			nioMessageChannel.cancelAllReceiveFiles(targetUserInfo);
			// The user-based form cancels every receive tied to that user, not just one session.
			cancelResult = nioFileChannel.cancelReceivingFile(targetUserInfo);
		}
		
		return cancelResult;
	}
	
	
	  //// -------------- onChannelStopAbnormal - 连接异常导致 NioProcessor 停止运行 ------------- \\\\
	
	public void onChannelStopAbnormal() {
		// Any abnormal channel stop runs the full stop path, database cleanup included.
		stopNioProcessor();
	}

	public void onProcessorStopRequest() {
		stopNioProcessor();
	}
	
	  //// -------------- onConnectServerOK - 自己与服务器连通 ------------- \\\\

	public void onConnectServerOK() {
		SDKLog.i("CallBack: onConnectServerOK");
	}

	  //// -------------- onConnectServerFailed - 自己与服务器连接失败 ------------- \\\\

	public void onConnectServerFailed(NioUserInfo serverUserInfo) {
		SDKLog.i("CallBack: onConnectServerFailed");
		// A failed connect is reported to the app as a failed registration with that server user.
		appCallback.onRegisterFailed(serverUserInfo);
	}
	
	  //// -------------- onRegisterNewClientOK - 其他用户向自己注册（自己作为服务器） ------------- \\\\
	
	public void onRegisterNewClientOK(NioUserInfo clientUser) {
		SDKLog.i("onRegisterNewClient - clientUserID: " + clientUser);
		
		clientUserInfo = clientUser;

		// 保存该新注册用户的信息到数据库
		SDKLog.i("onRegisterNewUser － " + clientUser.nickName);
		// The client is saved before the list is read for the reply, so the list sent back already
		// includes the new client.
		dbOperator.registerNewUser(clientUser);
		
		// 返回注册成功信息
		try {
			// A closed channel only logs, and the app is still told about the new client below.
			nioMessageChannel.sendMessage(NioMessageUtil.genRegisterOKMessage(
					processorUserInfo, clientUser, dbOperator.getRegisterUserInfoList()));
		} catch (ClosedChannelException e) {
			SDKLog.e(Log.getStackTraceString(e));
		}

		appCallback.onRegisterNewClientOK(clientUser);
	}
	
	  //// -------------- onRegisterOK - 自己向服务器注册成功（远程用户的信息） ------------- \\\\

	public void onRegisterOK(NioUserInfo user, List<NioUserInfo> registerinfoList) {
		SDKLog.i("CallBack: onRegisterOK");

		// Passes the registered user list as received, without storing it in the local database.
		appCallback.onRegisterOK(user, registerinfoList);
	}
	
	  //// -------------- onRegisterFailed - 自己向服务器注册失败 ------------- \\\\

	public void onRegisterFailed(NioUserInfo remoteUser) {

	}
	
	  //// ------------- onReceiveFileList - 远程用户向本地发送文件列表 ----------------- \\\\
	
	public void onReceiveFileList(NioUserInfo remoteUser, 
			List<NioFileInfo> fileinfoList) {
		SDKLog.i("onReceivedFileList -- new connect for file transfer");
		appCallback.onReceiveFileList(remoteUser, fileinfoList);
	}
	
	  //// -------------- onReceiveFileThumbnail - 接收文件缩略图 ------------- \\\\
	
	public void onReceiveFileThumbnail(NioUserInfo fromUser, NioFileInfo fileinfo,
			byte[] thumbnail) {
		SDKLog.i("onReceiveFileThumbnail");

		appCallback.onReceiveFileThumbnail(fromUser, fileinfo, thumbnail);
	}
	
	public void onFileThumbnailNotFound(NioUserInfo remoteUserinfo,
			NioFileInfo fileinfo) {
		
	}
	
	  //// -------------- onAllFileThumbnailReceiveOK - 收到远程用户文件列表中所有文件的缩略图 ------------- \\\\
	
	public void onAllFileThumbnailReceiveOK(NioUserInfo fromUser) {
		SDKLog.i("onAllFileThumbnailReceivedOK");
		
		appCallback.onAllFileThumbnailReceiveOK(fromUser);
	}
	
///////////////////////////////////////////////////////////////////
	/////////////////////////  文件回调  ////////////////////////////
///////////////////////////////////////////////////////////////////

	  //// ------------- onRequestSendFile - 请求向对方发送文件 ----------------- \\\\

	public boolean onRequestSendFile(long sessionID, NioUserInfo targetUserInfo, NioFileInfo fileinfo) {
		SDKLog.i("CallBack: onRequestSendFile");
		
		return appCallback.onRequestSendFile(targetUserInfo, fileinfo);
	}
	
	  //// ----------- onRemoteSendFileReady - 远程用户准备好发送文件，本地准备接收并通知对方 ------------- \\\\

	public void onRemoteSendFileReady(long sessionID, NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		
		// The app hears about the incoming file before the file channel prepares to receive it.
		onPrepareReceiveFile(sessionID, remoteUserInfo, fileinfo);
		
		// A result of -1 means the receive could not be prepared; it is treated as a
		// receiving-file cancel, which moves on to the next file in the session.
		if(nioFileChannel.prepareReceiveFile(sessionID, remoteUserInfo, fileinfo) == -1){
			onReceiveFileCancelOK(sessionID, remoteUserInfo, fileinfo, RECEIVING_FILE_CANCELED);
		}else{
			try {
				// Otherwise file command 4358 tells the peer that this side is ready to receive.
				nioMessageChannel.sendMessage(
					NioMessageUtil.genFileCommandMessage(sessionID, processorUserInfo, 
						remoteUserInfo, 4358, fileinfo));
				SDKLog.i("回发送消息 －－－ NIO_COMMAND_FILE_RECEIVE_READY");
			} catch (ClosedChannelException e) {
				SDKLog.e(Log.getStackTraceString(e));
			}
		}
	}
	
	  //// ----------- onRemoteReceiveFileReady - 远程用户准备好接收文件，本地准备发送 ------------- \\\\

	public void onRemoteReceiveFileReady(long sessionID, NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		
		// If the send cannot be prepared (-1), the peer and the app are told the send was
		// cancelled; on success nothing more happens here.
		if(nioFileChannel.prepareSendFile(sessionID, remoteUserInfo, fileinfo) == -1){
			onSendFileCancelOK(sessionID, remoteUserInfo, fileinfo);
		}
	}
	
	public void onRequestFileNotFound(long sessionID, NioUserInfo remoteUserInfo, 
			NioFileInfo fileinfo){
		SDKLog.i("CallBack: onRequestFileNotFound");
		
		// The file must be in the session's receive list, because the result is used without a
		// null check.
		NioFileInfo toreceiveFileinfo = nioMessageChannel.findToreceiveFile(sessionID, fileinfo.fileID);
		// State 18 is the same value set after a file is received, so a missing file still counts
		// as handled and the list moves on.
		toreceiveFileinfo.fileState = 18;
		try {
			// When requestNextFile returns false, no file is left, so the sender channel is closed
			// and the whole list is reported as received.
			if(!nioMessageChannel.requestNextFile(sessionID, remoteUserInfo)){
				nioFileChannel.closeSenderChannelSafely(sessionID);
				onAllFileReceiveOK(sessionID, remoteUserInfo);
			}
		} catch (IOException e) {
			SDKLog.e(Log.getStackTraceString(e));
		}
		appCallback.onRequestFileNotFound(remoteUserInfo);
	}
	
	public void onRequestFileInvalid(long sessionID, NioUserInfo remoteUserInfo, 
			NioFileInfo fileinfo){
		SDKLog.i("CallBack: onRequestFileNotPermit");

		// Handled like a missing file: marked 18, the next file is requested, and only the app
		// callback differs.
		NioFileInfo toreceiveFileinfo = nioMessageChannel.findToreceiveFile(sessionID, fileinfo.fileID);
		toreceiveFileinfo.fileState = 18;
		try {
			if(!nioMessageChannel.requestNextFile(sessionID, remoteUserInfo)){
				nioFileChannel.closeSenderChannelSafely(sessionID);
				onAllFileReceiveOK(sessionID, remoteUserInfo);
			}
		} catch (IOException e) {
			SDKLog.e(Log.getStackTraceString(e));
		}
		appCallback.onRequestFileInvalid(remoteUserInfo);
	}
	
	public void onPrepareSendFile(long sessionID, NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		SDKLog.i("CallBack: onPrepareSendFile");
		
		appCallback.onPrepareSendFile(remoteUserInfo, fileinfo);
	}

	public void onBeginSendFile(long sessionID, NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		SDKLog.i("CallBack: onBeginSendFile");
		
		appCallback.onBeginSendFile(remoteUserInfo, fileinfo);
	}

	public void onPrepareReceiveFile(long sessionID, NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		SDKLog.i("CallBack: onPrepareReceiveFile");
		
		appCallback.onPrepareReceiveFile(remoteUserInfo, fileinfo);
	}
	
	public void onBeginReceiveFile(long sessionID, NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		SDKLog.i("CallBack: onBeginReceiveFile");
		
		appCallback.onBeginReceiveFile(remoteUserInfo, fileinfo);
	}
	
	public void onUpdateFileSendingProgress(long sessionID, NioUserInfo remoteUserInfo, NioFileInfo fileinfo, 
			int progress, float sendspeed, long filesize) {

		appCallback.onUpdateFileSendingProgress(remoteUserInfo, 
				fileinfo, progress, sendspeed, filesize);
	}

	public void onUpdateFileReceivingProgress(long sessionID, NioUserInfo remoteUserInfo, NioFileInfo fileinfo, 
			int progress, float sendspeed, long filesize) {

		appCallback.onUpdateFileReceivingProgress(remoteUserInfo, 
				fileinfo, progress, sendspeed, filesize);
	}
	
	public void onSendFileOK(long sessionID, NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		SDKLog.i("CallBack: onSendFileOK");
		
		appCallback.onSendFileOK(remoteUserInfo, fileinfo);
	}

	public void onReceiveFileOK(long sessionID, NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		SDKLog.i("CallBack: onReceivedFileOK");
		
		// The received file is marked 18 in the session list before the next request, so
		// requestNextFile moves past it.
		NioFileInfo toreceiveFileinfo = nioMessageChannel.findToreceiveFile(sessionID, fileinfo.fileID);
		toreceiveFileinfo.fileState = 18;
		// Here the app is told before the next file is requested, unlike the not-found and invalid
		// paths, which notify the app last.
		appCallback.onReceiveFileOK(remoteUserInfo, fileinfo);
		try {
			if(!nioMessageChannel.requestNextFile(sessionID, remoteUserInfo)){
				nioFileChannel.closeSenderChannelSafely(sessionID);
				onAllFileReceiveOK(sessionID, remoteUserInfo);
			}
		} catch (IOException e) {
			SDKLog.e(Log.getStackTraceString(e));
		}
	}

	  //// ------------- onSendFileFailed - 发送文件失败 ----------------- \\\\

	public void onSendFileFailed(long sessionID, NioUserInfo targetUserinfo, NioFileInfo fileinfo) {
		SDKLog.i("CallBack: onSendFileFailed");
		
		// Session 0 means the sending session is unknown, so the overload that finds the session
		// by file ID is used.
		if(sessionID == 0)
			cancelSendOneFile(targetUserinfo, fileinfo);
		else
			cancelSendOneFile(sessionID, targetUserinfo, fileinfo);
	}

	  //// ------------- onReceiveFileFailed - 收到文件接收失败消息 ----------------- \\\\

	public void onReceiveFileFailed(long sessionID, NioUserInfo targetUserInfo, NioFileInfo fileinfo) {
		SDKLog.i("CallBack: onReceivedFileFailed");
		
		// A receive failure asks the peer to cancel its send; local cleanup waits for the peer's
		// confirmation.
		if(sessionID == 0)
			cancelReceiveOneFile(targetUserInfo, fileinfo);
		else
			cancelReceiveOneFile(sessionID, targetUserInfo, fileinfo);
	}

	public void onSendFileCancel(long sessionID, NioUserInfo targetUserinfo, 
			NioFileInfo fileinfo){
		SDKLog.i("CallBack: onSendFileCancel");
		
		// Same routing as onSendFileFailed, since the cancel is carried out locally on the send
		// side.
		if(sessionID == 0)
			cancelSendOneFile(targetUserinfo, fileinfo);
		else
			cancelSendOneFile(sessionID, targetUserinfo, fileinfo);
	}

	public void onSendFileCancelOK(long sessionID, NioUserInfo targetUserInfo, NioFileInfo fileinfo){
		SDKLog.i("CallBack: onSendFileCancelOK");
		
		try {
			// File command 4433 confirms the stop to the peer before the app is told.
			nioMessageChannel.sendMessage(NioMessageUtil.genFileCommandMessage(sessionID, processorUserInfo, 
					targetUserInfo, 4433, fileinfo));
			SDKLog.e(" -- onSendingFileCanceled -- 发送消息通知对方已经成功停止发送.");
		} catch (ClosedChannelException e) {
			SDKLog.e(Log.getStackTraceString(e));
		}
		
		// A null file or an errorCode of 0 is reported as a cancel; any other errorCode is
		// reported as a send failure.
		if(fileinfo == null || fileinfo.errorCode == 0){
			appCallback.onSendFileCancelOK(targetUserInfo, fileinfo);
		}else{
			appCallback.onSendFileFailed(targetUserInfo, fileinfo);
		}
	}
	
	public void onRemoteSendFileCancelOK(long sessionID, NioUserInfo remoteUserInfo, 
			NioFileInfo fileinfo){
		// The peer's confirmation is what starts the local receive cancel.
		onReceiveFileCancel(sessionID, remoteUserInfo, fileinfo);
	}

	public void onReceiveFileChannelReady(long sessionID, NioUserInfo remoteUserInfo){
		SDKLog.i("CallBack: onReceiveFileChannelReady");
		// The file channel is registered: request the first file of the session. With nothing
		// left to receive, the channel is closed and the list reported complete at once.
		try {
			if(!nioMessageChannel.requestNextFile(sessionID, remoteUserInfo)){
				nioFileChannel.closeSenderChannelSafely(sessionID);
				onAllFileReceiveOK(sessionID, remoteUserInfo);
			}
		} catch (IOException e) {
			SDKLog.e(Log.getStackTraceString(e));
		}
	}

	public void onReceiveFileCancel(long sessionID, NioUserInfo remoteUserInfo, 
			NioFileInfo fileinfo){
		SDKLog.i("CallBack: onReceiveFileCancel - sessionID: " + sessionID);
		// Session 0 picks the form that finds the active receive by file ID.
		if(sessionID == 0)
			cancelReceiveOneFileReally(remoteUserInfo, fileinfo);
		else
			cancelReceiveOneFileReally(sessionID, remoteUserInfo, fileinfo);
		
	}
	
	public void onReceiveFileCancelOK(long sessionID, NioUserInfo remoteUserInfo, 
			NioFileInfo fileinfo, int cancelDetail){
		try {
			// 如果是 WAITING_FILE_CANCELED，说明不是正在接收中的被取消
			if(cancelDetail == RECEIVING_FILE_CANCELED
					&& !nioMessageChannel.requestNextFile(sessionID, remoteUserInfo)){
				nioFileChannel.closeSenderChannelSafely(sessionID);	// 所有文件接收完，关闭文件发送通道
				onAllFileReceiveOK(sessionID, remoteUserInfo);
			}
		} catch (IOException e) {
			SDKLog.e(Log.getStackTraceString(e));
		}
		
		// The file must not be null; an errorCode of 0 means a user cancel, and anything else is
		// reported as a receive failure.
		if(fileinfo.errorCode == 0){
			appCallback.onReceiveFileCancelOK(remoteUserInfo, fileinfo);
		}else{
			appCallback.onReceiveFileFailed(remoteUserInfo, fileinfo);
		}
	}

	public void onAllSendFileCancel(long sessionID, NioUserInfo remoteUserInfo){
		// Session 0 cancels every send found by the file channel; any other session cancels only
		// that one.
		if(sessionID == 0)
			cancelAllSendFiles(remoteUserInfo);
		else
			cancelAllSendFiles(sessionID, remoteUserInfo);
	}
	
	public void onAllSendFileCancelOK(long sessionID, NioUserInfo remoteUserInfo){
		try {
			// File command 4436 with no file confirms to the peer that all sending stopped; the
			// app gets no callback here.
			nioMessageChannel.sendMessage(NioMessageUtil.genFileCommandMessage(sessionID, processorUserInfo, 
					remoteUserInfo, 4436, null));
			SDKLog.e(" -- onSendingFileCanceled -- 发送消息通知对方已经成功停止发送.");
		} catch (ClosedChannelException e) {
			SDKLog.e(Log.getStackTraceString(e));
		}
		
	}
	
	public void onAllRemoteSendFileCancelOK(long sessionID, NioUserInfo remoteUserInfo){
		SDKLog.i("CallBack: onAllRemoteSendFileCancelOK");
		onAllReceiveFileCancel(sessionID, remoteUserInfo);
	}
	
	public void onAllReceiveFileCancel(long sessionID, NioUserInfo remoteUserInfo){
		SDKLog.i("CallBack: onAllReceiveFileCancel");
		
		// The result of the local cancel is ignored.
		if(sessionID == 0)
			cancelAllReceiveFilesReally(remoteUserInfo);
		else
			cancelAllReceiveFilesReally(sessionID, remoteUserInfo);
		
		// The app is told all receives were cancelled whether or not the local cancel found
		// anything.
		onAllReceiveFileCancelOK(sessionID, remoteUserInfo);
	}
	
	public void onAllReceiveFileCancelOK(long sessionID, NioUserInfo remoteUserInfo){
		SDKLog.i("CallBack: onAllReceiveFileCancelOK");
		
		appCallback.onAllReceiveFileCancelOK(remoteUserInfo);
	}
	
	public void onAllFileReceiveOK(long sessionID, NioUserInfo remoteUserInfo){
		SDKLog.i("CallBack: onAllFileReceiveOK");
		
		appCallback.onAllFileReceiveOK(remoteUserInfo);
	}
	

	  //// -------------- onDisconnectByRemote / onDisconnectByLocal - 与远程用户的连接断开 ------------- \\\\

	public void onDisconnectByRemote(NioUserInfo remoteUserInfo, boolean isClientConnetion) {
		SDKLog.i("CallBack: onDisconnectByRemote");
		// All file channels for that user are closed before the app hears about the disconnect.
		nioFileChannel.closeAllChannelByUser(remoteUserInfo);
		appCallback.onDisconnectByRemote(remoteUserInfo);
	}

	public void onDisconnectByLocal(NioUserInfo remoteUserInfo, boolean isClientConnetion) {
		SDKLog.i("CallBack: onDisconnectByLocal");
		nioFileChannel.closeAllChannelByUser(remoteUserInfo);
		appCallback.onDisconnectByLocal(remoteUserInfo);
	}

	  //// -------------- onDisconnectByException - 连接异常断开 ------------- \\\\

	public void onDisconnectByException(NioUserInfo remoteUserInfo, boolean isClientConnetion) {
		SDKLog.i("CallBack: onDisconnectByException");
		nioFileChannel.closeAllChannelByUser(remoteUserInfo);
		appCallback.onDisconnectByException(remoteUserInfo);
	}
	

	public void onFileDisconnectByRemote(long sessionID, NioUserInfo remoteUserInfo) {
		SDKLog.i("CallBack: onFileDisconnectByRemote");
		// A file-channel drop is passed to the app only while a message channel to that user still
		// exists; otherwise it is only logged.
		if(isMessageChannelExists(remoteUserInfo)){
			SDKLog.i("CallBack: onFileDisconnectByRemote - " +
					"消息通道有效，将回调返回上层");
			appCallback.onFileDisconnectByRemote(sessionID, remoteUserInfo);
		}
	}

	public void onFileDisconnectByLocal(long sessionID, NioUserInfo remoteUserInfo) {
		SDKLog.i("CallBack: onFileDisconnectByLocal");
		if(isMessageChannelExists(remoteUserInfo)){
			SDKLog.i("CallBack: onFileDisconnectByLocal - " +
					"消息通道有效，将回调返回上层");
			appCallback.onFileDisconnectByLocal(sessionID, remoteUserInfo);
		}
	}

	public void onFileDisconnectByException(long sessionID, 
			NioUserInfo remoteUserInfo) {
		SDKLog.i("CallBack: onFileDisconnectByException");
		if(isMessageChannelExists(remoteUserInfo)){
			SDKLog.i("CallBack: onFileDisconnectByException - " +
					"消息通道有效，将回调返回上层");
			appCallback.onFileDisconnectByException(sessionID, remoteUserInfo);
		}
	}
	
///////////////////////////////////////////////////////////////////
	///////////////////////////  消息回调  ///////////////////////////
///////////////////////////////////////////////////////////////////
	
	@Override
	public void onMessageSendOK(long messageID) {
		SDKLog.i("CallBack: onMessageSendOK");
		
		appCallback.onMessageSendOK(messageID);
	}

	@Override
	public void onMessageSendFailed(NioMessage tosendMessage) {
		SDKLog.i("CallBack: onMessageSendFailed");
		
		appCallback.onMessageSendFailed(tosendMessage);
	}

	@Override
	public void onReceiveTextMessage(String textMessage) {
		// The text must not be null, because its length is logged before it is forwarded.
		SDKLog.i("CallBack: onReceiveTextMessage － " + textMessage.length());
		SDKLog.i("CallBack: onReceiveTextMessage － " + textMessage);
		appCallback.onReceiveTextMessage(textMessage);
	}

	@Override
	public void onReceiveByteMessage(byte[] messageData) {
		SDKLog.i("CallBack: onReceivedByteMessage");
		
		appCallback.onReceiveByteMessage(messageData);
	}


}
