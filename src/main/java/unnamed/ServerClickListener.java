package unnamed;

import android.view.View;

import com.dalbemex.example.NioTransferSampleActivity;

/** NioTransferSampleActivity's the server button: opens the hotspot and its NIO server, or stops the server. */
public class ServerClickListener implements View.OnClickListener {

	private final NioTransferSampleActivity activity;

	public ServerClickListener(NioTransferSampleActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (NioTransferSampleActivity.isServerRunning(activity)) {
			NioTransferSampleActivity.stopServerFor(activity);
		} else {
			NioTransferSampleActivity.startServer(activity);
		}
	}
}
