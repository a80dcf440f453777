/*
 * Stand-in for Android's hidden multipart classes (com.android.internal.http.multipart), which are not
 * in the served android-all jar. Only what the stat uploader (launcher.stat.HttpPostHelper) uses is
 * here; the body is built by the served httpmime 4.5.14 (MultipartEntityBuilder).
 */
package com.android.internal.http.multipart;

import java.io.IOException;
import java.io.InputStream;

/** Where a file part's bytes come from. */
public interface PartSource {
	long getLength();

	String getFileName();

	/** A new stream over the whole content, each time it is called. */
	InputStream createInputStream() throws IOException;
}
