/*
 * Stand-in for Android's hidden multipart classes (com.android.internal.http.multipart), which are not
 * in the served android-all jar. Only what the stat uploader (launcher.stat.HttpPostHelper) uses is
 * here; the body is built by the served httpmime 4.5.14 (MultipartEntityBuilder).
 */
package com.android.internal.http.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/** A text part, sent as text/plain in the given charset. */
public class StringPart extends Part {
	private final String value;
	private final String charset;

	public StringPart(String name, String value, String charset) {
		super(name);
		this.value = value;
		this.charset = charset;
	}

	@Override
	void addTo(MultipartEntityBuilder builder) {
		builder.addTextBody(name, value, ContentType.create("text/plain", charset));
	}
}
