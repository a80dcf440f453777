/*
 * Meant to run as a Runnable; it asks NioService for the thumbnails of the file list the activity
 * holds when the task runs, not the list it held when the task was created.
 */
package unnamed;

import android.util.Log;

import com.dalbemex.example.TransferSampleActivity;
import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nearfield.util.SDKLog;

import java.io.IOException;

/** Asks the phone that offered TransferSampleActivity's received list for the files' thumbnails. */
public class SendFileListTask implements Runnable {

	private final TransferSampleActivity activity;
	private final NioUserInfo remote;

	public SendFileListTask(TransferSampleActivity activity, NioUserInfo remote) {
		this.activity = activity;
		this.remote = remote;
	}

	@Override
	public void run() {
		try {
			TransferSampleActivity.getNioService(activity).receiveThumbnails(remote,
					TransferSampleActivity.getFileInfoList(activity));
		} catch (IOException e) {
			// A failed request is only logged; the activity is not told.
			SDKLog.error(Log.getStackTraceString(e));
		}
	}
}
