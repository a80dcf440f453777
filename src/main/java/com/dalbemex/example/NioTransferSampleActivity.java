/*
 * Drives a sample Wi-Fi file transfer screen where one device opens a hotspot as server and
 * another joins it as client, then exchanges a file list, thumbnails and files through an
 * NioSendManager. Transfer events arrive through the NioCallback methods, and the few that matter
 * are turned into Message objects posted to uiHandler, which updates the list shown by
 * fileListAdapter. currentFiles is shared state: onFileListReceived stores it and onUserConnected
 * later sends it to the joining user. onCreate must run before any static helper, because it
 * creates sendManager, uiHandler, wifiManager and the buttons those helpers use.
 */
package com.dalbemex.example;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nearfield.dao.ShareCircleInfo;
import com.dalbemex.nearfield.util.SDKLog;
import com.dalbemex.nio.dao.NioFileInfo;
import com.dalbemex.nio.dao.message.NioMessage;
import com.dalbemex.nio.util.NioUtil;
import com.dalbemex.wifi.WifiApManagerAdmin;
import com.qihoo360.feichuan.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.NioCancelAllClickListener;
import unnamed.ClientClickListener;
import unnamed.ClientStartHandler;
import unnamed.FileEventMessage;
import unnamed.FileListAdapter;
import unnamed.NioCallback;
import unnamed.NioSendManager;
import unnamed.NioOpenWifiListClickListener;
import unnamed.SendFileClickListener;
import unnamed.ServerClickListener;
import unnamed.ServerStartHandler;
import unnamed.UiHandler;

public class NioTransferSampleActivity extends Activity implements NioCallback {

	/**
	 * Holds this activity itself, set in onCreate; the Wi-Fi manager and the handlers built in
	 * startServer and startClient get their Looper from it.
	 */
	private Context context;

	private WifiApManagerAdmin wifiManager;
	private NioSendManager sendManager;
	private UiHandler uiHandler;
	public FileListAdapter fileListAdapter;
	/**
	 * Null until onFileListReceived first runs; it keeps the very list passed in, not a copy, so
	 * onUserConnected sends whatever that list holds at that time.
	 */
	private List currentFiles;

