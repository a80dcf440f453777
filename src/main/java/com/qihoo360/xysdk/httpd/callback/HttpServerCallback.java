package com.qihoo360.xysdk.httpd.callback;

import com.qihoo360.feichuan.model.History_FileInfo;

import java.util.List;

/** Send events of NanoHTTPD responses; called on the server's connection thread. */
public interface HttpServerCallback {
	void onSendOK(String ip, String fileName, String fileMd5);

	/** currentSize and totalSize count from the start of the file (a resumed send starts above 0); speed is the number of bytes sent since the previous report. */
	void onSendProgress(String ip, String fileName, String fileMd5, long currentSize, long totalSize, long speed);

	/** One child of an album stream has been sent; currentCount counts the children sent so far. */
	void onSendCountOK(String ip, String fileName, String parentFileMd5, int currentCount, String subFileMd5);

	/** The album stream is complete. */
	void onSendFilesCountOK(List<History_FileInfo> files, int currentCount, String parentFileMd5);
}
