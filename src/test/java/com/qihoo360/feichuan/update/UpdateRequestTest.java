/*
 * Runs the self-update flow from start to finish under Robolectric. serve starts a StubServer that
 * offers a given version code with a sample apk, and it points the system property
 * host.storage.example at that server. The tests then build and click the activities under test,
 * while awaitStarted and awaitToast idle the main looper until the expected activity start or
 * toast appears. Versions are counted from the versionCode that the package manager reports for
 * the app itself: installed + 1 is new and installed is current. server holds the last server
 * started, and tearDown stops it and clears the property, so every test calls serve at least once.
 */
package com.qihoo360.feichuan.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.activity.AboutActivity;
import com.qihoo360.feichuan.activity.MainTabActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Predicate;

import standin.Phone;
import standin.StubServer;

/** The update check against the stubs server: found, downloaded through DownloadManager, installed; and which versions count as new. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRequestTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The apk offered as the update; the first test compares the downloaded file with it byte for
	 * byte.
	 */
	private final File apk = new File(Phone.SAMPLES, "apps/com.example.notes.apk");
	private int installed;
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		Phone.install(Phone.SAMPLES);
		installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("host.storage.example");
	}

	/**
	 * Stops any server started earlier in the same test, so onlyAHigherVersionCodeIsAnUpdate can
	 * switch from installed to installed + 1 while keeping one activity. The version name is
	 * "9.9." followed by the code.
	 */
	private void serve(int versionCode) throws Exception {
		if (server != null) {
			server.stop();
		}
		server = new StubServer(versionCode, "9.9." + versionCode, apk, new File("target/stubserver-test"));
		System.setProperty("host.storage.example", "127.0.0.1:" + server.start(0));
	}

	/** Idles the main looper until an activity is started that matches, or 10 s pass (null). */
	private Intent awaitStarted(Predicate<Intent> which) throws InterruptedException {
		// Each pass moves the looper's clock 20 ms ahead and sleeps 20 ms of real time, so that
		// work on other threads can post back before the next idle. Every started intent is
		// drained and tested, and intents that don't match are dropped rather than kept for a
		// later call.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
				if (which.test(next)) {
					return next;
				}
			}
		}
		return null;
	}

	private static Predicate<Intent> opens(Class<? extends Activity> type) {
		// Matches on the component's class name, so an intent with no component, such as the
		// ACTION_VIEW install intent, never matches.
		return i -> i.getComponent() != null && i.getComponent().getClassName().equals(type.getName());
	}

	@Test
	public void newVersionIsFoundDownloadedAndInstalled() throws Exception {
		// One above the installed code, so the check that MainTabActivity starts should report a
		// new version.
		serve(installed + 1);
		Robolectric.buildActivity(MainTabActivity.class).setup();
		Intent found = awaitStarted(opens(UpdateSelfActivity.class));
		assertNotNull("MainTabActivity found no new version", found);
		// The offer carries versionCode as a String and fileSize as a long, which must equal the
		// served apk's length.
		assertEquals(String.valueOf(installed + 1), found.getStringExtra("versionCode"));
		assertEquals(apk.length(), found.getLongExtra("fileSize", 0));

		// Builds the update screen from the exact intent MainTabActivity sent, then taps its
		// update button.
		Robolectric.buildActivity(UpdateSelfActivity.class, found).setup().get().findViewById(R.id.rl_button_update).performClick();
		// The install intent has no component, so it is matched by its action.
		Intent install = awaitStarted(i -> Intent.ACTION_VIEW.equals(i.getAction()));
		assertNotNull("no install intent after the download", install);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Reads the downloaded file through the path in the install intent's data and compares it
		// with the served apk.
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	/** 立即更新 downloads the address that the update names, not a fixed one. */
	@Test
	public void updateDownloadsTheNamedAddress() throws Exception {
		// Serving only the installed version keeps MainTabActivity from offering an update of its
		// own.
		serve(installed);
		Robolectric.buildActivity(MainTabActivity.class).setup();
		File other = new File(Phone.SAMPLES, "apps/com.example.reader.apk");
		// A second server with a different apk; its address reaches UpdateSelfActivity only
		// through downUrl, so downloading the first server's apk would fail the byte comparison.
		StubServer named = new StubServer(installed + 1, "9.9.1", other, new File("target/stubserver-test"));
		try {
			Intent offer = new Intent(app, UpdateSelfActivity.class)
					.putExtra("downUrl", "http://127.0.0.1:" + named.start(0) + "/Object.getFile/" + other.getName());
			Robolectric.buildActivity(UpdateSelfActivity.class, offer).setup().get().findViewById(R.id.rl_button_update).performClick();
			Intent install = awaitStarted(i -> Intent.ACTION_VIEW.equals(i.getAction()));
			assertNotNull("no install intent after the download", install);
			assertArrayEquals(Files.readAllBytes(other.toPath()), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		} finally {
			// Stopped here, since tearDown stops only server.
			named.stop();
		}
	}

	/** Only a strictly higher version code counts as an update; the same one says "up to date". */
	@Test
	public void onlyAHigherVersionCodeIsAnUpdate() throws Exception {
		// The activity is built before any server starts and is then used for both checks.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		serve(installed);
		about.findViewById(R.id.check_update).performClick();
		// With an equal version, the noUpdateVersion toast must appear and the update mark must
		// stay hidden.
		assertTrue(awaitToast(app.getString(R.string.noUpdateVersion)));
		assertFalse(about.findViewById(R.id.about_update_mark).isShown());

		// Replaces the server, for the same activity, with one that offers installed + 1.
		serve(installed + 1);
		about.findViewById(R.id.check_update).performClick();
		assertNotNull("AboutActivity found no new version", awaitStarted(opens(UpdateSelfActivity.class)));
		assertTrue(about.findViewById(R.id.about_update_mark).isShown());
	}

	/**
	 * Polls the same way as awaitStarted but looks only at the latest toast's text, so a matching
	 * toast shown before the call also passes.
	 */
	private boolean awaitToast(String text) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (text.equals(ShadowToast.getTextOfLatestToast())) {
				return true;
			}
		}
		return false;
	}
}
