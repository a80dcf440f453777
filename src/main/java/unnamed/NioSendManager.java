/*
 * Runs file transfers for NioTransferSampleActivity directly on a NioProcessor and forwards the
 * processor's callbacks to that activity. The constructor registers the local user; startServer or
 * startClient then opens the processor. When a registration succeeds, connected remembers the
 * other phone and sends it any list already offered. The fields offered and peer are volatile
 * because both the callers and the processor's event threads read and write them, so files may be
 * offered before or after the phone connects. Disconnect events clear peer, after which cancelAll
 * does nothing.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import com.dalbemex.example.NioTransferSampleActivity;
import com.dalbemex.nearfield.callback.AppNioCallback;
import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nio.NioProcessor;
import com.dalbemex.nio.dao.NioFileInfo;
import com.dalbemex.nio.dao.message.NioMessage;
import com.dalbemex.nio.util.NioUtil;
import com.dalbemex.wifi.WifiAdmin;
import com.qihoo360.xysdk.wifi.WifiApAdmin;
import com.qihoo360.xysdk.wifi.util.WifiUtil;

import java.io.IOException;
import java.util.List;

/**
 * NioTransferSampleActivity's transfers over its own NioProcessor: the NIO server on the hotspot's
 * address, or a client registered with the hotspot's owner (the DHCP server). Files added are offered
 * to the other phone as soon as it is connected. The processor's events (on its own threads) go to
 * the activity under the NioCallback names.
 */
public class NioSendManager implements AppNioCallback {

	private final NioTransferSampleActivity activity;
	private final Context context;
	private final NioProcessor processor;
	/** The other phone, once registered. */
	private volatile NioUserInfo peer;
	/**
	 * The last list passed to addFiles, kept so that a phone registering later is offered it too;
	 * each call replaces it rather than adding to it.
	 */
	private volatile List<NioFileInfo> offered;

	public NioSendManager(NioTransferSampleActivity activity) {
		this.activity = activity;
		context = activity.getApplicationContext();
		// The processor gets the application context; the activity itself is kept only for
		// forwarding events.
		processor = new NioProcessor(context);
		// Both start methods write this user's ip, and startClient reads its listenPort, so the
		// user is created here first.
		processor.createProcessorUserInfo("NioTransferSample", Build.MODEL, 0);
	}

	public void startServer() {
		processor.getProcessorUserInfo().ip = WifiApAdmin.getIPAddress();
		// Unlike startClient, this method does not check the returned result.
		processor.startNioProcessor(5, this);
	}

	public void startClient() {
		WifiAdmin wifi = new WifiAdmin(context);
		// The Wi-Fi interface reports the local address as a long, which is turned into text here.
		processor.getProcessorUserInfo().ip = WifiUtil.ipLongToString(wifi.getIPAddress());
		// The hotspot owner is contacted only if the processor started.
		if (processor.startNioProcessor(0, this)) {
			NioUserInfo server = new NioUserInfo();
			// Describes the hotspot owner with a fixed account and nick name; its address is the
			// one Wi-Fi reports as the server's.
			server.account = server.nickName = "ApServer";
			server.ip = WifiUtil.ipLongToString(wifi.getServerIPAddress());
			// The owner is assumed to listen on this processor's own port, since the port is
			// copied from the local user.
			server.listenPort = processor.getProcessorUserInfo().listenPort;
			processor.newMessageChannel(server);
		}
	}

	public void stop() {
		// peer is cleared before the processor stops, so cancelAll and addFiles(null, ...) stop
		// targeting it even if no disconnect event follows.
		peer = null;
		processor.stopNioProcessor();
	}

	/** Offers files to user, or (null) to the connected phone, and to each phone that connects later. */
	public void addFiles(NioUserInfo user, List files) {
		// Stored even when no phone is connected yet; connected sends the list later.
		offered = files;
		// An explicit user takes precedence over the remembered peer; with neither, the list waits
		// for the next registration.
		NioUserInfo to = user != null ? user : peer;
		if (to != null) {
			processor.sendFilelist(to, files);
		}
	}

	/** Takes the files user offered: their thumbnails, then the files into NioUtil.rootPath. */
	public void sendFiles(NioUserInfo user, List files) throws IOException {
		// Thumbnails are requested before the files; if this throws IOException, no file is
		// requested.
		processor.receiveFileThumbnailInList(user, files);
		sendFilesTo(user, NioUtil.rootPath, files);
	}

	/** Receives the files user offered into dir; nothing when there is no list (yet). */
	public void sendFilesTo(NioUserInfo user, String dir, List files) {
		if (files != null) {
			processor.receiveFileInList(user, dir, files);
		}
	}

	public void cancelAll() {
		// peer is read once into a local, so a disconnect on another thread cannot null it between
		// the check and the call.
		NioUserInfo user = peer;
		if (user != null) {
			processor.cancelAllSendFiles(user);
		}
	}

