/*
 * Runs a sample peer-to-peer file exchange. onCreate sets up the NioService singleton, registers
 * this activity as its callback, and hands this activity to a listener object on each button.
 * Service callbacks arrive here. Most of them become Message objects, each with its own what code
 * and often a TransferProgress payload, posted to a TransferHandler built on the main looper. The
 * static accessors at the end are how the listener, task and handler classes read or change this
 * activity's private fields. The service is initialised in onCreate before any other use and
 * released in onDestroy.
 */
package com.dalbemex.example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nearfield.dao.ShareCircleInfo;
import com.dalbemex.nearfield.util.SDKLog;
import com.dalbemex.nio.dao.NioFileInfo;
import com.dalbemex.nio.dao.message.NioMessage;
import com.dalbemex.nio.util.NioUtil;
import com.dalbemex.wifi.dao.ApShareCircleInfo;
import com.qihoo360.feichuan.R;
import com.qihoo360.xysdk.wifi.util.GlobalThread;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.CancelAllClickListener;
import unnamed.CircleClientClickListener;
import unnamed.ClientStartTask;
import unnamed.FileListAdapter;
import unnamed.NioCallback;
import unnamed.NioService;
import unnamed.OpenWifiListClickListener;
import unnamed.CircleSendFileClickListener;
import unnamed.SendFileListTask;
import unnamed.CircleServerClickListener;
import unnamed.TransferHandler;
import unnamed.TransferProgress;

/**
 * SDK接入示例代码：传输功能
 */
public class TransferSampleActivity extends Activity implements NioCallback {
	/**
	 * Public so other classes can reach it directly. It is built with the handler, so the adapter
	 * and the callbacks below share one message target.
	 */
	public FileListAdapter fileAdapter;
	/**
	 * Created in onCreate on the main looper. Progress, list and connection callbacks post here
	 * instead of changing views themselves.
	 */
	private TransferHandler handler;
	// SDK能力
	private NioService nioService;

	// 界面按钮&文字显示
	private Button serverButton;
	private Button clientButton;
	private Button sendFileButton;
	private Button cancelAllButton; // 取消所有传文件传输
	/**
	 * Shows the text passed to onWifiInfo.
	 */
	private TextView wifiInfoTip;

	// 文件列表
	private ListView fileListView;

	/**
	 * Set to this activity in onCreate and handed out by getContext.
	 */
	private Context context;
	// 是否退出应用
	private boolean destroyed = false;
	// 是否正在连接
	private boolean connected = false;
	// 准备好进行下一步操作
	private boolean ready = false;

	// 当前状态
	private int transferState;

	// Wifi列表页面需要
	private int selectWifiRequestCode = 16;
	/**
	 * Only onActivityResult replies whose request code equals selectWifiRequestCode (16, also
	 * returned by getRequestCode) are acted on.
	 */
	private Button openWifiListButton;

	// 目标设备用户信息
	private NioUserInfo remoteUser;

	// 接收到的待发送列表
	private List fileInfoList;

