package com.qihoo360.feichuan.activity;

import static com.qihoo360.feichuan.activity.Screens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo360.feichuan.FastTransferApplication;
import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.activity.view.BasePhotoPreviewActivity;
import com.qihoo360.feichuan.datatransfer.DataTransferCenter;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.engine.UserCenter;
import com.qihoo360.feichuan.model.History_FileInfo;
import com.qihoo360.feichuan.model.History_GroupInfo;
import com.qihoo360.feichuan.model.History_Item;
import com.qihoo360.feichuan.model.User;
import com.qihoo360.feichuan.model.UserTotalProgress;
import com.qihoo360.feichuan.util.DBOperator;
import com.qihoo360.xysdk.socket.SocketManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Phone;

/**
 * The received files, counted by type and listed per type, from what transfers left in the received folders;
 * the transfer history of those folders.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivedActivityTest {
	/**
	 * Every row built by receive is appended here in creation order; the list's size at that
	 * moment gives the row's md5 suffix and, in group, the group's time offset.
	 */
	private final List<History_FileInfo> rows = new ArrayList<>();
	private File sd;

	/** A file received whole: a copy of a sample under Feichuan/, with its row as DataTransferCenter.recvFileList writes it. */
	private History_FileInfo receive(String type, String sample, String name, String saved, String parentMd5) throws Exception {
		History_FileInfo f = new History_FileInfo();
		// The suffix follows the row's index, so the fourth row (index 3, the Camera album) is
		// md5-3, the parentMd5 its two photos use.
		f.md5 = "md5-" + rows.size();
		f.parentMd5 = parentMd5;
		// Rows are marked recv, and countsOnlyWholeReceivedFilesOncePerPath switches one to send
		// to show that such rows are not counted.
		f.type = "recv";
		f.fileType = type;
		f.fileName = f.fileDisplayName = name;
		File file = new File(sd, "Feichuan/" + saved);
		f.savePath = file.getPath();
		file.getParentFile().mkdirs();
		// With no sample, as for album rows, nothing is copied and the two sizes stay unset.
		if (sample != null) {
			Files.copy(new File(Phone.SAMPLES, sample).toPath(), file.toPath());
			// Setting both sizes to the copied file's length makes the row a whole download.
			f.fileSize = f.downloadSize = file.length();
		}
		// Every seeded row gets state 2; the cut album later switches to 3, the state the test
		// waits for after its request.
		f.state = 2;
		rows.add(f);
		return f;
	}

	@Before
	public void setUp() throws Exception {
		phone();
		splash(); // the app has run: its process is set up
		sd = Environment.getExternalStorageDirectory();
		DBOperator db = DataCenter.getInstance().getDbOperator();
		List<String> old = new ArrayList<>(); // rows an earlier test left in the app's database
		for (History_FileInfo f : db.getAllFileInfoExceptState("-1")) {
			old.add(f.md5);
		}
		// Clearing old rows before seeding keeps the counts below limited to this test's rows.
		db.deleteFileByMd5s(old);
		// The display name is set after receive so that the list shows a label different from the
		// package name.
		receive("APP", "apps/com.example.notes.apk", "com.example.notes", "APP/便签.APK", null).fileDisplayName = "便签";
		receive("APP", "sdcard/Download/tool.apk", "com.example.tool", "APP/工具.APK", null).fileDisplayName = "工具";
		receive("IMAGE", "sdcard/DCIM/Camera/IMG_20240301_091500.jpg", "IMG_20240301_091500.jpg", "Pictures/IMG_20240301_091500.jpg", null);
		// The album row has no file; its string counts are set to two, for the two photos that
		// follow.
		History_FileInfo album = receive("ALBUM", null, "Camera", "Pictures/Camera", null);
		album.subDownCount = album.subTotalCount = "2";
		receive("IMAGE", "sdcard/DCIM/Camera/IMG_20240302_174200.jpg", "IMG_20240302_174200.jpg", "Pictures/Camera/IMG_20240302_174200.jpg", "md5-3");
		receive("IMAGE", "sdcard/DCIM/Camera/IMG_20240305_120800.jpg", "IMG_20240305_120800.jpg", "Pictures/Camera/IMG_20240305_120800.jpg", "md5-3");
		receive("VIDEO", "sdcard/Movies/Holiday.mp4", "Holiday.mp4", "VIDEO/Holiday.mp4", null);
		receive("MUSIC", "sdcard/Music/Morning.wav", "Morning.wav", "MUSIC/Morning.wav", null);
		receive("OTHER", "sdcard/Download/report.doc", "report.doc", "OTHER/report.doc", null);
		receive("OTHER", "sdcard/Download/notes.txt", "notes.txt", "OTHER/notes.txt", null);
		// All seeded rows are saved in one call; tests that add rows later save only their new
		// ones.
		db.saveFileInfos(rows);
	}

	private static void waitForList(Activity a, String name) throws InterruptedException {
		// The lists fill asynchronously, so this waits until some view shows the given text.
		waitFor(name + " listed", () -> text(root(a), name) != null);
	}

	private static String count(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void countsByTypeOpenEachList() throws Exception {
		ReceivedActivity received = open(ReceivedActivity.class, new Intent());
		String[] tiles = { "应用", "图片", "视频", "音乐", "其他" };
		int[] counts = { R.id.recv_app_count, R.id.recv_image_count, R.id.recv_vedio_count, R.id.recv_music_count, R.id.recv_other_count };
		String[] expected = { "2", "3", "1", "1", "2" }; // images: the loose one and the album's two
		String[] listed = { "便签", "IMG_20240301_091500.jpg", "Holiday.mp4", "Morning.wav", "report.doc" };
		Class<?>[] lists = { ReceivedAppActivity.class, ReceivedImageActivity.class, ReceivedVideoActivity.class,
				ReceivedMusicActivity.class, ReceivedOtherActivity.class };
		// The arrays are parallel by index; each round checks a tile's count, taps the tile and
		// waits for the matching list screen to show a known entry.
		for (int i = 0; i < tiles.length; i++) {
			assertEquals(tiles[i], expected[i], count(received, counts[i]));
			tap(root(received), tiles[i]);
			// asSubclass turns the Class<?> into a Class<? extends Activity> so that follow
			// accepts it.
			waitForList(follow(lists[i].asSubclass(Activity.class)), listed[i]);
		}
	}

	@Test
	public void countsOnlyWholeReceivedFilesOncePerPath() throws Exception {
		// Halving downloadSize leaves it below fileSize, so this row is not a whole file.
		receive("OTHER", "sdcard/Download/photos.zip", "photos.zip", "OTHER/photos.zip", null).downloadSize /= 2; // still coming
		// A sent file is not counted, even though it sits in the received folder.
		receive("OTHER", "sdcard/Download/manual.pdf", "manual.pdf", "OTHER/manual.pdf", null).type = "send";
		// Giving this row report.doc's path (index 8) makes it a duplicate, so the count stays at
		// two even with all three new rows added.
		receive("OTHER", "sdcard/Download/report.doc", "report.doc", "OTHER/report-2.doc", null).savePath = rows.get(8).savePath; // again
		// Only the new rows, indices 10 to 12, are saved; the first ten are already in the
		// database.
		DataCenter.getInstance().getDbOperator().saveFileInfos(rows.subList(10, 13));
		assertEquals("2", count(open(ReceivedActivity.class, new Intent()), R.id.recv_other_count));
	}

	@Test
	public void otherFileOpensAndDeletes() throws Exception {
		ReceivedOtherActivity other = open(ReceivedOtherActivity.class, new Intent());
		waitForList(other, "report.doc");
		tap(root(other), "report.doc");
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/msword", view.getType());
		assertEquals(Uri.fromFile(new File(rows.get(8).savePath)), view.getData());

		// After the first button, each row has a check box; ticking both rows by hand must flip
		// the select button's label as select-all would.
		tap(root(other), "清空");
		ListView list = other.findViewById(R.id.listview_files);
		click(list.getChildAt(0).findViewById(R.id.recv_other_check));
		click(list.getChildAt(1).findViewById(R.id.recv_other_check));
		TextView select = other.findViewById(R.id.recv_other_select);
		assertEquals("all picked one by one", "取消全选", select.getText().toString());
		// Select-all is toggled off and then only the first row, report.doc, is ticked for
		// deletion.
		click(select);
		assertEquals("全选", select.getText().toString());
		click(list.getChildAt(0).findViewById(R.id.recv_other_check));
		tap(root(other), "删除");
		// Deleting must remove the file from storage and its row from the database, while
		// notes.txt stays listed.
		assertFalse(new File(rows.get(8).savePath).exists());
		assertNull(DataCenter.getInstance().getDbOperator().getFileInfosByMd5(rows.get(8).md5));
		assertNull(text(root(other), "report.doc"));
		assertNotNull(text(root(other), "notes.txt"));
	}

	@Test
	public void deletingEverySongShowsTheEmptyView() throws Exception {
		ReceivedMusicActivity music = open(ReceivedMusicActivity.class, new Intent());
		waitForList(music, "Morning.wav");
		tap(root(music), "清空");
		tap(root(music), "全选");
		tap(root(music), "删除");
		assertNull(text(root(music), "Morning.wav"));
		// With no songs left, the empty view shows and the clear button is gone.
		assertEquals(View.VISIBLE, music.findViewById(R.id.nodata).getVisibility());
		assertNull(text(root(music), "清空"));
	}

	@Test
	public void appOpensWhenInstalledElseInstalls() throws Exception {
		ReceivedAppActivity apps = open(ReceivedAppActivity.class, new Intent());
		waitForList(apps, "便签");
		tap(root(apps), "打开"); // com.example.notes is installed
		// Opening starts the installed package's main activity.
		assertEquals("com.example.notes.MainActivity", started().getComponent().getClassName());
		// The tool apk (row 1) gets the install button, whose intent must carry the
		// package-archive type and the row's saved file.
		tap(root(apps), "安装");
		Intent install = started();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(new File(rows.get(1).savePath)), install.getData());
	}

	@Test
	public void albumOpensItsGridAndAPhoto() throws Exception {
		ReceivedImageActivity images = open(ReceivedImageActivity.class, new Intent());
		waitForList(images, "IMG_20240301_091500.jpg");
		tap(root(images), "打开"); // the album's row
		GridView grid = follow(ReceivedAlbumImageActivity.class).findViewById(R.id.recv_image_gridlist);
		waitFor("the album's photos", () -> grid.getChildCount() == 2);
		click(grid.getChildAt(1).findViewById(R.id.recv_image_icon));
		View preview = root(follow(BasePhotoPreviewActivity.class));
		assertNotNull(text(preview, "2/2"));
		assertNotNull(text(preview, "IMG_20240305_120800.jpg"));
	}

	/** The rows of a group from a peer in the history, as recvFileList leaves them; returns its file rows. */
	private List<History_FileInfo> group(String md5, User from, History_FileInfo... files) {
		History_GroupInfo g = new History_GroupInfo();
		g.md5 = md5;
		g.type = "recv";
		g.fromUserId = from.userId;
		// The time grows with rows.size(), so a later group sorts as newer: g-kept gets offset 11
		// and g-gone offset 13.
		g.time = 1709280000000L + rows.size();
		DataCenter.getInstance().getDbOperator().saveGroupInfo(g);
		for (History_FileInfo f : files) {
			f.groupMd5 = md5;
			f.fromUserId = from.userId;
			f.ownerIp = from.ipAddr;
		}
		DataCenter.getInstance().getDbOperator().saveFileInfos(Arrays.asList(files));
		return Arrays.asList(files);
	}

	private static User peer() {
		User u = new User();
		u.userId = u.uuid = "peer";
		u.displayName = "Phone-2";
		u.userIcon = "d2";
		u.versionCode = "200010";
		u.ipAddr = "127.0.0.2"; // nothing listens there in this JVM
		DataCenter.getInstance().getDbOperator().updateOrSaveUserInfo(u);
		return u;
	}

	private static ReceivedActivity history(String shown) throws InterruptedException {
		// Setting page 1 before opening makes ReceivedActivity show the page the history tests
		// expect.
		FastTransferApplication.getInstance().setShowWhichRecvPage(1);
		ReceivedActivity received = open(ReceivedActivity.class, new Intent());
		waitForList(received, shown);
		return received;
	}

	@Test
	public void historyGroupIsDeletedAfterTheDialog() throws Exception {
		UserCenter.getInstance().userList.clear(); // with no one connected the history can be edited
		User peer = peer();
		group("g-kept", peer, receive("VIDEO", "sdcard/DCIM/Camera/VID_20240303_150000.mp4", "VID_20240303_150000.mp4",
				"VIDEO/VID_20240303_150000.mp4", null));
		List<History_FileInfo> gone = group("g-gone", peer,
				receive("MUSIC", "sdcard/Music/Evening.wav", "Evening.wav", "MUSIC/Evening.wav", null),
				receive("OTHER", "sdcard/Download/manual.pdf", "manual.pdf", "OTHER/manual.pdf", null));
		View root = root(history("Evening.wav"));

		tap(root, "清空");
		// With newest first, child 0 is g-gone's group row, and ticking it picks both of its
		// files.
		click(((ListView) root.findViewById(R.id.down_list)).getChildAt(0).findViewById(R.id.task_group_item_check)); // g-gone, the newer
		// The delete label carries the count of two picked files, and the dialog's confirm button
		// then has to be tapped.
		tap(root, "删除(2)");
		tap(top(), "确定");
		assertNull(text(root, "Evening.wav"));
		assertNull(text(root, "manual.pdf"));
		assertNotNull(text(root, "VID_20240303_150000.mp4"));
		DBOperator db = DataCenter.getInstance().getDbOperator();
		// Neither g-gone's group row nor either of its file rows may remain in the database.
		for (History_GroupInfo g : db.getAllGroupInfo()) {
			assertNotEquals("g-gone", g.md5);
		}
		for (History_FileInfo f : db.getAllFileInfoExceptState("4")) {
			assertNotEquals(gone.get(0).md5, f.md5);
			assertNotEquals(gone.get(1).md5, f.md5);
		}
	}

	/** Continue on an album cut after two of its three photos: the progress starts from what is on disk, as the reconnect's resume has it. */
	@Test
	public void albumContinuesFromThePhotosReceived() throws Exception {
		User peer = peer();
		DataTransferCenter.getInstance().buildSocketServer(); // this phone owns the group the peer is in
		UserCenter.getInstance().userList.add(peer);
		// Cleared so that the entry created by the history tap can be removed and compared with
		// the one continueDownload makes.
		UserCenter.getInstance().userTotalProgressesMap.clear();
		try {
			History_FileInfo album = receive("DIR_ALBUM", null, "20240310_0830", "Pictures/20240310_0830", null);
			History_FileInfo a = receive("IMAGE", "sdcard/DCIM/Camera/IMG_20240306_081000.jpg", "IMG_20240306_081000.jpg",
					"Pictures/20240310_0830/IMG_20240306_081000.jpg", album.md5);
			History_FileInfo b = receive("IMAGE", "sdcard/DCIM/Camera/IMG_20240307_190500.jpg", "IMG_20240307_190500.jpg",
					"Pictures/20240310_0830/IMG_20240307_190500.jpg", album.md5);
			DataCenter.getInstance().getDbOperator().saveFileInfos(Arrays.asList(a, b));
			// The album is marked state 3 with fileSize 576 bytes above its two photos and
			// downloadSize equal to the two.
			album.state = 3;
			album.fileSize = a.fileSize + b.fileSize + 576; // the third photo did not come
			album.downloadSize = a.fileSize + b.fileSize;
			group("g-album", peer, album);
			View root = root(history("20240310_0830"));

			assertTrue(text(root, "继续").performClick()); // queued again: its request fails later, in the looper
			// remove takes the history's progress out of the map so that continueDownload below
			// puts its own entry in afresh.
			UserTotalProgress fromHistory = UserCenter.getInstance().userTotalProgressesMap.remove(peer.ipAddr);
			History_Item row = DataCenter.getInstance().getHistoryItems().get(1); // under its group's header
			assertEquals(album.md5, row.fileInfo.md5);
			DataTransferCenter.getInstance().continueDownload(peer, row);
			UserTotalProgress onReconnect = UserCenter.getInstance().userTotalProgressesMap.get(peer.ipAddr);
			// Progress must exceed the row's stored downloadSize and be the same whether it came
			// from the history tap or from continueDownload, while the history's total equals the
			// album's full fileSize.
			assertTrue(onReconnect.currentDownloadSize > album.downloadSize);
			assertEquals(onReconnect.currentDownloadSize, fromHistory.currentDownloadSize);
			assertEquals(album.fileSize, fromHistory.totalDownloadSize);
			waitFor("the request's end", () -> row.fileInfo.state == 3); // nobody serves it here
		} finally {
			// Emptying the user list and stopping the socket server keeps later tests in this JVM
			// from running as a group owner with a peer.
			UserCenter.getInstance().userList.clear();
			SocketManager.getInstance().stopServer();
		}
	}
}
