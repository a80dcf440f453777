/*
 * Toggles on the server button's label: the serverstarted string means stop the NIO service, and
 * any other label starts the server.
 */
package unnamed;

import android.view.View;

import com.dalbemex.example.TransferSampleActivity;
import com.qihoo360.feichuan.R;

/** TransferSampleActivity's server button: opens this phone's circle, or closes the open one. */
public class CircleServerClickListener implements View.OnClickListener {

	private final TransferSampleActivity activity;

	public CircleServerClickListener(TransferSampleActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		NioService service = TransferSampleActivity.getNioService(activity);
		// The state comes from the label text, which must match the serverstarted string exactly,
		// or a click starts another server.
		if (TransferSampleActivity.getServerButton(activity).getText().equals(activity.getString(R.string.serverstarted))) {
			service.stop();
		} else {
			service.startServer(System.currentTimeMillis());
		}
	}
}
