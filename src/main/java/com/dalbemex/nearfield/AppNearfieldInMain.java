/*
 * Acts as the single app-facing entry point for near-field sharing. It sets up a Wi-Fi AP
 * controller and the message processor that controller owns, then forwards most requests to one of
 * the two. State requests pass this object as the callback, so events come back in through the
 * AppApCallback methods below, which mostly log and then relay to the handler set by
 * setCallbackHandler. Call getInstance, then initAppNearfield, then setCallbackHandler before any
 * other call, since the processor, controller and handler fields all start null.
 */
package com.dalbemex.nearfield;

import android.content.Context;

import com.dalbemex.nearfield.callback.AppApCallback;
import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nearfield.dao.ShareCircleInfo;
import com.dalbemex.nearfield.util.GlobalData;
import com.dalbemex.nearfield.util.SDKLog;
import com.dalbemex.nio.NioProcessor;
import com.dalbemex.nio.dao.NioFileInfo;
import com.dalbemex.nio.dao.message.NioMessage;
import com.dalbemex.wifi.dao.ApShareCircleInfo;
import com.dalbemex.wifi.dao.HttpShareInfo;
import com.dalbemex.wifi.services.WifiApControllerInMain;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Implements AppApCallback itself so it can sit between the controller and the app's handler, with
 * both sides using the same callback interface.
 */
public class AppNearfieldInMain implements AppApCallback{

	/**
	 * Lazily created by getInstance; the constructor is private, so no other instance can be made.
	 */
	private static AppNearfieldInMain instance = null;
	/**
	 * Monitor used only for the creation check in getInstance.
	 */
	private static final Object APP_CALLBACK_LOCK = new Object();
	
	/**
	 * Set by initAppNearfield and passed to the controller's init; nothing else here reads it.
	 */
	private Context context;
	
	/**
	 * Not created here but taken from the controller after its init, so the requests below and the
	 * controller work on the same processor object.
	 */
	private NioProcessor		nioProcessor;
	private WifiApControllerInMain	wifiApController;
	
	/**
	 * App handler that every relayed event goes to; null until setCallbackHandler runs, and
	 * replaced outright by a later call.
	 */
	private AppApCallback appCallback;
	
	private AppNearfieldInMain(){
		
	}
	
