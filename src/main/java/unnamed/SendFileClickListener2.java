package unnamed;

import android.view.View;

import com.dalbemex.example.TransferSampleActivity;

/** TransferSampleActivity's send button: offers the sample files to the connected phone. */
public class SendFileClickListener2 implements View.OnClickListener {

	private final TransferSampleActivity activity;

	public SendFileClickListener2(TransferSampleActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (TransferSampleActivity.isConnected(activity)) {
			activity.sendSampleFiles();
		}
	}
}