	/**
	 * Shared by both registration outcomes: as the server, a client registered; as a client, the
	 * server accepted this phone.
	 */
	private void connected(NioUserInfo user) {
		peer = user;
		// The list goes out before the activity is told, so the offer is already sent when
		// onUserConnected runs.
		if (offered != null) {
			processor.sendFilelist(user, offered);
		}
		activity.onUserConnected(user);
	}

	@Override
	public void onRegisterNewClientOK(NioUserInfo client) {
		connected(client);
	}

	@Override
	public void onRegisterOK(NioUserInfo server, List<NioUserInfo> users) {
		connected(server);
	}

	/**
	 * peer is left unchanged after a failed registration.
	 */
	@Override
	public void onRegisterFailed(NioUserInfo user) {
		activity.onUserDisconnected(user);
	}

	@Override
	public void onClientExit(NioUserInfo user, int exitType) {
		// Every way a link ends leads to onDisconnectByRemote, which clears peer and then notifies
		// the activity.
		onDisconnectByRemote(user);
	}

	@Override
	public void onDisconnectByRemote(NioUserInfo user) {
		peer = null;
		activity.onUserDisconnected(user);
	}

	@Override
	public void onDisconnectByLocal(NioUserInfo user) {
		onDisconnectByRemote(user);
	}

	@Override
	public void onDisconnectByException(NioUserInfo user) {
		onDisconnectByRemote(user);
	}

	@Override
	public void onReceiveFileList(NioUserInfo user, List<NioFileInfo> files) {
		activity.onFileListReceived(user, files);
	}

	@Override
	public void onReceiveFileThumbnail(NioUserInfo user, NioFileInfo file, byte[] thumbnail) {
		activity.onThumbnailReceived(user, file, thumbnail);
	}

	@Override
	public boolean onRequestSendFile(NioUserInfo user, NioFileInfo file) {
		// The activity's answer decides whether the processor accepts the incoming file.
		return activity.acceptFile(user, file);
	}

	@Override
	public void onBeginSendFile(NioUserInfo user, NioFileInfo file) {
		activity.onFileSendStarted(user, file);
	}

	@Override
	public void onUpdateFileSendingProgress(NioUserInfo user, NioFileInfo file, int percent, float speed, long time) {
		activity.onFileSendProgress(user, file, percent, speed, time);
	}

	@Override
	public void onSendFileOK(NioUserInfo user, NioFileInfo file) {
		activity.onFileSendFinished(user, file);
	}

	@Override
	public void onSendFileFailed(NioUserInfo user, NioFileInfo file) {
		activity.onFileSendFailed(user, file);
	}

	@Override
	public void onSendFileCancelOK(NioUserInfo user, NioFileInfo file) {
		activity.onFileSendCancelled(user, file);
	}

	@Override
	public void onAllSendFileCancelOK(NioUserInfo user) {
		activity.onSendCancelled(user);
	}

	@Override
	public void onBeginReceiveFile(NioUserInfo user, NioFileInfo file) {
		activity.onFileReceiveStarted(user, file);
	}

	@Override
	public void onUpdateFileReceivingProgress(NioUserInfo user, NioFileInfo file, int percent, float speed, long time) {
		activity.onFileReceiveProgress(user, file, percent, speed, time);
	}

	@Override
	public void onReceiveFileOK(NioUserInfo user, NioFileInfo file) {
		activity.onFileReceiveFinished(user, file);
	}

	@Override
	public void onReceiveFileFailed(NioUserInfo user, NioFileInfo file) {
		activity.onFileReceiveFailed(user, file);
	}

	@Override
	public void onReceiveFileCancelOK(NioUserInfo user, NioFileInfo file) {
		activity.onFileReceiveCancelled(user, file);
	}

	@Override
	public void onAllReceiveFileCancelOK(NioUserInfo user) {
		activity.onReceiveCancelled(user);
	}

	@Override
	public void onAllFileReceiveOK(NioUserInfo user) {
		activity.onReceiveFinished(user);
	}

	// Events the sample has no use for.
	@Override public void onAllSendFileCancel(NioUserInfo user) {}
	@Override public void onFileDisconnectByException(long sessionID, NioUserInfo user) {}
	@Override public void onFileDisconnectByLocal(long sessionID, NioUserInfo user) {}
	@Override public void onFileDisconnectByRemote(long sessionID, NioUserInfo user) {}
	@Override public void onMessageSendFailed(NioMessage message) {}
	@Override public void onMessageSendOK(long messageID) {}
	@Override public void onNioProcessorStopFailed() {}
	@Override public void onNioProcessorStopOK() {}
	@Override public void onPrepareReceiveFile(NioUserInfo user, NioFileInfo file) {}
	@Override public void onPrepareSendFile(NioUserInfo user, NioFileInfo file) {}
	@Override public void onReceiveByteMessage(byte[] data) {}
	@Override public void onReceiveTextMessage(String text) {}
	@Override public void onRequestFileInvalid(NioUserInfo user) {}
	@Override public void onRequestFileNotFound(NioUserInfo user) {}
	@Override public void onServerStartFailed() {}
	@Override public void onServerStartOK() {}
	@Override public void onAllFileThumbnailReceiveOK(NioUserInfo user) {}
}
