/*
 * Runs a NanoHTTPD-based HTTP server that lets peers download recorded files, folder bundles and
 * thumbnails; one shared instance is bound to the device's local IP and a fixed port. serve routes
 * three request paths. serverFile and serverFileThumbnail each parse an optional byte range, check
 * the request against transfer-history records in DataCenter, and build a fixed-length or chunked
 * response. File responses carry this object as their callback, so send events come back through
 * the onSend methods, which pack them into holder objects and post them to mHandler. The handler
 * then calls the listener set through setHttpServerCallback. start and stop share the mIsRunning
 * flag, and stop drops the shared instance.
 */
package com.qihoo360.xysdk.httpd.server;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.qihoo360.feichuan.FastTransferApplication;
import com.qihoo360.feichuan.business.media.AppAccessor;
import com.qihoo360.feichuan.business.media.model.AlbumInfo;
import com.qihoo360.feichuan.business.media.model.AppInfo;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.env.AppEnv;
import com.qihoo360.feichuan.model.History_FileInfo;
import com.qihoo360.feichuan.util.FileUtils;
import com.qihoo360.feichuan.util.ImageUtils;
import com.qihoo360.feichuan.util.Md5Util;
import com.qihoo360.feichuan.util.Utils;
import com.qihoo360.qikulog.Log;
import com.qihoo360.xysdk.httpd.NanoHTTPD;
import com.qihoo360.xysdk.vendor.socket.util.CharsetUtil;
import com.qihoo360.xysdk.vendor.socket.util.IPUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The implemented interface is the one from the callback package, while the field type
 * HttpServerCallback below resolves to the nested interface declared at the end of this class. The
 * two same-named interfaces therefore play opposite roles: the first receives events from
 * responses, and the second hands them on to the registered listener.
 */
public class NanoHTTPServer extends NanoHTTPD implements com.qihoo360.xysdk.httpd.callback.HttpServerCallback {
    private static final String TAG = "NanoHTTPServer";

 
    /**
     * Set before super.start() and cleared again if it throws, so a second start call while
     * running does nothing; stop clears it as well.
     */
    public boolean mIsRunning = false;

    /**
     * Cleared by stop, so the next getInstance builds a fresh server with the IP address current
     * at that moment.
     */
    private static NanoHTTPServer mNanoHTTPServer = null;

    /**
     * Holds the IOException from the last failed start, or null after a successful one; start
     * swallows the error, so callers read it here afterwards.
     */
    public Exception runException;

    /**
     * Listener that mHandler forwards send events to; while it is null, the handler drops every
     * event.
     */
    private HttpServerCallback httpServerCallback;

    public HttpServerCallback getHttpServerCallback() {
        return httpServerCallback;
    }

    public void setHttpServerCallback(HttpServerCallback httpServerCallback) {
        this.httpServerCallback = httpServerCallback;
    }

    private NanoHTTPServer(String hostname, int port) {
        super(hostname, port);
    }

    /**
     * Synchronized so two threads cannot each build a server. The IP is read only when the
     * instance is created, so a network change keeps the old address until stop clears the
     * instance. Building the instance also creates mHandler, which binds to this calling thread's
     * Looper, so the first call must come from a thread that has one.
     */
    public static synchronized NanoHTTPServer getInstance() {
        if (mNanoHTTPServer == null) {
            String ip = IPUtil.getLocalIPAddress(true);
            Log.i(TAG, "NanoHTTPServer init. ip = " + ip);
            mNanoHTTPServer = new NanoHTTPServer(ip, AppEnv.HTTP_PORT);
        }
        return mNanoHTTPServer;
    }

    @Override
    public synchronized void start() {
        // The flag is set before super.start() so that a concurrent start cannot slip through; the
        // catch block undoes it.
        if (!mIsRunning) {
            mIsRunning = true;
            try {
                super.start();
                runException = null;
            } catch (IOException e) {
                mIsRunning = false;
                runException = e;
                Log.e(TAG, "", e);
            }
        }
    }

