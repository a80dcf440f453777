package com.qihoo360.launcher.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.qihoo360.groupshare.stat.StatManager;
import com.qihoo360.groupshare.upgrade.UpgradeManagerTest;
import com.qihoo360.groupshare.webserver.GroupShareWebServerTest;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import standin.Phone;
import standin.StubServer;

import helpers.MainLooper;

/** The start event that the home screen reports is stored and uploaded, with its data, to the stat server (the stubs server). */
@RunWith(RobolectricTestRunner.class)
public class EventReporterTest {

	private final File kept = new File("target/stubserver-stat-" + System.nanoTime());
	private final StubServer server = new StubServer(1, "1", new File(Phone.SAMPLES, "apps/com.example.notes.apk"), kept);

	/** The stat state of a new process (earlier tests of this JVM have reported their start already). */
	@Before
	public void newProcess() throws Exception {
		field(EventAgent.class, "sEventAgent").set(null, null);
		field(TokenManager.class, "smInstance").set(null, null);
		((Map<?, ?>) field(StatManager.class, "mLastStatSendTime").get(null)).clear();
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("host.upgrade.service.example");
		System.clearProperty("host.stats.service.example");
	}

	@Test
	public void startEventIsUploadedWithItsData() throws Exception {
		Activity entry = UpgradeManagerTest.entry(server);
		File stat = new File(kept, "stat");
		MainLooper.await(() -> stat.list((dir, name) -> name.endsWith("-data")) != null
				&& stat.list((dir, name) -> name.endsWith("-data")).length > 0, 30000);
		byte[] upload = Files.readAllBytes(new File(stat, stat.list((dir, name) -> name.endsWith("-data"))[0]).toPath());
		int line = indexOf(upload, '\n'); // the server's note of the request, then the body
		assertEquals("POST /api/data", new String(upload, 0, line, StandardCharsets.UTF_8)); // the stat server's address
		ByteBuffer body = ByteBuffer.wrap(upload, line + 1, upload.length - line - 1);
		int headers = body.getInt(); // the zipped headers' length, the zipped headers, then the zipped events
		JSONArray rows;
		try (GZIPInputStream events = new GZIPInputStream(new ByteArrayInputStream(upload, body.position() + headers, upload.length))) {
			rows = new JSONArray(new String(events.readAllBytes(), StandardCharsets.UTF_8));
		}
		String tag = EncryptionUtil.encodeData(Event.getTag(entry, entry.getPackageName(), "start"));
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getString("tag").equals(tag)) {
				assertEquals(EncryptionUtil.encodeData(""), rows.getJSONObject(i).getString("value")); // the start event's value
				return;
			}
		}
		fail("no start event in " + rows);
	}

	private static int indexOf(byte[] data, char c) {
		for (int i = 0;; i++) {
			if (data[i] == c) {
				return i;
			}
		}
	}
}
