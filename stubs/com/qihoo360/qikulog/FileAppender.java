/*
 * Stand-in for the qikulog logging library (com.qihoo360.qikulog), which is not served anywhere.
 * Appends lines to <dir>/<fileName>.log. When a line would take the file past the maximum size, the
 * file is rolled to <fileName>.1.log (replacing the previous one) and a new file is started.
 * setLogContentType(true) adds the process and thread ids to each line (the app sets it for logs
 * kept in its private files dir).
 */
package com.qihoo360.qikulog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileAppender implements Appender {
	private static final String LEVELS = "??VDIWEA";
	private final File file;
	private final File rolled;
	private boolean detailed;
	private long maxFileSize = 5 * 1024 * 1024;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	public FileAppender(String dir, String fileName) {
		file = new File(dir, fileName + ".log");
		rolled = new File(dir, fileName + ".1.log");
	}

	public void setLogContentType(boolean detailed) {
		this.detailed = detailed;
	}

	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	@Override
	public synchronized void append(int level, String tag, String msg, Throwable tr) {
		StringBuilder sb = new StringBuilder(dateFormat.format(new Date()));
		if (detailed) {
			sb.append(' ').append(android.os.Process.myPid()).append('-').append(Thread.currentThread().getId());
		}
		sb.append(' ').append(level >= 2 && level <= 7 ? LEVELS.charAt(level) : '?').append('/').append(tag)
				.append(": ").append(msg).append('\n');
		if (tr != null) {
			sb.append(android.util.Log.getStackTraceString(tr)).append('\n');
		}
		byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			if (file.length() > 0 && file.length() + bytes.length > maxFileSize) {
				rolled.delete();
				file.renameTo(rolled);
			}
			OutputStream out = new FileOutputStream(file, true);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			android.util.Log.w("FileAppender", "cannot write " + file, e);
		}
	}
}
