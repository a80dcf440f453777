/*
 * Runs a non-blocking TCP acceptor on one Selector: statAcceptorListen binds and registers the
 * server socket, and run loops over selected keys until stopAcceptorListen sets the stop flag.
 * Each accepted socket gets a per-key send queue holding command 4128; the writable path sends it
 * as a 4-byte length plus serialized payload, and the readable path parses length-prefixed
 * replies. An op-type message (256) cancels the socket's key and hands the still-open socket to
 * the message channel (optype 1) or the file channel (optype 2, with its session ID). The send
 * queues live in a HashMap guarded by the MESSAGE_LIST lock, and teardown closes every registered
 * channel before notifying the stop handler.
 */
package com.dalbemex.nio;

import android.os.Handler;
import android.util.Log;

import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nearfield.util.SDKLog;
import com.dalbemex.wifi.util.MessageCodecUtil;
import com.dalbemex.nio.dao.message.NioMessage;
import com.dalbemex.nio.dao.message.NioOpTypeMessage;
import com.dalbemex.nio.util.NioMessageUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * @Description 用于初始化本地服务，检测其他客户端的连接请求，并完成对连接请求的初始化处理
 * 备注：由于要发送服务的ServerPort给到客户端，需要在该Channel中选出本地可以使用的端口号
 */
public class NioAcceptChannel implements Runnable {

    /**
     * This string is only used as the monitor for every access to tosendMessageQueue, in
     * addMessage, haveNextMessage, getNextMessage, closeChannelSafely and the op-type branch of
     * handleKey.
     */
    private static final String MESSAGE_LIST = "MESSAGE_LIST";

    /**
     * @Description 发送数据缓冲区
     */
    private ByteBuffer sendMessageBuffer = ByteBuffer.allocate(16384);
    /**
     * @Description 接收数据缓冲区
     */
    private ByteBuffer receiveMessageBuffer = ByteBuffer.allocate(16384);
    /**
     * @Description 用于接受传入连接的ServerSocketChannel实例
     */
    private ServerSocketChannel serverSocketChannel;
    /**
     * @Description 用于监听连接并循环处理对应的通道读写数据
     */
    private Selector acceptorSelector;
    /**
     * @Description 从指定端口开始，最多尝试bind的端口个数
     */
    private int BIND_PORT_RETRY_TIMES = 1;
    /**
     * @Description 本地用户信息
     */
    private NioUserInfo localUserInfo;
    /**
     * @Description 消息通道对象
     */
    private NioMessageChannel messageChannel;
    /**
     * @Description 文件通道对象
     */
    private NioFileChannel fileChannel;
    /**
     * @Description 是否开始服务的socket监听
     */
    private boolean isListen = true;
    /**
     * @Description Selector的timeout任务时间间隔
     */
    private int channelSelectTimeout = 10000;
    /**
     * @Description 用于缓存各通道的待发送消息队列
     */
    private HashMap<SelectionKey, LinkedList<NioMessage>> tosendMessageQueue = new HashMap<SelectionKey, LinkedList<NioMessage>>();
    /**
     * @Description 用于结束监听的handler
     */
    private Handler stopHandler;
    /**
     * @Description 是否停止socket监听，保存socket状态，当状态变更时退出循环，关闭socket连接
     */
    private volatile boolean isStopServerAcceptor;

    /**
     * @Description 构造函数
     */
    public NioAcceptChannel(NioUserInfo processorUserInfo, NioMessageChannel mChannel, NioFileChannel fChannel)
            throws IOException {
        this.localUserInfo = processorUserInfo;
        this.messageChannel = mChannel;
        this.fileChannel = fChannel;
        // The selector is opened here rather than in run, so statAcceptorListen can register on it
        // and stopAcceptorListen can wake it even before run has started on its own thread.
        this.acceptorSelector = Selector.open();
    }

