/*
 * Tests the web server that shares files with a browser. One end-to-end test accepts the licence,
 * runs ShareService and SendingActivity, and reads the URL from the web-share guide. It then
 * fetches the page, the files, a thumbnail range, an asset and the app's own APK, and uploads a
 * file. The other tests start a GroupShareWebServer directly through serve(), which stores it in a
 * field so stopServer can stop it. The helpers open, get and upload speak HTTP through
 * HttpURLConnection, and get asserts the status (200, or 206 when a range is given).
 */
package com.qihoo360.groupshare.webserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import com.dalbemex.nio.dao.NioFileInfo;
import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.history.HistoryDBManager;
import com.qihoo360.groupshare.history.HistoryInfo;
import com.qihoo360.groupshare.main.EntryActivityTest;
import com.qihoo360.groupshare.main.SendingActivity;
import com.qihoo360.groupshare.main.WebShareGuideActivity;
import com.qihoo360.groupshare.service.ShareService;
import com.qihoo360.groupshare.sharenearby.InviteFriendActivityTest;
import com.qihoo360.groupshare.utils.PathUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Phone;

import helpers.MainLooper;

/** A browser on this machine uses the web page that SendingActivity's circle serves on :8888. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the thumbnails are decoded as on a phone
public class GroupShareWebServerTest {

	@Test
	public void browserGetsTheSharedFilesAndUploads() throws Exception {
		Phone.install(Phone.SAMPLES);
		Application app = RuntimeEnvironment.getApplication();
		EntryActivityTest.entry();
		ShadowDialog.getLatestDialog().findViewById(R.id.qihoo_fc_dialog_confirm_btn).performClick(); // the licence
		// The licence must be confirmed first; the service is then built from the intent of the
		// next service the app started, and given a start command.
		ServiceController<ShareService> service = Robolectric.buildService(ShareService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		File sd = Environment.getExternalStorageDirectory();
		File notes = new File(sd, "Download/notes.txt");
		// Two items are shared together: a media-store image URI and a plain file URI for the
		// document.
		Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app, SendingActivity.class)
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(image("IMG_20240301_091500.jpg"), Uri.fromFile(notes))));
		ActivityController<SendingActivity> sending = Robolectric.buildActivity(SendingActivity.class, share).setup();
		// The test waits up to 30000 ms for the "created" title, because the web share button is
		// used only once the circle exists.
		MainLooper.await(() -> ((TextView) sending.get().findViewById(R.id.qihoo_fc_sending_title)).getText().toString()
				.equals(app.getString(R.string.qihoo_fc_sending_status_created)), 30000);

		sending.get().findViewById(R.id.qihoo_fc_web_share_btn).performClick();
		Activity guide = Robolectric.buildActivity(WebShareGuideActivity.class, shadowOf(sending.get()).getNextStartedActivity()).setup().get();
		Matcher shown = Pattern.compile("http://\\S+").matcher(((TextView) guide.findViewById(R.id.qihoo_fc_web_share_step_two)).getText());
		assertTrue(shown.find());
		String url = shown.group();
		guide.findViewById(R.id.qihoo_fc_url_code_btn).performClick();
		// The QR code dialog must encode the same URL as the text.
		assertEquals(url, InviteFriendActivityTest.qrText(ShadowDialog.getLatestDialog()));

		String home = new String(get(url + "/", null), StandardCharsets.UTF_8);
		assertTrue(home.contains("<h3 class=\"title\">notes.txt</h3>"));
		// link picks the second /path_file/ link on the page, counting from zero.
		assertArrayEquals(Files.readAllBytes(notes.toPath()), get(url + link(home, "/path_file/", 1), null)); // the document
		String thumbnail = url + link(home, "/path_thumbnail/", 0);
		byte[] whole = get(thumbnail, null);
		// The range bytes=10-19 is inclusive, so it covers 10 bytes, which are indices 10 to 19 of
		// the whole thumbnail (copyOfRange's end is exclusive).
		assertArrayEquals(Arrays.copyOfRange(whole, 10, 20), get(thumbnail, "bytes=10-19"));
		assertTrue(new String(get(url + "/page_upload/", null), StandardCharsets.UTF_8).contains(GroupShareWebServer.PAGE_UPLOADING));
		try (InputStream logo = app.getAssets().open("web/images/logo.png")) {
			assertArrayEquals(logo.readAllBytes(), get(url + "/path_assets/web/images/logo.png", null));
		}
		// /my_app_url serves the app's own package file from sourceDir.
		assertArrayEquals(Files.readAllBytes(new File(app.getApplicationInfo().sourceDir).toPath()), get(url + "/my_app_url", null));

		byte[] sent = "从浏览器发来的文件".getBytes(StandardCharsets.UTF_8);
		assertEquals(200, upload(url, "hello.txt", sent).getResponseCode());
		// An upload is saved under 360FC on the external storage with its given name.
		File saved = new File(sd, "360FC/hello.txt");
		assertArrayEquals(sent, Files.readAllBytes(saved.toPath()));
		MainLooper.await(() -> ShadowToast.getLatestToast() != null && "已收到文件 hello.txt".equals(
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.qihoo_fc_text)).getText().toString()), 30000);
		List<HistoryInfo> received = new ArrayList<HistoryInfo>();
		// The first row returned for received files must point at the saved upload.
		HistoryDBManager.getInstance(app).query(received, 102, 0, 0, 0);
		assertEquals(saved.getPath(), received.get(0).mPath);
		// Destroying the activity and then the service must release port 8888. The wait keeps
		// later tests from finding the port still bound.
		sending.pause().stop().destroy();
		service.destroy();
		MainLooper.await(GroupShareWebServerTest::webPortFree, 30000);
	}

	/**
	 * This field is set only by serve(), so stopServer stops only a server that a test started
	 * directly.
	 */
	private GroupShareWebServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** The address of a web server of the app's own class, on a free port, sharing data as file 7 (no thumbnail). */
	private String serve(byte[] data) throws Exception {
		Phone.install(Phone.SAMPLES);
		File file = new File(Environment.getExternalStorageDirectory(), "Download/data.bin");
		Files.write(file.toPath(), data);
		NioFileInfo info = new NioFileInfo();
		info.fileID = 7;
		info.sendFileFullPath = file.getPath();
		info.sendFileName = file.getName();
		// The server is built on port 0, and the returned URL uses getListeningPort, which gives
		// the port it actually got.
		server = new GroupShareWebServer("127.0.0.1", 0, RuntimeEnvironment.getApplication());
		// The file is registered under fileID 7, which is why the tests request /path_file/7.
		server.addSendFile(info);
		server.start();
		return "http://127.0.0.1:" + server.getListeningPort();
	}

	@Test
	public void rangeAnswers() throws Exception {
		byte[] data = new byte[100];
		new Random(1).nextBytes(data);
		String file = serve(data) + "/path_file/7";
		// An open-ended range and an explicit one to the last byte must both give Content-Range
		// 90-99/100 and the last 10 bytes.
		for (String range : new String[] { "bytes=90-", "bytes=90-99" }) { // to the end, however it is said
			HttpURLConnection c = open(file, range);
			assertEquals(range, "bytes 90-99/100", c.getHeaderField("Content-Range"));
			assertArrayEquals(range, Arrays.copyOfRange(data, 90, 100), get(file, range));
		}
		// A start of 100 equals the length, so no byte is left to send.
		assertEquals(416, open(file, "bytes=100-").getResponseCode()); // starts past the end
		HttpURLConnection again = open(file, null);
		// The ETag of a first plain request is sent back as If-None-Match, which must bring 304
		// with no body.
		again.setRequestProperty("If-None-Match", open(file, null).getHeaderField("ETag"));
		assertEquals(304, again.getResponseCode()); // the browser's copy is still good
	}

	@Test
	public void rangePastTheEndStopsAtTheEnd() throws Exception {
		byte[] data = new byte[100];
		new Random(1).nextBytes(data);
		String file = serve(data) + "/path_file/7";
		// The end of 199 is clamped to the last byte, 99, in both the header and the body.
		assertEquals("bytes 90-99/100", open(file, "bytes=90-199").getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(data, 90, 100), get(file, "bytes=90-199"));
	}

	@Test
	public void uploadsKeepEveryFileInTheReceiveDir() throws Exception {
		String url = serve(new byte[1]);
		File dir = new File(PathUtils.getFileReceiveDir(RuntimeEnvironment.getApplication()));
		// The second a.txt must be stored as a(1).txt. The name with ../../ must keep only its
		// last part and land inside the receive folder. Each upload's single byte is its index, so
		// the checks below tell which upload went where.
		String[] names = { "a.txt", "a.txt", "../../报告.txt" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(200, upload(url, names[i], new byte[] { (byte) i }).getResponseCode());
		}
		assertArrayEquals(new byte[] { 0 }, Files.readAllBytes(new File(dir, "a.txt").toPath()));
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(new File(dir, "a(1).txt").toPath()));
		assertArrayEquals(new byte[] { 2 }, Files.readAllBytes(new File(dir, "报告.txt").toPath()));
	}

	/** The media store's URI of the sample picture name, as the gallery shares it. */
	private static Uri image(String name) {
		// The media store is queried by display name; the matching row's _ID is appended to the
		// images content URI.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[] { name }, null)) {
			assertTrue(c.moveToFirst());
			return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(0));
		}
	}

	/** The n-th link of the page that starts with path. */
	private static String link(String page, String path, int n) {
		Matcher m = Pattern.compile(path + "\\d+").matcher(page);
		// The loop calls find n+1 times, and each call must succeed, so n=1 returns the second
		// match.
		for (int i = 0; i <= n; i++) {
			assertTrue(page, m.find());
		}
		return m.group();
	}

	static HttpURLConnection open(String url, String range) throws IOException {
		// No connection is made yet, so callers can still set headers such as If-None-Match; it
		// happens at getResponseCode or when the stream is read.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (range != null) {
			c.setRequestProperty("Range", range);
		}
		return c;
	}

	/** The body of a 200 answer, or of a 206 one when a range is asked for. */
	public static byte[] get(String url, String range) throws IOException {
		HttpURLConnection c = open(url, range);
		assertEquals(url + " " + range, range == null ? 200 : 206, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** Posts one file as the upload page's form does. */
	static HttpURLConnection upload(String url, String name, byte[] data) throws IOException {
		// The request posts one multipart part named file1 with boundary b0undary, and the closing
		// delimiter ends with an extra "--".
		HttpURLConnection c = (HttpURLConnection) new URL(url + GroupShareWebServer.PAGE_UPLOADING).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("--b0undary\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"" + name
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(data);
			out.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	/** Whether the web port on this phone's address is free again. */
	public static boolean webPortFree() {
		try (ServerSocket s = new ServerSocket(8888, 1, InetAddress.getByName("127.0.0.1"))) {
			return true;
		} catch (IOException inUse) {
			return false;
		}
	}
}
