/*
 * Starts SplashActivity under Robolectric as the launcher or a share would, then checks what it
 * opens next through the Screens helpers. Each test begins with phone(), which clears DataCenter's
 * process-wide instance and installs the sample files, so no selection or user list carries over
 * from earlier tests. The consent tests set "persist.qiku.express.dialog" to "1" and tap the
 * dialog's buttons by their text. The share tests follow the splash to MainTabActivity and compare
 * the paths it has selected with the files that were shared.
 */
package com.qihoo360.feichuan.activity;

import static com.qihoo360.feichuan.activity.Screens.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.qihoo360.feichuan.business.media.model.FileBaseInfo;
import com.qihoo360.feichuan.engine.DataCenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.MediaProvider;

/** The splash as the launcher and a share start it, and its first-run consent gate. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	/**
	 * Used to look up a sample file's row id in the media store, so that file can be shared by a
	 * content URI instead of a file URI.
	 */
	private MediaProvider media;
	private File download;

	@Before
	public void setUp() throws Exception {
		media = phone();
		download = new File(Environment.getExternalStorageDirectory(), "Download");
	}

	/**
	 * The class is set explicitly, so the intent opens SplashActivity whatever its action or type;
	 * the activity comes back already through setup().
	 */
	private static SplashActivity splash(Intent intent) {
		return open(SplashActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class));
	}

	private static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/**
	 * started() removes the intent it returns, so a second call checks the screen started after
	 * this one.
	 */
	private static void opensMainTab() {
		assertEquals(MainTabActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void launcherOpensTheMainScreenOnce() {
		SplashActivity splash = splash(launcher());
		// Advances the main looper three seconds, so any delayed hand-off runs before the checks;
		// after the one MainTabActivity intent, started() must give null.
		idle(3000);
		assertNull("consent asked without its property", ShadowDialog.getLatestDialog());
		opensMainTab();
		assertNull("opened twice", started());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void consentIsAskedUnderItsPropertyAndRememberedOnAgree() {
		ShadowSystemProperties.override("persist.qiku.express.dialog", "1");
		splash(launcher());
		idle(3000);
		assertNull("went on before consent", started());
		// The dialog is shown by the time setup() returns, so its decor view can be searched for
		// the button text at once.
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意");
		idle(1000);
		opensMainTab();
		// Clears the recorded dialog, so the null check below fails only if the second splash
		// shows a dialog of its own; the property is still set, so only the stored agreement can
		// skip it.
		ShadowDialog.reset();
		splash(launcher());
		idle(1000);
		assertNull("asked again", ShadowDialog.getLatestDialog());
		opensMainTab();
	}

	@Test
	public void refusingConsentCloses() {
		ShadowSystemProperties.override("persist.qiku.express.dialog", "1");
		SplashActivity splash = splash(launcher());
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "不同意");
		idle(3000);
		assertTrue(splash.isFinishing());
		assertNull(started());
	}

	/** Follows the splash to the main screen and returns the paths its file tab has selected. */
	private static List<String> selectedOnMainTab() throws Exception {
		// Gives the splash a second of looper time to start MainTabActivity, whose intent is then
		// opened directly.
		idle(1000);
		MainTabActivity tabs = open(MainTabActivity.class, started());
		// The label must show the current count, for example "已选（2）" for two entries, and the
		// count must not be zero, so the tab has drawn a non-empty selection.
		waitFor("the shared files selected", () -> text(root(tabs), "已选（" + DataCenter.getInstance().selectedList.size() + "）") != null
				&& DataCenter.getInstance().selectedList.size() > 0);
		List<String> paths = new ArrayList<>();
		for (FileBaseInfo f : DataCenter.getInstance().selectedList) {
			paths.add(f.filePath);
		}
		// Sorted, so the test does not depend on the order of selection; in the two-file case
		// "notes.txt" comes before "report.doc".
		Collections.sort(paths);
		return paths;
	}

	@Test
	public void sharedFileIsPreselected() throws Exception {
		File doc = new File(download, "report.doc");
		splash(new Intent(Intent.ACTION_SEND).setType("application/msword").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(doc)));
		assertEquals(Arrays.asList(doc.getPath()), selectedOnMainTab());
	}

	@Test
	public void sharedFilesArePreselectedAndUnsupportedOnesSkipped() throws Exception {
		Uri files = MediaStore.Files.getContentUri("external");
		String notes = new File(download, "notes.txt").getPath();
		// Finds notes.txt's _id so it can be shared as a files content URI, alongside a file URI
		// and one from another authority.
		Cursor c = media.query(files, new String[] { "_id" }, "_data=?", new String[] { notes }, null);
		assertTrue(c.moveToFirst());
		ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.parse("content://com.example.other/doc/1"), // not supported
				Uri.fromFile(new File(download, "report.doc")), Uri.withAppendedPath(files, c.getString(0))));
		splash(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		assertEquals(Arrays.asList(notes, new File(download, "report.doc").getPath()), selectedOnMainTab());
	}
}
