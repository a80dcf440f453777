/*
 * Stand-in for Android's hidden multipart classes (com.android.internal.http.multipart), which are not
 * in the served android-all jar. Only what the stat uploader (launcher.stat.HttpPostHelper) uses is
 * here; the body is built by the served httpmime 4.5.14 (MultipartEntityBuilder).
 */
package com.android.internal.http.multipart;

import org.apache.http.entity.mime.MultipartEntityBuilder;

/** One part of a multipart/form-data body. */
public abstract class Part {
	protected final String name;

	protected Part(String name) {
		this.name = name;
	}

	/** Adds this part to the body being built. */
	abstract void addTo(MultipartEntityBuilder builder);
}