    @Override
    public synchronized void stop() {
        // The singleton is cleared after stopping, so this object is not handed out again; a later
        // start has to go through getInstance to get a new server.
        super.stop();
        mNanoHTTPServer = null;
        mIsRunning = false;
    }

    @Override
    public Response serve(String uri, Method method,
                          Map<String, String> headers, Map<String, String> parms,
                          Map<String, String> files) {
        // NanoHTTPD has already split the query string into parms, so the handlers below read
        // their arguments from that map.
        Log.d(TAG, "uri = " + uri);
        Log.d(TAG, "method = " + method);
        Log.d(TAG, "headers" + headers);
        Log.d(TAG, "parms" + parms);
        Log.d(TAG, "files" + files);

        // Only exact matches of these three paths are routed; any other path returns null.
        if ("/getRecvList".equals(uri)) {
            return serverRecvList();
        } else if ("/getFile".equals(uri)) {
            return serverFile(headers, parms);
        } else if ("/getFileThumbnail".equals(uri)) {
            return serverFileThumbnail(headers, parms);
        }

        return null;
    }

    private Response serverRecvList() {
        return null;
    }

    //获取缩略图
    private Response serverFileThumbnail(Map<String, String> headers, Map<String, String> parms) {
        // resumeFrom is the start offset of the requested range and stays 0 when no usable range
        // header is present.
        long resumeFrom = 0;
        long seekSize = 0;
        // NanoHTTPD stores header names in lower case and puts the peer's address under
        // http-client-ip, which is why both are looked up this way.
        String range = headers.get("range");
        String clientIP = headers.get("http-client-ip");

        // Only the start of a "bytes=start-end" range is used, and the end is ignored. For
        // "bytes=500-999", minus is 3 and resumeFrom becomes 500. For a suffix range such as
        // "bytes=-500", minus is 0, so resumeFrom stays 0; a non-numeric start is ignored the same
        // way.
        if (range != null && range.startsWith("bytes=")) {
            range = range.substring("bytes=".length());
            int minus = range.indexOf('-');
            if (minus > 0) {
                try {
                    resumeFrom = Long.parseLong(range.substring(0, minus));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // fileType selects the branch below. data names an app or an album. fileThumbnailPath is
        // the source path and also decides the MIME type. fileMd5 keys the history record.
        String fileType = parms.get("fileType");
        String data = parms.get("data");
        String fileThumbnailPath = parms.get("fileThumbnailPath");
        String fileMd5 = parms.get("fileMd5");

        Response res;
        // Both values are required, even for types that locate their source through data or
        // fileMd5 instead of the path.
        if (fileThumbnailPath == null || fileType == null) {
            res = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
        } else {
            File file = null;
            String cache_key = null;
            // 图片、视频只给发送记录里的文件取缩略图，同 serverFile
            if (fileType.equals("IMAGE") || fileType.equals("VIDEO")) {
                History_FileInfo fileInfo = fileMd5 == null ? null : DataCenter.getInstance().getDbOperator()
                        .getFileInfosByMd5(fileMd5);
                if (fileInfo == null || !isSamePath(new File(fileThumbnailPath), fileInfo.filePath)) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
                }
            }
            // APP thumbnails are read from the thumbnail_path of the AppInfo that AppAccessor
            // returns for data.
            if (fileType.equals("APP")) {
                AppInfo appinfo = AppAccessor.getAppInfo(FastTransferApplication.getInstance(), data);
                file = new File(appinfo.thumbnail_path);
            }

            // IMAGE builds a 100 dp square thumbnail into the image cache and reads it back under
            // the same key. The key is the md5 of "path_WxH", so on a screen with density 3 the
            // string ends in "_300X300", and a different size gives a separate cache entry. Any
            // Throwable while creating the thumbnail is answered with 404.
            if (fileType.equals("IMAGE")) {
                File srcFile = new File(fileThumbnailPath);
                if (srcFile.isDirectory() || !srcFile.exists()) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
                }
                if (srcFile.exists()) {
                    int thumbnailWidth = Utils.dip2px(FastTransferApplication.getInstance(), 100);
                    int thumbnailHeight = Utils.dip2px(FastTransferApplication.getInstance(), 100);
                    cache_key = Md5Util.md5(fileThumbnailPath + "_" + thumbnailWidth + "X" + thumbnailHeight);
                    try {
                        ImageUtils.createFromFile(FastTransferApplication.getInstance(), fileThumbnailPath, cache_key,
                                thumbnailWidth, thumbnailHeight);
                    } catch (Throwable e) {
                        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
                    }
                }
                file = ImageUtils.getFileFromThumb(cache_key);
            }

            // VIDEO only looks up an already cached 128x104 dp thumbnail; nothing in this branch
            // creates one. When none is cached, the default video icon from
            // copyDfVideoFileToDataFile is served instead.
            if (fileType.equals("VIDEO")) {
                int thumbnailWidth = Utils.dip2px(FastTransferApplication.getInstance(), 128);
                int thumbnailHeight = Utils.dip2px(FastTransferApplication.getInstance(), 104);
                String fileThumbnailCacheKey = Md5Util.md5(fileThumbnailPath + "_" + thumbnailWidth +
                        "X" + thumbnailHeight);
                file = ImageUtils.getFileFromThumb(fileThumbnailCacheKey);

                if (file == null || !file.exists()) {
                    file = copyDfVideoFileToDataFile(FastTransferApplication.getInstance());
                }
            }

            // ALBUM needs data to equal a display name in DataCenter.sAlbumList. The first
            // matching album's recent file is thumbnailed at 100 dp, as in the IMAGE branch, and
            // unknown names or missing files give 404.
            if (fileType.equals("ALBUM")) {
                File recent = null;
                for (AlbumInfo albumInfo : DataCenter.getInstance().sAlbumList) {
                    if (albumInfo.disPlayName.equals(data)) {
                        recent = new File(albumInfo.recent);
                        break;
                    }
                }
                if (recent == null || !recent.exists()) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
                }

                int thumbnailWidth = Utils.dip2px(FastTransferApplication.getInstance(), 100);
                int thumbnailHeight = Utils.dip2px(FastTransferApplication.getInstance(), 100);
                cache_key = Md5Util.md5(recent.getAbsolutePath() + "_" + thumbnailWidth + "X"
                        + thumbnailHeight);
                try {
                    ImageUtils.createFromFile(FastTransferApplication.getInstance(),
                            recent.getAbsolutePath(), cache_key, thumbnailWidth,
                            thumbnailHeight);
                } catch (Throwable e) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
                }
                file = ImageUtils.getFileFromThumb(cache_key);
            }
            // DIR_ALBUM takes the source from the history record's fileThumbUrl, used as a local
            // path, and fileThumbnailPath plays no part in finding it.
            if (fileType.equals("DIR_ALBUM")) {
                History_FileInfo fileinfo = DataCenter.getInstance().getDbOperator()
                        .getFileInfosByMd5(fileMd5);
                if (fileinfo == null) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
                }
                File tmp = new File(fileinfo.fileThumbUrl);
                if (!tmp.exists()) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
                }

