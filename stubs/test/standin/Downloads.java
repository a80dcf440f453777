/*
 * Stand-in for the phone's download service (test class path): Robolectric's DownloadManager keeps the
 * requests but fetches nothing. This one (a DownloadManager, so Robolectric's shadow still keeps and
 * answers queries on the requests) fetches each enqueued request's URI into its destination on a
 * worker thread, marks it successful (or failed) and then sends ACTION_DOWNLOAD_COMPLETE with the
 * download id, as the system's download provider does. install() puts it behind DOWNLOAD_SERVICE of
 * the application and of each activity as it is created.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.net.Uri;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Downloads extends DownloadManager {

	private final Context context;

	private Downloads(Context context) {
		super(context);
		this.context = context;
	}

	static void install(Application app) {
		Downloads downloads = new Downloads(app);
		((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService(Context.DOWNLOAD_SERVICE, downloads);
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
				((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).setSystemService(Context.DOWNLOAD_SERVICE, downloads);
			}

			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	@Override
	public long enqueue(Request request) {
		long id = super.enqueue(request);
		ShadowDownloadManager.ShadowRequest r = Shadow.extract(request);
		File to = new File(r.getDestination().getPath());
		new Thread(() -> {
			int status = STATUS_FAILED;
			try (InputStream in = loopback(r.getUri()).openStream()) {
				to.getParentFile().mkdirs();
				long size = Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
				r.setTotalSize(size);
				r.setBytesSoFar(size);
				status = STATUS_SUCCESSFUL;
			} catch (Exception e) {
				System.out.println("download " + id + " of " + r.getUri() + " failed: " + e);
			}
			r.setStatus(status);
			System.out.println("download " + id + " of " + r.getUri() + " to " + to + ": " + (status == STATUS_SUCCESSFUL ? to.length() + " bytes" : "failed"));
			new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE)
					.setPackage(context.getPackageName()).putExtra(EXTRA_DOWNLOAD_ID, id)));
		}).start();
		return id;
	}

	/** The request's address, refused unless it is on this machine (runs send nothing elsewhere). */
	private static URL loopback(Uri uri) throws IOException {
		if (!uri.getHost().startsWith("127.")) {
			throw new IOException("not a loopback address: " + uri);
		}
		return new URL(uri.toString());
	}
}
