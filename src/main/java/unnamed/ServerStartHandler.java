/*
 * Handles the hotspot's result on the given looper and updates NioTransferSampleActivity's Wi-Fi
 * status text; any other what value is ignored.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalbemex.example.NioTransferSampleActivity;

/** The hotspot's result for NioTransferSampleActivity (2 open, 3 failed); once open, the NIO server starts. */
public class ServerStartHandler extends Handler {

	private final NioTransferSampleActivity activity;

	public ServerStartHandler(NioTransferSampleActivity activity, Looper looper) {
		super(looper);
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 2) {
			// The NIO server starts only after the hotspot reports open, since
			// NioSendManager.startServer reads the hotspot's IP address at that moment.
			NioTransferSampleActivity.getSendManager(activity).startServer();
			NioTransferSampleActivity.getWifiInfoTextView(activity).setText("热点已开启");
		} else if (msg.what == 3) {
			NioTransferSampleActivity.getWifiInfoTextView(activity).setText("热点开启失败");
		}
	}
}
