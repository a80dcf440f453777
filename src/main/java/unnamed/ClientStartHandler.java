/*
 * Handles messages on the looper given at construction; that should be the main looper, since
 * handleMessage sets a TextView's text.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalbemex.example.NioTransferSampleActivity;

/** The hotspot connection's result for NioTransferSampleActivity (259 joined, 260 failed); once joined, the NIO client starts. */
public class ClientStartHandler extends Handler {

	private final NioTransferSampleActivity activity;

	public ClientStartHandler(NioTransferSampleActivity activity, Looper looper) {
		super(looper);
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// On 259 the send manager's client starts before the label changes. 260 only shows the
		// failure text, and other codes are ignored.
		if (msg.what == 259) {
			NioTransferSampleActivity.getSendManager(activity).startClient();
			NioTransferSampleActivity.getWifiInfoTextView(activity).setText("已连接热点");
		} else if (msg.what == 260) {
			NioTransferSampleActivity.getWifiInfoTextView(activity).setText("连接热点失败");
		}
	}
}
