/*
 * Runs on the given looper and turns the event codes TransferSampleActivity posts into screen
 * changes. Codes 0, 257 and 4116 drive the buttons and the status line for the circle and the
 * connection. The other listed codes update each file's state, progress and thumbnail in the
 * activity's file adapter. Codes not listed are dropped.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalbemex.example.TransferSampleActivity;
import com.dalbemex.nio.dao.NioFileInfo;
import com.qihoo360.feichuan.R;

import java.util.List;

/** TransferSampleActivity's screen, updated from the SDK events it posts. */
public class TransferHandler extends Handler {

	/**
	 * Both are read only when code 0 arrives, so they must be set before that message is posted;
	 * otherwise the tip shows ID 0 and "null".
	 */
	public long uniId;
	public String serverIp;

	private final TransferSampleActivity activity;

	public TransferHandler(TransferSampleActivity activity, Looper looper) {
		super(looper);
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		FileListAdapter files = activity.fileAdapter;
		switch (msg.what) {
		case 0: // this phone's circle is open
			TransferSampleActivity.getServerButton(activity).setText(R.string.serverstarted);
			TransferSampleActivity.getClientButton(activity).setEnabled(false);
			TransferSampleActivity.getWifiInfoTip(activity).setText("服务端 " + serverIp + " ID " + uniId);
			break;
		case 257: // connected to the other phone
			TransferSampleActivity.setConnected(activity, true);
			TransferSampleActivity.getWifiInfoTip(activity).setText(
					"已连接 " + TransferSampleActivity.getRemoteUser(activity).nickName);
			break;
		case 4096:
			// For 4096, 4113, 4114 and 4115, msg.obj must be a TransferProgress, or the cast
			// throws ClassCastException.
			files.setState(((TransferProgress) msg.obj).fileInfo.fileID, NioFileInfo.TRANSFERING);
			break;
		case 4097: // the list the other phone offers
			// Clearing first makes a newly offered list replace the old rows instead of adding to
			// them.
			files.clear();
			files.addFileList(TransferSampleActivity.getRemoteUser(activity), (List) msg.obj,
					NioFileInfo.TRANSFER_WAITING);
			files.notifyDataSetChanged();
			break;
		case 4112:
			// For 4112 the file id comes from the Bundle under "fileID", and obj holds the string
			// handed to setThumbnail.
			files.setThumbnail(msg.getData().getLong("fileID"), (String) msg.obj);
			break;
		case 4113:
		case 4114:
			// Both codes pass the event's status field to the row as its progress.
			files.setProgress(((TransferProgress) msg.obj).fileInfo.fileID, ((TransferProgress) msg.obj).status);
			break;
		case 4115:
			files.setState(((TransferProgress) msg.obj).fileInfo.fileID, NioFileInfo.TRANSFER_OK);
			break;
		case 4116:
			TransferSampleActivity.setConnected(activity, false);
			TransferSampleActivity.getWifiInfoTip(activity).setText("连接已断开");
			break;
		}
	}
}
