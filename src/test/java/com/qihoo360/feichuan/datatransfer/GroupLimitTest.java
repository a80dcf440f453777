package com.qihoo360.feichuan.datatransfer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qihoo360.feichuan.engine.UserCenter;
import com.qihoo360.feichuan.model.User;
import com.qihoo360.xysdk.socket.SocketManager;
import com.qihoo360.xysdk.socket.SocketServerManager;
import com.qihoo360.xysdk.vendor.socket.server.SocketServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Run;

import helpers.MainLooper;

/**
 * The group owner (this JVM, 127.0.0.1, its socket server built as CreateGroupActivity builds it) takes four
 * members and turns the fifth away. Three members joined earlier (the owner's records of them); the fourth and
 * the fifth are runs of the app (standin.Run) that join from ConnectingActivity as a phone told by UDP does.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupLimitTest {
	@Rule
	public TemporaryFolder air = new TemporaryFolder();

	@After
	public void tearDown() {
		// Stops the server so the next test can bind the same port again, and empties the
		// singleton's user list.
		SocketManager.getInstance().stopServer();
		UserCenter.getInstance().userList.clear();
		System.clearProperty("host.local");
	}

	private Run member(String local) throws Exception {
		// Each member run opens the splash as the launcher does, then ConnectingActivity with the
		// extras a UDP notice carries, and stays up for up to a minute.
		return Run.phone(local, "127.0.0.1", air.getRoot(), "first=launcher:SplashActivity",
				"start=com.qihoo360.feichuan.activity.ConnectingActivity", "extras=type=wifi_connect,fromIp=127.0.0.1,userName=Phone-1",
				"idle=1000", "wait=ConnectingActivity:60000", "stay=60000");
	}

	/** The owner's socket server hands what it receives to the main looper. */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void idleUntil(int members) throws InterruptedException {
		List<User> list = UserCenter.getInstance().userList;
		// Ends on the count or after a minute of real time, whichever comes first; the assert then
		// reports the count actually reached.
		for (long end = System.currentTimeMillis() + 60000; list.size() != members && System.currentTimeMillis() < end;) {
			idle();
			Thread.sleep(50);
		}
		assertEquals(members, list.size());
	}

	@Test
	public void fifthMemberIsRefused() throws Exception {
		System.setProperty("host.local", "127.0.0.1");
		// Dropping the instance also drops callbacks that screens from other tests registered.
		ReflectionHelpers.setStaticField(DataTransferCenter.class, "instance", null); // no screens of other tests listening
		for (int i = 3; i <= 5; i++) {
			User earlier = new User();
			earlier.userId = "member-" + i;
			earlier.displayName = "Phone-" + i;
			earlier.userIcon = "d" + i;
			earlier.ipAddr = "127.0.0." + i;
			UserCenter.getInstance().userList.add(earlier);
		}
		DataTransferCenter.getInstance().prepareBuildSocketServer();
		try (Run fourth = member("127.0.0.6")) {
			idleUntil(4);
			// Keeps idling this looper while waiting, so the owner handles the fourth member's
			// messages.
			fourth.await("-ConnectingActivity", 60000, GroupLimitTest::idle);
			try (Run fifth = member("127.0.0.7")) {
				fifth.await("toast: 对方拒绝了连接", 60000, GroupLimitTest::idle);
				idleUntil(4);
				// The seeded members fill indexes 0 to 2, so the fourth run must sit at index 3,
				// and the fifth is nowhere in the list.
				assertEquals("Phone-6", UserCenter.getInstance().userList.get(3).displayName);
			}
		}
	}

	@Test
	public void leavingMemberIsDroppedAndEveryListenerTold() throws Exception {
		System.setProperty("host.local", "127.0.0.1");
		ReflectionHelpers.setStaticField(DataTransferCenter.class, "instance", null);
		User member = new User();
		member.userId = "member-3";
		member.displayName = "Phone-3";
		member.ipAddr = "127.0.0.3";
		UserCenter.getInstance().userList.add(member);
		List<User> told = new ArrayList<>(); // what each of two screens hears of the leaving member
		for (int i = 0; i < 2; i++) {
			DataTransferCenter.getInstance().addDataTransferCallBack((DataTransferCenter.DataTransferCallBack) Proxy.newProxyInstance(
					getClass().getClassLoader(), new Class<?>[]{DataTransferCenter.DataTransferCallBack.class}, (self, m, a) -> {
						if (m.getName().equals("onOneClientDisConnected")) told.add((User) a[0]);
						return m.getName().equals("equals") ? self == a[0] : null;
					}));
		}
		DataTransferCenter.getInstance().buildSocketServer();
		SocketServer server = SocketServerManager.getInstance().getSocketServer();
		MainLooper.await(() -> { // it binds on its own thread
			ServerSocket bound = ReflectionHelpers.getField(server, "serverSocket");
			return bound != null && !bound.isClosed();
		}, 10000);
		try (Socket phone = new Socket()) {
			// Binds to the seeded member's address, so the server sees the connection come from
			// Phone-3; closing the socket at the end of the try is the leave.
			phone.bind(new InetSocketAddress("127.0.0.3", 0));
			phone.connect(new InetSocketAddress("127.0.0.1", 22360), 10000);
			idle();
		}
		// The member is dropped from the list before the callbacks are counted.
		idleUntil(0);
		for (long end = System.currentTimeMillis() + 10000; told.size() < 2 && System.currentTimeMillis() < end;) {
			idle();
			Thread.sleep(50);
		}
		assertEquals(2, told.size());
		// Both callbacks are checked to be told, and the second one must have been given the
		// leaving member.
		assertEquals("Phone-3", told.get(1).displayName);
	}
}
