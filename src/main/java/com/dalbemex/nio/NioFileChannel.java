/*
 * Moves files between peers over non-blocking socket channels that share one Selector. A channel
 * accepted from a peer becomes the sending side, and a channel this class opens becomes the
 * receiving side. The constructor opens the selector and starts a heartbeat thread. run() is the
 * selector loop: it passes connect, read and write readiness to handleKey, which either frames
 * length-prefixed messages or streams raw file bytes once prepareSendFile or prepareReceiveFile
 * switches a channel's state. Per-channel state lives in the NioFileSelectionKeyInfo attached to
 * each key, outgoing messages queue per key, and two sessionID maps let the public prepare, cancel
 * and close calls find a channel. Results go out through NioProcessorCallback.
 */
package com.dalbemex.nio;

import android.os.Handler;
import android.util.Log;

import com.dalbemex.nearfield.dao.NioUserInfo;
import com.qihoo360.xysdk.wifi.util.GlobalThread;
import com.dalbemex.nearfield.util.SDKLog;
import com.dalbemex.wifi.util.MessageCodecUtil;
import com.dalbemex.nio.callback.NioProcessorCallback;
import com.dalbemex.nio.dao.NioFileInfo;
import com.dalbemex.nio.dao.NioFileSelectionKeyInfo;
import com.dalbemex.nio.dao.NioSelectionKeyInfo;
import com.dalbemex.nio.dao.message.NioCommandMessage;
import com.dalbemex.nio.dao.message.NioFileSendMessage;
import com.dalbemex.nio.dao.message.NioMessage;
import com.dalbemex.nio.dao.message.NioRegisterInfoMessage;
import com.dalbemex.nio.util.NioMessageUtil;
import com.dalbemex.nio.util.NioUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 文件通道，作为本地的server时，负责发送文件；作为本地的client时，负责接收文件
 *
 */
public class NioFileChannel implements Runnable {

	/**
	 * The one selector for every file channel. run() selects on it, while the heartbeat thread and
	 * the registering methods wake it before reading its key set, registering channels or changing
	 * interest sets.
	 */
	private Selector fileChannelSelector;
	
	/**
	 * Local identity placed in every command, register and optype message that this class
	 * generates.
	 */
	private NioUserInfo localUserInfo;
	
	/**
	 * Ends the run() loop when true. It is volatile because stopFileChannel, the heartbeat thread
	 * and run() read or write it from different threads.
	 */
	private volatile boolean isStopFileChannel = false;
	
	/**
	 * Shutdown stage read by run(). 0 means no request. 1 sends a quit command to every channel
	 * and moves to 2. 2 waits up to ten seconds for every key to go away, then forces the close. 3
	 * is the end state. run() resets it to 0 when it starts.
	 */
	private int prepareStopFileChannel = 0;
	
	/**
	 * Used only as a lock object. It guards the two sessionID maps, channel setup, message
	 * dispatch and channel teardown; its text plays no other role.
	 */
	private static final String CHANNEL_LIST = "CHANNEL_LIST";
	
	/**
	 * Lock object guarding tosendMessageQueue. closeChannelSafely takes it while already holding
	 * CHANNEL_LIST, so that is the order the two locks nest in.
	 */
	private static final String MESSAGE_LIST = "MESSAGE_LIST";
	
	/**
	 * Receives the empty message that run() sends after closing the selector. run() uses it at
	 * exit without a null check, so stopFileChannel must have set it by then.
	 */
	private volatile Handler stopHandler ;
	
	/**
	 * Receives transfer progress, completion, failure, cancel and disconnect notifications for
	 * both directions.
	 */
	private NioProcessorCallback processorCallback;
	
	//处理sessionID与channel对应关系
	private HashMap<Long, SelectionKey> receiverFileChannelList = new HashMap<Long, SelectionKey>();
	
	/**
	 * Client-side channels keyed by sessionID, added only after the connection completes.
	 * prepareReceiveFile and the cancelReceivingFile variants look channels up here. The map above
	 * holds server-side channels, added when the peer's register info arrives; prepareSendFile and
	 * cancelSendingFile use that one.
	 */
	private HashMap<Long, SelectionKey> senderFileChannelList = new HashMap<Long, SelectionKey>();
	
	//处理信息队列
	private HashMap<SelectionKey, LinkedList<NioMessage>> tosendMessageQueue = new HashMap<SelectionKey, LinkedList<NioMessage>>();

	//是否持续分析心跳信息
	private boolean isNeedHeartBeat = true;
	
	/**
	 * Set by the heartbeat thread when any channel has gone too long without a heartbeat answer.
	 * run() then scans every key for isTimeOut, closes the marked ones and clears this flag.
	 */
	private boolean isHaveTimeoutChannel = false;
	
	/**
	 * While false, run() skips select and the timeout scan and only passes through the shutdown
	 * switch. Callers clear it around wakeup plus register or interestOps, so the loop does not go
	 * straight back into select before their change lands. They then restore the value they saw,
	 * not simply true.
	 */
	private boolean isListen = true;
	
	//每次获取事件的超时时间间隔
	private int channelSelectTimeout = 10000;
	
	/**
	 * 初始化构造方法
	 * @param processorUserInfo
	 * @param callback
	 * @throws IOException
	 */
	public NioFileChannel(NioUserInfo processorUserInfo, NioProcessorCallback callback) throws IOException {
		
		this.localUserInfo = processorUserInfo;
		this.processorCallback = callback;
		
		//初始化selector
		fileChannelSelector = Selector.open();
		
		//启动心跳包的监测线程
		GlobalThread.threadExecutor().execute(new Runnable(){

			@Override
			public void run() {
				// The heartbeat pass repeats about every nine seconds while heartbeats are
				// enabled, no stop is requested and the selector is open. A closed selector found
				// mid-pass ends the thread.
				while(isNeedHeartBeat && !isStopFileChannel && fileChannelSelector.isOpen()) {
					Set<SelectionKey> selectionKeys = null;
					
					try {
						// The selector is woken while its key set is read. Other threads can still
						// register or cancel keys during the walk below, so the
						// ConcurrentModificationException catch abandons that pass and retries
						// after the sleep.
						isListen = false;
						fileChannelSelector.wakeup();
						//遍历所有Channel，检查是否有心跳包发送过来。
						selectionKeys = fileChannelSelector.keys();
						isListen = true;
					} catch (ClosedSelectorException e) {
						return;
					}
					
					if(selectionKeys.size() > 0) {
						Iterator<SelectionKey> iterator = selectionKeys.iterator();
						SelectionKey selectionKey = null;
						NioSelectionKeyInfo selectionKeyInfo = null;
						
						while(iterator.hasNext()) {
							try {
								selectionKey = iterator.next();
								
								if(selectionKey != null && selectionKey.isValid()) {
									selectionKeyInfo = (NioSelectionKeyInfo)selectionKey.attachment();
									if(selectionKeyInfo != null) {
										// isChannelAlive holds the time of the channel's last
										// activity. Zero means it was never stamped, so the first
										// pass stamps it now instead of treating the channel as
										// idle since the epoch.
										if(selectionKeyInfo.isChannelAlive == 0)
											selectionKeyInfo.isChannelAlive = System.currentTimeMillis();
										
										//如果发送和接收都是空闲状态
										if(selectionKeyInfo.messageSendState == 256
												&& selectionKeyInfo.messageReceiveState == 256
												&& System.currentTimeMillis() - selectionKeyInfo.isChannelAlive > 15000L) {
											
											SDKLog.e("文件通道已经空闲超过15000, 进入心跳处理, time: " + System.currentTimeMillis());
											
											// This runs only when both directions are in state 256
											// and there has been no activity for over 15 s. If an
											// answer is already awaited and more than 10 s have
											// passed since the wait was armed, the key is marked
											// isTimeOut for run() to close. Otherwise the wait is
											// armed below.
											if(selectionKeyInfo.isWaitHeartBeatAck) {
												if(System.currentTimeMillis() - selectionKeyInfo.heartBeartTimemark > 10000L) {
													//如果等待返回心跳信息已经超时，则设置标志，在通道处理模块关闭该通道
													SDKLog.e("文件通道心跳超过10000时间未收到，该通道已经超时, time: " + System.currentTimeMillis());
													selectionKeyInfo.isWaitHeartBeatAck = false;
													selectionKeyInfo.heartBeartTimemark = 0;
													selectionKeyInfo.isTimeOut = true;
													isHaveTimeoutChannel = true;
												}
											} else {
												SDKLog.e("文件通道已经空闲超过15000, 开始发送心跳, time: " + System.currentTimeMillis());
												
												// Only the server side queues the 4112 heartbeat.
												// The client side just arms its wait, and the
												// server's 4112 clears it in receivedMessageProcess.
												// Sending also stamps isChannelAlive in
												// writableProcess.
												if(selectionKeyInfo.isServer) {
													try {
														//因为只有server发心跳，client才回复心跳
														sendMessage(selectionKey, NioMessageUtil.genCommandMessage(localUserInfo, null, 4112));
													} catch (ClosedChannelException e) {
														// A closed channel only loses this heartbeat. The
														// wait flag and time mark are still set below.
														SDKLog.e(Log.getStackTraceString(e));
													}
												}
												//设置标志位，等待有效的心跳回调
												selectionKeyInfo.isWaitHeartBeatAck = true;
												selectionKeyInfo.heartBeartTimemark = System.currentTimeMillis();
											}
											
										} else {
											// Any recent activity, or either direction being busy,
											// drops a pending wait, so the timeout needs an
											// unbroken idle stretch.
											selectionKeyInfo.isWaitHeartBeatAck = false;
										}
										
									}
									
								}
							} catch (CancelledKeyException e) {
								// A key cancelled between isValid and attachment() is skipped; the
								// rest of the set is still checked.
								SDKLog.i("当前SelectionKey已经无效，处理下一个。");
							} catch (ConcurrentModificationException e) {
								SDKLog.i("通道集合已变化，等待下次检查。");
								break;
							}
							
						}
						
					}
					// Wakes the selector again so run() acts on isHaveTimeoutChannel now rather
					// than after its select timeout.
					fileChannelSelector.wakeup();
					//每9秒轮询一次心跳状态
					try {
						Thread.sleep(9000L);
					} catch (InterruptedException e) {
						SDKLog.e(Log.getStackTraceString(e));
					}
				}
			}
		});
	}
	
