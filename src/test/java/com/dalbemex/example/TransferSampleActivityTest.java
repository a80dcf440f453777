package com.dalbemex.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.dalbemex.nio.util.NioUtil;
import com.qihoo360.feichuan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import standin.Phone;
import standin.Run;

import helpers.MainLooper;

/**
 * The transfer sample between two phones: this run opens the circle and sends the sample files, a
 * second run (127.0.0.2) joins it through its circle list, and the files arrive there byte for byte.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferSampleActivityTest {

	static final String[] FILES = { "HUAWEI_ SUPER.mp4", "amap.apk", "他不懂.mp3", "1.mp4", "wp_20140419.mp4" };

	@Test
	public void sendsTheSampleFilesToTheJoinedPhone() throws Exception {
		Phone.install(Phone.SAMPLES);
		byte[][] data = write(NioUtil.rootPath + "source/");
		ActivityController<TransferSampleActivity> screen = Robolectric.buildActivity(TransferSampleActivity.class).setup();
		TransferSampleActivity owner = screen.get();
		TextView tip = owner.findViewById(R.id.wifiinfotip);
		owner.findViewById(R.id.lb_server).performClick();
		MainLooper.await(() -> tip.getText().toString().startsWith("服务端 127.0.0.1"), 30000);
		File received = new File("target/phone/127.0.0.2/sdcard/nearfield");
		try (Run joiner = Run.phone("127.0.0.2", "127.0.0.1", new File(System.getProperty("air", "target/air")),
				"start=" + TransferSampleActivity.class.getName(), "idle=1000", "wait=TransferSampleActivity",
				"click=TransferSampleActivity:mb_client,SharelistActivity:测试员001")) {
			joiner.await("== 01-", 300000); // a new JVM may start slowly
			MainLooper.await(() -> tip.getText().toString().equals("已连接 测试员001"), 90000);
			owner.findViewById(R.id.rb_sendfile).performClick();
			// the first entry goes to its own path, the others by name (a second one of a name gets "(1)")
			MainLooper.await(() -> same(data[0], new File(received, "custom/huawei.mp4")) && same(data[4], new File(received, "wp_20140419(1).mp4")), 60000);
			for (int i = 0; i < FILES.length; i++) {
				assertArrayEquals(FILES[i], data[i], Files.readAllBytes(new File(received, FILES[i]).toPath()));
			}
		}
		owner.findViewById(R.id.openwifilist).performClick();
		ShadowActivity.IntentForResult list = shadowOf(owner).getNextStartedActivityForResult();
		assertEquals(SharelistActivity.class.getName(), list.intent.getComponent().getClassName());
		assertEquals(16, list.requestCode);
		screen.pause().stop().destroy();
		MainLooper.await(TransferSampleActivityTest::closed, 10000);
	}

	/** Whether the owner's NIO server has let go of its port (its stop runs on the main looper). */
	public static boolean closed() {
		try (ServerSocket s = new ServerSocket(1117, 1, InetAddress.getByName("127.0.0.1"))) {
			return true;
		} catch (IOException inUse) {
			return false;
		}
	}

	/** The sample files, each of its own size and bytes, in dir. */
	static byte[][] write(String dir) throws Exception {
		byte[][] data = new byte[FILES.length][];
		for (int i = 0; i < FILES.length; i++) {
			data[i] = new byte[200000 + 7777 * i];
			new Random(i).nextBytes(data[i]);
			new File(dir).mkdirs();
			Files.write(new File(dir, FILES[i]).toPath(), data[i]);
		}
		return data;
	}

	static boolean same(byte[] data, File file) {
		try {
			return file.length() == data.length && Arrays.equals(data, Files.readAllBytes(file.toPath()));
		} catch (IOException notYet) {
			return false;
		}
	}
}
