/*
 * Click listener that calls finish on the activity it was built with, whatever view was clicked.
 */
package unnamed;

import android.view.View;

import com.dalbemex.example.WifiListActivity;

/** Closes WifiListActivity. */
public class ExitClickListener implements View.OnClickListener {

	private final WifiListActivity activity;

	public ExitClickListener(WifiListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
