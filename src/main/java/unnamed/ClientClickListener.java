/*
 * Toggles the activity's client through its static helpers, which report whether it runs and start
 * or stop it.
 */
package unnamed;

import android.view.View;

import com.dalbemex.example.NioTransferSampleActivity;

/** NioTransferSampleActivity's the client button: joins the hotspot, or stops the client. */
public class ClientClickListener implements View.OnClickListener {

	private final NioTransferSampleActivity activity;

	public ClientClickListener(NioTransferSampleActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// A running client is stopped, otherwise one is started, so repeated clicks alternate.
		if (NioTransferSampleActivity.isClientRunning(activity)) {
			NioTransferSampleActivity.stopClientFor(activity);
		} else {
			NioTransferSampleActivity.startClient(activity);
		}
	}
}
