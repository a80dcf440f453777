/*
 * Runs on the given looper and applies the transfer events NioTransferSampleActivity posts to that
 * activity's file list and status text. Codes it does not list are ignored.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalbemex.example.NioTransferSampleActivity;
import com.dalbemex.nio.dao.NioFileInfo;

import java.util.List;

/** NioTransferSampleActivity's screen, updated from the transfer events it posts. */
public class UiHandler extends Handler {

	private final NioTransferSampleActivity activity;

	public UiHandler(NioTransferSampleActivity activity, Looper looper) {
		super(looper);
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		FileListAdapter files = activity.fileListAdapter;
		switch (msg.what) {
		case 4097: // the list the other phone offers
			files.clear();
			// No user is passed with the list, and the list replaces whatever rows were shown.
			files.addFiles(null, (List) msg.obj, NioFileInfo.TRANSFER_WAITING);
			files.notifyDataSetChanged();
			break;
		case 4112:
			// Here the file id arrives in arg1, an int, and not in the Bundle.
			files.setThumbnail(msg.arg1, (String) msg.obj);
			break;
		case 4115: // a file starts moving
			// For 4115, obj is a FileEventMessage whose fileId names the row to mark as
			// transferring.
			files.setState(((FileEventMessage) msg.obj).fileId, NioFileInfo.TRANSFERING);
			break;
		case 4116:
			NioTransferSampleActivity.getWifiInfoTextView(activity).setText("连接已断开");
			break;
		}
	}
}