	/**
	 * The order of steps here matters. The service is initialised and given app info before
	 * getLocalUser is read for the nickname. The callback is registered before any button can
	 * start a server or client. The handler must exist before the adapter, which takes it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_sendlist);

		nioService = NioService.getInstance();
		nioService.init(this, "T26T-", "TransferSampleActivity", "1.0");

		nioService.setAppInfo("SDKSample", "测试员001");
		// Copies the nickname the service reports for the local user into the static AP circle
		// info, after setAppInfo has run.
		ApShareCircleInfo.setLocalNickName(nioService.getLocalUser().nickName);
		// 设置监听
		nioService.setCallback(this);

		SDKLog.info("-------- init ok --------");

		handler = new TransferHandler(this, getMainLooper());
		fileAdapter = new FileListAdapter(this, handler);

		// 方便获取界面按钮
		serverButton = (Button) this.findViewById(R.id.lb_server);
		clientButton = (Button) this.findViewById(R.id.mb_client);
		wifiInfoTip = (TextView) this.findViewById(R.id.wifiinfotip);
		sendFileButton = (Button) this.findViewById(R.id.rb_sendfile);
		cancelAllButton = (Button) this.findViewById(R.id.cancel_all);
		openWifiListButton = (Button) this.findViewById(R.id.openwifilist);
		fileListView = (ListView) this.findViewById(R.id.file_list);
		fileListView.setAdapter(fileAdapter);
		this.findViewById(R.id.disconnectserver);
		this.findViewById(R.id.sendmessage);
		sendFileButton.setEnabled(true);
		// Set to true here, before any listener is attached; isReady and setReady expose it.
		ready = true;

		context = this;

		// Each listener is given this activity. The static accessors below give access to the
		// private fields.
		serverButton.setOnClickListener(new CircleServerClickListener(this));
		clientButton.setOnClickListener(new CircleClientClickListener(this));
		sendFileButton.setOnClickListener(new CircleSendFileClickListener(this));
		cancelAllButton.setOnClickListener(new CancelAllClickListener(this));
		openWifiListButton.setOnClickListener(new OpenWifiListClickListener(this));
	}

	/**
	 * Registers this activity as callback again on every resume, not only in onCreate.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		nioService.setCallback(this);
	}

	/**
	 * Marks the activity destroyed, as seen through isDestroyed, then releases the service. No
	 * service call should follow this.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		this.destroyed = true;

		// 释放所有资源
		nioService.release();
	}

	/**
	 * Handles only a RESULT_OK reply to selectWifiRequestCode. The extras are expected to carry an
	 * ApShareCircleInfo under SELECTED_SSID.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == selectWifiRequestCode) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				ApShareCircleInfo apShareCircle = (ApShareCircleInfo) bundle.get("SELECTED_SSID");
				SDKLog.info("SSID: " + apShareCircle.ssid);

				// 创建client，连接到server的TCP
				clientButton.setText(R.string.clientstarted);
				// The server role is locked while the client connects. onConnectFailed turns it
				// back on and restores the client button text.
				serverButton.setEnabled(false);
				
				// 点对点连接
				nioService.connect(System.currentTimeMillis(), apShareCircle);
			}
		}
	}

	/**
	 * Builds a fixed list of seven NioFileInfo entries from files under NioUtil.rootPath +
	 * "/source/", passes it to the service for remoteUser, and shows it in the adapter. Two names
	 * appear twice, so only five distinct files are listed. fileSize comes from File.length(),
	 * which is 0 for a file that does not exist. remoteUser must already be set by onConnected or
	 * onPeerConnected.
	 */
	public final void sendSampleFiles() {
		List<NioFileInfo> fileSendList = new ArrayList<NioFileInfo>();

		// 测试send文件（根据实际目录编写）
		NioFileInfo nioFileInfo = null;
		ready = true;

		nioFileInfo = new NioFileInfo();
		nioFileInfo.sendFileName = "HUAWEI_ SUPER.mp4";
		nioFileInfo.sendFileFullPath = NioUtil.rootPath + "/source/" + nioFileInfo.sendFileName;
		nioFileInfo.sendFileThumbnail = Environment.getExternalStorageDirectory().getPath() + "/dcim/camera/11.png";
		// Only this entry sets receiveFileFullPath; the other six leave it unset.
		nioFileInfo.receiveFileFullPath = "/nearfield/custom/huawei.mp4";
		nioFileInfo.fileSize = new File(nioFileInfo.sendFileFullPath).length();
		fileSendList.add(nioFileInfo);

		nioFileInfo = new NioFileInfo();
		nioFileInfo.sendFileName = "amap.apk";
		nioFileInfo.sendFileFullPath = NioUtil.rootPath + "/source/" + nioFileInfo.sendFileName;
		nioFileInfo.sendFileThumbnail = Environment.getExternalStorageDirectory().getPath() + "/dcim/camera/11.png";
		nioFileInfo.fileSize = new File(nioFileInfo.sendFileFullPath).length();
		fileSendList.add(nioFileInfo);

		nioFileInfo = new NioFileInfo();
		nioFileInfo.sendFileName = "他不懂.mp3";
		nioFileInfo.sendFileFullPath = NioUtil.rootPath + "/source/" + nioFileInfo.sendFileName;
		nioFileInfo.sendFileThumbnail = Environment.getExternalStorageDirectory().getPath() + "/dcim/camera/11.png";
		nioFileInfo.fileSize = new File(nioFileInfo.sendFileFullPath).length();
		fileSendList.add(nioFileInfo);

		nioFileInfo = new NioFileInfo();
		nioFileInfo.sendFileName = "1.mp4";
		nioFileInfo.sendFileFullPath = NioUtil.rootPath + "/source/" + nioFileInfo.sendFileName;
		nioFileInfo.sendFileThumbnail = Environment.getExternalStorageDirectory().getPath() + "/dcim/camera/11.png";
		nioFileInfo.fileSize = new File(nioFileInfo.sendFileFullPath).length();
		fileSendList.add(nioFileInfo);

		nioFileInfo = new NioFileInfo();
		nioFileInfo.sendFileName = "wp_20140419.mp4";
		nioFileInfo.sendFileFullPath = NioUtil.rootPath + "/source/" + nioFileInfo.sendFileName;
		nioFileInfo.sendFileThumbnail = Environment.getExternalStorageDirectory().getPath() + "/dcim/camera/11.png";
		nioFileInfo.fileSize = new File(nioFileInfo.sendFileFullPath).length();
		fileSendList.add(nioFileInfo);

		nioFileInfo = new NioFileInfo();
		nioFileInfo.sendFileName = "HUAWEI_ SUPER.mp4";
		nioFileInfo.sendFileFullPath = NioUtil.rootPath + "/source/" + nioFileInfo.sendFileName;
		nioFileInfo.sendFileThumbnail = Environment.getExternalStorageDirectory().getPath() + "/dcim/camera/11.png";
		nioFileInfo.fileSize = new File(nioFileInfo.sendFileFullPath).length();
		fileSendList.add(nioFileInfo);

		nioFileInfo = new NioFileInfo();
		nioFileInfo.sendFileName = "wp_20140419.mp4";
		nioFileInfo.sendFileFullPath = NioUtil.rootPath + "/source/" + nioFileInfo.sendFileName;
		nioFileInfo.sendFileThumbnail = Environment.getExternalStorageDirectory().getPath() + "/dcim/camera/11.png";
		nioFileInfo.fileSize = new File(nioFileInfo.sendFileFullPath).length();
		fileSendList.add(nioFileInfo);

		// 调用——发送文件
		nioService.sendFiles(this.remoteUser, fileSendList);
		// The adapter is cleared, then refilled with the same list tagged 17, the value stored in
		// transferState below.
		fileAdapter.clear();
		fileAdapter.addFileList(this.remoteUser, fileSendList, 17);
		fileAdapter.notifyDataSetChanged();

		// transferState keeps 17 until setTransferState is called, which writes 18.
		transferState = 17;
		cancelAllButton.setText(getResources().getString(R.string.cancelallsendfiles));
	}

