/*
 * Robolectric test of the Wi-Fi list screen against hotspot files written into the shared air
 * directory. One file is written first, and the screen must list its details. After a pause and
 * resume a second file is written, and that network must appear too. Both files are deleted in
 * finally, so later runs do not see these networks.
 */
package com.dalbemex.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.qihoo360.feichuan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class WifiListActivityTest {

	@Test
	public void listsNetworksInRangeAndRefreshesAfterPause() throws Exception {
		File air = new File(System.getProperty("air", "target/air")); // the stand-in radio's air
		Phone.install(Phone.SAMPLES);
		hotspot(air, "127.0.0.8", "Phone-8");
		try {
			ActivityController<WifiListActivity> screen = Robolectric.buildActivity(WifiListActivity.class).setup();
			TextView list = screen.get().findViewById(R.id.wifilistinfo);
			// The file sets none of the frequency, channel or level, so these lines are what the
			// screen reports for any such hotspot.
			await(list, "SSID: Phone-8\nfrequency: 2437\nchannel: 6\nlevel: -45");

			// A new hotspot that appears after pause and resume shows that scanning went on past
			// the pause.
			screen.pause().resume();
			hotspot(air, "127.0.0.9", "Phone-9");
			// The check uses contains, so Phone-8 may still be listed beside Phone-9.
			await(list, "SSID: Phone-9");
			screen.pause().stop().destroy();
		} finally { // the air outlives the test
			new File(air, "127.0.0.8/hotspot.properties").delete();
			new File(air, "127.0.0.9/hotspot.properties").delete();
		}
	}

	private static void hotspot(File air, String owner, String ssid) throws Exception {
		Properties p = new Properties();
		p.setProperty("ssid", ssid);
		p.setProperty("key", "");
		p.setProperty("capabilities", "[ESS]");
		p.setProperty("bssid", "02:00:00:00:00:0" + owner.charAt(owner.length() - 1));
		p.setProperty("owner", owner);
		new File(air, owner).mkdirs();
		try (OutputStream out = new FileOutputStream(new File(air, owner + "/hotspot.properties"))) {
			p.store(out, null);
		}
	}

	/**
	 * Polls for up to 10 s, idling the main looper each round so posted handler messages reach the
	 * view, then asserts once, so a timeout fails showing the text that was seen.
	 */
	private static void await(TextView view, String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!view.getText().toString().contains(text) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("no \"" + text + "\" in: " + view.getText(), view.getText().toString().contains(text));
	}
}
