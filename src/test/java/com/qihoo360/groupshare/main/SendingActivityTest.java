/*
 * Sets up the sending side of a share circle in this process and, when a joiner is needed, starts
 * a second app process through Run.phone that goes to the receive screen and runs a click script.
 * circle() resets the singletons with newProcess() and writes a 1 GiB file next to the sample
 * note. It then hands both files to ShareCircleManager and waits for the title that shows the
 * circle is up. Each test ends with close(), which tears the screen down and waits for the
 * circle's port to be freed, so the next test can open its own circle. newProcess,
 * samplesWithBigVideo, idle and AIR are also used by the receiving test.
 */
package com.qihoo360.groupshare.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalbemex.example.TransferSampleActivityTest;
import com.dalbemex.nearfield.AppNearfieldInMain;
import com.dalbemex.wifi.services.ApTaskProcessorInMain;
import com.dalbemex.wifi.services.TargetStatusInfo;
import com.dalbemex.wifi.services.WifiApControllerInMain;
import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.core.ShareCircleManager;
import com.qihoo360.groupshare.fragment.SendItem;
import com.qihoo360.groupshare.history.HistoryDBManager;
import com.qihoo360.groupshare.history.HistoryInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Phone;
import standin.Run;

import helpers.MainLooper;

/**
 * This run (127.0.0.1) opens the share circle; where a second phone joins, it is a second run
 * of the app (127.0.0.2) going MainActivity → 接收.
 */
@RunWith(RobolectricTestRunner.class)
public class SendingActivityTest {

	/**
	 * Directory the second process runs from; the air system property overrides the default.
	 */
	static final File AIR = new File(System.getProperty("air", "target/air"));

	/** The sender's screen once its circle is up, sharing a note and a 1 GB file (that takes a while). */
	private static ActivityController<SendingActivity> circle() throws Exception {
		Phone.install(Phone.SAMPLES);
		newProcess();
		File download = new File(Environment.getExternalStorageDirectory(), "Download");
		// setLength(1L << 30) makes the file 1,073,741,824 bytes long without writing any data, so
		// creating it is quick while sending it takes a while.
		try (RandomAccessFile big = new RandomAccessFile(new File(download, "big.bin"), "rw")) {
			big.setLength(1L << 30);
		}
		List<SendItem> items = new ArrayList<SendItem>();
		for (String name : new String[] { "notes.txt", "big.bin" }) {
			SendItem item = new SendItem(name, new File(download, name).getPath(), 307);
			// The size comes from the file on disk, so the big item reports its full length.
			item.setSize(new File(download, name).length());
			items.add(item);
		}
		// The send list must be in the manager before SendingActivity is built, because setup()
		// starts the screen with whatever list is set at that moment.
		ShareCircleManager.getInstance(RuntimeEnvironment.getApplication()).setSendItemList(items);
		ActivityController<SendingActivity> sending = Robolectric.buildActivity(SendingActivity.class).setup();
		TextView title = sending.get().findViewById(R.id.qihoo_fc_sending_title);
		// Waits up to 30 s for the title the screen shows once the circle exists, so no test acts
		// before a join can be accepted.
		MainLooper.await(() -> title.getText().toString().equals("分享圈已创建，等待好友加入"), 30000);
		return sending;
	}

	/** The second phone: MainActivity → 接收, then the given steps. */
	private static Run joiner(String steps) throws IOException {
		// The second run receives on the other loopback address and targets this one. Its click
		// script agrees to the licence, taps receive, then runs the steps the test gives.
		return Run.phone("127.0.0.2", "127.0.0.1", AIR, "start=launcher:MainActivity", "idle=1000",
				"wait=ReceivingActivity", "click=EntryActivity:同意,EntryActivity:接收," + steps);
	}

	/** Waits for the join request and returns the request's text. */
	private static String request(SendingActivity sending, Run joiner) throws InterruptedException {
		View tip = sending.findViewById(R.id.qihoo_fc_layout_client_tip);
		// The 90 s limit covers the second process starting up and reaching the circle.
		MainLooper.await(tip::isShown, 90000);
		return ((TextView) sending.findViewById(R.id.qihoo_fc_client_tip_request)).getText().toString();
	}

	@Test
	public void rejectedPhoneIsTurnedAway() throws Exception {
		ActivityController<SendingActivity> sending = circle();
		try (Run joiner = joiner("ReceivingActivity:qihoo_fc_quit_fail_btn")) {
			// The request text is the joiner's device name, a line break, then the request phrase.
			assertEquals("Phone-2\n 请求加入", request(sending.get(), joiner));
			sending.get().findViewById(R.id.qihoo_fc_reject_hotspot).performClick();
			joiner.await("连接 Phone-1 失败", 30000, SendingActivityTest::idle);
			assertFalse(sending.get().findViewById(R.id.qihoo_fc_layout_client_tip).isShown());
			// With neither the tip nor the first friend slot showing, the rejected phone has left
			// nothing on the sender's screen.
			assertFalse(sending.get().findViewById(R.id.qihoo_fc_frient_item_1).isShown());
		}
		close(sending);
	}

