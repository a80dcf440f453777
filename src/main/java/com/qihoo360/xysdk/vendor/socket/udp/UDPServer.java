/*
 * Listens for UDP datagrams on a fixed port, strips a two-byte frame from each end, and parses the
 * rest as JSON into a UDPClient.UDPObj. A "Search" or "Connect" command then posts a Message to
 * the Handler, which passes the decoded data to the registered UDPServerCallback on the Handler's
 * thread. run() blocks on the receiving thread and loops while life is true. Calling
 * setLife(false) from another thread ends the loop only after the blocking receive returns. The
 * socket is closed when run() exits.
 */
package com.qihoo360.xysdk.vendor.socket.udp;

import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.qihoo360.feichuan.model.User;
import com.qihoo360.feichuan.util.OSUtils;
import com.qihoo360.qikulog.Log;
import com.qihoo360.xysdk.vendor.socket.util.CharsetUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

public class UDPServer implements Runnable {
    private static final int PORT = 6000;
    /**
     * Single receive buffer reused by the one packet for every datagram.
     */
    private byte[] msg = new byte[1024];
    /**
     * Volatile so that a setLife(false) made on another thread is seen by the receive loop.
     */
    private volatile boolean life = true;
    private UDPServerCallback udpServerCallback;

    public boolean isLife() {
        return life;
    }

    public void setLife(boolean life) {
        this.life = life;
    }

    public UDPServerCallback getUdpServerCallback() {
        return udpServerCallback;
    }

    public void setUdpServerCallback(UDPServerCallback udpServerCallback) {
        this.udpServerCallback = udpServerCallback;
    }

    @Override
    public void run() {
        DatagramSocket dSocket = null;
        DatagramPacket dPacket = new DatagramPacket(msg, msg.length);// 用接收网络数据的字节数组构造数据报
        // reuse is fixed at false, so the bind block below always runs.
        boolean reuse = false;
        if (!reuse) {
            try {

                /* bind is must */
                dSocket = new DatagramSocket(null);
                // Reuse must be set before binding, which is why the socket is created unbound
                // with a null address.
                dSocket.setReuseAddress(true);
                // When the host.local system property is set, the socket binds to that address;
                // otherwise it binds to the wildcard address on PORT.
                String local = System.getProperty("host.local");
                dSocket.bind(local == null ? new InetSocketAddress(PORT) : new InetSocketAddress(local, PORT));
            } catch (Exception e) {
                Log.e("UDPServer", e.getLocalizedMessage());
                e.printStackTrace();
                if (dSocket != null) {
                    dSocket.close();
                }
                // On any setup failure run() ends without listening, and life stays true.
                return;
            }
        }

        // life 为真时服务器一直循环，等待接收数据报
        try {
        while (life) {
            try {

                dSocket.receive(dPacket);// 先接收数据报文
                // Keeps only the received bytes; for example, a 30-byte datagram gives a 30-byte
                // array, not 1024 bytes.
                byte[] data = Arrays.copyOf(dPacket.getData(), dPacket.getLength());
                // 数据长度不足以包含头尾时忽略
                if (data.length < 4) {
                    continue;
                }
                Gson gson = new Gson();
                // parseData drops the first two and last two bytes; for example, 10 bytes leave
                // bytes 2 to 7, six bytes of JSON.
                String json = CharsetUtil.dataToString(parseData(data), "UTF-8");
                Log.d("UDPServer", "json: " + json);
                // data inside UDPObj is itself a JSON string, parsed a second time below.
                // Malformed JSON raises a JsonParseException, which is logged by the outer catch.
                UDPClient.UDPObj obj = gson.fromJson(json, UDPClient.UDPObj.class);
                if (obj == null || obj.cmd == null) {
                    continue;
                }
                if (obj.cmd.equals("Search")) {
                    User user = gson.fromJson(obj.data, User.class);

                    // 忽略自己发出的
                    if (user != null && user.ipAddr != null && !user.ipAddr.equals(OSUtils.getLocalIpAll())) {

                        // Hands off to the Handler so that the callback runs on the Handler's
                        // thread rather than this receiving thread; what 111 marks a search
                        // result.
                        Message message = new Message();
                        message.what = 111;
                        message.obj = user;
                        handler.sendMessage(message);
                    }
                } else if (obj.cmd.equals("Connect")) {
                    // A null cdata or null fromIp throws here and is swallowed, so only that
                    // packet is dropped and the loop goes on.
                    try {

                        UDPClient.UDPConnectData cdata = gson.fromJson(obj.data, UDPClient.UDPConnectData.class);
                        if (!cdata.fromIp.equals(OSUtils.getLocalIpAll())) {

                            Message message = new Message();
                            message.what = 112;
                            message.obj = cdata;
                            handler.sendMessage(message);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (IOException e) {
                // Receive errors are logged and the loop continues with the next datagram.
                Log.e("UDPServer", "ERROR=" + e.getLocalizedMessage());
            } catch (JsonParseException e) {
                Log.e("UDPServer", "ERROR=" + e.getLocalizedMessage());
            }

        }
        } finally {
            // Runs when life turns false, or when an unchecked exception other than
            // JsonParseException escapes the loop and ends run().
            dSocket.close();
        }
    }

    /**
     * Built with the no-argument Handler constructor when the object is created, so it uses the
     * Looper of the constructing thread. That thread must have a Looper.
     */
    Handler handler = new Handler() {
        public void dispatchMessage(android.os.Message msg) {
            switch (msg.what) {
                case 111:
                    User user = (User) msg.obj;
                    // The callback is read at dispatch time, and the event is dropped if none is
                    // set.
                    if (getUdpServerCallback() != null) {
                        getUdpServerCallback().onSearchedUser(user);
                    }
                    break;
                case 112:
                    UDPClient.UDPConnectData cdata = (UDPClient.UDPConnectData) msg.obj;
                    if (getUdpServerCallback() != null) {
                        getUdpServerCallback().onConnecctOneWifiServer(cdata.fromIp, cdata.toIp, cdata.userIcon, cdata.userName);
                    }
                    break;
            }
        }
    };

    /**
     * 校验数据头尾是否合法
     */
    private boolean isTrue(byte[] data) {
        byte[] heartBeatPrefix = {(byte) 0x1f, (byte) 0x1f};
        byte[] heartBeatSuffix = {(byte) 0x1f, (byte) 0x1f};

        boolean flag = Arrays.equals(heartBeatPrefix, Arrays.copyOfRange(data, 0, heartBeatPrefix.length))
                && Arrays.equals(heartBeatSuffix, Arrays.copyOfRange(data, data.length - heartBeatSuffix.length, data.length));
        return flag;
    }

    /**
     * 剔除信息头尾，得到用户数据
     */
    private byte[] parseData(byte[] data) {
        byte[] heartBeatPrefix = {(byte) 0x1f, (byte) 0x1f};
        byte[] heartBeatSuffix = {(byte) 0x1f, (byte) 0x1f};

        // Needs at least four bytes, which run() checks first. Exactly four bytes give an empty
        // payload.
        byte[] nData = Arrays.copyOfRange(data, heartBeatPrefix.length, data.length - heartBeatSuffix.length);
        return nData;
    }


    /**
     * Both methods are called on the Handler's thread, one per accepted datagram.
     */
    public interface UDPServerCallback {
        void onSearchedUser(final User user);

        void onConnecctOneWifiServer(String fromIp, String toIp, String userIcon, String userName);
    }
}
