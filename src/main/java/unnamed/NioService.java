/*
 * Wraps the SDK's AppNearfieldInMain as one process-wide object that the sample screens share.
 * init makes this object the SDK's callback handler; the start, connect, scan, stop and transfer
 * methods pass straight through to the SDK. Each SDK event arrives on an AppApCallback method and
 * is handed to every registered NioCallback under the name the samples use, and several SDK events
 * are often merged into one name. Events reach callbacks only after init has run.
 */
package unnamed;

import android.content.Context;

import com.dalbemex.nearfield.AppNearfieldInMain;
import com.dalbemex.nearfield.callback.AppApCallback;
import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nearfield.dao.ShareCircleInfo;
import com.dalbemex.nio.dao.NioFileInfo;
import com.dalbemex.nio.dao.message.NioMessage;
import com.dalbemex.nio.util.NioUtil;
import com.dalbemex.wifi.dao.ApShareCircleInfo;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The samples' facade over AppNearfieldInMain: one share circle (hotspot plus NIO server) or one
 * connection to another phone's circle, its file transfers, and the circle search. The SDK's
 * events (on the main looper) go to the registered NioCallbacks under the samples' names.
 */
public class NioService implements AppApCallback {

	/**
	 * Created on first use under the class lock by getInstance and never reset, so release leaves
	 * the same object in place for later use.
	 */
	private static NioService instance;

	private final AppNearfieldInMain nearfield = AppNearfieldInMain.getInstance();
	/**
	 * Copy-on-write, so a callback can add or remove itself while an event loop runs; each loop
	 * sees the list as it was when the loop started.
	 */
	private final List<NioCallback> callbacks = new CopyOnWriteArrayList<NioCallback>();

	public static synchronized NioService getInstance() {
		if (instance == null) {
			instance = new NioService();
		}
		return instance;
	}

	public void init(Context context, String appKey, String appName, String appVersion) {
		nearfield.initAppNearfield(context.getApplicationContext(), appKey, appName, appVersion);
		// Until this runs the SDK has no handler, and no event reaches the registered callbacks.
		nearfield.setCallbackHandler(this);
	}

	/** The local user: account and nick name, head image 0. */
	public void setAppInfo(String account, String nickName) {
		nearfield.createLocalUserInfo(account, nickName, 0);
	}

	public NioUserInfo getLocalUser() {
		return nearfield.getLocalUserInfo();
	}

	/** Makes cb the only receiver of the events. */
	public void setCallback(NioCallback cb) {
		// Clearing first means callbacks that other screens added also stop receiving events.
		callbacks.clear();
		callbacks.add(cb);
	}

	/** Adds cb to the receivers (a screen opened over the one that set itself). */
	public void addCallback(NioCallback cb) {
		// The contains check keeps a screen from being registered twice, which would deliver every
		// event to it twice.
		if (!callbacks.contains(cb)) {
			callbacks.add(cb);
		}
	}

	/** Takes cb off the receivers (a screen that added itself closes). */
	public void removeCallback(NioCallback cb) {
		callbacks.remove(cb);
	}

	/** Opens the circle named after the local user (setLocalNickName). */
	public void startServer(long sessionID) {
		// The SDK reports its server events with this sessionID, and those handlers pass it on to
		// callbacks unchanged.
		nearfield.setApServerState(sessionID,
				ApShareCircleInfo.createApShareCircleInfo(ApShareCircleInfo.localNickName, 19, 3), true);
	}

	/** Keeps searching for circles; each scan comes as onShareCirclesFound. */
	public void startScan() {
		nearfield.setSearchApShareState(true);
	}

	public void connect(long sessionID, ApShareCircleInfo circle) {
		nearfield.setApClientState(sessionID, circle, true);
	}

	/** Ends the circle, the connection or the search: back to the saved Wi-Fi state. */
	public void stop() {
		// Within this class this is also the only way to end the search that startScan turned on.
		nearfield.setIdleState();
	}

	/** Offers the files to user, who then asks for them one by one. */
	public void sendFiles(NioUserInfo user, List<NioFileInfo> files) {
		nearfield.sendFilelist(user, files);
	}

	/** Receives the offered files into NioUtil.rootPath. */
	public void receiveFiles(NioUserInfo user, List files) {
		// Received files always go to NioUtil.rootPath here, unlike NioSendManager.sendFilesTo,
		// which takes a directory.
		nearfield.receiveFileInList(user, NioUtil.rootPath, files);
	}