	@Test
	public void killedPhoneIsToldAndTheCircleClosesAMinuteLater() throws Exception {
		ActivityController<SendingActivity> sending = circle();
		SendingActivity activity = sending.get();
		try (Run joiner = joiner("ReceivingActivity:与分享圈的连接已断开，是否重新连接？")) {
			request(activity, joiner);
			activity.findViewById(R.id.qihoo_fc_accept_hotspot).performClick();
			List<HistoryInfo> sent = new ArrayList<HistoryInfo>();
			// Reruns the history query until at least one row exists, because rows are only
			// written as the transfer goes on.
			MainLooper.await(() -> {
				sent.clear();
				HistoryDBManager.getInstance(activity).query(sent, 100, 0, 0, 0);
				return !sent.isEmpty();
			}, 30000);
			assertEquals("notes.txt", sent.get(0).mName); // sent; the big one is on its way
			// Tapping the joined friend's slot and confirming the dialog removes that phone, which
			// the joiner sees as a lost connection.
			activity.findViewById(R.id.qihoo_fc_frient_item_1).performClick();
			idle();
			ShadowDialog.getLatestDialog().findViewById(R.id.qihoo_fc_dialog_confirm_btn).performClick();
			joiner.await("与分享圈的连接已断开", 30000, SendingActivityTest::idle);
		}
		TextView timer = activity.findViewById(R.id.qihoo_fc_timer_text);
		// The countdown reads 60 once the last phone is gone. After 59 simulated seconds it reads
		// 1 and the screen is still open; the 60th second finishes it.
		assertEquals("60 秒后自动退出", timer.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals("1 秒后自动退出", timer.getText().toString());
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.isFinishing());
		close(sending);
	}

	@Test
	public void pauseClosesTheCircleAfterTwoSecondsUnlessBackBefore() throws Exception {
		ActivityController<SendingActivity> sending = circle();
		sending.pause();
		// 1900 ms is just under the two-second delay, so resuming cancels the pending close; the
		// extra 5 s afterwards show that nothing fires later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		sending.resume(); // back in time: the circle stays
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(ShareCircleManager.STATE_AP_CREATED, ShareCircleManager.getInstance(sending.get()).getState());
		sending.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(ShareCircleManager.STATE_AP_CREATED, ShareCircleManager.getInstance(sending.get()).getState());
		// The remaining 100 ms reaches exactly two seconds after the pause, when the state drops
		// to searching.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(ShareCircleManager.STATE_SEARCHING, ShareCircleManager.getInstance(sending.get()).getState());
		// Waits for the old circle's server to release its port before resume builds a new circle.
		MainLooper.await(TransferSampleActivityTest::closed, 20000);
		sending.resume(); // back later: a new circle
		MainLooper.await(() -> ShareCircleManager.getInstance(sending.get()).getState() == ShareCircleManager.STATE_AP_CREATED, 30000);
		close(sending);
	}

	/** Ends the screen and waits until the circle's server has let go of its port. */
	private static void close(ActivityController<SendingActivity> sending) throws InterruptedException {
		// Steps through the lifecycle in order, then waits for the same port release, so no circle
		// is left running for the next test.
		sending.pause().stop().destroy();
		MainLooper.await(TransferSampleActivityTest::closed, 20000);
	}

	/**
	 * The app as a new process starts it: the earlier test's share circle stack is put idle (the
	 * app's way) and its task loop stopped, and the singletons from the manager down are dropped.
	 */
	static void newProcess() throws Exception {
		// The task processor's static instance is non-null only if an earlier test in this JVM
		// started one.
		ApTaskProcessorInMain old = ReflectionHelpers.getStaticField(ApTaskProcessorInMain.class, "mTaskProcessorInstance");
		if (old != null) {
			// Idle is requested through the app's own path. The loop then waits up to 30 s until
			// the processor's current state is null, or reads task type 0 with STATUS_TASK_STOP,
			// before its loop is stopped.
			AppNearfieldInMain.getInstance().setIdleState();
			MainLooper.await(() -> {
				TargetStatusInfo state = ReflectionHelpers.getField(old, "mCurrentState");
				return state == null || state.statusTaskType == 0 && state.taskStatus == ApTaskProcessorInMain.STATUS_TASK_STOP;
			}, 30000);
			old.stopTaskProcessor();
		}
		// Clearing these four static fields makes the next getInstance calls build new objects, as
		// in a freshly started process; the processor's field is cleared only after its old loop
		// was stopped.
		ReflectionHelpers.setStaticField(ShareCircleManager.class, "sInstance", null);
		ReflectionHelpers.setStaticField(AppNearfieldInMain.class, "instance", null);
		ReflectionHelpers.setStaticField(WifiApControllerInMain.class, "instance", null);
		ReflectionHelpers.setStaticField(ApTaskProcessorInMain.class, "mTaskProcessorInstance", null);
	}

	/** The sample folder with a big video added (Movies/Trip.mp4). */
	static File samplesWithBigVideo() throws IOException {
		File dir = new File("target/samples-big").getAbsoluteFile();
		File big = new File(dir, "sdcard/Movies/Trip.mp4");
		// Built once: if Trip.mp4 already exists, both the copy and the write are skipped.
		if (!big.isFile()) {
			copy(Phone.SAMPLES, dir);
			try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
				// 64 writes of a 1 MiB block make a 64 MiB file. Before write i, byte i is set to
				// i, so block 0 is all zero, block 1 has byte 1 set, and so on; every block
				// differs from all earlier ones.
				byte[] block = new byte[1 << 20];
				for (int i = 0; i < 64; i++) {
					block[i] = (byte) i;
					f.write(block);
				}
			}
		}
		return dir;
	}

	/**
	 * Recursive copy: directories are recreated and walked, and files are overwritten where
	 * present, so a half-built target from an earlier run gets refreshed.
	 */
	private static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (String name : from.list()) {
				copy(new File(from, name), new File(to, name));
			}
		} else {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Runs all main-looper work due now without moving the clock; the waits above use it to pump
	 * this process while watching the other one.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
