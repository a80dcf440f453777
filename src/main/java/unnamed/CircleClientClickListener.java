/*
 * Toggles on the button's label: when it reads the clientstarted string the NIO service stops,
 * otherwise the click goes on.
 */
package unnamed;

import android.view.View;

import com.dalbemex.example.TransferSampleActivity;
import com.qihoo360.feichuan.R;

/** TransferSampleActivity's client button: picks a circle to join, or leaves the joined one. */
public class CircleClientClickListener implements View.OnClickListener {

	private final TransferSampleActivity activity;

	public CircleClientClickListener(TransferSampleActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The state comes from the visible text, so the label must be updated whenever the client
		// starts or stops.
		if (TransferSampleActivity.getClientButton(activity).getText().equals(activity.getString(R.string.clientstarted))) {
			TransferSampleActivity.getNioService(activity).stop();
		} else {
			// A fresh OpenWifiListClickListener handles the same view.
			new OpenWifiListClickListener(activity).onClick(v);
		}
	}
}