	/**
	 * The SDK's IOException reaches the caller; SendFileListTask catches it and logs it.
	 */
	public void receiveThumbnails(NioUserInfo user, List files) throws IOException {
		nearfield.receiveFileThumbnailInList(user, files);
	}

	public void cancelAllSends(NioUserInfo user) {
		nearfield.cancelAllSendFiles(user);
	}

	public void release() {
		// Callbacks are cleared before stopping, so any event the stop produces reaches no screen.
		callbacks.clear();
		stop();
	}

	@Override
	public void onApServerStateOK(long sessionID, ShareCircleInfo circle) {
		// Callbacks are called in registration order; an exception thrown by one ends the loop for
		// the rest.
		for (NioCallback cb : callbacks)
			cb.onServerStarted(sessionID, circle);
	}

	@Override
	public void onApServerStateFailed(long sessionID) {
		// A failed start is reported like a normal exit, as onServerStopped, with no separate
		// failure event.
		onApServerStateExitOK(sessionID);
	}

	@Override
	public void onApServerStateExitOK(long sessionID) {
		for (NioCallback cb : callbacks)
			cb.onServerStopped(sessionID);
	}

	@Override
	public void onApServerStateExitFailed(long sessionID) {
		// A failed exit and an abnormal exit are both reported as a normal stop.
		onApServerStateExitOK(sessionID);
	}

	@Override
	public void onApServerStateExitAbnormal(long sessionID) {
		onApServerStateExitOK(sessionID);
	}

	/** A phone joined this circle. */
	@Override
	public void onClientConnectIn(NioUserInfo user) {
		// The circle owner's side of a join; the phone that joins gets onPeerConnected instead.
		for (NioCallback cb : callbacks)
			cb.onConnected(user);
	}

	@Override
	public void onClientExit(long sessionID, NioUserInfo user, int exitType) {
		// sessionID and exitType are dropped, so callbacks see only the user.
		for (NioCallback cb : callbacks)
			cb.onUserDisconnected(user);
	}

	/** This phone joined the circle of server. */
	@Override
	public void onApClientStateOK(long sessionID, NioUserInfo server) {
		for (NioCallback cb : callbacks)
			cb.onPeerConnected(sessionID, server);
	}

	@Override
	public void onApClientStateFailed(long sessionID) {
		// A failed join is reported through onConnectFailed with exitType 0.
		onApClientStateExitOK(sessionID, 0);
	}

	@Override
	public void onApClientStateExitOK(long sessionID, int exitType) {
		// Even a normal exit from the client state reaches callbacks as onConnectFailed, with
		// exitType as the error code.
		for (NioCallback cb : callbacks)
			cb.onConnectFailed(sessionID, exitType);
	}

	@Override
	public void onApClientStateExitFailed(long sessionID) {
		onApClientStateExitOK(sessionID, 0);
	}

	@Override
	public void onApSearchNewScanResult(Collection<ApShareCircleInfo> circles) {
		for (NioCallback cb : callbacks)
			cb.onShareCirclesFound(circles);
	}

	@Override
	public boolean onRequestSendFile(NioUserInfo user, NioFileInfo file) {
		// Starts at true and ANDs in each answer. &= does not short-circuit, so every callback is
		// asked even after a false; with no callbacks the result stays true.
		boolean allowed = true;
		for (NioCallback cb : callbacks)
			allowed &= cb.onRequestSendFile(user, file);
		return allowed;
	}

	@Override
	public void onBeginSendFile(NioUserInfo user, NioFileInfo file) {
		// Send starts and receive starts both become onTransferBegin.
		for (NioCallback cb : callbacks)
			cb.onTransferBegin(user, file);
	}

	@Override
	public void onUpdateFileSendingProgress(NioUserInfo user, NioFileInfo file, int percent, float speed, long time) {
		for (NioCallback cb : callbacks)
			cb.onSendProgress(user, file, percent, speed, time);
	}

	@Override
	public void onSendFileOK(NioUserInfo user, NioFileInfo file) {
		for (NioCallback cb : callbacks)
			cb.onSendDone(user, file);
	}

	@Override
	public void onSendFileFailed(NioUserInfo user, NioFileInfo file) {
		// Send failures and receive failures both become onTransferError.
		for (NioCallback cb : callbacks)
			cb.onTransferError(user, file);
	}

