/*
 * Coordinates a device's role in nearby group file sharing: it either hosts a share circle through
 * the nearfield layer, serving files over it and over a web server on port 8888, or searches for
 * another host, joins it and receives its files. It is a lazily created singleton that registers
 * itself as the nearfield callback, so progress arrives as callbacks that update a static state
 * code and fan out to five listener lists. Files being sent or received are tracked in one map of
 * ShareItem keyed by file ID, whose status codes drive UI notifications and the all-received
 * check. Connections are identified by start timestamps, and client callbacks and background-task
 * results whose session differs from the current connection are dropped.
 */
package com.qihoo360.groupshare.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dalbemex.nearfield.AppNearfieldInMain;
import com.dalbemex.nearfield.callback.AppApCallback;
import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nearfield.dao.ShareCircleInfo;
import com.dalbemex.nio.dao.NioFileInfo;
import com.dalbemex.nio.dao.message.NioMessage;
import com.dalbemex.wifi.dao.ApShareCircleInfo;
import com.dalbemex.wifi.dao.HttpShareInfo;
import com.qihoo360.groupshare.Constants;
import com.qihoo360.groupshare.cache.AsyncTask;
import com.qihoo360.groupshare.fragment.SendItem;
import com.qihoo360.groupshare.setting.SettingUtils;
import com.qihoo360.groupshare.utils.FileUtils;
import com.qihoo360.groupshare.utils.ImageUtils;
import com.qihoo360.groupshare.utils.MyLog;
import com.qihoo360.groupshare.utils.NetworkUtils;
import com.qihoo360.groupshare.utils.PathUtils;
import com.qihoo360.groupshare.webserver.GroupShareWebServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONObject;

