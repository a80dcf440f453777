/*
 * Opens screens that nothing in the app starts, after phone() and splash() have done the
 * process-wide set-up. It checks that each shows its texts, that the share button starts
 * ShareInstallActivity and that the upload picker lists report.doc.
 */
package com.qihoo360.feichuan.activity;

import static com.qihoo360.feichuan.activity.Screens.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The declared screens that nothing in the app starts (other apps may: they are exported) open. */
@RunWith(RobolectricTestRunner.class)
public class UnreachedScreensTest {

	@Test
	public void eachOpens() throws Exception {
		phone();
		splash();
		View choose = root(open(ChooseCreateOrJionActivity.class, new Intent()));
		assertNotNull(text(choose, "创建群组"));
		assertNotNull(text(choose, "加入群组"));
		tap(choose, "分享快传给好友");
		follow(ShareInstallActivity.class);
		View pick = root(open(NetDiskUploadSelectListActivity.class, new Intent()));
		waitFor("the phone's files", () -> text(pick, "report.doc") != null);
		assertNotNull(text(root(open(ReceivingActivity.class, new Intent())), "正在接收文件…"));
	}
}
