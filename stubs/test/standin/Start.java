/*
 * The start harness (test class path, run only when named): installs the phone stand-ins (Phone) and
 * starts the app under Robolectric the way the phone does, then shows each screen:
 *   mvn -B test -Dtest=Start -Dstart=launcher [-Dsamples=<dir>]
 * -Dstart=launcher the first MAIN/LAUNCHER activity in the manifest, as the launcher starts it;
 *   -Dfirst=<the same forms> starts that one first, unseen (a phone where the app has run before);
 *   launcher:<n|Name> the n-th one (1-based) or the one of that class; <pkg.Activity> any declared
 *   activity, with -Dextras=key=value,... (ints and booleans typed).
 * It idles the main looper (-Didle ms, default 3000, delayed runnables included), then opens in turn
 * each activity of the app that a screen starts, up to -Dfollow screens (default 6). Per screen it
 * prints the visible text (also of a shown dialog and a new toast) and writes
 * target/screens/<nn>-<Name>.png; -Dclick=<text>,... then clicks each shown text (e.g. a tab) and
 * shows the screen again. -Dlogcat=true prints the app's log.
 */
package standin;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

	private static final File SCREENS = new File("target/screens");

	@Test
	public void start() throws Exception {
		ShadowLog.stream = Boolean.getBoolean("logcat") ? System.out : null;
		Phone.install(Phone.SAMPLES);
		Phone.delete(SCREENS);
		SCREENS.mkdirs();
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		Deque<Intent> queue = new ArrayDeque<Intent>();
		if (System.getProperty("first") != null) { // the app has run before: start this one first, unseen
			Intent first = intent(app, pm, System.getProperty("first"));
			Robolectric.buildActivity(Class.forName(first.getComponent().getClassName()).asSubclass(Activity.class), first).setup();
			idle();
			while (shadowOf(app).getNextStartedActivity() != null) {
			}
		}
		queue.add(intent(app, pm, System.getProperty("start", "launcher")));

		ActivityController<? extends Activity> previous = null;
		Dialog dialog = null;
		Toast toast = null;
		for (int n = 1; !queue.isEmpty() && n <= Integer.getInteger("follow", 6); n++) {
			Intent intent = queue.poll();
			if (previous != null) {
				previous.pause(); // as on a phone: the old screen pauses, the new one starts, the old one stops
			}
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			if (previous != null) {
				previous.stop();
			}
			previous = controller;
			idle();
			View decor = controller.get().getWindow().getDecorView();
			String name = String.format("%02d-%s", n, type.getSimpleName());
			System.out.println("== " + name + "  " + intent + (controller.get().isFinishing() ? "  (finishing)" : ""));
			show(decor, name);
			if (ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()) {
				dialog = ShadowDialog.getLatestDialog();
				System.out.println("  dialog:");
				show(dialog.getWindow().getDecorView(), name + "-dialog");
			}
			if (ShadowToast.getLatestToast() != toast) {
				toast = ShadowToast.getLatestToast();
				System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			}
			for (String label : System.getProperty("click", "").split(",")) {
				for (TextView v : texts(decor, new ArrayList<TextView>())) {
					if (!label.isEmpty() && label.equals(String.valueOf(v.getText()))) {
						View clickable = v;
						while (!clickable.isClickable() && clickable.getParent() instanceof View) {
							clickable = (View) clickable.getParent();
						}
						System.out.println("  click " + label + ":");
						clickable.performClick();
						idle();
						show(decor, name + "-" + label);
						break;
					}
				}
			}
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

	/** Runs what the main looper has, delayed runnables included, while background threads get real time. */
	private static void idle() throws InterruptedException {
		for (long t = 0; t < Long.getLong("idle", 3000); t += 250) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Thread.sleep(50);
		}
	}

	/** Prints the visible text under root and writes root as target/screens/<name>.png. */
	private static void show(View root, String name) throws IOException {
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap)); // a first frame lets what waits for drawing settle (e.g. a pager's scroll)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		for (TextView v : texts(root, new ArrayList<TextView>())) {
			CharSequence text = TextUtils.isEmpty(v.getText()) && v instanceof EditText && v.getHint() != null ? "[" + v.getHint() + "]" : v.getText();
			if (!TextUtils.isEmpty(text)) {
				System.out.println("  | " + text.toString().replace('\n', ' '));
			}
		}
		bitmap.eraseColor(0);
		root.draw(new Canvas(bitmap));
		File png = new File(SCREENS, name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  -> " + png);
	}

	/** The TextViews (buttons too) under v that are shown on the screen, in drawing order. */
	private static List<TextView> texts(View v, List<TextView> out) {
		if (v.isShown() && v.getGlobalVisibleRect(new Rect())) {
			if (v instanceof TextView) {
				out.add((TextView) v);
			}
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}
}
