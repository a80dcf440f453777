/*
 * Runs the receiving side of a transfer against a second app process started through Run.phone.
 * That process launches the launcher activity, clicks through to sending with every tab's items
 * selected, and writes progress lines that await() watches. This process builds ReceivingActivity
 * and waits for its file list. It then cancels and retries the last row and waits until every row
 * is done. After that it checks byte-equal copies, unique file names and history rows, and finally
 * opens one row and deletes it. The host.local property is cleared after each test so later tests
 * in the JVM keep their own address.
 */
package com.qihoo360.groupshare.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.core.ShareItem;
import com.qihoo360.groupshare.history.HistoryDBManager;
import com.qihoo360.groupshare.history.HistoryInfo;
import com.qihoo360.groupshare.utils.PathUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import standin.Phone;
import standin.Run;

import helpers.MainLooper;

/**
 * Between two phones: this run receives (127.0.0.2), a second run of the app (127.0.0.1) goes
 * MainActivity → 发送, picks every tab's items and a big video, and accepts the join.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivingActivityTest {

	@After
	public void ownAddress() {
		// Runs after every test, pass or fail, because a system property is global to the JVM and
		// would otherwise leak into later tests.
		System.clearProperty("host.local");
	}

	@Test
	public void receivesEveryItemWithCancelRetryOpenAndDelete() throws Exception {
		File samples = SendingActivityTest.samplesWithBigVideo();
		// This run takes the receiving loopback address. The owner's fixed hotspot host name is
		// mapped to the other run's address, so connecting to the circle reaches the second
		// process.
		System.setProperty("host.local", "127.0.0.2");
		System.setProperty("host.192.168.43.1", "127.0.0.1");
		Phone.install(Phone.SAMPLES);
		// Drops the share-circle singletons of earlier tests so this one starts as a fresh process
		// would.
		SendingActivityTest.newProcess();
		Application app = RuntimeEnvironment.getApplication();
		List<HistoryInfo> rows = new ArrayList<HistoryInfo>();
		// Counted before the transfer so the later check can require exactly n rows more than
		// whatever already exists.
		HistoryDBManager.getInstance(app).query(rows, 102, 0, 0, 0);
		int before = rows.size(); // earlier tests of this JVM (web uploads) have received too
		String pick = "";
		// For each tab the owner opens it and selects all; e.g. the first tab appends
		// ",ChooseToShareActivity:图片,ChooseToShareActivity:全选" to the owner's comma-separated
		// click script.
		for (String tab : new String[] { "图片", "音乐", "应用", "文档", "视频" }) { // videos (the big one too) last
			pick += ",ChooseToShareActivity:" + tab + ",ChooseToShareActivity:全选";
		}
		try (Run owner = Run.phone("127.0.0.1", "127.0.0.2", SendingActivityTest.AIR, "start=launcher:MainActivity",
				"samples=" + samples, "idle=1000", "follow=7", "wait=SendingActivity",
				"click=EntryActivity:同意,EntryActivity:发送" + pick + ",ChooseToShareActivity:开始分享,SendingActivity:同意,EntryActivity:发送记录")) {
			// Waits up to 90 s for the owner's log line showing its sending screen. This process's
			// main looper is pumped between checks so local callbacks keep running.
			owner.await("== 04-SendingActivity", 90000, SendingActivityTest::idle);
			ReceivingActivity receiving = Robolectric.buildActivity(ReceivingActivity.class,
					ReceivingActivity.getConnectActivityIntent(app, false, false, true)).setup().get();
			ListView list;
			// Polls every 20 ms until the list view exists and holds rows, failing after 90 s;
			// idle() runs each round because the rows arrive through the main looper.
			for (long end = System.currentTimeMillis() + 90000; (list = receiving.findViewById(R.id.qihoo_fc_receive_list)) == null
					|| list.getCount() == 0;) {
				assertTrue("no file list", System.currentTimeMillis() < end);
				Thread.sleep(20);
				SendingActivityTest.idle();
			}
			int n = list.getCount(); // every sample item, in one list
			// the list has just come: the last item still waits behind the big video, and is cancelled
			ShareItem last = (ShareItem) list.getItemAtPosition(n - 1);
			// The final row is still waiting at this point, so its action reads cancel. Once
			// cancelling has moved it to status 203, the same action reads retry, and that tap
			// starts it again.
			assertEquals("取消", operate(list, n - 1));
			MainLooper.await(() -> last.mStatus == 203, 30000);
			assertEquals("重试", operate(list, n - 1));
			View history = receiving.findViewById(R.id.qihoo_fc_text_histroy);
			// The history link showing marks the end of receiving; the retried row must also have
			// finished by then, or the loop below fails.
			MainLooper.await(history::isShown, 30000); // all received: back to searching

			File dir = new File(PathUtils.getFileReceiveDir(app)).getCanonicalFile();
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < n; i++) {
				ShareItem item = (ShareItem) list.getItemAtPosition(i);
				assertEquals(item.mFileInfo.fileDisplayName, 201, item.mStatus);
				File got = new File(item.mFileInfo.receiveFileFullPath);
				// Every file must land directly in the receive directory; comparing canonical
				// forms avoids false mismatches from symlinks or relative parts.
				assertEquals(dir, got.getParentFile().getCanonicalFile());
				assertArrayEquals(item.mFileInfo.fileDisplayName, Files.readAllBytes(new File(item.mFileInfo.sendFileFullPath).toPath()),
						Files.readAllBytes(got.toPath()));
				names.add(got.getName());
			}
			// A set the same size as the list proves that no two rows were saved under one file
			// name.
			assertEquals(n, new HashSet<String>(names).size());
			rows.clear();
			HistoryDBManager.getInstance(app).query(rows, 102, 0, 0, 0);
			assertEquals(before + n, rows.size());
			owner.await("== 06-HistoryActivity", 60000, SendingActivityTest::idle);
			owner.await("| notes.txt", 5000); // its send-OK rows, the latest first

			// In normal mode row 0's action opens the file, and the view intent must carry the
			// path of the saved copy, not the sender's path.
			assertEquals("打开", operate(list, 0));
			Intent view = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(((ShareItem) list.getItemAtPosition(0)).mFileInfo.receiveFileFullPath, view.getData().getPath());

			// Delete mode turns each row's action into delete. The dialog's check is preselected
			// to remove the file too, and the await sees the file gone before the row count is
			// checked.
			receiving.findViewById(R.id.qihoo_fc_delete).performClick(); // delete mode
			File deleted = new File(((ShareItem) list.getItemAtPosition(0)).mFileInfo.receiveFileFullPath);
			assertEquals("删除", operate(list, 0));
			assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.qihoo_fc_delete_check).isSelected()); // the file too
			ShadowDialog.getLatestDialog().findViewById(R.id.qihoo_fc_dialog_confirm_btn).performClick();
			MainLooper.await(() -> !deleted.exists(), 10000);
			assertEquals(n - 1, list.getCount());
		}
	}

	/** Taps the action of row i (as its row shows it) and returns the action's label. */
	private static String operate(ListView list, int i) {
		// Builds the row through the adapter rather than reading a laid-out child, so this works
		// whether or not the list has been drawn; the label is read before the click because the
		// click may change it.
		TextView action = list.getAdapter().getView(i, null, list).findViewById(R.id.qihoo_fc_receive_text_operation);
		String label = action.getText().toString();
		action.performClick();
		SendingActivityTest.idle();
		return label;
	}
}
