package com.dalbemex.nio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.dalbemex.nearfield.callback.AppNioCallback;
import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nio.dao.NioFileInfo;
import com.dalbemex.nio.dao.message.NioCommandMessage;
import com.dalbemex.nio.dao.message.NioTextMessage;
import com.dalbemex.nio.util.NioMessageUtil;
import com.dalbemex.wifi.util.MessageCodecUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Two phones in one JVM, each a NioProcessor on port 1117: the group owner's acceptor bound to
 * 127.0.0.1 and the joining phone's to 127.0.0.2 (host.local is read when the acceptor binds).
 * The joining phone registers the way ApTaskProcessorInMain.connectServerService does.
 */
@RunWith(RobolectricTestRunner.class)
public class NioProcessorTest {

	/** The app side of one phone: records every AppNioCallback call as {name, args}. */
	static class Phone {
		final NioProcessor processor;
		final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());
		final AppNioCallback callback = (AppNioCallback) Proxy.newProxyInstance(
				AppNioCallback.class.getClassLoader(), new Class<?>[] { AppNioCallback.class },
				(proxy, m, args) -> {
					if (m.getDeclaringClass() == Object.class)
						return m.invoke(this, args);
					calls.add(new Object[] { m.getName(), args == null ? new Object[0] : args });
					return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
				});

		Phone(Context context) {
			processor = new NioProcessor(context);
		}

		/** Arguments of the last call of that name, or null. */
		Object[] last(String name) {
			synchronized (calls) {
				for (int i = calls.size() - 1; i >= 0; i--)
					if (calls.get(i)[0].equals(name))
						return (Object[]) calls.get(i)[1];
			}
			return null;
		}

		/** Waits for the first call of that name, running the main looper meanwhile. */
		Object[] await(String name) throws InterruptedException {
			long end = System.nanoTime() + 20_000_000_000L;
			while (System.nanoTime() < end) {
				synchronized (calls) {
					for (Object[] c : calls)
						if (c[0].equals(name))
							return (Object[]) c[1];
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(5);
			}
			List<Object> names = new ArrayList<Object>();
			synchronized (calls) {
				for (Object[] c : calls)
					names.add(c[0]);
			}
			throw new AssertionError(name + " never came; calls: " + names);
		}
	}

	private Phone owner;
	private Phone joiner;
	private NioUserInfo joinerAtOwner;	// the joining phone as the owner knows it
	private NioUserInfo ownerAtJoiner;	// the owner as the joining phone knows it
	private File receiveDir;

	@Before
	public void joinGroup() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		receiveDir = new File(Environment.getExternalStorageDirectory(), "recv");
		Context context = RuntimeEnvironment.getApplication();
		System.setProperty("host.192.168.43.1", "127.0.0.1");

		owner = new Phone(context);
		joiner = new Phone(context);
		owner.processor.createProcessorUserInfo("owner", "Owner", 1, "127.0.0.1", 1117);
		Thread.sleep(2);	// user ids are the creation time in ms
		joiner.processor.createProcessorUserInfo("joiner", "Joiner", 2, "127.0.0.2", 1117);

		// The joiner's processor first, so the owner's start leaves the shared "nearfield" table
		// as the owner's own phone would hold it.
		System.setProperty("host.local", "127.0.0.2");
		assertTrue(joiner.processor.startNioProcessor(0, joiner.callback));
		System.setProperty("host.local", "127.0.0.1");
		assertTrue(owner.processor.startNioProcessor(3, owner.callback));

		NioUserInfo server = new NioUserInfo();
		server.account = "ApServer";
		server.nickName = "猴子";
		server.ip = System.getProperty("host.192.168.43.1", "192.168.43.1");
		server.listenPort = joiner.processor.getProcessorUserInfo().listenPort;
		joiner.processor.newMessageChannel(server);