                int thumbnailWidth = Utils.dip2px(FastTransferApplication.getInstance(), 100);
                int thumbnailHeight = Utils.dip2px(FastTransferApplication.getInstance(), 100);
                cache_key = Md5Util.md5(tmp.getAbsolutePath() + "_" + thumbnailWidth + "X"
                        + thumbnailHeight);
                try {
                    ImageUtils.createFromFile(FastTransferApplication.getInstance(),
                            tmp.getAbsolutePath(), cache_key, thumbnailWidth,
                            thumbnailHeight);
                } catch (Throwable e) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
                }
                file = ImageUtils.getFileFromThumb(cache_key);
            }

            // Also reached when fileType matched none of the branches, because file stays null in
            // that case.
            if (file == null || !file.exists()) {
                res = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
                return res;
            }
            // The stream is opened and moved to resumeFrom before any response exists, so a
            // failure here can still be answered with an error status.
            BufferedInputStream fis;
            try {
                fis = new BufferedInputStream(new FileInputStream(file));
                fis.available();
                seekSize = fis.skip(resumeFrom);
                if (seekSize == -1) {
                    throw new RuntimeException("skip err");
                }
            } catch (FileNotFoundException e) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
            } catch (IOException e) {
                return newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain",
                        "");
            }
            // The MIME type comes from the requested source path rather than from the cache file
            // actually sent.
            String mime = HttpServerMIMEUtil.getMimeTypeForFile(fileThumbnailPath);
            long length = file.length();
            // There are three outcomes: the whole file when no range was given, the remainder when
            // 0 < resumeFrom < length, and otherwise 416 with the stream closed. For a 1000-byte
            // thumbnail, resumeFrom 400 sends 600 bytes and resumeFrom 1000 gets 416. The status
            // stays OK in the partial case.
            if (resumeFrom == 0) {
                res = newFixedLengthResponse(Response.Status.OK, mime, fis,
                        length);
                // A null callback means sending a thumbnail produces no onSend events on this
                // server.
                res.setHttpServerCallBack(null);
                res.setFileName(file.getAbsolutePath());
                res.setClientIp(clientIP);
                res.setIsThumbnail(true);
                res.setFileType(fileType);
                res.setFileMd5(fileMd5);

                // At or above Integer.MAX_VALUE bytes, the response is replaced by a chunked one
                // that carries the size in an explicit Content-Length header.
                if (length >= (long) Integer.MAX_VALUE) {
                    res = newChunkedResponse(Response.Status.OK, mime, fis);
                    res.addHeader("Content-Length", String.valueOf(length));
                    res.setChunkedTransfer(true);
                }
            } else if (resumeFrom > 0 && resumeFrom < length) {
                res = newFixedLengthResponse(Response.Status.OK, mime, fis,
                        length - resumeFrom);
                res.setHttpServerCallBack(null);
                res.setClientIp(clientIP);
                res.setIsThumbnail(false);
                res.setFileType(fileType);
                res.setFileName(file.getAbsolutePath());
                res.setFileMd5(fileMd5);
                if (length >= (long) Integer.MAX_VALUE) {
                    res = newChunkedResponse(Response.Status.OK, mime, fis);
                    res.addHeader("Content-Length", String.valueOf(length));
                    res.setChunkedTransfer(true);
                }
            } else {
                closeQuietly(fis);
                res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain",
                        "");
            }
        }
        return res;
    }

    /**
     * Copies the drawable resource named fc_recv_vedio_icon into the app's files directory once
     * and returns that file; later calls reuse the copy. An IOException is only printed, and the
     * file is returned anyway, so callers still check exists(), as the VIDEO thumbnail path does
     * through the check after it.
     */
    public static File copyDfVideoFileToDataFile(Context context) {
        File duFile = new File(context.getFilesDir() + "/fc_recv_vedio_icon.png");

        if (!duFile.exists()) {
            try {
                // The resource is looked up by name at run time, and getIdentifier returns 0 when
                // no drawable has that name.
                int resId = FastTransferApplication.getInstance().getResources().
                        getIdentifier("fc_recv_vedio_icon",
                                "drawable", FastTransferApplication.getInstance().getPackageName());
                InputStream is = FastTransferApplication.getInstance().getResources()
                        .openRawResource(resId);

                FileOutputStream fos = new FileOutputStream(duFile);
                FileUtils.copy(is, fos, -1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return duFile;
    }

    // 获取文件
    private Response serverFile(Map<String, String> headers, Map<String, String> parms) {
        // Serves either one recorded file or, for ALBUM and DIR_ALBUM, a bundle made of the child
        // files of a parent record. Both cases use the same range parsing as the thumbnail
        // handler.
        Response res;
        long resumeFrom = 0;
        long seekSize = 0;
        String range = headers.get("range");
        String clientIP = headers.get("http-client-ip");

        if (range != null && range.startsWith("bytes=")) {
            range = range.substring("bytes=".length());
            int minus = range.indexOf('-');
            if (minus > 0) {
                try {
                    resumeFrom = Long.parseLong(range.substring(0, minus));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        String filePath = parms.get("filePath");
        String fileType = parms.get("fileType");
        String fileMd5 = parms.get("fileMd5");

        // filePath is required for every type, even though the bundle branch finds its children
        // through fileMd5.
        if (filePath == null) {
            res = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
        } else {
            Log.e("serverFile", fileType + "   " + filePath);
            // The bundle branch only computes the total byte size of a stream in which each child
            // record adds one frame plus its file content. The frames are built here only to
            // measure them. The response gets no body stream; instead the file name, type, md5 and
            // resumeFrom are recorded on it, with this as its callback.
            if ("ALBUM".equals(fileType) || "DIR_ALBUM".equals(fileType)) {
                List<History_FileInfo> list = DataCenter.getInstance().getDbOperator()
                        .getFileInfosByParentMd5(fileMd5);

                long length = 0;
                int i = 0;
                for (History_FileInfo info : list) {
                    i++;
                    File _file = new File(info.filePath);
                    // Each frame is a two-byte marker, then the JSON length as four little-endian
                    // bytes from int2bytes, then the UTF-8 JSON with the dir flag, name, length,
                    // absolute path and md5. A 120-byte JSON makes a 126-byte frame, and with a
                    // 5000-byte file that child adds 5126 to length.
                    byte[] tmpHead = new byte[2];
                    tmpHead[0] = 31;
                    tmpHead[1] = 31;

                    StringBuffer builder = new StringBuffer();
                    builder.append("{");
                    if (_file.isDirectory()) {
                        builder.append("\"isdir\":\"true\",");
                    } else {
                        builder.append("\"isdir\":\"false\",");
                    }
                    builder.append("\"filename\":\"" + _file.getName() + "\",");
                    builder.append("\"filelength\":\"" + _file.length() + "\",");
                    builder.append("\"filepath\":\"" + _file.getAbsolutePath() + "\",");
                    builder.append("\"fileMd5\":\"" + info.md5 + "\"");
                    builder.append("}");

                    byte[] tmpJsonByte = CharsetUtil.stringToData(builder.toString(), "UTF-8");
                    byte[] tmpJsonLength = int2bytes(tmpJsonByte.length);

                    byte[] tmpByte =
                            new byte[tmpHead.length + tmpJsonLength.length + tmpJsonByte.length];
                    System.arraycopy(tmpHead, 0, tmpByte, 0, tmpHead.length);
                    System.arraycopy(tmpJsonLength, 0, tmpByte, tmpHead.length,
                            tmpJsonLength.length);
                    System.arraycopy(tmpJsonByte, 0, tmpByte,
                            (tmpHead.length + tmpJsonLength.length), tmpJsonByte.length);

                    length += tmpByte.length;
                    length += _file.length();
                }
                Log.i(TAG, filePath + " length=" + length + " resumeFrom=" + resumeFrom);
                // The same three range cases as for thumbnails, applied to the bundle total. In
                // the resumed case both the response length and the header report length -
                // resumeFrom: a total of 10000 with resumeFrom 4000 gives 6000, while resumeFrom
                // 10000 or more gets 416.
                if (resumeFrom == 0) {
                    if (length >= (long) Integer.MAX_VALUE) {
                        res = newChunkedResponse(Response.Status.OK, "application/octet-stream",
                                null);
                        res.setHttpServerCallBack(this);
                        res.setFileName(filePath);
                        res.setFileType(fileType);
                        res.setClientIp(clientIP);
                        res.setFileMd5(fileMd5);
                        res.setResumeFrom(resumeFrom);
                        res.addHeader("Content-Length", String.valueOf(length));
                        res.setChunkedTransfer(true);
                    } else {
                        res = newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                                null, length);
                        res.setHttpServerCallBack(this);
                        res.setFileName(filePath);
                        res.setFileType(fileType);
                        res.setClientIp(clientIP);
                        res.setFileMd5(fileMd5);
                        res.setResumeFrom(resumeFrom);
                        res.addHeader("Content-Length", String.valueOf(length));
                    }
                } else if (resumeFrom > 0 && resumeFrom < length) {
                    if (length >= (long) Integer.MAX_VALUE) {
                        res = newChunkedResponse(Response.Status.OK, "application/octet-stream",
                                null);
                        res.setHttpServerCallBack(this);
                        res.setFileName(filePath);
                        res.setFileType(fileType);
                        res.setClientIp(clientIP);
                        res.setFileMd5(fileMd5);
                        res.setResumeFrom(resumeFrom);
                        res.addHeader("Content-Length", String.valueOf(length - resumeFrom));
                        res.setChunkedTransfer(true);
                    } else {
                        res = newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                                null, length - resumeFrom);
                        res.setHttpServerCallBack(this);
                        res.setFileName(filePath);
                        res.setFileType(fileType);
                        res.setClientIp(clientIP);
                        res.setFileMd5(fileMd5);
                        res.setResumeFrom(resumeFrom);
                        res.addHeader("Content-Length", String.valueOf(length - resumeFrom));
                    }
                } else {
                    res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE,
                            "text/plain", "");
                }
            } else {
                // A single file is only served if every check passes: a history record exists for
                // fileMd5, its state is 3 or lower, its stored path canonically equals filePath,
                // and it names an existing regular file. Each failed check returns 404.
                History_FileInfo fileInfo = DataCenter.getInstance().getDbOperator()
                        .getFileInfosByMd5(fileMd5);
                if (fileInfo == null) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
                } else if (fileInfo.state > 3) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
                }

                File file = new File(filePath);
                if (!isSamePath(file, fileInfo.filePath)) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
                }
                // 文件不存在，或者是文件夹
                if (file.isDirectory() || !file.exists()) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
                }

                BufferedInputStream fis;
                try {
                    // If the file disappears between the checks above and this open, the result is
                    // 404; any other IOException while opening or skipping is reported as 416.
                    fis = new BufferedInputStream(new FileInputStream(file));
                    seekSize = fis.skip(resumeFrom);
                    if (seekSize == -1) {
                        throw new RuntimeException("skip err");
                    }
                } catch (FileNotFoundException e) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
                } catch (IOException e) {
                    return newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE,
                            "text/plain", "");
                }
                String mime = HttpServerMIMEUtil.getMimeTypeForFile(filePath);
                long length = file.length();
                Log.i(TAG, filePath + " length=" + length + " resumeFrom=" + resumeFrom);

                // Unlike the thumbnail responses, these pass this as callback and record
                // resumeFrom, so send progress for the file reaches onSendOK and onSendProgress.
                // Files at or above Integer.MAX_VALUE bytes go chunked with an explicit
                // Content-Length, as elsewhere.
                if (resumeFrom == 0) {
                    if (length >= (long) Integer.MAX_VALUE) {
                        res = newChunkedResponse(Response.Status.OK, mime, fis);
                        res.setHttpServerCallBack(this);
                        res.setFileName(file.getAbsolutePath());
                        res.setFileType(fileType);
                        res.setClientIp(clientIP);
                        res.setIsThumbnail(false);
                        res.setFileMd5(fileMd5);
                        res.setResumeFrom(resumeFrom);
                        res.addHeader("Content-Length", String.valueOf(length));
                        res.setChunkedTransfer(true);
                    } else {
                        res = newFixedLengthResponse(Response.Status.OK, mime, fis,
                                length);
                        res.setHttpServerCallBack(this);
                        res.setFileName(file.getAbsolutePath());
                        res.setFileType(fileType);
                        res.setClientIp(clientIP);
                        res.setIsThumbnail(false);
                        res.setFileMd5(fileMd5);
                        res.setResumeFrom(resumeFrom);
                        res.addHeader("Content-Length", String.valueOf(length));
                    }
                } else if (resumeFrom > 0 && resumeFrom < length) {
                    if (length >= (long) Integer.MAX_VALUE) {
                        res = newChunkedResponse(Response.Status.OK, mime, fis);
                        res.setHttpServerCallBack(this);
                        res.setClientIp(clientIP);
                        res.setFileType(fileType);
                        res.setIsThumbnail(false);
                        res.setFileName(file.getAbsolutePath());
                        res.setFileMd5(fileMd5);
                        res.setResumeFrom(resumeFrom);
                        res.addHeader("Content-Length", String.valueOf(length - resumeFrom));
                        res.setChunkedTransfer(true);
                    } else {
                        res = newFixedLengthResponse(Response.Status.OK, mime, fis,
                                length - resumeFrom);
                        res.setHttpServerCallBack(this);
                        res.setClientIp(clientIP);
                        res.setFileType(fileType);
                        res.setIsThumbnail(false);
                        res.setFileName(file.getAbsolutePath());
                        res.setFileMd5(fileMd5);
                        res.setResumeFrom(resumeFrom);
                        res.addHeader("Content-Length", String.valueOf(length - resumeFrom));
                    }
                } else {
                    // The stream was opened before the range check, so it is closed here because
                    // no response takes ownership of it.
                    closeQuietly(fis);
                    res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE,
                            "text/plain", "");
                }
            }
        }
        return res;
    }

    /**
     * Comparing canonical paths resolves ".." segments and symbolic links, so "/sdcard/a/../b.jpg"
     * matches "/sdcard/b.jpg". A null recorded path, or an IOException while resolving either
     * path, counts as no match.
     */
    private static boolean isSamePath(File file, String recordedPath) {
        if (recordedPath == null) {
            return false;
        }
        try {
            return file.getCanonicalPath().equals(new File(recordedPath).getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Used on the 416 paths, where an opened stream is not handed over to a response.
     */
    private static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }

    // java int转换为bytes（低位在前）
    private byte[] int2bytes(int num) {
        byte[] byteNum = new byte[4];
        // For example, 300 is 0x12C and becomes {0x2C, 0x01, 0x00, 0x00}. The shift is arithmetic,
        // so a negative number keeps its sign bits in the highest byte.
        for (int ix = 0; ix < 4; ++ix) {
            int offset = ix * 8;
            byteNum[ix] = (byte) ((num >> offset) & 0xff);
        }
        return byteNum;
    }

    /**
     * Message codes for mHandler. Each matches one onSend method and decides which holder type
     * dispatchMessage casts msg.obj to, so sender and receiver must stay paired.
     */
    private static final int ON_SEND_OK = 2001;
    private static final int ON_SEND_PROGRESS = 2002;
    private static final int ON_SEND_COUNT_OK = 2003;
    private static final int ON_SEND_FILES_COUNT_OK = 2004;

    /**
     * Created without a Looper argument, this Handler binds to the Looper of the thread
     * constructing the server, and listener calls run on that thread. dispatchMessage is
     * overridden directly, so all four codes are handled there regardless of how the message was
     * posted.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case ON_SEND_OK:
                    HttpServerProgress onSendOkProgress = (HttpServerProgress) msg.obj;
                    if (httpServerCallback != null) {
                        httpServerCallback.onSendFileOK(onSendOkProgress.ip, onSendOkProgress.fileName,
                                onSendOkProgress.fileMd5);
                    }
                    break;
                case ON_SEND_PROGRESS:
                    HttpServerProgress onSendProgress = (HttpServerProgress) msg.obj;
                    if (httpServerCallback != null) {
                        httpServerCallback.onSendFileProgress(onSendProgress.ip, onSendProgress.fileName,
                                onSendProgress.fileMd5, onSendProgress.totalSize,
                                onSendProgress.currentSize, onSendProgress.speed);
                    }
                    break;
                case ON_SEND_COUNT_OK:
                    HttpServerCountProgress hp = (HttpServerCountProgress) msg.obj;
                    if (httpServerCallback != null) {
                        httpServerCallback.onSendFileCountOK(hp.ip, hp.fileName, hp.parentFileMd5,
                                hp.currentCount, hp.subFileMd5);
                    }
                    break;
                case ON_SEND_FILES_COUNT_OK:
                    HttpServerFilesCountProgress sph = (HttpServerFilesCountProgress) msg.obj;
                    if (httpServerCallback != null) {
                        httpServerCallback.onSendFilesCountOK(sph.files, sph.currentCount, sph.parentFileMd5);
                    }
                    break;
            }
        }
    };


    @Override
    public void onSendOK(String ip, String fileName, String fileMd5) {
        Message message = new Message();
        message.what = ON_SEND_OK;
        HttpServerProgress hp = new HttpServerProgress();
        hp.ip = ip;
        hp.fileName = fileName;
        hp.fileMd5 = fileMd5;
        message.obj = hp;
        mHandler.sendMessage(message);
    }

    @Override
    public void onSendProgress(String ip, String fileName, String fileMd5,
                               long currentSize, long totalSize, long speed) {
        Message message = new Message();
        message.what = ON_SEND_PROGRESS;
        HttpServerProgress hp = new HttpServerProgress();
        hp.currentSize = currentSize;
        hp.totalSize = totalSize;
        hp.speed = speed;
        hp.ip = ip;
        hp.fileName = fileName;
        hp.fileMd5 = fileMd5;
        message.obj = hp;
        mHandler.sendMessage(message);
    }

    @Override
    public void onSendCountOK(String ip, String fileName, String parentFileMd5,
                              int currentCount, String subFileMd5) {
        Message message = new Message();
        message.what = ON_SEND_COUNT_OK;
        HttpServerCountProgress hp = new HttpServerCountProgress();
        hp.ip = ip;
        hp.fileName = fileName;
        hp.parentFileMd5 = parentFileMd5;
        hp.subFileMd5 = subFileMd5;
        hp.currentCount = currentCount;
        message.obj = hp;
        mHandler.sendMessage(message);
    }

    @Override
    public void onSendFilesCountOK(List<History_FileInfo> files, int currentCount, String parentFileMd5) {
        Message message = new Message();
        message.what = ON_SEND_FILES_COUNT_OK;
        HttpServerFilesCountProgress hp = new HttpServerFilesCountProgress();
        hp.currentCount = currentCount;
        hp.files = files;
        hp.parentFileMd5 = parentFileMd5;
        message.obj = hp;
        mHandler.sendMessage(message);
    }

    /**
     * Listener interface for send events; its methods are called on mHandler's thread, one for
     * each message code.
     */
    public interface HttpServerCallback {
        void onSendFileOK(String ip, String fileName, String fileMd5);

        void onSendFileProgress(String ip, String fileName, String fileMd5,
                                long totalSize, long currentSize, long speed);

        void onSendFileCountOK(String ip, String fileName, String parentFileMd5,
                               int currentCount, String subFileMd5);

        void onSendFilesCountOK(List<History_FileInfo> files, int currentCount, String parentFileMd5);
    }

    /**
     * Posted as Message.obj for both ON_SEND_OK and ON_SEND_PROGRESS; the OK path fills only ip,
     * fileName and fileMd5, so the size fields stay 0.
     */
    public static class HttpServerProgress{
        public String ip;

        public String fileName;
        public String fileMd5;

        public long totalSize;
        public long currentSize;
        public long speed;
    }

    /**
     * Posted for ON_SEND_COUNT_OK; it identifies one child file inside a bundle by the parent and
     * child md5 values.
     */
    public static class HttpServerCountProgress{
        public String ip;

        public String fileName;
        public String parentFileMd5;
        public String subFileMd5;

        public int currentCount;
    }

    /**
     * Posted for ON_SEND_FILES_COUNT_OK; it carries the list of records together with the parent
     * md5.
     */
    public static class HttpServerFilesCountProgress{
        public List<History_FileInfo> files;
        public String parentFileMd5;

        public int currentCount;
    }
}