    /**
     * @param serverPort
     * @throws IOException
     * @Description 从用户传入的serverPort开始进行socket端口bind，bind失败时依次尝试后续端口，
     * 最多尝试BIND_PORT_RETRY_TIMES个端口， 成功bind上port后再注册到selector开始监听。
     * @Return 监听成功返回大于0的port，否则返回0，比如说port被占用之类的
     */
    public int statAcceptorListen(int serverPort) throws IOException {
        // okServerPort walks upward from serverPort while okServerPort - serverPort <
        // BIND_PORT_RETRY_TIMES; with the retry count of 1, only serverPort itself is tried (8000
        // fails, becomes 8001, and 1 < 1 ends the loop).
        int okServerPort = serverPort;
        this.serverSocketChannel = ServerSocketChannel.open();
        SDKLog.i("startNioServer --- 开始启动服务，获取 serverSocketChannel");
        // Non-blocking mode is required before register, and it makes accept return null instead
        // of waiting when no connection is pending.
        this.serverSocketChannel.configureBlocking(false);
        ServerSocket serverSocket = this.serverSocketChannel.socket();
        // Set before bind, because accepted sockets take their initial receive buffer size from
        // the listening socket.
        if (serverSocket.getReceiveBufferSize() < 65536)
            serverSocket.setReceiveBufferSize(65536);
        SDKLog.i("startNioServer --- 开始绑定端口： " + serverPort);
        boolean bindOK = false;
        while (!bindOK && (okServerPort - serverPort < BIND_PORT_RETRY_TIMES)) {
            try {
                // When the host.local system property is set, the socket listens only on that
                // address; otherwise it listens on all local addresses.
                String local = System.getProperty("host.local");	// a run's own address; unset listens on all
                serverSocket.bind(local == null ? new InetSocketAddress(okServerPort) : new InetSocketAddress(local, okServerPort));
                bindOK = true;
            } catch (IOException e) {
                SDKLog.e(Log.getStackTraceString(e));
                // A failed bind advances to the next port; the exception is only logged, so the
                // caller learns of failure only through the return value.
                okServerPort += 1;
            }
        }
        // On failure the channel is closed and 0 is returned; nothing is registered, so run has no
        // server key to accept on.
        if (!bindOK) {
            SDKLog.i("startNioServer --- 绑定端口失败，关闭连接");
            okServerPort = 0;
            this.serverSocketChannel.close();
        } else {
            SDKLog.i("startNioServer --- 绑定端口OK： " + okServerPort);
            /**
             * @Description 暂停socket响应操作
             */
            boolean tmpListen = isListen;
            // Clearing isListen makes run skip its next select, and wakeup ends a select already
            // in progress; register can otherwise be held up while another thread sits inside
            // select on the same selector.
            isListen = false;
            SDKLog.i("startNioServer --- 注册serverSocketChannel，并开始监听");
            acceptorSelector.wakeup();
            this.serverSocketChannel.register(acceptorSelector, SelectionKey.OP_ACCEPT);
            /**
             * @Description 恢复socket响应操作
             */
            isListen = tmpListen;
        }
        // Returns the port actually bound, or 0 when every attempt failed.
        return okServerPort;
    }

    /**
     * @Description 停止接收channel
     */
    public void stopAcceptorListen(Handler handler) throws IOException {
        SDKLog.e("准备停止AcceptorChannel.");
        // A 100 ms timeout makes any later select return quickly, and wakeup ends the current one,
        // so run re-checks the stop flag within about 100 ms.
        channelSelectTimeout = 100;
        acceptorSelector.wakeup();
        // The handler is written before the volatile flag, so the run thread, once it sees the
        // flag set, also sees this handler.
        this.stopHandler = handler;
        this.isStopServerAcceptor = true;
    }

