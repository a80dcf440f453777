package com.qihoo360.feichuan.feedback.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.qihoo360.feichuan.feedback.common.http.utils.HttpLOG;

/**
 * Packs files into one zip archive (feedback attachments).
 */
public class AntZip {

	private static final String TAG = "AntZip";

	/** Writes each file as an entry named after it; on failure the archive is left out. */
	public void doZip(List<File> files, String zipPath) {
		File zipFile = new File(zipPath);
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
			try {
				byte[] buffer = new byte[8192];
				for (File file : files) {
					out.putNextEntry(new ZipEntry(file.getName()));
					InputStream in = new FileInputStream(file);
					try {
						int n;
						while ((n = in.read(buffer)) > 0) {
							out.write(buffer, 0, n);
						}
					} finally {
						in.close();
					}
					out.closeEntry();
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			HttpLOG.e(TAG, "zip " + zipPath + " failed", e);
			zipFile.delete();
		}
	}
}
