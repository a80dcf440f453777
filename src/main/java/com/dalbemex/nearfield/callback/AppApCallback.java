/*
 * Declares the callbacks a listener implements to hear about AP-mode work: client, server, search
 * and HTTP state changes, connections arriving and dropping, text and byte messages, and each step
 * of a file send or receive, from prepare through progress to success, failure or cancel. Every
 * method except onRequestSendFile returns void, so the listener only observes events. Many
 * signatures match AppNioCallback exactly, so one class implementing both interfaces can serve
 * both with a single body for each shared signature.
 */
package com.dalbemex.nearfield.callback;

import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nearfield.dao.ShareCircleInfo;
import com.dalbemex.nio.dao.NioFileInfo;
import com.dalbemex.nio.dao.message.NioMessage;
import com.dalbemex.wifi.dao.ApShareCircleInfo;

import java.util.Collection;
import java.util.List;

/**
 * The App AP mode communication callback interface
 *
 */
public interface AppApCallback {

	/**
	 * Exit-kind codes with the same values, 16 to 18, as in AppNioCallback. A class implementing
	 * both interfaces must qualify these names, because an unqualified use would be ambiguous to
	 * the compiler.
	 */
	public static final int EXIT_BY_LOCAL = 16;
	public static final int EXIT_BY_REMOTE = 17;
	public static final int EXIT_BY_EXCEPTION = 18;
	
	public void onAllFileReceiveOK(NioUserInfo clientInfo);
	
	public void onApClientStateOK(long taskid, NioUserInfo userinfo);
	public void onApClientStateFailed(long taskid);
	/**
	 * exitType is typed only as int, so nothing here limits it to the EXIT_BY_* codes above.
	 */
	public void onApClientStateExitOK(long taskid, int exitType);
	public void onApClientStateExitFailed(long taskid);
	public void onApSearchNewScanResult(Collection<ApShareCircleInfo> sharecircles);
	public void onApSearchShareStateOK();
	public void onApSearchShareStateFailed();
	public void onApSearchShareStateExitOK();
	public void onApSearchShareStateExitFailed();
	public void onApSearchShareStateExitAbnormal();
	public void onApServerStateOK(long taskid, ShareCircleInfo sharecircle);
	public void onApServerStateFailed(long taskid);
	public void onApServerStateExitOK(long taskid);
	public void onApServerStateExitFailed(long taskid);
	public void onApServerStateExitAbnormal(long taskid);
	
	public void onAllReceiveFileCancelOK(NioUserInfo clientInfo);
	public void onAllSendFileCancel(NioUserInfo clientInfo);
	public void onAllSendFileCancelOK(NioUserInfo clientInfo);
	public void onBeginReceiveFile(NioUserInfo userinfo, NioFileInfo fileinfo);
	public void onBeginSendFile(NioUserInfo userinfo, NioFileInfo fileinfo);
	public void onClientConnectIn(NioUserInfo clientInfo);
	/**
	 * This variant takes a long userid that AppNioCallback.onClientExit lacks, so the two are
	 * different overloads, and a class implementing both interfaces must supply each one.
	 */
	public void onClientExit(long userid, NioUserInfo clientInfo, int exittype);
	public void onDisconnectByException(NioUserInfo clientInfo);
	public void onDisconnectByLocal(NioUserInfo clientInfo);
	public void onDisconnectByRemote(NioUserInfo clientInfo);
	public void onFileDisconnectByException(long fid, NioUserInfo clientInfo);
	public void onFileDisconnectByLocal(long fid, NioUserInfo clientInfo);
	public void onFileDisconnectByRemote(long fid, NioUserInfo clientInfo);
	public void onMessageSendFailed(NioMessage message);
	public void onPrepareReceiveFile(NioUserInfo userinfo, NioFileInfo fileinfo);
	public void onPrepareSendFile(NioUserInfo userinfo, NioFileInfo fileinfo);
	public void onReceiveByteMessage(byte[] bytemessage);
	public void onReceiveFileCancelOK(NioUserInfo userinfo, NioFileInfo fileinfo);
	public void onReceiveFileFailed(NioUserInfo userinfo, NioFileInfo fileinfo);
	public void onReceiveFileList(NioUserInfo userinfo, List<NioFileInfo> filelist);
	public void onReceiveFileOK(NioUserInfo userinfo, NioFileInfo fileinfo);
	public void onReceiveFileThumbnail(NioUserInfo userinfo, NioFileInfo fileinfo, byte[] filethumbnail);
	public void onReceiveTextMessage(String textmessage);
	public void onRequestFileInvalid(NioUserInfo userinfo);
	public void onRequestFileNotFound(NioUserInfo userinfo);
	/**
	 * The only callback that returns a value, so the implementer decides the boolean result
	 * instead of just observing the event.
	 */
	public boolean onRequestSendFile(NioUserInfo userinfo, NioFileInfo fileinfo);
	public void onSendFileCancelOK(NioUserInfo userinfo, NioFileInfo fileinfo);
	public void onSendFileFailed(NioUserInfo userinfo, NioFileInfo fileinfo);
	public void onSendFileOK(NioUserInfo userinfo, NioFileInfo fileinfo);
	public void onUpdateFileReceivingProgress(NioUserInfo userinfo,
			NioFileInfo fileinfo, int percent, float speed, long time);
	public void onUpdateFileSendingProgress(NioUserInfo userinfo,
			NioFileInfo fileinfo, int percent, float speed, long time);
	
	
	public void onAllFileThumbnailReceiveOK(NioUserInfo clientInfo);

	/**
	 * Overloaded with the no-argument onHttpApStateOK below, so an implementer must provide both:
	 * one that receives a URL string and one that receives nothing.
	 */
	public void onHttpApStateOK(String httpurl);
	public void onHttpApStateOK();
	public void onHttpApStateFailed();
	public void onHttpApStateExitFailed();
	public void onHttpApStateExitOK();
}
