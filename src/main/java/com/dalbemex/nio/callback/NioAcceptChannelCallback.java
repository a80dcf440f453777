/*
 * Callback invoked when a server socket channel is ready to accept.
 */
package com.dalbemex.nio.callback;

public interface NioAcceptChannelCallback {
	/**
	 * 当ServerSocketChannel是ACCEPT状态时，调用此函数
	 * 
	 */
	public void onServerAcceptReady();
}
