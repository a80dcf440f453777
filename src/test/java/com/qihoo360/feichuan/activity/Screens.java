package com.qihoo360.feichuan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.qihoo360.feichuan.engine.DataCenter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.MediaProvider;
import standin.Phone;

/** The phone and a fresh app process for the screen tests, and the taps they make. */
final class Screens {

	/** A phone with the sample files and apps, and app state as in a new process. */
	static MediaProvider phone() throws Exception {
		for (String host : new String[] { "storage.example", "api.market.example", "feedback.example", "www.vendor.example" }) {
			System.setProperty("host." + host, "127.0.0.1");
		}
		Field instance = DataCenter.class.getDeclaredField("instance"); // a process-wide singleton
		instance.setAccessible(true);
		instance.set(null, null);
		return Phone.install(Phone.SAMPLES);
	}

	/** Runs the main looper (its clock too) until done holds; background threads get real time. */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			idle(50);
		}
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The next activity the app started, or null. */
	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Opens the activity an intent names, as the system would. */
	static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the activity the app started next, which must be of this type. */
	static <T extends Activity> T follow(Class<T> type) {
		Intent next = started();
		assertEquals(type.getName(), next == null ? null : next.getComponent().getClassName());
		return open(type, next);
	}

	/** The splash as the launcher starts it (the process-wide set-up); returns what it opens. */
	static Intent splash() {
		open(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class));
		idle(1000);
		Intent next = started();
		assertNotNull("splash opened nothing", next);
		return next;
	}

	/** The app as the launcher starts it: the main screen the splash opens, with its apps loaded. */
	static MainTabActivity launch() throws Exception {
		MainTabActivity tabs = open(MainTabActivity.class, splash());
		waitFor("apps", () -> DataCenter.getInstance().sAppInfoList.size() > 0);
		return tabs;
	}

	static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	/** The window shown last (a dialog, a menu), over the activity's. */
	static View top() {
		List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
		return views.get(views.size() - 1);
	}

	/** The view on screen whose text is text, or null. */
	static TextView text(View v, String text) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
			return null;
		}
		if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
			return (TextView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView found = text(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the text on screen (the clickable view around it), as a finger would. */
	static void tap(View root, String label) {
		View v = text(root, label);
		assertNotNull("no " + label + " shown", v);
		while (!v.isClickable() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		click(v);
	}

	/** Clicks v and lets the screen settle, drawing frames as a phone does (a pager scrolls as it draws). */
	static void click(View v) {
		assertTrue(v.performClick());
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 10; i++) {
			idle(50);
			v.getRootView().draw(canvas);
		}
	}
}
