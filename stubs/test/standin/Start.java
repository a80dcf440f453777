/*
 * The start harness (test class path, run only when named): installs the phone stand-ins (Phone) and
 * starts the app under Robolectric the way the phone does, then shows each screen:
 *   mvn -B test -Dtest=Start -Dstart=launcher [-Dsamples=<dir>]
 * -Dstart=launcher the first MAIN/LAUNCHER activity in the manifest, as the launcher starts it;
 *   -Dfirst=<the same forms> starts that one first, unseen (a phone where the app has run before);
 *   launcher:<n|Name> the n-th one (1-based) or the one of that class; <pkg.Activity> any declared
 *   activity, with -Dextras=key=value,... (ints and booleans typed). -Daction= (SEND: android.intent.action.SEND),
 *   -Dtype= and -Dstream=<file>,... (paths on the phone's storage, or content URIs; EXTRA_STREAM, a list
 *   for SEND_MULTIPLE) make the started intent what another app or the system sends (a share).
 * It idles the main looper (-Didle ms, default 3000, delayed runnables included), runs the services the
 * app starts, then opens in turn
 * each activity of the app that a screen starts, up to -Dfollow screens (default 6); when a screen
 * finishes and starts nothing, the screen below comes back (with its result when it asked for one)
 * and is shown again. The screen has window focus while no dialog of it is above it. Per screen it
 * prints the visible text (also of its dialogs and other windows, the app's floating windows, the
 * notifications and a new toast) and writes target/screens/<nn>-<Name>.png (target/screens/<host.local>/ when
 * host.local is set; the screen is then also shown on the air, Air, for the other phone's camera).
 * -Dclick=<label>,... clicks each shown text or view id name on every screen and shows it again;
 * entries <Screen>:<label> are steps done once, in order, on that screen: the step waits until the
 * label shows (up to -Dpatience ms, default 60000), clicks it and waits until the click has taken
 * effect (an activity started) or -Didle passed; <Screen>:=<text> types text into the shown text
 * field ("@key": the key of the hotspot on the air, as the other phone's screen shows it); <Screen>:#n
 * taps the n-th shown row or cell of the list or grid on top, <Screen>:BACK presses BACK (the top
 * window that takes keys gets it), <Screen>:SHAKE shakes the phone (once something listens to the
 * accelerometer). A step whose label never shows prints "not done".
 * -Dwait=<Screen>[:ms],... keeps that screen running after its steps until it finishes or starts
 * another screen (up to ms, default 120000; then it is shown again); -Dstay=ms keeps the phone on after the last screen (these
 * two and -Dpatience in real time, -Didle in the main looper's time).
 * -Dlogcat=true prints the app's log. Frames run only as the clock moves, as on a phone (a screen with
 * an endless animation, e.g. one that starts on window focus, lets idling end); -Dpaused=false runs each
 * frame as soon as it is asked for (idling then never ends on such a screen).
 */
package standin;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = { CameraFeed.class, CameraFeed.Surface.class })
public class Start {

	private static final String LOCAL = System.getProperty("host.local");
	private static final File SCREENS = new File(LOCAL == null ? "target/screens" : "target/screens/" + LOCAL);

	private Application app;
	private ActivityController<? extends Activity> current;
	private Toast toast;
	private final Deque<String> steps = new ArrayDeque<String>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();

