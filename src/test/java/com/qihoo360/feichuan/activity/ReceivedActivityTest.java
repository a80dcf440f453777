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

import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.activity.view.BasePhotoPreviewActivity;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.model.History_FileInfo;
import com.qihoo360.feichuan.util.DBOperator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.Phone;

/** F7: the received files, counted by type and listed per type, from what transfers left in the received folders. */
@RunWith(RobolectricTestRunner.class)
public class ReceivedActivityTest {
	private final List<History_FileInfo> rows = new ArrayList<>();
	private File sd;

	/** A file received whole: a copy of a sample under Feichuan/, with its row as DataTransferCenter.recvFileList writes it. */
	private History_FileInfo receive(String type, String sample, String name, String saved, String parentMd5) throws Exception {
		History_FileInfo f = new History_FileInfo();
		f.md5 = "md5-" + rows.size();
		f.parentMd5 = parentMd5;
		f.type = "recv";
		f.fileType = type;
		f.fileName = f.fileDisplayName = name;
		File file = new File(sd, "Feichuan/" + saved);
		f.savePath = file.getPath();
		file.getParentFile().mkdirs();
		if (sample != null) {
			Files.copy(new File(Phone.SAMPLES, sample).toPath(), file.toPath());
			f.fileSize = f.downloadSize = file.length();
		}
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
		db.deleteFileByMd5s(old);
		receive("APP", "apps/com.example.notes.apk", "com.example.notes", "APP/便签.APK", null).fileDisplayName = "便签";
		receive("APP", "sdcard/Download/tool.apk", "com.example.tool", "APP/工具.APK", null).fileDisplayName = "工具";
		receive("IMAGE", "sdcard/DCIM/Camera/IMG_20240301_091500.jpg", "IMG_20240301_091500.jpg", "Pictures/IMG_20240301_091500.jpg", null);
		History_FileInfo album = receive("ALBUM", null, "Camera", "Pictures/Camera", null);
		album.subDownCount = album.subTotalCount = "2";
		receive("IMAGE", "sdcard/DCIM/Camera/IMG_20240302_174200.jpg", "IMG_20240302_174200.jpg", "Pictures/Camera/IMG_20240302_174200.jpg", "md5-3");
		receive("IMAGE", "sdcard/DCIM/Camera/IMG_20240305_120800.jpg", "IMG_20240305_120800.jpg", "Pictures/Camera/IMG_20240305_120800.jpg", "md5-3");
		receive("VIDEO", "sdcard/Movies/Holiday.mp4", "Holiday.mp4", "VIDEO/Holiday.mp4", null);
		receive("MUSIC", "sdcard/Music/Morning.wav", "Morning.wav", "MUSIC/Morning.wav", null);
		receive("OTHER", "sdcard/Download/report.doc", "report.doc", "OTHER/report.doc", null);
		receive("OTHER", "sdcard/Download/notes.txt", "notes.txt", "OTHER/notes.txt", null);
		db.saveFileInfos(rows);
	}

	private static void waitForList(Activity a, String name) throws InterruptedException {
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
		for (int i = 0; i < tiles.length; i++) {
			assertEquals(tiles[i], expected[i], count(received, counts[i]));
			tap(root(received), tiles[i]);
			waitForList(follow(lists[i].asSubclass(Activity.class)), listed[i]);
		}
	}

	@Test
	public void countsOnlyWholeReceivedFilesOncePerPath() throws Exception {
		receive("OTHER", "sdcard/Download/photos.zip", "photos.zip", "OTHER/photos.zip", null).downloadSize /= 2; // still coming
		receive("OTHER", "sdcard/Download/manual.pdf", "manual.pdf", "OTHER/manual.pdf", null).type = "send";
		receive("OTHER", "sdcard/Download/report.doc", "report.doc", "OTHER/report-2.doc", null).savePath = rows.get(8).savePath; // again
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

		tap(root(other), "清空");
		ListView list = other.findViewById(R.id.listview_files);
		click(list.getChildAt(0).findViewById(R.id.recv_other_check));
		click(list.getChildAt(1).findViewById(R.id.recv_other_check));
		TextView select = other.findViewById(R.id.recv_other_select);
		assertEquals("all picked one by one", "取消全选", select.getText().toString());
		click(select);
		assertEquals("全选", select.getText().toString());
		click(list.getChildAt(0).findViewById(R.id.recv_other_check));
		tap(root(other), "删除");
		assertFalse(new File(rows.get(8).savePath).exists());
		assertNull(DataCenter.getInstance().getDbOperator().getFileInfosByMd5(rows.get(8).md5));
		assertNull(text(root(other), "report.doc"));
		assertNotNull(text(root(other), "notes.txt"));
	}

	@Test
	public void appOpensWhenInstalledElseInstalls() throws Exception {
		ReceivedAppActivity apps = open(ReceivedAppActivity.class, new Intent());
		waitForList(apps, "便签");
		tap(root(apps), "打开"); // com.example.notes is installed
		assertEquals("com.example.notes.MainActivity", started().getComponent().getClassName());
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
}
