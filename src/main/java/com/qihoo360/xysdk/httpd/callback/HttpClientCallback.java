package com.qihoo360.xysdk.httpd.callback;

/** Download events of NanoHTTPClient requests; called on the thread of the requesting Handler. */
public interface HttpClientCallback {
	void onDownLoadOK(String ip, String filePath, String fileMd5);

	/** speed is the number of bytes received since the previous report. */
	void onDownLoadProgress(String ip, String fileName, String fileMd5, long totalSize, long currentSize, long speed);

	/** One file of an album stream has been stored. */
	void onDownLoadCountProgress(String ip, String fileName, String parentFileMd5, int currentCount, String subFileMd5,
			String fileType, String filePath);

	void onDownLoadCountOK(String ip, String fileName, String fileMd5);

	void onDownLoadError(String ip, String fileName, String fileMd5, int errorCode);
}
