/*
 * Exercises the main tab screen through the Screens helpers, with phone() run before each test.
 * The tests cover picking and unpicking files across the tabs and the review screen, the photo
 * preview's counter and title, and the first-run guide followed by the floating menu's entries.
 * They also check listener cleanup. For that, two tests read callback lists out of the DataCenter
 * and DataTransferCenter singletons by reflection. Those singletons outlive any one activity, so a
 * listener left by a destroyed screen would stay in the lists and show up in the counts.
 */
package com.qihoo360.feichuan.activity;

import static com.qihoo360.feichuan.activity.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.activity.view.BasePhotoPreviewForSelectedActivity;
import com.qihoo360.feichuan.business.media.model.AppInfo;
import com.qihoo360.feichuan.business.media.model.ImageInfo;
import com.qihoo360.feichuan.datatransfer.DataTransferCenter;
import com.qihoo360.feichuan.engine.DataCenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.List;

/** Picking in the main screen's tabs, reviewing the pick, previewing a photo; the first-run guide and the FAB menu. */
@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

	@Before
	public void setUp() throws Exception {
		phone();
	}

	@Test
	public void pickedFilesAreCountedReviewedRemovedAndCleared() throws Exception {
		MainTabActivity tabs = launch();
		View root = root(tabs);
		GridView apps = tabs.findViewById(R.id.app_gridlist);
		// The grid fills asynchronously, so the test waits for children before ticking the first
		// app.
		waitFor("the app grid", () -> apps.getChildCount() > 0);
		click(apps.getChildAt(0).findViewById(R.id.grid_app_check));
		assertNotNull(text(root, "已选（1）"));
		tap(root, "视频");
		waitFor("the videos", () -> text(root, "Holiday.mp4") != null);
		// Select-all on the video tab adds two videos to the one app already picked, which gives
		// the count of three.
		tap(root, "全选");
		assertNotNull(text(root, "已选（3）"));

		tap(root, "已选（3）");
		ChoosenFileActivity chosen = follow(ChoosenFileActivity.class);
		assertNotNull(text(root(chosen), "已选 (3)"));
		// Kept before removal so the test can check that the removed row's own selected flag is
		// cleared, not only the list.
		AppInfo app = (AppInfo) DataCenter.getInstance().selectedList.get(0);
		// Removing the first row must drop the count to two on both the review screen and the tab
		// bar.
		click(((ListView) chosen.findViewById(R.id.listview_file)).getChildAt(0).findViewById(R.id.img_clear));
		assertNotNull(text(root(chosen), "已选 (2)"));
		assertFalse(app.selected);
		assertNotNull(text(root, "已选（2）"));

		// Clearing everything must close the review screen, empty the shared selection and hide
		// the send bar on the tab screen.
		tap(root(chosen), "全部清空");
		assertTrue(chosen.isFinishing());
		assertTrue(DataCenter.getInstance().selectedList.isEmpty());
		assertEquals(View.GONE, tabs.findViewById(R.id.moretab_sendbar).getVisibility());
	}

	@Test
	public void closedMainScreenLetsGoOfItsDownloadReceiver() throws Exception {
		ActivityController<MainTabActivity> tabs = Robolectric.buildActivity(MainTabActivity.class, splash()).setup();
		// After the controller tears the activity down, no registered receiver may still listen
		// for download completion.
		tabs.destroy();
		for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			assertFalse(receiver.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
	}

	@Test
	public void reopenedMainScreenLeavesOnlyItsOwnTabsListening() throws Exception {
		ActivityController<MainTabActivity> first = Robolectric.buildActivity(MainTabActivity.class, splash()).setup();
		// One data-change listener per tab is expected, and the first instance is fully torn down
		// before a second one is built so that a leak shows up as extra entries.
		assertEquals("the five tabs", 5, listening("dataCenterChangedCallBacks").size());
		first.pause().stop().destroy();
		Robolectric.buildActivity(MainTabActivity.class, splash()).setup();
		assertEquals(5, listening("dataCenterChangedCallBacks").size());
		assertEquals("all but the file tab", 4, listening("dataLoadTaskEndCallBacks").size());
		// first.get() is the destroyed activity, and it must not remain in either of
		// DataTransferCenter's lists.
		assertFalse(listening(DataTransferCenter.getInstance(), "dataTransferCallBacks").contains(first.get()));
		assertFalse(listening(DataTransferCenter.getInstance(), "sendOrRecvFileProgressCallbacks").contains(first.get()));
	}

	private static List<?> listening(String list) throws Exception {
		return listening(DataCenter.getInstance(), list);
	}

	/**
	 * Returns the field's own list object, so the caller sees the singleton's current listeners.
	 */
	private static List<?> listening(Object center, String list) throws Exception {
		// getDeclaredField looks only at fields declared on the object's exact class and throws
		// NoSuchFieldException for a field that class does not declare.
		Field callbacks = center.getClass().getDeclaredField(list);
		callbacks.setAccessible(true);
		return (List<?>) callbacks.get(center);
	}

	@Test
	public void photoPreviewTitleNamesTheShownPhoto() throws Exception {
		MainTabActivity tabs = launch();
		tap(root(tabs), "图片");
		click(tabs.findViewById(R.id.imagelist_button));
		// The second image view must both exist and be shown before it is clicked.
		waitFor("the photo grid", () -> tabs.findViewById(R.id.listview_item_image2) != null
				&& tabs.findViewById(R.id.listview_item_image2).isShown());
		click(tabs.findViewById(R.id.listview_item_image2));
		BasePhotoPreviewForSelectedActivity preview = follow(BasePhotoPreviewForSelectedActivity.class);
		// The album key is read from the preview's own intent, so the expected photo list is the
		// one the preview was opened on.
		List<ImageInfo> photos = DataCenter.getInstance().allImageListMap.get(preview.getIntent().getStringExtra("album"));
		// The second photo was clicked, so the counter must read 2 over the album size, for
		// example 2/5 for five photos.
		assertNotNull(text(root(preview), "2/" + photos.size())); // the pager also builds the pages beside it
		// photos.get(1) is the second photo, the same one the counter points to.
		assertEquals(photos.get(1).fileName, ((TextView) preview.findViewById(R.id.photo_s_title)).getText().toString());
	}

	@Test
	public void guideThenFabMenuItemsStartTheirScreens() throws Exception {
		LocationManager location = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true); // join asks for it first
		MainTabActivity tabs = launch();
		AppGuideActivity guide = follow(AppGuideActivity.class); // on the first run only
		// Three clicks on the guide's background step through it, after which the guide must be
		// finishing.
		for (int step = 0; step < 3; step++) {
			click(guide.findViewById(R.id.guide_main_bg));
		}
		assertTrue(guide.isFinishing());
		open(MainTabActivity.class, new Intent());
		// Reopening the tab screen after the guide must start no other screen.
		assertNull(started());
		String[] items = { "创建群组", "加入群组", "分享快传给好友" };
		Class<?>[] screens = { CreateGroupActivity.class, JionGroupActivity.class, ShareInstallActivity.class };
		// Each round opens the floating menu through choose_bar, taps one entry and idles for a
		// second before checking the started screen; items and screens are paired by index.
		for (int i = 0; i < items.length; i++) {
			click(tabs.findViewById(R.id.choose_bar));
			tap(top(), items[i]);
			idle(1000);
			assertEquals(items[i], screens[i].getName(), started().getComponent().getClassName());
		}
	}
}
