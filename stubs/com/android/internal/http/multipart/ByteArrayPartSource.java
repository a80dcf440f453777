/*
 * Stand-in for Android's hidden multipart classes (com.android.internal.http.multipart), which are not
 * in the served android-all jar. Only what the stat uploader (launcher.stat.HttpPostHelper) uses is
 * here; the body is built by the served httpmime 4.5.14 (MultipartEntityBuilder).
 */
package com.android.internal.http.multipart;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** A part source over bytes held in memory. */
public class ByteArrayPartSource implements PartSource {
	private final String fileName;
	private final byte[] bytes;

	public ByteArrayPartSource(String fileName, byte[] bytes) {
		this.fileName = fileName;
		this.bytes = bytes;
	}

	@Override
	public long getLength() {
		return bytes.length;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public InputStream createInputStream() {
		return new ByteArrayInputStream(bytes);
	}
}
