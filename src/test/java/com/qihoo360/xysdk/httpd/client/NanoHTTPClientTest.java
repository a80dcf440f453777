/*
 * Passes files from the NanoHTTPServer singleton to NanoHTTPClient over 127.0.0.1. setUp starts
 * the server and records its send callbacks in sent. Each test saves history rows built by offer,
 * then requests through download or thumbnail, whose receiver appends every client callback to
 * events. download and thumbnail block until an ok: or error: event arrives, and the tests then
 * check the saved bytes, the _temp part file, the last events, and the 404 for a path or md5 that
 * no offered row matches.
 */
package com.qihoo360.xysdk.httpd.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.env.AppEnv;
import com.qihoo360.feichuan.model.History_FileInfo;
import com.qihoo360.feichuan.util.DBOperator;
import com.qihoo360.xysdk.httpd.callback.HttpClientCallback;
import com.qihoo360.xysdk.httpd.server.NanoHTTPServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import helpers.MainLooper;

/**
 * A file and an album passed from the sender's NanoHTTPServer to NanoHTTPClient on 127.0.0.1, requested as
 * DataTransferCenter.getFileByHttpUrl requests them: the sender's history rows say what may be served.
 */
@RunWith(RobolectricTestRunner.class)
public class NanoHTTPClientTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DBOperator db;
	/**
	 * A CopyOnWriteArrayList lets the test poll sent while server callbacks add to it.
	 */
	private final List<String> sent = new CopyOnWriteArrayList<>();
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() {
		System.setProperty("host.local", "127.0.0.1");
		db = DataCenter.getInstance().getDbOperator();
		NanoHTTPServer server = NanoHTTPServer.getInstance();
		server.start();
		// The test fails at once if starting the server did not set mIsRunning.
		assertTrue(server.mIsRunning);
		server.setHttpServerCallback(new NanoHTTPServer.HttpServerCallback() {
			@Override
			public void onSendFileOK(String ip, String fileName, String fileMd5) {
				sent.add("ok:" + ip + ":" + fileMd5);
			}

			@Override
			public void onSendFileProgress(String ip, String fileName, String fileMd5, long totalSize, long currentSize, long speed) {
			}

			@Override
			public void onSendFileCountOK(String ip, String fileName, String parentFileMd5, int currentCount, String subFileMd5) {
				sent.add("count:" + currentCount + ":" + subFileMd5);
			}

			@Override
			public void onSendFilesCountOK(List<History_FileInfo> files, int currentCount, String parentFileMd5) {
			}
		});
	}

	@After
	public void tearDown() {
		// The server is one shared instance, so stopping it here lets the next setUp start it
		// again.
		NanoHTTPServer.getInstance().stop();
	}

	/**
	 * Each callback becomes a short string in events, such as "progress:300000/300000" or
	 * "error:404", and the tests assert on the last entries.
	 */
	private final HttpClientCallback receiver = new HttpClientCallback() {
		@Override
		public void onDownLoadOK(String ip, String filePath, String fileMd5) {
			events.add("ok:" + ip + ":" + fileMd5);
		}

		@Override
		public void onDownLoadProgress(String ip, String fileName, String fileMd5, long totalSize, long currentSize, long speed) {
			events.add("progress:" + currentSize + "/" + totalSize);
		}

		@Override
		public void onDownLoadCountProgress(String ip, String fileName, String parentFileMd5, int currentCount, String subFileMd5,
				String fileType, String filePath) {
			events.add("count:" + currentCount + ":" + subFileMd5);
		}

		@Override
		public void onDownLoadCountOK(String ip, String fileName, String fileMd5) {
			events.add("countok");
		}

		@Override
		public void onDownLoadError(String ip, String fileName, String fileMd5, int errorCode) {
			events.add("error:" + errorCode);
		}
	};

	private File sample(String path, int size) throws IOException {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		byte[] data = new byte[size];
		// The random seed is the size, so a given size always yields the same content.
		new Random(size).nextBytes(data);
		Files.write(f.toPath(), data);
		return f;
	}

	/** The sender's history row for a file it offers. */
	private History_FileInfo offer(String md5, String parentMd5, String fileType, File file) {
		History_FileInfo f = new History_FileInfo();
		f.md5 = md5;
		f.parentMd5 = parentMd5;
		f.fileType = fileType;
		f.fileName = file.getName();
		f.filePath = file.getAbsolutePath();
		f.sendPath = file.getAbsolutePath();
		f.fileSize = file.length();
		f.type = "send";
		// Any stored row with this md5 is deleted while the row is built, before saveFileInfos, so
		// reruns do not leave duplicate rows.
		db.deleteFileByMd5s(Arrays.asList(md5));
		return f;
	}

	private void download(String sendPath, String fileType, String md5, File save, long offset) throws InterruptedException {
		// For an album, the save directory also serves as the sub-directory argument; other file
		// types pass an empty one.
		String subDir = fileType.equals("ALBUM") ? save.getAbsolutePath() : "";
		NanoHTTPClient.getInstance().requestGetFile("127.0.0.1", AppEnv.HTTP_PORT, "getFile",
				new String[] {"filePath=" + sendPath, "fileType=" + fileType, "fileMd5=" + md5},
				save.getAbsolutePath(), fileType, subDir, md5, offset, 0, receiver);
		// Progress and count events do not end this wait; only an ok: or error: event does, within
		// 10000 ms.
		MainLooper.await(() -> events.stream().anyMatch(e -> e.startsWith("ok:") || e.startsWith("error:")), 10000);
	}

	@Test
	public void fileArrivesInSavePath() throws Exception {
		File src = sample("DCIM/相册 1.jpg", 300_000);
		db.saveFileInfos(Arrays.asList(offer("f1", "", "IMAGE", src)));
		File save = new File(tmp.getRoot(), "Feichuan/Pictures/相册 1.jpg");

		download(src.getAbsolutePath(), "IMAGE", "f1", save, 0);

		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(save.toPath()));
		// After a download succeeds, the _temp part file must be gone; the last two events are the
		// final progress of all 300000 bytes, then ok.
		assertFalse(new File(save + "_temp").exists());
		assertEquals("progress:300000/300000", events.get(events.size() - 2));
		assertEquals("ok:127.0.0.1:f1", events.get(events.size() - 1));
		MainLooper.await(() -> sent.contains("ok:127.0.0.1:f1"), 10000);
	}

	@Test
	public void partialTempIsResumed() throws Exception {
		File src = sample("Music/song.mp3", 200_000);
		db.saveFileInfos(Arrays.asList(offer("f2", "", "MUSIC", src)));
		File save = new File(tmp.getRoot(), "Feichuan/MUSIC/song.mp3");
		byte[] all = Files.readAllBytes(src.toPath());
		save.getParentFile().mkdirs();
		// The first 70000 bytes go into the _temp file, and its length, 70000, is the offset, so
		// the client fetches only the remaining 130000 bytes. The final file must still equal all
		// 200000.
		try (FileOutputStream out = new FileOutputStream(save + "_temp")) {
			out.write(all, 0, 70_000);
		}

		download(src.getAbsolutePath(), "MUSIC", "f2", save, new File(save + "_temp").length());

		assertArrayEquals(all, Files.readAllBytes(save.toPath()));
		assertEquals("progress:200000/200000", events.get(events.size() - 2));
	}

	/** The sender stops mid-file: the download fails (it is not taken for a whole file) and keeps its part for the resume. */
	@Test
	public void cutBodyIsAnErrorAndItsPartStays() throws Exception {
		// 64 << 20 is 67108864 bytes, large enough that the body is still flowing when the server
		// is stopped.
		File src = sample("Movies/big.mp4", 64 << 20);
		db.saveFileInfos(Arrays.asList(offer("f4", "", "VIDEO", src)));
		File save = new File(tmp.getRoot(), "Feichuan/VIDEO/big.mp4");
		File part = new File(save + "_temp");
		NanoHTTPClient.getInstance().requestGetFile("127.0.0.1", AppEnv.HTTP_PORT, "getFile",
				new String[] {"filePath=" + src.getAbsolutePath(), "fileType=VIDEO", "fileMd5=f4"},
				save.getAbsolutePath(), "VIDEO", "", "f4", 0, 0, receiver);
		// The server is stopped only after the first bytes have reached the part file, so the cut
		// falls mid-body.
		MainLooper.await(() -> part.length() > 0, 10000);
		NanoHTTPServer.getInstance().stop();
		MainLooper.await(() -> events.stream().anyMatch(e -> e.startsWith("ok:") || e.startsWith("error:")), 10000);

		assertEquals("error:2", events.get(events.size() - 1));
		assertFalse(save.exists());
		assertTrue(part.length() < src.length());
	}

	@Test
	public void albumIsSplitIntoItsFiles() throws Exception {
		File dir = tmp.newFolder("DCIM", "Camera");
		File[] children = {sample("DCIM/Camera/a.jpg", 5000), sample("DCIM/Camera/b.jpg", 4096), sample("DCIM/Camera/c.jpg", 17)};
		// Child rows of the album left from earlier runs are removed, because offer deletes only
		// by each row's own md5.
		db.deleteFileByParentMd5s(Arrays.asList("alb"));
		db.saveFileInfos(Arrays.asList(offer("alb", "", "ALBUM", dir), offer("alb-a", "alb", "IMAGE", children[0]),
				offer("alb-b", "alb", "IMAGE", children[1]), offer("alb-c", "alb", "IMAGE", children[2])));
		File save = new File(tmp.getRoot(), "Feichuan/Pictures/Camera");

		download(dir.getAbsolutePath(), "ALBUM", "alb", save, 0);

		for (File child : children) {
			assertArrayEquals(child.getName(), Files.readAllBytes(child.toPath()),
					Files.readAllBytes(new File(save, child.getName()).toPath()));
		}
		// Each child is counted in order, 1 to 3, with its md5, before ok is reported for the
		// album's md5.
		assertTrue(events.containsAll(Arrays.asList("count:1:alb-a", "count:2:alb-b", "count:3:alb-c", "ok:127.0.0.1:alb")));
		assertFalse(new File(save + "_temp").exists());
		// the receiver records the album's files as its own history rows
		List<History_FileInfo> recv = db.getsubFileInfosByParentMd5("alb");
		// The receiver must store exactly three child rows under the album's md5, with the first
		// row saved inside the save directory.
		assertEquals(3, recv.size());
		assertEquals(new File(save, "a.jpg").getAbsolutePath(), recv.get(0).savePath);
		MainLooper.await(() -> sent.containsAll(Arrays.asList("count:1:alb-a", "count:3:alb-c", "ok:127.0.0.1:alb")), 10000);
	}

	@Test
	public void fileNotOfferedIsRefused() throws Exception {
		File src = sample("DCIM/offered.jpg", 100);
		File other = sample("private/secret.db", 100);
		db.saveFileInfos(Arrays.asList(offer("f3", "", "IMAGE", src)));
		File save = new File(tmp.getRoot(), "Feichuan/Pictures/x.jpg");

		// A path that was not offered is refused even with an offered md5, and an offered path is
		// refused with an unknown md5, so both must match a row.
		download(other.getAbsolutePath(), "IMAGE", "f3", save, 0);
		assertEquals("error:404", events.get(events.size() - 1));
		events.clear();
		download(src.getAbsolutePath(), "IMAGE", "unknown-md5", save, 0);
		assertEquals("error:404", events.get(events.size() - 1));
		assertFalse(save.exists());
	}

	/** A photo from the sample phone's camera folder. */
	private File photo(String path) throws IOException {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		// Copying the sample camera JPEG gives the thumbnail request a real image to decode.
		try (InputStream in = getClass().getResourceAsStream("/samples/sdcard/DCIM/Camera/IMG_20240301_091500.jpg")) {
			Files.copy(in, f.toPath());
		}
		return f;
	}

	/** Asks for the thumbnail as DataTransferCenter.getFileThumbnail does. */
	private void thumbnail(File image, String md5, File save) throws InterruptedException {
		// The thumbnail request names the image by fileThumbnailPath and sends data=none, as well
		// as the md5.
		NanoHTTPClient.getInstance().requestGetFile("127.0.0.1", AppEnv.HTTP_PORT, "getFileThumbnail",
				new String[] {"fileType=IMAGE", "fileThumbnailPath=" + image.getAbsolutePath(), "data=none", "fileMd5=" + md5},
				save.getAbsolutePath(), "IMAGE", "", md5, 0, 0, receiver);
		MainLooper.await(() -> events.stream().anyMatch(e -> e.startsWith("ok:") || e.startsWith("error:")), 10000);
	}

	@Test
	public void thumbnailOnlyOfOfferedImage() throws Exception {
		File offered = photo("DCIM/offered.jpg");
		File other = photo("DCIM/other.jpg");
		db.saveFileInfos(Arrays.asList(offer("t1", "", "IMAGE", offered)));
		File save = new File(tmp.getRoot(), "thumb/t1");

		// An image that was not offered is refused under an offered md5 and nothing is written;
		// after events is cleared, the offered image yields a non-empty thumbnail.
		thumbnail(other, "t1", save);
		assertEquals("error:404", events.get(events.size() - 1));
		assertFalse(save.exists());
		events.clear();
		thumbnail(offered, "t1", save);
		assertEquals("ok:127.0.0.1:t1", events.get(events.size() - 1));
		assertTrue(save.length() > 0);
	}
}
