/*
 * Stand-in for the air between the phones of separate runs on one machine (test class path): a folder
 * (-Dair, default target/air) with one subfolder per phone, named by its address (host.local). A phone
 * whose hotspot or Wi-Fi Direct group is up keeps hotspot.properties there (ssid, key, capabilities,
 * bssid, owner = its address); the start harness keeps screen.png there, the phone's screen as the
 * other phone's camera sees it. Files are replaced whole (written aside, then renamed).
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class Air {

	static final File DIR = new File(System.getProperty("air", "target/air")).getAbsoluteFile();

	private Air() {
	}

	/** This phone's address: the run's host.local, 127.0.0.1 when not set. */
	static String self() {
		return System.getProperty("host.local", "127.0.0.1");
	}

	private static boolean hooked;

	/** Clears what an earlier run of this phone left in the air; a phone switched off (its JVM ends) leaves it too. */
	static synchronized void clear() {
		Phone.delete(new File(DIR, self()));
		if (!hooked) {
			hooked = true;
			Runtime.getRuntime().addShutdownHook(new Thread(() -> Phone.delete(new File(DIR, self()))));
		}
	}

	/** Puts this phone's hotspot on the air. */
	static void publish(String ssid, String key, String capabilities, String bssid) {
		Properties p = new Properties();
		p.setProperty("ssid", ssid);
		p.setProperty("key", key == null ? "" : key);
		p.setProperty("capabilities", capabilities);
		p.setProperty("bssid", bssid);
		p.setProperty("owner", self());
		write("hotspot.properties", out -> p.store(out, null));
	}

	static void withdraw() {
		new File(new File(DIR, self()), "hotspot.properties").delete();
	}

	/** The hotspots of the other phones in range. */
	static List<Properties> hotspots() {
		List<Properties> found = new ArrayList<Properties>();
		for (File phone : others()) {
			File f = new File(phone, "hotspot.properties");
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
				found.add(p);
			} catch (IOException gone) {
				// not on the air
			}
		}
		return found;
	}

	/** Shows this phone's screen (PNG bytes) to the other phones' cameras. */
	public static void show(byte[] png) {
		write("screen.png", out -> out.write(png));
	}

	/** The latest screen another phone shows, or null. */
	static File otherScreen() {
		File newest = null;
		for (File phone : others()) {
			File f = new File(phone, "screen.png");
			if (f.isFile() && (newest == null || f.lastModified() > newest.lastModified())) {
				newest = f;
			}
		}
		return newest;
	}

	private static List<File> others() {
		List<File> list = new ArrayList<File>();
		File[] phones = DIR.listFiles();
		for (int i = 0; phones != null && i < phones.length; i++) {
			if (phones[i].isDirectory() && !phones[i].getName().equals(self())) {
				list.add(phones[i]);
			}
		}
		return list;
	}

	private interface Content {
		void writeTo(OutputStream out) throws IOException;
	}

	private static void write(String name, Content content) {
		File dir = new File(DIR, self());
		dir.mkdirs();
		File tmp = new File(dir, name + ".tmp");
		try {
			try (OutputStream out = new FileOutputStream(tmp)) {
				content.writeTo(out);
			}
			Files.move(tmp.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new IllegalStateException("air " + dir, e);
		}
	}
}