		joinerAtOwner = (NioUserInfo) owner.await("onRegisterNewClientOK")[0];
		ownerAtJoiner = (NioUserInfo) joiner.await("onRegisterOK")[0];
	}

	@After
	public void leaveGroup() throws Exception {
		try {
			joiner.processor.stopNioProcessor();
			owner.processor.stopNioProcessor();
			joiner.await("onNioProcessorStopOK");
			owner.await("onNioProcessorStopOK");
		} finally {
			System.clearProperty("host.local");
		}
	}

	private static List<Long> ids(List<?> users) {
		List<Long> ids = new ArrayList<Long>();
		for (Object u : users)
			ids.add(((NioUserInfo) u).uni_id);
		return ids;
	}

	/** A file listed the way ShareCircleManager.sendFile lists it. */
	private static NioFileInfo listed(File file) {
		NioFileInfo info = new NioFileInfo();
		info.fileDisplayName = file.getName();
		info.fileSize = file.length();
		info.sendFileFullPath = file.getPath();
		info.sendFileName = file.getName();
		return info;
	}

	private static byte[] write(File file, int size) throws Exception {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return data;
	}

	/**
	 * The owner lists the files; the joining phone asks for the thumbnails and the files of the list
	 * it got, as ShareCircleClientHelper.receiveFileInList does.
	 */
	@SuppressWarnings("unchecked")
	private void shareAndReceive(NioFileInfo... files) throws Exception {
		owner.processor.sendFilelist(joinerAtOwner, Arrays.asList(files));
		Object[] list = joiner.await("onReceiveFileList");
		NioUserInfo from = (NioUserInfo) list[0];
		joiner.processor.receiveFileThumbnailInList(from, (List<NioFileInfo>) list[1]);
		joiner.processor.receiveFileInList(from, receiveDir.getPath(), (List<NioFileInfo>) list[1]);
		joiner.await("onAllFileReceiveOK");
	}

	@Test
	public void joiningRegistersEachPhoneWithTheOther() throws Exception {
		assertEquals(owner.processor.getProcessorUserInfo().uni_id, ownerAtJoiner.uni_id);
		assertEquals("127.0.0.1", ownerAtJoiner.ip);
		assertEquals(joiner.processor.getProcessorUserInfo().uni_id, joinerAtOwner.uni_id);
		// The owner's "nearfield" table holds itself and the new member, and the member gets that list.
		List<Long> members = Arrays.asList(ownerAtJoiner.uni_id, joinerAtOwner.uni_id);
		assertEquals(members, ids(owner.processor.getRegisterUserInfoList()));
		assertEquals(members, ids((List<?>) joiner.await("onRegisterOK")[1]));
	}

	@Test
	public void ownerSharesFilesWithJoinedPhone() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		byte[] video = write(new File(dir, "clip.mp4"), 3 * 1024 * 1024 + 123);	// several 1 MB windows
		byte[] note = write(new File(dir, "note.txt"), 10);
		byte[] thumb = write(new File(dir, "clip.jpg"), 2000);
		NioFileInfo clip = listed(new File(dir, "clip.mp4"));
		clip.sendFileThumbnail = new File(dir, "clip.jpg").getPath();

		shareAndReceive(clip, listed(new File(dir, "note.txt")));

		assertArrayEquals(video, Files.readAllBytes(new File(receiveDir, "clip.mp4").toPath()));
		assertArrayEquals(note, Files.readAllBytes(new File(receiveDir, "note.txt").toPath()));
		assertEquals(Arrays.asList("clip.mp4", "note.txt"), sorted(receiveDir.list()));
		NioFileInfo last = (NioFileInfo) joiner.last("onReceiveFileOK")[1];
		assertEquals(new File(receiveDir, "note.txt").getPath(), last.receiveFileFullPath);
		assertEquals(ownerAtJoiner.uni_id, ((NioUserInfo) joiner.last("onAllFileReceiveOK")[0]).uni_id);
		assertEquals(100, joiner.last("onUpdateFileReceivingProgress")[2]);
		assertEquals(100, owner.await("onUpdateFileSendingProgress")[2]);
		assertEquals("clip.mp4", ((NioFileInfo) owner.await("onSendFileOK")[1]).sendFileName);
		Object[] thumbnail = joiner.await("onReceiveFileThumbnail");
		assertEquals(clip.fileID, ((NioFileInfo) thumbnail[1]).fileID);
		assertArrayEquals(thumb, (byte[]) thumbnail[2]);
	}

	private static List<String> sorted(String[] names) {
		List<String> list = new ArrayList<String>(Arrays.asList(names));
		Collections.sort(list);
		return list;
	}

	@Test
	public void textMessagesCrossBothWays() throws Exception {
		StringBuilder text = new StringBuilder();
		while (text.length() < 300000)
			text.append("群组分享 frame ").append(text.length());	// far more than one read
		owner.processor.sendTextMessage(joinerAtOwner, text.toString());
		assertEquals(text.toString(), joiner.await("onReceiveTextMessage")[0]);

		joiner.processor.sendTextMessage(ownerAtJoiner, "收到");
		assertEquals("收到", owner.await("onReceiveTextMessage")[0]);
	}

	@Test
	public void cancellingWithNoFileNamedEndsAsCancelled() throws Exception {
		owner.processor.cancelSendOneFile(joinerAtOwner, null);	// nothing on its way
		assertEquals(joinerAtOwner.uni_id, ((NioUserInfo) owner.await("onSendFileCancelOK")[0]).uni_id);
	}

	@Test
	public void ownerSeesJoinedPhoneLeave() throws Exception {
		joiner.processor.stopNioProcessor();
		joiner.await("onNioProcessorStopOK");
		assertEquals(joinerAtOwner.uni_id, ((NioUserInfo) owner.await("onDisconnectByRemote")[0]).uni_id);
		assertFalse(owner.processor.isMessageChannelExists(joinerAtOwner));
	}

	@Test
	public void sharingAgainKeepsTheFileReceivedBefore() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		byte[] first = write(new File(dir, "a.jpg"), 1000);
		shareAndReceive(listed(new File(dir, "a.jpg")));
		byte[] second = write(new File(dir, "a.jpg"), 1001);
		joiner.calls.clear();

		shareAndReceive(listed(new File(dir, "a.jpg")));	// a new list and session

		assertArrayEquals(first, Files.readAllBytes(new File(receiveDir, "a.jpg").toPath()));
		assertArrayEquals(second, Files.readAllBytes(new File(receiveDir, "a(1).jpg").toPath()));
		assertEquals(new File(receiveDir, "a(1).jpg").getPath(),
				((NioFileInfo) joiner.last("onReceiveFileOK")[1]).receiveFileFullPath);
	}

	@Test
	public void fileGoneAtOwnerStillEndsTheSession() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		write(new File(dir, "gone.txt"), 10);
		NioFileInfo gone = listed(new File(dir, "gone.txt"));
		new File(dir, "gone.txt").delete();
		byte[] data = write(new File(dir, "kept.txt"), 20);

		shareAndReceive(gone, listed(new File(dir, "kept.txt")));

		joiner.await("onRequestFileNotFound");
		assertEquals(Arrays.asList("kept.txt"), sorted(receiveDir.list()));
		assertArrayEquals(data, Files.readAllBytes(new File(receiveDir, "kept.txt").toPath()));
	}

	@Test
	public void fileChangedSinceListingIsRefusedOnBothSides() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		write(new File(dir, "grew.bin"), 100);
		NioFileInfo grew = listed(new File(dir, "grew.bin"));
		write(new File(dir, "grew.bin"), 200);

		shareAndReceive(grew);

		assertEquals(512, ((NioFileInfo) owner.await("onSendFileFailed")[1]).errorCode);
		joiner.await("onReceiveFileCancelOK");
		assertEquals(0, receiveDir.list().length);
	}

	/** One frame as the channels write it: the length, then the serialized object. */
	private static void writeFrame(DataOutputStream out, Object message) throws Exception {
		byte[] data = MessageCodecUtil.objectToByte(message, false);
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}

	private static Object readFrame(DataInputStream in) throws Exception {
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return MessageCodecUtil.byteToObject(data, false);
	}

	@Test
	public void frameHoldingNoMessageIsSkipped() throws Exception {
		try (Socket peer = new Socket("127.0.0.1", owner.processor.getProcessorUserInfo().listenPort)) {
			peer.setSoTimeout(20000);
			DataInputStream in = new DataInputStream(peer.getInputStream());
			DataOutputStream out = new DataOutputStream(peer.getOutputStream());
			assertEquals(NioMessageUtil.NIO_COMMAND_REQUEST_OPTYPE, ((NioCommandMessage) readFrame(in)).commandType);

			writeFrame(out, new File("note.txt"));	// no message class: decodes to null
			writeFrame(out, NioMessageUtil.genOptypeMessage(0, null, null, NioMessageUtil.CHANNEL_OP_TYPE_MESSAGE));

			// The acceptor goes on to the next frame and hands the connection to the message channel.
			assertEquals(NioMessageUtil.NIO_COMMAND_REQUEST_REGISTER, ((NioCommandMessage) readFrame(in)).commandType);
		}
	}

	@Test
	public void phoneThatStopsReadingHoldsUpNoOtherPhone() throws Exception {
		try (Socket slow = new Socket()) {
			slow.setReceiveBufferSize(4096);	// a small window, full soon
			slow.connect(new InetSocketAddress("127.0.0.1", owner.processor.getProcessorUserInfo().listenPort));
			slow.setSoTimeout(20000);
			DataInputStream in = new DataInputStream(slow.getInputStream());
			DataOutputStream out = new DataOutputStream(slow.getOutputStream());
			readFrame(in);	// NIO_COMMAND_REQUEST_OPTYPE
			writeFrame(out, NioMessageUtil.genOptypeMessage(0, null, null, NioMessageUtil.CHANNEL_OP_TYPE_MESSAGE));
			readFrame(in);	// NIO_COMMAND_REQUEST_REGISTER
			NioUserInfo slowUser = new NioUserInfo();
			slowUser.uni_id = 7;
			slowUser.account = "slow";
			slowUser.nickName = "慢";
			slowUser.ip = "127.0.0.1";
			writeFrame(out, NioMessageUtil.genRegisterMessage(slowUser, null));
			readFrame(in);	// TYPE_REGISTER_OK

			// Three texts near the 2 MB message buffer; the phone takes in part of the first and
			// stops reading, so the second fills the window.
			String big = new String(new char[2000000]).replace('\0', 'x');
			for (int i = 0; i < 3; i++)
				owner.processor.sendTextMessage(slowUser, big);
			byte[] first = new byte[in.readInt()];
			in.readFully(first, 0, 300000);
			Thread.sleep(500);	// the owner is on the second text by now

			joiner.processor.sendTextMessage(ownerAtJoiner, "收到");
			assertEquals("收到", owner.await("onReceiveTextMessage")[0]);

			// Once the phone reads again, the rest of the texts comes whole and in order.
			in.readFully(first, 300000, first.length - 300000);
			assertEquals(big, ((NioTextMessage) MessageCodecUtil.byteToObject(first, false)).text);
			assertEquals(big, ((NioTextMessage) readFrame(in)).text);
			assertEquals(big, ((NioTextMessage) readFrame(in)).text);
		}
	}
}