    /**
     * @Description 接收连接
     */
    @Override
    public void run() {
        SDKLog.i("Acceptor run");
        //没有接收到停止通知，则一直循环接收socket数据
        while (!isStopServerAcceptor) {
            //只有当isListen为true时，才会触发读写操作，否则就直接跳过执行
            if (isListen) {
                try {
                    // select returns 0 on timeout, which just loops back to re-check the stop
                    // flag; while isListen is false the loop spins without selecting.
                    if (acceptorSelector != null && acceptorSelector.isOpen() && (acceptorSelector.select(channelSelectTimeout) > 0)) {
                        SDKLog.i("Acceptor run in deal");
                        Set<SelectionKey> selectionKeys = acceptorSelector.selectedKeys();
                        Iterator<SelectionKey> iterator = selectionKeys.iterator();
                        while (iterator.hasNext()) {
                            SelectionKey selectionKey = (SelectionKey) iterator.next();
                            handleKey(selectionKey);
                            // The selector never clears its selected-key set itself, so each
                            // handled key is removed here; otherwise the same key would be handled
                            // again after the next select.
                            iterator.remove();
                        }
                    }
                } catch (IOException e) {
                    SDKLog.e(Log.getStackTraceString(e));
                }
            }
        }
        //收到停止通知，则关闭socket连接
        try {
            acceptorSelector.wakeup();
            // Teardown walks every registered key, including the server socket's, and closes each
            // channel without sending a quit command.
            Set<SelectionKey> selectionKeys = acceptorSelector.keys();
            Iterator<SelectionKey> iterator = selectionKeys.iterator();
            while (iterator.hasNext()) {
                SelectionKey selectionKey = (SelectionKey) iterator.next();
                closeChannelSafely(selectionKey, false);
            }
            SDKLog.i("关闭所有AcceptorChannel中的连接");
            acceptorSelector.close();
            SDKLog.i("退出AcceptorChannel.");
            // stopHandler is set here because the loop only exits after stopAcceptorListen, which
            // stores the handler before raising the flag.
            stopHandler.sendEmptyMessage(16);
        } catch (IOException e) {
            SDKLog.e(Log.getStackTraceString(e));
        }
    }

