/*
 * Runs the group owner's socket server and the members' clients in one JVM over loopback, then
 * checks what each side's callbacks record. Server events go into the shared server list as
 * strings, and each member's events go into its own Member.seen list. setUp must build the server
 * and wait for it to listen before any join. join must run before any send from that member.
 * Because the client manager and the role flag are static singletons, send points them at the
 * right member or at the owner by reflection before each message. Every wait pumps the main looper
 * through MainLooper.await, up to 10 s.
 */
package com.qihoo360.xysdk.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.qihoo360.feichuan.model.History_FileInfo;
import com.qihoo360.feichuan.model.History_GroupInfo;
import com.qihoo360.xysdk.socket.callback.SocketClientCallback;
import com.qihoo360.xysdk.socket.callback.SocketServerCallback;
import com.qihoo360.xysdk.vendor.socket.server.SocketServer;
import com.qihoo360.xysdk.vendor.socket.server.SocketServerClient;
import com.qihoo360.xysdk.vendor.socket.server.SocketServerDelegate;
import com.qihoo360.xysdk.vendor.socket.util.CharsetUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import helpers.MainLooper;

/**
 * The group owner's socket server (127.0.0.1) and members' clients exchanging SocketMessages on port 22360, as
 * DataTransferCenter's createServer/connectServer set them up. Owner and members are separate phones; here
 * they share one process, so the test switches SocketManager's role and SocketClientManager's instance
 * between them.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketManagerTest {
	private static final int PORT = 22360;
	private final Gson gson = new Gson();
	/**
	 * Holds each server callback as "cmd:data", "connected:ip" or "disconnected:ip", in arrival
	 * order. The tests index into it, so entry 0 is always the first member's connection.
	 */
	private final List<String> server = new ArrayList<>();
	private boolean listening;

	private final SocketServerCallback serverCallback = new SocketServerCallback() {
		@Override
		public void onRecvClientMessage(String message) {
			// Keeps only cmd and data, so the server-side assertions never see fromip or toip.
			SocketMessage m = gson.fromJson(message, SocketMessage.class);
			server.add(m.cmd + ":" + m.data);
		}

		@Override
		public void onClientConnected(String ip) {
			server.add("connected:" + ip);
		}

		@Override
		public void onClientDisConnected(String ip) {
			server.add("disconnected:" + ip);
		}
	};

	/** One member: its SocketClientManager and what its callback saw. */
	private static class Member implements SocketClientCallback {
		/**
		 * "connected" is added first on join, so the first message a member receives sits at index
		 * 1.
		 */
		final List<String> seen = new ArrayList<>();
		SocketClientManager manager;

		@Override
		public void onRecvServerMessage(String message) {
			SocketMessage m = new Gson().fromJson(message, SocketMessage.class);
			// fromip is kept so the relay test can check who a forwarded message claims to come
			// from.
			seen.add(m.cmd + ":" + m.data + ":" + m.fromip);
		}

		@Override
		public void onConnectedServer() {
			seen.add("connected");
		}

		@Override
		public void onDisConnectedServer() {
			seen.add("disconnected");
		}
	}

	@Before
	public void setUp() throws Exception {
		System.setProperty("host.local", "127.0.0.1");
		// Clearing the singleton makes createServer build a new server for each test, rather than
		// reuse the one tearDown stopped.
		setStatic(SocketServerManager.class, "instance", null);
		SocketManager.getInstance().createServer(PORT, serverCallback, CharsetUtil.stringToData("ServerHeartBeat", "UTF-8"));
		SocketServerManager.getInstance().getSocketServer().registerSocketServerDelegate(new SocketServerDelegate() {
			@Override
			public void onServerBeginListen(SocketServer s, int port) {
				listening = true;
			}

			@Override
			public void onServerStopListen(SocketServer s, int port) {
			}

			@Override
			public void onClientConnected(SocketServer s, SocketServerClient client) {
			}

			@Override
			public void onClientDisconnected(SocketServer s, SocketServerClient client) {
			}
		});
		// Polls the flag that the delegate's onServerBeginListen sets, so no member tries to
		// connect before the server listens.
		MainLooper.await(() -> listening, 10000);
	}

	@After
	public void tearDown() throws Exception {
		// A send as a member leaves iamServer false, so the owner role is restored before
		// stopServer is called as the owner.
		setStatic(SocketManager.class, "iamServer", true);
		SocketManager.getInstance().stopServer();
		// Runs callbacks that stopping the server posted to the main looper, so they don't leak
		// into the next test.
		shadowOf(Looper.getMainLooper()).idle();
		setStatic(SocketClientManager.class, "instance", null);
		System.setProperty("host.local", "127.0.0.1");
	}

	/** A member phone at localIp joins the owner at 127.0.0.1. */
	private Member join(String localIp) throws Exception {
		Member m = new Member();
		// Cleared so that connectServer builds a fresh client manager for this member, not the
		// previous member's; getInstance captures it right after.
		setStatic(SocketClientManager.class, "instance", null);
		// The wait below expects the server to report the client under this same address.
		System.setProperty("host.local", localIp);
		SocketManager.getInstance().connectServer("127.0.0.1", PORT, 10000, m, CharsetUtil.stringToData("ClientHeartBeat", "UTF-8"));
		m.manager = SocketClientManager.getInstance();
		MainLooper.await(() -> m.seen.contains("connected") && server.contains("connected:" + localIp), 10000);
		return m;
	}

	/** Sends as the owner (m == null) or as member m. */
	private void send(Member m, String cmd, String data, String fromip, String toip) throws Exception {
		// true only for the owner; sendMessage then goes the owner's way rather than through a
		// client.
		setStatic(SocketManager.class, "iamServer", m == null);
		if (m != null) {
			// A later join replaced the client singleton, so it is pointed back at this member's
			// own manager before sending.
			setStatic(SocketClientManager.class, "instance", m.manager);
		}
		SocketMessage msg = new SocketMessage();
		msg.cmd = cmd;
		msg.data = data;
		msg.fromip = fromip;
		msg.toip = toip;
		SocketManager.getInstance().sendMessage(msg);
	}

	@Test
	public void ownerAndMemberExchangeMessages() throws Exception {
		Member member = join("127.0.0.2");

		// a FILE_LIST as DataTransferCenter sends it: the group's Gson, here several KB (many segments)
		History_GroupInfo group = new History_GroupInfo();
		group.md5 = "g1";
		group.fileInfos = new ArrayList<>();
		// Forty entries with non-ASCII names make the JSON several KB long and multi-byte in
		// UTF-8.
		for (int i = 0; i < 40; i++) {
			History_FileInfo f = new History_FileInfo();
			f.md5 = "f" + i;
			f.fileName = "照片 " + i + ".jpg";
			f.sendPath = "/sdcard/DCIM/Camera/照片 " + i + ".jpg";
			f.fileType = "IMAGE";
			group.fileInfos.add(f);
		}
		String list = gson.toJson(group);
		send(member, "JION", "{\"userName\":\"张三\"}", "127.0.0.2", "127.0.0.1");
		send(member, "FILE_LIST", list, "127.0.0.2", "127.0.0.1");
		// 3 = the connection + JION + FILE_LIST; the index checks below also prove they arrived in
		// send order and intact.
		MainLooper.await(() -> server.size() == 3, 10000);
		assertEquals("JION:{\"userName\":\"张三\"}", server.get(1));
		assertEquals("FILE_LIST:" + list, server.get(2));

		send(null, "JION_ADD", "{\"userName\":\"owner\"}", "127.0.0.1", "127.0.0.2");
		// 2 = "connected" + JION_ADD, whose recorded fromip is the owner's 127.0.0.1.
		MainLooper.await(() -> member.seen.size() == 2, 10000);
		assertEquals("JION_ADD:{\"userName\":\"owner\"}:127.0.0.1", member.seen.get(1));

		// the owner drops a member (DataTransferCenter.closeOneClient)
		SocketManager.getInstance().closeClient("127.0.0.2");
		MainLooper.await(() -> member.seen.contains("disconnected") && server.contains("disconnected:127.0.0.2"), 10000);
	}

	@Test
	public void ownerRelaysByToip() throws Exception {
		Member a = join("127.0.0.2");
		Member b = join("127.0.0.1");

		// toip names member a, so the owner is expected to forward it rather than record it.
		send(b, "FILE_RELOAD", "f1", "127.0.0.1", "127.0.0.2");
		MainLooper.await(() -> a.seen.size() == 2, 10000);
		assertEquals("FILE_RELOAD:f1:127.0.0.1", a.seen.get(1));
		// b saw only its own "connected": the message is not echoed back to the sender.
		assertEquals(1, b.seen.size());
		// Only connection entries on the server prove the relayed message never reached the
		// owner's message callback.
		assertTrue(server.toString(), server.stream().allMatch(s -> s.startsWith("connected:")));
	}

	/**
	 * Writes a private static field by reflection (null target). A renamed field makes
	 * getDeclaredField throw NoSuchFieldException, which fails the test.
	 */
	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
