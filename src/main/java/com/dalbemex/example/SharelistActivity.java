/*
 * Lists the share circles found by a scan and lets the user cancel out of the screen. onCreate
 * registers this activity as a callback on the shared NioService instance and starts a scan; each
 * onShareCirclesFound call rebuilds the adapter's items from the found circles; onDestroy
 * unregisters the callback. Every other callback has an empty body, and acceptFile returns false.
 */
package com.dalbemex.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nearfield.dao.ShareCircleInfo;
import com.dalbemex.nio.dao.NioFileInfo;
import com.dalbemex.nio.dao.message.NioMessage;
import com.dalbemex.wifi.dao.ApShareCircleInfo;
import com.qihoo360.feichuan.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import unnamed.NioCallback;
import unnamed.NioService;
import unnamed.ShareCancelClickListener;
import unnamed.ShareCircleAdapter;
import unnamed.ShareCircleCallback;
import unnamed.ShareCircleItem;

public class SharelistActivity extends Activity implements NioCallback {
	/**
	 * Obtained from NioService.getInstance(), so it is a shared object not created or owned by
	 * this activity.
	 */
	private NioService circleManager;
	private ListView shareListView;
	private Button cancelButton;
	private ShareCircleAdapter shareAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharelist);
		shareListView = (ListView) findViewById(R.id.sharelist);
		cancelButton = (Button) findViewById(R.id.sharelistcancel);
		// The adapter gets a ShareCircleCallback built around this activity, so item actions reach
		// it through that callback.
		shareAdapter = new ShareCircleAdapter(new ShareCircleCallback(this),
				this);
		shareListView.setAdapter(shareAdapter);
		cancelButton.setOnClickListener(new ShareCancelClickListener(this));

		circleManager=NioService.getInstance();
		// The callback is added before startScan so that results of this scan can be delivered to
		// this activity.
		circleManager.addCallback(this);
		circleManager.startScan();
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy because the shared service is not owned by this activity
		// and would otherwise keep a reference to it and go on calling it.
		circleManager.removeCallback(this);
		super.onDestroy();
	}

	/**
	 * Gives code outside the class access to the private service reference.
	 */
	public static NioService getShareCircleManager(SharelistActivity sharelistActivity) {
		return sharelistActivity.circleManager;
	}

	@Override
	public final void onShareCircleUserJoined(long shareCircelID, NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onShareCircleUserProgress(long shareCircelID, NioUserInfo nioUserInfo, int progress) {

	}

	@Override
	public final void onShareCircleState(long shareCircelID, int state) {

	}

	@Override
	public final void onShareCircleInfo(long shareCircelID, ShareCircleInfo shareCircleInfo) {

	}

	@Override
	public final void onShareCircleCreateFailed(long shareCircelID) {

	}

	@Override
	public final void onShareCircleCreated(long shareCircelID) {

	}

	@Override
	public final void onShareCirclesFound(Collection circles) {
		// A new list is built on every call, so circles missing from a later scan drop out of the
		// view instead of piling up.
		List items = new ArrayList();
		Iterator i = circles.iterator();
		while (i.hasNext()) {
			// one list item per found circle
			ShareCircleItem item = new ShareCircleItem();
			// Each element is cast to ApShareCircleInfo; an element of any other type throws
			// ClassCastException and stops the update.
			item.circleInfo = (ApShareCircleInfo) i.next();
			items.add(item);
		}
		// The items field is replaced outright, and notifyDataSetChanged is needed so the ListView
		// redraws from the new list.
		shareAdapter.items = items;
		shareAdapter.notifyDataSetChanged();
	}

	@Override
	public final void onWifiApStarted() {

	}

	@Override
	public final void onWifiApStopped() {

	}

	@Override
	public final void onShareCircleUserLeft(long shareCircelID, NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onWifiConnected() {

	}

	@Override
	public final void onShareCircleUserAccepted(long shareCircelID, NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onShareCircleJoined(long shareCircelID) {

	}

	@Override
	public final void onWifiDisconnected() {

	}

	@Override
	public final void onShareCircleUserRejected(long shareCircelID, NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onShareCircleJoinFailed(long shareCircelID) {

	}

	@Override
	public final void onScanStarted() {

	}

	@Override
	public final void onShareCircleClosed(long shareCircelID) {

	}

	@Override
	public final void onScanFinished() {

	}

	@Override
	public final void onShareCircleLeft(long shareCircelID) {

	}

	@Override
	public final void onUserIdChanged(String userId) {

	}

	@Override
	public final void onServerStarted() {

	}

	@Override
	public final void onServerStopped() {

	}

	@Override
	public final void onClientStarted() {

	}

	@Override
	public final void onMessageReceived(NioMessage nioMessage) {

	}

	@Override
	public final void onFileListReceived(NioUserInfo nioUserInfo, List files) {

	}

	@Override
	public final void onThumbnailReceived(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo,
			byte[] thumbnailData) {

	}

	@Override
	public final void onUserConnected(NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onUserDisconnected(NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onUserOnline(NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onFileSendFinished(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {

	}

	@Override
	public final void onFileSendProgress(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo,
			int fileSize, float sentSize, long averageSpeed) {

	}

	@Override
	public final void onFileReceiveProgress(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo,
			int fileSize, float receiveSize, long averageSpeed) {

	}

	@Override
	public final void onFileSendFailed(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {

	}

	@Override
	public final void onFileSendCancelled(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {

	}

	@Override
	public final void onFileSendStarted(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {

	}

	@Override
	public final void onFileReceiveStarted(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {

	}

	@Override
	public final void onUserOffline(NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onSendStarted(NioUserInfo nioUserInfo) {

	}

	@Override
	public final boolean acceptFile(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {
		// Returns false for every user and file.
		return false;
	}

	@Override
	public final void onSendFinished(NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onReceiveStarted(NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onFileReceiveFinished(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {

	}

	@Override
	public final void onFileReceiveFailed(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {

	}

	@Override
	public final void onFileReceiveCancelled(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {

	}

	@Override
	public final void onReceiveFinished(NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onClientStopped() {

	}

	@Override
	public final void onUserInfoReceived(byte[] userInfo) {

	}

	@Override
	public final void onSendCancelled(NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onReceiveCancelled(NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onUserInfoUpdated(NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onFileSendPaused(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {

	}

	@Override
	public final void onFileReceivePaused(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {

	}

}
