package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.dalbemex.example.SharelistActivity;

/** A circle picked in SharelistActivity goes back to the screen that asked, as extra SELECTED_SSID. */
public class ShareCircleCallback {

	private final SharelistActivity activity;

	public ShareCircleCallback(SharelistActivity activity) {
		this.activity = activity;
	}

	public void onSelected(ShareCircleItem item) {
		activity.setResult(Activity.RESULT_OK, new Intent().putExtra("SELECTED_SSID", item.circleInfo));
		activity.finish();
	}
}