	/**
	 * 作为client连接远程peer，建立文件通道并注册到selector
	 * @param sessionID
	 * @param remoteUserInfo
	 * @param receiveFilePath
	 * @throws IOException 
	 */
	public void newClientChannel(long sessionID, NioUserInfo remoteUserInfo, String receiveFilePath) throws IOException {
		// Does nothing when the selector is closed. The channel is registered for OP_CONNECT
		// before connect() is called, so completion reaches connectableProcess. That method then
		// files the key under senderFileChannelList.
		if (fileChannelSelector != null && fileChannelSelector.isOpen()) {
	        SocketChannel connectChannel = SocketChannel.open();
	        connectChannel.configureBlocking(false);
	        SelectionKey selectionKey;
	
	        // register on a selector that is blocked in select can wait until select returns. So
	        // the loop is held out of select and woken first, and its isListen value is restored
	        // afterwards.
	        boolean tmpListen = isListen;
	        isListen = false;
	        fileChannelSelector.wakeup();
	        
	        selectionKey = connectChannel.register(fileChannelSelector, SelectionKey.OP_CONNECT);
	        
	        //创建SelectionKeyInfo, 供关闭连接时获取关联信息
	        NioFileSelectionKeyInfo selectionKeyInfo = new NioFileSelectionKeyInfo();
	        // On the client side the remote user is known from the start. On the server side
	        // remoteUserinfo arrives only with the peer's register message.
	        selectionKeyInfo.init();
	        selectionKeyInfo.sessionID = sessionID;
	        selectionKeyInfo.remoteUserinfo = remoteUserInfo;
	        selectionKeyInfo.isServer = false;
	        selectionKeyInfo.receiveFilePath = receiveFilePath;
	        
	        //重置发送和接收消息的Buffer
	        selectionKeyInfo.sendMessageBuffer.clear();
	        selectionKeyInfo.receiveMessageBuffer.clear();
	        selectionKey.attach(selectionKeyInfo);
	        
	        connectChannel.socket().setSoTimeout(60000);
	        // Socket buffers are raised to at least 65 536 bytes, the same as the largest file
	        // chunk writableProcess writes at once.
	        if(connectChannel.socket().getSendBufferSize() < 65536)
	        	connectChannel.socket().setSendBufferSize(65536);
	        if(connectChannel.socket().getReceiveBufferSize() < 65536)
	        	connectChannel.socket().setReceiveBufferSize(65536);
	        
	        isListen = tmpListen;
	        
	        InetSocketAddress serverAddress = new InetSocketAddress(remoteUserInfo.ip, remoteUserInfo.listenPort);
	        // On a non-blocking channel connect usually returns before the handshake ends.
	        // finishConnect in connectableProcess completes it.
	        connectChannel.connect(serverAddress);
	        SDKLog.i("Connect to : " + remoteUserInfo.ip + " : " + remoteUserInfo.listenPort);
		}
    }
	
	/**
	 * 当作为Server接收到其他peer的连接时，进行后续消息的传输
	 * @param sessionID
	 * @param socketChannel
	 * @throws IOException
	 */
	public void newServerChannel(long sessionID, SocketChannel socketChannel) throws IOException {
		// The accepted channel is registered for reading only. The first exchange is queued at
		// once: command 4144 (logged as NIO_COMMAND_REQUEST_REGISTER). The peer answers it with
		// its register info.
		if (fileChannelSelector != null && fileChannelSelector.isOpen()) {
			SDKLog.i("文件通道 - onAcceptedConnect");
			
            socketChannel.configureBlocking(false);
            SDKLog.i("onAcceptedConnect : register");
            SelectionKey selectionKey;

            boolean tmpListen = isListen;
            isListen = false;
            fileChannelSelector.wakeup();
            selectionKey = socketChannel.register(fileChannelSelector, SelectionKey.OP_READ);

            //创建SelectionKeyInfo, 供关闭连接时获取关联信息
            NioFileSelectionKeyInfo selectionKeyInfo = new NioFileSelectionKeyInfo();
            selectionKeyInfo.init();
            selectionKeyInfo.sessionID = sessionID;
            // isServer makes this side the one that sends heartbeats, and the one
            // receivedMessageProcess treats as the heartbeat acknowledger.
            selectionKeyInfo.isServer = true;
            
            //重置发送和接收消息的Buffer
            selectionKeyInfo.sendMessageBuffer.clear();
            selectionKeyInfo.receiveMessageBuffer.clear();
            selectionKey.attach(selectionKeyInfo);
            
            isListen = tmpListen;
            
            SDKLog.i("onAcceptedConnect - 发送消息：NIO_COMMAND_REQUEST_REGISTER");
            // sendMessage only queues the command and sets OP_WRITE. The bytes go out when run()
            // next finds the key writable.
            sendMessage(selectionKey, NioMessageUtil.genCommandMessage(localUserInfo, null, 4144));
		}
	}
	
	/**
	 * 主循环，通过读取信息队列，进行SendChannel和RecvChannel中的信息传送
	 */
	@Override
	public void run() {
		// Ten-second limit for stage 2 of the shutdown switch, measured from when stage 1 ran.
		long quitTimeout = 10*1000;
		long quitStarttime = 0;
		isListen = true;
		SDKLog.i("FileChannel run");
		//初始化标志位
		isStopFileChannel = false;
    	prepareStopFileChannel = 0;
    	
    	while (!isStopFileChannel) {
    		int channelCount = 0;
    		
    		if(isListen) {
    			try {
    				//轮询获取SelectKey
    				if (fileChannelSelector != null && fileChannelSelector.isOpen())
    					channelCount = fileChannelSelector.select(channelSelectTimeout);
    				
    				if (channelCount > 0) {
    					
    					Set<SelectionKey> selectionKeys = fileChannelSelector.selectedKeys();
    					Iterator<SelectionKey> iterator = selectionKeys.iterator();
    					
    					while (iterator.hasNext()) {
    						SelectionKey selectionKey = iterator.next();
    						// The selector never removes keys from selectedKeys by itself. Without
    						// this removal the same key would be reported again on the next select
    						// even with no new readiness.
    						iterator.remove();
    						if (selectionKey == null) {
    							continue;
    						}
    						if (selectionKey.isValid()) {
    							// 逐个处理连接事件和读写事件
    							boolean handleOK = false;
    							try {
    								handleOK = handleKey(selectionKey);
    							} catch (IOException e) {
    								SDKLog.e(Log.getStackTraceString(e));
    							}
    							// Handlers return false only after a NullPointerException on a
    							// still-valid key. An IOException also leaves handleOK false.
    							// Either way the channel is closed and reported as an exceptional
    							// disconnect.
    							if(!handleOK) {
    								SDKLog.e("文件通道消息处理错误，将关闭通道并退出");
    								// sessionID and remote user are read before closing.
    								// closeChannelSafely clears buffers and file info on the same
    								// attachment.
    								NioFileSelectionKeyInfo keyinfo = (NioFileSelectionKeyInfo)selectionKey.attachment();
    								long userID = keyinfo.sessionID;
    								NioUserInfo remoteUserinfo = keyinfo.remoteUserinfo;
					        		closeChannelSafely(selectionKey);
					        		if(processorCallback != null) {
					        			processorCallback.onFileDisconnectByException(userID, remoteUserinfo);
					        		}
									continue;
    							}
    							//更新时间戳在writeableProcess和readableProcess里面
    					    }
    					}
    				}
    				
    				//处理超时的连接
					if(isHaveTimeoutChannel) {
						// Timed-out keys are closed on this thread, not the heartbeat thread, so
						// channel teardown stays with the loop that does the reads and writes.
						Set<SelectionKey> selectionKeys = fileChannelSelector.keys();
						if(selectionKeys.size() > 0) {
							Iterator<SelectionKey> iterator = selectionKeys.iterator();
							SelectionKey selectionKey = null;
							
							while(iterator.hasNext()) {
								selectionKey = iterator.next();
								if(selectionKey != null && selectionKey.isValid()) {
									NioSelectionKeyInfo selectionKeyInfo = (NioSelectionKeyInfo)selectionKey.attachment();
									// The attachment is cast to the base NioSelectionKeyInfo,
									// whose heartbeat fields the heartbeat thread sets.
									if(selectionKeyInfo.isTimeOut) {
										//回调处理通道的时候要使用远程的uni_id和连接sessionID
										NioUserInfo remoteUserinfo = selectionKeyInfo.remoteUserinfo;
										long sessionID = selectionKeyInfo.sessionID;
										closeChannelSafely(selectionKey);
										processorCallback.onFileDisconnectByException(sessionID, remoteUserinfo);
										SDKLog.e("文件通道 - 超过HEART_BEAT_TIME_OUT的时间未收到心跳反馈，连接可能已经断开, 主动关闭本地连接.");
									}
								}
							}
						}
						// The flag is cleared after a full scan, so a key marked during the scan
						// waits for the next flag.
						isHaveTimeoutChannel = false;
					}
					
    			} catch (IOException e) {
    				SDKLog.e(Log.getStackTraceString(e));
    			}
			}
				
			switch(prepareStopFileChannel) {
			//无停止请求
			case 0:
				break;
			//收到停止请求 
			case 1:
				//记录开始停止请求的时间戳
				quitStarttime = System.currentTimeMillis();
				//通知所有远程peer断开连接，开始退出FileChannel流程
				fileChannelSelector.wakeup();
				// Each key is queued command 4160 (NIO_COMMAND_QUIT_NORMAL). The peer answers
				// 4176. This side closes the channel when that answer arrives in
				// receivedMessageProcess.
				Set<SelectionKey> selectionKeys = fileChannelSelector.keys();
				Iterator<SelectionKey> iterator = selectionKeys.iterator();
				while (iterator.hasNext()) {
					SelectionKey selectionKey = iterator.next();
					try {
						notifyRemoteToQuit(selectionKey);
					} catch (ClosedChannelException e) {
						SDKLog.e(Log.getStackTraceString(e));
					}
				}
				SDKLog.i("通知所有channel，准备退出，并开始等待退出应答");
				// Moving straight to stage 2 keeps the quit commands from being queued again on
				// the next iteration.
				prepareStopFileChannel = 2;
				break;
			//正等待所有远程peer应答退出
			case 2:
				//检查onChannel的数量，如果为0，则退出
				if(fileChannelSelector.keys().size() <= 0) {
					SDKLog.i("所有channel已经关闭，开始退出FileChannel");
					prepareStopFileChannel = 3;
					isStopFileChannel = true;
					break;
				}
				//如果等待时间已经超过10秒，则直接退出
				if(System.currentTimeMillis() - quitStarttime >= quitTimeout) {
					SDKLog.i("在" + quitTimeout + "秒的时间里，channel仍然未全部关闭，强行退出！");
					fileChannelSelector.wakeup();
					selectionKeys = fileChannelSelector.keys();
					iterator = selectionKeys.iterator();
					while (iterator.hasNext()) {
						SelectionKey selectionKey = iterator.next();
						closeChannelSafely(selectionKey);
					}
					SDKLog.i("将所有剩下有效的channel都关闭，开始退出FileChannel");
					isStopFileChannel = true;
				}
				break;
			case 3:
				break;
			}
			
		}
    	
    	try {
    		if(fileChannelSelector != null && fileChannelSelector.isOpen()) {
    			// Walks a snapshot of the key set, so channels being closed and cancelled during
    			// the loop do not change what is iterated.
    			for(SelectionKey selectionKey : new ArrayList<SelectionKey>(fileChannelSelector.keys())) {
    				closeChannelSafely(selectionKey);
    			}
    			fileChannelSelector.close();
    		}
    	} catch (IOException e) {
    		SDKLog.e(Log.getStackTraceString(e));
		}
    	SDKLog.i("退出FileChannel.");
		// Tells the handler given to stopFileChannel that the loop is over and the selector is
		// closed.
		stopHandler.sendEmptyMessage(19);
	}
	
	/**
	 * Sets the stop flag directly. run() therefore leaves its loop after the current iteration and
	 * goes to the final cleanup, which closes every channel without the staged quit exchange. The
	 * handler is stored before the flag, so run() finds it when it exits. The shorter select
	 * timeout limits how long a select that starts late can hold things up.
	 */
	public void stopFileChannel(Handler handler) {
		SDKLog.e("准备停止FileChannel.");
		stopHandler = handler;
		channelSelectTimeout = 100;
		fileChannelSelector.wakeup();
		isStopFileChannel = true;
	}
	
	/**
	 * 处理IO事件，建立连接、传送消息等
	 * @param selectionKey 
	 */
	private boolean handleKey(SelectionKey selectionKey) throws IOException {
		// Handles one readiness per selection, in the order connect, read, write. A key ready for
		// both read and write is read now and written on a later select. readableProcess re-arms
		// OP_WRITE when messages are queued. A null or invalid key counts as success.
		if(selectionKey != null && selectionKey.isValid()) {
			if(selectionKey.isConnectable()){
				return connectableProcess(selectionKey);
			} else if(selectionKey.isReadable()) {
				return readableProcess(selectionKey);
			} else if (selectionKey.isWritable()) {
				return writableProcess(selectionKey);
			}
		}
		return true;
	}
	
