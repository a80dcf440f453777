package com.qihoo360.feichuan.activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import standin.Run;

/**
 * Joining a group, each way the app offers, between two phones: two runs of the app (the start harness
 * as separate JVMs, standin.Run) on 127.0.0.1 and 127.0.0.2, sharing the air (Wi-Fi scans, the other
 * phone's screen) through a folder. Each phone is started from the launcher and driven by clicks as a
 * user would; both end with MainTabActivity showing the group bar ("断开"). The app keeps its state in
 * singletons, so one JVM holds one phone; this JVM only starts the two and reads what they show.
 */
public class JoinGroupTest {
	private static final String OWNER = "127.0.0.1", MEMBER = "127.0.0.2";
	private static final String GUIDE = "AppGuideActivity:guide_main_bg,AppGuideActivity:guide_main_bg,AppGuideActivity:guide_main_bg,MainTabActivity:choose_bar,";
	private static final long T = 120000;

	@Rule
	public TemporaryFolder air = new TemporaryFolder();

	private Run phone(String local, String other, String click, String wait) throws Exception {
		return Run.phone(local, other, air.getRoot(), "start=launcher:SplashActivity", "idle=1000", "follow=12", "stay=60000",
				"click=" + GUIDE + click, "wait=" + wait);
	}

	/** The owner creates the group (Wi-Fi Direct on SDK 35) and waits on CreateGroupActivity for a member. */
	private Run owner() throws Exception {
		return phone(OWNER, MEMBER, "MainTabActivity:创建群组", "CreateGroupActivity");
	}

	private static void connected(Run phone, String via) throws InterruptedException {
		phone.await(via, T);
		phone.await("| 断开", T);
	}

	@Test
	public void joinByWifiScan() throws Exception {
		try (Run owner = owner(); Run member = phone(MEMBER, OWNER,
				"MainTabActivity:加入群组,JionGroupActivity:Phone-1,JionGroupActivity:=@key,JionGroupActivity:确定",
				"ConnectingActivity")) {
			connected(member, "-ConnectingActivity");
			connected(owner, "-CreateGroupActivity");
		}
	}

	@Test
	public void joinByQrCode() throws Exception {
		try (Run owner = owner(); Run member = phone(MEMBER, OWNER, "MainTabActivity:扫一扫", "CaptureActivity,ConnectingActivity")) {
			connected(member, "-ConnectingActivity");
			connected(owner, "-CreateGroupActivity");
		}
	}

	/** Both phones look for each other by UDP; the one tapping the other's tile becomes the owner. */
	@Test
	public void joinByUdpDiscovery() throws Exception {
		try (Run member = phone(MEMBER, OWNER, "MainTabActivity:加入群组", "JionGroupActivity,ConnectingActivity");
				Run owner = phone(OWNER, MEMBER, "MainTabActivity:加入群组,JionGroupActivity:Phone-2", "ConnectingActivity")) {
			connected(member, "正在连接Phone-1");
			connected(owner, "-ConnectingActivity");
		}
	}
}
