package com.dalbemex.example;

import static com.dalbemex.example.TransferSampleActivityTest.FILES;
import static helpers.MainLooper.await;
import static com.dalbemex.example.TransferSampleActivityTest.same;
import static com.dalbemex.example.TransferSampleActivityTest.write;

import android.widget.TextView;

import com.dalbemex.nio.util.NioUtil;
import com.qihoo360.feichuan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import standin.Phone;
import standin.Run;

/**
 * The NIO sample between two phones: this run opens the hotspot and its NIO server and offers the
 * sample files, a second run (127.0.0.2) joins the hotspot, takes the list and the files arrive
 * there byte for byte.
 */
@RunWith(RobolectricTestRunner.class)
public class NioTransferSampleActivityTest {

	@Test
	public void sendsTheSampleFilesToThePhoneThatJoinsTheHotspot() throws Exception {
		Phone.install(Phone.SAMPLES);
		byte[][] data = write(NioUtil.rootPath);
		ActivityController<NioTransferSampleActivity> screen = Robolectric.buildActivity(NioTransferSampleActivity.class).setup();
		NioTransferSampleActivity owner = screen.get();
		TextView tip = owner.findViewById(R.id.wifiinfotip);
		owner.findViewById(R.id.lb_server).performClick();
		await(() -> tip.getText().toString().equals("热点已开启"), 30000);
		owner.findViewById(R.id.rb_sendfile).performClick(); // offered to the phone once it connects
		File received = new File("target/phone/127.0.0.2/sdcard/nearfield");
		try (Run joiner = Run.phone("127.0.0.2", "127.0.0.1", new File(System.getProperty("air", "target/air")),
				"start=" + NioTransferSampleActivity.class.getName(), "idle=1000", "wait=NioTransferSampleActivity",
				"click=NioTransferSampleActivity:mb_client")) {
			joiner.await("== 01-", 300000); // its storage is new from here on
			// entries 10000..10006: the first four files, then "HUAWEI_ SUPER.mp4" three times more
			await(() -> {
				for (int i = 0; i < 4; i++) {
					if (!same(data[i], new File(received, FILES[i]))) {
						return false;
					}
				}
				return same(data[0], new File(received, "HUAWEI_ SUPER(3).mp4"));
			}, 90000);
		}
		screen.pause().stop().destroy();
		await(TransferSampleActivityTest::closed, 10000);
	}
}
