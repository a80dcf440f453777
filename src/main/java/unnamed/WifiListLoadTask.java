/*
 * Makes a single sendWifiListInfo call for the given activity and ends; it does not repeat.
 */
package unnamed;

import com.dalbemex.example.WifiListActivity;

/** The first scan of WifiListActivity. */
public class WifiListLoadTask implements Runnable {

	private final WifiListActivity activity;

	public WifiListLoadTask(WifiListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		WifiListActivity.sendWifiListInfo(activity);
	}
}
