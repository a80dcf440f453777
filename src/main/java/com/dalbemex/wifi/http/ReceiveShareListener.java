/*
 * Receives download progress with the total file size, then either the finished file or a failure.
 */
package com.dalbemex.wifi.http;

import java.io.File;

public interface ReceiveShareListener {

	public void onUpdateProgress(float progress, long fileSize);

	public void onFinish(File file);

	public void onFailed();
}
