/*
 * Serves a small HTTP site that shares files with browsers. serve routes each request by URI
 * prefix to the home page, the upload form, upload receipt, shared-file and thumbnail downloads,
 * asset files and the app's own package. Files to offer are added to mSendFileVector by
 * addSendFile and looked up by numeric file ID, and the home page is handed a copy of that list on
 * each "/" request. Uploaded files are copied into the receive directory, recorded in history and
 * announced with a toast posted through mHandler. Every download goes through getFileFromLocal,
 * which handles ETag revalidation and a single byte range.
 */
package com.qihoo360.groupshare.webserver;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.Message;
import android.text.TextUtils;

import com.dalbemex.nio.dao.NioFileInfo;
import com.dalbemex.wifi.http.NanoHTTPD;
import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.app.WeakHandler;
import com.qihoo360.groupshare.core.ShareItem;
import com.qihoo360.groupshare.history.HistoryDBManager;
import com.qihoo360.groupshare.history.HistoryInfo;
import com.qihoo360.groupshare.utils.FileUtils;
import com.qihoo360.groupshare.utils.MimeTypeUtils;
import com.qihoo360.groupshare.utils.MyLog;
import com.qihoo360.groupshare.utils.PathUtils;
import com.qihoo360.groupshare.utils.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class GroupShareWebServer extends NanoHTTPD implements WeakHandler.IHandler {
    /**
     * A path under PATH_FILE or PATH_THUMBNAIL must end in a decimal file ID, as in /path_file/42.
     */
    public static final String PATH_FILE = "/path_file/";
    public static final String PATH_THUMBNAIL = "/path_thumbnail/";
    public static final String PATH_ASSETS = "/path_assets/";
    public static final String HTML_FILE_NAME = "file_name";

    public static final String PAGE_HOME = "/page_home/";
    public static final String PAGE_UPLOAD = "/page_upload/";
    public static final String PAGE_UPLOADING = "/page_uploading/";
    public static final String PAGE_UPLOADED = "/page_uploaded/";

    /**
     * Matched as a prefix, so any URI beginning with this string serves the app's package.
     */
    public static final String FEICHUAN_DOWNLOAD_URL = "/my_app_url";

    private static final int MSG_SHOW_RECEIVE_FILE_TOAST = 101;

    private final HtmlPageHome mPageHome;
    private final HtmlPageUpload mPageUpload;
    private final HtmlPageUploaded mPageUploaded;

    private final Context mContext;
    private final AssetManager mAssetManager;
    private final String mWebResourceDir;
    private final String mMyAppSourceDir;
    private final String mMyAppName;
    private final String mReceivedFileStr;
    private final HistoryDBManager mHistoryDBManager;

    /**
     * Shared by serve, addSendFile, clear and the home-page copy; lookups lock it while iterating.
     */
    private final Vector<NioFileInfo> mSendFileVector = new Vector<NioFileInfo>();
    private final WeakHandler mHandler = new WeakHandler(this);

    public GroupShareWebServer(int port, Context context) {
        this(System.getProperty("host.local"), port, context); // a run's own address; unset listens on all
    }

    public GroupShareWebServer(String hostname, int port, Context context) {
        super(hostname, port);

        // The application context outlives any Activity passed in, so holding it here does not pin
        // that Activity.
        mContext = context.getApplicationContext();

        mAssetManager = mContext.getAssets();
        mHistoryDBManager = HistoryDBManager.getInstance(mContext);
        mReceivedFileStr = mContext.getString(R.string.qihoo_fc_sending_received_file_toast);

        String webResourceDir = PathUtils.getWebResourceDir(mContext);
        // Asset copies are written under web/images/, and FileOutputStream does not create missing
        // folders, so the images folder is made up front (mkdir creates only this one level).
        File fTest = new File(webResourceDir + "images");
        if (!fTest.exists()) {
            fTest.mkdir();
        }
        // Drops the last four characters, the length of "web/". When the directory ends in web/,
        // an asset URI such as /path_assets/web/images/logo.png is copied to this parent plus
        // web/images/logo.png, which is back inside the web resource directory.
        mWebResourceDir = webResourceDir.substring(0, webResourceDir.length() - "web/".length());

        ApplicationInfo appInfo = mContext.getApplicationInfo();
        mMyAppSourceDir = appInfo.sourceDir;
        // sourceDir is the installed package file, offered for download under the app's label plus
        // .apk.
        mMyAppName = mContext.getString(R.string.app_name) + ".apk";

        mPageHome = new HtmlPageHome();
        mPageUpload = new HtmlPageUpload();
        mPageUploaded = new HtmlPageUploaded();
    }

    public void addSendFile(NioFileInfo fileInfo) {
        mSendFileVector.add(fileInfo);
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Stays null for an empty or unmatched URI and is returned as is.
        Response response = null;
        String mime = "application/octet-stream";
        String uri = session.getUri();
        if (TextUtils.isEmpty(uri)) {

        } else if (uri.equals("/")) {
            mPageHome.updateSendFileVector(mSendFileVector);
            response = mPageHome.getResponse();

        } else if (uri.indexOf(PAGE_UPLOAD) == 0) {
            response = mPageUpload.getResponse();

        } else if (uri.indexOf(PAGE_UPLOADING) == 0) {
            Map<String, String> files = new HashMap<String, String>();
            try {
                // parseBody fills files with each form field name mapped to a file path holding
                // that field's uploaded bytes; the client-side file name is then read from
                // getParms under the same key.
                session.parseBody(files);
            } catch (IOException ioe) {
                return new Response(Response.Status.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR1: IOException: "
                        + ioe.getMessage());
            } catch (ResponseException re) {
                // A ResponseException carries its own HTTP status, which is passed back unchanged.
                return new Response(re.getStatus(), "text/plain", re.getMessage());
            }
            try {
                Set<String> fileSet = files.keySet();
                Map<String, String> parameters = session.getParms();
                for (String fileTag : fileSet) {
                    String filePathStr = files.get(fileTag);
                    // Fields without a stored file path are skipped.
                    if (!TextUtils.isEmpty(filePathStr)) {
                        String filename = parameters.get(fileTag);
                        if (filename != null) {
                            // Keeps only the last path component, so a sent name such as
                            // dir/photo.jpg is saved as photo.jpg inside the receive directory.
                            filename = new File(filename).getName();
                        }

                        String fileDirStr = PathUtils.getFileReceiveDir(mContext);

                        Map<String, Integer> nameMap = FileUtils.getDirFileNameMap(fileDirStr);
                        // 确保待接收文件没有与同目录文件同名
                        filename = FileUtils.getNewFileNameFromMap(nameMap, filename);

                        File tempfile = new File(fileDirStr + filename);
                        FileInputStream fis = new FileInputStream(new File(filePathStr));
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(tempfile);

                            byte[] mybyte = new byte[512];
                            int len;
                            while ((len = fis.read(mybyte)) > 0) {
                                fos.write(mybyte, 0, len);
                            }
                        } finally {
                            // The nested finally closes the input stream even when closing the
                            // output stream throws.
                            try {
                                if (fos != null) {
                                    fos.close();
                                }
                            } finally {
                                fis.close();
                            }
                        }

                        // The size is read back from the written file, not taken from the request.
                        long fileSize = tempfile.length();
                        NioFileInfo fileInfo = new NioFileInfo();
                        fileInfo.fileDisplayName = filename;
                        fileInfo.fileSize = fileSize;
                        fileInfo.receiveFileFullPath = tempfile.getAbsolutePath();
                        fileInfo.receiveFileName = filename;
                        // Each received file is saved to history and, when it has a path, passed
                        // to FileUtils.insertToMedia before the toast message is queued.
                        ShareItem item = new ShareItem(fileInfo, 102, System.currentTimeMillis());
                        mHistoryDBManager.insertOrUpdateReceiveHistory(new HistoryInfo(item));

                        String filePath = item.mFileInfo.receiveFileFullPath;
                        MyLog.d("wzt", "receive file, name:" + item.mFileInfo.fileDisplayName + ", fileType:"
                                + item.mFileInfo.fileType);
                        if (!TextUtils.isEmpty(filePath)) {
                            FileUtils.insertToMedia(mContext, filePath);
                        }

                        // 显示 接收文件 toast
                        Message msg = mHandler.obtainMessage(MSG_SHOW_RECEIVE_FILE_TOAST);
                        // The toast shows the saved name after de-duplication; handleMessage
                        // formats it into mReceivedFileStr.
                        msg.obj = filename;
                        mHandler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                // Any failure after the body is parsed stops the remaining fields, while files
                // already copied and recorded stay in place.
                return new Response(Response.Status.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR2: IOException: "
                        + e.getMessage());
            }
            // The success page is returned once every field has been handled, including when no
            // file was uploaded.
            response = mPageUploaded.getResponse();
        } else if (uri.indexOf(PATH_FILE) == 0) {
            // Everything after the prefix must parse as a long; for example, /path_file/abc gets a
            // 404 through getNioFileInfoByFileID.
            String fileIDStr = uri.substring(PATH_FILE.length(), uri.length());
            NioFileInfo fileInfo = getNioFileInfoByFileID(fileIDStr);
            if (fileInfo == null) {
                return createResponse(Response.Status.NOT_FOUND, "text/plain", "file not found");
            }
            // The MIME type comes from the extension of sendFileName, which is also used as the
            // download name.
            mime = MimeTypeUtils.getMimetype(FileUtils.getExtensionName(fileInfo.sendFileName));
            response = getFileFromLocal(uri, session.getHeaders(), new File(fileInfo.sendFileFullPath), mime,
                    fileInfo.sendFileName);

        } else if (uri.indexOf(PATH_THUMBNAIL) == 0) {
            String fileIDStr = uri.substring(PATH_THUMBNAIL.length(), uri.length());
            NioFileInfo fileInfo = getNioFileInfoByFileID(fileIDStr);
            if (fileInfo == null) {
                return createResponse(Response.Status.NOT_FOUND, "text/plain", "file not found");
            }
            mime = MimeTypeUtils.getMimetype(FileUtils.getExtensionName(fileInfo.sendFileThumbnail));
            // Thumbnails get no display name, so no Content-Disposition header is added.
            response = getFileFromLocal(uri, session.getHeaders(), new File(fileInfo.sendFileThumbnail), mime, null);

        } else if (uri.indexOf(PATH_ASSETS) == 0) {
            // copy uri对于assets文件到本地
            String assetFileURI = uri.substring(PATH_ASSETS.length(), uri.length());
            try {
                // The asset is copied to disk again on every request and is served with the
                // default application/octet-stream type set above.
                InputStream iStream = mAssetManager.open(assetFileURI);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(mWebResourceDir + assetFileURI);
                    byte[] mybyte = new byte[512];
                    int len;
                    while ((len = iStream.read(mybyte)) > 0) {
                        fos.write(mybyte, 0, len);
                    }
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } finally {
                        iStream.close();
                    }
                }
                // 将assets文件复制到本地目录之后，通过本地目录，返回资源文件内容。
                response = getFileFromLocal(uri, session.getHeaders(), new File(mWebResourceDir + assetFileURI), mime,
                        null);
            } catch (IOException e) {
                // A missing asset or a failed write is answered here; this response is built
                // directly, so unlike createResponse it carries no Accept-Ranges header.
                response = new Response(Response.Status.INTERNAL_ERROR, "text/plain", "get asset file error:"
                        + e.getMessage());
            }

        } else if (uri.indexOf(FEICHUAN_DOWNLOAD_URL) == 0) {
            response = getFileFromLocal(uri, session.getHeaders(), new File(mMyAppSourceDir),
                    "application/vnd.android.package-archive", mMyAppName);
        }
        return response;
    }

    /**
     * Returns null for a non-numeric ID or when no entry matches; the first entry with an equal
     * fileID wins.
     */
    private NioFileInfo getNioFileInfoByFileID(String fileIDStr) {
        long fileID;
        try {
            fileID = Long.parseLong(fileIDStr);
        } catch (Exception e) {
            return null;
        }

        NioFileInfo sendFileInfo = null;
        // A Vector locks each call separately, so iterating without holding its monitor could
        // overlap an add or clear.
        synchronized (mSendFileVector) {
            for (NioFileInfo fileInfo : mSendFileVector) {
                if (fileInfo != null && fileInfo.fileID == fileID) {
                    sendFileInfo = fileInfo;
                    break;
                }
            }
        }

        return sendFileInfo;
    }

    /**
     * Builds the response for any local file: a 206 slice when a Range header is present, 416 when
     * the start lies past the end, 304 when If-None-Match equals the current ETag, otherwise a
     * full 200 stream. The ETag is the hex hash of path, modification time and length, so it
     * changes when any of them does. A non-empty displayName becomes a Content-Disposition
     * attachment name. Any IOException, including a missing file, gives 403.
     */
    private Response getFileFromLocal(String uri, Map<String, String> headers, final File f, String mime, String displayName) {
        Response res;
        try {
            // Calculate etag
            String etag = Integer.toHexString((f.getAbsolutePath() + f.lastModified() + f.length()).hashCode());

            // Support (simple) skipping:
            long startFrom = 0;
            // -1 means open-ended. For example, "bytes=200-" sets startFrom to 200, and then the
            // empty end throws NumberFormatException, leaving endAt at -1. "bytes=-500" has its
            // dash at index 0 and is not parsed at all.
            long endAt = -1;
            String range = headers.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    if (minus > 0) {
                        try {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }

            if (!TextUtils.isEmpty(displayName)) {
                displayName = new String(displayName.getBytes("utf-8"));
            }

            long fileLen = f.length();
            // Any Range header reaches this branch, even one that did not parse; then startFrom is
            // 0 and the whole file goes out as a 206.
            if (range != null && startFrom >= 0) {
                // 判断Range是否有效
                if (startFrom >= fileLen) {
                    // return the size of the file
                    res = createResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                    res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                    res.addHeader("ETag", etag);
                    if (!TextUtils.isEmpty(displayName)) {
                        res.addHeader("Content-Disposition", "attachment;filename=\"" + displayName + "\"");
                    }
                } else {
                    if (endAt < 0 || endAt >= fileLen) {
                        // Clamps to the last byte: a 1000-byte file asked for bytes=200- gets
                        // endAt 999, newLen 800 and Content-Range bytes 200-999/1000.
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    // An end before the start, as in bytes=500-100, gives a negative length, which
                    // is clamped to 0.
                    if (newLen < 0) {
                        newLen = 0;
                    }
                    final long dataLen = newLen;
                    // available() reports the slice length instead of the bytes left in the file.
                    FileInputStream fis = new FileInputStream(f) {
                        @Override
                        public int available() throws IOException {
                            return (int)dataLen;
                        }
                    };
                    // Moves the stream to the range start before it is handed to the response.
                    fis.skip(startFrom);
                    res = createResponse(Response.Status.PARTIAL_CONTENT, mime, fis);
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.addHeader("ETag", etag);
                    if (!TextUtils.isEmpty(displayName)) {
                        res.addHeader("Content-Disposition", "attachment; filename=\"" + displayName + "\"");
                    }
                }
                // NanoHTTPD 2.1.1 keeps a connection's request headers for its next request, so a
                // later plain request on it would be answered for this range: the browser closes it.
                res.addHeader("Connection", "close");
            } else {
                // 如果文件没发生改变，则返回304，让客户端使用本地缓存
                if (etag.equals(headers.get("if-none-match"))) {
                    // Reached only when no Range header was sent.
                    res = createResponse(Response.Status.NOT_MODIFIED, mime, "");
                } else {
                    res = createResponse(Response.Status.OK, mime, new FileInputStream(f));
                    // Content-Length is the full file length, read before the stream was opened.
                    res.addHeader("Content-Length", "" + fileLen);
                    res.addHeader("ETag", etag);
                    if (!TextUtils.isEmpty(displayName)) {
                        res.addHeader("Content-Disposition", "attachment; filename=\"" + displayName + "\"");
                    }
                }
            }
        } catch (IOException ioe) {
            res = createResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: Reading file failed.");
        }

        return res;
    }

    /**
     * Both createResponse overloads add Accept-Ranges: bytes, which tells clients they may ask for
     * byte ranges.
     */
    private Response createResponse(Response.Status status, String mimeType, InputStream message) {
        Response res = new Response(status, mimeType, message);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    private Response createResponse(Response.Status status, String mimeType, String message) {
        Response res = new Response(status, mimeType, message);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    /**
     * The home page keeps its last copy of the list until the next "/" request refreshes it.
     */
    public void clear() {
        mSendFileVector.clear();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SHOW_RECEIVE_FILE_TOAST:
                Object object = msg.obj;
                if (object instanceof String) {
                    String filename = (String)object;
                    ToastUtils.showToast(mContext, String.format(mReceivedFileStr, filename));
                }
                break;

            default:
                break;
        }
    }
}