	@Override
	public final void onUserListUpdated(Collection collection) {
	}

	@Override
	public final void onServerStarted(long sessionID, ShareCircleInfo shareCircle) {
		// Hands the handler the local uni_id and a server IP, then posts code 0. The IP is read
		// from a system property, with the same address as default when the property is unset.
		handler.uniId = nioService.getLocalUser().uni_id;
		handler.serverIp = System.getProperty("host.192.168.43.1", "192.168.43.1");
		handler.sendEmptyMessage(0);
	}

	@Override
	public final void onServerStarting(long sessionID) {
		// 点击"AP"，开启服务的回调函数
	}

	/**
	 * Undoes the server side: the client role becomes available again and connected, which
	 * isConnected reports, is cleared.
	 */
	@Override
	public final void onServerStopped(long sessionID) {
		// 点击"关闭AP"，关闭服务的回调函数
		serverButton.setText(R.string.server);
		clientButton.setEnabled(true);
		this.connected = false;
	}

	@Override
	public final void onApListReceived(long id) {
		// Client侧，获取到的服务端AP列表
	}

	@Override
	public final void onApConnectFailed(long id) {
		// Client侧，连接AP失败
	}

	/**
	 * remoteUser is stored before code 257 is posted, so anything the handler triggers can already
	 * send to this peer.
	 */
	@Override
	public final void onConnected(NioUserInfo remote) {
		// WiFi连接上对方
		this.remoteUser = remote;
		// 更新连接成功显示
		handler.sendEmptyMessage(257);
	}

