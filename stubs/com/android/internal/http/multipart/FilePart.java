/*
 * Stand-in for Android's hidden multipart classes (com.android.internal.http.multipart), which are not
 * in the served android-all jar. Only what the stat uploader (launcher.stat.HttpPostHelper) uses is
 * here; the body is built by the served httpmime 4.5.14 (MultipartEntityBuilder).
 */
package com.android.internal.http.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.AbstractContentBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A file part read from a PartSource; content type application/octet-stream when none is given. */
public class FilePart extends Part {
	private final PartSource source;
	private final ContentType contentType;

	public FilePart(String name, PartSource source, String contentType, String charset) {
		super(name);
		this.source = source;
		this.contentType = ContentType.create(contentType == null ? "application/octet-stream" : contentType, charset);
	}

	@Override
	void addTo(MultipartEntityBuilder builder) {
		builder.addPart(name, new AbstractContentBody(contentType) {
			@Override
			public String getFilename() {
				return source.getFileName();
			}

			@Override
			public void writeTo(OutputStream out) throws IOException {
				InputStream in = source.createInputStream();
				try {
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					in.close();
				}
			}

			@Override
			public String getTransferEncoding() {
				return MIME.ENC_BINARY;
			}

			@Override
			public long getContentLength() {
				return source.getLength();
			}
		});
	}
}
