/*
 * Acts only while the activity's transfer state is 17: it cancels all sends to the remote user,
 * then updates the state.
 */
package unnamed;

import android.view.View;

import com.dalbemex.example.TransferSampleActivity;

/** TransferSampleActivity's cancel button: cancels every file still being sent. */
public class CancelAllClickListener implements View.OnClickListener {

	private final TransferSampleActivity activity;

	public CancelAllClickListener(TransferSampleActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// A click in any other state does nothing.
		if (TransferSampleActivity.getTransferState(activity) == 17) {
			TransferSampleActivity.getNioService(activity).cancelAllSends(TransferSampleActivity.getRemoteUser(activity));
			TransferSampleActivity.setTransferState(activity);
		}
	}
}
