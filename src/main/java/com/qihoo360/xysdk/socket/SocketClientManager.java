/*
 * Builds and drives one shared socket client. createLocalSocketClient creates the SocketClient
 * once and gives it a default address, UTF-8 encoding and header-plus-segment packet framing. It
 * also registers delegates that turn connect, disconnect and non-heartbeat responses into calls on
 * the stored SocketClientCallback. One of the heartbeat setup methods is then applied, and connect
 * overwrites the address and timeout before opening the link. connect and the delegates read
 * localSocketClient and socketClientCallback, so setSocketCallBack and createLocalSocketClient
 * must run first, as SocketManager.connectServer does.
 */
package com.qihoo360.xysdk.socket;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;

import com.qihoo360.qikulog.Log;
import com.qihoo360.xysdk.socket.callback.SocketClientCallback;
import com.qihoo360.xysdk.vendor.socket.SocketClient;
import com.qihoo360.xysdk.vendor.socket.helper.SocketClientDelegate;
import com.qihoo360.xysdk.vendor.socket.helper.SocketClientReceivingDelegate;
import com.qihoo360.xysdk.vendor.socket.helper.SocketClientSendingDelegate;
import com.qihoo360.xysdk.vendor.socket.helper.SocketHeartBeatHelper;
import com.qihoo360.xysdk.vendor.socket.helper.SocketPacket;
import com.qihoo360.xysdk.vendor.socket.helper.SocketPacketHelper;
import com.qihoo360.xysdk.vendor.socket.helper.SocketResponsePacket;
import com.qihoo360.xysdk.vendor.socket.util.CharsetUtil;
import com.qihoo360.xysdk.vendor.socket.util.IPUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class SocketClientManager {

    private static final String TAG = "SocketClientManager";
    private static final int DEFAULT_PORT = 22360;
    /**
     * Initial connection timeout written by __i__setupAddress; connect later replaces it with its
     * own argument, raised to at least 5000 ms.
     */
    private static final int DEFAULT_TIMEOUT = 15000; //默认超时15秒
    /**
     * Lazily created by getInstance and shared by every caller, including SocketManager.
     */
    private static SocketClientManager instance = null;

    //心跳构建者接口
    public interface ClientHeartBeatBuilder {
        byte[] heartBeatConfig();
    }

    //自身的引用
    final SocketClientManager self =  this;

    //客户端回调
    private SocketClientCallback socketClientCallback;

    //暴露客户端Socket本地引用
    private SocketClient localSocketClient;
    /**
     * Returns null until createLocalSocketClient has run; after that it always returns the same
     * client.
     */
    public SocketClient getLocalSocketClient() {
        return localSocketClient;
    }

    /**
     * Read only by onResponse, to stamp the heartbeat log line with the current time.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("", Locale.getDefault()); //日期格式化

    public static SocketClientManager getInstance() {
        if (instance == null) {
            instance = new SocketClientManager();
        }
        return instance;
    }

    /**
     * 设置客户端回调
     * @param callBack 客户端callBack
     */
    public void setSocketCallBack(SocketClientCallback callBack) {
        socketClientCallback = callBack;
    }

    private ClientHeartBeatBuilder heartBeatBuilder;

    public void setHeartBeatBuilder(ClientHeartBeatBuilder builder) {
        heartBeatBuilder = builder;
    }

    /**
     * 连接服务器
     * @param ip 服务器IP
     * @param port 端口号
     * @param timeOut 连接超时时间
     */
    public void connect(String ip, int port, int timeOut) {
        // Overwrites the defaults written by __i__setupAddress; localSocketClient is null until
        // createLocalSocketClient has run, so that call must come first.
        self.localSocketClient.getAddress().setRemotePortWithInteger(port);
        self.localSocketClient.getAddress().setRemoteIP(ip);
        // The timeout is clamped from below only: 3000 becomes 5000, while 15000 or 60000 is kept
        // as given.
        if (timeOut < 5000) {
            //连接超时时间不得小于5000毫秒
            self.localSocketClient.getAddress().setConnectionTimeout(5000);
        } else {
            self.localSocketClient.getAddress().setConnectionTimeout(timeOut);
        }
        // The outcome reaches the SocketClientDelegate registered in createLocalSocketClient,
        // which forwards it to socketClientCallback.
        self.localSocketClient.connect();
    }

    /**
     * 创建一个本地客户端实例
     * @return {@link SocketClient}
     */
    @SuppressLint("SimpleDateFormat")
    public SocketClient createLocalSocketClient() {
        // The guard makes the method idempotent: later calls return the existing client without
        // reapplying setup or registering a second set of delegates, so settings changed
        // afterwards, such as heartbeat or address, are kept.
        if (localSocketClient == null)
        {
            localSocketClient = new SocketClient();
            // Both framing steps write to the same SocketPacketHelper, the sender step touching
            // only send settings and the receiver step only receive settings and the read
            // strategy.
            __i__setupAddress(localSocketClient);
            __i__setupEncoding(localSocketClient);
            __i__setupReadToTrailerForSender(localSocketClient);
            __i__setupReadToTrailerForReceiver(localSocketClient);

            //事件响应(连接、断开)
            localSocketClient.registerSocketClientDelegate(new SocketClientDelegate() {
                @Override
                public void onConnected(SocketClient client) {
                    Log.i(TAG, "SocketClient: onConnected");
                    // socketClientCallback has to be set before connecting;
                    // SocketManager.connectServer sets it before it creates the client.
                    socketClientCallback.onConnectedServer();
                }

                @Override
                public void onDisconnected(SocketClient client) {
                    Log.i(TAG, "SocketClient: onDisconnected");
                    socketClientCallback.onDisConnectedServer();
                }

                @Override
                public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {
                    Log.d(TAG, "SocketClient: onResponse:  [" + responsePacket.getMessage() + "]");
                    // Heartbeat packets are only logged and never forwarded, so
                    // onRecvServerMessage receives application data alone.
                    if (responsePacket.isHeartBeat()) {
                        Log.i(TAG, "SocketClient Recv HeartBeat Form["
                                + client.getAddress().getRemoteIP() + ":"
                                + client.getAddress().getRemotePort()
                                + "] Time:"
                                + formatter.format(new Date()));
                    } else {
                        Log.i(TAG, "SocketClient: onResponse Data:  [" + responsePacket.getMessage() + "]");
                        socketClientCallback.onRecvServerMessage(responsePacket.getMessage());
                    }
                }

            });

            //发送事件(一般忽略)
            localSocketClient.registerSocketClientSendingDelegate(new SocketClientSendingDelegate() {
                @Override
                public void onSendPacketBegin(SocketClient client, SocketPacket packet) {

                }
                @Override
                public void onSendingPacketInProgress(SocketClient client, SocketPacket packet, float progress, int sendedLength) {

                }
                @Override
                public void onSendPacketEnd(SocketClient client, SocketPacket packet) {

                }
                @Override
                public void onSendPacketCancel(SocketClient client, SocketPacket packet) {

                }
            });

            //接收事件(一般忽略)
            localSocketClient.registerSocketClientReceiveDelegate(new SocketClientReceivingDelegate() {
                @Override
                public void onReceivePacketBegin(SocketClient client, SocketResponsePacket packet) {

                }
                @Override
                public void onReceivingPacketInProgress(SocketClient client, SocketResponsePacket packet, float progress, int receivedLength) {

                }
                @Override
                public void onReceivePacketEnd(SocketClient client, SocketResponsePacket packet) {

                }
                @Override
                public void onReceivePacketCancel(SocketClient client, SocketResponsePacket packet) {

                }
            });
        }
        return localSocketClient;
    }
    
    private void __i__setupAddress(SocketClient socketClient) {
        // The default target is this device's local address on port 22360, given as a string;
        // connect replaces both.
        socketClient.getAddress().setRemoteIP(IPUtil.getLocalIPAddress(true));
        socketClient.getAddress().setRemotePort("22360");
        socketClient.getAddress().setConnectionTimeout(DEFAULT_TIMEOUT);
    }

    private void __i__setupEncoding(SocketClient socketClient) {
        // The header markers in this class are also encoded as UTF-8, so text messages and markers
        // use one charset.
        socketClient.setCharsetName("UTF-8");
    }

    /**
     * Sets fixed text heartbeats every 10 seconds: outgoing beats carry "HeartBeatForClient" and
     * incoming beats are recognised by the exact "HeartBeatForServer" bytes, not by head and tail
     * markers.
     */
    public void setupConstantHeartBeat(SocketClient socketClient)
    {
        socketClient.getHeartBeatHelper().setDefaultSendData(CharsetUtil.stringToData("HeartBeatForClient", "UTF-8"));
        socketClient.getHeartBeatHelper().setDefaultReceiveData(CharsetUtil.stringToData("HeartBeatForServer", "UTF-8"));
        socketClient.getHeartBeatHelper().setHeartBeatInterval(10 * 1000);
        socketClient.getHeartBeatHelper().setSendHeartBeatEnabled(true);

    }

    /**
     * Installs a builder and a matching checker that frame each beat as two marker bytes, a
     * payload and the same two marker bytes, sent every 10 seconds. heartBeatContent is read again
     * at every beat, and an empty array falls back to a formatted current time.
     */
    @SuppressLint("SimpleDateFormat")
    public void setupVariableHeartBeat(SocketClient socketClient, final byte[] heartBeatContent) {
        socketClient.getHeartBeatHelper().setSendDataBuilder(new SocketHeartBeatHelper.SendDataBuilder() {
            @Override
            public byte[] obtainSendHeartBeatData(SocketHeartBeatHelper helper) {
                byte[] heartBeatDataHead = new byte[] { (byte) 0x1F, (byte) 0x1F };
                byte[] heartBeatDataTail = new byte[] { (byte) 0x1F, (byte) 0x1F };
                SimpleDateFormat sdf = new SimpleDateFormat("");
                byte[] heartBeatInfo = CharsetUtil.stringToData(sdf.format(new Date()), "UTF-8");
                // A non-empty heartBeatContent replaces the time payload, so 3 bytes of content
                // give a beat of 2 + 3 + 2 = 7 bytes.
                if(heartBeatContent.length>0) {
                    heartBeatInfo= heartBeatContent;
                }
                // Layout is head at index 0, payload from index 2 and tail at 2 + payload length;
                // for a 3-byte payload the tail occupies indices 5 and 6.
                byte[] data = new byte[heartBeatDataHead.length + heartBeatDataTail.length+ heartBeatInfo.length];
                System.arraycopy(heartBeatDataHead, 0, data, 0, heartBeatDataHead.length);
                System.arraycopy(heartBeatInfo, 0, data, heartBeatDataHead.length, heartBeatInfo.length);
                System.arraycopy(heartBeatDataTail, 0, data, heartBeatDataHead.length + heartBeatInfo.length, heartBeatDataTail.length);
                return data;
            }
        });
        socketClient.getHeartBeatHelper().setReceiveHeartBeatPacketChecker(new SocketHeartBeatHelper.ReceiveHeartBeatPacketChecker(){
            @Override
            public boolean isReceiveHeartBeatPacket(SocketHeartBeatHelper helper, SocketResponsePacket packet){
                byte[] heartBeatDataHead = new byte[] { (byte) 0x1F, (byte) 0x1F };
                byte[] heartBeatDataTail = new byte[] { (byte) 0x1F, (byte) 0x1F };
                // Only the first two and last two bytes are compared and the middle is never
                // inspected, so any received packet that starts and ends with the marker counts as
                // a heartbeat and is kept from the callback.
                return (Arrays.equals(heartBeatDataHead, Arrays.copyOfRange(packet.getData(), 0, heartBeatDataHead.length))
                        &&Arrays.equals(heartBeatDataTail,Arrays.copyOfRange(packet.getData(), packet.getData().length-heartBeatDataTail.length, packet.getData().length)));
            }
        });
        // Same 10-second interval as setupConstantHeartBeat; sending is enabled only after the
        // builder and checker are installed.
        socketClient.getHeartBeatHelper().setHeartBeatInterval(10 * 1000);
        socketClient.getHeartBeatHelper().setSendHeartBeatEnabled(true);
    }
    //============ 包尾读取策略(发送) ===
    //发送包尾包头仅附加
    private void __i__setupReadToTrailerForSender(SocketClient socketClient) {
        // Each outgoing packet gets the UTF-8 bytes of "SocketHead" in front and no trailer, is
        // written in 1024-byte segments, and times out if sending exceeds 20 seconds.
        socketClient.getSocketPacketHelper().setSendTrailerData(new byte[] { });
        socketClient.getSocketPacketHelper().setSendHeaderData(CharsetUtil.stringToData("SocketHead", "UTF-8"));
        socketClient.getSocketPacketHelper().setSendSegmentLength(1024);
        socketClient.getSocketPacketHelper().setSendSegmentEnabled(true);
        socketClient.getSocketPacketHelper().setSendTimeout(20 * 1000);
        socketClient.getSocketPacketHelper().setSendTimeoutEnabled(true);
    }
    //============ 包尾读取策略(接收) ===
    //读取到包尾返回，抛弃包尾包头
    private void __i__setupReadToTrailerForReceiver(SocketClient socketClient) {
        // AutoReadToTrailer with an empty trailer, expecting the same "SocketHead" header that
        // __i__setupReadToTrailerForSender adds, with a 20-second receive timeout.
        socketClient.getSocketPacketHelper().setReadStrategy(SocketPacketHelper.ReadStrategy.AutoReadToTrailer);
        socketClient.getSocketPacketHelper().setReceiveTrailerData(new byte[] { });
        socketClient.getSocketPacketHelper().setReceiveHeaderData( CharsetUtil.stringToData("SocketHead", "UTF-8"));
        socketClient.getSocketPacketHelper().setReceiveTimeout(20 * 1000);
        socketClient.getSocketPacketHelper().setReceiveTimeoutEnabled(true);
    }

    //============ 包长度和数据(发送) ===
    //发送包长度之前，将长度封装
    private void __i__setupReadByLengthForSender(SocketClient socketClient) {
        //在发送Sending时，会先发送包长度，再发送真实数据
        //现在传输的数据长度就占用了4个字节
        //可以为发送的包长度指定单独的数据(包含长度的数据和真实数据)
        socketClient.getSocketPacketHelper().setSendPacketLengthDataConvertor(new SocketPacketHelper.SendPacketLengthDataConvertor() {
            @Override
            public byte[] obtainSendPacketLengthDataForPacketLength(SocketPacketHelper helper, int packetLength) {
                // Big-endian 4-byte length: 300 (0x0000012C) becomes the bytes 0x00, 0x00, 0x01,
                // 0x2C.
                byte[] data = new byte[4];
                data[3] = (byte)(packetLength & 0xFF);
                data[2] = (byte)((packetLength >> 8) & 0xFF);
                data[1] = (byte)((packetLength >> 16) & 0xFF);
                data[0] = (byte)((packetLength >> 24) & 0xFF);
                return data;
            }
        });


        //真实数据的包头数据
        socketClient.getSocketPacketHelper().setSendHeaderData(CharsetUtil.stringToData("SocketHead", "UTF-8"));
        //真实数据的包尾数据
        socketClient.getSocketPacketHelper().setSendTrailerData(new byte[] { });
        //发送真实数据时，会采用指定的包大小进行切割发送
        //切割包长度为1024
        socketClient.getSocketPacketHelper().setSendSegmentLength(1024);
        socketClient.getSocketPacketHelper().setSendSegmentEnabled(true);
        //发送超时时间30秒
        socketClient.getSocketPacketHelper().setSendTimeout(30 * 1000);
        //发送超时发生时，立即终止发送
        socketClient.getSocketPacketHelper().setSendTimeoutEnabled(true);
    }
    //============ 包长度和数据(接收) ===
    //接收到包长度数据之后，将长度剥出
    private void  __i__setupReadByLengthForReceiver(SocketClient socketClient) {
        //设置读取策略为包含长度和数据的接收
        socketClient.getSocketPacketHelper().setReadStrategy(SocketPacketHelper.ReadStrategy.AutoReadByLength);
        //在接收Receiving时，会先接收1个包的长度信息，再接收指定长度的数据
        //现在传输的数据长度就占用了4个字节
        socketClient.getSocketPacketHelper().setReceivePacketLengthDataLength(4);
        //可以为接收的包长度指定单独的转换器(包含长度的数据和真实数据)
        socketClient.getSocketPacketHelper().setReceivePacketDataLengthConvertor(new SocketPacketHelper.ReceivePacketDataLengthConvertor() {
            @Override
            public int obtainReceivePacketDataLength(SocketPacketHelper helper, byte[] packetLengthData) {
                // Inverse of the sender's encoding: bytes 0x00, 0x00, 0x01, 0x2C give 0x2C + (0x01
                // << 8) = 300, and the & 0xFF masks keep bytes above 0x7F from being
                // sign-extended.
                int packetLength = 0;
                packetLength = packetLength + ((packetLengthData[3] & 0xFF) );
                packetLength = packetLength + ((packetLengthData[2] & 0xFF) << 8);
                packetLength = packetLength + ((packetLengthData[1] & 0xFF) << 16);
                packetLength = packetLength + ((packetLengthData[0] & 0xFF) << 24);
                return packetLength;
            }
        });
        //指定的包头字节数据(或字符串数据)
        socketClient.getSocketPacketHelper().setReceiveHeaderData(CharsetUtil.stringToData("SocketClient:", "UTF-8"));
        //指定的包尾字节数据(或字符串数据)
        socketClient.getSocketPacketHelper().setReceiveTrailerData(new byte[] { });
        //接收超时时间20秒
        socketClient.getSocketPacketHelper().setReceiveTimeout(20 * 1000);
        //接收超时发生时，立即终止接收
        socketClient.getSocketPacketHelper().setReceiveTimeoutEnabled(true);
    }

    //============ 手动读取策略(发送) ===
    //手动处理拆包又组包
    private void __i__setupReadManuallyForSender(SocketClient socketClient) {
        //发送时，会采用指定的包大小进行切割发送
        //切割包长度为1024
        socketClient.getSocketPacketHelper().setSendSegmentLength(1024);
        // Manual mode still segments outgoing data into 1024-byte pieces; splitting and
        // reassembling received data is left to the caller.
        socketClient.getSocketPacketHelper().setSendSegmentEnabled(true);
        //发送超时20秒
        socketClient.getSocketPacketHelper().setSendTimeout(20 * 1000);
        //发送超时发生时，立即终止发送
        socketClient.getSocketPacketHelper().setSendTimeoutEnabled(true);
    }
    //============ 手动读取策略(接收) ===
    private void __i__setupReadManuallyForReceiver(SocketClient socketClient) {
        //读取策略为手动模式
        socketClient.getSocketPacketHelper().setReadStrategy(SocketPacketHelper.ReadStrategy.Manually);
    }
}
