/*
 * Downloads one URL into a file and reports the outcome to an HttpClientCallback. The constructor
 * creates the needed directories and opens an append-mode stream on a "_temp" sibling of the
 * target file. run() hands that stream and mRange to a new HttpEngineLite, and turns each engine
 * event into a Message posted to mHandler, which calls the callback. On success the temp file is
 * renamed to the target. On stop, success or error, this request's id is removed from
 * NanoHTTPClient's request map.
 */
package com.qihoo360.xysdk.httpd.client;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo360.xysdk.httpd.callback.HttpClientCallback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

public class HttpClientRequest extends HttpClientUtil {
    private static final int ON_DOWNLOAD_OK = 2001;
    private static final int ON_DOWNLOAD_START = 2002;
    private static final int ON_DOWNLOAD_PROGRESS = 2003;
    private static final int ON_DOWNLOAD_STOP = 2004;
    private static final int ON_DOWNLOAD_ERROR = 2005;
    private static final int ON_DOWNLOAD_COUNT_PROGRESS = 2006;
    private static final int ON_DOWNLOAD_COUNT_OK = 2007;
    private static final String TAG = "HttpClientRequest";
    private File currentFile = null;//保存下载文件的路径
    private File currentFileTemp = null;
    private String currentIp = "";
    /**
     * Holds the subDir argument, not the file's path; the constructor creates it as a directory,
     * and album types pass it to the engine as the directory name.
     */
    private String currentFilePath = "";
    private String currentFileType = "";
    private String currentFileMd5 = "";
    private int currentCountRange = 0;
    private HttpEngineLite httpEngineLite;

