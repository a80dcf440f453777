/*
 * Drives the feedback screen end to end against a local StubServer. A known log line is written to
 * Feichuan/Log/feichuanlog.log on external storage. The server's address goes into the
 * host.feedback.example system property. After the send click, the test polls for the files kept
 * under the temporary folder. The finally block stops the server and clears the property, so
 * nothing later in this JVM posts to it.
 */
package com.qihoo360.feichuan.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.qihoo360.feichuan.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import standin.Phone;
import standin.StubServer;

/** The feedback upload: the text and the zipped logs reach the feedback server (the stubs server). */
@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void textAndZippedLogsArrive() throws Exception {
		Phone.install(Phone.SAMPLES);
		byte[] log = "01-01 08:00:00 I/Common_Log: log init success\n".getBytes(StandardCharsets.UTF_8);
		Files.write(new File(Environment.getExternalStorageDirectory(), "Feichuan/Log/feichuanlog.log").toPath(), log);
		File kept = tmp.getRoot();
		StubServer server = new StubServer(1, "1", new File(Phone.SAMPLES, "apps/com.example.notes.apk"), kept);
		// The value start returns is used as the port, joined to the loopback address in host:port
		// form.
		System.setProperty("host.feedback.example", "127.0.0.1:" + server.start(0));
		try {
			FeedBackActivity screen = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
			((EditText) screen.findViewById(R.id.beedbackcontent)).setText("传输中断了");
			screen.findViewById(R.id.send_btn).performClick();
			File fields = new File(kept, "feedback/1/fields.txt");
			// Polls for up to ten seconds, advancing the main looper 20 ms each round so the app's
			// posted work keeps running while the upload happens elsewhere.
			for (long end = System.currentTimeMillis() + 10000; !fields.exists() && System.currentTimeMillis() < end; Thread.sleep(20)) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			}
			assertTrue("no feedback arrived", fields.exists());
			// Only the start of the descmsg value is matched, so anything the app appends after
			// the typed text does not matter.
			assertTrue(new String(Files.readAllBytes(fields.toPath()), StandardCharsets.UTF_8).contains("\"descmsg\":\"传输中断了"));
			try (ZipFile zip = new ZipFile(new File(kept, "feedback/1/feedback.zip"))) {
				ZipEntry entry = zip.getEntry("feichuanlog.log");
				// Reading just log.length bytes compares only the leading part of the zipped log
				// with the line written above.
				byte[] sent = new byte[log.length];
				zip.getInputStream(entry).read(sent); // the app may have logged more since
				assertArrayEquals(log, sent);
			}
		} finally {
			// Stopped in finally so a failed assertion does not leave the server running.
			server.stop();
			System.clearProperty("host.feedback.example");
		}
	}
}
