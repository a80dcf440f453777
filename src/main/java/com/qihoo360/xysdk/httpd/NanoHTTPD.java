package com.qihoo360.xysdk.httpd;

import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.model.History_FileInfo;
import com.qihoo360.xysdk.httpd.callback.HttpServerCallback;
import com.qihoo360.xysdk.vendor.socket.util.CharsetUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP server base of NanoHTTPServer: NanoHTTPD 2.1.1 (request parsing, lower-case header names,
 * "http-client-ip" set from the connection) with a Response that writes its own body, reports the send
 * to an HttpServerCallback, and streams the files of an album itself.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {
	private final String hostname;
	private final int myPort;

	public NanoHTTPD(String hostname, int port) {
		super(hostname, port);
		this.hostname = hostname;
		this.myPort = port;
	}

	public String getHostname() {
		return hostname;
	}

	public int getMyPort() {
		return myPort;
	}

	public static Response newFixedLengthResponse(Response.IStatus status, String mimeType, String txt) {
		byte[] bytes = txt == null ? new byte[0] : txt.getBytes(StandardCharsets.UTF_8);
		return new Response(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
	}

	/** A body of totalBytes bytes from data; a null data of type ALBUM/DIR_ALBUM is the album stream. */
	public static Response newFixedLengthResponse(Response.IStatus status, String mimeType, InputStream data, long totalBytes) {
		return new Response(status, mimeType, data, totalBytes);
	}

	public static Response newChunkedResponse(Response.IStatus status, String mimeType, InputStream data) {
		Response r = new Response(status, mimeType, data, -1);
		r.setChunkedTransfer(true);
		return r;
	}

	public static class Response extends fi.iki.elonen.NanoHTTPD.Response {
		private static final long PROGRESS_INTERVAL_MS = 1000;
		private final long contentLength;
		private final Map<String, String> headers = new LinkedHashMap<>();
		private boolean chunked;
		private HttpServerCallback callback;
		private String fileName;
		private String clientIp;
		private boolean isThumbnail;
		private String fileType;
		private String fileMd5;
		private long resumeFrom;
		// send progress
		private long sent;
		private long total;
		private long lastReport;
		private long sinceReport;

		/** contentLength -1 = unknown (chunked). */
		public Response(IStatus status, String mimeType, InputStream data, long contentLength) {
			super(status, mimeType, data);
			this.contentLength = contentLength;
		}

		@Override
		public void addHeader(String name, String value) {
			super.addHeader(name, value);
			headers.put(name, value);
		}

		@Override
		public void setChunkedTransfer(boolean chunkedTransfer) {
			super.setChunkedTransfer(chunkedTransfer);
			chunked = chunkedTransfer;
		}

		/** Told of the progress and end of the send; null for none. */
		public void setHttpServerCallBack(HttpServerCallback callback) {
			this.callback = callback;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public void setClientIp(String clientIp) {
			this.clientIp = clientIp;
		}

		/** Thumbnails are not reported to the callback. */
		public void setIsThumbnail(boolean isThumbnail) {
			this.isThumbnail = isThumbnail;
		}

		public void setFileType(String fileType) {
			this.fileType = fileType;
		}

		public void setFileMd5(String fileMd5) {
			this.fileMd5 = fileMd5;
		}

		/** Where the body starts in the whole file or album stream. */
		public void setResumeFrom(long resumeFrom) {
			this.resumeFrom = resumeFrom;
		}

		@Override
		protected void send(OutputStream out) {
			InputStream data = getData();
			try {
				StringBuilder h = new StringBuilder("HTTP/1.1 ").append(getStatus().getDescription()).append(" \r\n");
				if (getMimeType() != null) {
					h.append("Content-Type: ").append(getMimeType()).append("\r\n");
				}
				String length = null;
				for (Map.Entry<String, String> e : headers.entrySet()) {
					h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
					if ("content-length".equalsIgnoreCase(e.getKey())) {
						length = e.getValue();
					}
				}
				// one request per connection: NanoHTTPD 2.1.1 keeps the previous request's headers (e.g. "range") on a kept-alive connection
				h.append("Connection: close\r\n");
				if (chunked) {
					h.append("Transfer-Encoding: chunked\r\n");
				} else if (length == null) {
					length = String.valueOf(contentLength);
					h.append("Content-Length: ").append(length).append("\r\n");
				}
				out.write(h.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
				total = contentLength >= 0 ? resumeFrom + contentLength : length != null ? resumeFrom + Long.parseLong(length) : -1;
				lastReport = System.currentTimeMillis();
				if (data == null && ("ALBUM".equals(fileType) || "DIR_ALBUM".equals(fileType))) {
					sendAlbum(out);
				} else if (data != null) {
					copy(data, 0, chunked ? Long.MAX_VALUE : contentLength, out);
				}
				if (chunked) {
					out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				}
				out.flush();
				if (reporting()) {
					callback.onSendProgress(clientIp, fileName, fileMd5, resumeFrom + sent, total, sinceReport);
					callback.onSendOK(clientIp, fileName, fileMd5);
				}
			} catch (IOException e) {
				// the client went away; no completion is reported
			} finally {
				if (data != null) {
					try {
						data.close();
					} catch (IOException ignored) {
					}
				}
			}
		}

		/**
		 * Streams the children of album fileMd5, from byte resumeFrom of the whole stream, each as
		 * [0x1F 0x1F][int32 little-endian JSON length][JSON {isdir, filename, filelength, filepath, fileMd5}]
		 * followed by the file's bytes (none for a directory), as HttpEngineLite.handDirStream reads it.
		 */
		private void sendAlbum(OutputStream out) throws IOException {
			List<History_FileInfo> list = DataCenter.getInstance().getDbOperator().getFileInfosByParentMd5(fileMd5);
			long pos = 0;
			int count = 0;
			for (History_FileInfo info : list) {
				File file = new File(info.filePath);
				byte[] head = frameHead(file, info.md5);
				long fileLength = file.isDirectory() ? 0 : file.length();
				long end = pos + head.length + fileLength;
				count++;
				if (end <= resumeFrom) {
					pos = end;
					continue;
				}
				if (pos + head.length > resumeFrom) {
					int from = (int) Math.max(0, resumeFrom - pos);
					write(out, head, from, head.length - from);
				}
				if (fileLength > 0) {
					try (InputStream in = new FileInputStream(file)) {
						copy(in, Math.max(0, resumeFrom - pos - head.length), fileLength, out);
					}
				}
				pos = end;
				if (reporting()) {
					callback.onSendCountOK(clientIp, file.getName(), fileMd5, count, info.md5);
				}
			}
			if (reporting()) {
				callback.onSendFilesCountOK(list, count, fileMd5);
			}
		}

		/** The frame head of one album child; the JSON text is the one NanoHTTPServer sizes the stream with. */
		private static byte[] frameHead(File file, String md5) {
			StringBuffer builder = new StringBuffer();
			builder.append("{");
			builder.append(file.isDirectory() ? "\"isdir\":\"true\"," : "\"isdir\":\"false\",");
			builder.append("\"filename\":\"" + file.getName() + "\",");
			builder.append("\"filelength\":\"" + file.length() + "\",");
			builder.append("\"filepath\":\"" + file.getAbsolutePath() + "\",");
			builder.append("\"fileMd5\":\"" + md5 + "\"");
			builder.append("}");
			byte[] json = CharsetUtil.stringToData(builder.toString(), "UTF-8");
			byte[] head = new byte[6 + json.length];
			head[0] = 0x1f;
			head[1] = 0x1f;
			for (int i = 0; i < 4; i++) {
				head[2 + i] = (byte) (json.length >> (8 * i));
			}
			System.arraycopy(json, 0, head, 6, json.length);
			return head;
		}

		/** Copies bytes [skip, limit) of in (or up to its end) to the body. */
		private void copy(InputStream in, long skip, long limit, OutputStream out) throws IOException {
			long done = 0;
			while (done < skip) {
				long n = in.skip(skip - done);
				if (n <= 0) {
					return;
				}
				done += n;
			}
			byte[] buf = new byte[16 * 1024];
			int n;
			while (done < limit && (n = in.read(buf, 0, (int) Math.min(buf.length, limit - done))) != -1) {
				write(out, buf, 0, n);
				done += n;
			}
		}

		private void write(OutputStream out, byte[] b, int off, int len) throws IOException {
			if (len <= 0) {
				return;
			}
			if (chunked) {
				out.write((Integer.toHexString(len) + "\r\n").getBytes(StandardCharsets.US_ASCII));
			}
			out.write(b, off, len);
			if (chunked) {
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
			}
			sent += len;
			sinceReport += len;
			long now = System.currentTimeMillis();
			if (reporting() && now - lastReport >= PROGRESS_INTERVAL_MS) {
				callback.onSendProgress(clientIp, fileName, fileMd5, resumeFrom + sent, total, sinceReport);
				lastReport = now;
				sinceReport = 0;
			}
		}

		private boolean reporting() {
			return callback != null && !isThumbnail;
		}
	}
}