public class ShareCircleManager implements AppApCallback,
		ShareCircleServerHelper.ShareCircleServerImplListener {
	/**
	 * Application context taken in the constructor; also used for settings and path lookups inside
	 * the background tasks.
	 */
	private final Context mContext;
	private final AppNearfieldInMain mAppNearfield;
	private final ShareCircleClientHelper mShareCircleClientHelper;
	private final ShareCircleServerHelper mShareCircleServerHelper;
	private final GroupShareWebServer mGroupShareWebServer;

	/**
	 * Values stored in the static mState. Both the public start and stop methods and the nearfield
	 * callbacks set it, so it reflects whichever ran last.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_SEARCHING = 1;
	public static final int STATE_AP_CREATING = 2;
	public static final int STATE_AP_CREATED = 3;
	public static final int STATE_AP_STOPING = 4;
	public static final int STATE_AP_STOPED = 5;
	public static final int STATE_CONNECTING = 6;
	public static final int STATE_CONNECTED = 7;
	public static final int STATE_DISCONNECTING = 8;
	public static final int STATE_DISCONNECTED = 9;

	/**
	 * Advertised as maxClients of the AP this device creates.
	 */
	public static final int MAX_CLIENT_NUMBER = 5;
	/**
	 * Listener lists are Vectors, so each add or remove call is synchronized; every add method
	 * skips a listener already present.
	 */
	private final Vector<ShareCircleCreatorListener> mCreatorListeners = new Vector<ShareCircleCreatorListener>();
	private final Vector<ShareCircleConnectListener> mConnectListeners = new Vector<ShareCircleConnectListener>();
	private final Vector<ShareCircleSearchListener> mSearchListeners = new Vector<ShareCircleSearchListener>();
	private final Vector<SelfShareListener> mSelfShareListeners = new Vector<SelfShareListener>();
	private final Vector<ShareCircleFileListener> mTransferListeners = new Vector<ShareCircleFileListener>();
	/**
	 * Every file the UI shows, keyed by fileID: items added by sendFile when hosting and items
	 * built from the received file list when connected. Items start at 100 (sent) or 102
	 * (received) and are moved to 201, 202, 203 or 204 by the methods below; send OK and receive
	 * OK both end at 201.
	 */
	private final Map<Long, ShareItem> mAllShareItemMap = new HashMap<Long, ShareItem>();

	/**
	 * Last scan result, replaced wholesale on each onApSearchNewScanResult.
	 */
	private final List<ApShareCircleInfo> mAllShareCircleList = new ArrayList<ApShareCircleInfo>();
	/**
	 * While either flag is true, scan results are stored but not forwarded to search listeners;
	 * mIsCreating also blocks createWifiApToShareOneFile.
	 */
	private boolean mIsCreating;
	private boolean mIsConnecting;
	/**
	 * Session IDs are the System.currentTimeMillis() value at the start of an AP creation or
	 * connection; client callbacks compare against mConnectionSessionID to ignore events from
	 * older attempts.
	 */
	private long mApCreatorSessionID;
	private long mConnectionSessionID;
	/**
	 * Target chosen by setRemoteShareCircleInfo and consumed by connectToCurrentShareCircle, which
	 * nulls it after use.
	 */
	private ApShareCircleInfo mRemoteShareCircleInfo;
	private boolean mIsServer = false;
	/**
	 * Host user of the current connection, set only once the received file list has been
	 * processed; tryReceiveFileList does nothing until then.
	 */
	private NioUserInfo mCurrentClientUserInfo;
	private String mServerName;
	private int mServerHeadIcon;
	private ShareCircleInfo mServerShareCircleInfo;

	private List<SendItem> resourceList = null;
	/**
	 * Static, so it is shared across instances and reset by the constructor.
	 */
	private static int mState = STATE_IDLE;
	public static boolean mShowRecevingActvity = false;
	public static int mShakePhoneSwitch = 0;


	/**
	 * Reads the head icon index from the last decimal digit of the name, which is the form
	 * getApShareCircleInfo builds by appending the head id. For "Tom3" the scan from the end stops
	 * at '3' and returns USER_HEAD_RESOURCE_ID[3]; a name with no digit, or an empty or null name,
	 * gets entry 0.
	 */
	public static int getHeadIconFromName(String name) {
		if (!TextUtils.isEmpty(name)) {
			int len = name.length();
			int headId = 0;
			int singleIntValue;
			for (int i = len - 1; i >= 0; i--) {
				singleIntValue = name.charAt(i);
				if (singleIntValue >= '0' && singleIntValue <= '9') {
					headId = singleIntValue - '0';
					break;
				}
			}
			return Constants.USER_HEAD_RESOURCE_ID[headId];
		}
		return Constants.USER_HEAD_RESOURCE_ID[0];
	}

	/**
	 * Strips the trailing head id to get the display name. The scan from the end stops at the last
	 * character between '0' and '7' and cuts the name there, so "Tom3" gives "Tom". If no such
	 * character exists, or the match is at index 0, stopIndex stays 0 and the whole name is
	 * returned; an empty or null name gives "".
	 */
	public static String getRealNameFromName(String name) {
		if (!TextUtils.isEmpty(name)) {
			int i = 0;
			int len = name.length();
			int singleIntValue;
			int stopIndex = 0;
			for (i = len - 1; i >= 0; i--) {
				singleIntValue = name.charAt(i);
				if (singleIntValue >= '0' && singleIntValue <= '7') {
					stopIndex = i;
					break;
				}
			}

			if (stopIndex == 0) {
				stopIndex = len;
			}

			return name.substring(0, stopIndex);
		}
		return "";
	}

	/**
	 * Keeps only the last path component, so a received name with directories such as "a/b/c.txt"
	 * yields "c.txt"; "." and ".." become "_" and "__" so they never name the receive directory
	 * itself or its parent.
	 */
	private static String getBaseFileName(String name) {
		String baseName = new File(name).getName();
		if (".".equals(baseName) || "..".equals(baseName)) {
			baseName = baseName.replace('.', '_');
		}
		return baseName;
	}

	private ShareCircleManager(Context contex) {
		// mState is static, so creating the instance resets it to idle.
		mState = STATE_IDLE;
		// The singleton outlives its callers, so it keeps the application context rather than the
		// one passed in.
		mContext = contex.getApplicationContext();

		String userName = SettingUtils.getUserName(mContext);
		int userHeadId = SettingUtils.getUserHeadId(mContext);

		mAppNearfield = AppNearfieldInMain.getInstance();
		mAppNearfield.initAppNearfield(mContext, "360FC_", "GroupShare",
				"v1.0.0");
		// From here on every AppApCallback method below is driven by the nearfield layer.
		mAppNearfield.setCallbackHandler(this);
		mAppNearfield.createLocalUserInfo(userName, userName, userHeadId);

		mShareCircleClientHelper = new ShareCircleClientHelper(mAppNearfield);
		mShareCircleServerHelper = new ShareCircleServerHelper(mAppNearfield,
				this);

		// The web server is started separately by startGroupShareWebServer and stopped in the AP
		// exit callbacks.
		mGroupShareWebServer = new GroupShareWebServer(8888, mContext);
	}

	private static ShareCircleManager sInstance;

	/**
	 * Creates the instance on the first call; the context argument of later calls is ignored.
	 */
	public static ShareCircleManager getInstance(Context contex) {
		if (sInstance == null) {
			sInstance = new ShareCircleManager(contex);
		}
		return sInstance;
	}

	public boolean allowClientEnter(NioUserInfo userinfo) {
		return mShareCircleServerHelper.allowClientEnter(userinfo);
	}

	public boolean rejectClientEnter(NioUserInfo userinfo) {
		return mShareCircleServerHelper.rejectClientEnter(userinfo);
	}

	public boolean isReceivingFile() {
		return mShareCircleClientHelper.isReceivingFile();
	}

	public boolean isConnecting() {
		return mIsConnecting;
	}

	public ShareCircleInfo getServerShareCircleInfo() {
		return mServerShareCircleInfo;
	}

	public void addCreatorListener(ShareCircleCreatorListener listener) {
		if (!mCreatorListeners.contains(listener)) {
			mCreatorListeners.add(listener);
		}
	}

	public void addConnectListener(ShareCircleConnectListener listener) {
		if (!mConnectListeners.contains(listener)) {
			mConnectListeners.add(listener);
		}
	}

	public void addSearchListener(ShareCircleSearchListener listener) {
		if (!mSearchListeners.contains(listener)) {
			mSearchListeners.add(listener);
		}
	}

	public void addSelfShareListener(SelfShareListener listener) {
		if (!mSelfShareListeners.contains(listener)) {
			mSelfShareListeners.add(listener);
		}
	}

	public void removeCreatorListener(ShareCircleCreatorListener listener) {
		mCreatorListeners.remove(listener);
	}

	public void removeConnectListener(ShareCircleConnectListener listener) {
		mConnectListeners.remove(listener);
	}

	public void removeSearchListener(ShareCircleSearchListener listener) {
		mSearchListeners.remove(listener);
	}

	public void removeSelfShareListener(SelfShareListener listener) {
		mSelfShareListeners.remove(listener);
	}

	public void addTransferListener(ShareCircleFileListener listener) {
		if (!mTransferListeners.contains(listener)) {
			mTransferListeners.add(listener);
		}
	}

	public void removeTransferListener(ShareCircleFileListener listener) {
		mTransferListeners.remove(listener);
	}

	public List<NioUserInfo> getAllAcceptedClients() {
		MyLog.e("ShareCircleManager---getAllAcceptedClients");
		return mShareCircleServerHelper.getAllAcceptedClients();
	}

	/**
	 * Resets to idle without searching: state, flags, remote target, server name and all share
	 * items are cleared, and the nearfield layer is set idle.
	 */
	public void fullStopToIdle() {
		MyLog.e("ShareCircleManager---fullStopToIdle");
		mState = STATE_IDLE;
		resetShareCircleManager(false, false);
	}

	public void clearShareContent() {
		mAllShareItemMap.clear();
	}

	/**
	 * When neadSearch is true, searchShareCircle overwrites STATE_AP_STOPING with STATE_SEARCHING
	 * before returning, so the stopping state stays only on the idle path.
	 */
	public void stopShareCircleAp(boolean neadSearch, boolean needRestoreWifi,
			boolean isCleatItem) {
		MyLog.e("ShareCircleManager---stopShareCircleAp");
		mState = STATE_AP_STOPING;
		mIsCreating = false;
		if (isCleatItem) {
			mAllShareItemMap.clear();
		}

		if (neadSearch) {
			searchShareCircle(true);
		} else {
			mAppNearfield.setIdleState();
		}
	}

	/**
	 * Clears the same fields as resetShareCircleManager and then also clears the client helper's
	 * receiving flag, after the search or idle request has been issued.
	 */
	public void disconnectFromShareCircle(boolean neadSearch,
			boolean needRestoreWifi) {
		MyLog.e("ShareCircleManager---disconnectFromShareCircle");
		mState = STATE_DISCONNECTING;
		mIsCreating = false;
		mIsConnecting = false;
		mRemoteShareCircleInfo = null;
		mServerName = "";
		mServerHeadIcon = Constants.USER_HEAD_RESOURCE_ID[0];
		mAllShareItemMap.clear();
		if (neadSearch) {
			searchShareCircle(true);
		} else {
			mAppNearfield.setIdleState();
		}
		mShareCircleClientHelper.setIsReceivingFile(false);
	}

	/**
	 * Teardown used by fullStopToIdle and the create and connect failure callbacks. With
	 * neadSearch true the final state is STATE_SEARCHING, not STATE_IDLE, because
	 * searchShareCircle runs last.
	 */
	private void resetShareCircleManager(boolean neadSearch,
			boolean needRestoreWifi) {
		MyLog.e("ShareCircleManager---resetShareCircleManager search?"
				+ neadSearch + ",restorewifi?" + needRestoreWifi);
		mState = STATE_IDLE;
		mIsCreating = false;
		mIsConnecting = false;
		mRemoteShareCircleInfo = null;
		mServerName = "";
		mServerHeadIcon = Constants.USER_HEAD_RESOURCE_ID[0];
		mAllShareItemMap.clear();

		if (neadSearch) {
			searchShareCircle(true);
		} else {
			mAppNearfield.setIdleState();
		}
	}

	/**
	 * Search listeners are told before the nearfield layer is asked to scan. isSingle reaches the
	 * nearfield call inverted, together with a 3000 ms value.
	 */
	public void searchShareCircle(boolean isSingle) {
		MyLog.e("ShareCircleManager---searchShareCircle,wifi is open:"
				+ NetworkUtils.isWifiAvailable(mContext));
		mState = STATE_SEARCHING;
		mIsCreating = false;
		mIsConnecting = false;
		notifyShareCircleIsSearching();
		mAppNearfield.setSearchApShareState(!isSingle, 3000L);
	}

	/**
	 * Starts hosting by clearing the server helper and the web server and then requesting AP
	 * server mode with a new session ID; the outcome arrives later through onApServerStateOK or
	 * onApServerStateFailed.
	 */
	public void createShareCircle(String shareCircleName1) {
		MyLog.e("ShareCircleManager---createShareCircle: name1="
				+ shareCircleName1);
		mIsCreating = true;
		mIsConnecting = false;
		mIsServer = true;
		mState = STATE_AP_CREATING;
		notifyShareCircleIsCreating();

		mShareCircleServerHelper.clearAll();
		mGroupShareWebServer.clear();
		// This timestamp becomes the AP session ID, and the client exit callbacks compare
		// connection sessions against it.
		mApCreatorSessionID = System.currentTimeMillis();
		mAppNearfield
				.setApServerState(mApCreatorSessionID, getApShareCircleInfo(),
						SettingUtils.isClose3GWhenSend(mContext));
		MyLog.e("ShareCircleManager---createShareCircle: name2="
				+ shareCircleName1);
	}

	/**
	 * A start failure is caught here, and callers are not told.
	 */
	public void startGroupShareWebServer() {
		try {
			mGroupShareWebServer.start();
		} catch (IOException e) {
		}
	}

	/**
	 * Does nothing while a share circle is being created; it sets the state but does not set
	 * mIsCreating.
	 */
	public void createWifiApToShareOneFile(String name, File file) {
		MyLog.e("ShareCircleManager---createWifiApToShareOneFile");
		if (!mIsCreating) {
			mState = STATE_AP_CREATING;
			HttpShareInfo sharedInfo = new HttpShareInfo(name, 16);
			sharedInfo.file = file;
			mAppNearfield.setHttpShareOneFileState(sharedInfo,
					SettingUtils.isClose3GWhenSend(mContext));
		}
	}

	/**
	 * The order matters. The user is kicked and creator listeners are told first, then a
	 * current-client exit is reported only if the helper's current client was this user, and
	 * finally handleNextQueueClient runs with this user.
	 */
	public void killClient(NioUserInfo removeUserInfo) {
		if (removeUserInfo != null) {
			MyLog.e("ShareCircleManager---killClient");
			mAppNearfield.kickOutRemoteUser(removeUserInfo);
			notifyAcceptedClientKilled(removeUserInfo);

			if (mShareCircleServerHelper
					.resetCurrentClientInfo(removeUserInfo)) {
				notifyCurrentClientExit();
			}
			mShareCircleServerHelper.handleNextQueueClient(removeUserInfo, true);
		}
	}

	/**
	 * Unlike the other stop methods, this one leaves mIsCreating and the share items untouched.
	 */
	public void stopSelfShareService(boolean neadSearch) {
		MyLog.e("ShareCircleManager---stopSelfShareService");
		mState = STATE_DISCONNECTING;
		if (neadSearch) {
			searchShareCircle(true);
		} else {
			mAppNearfield.setIdleState();
		}
	}

	/**
	 * Registers one file for hosting. The same NioFileInfo goes into the item map with status 100,
	 * into the server helper and into the web server, all keyed by fileInfo.fileID. File.length()
	 * yields 0 for a missing path.
	 */
	public void sendFile(SendItem sentItem) {
		String pathName = sentItem.getPathName();
		String displayName = sentItem.getFileName();
		MyLog.e("ShareCircleManager---sendFile:" + pathName + ","
				+ displayName);
		File file = new File(pathName);
		long fileLength = file.length();
		NioFileInfo fileInfo = new NioFileInfo();
		fileInfo.fileDisplayName = displayName;
		fileInfo.fileType = sentItem.getType();
		fileInfo.fileSize = fileLength;
		fileInfo.sendFileFullPath = pathName;
		// Keeps the text after the last separator, so "/sdcard/a.jpg" gives "a.jpg"; with no
		// separator lastIndexOf returns -1 and the whole path is kept.
		fileInfo.sendFileName = pathName.substring(pathName
				.lastIndexOf(File.separator) + 1);
		fileInfo.sendFileThumbnail = sentItem.getThumbPath();
		// Carries the thumbnail rotation to receivers, e.g. {"image_degree":90}.
		// SaveThumbnailDataTask reads it back and rotates the thumbnail. With no thumbnail info
		// the value is 0.
		fileInfo.extra = "{\"image_degree\":"
				+ (sentItem.mThumbnailInfo == null ? 0 : sentItem.mThumbnailInfo
						.getDegree()) + "}";
		ShareItem shareItem = new ShareItem(fileInfo, 100,
				System.currentTimeMillis());
		mAllShareItemMap.put(fileInfo.fileID, shareItem);
		mShareCircleServerHelper.addSendFile(fileInfo);
		mGroupShareWebServer.addSendFile(fileInfo);
		notifyResourceInfoListChanged();
	}

	public int getSendFileCount() {
		return mShareCircleServerHelper.getSendFileCount();
	}

	public String getServerName() {
		return mServerName;
	}

	public int getServerHeadIcon() {
		return mServerHeadIcon;
	}

	/**
	 * Derives the host's display name and head icon from the advertised circle name, e.g. "Tom3"
	 * gives "Tom" and entry 3. A null argument clears only the target and keeps the previous name
	 * and icon.
	 */
	public void setRemoteShareCircleInfo(ApShareCircleInfo remoteShareCircleInfo) {
		if (remoteShareCircleInfo == null) {
			mRemoteShareCircleInfo = null;
		} else {
			mRemoteShareCircleInfo = remoteShareCircleInfo;
			mServerName = getRealNameFromName(mRemoteShareCircleInfo.shareCircleName);
			mServerHeadIcon = getHeadIconFromName(mRemoteShareCircleInfo.shareCircleName);
		}
	}

	// Connects to the share circle set earlier via setRemoteShareCircleInfo
	public boolean connectToCurrentShareCircle() {
		// Returns false when no target is set. The target is cleared after the request, so a
		// second call without a new setRemoteShareCircleInfo returns false.
		if (mRemoteShareCircleInfo != null) {
			MyLog.e("ShareCircleManager---connectShareCircle1:" + mRemoteShareCircleInfo.shareCircleName);
			mIsCreating = false;
			mIsConnecting = true;
			mIsServer = false;
			mState = STATE_CONNECTING;
			notifyShareCircleIsConnecting();
			// A new session ID makes callbacks for earlier attempts stop matching, so they are
			// ignored.
			mConnectionSessionID = System.currentTimeMillis();
			mAppNearfield.setApClientState(mConnectionSessionID,
					mRemoteShareCircleInfo, true);
			MyLog.e("ShareCircleManager---connectShareCircle2" + " >>>> sessionID="
					+ mConnectionSessionID);
			mRemoteShareCircleInfo = null;
			return true;
		} else {
			return false;
		}
	}

	public List<ApShareCircleInfo> getAllShareCircleList() {
		return mAllShareCircleList;
	}

	public void cancelReceiveFile(ShareItem shareItem) {
		MyLog.e("ShareCircleManager---cancelReceiveFile:"
				+ shareItem.mFileInfo.fileDisplayName);
		if (shareItem != null && shareItem.mFileInfo != null) {
			mShareCircleClientHelper.cancelReceiveFile(
					mConnectionSessionID, shareItem.mFileInfo);
		}
	}

	/**
	 * The circle name is the user name followed by the head id: "Tom" with head 3 gives "Tom3",
	 * the form that getRealNameFromName and getHeadIconFromName parse on the joining side.
	 */
	private ApShareCircleInfo getApShareCircleInfo() {
		String userName = SettingUtils.getUserName(mContext);
		int headId = SettingUtils.getUserHeadId(mContext);
		String name1 = userName + headId;

		ApShareCircleInfo info = new ApShareCircleInfo(name1, 19);
		info.maxClients = MAX_CLIENT_NUMBER;
		info.sharecircleType = 16;
		info.secretType = 19;
		return info;
	}

	/**
	 * Returns a copy of the nearfield layer's found list, or null when that list is null.
	 */
	public ArrayList<ApShareCircleInfo> getCurrentWifiAps() {
		Collection<ApShareCircleInfo> aps = mAppNearfield
				.getFoundShareCircleList();
		MyLog.d("ShareCircleManager: getCurrentWifiAps-----"
				+ (aps == null ? "null" : aps.size()) + " ShareCircle found!!");
		return aps == null ? null : new ArrayList<ApShareCircleInfo>(aps);
	}

	/**
	 * Asks the host again for the chosen items. Only items already in the map are included; each
	 * is set to status 204 and the batch goes to the client helper with the temp dir as target.
	 * Returns early on a null or empty list, or before the host user is known.
	 */
	public void tryReceiveFileList(List<ShareItem> list) {
		if (list == null || list.isEmpty() || mCurrentClientUserInfo == null) {
			return;
		}

		List<NioFileInfo> infoConfirm = new ArrayList<NioFileInfo>();
		int len = list.size();
		for (int i = 0; i < len; i++) {
			ShareItem shareItem = list.get(i);
			if (shareItem != null && shareItem.mFileInfo != null) {
				ShareItem sItem = mAllShareItemMap
						.get(shareItem.mFileInfo.fileID);
				if (sItem == null) {
					continue;
				}
				sItem.mStatus = 204;
				sItem.mFileInfo.isNeedReceiveSDCardRoot = false; // its planned path is absolute
				mAllShareItemMap.put(shareItem.mFileInfo.fileID, sItem);
				infoConfirm.add(sItem.mFileInfo);
			}
		}
		notifyResourceInfoListChanged();
		mShareCircleClientHelper.receiveFileInList(mCurrentClientUserInfo,
				infoConfirm, PathUtils.getFileReceiveTmpDir(mContext), false);
	}

	/**
	 * The teardown with a new search runs before creator listeners get 1002, so they see cleared
	 * items and STATE_SEARCHING.
	 */
	@Override
	public void onApServerStateFailed(long sessionID) {
		MyLog.d("AppApCallBack--onApServerStateFailed :(");
		mState = STATE_IDLE;
		resetShareCircleManager(true, true);
		notifyClientCreated(sessionID, 1002);
	}

	@Override
	public void onApServerStateOK(long sessionID, ShareCircleInfo sharecircleInfo) {
		MyLog.d("AppApCallBack--onApServerStateOK :)");
		mState = STATE_AP_CREATED;
		mServerShareCircleInfo = sharecircleInfo;
		notifyClientCreated(sessionID, 1001);
		mIsCreating = false;
	}

	@Override
	public void onApServerStateExitFailed(long sessionID) {
		MyLog.d("AppApCallBack--onApServerStateExitFailed :(");
		mGroupShareWebServer.stop();
		mServerShareCircleInfo = null;
		notifyShareCircleStopped(sessionID, false);
	}

	@Override
	public void onApServerStateExitOK(long sessionID) {
		MyLog.d("AppApCallBack--onApServerStateExitOK :)");
		mGroupShareWebServer.stop();
		mServerShareCircleInfo = null;
		mState = STATE_IDLE;
		notifyShareCircleStopped(sessionID, true);
	}

	@Override
	public void onApServerStateExitAbnormal(long sessionID) {
		MyLog.d("AppApCallBack--onApServerStateExitAbnormal :(");
		mState = STATE_IDLE;
		notifyShareCircleStopped(sessionID, false);
	}

	@Override
	public void onClientExit(long sessionID, NioUserInfo client, int reason) {
		MyLog.d("AppApCallBack--onClientExit client=" + client.nickName);
		if (mShareCircleServerHelper.resetCurrentClientInfo(client)) {
			notifyCurrentClientExit();
		}
		mShareCircleServerHelper.handleNextQueueClient(client, true);

		for (ShareCircleCreatorListener listener : mCreatorListeners) {
			if (listener != null) {
				listener.onAcceptedClientExited(sessionID, client);
			}
		}
	}

	@Override
	public void onApClientStateFailed(long sessionID) {
		if (mConnectionSessionID == sessionID) {
			MyLog.d("AppApCallBack--onApClientStateFailed :("
					+ "   >>>> sessionID=" + sessionID);
			mState = STATE_IDLE;
			resetShareCircleManager(true, true);
			notifyClientConnected(sessionID, 1002);
		}
	}

	@Override
	public void onApClientStateOK(long sessionID, NioUserInfo server) {
		if (mConnectionSessionID == sessionID) {
			MyLog.d("AppApCallBack--onApClientStateOK :)" + "  >>>> sessionID="
					+ sessionID);
			mState = STATE_CONNECTED;
			mIsConnecting = false;
			notifyClientConnected(sessionID, 1001);
		}
	}

	@Override
	public void onApClientStateExitFailed(long sessionID) {
		if (mConnectionSessionID == sessionID
				&& mApCreatorSessionID <= sessionID) {
			MyLog.d("AppApCallBack--onApClientStateExitFailed :("
					+ "   >>>> sessionID=" + sessionID);
			mShareCircleClientHelper.clearData();
			notifyClientDisconnected(sessionID, 515);
		}
	}

	@Override
	public void onApClientStateExitOK(long sessionID, int reason) {
		if (mConnectionSessionID == sessionID
				&& mApCreatorSessionID <= sessionID) {
			MyLog.d("AppApCallBack--onApClientStateExitOK :) "
					+ "reason=" + reason + ",  >>>> sessionID=" + sessionID);
			// 516 is reported as 515, so listeners never see 516 and notifyClientDisconnected
			// starts a search for it.
			if (reason == 516) {
				reason = 515;
			}
			mState = STATE_IDLE;
			mShareCircleClientHelper.clearData();
			notifyClientDisconnected(sessionID, reason);
		}
	}

	@Override
	public void onHttpApStateExitFailed() {
		MyLog.d("AppApCallBack--onHttpApStateExitFailed :(");
		notifySelfShareStopped();
	}

	@Override
	public void onHttpApStateExitOK() {
		MyLog.d("AppApCallBack--onHttpApStateExitOK :)");
		mState = STATE_IDLE;
		notifySelfShareStopped();
	}

	@Override
	public void onHttpApStateFailed() {
		MyLog.d("AppApCallBack--onHttpApStateFailed :(");
		mState = STATE_IDLE;
		for (SelfShareListener listener : mSelfShareListeners) {
			if (listener != null) {
				listener.onSelfShareCreateFailed();
			}
		}
	}

	@Override
	public void onHttpApStateOK() {
		MyLog.d("AppApCallBack--onHttpApStateOK :)");
		mState = STATE_AP_CREATED;
	}

	@Override
	public void onHttpApStateOK(String url) {
		MyLog.d("AppApCallBack--onHttpApStateOK :) url=" + url);
		mState = STATE_AP_CREATED;
		for (SelfShareListener listener : mSelfShareListeners) {
			if (listener != null) {
				listener.onSelfShareCreated(url);
			}
		}
	}

	@Override
	public void onApSearchShareStateFailed() {
		MyLog.d("AppApCallBack--onSearchShareStateFailed :(");

		mState = STATE_IDLE;
	}

	@Override
	public void onApSearchNewScanResult(Collection<ApShareCircleInfo> apShareCircleList) {
		if (null == apShareCircleList) {
			MyLog.d("AppApCallBack--onSearchNewScanResult:" + "null");
		} else {
			MyLog.d("AppApCallBack--onSearchNewScanResult size is:"
					+ apShareCircleList.size());
		}
		mAllShareCircleList.clear();
		if (apShareCircleList != null) {
			mAllShareCircleList.addAll(apShareCircleList);
		}
		if (!mIsConnecting && !mIsCreating) {
			for (ShareCircleSearchListener listener : mSearchListeners) {
				if (listener != null) {
					listener.onShareCircleSearched(1001,
							new ArrayList<ApShareCircleInfo>(mAllShareCircleList));
				}
			}
		}
	}

	@Override
	public void onApSearchShareStateOK() {
		MyLog.d("AppApCallBack--onSearchOK :)");
		mState = STATE_SEARCHING;
	}

	@Override
	public void onApSearchShareStateExitFailed() {
		MyLog.d("AppApCallBack--onApSearchShareStateExitFailed :(");
		mState = STATE_IDLE;
	}

	@Override
	public void onApSearchShareStateExitOK() {
		MyLog.d("AppApCallBack--onApSearchShareStateExitOK :)");
		mState = STATE_IDLE;
	}

	@Override
	public void onApSearchShareStateExitAbnormal() {
		MyLog.d("AppApCallBack--onSearchShareStateExitAbnormal :)");
	}

	@Override
	public void onAllFileThumbnailReceiveOK(NioUserInfo userinfo) {
		if (mShareCircleClientHelper.onAllFileThumbnailReceiveOK(userinfo)) {
			MyLog.e("ShareCircleManager---onAllFileThumbnailReceiveOK");
			if (isAllFileReceiveSuccess()) {
				mState = STATE_DISCONNECTING;
				searchShareCircle(true);
				notifyClientAllTransferFinish();
			}
		}
	}

	@Override
	public void onAllFileReceiveOK(NioUserInfo userinfo) {
		if (mShareCircleClientHelper.onAllFileTransferEnd()) {
			MyLog.e("ShareCircleManager---onAllFileReceiveOK");
			if (isAllFileReceiveSuccess()) {
				mState = STATE_DISCONNECTING;
				searchShareCircle(true);
				notifyClientAllTransferFinish();
			}
		}
	}

	/**
	 * True only if every item in the map has status 201. It stops at the first other value and
	 * returns true for an empty map. Any items added by sendFile still in the map are checked too.
	 */
	public boolean isAllFileReceiveSuccess() {
		boolean isAllReceiveSuccess = true;
		Set<Long> keySet = mAllShareItemMap.keySet();
		for (Iterator<Long> i = keySet.iterator(); i.hasNext();) {
			long key = i.next();
			ShareItem item = mAllShareItemMap.get(key);
			if (item.mStatus != 201) {
				isAllReceiveSuccess = false;
				break;
			}
		}
		return isAllReceiveSuccess;
	}

	@Override
	public void onAllReceiveFileCancelOK(NioUserInfo userinfo) {
	}

	@Override
	public void onAllSendFileCancel(NioUserInfo userinfo) {
	}

	@Override
	public void onAllSendFileCancelOK(NioUserInfo userinfo) {
	}

	@Override
	public void onBeginReceiveFile(NioUserInfo userinfo, NioFileInfo fileInfo) {
		MyLog.e("ShareCircleManager---onBeginReceiveFile:"
				+ fileInfo.fileDisplayName);
		ShareItem shareItem = mAllShareItemMap.get(fileInfo.fileID);
		if (shareItem == null) {
			shareItem = new ShareItem(fileInfo, 102, System.currentTimeMillis());
		} else {
			shareItem.mTimestamp = System.currentTimeMillis();
		}
		shareItem.mStatus = 204;
		shareItem.mProgress = 0;
		mAllShareItemMap.put(fileInfo.fileID, shareItem);
		notifyResourceInfoListChanged();

		for (ShareCircleFileListener listener : mTransferListeners) {
			if (listener != null) {
				listener.onFileReceiveStatusChanged(shareItem, 201);
			}
		}
	}

	@Override
	public void onBeginSendFile(NioUserInfo userinfo, NioFileInfo fileInfo) {
		MyLog.e("ShareCircleManager---onBeginSendFile");
		notifyFileSendStatus(userinfo, fileInfo, 101);
	}

	@Override
	public void onClientConnectIn(NioUserInfo userInfo) {
		MyLog.e("ShareCircleManager---onClientConnectIn");
		mShareCircleServerHelper.handleClientRequestEnter(userInfo);
	}

	@Override
	public void onDisconnectByException(NioUserInfo userinfo) {
		// All three disconnect callbacks make the same setSearchApShareState(false) call and leave
		// mState unchanged.
		MyLog.d("ShareCircleManager---onDisconnectByException");
		mAppNearfield.setSearchApShareState(false);
	}

	@Override
	public void onDisconnectByLocal(NioUserInfo localuserinfo) {
		MyLog.d("ShareCircleManager---onDisconnectByLocal");
		mAppNearfield.setSearchApShareState(false);
	}

	@Override
	public void onDisconnectByRemote(NioUserInfo localuserinfo) {
		MyLog.d("ShareCircleManager---onDisconnectByRemote");
		mAppNearfield.setSearchApShareState(false);
	}

	@Override
	public void onFileDisconnectByException(long sessionId, NioUserInfo userinfo) {
	}

	@Override
	public void onFileDisconnectByLocal(long sessionId,
			NioUserInfo localuserinfo) {
	}

	@Override
	public void onFileDisconnectByRemote(long sessionId,
			NioUserInfo localuserinfo) {
	}

	@Override
	public void onMessageSendFailed(NioMessage nioMsg) {
	}

	@Override
	public void onReceiveByteMessage(byte[] bArray) {
	}

	@Override
	public void onReceiveFileCancelOK(NioUserInfo userinfo, NioFileInfo fileInfo) {
		MyLog.e("ShareCircleManager---onReceiveFileCancelOK"
				+ fileInfo.fileDisplayName);
		// Passes the file ID, which is what notifyFileReceiveStatus expects for every status
		// except 202.
		notifyFileReceiveStatus(fileInfo.fileID, 204);
	}

	@Override
	public void onReceiveFileFailed(NioUserInfo userinfo, NioFileInfo fileInfo) {
		MyLog.e("ShareCircleManager---onReceiveFileFailed"
				+ fileInfo.fileDisplayName);
		notifyFileReceiveStatus(fileInfo.fileID, 203);
	}

	@Override
	public void onReceiveFileList(NioUserInfo userinfo,
			List<NioFileInfo> fileInfoList) {
		MyLog.e("ShareCircleManager---onReceiveFileList size:"
				+ fileInfoList.size());
		// The list is renamed on a worker thread. The session ID captured now lets onPostExecute
		// drop the result if a new connection has started in the meantime.
		RenameReceiveFileNameTask task1 = new RenameReceiveFileNameTask();
		task1.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR,
				new SessionIDListNioFileInfoNioUserInfo(mConnectionSessionID,
						fileInfoList, userinfo));
	}

	@Override
	public void onReceiveFileOK(NioUserInfo userinfo, NioFileInfo fileInfo) {
		MyLog.e("ShareCircleManager---onReceiveFileOK:"
				+ fileInfo.fileDisplayName);
		String refFullPathA = PathUtils.getFileReceiveTmpDir(mContext);

		// indexOf returning 0 means the path starts with the temp dir string.
		if (fileInfo.receiveFileFullPath.indexOf(refFullPathA) == 0) {
			File tmpFile = new File(fileInfo.receiveFileFullPath);
			String refFullPathB = PathUtils.getFileReceiveDir(mContext);
			Map<String, Integer> nameMap = FileUtils
					.getDirFileNameMap(refFullPathB);
			String newName=FileUtils.getNewFileNameFromMap(nameMap,
					getBaseFileName(fileInfo.sendFileName));
			// The name is appended directly to the directory string; no separator is added.
			String newpath=refFullPathB + newName;
			// If the move fails, event 203 marks the item with status 202 and no success is sent.
			if (!tmpFile.renameTo(new File(newpath))) {
				notifyFileReceiveStatus(fileInfo.fileID, 203);
				return;
			}
			fileInfo.receiveFileFullPath =newpath;
			fileInfo.receiveFileName=newName;
		}

		notifyFileReceiveStatus(fileInfo, 202);
	}

	@Override
	public void onReceiveFileThumbnail(NioUserInfo localuserinfo,
			NioFileInfo fileInfo, byte[] bgItem) {
		MyLog.e("ShareCircleManager---onReceiveFileThumbnail:"
				+ fileInfo.fileDisplayName);
		// The thumbnail bytes are written on a worker thread, with the current session ID attached
		// for the check in onPostExecute.
		SaveThumbnailDataTask task1 = new SaveThumbnailDataTask();
		task1.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR,
				new SessionIDNioFileInfoByte(mConnectionSessionID, fileInfo,
						bgItem));
	}

	@Override
	public void onReceiveTextMessage(String strMsg) {
	}

	@Override
	public void onRequestFileInvalid(NioUserInfo fromUserInfo) {
	}

	@Override
	public void onRequestFileNotFound(NioUserInfo fromUserInfo) {
	}

	@Override
	public boolean onRequestSendFile(NioUserInfo fromUserInfo,
			NioFileInfo fileinfo) {
		// Incoming send requests are always declined.
		return false;
	}

	@Override
	public void onSendFileCancelOK(NioUserInfo remoteUserInfo,
			NioFileInfo fileInfo) {
		MyLog.e("ShareCircleManager---onSendFileCancelOK"
				+ fileInfo.fileDisplayName);
		notifyFileSendStatus(remoteUserInfo, fileInfo, 104);
	}

	@Override
	public void onSendFileFailed(NioUserInfo remoteUserInfo,
			NioFileInfo fileInfo) {
		MyLog.e("ShareCircleManager---onSendFileFailed"
				+ fileInfo.fileDisplayName);
		notifyFileSendStatus(remoteUserInfo, fileInfo, 103);
	}

	@Override
	public void onSendFileOK(NioUserInfo remoteUserInfo, NioFileInfo fileInfo) {
		MyLog.e("ShareCircleManager---onSendFileOK:"
				+ fileInfo.fileDisplayName);
		notifyFileSendStatus(remoteUserInfo, fileInfo, 102);
	}

	@Override
	public void onUpdateFileReceivingProgress(NioUserInfo localuserinfo,
			NioFileInfo fileInfo, int pres, float sendspeed, long currentxFersizebyMB) {
		// Progress is forwarded only for files in the map. The float speed is truncated, so 3.7
		// becomes 3.
		ShareItem item = mAllShareItemMap.get(fileInfo.fileID);
		if (item != null) {
			for (ShareCircleFileListener listener : mTransferListeners) {
				if (listener != null) {
					listener.onFileReceiveProgress(item, pres, (int) sendspeed);
				}
			}
		}
	}

	@Override
	public void onUpdateFileSendingProgress(NioUserInfo remoteUserInfo,
			NioFileInfo fileInfo, int pres, float sendspeed, long currentxFersizebyMB) {
		ShareItem item = mAllShareItemMap.get(fileInfo.fileID);
		if (item != null) {
			for (ShareCircleFileListener listener : mTransferListeners) {
				if (listener != null) {
					listener.onFileSendProgress(remoteUserInfo, item, pres);
				}
			}
		}
	}

	private void notifyClientCreated(long sessionId, int resultCode) {
		for (ShareCircleCreatorListener listener : mCreatorListeners) {
			if (listener != null) {
				listener.onShareCircleCreated(sessionId, resultCode);
			}
		}
	}

	private void notifyClientConnected(long sessionId, int resultCode) {
		for (ShareCircleConnectListener listener : mConnectListeners) {
			if (listener != null) {
				listener.onShareCircleConnected(sessionId, resultCode);
			}
		}
	}

	private void notifyClientAllTransferFinish() {
		for (ShareCircleConnectListener listener : mConnectListeners) {
			if (listener != null) {
				listener.onShareCircleDisconnecting();
			}
		}
	}

	private void notifyClientDisconnected(long sessionId, int disconnectReason) {
		// Reasons 513 and 515 start a new single search first. Every item not at status 201 is
		// then set to 202, the status a failed transfer gets, before file listeners and then
		// connect listeners are told.
		if (disconnectReason == 513
				|| disconnectReason == 515) {
			searchShareCircle(true);
		}
		Set<Long> keySet = mAllShareItemMap.keySet();
		for (Iterator<Long> i = keySet.iterator(); i.hasNext();) {
			long key = i.next();
			ShareItem item = mAllShareItemMap.get(key);
			if (item.mStatus != 201) {
				item.mStatus = 202;
			}
		}
		notifyResourceInfoListChanged();
		for (ShareCircleConnectListener listener : mConnectListeners) {
			if (listener != null) {
				listener.onShareCircleDisconnected(sessionId, disconnectReason);
			}
		}
	}

	private void notifyShareCircleStopped(long sessionId, boolean isSuccess) {
		for (ShareCircleCreatorListener listener : mCreatorListeners) {
			if (listener != null) {
				listener.onShareCircleStopped(sessionId, isSuccess);
			}
		}
	}

	@Override
	public void onClientJoined(NioUserInfo user) {
		MyLog.d("ShareCircleManager---onClientJoined:" + user.nickName);
		for (ShareCircleCreatorListener listener : mCreatorListeners) {
			if (listener != null) {
				listener.onAcceptedClientJoined(user);
			}
		}
	}

	private void notifyAcceptedClientKilled(NioUserInfo removeUserInfo) {
		for (ShareCircleCreatorListener listener : mCreatorListeners) {
			if (listener != null) {
				listener.onAcceptedClientKilled(removeUserInfo);
			}
		}
	}

	private void notifyReceiveFileList(List<ShareItem> fileInfoList) {
		for (ShareCircleConnectListener listener : mConnectListeners) {
			if (listener != null) {
				listener.onReceiveFileList(fileInfoList);
			}
		}
	}

	private void notifyCurrentClientExit() {
		for (ShareCircleCreatorListener listener : mCreatorListeners) {
			if (listener != null) {
				listener.onCurrentClientExit();
			}
		}
	}

	private void notifyShareCircleIsSearching() {
		for (ShareCircleSearchListener listener : mSearchListeners) {
			if (listener != null) {
				listener.onShareCircleIsSearching();
			}
		}
	}

	private void notifyShareCircleIsCreating() {
		for (ShareCircleCreatorListener listener : mCreatorListeners) {
			if (listener != null) {
				listener.onShareCircleIsCreating();
			}
		}
	}

	private void notifyShareCircleIsConnecting() {
		for (ShareCircleConnectListener listener : mConnectListeners) {
			if (listener != null) {
				listener.onShareCircleIsConnecting();
			}
		}
	}

	private void notifySelfShareStopped() {
		for (SelfShareListener listener : mSelfShareListeners) {
			if (listener != null) {
				listener.onSelfShareStopped();
			}
		}
	}

	private void notifyResourceInfoListChanged() {
		for (ShareCircleFileListener listener : mTransferListeners) {
			if (listener != null) {
				listener.onResourceInfoListChanged(mAllShareItemMap);
			}
		}
	}

	public void setSendItemList(List<SendItem> sendItems) {
		resourceList = sendItems;
	}

	private void notifyFileSendStatus(NioUserInfo remoteUserInfo,
			NioFileInfo fileInfo, int status) {
		// Maps send events to item statuses: 102 to 201, 103 to 202, 104 to 203. Other events such
		// as 101 leave the status alone, listeners get the raw event for every known file, and
		// unknown file IDs are ignored entirely.
		ShareItem shareItem = mAllShareItemMap.get(fileInfo.fileID);
		if (shareItem != null) {
			switch (status) {
			case 102:
				shareItem.mStatus = 201;
				mAllShareItemMap.put(shareItem.mFileInfo.fileID, shareItem);
				notifyResourceInfoListChanged();
				break;
			case 103:
				shareItem.mStatus = 202;
				mAllShareItemMap.put(shareItem.mFileInfo.fileID, shareItem);
				notifyResourceInfoListChanged();
				break;
			case 104:
				shareItem.mStatus = 203;
				mAllShareItemMap.put(shareItem.mFileInfo.fileID, shareItem);
				notifyResourceInfoListChanged();
				break;
			default:
				break;
			}
			for (ShareCircleFileListener listener : mTransferListeners) {
				if (listener != null) {
					listener.onFileSendStatusChanged(remoteUserInfo, shareItem,
							status);
				}
			}
		}
	}

	// For status 202 the object is the NioFileInfo, otherwise it is the file ID
	private void notifyFileReceiveStatus(Object object, int status) {
		// fileInfo1 stays null unless status is 202, the only case that reads it.
		NioFileInfo fileInfo1 = null;
		long fileID = 0;
		if (status == 202) {
			fileInfo1 = (NioFileInfo) object;
			fileID = fileInfo1.fileID;
		} else {
			// Unboxes the file ID that callers pass for these statuses; an object of any other
			// type throws ClassCastException.
			fileID = (Long) object;
		}
		ShareItem shareItem = mAllShareItemMap.get(fileID);
		if (shareItem != null) {
			// Event codes map to the status one below: 202 to 201, 203 to 202, 204 to 203. On
			// success the item also takes the final path and name, which may differ from those
			// planned in RenameReceiveFileNameTask.
			switch (status) {
			case 202:
				shareItem.mStatus = 201;
				shareItem.mFileInfo.receiveFileFullPath=fileInfo1.receiveFileFullPath;
				shareItem.mFileInfo.receiveFileName=fileInfo1.receiveFileName;
				mAllShareItemMap.put(fileID, shareItem);
				notifyResourceInfoListChanged();
				break;
			case 203:
				shareItem.mStatus = 202;
				mAllShareItemMap.put(fileID, shareItem);
				notifyResourceInfoListChanged();
				break;
			case 204:
				shareItem.mStatus = 203;
				mAllShareItemMap.put(fileID, shareItem);
				notifyResourceInfoListChanged();
				break;
			default:
				break;
			}

			for (ShareCircleFileListener listener : mTransferListeners) {
				if (listener != null) {
					listener.onFileReceiveStatusChanged(shareItem, status);
				}
			}
		}
	}

	/**
	 * Carries a received list and its host to the rename task, together with the session ID it
	 * arrived under.
	 */
	private static class SessionIDListNioFileInfoNioUserInfo {
		public final long mSessionID;
		public final List<NioFileInfo> mFileInfoList;
		public final NioUserInfo mUserInfo;

		public SessionIDListNioFileInfoNioUserInfo(long sessionID,
				List<NioFileInfo> fileInfoList, NioUserInfo userInfo) {
			mSessionID = sessionID;
			mFileInfoList = fileInfoList;
			mUserInfo = userInfo;
		}
	}

	/**
	 * Result of the rename task: share items carrying the planned paths, plus the newCopy() list
	 * to be handed to receiveFileInList.
	 */
	private static class SessionIDListFileShareItemNioUserInfo {
		public final long mSessionID;
		public final List<ShareItem> mShareItemList;
		public final List<NioFileInfo> mOriginFileInfoList;
		public final NioUserInfo mUserInfo;

		public SessionIDListFileShareItemNioUserInfo(long sessionID,
				List<ShareItem> shareItemList,
				List<NioFileInfo> originFileInfoList, NioUserInfo userInfo) {
			mSessionID = sessionID;
			mShareItemList = shareItemList;
			mOriginFileInfoList = originFileInfoList;
			mUserInfo = userInfo;
		}
	}

	/**
	 * The background part builds one status-102 item per received file; onPostExecute publishes
	 * them only if the session still matches.
	 */
	private class RenameReceiveFileNameTask
			extends
			AsyncTask<SessionIDListNioFileInfoNioUserInfo, Integer, SessionIDListFileShareItemNioUserInfo> {
		@Override
		protected SessionIDListFileShareItemNioUserInfo doInBackground(
				SessionIDListNioFileInfoNioUserInfo... params) {
			List<ShareItem> shareItemList = new ArrayList<ShareItem>();
			String dirPath = PathUtils.getFileReceiveDir(mContext);

			List<NioFileInfo> returnList = new ArrayList<NioFileInfo>();
			Map<String, Integer> nameNumber = FileUtils
					.getDirFileNameMap(dirPath);
			for (NioFileInfo fileInfo : params[0].mFileInfoList) {
				// newCopy() is taken before the fields below are set, and that result, not
				// fileInfo, goes into the list handed to receiveFileInList.
				NioFileInfo copyInfo=fileInfo.newCopy();
				returnList.add(copyInfo);
				// rename
				if (TextUtils.isEmpty(fileInfo.receiveFileFullPath) || TextUtils.isEmpty(fileInfo.receiveFileName)) {
					if (!TextUtils.isEmpty(fileInfo.sendFileName)) {
						String newName = FileUtils.getNewFileNameFromMap(
								nameNumber, getBaseFileName(fileInfo.sendFileName));
						String newpath=dirPath + newName;
						fileInfo.receiveFileFullPath =newpath;
						fileInfo.receiveFileName=newName;
					}
				}
				MyLog.e("ShareCircleManager---onRecevieFileList--"
						+ fileInfo.receiveFileFullPath + ", type:"
						+ fileInfo.fileType);
				ShareItem shareItem = new ShareItem(fileInfo, 102,
						System.currentTimeMillis());
				shareItemList.add(shareItem);
			}

			SessionIDListFileShareItemNioUserInfo ret = new SessionIDListFileShareItemNioUserInfo(
					params[0].mSessionID, shareItemList, returnList,
					params[0].mUserInfo);
			return ret;
		}

		@Override
		protected void onPostExecute(
				SessionIDListFileShareItemNioUserInfo result) {
			// Drops the result if another connection has started since the list arrived. Otherwise
			// the map is replaced with only the new items, listeners get them, the host user is
			// recorded, and receiving begins into the temp dir.
			if (result.mSessionID == mConnectionSessionID) {
				mAllShareItemMap.clear();
				for (ShareItem item : result.mShareItemList) {
					mAllShareItemMap.put(item.mFileInfo.fileID, item);
				}
				notifyReceiveFileList(result.mShareItemList);
				mCurrentClientUserInfo = result.mUserInfo;
				mShareCircleClientHelper.receiveFileInList(result.mUserInfo,
						result.mOriginFileInfoList,
						PathUtils.getFileReceiveTmpDir(mContext), true);
			}
		}
	}

	private static class SessionIDNioFileInfo {
		public final long mSessionID;
		public final NioFileInfo mFileInfo;

		public SessionIDNioFileInfo(long sessionID, NioFileInfo fileInfo) {
			mSessionID = sessionID;
			mFileInfo = fileInfo;
		}
	}

	/**
	 * Writes the thumbnail bytes to the thumbnail cache dir under the file ID, rotating them first
	 * when the file info carries a positive image_degree.
	 */
	private class SaveThumbnailDataTask
			extends
			AsyncTask<SessionIDNioFileInfoByte, Integer, SessionIDNioFileInfo> {
		@Override
		protected SessionIDNioFileInfo doInBackground(
				SessionIDNioFileInfoByte... params) {
			String dirPath = PathUtils.getThumbnailCacheDir(mContext);
			String filePath = dirPath + params[0].mFileInfo.fileID;
			MyLog.d("xxf", "extra:" + params[0].mFileInfo.extra);
			// Rotation applies only to fileType 302 with a non-empty extra; a malformed extra
			// leaves degree at 0 and the bytes untouched.
			if (params[0].mFileInfo.fileType==302 && !TextUtils.isEmpty(params[0].mFileInfo.extra)) {
				int degree = 0;
				try {
					degree = new JSONObject(params[0].mFileInfo.extra)
							.optInt("image_degree", 0);
				} catch (Exception e) {
				}
				if (degree > 0) {
					Bitmap bitmap = ImageUtils.decodeBitmap(params[0].mData, 0, params[0].mData.length, null);
					bitmap = ImageUtils.rotate(bitmap, degree);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();  
					// PNG is lossless, so the quality argument 100 has no effect.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
					params[0].mData = baos.toByteArray();
				}
			}
			// The path is recorded before writing, so it is set even when the write below fails;
			// write errors are only logged.
			params[0].mFileInfo.receiveFileThumbnail = filePath;
			FileOutputStream fileOut = null;
			try {
				fileOut = new FileOutputStream(filePath);
				fileOut.write(params[0].mData);
			} catch (Exception e) {
				MyLog.d("save thumbnail error:" + e);
			} finally {
				if (fileOut != null) {
					try {
						fileOut.close();
					} catch (IOException e) {
					}
				}
			}

			SessionIDNioFileInfo ret = new SessionIDNioFileInfo(
					params[0].mSessionID, params[0].mFileInfo);
			return ret;
		}

		@Override
		protected void onPostExecute(SessionIDNioFileInfo result) {
			// Results from an earlier connection are dropped.
			if (result.mSessionID == mConnectionSessionID) {
				notifyThumbnailSuccess(result.mFileInfo);
			}
		}
	}

	/**
	 * Copies the thumbnail path onto the map's own item, whose NioFileInfo may be a different
	 * object from the one written, and then tells file listeners.
	 */
	private void notifyThumbnailSuccess(NioFileInfo fileInfo) {
		ShareItem shareItem = mAllShareItemMap.get(fileInfo.fileID);
		if (shareItem != null && shareItem.mFileInfo != null) {
			shareItem.mFileInfo.receiveFileThumbnail = fileInfo.receiveFileThumbnail;
			mAllShareItemMap.put(fileInfo.fileID, shareItem);
			for (ShareCircleFileListener listener : mTransferListeners) {
				if (listener != null) {
					listener.onThumbnailReceiveSuccess(shareItem);
				}
			}
		}
	}

	private static class SessionIDNioFileInfoByte {
		public final long mSessionID;
		public final NioFileInfo mFileInfo;
		/**
		 * Not final, because the thumbnail task replaces it with the rotated image.
		 */
		public byte[] mData;

		public SessionIDNioFileInfoByte(long sessionID, NioFileInfo fileInfo,
				byte[] data) {
			mSessionID = sessionID;
			mFileInfo = fileInfo;
			mData = data;
		}
	}

	public List<SendItem> getSendItemList() {
		// When no list has been set, a new empty list is returned each time, so additions to it
		// are not kept.
		return resourceList == null ? new ArrayList<SendItem>() : resourceList;
	}

	public long getApCreatorSessionID() {
		return mApCreatorSessionID;
	}

	public long getConnectionSessionID() {
		return mConnectionSessionID;
	}

	public int getState() {
		return mState;
	}

	/**
	 * STATE_AP_STOPED, STATE_DISCONNECTED and any unknown value fall to the default and read as
	 * "error state".
	 */
	public String getStateStr() {
		String stateStr;
		switch (mState) {
		case STATE_IDLE:
			stateStr = "idle";
			break;
		case STATE_SEARCHING:
			stateStr = "searching...";
			break;
		case STATE_AP_CREATING:
			stateStr = "ap_creating...";
			break;
		case STATE_AP_CREATED:
			stateStr = "ap_created!";
			break;
		case STATE_AP_STOPING:
			stateStr = "ap_stopping...";
			break;
		case STATE_CONNECTING:
			stateStr = "connecting...";
			break;
		case STATE_CONNECTED:
			stateStr = "connected!";
			break;
		case STATE_DISCONNECTING:
			stateStr = "disconnecting...";
			break;
		default:
			stateStr = "error state";
			break;
		}
		return stateStr;
	}

	@Override
	public void onPrepareSendFile(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
	}

	@Override
	public void onPrepareReceiveFile(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
	}
}
