/*
 * Cancels every pending send to the connected phone, and tells the activity that sending was
 * cancelled, but only while the activity's send status equals 17; any other status leaves the
 * click without effect.
 */
package unnamed;

import android.view.View;

import com.dalbemex.example.NioTransferSampleActivity;

/** NioTransferSampleActivity's cancel button: cancels every file still being sent. */
public class NioCancelAllClickListener implements View.OnClickListener {

	private final NioTransferSampleActivity activity;

	public NioCancelAllClickListener(NioTransferSampleActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (NioTransferSampleActivity.getSendStatus(activity) == 17) {
			NioTransferSampleActivity.getSendManager(activity).cancelAll();
			NioTransferSampleActivity.cancelSending(activity);
		}
	}
}
