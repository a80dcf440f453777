/*
 * Checks DBOperator's history, group and user tables through the DBOperator that DataCenter's
 * singleton returns. setUp empties the file and group tables before each test, so every test
 * starts from empty tables whatever an earlier one wrote. The file helper builds rows with group
 * g1, type recv and save and send paths made from the md5. Tests write these rows, read them back
 * through the queries the screens use, and check which md5s each filter returns.
 */
package com.qihoo360.feichuan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.model.History_FileInfo;
import com.qihoo360.feichuan.model.History_GroupInfo;
import com.qihoo360.feichuan.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The transfer history in the app DB, written the way DataTransferCenter writes it and read by the screens' queries. */
@RunWith(RobolectricTestRunner.class)
public class DBOperatorTest {
	private DBOperator db;

	@Before
	public void setUp() {
		db = DataCenter.getInstance().getDbOperator();
		List<String> md5s = new ArrayList<>();
		// No row here has state "-1", so leaving out "-1" returns every row to delete.
		for (History_FileInfo f : db.getAllFileInfoExceptState("-1")) {
			md5s.add(f.md5);
		}
		db.deleteFileByMd5s(md5s);
		db.deleteGroups(db.getAllGroupInfo());
	}

	/**
	 * size and done are the total and the received bytes. The state codes are those the tests
	 * check: 0 and 1 become 3 after initAllFileInfoState, 2 stays as it is, and 4 marks a row
	 * deleted from the history screen.
	 */
	private static History_FileInfo file(String md5, String parentMd5, String fileType, long size, long done, int state) {
		History_FileInfo f = new History_FileInfo();
		f.md5 = md5;
		f.parentMd5 = parentMd5;
		f.groupMd5 = "g1";
		f.fileName = md5 + ".jpg";
		f.fileType = fileType;
		f.fileSize = size;
		f.downloadSize = done;
		f.state = state;
		f.type = "recv";
		f.savePath = "/sdcard/Feichuan/" + md5;
		f.sendPath = "/sdcard/DCIM/" + md5;
		f.ownerIp = "127.0.0.1";
		f.fromUserId = "u1";
		return f;
	}

	/**
	 * Sorted, so the assertions don't depend on the row order the queries return.
	 */
	private static List<String> md5s(List<History_FileInfo> files) {
		List<String> out = new ArrayList<>();
		for (History_FileInfo f : files) {
			out.add(f.md5);
		}
		Collections.sort(out);
		return out;
	}

	@Test
	public void historyRoundTrip() {
		History_GroupInfo group = new History_GroupInfo();
		group.md5 = "g1";
		group.type = "recv";
		group.fromUserId = "u1";
		group.time = 1700000000000L;
		db.saveGroupInfo(group);
		// Five rows: a finished loose image, a half-received one (40 of 100 bytes), an album of
		// 300 bytes, and its two 150-byte children, linked by parentMd5 "alb".
		assertTrue(db.saveFileInfos(Arrays.asList(
				file("img", "", "IMAGE", 100, 100, 2),
				file("part", "", "IMAGE", 100, 40, 1),
				file("alb", "", "ALBUM", 300, 300, 2),
				file("alb1", "alb", "IMAGE", 150, 150, 2),
				file("alb2", "alb", "IMAGE", 150, 150, 2))));

		List<History_GroupInfo> groups = db.getAllGroupInfo();
		assertEquals(1, groups.size());
		assertEquals("g1", groups.get(0).md5);
		assertEquals(1700000000000L, groups.get(0).time);
		// Reading back the partial row checks that sendPath, progress, state and ownerIp all
		// survive the round trip.
		History_FileInfo read = db.getFileInfosByMd5("part");
		assertEquals("/sdcard/DCIM/part", read.sendPath);
		assertEquals(40, read.downloadSize);
		assertEquals(1, read.state);
		assertEquals("127.0.0.1", read.ownerIp);

		// received screens: finished files of a type, albums, loose images, children of an album
		assertEquals(Arrays.asList("alb1", "alb2", "img"), md5s(db.getFileInfosByFileType("IMAGE", "recv")));
		// Albums are matched under either type name, and only alb is returned.
		assertEquals(Arrays.asList("alb"), md5s(db.getFileInfosByFileTypes(Arrays.asList("DIR_ALBUM", "ALBUM"), "recv")));
		// Leaves out alb1 and alb2, whose parentMd5 is alb, so only the loose image remains.
		assertEquals(Arrays.asList("img"), md5s(db.getFileInfosByFileTypeWithoutParent("IMAGE", "recv")));
		assertEquals(Arrays.asList("alb1", "alb2"), md5s(db.getFileInfosByParentMd5("alb")));

		// progress, then the history screen's delete (state 4) and the received screens' delete
		read.downloadSize = 100;
		read.state = 2;
		db.updateFileInfoStateAndSize(read);
		assertEquals(100, db.getFileInfosByMd5("part").downloadSize);
		// A row that carries only its md5 and the new state is enough for updateFilesInfoState.
		History_FileInfo deleted = new History_FileInfo();
		deleted.md5 = "img";
		deleted.state = 4;
		db.updateFilesInfoState(Collections.singletonList(deleted));
		// img, now at state 4, is hidden from the except-4 query but is still stored, as the later
		// except-"-1" query shows.
		assertEquals(Arrays.asList("alb", "alb1", "alb2", "part"), md5s(db.getAllFileInfoExceptState("4")));
		// The children are deleted first by their parent md5, then the album row by its own md5;
		// after that, only img and part remain.
		db.deleteFileByParentMd5s(Collections.singletonList("alb"));
		db.deleteFileByMd5s(Collections.singletonList("alb"));
		assertNull(db.getFileInfosByMd5("alb"));
		assertEquals(Arrays.asList("img", "part"), md5s(db.getAllFileInfoExceptState("-1")));

		db.deleteGroups(Collections.singletonList(group));
		assertEquals(0, db.getAllGroupInfo().size());
	}

	@Test
	public void unfinishedTransfersBecomeFailed() {
		db.saveFileInfos(Arrays.asList(file("wait", "", "OTHER", 10, 0, 0), file("run", "", "OTHER", 10, 5, 1),
				file("done", "", "OTHER", 10, 10, 2)));
		// Rows left at 0 or 1 become 3; the finished row at 2 keeps its state.
		db.initAllFileInfoState();
		assertEquals(3, db.getFileInfosByMd5("wait").state);
		assertEquals(3, db.getFileInfosByMd5("run").state);
		assertEquals(2, db.getFileInfosByMd5("done").state);
	}

	@Test
	public void userNameAndIconUpdateKeepsTheDisplayName() {
		User self = new User();
		self.userId = "u-name";
		self.userName = "phone";
		self.displayName = "Phone-1";
		db.updateOrSaveUserInfo(self);
		User changed = new User();
		changed.userId = "u-name";
		changed.userName = "tablet";
		// changed has no displayName; the update must take the new userName and keep the stored
		// "Phone-1".
		db.updateUserNameAndIcon(changed);
		User read = db.getUserInfo("u-name");
		assertEquals("tablet", read.userName);
		assertEquals("Phone-1", read.displayName);
	}
}
