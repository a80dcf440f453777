/*
 * Callback that receives the URL made for a shared file.
 */
package com.dalbemex.wifi.http;

public interface HttpFileResult {

	public void onFileUrlGen(String url);
}
