/*
 * Runs ChooseToShareActivity under Robolectric over the sample media. tab clicks a tab and polls
 * until that tab's fragment shows a list with rows, and names reads the first text of each
 * laid-out row. The tests pick rows, open the share-list dialog and start sending, then check
 * ShareCircleManager's send items and SharedContentUtils. list and first both search a view tree
 * depth first and return the first match. The last test writes a 400 by 200 picture in native
 * graphics mode and checks the thumbnail that ThumbnailInfo makes from it.
 */
package com.qihoo360.groupshare.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.qihoo360.feichuan.business.media.model.cache.ThumbnailInfo;
import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.core.ShareCircleManager;
import com.qihoo360.groupshare.fragment.SendItem;
import com.qihoo360.groupshare.utils.DateUtils;
import com.qihoo360.groupshare.utils.SharedContentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import standin.Phone;

/** The five tabs list the phone's pictures, music, videos, apps and documents; the picks go to SendingActivity. */
@RunWith(RobolectricTestRunner.class)
public class ChooseToShareActivityTest {

	/** Opens a tab and returns its list once the tab's loader has filled it. */
	private static AbsListView tab(ChooseToShareActivity choose, int tab) throws InterruptedException {
		((ViewGroup) ((ViewGroup) choose.findViewById(R.id.qihoo_fc_tab_indicator)).getChildAt(0)).getChildAt(tab).performClick();
		AbsListView list = null;
		// Up to 100 passes, each moving the looper 100 ms ahead and sleeping 20 ms; if the list
		// never shows rows, tab returns null.
		for (int i = 0; i < 100 && list == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			// FragmentPagerAdapter tags its pages as "android:switcher:" + pager id + ":" +
			// position, which finds the fragment for this tab.
			list = list(choose.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.qihoo_fc_share_pager + ":" + tab).getView());
		}
		return list;
	}

	private static AbsListView list(View v) {
		// A list counts only if it is shown and has at least one child row, so an empty or hidden
		// list is passed over and the search goes on into its children. Once a list matches, its
		// own children are not searched.
		AbsListView found = v instanceof AbsListView && v.isShown() && ((AbsListView) v).getChildCount() > 0 ? (AbsListView) v : null;
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			found = list(((ViewGroup) v).getChildAt(i));
		}
		return found;
	}

	/** The first text of each row: the name shown. */
	private static String names(AbsListView list) {
		List<String> names = new ArrayList<String>();
		for (int r = 0; r < list.getChildCount(); r++) {
			// Reads only the rows that are laid out (getChildCount), not every item in the
			// adapter.
			names.add(first(list.getChildAt(r)));
		}
		return names.toString();
	}

	private static String first(View v) {
		// A TextView with text gives its own text; otherwise the first non-empty text found among
		// its children is used.
		String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
		for (int i = 0; text.isEmpty() && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			text = first(((ViewGroup) v).getChildAt(i));
		}
		return text;
	}

	@Test
	public void tabsListTheSamplesAndStartSendsThePicks() throws Exception {
		Phone.install(Phone.SAMPLES);
		ChooseToShareActivity choose = Robolectric.buildActivity(ChooseToShareActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChooseToShareActivity.class)).setup().get();
		// Each check calls tab again, so every assertion waits for that tab's own loader before
		// reading it.
		assertEquals("[相机图库, Screenshots]", names(tab(choose, 0)));
		assertEquals("[Evening.wav, Morning.wav]", names(tab(choose, 1)));
		assertEquals("[Holiday.mp4, VID_20240303_150000.mp4]", names(tab(choose, 2)));
		assertEquals("[便签, 快传, 天气, 阅读]", names(tab(choose, 3)));
		assertEquals("[manual.pdf, notes.txt, report.doc]", names(tab(choose, 4)));

		AbsListView files = tab(choose, 4);
		// Position 1 of the document tab, which is notes.txt in the sorted list above.
		files.performItemClick(files.getChildAt(1), 1, files.getItemIdAtPosition(1)); // notes.txt
		AbsListView music = tab(choose, 1);
		music.performItemClick(music.getChildAt(0), 0, music.getItemIdAtPosition(0)); // Evening.wav
		// The share-list button shows the number of picks across all tabs: one document plus one
		// song.
		assertEquals("2", ((TextView) choose.findViewById(R.id.qihoo_fc_share_list_btn)).getText().toString());
		choose.findViewById(R.id.qihoo_fc_share_list_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog lists both picks; list() finds the list inside the dialog's container.
		assertEquals(2, list(ShadowDialog.getLatestDialog().findViewById(R.id.qihoo_fc_dialog_container)).getCount());
		ShadowDialog.getLatestDialog().dismiss();

		choose.findViewById(R.id.qihoo_fc_start_share).performClick();
		assertEquals(SendingActivity.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
		// The file names are collected into a TreeSet, so the check doesn't depend on the order of
		// the send items.
		TreeSet<String> sent = new TreeSet<String>();
		for (SendItem item : ShareCircleManager.getInstance(choose).getSendItemList()) {
			sent.add(item.getFileName());
		}
		assertEquals("[Evening.wav, notes.txt]", sent.toString());
	}

	@Test
	public void shareListKeepsItsButtonsOnScreen() throws Exception {
		Phone.install(Phone.SAMPLES);
		ChooseToShareActivity choose = Robolectric.buildActivity(ChooseToShareActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChooseToShareActivity.class)).setup().get();
		// Select all on tabs 1 to 4, leaving out the picture tab. The expected 11 is 2 songs + 2
		// videos + 4 apps + 3 documents, the rows the first test lists.
		for (int t = 1; t <= 4; t++) {
			tab(choose, t);
			choose.findViewById(R.id.qihoo_fc_select_all_layout).performClick();
		}
		assertEquals("11", ((TextView) choose.findViewById(R.id.qihoo_fc_share_list_btn)).getText().toString());
		choose.findViewById(R.id.qihoo_fc_share_list_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The confirm button must be shown, have a height, and end on screen: its top plus its
		// height must be at most heightPixels.
		View clear = ShadowDialog.getLatestDialog().findViewById(R.id.qihoo_fc_dialog_confirm_btn);
		int[] at = new int[2];
		clear.getLocationOnScreen(at);
		assertTrue(clear.isShown() && clear.getHeight() > 0
				&& at[1] + clear.getHeight() <= choose.getResources().getDisplayMetrics().heightPixels);
		clear.performClick(); // 清空
		// Tapping the confirm button must leave SharedContentUtils with no shared items.
		assertTrue(SharedContentUtils.getSharedItems().isEmpty());
	}

	@Test
	public void songGoneFromStorageShowsTheDateItWasAdded() throws Exception {
		Phone.install(Phone.SAMPLES);
		File song = new File(Environment.getExternalStorageDirectory(), "Music/Morning.wav");
		// The expected date comes from the file's time before it is deleted, cut to whole seconds;
		// for example, 1234567 ms becomes 1234000 ms.
		String added = DateUtils.formatDate(new Date(song.lastModified() / 1000 * 1000)); // the media store keeps seconds
		assertTrue(song.delete());
		ChooseToShareActivity choose = Robolectric.buildActivity(ChooseToShareActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChooseToShareActivity.class)).setup().get();
		AbsListView music = tab(choose, 1);
		// Row 1 is Morning.wav in the music tab's order; its artist line must end with the date
		// the song was added.
		String row = ((TextView) music.getChildAt(1).findViewById(R.id.qihoo_fc_music_artist)).getText().toString();
		assertTrue(row, row.endsWith(added));
	}

	/** The picture tab's thumbnail of a picture bigger than its cell is the whole picture shrunk, not a corner of it. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bigPictureThumbnailIsTheWholePicture() throws Exception {
		// 400 by 200 pixels: columns where i % 400 is below 200 are red, and the rest are blue.
		int[] colors = new int[400 * 200];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = i % 400 < 200 ? Color.RED : Color.BLUE; // left half red, right half blue
		}
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(colors, 400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ThumbnailInfo info = new ThumbnailInfo(file.getPath(), ThumbnailInfo.PICTURE, 100);
		info.generateThumbPath(file.getPath(), RuntimeEnvironment.getApplication());
		Bitmap thumb = info.createThumnailsFromMiniCache(RuntimeEnvironment.getApplication());
		// Asked for size 100, the thumbnail comes back 100 pixels wide.
		assertEquals(100, thumb.getWidth());
		// If the whole picture is shrunk, x = 10 of 100 falls in the red half and x = 90 in the
		// blue half; a 100-pixel crop from the top-left corner would be red at both points.
		assertEquals(Color.RED, thumb.getPixel(10, 25));
		assertEquals(Color.BLUE, thumb.getPixel(90, 25));
	}
}