	/**
	 * Checks for null twice: the outer check skips locking once the instance exists, and the inner
	 * check stops two threads that both saw null from each building an instance.
	 */
	public static AppNearfieldInMain getInstance(){
		if(instance == null){
			synchronized(APP_CALLBACK_LOCK){
				if(instance == null){
					instance = new AppNearfieldInMain();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Order matters: app info is stored globally first, the controller must be initialised with
	 * the context before getNioProcessor is called, and only then is nioProcessor set. Calling
	 * this again re-runs init on whatever getInstance returns and re-reads its processor.
	 */
	public void initAppNearfield(Context context, String appKey, String appName, String appVersion){
		this.context = context;
		GlobalData.initAppInfo(appKey, appName, appVersion);
		wifiApController = WifiApControllerInMain.getInstance();
		wifiApController.init(this.context);
		nioProcessor = wifiApController.getNioProcessor();
	}
	
	/**
	 * Returns the processor's long result unchanged; this overload leaves the address and port to
	 * the processor.
	 */
	public long createLocalUserInfo(String id, String nickname, int headImgIndex){
		return nioProcessor.createProcessorUserInfo(id, nickname, headImgIndex);
	}
	
	/**
	 * Same as the three-argument form, but also passes an explicit IP address and port.
	 */
	public long createLocalUserInfo(String id, String nickname, int headImgIndex, String ipAddr, int port){
		return nioProcessor.createProcessorUserInfo(id, nickname, headImgIndex, ipAddr, port);
	}
	
	/**
	 * Changes the processor's local user; unlike the create forms, it returns nothing.
	 */
	public void updateLocalUserInfo(String id, String nickname, int headImgIndex){
		nioProcessor.updateProcessorUserInfo(id, nickname, headImgIndex);
	}
	
	public NioUserInfo getLocalUserInfo(){
		return nioProcessor.getProcessorUserInfo();
	}
	
	public void setCallbackHandler(AppApCallback cb){
		appCallback = cb;
	}
	
	/**
	 * Writes a static field of NioProcessor, so the size applies to the class as a whole, not only
	 * to this instance's processor; no range check is done here.
	 */
	public void setSendMessageBuffer(int messageSendBufferLength){
		NioProcessor.MESSAGE_SEND_BUFFER_SIZE = messageSendBufferLength;
	}
	
	/**
	 * Same as setSendMessageBuffer, for the receive side.
	 */
	public void setReceiveMessageBuffer(int messageReceiveBufferLength){
		NioProcessor.MESSAGE_RECEIVE_BUFFER_SIZE = messageReceiveBufferLength;
	}
	
	/**
	 * Generates the SSID and share key on the caller's ApShareCircleInfo before handing it on, so
	 * the object is changed in place and the caller sees the new values; the client-state call
	 * below has no such step.
	 */
	public void setApServerState(long sessionID, ApShareCircleInfo apSharecircleInfo, boolean isReEnterState){
		apSharecircleInfo.genSSIDAndShareKey();
		wifiApController.setApServerState(sessionID, apSharecircleInfo, this, isReEnterState);
	}
	
	public void setApClientState(long sessionID, ApShareCircleInfo apSharecircleInfo, boolean isReEnterState){
		wifiApController.setApClientState(sessionID, apSharecircleInfo, this, isReEnterState);
	}
	
	/**
	 * Passes this object as the callback, so search results come back through
	 * onApSearchNewScanResult.
	 */
	public void setSearchApShareState(boolean isReEnterState){
		wifiApController.setSearchApShareState(this, isReEnterState);
	}
	
	/**
	 * Overload that also forwards a scan interval, whose unit the controller defines.
	 */
	public void setSearchApShareState(boolean isReEnterState, long scanInterval){
		wifiApController.setSearchApShareState(this, isReEnterState, scanInterval);
	}
	
	public void setHttpShareOneFileState(HttpShareInfo httpShareInfo, boolean isReEnterState){
		wifiApController.setHttpShareOneFileState(httpShareInfo, this, isReEnterState);
	}

	/**
	 * Like every state request, passes this object so the resulting events are relayed to
	 * appCallback.
	 */
	public void setIdleState(){
		wifiApController.setIdleState(this);
	}
	
	/**
	 * Removes a remote user by closing that user's message channel on the processor.
	 */
	public void kickOutRemoteUser(NioUserInfo remoteUserinfo){
		nioProcessor.closeMessageChannel(remoteUserinfo);
	}
	
	public void sendTextMessage(NioUserInfo toUserInfo, String textMessage){
		nioProcessor.sendTextMessage(toUserInfo, textMessage);
	}
	
	public void sendMessage(NioMessage nioMessage){
		nioProcessor.sendMessage(nioMessage);
	}
	
	public void sendFilelist(NioUserInfo remoteUserInfo, List<NioFileInfo> fileinfoList){
		nioProcessor.sendFilelist(remoteUserInfo, fileinfoList);
	}

	/**
	 * Runs on the caller's thread and lets an IOException from the processor propagate, unlike
	 * receiveFileInList.
	 */
	public void receiveFileThumbnailInList(NioUserInfo fromUserInfo, List<NioFileInfo> fileinfoList) throws IOException{
		nioProcessor.receiveFileThumbnailInList(fromUserInfo, fileinfoList);
	}
	
	/**
	 * Returns at once: the session ID is the current time in milliseconds, taken before the worker
	 * thread starts, and the same value is given to the processor, so the caller holds the ID the
	 * transfer runs under. The parameters are final because the anonymous Runnable captures them.
	 */
	public long receiveFileInList(final NioUserInfo fromUserInfo, final String receivedFileSavedRootAbsolutePath, final List<NioFileInfo> toReceiveFileList){
		final long sessionID = System.currentTimeMillis();
		new Thread(new Runnable() {
			@Override
			public void run() {
				nioProcessor.receiveFileInList(sessionID, fromUserInfo, receivedFileSavedRootAbsolutePath, toReceiveFileList);
			}
		}).start();
		return sessionID;
	}

	/**
	 * Returns the processor's result unchanged; cancelAllSendFiles below does the same.
	 */
	public boolean cancelSendOneFile(NioUserInfo remoteUserInfo, NioFileInfo fileinfo){
		return nioProcessor.cancelSendOneFile(remoteUserInfo, fileinfo);
	}
	
	public boolean cancelAllSendFiles(NioUserInfo remoteUserInfo){
		return nioProcessor.cancelAllSendFiles(remoteUserInfo);
	}
	
	/**
	 * Logs at error level, while the other cancel requests log nothing.
	 */
	public void cancelReceiveOneFile(NioUserInfo remoteUserInfo, NioFileInfo fileinfo){
		SDKLog.e("AppNearfield: " + "-- cancelReceiveOneFile");
		nioProcessor.cancelReceiveOneFile(remoteUserInfo, fileinfo);
	}

	public void cancelAllReceiveFiles(NioUserInfo remoteUserInfo){
		nioProcessor.cancelAllReceiveFiles(remoteUserInfo);
	}
	
	/**
	 * Returns the controller's collection as it comes; onApSearchNewScanResult delivers newer
	 * results.
	 */
	public Collection<ApShareCircleInfo> getFoundShareCircleList(){
		return wifiApController.getFoundShareCircleList();
	}
	
	/**
	 * Each relay below logs its event name and then calls the same method on appCallback with the
	 * same arguments, so appCallback must be set before any state request that can raise events.
	 */
	@Override
	public void onApServerStateOK(long sessionID, ShareCircleInfo shareCircleInfo) {
		SDKLog.e("AppNearfiled - onApServerStateOK");
		appCallback.onApServerStateOK(sessionID, shareCircleInfo);
	}

	@Override
	public void onApServerStateFailed(long sessionID) {
		SDKLog.e("AppNearfiled - onApServerStateFailed");
		appCallback.onApServerStateFailed(sessionID);
	}

	@Override
	public void onApServerStateExitOK(long sessionID) {
		SDKLog.e("AppNearfiled - onApServerStateExitOK");
		appCallback.onApServerStateExitOK(sessionID);
	}
	
	@Override
	public void onApServerStateExitFailed(long sessionID) {
		SDKLog.e("AppNearfiled - onApServerStateExitFailed");
		appCallback.onApServerStateExitFailed(sessionID);
	}
	
	@Override
	public void onApServerStateExitAbnormal(long sessionID) {
		SDKLog.e("AppNearfiled - onApServerStateExitAbnormal");
		appCallback.onApServerStateExitAbnormal(sessionID);
	}
	
	@Override
	public void onClientConnectIn(NioUserInfo clientUserinfo) {
		SDKLog.e("AppNearfiled - onClientConnectIn");
		appCallback.onClientConnectIn(clientUserinfo);		
	}

	@Override
	public void onClientExit(long sessionID, NioUserInfo clientUserInfo, int exitCode) {
		SDKLog.e("AppNearfield: " + "onClientExit");
		appCallback.onClientExit(sessionID,clientUserInfo, exitCode);
	}

	@Override
	public void onApClientStateOK(long sessionID, NioUserInfo serverUserInfo){
		SDKLog.e("AppNearfield: " + "onApClientStateOK");
		appCallback.onApClientStateOK(sessionID, serverUserInfo);
	}
	
	@Override
	public void onApClientStateFailed(long sessionID) {
		SDKLog.e("AppNearfield: " + "onApClientStateFailed");
		appCallback.onApClientStateFailed(sessionID);
	}

	@Override
	public void onApClientStateExitOK(long sessionID, int exitCode) {
		SDKLog.e("AppNearfield: " + "onApClientStateExitOK");
		appCallback.onApClientStateExitOK(sessionID, exitCode);
	}

	@Override
	public void onApClientStateExitFailed(long sessionID) {
		SDKLog.e("AppNearfield: " + "onApClientStateExitFailed");
		appCallback.onApClientStateExitFailed(sessionID);
	}

	@Override	
	public void onApSearchShareStateOK() {
		SDKLog.e("AppNearfield: " + "onSearchShareStateOK");
		appCallback.onApSearchShareStateOK();
	}

	@Override
	public void onApSearchNewScanResult(Collection<ApShareCircleInfo> scanResultList) {
		SDKLog.e("AppNearfield: " + "onSearchNewScanResult");
		appCallback.onApSearchNewScanResult(scanResultList);
	}
	
	@Override
	public void onApSearchShareStateFailed() {
		SDKLog.e("AppNearfield: " + "onSearchShareStateFailed");
		appCallback.onApSearchShareStateFailed();
	}

	@Override
	public void onApSearchShareStateExitOK() {
		SDKLog.e("AppNearfield: " + "onSearchShareStateExitOK");
		appCallback.onApSearchShareStateExitOK();
	}

	@Override
	public void onApSearchShareStateExitFailed() {
		SDKLog.e("AppNearfield: " + "onSearchShareStateExitFailed");
		appCallback.onApSearchShareStateExitFailed();
	}

	@Override
	public void onApSearchShareStateExitAbnormal() {
		SDKLog.e("AppNearfield: " + "onSearchShareStateExitAbnormal");
		appCallback.onApSearchShareStateExitAbnormal();
	}

	@Override
	public void onHttpApStateOK() {
		SDKLog.e("AppNearfield: " + "onHttpApStateOK");
		appCallback.onHttpApStateOK();
	}

	/**
	 * Overload carrying the HTTP server's IP; it relays to the matching overload, not to the
	 * no-argument one.
	 */
	@Override
	public void onHttpApStateOK(String httpServerIp) {
		SDKLog.e("AppNearfield: " + "onHttpApStateOK");
		appCallback.onHttpApStateOK(httpServerIp);
	}
	@Override
	public void onHttpApStateFailed() {
		SDKLog.e("AppNearfield: " + "onHttpApStateFailed");
		appCallback.onHttpApStateFailed();
	}

	@Override
	public void onHttpApStateExitOK() {
		SDKLog.e("AppNearfield: " + "onHttpApStateExitOK");
		appCallback.onHttpApStateExitOK();
	}

	@Override
	public void onHttpApStateExitFailed() {
		SDKLog.e("AppNearfield: " + "onHttpApStateExitFailed");
		appCallback.onHttpApStateExitFailed();
	}

	@Override
	public void onMessageSendFailed(NioMessage tosendMessage) {
		SDKLog.e("AppNearfield: " + "onMessageSendFailed");
		appCallback.onMessageSendFailed(tosendMessage);
	}

	/**
	 * The only relay that returns a value: the handler's boolean goes back unchanged to the
	 * caller.
	 */
	@Override
	public boolean onRequestSendFile(NioUserInfo targetUserInfo, NioFileInfo fileinfo) {
		SDKLog.e("AppNearfield: " + "onRequestSendFile");
		return appCallback.onRequestSendFile(targetUserInfo, fileinfo);
	}

	/**
	 * Left empty, so this event is not relayed to appCallback.
	 */
	@Override
	public void onPrepareSendFile(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		
	}
	
	@Override
	public void onBeginSendFile(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		SDKLog.i("AppNearfield: " + "onBeginSendFile");
		appCallback.onBeginSendFile(remoteUserInfo, fileinfo);
	}

	/**
	 * Relayed without a log line, unlike the neighbouring send events.
	 */
	@Override
	public void onUpdateFileSendingProgress(NioUserInfo remoteUserInfo, NioFileInfo fileinfo, int processLength, float speed, long startPos) {
		appCallback.onUpdateFileSendingProgress(remoteUserInfo, fileinfo, processLength, speed, startPos);
	}

	@Override
	public void onSendFileOK(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		SDKLog.i("AppNearfield: " + "onSendFileOK");
		appCallback.onSendFileOK(remoteUserInfo, fileinfo);
	}
	
	@Override
	public void onSendFileFailed(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		SDKLog.i("AppNearfield: " + "onSendFileFailed");
		appCallback.onSendFileFailed(remoteUserInfo, fileinfo);
	}

	@Override
	public void onSendFileCancelOK(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		SDKLog.i("AppNearfield: " + "onSendFileCancelOK");
		appCallback.onSendFileCancelOK(remoteUserInfo, fileinfo);
	}
	
	/**
	 * Relayed separately from onAllSendFileCancelOK below; each goes to the handler method with
	 * the same name.
	 */
	@Override
	public void onAllSendFileCancel(NioUserInfo remoteUserInfo){
		SDKLog.i("AppNearfield: " + "onAllSendFileCancel");
		appCallback.onAllSendFileCancel(remoteUserInfo);
	}
	
	@Override
	public void onAllSendFileCancelOK(NioUserInfo remoteUserInfo){
		SDKLog.i("AppNearfield: " + "onAllSendFileCancelOK");
		appCallback.onAllSendFileCancelOK(remoteUserInfo);
	}
	
	@Override
	public void onReceiveFileList(NioUserInfo fromUser, List<NioFileInfo> fileinfoList){
		SDKLog.i("TaskProcessor: " + "onReceiveFileList");
		appCallback.onReceiveFileList(fromUser, fileinfoList);
	}

	/**
	 * The thumbnail byte array is handed to the handler as the same array, with no copy made here.
	 */
	@Override
	public void onReceiveFileThumbnail(NioUserInfo fromUser, NioFileInfo fileinfo,	byte[] thumbnailData) {
		SDKLog.i("AppNearfield: " + "onReceiveFileThumbnail");
		appCallback.onReceiveFileThumbnail(fromUser, fileinfo, thumbnailData);
	}
	
	@Override
	public void onAllFileThumbnailReceiveOK(NioUserInfo fromUser) {
		SDKLog.i("AppNearfield: " + "onAllFileThumbnailReceiveOK");
		appCallback.onAllFileThumbnailReceiveOK(fromUser);
	}

	@Override
	public void onRequestFileNotFound(NioUserInfo remoteUserInfo) {
		SDKLog.i("AppNearfield: " + "onRequestFileNotFound");
		appCallback.onRequestFileNotFound(remoteUserInfo);
	}
	
	@Override
	public void onRequestFileInvalid(NioUserInfo remoteUserInfo) {
		SDKLog.i("AppNearfield: " + "onRequestFileNotPermit");
		appCallback.onRequestFileInvalid(remoteUserInfo);
	}
	
	/**
	 * Empty like onPrepareSendFile, so this event is not relayed either.
	 */
	@Override
	public void onPrepareReceiveFile(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
	
	}

	@Override
	public void onBeginReceiveFile(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		SDKLog.i("AppNearfield: " + "onBeginReceiveFile");
		appCallback.onBeginReceiveFile(remoteUserInfo, fileinfo);
	}


	/**
	 * No log line, as with the sending progress relay.
	 */
	@Override
	public void onUpdateFileReceivingProgress(NioUserInfo remoteUserInfo, NioFileInfo fileinfo, int processLength, float speed, long startPos) {
		appCallback.onUpdateFileReceivingProgress(remoteUserInfo, fileinfo, processLength, speed, startPos);
	}

	@Override
	public void onReceiveFileOK(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		SDKLog.i("AppNearfield: " + "onReceiveFileOK");
		appCallback.onReceiveFileOK(remoteUserInfo, fileinfo);
	}

	@Override
	public void onReceiveFileFailed(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		SDKLog.i("AppNearfield: " + "onReceiveFileFailed");
		appCallback.onReceiveFileFailed(remoteUserInfo, fileinfo);		
	}
	
	@Override
	public void onReceiveFileCancelOK(NioUserInfo remoteUserInfo,	NioFileInfo fileinfo) {
		SDKLog.i("AppNearfield: " + "onReceiveFileCancelOK");
		appCallback.onReceiveFileCancelOK(remoteUserInfo, fileinfo);
	}

	@Override
	public void onAllReceiveFileCancelOK(NioUserInfo remoteUserInfo){
		SDKLog.i("AppNearfield: " + "onAllReceiveFileCancelOK");
		appCallback.onAllReceiveFileCancelOK(remoteUserInfo);
	}
	
	@Override
	public void onAllFileReceiveOK(NioUserInfo remoteUserInfo){
		SDKLog.i("AppNearfield: " + "onAllFileReceiveOK");
		appCallback.onAllFileReceiveOK(remoteUserInfo);
	}
	
	@Override
	public void onReceiveTextMessage(String onReceivedTextMessage) {
		SDKLog.i("AppNearfield: " + "onReceiveTextMessage");
		appCallback.onReceiveTextMessage(onReceivedTextMessage);
	}

	@Override
	public void onReceiveByteMessage(byte[] messageData) {
		SDKLog.i("AppNearfield: " + "onReceivedByteMessage");
		appCallback.onReceiveByteMessage(messageData);
	}

	/**
	 * The three message-channel disconnect events differ only in cause, and each goes to the
	 * matching handler method.
	 */
	@Override
	public void onDisconnectByRemote(NioUserInfo remoteUserInfo) {
		SDKLog.i("AppNearfield: " + "onDisconnectByRemote");
		appCallback.onDisconnectByRemote(remoteUserInfo);
	}
	
	@Override
	public void onDisconnectByLocal(NioUserInfo remoteUserInfo) {
		SDKLog.i("AppNearfield: " + "onDisconnectByLocal");
		appCallback.onDisconnectByLocal(remoteUserInfo);
	}

	@Override
	public void onDisconnectByException(NioUserInfo remoteUserInfo) {
		SDKLog.i("AppNearfield: " + "onDisconnectByException");
		appCallback.onDisconnectByException(remoteUserInfo);
	}

	/**
	 * File-transfer disconnects also carry a session ID, unlike the message-channel ones above.
	 */
	@Override
	public void onFileDisconnectByRemote(long sessionID, NioUserInfo remoteUserInfo) {
		SDKLog.i("AppNearfield: " + "onFileDisconnectByRemote");
		appCallback.onFileDisconnectByRemote(sessionID, remoteUserInfo);
	}
	
	@Override
	public void onFileDisconnectByLocal(long sessionID, NioUserInfo remoteUserInfo) {
		SDKLog.i("AppNearfield: " + "onFileDisconnectByLocal");
		appCallback.onFileDisconnectByLocal(sessionID, remoteUserInfo);
	}

	@Override
	public void onFileDisconnectByException(long sessionID, NioUserInfo remoteUserInfo) {
		SDKLog.i("AppNearfield: " + "onFileDisconnectByException");
		appCallback.onFileDisconnectByException(sessionID, remoteUserInfo);
	}
	
}