	@Override
	public final void onPeerStatus(long sessionId, NioUserInfo remote, int status) {
	}

	@Override
	public final void onSessionEvent(long sessionId) {

	}

	/**
	 * Stores the peer, then runs ClientStartTask on the shared GlobalThread executor rather than
	 * in this callback.
	 */
	@Override
	public final void onPeerConnected(long sessionId, NioUserInfo remote) {
		// 对方已经连接成功，可以通过UserInfo得到对方的信息，比如IP地址
		this.remoteUser = remote;

		GlobalThread.getExecutor().execute(new ClientStartTask(this));
	}

	/**
	 * Reverses what onActivityResult did before connecting: restores the client text and
	 * re-enables the server button.
	 */
	@Override
	public final void onConnectFailed(long sessionId, int errorCode) {
		// 双方协商时，通过角色判断，出现的角色不匹配，比如双方都是服务端
		clientButton.setText(R.string.client);
		serverButton.setEnabled(true);
	}

	@Override
	public final void onSessionFinished(long sessionId) {
	}

	@Override
	public final void onReceiveReady() {
		// 接收文件，准备工作已绪，同步方式
	}

	@Override
	public final void onTcpFailed() {
		// 建立TCP失败
	}

	@Override
	public final void onReceivePrepareFailed() {
		// 开启接收文件准备工作失败
	}

	@Override
	public final void onAppNameMismatch() {
		// APP名字不一致
	}

	@Override
	public final void onVersionMismatch() {
		// 版本号不一致
	}

	@Override
	public final void onNoTransferHost() {
		// 没有文件传输主机，无法进行文件传输
	}

	/**
	 * Sets the view directly, unlike the callbacks that post to the handler.
	 */
	@Override
	public final void onWifiInfo(String strInfo) {
		this.wifiInfoTip.setText(strInfo);
	}

	@Override
	public final void onRetryLimitReached() {
		// 尝试连接服务器次数超过上限，自动尝试连接失败（服务器端）
	}

	@Override
	public final void onStorageFull() {
		// 本地存储空间不足
	}

	@Override
	public final void onSessionClosed() {

	}

	@Override
	public final void onMessage(NioMessage message) {

	}

	/**
	 * Keeps the SDK's list in fileInfoList and posts a copy with code 4097 for display. It then
	 * accepts the files through receiveFiles and starts SendFileListTask for the same remote. The
	 * copy is shallow: it is a separate list that holds the same element objects.
	 */
	@Override
	public final void onFileListReceived(final NioUserInfo remote, List fileReceiveList) {
		// 成功接收待发送文件列表，同步方式

		this.fileInfoList = fileReceiveList;
		// 复制一份列表交给界面显示
		List fileListCopy = new ArrayList();
		// Elements are copied by reference, one for one, in order.
		for (Object nioFileInfo : fileReceiveList) {
			fileListCopy.add(nioFileInfo);
		}

		Message message = new Message();
		message.what = 4097;
		message.obj = fileListCopy;
		handler.sendMessage(message);

		try {
			// receiveFiles 不声明 IOException，此分支使下面的 catch 合法
			if (false) {
				throw (IOException) null;
			}
			nioService.receiveFiles(remote, fileReceiveList);
		} catch (IOException e) {
			SDKLog.error(Log.getStackTraceString(e));
		}

		// Runs on its own new thread, not on the GlobalThread executor used elsewhere.
		new Thread(new SendFileListTask(this, remote)).start();
	}

