package com.qihoo360.groupshare.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.core.ShareCircleManager;
import com.qihoo360.groupshare.main.SendingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Phone;

/** The receive and send records, by type tab, page by page; open, forward and delete one, delete many. */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

	private File dir;

	/** Received files as the app records them: n pictures, then one song; and one sent document. */
	private void record(int pictures) throws IOException {
		Phone.install(Phone.SAMPLES);
		HistoryDBManager.destory();
		dir = new File(Environment.getExternalStorageDirectory(), "Feichuan/Pictures");
		List<HistoryInfo> rows = new ArrayList<HistoryInfo>();
		for (int i = 0; i <= pictures; i++) {
			rows.add(row(i < pictures ? "p" + i + ".jpg" : "song.wav", 102, i < pictures ? 302 : 303, i));
		}
		rows.add(row("report.doc", 100, 307, 0));
		HistoryDBManager.getInstance(RuntimeEnvironment.getApplication()).add(rows);
	}

	private HistoryInfo row(String name, int type, int fileType, int minute) throws IOException {
		HistoryInfo info = new HistoryInfo();
		info.setName(name);
		info.mPath = new File(dir, name).getPath();
		Files.write(Paths.get(info.mPath), new byte[100]);
		info.mSize = 100;
		info.mType = type;
		info.mFileType = fileType;
		info.mTime = 1709280000000L - minute * 60000L; // p0 newest
		return info;
	}

	/** HistoryActivity as EntryActivity's two record buttons open it (0 received, 1 sent). */
	private static HistoryActivity open(int index) {
		return Robolectric.buildActivity(HistoryActivity.class, new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)
				.putExtra(HistoryActivity.INIT_INDEX, index)).setup().get();
	}

	private static ListView page(HistoryActivity history, int tab) {
		return (ListView) history.getSupportFragmentManager().findFragmentByTag("android:switcher:"
				+ R.id.qihoo_fc_history_viewpager + ":" + tab).getView().findViewById(R.id.qihoo_fc_history_list);
	}

	/** The names listed on a tab once its page has loaded. */
	private static String names(HistoryActivity history, int tab) throws InterruptedException {
		((ViewGroup) ((ViewGroup) history.findViewById(R.id.qihoo_fc_history_tab_indicator)).getChildAt(0)).getChildAt(tab).performClick();
		View loading = ((View) page(history, tab).getParent()).findViewById(R.id.qihoo_fc__history_progress);
		for (int i = 0; i < 2000 && (i == 0 || loading.getVisibility() == View.VISIBLE); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < page(history, tab).getCount(); i++) {
			names.add(((HistoryInfo) page(history, tab).getItemAtPosition(i)).getName());
		}
		return names.size() > 5 ? names.size() + " rows" : names.toString();
	}

	@Test
	public void tabsAndPaging() throws Exception {
		record(23);
		HistoryActivity received = open(0);
		assertEquals("20 rows", names(received, 0)); // one page
		page(received, 0).setSelection(19);
		assertEquals("24 rows", names(received, 0)); // the rest, once the last row shows
		assertEquals("[song.wav]", names(received, 2));
		assertEquals("20 rows", names(received, 1)); // pictures only: again one page
		assertEquals("[report.doc]", names(open(1), 0));
	}

	/** Taps a view of a row of the first tab (the row itself, or a button of its bottom bar). */
	private static void tap(HistoryActivity history, int row, int id) {
		page(history, 0).getChildAt(row).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Confirms the delete dialog and waits for the delete to finish. */
	private static void confirmDelete(HistoryActivity history) throws InterruptedException {
		ShadowToast.reset();
		ShadowDialog.getLatestDialog().findViewById(R.id.qihoo_fc_dialog_confirm_btn).performClick();
		for (int i = 0; i < 100 && !"删除成功".equals(ShadowToast.getTextOfLatestToast()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
	}

	@Test
	public void openForwardDeleteOneThenMany() throws Exception {
		record(2);
		HistoryActivity history = open(0);
		assertEquals("[p0.jpg, p1.jpg, song.wav]", names(history, 0));
		tap(history, 0, R.id.qihoo_fc_container); // expands the row with its bar
		tap(history, 0, R.id.qihoo_fc_share_by_open);
		Intent view = shadowOf(history).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(new File(dir, "p0.jpg").getPath(), view.getData().getPath());

		tap(history, 2, R.id.qihoo_fc_container);
		tap(history, 2, R.id.qihoo_fc_share_by_forward);
		assertEquals(SendingActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
		assertEquals("song.wav", ShareCircleManager.getInstance(history).getSendItemList().get(0).getFileName());

		tap(history, 1, R.id.qihoo_fc_container);
		tap(history, 1, R.id.qihoo_fc_share_by_delete);
		confirmDelete(history);
		assertEquals("[p0.jpg, song.wav]", names(history, 0));
		assertEquals("[p0.jpg, song.wav]", names(history = open(0), 0)); // gone from the record too

		history.findViewById(R.id.qihoo_fc_actionbar_right_image).performClick(); // edit mode: every row ticked
		tap(history, 1, R.id.qihoo_fc_history_check); // untick song.wav
		history.findViewById(R.id.qihoo_fc_history_bottom_toolbar).performClick();
		confirmDelete(history);
		assertEquals("[song.wav]", names(history, 0));
		assertFalse("the received files go too: the dialog's box starts ticked", new File(dir, "p0.jpg").exists());
		assertTrue(new File(dir, "song.wav").exists());
		assertEquals("[song.wav]", names(open(0), 0));
	}

	@Test
	public void deletingEveryRowShowsTheEmptyPage() throws Exception {
		record(1);
		HistoryActivity history = open(0);
		assertEquals("[p0.jpg, song.wav]", names(history, 0));
		history.findViewById(R.id.qihoo_fc_actionbar_right_image).performClick(); // edit mode: every row ticked
		history.findViewById(R.id.qihoo_fc_history_bottom_toolbar).performClick();
		confirmDelete(history);
		View emptyView = ((View) page(history, 0).getParent()).findViewById(R.id.qihoo_fc_history_empty_view);
		assertTrue(emptyView.isShown());
	}

	@Test
	public void deleteOnAnotherTabRepeatsNoRowOnTheNextPage() throws Exception {
		record(23);
		HistoryActivity history = open(0);
		assertEquals("20 rows", names(history, 0));
		assertEquals("[song.wav]", names(history, 2));
		history.findViewById(R.id.qihoo_fc_actionbar_right_image).performClick(); // edit mode: every row ticked
		history.findViewById(R.id.qihoo_fc_history_bottom_toolbar).performClick();
		confirmDelete(history);
		assertEquals("20 rows", names(history, 0)); // song.wav was not loaded here
		page(history, 0).setSelection(19);
		assertEquals("23 rows", names(history, 0)); // p20 to p22, not p19 again
	}

	@Test
	public void deleteSkipsNoRowOnTheNextPage() throws Exception {
		record(23);
		HistoryActivity history = open(0);
		assertEquals("20 rows", names(history, 0));
		tap(history, 0, R.id.qihoo_fc_container);
		tap(history, 0, R.id.qihoo_fc_share_by_delete);
		confirmDelete(history);
		page(history, 0).setSelection(18);
		assertEquals("23 rows", names(history, 0)); // p1 to p22 and song.wav: p20 too
	}
}
