package com.qihoo360.feichuan.activity;

import static com.qihoo360.feichuan.activity.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.datatransfer.DataTransferCenter;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.engine.UserCenter;
import com.qihoo360.feichuan.model.History_FileInfo;
import com.qihoo360.feichuan.model.History_Item;
import com.qihoo360.feichuan.services.FeichuanTransferService;
import com.qihoo360.feichuan.util.Utils;
import com.qihoo360.xysdk.httpd.server.NanoHTTPServer;
import com.qihoo360.xysdk.socket.SocketManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import standin.MediaProvider;
import standin.Phone;
import standin.Run;

/**
 * Sending between two phones: this JVM is the joining phone (127.0.0.2), which picks files in
 * MainTabActivity's tabs and sends them; the group owner (127.0.0.1) is a run of the app (standin.Run),
 * started from the launcher, that creates the group and receives into its own storage.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	private static final String GUIDE = "AppGuideActivity:guide_main_bg,AppGuideActivity:guide_main_bg,AppGuideActivity:guide_main_bg,";
	private static final File OWNER_SD = new File("target/phone/127.0.0.1/sdcard").getAbsoluteFile();
	private static final long T = 120000;
	private static final int PHOTOS = 8, PHOTO = 16 << 20;

	@Rule
	public TemporaryFolder air = new TemporaryFolder();
	private MediaProvider media;
	private MainTabActivity tabs;

	@Before
	public void setUp() throws Exception {
		System.setProperty("host.local", "127.0.0.2");
		System.setProperty("host.192.168.43.1", "127.0.0.1");
		ReflectionHelpers.setStaticField(DataTransferCenter.class, "instance", null); // a new process
		ReflectionHelpers.setStaticField(UserCenter.class, "instance", null);
		media = phone();
	}

	@After
	public void tearDown() {
		SocketManager.getInstance().stopClient();
		NanoHTTPServer.getInstance().stop();
		UserCenter.getInstance().userList.clear();
		System.clearProperty("host.local");
		System.clearProperty("host.192.168.43.1");
	}

	/** The owner: creates the group from the menu, then stays on what it shows (and does the steps given). */
	private Run owner(String steps) throws Exception {
		return Run.phone("127.0.0.1", "127.0.0.2", air.getRoot(), "start=launcher:SplashActivity", "idle=1000", "follow=10",
				"stay=60000", "click=" + GUIDE + "MainTabActivity:choose_bar,MainTabActivity:创建群组" + steps,
				"wait=CreateGroupActivity,MainTabActivity:" + T + ",ReceivedActivity:" + T);
	}

	/** This phone opens the app and joins the owner's group from ConnectingActivity, as a phone told by UDP does. */
	private void join(Run owner) throws Exception {
		tabs = launch();
		File group = new File(air.getRoot(), "127.0.0.1/hotspot.properties"); // the owner's group, as a scan finds it
		until("the owner's group", T, group::exists);
		for (long end = System.currentTimeMillis() + T; UserCenter.getInstance().userList.isEmpty();) {
			assertTrue("the group takes no one", System.currentTimeMillis() < end); // tried again while its server starts
			ConnectingActivity connecting = open(ConnectingActivity.class, new Intent().putExtra("type", "wifi_connect")
					.putExtra("fromIp", "127.0.0.1").putExtra("userName", "Phone-1"));
			until("the connection", 30000, connecting::isFinishing);
		}
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(FeichuanTransferService.class.getName(), service.getComponent().getClassName());
	}

	/** Runs the main looper (its clock too) until done holds, up to ms of real time. */
	private static void until(String what, long ms, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			idle(50);
		}
	}

	/** Whether the history's newest group (sent after since) has all its rows sent. */
	private static boolean sent(long since) {
		List<History_Item> items = DataCenter.getInstance().getHistoryItems();
		for (int i = 1; i < items.size() && items.get(i).dataType == 1; i++) {
			if (items.get(i).fileInfo.state != 2) {
				return false;
			}
		}
		return items.size() > 1 && items.get(0).groupInfo.time >= since;
	}

	/** The received files under Feichuan/ on the owner's storage (its log aside), by name. */
	private static Map<String, File> received() {
		Map<String, File> files = new HashMap<>();
		for (String type : new String[] { "APP", "Pictures", "VIDEO", "MUSIC", "OTHER" }) {
			collect(new File(OWNER_SD, "Feichuan/" + type), files);
		}
		return files;
	}

	private static Map<String, File> byName(File dir) {
		Map<String, File> files = new HashMap<>();
		collect(dir, files);
		return files;
	}

	private static void collect(File f, Map<String, File> into) {
		File[] children = f.listFiles();
		if (f.isFile()) {
			into.put(f.getName(), f);
		} else if (children != null) {
			for (File child : children) {
				collect(child, into);
			}
		}
	}

	/** Whether each file of want (received name: source) has come whole: the same size, then the same bytes. */
	private static boolean arrived(Map<String, File> got, Map<String, File> want) {
		for (Map.Entry<String, File> w : want.entrySet()) {
			if (!got.containsKey(w.getKey()) || got.get(w.getKey()).length() != w.getValue().length()) {
				return false;
			}
		}
		try {
			for (Map.Entry<String, File> w : want.entrySet()) {
				assertArrayEquals(w.getKey(), Files.readAllBytes(w.getValue().toPath()), Files.readAllBytes(got.get(w.getKey()).toPath()));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return true;
	}

	@Test
	public void selectionArrivesWholeAndDisconnectShowsTheTotals() throws Exception {
		try (Run owner = owner("")) {
			join(owner);
			View root = root(tabs);
			// An app, both videos, the Screenshots album, five Camera photos (sent as one bundle) and a song
			GridView apps = tabs.findViewById(R.id.app_gridlist);
			click(apps.getChildAt(0).findViewById(R.id.grid_app_check));
			tap(root, "视频");
			waitFor("the videos", () -> text(root, "Holiday.mp4") != null);
			tap(root, "全选");
			tap(root, "图片");
			waitFor("the albums", () -> text(root, "Screenshots") != null);
			click(tabs.findViewById(R.id.album_selectall));
			click(tabs.findViewById(R.id.imagelist_button));
			click(tabs.findViewById(R.id.listview_item_image_check1)); // the newest Camera photo stays
			tap(root, "音乐");
			waitFor("the songs", () -> text(root, "Evening.wav") != null);
			click(tabs.findViewById(R.id.music_checkbox));
			assertNotNull(text(root, "已选（10）"));
			long since = System.currentTimeMillis();
			long sentBefore = DataCenter.getInstance().getDbOperator().getUserInfo(UserCenter.getInstance().getSelf().userId).totalSendSize;
			tap(root, "发送");

			String[] names = { "Holiday.mp4", "VID_20240303_150000.mp4", "Screenshot_20240310-083000.png",
					"Screenshot_20240311-201500.png", "IMG_20240301_091500.jpg", "IMG_20240302_174200.jpg",
					"IMG_20240305_120800.jpg", "IMG_20240306_081000.jpg", "IMG_20240307_190500.jpg", "Evening.wav" };
			Map<String, File> mine = byName(Environment.getExternalStorageDirectory());
			Map<String, File> want = new HashMap<>();
			for (String name : names) {
				want.put(name, mine.get(name));
			}
			want.put("便签.APK", new File(Phone.SAMPLES, "apps/com.example.notes.apk"));
			until("the files sent", T, () -> sent(since)); // the owner's ring is full until the end is shown
			View donut = ((GridView) tabs.findViewById(R.id.connectuser_gridlist)).getChildAt(1).findViewById(R.id.user_donut_progress);
			assertEquals(View.VISIBLE, donut.getVisibility());
			assertEquals(100, (int) ReflectionHelpers.getField(donut, "progress"));
			until("the files received", T, () -> arrived(received(), want));
			Map<String, File> got = received();
			assertEquals(want.keySet(), got.keySet());
			assertEquals(got.get("IMG_20240301_091500.jpg").getParentFile(), got.get("IMG_20240307_190500.jpg").getParentFile());
			assertEquals("Screenshots", got.get("Screenshot_20240310-083000.png").getParentFile().getName());

			// the history rows (one per entry sent, the bundle as one) and the total sent, in the DB
			long bytes = 0;
			int rows = 0;
			for (History_FileInfo f : DataCenter.getInstance().getDbOperator().getAllFileInfoExceptState("4")) {
				if (DataCenter.getInstance().getHistoryItems().get(0).groupInfo.md5.equals(f.groupMd5)) {
					assertEquals(f.fileName, 2, f.state);
					assertEquals(f.fileName, f.fileSize, f.downloadSize);
					bytes += f.fileSize;
					rows++;
				}
			}
			assertEquals(6, rows);
			assertEquals(bytes, DataCenter.getInstance().getDbOperator().getUserInfo(UserCenter.getInstance().getSelf().userId).totalSendSize - sentBefore);

			// The transfer ended, then the group is left; both phones show the totals
			until("the transfer's end", 10000, () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("已传输"));
			long shown = System.currentTimeMillis();
			until("the owner to show it too", 10000, () -> System.currentTimeMillis() - shown > 2000);
			tap(root, "断开");
			tap(top(), "断开");
			List<Intent> ends = new ArrayList<>();
			for (Intent next; (next = started()) != null;) {
				if (next.getComponent().getClassName().equals(DisconnectActivity.class.getName())) {
					ends.add(next);
				}
			}
			assertEquals("DisconnectActivity once", 1, ends.size());
			Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
			assertEquals(FeichuanTransferService.class.getName(), stopped.getComponent().getClassName());
			View end = root(open(DisconnectActivity.class, ends.get(0)));
			assertNotNull(text(end, "传输结束"));
			assertNotNull(text(end, Utils.sizeToString(bytes)));
			owner.await("| 传输结束", T, () -> idle(100));
			owner.await("| " + Utils.sizeToString(bytes), 1000);
		}
	}

	@Test
	public void albumCutMidwayIsResumedFromHistory() throws Exception {
		File beach = new File(Environment.getExternalStorageDirectory(), "DCIM/Beach"); // older than the samples: listed first
		beach.mkdirs();
		Random random = new Random(1);
		byte[] photo = new byte[PHOTO];
		for (int i = 1; i <= PHOTOS; i++) {
			random.nextBytes(photo);
			File f = new File(beach, "B" + i + ".jpg");
			Files.write(f.toPath(), photo);
			f.setLastModified(1704067200000L + i * 60000);
		}
		media.scan(beach);
		try (Run owner = owner(",ReceivedActivity:继续")) {
			join(owner);
			View root = root(tabs);
			tap(root, "图片");
			waitFor("the albums", () -> text(root, "Beach") != null);
			click(tabs.findViewById(R.id.album_checkbox));
			tap(root, "发送");

			// This phone's HTTP server stops while the album is on its way (after the owner has recorded
			// its first photos, which it does at most once a second), and starts again
			File saved = new File(OWNER_SD, "Feichuan/Pictures/Beach");
			until("the album's start", T, () -> saved.list() != null && saved.list().length > 0);
			long start = System.currentTimeMillis();
			until("a second", T, () -> System.currentTimeMillis() - start > 1200);
			int photos = saved.list().length;
			until("the next photo", T, () -> saved.list().length > photos);
			NanoHTTPServer.getInstance().stop();
			assertTrue(DataTransferCenter.getInstance().startHttpServer());
			File[] atCut = saved.listFiles();
			assertTrue("the album came before the cut", atCut.length < PHOTOS);
			Arrays.sort(atCut, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
			File first = atCut[0];
			long firstTime = first.lastModified();
			History_FileInfo album = DataCenter.getInstance().getHistoryItems().get(1).fileInfo; // under the newest header
			assertEquals("Beach", album.fileName);
			// the owner continues the failed row in its history: the album comes whole, its first photos not again
			until("the album", T, () -> album.state == 2 && arrived(byName(saved), byName(beach)));
			assertEquals(firstTime, first.lastModified());
		}
	}
}
