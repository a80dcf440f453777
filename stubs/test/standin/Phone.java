/*
 * Stand-in for the phone around the app, installed by a run (the start harness and tests) inside a
 * Robolectric test: external storage mounted (with free space and a storage volume) holding a copy
 * of the sample files and the Feichuan folders, the media store over those files (MediaProvider, at
 * authority "media"), and the user's installed apps in Robolectric's package manager.
 * Sample folder layout: sdcard/ is copied onto external storage; apps/apps.properties names the
 * installed apps (package = label), each with apps/<package>.apk and apps/<package>.png (icon).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

public final class Phone {

	/** The phone's storage, under target/ so that what a run left can be looked at. Emptied by each install. */
	public static final File ROOT = new File("target/phone").getAbsoluteFile();
	/** The sample folder a run uses unless -Dsamples names another. */
	public static final File SAMPLES = new File(System.getProperty("samples", "src/test/resources/samples")).getAbsoluteFile();
	/** The folders the app saves received files into and writes its logs to. */
	private static final String[] FEICHUAN_DIRS = { "APP", "Pictures", "VIDEO", "MUSIC", "OTHER", "Log" };
	/** Sample files get these times, one minute apart in path order, so lists sorted by date are stable. */
	private static final long SAMPLE_TIME = 1709280000000L; // 2024-03-01 08:00 UTC
	private static long nextTime;

	private Phone() {
	}

	/** Installs the stand-ins with the files and apps of samplesDir; returns the media store. */
	public static MediaProvider install(File samplesDir) throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		delete(ROOT);
		File sdcard = new File(ROOT, "sdcard");
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(sdcard, 1 << 20, 1 << 19, 1 << 19); // 4 GiB in 4 KiB blocks, half free
		shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume("emulated;0", sdcard,
				sdcard, "内部存储", true, false, true, false, false, 0, Process.myUserHandle(), null, null,
				Environment.MEDIA_MOUNTED));
		nextTime = SAMPLE_TIME;
		copy(new File(samplesDir, "sdcard"), sdcard);
		for (String dir : FEICHUAN_DIRS) {
			new File(sdcard, "Feichuan/" + dir).mkdirs();
		}

		ProviderInfo info = new ProviderInfo();
		info.authority = "media";
		MediaProvider media = Robolectric.buildContentProvider(MediaProvider.class).create(info).get();
		media.scan(sdcard);

		Properties apps = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(new File(samplesDir, "apps/apps.properties")), "UTF-8")) {
			apps.load(r);
		}
		for (String pkg : new TreeSet<String>(apps.stringPropertyNames())) {
			installApp(app, pkg, apps.getProperty(pkg), new File(samplesDir, "apps"));
		}
		return media;
	}

	/** A user app (not a system one) with its apk in a /data/app-like folder, a label, an icon and a launcher activity. */
	private static void installApp(Application app, String pkg, String label, File dir) throws IOException {
		File apk = new File(ROOT, "data/app/" + pkg + "/base.apk");
		copy(new File(dir, pkg + ".apk"), apk);
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pkg;
		ai.sourceDir = ai.publicSourceDir = apk.getPath();
		ai.nonLocalizedLabel = label;
		ai.enabled = true;
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = "1.0";
		pi.versionCode = 1;
		pi.firstInstallTime = pi.lastUpdateTime = apk.lastModified();
		pi.applicationInfo = ai;
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.installPackage(pi);
		BitmapDrawable icon = new BitmapDrawable(app.getResources(), BitmapFactory.decodeFile(new File(dir, pkg + ".png").getPath()));
		pm.setApplicationIcon(pkg, icon);
		pm.setUnbadgedApplicationIcon(pkg, icon);
		ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
	}

	/** Copies a file or a folder tree; copied files get the next sample time. */
	private static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			String[] names = from.list();
			Arrays.sort(names);
			for (String name : names) {
				copy(new File(from, name), new File(to, name));
			}
		} else {
			to.getParentFile().mkdirs();
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			to.setLastModified(nextTime += 60000);
		}
	}

	static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
