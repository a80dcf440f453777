/*
 * Robolectric tests for the share circle list screen, each reached as the app reaches it: a click
 * on the transfer sample's client button, then building SharelistActivity from the intent that
 * click started. The first test starts a second phone run that opens a circle, waits until the
 * list shows that circle, and cancels. The second test recreates the list screen and feeds a scan
 * result straight into the NioService singleton. It checks that only the new screen takes the
 * result in.
 */
package com.dalbemex.example;

import static helpers.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.dalbemex.wifi.dao.ApShareCircleInfo;
import com.qihoo360.feichuan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Collections;

import standin.Phone;
import standin.Run;
import unnamed.NioService;

/**
 * The circle list, opened from the transfer sample's client button: it lists the circle another phone
 * (a second run, 127.0.0.2) has opened, and cancel closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class SharelistActivityTest {

	@Test
	public void listsTheOpenCircleAndCancelCloses() throws Exception {
		Phone.install(Phone.SAMPLES);
		File air = new File(System.getProperty("air", "target/air"));
		try (Run owner = Run.phone("127.0.0.2", "127.0.0.1", air,
				"start=" + TransferSampleActivity.class.getName(), "idle=1000", "wait=TransferSampleActivity",
				"click=TransferSampleActivity:lb_server")) {
			await(() -> new File(air, "127.0.0.2/hotspot.properties").isFile(), 300000); // its circle is open (a new JVM may start slowly)
			ActivityController<TransferSampleActivity> sample = Robolectric.buildActivity(TransferSampleActivity.class).setup();
			sample.get().findViewById(R.id.mb_client).performClick();
			// getNextStartedActivity returns the intent the client click started, so the list
			// screen gets the extras the sample passes it.
			ActivityController<SharelistActivity> screen = Robolectric.buildActivity(SharelistActivity.class,
					shadowOf(sample.get()).getNextStartedActivity()).setup();
			ListView list = screen.get().findViewById(R.id.sharelist);
			// The row text is the name the other run's circle carries, and the scan gets up to a
			// minute to find it.
			await(() -> shows(list, "测试员001"), 60000);
			screen.get().findViewById(R.id.sharelistcancel).performClick();
			assertTrue(screen.get().isFinishing());
			screen.pause().stop().destroy();
			sample.pause().stop().destroy();
		}
	}

	@Test
	public void aTurnedListLeavesTheOldScreenOutOfTheScan() throws Exception {
		Phone.install(Phone.SAMPLES);
		ActivityController<TransferSampleActivity> sample = Robolectric.buildActivity(TransferSampleActivity.class).setup();
		sample.get().findViewById(R.id.mb_client).performClick();
		ActivityController<SharelistActivity> screen = Robolectric.buildActivity(SharelistActivity.class,
				shadowOf(sample.get()).getNextStartedActivity()).setup();
		ListView old = screen.get().findViewById(R.id.sharelist);
		screen.recreate(); // the phone turned
		// The result goes straight into the NioService singleton, so no second run is needed; only
		// the screen that survived recreate should take it in.
		NioService.getInstance().onApSearchNewScanResult(
				Collections.singletonList(ApShareCircleInfo.createApShareCircleInfo("测试员002", 19, 3)));
		assertTrue(shows((ListView) screen.get().findViewById(R.id.sharelist), "测试员002"));
		// The adapter of the list view from the destroyed screen must stay empty, which shows that
		// the old screen got no rows from this scan.
		assertEquals("the closed screen hears nothing", 0, old.getAdapter().getCount());
		screen.pause().stop().destroy();
		sample.pause().stop().destroy();
	}

	/**
	 * Asks the adapter for a fresh view of each row (convertView null) and compares its text, so
	 * the check does not depend on the list having been laid out.
	 */
	private static boolean shows(ListView list, String row) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((TextView) list.getAdapter().getView(i, null, list)).getText().toString().equals(row)) {
				return true;
			}
		}
		return false;
	}
}
