/*
 * Loops on its thread, reporting a scan and then sleeping REFRESH_MS, until the activity reports
 * it is finished or the thread is interrupted.
 */
package unnamed;

import com.dalbemex.example.WifiListActivity;

/** Scans again every REFRESH_MS while WifiListActivity is in front. */
public class WifiListRefreshTask implements Runnable {

	static final long REFRESH_MS = 3000;

	private final WifiListActivity activity;

	public WifiListRefreshTask(WifiListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// The finish check comes before each scan, so at most one 3 s sleep passes after finishing
		// before the loop ends.
		while (!WifiListActivity.isFinished(activity)) {
			WifiListActivity.sendWifiListInfo(activity);
			try {
				Thread.sleep(REFRESH_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
