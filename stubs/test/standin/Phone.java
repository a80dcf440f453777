/*
 * Stand-in for the phone around the app, installed by a run (the start harness and tests) inside a
 * Robolectric test: external storage mounted (with free space and a storage volume) holding a copy
 * of the sample files and the Feichuan folders, the media store over those files (MediaProvider, at
 * authority "media"), the user's installed apps in Robolectric's package manager, the download service
 * (Downloads), the Wi-Fi radio and hotspot (Radio) and Wi-Fi Direct (P2p) as the app's services,
 * location on, the runtime permissions granted and an accelerometer (shake() shakes the phone). A run with host.local set is one phone of several
 * on this machine: it gets its own storage (target/phone/<host.local>), its own identity (ANDROID_ID,
 * IMEI, SIM serial and model "Phone-<last number of the address>") and its place on the air (Air).
 * Sample folder layout: sdcard/ is copied onto external storage; apps/apps.properties names the
 * installed apps (package = label), each with apps/<package>.apk and apps/<package>.png (icon);
 * contacts.txt fills the contacts (ContactsProvider, at authority "com.android.contacts").
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

public final class Phone {

	/** The phone's storage, under target/ so that what a run left can be looked at. Emptied by each install. */
	private static File root;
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
		// A run stays on this machine: each address the code names that the run doesn't set is loopback.
		for (String named : new String[] { "192.168.43.1", "192.168.1.1", "192.168.43.3", "255.255.255.255",
				"storage.example", "feedback.example", "api.market.example", "www.vendor.example",
				"stats.service.example", "upgrade.service.example" }) {
			if (System.getProperty("host." + named) == null) {
				System.setProperty("host." + named, "127.0.0.1");
			}
		}
		if (System.getProperty("host.local") == null) {
			System.setProperty("host.local", "127.0.0.1"); // the phone's own address, instead of this machine's
		}
		String local = System.getProperty("host.local");
		root = new File("target/phone" + (local == null ? "" : "/" + local)).getAbsoluteFile();
		delete(root);
		File sdcard = new File(root, "sdcard");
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
		info = new ProviderInfo();
		info.authority = "com.android.contacts";
		Robolectric.buildContentProvider(ContactsProvider.class).create(info).get().load(new File(samplesDir, "contacts.txt"));

		if (local != null) {
			int n = Integer.parseInt(local.substring(local.lastIndexOf('.') + 1));
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, String.format("a0c1%012x", n));
			ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
			phone.setDeviceId(String.format("86%013d", n));
			phone.setSimSerialNumber(String.format("8986%016d", n));
			ShadowBuild.setModel("Phone-" + n);
		}
		Air.clear();
		shadowOf(app).setSystemService(Context.WIFI_SERVICE, new Radio(app, app.getSystemService(WifiManager.class)));
		shadowOf(app).setSystemService(Context.WIFI_P2P_SERVICE, new P2p(app, app.getSystemService(WifiP2pManager.class)));
		shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		Properties apps = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(new File(samplesDir, "apps/apps.properties")), "UTF-8")) {
			apps.load(r);
		}
		for (String pkg : new TreeSet<String>(apps.stringPropertyNames())) {
			installApp(app, pkg, apps.getProperty(pkg), new File(samplesDir, "apps"));
		}
		Downloads.install(app);
		return media;
	}

	/** Shakes the phone sideways for a second, as its accelerometer reports it. */
	public static void shake() throws InterruptedException {
		SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		for (int i = 0; i < 16; i++) {
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
					.setValues(new float[] { i % 2 == 0 ? 18f : -18f, 0f, 9.8f }).build());
			Thread.sleep(60); // the app counts at most one sample per 50 ms of the wall clock
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		}
	}

	/** A user app (not a system one) with its apk in a /data/app-like folder, a label, an icon and a launcher activity. */
	private static void installApp(Application app, String pkg, String label, File dir) throws IOException {
		File apk = new File(root, "data/app/" + pkg + "/base.apk");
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
