package com.qihoo360.groupshare.upgrade;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;

/**
 * Reading the upgrade answer.
 */
public class FileUtils {

	/** Copies the UTF-8 text of the stream into the writer, then closes the stream. */
	public static void copy(InputStream input, Writer output) throws IOException {
		Reader reader = new InputStreamReader(input, "UTF-8");
		try {
			char[] buffer = new char[4096];
			int n;
			while ((n = reader.read(buffer)) != -1) {
				output.write(buffer, 0, n);
			}
		} finally {
			reader.close();
		}
	}
}
