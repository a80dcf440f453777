package com.qihoo360.xysdk.socket;

/**
 * One JSON message (Gson) between group members: cmd names the action, data carries its JSON payload,
 * fromip/toip the sender and the addressee (the server relays by toip; "all" for everyone).
 */
public class SocketMessage {
	public String cmd;
	public String data;
	public String fromip;
	public String toip;
}
