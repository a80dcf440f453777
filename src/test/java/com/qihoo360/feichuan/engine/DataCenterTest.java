/*
 * Tests DataCenter's selection bookkeeping on a newly built singleton. setUp fills the app, album,
 * image, video, music and file lists the way the tabs leave them. Each test then calls
 * changeSelectedFile, removeDataFromCenter or clearSelectAll and checks selectedList,
 * currentSelectedFileTotalSize, selectedForWebList, the tabs' picked flags and the count passed to
 * the callback. The callback stores each count in reported, which starts at -1 so that a test can
 * tell no count was ever reported.
 */
package com.qihoo360.feichuan.engine;

import static org.junit.Assert.*;

import com.qihoo360.feichuan.business.media.model.AlbumInfo;
import com.qihoo360.feichuan.business.media.model.AppInfo;
import com.qihoo360.feichuan.business.media.model.AudioInfo;
import com.qihoo360.feichuan.business.media.model.FileBaseInfo;
import com.qihoo360.feichuan.business.media.model.ImageInfo;
import com.qihoo360.feichuan.business.media.model.OtherFileInfo;
import com.qihoo360.feichuan.business.media.model.VideoInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/** The selection the tabs build in DataCenter: what counts, its total size, and taking items out again. */
@RunWith(RobolectricTestRunner.class)
public class DataCenterTest {
	private DataCenter dc;
	private int reported = -1;
	private final AppInfo app = file(new AppInfo(), "/data/app/a.apk", 100);
	/**
	 * setUp fills camera through album() with three picked photos of 10, 20 and 30; the first test
	 * expects changeSelectedFile to set its fileSize to their sum, 60.
	 */
	private final AlbumInfo camera = new AlbumInfo();
	/**
	 * The first photo (size 5) of the unpicked Screenshots album, which setUp picks on its own.
	 */
	private ImageInfo shot;
	private final VideoInfo video = file(new VideoInfo(), "/sdcard/Movies/v.mp4", 1000);
	private final AudioInfo song = file(new AudioInfo(), "/sdcard/Music/m.wav", 500);
	private final OtherFileInfo doc = file(new OtherFileInfo(), "/sdcard/Download/report.doc", 7);

	/**
	 * The name is the text after the last '/', so "/sdcard/Music/m.wav" gives "m.wav"; a path with
	 * no '/' gives lastIndexOf -1 and keeps the whole path. The same object is returned, so one
	 * field initialiser can both build and fill it.
	 */
	private static <T extends FileBaseInfo> T file(T f, String path, long size) {
		f.filePath = path;
		f.fileName = path.substring(path.lastIndexOf('/') + 1);
		f.fileSize = size;
		return f;
	}

	/** An album as the image loader makes it; picking an album picks its photos. */
	private ImageInfo album(AlbumInfo album, String name, boolean picked, long... sizes) {
		album.disPlayName = name;
		album.picNum = sizes.length;
		album.selected = picked;
		// The album and its photo list share one key, the album name, in allImageListMap; every
		// photo copies the album's picked flag.
		dc.sAlbumList.add(album);
		dc.allImageListMap.put(name, new ArrayList<ImageInfo>());
		for (long size : sizes) {
			ImageInfo image = file(new ImageInfo(), "/sdcard/" + name + "/" + size + ".jpg", size);
			image.albumName = name;
			image.selected = picked;
			dc.allImageListMap.get(name).add(image);
		}
		// Calls to album() pass at least one size, since get(0) needs a photo to return.
		return dc.allImageListMap.get(name).get(0);
	}

	/** As the tabs leave it: one app of two, a whole album, one photo of another album, a video, a song and a file. */
	@Before
	public void setUp() throws Exception {
		// instance is the private static field behind getInstance; it is nulled before getInstance
		// so that lists filled by one test are not seen in the next.
		Field instance = DataCenter.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		dc = DataCenter.getInstance();
		dc.setDataCenterFileCountCallBack(count -> reported = count);
		app.pkgName = "com.example.a";
		app.selected = true;
		// Only app is picked; the second apk (size 200) shows that unpicked entries are left out
		// of both the count and the total.
		dc.sAppInfoList.addAll(Arrays.asList(app, file(new AppInfo(), "/data/app/b.apk", 200)));
		album(camera, "Camera", true, 10, 20, 30);
		shot = album(new AlbumInfo(), "Screenshots", false, 5, 6);
		// One photo of an unpicked album is picked: it must count as itself, with size 5, and not
		// as its album.
		shot.selected = true;
		video.setSelected(true);
		dc.sVideoInfoList.add(video);
		song.setSelected(true);
		dc.sMusicList.add(song);
		dc.sFileInfoList.add(doc);
		// The file tab keeps its pick by path in fileCheckedItems and fileSelectedList, not in a
		// flag on doc.
		dc.fileCheckedItems.put(doc.filePath, true);
		dc.fileSelectedList.add(doc.filePath);
	}

	@Test
	public void anAlbumCountsOnceWithTheSizeOfItsPhotos() {
		// Six picks: app, the Camera album as a single entry, shot, video, song and doc; the
		// second apk and the Screenshots album are not counted.
		assertEquals(6, dc.changeSelectedFile());
		assertEquals(6, reported);
		assertEquals(Arrays.asList(app, camera, shot, video, song, doc), dc.selectedList);
		assertEquals(60, camera.fileSize);
		// Each entry adds its fileSize once, and the album adds its photos' 60, for a total of
		// 1672.
		assertEquals(100 + 60 + 5 + 1000 + 500 + 7, dc.currentSelectedFileTotalSize);
		// 8 is the six entries with the album replaced by its three photos: 6 - 1 + 3.
		assertEquals("the web share lists photos one by one", 8, dc.selectedForWebList.size());
	}

	@Test
	public void removingEachKindUnpicksItInItsTab() {
		dc.changeSelectedFile();
		// Loops over a copy, because removeDataFromCenter takes entries out of selectedList.
		for (FileBaseInfo f : new ArrayList<>(dc.selectedList)) {
			dc.removeDataFromCenter(f);
			assertFalse(f.fileType, dc.selectedList.contains(f));
		}
		assertFalse(app.selected || camera.selected || shot.selected || video.isSelected() || song.isSelected());
		// Removing the album must also unpick every photo in its list, not just the album's own
		// flag.
		for (ImageInfo image : dc.allImageListMap.get("Camera")) {
			assertFalse(image.selected);
		}
		// Removing doc takes it out of the file list and out of both pick records.
		assertTrue(dc.sFileInfoList.isEmpty() && dc.fileCheckedItems.isEmpty() && dc.fileSelectedList.isEmpty());
		assertEquals(0, reported);
		assertEquals(0, dc.currentSelectedFileTotalSize);
	}

	@Test
	public void clearingUnpicksEverything() {
		// clearSelectAll runs here with no earlier changeSelectedFile, so the 0 in reported must
		// come from clearSelectAll itself.
		dc.clearSelectAll();
		assertEquals(0, reported);
		assertEquals("nothing comes back on the next count", 0, dc.changeSelectedFile());
	}
}