	/**
	 * Writes the thumbnail bytes to fileID + ".bmp" under NioUtil.thumbnailPath, so fileID 42
	 * gives "42.bmp". It then posts code 4112 with the id in the data bundle and the path in obj.
	 * A write failure is only logged, and the message is still posted with the path.
	 */
	@Override
	public final void onFileThumbnailReceived(final NioUserInfo remote, final NioFileInfo fileInfo, final byte[] fileThumb) {
		// 图片的缩略图，写入本地文件
		try {
			RandomAccessFile randomFile = NioUtil.openRandomAccessFile(NioUtil.thumbnailPath, fileInfo.fileID + ".bmp", "rw");
			try {
				randomFile.write(fileThumb);
			} finally {
				// Closes the file even when write throws, before the outer catch logs the error.
				randomFile.close();
			}
		} catch (IOException e) {
			SDKLog.error(Log.getStackTraceString(e));
		}

		Message message = new Message();
		message.what = 4112;
		// The id goes whole in the data: it is wider than an int (time + hash).
		message.getData().putLong("fileID", fileInfo.fileID);
		message.obj = NioUtil.thumbnailPath + fileInfo.fileID + ".bmp";
		handler.sendMessage(message);
	}

	@Override
	public final void onAllFilesReceived(NioUserInfo remote) {
		// 所有文件接收完成
	}

	/**
	 * Accepts every request, whatever the remote or file.
	 */
	@Override
	public final boolean onRequestSendFile(final NioUserInfo remote, final NioFileInfo recvFile) {
		SDKLog.info("Activity - onRequestSendFile - sessionID");

		// 返回true表示允许发送文件
		return true;
	}

	@Override
	public final void onUserUpdated(NioUserInfo remote) {
	}

	@Override
	public final void onWifiDirectDisconnected(NioUserInfo remote) {
		// Wi-Fi直连断开
	}

	@Override
	public final void onSendFileRejected(NioUserInfo remote, NioFileInfo fileInfo) {

	}

	/**
	 * Posts code 4096 with the file and its full size; status and rate are not set here.
	 */
	@Override
	public final void onTransferBegin(final NioUserInfo remote, final NioFileInfo sendFile) {
		// 文件传输开始

		Message message = new Message();
		TransferProgress progress = new TransferProgress();
		message.what = 4096;

		progress.fileInfo = sendFile;
		progress.size = sendFile.fileSize;

		message.obj = progress;
		handler.sendMessage(message);
	}

	/**
	 * Each progress report becomes a new Message with code 4113 carrying status, rate and size.
	 * onReceiveProgress does the same with 4114, so the two directions use different codes.
	 */
	@Override
	public final void onSendProgress(final NioUserInfo remote, final NioFileInfo sendFile, int result, float rate,
			long fileSize) {
		// 文件传输中
		Message message = new Message();
		TransferProgress progress = new TransferProgress();
		message.what = 4113;

		progress.fileInfo = sendFile;
		progress.status = result;
		progress.rate = rate;
		progress.size = fileSize;

		message.obj = progress;
		handler.sendMessage(message);
	}

	@Override
	public final void onTransferPaused(NioUserInfo remote, NioFileInfo fileInfo) {
	}

	@Override
	public final void onTransferResumed(NioUserInfo remote, NioFileInfo fileInfo) {
		// 文件传输不暂停
	}

	/**
	 * Uses code 4115, the same as onReceiveDone, so completion is posted alike for sending and
	 * receiving.
	 */
	@Override
	public final void onSendDone(final NioUserInfo remote, final NioFileInfo sendFile) {
		// 文件传输完成
		Message message = new Message();
		TransferProgress progress = new TransferProgress();
		message.what = 4115;

		progress.fileInfo = sendFile;

		message.obj = progress;
		handler.sendMessage(message);
	}

	@Override
	public final void onUserConnected(NioUserInfo remote) {
		// 用户连接成功
	}

	@Override
	public final void onUserLost(NioUserInfo remote) {
		// Posts 4116, the same code as onUserDisconnected, so losing a user and a disconnect are
		// reported alike.
		handler.sendEmptyMessage(4116);
	}

	@Override
	public final void onTransferError(NioUserInfo remote, NioFileInfo fileInfo) {
		// 文件传输异常

	}

	@Override
	public final void onReceiveFileList(NioUserInfo remote, NioFileInfo fileInfo) {
		SDKLog.info("Activity - onReceiveFileList");
		// 收到远程文件信息列表
	}

