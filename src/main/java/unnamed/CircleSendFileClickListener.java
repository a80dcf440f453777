package unnamed;

import android.view.View;

import com.dalbemex.example.TransferSampleActivity;

/** TransferSampleActivity's send button: offers the sample files to the connected phone. */
public class CircleSendFileClickListener implements View.OnClickListener {

	private final TransferSampleActivity activity;

	public CircleSendFileClickListener(TransferSampleActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (TransferSampleActivity.isConnected(activity)) {
			activity.sendSampleFiles();
		}
	}
}
