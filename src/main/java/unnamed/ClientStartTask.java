package unnamed;

import com.dalbemex.example.TransferSampleActivity;

/** After this phone joined a circle: the screen shows the connection. */
public class ClientStartTask implements Runnable {

	private final TransferSampleActivity activity;

	public ClientStartTask(TransferSampleActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		TransferSampleActivity.getHandler(activity).sendEmptyMessage(257);
	}
}