	/**
	 * 连接建立处理逻辑
	 * @param selectionKey
	 */
	private boolean connectableProcess(SelectionKey selectionKey) throws IOException {
		// Holds CHANNEL_LIST because it adds to senderFileChannelList, which the public prepare
		// and cancel calls read under the same lock.
		synchronized (CHANNEL_LIST) {
			try {
				//更新时间戳
				NioFileSelectionKeyInfo selectionKeyInfo = (NioFileSelectionKeyInfo)selectionKey.attachment();
				// Stamps activity so the heartbeat thread does not count connection setup as idle
				// time.
				selectionKeyInfo.isChannelAlive = System.currentTimeMillis();
						
				SocketChannel connectChannel = (SocketChannel)selectionKey.channel();
				if (connectChannel.isConnectionPending()) {
		    		//完成连接
					try {
						// If finishConnect returns false, the key stays on OP_CONNECT and is tried
						// again on a later select. An IOException is only logged and the method
						// still returns true.
						if (connectChannel.finishConnect()) {
							SDKLog.i("完成连接！");
							
							// Only after the handshake completes can prepareReceiveFile and
							// cancelReceivingFile find this session.
							senderFileChannelList.put(selectionKeyInfo.sessionID, selectionKey);
							//设置感兴趣的事件
							selectionKey.interestOps(SelectionKey.OP_READ);
							//连接服务端成功，很快对方就会发送识别识别信息，不用在此发送
						} 
					} catch (IOException e) {
						SDKLog.e(Log.getStackTraceString(e));
					}
				}
			} catch (NullPointerException e) {
				if(selectionKey != null && selectionKey.isValid()) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * 消息接收处理逻辑
	 * @param selectionKey
	 * @throws IOException
	 */
	private boolean readableProcess(SelectionKey selectionKey) throws IOException {
		try{
		// The whole method sits in one try. A NullPointerException anywhere, for example after the
		// channel was closed and its buffers cleared, returns false only if the key is still
		// valid.
		NioFileSelectionKeyInfo selectionKeyInfo = (NioFileSelectionKeyInfo)selectionKey.attachment();
			
		SocketChannel connectChannel = (SocketChannel)selectionKey.channel();
		
        // A read event on a channel that is no longer connected closes the channel and reports an
        // exceptional disconnect.
        if (!connectChannel.isConnected()) {
        	NioUserInfo remoteUserinfo = selectionKeyInfo.remoteUserinfo;
        	long sessionID = selectionKeyInfo.sessionID;
    		
        	SDKLog.i("文件通道 － 连接无效，但收到消息，将关闭该通道");
    		closeChannelSafely(selectionKey);
    		
    		if(processorCallback != null) {
    			processorCallback.onFileDisconnectByException(sessionID, remoteUserinfo);
    		}
        } else {
        	
        	//大文件接收模式
			if(selectionKeyInfo.messageSendState == 259) {
				// While cancel is flagged nothing is read here. cancelReceivingFile drains the
				// socket and cleans up the file itself.
				if(!selectionKeyInfo.isCancelTransfer) {
					//循环接收远程发送过来的文件
					int readUnitSize;
					readUnitSize = 0;
					// Caps the buffer so no byte past the end of the file is consumed as file
					// data. Example: a 100 000-byte file at position 90 000, with 65 536 bytes
					// free in the buffer: the limit becomes position + 10 000.
					long leftFileLength = selectionKeyInfo.receiveFileLength - selectionKeyInfo.receiveFilePosition;
					if(leftFileLength < selectionKeyInfo.receiveMessageBuffer.remaining()) {
						selectionKeyInfo.receiveMessageBuffer.limit(selectionKeyInfo.receiveMessageBuffer.position() + (int)leftFileLength);
					}
					// Reads until the buffer is full or the socket has nothing more right now. A
					// read of 0 leaves a partly filled buffer, which is written to the file below.
					while(selectionKeyInfo.receiveMessageBuffer.remaining() > 0) {
            			readUnitSize = connectChannel.read(selectionKeyInfo.receiveMessageBuffer);
            			if(readUnitSize == 0) {
            				break;
            			} else if(readUnitSize < 0) {
            				NioUserInfo remoteUserinfo = selectionKeyInfo.remoteUserinfo;
            	        	long sessionID = selectionKeyInfo.sessionID;
			        		//重置Message状态
			        		selectionKeyInfo.resetSendMessageState();
			        		selectionKeyInfo.resetReceiveMessageState();
			        		try {
			        			selectionKeyInfo.receiveFileMapBuffer = null;
								selectionKeyInfo.receiveFileChannel.close();
								selectionKeyInfo.raReceiveFile.close();
							} catch (IOException e) {
					    		SDKLog.e(Log.getStackTraceString(e));
							}
			        		selectionKeyInfo.receiveFile.delete();
			        		
							closeChannelSafely(selectionKey);
							
							if(processorCallback != null) {
								processorCallback.onFileDisconnectByException(sessionID, remoteUserinfo);
							}
            				
							return true;
            			}
					}
					//设置时间戳
					selectionKeyInfo.isChannelAlive = System.currentTimeMillis();
					
					//读写文件
        			try {
        				//flip写Buffer
        				selectionKeyInfo.receiveMessageBuffer.flip();
        				
        				//重新映射文件写入区间
						if(selectionKeyInfo.receiveFileMapBuffer.remaining() < selectionKeyInfo.receiveMessageBuffer.limit()) {
							// When the mapped window has less room than the bytes in hand, a new
							// window is mapped at receiveFilePosition. It covers 1 048 576 bytes
							// or whatever is left of the file. Example: a 3 145 728-byte file at
							// position 2 097 152 maps its last 1 048 576 bytes. After flip, limit
							// equals the byte count because the buffer was filled from 0.
							long mapSize = 0;
							if(selectionKeyInfo.receiveFileLength - selectionKeyInfo.receiveFilePosition > 1048576L) {
								mapSize = 1048576L;
							} else {
								mapSize = selectionKeyInfo.receiveFileLength - selectionKeyInfo.receiveFilePosition;
							}
							
							selectionKeyInfo.receiveFileMapBuffer = selectionKeyInfo.receiveFileChannel.map(FileChannel.MapMode.READ_WRITE, selectionKeyInfo.receiveFilePosition, mapSize);
						}
						
						// The bytes go into the mapped window. receiveFilePosition then advances
						// by the same count, limit(), so the file offset and the window stay in
						// step.
						selectionKeyInfo.receiveFileMapBuffer.put(selectionKeyInfo.receiveMessageBuffer);
						
        				selectionKeyInfo.receiveFilePosition += selectionKeyInfo.receiveMessageBuffer.limit();
        				//clear写Buffer
        				selectionKeyInfo.receiveMessageBuffer.clear();
        				
        				long currentFilePosition = selectionKeyInfo.receiveFilePosition;
        				// receiveFilePath in prepareReceiveFile cannot reach receiveFileLength
        				// without passing through this equality check, because the read limit
        				// above never lets it overshoot.
        				if(currentFilePosition == selectionKeyInfo.receiveFileLength) {
        					SDKLog.i("文件：" + selectionKeyInfo.nowTransferFileinfo.receiveFileFullPath + "接收完成,  总共接收字节数：" + currentFilePosition);
		        			
		        			//重置Message状态
        					selectionKeyInfo.messageSendState = 256;

        					//更新文件名
        					selectionKeyInfo.nowTransferFileinfo.receiveFileName = selectionKeyInfo.nowTransferFileinfo.receiveFileName.substring(0, selectionKeyInfo.nowTransferFileinfo.receiveFileName.length() - 1);
        					//排重后的新文件名
        					String fileName = "";
        					// The name above drops its last character, the "_" that
        					// prepareReceiveFile appended to the temporary file. With overwrite
        					// set, that stripped name is used as is. Otherwise
        					// NioUtil.checkSameFile chooses the name inside the same directory.
        					if(selectionKeyInfo.nowTransferFileinfo.isReceiveFileOverwrite) {
        						fileName = selectionKeyInfo.nowTransferFileinfo.receiveFileName;
        					} else {
        						fileName = NioUtil.checkSameFile(selectionKeyInfo.receiveFile.getParent(), selectionKeyInfo.nowTransferFileinfo.receiveFileName);
        					}
        					File finallyFile = new File(selectionKeyInfo.receiveFile.getParent(), fileName);
        					SDKLog.e("pre receive file full path : " + selectionKeyInfo.nowTransferFileinfo.receiveFileFullPath
        							+ " - pre file name: " + selectionKeyInfo.nowTransferFileinfo.receiveFileName
        							+ " - acture file path: " + selectionKeyInfo.receiveFile.getParent()
        							+ " - acture file name: " + selectionKeyInfo.nowTransferFileinfo.receiveFileName
        							+ " - finallyFile.getAbsolutePath: " + finallyFile.getAbsolutePath());
        					// If the rename fails, the temporary file, still ending in "_", is
        					// reported as the received file.
        					if(!selectionKeyInfo.receiveFile.renameTo(finallyFile)) {
        						SDKLog.e("rename receive file failed: " + finallyFile.getAbsolutePath());
        						finallyFile = selectionKeyInfo.receiveFile;
        					}
        					
        					selectionKeyInfo.nowTransferFileinfo.receiveFileFullPath = finallyFile.getAbsolutePath();
		        			//更新文件接收状态
		        			selectionKeyInfo.nowTransferFileinfo.fileState = 18;

		        			// The mapping reference is dropped before the channel and file are
		        			// closed. Nothing below writes through it again.
		        			selectionKeyInfo.receiveFileMapBuffer = null;
		        			//清空Message状态
		        			selectionKeyInfo.resetReceiveMessageState();
		        			selectionKeyInfo.receiveFileChannel.close();
		        			selectionKeyInfo.raReceiveFile.close();
		        			//更新文件接收进度
		        			if(processorCallback != null) {
		        				// A final 100 percent progress report goes out first, then the
		        				// success callback, both with the final path set above.
		        				processorCallback.onUpdateFileReceivingProgress(selectionKeyInfo.sessionID, selectionKeyInfo.remoteUserinfo, selectionKeyInfo.nowTransferFileinfo, 100, 0, selectionKeyInfo.receiveFileLength);
		        				
			        			processorCallback.onReceiveFileOK(selectionKeyInfo.sessionID, selectionKeyInfo.remoteUserinfo, selectionKeyInfo.nowTransferFileinfo);
		        			}

        				} else {
        					// Progress is reported at most once per second. The first chunk only
        					// records the starting time.
        					long tmpTime = System.currentTimeMillis();
        		    		if(selectionKeyInfo.receiveFileTimeMark == 0)
        		    			selectionKeyInfo.receiveFileTimeMark = System.currentTimeMillis();
        		    		else if(tmpTime - selectionKeyInfo.receiveFileTimeMark > 1000) {
        		    			// Bytes received since the last report, with the mark moved
        		    			// forward for the next interval.
        		    			long tmpreceiveFileLength = currentFilePosition - selectionKeyInfo.receiveFileDataMark;
        		    			selectionKeyInfo.receiveFileDataMark = currentFilePosition;

        		    			// Divides the bytes by elapsed milliseconds times 1000 and rounds
        		    			// to one decimal. Example: 2 000 000 bytes over 1 000 ms gives 2
        		    			// 000 000 / 1 000 000 = 2.0.
        		    			float tmpreceiveSpeed = (float)Math.round(((float)tmpreceiveFileLength/(float)((tmpTime - selectionKeyInfo.receiveFileTimeMark)*1000))*10f)/10f;
        		    			
        		    			selectionKeyInfo.receiveFileTimeMark = System.currentTimeMillis();
        		    			
        		    			//更新文件接收进度
        		    			if(processorCallback != null) {
        		    				// The percentage is truncated. Example: 2 500 000 of 10 000
        		    				// 000 bytes reports 25.
        		    				processorCallback.onUpdateFileReceivingProgress(selectionKeyInfo.sessionID, selectionKeyInfo.remoteUserinfo, selectionKeyInfo.nowTransferFileinfo, 
        		    						(int)((double)currentFilePosition/(double)selectionKeyInfo.receiveFileLength*100), tmpreceiveSpeed, selectionKeyInfo.receiveFileLength);
        		    			}
        		    		}
        				}
        			} catch (IOException e) {
        				// A mapping or file write failure leaves file mode, deletes the temporary
        				// file and reports failure with error code 560. The channel itself stays
        				// open.
        				SDKLog.e(Log.getStackTraceString(e));
    					SDKLog.i("文件：" + selectionKeyInfo.nowTransferFileinfo.receiveFileFullPath + " － 接收文件异常，退出大文件接收模式");
        				
        				//重置Message状态
        				selectionKeyInfo.messageSendState = 256;
	        			//清空Message状态
	        			selectionKeyInfo.resetReceiveMessageState();
	        			try {
	        				selectionKeyInfo.receiveFileMapBuffer = null;
		        			selectionKeyInfo.receiveFileChannel.close();
		        			selectionKeyInfo.raReceiveFile.close();
		        			selectionKeyInfo.receiveFile.delete();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
	        			
	        			//更新文件接收状态
	        			selectionKeyInfo.nowTransferFileinfo.errorCode = 560;
	        			if(processorCallback != null) {
		        			processorCallback.onReceiveFileFailed(selectionKeyInfo.sessionID, selectionKeyInfo.remoteUserinfo, selectionKeyInfo.nowTransferFileinfo);
	        			}
        			}
				} else {
					SDKLog.e("文件接收被取消!");
				}
			} else {
        					
        		//标准收信息流程
				
				//读到Buffer
				int readUnitSize = connectChannel.read(selectionKeyInfo.receiveMessageBuffer);
				// -1 means the peer closed the stream. Both states are reset and the channel is
				// closed and reported.
				if(readUnitSize < 0) {
					SDKLog.i("当前通道远程被关闭，关闭本地通道， readsize < 0");
					
					NioUserInfo remoteUserinfo = selectionKeyInfo.remoteUserinfo;
					long sessionID = selectionKeyInfo.sessionID;
					//重置Message状态
					selectionKeyInfo.resetSendMessageState();
					selectionKeyInfo.resetReceiveMessageState();
					
		    		closeChannelSafely(selectionKey);
		    		
		    		if(processorCallback != null) {
		    			processorCallback.onFileDisconnectByException(sessionID, remoteUserinfo);
		    		}
		    		return true;
				} else if(readUnitSize > 0) {
					//更新时间戳
					selectionKeyInfo.isChannelAlive = System.currentTimeMillis();
					//flip到读出
					selectionKeyInfo.receiveMessageBuffer.flip();
					
					// The loop parses as many complete frames as the buffer holds. It stops at the
					// first incomplete one or when the buffer is empty.
					boolean getNextMessage = true;
					
					//整个Buffer字节数组不间断循环直到读完
					int readPosition = 0;
					while(getNextMessage) {
						try {
							// Each frame is a 4-byte int length followed by that many bytes of a
							// serialized NioMessage, the layout writableProcess writes.
							// readPosition marks the frame start so a partial frame can be put
							// back.
							readPosition = selectionKeyInfo.receiveMessageBuffer.position();
					
							//读取message中内容字节的长度
							int messageDataLength = selectionKeyInfo.receiveMessageBuffer.getInt();
							
							// A non-positive length is not trusted as a frame. The bytes are kept
							// for the next read. If a length passes the check below but fewer
							// bytes remain, get throws BufferUnderflowException, which the catch
							// handles the same way.
							if(messageDataLength > 0) {
								//判断期望读取的字节数是否大于Buffer的界限
								if(selectionKeyInfo.receiveMessageBuffer.limit() >= messageDataLength + 4) {
									//读取期望读取的字节数
									byte[] messageByte = new byte[messageDataLength];
									
									// A null result from deserialization is skipped, and parsing
									// goes on with the next frame.
									selectionKeyInfo.receiveMessageBuffer.get(messageByte);
									
									//反序列化
									NioMessage mes = (NioMessage)MessageCodecUtil.byteToObject(messageByte, false);
				
									//处理消息Message内容
									if(mes != null)
										receivedMessageProcess(selectionKey, mes);
									
									// receivedMessageProcess may close the channel, and
									// closeChannelSafely sets receiveMessageBuffer to null. So
									// parsing stops before touching it again.
									if(selectionKeyInfo.receiveMessageBuffer == null) {
										getNextMessage = false;
										break;
									}
																		
									//查看是否已经把所有数据都读出去了，如果有剩余，继续解析下一条消息
									if(selectionKeyInfo.receiveMessageBuffer.remaining() == 0) {
										//所有数据都已经读出，则缓存已清空，等待接收新的数据
										selectionKeyInfo.receiveMessageBuffer.compact();
										// When every byte has been parsed, compact leaves an empty
										// buffer in write mode at position 0.
										getNextMessage = false;
									} 
								} else {
									SDKLog.e("消息包数据还不完整，需要继续read数据，"
											+ " selectionKeyInfo.receiveMessageBuffer.limit(): " + selectionKeyInfo.receiveMessageBuffer.limit()
											+ " - messageDataLength: " + messageDataLength);
									//等待继续接收数据
									selectionKeyInfo.receiveMessageBuffer.position(readPosition);
									selectionKeyInfo.receiveMessageBuffer.compact();
									getNextMessage = false;
								}
							} else {
								SDKLog.e("消息包长度读取错误，需要继续read数据，"
										+ " readUnitSize: " + readUnitSize
										+ " - messageDataLength: " + messageDataLength
										+ " - selectionKeyInfo.receiveMessageBuffer.position: " + selectionKeyInfo.receiveMessageBuffer.position()
										+ " - selectionKeyInfo.receiveMessageBuffer.position: " + selectionKeyInfo.receiveMessageBuffer.limit());
								//等到下次读数据才继续完成转换
								selectionKeyInfo.receiveMessageBuffer.position(readPosition);
								selectionKeyInfo.receiveMessageBuffer.compact();
								getNextMessage = false;
							}
						} catch (BufferUnderflowException e) {
							//读取数据位数不够，则等待下次读取的时候处理完整的数据
							SDKLog.e("消息包长度读取错误，读进来的字节数不足4，需要继续read数据，"
									+ " selectionKeyInfo.receiveMessageBuffer.position: " + selectionKeyInfo.receiveMessageBuffer.position()
									+ " - selectionKeyInfo.receiveMessageBuffer.position: " + selectionKeyInfo.receiveMessageBuffer.limit());
							//等到下次读数据才继续完成转换
							selectionKeyInfo.receiveMessageBuffer.position(readPosition);
							selectionKeyInfo.receiveMessageBuffer.compact();
							getNextMessage = false;
						}
					}
				}
			}
			
			//处理完当前的读就处理写模式
			if(selectionKey != null && selectionKey.isValid()) {
				// State 259 means file receiving, so only reads are wanted.
				if(selectionKeyInfo.messageSendState == 259) {
					selectionKey.interestOps(SelectionKey.OP_READ);
		
				} else if(selectionKeyInfo.messageSendState == 256) {
					// In state 256, queued replies from the messages just handled add OP_WRITE.
					// Other states leave the interest set as it is.
					if(haveNextMessage(selectionKey)) {
						selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
					} else {
						selectionKey.interestOps(SelectionKey.OP_READ);
					}
				}
			}
		
        }
		} catch (NullPointerException e) {
			// The NullPointerException path covers an attachment or buffer cleared by a close.
			// False makes run() close the channel and report an exceptional disconnect.
			if(selectionKey != null && selectionKey.isValid()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 根据不同消息返回不同信息
	 * @param selectionKey
	 * @param receivedMessage
	 * @throws IOException
	 */
	private void receivedMessageProcess(SelectionKey selectionKey, NioMessage receivedMessage) throws IOException {
		// Runs inside the read loop, under CHANNEL_LIST because it can close channels and update
		// receiverFileChannelList. Every reply goes through sendMessage, which only queues it; the
		// bytes are written on a later writable event.
		synchronized (CHANNEL_LIST) {
			try {
				NioSelectionKeyInfo selectionKeyInfo = (NioSelectionKeyInfo)selectionKey.attachment();
				
				switch(receivedMessage.messageType) {
				case 304:
					//处理COMMAND请求的流程
					NioCommandMessage commandMessage = (NioCommandMessage)receivedMessage;
					switch(commandMessage.commandType) {
						case 4128:
							SDKLog.i("收到 - NIO_COMMAND_REQUEST_OPTYPE, 并回送当前类型：CHANNEL_OP_TYPE_FILE");
							// Replies with an optype message carrying type 2, which the log names
							// CHANNEL_OP_TYPE_FILE.
							sendMessage(selectionKey, NioMessageUtil.genOptypeMessage(selectionKeyInfo.sessionID, localUserInfo, null, 2));
							break;
						case 4144:
							//NIO_COMMAND_REQUEST_REGISTER
							SDKLog.i("收到 - NIO_COMMAND_REQUEST_REGISTER");
							//添加需要传递发送的注册消息，并修改当前线程的标志位为OP_WRITE，并添加回调
							sendMessage(selectionKey, NioMessageUtil.genRegisterMessage(localUserInfo, null));
							//回发送消息
							SDKLog.i("回发送消息 －－－ TYPE_REGISTER_INFO");
							break;
						case 4160:
							//退出信息
							SDKLog.i("收到 －－－ NIO_COMMAND_QUIT_NORMAL");
							// The peer asked to quit. The 4176 answer is queued, and
							// writableProcess closes the channel only after writing it.
							sendMessage(selectionKey, NioMessageUtil.genCommandMessage(localUserInfo, null, 4176));
							break;
						case 4176:
							//退出信息回执
							SDKLog.i("收到 －－－ NIO_COMMAND_QUIT_NORMAL_OK");
							// This side asked to quit and the peer confirmed, so the channel
							// closes now and is reported as a local disconnect.
							NioUserInfo remoteUserinfo = selectionKeyInfo.remoteUserinfo;
							long userID = selectionKeyInfo.sessionID;
							closeChannelSafely(selectionKey);
			
							if(processorCallback != null) {
								processorCallback.onFileDisconnectByLocal(userID, remoteUserinfo);
							}
							break;
						case 4112:
							SDKLog.e("文件通道 - 收到 - NIO_COMMAND_ALIVE");
							// The client side records the heartbeat and clears its wait. Either
							// side then answers 4113 to the sender named in the command.
							if(!selectionKeyInfo.isServer) {
								//接收到心跳信息，设置处于待命状态。
								selectionKeyInfo.heartBeartTimemark = System.currentTimeMillis();
								selectionKeyInfo.isWaitHeartBeatAck = false;
							}
							sendMessage(selectionKey, NioMessageUtil.genCommandMessage(localUserInfo, commandMessage.fromUser, 4113));
							break;
						case 4113:
							SDKLog.e("文件通道 - 收到 - NIO_COMMAND_ALIVE_OK");
							//接收到心跳反馈信息，设置处于待命状态。
							selectionKeyInfo.isWaitHeartBeatAck = false;
							selectionKeyInfo.heartBeartTimemark = 0;
							break;
					}
					
					break;	
				case 288:
					NioRegisterInfoMessage registerMessage = (NioRegisterInfoMessage)receivedMessage;
					SDKLog.i("接受用户注册信息 － " + registerMessage.fromUser.nickName);
					// Server side: the remote user becomes known only here. Filing the key under
					// receiverFileChannelList is what lets prepareSendFile and cancelSendingFile
					// find the session.
					selectionKeyInfo.remoteUserinfo = registerMessage.fromUser;
					
					receiverFileChannelList.put(selectionKeyInfo.sessionID, selectionKey);
					// The register OK reply leads the client to report onReceiveFileChannelReady
					// once it arrives.
					sendMessage(selectionKey, NioMessageUtil.genRegisterOKMessage(localUserInfo, null, null));
					break;
	
				case 4129:
					SDKLog.i("收到 - TYPE_REGISTER_OK");
					SDKLog.i("添加需要传送的文件消息，一个文件一个消息！然后进入OP_WRITE状态");
					// Client side: the channel can now be used for prepareReceiveFile. The
					// callback gets the sender named in the message.
					processorCallback.onReceiveFileChannelReady(selectionKeyInfo.sessionID, receivedMessage.fromUser);
					break;
				}
			} catch (NullPointerException e) {
				// A NullPointerException is logged and swallowed, so one bad message does not end
				// the read loop.
				SDKLog.e(Log.getStackTraceString(e));
			}
		
		}
	}
	
	/**
	 * 消息发送处理逻辑
	 * @param selectionKey
	 * @throws IOException 
	 */
	private boolean writableProcess(SelectionKey selectionKey) throws IOException {
		//发送队列里面的信息
		try{
		// Same single-try structure as readableProcess: a NullPointerException on a still-valid
		// key returns false, so run() closes the channel.
		NioFileSelectionKeyInfo selectionKeyInfo = (NioFileSelectionKeyInfo)selectionKey.attachment();
		SocketChannel connectChannel = (SocketChannel)selectionKey.channel();
		
		if (connectChannel.isConnected()) {
        	
			// State 258, set by prepareSendFile or by a queued type-384 message, streams raw file
			// bytes instead of queued messages.
			if(selectionKeyInfo.messageSendState == 258) {
				if(!selectionKeyInfo.isCancelTransfer) {
					//持续发送文件信息流程
					
    				//重新映射文件读取区间
        			if(selectionKeyInfo.sendFileMapBuffer.remaining() <= 0) {
    					long mapSize = 0;
    					if(selectionKeyInfo.sendFile.length() - selectionKeyInfo.sendFilePosition > 1048576L) {
    						mapSize = 1048576L;
    					} else {
    						mapSize = selectionKeyInfo.sendFile.length() - selectionKeyInfo.sendFilePosition;
    					}
    					
    					selectionKeyInfo.sendFileMapBuffer = selectionKeyInfo.sendFileChannel.map(FileChannel.MapMode.READ_ONLY, selectionKeyInfo.sendFilePosition, mapSize);
        			}
        			
	    			// writePosition starts at the window's position before this chunk. It advances
	    			// only by bytes actually written, so it marks where to resume.
	    			long writePosition = selectionKeyInfo.sendFileMapBuffer.position();
	    			
    				// Each writable event sends at most 65 536 bytes. Example: a window with 20
    				// 000 bytes left sends 20 000.
    				int readSize = 65536;
    			
    				if(readSize > selectionKeyInfo.sendFileMapBuffer.remaining())
    					readSize = selectionKeyInfo.sendFileMapBuffer.remaining();
    				
    				selectionKeyInfo.sendFileMapBuffer.get(selectionKeyInfo.readByte, 0, readSize);
    	        		
					//封装buffer循环发送
    				//清空发送的buffer
    				selectionKeyInfo.sendMessageBuffer.clear();
    				//重新读取内容包的一部分
    				selectionKeyInfo.sendMessageBuffer = ByteBuffer.wrap(selectionKeyInfo.readByte, 0, readSize);
    				
	    			//循环写入buffer发送
					int writeRetrycount = 3;
	    			int writecount = 0;
	    			while(selectionKeyInfo.sendMessageBuffer.remaining() > 0) {
						writecount = connectChannel.write(selectionKeyInfo.sendMessageBuffer);
	        			if(writecount > 0) {
	        				//更新时间戳
	        				selectionKeyInfo.isChannelAlive = System.currentTimeMillis();
	        				
		        			writePosition += writecount;

		            		selectionKeyInfo.sendFilePosition += writecount;
	        			} else if(writecount == 0 && writeRetrycount <= 0) {
	        				//write bufffer full
	        				SDKLog.i("发送缓冲满，记录当前位置，下次再发送，当前位置: " + writePosition);
	        				selectionKeyInfo.sendFileMapBuffer.position((int)writePosition);
	        				break;
	        			} else {
	        				writeRetrycount--;
	        			}
	    			}
	        		
	        		//判断文件是否已经全部发送完毕
		        	if(selectionKeyInfo.sendFilePosition == selectionKeyInfo.sendFile.length()) {
	        			SDKLog.i("file send OK,  total count: " + selectionKeyInfo.sendFilePosition);
        				SDKLog.i("文件发送完毕，退出大文件发送模式！");
	        			//重置Message状态
	        			selectionKeyInfo.messageSendState = 256;
	        			
	        			long filesize = selectionKeyInfo.sendFileChannel.size();
	        			
	        			selectionKeyInfo.sendFileMapBuffer = null;
	        			//清空Message状态
	        			selectionKeyInfo.resetSendMessageState();
	        			selectionKeyInfo.sendFileChannel.close();
	        			selectionKeyInfo.raSendFile.close();
	        			//更新文件发送进度
	        			if(processorCallback != null) {
	        				processorCallback.onUpdateFileSendingProgress(selectionKeyInfo.sessionID, selectionKeyInfo.remoteUserinfo, selectionKeyInfo.nowTransferFileinfo, 100, 0, filesize);
	        				
	        				processorCallback.onSendFileOK(selectionKeyInfo.sessionID, selectionKeyInfo.remoteUserinfo, selectionKeyInfo.nowTransferFileinfo);
	        			}
		        	} else {
						long tmpTime = System.currentTimeMillis();
		        		//回调更新发送进度
		        		if(selectionKeyInfo.sendFileTimeMark == 0)
		        			selectionKeyInfo.sendFileTimeMark = System.currentTimeMillis();
		        		else if(tmpTime - selectionKeyInfo.sendFileTimeMark > 1000) {//回调发送进度
		        			long tmpsentFileLength = selectionKeyInfo.sendFilePosition - selectionKeyInfo.sendFileDataMark;
		        			selectionKeyInfo.sendFileDataMark = selectionKeyInfo.sendFilePosition;
		        			// Same speed formula as on receive: bytes since the last report
		        			// divided by elapsed milliseconds times 1000, rounded to one decimal.
		        			float tmpsendSpeed = (float)Math.round((double)tmpsentFileLength/((tmpTime - selectionKeyInfo.sendFileTimeMark)*1000)*10.0)/10f;
		        			
		        			selectionKeyInfo.sendFileTimeMark = System.currentTimeMillis();
		        			
		        			//更新文件发送进度
		        			if(processorCallback != null) {
		        				// The percentage uses the channel size. Example: 5 242 880 of 10
		        				// 485 760 bytes reports 50.
		        				processorCallback.onUpdateFileSendingProgress(selectionKeyInfo.sessionID, selectionKeyInfo.remoteUserinfo, selectionKeyInfo.nowTransferFileinfo, (int)((double)((double)selectionKeyInfo.sendFilePosition/(double)selectionKeyInfo.sendFileChannel.size())*100), tmpsendSpeed, selectionKeyInfo.sendFileChannel.size());
		        			}
		        		}
		        	}
				} else {
					// A flagged cancel ends file mode on the next writable event. The file is
					// closed and onSendFileCancelOK is reported.
					SDKLog.e("file send canceld!");
					//重置Message状态
        			selectionKeyInfo.messageSendState = 256;
        			selectionKeyInfo.sendFileMapBuffer = null;
    				selectionKeyInfo.sendFileChannel.close();
    				selectionKeyInfo.raSendFile.close();
    			
        			if(processorCallback != null) {
        				processorCallback.onSendFileCancelOK(selectionKeyInfo.sessionID, selectionKeyInfo.remoteUserinfo, selectionKeyInfo.nowTransferFileinfo);
        			}
				}
			} else {
				//标准发送信息流程
				if(haveNextMessage(selectionKey)) {
					NioMessage nextMessage = getNextMessage(selectionKey);
					//序列化
					byte[] messageByte = MessageCodecUtil.objectToByte(nextMessage, false);
	
					switch(nextMessage.messageType) {
					// A type-384 message is taken off the queue without being written. It only
					// switches the channel into file-sending state 258.
					case 384:
						//修改当前状态为文件发送状态
						NioFileSendMessage filesendMessage = (NioFileSendMessage)nextMessage;
						SDKLog.i("TYPE_MESSAGE_FILE_SEND -- 持续发送文件：" + filesendMessage.fileName);
						//设置状态
						selectionKeyInfo.messageSendState = 258;
						break;
					// These cases fall through on purpose. Types 336, 4129, 288 and 256 each log
					// and then continue into the 304 branch, which frames and writes the bytes.
					// Any other type is taken off the queue without being written.
					case 336:
					case 4129:
						if(nextMessage.messageType == 4129)
							SDKLog.i("发送注册消息 － TYPE_REGISTER_OK");
					case 288:
						if(nextMessage.messageType == 288)
							SDKLog.i("发送注册消息 － TYPE_REGISTER_INFO");
					case 256:
						if(nextMessage.messageType == 256)
							SDKLog.i("发送通道类型消息 － TYPE_MESSAGE_OPTYPE");
					case 304:
						
						//清空发送的buffer
	        			selectionKeyInfo.sendMessageBuffer.clear();
	        			SDKLog.e("写入消息包数据长度： " + messageByte.length);
	        			//Putting buffer size in buffer
	        			selectionKeyInfo.sendMessageBuffer.putInt(messageByte.length);
	        			SDKLog.e("写入消息包数据, limit: " + selectionKeyInfo.sendMessageBuffer.limit());
	    				selectionKeyInfo.sendMessageBuffer.put(messageByte);
	    				//flip发送的buffer
	    				selectionKeyInfo.sendMessageBuffer.flip();
	    				
	    				int writecount = 0;
	    				// A zero-byte write sleeps 50 ms and tries again, up to 10 001 times. That
	    				// can hold the selector thread for roughly 500 s before the message is
	    				// reported as failed.
	    				int writeRetrycount = 10000;
	    				//发送信息
	    				while(selectionKeyInfo.sendMessageBuffer.remaining() > 0) {
	    					writecount = connectChannel.write(selectionKeyInfo.sendMessageBuffer);
	    					if(writecount > 0) {
	    						//更新时间戳
		        				selectionKeyInfo.isChannelAlive = System.currentTimeMillis();
	    						continue;
	    					} else if(writecount == 0) {
	    						if(writeRetrycount >= 0) {
	    							//缓存区可能满了，需要重新尝试写入
	    							SDKLog.i("尝试继续发送消息");
	    							writeRetrycount--;
	    							try {
		    							Thread.sleep(50L);
		    						} catch (InterruptedException e) {
		    							SDKLog.e(Log.getStackTraceString(e));
		    						}
	    						} else {
	    							//发送失败，缓存已经占满了
	    							selectionKeyInfo.resetSendMessageState();
    								
    								processorCallback.onMessageSendFailed(nextMessage);
	    							SDKLog.i("消息发送失败");
	    							break;
	    						}
	    						
	    					}
	        			}
	    				
	    				//查看是否已经把所有数据都发送完毕了
	    				if(selectionKeyInfo.sendMessageBuffer.remaining() == 0) {
			    			//清空Message状态
	    					selectionKeyInfo.resetSendMessageState();
	    				} 
	    				
						
	        			// The queued 4176 is the answer to a peer's quit request. The channel is
	        			// closed only after that answer has been through the write loop, and the
	        			// close is reported as a disconnect by the remote side.
	        			switch(nextMessage.messageType) {
						case 256:
							break;
						case 288:
							break;
						case 4129:
							break;
						case 336:
							SDKLog.i("发送文本消息 － TYPE_MESSAGE_TEXT");
							break;
						case 304:
							//询问类型
							NioCommandMessage commandMessage = (NioCommandMessage )nextMessage;
							switch(commandMessage.commandType) {
							case 4112:
								SDKLog.e("FileChannel － 发送心跳消息 － NIO_COMMAND_ALIVE");
								break;
							case 4113:
								SDKLog.e("FileChannel － 发送心跳回应消息 － NIO_COMMAND_ALIVE_OK");
								break;
							//退出信息
							case 4176:
								NioUserInfo remoteUserinfo = selectionKeyInfo.remoteUserinfo;
								long sessionID = selectionKeyInfo.sessionID;
								
								closeChannelSafely(selectionKey);
				    			
				    			if(processorCallback != null) {
									processorCallback.onFileDisconnectByRemote(sessionID, remoteUserinfo);
				    			}
				    			
				    			SDKLog.i("回送退出信息 － NIO_COMMAND_QUIT_NORMAL_OK");
				    			break;
				    		default:
				    			SDKLog.i("发送Command请求信息 － TYPE_MESSAGE_COMMAND");
			    				break;
	    					}
						}
						
					}
				} 
			}
			
			// In state 258 both reads and writes are wanted so file chunks keep flowing. With
			// queued messages only writes are wanted. Otherwise only reads.
			if(selectionKey != null && selectionKey.isValid()) {
				if(selectionKeyInfo.messageSendState == 258) {
					selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				} else if(haveNextMessage(selectionKey)) {
					selectionKey.interestOps(SelectionKey.OP_WRITE);
				} else {
					selectionKey.interestOps(SelectionKey.OP_READ);
				}
				
			}
        }
		} catch (NullPointerException e) {
			if(selectionKey != null && selectionKey.isValid()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 通知接收文件通道的远程端断开连接
	 * @param sessionID 要断开的会话ID
	 */
	public void closeReceiverChannelSafely(long sessionID) throws IOException {
		// Sends only the quit request. The channel closes once the peer's 4176 answer arrives. An
		// unknown session gives null, which notifyRemoteToQuit ignores.
		synchronized (CHANNEL_LIST) {
			SelectionKey selectionKey = receiverFileChannelList.get(sessionID);
			notifyRemoteToQuit(selectionKey);
		}
	}
	
	/**
	 * 通知发送文件通道的远程端断开连接
	 * @param sessionID 要断开的会话ID
	 */
	public void closeSenderChannelSafely(long sessionID) throws IOException {
		// Same quit request for the client-side channel of this session.
		synchronized (CHANNEL_LIST) {
			SelectionKey selectionKey = senderFileChannelList.get(sessionID);
			notifyRemoteToQuit(selectionKey);
		}
	}
	
	/**
	 * 强行关闭指定用户的所有文件通道
	 * @param userinfo
	 */
	public void closeAllChannelByUser(NioUserInfo userinfo) {
		// Closes at once without any quit request. The peer sees the socket close.
		closeSendChannelByUser(userinfo);
		closeReceiveChannelByUser(userinfo);
	}
	
	/**
	 * 强行关闭某个发送文件通道
	 * @param userinfo
	 */
	public void closeSendChannelByUser(NioUserInfo userinfo) {
		synchronized (CHANNEL_LIST) {
			// The keys are copied into a list first, because closeChannelSafely removes entries
			// from this same map, which would break an iterator over it.
			Iterator<SelectionKey> iteratorSend = senderFileChannelList.values().iterator();
			
			List<SelectionKey> keylist = new ArrayList<SelectionKey>();
			while(iteratorSend.hasNext()) {
				keylist.add(iteratorSend.next());
			}
			for(int i = 0; i < keylist.size(); i++) {
				SelectionKey selectionKey = keylist.get(i);
				if(selectionKey != null && selectionKey.isValid()) {
					NioFileSelectionKeyInfo selectionKeyinfo= (NioFileSelectionKeyInfo)selectionKey.attachment();
					// Matches by uni_id, so every send channel to that user is closed, whatever
					// the session.
					if(selectionKeyinfo.remoteUserinfo.uni_id == userinfo.uni_id) {
						closeChannelSafely(selectionKey);
			    		SDKLog.e("强行关闭当前发送文件通道 － userID：" + userinfo.uni_id);
					}
				}
			}
		}
	}
	
	/**
	 * 强行关闭某个接收文件通道
	 * @param userinfo
	 */
	public void closeReceiveChannelByUser(NioUserInfo userinfo) {
		synchronized (CHANNEL_LIST) {
			// Same copy-then-close pattern over the server-side map.
			Iterator<SelectionKey> iteratorReceive = receiverFileChannelList.values().iterator();
			
			List<SelectionKey> keylist = new ArrayList<SelectionKey>();
			while(iteratorReceive.hasNext()) {
				keylist.add(iteratorReceive.next());
			}
			for(int i = 0; i < keylist.size(); i++) {
				SelectionKey selectionKey = keylist.get(i);
				if(selectionKey != null && selectionKey.isValid()) {
					NioFileSelectionKeyInfo selectionKeyinfo= (NioFileSelectionKeyInfo)selectionKey.attachment();
					if(selectionKeyinfo.remoteUserinfo.uni_id == userinfo.uni_id) {
						closeChannelSafely(selectionKey);
			    		SDKLog.e("强行关闭当前接收文件通道 － userID：" + userinfo.uni_id);
					}
				}
			}
		}
	}
	
	/**
	 * 安全关闭指定SelectionKey对应的通道
	 * @param selectionKey 要关闭的SelectionKey
	 */
	private boolean closeChannelSafely(SelectionKey selectionKey) {
		// Tears down one channel: removes the session from both maps, clears attachment buffers,
		// closes the socket and channel, cancels the key, drops its message queue and closes any
		// open file handles. A null or already invalid key does nothing and returns true. An
		// IOException or NullPointerException partway returns false and skips the remaining steps.
		synchronized (CHANNEL_LIST) {
			try {
				if(selectionKey != null && selectionKey.isValid()) {
					SDKLog.e("closeChannelSafely - 安全关闭SocketChannel.");
					
					NioFileSelectionKeyInfo selectionKeyInfo = (NioFileSelectionKeyInfo)selectionKey.attachment();
					
					senderFileChannelList.remove(selectionKeyInfo.sessionID);
					receiverFileChannelList.remove(selectionKeyInfo.sessionID);

					// Clearing the buffers is what readableProcess's null check after dispatch
					// relies on. Handlers still holding the attachment will find null fields.
					selectionKeyInfo.sendMessageBuffer = null;
					selectionKeyInfo.receiveMessageBuffer = null;
					selectionKeyInfo.massMessageByte = null;
					selectionKeyInfo.nowTransferFileinfo = null;
					selectionKeyInfo.readByte = null;
					selectionKeyInfo.filelist = null;
	
					SocketChannel socketChannel = (SocketChannel)selectionKey.channel();
					if(socketChannel.socket().isConnected()) {
						// The socket output is flushed and the socket closed before the channel
						// itself.
						socketChannel.socket().getOutputStream().flush();
						socketChannel.socket().close();
					}
					socketChannel.close();
					selectionKey.cancel();
					// The queue is removed after cancel, so anything queued for this key is
					// dropped with it.
					synchronized(MESSAGE_LIST) {
						tosendMessageQueue.remove(selectionKey);
					}
					if(selectionKeyInfo.sendFileChannel != null)
						selectionKeyInfo.sendFileChannel.close();
					if(selectionKeyInfo.raSendFile != null)
						selectionKeyInfo.raSendFile.close();
					if(selectionKeyInfo.receiveFileChannel != null)
						selectionKeyInfo.receiveFileChannel.close();
					if(selectionKeyInfo.raReceiveFile != null)
						selectionKeyInfo.raReceiveFile.close();
				}
			} catch (IOException e) {
				SDKLog.e(Log.getStackTraceString(e));
				return false;
			} catch (NullPointerException e) {
				SDKLog.e(Log.getStackTraceString(e));
				return false;
			}
			return true;
		}
	}
	
	/**
	 * 通知远程端断开连接
	 * @param selectionKey 要断开的SelectionKey
	 * @throws ClosedChannelException
	 */
	private void notifyRemoteToQuit(SelectionKey selectionKey) throws ClosedChannelException {
		// A null or invalid key is ignored. Otherwise the quit command is only queued; the close
		// happens when the peer's answer arrives.
		if(selectionKey != null && selectionKey.isValid()) {
			sendMessage(selectionKey, NioMessageUtil.genCommandMessage(localUserInfo, null, 4160));
			SDKLog.i("文件队列为空，关闭发送请求，断开当前连接");
			SDKLog.i("发送消息 －－－ NIO_COMMAND_QUIT_NORMAL");
		}
	}
	
	/**
	 * 判断指定SelectionKey对应SocketChannel对应消息队列中是否存在消息
	 * @param selectionKey
	 * @return
	 */
	public boolean haveNextMessage(SelectionKey selectionKey) {
		// A key with no queue entry, or an empty queue, counts as having nothing to send.
		synchronized(MESSAGE_LIST) {
			if(tosendMessageQueue.get(selectionKey) == null
					|| tosendMessageQueue.get(selectionKey).size() <= 0) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * 获取下一条消息
	 * @param selectionKey
	 * @return
	 */
	public NioMessage getNextMessage(SelectionKey selectionKey) {
		// Returns the oldest queued message or null. Messages leave in the order sendMessage
		// queued them.
		NioMessage message = null;
		synchronized(MESSAGE_LIST) {
			if(tosendMessageQueue.get(selectionKey) == null || tosendMessageQueue.get(selectionKey) .size() <= 0) {
				return null;
			}
			LinkedList<NioMessage> queue = tosendMessageQueue.get(selectionKey);
			message = queue.poll();
		}
		return message;
	}
	
	/**
	 * 发送消息至指定的SelectionKey对应的SocketChannel上
	 * @param selectionKey 
	 * @param tosendMessage 待发送的消息对象
	 * @throws ClosedChannelException
	 */
	public void sendMessage(SelectionKey selectionKey, NioMessage tosendMessage) throws ClosedChannelException {
		// Queues per key, creating the list on first use. It then makes the key watch for writes
		// too. interestOps on a cancelled key throws CancelledKeyException.
		synchronized(MESSAGE_LIST) {
			LinkedList<NioMessage> message = tosendMessageQueue.get(selectionKey);
			if(message == null) {
				message = new LinkedList<NioMessage>();
				message.offer(tosendMessage);
				tosendMessageQueue.put(selectionKey, message);
			} else {
				message.offer(tosendMessage);
			} 
			// Holds run() out of select and wakes it so the interest change is picked up by the
			// next select.
			boolean tmpListen = isListen;
			isListen = false;
			fileChannelSelector.wakeup();
			selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			
			isListen = tmpListen;
		}
	}
	
	/**
	 * 发送文件
	 * @param sessionID
	 * @param remoteUserInfo
	 * @param fileinfo
	 * @return
	 */
	public long prepareSendFile(long sessionID, NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		// Sends over the server-side channel of the session. It returns the file ID on success, or
		// -1 with an errorCode set on fileinfo.
		synchronized (CHANNEL_LIST) {
			//查找队列中对应ID的client通道
	    	SelectionKey selectionKey = receiverFileChannelList.get(sessionID);
	    	// No channel for this session gives error code 528.
	    	if (selectionKey == null) {
	    		fileinfo.errorCode = 528;
	    		return -1;
	    	} else if(selectionKey == null || (selectionKey != null && !selectionKey.isValid())) {
	    		fileinfo.errorCode = 528;
	    		receiverFileChannelList.remove(sessionID);
	    		return -1;
	    	}
	    	
	    	//获取本消息响应的selectionKeyInfo
			try {
				NioFileSelectionKeyInfo selectionKeyInfo = (NioFileSelectionKeyInfo)selectionKey.attachment();
				
				//清空发送的buffer
				selectionKeyInfo.sendMessageBuffer.clear();
				
				//设置要发送指定文件的路径
				selectionKeyInfo.nowTransferFileinfo = fileinfo;
				//配置文件
				selectionKeyInfo.sendFile = new File(fileinfo.sendFileFullPath);
				//对比文件大小是否与配置的文件大小相等，防止目录下文件在传输途中被修改大小
				if(selectionKeyInfo.sendFile.length() != fileinfo.fileSize) {
					fileinfo.errorCode = 512;
					SDKLog.e("selectionKeyInfo.sendFile.length() 与 fileinfo.fileSize不等，取消该文件的发送！！");
					return -1;
				}
				
				try {
					// A file that cannot be opened for reading gives error code 800.
					selectionKeyInfo.raSendFile = new RandomAccessFile(selectionKeyInfo.sendFile, "r");
				} catch (FileNotFoundException e) {
					fileinfo.errorCode = 800;
					SDKLog.e(Log.getStackTraceString(e));
					return -1;
				}
				selectionKeyInfo.sendFileChannel = selectionKeyInfo.raSendFile.getChannel();
				//文件传送起始位置
				selectionKeyInfo.sendFilePosition = 0;
				//文件内存映射大小设置
				long mapSize = 0;
				// The first window covers 1 048 576 bytes or the whole file if smaller.
				// writableProcess maps further windows as each one is used up.
				if(selectionKeyInfo.sendFile.length() > 1048576L) {
					mapSize = 1048576L;
				} else {
					mapSize = selectionKeyInfo.sendFile.length();
				}
				
				try {
					selectionKeyInfo.sendFileMapBuffer = selectionKeyInfo.sendFileChannel.map(FileChannel.MapMode.READ_ONLY, selectionKeyInfo.sendFilePosition, mapSize);
				} catch (IOException e) {
					// A failed mapping gives error code 801 and closes the handles just opened.
					fileinfo.errorCode = 801;
					SDKLog.e(Log.getStackTraceString(e));
					try {
						selectionKeyInfo.sendFileChannel.close();
						selectionKeyInfo.raSendFile.close();
					} catch (IOException e1) {
						SDKLog.e(Log.getStackTraceString(e1));
					}
					return -1;
				}

				//设置回调更新进度时间参考
				selectionKeyInfo.sendFileDataMark = 0;
				
				SDKLog.i("开始正式发送文件数据 - " + ", 文件长度：" + selectionKeyInfo.sendFile.length() + " - 文件名：" + fileinfo.sendFileFullPath);
				
				//设置状态
				selectionKeyInfo.messageSendState = 258;
				selectionKeyInfo.isCancelTransfer = false;
				
				if(processorCallback != null) {
					//回调到应用层，标志下一个可传输文件及其对应meta信息
					processorCallback.onBeginSendFile(sessionID, remoteUserInfo, fileinfo);
				}
				
				boolean tmpListen = isListen;
				isListen = false;
				fileChannelSelector.wakeup();
				// Writes only. The first chunk goes out on the next select.
				selectionKey.interestOps(SelectionKey.OP_WRITE);
				isListen = tmpListen;
			} catch (CancelledKeyException e) {
				fileinfo.errorCode = 528;
				receiverFileChannelList.remove(sessionID);
				return -1;
			}
			return fileinfo.fileID; 
		}			
	}
	
	/**
	 * 接收文件
	 * @param sessionID
	 * @param remoteUserInfo
	 * @param fileinfo
	 * @return
	 */
	public long prepareReceiveFile(long sessionID, NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		// Receives over the client-side channel of the session. It returns the file ID on success,
		// or -1 with an errorCode set on fileinfo.
		synchronized (CHANNEL_LIST) {
			SDKLog.e("begin prepareReceiveFile - " + System.currentTimeMillis());
			// A non-positive size is refused with error code 512. Progress divides by this length
			// and mapping needs a positive range.
			if(fileinfo.fileSize <= 0) {
				fileinfo.errorCode = 512;
				return -1;
			}
			//查找队列中对应ID的server通道
	    	SelectionKey selectionKey = senderFileChannelList.get(sessionID);
	    	// No channel for this session gives error code 528.
	    	if (selectionKey == null) {
	    		fileinfo.errorCode = 528;
	    		return -1;
	    	} else if(selectionKey == null || (selectionKey != null && !selectionKey.isValid())) {
	    		fileinfo.errorCode = 528;
	    		senderFileChannelList.remove(sessionID);
	    		return -1;
	    	}
	    	
			try {
				NioFileSelectionKeyInfo selectionKeyInfo = (NioFileSelectionKeyInfo)selectionKey.attachment();
				
				//清空接收的buffer
				selectionKeyInfo.receiveMessageBuffer.clear();

				//接收端设置要接收指定文件的路径
				selectionKeyInfo.nowTransferFileinfo = fileinfo;
				selectionKeyInfo.receiveFileLength = fileinfo.fileSize;

				// A null root path from NioUtil.getSDCardRootPath gives error code 784.
				if(NioUtil.getSDCardRootPath() == null) {
					fileinfo.errorCode = 784;
					return -1;
				}
				String receivefileFullPath;
				
				// The temporary path always ends with "_". It is built from the given receive path
				// (with the root prefixed if asked), or else from the channel's receive directory
				// plus the sender's file name. readableProcess strips the "_" when the file is
				// complete.
				if(fileinfo.receiveFileFullPath != null) {
					if(fileinfo.isNeedReceiveSDCardRoot)
						receivefileFullPath = NioUtil.getSDCardRootPath() + fileinfo.receiveFileFullPath + "_";
					else
						receivefileFullPath = fileinfo.receiveFileFullPath + "_";
				} else {
					receivefileFullPath = selectionKeyInfo.receiveFilePath + fileinfo.sendFileName + "_";
				}
				
				selectionKeyInfo.receiveFile = new File(receivefileFullPath);

				// The parent directory is created if missing before the file is created.
				File tmpFilePath = new File(selectionKeyInfo.receiveFile.getParent());
				if(!tmpFilePath.exists())
					tmpFilePath.mkdirs();
				
				SDKLog.e("begin init file prepareReceiveFile - " + System.currentTimeMillis() 
						+ " - getPath()" + selectionKeyInfo.receiveFile.getParent() 
						+ " - fileinfo.receiveFileFullPath" + fileinfo.receiveFileFullPath
						+ " - receivefileFullPath" + receivefileFullPath);
				SDKLog.e("getUsableSpace: " + selectionKeyInfo.receiveFile.getFreeSpace() + " - getUsableSpace: " +  selectionKeyInfo.receiveFile.getUsableSpace());
				try {
					if(!selectionKeyInfo.receiveFile.exists())
						selectionKeyInfo.receiveFile.createNewFile();
					selectionKeyInfo.raReceiveFile = new RandomAccessFile(selectionKeyInfo.receiveFile, "rw");
					selectionKeyInfo.receiveFileChannel = selectionKeyInfo.raReceiveFile.getChannel();
					// Writing starts at offset 0 even if a file with this name already existed.
					selectionKeyInfo.receiveFileChannel.position(0);
					selectionKeyInfo.receiveFilePosition = 0;

					SDKLog.e("get file channel prepareReceiveFile - " + System.currentTimeMillis());
					
					long mapSize = 0;
					// The first window covers 1 048 576 bytes or the whole file if smaller.
					// readableProcess maps further windows as data arrives.
					if(selectionKeyInfo.receiveFileLength > 1048576L) {
						mapSize = 1048576L;
					} else {
						mapSize = selectionKeyInfo.receiveFileLength;
					}
					
					selectionKeyInfo.receiveFileMapBuffer = selectionKeyInfo.receiveFileChannel.map(FileChannel.MapMode.READ_WRITE, selectionKeyInfo.receiveFilePosition, mapSize);

					SDKLog.e("file mapped prepareReceiveFile - " + System.currentTimeMillis());
					
					selectionKeyInfo.receiveFileTimeMark = 0;
					selectionKeyInfo.receiveFileDataMark = 0;
					// The temporary path and name, "_" included, are stored on fileinfo.
					// readableProcess reads them back when renaming.
					selectionKeyInfo.nowTransferFileinfo.receiveFileFullPath = receivefileFullPath;
					selectionKeyInfo.nowTransferFileinfo.receiveFileName = selectionKeyInfo.receiveFile.getName();
				} catch (FileNotFoundException e) {
					// An open or map failure gives error code 816. The IOException branch also
					// deletes the temporary file.
					fileinfo.errorCode = 816;
					SDKLog.e(Log.getStackTraceString(e));
					return -1;
				} catch (IOException e) {
					fileinfo.errorCode = 816;
					SDKLog.e(Log.getStackTraceString(e));
					try {
						if(selectionKeyInfo.raReceiveFile != null)
							selectionKeyInfo.raReceiveFile.close();
					} catch (IOException e1) {
						SDKLog.e(Log.getStackTraceString(e1));
					}
					selectionKeyInfo.receiveFileMapBuffer = null;
					selectionKeyInfo.receiveFile.delete();
					return -1;
				}
				

				SDKLog.e("begin to file receive mode. prepareReceiveFile - " + System.currentTimeMillis());
				//进入文件接收状态
				selectionKeyInfo.messageSendState = 259;
				selectionKeyInfo.isCancelTransfer = false;

				if(processorCallback != null) {
					//回调到应用层，标志下一个可传输文件及其对应meta信息
					processorCallback.onBeginReceiveFile(sessionID, remoteUserInfo, selectionKeyInfo.nowTransferFileinfo);	
				}
				
				boolean tmpListen = isListen;
				isListen = false;
				fileChannelSelector.wakeup();
				// Reads only, so incoming bytes go straight to the file path of readableProcess.
				selectionKey.interestOps(SelectionKey.OP_READ);
				isListen = tmpListen;
			} catch (CancelledKeyException e) {
				fileinfo.errorCode = 528;
				SDKLog.e(Log.getStackTraceString(e));
				senderFileChannelList.remove(sessionID);
				return -1;
			}
			return fileinfo.fileID; 
		}			
	}
	
	/**
	 * 取消单个文件发送
	 * @param sessionID
	 * @param fileID
	 * @return
	 */
	public boolean cancelSendingFile(long sessionID, long fileID) {
		// Only flags the cancel. writableProcess acts on it at the next writable event. A fileID
		// of 0 matches whatever file is in progress. An unknown session or a different file
		// returns false.
		synchronized (CHANNEL_LIST) {
			boolean cancelSetOK = false;
			boolean tmpListen = isListen;
			isListen = false;
			SelectionKey key = receiverFileChannelList.get(sessionID);
			if(key != null && key.isValid()) {
				NioFileSelectionKeyInfo keyinfo = (NioFileSelectionKeyInfo)key.attachment();
				if(keyinfo.nowTransferFileinfo.fileID == fileID || fileID == 0) {
					keyinfo.isCancelTransfer = true;
					cancelSetOK = true;
		    		SDKLog.e(" -- cancelSendOneFile -- 停止当前正在发送的文件. sessionID: " + sessionID + " - fileID" + fileID);
				} else {
					cancelSetOK = false;
		    		SDKLog.e(" -- cancelSendOneFile -- can not find same id in selectionkey. userID: " + sessionID + " - fileID" + fileID);
				}
			}
			isListen = tmpListen;
			return cancelSetOK;
		}
	}
	
	/**
	 * 取消单个文件发送
	 * @return
	 */
	public long cancelSendingFile(long fileID) {
		// Returns the session of the first server-side channel sending this file, or 0 if none
		// matches. A fileID of 0 cancels every send instead and returns 1 if any channel was
		// flagged. Calling that method while holding the lock is fine because the lock is
		// reentrant.
		synchronized (CHANNEL_LIST) {
			long sessionID = 0;
			if(fileID != 0) {
				
				boolean tmpListen = isListen;
				isListen = false;
				
				Iterator<SelectionKey> iterator = receiverFileChannelList.values().iterator();
				SelectionKey key = null;
				
				while(iterator.hasNext()) {
					key = iterator.next();
					if(key != null && key.isValid()) {
						NioFileSelectionKeyInfo keyinfo = (NioFileSelectionKeyInfo)key.attachment();
						if(keyinfo.nowTransferFileinfo.fileID == fileID) {
							keyinfo.isCancelTransfer = true;
							sessionID = keyinfo.sessionID;
			    			SDKLog.e(" -- cancelSendOneFile -- 找到并停止当前正在发送的文件. - fileID" + fileID);
			    			break;
						}
					}
				}
				isListen = tmpListen;
				
			} else {
				if(cancelSendingFile())
					sessionID = 1;
			}
			
			return sessionID;
		}
	}
	
	/**
	 * 取消所有指定用户文件发送
	 * @param targetUserInfo
	 * @return
	 */
	public boolean cancelSendingFile(NioUserInfo targetUserInfo) {
		// Flags every valid server-side channel to this user. The result is true if at least one
		// was flagged.
		synchronized (CHANNEL_LIST) {
			boolean cancelOK = false;
			boolean tmpListen = isListen;
			isListen = false;
			Iterator<SelectionKey> iterator = receiverFileChannelList.values().iterator();
			SelectionKey key = null;
			
			while(iterator.hasNext()) {
				key = iterator.next();
				if(key != null && key.isValid()) {
					NioFileSelectionKeyInfo keyinfo = (NioFileSelectionKeyInfo)key.attachment();
					if(keyinfo.remoteUserinfo.uni_id == targetUserInfo.uni_id) {
						keyinfo.isCancelTransfer = true;
						cancelOK = true;
					}
				}
			}
			isListen = tmpListen;
			return cancelOK;
		}
	}
	
	/**
	 * 取消所有文件发送
	 * @return
	 */
	public boolean cancelSendingFile() {
		// Flags every valid server-side channel. The result is false when there are none.
		synchronized (CHANNEL_LIST) {
			boolean cancelOK = false;
			boolean tmpListen = isListen;
			isListen = false;
			Iterator<SelectionKey> iterator = receiverFileChannelList.values().iterator();
			SelectionKey key = null;
			
			while(iterator.hasNext()) {
				key = iterator.next();
				if(key != null && key.isValid()) {
					NioFileSelectionKeyInfo keyinfo = (NioFileSelectionKeyInfo)key.attachment();
					keyinfo.isCancelTransfer = true;
					cancelOK = true;
				}
			}
			isListen = tmpListen;
			return cancelOK;
		}
	}
	
	/**
	 * 取消接收单个文件
	 * @param sessionID
	 * @param fileID
	 * @return
	 */
	public boolean cancelReceivingFile(long sessionID, long fileID) {
		// Unlike the send cancels, this does the cleanup right away on the calling thread. It
		// flags the channel and drains pending file bytes from the socket, then resets the receive
		// state, deletes the temporary file and reports onReceiveFileCancelOK with code 17. A
		// fileID of 0 matches any file.
		synchronized (CHANNEL_LIST) {
			boolean cancelSetOK = false;
			boolean tmpListen = isListen;
			isListen = false;
			
			SelectionKey selectionKey = senderFileChannelList.get(sessionID);
			
			if(selectionKey != null && selectionKey.isValid()) {
				NioFileSelectionKeyInfo selectionKeyInfo = (NioFileSelectionKeyInfo)selectionKey.attachment();
				if(selectionKeyInfo.nowTransferFileinfo.fileID == fileID || fileID == 0) {
					selectionKeyInfo.isCancelTransfer = true;
					
					boolean readLeftData = true;
					int readCount = 0;
					SocketChannel connectChannel = (SocketChannel)selectionKey.channel();
					
					ByteBuffer tmpBuffer = ByteBuffer.allocate(65536);
					//丢弃当前预传输的文件数据
					while(readLeftData) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							SDKLog.e(Log.getStackTraceString(e));
						}
						//清空buffer
						tmpBuffer.clear();
						
						readCount = 0;
		            	try {
		            		readCount = connectChannel.read(tmpBuffer);
						} catch (IOException e) {
							SDKLog.e(Log.getStackTraceString(e));
						}
		            	
		            	SDKLog.e("读取没有用的文件数据，并丢弃，readCount: " + readCount);
						if(readCount <= 0) {
		            		readLeftData = false;
		            	}
	        		}
					tmpBuffer.clear();
					//重置发送状态
					selectionKeyInfo.messageSendState = 256;
	        		//重置Message状态
	        		selectionKeyInfo.resetReceiveMessageState();
	        		try {
	        			selectionKeyInfo.receiveFileMapBuffer = null;
	    				selectionKeyInfo.receiveFileChannel.close();
	    				selectionKeyInfo.raReceiveFile.close();
					} catch (IOException e) {
						SDKLog.e(Log.getStackTraceString(e));
					}
	        		//删除当前接收到的文件
	        		selectionKeyInfo.receiveFile.delete();
	        		if(processorCallback != null) {
	        			processorCallback.onReceiveFileCancelOK(sessionID, selectionKeyInfo.remoteUserinfo, selectionKeyInfo.nowTransferFileinfo, 17);
	        		}
	        		cancelSetOK = true;
		    		SDKLog.e(" -- cancelReceiveOneFile -- find same id in selectionkey. userID: " + sessionID + " - fileID" + fileID);
				} else {
					cancelSetOK = false;
		    		SDKLog.e(" -- cancelReceiveOneFile -- can not find same id in selectionkey. userID: " + sessionID + " - fileID" + fileID);
				}
			}
			isListen = tmpListen;
			return cancelSetOK;
		}
	}
	
	/**
	 * 取消接收单个文件
	 * @return
	 */
	public long cancelReceivingFile(long fileID) {
		// Cancels the first client-side channel whose current file matches, or the first valid one
		// when fileID is 0. It returns that channel's session, or 0 if none matched. The drain and
		// cleanup are the same as in the sessionID variant.
		synchronized (CHANNEL_LIST) {
			long sessionID = 0;
			boolean tmpListen = isListen;
			isListen = false;
			
			Iterator<SelectionKey> iterator = senderFileChannelList.values().iterator();
			SelectionKey selectionKey = null;
			
			while(iterator.hasNext()) {
				selectionKey = iterator.next();
				if(selectionKey != null && selectionKey.isValid()) {
					NioFileSelectionKeyInfo selectionKeyInfo = (NioFileSelectionKeyInfo)selectionKey.attachment();
					if(selectionKeyInfo.nowTransferFileinfo.fileID == fileID || fileID == 0) {
						selectionKeyInfo.isCancelTransfer = true;
						sessionID = selectionKeyInfo.sessionID;
						
						boolean readLeftData = true;
						int readCount = 0;
						SocketChannel connectChannel = (SocketChannel)selectionKey.channel();
						
						ByteBuffer tmpBuffer = ByteBuffer.allocate(65536);
						//丢弃当前预传输的文件数据
						while(readLeftData) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								SDKLog.e(Log.getStackTraceString(e));
							}
							//清空buffer
							tmpBuffer.clear();
							
							readCount = 0;
			            	try {
			            		readCount = connectChannel.read(tmpBuffer);
							} catch (IOException e) {
								SDKLog.e(Log.getStackTraceString(e));
							}
			            	
			            	SDKLog.e("读取没有用的文件数据，并丢弃，readCount: " + readCount);
							if(readCount <= 0) {
			            		readLeftData = false;
			            	}
		        		}
						tmpBuffer.clear();
						//重置发送状态
						selectionKeyInfo.messageSendState = 256;
		        		//重置Message状态
		        		selectionKeyInfo.resetReceiveMessageState();
		        		try {
		        			selectionKeyInfo.receiveFileMapBuffer = null;
		    				selectionKeyInfo.receiveFileChannel.close();
		    				selectionKeyInfo.raReceiveFile.close();
						} catch (IOException e) {
							SDKLog.e(Log.getStackTraceString(e));
						}
		        		//删除当前接收到的文件
		        		selectionKeyInfo.receiveFile.delete();
		        		if(processorCallback != null) {
		        			processorCallback.onReceiveFileCancelOK(selectionKeyInfo.sessionID, selectionKeyInfo.remoteUserinfo, selectionKeyInfo.nowTransferFileinfo, 17);
		        		}
			    		SDKLog.e(" -- cancelReceiveOneFile -- find same id in selectionkey. userID: " + selectionKeyInfo.sessionID + " - fileID" + fileID);
			    		// Only one channel is cancelled per call, even when several would match.
			    		break;
					} else {
			    		SDKLog.e(" -- cancelReceiveOneFile -- can not find same id in selectionkey. - fileID： " + fileID);
					}
				}
			}
			isListen = tmpListen;
			return sessionID;
		}
	}
	
	/**
	 * 取消接收所有指定用户文件
	 * @param targetUserInfo
	 * @return
	 */
	public boolean cancelReceivingFile(NioUserInfo targetUserInfo) {
		// Only flags the user's client-side channels, with no draining or file cleanup. While
		// flagged, readableProcess leaves incoming bytes unread in state 259.
		synchronized (CHANNEL_LIST) {
			boolean cancelOK = false;
			boolean tmpListen = isListen;
			isListen = false;
			Iterator<SelectionKey> iterator = senderFileChannelList.values().iterator();
			SelectionKey key = null;
		
			while(iterator.hasNext()) {
				key = iterator.next();
				if(key != null && key.isValid()) {
					NioFileSelectionKeyInfo keyinfo = (NioFileSelectionKeyInfo)key.attachment();
					if(keyinfo.remoteUserinfo.uni_id == targetUserInfo.uni_id) {
						keyinfo.isCancelTransfer = true;
						cancelOK = true;
					}
				} else {
					cancelOK = false;
		    		continue;
				}
			}
			isListen = tmpListen;
			return cancelOK;
		}
	}
	
	/**
	 * 取消接收所有文件
	 * @return
	 */
	public boolean cancelReceivingFile() {
		// Flags every client-side channel without draining or deleting files. The per-channel
		// cleanup is done only by the sessionID and fileID variants.
		synchronized (CHANNEL_LIST) {
			boolean cancelOK = false;
			boolean tmpListen = isListen;
			isListen = false;
			Iterator<SelectionKey> iterator = senderFileChannelList.values().iterator();
			SelectionKey key = null;
		
			while(iterator.hasNext()) {
				key = iterator.next();
				if(key != null && key.isValid()) {
					NioFileSelectionKeyInfo keyinfo = (NioFileSelectionKeyInfo)key.attachment();
					keyinfo.isCancelTransfer = true;
					cancelOK = true;
				} else {
					cancelOK = false;
		    		continue;
				}
			}
			isListen = tmpListen;
			return cancelOK;
		}
	}
}