	private Button serverButton;
	private Button clientButton;
	private Button sendFileButton;
	private Button cancelAllButton;
	private Button openWifiListButton;
	private ListView fileListView;
	private boolean destroyed = false;
	/**
	 * serverRunning and clientRunning are set by startServer and startClient; onDestroy reads them
	 * to choose which stop path to run.
	 */
	private boolean serverRunning = false;
	private boolean clientRunning = false;
	private boolean sending = false;
	/**
	 * Only ever 17 after startSending or 18 after cancelSending in this class, and 0 before either
	 * runs.
	 */
	private int sendStatus;
	private TextView wifiInfoTextView;
	private int requestCode = 2012;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_sendlist);
		// sendManager gets this activity as its callback, so the NioCallback methods below are the
		// ones it drives.
		sendManager = new NioSendManager(this);
		// Bound to the main Looper, so messages posted from any callback are handled on the UI
		// thread.
		uiHandler = new UiHandler(this, getMainLooper());
		// The adapter gets uiHandler too, so rows and callbacks share one message queue.
		fileListAdapter = new FileListAdapter(this, uiHandler);
		serverButton = (Button) findViewById(R.id.lb_server);
		clientButton = (Button) findViewById(R.id.mb_client);
		sendFileButton = (Button) findViewById(R.id.rb_sendfile);
		cancelAllButton = (Button) findViewById(R.id.cancel_all);
		openWifiListButton = (Button) findViewById(R.id.openwifilist);
		wifiInfoTextView = (TextView) findViewById(R.id.wifiinfotip);

		fileListView = (ListView) findViewById(R.id.file_list);
		fileListView.setAdapter(fileListAdapter);

		findViewById(R.id.disconnectserver);
		findViewById(R.id.sendmessage);
		context = NioTransferSampleActivity.this;
		wifiManager = new WifiApManagerAdmin(context);

		serverButton.setOnClickListener(new ServerClickListener(this));
		clientButton.setOnClickListener(new ClientClickListener(this));
		sendFileButton.setOnClickListener(new SendFileClickListener(this));
		cancelAllButton.setOnClickListener(new NioCancelAllClickListener(this));
		openWifiListButton.setOnClickListener(new NioOpenWifiListClickListener(
				this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Set before the stop calls so that code reading isDestroyed during shutdown already sees
		// true.
		destroyed = true;

		// Each role is stopped only if it was started; both stopServer and stopClient end in the
		// same sendManager.stop() call.
		if (serverRunning) {
			stopServer();
		}
		if (clientRunning) {
			stopClient();
		}

	}

	private void stopServer() {
		SDKLog.info("Stop Server...");
		sendManager.stop();
	}

	private void stopClient() {
		SDKLog.info("Stop Client...");
		sendManager.stop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public final void onFileListReceived(NioUserInfo nioUserInfo, List files) {
		// The reference is kept for onUserConnected, which resends this list to a later user.
		currentFiles = files;
		// The UI message gets its own list so the handler's data is a separate object from
		// currentFiles and from the list passed to sendFiles.
		List tempFiles = new ArrayList();
		for (Object file : files) {
			tempFiles.add(file);
		}
		// show the copied list in the UI
		Message message = new Message();
		// Posted with code 4097 and the copied list as obj; the meaning of the code is decided by
		// UiHandler.
		message.what = 4097;
		message.obj = tempFiles;
		uiHandler.sendMessage(message);
		// 开始发送
		try {
			// A failure here is only logged; the list stays shown and currentFiles stays set.
			sendManager.sendFiles(nioUserInfo, files);
		} catch (IOException e) {
			SDKLog.error(Log.getStackTraceString(e));
		}
	}

	@Override
	public final void onThumbnailReceived(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo,
			byte[] thumbnailData) {
		// 接收到缩略数据
		try {
			// The thumbnail bytes are saved under the file's ID in NioUtil.rootPath; for fileID
			// 10001 the name is "10001.bmp".
			RandomAccessFile raf = NioUtil.openRandomAccessFile(NioUtil.rootPath,
					nioFileInfo.fileID + ".bmp", "rw");
			// The inner finally closes the file even when write throws, and the outer catch then
			// logs that IOException.
			try {
				raf.write(thumbnailData);
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			SDKLog.error(Log.getStackTraceString(e));
		}

		// Sent even when saving failed, so the handler may get a path to a file that was not
		// written.
		Message message = new Message();
		message.what = 4112;
		// arg1 carries the ID narrowed to int; IDs in the 10000 range used by startSending fit
		// without change.
		message.arg1 = (int) nioFileInfo.fileID;
		// Built by plain string joining, so for fileID 10002 obj is rootPath followed directly by
		// "10002.bmp".
		message.obj = NioUtil.rootPath + nioFileInfo.fileID + ".bmp";
		uiHandler.sendMessage(message);
	}

	@Override
	public final void onUserConnected(NioUserInfo nioUserInfo) {
		// Sends the list most recently stored by onFileListReceived; if none arrived yet,
		// currentFiles is still null.
		sendManager.sendFilesTo(nioUserInfo, NioUtil.rootPath, currentFiles);
	}

	@Override
	public final void onWifiApStarted() {

	}

	@Override
	public final void onShareCirclesFound(Collection collection) {

	}

	@Override
	public final void onWifiApStopped() {

	}

	@Override
	public final void onWifiConnected() {

	}

	@Override
	public final void onWifiDisconnected() {

	}

	@Override
	public final void onScanStarted() {

	}

	@Override
	public final void onScanFinished() {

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
	public final void onFileSendFinished(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {

	}

	@Override
	public final void onFileSendProgress(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo,
			int fileSize, float sentSize, long averageSpeed) {

	}

	@Override
	public final void onFileSendFailed(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {

	}

	@Override
	public final void onFileSendCancelled(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {

	}

	@Override
	public final void onFileSendStarted(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {
		// Both this method and onFileReceiveStarted post code 4115 with a FileEventMessage holding
		// only the file ID, so the handler cannot tell a send start from a receive start.
		Message message = new Message();
		FileEventMessage fileEventMessage = new FileEventMessage();
		message.what = 4115;
		fileEventMessage.fileId = nioFileInfo.fileID;
		message.obj = fileEventMessage;
		uiHandler.sendMessage(message);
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
	public final void onFileReceiveProgress(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo,
			int fileSize, float receiveSize, long averageSpeed) {

	}

	@Override
	public final void onFileReceiveFailed(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {

	}

	@Override
	public final void onFileReceiveCancelled(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {

	}

	@Override
	public final void onFileReceiveStarted(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {
		Message message = new Message();
		FileEventMessage fileEventMessage = new FileEventMessage();
		message.what = 4115;
		fileEventMessage.fileId = nioFileInfo.fileID;
		message.obj = fileEventMessage;
		uiHandler.sendMessage(message);
	}

	@Override
	public final void onUserDisconnected(NioUserInfo nioUserInfo) {
		// An empty message with code 4116; no user details are passed on.
		uiHandler.sendEmptyMessage(4116);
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
	public final void onShareCircleUserLeft(long shareCircelID, NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onShareCircleUserAccepted(long shareCircelID, NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onShareCircleUserRejected(long shareCircelID, NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onFileSendPaused(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {

	}

	@Override
	public final void onFileReceivePaused(NioUserInfo nioUserInfo, NioFileInfo nioFileInfo) {

	}

	@Override
	public final void onShareCircleInfo(long shareCircelID, ShareCircleInfo shareCircleInfo) {

	}

	@Override
	public final void onShareCircleCreated(long shareCircelID) {

	}

	@Override
	public final void onShareCircleCreateFailed(long shareCircelID) {

	}

	@Override
	public final void onShareCircleJoined(long shareCircelID) {

	}

	@Override
	public final void onShareCircleJoinFailed(long shareCircelID) {

	}

	@Override
	public final void onUserOnline(NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onShareCircleUserProgress(long shareCircelID, NioUserInfo nioUserInfo, int progress) {

	}

	@Override
	public final void onShareCircleUserJoined(long shareCircelID, NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onShareCircleClosed(long shareCircelID) {

	}

	@Override
	public final void onShareCircleState(long shareCircelID, int progress) {

	}

	@Override
	public final void onShareCircleLeft(long shareCircelID) {

	}

	/**
	 * These static accessors expose private fields and methods to code outside the class that
	 * holds the activity instance.
	 */
	public static TextView getWifiInfoTextView(
			NioTransferSampleActivity sampleActivity) {
		return sampleActivity.wifiInfoTextView;
	}

	public static Button getSendFileButton(
			NioTransferSampleActivity sampleActivity) {
		return sampleActivity.sendFileButton;
	}

	/**
	 * Builds a fixed list of seven entries with IDs 10000 to 10006, hands it to the send manager
	 * and shows it in the list with status 17.
	 */
	public static void startSending(NioTransferSampleActivity sampleActivity) {
		// 发送文件
		List files = new ArrayList();
		// Marks the activity as sending and relabels the button; resetSending undoes both.
		sampleActivity.sending = true;
		sampleActivity.sendFileButton
				.setText(R.string.sendfilesstarted);

		NioFileInfo fileinfo = new NioFileInfo();
		fileinfo.fileID = 10000;
		fileinfo.sendFileName = "HUAWEI_ SUPER.mp4";
		fileinfo.sendFileFullPath = NioUtil.rootPath
				+ "/HUAWEI_ SUPER.mp4";
		fileinfo.sendFileThumbnail = Environment.getExternalStorageDirectory()
				.getPath() + "/dcim/camera/11.png";

		// File.length() gives 0 when the path does not exist, so a missing file still gets an
		// entry, with size 0.
		fileinfo.fileSize = new File(fileinfo.sendFileFullPath).length();
		files.add(fileinfo);

		fileinfo = new NioFileInfo();
		fileinfo.fileID = 10001;
		fileinfo.sendFileName = "amap.apk";
		fileinfo.sendFileFullPath = NioUtil.rootPath
				+ "/amap.apk";
		fileinfo.sendFileThumbnail = Environment.getExternalStorageDirectory()
				.getPath() + "/dcim/camera/11.png";

		fileinfo.fileSize = new File(fileinfo.sendFileFullPath).length();
		files.add(fileinfo);

		fileinfo = new NioFileInfo();
		fileinfo.fileID = 10002;
		fileinfo.sendFileName = "他不懂.mp3";
		fileinfo.sendFileFullPath = NioUtil.rootPath
				+ "/他不懂.mp3";
		fileinfo.sendFileThumbnail = Environment.getExternalStorageDirectory()
				.getPath() + "/dcim/camera/11.png";

		fileinfo.fileSize = new File(fileinfo.sendFileFullPath).length();
		files.add(fileinfo);

		fileinfo = new NioFileInfo();
		fileinfo.fileID = 10003;
		fileinfo.sendFileName = "1.mp4";
		fileinfo.sendFileFullPath = NioUtil.rootPath
				+ "/1.mp4";
		fileinfo.sendFileThumbnail = Environment.getExternalStorageDirectory()
				.getPath() + "/dcim/camera/11.png";

		fileinfo.fileSize = new File(fileinfo.sendFileFullPath).length();
		files.add(fileinfo);

		
		// This and the next two entries reuse the first entry's path with new IDs, so the same
		// file appears four times, each as a separate item.
		fileinfo = new NioFileInfo();
		fileinfo.fileID = 10004;
		fileinfo.sendFileName = "HUAWEI_ SUPER.mp4";
		fileinfo.sendFileFullPath = NioUtil.rootPath
				+ "/HUAWEI_ SUPER.mp4";
		fileinfo.sendFileThumbnail = Environment.getExternalStorageDirectory()
				.getPath() + "/dcim/camera/11.png";

		fileinfo.fileSize = new File(fileinfo.sendFileFullPath).length();
		files.add(fileinfo);

		
		fileinfo = new NioFileInfo();
		fileinfo.fileID = 10005;
		fileinfo.sendFileName = "HUAWEI_ SUPER.mp4";
		fileinfo.sendFileFullPath = NioUtil.rootPath
				+ "/HUAWEI_ SUPER.mp4";
		fileinfo.sendFileThumbnail = Environment.getExternalStorageDirectory()
				.getPath() + "/dcim/camera/11.png";

		fileinfo.fileSize = new File(fileinfo.sendFileFullPath).length();
		files.add(fileinfo);

		
		fileinfo = new NioFileInfo();
		fileinfo.fileID = 10006;
		fileinfo.sendFileName = "HUAWEI_ SUPER.mp4";
		fileinfo.sendFileFullPath = NioUtil.rootPath
				+ "/HUAWEI_ SUPER.mp4";
		fileinfo.sendFileThumbnail = Environment.getExternalStorageDirectory()
				.getPath() + "/dcim/camera/11.png";

		fileinfo.fileSize = new File(fileinfo.sendFileFullPath).length();
		files.add(fileinfo);

		// A null user is passed here and in the adapter call below.
		sampleActivity.sendManager.addFiles(null, files);
		// The adapter is cleared before adding, so each call replaces the shown list instead of
		// appending to it.
		sampleActivity.fileListAdapter.clear();
		sampleActivity.fileListAdapter.addFiles(null, files, 17);
		sampleActivity.fileListAdapter.notifyDataSetChanged();
		// Stored so getSendStatus reports the same status the rows were added with.
		sampleActivity.sendStatus = 17;
		sampleActivity.cancelAllButton.setText(sampleActivity.getResources()
				.getString(R.string.cancelallsendfiles));

		
	}
	
	public static int cancelSending(NioTransferSampleActivity sampleActivity) {
		// Only the status changes here; no send manager call is made, and the return value is
		// always 18.
		sampleActivity.sendStatus=18;
		return sampleActivity.sendStatus;
	}

	public static Button getCancelAllButton(
			NioTransferSampleActivity sampleActivity) {
		return sampleActivity.cancelAllButton;
	}

	public static NioSendManager getSendManager(
			NioTransferSampleActivity sampleActivity) {
		return sampleActivity.sendManager;
	}

	public static boolean isServerRunning(
			NioTransferSampleActivity sampleActivity) {
		return sampleActivity.serverRunning;
	};

	public static void stopServerFor(NioTransferSampleActivity sampleActivity) {
		sampleActivity.stopServer();
	};

	public static void startServer(NioTransferSampleActivity sampleActivity) {
		SDKLog.info("Start Server...");
		// The flag is set before the hotspot is opened, so isServerRunning is true even while the
		// start is still pending.
		sampleActivity.serverRunning = true;
		sampleActivity.serverButton
				.setText(R.string.serverstarted);
		// Disabling the client button keeps the device from taking both roles from this screen.
		sampleActivity.clientButton.setEnabled(false);
		// The network is reset first so the hotspot starts from a known Wi-Fi state.
		sampleActivity.wifiManager.resetNetwork();
		// The network name and key given here match those startClient passes to connectWifi; the
		// result is delivered to ServerStartHandler on the main Looper.
		sampleActivity.wifiManager
				.openWifiAp("wifiap", "12345678",
						19,
						false,
						new ServerStartHandler(sampleActivity, sampleActivity.context
								.getMainLooper()));
	};
	
	public static boolean isClientRunning(NioTransferSampleActivity sampleActivity) {
		return sampleActivity.clientRunning;
	};
	
	/**
	 * Always returns null.
	 */
	public static NioUserInfo getNullUserInfo() {
		return null;
	}
	
	public static void stopClientFor(NioTransferSampleActivity sampleActivity) {
		sampleActivity.stopClient();
	};
	
	public static void startClient(NioTransferSampleActivity sampleActivity) {
		SDKLog.info("Start Client...");
		// As in startServer, the flag and the button label change before the connection result is
		// known.
		sampleActivity.clientRunning = true;
		sampleActivity.clientButton
				.setText(R.string.clientstarted);
		sampleActivity.serverButton.setEnabled(false);
		// Steps run in this order: reset, turn Wi-Fi on, start a scan, then ask to connect, so the
		// target network can be found by the scan.
		sampleActivity.wifiManager.resetNetwork();
		sampleActivity.wifiManager.openWifi();
		sampleActivity.wifiManager.getWifiAdmin().startWifiScan();
		// The trailing true and the value 19 are passed through to WifiApManagerAdmin unchanged;
		// the outcome goes to ClientStartHandler on the main Looper.
		sampleActivity.wifiManager
				.connectWifi("wifiap", "12345678",
						19,
						new ClientStartHandler(sampleActivity, sampleActivity.context
								.getMainLooper()), true);
	};
	
	public static boolean isSending(NioTransferSampleActivity sampleActivity) {
		return sampleActivity.sending;
	};
	
	public static void resetSending(NioTransferSampleActivity sampleActivity) {
		sampleActivity.sending = false;
		sampleActivity.sendFileButton
				.setText(R.string.sendfiles);
	}
	
	public static int getSendStatus(NioTransferSampleActivity sampleActivity) {
		return sampleActivity.sendStatus;
	}
	
	public static Context getContext(NioTransferSampleActivity sampleActivity) {
		return sampleActivity.context;
	}
	
	public static int getRequestCode(NioTransferSampleActivity sampleActivity) {
		return sampleActivity.requestCode;
	}
	
	public static UiHandler getUiHandler(NioTransferSampleActivity sampleActivity) {
		return sampleActivity.uiHandler;
	}
	
	public static boolean isDestroyed(NioTransferSampleActivity sampleActivity) {
		return sampleActivity.destroyed;
	}
	
	/**
	 * Sets the same flag that onDestroy sets and always returns true.
	 */
	public static boolean markDestroyed(NioTransferSampleActivity sampleActivity) {
		sampleActivity.destroyed = true;
		return sampleActivity.destroyed;
	};
}