    /**
     * @param key
     * @param sendMessage
     * @Description 安全关闭Key对应的通道
     */
    private void closeChannelSafely(SelectionKey key, boolean sendMessage) throws IOException {
        // The listening channel and accepted sockets are closed the same way: socket first, then
        // channel.
        if (key.channel() instanceof ServerSocketChannel) {
            ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();
            serverSocketChannel.socket().close();
            serverSocketChannel.close();
        } else if (key.channel() instanceof SocketChannel) {
            SocketChannel socketChannel = (SocketChannel) key.channel();
            // With sendMessage true, command 4160 is queued and the thread sleeps 1000 ms before
            // closing; both calls shown here pass false.
            if (sendMessage) {
                /**
                 * @Description 通知另一方，断开本地连接
                 */
                this.addMessage(key, NioMessageUtil.genCommandMessage(localUserInfo, null, 4160));
                SDKLog.i("文件队列为空，关闭发送请求，断开当前连接");
                SDKLog.i("发送消息 －－－ NIO_COMMAND_QUIT_NORMAL");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    SDKLog.e(Log.getStackTraceString(e));
                }
            }
            socketChannel.socket().close();
            socketChannel.close();
        }
        //取消当前通道上的key
        key.cancel();
        synchronized (MESSAGE_LIST) {
            tosendMessageQueue.remove(key);
        }
    }

    /**
     * @param selectionKey
     * @throws IOException
     * @Description 处理当前的请求
     */
    private void handleKey(SelectionKey selectionKey) throws IOException {
        SDKLog.i("handleKey - 当前通道类型：Server AcceptChannel");
        /**
         * @Description 客户端连接请求
         */
        if (selectionKey.isAcceptable()) {
            SDKLog.i("有新的连接请求");
            //获得客户端连接通道    
            ServerSocketChannel serverSocketChannel = (ServerSocketChannel) selectionKey.channel();
            // In non-blocking mode accept returns null when the pending connection is already
            // gone, so there is nothing to register.
            SocketChannel socketChannel = serverSocketChannel.accept();
            if (socketChannel == null) {
                return;
            }
            socketChannel.configureBlocking(false);
            //设置客户端连接的通道标识，用于读写数据
            SelectionKey connectedSelectionkey = socketChannel.register(acceptorSelector, SelectionKey.OP_WRITE, ByteBuffer.allocate(16384));
            SDKLog.i("接受该连接请求，并发出消息：NIO_COMMAND_REQUEST_OPTYPE");
            // Send and receive buffers are raised to at least 65536 bytes; larger existing values
            // are kept.
            if (socketChannel.socket().getSendBufferSize() < 65536) {
                socketChannel.socket().setSendBufferSize(65536);
            }
            if (socketChannel.socket().getReceiveBufferSize() < 65536) {
                socketChannel.socket().setReceiveBufferSize(65536);
            }
            /**
             * @Description 通知客户端，发送通道类型选择请求
             */
            this.addMessage(connectedSelectionkey, NioMessageUtil.genCommandMessage(localUserInfo, null, 4128));
        } else if (selectionKey.isReadable()) {
            /****************************************************************************************************
             ******************************************** 读取数据流程 — START **********************************
             ****************************************************************************************************/
            //=========================  Channel读取流程，包含 处理Channel状态及回response  =========================
            SDKLog.i("isReadable get socket");
            SocketChannel connectChannel = (SocketChannel) selectionKey.channel();
            // The attachment is in write mode here, holding any bytes left at its start by an
            // earlier compact.
            ByteBuffer receiveMessageBuffer = (ByteBuffer) selectionKey.attachment();
            if (!connectChannel.isConnected()) {
                closeChannelSafely(selectionKey, false);
            } else {
                // read appends after the leftover bytes; the flip that follows turns the buffer to
                // read mode over old plus new bytes.
                int readUnitSize = connectChannel.read(receiveMessageBuffer);
                /**
                 * @Description 读取状态切换
                 */
                receiveMessageBuffer.flip();

                SDKLog.i("read data to receiveMessageBuffer,  count: " + readUnitSize);
                if (readUnitSize > 0) {
                    boolean getNextMessage = true;
                    // readPosition records where each frame starts, so an incomplete frame can be
                    // rewound and kept for the next read.
                    int readPosition = 0;
                    /**
                     * @Description 循环读取消息，直到buffer中剩余不完整消息交给下次处理
                     */
                    while (getNextMessage) {
                        try {
                            // Each frame is a 4-byte big-endian length (ByteBuffer's default
                            // order) followed by that many payload bytes.
                            readPosition = receiveMessageBuffer.position();
                            /**
                             * @Description 消息预处理 - 读取4字节的消息长度头
                             */
                            int messageDataLength = receiveMessageBuffer.getInt();
                            SDKLog.e("获取消息数据长度：" + messageDataLength);

                            // The test compares limit, not remaining, with length + 4. After an
                            // earlier frame, limit 30 passes a 20-byte frame starting at position
                            // 14 (30 >= 24), and the short get then throws
                            // BufferUnderflowException, which takes the rewind path.
                            if (messageDataLength > 0) {
                                /**
                                 * @Description buffer中未处理的数据足够进行消息包解析
                                 */
                                if (receiveMessageBuffer.limit() >= messageDataLength + 4) {
                                    byte[] messageData = new byte[messageDataLength];
                                    receiveMessageBuffer.get(messageData);
                                    /**
                                     * @Description 解析消息内容
                                     */
                                    NioMessage receivedMessage = (NioMessage) MessageCodecUtil.byteToObject(messageData, false);
                                    // A payload that does not decode is skipped; its bytes stay
                                    // consumed and parsing continues.
                                    if (receivedMessage != null) {
                                        SDKLog.e("消息解析成功，开始进行处理");
                                        switch (receivedMessage.messageType) {
                                            // 消息类型：通道操作类型消息
                                            case 256:
                                                /**
                                                 * @Description 获取事务处理类型OpType，Register实际的Channel通道事务处理对象
                                                 */
                                                if (!(receivedMessage instanceof NioOpTypeMessage)) {
                                                    // A 256-type message of any other class is ignored.
                                                    break;
                                                }
                                                NioOpTypeMessage optypeMessage = (NioOpTypeMessage) receivedMessage;
                                                SDKLog.i("收到消息：TYPE_MESSAGE_OPTYPE：" + optypeMessage.optype);
                                                // The key is cancelled and its unsent messages
                                                // dropped before the hand-off, so this selector
                                                // stops reporting the socket; the channel itself
                                                // stays open for its new owner.
                                                selectionKey.cancel();
                                                synchronized (MESSAGE_LIST) {
                                                    tosendMessageQueue.remove(selectionKey);
                                                }
                                                switch (optypeMessage.optype) {
                                                    // 消息通道
                                                    case 1:
                                                        SDKLog.i("CHANNEL_OP_TYPE_MESSAGE － 注册到消息通道");
                                                        // The socket goes to the message channel with no
                                                        // session ID.
                                                        messageChannel.newServerChannel(connectChannel);
                                                        break;
                                                    // 文件通道
                                                    case 2:
                                                        SDKLog.i("CHANNEL_OP_TYPE_FILE － 注册到文件通道");
                                                        // The file channel also receives the session ID
                                                        // carried by the op-type message.
                                                        fileChannel.newServerChannel(optypeMessage.sessionID, connectChannel);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    /**
                                     * @Description 处理完一次消息后判断是否还有下一次读取
                                     */
                                    if (receiveMessageBuffer.remaining() == 0) {
                                        SDKLog.e("当前数据都已解析完成，退出解析循环");
                                        // Once every byte is consumed the buffer is cleared for
                                        // the next read; otherwise the loop parses the next frame
                                        // from the current position.
                                        receiveMessageBuffer.clear();
                                        getNextMessage = false;
                                    }
                                    /**
                                     * @Description buffer中未处理的数据不足够进行消息包解析，需要继续接收数据
                                     */
                                } else {
                                    SDKLog.e("消息包数据还不完整，需要继续read数据，"
                                            + " selectionKeyInfo.receiveMessageBuffer.limit(): " + receiveMessageBuffer.limit()
                                            + " - messageDataLength: " + messageDataLength);
                                    // The frame is incomplete: position returns to its length
                                    // header, and compact moves the unread bytes to the front and
                                    // puts the buffer back in write mode.
                                    receiveMessageBuffer.position(readPosition);
                                    receiveMessageBuffer.compact();
                                    getNextMessage = false;
                                }
                            } else {
                                SDKLog.e("消息包长度读取错误，需要继续read数据，"
                                        + " readUnitSize: " + readUnitSize
                                        + " - messageDataLength: " + messageDataLength
                                        + " - receiveMessageBuffer.position: " + receiveMessageBuffer.position()
                                        + " - receiveMessageBuffer.position: " + receiveMessageBuffer.limit());
                                // A length of 0 or less takes the same rewind path, so those bytes
                                // stay at the buffer's front for the next read.
                                receiveMessageBuffer.position(readPosition);
                                receiveMessageBuffer.compact();
                                getNextMessage = false;
                            }
                        } catch (BufferUnderflowException e) {
                            SDKLog.e("消息包长度读取错误，读进来的字节数不足4，需要继续read数据");
                            // Fewer than 4 bytes (for the header) or fewer than the payload length
                            // remain. With frame start 14 and limit 30, compact keeps 16 bytes at
                            // positions 0 to 15 and the next read appends after them.
                            receiveMessageBuffer.position(readPosition);
                            receiveMessageBuffer.compact();
                            getNextMessage = false;
                        }
                    }
                } else if (readUnitSize == 0) {
                    // Nothing new was read: compact after flip restores write mode while keeping
                    // the unread bytes.
                    receiveMessageBuffer.compact();
                } else if (readUnitSize < 0) {
                    /**
                     * @Description 读取的data size数小于0，则说明当前通道已经被远程关闭，则本地关闭
                     */
                    SDKLog.i("当前通道远程被关闭，关闭本地通道， readsize < 0");
                    // read returns -1 at end of stream, meaning the peer closed its side, so the
                    // leftover bytes are dropped and the channel is closed.
                    receiveMessageBuffer.clear();
                    closeChannelSafely(selectionKey, false);
                }
            }
            /****************************************************************************************************
             ******************************************** 读取数据流程 — END ************************************
             ****************************************************************************************************/
        } else if (selectionKey.isWritable()) {
            /****************************************************************************************************
             ******************************************** 写入数据流程 — START **********************************
             ****************************************************************************************************/
            SDKLog.i("－－－ 进入Writable...");
            /**
             * @Description 获取当前SelectionKey对应的SocketChannel
             */
            SocketChannel connectChannel = (SocketChannel) selectionKey.channel();
            /**
             * @Description 当前发送消息队列不为空
             */
            if (this.haveNextMessage(selectionKey)) {
                // The message is polled off the queue even when its type is not 304, so other
                // types are discarded here without being sent.
                NioMessage nextMessage = this.getNextMessage(selectionKey);
                switch (nextMessage.messageType) {
                    /**
                     * @Description 消息类型：命令消息（发送通道类型请求）
                     */
                    case 304:
                        // The shared send buffer is rebuilt per frame as length then payload;
                        // prefix plus payload must fit its 16384 bytes, so at most 16380 payload
                        // bytes.
                        sendMessageBuffer.clear();
                        byte[] messageByte = MessageCodecUtil.objectToByte(nextMessage, false);
                        SDKLog.e("写入消息包数据长度： " + messageByte.length);
                        sendMessageBuffer.putInt(messageByte.length);
                        SDKLog.e("写入消息包数据");
                        sendMessageBuffer.put(messageByte);
                        sendMessageBuffer.flip();
                        // One write call is made; the result is not checked.
                        connectChannel.write(sendMessageBuffer);
                        SDKLog.i("发送通道类型请求的命令消息，请求对方操作类型 － TYPE_MESSAGE_COMMAND");
                        break;
                    default:
                        break;
                }
            }
            if (this.haveNextMessage(selectionKey)) {
                // WRITE interest is kept only while messages remain queued, so the selector stops
                // reporting this socket as writable once its queue is empty.
                selectionKey.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
                SDKLog.i("消息队列还有未发送完成的消息, 通道设置为：OP_WRITE | OP_READ");
            } else {
                selectionKey.interestOps(SelectionKey.OP_READ);
                SDKLog.i("消息队列为空，不需要再发送内容, 通道设置为：OP_READ");
            }
        }
    }

    /**
     * @param selectionKey
     * @param tosendMessage
     * @throws ClosedChannelException
     * @Description 新增本地消息发送队列
     */
    public void addMessage(SelectionKey selectionKey, NioMessage tosendMessage) throws ClosedChannelException {
        synchronized (MESSAGE_LIST) {
            // A key's queue list is created on its first message and reused after that, so
            // messages go out in the order they were added.
            LinkedList<NioMessage> message = tosendMessageQueue.get(selectionKey);
            if (message == null) {
                message = new LinkedList<NioMessage>();
                message.offer(tosendMessage);
                tosendMessageQueue.put(selectionKey, message);
            } else {
                message.offer(tosendMessage);
            }
            // Interest is widened under the lock, so a message added from another thread switches
            // on the writable path of the selector loop.
            selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            SDKLog.i("AcceptChannel - addMessage - add new message to send, change to OP_WRITE | OP_READ");
        }
    }

    /**
     * @param selectionKey
     * @Description 判断是否还有下一条消息
     */
    public boolean haveNextMessage(SelectionKey selectionKey) {
        synchronized (MESSAGE_LIST) {
            // Returns true only when the key has a list and the list holds at least one message.
            if (tosendMessageQueue.get(selectionKey) != null && tosendMessageQueue.get(selectionKey).size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param selectionKey
     * @Description 获取下一条待发送消息
     */
    public NioMessage getNextMessage(SelectionKey selectionKey) {
        synchronized (MESSAGE_LIST) {
            if (tosendMessageQueue.get(selectionKey) != null && tosendMessageQueue.get(selectionKey).size() > 0) {
                LinkedList<NioMessage> message = tosendMessageQueue.get(selectionKey);
                // poll takes the oldest message; an absent or empty list returns null instead.
                return message.poll();
            }
        }
        return null;
    }

}
