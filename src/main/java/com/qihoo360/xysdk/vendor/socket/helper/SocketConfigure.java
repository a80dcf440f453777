/*
 * Collects the settings for a socket connection (a charset name, an address, a packet helper and a
 * heart-beat helper) behind chained setters that each return this same instance. The address and
 * both helpers are stored as the result of calling copy() on the argument. A null argument to
 * those three setters therefore throws NullPointerException, and their getters return the stored
 * copy() result, not the caller's object.
 */
package com.qihoo360.xysdk.vendor.socket.helper;

public class SocketConfigure {

    final SocketConfigure self = this;
    private String charsetName;
    private SocketClientAddress address;
    private SocketPacketHelper socketPacketHelper;
    private SocketHeartBeatHelper heartBeatHelper;

    public SocketConfigure() {
    }

    public SocketConfigure setCharsetName(String charsetName) {
        this.charsetName = charsetName;
        return self;
    }

    public String getCharsetName() {
        return charsetName;
    }

    public SocketConfigure setAddress(SocketClientAddress address) {
        this.address = address.copy();
        return self;
    }

    public SocketClientAddress getAddress() {
        return address;
    }

    public SocketConfigure setSocketPacketHelper(SocketPacketHelper socketPacketHelper) {
        this.socketPacketHelper = socketPacketHelper.copy();
        return self;
    }

    public SocketPacketHelper getSocketPacketHelper() {
        return socketPacketHelper;
    }

    public SocketConfigure setHeartBeatHelper(SocketHeartBeatHelper heartBeatHelper) {
        this.heartBeatHelper = heartBeatHelper.copy();
        return self;
    }

    public SocketHeartBeatHelper getHeartBeatHelper() {
        return heartBeatHelper;
    }

}
