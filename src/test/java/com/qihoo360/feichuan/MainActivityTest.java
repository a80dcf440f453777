/*
 * Launches MainActivity three ways and reads what it started from the shadow application's queues.
 * A launcher intent must finish and open EntryActivity without starting a service. A checktype
 * extra must open ChooseToShareActivity and pass the extra on. The init action must finish without
 * starting any screen.
 */
package com.qihoo360.feichuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.qihoo360.groupshare.main.ChooseToShareActivity;
import com.qihoo360.groupshare.main.EntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The group share program's launcher hands on to its first screen, or only inits. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static Activity launch(Intent intent) {
		// setClass points each intent at MainActivity whatever it carried before, and setup runs
		// the activity through its lifecycle up to resumed.
		return Robolectric.buildActivity(MainActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
	}

	@Test
	public void launcherOpensEntryOrChooseAndInitOnlyInits() {
		Application app = RuntimeEnvironment.getApplication();
		Activity main = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		assertTrue(main.isFinishing());
		// getNextStartedActivity takes the intent off the queue, so later checks see only what
		// later launches start.
		assertEquals(EntryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull("no licence yet, so no service", shadowOf(app).getNextStartedService());

		launch(new Intent().putExtra("checktype", "video"));
		Intent choose = shadowOf(app).getNextStartedActivity();
		assertEquals(ChooseToShareActivity.class.getName(), choose.getComponent().getClassName());
		assertEquals("video", choose.getStringExtra("checktype"));

		// The earlier launches' activities were already taken off the queue, so a null here means
		// the init launch started nothing.
		assertTrue(launch(new Intent(MainActivity.ACTION_INIT_FEICHUAN_SERVICE)).isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
