/*
 * Toggles on each click: while the activity reports it is sending, a click resets that state,
 * otherwise a click starts sending. All the state stays in the activity and is read through its
 * static accessors.
 */
package unnamed;

import android.view.View;

import com.dalbemex.example.NioTransferSampleActivity;

/** NioTransferSampleActivity's send button: offers the sample files, or resets the button. */
public class SendFileClickListener implements View.OnClickListener {

	private final NioTransferSampleActivity activity;

	public SendFileClickListener(NioTransferSampleActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (NioTransferSampleActivity.isSending(activity)) {
			NioTransferSampleActivity.resetSending(activity);
		} else {
			NioTransferSampleActivity.startSending(activity);
		}
	}
}
