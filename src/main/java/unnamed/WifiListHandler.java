/*
 * Runs on the given looper and shows the text of each message 0 in the activity's scan info view;
 * other codes do nothing.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalbemex.example.WifiListActivity;

/** Shows the scan text that WifiListActivity.sendWifiListInfo posts (message 0). */
public class WifiListHandler extends Handler {

	private final WifiListActivity activity;

	public WifiListHandler(WifiListActivity activity, Looper looper) {
		super(looper);
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			// obj must be a String, and it replaces the view's text rather than adding to it.
			WifiListActivity.getWifiListInfo(activity).setText((String) msg.obj);
		}
	}
}