	@Override
	public final void onReceiveProgress(final NioUserInfo remote, final NioFileInfo recvFile, int result, float rate, long fileSize) {
		// 文件接收中
		Message message = new Message();
		TransferProgress progress = new TransferProgress();
		message.what = 4114;

		progress.fileInfo = recvFile;
		progress.status = result;
		progress.rate = rate;
		progress.size = fileSize;

		message.obj = progress;
		handler.sendMessage(message);
	}

	@Override
	public final void onReceiveCanceled(NioUserInfo remote, NioFileInfo fileInfo) {

	}

	@Override
	public final void onSendCanceled(NioUserInfo remote, NioFileInfo fileInfo) {

	}

	@Override
	public final void onReceiveDone(NioUserInfo remote, final NioFileInfo receiveFile) {
		// 文件接收完成
		Message message = new Message();
		TransferProgress progress = new TransferProgress();
		message.what = 4115;

		progress.fileInfo = receiveFile;
		message.obj = progress;
		handler.sendMessage(message);
	}

	@Override
	public final void onUserDisconnected(NioUserInfo remote) {
		// 用户断开连接
		handler.sendEmptyMessage(4116);
	}

	@Override
	public final void onUserRejected(NioUserInfo remote) {

	}

	@Override
	public final void onServiceClosed() {

	}

	@Override
	public final void onDataReceived(byte[] data) {

	}

	@Override
	public final void onUserAdded(NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onUserRemoved(NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onUserBlocked(NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onPeerDisconnected(long sessionId, NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onPeerRejected(long sessionId, NioUserInfo nioUserInfo) {

	}

	@Override
	public final void onPeerTimeout(long sessionId, NioUserInfo nioUserInfo) {

	}

	/**
	 * Always returns false.
	 */
	public static boolean isTestMode() {
		return false;
	}

	public static Context getContext(TransferSampleActivity tsa) {
		return tsa.context;
	}

	public static boolean isDestroyed(TransferSampleActivity tsa) {
		return tsa.destroyed;
	}
	
	/**
	 * Always returns true, the value just written.
	 */
	public static boolean markDestroyed(TransferSampleActivity tsa) {
		tsa.destroyed = true;
		return tsa.destroyed;
	}

	public static boolean isConnected(TransferSampleActivity tsa) {
		return tsa.connected;
	}

	/**
	 * Returns the value just stored.
	 */
	public static boolean setConnected(TransferSampleActivity tsa, boolean connected) {
		tsa.connected = connected;
		return tsa.connected;
	}
	
	public static boolean isReady(TransferSampleActivity tsa) {
		return tsa.ready;
	}

	public static boolean setReady(TransferSampleActivity tsa, boolean ready) {
		tsa.ready = ready;
		return tsa.ready;
	}

	public static int getTransferState(TransferSampleActivity tsa) {
		return tsa.transferState;
	}

	/**
	 * Takes no new value and always writes 18.
	 */
	public static int setTransferState(TransferSampleActivity tsa) {
		tsa.transferState = 18;
		return tsa.transferState;
	}
	
	public static TransferHandler getHandler(TransferSampleActivity tsa) {
		return tsa.handler;
	}
	
	public static int getRequestCode(TransferSampleActivity tsa) {
		return tsa.selectWifiRequestCode;
	}

	public static Button getClientButton(TransferSampleActivity tsa) {
		return tsa.clientButton;
	}

	public static Button getServerButton(TransferSampleActivity tsa) {
		return tsa.serverButton;
	}
	
	public static Button getCancelAllButton(TransferSampleActivity tsa) {
		return tsa.cancelAllButton;
	}
	
	public static Button getSendFileButton(TransferSampleActivity tsa) {
		return tsa.sendFileButton;
	}
	
	public static NioUserInfo getRemoteUser(TransferSampleActivity tsa) {
		return tsa.remoteUser;
	}
	
	public static List getFileInfoList(TransferSampleActivity tsa) {
		return tsa.fileInfoList;
	}
	
	public static TextView getWifiInfoTip(TransferSampleActivity tsa) {
		return tsa.wifiInfoTip;
	}
	
	public static NioService getNioService(TransferSampleActivity tsa) {
		return tsa.nioService;
	}
}
