/*
 * Names the events that NioService and NioSendManager pass on to the sample screens, one method
 * per event. All but three methods have empty default bodies, so a screen overrides only the
 * events it shows, and the two boolean queries default to true, which accepts the file. NioService
 * calls the same method on every registered callback in turn, while NioSendManager calls its one
 * activity directly. Several SDK events are merged into one name here.
 */
package unnamed;

import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nearfield.dao.ShareCircleInfo;
import com.dalbemex.nio.dao.NioFileInfo;
import com.dalbemex.nio.dao.message.NioMessage;

import java.util.Collection;
import java.util.List;

/**
 * The events of the SDK samples. NioService reports through the session / transfer set that
 * TransferSampleActivity implements (and onShareCirclesFound), NioSendManager through the share
 * circle / file set of NioTransferSampleActivity and SharelistActivity. Only the three methods every
 * sample implements have no default body.
 */
public interface NioCallback {
	/**
	 * Implemented by every sample; both senders pass the SDK's list of NioFileInfo items for one
	 * offer.
	 */
	void onFileListReceived(NioUserInfo nioUserInfo, List files);
	void onUserConnected(NioUserInfo nioUserInfo);
	/**
	 * Reached from NioService.onClientExit, and from NioSendManager on a failed registration or a
	 * lost link; NioSendManager clears its peer before this runs, except after a failed
	 * registration.
	 */
	void onUserDisconnected(NioUserInfo nioUserInfo);