	@Override
	public void onSendFileCancelOK(NioUserInfo user, NioFileInfo file) {
		for (NioCallback cb : callbacks)
			cb.onSendCanceled(user, file);
	}

	@Override
	public void onReceiveFileList(NioUserInfo user, List<NioFileInfo> files) {
		for (NioCallback cb : callbacks)
			cb.onFileListReceived(user, files);
	}

	@Override
	public void onReceiveFileThumbnail(NioUserInfo user, NioFileInfo file, byte[] thumbnail) {
		for (NioCallback cb : callbacks)
			cb.onFileThumbnailReceived(user, file, thumbnail);
	}

	@Override
	public void onBeginReceiveFile(NioUserInfo user, NioFileInfo file) {
		// The same name as a send start; see onBeginSendFile.
		for (NioCallback cb : callbacks)
			cb.onTransferBegin(user, file);
	}

	@Override
	public void onUpdateFileReceivingProgress(NioUserInfo user, NioFileInfo file, int percent, float speed, long time) {
		for (NioCallback cb : callbacks)
			cb.onReceiveProgress(user, file, percent, speed, time);
	}

	@Override
	public void onReceiveFileOK(NioUserInfo user, NioFileInfo file) {
		for (NioCallback cb : callbacks)
			cb.onReceiveDone(user, file);
	}

	@Override
	public void onReceiveFileFailed(NioUserInfo user, NioFileInfo file) {
		for (NioCallback cb : callbacks)
			cb.onTransferError(user, file);
	}

	@Override
	public void onReceiveFileCancelOK(NioUserInfo user, NioFileInfo file) {
		for (NioCallback cb : callbacks)
			cb.onReceiveCanceled(user, file);
	}

	@Override
	public void onAllFileReceiveOK(NioUserInfo user) {
		for (NioCallback cb : callbacks)
			cb.onAllFilesReceived(user);
	}

	@Override
	public void onReceiveByteMessage(byte[] data) {
		// Only byte messages are forwarded; text messages go to an empty handler.
		for (NioCallback cb : callbacks)
			cb.onDataReceived(data);
	}

	@Override
	public void onDisconnectByRemote(NioUserInfo user) {
		for (NioCallback cb : callbacks)
			cb.onUserLost(user);
	}

	@Override
	public void onDisconnectByLocal(NioUserInfo user) {
		// A local disconnect and an exception disconnect are both reported as onUserLost, like a
		// remote one.
		onDisconnectByRemote(user);
	}

	@Override
	public void onDisconnectByException(NioUserInfo user) {
		onDisconnectByRemote(user);
	}

	// Events the samples have no use for.
	@Override public void onApSearchShareStateOK() {}
	@Override public void onApSearchShareStateFailed() {}
	@Override public void onApSearchShareStateExitOK() {}
	@Override public void onApSearchShareStateExitFailed() {}
	@Override public void onApSearchShareStateExitAbnormal() {}
	@Override public void onAllReceiveFileCancelOK(NioUserInfo user) {}
	@Override public void onAllSendFileCancel(NioUserInfo user) {}
	@Override public void onAllSendFileCancelOK(NioUserInfo user) {}
	@Override public void onFileDisconnectByException(long sessionID, NioUserInfo user) {}
	@Override public void onFileDisconnectByLocal(long sessionID, NioUserInfo user) {}
	@Override public void onFileDisconnectByRemote(long sessionID, NioUserInfo user) {}
	@Override public void onMessageSendFailed(NioMessage message) {}
	@Override public void onPrepareReceiveFile(NioUserInfo user, NioFileInfo file) {}
	@Override public void onPrepareSendFile(NioUserInfo user, NioFileInfo file) {}
	@Override public void onReceiveTextMessage(String text) {}
	@Override public void onRequestFileInvalid(NioUserInfo user) {}
	@Override public void onRequestFileNotFound(NioUserInfo user) {}
	@Override public void onAllFileThumbnailReceiveOK(NioUserInfo user) {}
	@Override public void onHttpApStateOK(String url) {}
	@Override public void onHttpApStateOK() {}
	@Override public void onHttpApStateFailed() {}
	@Override public void onHttpApStateExitFailed() {}
	@Override public void onHttpApStateExitOK() {}
}