	@Test
	public void start() throws Exception {
		ShadowLog.stream = Boolean.getBoolean("logcat") ? System.out : null;
		Phone.install(Phone.SAMPLES);
		ShadowChoreographer.setPaused(!"false".equals(System.getProperty("paused"))); // frames only as the clock moves, as on a phone
		Phone.delete(SCREENS);
		SCREENS.mkdirs();
		app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		Deque<Intent> queue = new ArrayDeque<Intent>();
		if (System.getProperty("first") != null) { // the app has run before: start this one first, unseen
			Intent first = intent(app, pm, System.getProperty("first"));
			Robolectric.buildActivity(Class.forName(first.getComponent().getClassName()).asSubclass(Activity.class), first).setup();
			idle(Long.getLong("idle", 3000), null);
			while (shadowOf(app).getNextStartedActivity() != null) {
			}
		}
		Intent start = intent(app, pm, System.getProperty("start", "launcher"));
		if (System.getProperty("action") != null) { // what another app sends, e.g. a share
			start.setAction(System.getProperty("action").replaceFirst("^(?=[A-Z_]+$)", "android.intent.action.")).removeCategory(Intent.CATEGORY_LAUNCHER);
		}
		if (System.getProperty("type") != null) {
			start.setType(System.getProperty("type"));
		}
		ArrayList<Uri> streams = new ArrayList<Uri>();
		for (String stream : System.getProperty("stream", "").split(",")) {
			if (!stream.isEmpty()) { // a content URI as it is, or a file on the phone's storage
				streams.add(stream.contains("://") ? Uri.parse(stream) : Uri.fromFile(new File(Environment.getExternalStorageDirectory(), stream)));
			}
		}
		if (Intent.ACTION_SEND_MULTIPLE.equals(start.getAction())) {
			start.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
		} else if (!streams.isEmpty()) {
			start.putExtra(Intent.EXTRA_STREAM, streams.get(0));
		}
		queue.add(start);
		List<String> labels = new ArrayList<String>();
		for (String label : System.getProperty("click", "").split(",")) {
			(label.matches("[A-Z]\\w*:.*") ? steps : labels).add(label);
		}
		Properties waits = new Properties();
		for (String wait : System.getProperty("wait", "").split(",")) {
			String[] sw = (wait + ":120000").split(":");
			waits.setProperty(sw[0], sw[1]);
		}

		Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();
		for (int n = 1; n <= Integer.getInteger("follow", 6); n++) {
			if (!queue.isEmpty()) {
				Intent intent = queue.poll();
				if (current != null) {
					focus(current.get(), false);
					current.pause(); // as on a phone: the old screen pauses, the new one starts, the old one stops
				}
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).setup();
				if (current != null) {
					current.stop();
					if (current.get().isFinishing()) {
						current.destroy();
					} else {
						stack.push(current);
					}
				}
				current = next;
			} else if (current != null && current.get().isFinishing() && !stack.isEmpty()) {
				ActivityController<? extends Activity> done = current;
				current = stack.pop();
				done.pause();
				current.restart();
				try { // the screen below asked for a result: it gets it before it resumes
					shadowOf(current.get()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(),
							shadowOf(done.get()).getResultIntent());
				} catch (RuntimeException noResultWanted) {
				}
				current.resume();
				done.stop().destroy();
			} else {
				break;
			}
			Activity activity = current.get();
			String screen = activity.getClass().getSimpleName();
			idle(Long.getLong("idle", 3000), null);
			String name = String.format("%02d-%s", n, screen);
			System.out.println("== " + name + "  " + current.getIntent() + (activity.isFinishing() ? "  (finishing)" : ""));
			show(activity, name);
			for (String label : labels) {
				if (!label.isEmpty() && click(activity, label)) {
					idle(Long.getLong("idle", 3000), null);
					show(activity, name + "-" + label);
				}
			}
			while (!steps.isEmpty() && steps.peek().startsWith(screen + ":") && !activity.isFinishing()
					&& shadowOf(app).peekNextStartedActivity() == null) {
				String step = steps.poll().substring(screen.length() + 1);
				long end = System.currentTimeMillis() + Long.getLong("patience", 60000);
				boolean done;
				while (!(done = step(activity, step)) && System.currentTimeMillis() < end) {
					idle(150, null);
					air(activity);
				}
				if (!done) {
					System.out.println("  not done: " + screen + ":" + step + " (not shown)");
				}
				idle(Long.getLong("idle", 3000), activity);
				show(activity, name + "-" + step.replaceAll("[^\\w\\u4e00-\\u9fff]", "_"));
			}
			if (waits.containsKey(screen)) {
				long end = System.currentTimeMillis() + Long.parseLong(waits.getProperty(screen));
				while (!activity.isFinishing() && shadowOf(app).peekNextStartedActivity() == null
						&& System.currentTimeMillis() < end) {
					idle(1000, activity);
					air(activity);
				}
				if (!activity.isFinishing() && shadowOf(app).peekNextStartedActivity() == null) {
					show(activity, name + "-waited");
				}
			}
			toast(); // one raised while the screen finished
			List<Intent> started = new ArrayList<Intent>();
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
				started.add(0, next); // Robolectric hands out the latest first
			}
			for (Intent next : started) {
				ResolveInfo r = pm.resolveActivity(next, 0);
				if (next.getComponent() == null && r != null && app.getPackageName().equals(r.activityInfo.packageName)) {
					next.setClassName(r.activityInfo.packageName, r.activityInfo.name);
				}
				boolean ours = next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName());
				System.out.println("  starts " + next + (ours ? "" : "  (outside the app: not followed)"));
				if (ours) {
					queue.add(next);
				}
			}
		}
		for (String step : steps) {
			System.out.println("  not done: " + step);
		}
		for (long end = System.currentTimeMillis() + Long.getLong("stay", 0); System.currentTimeMillis() < end;) {
			idle(150, null);
		}
	}

	/** The intent that -Dstart (or -Dfirst) names: a launcher as the launcher starts it, or a declared activity. */
	private static Intent intent(Application app, PackageManager pm, String start) throws Exception {
		if (start.startsWith("launcher")) {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> found = pm.queryIntentActivities(new Intent(main).setPackage(app.getPackageName()), 0);
			List<String> declared = new ArrayList<String>();
			for (ActivityInfo a : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
				declared.add(a.name);
			}
			Collections.sort(found, (x, y) -> declared.indexOf(x.activityInfo.name) - declared.indexOf(y.activityInfo.name));
			String which = start.contains(":") ? start.substring(start.indexOf(':') + 1) : "1";
			ActivityInfo chosen = null;
			for (int i = 0; i < found.size(); i++) {
				ActivityInfo a = found.get(i).activityInfo;
				System.out.println("launcher " + (i + 1) + ": " + a.name);
				chosen = which.equals(String.valueOf(i + 1)) || a.name.equals(which) || a.name.endsWith("." + which) ? a : chosen;
			}
			assertNotNull("no launcher " + which, chosen);
			return main.setComponent(new ComponentName(chosen.packageName, chosen.name))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		} else {
			Intent intent = new Intent().setClassName(app, start);
			pm.getActivityInfo(intent.getComponent(), 0); // throws when not declared
			for (String pair : System.getProperty("extras", "").split(",")) {
				String[] kv = (pair.contains("=") ? pair : "=").split("=", 2);
				if (kv[0].isEmpty()) {
					continue;
				} else if (kv[1].matches("-?\\d{1,9}")) {
					intent.putExtra(kv[0], Integer.parseInt(kv[1]));
				} else if (kv[1].matches("true|false")) {
					intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
				} else {
					intent.putExtra(kv[0], kv[1]);
				}
			}
			return intent;
		}
	}

	/**
	 * Runs what the main looper has, delayed runnables included, while background threads get real time;
	 * with a screen given, stops early once it finishes or has started another activity.
	 */
	private void idle(long ms, Activity screen) throws Exception {
		for (long t = 0; t < ms && !(screen != null && (screen.isFinishing() || shadowOf(app).peekNextStartedActivity() != null)); t += 150) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
			Thread.sleep(30);
			for (Intent s; (s = shadowOf(app).getNextStartedService()) != null;) { // the system runs the services the app starts
				ServiceController<? extends Service> running = services.get(s.getComponent().getClassName());
				if (running == null) {
					running = Robolectric.buildService(Class.forName(s.getComponent().getClassName()).asSubclass(Service.class), s).create();
					services.put(s.getComponent().getClassName(), running);
				}
				running.withIntent(s).startCommand(0, services.size());
			}
			if (current != null) {
				focus(current.get(), true);
			}
		}
	}

	/** Window focus as the phone gives it: the screen has it while on and no window of it that takes keys is above it. */
	private static void focus(Activity screen, boolean on) {
		List<View> windows = windows(screen);
		boolean focused = on && !screen.isFinishing();
		for (View w : windows.subList(1, windows.size())) {
			focused &= !takesKeys(w);
		}
		if (focused != windows.get(0).hasWindowFocus() && windows.get(0).getViewRootImpl() != null) {
			windows.get(0).getViewRootImpl().windowFocusChanged(focused); // delivered as the main looper runs
		}
	}

	private static boolean takesKeys(View window) {
		return !(window.getLayoutParams() instanceof WindowManager.LayoutParams)
				|| (((WindowManager.LayoutParams) window.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
	}

	/** Prints the visible text of the screen's windows and writes each as target/screens/<name>[-<n>].png. */
	private void show(Activity activity, String name) throws IOException {
		List<View> windows = windows(activity);
		for (int i = 0; i < windows.size(); i++) {
			View root = windows.get(i);
			if (root.getWidth() == 0 || root.getHeight() == 0) {
				continue;
			}
			draw(root); // a first frame lets what waits for drawing settle (e.g. a pager's scroll)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			if (!root.isShown()) {
				continue; // closed meanwhile
			} else if (i > 0) {
				System.out.println("  window:");
			}
			for (TextView v : texts(root, new ArrayList<TextView>())) {
				CharSequence text = TextUtils.isEmpty(v.getText()) && v instanceof EditText && v.getHint() != null ? "[" + v.getHint() + "]" : v.getText();
				if (!TextUtils.isEmpty(text)) {
					System.out.println("  | " + text.toString().replace('\n', ' '));
				}
			}
			File png = new File(SCREENS, name + (i > 0 ? "-" + i : "") + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				out.write(draw(root));
			}
			System.out.println("  -> " + png);
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) { // as the phone's notification shade shows them
			System.out.println("  notification:");
			for (Object text : new Object[] { n.extras.getCharSequence(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT),
					n.contentView == null ? null : text(n.contentView.apply(app, null)) }) {
				if (!TextUtils.isEmpty((CharSequence) text)) {
					System.out.println("  | " + text);
				}
			}
		}
		toast();
		air(activity);
	}

	/** Prints a toast shown since the last one printed (a toast with a view of its own: that view's text). */
	private void toast() {
		if (ShadowToast.getLatestToast() != toast) {
			toast = ShadowToast.getLatestToast();
			System.out.println("  toast: " + (toast.getView() == null ? ShadowToast.getTextOfLatestToast() : text(toast.getView())));
		}
	}

	/** The text of a view that isn't on a screen (a toast's own view, a notification's): its visible TextViews. */
	private static String text(View v) {
		String text = v.getVisibility() == View.VISIBLE && v instanceof TextView ? ((TextView) v).getText() + " " : "";
		for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			text += text(((ViewGroup) v).getChildAt(i));
		}
		return text.trim();
	}

	/** With host.local set, the screen as the other phone's camera sees it. */
	private void air(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		if (LOCAL != null && decor.getWidth() > 0 && decor.getHeight() > 0) {
			Air.show(draw(decor));
		}
	}

	private static byte[] draw(View root) {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	/** The activity's window first, then its other shown windows (dialogs, menus) and the app's floating ones from the bottom up. */
	private static List<View> windows(Activity activity) {
		List<View> windows = new ArrayList<View>();
		windows.add(activity.getWindow().getDecorView());
		WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
		for (String root : wm.getViewRootNames()) {
			View view = wm.getRootView(root);
			Context c = view.getContext();
			while (c instanceof ContextWrapper && !(c instanceof Activity)) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			boolean floating = !(c instanceof Activity) && ((WindowManager.LayoutParams) view.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW;
			if (view != windows.get(0) && (c == activity || floating) && view.isShown()) {
				windows.add(view);
			}
		}
		return windows;
	}

	/** Does one step: types "=text" into the top text field, taps row #n, BACK, SHAKE, or clicks the label; false while it is not shown. */
	private boolean step(Activity activity, String step) throws InterruptedException {
		if (step.equals("BACK")) {
			return back(activity);
		} else if (step.equals("SHAKE")) {
			if (shadowOf(app.getSystemService(SensorManager.class)).getListeners().isEmpty()) {
				return false;
			}
			System.out.println("  shake:");
			Phone.shake();
			return true;
		} else if (step.matches("#\\d+")) {
			return row(activity, Integer.parseInt(step.substring(1)));
		} else if (!step.startsWith("=")) {
			return click(activity, step);
		}
		String text = step.substring(1);
		if (text.equals("@key")) {
			List<Properties> air = Air.hotspots();
			text = air.isEmpty() ? "" : air.get(0).getProperty("key");
		}
		List<View> windows = windows(activity);
		Collections.reverse(windows);
		for (View root : windows) {
			for (TextView v : texts(root, new ArrayList<TextView>())) {
				if (v instanceof EditText) {
					System.out.println("  type " + text + ":");
					v.setText(text);
					return true;
				}
			}
		}
		return false;
	}

	/** Clicks the top shown view with this text or id name (or the clickable view holding it); false if none. */
	private static boolean click(Activity activity, String label) {
		List<View> windows = windows(activity);
		Collections.reverse(windows);
		for (View root : windows) {
			for (View v : views(root, new ArrayList<View>())) {
				boolean named = v.getId() > 0 && (v.getId() >>> 24) != 0 && label.equals(entryName(v));
				if (named || v instanceof TextView && label.equals(String.valueOf(((TextView) v).getText()))) {
					View clickable = v;
					while (!clickable.isClickable() && clickable.getParent() instanceof View) {
						clickable = (View) clickable.getParent();
					}
					System.out.println("  click " + label + ":");
					clickable.performClick();
					return true;
				}
			}
		}
		return false;
	}

	/** Presses BACK as the phone does: the top window that takes keys gets it (a dialog before its screen). */
	private static boolean back(Activity activity) {
		List<View> windows = windows(activity);
		Collections.reverse(windows);
		for (View root : windows) {
			if (takesKeys(root)) {
				System.out.println("  press BACK:");
				root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				return true;
			}
		}
		return false;
	}

	/** Taps the middle of the n-th shown row (or cell) of the first list or grid with rows in the top window that has one; false while it has fewer. */
	private static boolean row(Activity activity, int n) {
		List<View> windows = windows(activity);
		Collections.reverse(windows);
		for (View root : windows) {
			for (View list : views(root, new ArrayList<View>())) {
				List<Rect> rows = new ArrayList<Rect>();
				for (int i = 0; list instanceof AdapterView && i < ((ViewGroup) list).getChildCount(); i++) {
					Rect r = new Rect();
					if (((ViewGroup) list).getChildAt(i).isShown() && ((ViewGroup) list).getChildAt(i).getGlobalVisibleRect(r)) {
						rows.add(r);
					}
				}
				if (rows.size() >= n) {
					System.out.println("  tap row " + n + ":");
					long t = SystemClock.uptimeMillis();
					root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rows.get(n - 1).exactCenterX(), rows.get(n - 1).exactCenterY(), 0));
					root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, rows.get(n - 1).exactCenterX(), rows.get(n - 1).exactCenterY(), 0));
					return true;
				} else if (!rows.isEmpty()) {
					return false;
				}
			}
		}
		return false;
	}

	private static String entryName(View v) {
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException unnamed) {
			return null;
		}
	}

	/** The TextViews (buttons too) under v that are shown on the screen, in drawing order. */
	private static List<TextView> texts(View v, List<TextView> out) {
		for (View view : views(v, new ArrayList<View>())) {
			if (view instanceof TextView) {
				out.add((TextView) view);
			}
		}
		return out;
	}

	/** The views under v that are shown on the screen, in drawing order. */
	private static List<View> views(View v, List<View> out) {
		if (v.isShown() && v.getGlobalVisibleRect(new Rect())) {
			out.add(v);
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
				views(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}
}
