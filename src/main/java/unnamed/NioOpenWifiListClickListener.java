/*
 * Starts WifiListActivity for a result from NioTransferSampleActivity, using the request code the
 * activity supplies, so the pick comes back to that activity's onActivityResult under that code.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.dalbemex.example.NioTransferSampleActivity;
import com.dalbemex.example.WifiListActivity;

/** Opens the Wi-Fi list over NioTransferSampleActivity. */
public class NioOpenWifiListClickListener implements View.OnClickListener {

	private final NioTransferSampleActivity activity;

	public NioOpenWifiListClickListener(NioTransferSampleActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The intent is built on the context the activity hands out; the result still returns to
		// activity, because activity is the one calling startActivityForResult.
		activity.startActivityForResult(new Intent(NioTransferSampleActivity.getContext(activity), WifiListActivity.class),
				NioTransferSampleActivity.getRequestCode(activity));
	}
}
