/*
 * Stand-in for Android's hidden multipart classes (com.android.internal.http.multipart), which are not
 * in the served android-all jar. Only what the stat uploader (launcher.stat.HttpPostHelper) uses is
 * here; the body is built by the served httpmime 4.5.14 (MultipartEntityBuilder).
 */
package com.android.internal.http.multipart;

import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.params.HttpParams;

/** A multipart/form-data body (random boundary) made of the given parts, in order. */
public class MultipartEntity extends HttpEntityWrapper {
	public MultipartEntity(Part[] parts, HttpParams params) {
		super(build(parts));
	}

	private static org.apache.http.HttpEntity build(Part[] parts) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.STRICT);
		for (Part part : parts) {
			part.addTo(builder);
		}
		return builder.build();
	}
}
