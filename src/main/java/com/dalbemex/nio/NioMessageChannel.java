/*
 * Runs one selector loop that carries length-prefixed, serialized message objects over many
 * non-blocking TCP connections: ones this side dials (newClientChannel) and already accepted ones
 * passed in (newServerChannel). Callers queue messages per SelectionKey through the sendMessage
 * overloads, which arm OP_WRITE. run() then sends connect, read and write readiness to handleKey,
 * where writableProcess frames one queued message and readableProcess splits incoming bytes back
 * into messages for receivedMessageProcess. A heartbeat thread started by the constructor flags
 * idle keys as timed out, and run() closes them; stopMessageChannel starts a staged shutdown that
 * run() finishes. Per-session lists of files to receive, guarded by the RECEIVE_FILE_LIST monitor,
 * drive requestNextFile and the cancel methods.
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
import com.dalbemex.nio.dao.NioSelectionKeyInfo;
import com.dalbemex.nio.dao.message.NioByteMessage;
import com.dalbemex.nio.dao.message.NioCommandMessage;
import com.dalbemex.nio.dao.message.NioFileCommandMessage;
import com.dalbemex.nio.dao.message.NioFileListMessage;
import com.dalbemex.nio.dao.message.NioFileThumbnailMessage;
import com.dalbemex.nio.dao.message.NioMessage;
import com.dalbemex.nio.dao.message.NioRegisterInfoMessage;
import com.dalbemex.nio.dao.message.NioRegisterOKMessage;
import com.dalbemex.nio.dao.message.NioTextMessage;
import com.dalbemex.nio.util.NioMessageUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class NioMessageChannel implements Runnable {
	
	/**
	 * String constants used as monitors: MESSAGE_LIST guards the two channel maps and the send
	 * queues, and RECEIVE_FILE_LIST guards toreceiveFileList.
	 */
	private final static String MESSAGE_LIST = "MESSAGE_LIST";
	private final static String RECEIVE_FILE_LIST = "RECEIVE_FILE_LIST";
	private final static String SEND_FILE_LIST = "SEND_FILE_LIST";

	/**
	 * Keys indexed by the remote uni_id. A key is added when a 4129 message arrives on it, and
	 * sendServerMessage and closeServerChannel look keys up here.
	 */
	private HashMap<Long, SelectionKey> serverMessageChannelList;
	/**
	 * Keys indexed by the remote uni_id. A key is added when a 288 registration message arrives on
	 * it, and closeChannelSafely removes the entry again.
	 */
	private HashMap<Long, SelectionKey> clientMessageChannelList;
	/**
	 * Per-key FIFO of messages waiting for the selector thread. sendMessage(SelectionKey, ...)
	 * creates each list lazily, and writableProcess takes one message from it per writable event.
	 */
	private HashMap<SelectionKey, LinkedList<NioMessage>> tosendMessageQueue;
	/**
	 * Maps a session ID to the files expected from one remote user; see addReceiveFileList.
	 */
	private HashMap<Long, ReceiveFilelistInfo> toreceiveFileList;
	private NioProcessorCallback processorCallback;

	private Handler stopHandler;
	/**
	 * Ends the run() loop once set; it is set only by the shutdown stages.
	 */
	private boolean isStopMessageChannel;
	/**
	 * Shutdown stage: 0 means no stop was requested, 1 means requested, 2 means waiting for peers
	 * to close, 3 means done; run() advances it.
	 */
	private int prepareStopMessageChannel = 0;
	/**
	 * Set by the heartbeat thread when it marks any key isTimeOut, so run() knows to sweep all
	 * keys after its next select.
	 */
	private boolean isHaveTimeoutChannel = false;

	private boolean isNeedHeartBeat = true;

	private Selector messageChannelSelector;
	private NioUserInfo localUserInfo;
	/**
	 * While false, run() skips select() so another thread can register a key or change interest
	 * ops after waking the selector. It is volatile because several threads flip it.
	 */
	private volatile boolean isListen = true;
	/**
	 * select() timeout in milliseconds. It is 10 s normally, and stopMessageChannel cuts it to 100
	 * ms so the shutdown stages advance quickly.
	 */
	private int channelSelectTimeout = 10 * 1000;

	/**
	 * Counts the files requested since the last addReceiveFileList; it only feeds the log line in
	 * requestNextFile.
	 */
	private int sentFileNum = 0;

	/**
	 * Returns null for a session that was never added or has been cleared.
	 */
	public ReceiveFilelistInfo getReceiveFileListInfo(long sessionID){
		return this.toreceiveFileList.get(sessionID);
	}
	//
	// 接收文件列表信息
	//
	public class ReceiveFilelistInfo {
		/**
		 * userID holds the sender's uni_id, which findSessionID and
		 * cancelAllReceiveFiles(NioUserInfo) match on. filelist is the caller's list itself, whose
		 * fileState values change as files are requested or cancelled.
		 */
		public long userID;
		public List<NioFileInfo> filelist;
		public String receiveFilePath;
	}

	/**
	 * Opens the selector and starts the heartbeat thread at once. Queued heartbeats are only
	 * written once run() is running on some thread.
	 */
	public NioMessageChannel(NioUserInfo processorUserInfo, NioProcessorCallback callback) throws IOException {
		this.serverMessageChannelList = new HashMap<Long, SelectionKey>();
		this.clientMessageChannelList = new HashMap<Long, SelectionKey>();
		this.tosendMessageQueue = new HashMap<SelectionKey, LinkedList<NioMessage>>();
		this.toreceiveFileList = new HashMap<Long, NioMessageChannel.ReceiveFilelistInfo>();

		this.localUserInfo = processorUserInfo;
		this.processorCallback = callback;

		this.messageChannelSelector = Selector.open();

		//
		// 没有其他地方发送消息，那么此处需要另起一个sender发送心跳消息；
		//
		GlobalThread.threadExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				// Each pass sleeps 9 s. A closed selector or a stop flag ends the thread.
				while (isNeedHeartBeat && !isStopMessageChannel && messageChannelSelector.isOpen()) {
					// do heartbeat process
					Set<SelectionKey> selectionKeys;
					try {
						// Uses the same pause-and-wake handshake as the register paths, so run()
						// is not inside select() while this thread walks the key set.
						isListen = false;
						messageChannelSelector.wakeup();		

						selectionKeys = messageChannelSelector.keys();
						isListen = true;
					} catch (ClosedSelectorException e) {
						// Once the selector is closed the heartbeat thread has nothing left to
						// watch and exits.
						return;
					}

					if (selectionKeys.size() > 0) {
						Iterator<SelectionKey> iterator = selectionKeys.iterator();
						while (iterator.hasNext()) {
							try {
								SelectionKey selectionKey = iterator.next();
								if (selectionKey != null && selectionKey.isValid()) {
									NioSelectionKeyInfo selectionKeyInfo = (NioSelectionKeyInfo)selectionKey.attachment();
									if (selectionKeyInfo != null) {
										// 发送心跳消息给对方，让对方知道本方的连接是活的，防止因为读取而导致连接上无数据流动；
										// 如果连接上没有数据流过，并且心跳请求没有被回复，则关闭连接，并通知发起关闭；
										if (selectionKeyInfo.isChannelAlive == 0) {
											// Zero means the key has never seen traffic, so its
											// idle clock starts now rather than counting from the
											// epoch.
											selectionKeyInfo.isChannelAlive = System.currentTimeMillis();
										}

										// Example: a key last active 16 s ago with no heartbeat
										// pending gets one now (server side) and
										// heartBeartTimemark = now. If a later pass still finds it
										// idle for over 15 s and more than 10 s have passed since
										// that mark, the key is marked timed out.
										if ((System.currentTimeMillis() - selectionKeyInfo.isChannelAlive) > (1000 * 15)) {
											SDKLog.e("消息通道已经空闲超过" + (1000 * 15) + ", 进入心跳处理, time: " + System.currentTimeMillis());
											// A heartbeat is already pending, so the key is only
											// declared dead after a further 10 s without the
											// reply; receivedMessageProcess clears
											// isWaitHeartBeatAck when 4113 arrives.
											if (selectionKeyInfo.isWaitHeartBeatAck) {
												// 检查之前发送的心跳，如果超时未收到回复，将该通道标记为超时；
												if ((System.currentTimeMillis() - selectionKeyInfo.heartBeartTimemark) > (1000 * 10)) {
													SDKLog.e("消息通道心跳超过" + (1000 * 10) + "时间未收到，该通道已经超时, time: " + System.currentTimeMillis());
													selectionKeyInfo.isWaitHeartBeatAck = false;
													selectionKeyInfo.heartBeartTimemark = 0;
													selectionKeyInfo.isTimeOut = true;
													// run() checks this flag after each select and
													// closes every key whose isTimeOut is set.
													isHaveTimeoutChannel = true;
												}
											} else {
												SDKLog.e("消息通道已经空闲超过" + (1000 * 15) + ", 开始发送心跳, time: " + System.currentTimeMillis());
												// 如果isWaitHeartBeatAck == false，那么需要立即发送心跳，重置mark；
												if (selectionKeyInfo.isServer) {
													try {
														sendMessage(selectionKey, NioMessageUtil.genCommandMessage(localUserInfo, null, 4112));
													} catch (ClosedChannelException e) {
														SDKLog.e(Log.getStackTraceString(e));
													}
												}
												selectionKeyInfo.isWaitHeartBeatAck = true;
												selectionKeyInfo.heartBeartTimemark = System.currentTimeMillis();
											}
										} else if (!selectionKeyInfo.isServer) {
											selectionKeyInfo.isWaitHeartBeatAck = false;
										}
									}
								}
							} catch (CancelledKeyException e) {
								SDKLog.i("当前SelectionKey已经无效，处理下一个。");
							} catch (ConcurrentModificationException e) {
								SDKLog.i("SelectionKey集合已变化，下一轮再处理。");
								break;
							}
						}
					
						messageChannelSelector.wakeup();	// 最后再有wake一次避免心跳的时候，main Channel和MessageChannel无法循环；		
					}

					try {
						Thread.sleep(1000 * 9);
					} catch (InterruptedException e) {
						SDKLog.e(Log.getStackTraceString(e));
					}
				}
			}
		});
	}

	/**
	 * Registers a non-blocking socket for OP_CONNECT with a fresh attachment (isServer false,
	 * remote user known up front), raises its buffers, then starts the connect; connectableProcess
	 * finishes it on the selector thread. It does nothing when the selector is missing or closed.
	 */
	public void newClientChannel(NioUserInfo remoteUserInfo) throws IOException {
		if (messageChannelSelector == null || !messageChannelSelector.isOpen()) {
			return;
		}

		SocketChannel connectChannel = SocketChannel.open();
		connectChannel.configureBlocking(false);
		
		boolean tmpListen = isListen;
		// register() can block while another thread is inside select(), so run() is told to skip
		// select and the current select is woken first.
		isListen = false;
		messageChannelSelector.wakeup();
		
		SelectionKey selectionKey = connectChannel.register(messageChannelSelector, SelectionKey.OP_CONNECT);
		// The attachment is set before connect() so that connectableProcess and the heartbeat
		// thread always find it.
		NioSelectionKeyInfo selectionkeyInfo = new NioSelectionKeyInfo();
		selectionkeyInfo.init();
		selectionkeyInfo.remoteUserinfo = remoteUserInfo;
		selectionkeyInfo.isServer = false;
		selectionkeyInfo.sendMessageBuffer.clear();
		selectionkeyInfo.receiveMessageBuffer.clear();
		selectionKey.attach(selectionkeyInfo);
		
		SDKLog.e("getSendBufferSize: " + connectChannel.socket().getSendBufferSize());
		SDKLog.e("getReceiveBufferSize: " + connectChannel.socket().getReceiveBufferSize());

		connectChannel.socket().setSoTimeout(1000 * 60);
		
		// Example: a default 16384-byte send buffer is raised to 65536; a default already at or
		// above 65536 is left alone.
		if (connectChannel.socket().getSendBufferSize() < 65536) {
			connectChannel.socket().setSendBufferSize(65536);
		}
		if (connectChannel.socket().getReceiveBufferSize() < 65536) {
			connectChannel.socket().setReceiveBufferSize(65536);
		}
		
		SDKLog.e("set getSendBufferSize: " + connectChannel.socket().getSendBufferSize());
		SDKLog.e("set getReceiveBufferSize: " + connectChannel.socket().getReceiveBufferSize());
		
		isListen = true;
		
		InetSocketAddress serverAddress = new InetSocketAddress(remoteUserInfo.ip, remoteUserInfo.listenPort);
		// A non-blocking connect normally returns before the handshake ends; the key becomes
		// connectable when it does.
		connectChannel.connect(serverAddress);
		SDKLog.i("Connect to : " + remoteUserInfo.ip + " : " + remoteUserInfo.listenPort);
	}

	/**
	 * Takes an already accepted socket, registers it for OP_READ with an attachment marked
	 * isServer, and at once queues command 4144. The peer's 4144 handler answers with a register
	 * message, and when a 288 message arrives here the key is filed in clientMessageChannelList.
	 */
	public void newServerChannel(SocketChannel socketChannel) throws IOException {
		if (messageChannelSelector == null || !messageChannelSelector.isOpen()) {
			return;
		}
		
		SDKLog.i("消息通道 - onAcceptedConnect");
		socketChannel.configureBlocking(false);		
		
		boolean tmpListen = isListen;
		isListen = false;
		messageChannelSelector.wakeup();
		
		SDKLog.i("onAcceptedConnect : 注册一个新channel到messagechannel");
		SelectionKey selectionKey = socketChannel.register(messageChannelSelector, SelectionKey.OP_READ);
		NioSelectionKeyInfo selectionkeyInfo = new NioSelectionKeyInfo();
		selectionkeyInfo.init();
		selectionkeyInfo.isServer = true;
		selectionkeyInfo.sendMessageBuffer.clear();
		selectionkeyInfo.receiveMessageBuffer.clear();
		selectionKey.attach(selectionkeyInfo);
		
		isListen = true;
		
		SDKLog.i("onAcceptedConnect - 发送消息：NIO_COMMAND_REQUEST_REGISTER");
		// Queuing also arms OP_WRITE, so the request goes out on the selector thread's next pass.
		sendMessage(selectionKey, NioMessageUtil.genCommandMessage(localUserInfo, null, 4144));
	}
	
	/**
	 * Selector loop. While isListen, it selects and dispatches each ready key; a key that fails
	 * handleKey is closed, the callback is told, and the rest of that batch is left. Each pass
	 * then sweeps timed-out keys and advances the shutdown stages. After the loop it clears
	 * receive lists, closes the selector and notifies stopHandler.
	 */
	@Override
	public void run() {
		long quitStarttime = 0;
		long quitTimeout = 1000 * 10;
		
		SDKLog.i("MessageChannel run");

		isListen = true;
		// Each run starts in the listening state with no shutdown stage pending.
		isStopMessageChannel = false;
		prepareStopMessageChannel = 0;
		
		while (!isStopMessageChannel) {
			try {
				Iterator<SelectionKey> iterator;
				// While false, another thread is registering or changing interest ops; the loop
				// spins without selecting until the flag is restored.
				if (isListen) {
					//
					// 监听本地消息连接，处理被动连接的消息；
					//
					try {
						// A zero result (timeout or wakeup) skips dispatch but still lets the
						// timeout sweep and shutdown stages run.
						if (messageChannelSelector != null && messageChannelSelector.isOpen() && messageChannelSelector.select(channelSelectTimeout) > 0) {
							Set<SelectionKey> selectionKeys = messageChannelSelector.selectedKeys();
							iterator = selectionKeys.iterator();
							while (iterator.hasNext()) {
								SelectionKey selectionKey = iterator.next();
								// Selected keys must be removed by hand, or the selector would
								// report them again after the next select.
								iterator.remove();
								if (selectionKey != null && selectionKey.isValid()) {
									// 控制发送状态：监听Read和Write interestOps；
									if (!handleKey(selectionKey)) {
										// 没有正确处理当前channel，需要关闭通道，因为关闭后selector.keys()size会变，所以循环重置！
										NioSelectionKeyInfo keyInfo = (NioSelectionKeyInfo)selectionKey.attachment();
										NioUserInfo remoteUserinfo = keyInfo.remoteUserinfo;
										boolean isClientConnection = keyInfo.isServer ? false : true;
										closeChannelSafely(selectionKey);
										processorCallback.onDisconnectByException(remoteUserinfo, isClientConnection);
										break;
									}
								}
							}
						}
						
						// Sweep every registered key, not just the selected ones, because
						// timed-out keys are usually idle and never selected.
						if (isHaveTimeoutChannel) {
							Set<SelectionKey> selectionKeys = messageChannelSelector.keys();
							if (selectionKeys.size() > 0) {
								iterator = selectionKeys.iterator();
								while (iterator.hasNext()) {
									SelectionKey selectionKey = iterator.next();
									if (selectionKey != null && selectionKey.isValid()) {
										NioSelectionKeyInfo selectionKeyInfo = (NioSelectionKeyInfo)selectionKey.attachment();
										
										if (selectionKeyInfo.isTimeOut) {
											//
											// 当连接超时后，关闭当前本地连接，并通知连接异常断开；
											//
											NioUserInfo remoteUserinfo = selectionKeyInfo.remoteUserinfo;
											boolean isClientConnection = selectionKeyInfo.isServer ? false : true;
											try {
												closeChannelSafely(selectionKey);
											} catch (IOException e) {
												SDKLog.e(Log.getStackTraceString(e));
											}
											
											processorCallback.onDisconnectByException(remoteUserinfo, isClientConnection);
											SDKLog.e("消息通道 - 超过HEART_BEAT_TIME_OUT的时间未收到心跳反馈，连接可能已经断开, 主动关闭本地连接.");
										}
									}
								}
							}
							
							// Reset once every key has been checked.
							isHaveTimeoutChannel = false;
						}
					} catch (IOException e) {
						SDKLog.e(Log.getStackTraceString(e));
					}
				}
				
				//
				// 准备退出线程服务；
				//
				if (prepareStopMessageChannel != 0) {
					// Stage 1 queues command 4160 on every key and records the start time. Stage 2
					// waits until each connection has closed, which happens when the peer's 4176
					// reply arrives. After quitTimeout it force-closes the rest. Stage 3 only lets
					// the loop exit.
					switch (prepareStopMessageChannel) {
					case 1:
						quitStarttime = System.currentTimeMillis();
						
						// Waking the selector lets the peers' reads and the queued writes be
						// handled before the stage-2 checks.
						messageChannelSelector.wakeup();		// 唤醒Selector，先处理完对方发起的read和回的write信息；
						
						Set<SelectionKey> selectionKeys = messageChannelSelector.keys();
						iterator = selectionKeys.iterator();
						while (iterator.hasNext()) {
							SelectionKey selectionKey = iterator.next();
							try {
								notifyRemoteToQuit(selectionKey);								// 发送服务器关闭通知消息，告知对方我们要关闭；
							} catch (ClosedChannelException e) {
								SDKLog.e(Log.getStackTraceString(e));
							}
						}
						SDKLog.i("通知所有channel，准备退出，并开始等待退出应答");
						// Stage 1 runs only once, and later passes go straight to the wait in
						// stage 2.
						prepareStopMessageChannel = 2;
						break;
					case 2:
						// keys() still lists cancelled keys until the next select deregisters
						// them; the 100 ms timeout set by stopMessageChannel makes that happen
						// soon.
						if (messageChannelSelector.keys().size() <= 0) {
							SDKLog.i("所有channel已经关闭，开始退出MessageChannel");
							prepareStopMessageChannel = 3;
							isStopMessageChannel = true;
						} else {
							// Example: stage 1 ran at t = 0; the first pass at t >= 10000 ms that
							// still finds keys closes them all and ends the loop.
							if ((System.currentTimeMillis() - quitStarttime) >= quitTimeout) {
								SDKLog.i("在" + quitTimeout + "秒的时间里，channel仍然未全部关闭，强行退出！");
								prepareStopMessageChannel = 3;
								
								messageChannelSelector.wakeup();

								selectionKeys = messageChannelSelector.keys();
								iterator = selectionKeys.iterator();
								while (iterator.hasNext()) {
									SelectionKey selectionKey = iterator.next();
									try {
										closeChannelSafely(selectionKey);					// 安全关闭所有的SocketChannel
									} catch (IOException e) {
										SDKLog.e(Log.getStackTraceString(e));
									}
								}
								SDKLog.i("将所有剩下有效的channel都关闭，开始退出MessageChannel");
								isStopMessageChannel = true;
							}
						}
						break;
					case 3:
						break;
					}
				}
			} catch (NullPointerException e) {
				SDKLog.e(Log.getStackTraceString(e));
			}
		}
		
		// quit the while loop;
		
		try {
			// Closing the selector also ends the heartbeat thread on its next check. The Handler
			// given to stopMessageChannel then receives what value 17.
			toreceiveFileList.clear();
			messageChannelSelector.close();
			SDKLog.i("退出MessageChannel.");
			stopHandler.sendEmptyMessage(17);
		} catch (IOException e) {
			SDKLog.e(Log.getStackTraceString(e));
		}
	}

	/**
	 * True when either map holds a valid key for the user's uni_id; serverMessageChannelList is
	 * checked first.
	 */
	public boolean isMessageChannelExists(NioUserInfo channelUserInfo) {
		boolean isExists = true;
		synchronized (MESSAGE_LIST) {
			SelectionKey selectionKey = serverMessageChannelList.get(channelUserInfo.uni_id);
			if (selectionKey == null || !selectionKey.isValid()) {
				selectionKey = clientMessageChannelList.get(channelUserInfo.uni_id);
				if (selectionKey == null || !selectionKey.isValid()) {
					isExists = false;
				}
			}
		}
		
		return isExists;
	}

	
	/**
	 * 关闭服务器连接，先发送退出命令，再等待1秒；
	 * @throws ClosedChannelException 
	 */
	public void closeServerChannel(NioUserInfo targetUserInfo) throws ClosedChannelException {
		// Queues command 4160 only on the key found in serverMessageChannelList for the target;
		// nothing is sent if there is none. The 1 s sleep blocks the caller, giving the selector
		// thread time to write the command.
		sendServerMessage(NioMessageUtil.genCommandMessage(localUserInfo, targetUserInfo, 4160));
		
		try {
			Thread.sleep(1000 * 1);
		} catch (InterruptedException e) {
			SDKLog.e(Log.getStackTraceString(e));
		}
	}
	
	public void closeClientChannel(NioUserInfo targetUserInfo) throws ClosedChannelException {
		// Same as closeServerChannel, but looks the target up in clientMessageChannelList.
		sendClientMessage(NioMessageUtil.genCommandMessage(localUserInfo, targetUserInfo, 4160));
		
		try {
			Thread.sleep(1000 * 1);
		} catch (InterruptedException e) {
			SDKLog.e(Log.getStackTraceString(e));
		}
	}

	public void clearFileList() {
		toreceiveFileList.clear();
	}

	/**
	 * Only requests shutdown; run() carries it out. The shorter select timeout plus the wakeup let
	 * the loop reach the stage switch within about 100 ms.
	 */
	public void stopMessageChannel(Handler handler) {
		SDKLog.e("准备停止MessageChannel.");
		// 将当前Channel选定器函数等待的时间缩短；
		channelSelectTimeout = 100;
		messageChannelSelector.wakeup();
		
		prepareStopMessageChannel = 1;
		stopHandler = handler;
	}

	//
	// Private Process Functions
	//

	private boolean handleKey(SelectionKey selectionKey) throws IOException {
		// Returns false only when a handler reports failure, and run() then closes the key.
		// Readiness is tested in the order connect, read, write, so a key that is both readable
		// and writable is only read in this pass and is written after the next select.
		boolean challengeReturn = false;
		
		if (selectionKey != null && selectionKey.isValid()) {
			challengeReturn = true;
			if (selectionKey.isConnectable()) {
				challengeReturn = connectableProcess(selectionKey);
			} else if (selectionKey.isReadable()) {
				challengeReturn = readableProcess(selectionKey);
			} else if (selectionKey.isWritable()) {
				challengeReturn = writableProcess(selectionKey);
			}
		}
		
		return challengeReturn;
	}

	/**
	 * Finishes a pending non-blocking connect, switches the key to OP_READ and tells the callback.
	 * If finishConnect returns false the key keeps OP_CONNECT and is tried again on the next
	 * select; an IOException returns false so run() closes the key.
	 */
	private boolean connectableProcess(SelectionKey selectionKey) {
		boolean challengeReturn = false;
		
		try {
			if (selectionKey != null && selectionKey.isValid()) {
				NioSelectionKeyInfo selectionKeyInfo = (NioSelectionKeyInfo) selectionKey.attachment();
				// Starts the heartbeat idle clock as the connection comes up.
				selectionKeyInfo.isChannelAlive = System.currentTimeMillis();
				
				SocketChannel connectChannel = (SocketChannel) selectionKey.channel();
				if (connectChannel != null && connectChannel.isConnectionPending()) {
					try {
						if (connectChannel.finishConnect()) {
							SDKLog.i("完成连接！");
							selectionKey.interestOps(SelectionKey.OP_READ);
							SDKLog.i("普通消息连接建立成功，进入OP_READ状态");
							if (this.processorCallback != null) {
								this.processorCallback.onConnectServerOK();
							}
						}
					} catch (IOException e) {
						// 返回false后，Channel会被关闭，并取消绑定选择器。
						SDKLog.e(Log.getStackTraceString(e));
						SDKLog.i("连接创建异常，将关闭！");
						return challengeReturn;
					}
				}
				challengeReturn = true;
			}
		} catch (NullPointerException e) {
			// A NullPointerException on a key that has since become invalid counts as handled; on
			// a still-valid key the result stays false and run() closes it.
			if (selectionKey == null || !selectionKey.isValid()) {
				challengeReturn = true;
			}
		}
		
		return challengeReturn;
	}

	/**
	 * Reads into the per-key receive buffer, then repeatedly decodes frames made of a 4-byte
	 * big-endian length followed by that many serialized bytes. A partial frame is rewound and
	 * compacted so the next read appends to it. Peer closure and reads before the connection is
	 * complete close the key but still return true.
	 */
	private boolean readableProcess(SelectionKey selectionKey) throws IOException {
		boolean challengeReturn = false;
		
		try {
			SDKLog.i("消息通道 － handleReadable");
			if (selectionKey != null && selectionKey.isValid()) {
				NioSelectionKeyInfo selectionKeyInfo = (NioSelectionKeyInfo) selectionKey.attachment();
				SocketChannel connectChannel = (SocketChannel) selectionKey.channel();
				
				if (!connectChannel.isConnected()) {
					//
					// 连接尚未建立完成就收到数据，关闭当前通道并通知连接异常断开；
					//
					SDKLog.e("连接还没有准备好，可能在finishConnect之后立即收到此数据");
					
					NioUserInfo remoteUserinfo = selectionKeyInfo.remoteUserinfo;
					boolean isClientConnection = selectionKeyInfo.isServer ? false : true;
					
					closeChannelSafely(selectionKey);
					if (this.processorCallback != null) {
						this.processorCallback.onDisconnectByException(remoteUserinfo, isClientConnection);
					}
					
					return true;
				}
		
				// read() appends after any bytes kept from an earlier partial frame, and flip()
				// then exposes everything from index 0 for parsing.
				int readUnitSize = connectChannel.read(selectionKeyInfo.receiveMessageBuffer);
				selectionKeyInfo.receiveMessageBuffer.flip();

				SDKLog.i("read data to receiveMessageBuffer,  count: " + readUnitSize);
				
				// A count of -1 means the peer closed its side; any other count, even 0, counts as
				// activity for the heartbeat.
				if (readUnitSize >= 0) {
					selectionKeyInfo.isChannelAlive = System.currentTimeMillis();			// 重置心跳
				} else if (readUnitSize < 0) {
					SDKLog.i("当前通道远程被关闭，关闭本地通道， readsize < 0");
					NioUserInfo remoteUserinfo = null;
					boolean isClientConnection = false;
					selectionKeyInfo.resetSendMessageState();
					selectionKeyInfo.resetReceiveMessageState(); 
					remoteUserinfo = selectionKeyInfo.remoteUserinfo;
					isClientConnection = selectionKeyInfo.isServer ? false : true;
					
					closeChannelSafely(selectionKey);
					if (this.processorCallback != null) {
						this.processorCallback.onDisconnectByException(remoteUserinfo, isClientConnection);
					}

					return true;
				}

				
				// After flip() with position 0, limit() equals the number of buffered bytes.
				if (selectionKeyInfo.receiveMessageBuffer.limit() > 0) {
					boolean getNextMessage = true;
					int readPosition = 0;
					while (getNextMessage) {
						try {
							// Records where this frame starts so an incomplete frame can be
							// rewound to its length header.
							readPosition = selectionKeyInfo.receiveMessageBuffer.position();
							int messageDataLength = selectionKeyInfo.receiveMessageBuffer.getInt();

							SDKLog.e("获取消息数据长度：" + messageDataLength + " - readPosition: " + readPosition);

							if (messageDataLength > 0) {
								// Example: 10 buffered bytes starting with length 6 pass (6 + 4 <=
								// 10) and the six payload bytes are decoded; a length of 20 fails
								// and the frame is kept for the next read.
								if (selectionKeyInfo.receiveMessageBuffer.limit() >= (messageDataLength + 4)) {
									byte[] messageData = new byte[messageDataLength];
									selectionKeyInfo.receiveMessageBuffer.get(messageData);
									// MessageCodecUtil turns the payload back into a message
									// object, and a null result is skipped.
									NioMessage receivedMessage = (NioMessage)MessageCodecUtil.byteToObject(messageData, false);
									// 循环读取，处理一次读到多个消息包的情况；
									
									if (receivedMessage != null) {
										receivedMessageProcess(selectionKey, receivedMessage);
									}
								} else {
									SDKLog.e("消息包数据还不完整，需要继续read数据， readUnitSize: " + readUnitSize + " - messageDataLength: " + messageDataLength + " - selectionKeyInfo.receiveMessageBuffer.position: " + selectionKeyInfo.receiveMessageBuffer.position() + " - selectionKeyInfo.receiveMessageBuffer.limit: " + selectionKeyInfo.receiveMessageBuffer.limit());
									// Rewinding to the header and then compact() moves the partial
									// frame to index 0 and leaves the buffer in write mode for the
									// next read.
									selectionKeyInfo.receiveMessageBuffer.position(readPosition);
									selectionKeyInfo.receiveMessageBuffer.compact();
									getNextMessage = false;
									continue;
								}
							} else {
								SDKLog.e("消息包长度读取错误，需要继续read数据， readUnitSize: " + readUnitSize + " - messageDataLength: " + messageDataLength + " - selectionKeyInfo.receiveMessageBuffer.position: " + selectionKeyInfo.receiveMessageBuffer.position() + " - selectionKeyInfo.receiveMessageBuffer.limit: " + selectionKeyInfo.receiveMessageBuffer.limit());
								// A length of zero or less is rewound the same way and waits for
								// more data.
								selectionKeyInfo.receiveMessageBuffer.position(readPosition);
								selectionKeyInfo.receiveMessageBuffer.compact();
								getNextMessage = false;
								continue;
							}

							if (selectionKeyInfo.receiveMessageBuffer == null) {
								getNextMessage = false;
							} else {
								// When every byte has been consumed, compact() empties the buffer
								// for the next read; otherwise the loop decodes the next frame
								// from the same buffer.
								if (selectionKeyInfo.receiveMessageBuffer.remaining() == 0) {
									selectionKeyInfo.receiveMessageBuffer.compact();
									getNextMessage = false;
								}
							}
						} catch (BufferUnderflowException e) {
							// Fewer than 4 bytes remain, so the length header itself is
							// incomplete; keep those bytes for the next read.
							SDKLog.e("消息包长度读取错误，读进来的字节数不足4，需要继续read数据， selectionKeyInfo.receiveMessageBuffer.position: " + selectionKeyInfo.receiveMessageBuffer.position() + " - selectionKeyInfo.receiveMessageBuffer.position: " + selectionKeyInfo.receiveMessageBuffer.limit());
							selectionKeyInfo.receiveMessageBuffer.position(readPosition);
							selectionKeyInfo.receiveMessageBuffer.compact();
							getNextMessage = false;
							continue;
						}
					}
				}
				
				selectionKeyInfo.resetReceiveMessageState();
				challengeReturn = true;
			}
		} catch (NullPointerException e) {
			// A NullPointerException on a still-valid key returns false so run() closes it; on an
			// invalid key it counts as handled.
			if (selectionKey != null && selectionKey.isValid()) {
				challengeReturn = false;
			} else {
				challengeReturn = true;
			}
		}
		
		return challengeReturn;
	}

	/**
	 * Messages whose toUser has another uni_id are forwarded through sendMessage(NioMessage)
	 * without local handling. The rest are dispatched on messageType, and for 320 and 304 also on
	 * commandType, either to callbacks or to replies queued on the same key.
	 */
	private void receivedMessageProcess(SelectionKey selectionKey, NioMessage receivedMessage) throws IOException {
		try {
			
			if (selectionKey != null && selectionKey.isValid()) {
				NioSelectionKeyInfo selectionKeyInfo = (NioSelectionKeyInfo)selectionKey.attachment();
				
				//
				// 中转消息处理，包括中转给本地，或者中转给其他机器；
				//
				SDKLog.i("receivedMessageProcess");

				// A null toUser is treated as addressed to this side.
				if (receivedMessage.toUser != null && receivedMessage.toUser.uni_id != localUserInfo.uni_id) {
					//
					// 消息接收者不是本地用户，需要重定向消息发往其他机器
					//
					sendMessage(receivedMessage);
					SDKLog.i("消息转发至：" + receivedMessage.toUser);
					return;
				} else {
					//
					// 消息接收者是本地用户，直接进行处理；
					//
					SDKLog.i("receivedMessageProcess - 是当前用户的消息，开始进行处理：" + receivedMessage.messageType);
					switch (receivedMessage.messageType) {
					case 288:
						NioRegisterInfoMessage registerMessage = (NioRegisterInfoMessage)receivedMessage;
						SDKLog.i("接受用户注册信息 － " + registerMessage.fromUser.nickName);
						
						selectionKeyInfo.remoteUserinfo = registerMessage.fromUser;		// 当用户注册完成后，进入通讯key对应用户注册信息记录；

						// Files the key under the sender's uni_id so later sendMessage(NioMessage)
						// calls to that user reach this connection.
						this.clientMessageChannelList.put(registerMessage.fromUser.uni_id, selectionKey);
						
						if (this.processorCallback != null) {
							this.processorCallback.onRegisterNewClientOK(registerMessage.fromUser);
						}
						break;
					case 4129:
						NioRegisterOKMessage registerOKMessage = (NioRegisterOKMessage)receivedMessage;
						SDKLog.i("收到 - TYPE_REGISTER_OK");
						// Indexes the key under the replying peer so sendServerMessage and
						// closeServerChannel can find it.
						this.serverMessageChannelList.put(registerOKMessage.fromUser.uni_id, selectionKey);
						if (this.processorCallback != null) {
							this.processorCallback.onRegisterOK(registerOKMessage.fromUser, registerOKMessage.registerinfoList);
						}
						break;
					case 336:
						NioTextMessage textMessage = (NioTextMessage)receivedMessage;
						SDKLog.i("收到 －－－ TYPE_MESSAGE_TEXT - size: " + textMessage.text.length());
						SDKLog.i("收到 －－－ TYPE_MESSAGE_TEXT - text: " + textMessage.text);

						if (this.processorCallback != null) {
							this.processorCallback.onReceiveTextMessage(textMessage.text);
						}
						break;
					case 368:
						SDKLog.i("收到 －－－ TYPE_MESSAGE_FILE_LIST");
						NioFileListMessage filelistMessage = (NioFileListMessage)receivedMessage;
						
						if (this.processorCallback != null) {
							this.processorCallback.onReceiveFileList(filelistMessage.fromUser, filelistMessage.fileinfoList);
						}
						break;
					case 320:
						NioFileCommandMessage filecommandMessage;
						
						filecommandMessage = (NioFileCommandMessage)receivedMessage;
						switch (((NioFileCommandMessage)receivedMessage).commandType) {
						case 4357:
							if (toreceiveFileList == null) {
								SDKLog.i("收到 －－－ NIO_COMMAND_FILE_SEND_READY, fileID: " + filecommandMessage.fileinfo.fileID + " - toreceiveFileList is null.");
							} else {
								SDKLog.i("收到 －－－ NIO_COMMAND_FILE_SEND_READY, fileID: " + filecommandMessage.fileinfo.fileID);
							}
							this.processorCallback.onRemoteSendFileReady(filecommandMessage.sessionID, filecommandMessage.fromUser, filecommandMessage.fileinfo);
							break;
						case 4358:
							SDKLog.i("收到 －－－ NIO_COMMAND_FILE_RECEIVE_READY");
							NioFileInfo sendFileInfo = filecommandMessage.fileinfo;
							this.processorCallback.onRemoteReceiveFileReady(filecommandMessage.sessionID, filecommandMessage.fromUser, sendFileInfo);
							break;
						case 4359:
							SDKLog.i("收到 －－－ NIO_COMMAND_FILE_REMOTE_SEND_OK");
							break;
						case 4360:
							SDKLog.i("收到 －－－ NIO_COMMAND_FILE_NOT_FOUND");
							
							if (this.processorCallback != null) {
								this.processorCallback.onRequestFileNotFound(filecommandMessage.sessionID, filecommandMessage.fromUser, filecommandMessage.fileinfo);
							}
							break;
						case 4361:
							SDKLog.i("收到 －－－ NIO_COMMAND_FILE_INVALID");
							
							if (this.processorCallback != null) {
								this.processorCallback.onRequestFileInvalid(filecommandMessage.sessionID, filecommandMessage.fromUser, filecommandMessage.fileinfo);
							}
							break;
						case 4432:
							SDKLog.i("收到 －－－ NIO_COMMAND_FILE_CANCEL_SEND");
							processorCallback.onSendFileCancel(filecommandMessage.sessionID, filecommandMessage.fromUser, filecommandMessage.fileinfo);
							break;
						case 4433:
							SDKLog.i("收到 －－－ NIO_COMMAND_FILE_CANCEL_SEND_OK");
							processorCallback.onRemoteSendFileCancelOK(filecommandMessage.sessionID, filecommandMessage.fromUser, filecommandMessage.fileinfo);
							break;
						case 4435:
							SDKLog.i("收到 －－－ NIO_COMMAND_FILE_CANCEL_SEND_ALL");
							processorCallback.onAllSendFileCancel(filecommandMessage.sessionID, filecommandMessage.fromUser);
							break;
						case 4436:
							SDKLog.i("收到 －－－ NIO_COMMAND_FILE_CANCEL_SEND_ALL_OK");
							processorCallback.onAllRemoteSendFileCancelOK(filecommandMessage.sessionID, filecommandMessage.fromUser);
							break;
						case 69713:
							SDKLog.i("收到 －－－ NIO_COMMAND_FILE_SEND_FAILED");
							// Command 69713 reaches the callback as onReceiveFileCancelOK with
							// code 17.
							processorCallback.onReceiveFileCancelOK(filecommandMessage.sessionID, filecommandMessage.fromUser, filecommandMessage.fileinfo, 17);
							break;
						case 4384:
							SDKLog.i("收到 －－－ NIO_COMMAND_FILE_THUMBNAIL_REQUEST, fileID: " + filecommandMessage.fileinfo.fileID);
							
							NioFileInfo needSendFile = filecommandMessage.fileinfo;
							NioFileThumbnailMessage fileThumbnailMessage = NioMessageUtil.genFileThumbnailMessage(
									localUserInfo, 
									filecommandMessage.fromUser, 
									needSendFile, 
									needSendFile.sendFileThumbnail);

							// When there is no thumbnail or the thumbnail message could not be
							// built, the reply is command 4385, which the peer turns into
							// onFileThumbnailNotFound.
							if (needSendFile.sendFileThumbnail == null || fileThumbnailMessage == null) {
								NioMessage needSendMessage = NioMessageUtil.genFileCommandMessage(filecommandMessage.sessionID, localUserInfo, filecommandMessage.fromUser, 4385, needSendFile);
								sendMessage(needSendMessage);
							} else {
								sendMessage(fileThumbnailMessage);
							}
							
							break;
						case 4385:
							processorCallback.onFileThumbnailNotFound(filecommandMessage.fromUser, filecommandMessage.fileinfo);
							break;
						// 
						// 对方请求发送文件：检查文件是否存在，并回复发送准备、文件不存在或文件无效；
						//
						case 4355:
							SDKLog.i("收到 －－－ TYPE_MESSAGE_FILE_REQUEST, fileID: " + filecommandMessage.fileinfo.fileID);
							// onPrepareSendFile runs before the file check. The reply is 4357 if
							// the path exists, 4360 if it does not, or 4361 if fileinfo is null,
							// and onRequestSendFile follows only when fileinfo is present.
							this.processorCallback.onPrepareSendFile(filecommandMessage.sessionID, filecommandMessage.fromUser, filecommandMessage.fileinfo);
							
							needSendFile = filecommandMessage.fileinfo;
							if (needSendFile != null) {
								File file = new File(needSendFile.sendFileFullPath);
								if (file.exists()) {
									SDKLog.i("找到文件：" + needSendFile.sendFileFullPath);
									
									try {
										SDKLog.i("onRequestSendFile － 发送消息 NIO_COMMAND_FILE_SEND_READY");
										NioMessage needSendMessage = NioMessageUtil.genFileCommandMessage(
												filecommandMessage.sessionID,
												localUserInfo, 
												filecommandMessage.fromUser, 
												4357, 
												needSendFile);
										
										sendMessage(needSendMessage);
									} catch (ClosedChannelException e) {
										SDKLog.e(Log.getStackTraceString(e));
									}
								} else {
									SDKLog.i("onRequestSendFile － 发送消息 NIO_COMMAND_FILE_NOT_FOUND , filepath : " + needSendFile.sendFileFullPath);
									
									NioMessage needSendMessage = NioMessageUtil.genFileCommandMessage(
											filecommandMessage.sessionID,
											localUserInfo, 
											filecommandMessage.fromUser, 
											4360, 
											needSendFile);

									this.sendMessage(needSendMessage);
								}

								if (processorCallback != null) {
									this.processorCallback.onRequestSendFile(filecommandMessage.sessionID, filecommandMessage.fromUser, filecommandMessage.fileinfo);
								}
							} else {
								NioMessage needSendMessage = NioMessageUtil.genFileCommandMessage(
										filecommandMessage.sessionID,
										localUserInfo, 
										filecommandMessage.fromUser, 
										4361, 
										filecommandMessage.fileinfo);

								sendMessage(needSendMessage);
							}
							break;
						}
						break;
					case 352:
						SDKLog.i("收到 －－－ TYPE_MESSAGE_FILE_THUMBNAIL");
						NioFileThumbnailMessage fileThumbnailMessage = (NioFileThumbnailMessage)receivedMessage;
						if (processorCallback != null) {
							processorCallback.onReceiveFileThumbnail(
									fileThumbnailMessage.fromUser, 
									fileThumbnailMessage.fileinfo, 
									fileThumbnailMessage.thumbnailByte);
						}
						break;
					case 528:
						NioByteMessage byteMessage = (NioByteMessage)receivedMessage;
						SDKLog.i("收到 －－－ TYPE_MESSAGE_BYTE");
						if (processorCallback != null) {
							processorCallback.onReceiveByteMessage(byteMessage.messageData);
						}
						break;
					case 304:
						NioCommandMessage commandMessage = (NioCommandMessage)receivedMessage;
						switch (commandMessage.commandType) {
						case 4128:
							//
							// 收到请求连接类型消息
							//
							SDKLog.i("收到 - NIO_COMMAND_REQUEST_OPTYPE, 并回送当前类型：CHANNEL_OP_TYPE_MESSAGE");
							// Answers the connection-type query on the same key it arrived on.
							this.sendMessage(selectionKey, NioMessageUtil.genOptypeMessage(
									0, 
									localUserInfo, 
									commandMessage.fromUser, 
									1));

							break;
						case 4144:
							//
							// 收到注册用户请求消息
							//
							SDKLog.i("收到 - NIO_COMMAND_REQUEST_REGISTER");
							
							// Records the requester so that closes and timeouts on this key can
							// report who disconnected.
							selectionKeyInfo.remoteUserinfo = commandMessage.fromUser;
							this.sendMessage(selectionKey, NioMessageUtil.genRegisterMessage(localUserInfo, commandMessage.fromUser));
							SDKLog.i("回发送消息 －－－ TYPE_REGISTER_INFO");
							break;
						// 服务器端接受客户端通知，客户端接受服务器端通知
						case 4160:
							commandMessage = (NioCommandMessage)receivedMessage;
							SDKLog.i("收到 －－－ NIO_COMMAND_QUIT_NORMAL");
							
							// Replying with 4176 makes writableProcess close this key right after
							// the reply is written and report onDisconnectByRemote.
							this.sendMessage(selectionKey, NioMessageUtil.genCommandMessage(localUserInfo, commandMessage.fromUser, 4176));
							break;
						case 4176:
							commandMessage = (NioCommandMessage)receivedMessage;
							SDKLog.i("收到 －－－ NIO_COMMAND_QUIT_NORMAL_OK");
							
							// Receiving 4176 completes a close this side started, which is why it
							// reports onDisconnectByLocal.
							NioUserInfo remoteUserinfo = selectionKeyInfo.remoteUserinfo;
							boolean isClientConnection = selectionKeyInfo.isServer ? false : true;
							closeChannelSafely(selectionKey);
							
							if (this.processorCallback != null) {
								this.processorCallback.onDisconnectByLocal(remoteUserinfo, isClientConnection);
							}
							break;
						case 4112:
							SDKLog.e("消息通道 - 收到 - NIO_COMMAND_ALIVE");
							// On client-side keys, the peer's heartbeat doubles as the
							// acknowledgement for the wait flag set by the heartbeat thread.
							if (!selectionKeyInfo.isServer) {
								selectionKeyInfo.heartBeartTimemark = System.currentTimeMillis();
								selectionKeyInfo.isWaitHeartBeatAck = false;
							}
							
							this.sendMessage(selectionKey, NioMessageUtil.genCommandMessage(localUserInfo, commandMessage.fromUser, 4113));
							break;
						case 4113:
							SDKLog.e("消息通道 - 收到 - NIO_COMMAND_ALIVE_OK");
							// 4113 answers a heartbeat this side sent; clearing the flag and the
							// mark stops the timeout check.
							selectionKeyInfo.isWaitHeartBeatAck = false;
							selectionKeyInfo.heartBeartTimemark = 0;
							break;
						}
						break;
					}
				}
			}
		} catch (NullPointerException e) {
			SDKLog.e(Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Writes at most one queued message per writable event. State 258 means an earlier frame was
	 * only partly written and sendMassMessageBuffer holds the rest, which is finished before any
	 * new message is taken. Afterwards the interest set is read plus write while data remains or
	 * the queue is non-empty, otherwise read only.
	 */
	private boolean writableProcess(SelectionKey selectionKey) throws IOException {
		boolean challengeReturn = false;
		
		try {
			if (selectionKey != null && selectionKey.isValid()) {
				NioSelectionKeyInfo selectionKeyInfo = (NioSelectionKeyInfo)selectionKey.attachment();
				SocketChannel connectChannel = (SocketChannel)selectionKey.channel();
				int writecount = 0;
				int writeRetrycount = 10000;

				if (selectionKeyInfo.messageSendState == 258) {
					writeRetrycount = 10000;
					// Keeps writing until the buffer drains; after 10001 zero-byte writes in total
					// it gives up for this event and keeps state 258.
					while (selectionKeyInfo.sendMassMessageBuffer.remaining() > 0) {
						writecount = connectChannel.write(selectionKeyInfo.sendMassMessageBuffer);
						if (writecount > 0) {
							selectionKeyInfo.isChannelAlive = System.currentTimeMillis();
						} else {
							if (writecount == 0 && writeRetrycount == 0) {
								break;
							}
							writeRetrycount--;
						}
					}

					// Only a fully drained buffer returns the key to state 256; otherwise state
					// 258 keeps OP_WRITE armed below.
					if (selectionKeyInfo.sendMassMessageBuffer.remaining() == 0) {
						selectionKeyInfo.messageSendState = 256;
					}
				} else {
					if (haveNextMessage(selectionKey)) {
						NioMessage nextMessage = getNextMessage(selectionKey);
						
						byte[] messageByte = MessageCodecUtil.objectToByte(nextMessage, false);
						boolean isMessageSendFailed;

						// Cases 256 to 320 have no break, so each logs its own type and falls into
						// default. Every type except 304 is framed and written there.
						switch (nextMessage.messageType) {
						case 256:
							if (nextMessage.messageType == 256) {
								SDKLog.i("发送通道类型消息 － TYPE_MESSAGE_OPTYPE");
							}
						case 288:
							if (nextMessage.messageType == 288) {
								SDKLog.i("发送注册消息 － TYPE_REGISTER_INFO");
							}
						case 4129:
							if (nextMessage.messageType == 4129) {
								SDKLog.i("发送注册消息 － TYPE_REGISTER_OK");
							}
						case 336:
							if (nextMessage.messageType == 336) {
								NioTextMessage textMessage = (NioTextMessage)nextMessage;
								SDKLog.i("发送文本消息 － TYPE_MESSAGE_TEXT size: " + textMessage.text.length());
							}
						case 528:
							if (nextMessage.messageType == 528) {
								SDKLog.i("发送字节消息 － TYPE_MESSAGE_BYTE");
							}
						case 368:
							if (nextMessage.messageType == 368) {
								SDKLog.i("发送文件List信息 － TYPE_MESSAGE_FILE_LIST");
							}
						case 4355:
							if (nextMessage.messageType == 4355) {
								SDKLog.i("发送文件请求信息 － TYPE_MESSAGE_FILE_REQUEST");
							}
						case 320:
							if (nextMessage.messageType == 320) {
								SDKLog.i("发送文件Command消息数据 － TYPE_MESSAGE_FILE_COMMAND");
							}
						default:
							// 写入消息长度和消息数据后发送
							selectionKeyInfo.sendMessageBuffer.clear();
							SDKLog.e("清空消息发送缓存, limit: " + selectionKeyInfo.sendMessageBuffer.limit() + " - capacity" + selectionKeyInfo.sendMessageBuffer.capacity() + " - position: " + selectionKeyInfo.sendMessageBuffer.position());
							SDKLog.e("写入消息包数据长度： " + messageByte.length);
							selectionKeyInfo.sendMessageBuffer.putInt(messageByte.length);
							SDKLog.e("写入消息包数据, limit: " + selectionKeyInfo.sendMessageBuffer.limit());
							selectionKeyInfo.sendMessageBuffer.put(messageByte);
							
							// flip() switches the buffer from filling to draining, so the write
							// starts at the length header.
							selectionKeyInfo.sendMessageBuffer.flip();
							
							writeRetrycount = 10000;
							isMessageSendFailed = false;
							// On a zero-byte write the remainder is handed to state 258 instead of
							// retrying here.
							while (selectionKeyInfo.sendMessageBuffer.remaining() > 0) {
								writecount = connectChannel.write(selectionKeyInfo.sendMessageBuffer);
								if (writecount > 0) {
									selectionKeyInfo.isChannelAlive = System.currentTimeMillis();			// 重置心跳通道Alive时间；
								} else if (writecount != 0) {
									// This should Never Happen, or it will happen when network disconnected right now.
								} else {
									if (writeRetrycount < 0) {
										selectionKeyInfo.resetSendMessageState();
										processorCallback.onMessageSendFailed(nextMessage);
										isMessageSendFailed = true;
										SDKLog.i("消息发送失败");
										break;
									}
									SDKLog.i("尝试继续发送消息");
									// The peer's window is full: state 258 writes the rest on the next OP_WRITE,
									// so the selector thread, which serves every phone, doesn't wait here.
									selectionKeyInfo.sendMassMessageBuffer = selectionKeyInfo.sendMessageBuffer;
									selectionKeyInfo.messageSendState = 258;
									break;
								}
							}

							if (!isMessageSendFailed) {
								processorCallback.onMessageSendOK(nextMessage.messageID);
							}

							// A fully written frame clears the send state; a deferred one keeps
							// its buffer for state 258.
							if (selectionKeyInfo.sendMessageBuffer.remaining() == 0) {
								selectionKeyInfo.resetSendMessageState();
							}
							break;
						// Command messages use the same framing. Once fully written they flush the
						// socket stream and then act on the command type.
						case 304:
							selectionKeyInfo.sendMessageBuffer.clear();
							SDKLog.e("清空消息发送缓存, limit: " + selectionKeyInfo.sendMessageBuffer.limit() + " - capacity" + selectionKeyInfo.sendMessageBuffer.capacity() + " - position: " + selectionKeyInfo.sendMessageBuffer.position());
							SDKLog.e("写入消息包数据长度： " + messageByte.length);
							selectionKeyInfo.sendMessageBuffer.putInt(messageByte.length);
							SDKLog.e("写入消息包数据, limit: " + selectionKeyInfo.sendMessageBuffer.limit());
							selectionKeyInfo.sendMessageBuffer.put(messageByte);
							
							selectionKeyInfo.sendMessageBuffer.flip();
							
							writeRetrycount = 10000;
							isMessageSendFailed = false;
							while (selectionKeyInfo.sendMessageBuffer.remaining() > 0) {
								writecount = connectChannel.write(selectionKeyInfo.sendMessageBuffer);
								if (writecount > 0) {
									selectionKeyInfo.isChannelAlive = System.currentTimeMillis();			// 重置心跳通道Alive时间；
								} else if (writecount != 0) {
									// This should Never Happen, or it will happen when network disconnected right now.
								} else {
									if (writeRetrycount < 0) {
										selectionKeyInfo.resetSendMessageState();
										processorCallback.onMessageSendFailed(nextMessage);
										isMessageSendFailed = true;
										SDKLog.i("消息发送失败");
										break;
									}
									SDKLog.i("尝试继续发送消息");
									// The peer's window is full: state 258 writes the rest on the next OP_WRITE,
									// so the selector thread, which serves every phone, doesn't wait here.
									selectionKeyInfo.sendMassMessageBuffer = selectionKeyInfo.sendMessageBuffer;
									selectionKeyInfo.messageSendState = 258;
									break;
								}
							}

							if (!isMessageSendFailed) {
								processorCallback.onMessageSendOK(nextMessage.messageID);
							}

							if (selectionKeyInfo.sendMessageBuffer.remaining() == 0) {
								connectChannel.socket().getOutputStream().flush();
								selectionKeyInfo.resetSendMessageState();
							}
							
							NioCommandMessage commandMessage = (NioCommandMessage)nextMessage;
							switch (commandMessage.commandType) {
							case 4112:
								SDKLog.e("MessageChannel － 发送心跳消息 － NIO_COMMAND_ALIVE - userid: " + commandMessage.toUser);
								break;
							case 4113:
								SDKLog.e("MessageChannel － 发送心跳回应消息 － NIO_COMMAND_ALIVE_OK - userid: " + commandMessage.toUser);
								break;
							// Sending 4176 answers a peer's 4160, so the connection is closed as
							// soon as the reply has gone out, and the callback is told the remote
							// side ended it.
							case 4176:
								NioUserInfo remoteUserinfo = null;
								boolean isClientConnection = false;
								remoteUserinfo = selectionKeyInfo.remoteUserinfo;
								isClientConnection = selectionKeyInfo.isServer ? false : true;
								closeChannelSafely(selectionKey);
								
								if (this.processorCallback != null) {
									this.processorCallback.onDisconnectByRemote(remoteUserinfo, isClientConnection);
								}

								SDKLog.i("回送退出消息 － NIO_COMMAND_QUIT_NORMAL_OK");
								break;
							default:
								SDKLog.i("发送Command请求信息 － TYPE_MESSAGE_COMMAND");
								break;
							}
							
							break;
						}
					}
				}
				
				// The key may have been closed just above (4176), and interestOps on a cancelled
				// key would throw CancelledKeyException.
				if (selectionKey != null && selectionKey.isValid()) {
					if (selectionKeyInfo.messageSendState == 258) {
						selectionKey.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
					} else {
						if (haveNextMessage(selectionKey)) {
							selectionKey.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
						} else {
							selectionKey.interestOps(SelectionKey.OP_READ);
						}
					}
				}
				challengeReturn = true;
			}
		} catch (NullPointerException e) {
			// A NullPointerException on a still-valid key returns false so run() closes it.
			if (selectionKey != null && selectionKey.isValid()) {
				return false;
			} else {
				challengeReturn = true;
			}
		}
		
		return challengeReturn;
	}
	
	/**
	 * Removes the peer from clientMessageChannelList, drops the attachment's buffers, closes the
	 * socket and channel, and cancels the key. Null or already invalid keys are ignored, so
	 * repeated calls for one key do nothing further.
	 */
	private void closeChannelSafely(SelectionKey selectionKey) throws IOException {
		if (selectionKey != null && selectionKey.isValid()) {
			SDKLog.e("closeChannelSafely - 安全关闭SocketChannel.");
			
			NioSelectionKeyInfo selectionKeyInfo = (NioSelectionKeyInfo)selectionKey.attachment();
			if (selectionKeyInfo.remoteUserinfo != null) {
				this.clientMessageChannelList.remove(selectionKeyInfo.remoteUserinfo.uni_id);
			}
			
			selectionKeyInfo.sendMessageBuffer = null;
			selectionKeyInfo.receiveMessageBuffer = null;
			selectionKeyInfo.massMessageByte = null;
			
			SocketChannel socketChannel = (SocketChannel)selectionKey.channel();
			// Pending stream output is flushed before the socket is closed.
			if (socketChannel.socket().isConnected()) {
				socketChannel.socket().getOutputStream().flush();
				socketChannel.socket().close();
			}
			
			socketChannel.close();
			selectionKey.cancel();
		}
	}
	
	/**
	 * Queues command 4160 with no target user on one key; the peer's 4176 reply later closes the
	 * key.
	 */
	private void notifyRemoteToQuit(SelectionKey selectionKey) throws ClosedChannelException {
		if (selectionKey != null && selectionKey.isValid()) {
			NioMessage needSendMessage = NioMessageUtil.genCommandMessage(localUserInfo, null, 4160);
			sendMessage(selectionKey, needSendMessage);
			SDKLog.i("发送消息 －－－ NIO_COMMAND_QUIT_NORMAL");
		}
	}
	
	/**
	 * False for an invalid key, or for a key with no queue or an empty one.
	 */
	public boolean haveNextMessage(SelectionKey selectionKey) {
		boolean isHaveNextMessage;
		
		synchronized (MESSAGE_LIST) {
			if (selectionKey != null && selectionKey.isValid()) {
				if (tosendMessageQueue.get(selectionKey) == null || tosendMessageQueue.get(selectionKey).size() <= 0) {
					isHaveNextMessage = false;
				} else {
					isHaveNextMessage = true;
				}
			} else {
				isHaveNextMessage = false;
			}
		}
		
		return isHaveNextMessage;
	}
	
	/**
	 * Removes and returns the head of the key's queue, or null when the key is invalid or the
	 * queue is empty.
	 */
	public NioMessage getNextMessage(SelectionKey selectionKey) {
		NioMessage nextMessageResult = null;
		
		synchronized (MESSAGE_LIST) {
			if (selectionKey != null && selectionKey.isValid()) {
				if (tosendMessageQueue.get(selectionKey) == null || tosendMessageQueue.get(selectionKey).size() <= 0) {
					nextMessageResult = null;
				} else {
					LinkedList<NioMessage> messageList = tosendMessageQueue.get(selectionKey);
					NioMessage nextMessage = messageList.poll();
					if (nextMessage != null) {
						nextMessageResult = nextMessage;
					}
				}
			}
		}
		
		return nextMessageResult;
	}
	
	/**
	 * Routes by toUser.uni_id, so toUser must be non-null. It tries clientMessageChannelList, then
	 * serverMessageChannelList, and finally the only server-side key when exactly one exists.
	 * Example: with one dialed connection registered under ID 7, a message to ID 9 still goes over
	 * it. Returns false when no valid key is found.
	 */
	public boolean sendMessage(NioMessage tosendMessage) throws ClosedChannelException {
		boolean isAddOK;
		
		synchronized (MESSAGE_LIST) {
			// The nested sendMessage calls take the same monitor again, which Java allows for the
			// holding thread.
			SelectionKey selectionKey = this.clientMessageChannelList.get(tosendMessage.toUser.uni_id);
			
			if (selectionKey != null && selectionKey.isValid()) {
				// 如果存在UserID对应的通道连接，则依据UserID进行回传；
				// 通过接收数据取得的用户对应的唯一通道，可以发送回应消息；
				isAddOK = sendMessage(selectionKey, tosendMessage);
			} else {
				selectionKey = this.serverMessageChannelList.get(tosendMessage.toUser.uni_id);
				
				if (selectionKey != null && selectionKey.isValid()) {
					// 通过本地发起连接得到的通道发送；
					isAddOK = this.sendMessage(selectionKey, tosendMessage);
				} else {
					// 找不到UserID对应的通道时，如果只有一个服务器通道，使用该通道发送；
					if (this.serverMessageChannelList.size() == 1) {
						selectionKey = this.serverMessageChannelList.values().iterator().next();
					}
					
					if (selectionKey != null && selectionKey.isValid()) {
						isAddOK = this.sendMessage(selectionKey, tosendMessage);
					} else {
						isAddOK = false;
					}
				}
			}
		}
		
		return isAddOK;
	}
	
	private boolean sendServerMessage(NioMessage tosendMessage) throws ClosedChannelException {
		boolean isAddOK;
		synchronized (MESSAGE_LIST) {
			SelectionKey selectionKey = this.serverMessageChannelList.get(tosendMessage.toUser.uni_id);
			if (selectionKey != null && selectionKey.isValid()) {
				isAddOK = this.sendMessage(selectionKey, tosendMessage);
			} else {
				isAddOK = false;
			}
		}
		
		return isAddOK;
	}

	private boolean sendClientMessage(NioMessage tosendMessage) throws ClosedChannelException {
		boolean isAddOK;
		synchronized (MESSAGE_LIST) {
			SelectionKey selectionKey = this.clientMessageChannelList.get(tosendMessage.toUser.uni_id);
			if (selectionKey != null && selectionKey.isValid()) {
				isAddOK = this.sendMessage(selectionKey, tosendMessage);
			} else {
				isAddOK = false;
			}
		}
		
		return isAddOK;
	}

	/**
	 * Appends the message to the key's queue and arms OP_WRITE; the bytes are written later on the
	 * selector thread. Returns false for a null or invalid key. It is called both from outside
	 * threads and from the selector thread while it handles reads.
	 */
	private boolean sendMessage(SelectionKey selectionKey, NioMessage tosendMessage) throws ClosedChannelException {
		boolean isAddOK = true;
		
		synchronized (MESSAGE_LIST) {
			if (selectionKey != null && selectionKey.isValid()) {
				LinkedList<NioMessage> messageList = tosendMessageQueue.get(selectionKey);
				if (messageList == null) {	
					messageList = new LinkedList<NioMessage>();
					messageList.offer(tosendMessage);
					tosendMessageQueue.put(selectionKey, messageList);
				} else {
					messageList.offer(tosendMessage);
				}
				
				boolean tmpListen = isListen;
				// A wakeup makes a blocked select return, so the new interest set applies from the
				// next select.
				isListen = false;
				messageChannelSelector.wakeup();													// 暂时挂起当前channel循环进程;
				selectionKey.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);				// 让当前Selectionkey同时监听读和写
				isListen = true;
			} else {
				isAddOK = false;
			}
		}
		
		return isAddOK;
	}

	/**
	 * 添加sessionID对应的ReceiveFilelist，保存需要接收得文件信息列表；
	 * @param sessionID	会话ID；
	 * @param remoteUserInfo	发送文件的远程用户；
	 * @param filelist	需要接收的文件信息的List；
	 * @param receiveFilePath	文件接收路径；
	 */
	public void addReceiveFileList(long sessionID, NioUserInfo remoteUserInfo, List<NioFileInfo> filelist, String receiveFilePath) {
		// Replaces any list stored for the session and resets sentFileNum; a null remoteUserInfo
		// does nothing. The caller's list is stored as is, so later fileState changes made here
		// show up in it.
		if (remoteUserInfo != null) {
			SDKLog.i("addReceiveFileList - 添加接收文件List，数量：" + filelist.size() + " - sessionID: " + sessionID);

			synchronized (RECEIVE_FILE_LIST) {
				ReceiveFilelistInfo userFilelistInfo = toreceiveFileList.get(sessionID);
				if (userFilelistInfo != null) {
					toreceiveFileList.remove(sessionID);
				}

				userFilelistInfo = new ReceiveFilelistInfo();
				userFilelistInfo.userID = remoteUserInfo.uni_id;
				userFilelistInfo.filelist = filelist;
				userFilelistInfo.receiveFilePath = receiveFilePath;
				
				toreceiveFileList.put(sessionID, userFilelistInfo);
				sentFileNum = 0;
			}
		}
	}

	/**
	 * 获取会话对应的文件List；
	 * @param sessionID	会话ID；
	 * @return	该会话ID对应的文件List；
	 */
	public List<NioFileInfo> getReceiveFileList(long sessionID) {
		// The session must have been added with addReceiveFileList; an unknown session ID ends in
		// a NullPointerException.
		ReceiveFilelistInfo receiveFilelistInfo = this.toreceiveFileList.get(sessionID);
		return receiveFilelistInfo.filelist;
	}
	
	/**
	 * 会话ID对应file List是否还有文件需要接收，用于判断是否退出接收文件过程；
	 * @param sessionID	会话ID；
	 * @return	是否需要接收文件；
	 */
	public boolean needTransferFiles(long sessionID){
		synchronized (RECEIVE_FILE_LIST) {
			// Same precondition as getReceiveFileList. State 16 marks files not yet requested and
			// 17 marks files requestNextFile has requested, and both count as unfinished.
			List<NioFileInfo> filelist = this.toreceiveFileList.get(sessionID).filelist;
			if (filelist != null) {
				Iterator<NioFileInfo> iterator = filelist.iterator();
				boolean isfoundFile = false;
				while (iterator.hasNext()) {
					NioFileInfo fileinfo = iterator.next();
					if (fileinfo.fileState == 16 || fileinfo.fileState == 17) {
						isfoundFile = true;
						break;
					}
				}
				
				if (isfoundFile) {
					SDKLog.i("还有没有传输完成的文件，返回true");
					return true;
				} else {
					SDKLog.i("没有需要传输的文件，返回false");
					return false;
				}
			} else {
				SDKLog.i("没有需要传输的文件，返回false");
				return false;
			}
		}
	}

	/**
	 * 当接收文件的时候使用，请求下一个文件的接收消息；
	 * @param sessionID	会话ID；
	 * @param targetUserInfo	要接收文件的目标用户；
	 * @return	是否需要继续接收文件；
	 * @throws IOException 
	 */
	public boolean requestNextFile(long sessionID, NioUserInfo targetUserInfo) throws IOException {
		synchronized (RECEIVE_FILE_LIST) {
			List<NioFileInfo> filelist = this.toreceiveFileList.get(sessionID).filelist;
			NioFileInfo fileinfo = null;
			if (filelist != null) {
				int num = 0;
				// num counts files in state 16 or 19 for the log line only.
				Iterator<NioFileInfo> iterator1 = filelist.iterator();
				while (iterator1.hasNext()) {
					NioFileInfo fileinfo1 = iterator1.next();
					if (fileinfo1.fileState == 16 || fileinfo1.fileState == 19) {
						num++;
					}
				}
				SDKLog.i("开始申请下一个文件, 总共需要传输: " + filelist.size() + "***" + num + " - 当前已经传输：" + sentFileNum + " - targetUserID: " + targetUserInfo);
				
				Iterator<NioFileInfo> iterator = filelist.iterator();
				
				boolean isfoundFile = false;
				
				// Takes the first file still in state 16 and marks it 17 so it is not requested
				// twice. Example: states [17, 19, 16, 16] turn the third file into 17 and return
				// true; states [17, 19] return false.
				while (iterator.hasNext()) {
					fileinfo = iterator.next();
					if (fileinfo.fileState == 16) {
						fileinfo.fileState = 17;

						isfoundFile = true;
						break;
					} 
				}
				
				if (isfoundFile) {
					sentFileNum++;
					NioMessage needSendMessage = NioMessageUtil.genFileCommandMessage(
							sessionID, 
							localUserInfo, 
							targetUserInfo, 
							4355, 
							fileinfo);

					if (this.sendMessage(needSendMessage)) {
						SDKLog.e("添加文件请求消息：" + fileinfo.sendFileName + " - ID: " + fileinfo.fileID);
					} else {
						SDKLog.e("添加文件请求消息失败：" + fileinfo.sendFileName + " - ID: " + fileinfo.fileID);
					}
					// Returns true even when no route was found for the request; that failure is
					// only logged.
					return true;
				} else {
					SDKLog.e("文件传输全部完成，已经不需要发送文件，关闭当前连接");
					return false;
				}
			} else {
				SDKLog.e("文件传输全部完成，所有需要接收的文件都已经完成，关闭当前连接");
				return false;
			}
		}
	}
	
	/**
	 * Consumes the given list: each element is removed as it is visited. A 4384 request with
	 * session 0 is queued for each file that has a sendFileThumbnail. Returns false only for a
	 * null list.
	 */
	public boolean requestFileThumbnailInlist(NioUserInfo targetUserInfo, List<NioFileInfo> fileinfoList) throws IOException {
		synchronized (RECEIVE_FILE_LIST) {
			SDKLog.e("开始批量申请文件缩略图");
			
			if(fileinfoList != null){
				Iterator<NioFileInfo> iterator = fileinfoList.iterator();
				NioFileInfo fileinfo = null;
				while (iterator.hasNext()) {
					fileinfo = iterator.next();
					iterator.remove();
					if (fileinfo != null && fileinfo.sendFileThumbnail != null) {
						NioMessage needSendMessage = NioMessageUtil.genFileCommandMessage(
								0,
								localUserInfo, 
								targetUserInfo, 
								4384, 
								fileinfo);
						
						this.sendMessage(needSendMessage);
						
						SDKLog.e("生成文件缩略图请求的Message：" + fileinfo.sendFileThumbnail + " - ID: " + fileinfo.fileID);
					}
				}
				
				return true;
			} else {
				SDKLog.e("文件列表为空，所有需要接收的文件缩略图都已经完成");
				return false;
			}
		}
	}

	/**
	 * Linear search by fileID within one session; returns null when the session or the file is
	 * missing.
	 */
	public NioFileInfo findToreceiveFile(long sessionID, long fileID) {
		synchronized (RECEIVE_FILE_LIST) {
			NioFileInfo needFileInfo = null;
			
			if (toreceiveFileList.get(sessionID) != null) {
				List<NioFileInfo> filelist = toreceiveFileList.get(sessionID).filelist;
				if (filelist != null) {
					Iterator<NioFileInfo> iterator = filelist.iterator();
					NioFileInfo fileInfo = null;
					while (iterator.hasNext()) {
						fileInfo = iterator.next();
						if (fileInfo.fileID == fileID) {
							needFileInfo = fileInfo;
							break;
						}
					}
				}
			}
			
			return needFileInfo;
		}
	}
	
	/**
	 * Returns the first session of that user that holds the file ID, or 0 when none does; HashMap
	 * order decides which session wins if several match.
	 */
	public long findSessionID(long userID, long fileID) {
		synchronized (RECEIVE_FILE_LIST) {
			boolean foundSessionID = false;
			long tofoundSessionID = 0;
			long sessionID = 0;
			Iterator<Long> iterator = toreceiveFileList.keySet().iterator();
			while (iterator.hasNext() && !foundSessionID) {
				sessionID = iterator.next();
				ReceiveFilelistInfo userFilelistInfo = toreceiveFileList.get(sessionID);
				if (userFilelistInfo != null && userFilelistInfo.userID == userID) {
					List<NioFileInfo> filelist = userFilelistInfo.filelist;
					if (filelist != null) {
						Iterator<NioFileInfo> listIterator = filelist.iterator();
						NioFileInfo fileInfo = null;
						while (listIterator.hasNext()) {
							fileInfo = listIterator.next();
							if (fileInfo.fileID == fileID) {
								foundSessionID = true;
								tofoundSessionID = sessionID;
								break;
							}
						}
					}
				}
			}
			return tofoundSessionID;
		}
	}
	
	public void clearAllReceiveFiles() {
		synchronized (RECEIVE_FILE_LIST) {
			toreceiveFileList.clear();
		}
	}

	/**
	 * cancelReceiveOneFile("取消接收一个文件，只在文件传输前有效");
	 * 
	 * @param sessionID
	 * @param targetUserID
	 * @param fileID
	 */
	public boolean cancelReceiveOneFileInlist(long sessionID, long targetUserID, long fileID) {
		// Sets state 19 whatever the current state is. requestNextFile only picks state 16, so a
		// file cancelled before its request is never asked for.
		synchronized (RECEIVE_FILE_LIST) {
			boolean cancelOK = false;
			
			NioFileInfo fileInfo = findToreceiveFile(sessionID, fileID);
			if (fileInfo != null) {
				SDKLog.e(" -- cancelReceiveOneFile -- find file in receive list. sessionID: " + sessionID + " - fileID" + fileID);
				fileInfo.fileState = 19;
				cancelOK = true;
			}

			return cancelOK;
		}
	}

	/**
	 * cancelReceiveOneFile("取消接收一个文件，只在文件传输前有效");
	 * 
	 * @param targetUserID
	 * @param fileID
	 */
	public boolean cancelReceiveOneFileInlist(long targetUserID, long fileID) {
		synchronized (RECEIVE_FILE_LIST) {
			// Without a match the session is 0, which is then looked up like any other ID. The
			// nested call takes the same monitor again.
			long sessionID = findSessionID(targetUserID, fileID);
			return cancelReceiveOneFileInlist(sessionID, targetUserID, fileID);
		}
	}

	/**
	 * cancelReceiveAll("取消某一个Session的接收，只在文件传输前有效");
	 * 
	 * @param sessionID
	 */
	public void cancelAllReceiveFiles(long sessionID) {
		// Only files not yet requested (state 16) become 19; requested or finished files keep
		// their state.
		synchronized (RECEIVE_FILE_LIST) {
			if (toreceiveFileList.get(sessionID) != null) {
				List<NioFileInfo> filelist = toreceiveFileList.get(sessionID).filelist;
				if (filelist != null) {
					Iterator<NioFileInfo> iterator = filelist.iterator();
					NioFileInfo fileInfo = null;
					while (iterator.hasNext()) {
						fileInfo = iterator.next();
						if (fileInfo.fileState == 16) {
							fileInfo.fileState = 19;
						}
					}
				}
			}
		}
	}

	/**
	 * cancelReceiveAll("取消某一个用户的接收，只在文件传输前有效");
	 * 
	 * @param targetUserInfo
	 */
	public void cancelAllReceiveFiles(NioUserInfo targetUserInfo) {
		synchronized (RECEIVE_FILE_LIST) {
			Iterator<Long> iterator = toreceiveFileList.keySet().iterator();
			while (iterator.hasNext()) {
				long sessionID = iterator.next();
				// Cancels every session stored for this user; each stored session must have a
				// non-null entry.
				if (toreceiveFileList.get(sessionID).userID == targetUserInfo.uni_id) {
					cancelAllReceiveFiles(sessionID);
				}
			}
		}
	}
	
	/**
	 * cancelReceiveAll("取消所有Session的接收，只在文件传输前有效");
	 */
	public void cancelAllReceiveFiles() {
		synchronized (RECEIVE_FILE_LIST) {
			// Applies the per-session cancel to every stored session.
			Iterator<Long> iterator = toreceiveFileList.keySet().iterator();
			while (iterator.hasNext()) {
				long sessionID = iterator.next();
				cancelAllReceiveFiles(sessionID);
			}
		}
	}
}
