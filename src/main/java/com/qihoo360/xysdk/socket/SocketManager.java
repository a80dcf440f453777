/*
 * Facade that sends each socket operation to one of two shared managers, SocketServerManager or
 * SocketClientManager, chosen by the static iamServer flag that the last of createServer or
 * connectServer set. Outgoing SocketMessage objects are turned into JSON with Gson and sent as
 * strings. They go to the client whose host address equals message.toip, to all running clients,
 * or to all but one. Both setup methods replace out-of-range ports with 22360 and attach a
 * variable heartbeat built from the given bytes before starting or connecting.
 */
package com.qihoo360.xysdk.socket;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.qihoo360.qikulog.Log;
import com.qihoo360.xysdk.socket.callback.SocketClientCallback;
import com.qihoo360.xysdk.socket.callback.SocketServerCallback;
import com.qihoo360.xysdk.vendor.socket.server.SocketServerClient;

import java.util.ArrayList;

public class SocketManager {

    private static final String TAG = "SocketManager";
    private static SocketManager instance;
    /**
     * Chooses the server or client path in sendMessage and gates stopServer; neither stopServer
     * nor stopClient resets it.
     */
    private static boolean iamServer = false; //是否是服务器
    private static int defaultPort = 22360; //默认端口号
    public static SocketManager getInstance() {
        if (instance == null) {
            instance = new SocketManager();
        }
        return instance;
    }

    /**
     * 创建Server
     * @param port 监听端口
     * @param callBack 服务器回调
     * @param heartBeatContent 心跳报文
     */
    public void createServer(int port, SocketServerCallback callBack, byte[] heartBeatContent) {
        // Ports of 1024 and below, and 65535 itself, fall back to defaultPort: 80 becomes 22360,
        // while 8080 is kept.
        if (port <= 1024 || port >= 65535) {
            port = defaultPort;
        }
        // The heartbeat is configured on the newly created server before startServer, and the
        // callback is attached only after the server has started.
        SocketServerManager.getInstance().createServer(port);
        SocketServerManager.getInstance().setupVariableHeartBeat(SocketServerManager.getInstance().getSocketServer(),heartBeatContent);
        SocketServerManager.getInstance().startServer();
        SocketServerManager.getInstance().setSocketCallBack(callBack);
        iamServer = true;
    }

    /**
     * 连接服务器
     *
     * @param serverIp         服务器IP
     * @param port             服务器端口
     * @param timeOut          连接超时
     * @param callBack         客户端回调
     * @param heartBeatContent 心跳报文
     */
    public void connectServer(String serverIp, int port, int timeOut, SocketClientCallback callBack,  byte[]heartBeatContent) {
        Log.i(TAG, "connectServer " + serverIp +" " + port);
        if (port <= 1024 || port >= 65535) {
            port = defaultPort;
        }
        // An empty IP is only logged; the call still goes on to connect with it.
        if (TextUtils.isEmpty(serverIp)) {
            Log.e(TAG, "connect ip is null");
        }

        // The callback is stored before the client is created so the delegates find it; the
        // heartbeat is reapplied on every call, while the rest of the client setup runs only once.
        SocketClientManager.getInstance().setSocketCallBack(callBack);
        SocketClientManager.getInstance().createLocalSocketClient();
        SocketClientManager.getInstance().setupVariableHeartBeat(SocketClientManager.getInstance().getLocalSocketClient(), heartBeatContent);
        SocketClientManager.getInstance().connect(serverIp, port, timeOut);
        iamServer = false;
    }

    /**
     * 发送信息
     * @param message SocketMessage
     */
    public void sendMessage(SocketMessage message) {
        Gson gson =new Gson();
        String jsonMessage=gson.toJson(message);
        Log.d("sendMessage",jsonMessage);
        // In server mode only the client whose address equals message.toip receives the message;
        // in client mode toip is ignored.
        if (iamServer) {//如果自己是服务器
            ArrayList<SocketServerClient> socketServerClients = SocketServerManager.getInstance().getRunningSocketServerClients();
            if (socketServerClients != null && socketServerClients.size() > 0) {
                for (SocketServerClient socketServerClient : socketServerClients) {
                    // Compares the peer's numeric host address, sends to the first match only and
                    // then stops the loop.
                    if (socketServerClient.getAddress().getInetSocketAddress().getAddress().getHostAddress().equals(message.toip)) {
                        socketServerClient.sendString(jsonMessage);
                        break;
                    }
                }
            }
        } else {//自己是客户端
            // Client mode has a single connection, so the message always goes to the connected
            // server.
            SocketClientManager.getInstance().getLocalSocketClient().sendString(jsonMessage);
        }
    }

    /**
     * 发送给IP除外的所有客户端
     * @param message SocketMessage
     * @param outsideIp 除外IP
     */
    public void sendMessageToOtherClients(SocketMessage message, String outsideIp) {
        Gson gson =new Gson();
        String jsonMessage=gson.toJson(message);

        ArrayList<SocketServerClient> socketServerClients = SocketServerManager.getInstance().getRunningSocketServerClients();
        // Sends to every running client whose host address differs from outsideIp; a null
        // outsideIp matches no address, so every client receives the message.
        for (SocketServerClient socketServerClient : socketServerClients) {
            if (!socketServerClient.getAddress().getInetSocketAddress().getAddress().getHostAddress().equals(outsideIp)) {
                socketServerClient.sendString(jsonMessage);
            }
        }
    }

    /**
     * 发送给所有客户端
     * @param message SocketMessage
     */
    public void sendMessageAllClients(SocketMessage message) {
        Gson gson =new Gson();
        String jsonMessage=gson.toJson(message);

        ArrayList<SocketServerClient> socketServerClients = SocketServerManager.getInstance().getRunningSocketServerClients();
        // Each running client receives the same JSON string, serialized once above.
        for (SocketServerClient socketServerClient : socketServerClients) {
            socketServerClient.sendString(jsonMessage);
        }
    }

    private boolean iAmServer()
    {
        // Reads server mode from the server manager's live state rather than from iamServer: true
        // only while a server object exists and getIsRunning reports it running.
        return SocketServerManager.getInstance().getSocketServer()!=null&&SocketServerManager.getInstance().getIsRunning();
    }

    /**
     * 停止服务器
     */
    public void stopServer() {
        // Closes the server only when the last setup call was createServer.
        if (iamServer) {
            SocketServerManager.getInstance().closeSocketServer();
        }
    }

    /**
     * 停止Client
     */
    public void stopClient() {
        // The client object is kept after disconnecting, so a later connectServer reuses it.
        SocketClientManager.getInstance().getLocalSocketClient().disconnect();
    }

    /**
     * 关闭一个Client
     * @param clientIp clientIp
     */
    public void closeClient(String clientIp) {
        ArrayList<SocketServerClient> socketServerClients = SocketServerManager.getInstance().getRunningSocketServerClients();
        for (SocketServerClient socketServerClient : socketServerClients) {
            // getHostString is available only from API level 19, so levels 18 and below compare
            // the numeric getHostAddress instead; in both branches only the first matching client
            // is disconnected.
            if(Build.VERSION.SDK_INT>18) {
                if (socketServerClient.getAddress().getInetSocketAddress().getHostString().equals(clientIp)) {
                    socketServerClient.disconnect();
                    break;
                }
            }else
            {//之前版本的处理
                if (socketServerClient.getAddress().getInetSocketAddress().getAddress().getHostAddress().equals(clientIp)) {
                    socketServerClient.disconnect();
                    break;
                }
            }

        }
    }
}
