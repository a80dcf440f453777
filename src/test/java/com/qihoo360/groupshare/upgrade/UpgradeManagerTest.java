/*
 * Checks that a newer version on the upgrade server leads, through the upgrade dialog, to a
 * download of the server's APK. entry() starts the stub server on a free port and points both the
 * upgrade and stats host properties at it, then launches MainActivity and builds the EntryActivity
 * it starts. The test needs the server field set before entry() runs, and tearDown relies on it to
 * stop the server and clear both properties.
 */
package com.qihoo360.groupshare.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.qihoo360.feichuan.MainActivity;
import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.main.EntryActivity;
import com.qihoo360.groupshare.webserver.GroupShareWebServerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import standin.Phone;
import standin.StubServer;

import helpers.MainLooper;

/** The home screen's daily upgrade check finds a newer version on the upgrade server (the stubs server). */
@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {

	private StubServer server;

	/**
	 * Clearing both properties keeps later tests in the same JVM from reaching a port that is no
	 * longer served.
	 */
	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("host.upgrade.service.example");
		System.clearProperty("host.stats.service.example");
	}

	/** The home screen as the launcher's MainActivity opens it, with the servers at the stubs server. */
	public static Activity entry(StubServer server) throws Exception {
		Phone.install(Phone.SAMPLES);
		// start(0) returns the port the stub listens on, and both host properties below name that
		// port.
		int port = server.start(0);
		System.setProperty("host.upgrade.service.example", "127.0.0.1:" + port);
		System.setProperty("host.stats.service.example", "127.0.0.1:" + port);
		Application app = RuntimeEnvironment.getApplication();
		// MainActivity opens EntryActivity, and the next line picks up that started intent to
		// build the home screen itself.
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class)).setup();
		return Robolectric.buildActivity(EntryActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	@Test
	public void newerVersionShowsTheUpgradeDialog() throws Exception {
		File apk = new File(Phone.SAMPLES, "apps/com.example.notes.apk");
		Application app = RuntimeEnvironment.getApplication();
		int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		// The stub advertises one versionCode above the installed one. If the app is at 5, the
		// server offers 6, so the daily check sees a newer version.
		server = new StubServer(installed + 1, "9.9", apk, new File("target/stubserver-test"));
		Activity entry = entry(server);
		MainLooper.await(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.qihoo_fc_dialog_title_text))
				.getText().toString().equals(app.getString(R.string.qihoo_fc_upgrade_dlg_title)), 30000); // over the licence
		Dialog upgrade = ShadowDialog.getLatestDialog();
		// Confirming the dialog makes the home screen start a VIEW intent whose data URL points at
		// the download.
		upgrade.findViewById(R.id.qihoo_fc_dialog_confirm_btn).performClick();
		Intent download = shadowOf(entry).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// Fetching that URL must return exactly the bytes of the sample APK that the stub was
		// given.
		assertArrayEquals(Files.readAllBytes(apk.toPath()), GroupShareWebServerTest.get(download.getDataString(), null));
	}
}
