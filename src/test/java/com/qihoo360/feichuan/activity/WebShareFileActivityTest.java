/*
 * Puts report.doc into DataCenter's selection by hand and opens WebShareFileActivity, which serves
 * it from NanoHTTPServer. The test reads the URL the screen shows, fetches it over real HTTP and
 * compares the bytes with the file. It then taps ShareInstallActivity's download button, opens the
 * WebShareFileActivity that tap started, and checks that the fetched bytes equal the installed APK
 * at applicationInfo.sourceDir.
 */
package com.qihoo360.feichuan.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.business.media.model.OtherFileInfo;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.xysdk.httpd.server.NanoHTTPServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import standin.Phone;

/** Web share: a browser on this machine fetches the selection and the app's own APK from NanoHTTPServer. */
@RunWith(RobolectricTestRunner.class)
public class WebShareFileActivityTest {

	@After
	public void tearDown() {
		if (NanoHTTPServer.getInstance().mIsRunning) { // a failed check leaves the screen's server running
			NanoHTTPServer.getInstance().stop();
		}
		// DataCenter is a singleton, so the picked file would otherwise stay selected for later
		// tests in this JVM.
		DataCenter.getInstance().clearSelectAll();
		System.clearProperty("host.local");
	}

	@Test
	public void browserGetsTheSelectionAndTheApp() throws Exception {
		// Sets the phone's own address to loopback, so the URL the screen shows points at this
		// machine.
		System.setProperty("host.local", "127.0.0.1");
		Phone.install(Phone.SAMPLES);
		Application app = RuntimeEnvironment.getApplication();
		File doc = new File(Environment.getExternalStorageDirectory(), "Download/report.doc");
		// Clears any earlier selection first, so the first shared file, and so the URL, is this
		// document.
		DataCenter.getInstance().clearSelectAll();
		OtherFileInfo picked = new OtherFileInfo(); // as FileFragment picks a file
		picked.filePath = doc.getPath();
		picked.fileName = doc.getName();
		picked.fileSize = doc.length();
		DataCenter.getInstance().sFileInfoList.add(picked);
		DataCenter.getInstance().changeSelectedFile();

		ActivityController<WebShareFileActivity> files = Robolectric.buildActivity(WebShareFileActivity.class,
				new Intent(app, WebShareFileActivity.class).putExtra("type", "file")).setup();
		assertArrayEquals(Files.readAllBytes(doc.toPath()), get(files.get()));
		// The file screen is destroyed before the APK screen opens, because both screens use the
		// same NanoHTTPServer instance.
		files.destroy();

		ShareInstallActivity install = Robolectric.buildActivity(ShareInstallActivity.class).setup().get();
		install.findViewById(R.id.free_down_fc).performClick();
		// Opens exactly the intent the button started, so the APK screen gets the extras
		// ShareInstallActivity put on it.
		WebShareFileActivity self = Robolectric.buildActivity(WebShareFileActivity.class, shadowOf(install).getNextStartedActivity()).setup().get();
		assertArrayEquals(Files.readAllBytes(new File(app.getApplicationInfo().sourceDir).toPath()), get(self));
	}

	/** What a browser gets from the address the screen shows (the first shared file's). */
	private static byte[] get(WebShareFileActivity screen) throws Exception {
		String url = ((TextView) screen.findViewById(R.id.webshare_url)).getText().toString();
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// A status other than 200 fails here with the URL in the message, before any body is read.
		assertEquals(url, 200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
