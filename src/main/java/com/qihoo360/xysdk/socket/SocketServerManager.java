/*
 * Runs one process-wide TCP socket server that accepts clients, keeps each connected client in a
 * list, and relays JSON text messages between them. A message whose toip equals this device's
 * local IP goes to the registered callback; any other toip is forwarded to the connected client
 * with that host address. createServer builds the server with UTF-8 encoding, header-based send
 * and receive framing and a server delegate, and startServer must follow it to read the local IP
 * and listen on the stored port. The callback must be set before clients connect, because the
 * delegates call it without a null check.
 */
package com.qihoo360.xysdk.socket;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.qihoo360.qikulog.Log;
import com.qihoo360.xysdk.socket.callback.SocketServerCallback;
import com.qihoo360.xysdk.vendor.socket.SocketClient;
import com.qihoo360.xysdk.vendor.socket.helper.SocketClientDelegate;
import com.qihoo360.xysdk.vendor.socket.helper.SocketClientReceivingDelegate;
import com.qihoo360.xysdk.vendor.socket.helper.SocketClientSendingDelegate;
import com.qihoo360.xysdk.vendor.socket.helper.SocketHeartBeatHelper;
import com.qihoo360.xysdk.vendor.socket.helper.SocketPacket;
import com.qihoo360.xysdk.vendor.socket.helper.SocketPacketHelper;
import com.qihoo360.xysdk.vendor.socket.helper.SocketResponsePacket;
import com.qihoo360.xysdk.vendor.socket.server.SocketServer;
import com.qihoo360.xysdk.vendor.socket.server.SocketServerClient;
import com.qihoo360.xysdk.vendor.socket.server.SocketServerDelegate;
import com.qihoo360.xysdk.vendor.socket.util.CharsetUtil;
import com.qihoo360.xysdk.vendor.socket.util.IPUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class SocketServerManager {
	private static final String TAG = "SocketServerManager";

	// 单例
	private static SocketServerManager instance = null;
	/**
	 * Lets the anonymous delegates below reach this manager's methods and formatter.
	 */
	final SocketServerManager self = this;

	private int port;
	private SocketServer socketServer;
	private SocketServerCallback socketCallback;

	/**
	 * Stays null until the first client connects, so getRunningSocketServerClients returns null
	 * before that.
	 */
	private ArrayList<SocketServerClient> runningSocketServerClients;
	/**
	 * Set to true when createSocketServer builds a server, and to false by closeSocketServer or
	 * when the server reports it stopped listening; startServer does not change it.
	 */
	private boolean isRunning = false;
	private ServerHeartBeatBuilder heartBeatBuilder;

	private SimpleDateFormat formatter = new SimpleDateFormat("", Locale.getDefault());

	/**
	 * Empty until startServer runs; onResponse compares it with the toip of each incoming message
	 * to choose between local delivery and forwarding.
	 */
	private String serverIp = "";

	// 通过单例模式获取实例
	public static SocketServerManager getInstance() {
		if (SocketServerManager.instance == null) {
			SocketServerManager.instance = new SocketServerManager();
		}
		return SocketServerManager.instance;
	}

	public void setRunning(boolean b) {
		this.isRunning = b;
	}

	public boolean getIsRunning() {
		return this.isRunning;
	}

	public void setSocketCallBack(SocketServerCallback socketCallback) {
		this.socketCallback = socketCallback;
	}

	public void setHeartBeatBuilder(ServerHeartBeatBuilder builder) {
		this.heartBeatBuilder = builder;
	}

	// 创建服务器
	public void createServer(int port) {
		// If a server already exists, createSocketServer reuses it, so calling this again only
		// changes the port that the next startServer listens on.
		this.port = port;
		createSocketServer();
	}

	// 启动服务器
	public void startServer() {
		// Does nothing before createServer or after closeSocketServer. The IP is read at each
		// start, so routing uses the current address.
		if (getSocketServer() != null) {
			serverIp = IPUtil.getLocalIPAddress(true);
			socketServer.beginListenFromPort(port);
			Log.i(TAG, "beginListen port= " + port + "" + serverIp);
		}
	}

	public SocketServer getSocketServer() {
		return socketServer;
	}

	public void closeSocketServer() {
		if (socketServer != null) {
			socketServer.stopListen();
		}
		this.setRunning(false);
		// Clearing the reference makes the next createServer build a fresh server with new
		// delegates; the client list is kept.
		socketServer = null;
	}

	// SocketServer
	protected SocketServer createSocketServer() {
		Log.e(TAG, "createSocketServer " + socketServer);
		// Framing and encoding are set up before the delegate is registered and before any
		// listening starts.
		if (socketServer == null) {
			socketServer = new SocketServer();

			// 设置编码
			__i__setupEncoding(socketServer);

			// 设置ReadToTrailer截取发送数据
			__i__setupReadToTrailerForSender(socketServer);

			// 设置ReadToTrailer截取接收数据
			__i__setupReadToTrailerForReceiver(socketServer);

			// register delegate
			socketServer.registerSocketServerDelegate(new SocketServerDelegate() {
				@Override
				public void onServerBeginListen(SocketServer socketServer, int port) {
					Log.d(TAG, "SocketServer: begin listen " + port);
				}

				@Override
				public void onServerStopListen(SocketServer socketServer, int port) {
					Log.d(TAG, "SocketServer: stop listen " + port);
					self.setRunning(false);
				}

				@Override
				public void onClientConnected(SocketServer socketServer, SocketServerClient socketServerClient) {
					Log.d(TAG, "SocketServer: onClientConnected");
					// Per-client delegates are attached before the callback is told about the new
					// client.
					self.setServerListeningSocketServerClient(socketServerClient);
					socketCallback.onClientConnected(socketServerClient.getAddress().getRemoteIP());
				}

				@Override
				public void onClientDisconnected(SocketServer socketServer, SocketServerClient socketServerClient) {
					Log.i(TAG, "SocketServer: onClientDisconnected");
					// Both this method and the per-client onDisconnected remove the client, and
					// whichever runs second finds it already gone; passing null below is ignored
					// by setServerListeningSocketServerClient.
					if (runningSocketServerClients.contains(socketServerClient)) {
						runningSocketServerClients.remove(socketServerClient);
					}
					self.setServerListeningSocketServerClient(null);
				}
			});

			self.setRunning(true);
		}
		return socketServer;
	}

	public ArrayList<SocketServerClient> getRunningSocketServerClients() {
		return runningSocketServerClients;
	}

	protected SocketServerManager setServerListeningSocketServerClient(SocketServerClient socketServerClient) {
		if (socketServerClient != null) {
			if (runningSocketServerClients == null) {
				runningSocketServerClients = new ArrayList<SocketServerClient>();
			}
			// Adds the client without a duplicate check.
			runningSocketServerClients.add(socketServerClient);

			socketServerClient.registerSocketClientDelegate(new SocketClientDelegate() {
				@Override
				public void onConnected(SocketClient client) {
					Log.i(TAG, "SocketServerClient: onConnected");
				}

				@Override
				public void onDisconnected(SocketClient client) {
					Log.i(TAG, "SocketServerClient: onDisconnected");
					Log.e(TAG, "onDisconnected->" + client.getAddress().getRemoteIP() + ","
							+ client.getAddress().getInetSocketAddress().getAddress().getHostAddress());
					// The callback is told before the client is removed from the list.
					socketCallback.onClientDisConnected(client.getAddress().getRemoteIP());
					if (runningSocketServerClients.contains(client)) {
						runningSocketServerClients.remove(client);
					}
				}

				@SuppressLint("SimpleDateFormat")
				@Override
				public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {
					Log.i(TAG, "SocketServer: onResponse:  [" + responsePacket.getMessage() + "]");
					// Heart-beat packets are only logged and never reach the callback or get
					// forwarded.
					if (responsePacket.isHeartBeat()) {
						Log.i(TAG, "SocketServer Recv HeartBeat Form[" + client.getAddress().getRemoteIP()
								+ ":" + client.getAddress().getRemotePort() + "] Time:"
								+ self.formatter.format(new Date()));
					} else {
						String message = responsePacket.getMessage();
						byte[] data = responsePacket.getData();
						try {
							if (message != null && message.length() > 0) {
								Gson gson = new Gson();
								SocketMessage socketmessage = gson.fromJson(message, SocketMessage.class);
								Log.i(TAG, "SocketServer: SocketMessage:  serverIp:" + serverIp + " serverIp:"
										+ socketmessage.toip);
								if (socketmessage.toip.equals(serverIp)) {
									socketCallback.onRecvClientMessage(responsePacket.getMessage());
								} else {
									// 转发给目标地址对应的客户端
									ArrayList<SocketServerClient> runningSocketServerClients = SocketServerManager
											.getInstance().getRunningSocketServerClients();
									// Sends only to the first client whose host address matches.
									// If none matches, the message is dropped with no log.
									for (SocketServerClient tempClient : runningSocketServerClients) {
										if (tempClient.getAddress().getInetSocketAddress().getAddress().getHostAddress()
												.equals(socketmessage.toip)) {
											// Forwards the original JSON text unchanged.
											tempClient.sendString(message);
											break;
										}
									}
								}
							} else if (data != null && data.length > 0) {

							}
						} catch (Exception e) {
							Log.e(TAG, message.toString() + " " + e.getLocalizedMessage());
						}
					}
				}
			});

			// These sending hooks only log each packet's hash code.
			socketServerClient.registerSocketClientSendingDelegate(new SocketClientSendingDelegate() {
				@Override
				public void onSendPacketBegin(SocketClient client, SocketPacket packet) {
					Log.d(TAG, "SocketServerClient: onSendPacketBegin: " + Long.toString(packet.hashCode()));
				}

				@Override
				public void onSendPacketCancel(SocketClient client, SocketPacket packet) {
					Log.d(TAG, "SocketServerClient: onSendPacketCancel: " + Long.toString(packet.hashCode()));
				}

				@Override
				public void onSendingPacketInProgress(SocketClient client, SocketPacket packet, float progress,
						int sendedLength) {
					Log.d(TAG, "SocketServerClient: onSendingPacketInProgress: " + Long.toString(packet.hashCode())
							+ " : " + progress + " : " + sendedLength);
				}

				@Override
				public void onSendPacketEnd(SocketClient client, SocketPacket packet) {
					Log.d(TAG, "SocketServerClient: onSendPacketEnd: " + Long.toString(packet.hashCode()));
				}
			});

			socketServerClient.registerSocketClientReceiveDelegate(new SocketClientReceivingDelegate() {
				@Override
				public void onReceivePacketBegin(SocketClient client, SocketResponsePacket packet) {
					Log.d(TAG, "SocketServerClient: onReceivePacketBegin: " + Long.toString(packet.hashCode()));
				}

				@Override
				public void onReceivePacketEnd(SocketClient client, SocketResponsePacket packet) {
					Log.d(TAG, "SocketServerClient: onReceivePacketEnd: " + Long.toString(packet.hashCode()));
				}

				@Override
				public void onReceivePacketCancel(SocketClient client, SocketResponsePacket packet) {
					Log.d(TAG, "SocketServerClient: onReceivePacketCancel: " + Long.toString(packet.hashCode()));
				}

				@Override
				public void onReceivingPacketInProgress(SocketClient client, SocketResponsePacket packet,
						float progress, int receivedLength) {
					Log.d(TAG, "SocketServerClient: onReceivingPacketInProgress: " + Long.toString(packet.hashCode())
							+ " : " + progress + " : " + receivedLength);
				}
			});
		}
		return this;
	}

	// 设置socket server transfer 使用的编码格式
	private void __i__setupEncoding(SocketServer socketServer) {
		// Sets the charset used when the server converts between strings and bytes.
		socketServer.setCharsetName("UTF-8");
	}

	// 配置心跳包
	public void setupConstantHeartBeat(SocketServer socketServer) {
		socketServer.getHeartBeatHelper().setDefaultSendData(
				CharsetUtil.stringToData("HeartBeatForServer", "UTF-8"));
		socketServer.getHeartBeatHelper().setDefaultReceiveData(
				CharsetUtil.stringToData("HeartBeatForClient", "UTF-8"));
		socketServer.getHeartBeatHelper().setHeartBeatInterval(10 * 1000);
		socketServer.getHeartBeatHelper().setSendHeartBeatEnabled(true);
	}

	// 配置心跳包
	public void setupVariableHeartBeat(SocketServer socketServer, final byte[] heartBeat) {
		// Each heart-beat is a two-byte marker, then the payload, then the same marker. The
		// payload is heartBeat when it is non-empty, and otherwise the current time formatted by
		// sdf. For example, a 3-byte heartBeat yields a 7-byte packet with the payload at indices
		// 2 to 4.
		socketServer.getHeartBeatHelper().setSendDataBuilder(new SocketHeartBeatHelper.SendDataBuilder() {
			@Override
			public byte[] obtainSendHeartBeatData(SocketHeartBeatHelper helper) {
				byte[] f = new byte[] { 0x1f, 0x1f };
				byte[] e = new byte[] { 0x1f, 0x1f };

				SimpleDateFormat sdf = new SimpleDateFormat("");
				byte[] m = CharsetUtil.stringToData(sdf.format(new Date()), "UTF-8");

				if (heartBeat.length > 0) {
					m = heartBeat;
				}

				byte[] shb = new byte[f.length + e.length + m.length];

				System.arraycopy(f, 0, shb, 0, f.length);
				System.arraycopy(m, 0, shb, f.length, m.length);
				System.arraycopy(e, 0, shb, f.length + m.length, e.length);

				return shb;
			}
		});

		socketServer.getHeartBeatHelper().setReceiveHeartBeatPacketChecker(
				new SocketHeartBeatHelper.ReceiveHeartBeatPacketChecker() {
			@Override
			public boolean isReceiveHeartBeatPacket(SocketHeartBeatHelper helper, SocketResponsePacket packet) {
				byte[] f = new byte[] { 0x1f, 0x1f };
				byte[] e = new byte[] { 0x1f, 0x1f };

				// A packet counts as a heart-beat when its first two bytes and its last two bytes
				// both equal the marker, the same layout the send builder produces.
				return Arrays.equals(f, Arrays.copyOfRange(packet.getData(), 0, f.length)) &&
						Arrays.equals(e,
								Arrays.copyOfRange(packet.getData(), packet.getData().length - e.length,
										packet.getData().length));
			}
		});

		// Same 10-second interval as the constant variant.
		socketServer.getHeartBeatHelper().setHeartBeatInterval(10 * 1000);
		socketServer.getHeartBeatHelper().setSendHeartBeatEnabled(true);
	}

	// ReadToTrailer，发送数据截取
	private void __i__setupReadToTrailerForSender(SocketServer socketServer) {
		// Every sent packet is prefixed with the "SocketHead" header and has an empty trailer.
		// Packets are split into 1024-byte segments, and sends time out after 20 seconds.
		socketServer.getSocketPacketHelper().setSendTrailerData(new byte[] {});
		socketServer.getSocketPacketHelper().setSendHeaderData(CharsetUtil.stringToData("SocketHead", "UTF-8"));
		socketServer.getSocketPacketHelper().setSendSegmentLength(1024);
		socketServer.getSocketPacketHelper().setSendSegmentEnabled(true);
		socketServer.getSocketPacketHelper().setSendTimeout(20 * 1000);
		socketServer.getSocketPacketHelper().setSendTimeoutEnabled(true);
	}

	// ReadToTrailer，接收数据截取
	private void __i__setupReadToTrailerForReceiver(SocketServer socketServer) {
		// 接收数据
		socketServer.getSocketPacketHelper().setReadStrategy(SocketPacketHelper.ReadStrategy.AutoReadToTrailer);
		// The receive side expects the same "SocketHead" header that the sender writes, with a
		// 20-second receive timeout.
		socketServer.getSocketPacketHelper().setReceiveTrailerData(new byte[] {});
		socketServer.getSocketPacketHelper().setReceiveHeaderData(CharsetUtil.stringToData("SocketHead", "UTF-8"));
		socketServer.getSocketPacketHelper().setReceiveTimeout(20 * 1000);
		socketServer.getSocketPacketHelper().setReceiveTimeoutEnabled(true);
	}

	// ReadByLength，发送数据+LEN截取
	private void __i__setupReadByLengthForSender(SocketServer socketServer) {
		// 发送数据
		socketServer.getSocketPacketHelper().setSendPacketLengthDataConvertor(
				new SocketPacketHelper.SendPacketLengthDataConvertor() {
					@Override
					public byte[] obtainSendPacketLengthDataForPacketLength(SocketPacketHelper helper,
							int packetLength) {
						// Writes the length big-endian. For example, 300 (0x012C) becomes {0, 0,
						// 1, 44}.
						byte body[] = new byte[4];
						body[3] = (byte) (packetLength & 0xff);
						body[2] = (byte) ((packetLength >> 8) & 0xff);
						body[1] = (byte) ((packetLength >> 16) & 0xff);
						body[0] = (byte) ((packetLength >> 24) & 0xff);
						return body;
					}
				});
		socketServer.getSocketPacketHelper().setSendHeaderData(CharsetUtil.stringToData("SocketHead", "UTF-8"));
		socketServer.getSocketPacketHelper().setSendTrailerData(new byte[] {});
		socketServer.getSocketPacketHelper().setSendSegmentLength(1024);
		socketServer.getSocketPacketHelper().setSendSegmentEnabled(true);
		socketServer.getSocketPacketHelper().setSendTimeout(20 * 1000);
		socketServer.getSocketPacketHelper().setSendTimeoutEnabled(true);
	}

	// ReadByLength，接收数据+LEN截取
	private void __i__setupReadByLengthForReceiver(SocketServer socketServer) {
		// 接收数据
		socketServer.getSocketPacketHelper().setReadStrategy(SocketPacketHelper.ReadStrategy.AutoReadByLength);
		// The length field is 4 bytes long, which matches the encoder above.
		socketServer.getSocketPacketHelper().setReceivePacketLengthDataLength(4);
		socketServer.getSocketPacketHelper().setReceivePacketDataLengthConvertor(
				new SocketPacketHelper.ReceivePacketDataLengthConvertor() {
					@Override
					public int obtainReceivePacketDataLength(SocketPacketHelper helper, byte[] packetLengthData) {
						// Inverse of the sender's encoding: {0, 0, 1, 44} gives 44 + (1 << 8) =
						// 300. Each byte is masked with 0xff so that bytes at or above 0x80 are
						// not sign-extended.
						int packetLength = 0;
						packetLength += (packetLengthData[3] & 0xff);
						packetLength += ((packetLengthData[2] & 0xff) << 8);
						packetLength += ((packetLengthData[1] & 0xff) << 16);
						packetLength += ((packetLengthData[0] & 0xff) << 24);
						return packetLength;
					}
				});
		// This receive header differs from the "SocketHead" header that the sender writes.
		socketServer.getSocketPacketHelper().setReceiveHeaderData(CharsetUtil.stringToData("SocketClient:", "UTF-8"));
		socketServer.getSocketPacketHelper().setReceiveTrailerData(new byte[] {});

		socketServer.getSocketPacketHelper().setReceiveTimeout(20 * 1000);
		socketServer.getSocketPacketHelper().setReceiveTimeoutEnabled(true);
	}

	// 手动接收发送数据
	private void __i__setupReadManuallyForSender(SocketServer socketServer) {
		// Sets only segmenting and the send timeout; no header or trailer is configured here.
		socketServer.getSocketPacketHelper().setSendSegmentLength(1024);
		socketServer.getSocketPacketHelper().setSendSegmentEnabled(true);
		socketServer.getSocketPacketHelper().setSendTimeout(20 * 1000);
		socketServer.getSocketPacketHelper().setSendTimeoutEnabled(true);
	}

	// 手动接收发送数据
	private void __i__setupReadManuallyForReceiver(SocketServer socketServer) {
		// With the Manually strategy, the helper does not frame incoming data on its own.
		socketServer.getSocketPacketHelper().setReadStrategy(SocketPacketHelper.ReadStrategy.Manually);
	}

	// 心跳包配置
	public interface ServerHeartBeatBuilder {
		byte[] heartBeatConfig();
	}
}