	default void onShareCircleUserJoined(long shareCircelID, NioUserInfo nioUserInfo) {}
	default void onShareCircleUserProgress(long shareCircelID, NioUserInfo nioUserInfo, int progress) {}
	default void onShareCircleState(long shareCircelID, int state) {}
	default void onShareCircleInfo(long shareCircelID, ShareCircleInfo shareCircleInfo) {}
	default void onShareCircleCreateFailed(long shareCircelID) {}
	default void onShareCircleCreated(long shareCircelID) {}
	/**
	 * NioService passes the SDK's ApShareCircleInfo collection, once per new scan result.
	 */
	default void onShareCirclesFound(Collection circles) {}
	default void onWifiApStarted() {}
	default void onWifiApStopped() {}
	default void onShareCircleUserLeft(long shareCircelID, NioUserInfo nioUserInfo) {}
	default void onWifiConnected() {}
	default void onShareCircleUserAccepted(long shareCircelID, NioUserInfo nioUserInfo) {}
	default void onShareCircleJoined(long shareCircelID) {}
	default void onWifiDisconnected() {}
	default void onShareCircleUserRejected(long shareCircelID, NioUserInfo nioUserInfo) {}
	default void onShareCircleJoinFailed(long shareCircelID) {}
	default void onScanStarted() {}
	default void onShareCircleClosed(long shareCircelID) {}
	default void onScanFinished() {}
	default void onShareCircleLeft(long shareCircelID) {}
	default void onUserIdChanged(String userId) {}
	default void onServerStarted() {}
	default void onServerStopped() {}
	default void onClientStarted() {}
	default void onMessageReceived(NioMessage nioMessage) {}
	default void onThumbnailReceived(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo, byte[] thumbnailData) {}
	default void onUserOnline(NioUserInfo nioUserInfo) {}
	default void onFileSendFinished(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {}
	/**
	 * NioSendManager fills fileSize, sentSize and averageSpeed with the processor's percent, speed
	 * and time, so the first value is a percentage; onFileReceiveProgress is filled the same way.
	 */
	default void onFileSendProgress(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo, int fileSize, float sentSize, long averageSpeed) {}
	default void onFileReceiveProgress(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo, int fileSize, float receiveSize, long averageSpeed) {}
	default void onFileSendFailed(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {}
	default void onFileSendCancelled(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {}
	default void onFileSendStarted(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {}
	default void onFileReceiveStarted(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {}
	default void onUserOffline(NioUserInfo nioUserInfo) {}
	default void onSendStarted(NioUserInfo nioUserInfo) {}
	/**
	 * NioSendManager returns this answer straight to its processor; true accepts the incoming
	 * file.
	 */
	default boolean acceptFile(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) { return true; }
	default void onSendFinished(NioUserInfo nioUserInfo) {}
	default void onReceiveStarted(NioUserInfo nioUserInfo) {}
	default void onFileReceiveFinished(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {}
	default void onFileReceiveFailed(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {}
	default void onFileReceiveCancelled(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {}
	default void onReceiveFinished(NioUserInfo nioUserInfo) {}
	default void onClientStopped() {}
	default void onUserInfoReceived(byte[] userInfo) {}
	default void onSendCancelled(NioUserInfo nioUserInfo) {}
	default void onReceiveCancelled(NioUserInfo nioUserInfo) {}
	default void onUserInfoUpdated(NioUserInfo nioUserInfo) {}
	default void onFileSendPaused(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {}
	default void onFileReceivePaused(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {}
	default void onUserListUpdated(Collection collection) {}
	/**
	 * NioService calls this overload, not the no-argument onServerStarted, once the SDK reports
	 * the circle open.
	 */
	default void onServerStarted(long sessionID, ShareCircleInfo shareCircle) {}
	default void onServerStarting(long sessionID) {}
	/**
	 * Sent for a normal stop and also for a failed start, a failed exit and an abnormal exit.
	 */
	default void onServerStopped(long sessionID) {}
	default void onApListReceived(long id) {}
	default void onApConnectFailed(long id) {}
	/**
	 * Sent on the circle owner's side when a phone joins; the joining side gets onPeerConnected.
	 */
	default void onConnected(NioUserInfo remote) {}
	default void onPeerStatus(long sessionId, NioUserInfo remote, int status) {}
	default void onSessionEvent(long sessionId) {}
	default void onPeerConnected(long sessionId, NioUserInfo remote) {}
	/**
	 * errorCode is the SDK's exitType after a client exit and 0 when joining or exiting failed; a
	 * normal exit reaches this method too.
	 */
	default void onConnectFailed(long sessionId, int errorCode) {}
	default void onSessionFinished(long sessionId) {}
	default void onReceiveReady() {}
	default void onTcpFailed() {}
	default void onReceivePrepareFailed() {}
	default void onAppNameMismatch() {}
	default void onVersionMismatch() {}
	default void onNoTransferHost() {}
	default void onWifiInfo(String strInfo) {}
	default void onRetryLimitReached() {}
	default void onStorageFull() {}
	default void onSessionClosed() {}
	default void onMessage(NioMessage message) {}
	default void onFileThumbnailReceived(NioUserInfo remote, NioFileInfo fileInfo, byte[] fileThumb) {}
	default void onAllFilesReceived(NioUserInfo remote) {}
	/**
	 * NioService asks every registered callback and ANDs the answers. Keeping this default never
	 * blocks a file, one false refuses it, and with no callbacks the file is allowed.
	 */
	default boolean onRequestSendFile(NioUserInfo remote, NioFileInfo recvFile) { return true; }
	default void onUserUpdated(NioUserInfo remote) {}
	default void onWifiDirectDisconnected(NioUserInfo remote) {}
	default void onSendFileRejected(NioUserInfo remote, NioFileInfo fileInfo) {}
	/**
	 * Used by NioService for both the start of a send and the start of a receive.
	 */
	default void onTransferBegin(NioUserInfo remote, NioFileInfo sendFile) {}
	/**
	 * result, rate and fileSize receive the SDK's percent, speed and time; onReceiveProgress is
	 * filled the same way.
	 */
	default void onSendProgress(NioUserInfo remote, NioFileInfo sendFile, int result, float rate, long fileSize) {}
	default void onTransferPaused(NioUserInfo remote, NioFileInfo fileInfo) {}
	default void onTransferResumed(NioUserInfo remote, NioFileInfo fileInfo) {}
	default void onSendDone(NioUserInfo remote, NioFileInfo sendFile) {}
	/**
	 * Covers disconnects by the remote side, by this side and by an exception alike.
	 */
	default void onUserLost(NioUserInfo remote) {}
	/**
	 * Covers failed sends and failed receives.
	 */
	default void onTransferError(NioUserInfo remote, NioFileInfo fileInfo) {}
	default void onReceiveFileList(NioUserInfo remote, NioFileInfo fileInfo) {}
	default void onReceiveProgress(NioUserInfo remote, NioFileInfo recvFile, int result, float rate, long fileSize) {}
	default void onReceiveCanceled(NioUserInfo remote, NioFileInfo fileInfo) {}
	default void onSendCanceled(NioUserInfo remote, NioFileInfo fileInfo) {}
	default void onReceiveDone(NioUserInfo remote, NioFileInfo receiveFile) {}
	default void onUserRejected(NioUserInfo remote) {}
	default void onServiceClosed() {}
	default void onDataReceived(byte[] data) {}
	default void onUserAdded(NioUserInfo nioUserInfo) {}
	default void onUserRemoved(NioUserInfo nioUserInfo) {}
	default void onUserBlocked(NioUserInfo nioUserInfo) {}
	default void onPeerDisconnected(long sessionId, NioUserInfo nioUserInfo) {}
	default void onPeerRejected(long sessionId, NioUserInfo nioUserInfo) {}
	default void onPeerTimeout(long sessionId, NioUserInfo nioUserInfo) {}
}