    /**
     * Only run() reads this flag, so it must be set before run() starts to affect the request.
     */
    public boolean currentFileIsThumbnail = false;//是否是缩略图
    private HttpClientCallback httpClientCallBack;
    /**
     * 其实可以分成两种类型的HANDLE
     */
    private Handler mHandler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that constructs this request,
        // so every callback below runs on that thread rather than the download thread;
        // setHttpClientCallBack must be called before the first message arrives.
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case ON_DOWNLOAD_OK:
                    onDownLoadOK();
                    break;
                case ON_DOWNLOAD_ERROR:
                    // msg.obj is the Integer boxed from the engine's error code in onError.
                    httpClientCallBack.onDownLoadError(currentIp, currentFile.getName(),currentFileMd5,(Integer) msg.obj);
                    break;
                case ON_DOWNLOAD_PROGRESS:
                    HttpProgress pro = (HttpProgress) msg.obj;
                    httpClientCallBack.onDownLoadProgress(currentIp, currentFile.getName(),currentFileMd5, pro.totalSize, pro.currentSize, pro.speed);
                    break;
                case ON_DOWNLOAD_COUNT_PROGRESS:
                    HttpCountProgress httpCountProgress = (HttpCountProgress) msg.obj;
                    httpClientCallBack.onDownLoadCountProgress(currentIp,httpCountProgress.fileName,currentFileMd5,httpCountProgress.currentCount,httpCountProgress.fileMd5,currentFileType,httpCountProgress.filePath);
                    break;
                // Folder-style completion goes through the same onDownLoadOK path, reporting the
                // target file's absolute path, then falls through to the empty default.
                case ON_DOWNLOAD_COUNT_OK:
                    onDownLoadOK();
                default:
                    break;
            }
        }
    };
    /**
     * Key for this request in NanoHTTPClient's request map. It starts from the creation time in
     * milliseconds and is unique for each request.
     */
    private static final AtomicLong sLastRequestId = new AtomicLong();
    private long httpRequestId = nextRequestId();

    /**
     * Takes the larger of the current time and the last id plus one, and retries until the
     * compare-and-set wins, so ids strictly increase across threads; e.g. two requests created in
     * millisecond 1000 get 1000 and 1001, and a third created at 1001 gets 1002.
     */
    private static long nextRequestId() {
        long now = System.currentTimeMillis();
        while (true) {
            long last = sLastRequestId.get();
            long next = Math.max(now, last + 1);
            if (sLastRequestId.compareAndSet(last, next)) {
                return next;
            }
        }
    }

    /**
     * range is stored in mRange and later passed to the engine's get(); countRange is copied to
     * the engine as currentCountRange.
     */
    public HttpClientRequest(String ip, String url, String fileSavePath, String fileType, String subDir, String fileMd5, long range,int countRange) {
        mUrl = url;
        currentIp = ip;
        currentFile = new File(fileSavePath);
        // Data is written to this sibling first and takes the final name only on success, so the
        // target path never holds a partial download.
        currentFileTemp = new File(fileSavePath+"_temp");
        currentFilePath = subDir;
        currentFileType = fileType;
        currentFileMd5 = fileMd5;
        currentCountRange = countRange;
        File dir = currentFile.getParentFile();
        if (!dir.exists()) {
            boolean result = dir.mkdirs();
            // A failed mkdirs is logged and tried once more; the second result is not checked, so
            // a lasting failure shows up when the stream open below fails.
            if (!result) {
                Log.e(TAG, "创建文件失败,dir Path" + dir.getPath());
                dir.mkdirs();
            }
        }

        if (!TextUtils.isEmpty(currentFilePath)) {
            File dir2 = new File(currentFilePath);
            if (!dir2.exists()) {
                boolean result = dir2.mkdirs();
                if (!result) {
                    Log.e(TAG, "创建文件失败,dir2 Path" + dir2.getPath());
                    dir2.mkdirs();
                }
            }
        }


        mRange = range;
        try {
            // Append mode keeps any bytes already in the temp file, so new data goes after them
            // rather than over them.
            mResponseOutputStream = new BufferedOutputStream(new FileOutputStream(currentFileTemp, true));
        } catch (FileNotFoundException e1) {
            // A failed open is only logged, and construction still completes.
            Log.e(TAG, e1.getLocalizedMessage());
        }
    }

    public long getHttpRequestId() {
        return httpRequestId;
    }

    public void setHttpClientCallBack(HttpClientCallback httpClientCallBack) {
        this.httpClientCallBack = httpClientCallBack;
    }

    /**
     * 停止
     */
    public void stopDownload() {
        // httpEngineLite is created in run(), so calling this before run() starts throws
        // NullPointerException.
        httpEngineLite.stop();
    }

    @Override
    public void run() {
        // A fresh engine is built on each run and receives every per-request setting before the
        // callback is attached and get() starts.
        httpEngineLite = new HttpEngineLite(mUrl);
        httpEngineLite.currentFileType = currentFileType;
        httpEngineLite.currentFileMd5 = currentFileMd5;
        httpEngineLite.isThumbnail = currentFileIsThumbnail;
        httpEngineLite.currentCountRange = currentCountRange;
        // Album types also pass the subDir path as the engine's directory name and fix its
        // sub-type to IMAGE.
        if (currentFileType.equals("ALBUM") || currentFileType.equals("DIR_ALBUM")) {
            httpEngineLite.currentDirName = currentFilePath;
            httpEngineLite.currentSubFileType = "IMAGE";
        }
        httpEngineLite.setCallback(new HttpEngineLite.IHttpEngineLiteHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(long totalSize, long currentSize, long speed) {
                // Each event gets a new Message carrying an HttpProgress, because a Message holds
                // one object and the three values must reach the handler thread together.
                Message message = new Message();
                message.what = ON_DOWNLOAD_PROGRESS;
                HttpProgress progress = new HttpProgress();
                progress.currentSize = currentSize;
                progress.totalSize = totalSize;
                progress.speed = speed;
                message.obj = progress;
                mHandler.sendMessage(message);
            }

            @Override
            public void onStop() {
                // Stopping closes the stream and drops the map entry but posts no message, so the
                // callback hears nothing and the partial temp file stays on disk.
                closeResponseStream();
                if (NanoHTTPClient.getInstance().getRequestMap().containsKey(httpRequestId)) {
                    NanoHTTPClient.getInstance().getRequestMap().remove(httpRequestId);
                }
            }

            @Override
            public void onOk() {
                try {
                    if (mResponseOutputStream != null) {
                        mResponseOutputStream.flush();
                        mResponseOutputStream.close();
                        Log.d(TAG, "下载完成，替换临时文件");
                        // The rename happens only after the stream is flushed and closed, so the
                        // target receives the complete written data.
                        currentFileTemp.renameTo(currentFile);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "HTTP流关闭异常 ", e);
                }
                mHandler.sendEmptyMessage(ON_DOWNLOAD_OK);
                // Removing the id lets NanoHTTPClient drop this finished request; onStop and
                // onError do the same.
                if (NanoHTTPClient.getInstance().getRequestMap().containsKey(httpRequestId)) {
                    NanoHTTPClient.getInstance().getRequestMap().remove(httpRequestId);
                }
            }

            @Override
            public void onError(int errorCode) {
                // The partial temp file is kept; because the constructor opens it in append mode,
                // a later request for the same path adds to it.
                closeResponseStream();
                Message message = new Message();
                message.what = ON_DOWNLOAD_ERROR;
                message.obj = errorCode;
                mHandler.sendMessage(message);

                if (NanoHTTPClient.getInstance().getRequestMap().containsKey(httpRequestId)) {
                    NanoHTTPClient.getInstance().getRequestMap().remove(httpRequestId);
                }
            }

            @Override
            public void onCountProgress(String fileMd5, String fileName,int currentCount,String filePath) {
                // Carries one entry's name, MD5 and path plus the running count; the handler adds
                // this request's IP, MD5 and type.
                Message message = new Message();
                message.what = ON_DOWNLOAD_COUNT_PROGRESS;
                HttpCountProgress progress = new HttpCountProgress();
                progress.fileMd5 = fileMd5;
                progress.fileName = fileName;
                progress.filePath = filePath;
                progress.currentCount = currentCount;
                message.obj = progress;
                mHandler.sendMessage(message);
            }

            @Override
            public void onCountOk() {
                try {
                    if (mResponseOutputStream != null) {
                        mResponseOutputStream.flush();
                        mResponseOutputStream.close();
                        Log.d(TAG, "文件夹类型下载完成，替换临时文件");
                        // In folder mode the temp file is deleted rather than renamed, and this
                        // request's id is not removed from the map.
                        currentFileTemp.delete();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "HTTP流关闭异常 ", e);
                }
                mHandler.sendEmptyMessage(ON_DOWNLOAD_COUNT_OK);
            }
        });
        // Passes the temp-file stream and the stored range to the engine to start the transfer.
        httpEngineLite.get(mResponseOutputStream, mRange);
    }
    private void onDownLoadOK() {
        httpClientCallBack.onDownLoadOK(currentIp, currentFile.getAbsolutePath(), currentFileMd5);
    }
    private void closeResponseStream() {
        try {
            if (mResponseOutputStream != null) {
                mResponseOutputStream.flush();
                mResponseOutputStream.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "HTTP流关闭异常 ", e);
        }
    }
    /**
     * Reports completion with the subDir path instead of the target file's path.
     */
    private void onDownLoadCountOK() {
        httpClientCallBack.onDownLoadCountOK(currentIp,currentFilePath,currentFileMd5);
    }
    /**
     * Holds one progress event's total size, current size and speed so they travel together as
     * Message.obj.
     */
    public static class HttpProgress {
        public long totalSize = 0;
        public long currentSize = 0;
        public long speed = 0;
    }
    public static class HttpCountProgress {
        public String filePath;
        public String fileMd5;
        public String fileName;
        public int currentCount;
    }


}
