/*
 * Starts SharelistActivity for a result from TransferSampleActivity with the request code the
 * activity supplies, so the activity can match the returned pick to this request.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.dalbemex.example.SharelistActivity;
import com.dalbemex.example.TransferSampleActivity;

/** Opens the circle list; the pick comes back to TransferSampleActivity.onActivityResult. */
public class OpenWifiListClickListener implements View.OnClickListener {

	private final TransferSampleActivity activity;

	public OpenWifiListClickListener(TransferSampleActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startActivityForResult(new Intent(TransferSampleActivity.getContext(activity), SharelistActivity.class),
				TransferSampleActivity.getRequestCode(activity));
	}
}
