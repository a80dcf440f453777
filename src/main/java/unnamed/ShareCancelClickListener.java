/*
 * A click stops the share circle manager that the activity holds, then finishes that activity.
 */
package unnamed;

import android.view.View;

import com.dalbemex.example.SharelistActivity;

/** SharelistActivity's cancel: stops the search and closes the list. */
public class ShareCancelClickListener implements View.OnClickListener {

	private final SharelistActivity activity;

	public ShareCancelClickListener(SharelistActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		SharelistActivity.getShareCircleManager(activity).stop();
		// No result is set here, so the screen that opened this one gets none from a cancel.
		activity.finish();
	}
}
