/*
 * Contract for fetching a named share, or its thumbnail, from a URL, with progress and outcome
 * sent to a ReceiveShareListener.
 */
package com.dalbemex.wifi.http;

public interface HttpDownloadFile {

	public void downloadShare(String sharename, String url, ReceiveShareListener FileListen);
	
	public void downloadThumb(String sharename, String url, ReceiveShareListener FileListen);
}
