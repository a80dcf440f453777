/*
 * Holds one lazily created instance that wires a Wi-Fi access-point controller and the message
 * processor it owns behind one set of methods. Application commands go to one of the two: user
 * info, messages, file transfer and kick-out go to the processor, and state changes go to the
 * controller. Every controller call passes this object as its callback, so reported events come
 * back through the on-methods here. Those methods log and relay each event to the single
 * application handler, except received text, which is only logged. The expected order is
 * getInstance, then initAppNearfield, then setCallbackHandler, and only then any state, message or
 * file call.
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
import com.dalbemex.wifi.services.WifiApController;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * nearfield组件的统一入口类
 *
 */
public class AppNearfield implements AppApCallback {
	
	/**
	 * Context handed in by initAppNearfield and passed on to the controller's init; it stays null
	 * until that call.
	 */
	private Context context;
	
	/**
	 * Controller for the server, client, search, HTTP-share and idle states; it stays null until
	 * initAppNearfield, so any state or search call made earlier throws NullPointerException.
	 */
	private WifiApController wifiApController;
	
	/**
	 * Processor taken from the controller during initialisation; user-info, messaging, kick-out
	 * and file-transfer calls all go to this one object.
	 */
	private NioProcessor nioProcessor;
	
	/**
	 * The single instance handed out by getInstance, created on first request.
	 */
	private static AppNearfield instance;
	
	/**
	 * Private lock that this class uses only to guard creation of the instance in getInstance.
	 */
	private final static Object APP_CALLBACK_LOCK = new Object();
    
    /**
     * Application handler that each relayed event is passed to; it is null until
     * setCallbackHandler, and any event that arrives before then throws NullPointerException in
     * its on-method.
     */
    private AppApCallback appCallback;
	
	/**
	 * Private, so the only way to get an object is getInstance; all fields stay empty until
	 * initAppNearfield fills them.
	 */
	private AppNearfield() {
		
	}
	
	public static AppNearfield getInstance() {
		// Outer check lets calls skip the lock once the instance exists.
		if(instance == null) {           
            synchronized(APP_CALLBACK_LOCK) {
                // Inner check under the lock: when two threads both saw null outside, the second
                // one to enter finds the object already built and does not create another.
                if(instance == null) {
                    instance = new AppNearfield();
                }
            }
        }
		
		return instance;
	}
	
	/**
	 * 执行组件初始化操作
	 * @param context 上下文
	 * @param appSimpleName 应用信息
	 * @param appAbbr 应用信息
	 * @param appVersion 应用版本号
	 */
	public void initAppNearfield(Context context, String appSimpleName, String appAbbr, String appVersion) {
		// Steps run in a fixed order: store the context, record the app info, initialise the
		// controller with the stored context, then take the processor from the initialised
		// controller.
		this.context = context;
		// App name, abbreviation and version are recorded before the controller is initialised, so
		// they are already set when init runs.
		GlobalData.initAppInfo(appSimpleName, appAbbr, appVersion);
		wifiApController = WifiApController.getInstance();
		wifiApController.init(this.context);
		// Fetched only after init, so the facade holds whatever processor the controller has once
		// initialised and keeps none of its own.
		nioProcessor = wifiApController.getNioProcessor();
	}
	
	/**
	 * 创建本地User信息
	 * @param userId 用户ID
	 * @param nickName 用户昵称
	 * @param headImgId 用户头像ID
	 * @return 创建结果
	 */
	public long createLocalUserInfo(String userId, String nickName, int headImgId) {
		// The processor's long result is returned unchanged; its meaning is set by
		// createProcessorUserInfo.
		return nioProcessor.createProcessorUserInfo(userId, nickName, headImgId);
	}

	/**
	 * 创建本地User信息，用于创建customize的本地userinfo
	 * @param userId
	 * @param nickName
	 * @param headImgId
	 * @param ipAddress
	 * @param port
	 * @return 创建结果
	 */
    public long createLocalUserInfo(String userId, String nickName, int headImgId, String ipAddress, int port) {
        // Same as the three-argument form, but it also hands the given IP address and port to the
        // processor.
        return nioProcessor.createProcessorUserInfo(userId, nickName, headImgId, ipAddress, port);
    }
	
	/**
	 * 更新本地用户信息
	 * @param userId 用户ID
	 * @param nickName 用户昵称
	 * @param headImgId 用户头像ID
	 */
	public void updateLocalUserInfo(String userId, String nickName, int headImgId) {
		// Goes to the processor's user-info update; this facade keeps no copy of the user.
		nioProcessor.updateProcessorUserInfo(userId, nickName, headImgId);
	}
	
	/**
	 * 获取本地用户信息
	 * @return 本地用户信息
	 */
	public NioUserInfo getLocalUserInfo() {
		// Returns what the processor holds as its local user, so it reflects the latest create or
		// update call.
		return nioProcessor.getProcessorUserInfo();
	}
	
	/**
	 * 设置底层网络消息回调处理类
	 * @param apCallback 业务消息回调处理类
	 */
	public void setCallbackHandler(AppApCallback apCallback) {
		// Replaces any earlier handler, so events that arrive afterwards go to the new one;
		// passing null makes later relayed events throw.
		appCallback = apCallback;
	}

	/**
	 * 设置组件发送缓存大小
	 * @param size 发送缓存大小
	 */
	public void setSendMessageBuffer(int size) {
	    // Writes a static field of NioProcessor, so the size is process-wide rather than tied to
	    // this facade's processor; when it takes effect depends on when NioProcessor reads the
	    // field.
	    NioProcessor.MESSAGE_SEND_BUFFER_SIZE = size;
	}
	
	/**
	 * 设置组件接收缓存大小
	 * @param size 接收缓存大小
	 */
	public void setReceiveMessageBuffer(int size) {
	    // Same as the send size: a static field shared by the whole process.
	    NioProcessor.MESSAGE_RECEIVE_BUFFER_SIZE = size;
	}
	
	/**
	 * 设置分享网络服务器状态
	 * @param sessionID 分享会话标识
	 * @param apSharecircleInfo 需要分享的圈子
	 * @param autoStop3G 自动关闭3G网络状态
	 */
	public void setApServerState(long sessionID, ApShareCircleInfo apSharecircleInfo, boolean autoStop3G) {
		// The SSID and share key are generated on the caller's own object before the controller
		// sees it, so the argument is changed in place; a null argument throws here.
		apSharecircleInfo.genSSIDAndShareKey();
		// Passing this as the callback routes the controller's server results to onApServerState*
		// below and from there to appCallback.
		wifiApController.setApServerState(sessionID, apSharecircleInfo, this, autoStop3G);
	}
	
	/**
	 * 设置分享网络客户端状态
	 * @param sessionID 会话标识
	 * @param apSharecircleInfo 需要连接的分享圈子信息
	 * @param autoOpenWifi 自动打开手机WIFI网络添加网络的状态
	 */
	public void setApClientState(long sessionID, ApShareCircleInfo apSharecircleInfo, boolean autoOpenWifi) {
		// Unlike the server case, no SSID or key is generated here; the circle info goes to the
		// controller as given, for example an entry from getFoundShareCircleList.
		wifiApController.setApClientState(sessionID, apSharecircleInfo, this, autoOpenWifi);
	}
	
	/**
	 * 设置搜索分享网络的状态
	 * @param autoOpenWifi 自动打开WIFI网络的标志
	 */
	public void setSearchApShareState(boolean autoOpenWifi) {
		// Without a span, the length of the search is left to the controller.
		wifiApController.setSearchApShareState(this, autoOpenWifi);
	}
	
	/**
	 * 设置搜索分享网络的状态
	 * @param autoOpenWifi
	 * @param searchTimeSpan
	 */
	public void setSearchApShareState(boolean autoOpenWifi, long searchTimeSpan) {
		// The search span is passed through unchanged; results come back through
		// onApSearchNewScanResult and the onApSearchShareState methods.
		wifiApController.setSearchApShareState(this, autoOpenWifi, searchTimeSpan);
	}
	
	/**
	 * 设置HTTP分享网络的状态
	 * @param httpShareInfo HTTP分享信息
	 * @param autoStop3G 自动关闭手机3G网络
	 */
	public void setHttpShareOneFileState(HttpShareInfo httpShareInfo, boolean autoStop3G){
		// HTTP single-file sharing also reports through this object; its outcomes arrive at the
		// onHttpApState methods.
		wifiApController.setHttpShareOneFileState(httpShareInfo, this, autoStop3G);
	}
	
	/**
	 * 设置空闲状态
	 */
	public void setIdleState() {
		// Puts the controller in its idle state, again with this object as the callback for the
		// exit results.
		wifiApController.setIdleState(this);
	}
	
	/**
	 * 断开连接远程用户连接
	 * @param remoteUserinfo 远程用户信息
	 */
	public void kickOutRemoteUser(NioUserInfo remoteUserinfo) {
		// Closing the processor's message channel for that user is the whole of the kick-out;
		// nothing else is done here.
		nioProcessor.closeMessageChannel(remoteUserinfo);
	}
	
	/**
	 * 发送消息
	 * @param toUserInfo 消息目的地用户信息
	 * @param textMessage 文字消息内容
	 */
	public void sendTextMessage(NioUserInfo toUserInfo, String textMessage) {
		// The text goes to the processor as a plain string.
		nioProcessor.sendTextMessage(toUserInfo, textMessage);
	}
	
	/**
	 * 消息发送
	 * @param message 需要发送的消息
	 */
	public void sendMessage(NioMessage message) {
		// A prebuilt message is handed over as is; if sending fails, it is reported through
		// onMessageSendFailed.
		nioProcessor.sendMessage(message);
	}
	
	/**
	 * 发送文件列表
	 * @param remoteUserInfo 远程用户信息
	 * @param fileinfoList 需要发送的文件列表
	 */
	public void sendFilelist(NioUserInfo remoteUserInfo, List<NioFileInfo> fileinfoList) {
        // Offers the list to the remote user; the file data itself moves only after the receiver
        // calls receiveFileInList.
        nioProcessor.sendFilelist(remoteUserInfo, fileinfoList);
    }
	
	/**
	 * 接收在列表上文件的缩略图
	 * @param remoteUserInfo 远程用户信息
	 * @param fileinfoList 在接收列表上的文件列表
	 */
	public void receiveFileThumbnailInList(NioUserInfo remoteUserInfo, List<NioFileInfo> fileinfoList) throws IOException {
		// Any IOException from the processor reaches the caller unchanged; each thumbnail arrives
		// through onReceiveFileThumbnail and the end through onAllFileThumbnailReceiveOK.
		nioProcessor.receiveFileThumbnailInList(remoteUserInfo, fileinfoList);
	} 
	
	/**
	 * 启动文件接收
	 * @param remoteUserInfo 远程用户信息
	 * @param receiveFilePath 接收文件存放的目录
	 * @param toReceiveFileList 待接收的文件列表
	 * @return 接收处理的返回值
	 */
	public long receiveFileInList(NioUserInfo remoteUserInfo, String receiveFilePath, List<NioFileInfo> toReceiveFileList) {
		// The processor's long result is returned unchanged; progress and completion are reported
		// through the on*ReceiveFile callbacks.
		return nioProcessor.receiveFileInList(remoteUserInfo, receiveFilePath, toReceiveFileList);
	}
	
	/**
	 * 取消正在发送的某个文件
	 * @param remoteUserInfo 远程用户信息
	 * @param fileinfo 需要取消的发送文件
	 * @return 文件取消结果
	 */
	public boolean cancelSendOneFile(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		// The boolean comes straight from the processor; confirmation is reported through
		// onSendFileCancelOK.
		return nioProcessor.cancelSendOneFile(remoteUserInfo, fileinfo);
	}
	
	/**
	 * 取消正在发送的所有文件
	 * @param remoteUserInfo 远程用户信息
	 * @return 文件取消结果
	 */
	public boolean cancelAllSendFiles(NioUserInfo remoteUserInfo) {
		// Cancels every outgoing file for this user; results are reported through
		// onAllSendFileCancel and onAllSendFileCancelOK.
		return nioProcessor.cancelAllSendFiles(remoteUserInfo);
	}
	
	/**
	 * 取消接收的文件
	 * @param remoteUserInfo 远程用户信息
	 * @param fileinfo 需要取消接收的文件
	 */
	public void cancelReceiveOneFile(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
	    // Logged at error level only for tracing; the cancel call after it still runs.
	    SDKLog.e("AppNearfield: -- cancelReceiveOneFile");
		nioProcessor.cancelReceiveOneFile(remoteUserInfo, fileinfo);
	}
	
	/**
	 * 取消接收所有的文件
	 * @param remoteUserInfo 远程用户信息
	 */
	public void cancelAllReceiveFiles(NioUserInfo remoteUserInfo) {
		// Cancels every incoming file from this user; results are reported through
		// onAllReceiveFileCancelOK.
		nioProcessor.cancelAllReceiveFiles(remoteUserInfo);
	}
	
	/**
	 * 获取搜索到的网络圈子列表
	 * @return 搜索到的网络圈子列表
	 */
	public Collection<ApShareCircleInfo> getFoundShareCircleList() {
		// Returns whatever collection the controller holds; the same results are also pushed
		// through onApSearchNewScanResult while searching.
		return wifiApController.getFoundShareCircleList();
	}

    /**
     * Each override from here on logs a line and hands the same arguments to appCallback.
     */
    @Override
    public void onApServerStateOK(long sessionID, ShareCircleInfo shareCircleInfo) {
        SDKLog.e("AppNearfiled - onApServerStateOK");
        // The shareCircleInfo the controller reports is what the application gets.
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
        SDKLog.e("AppNearfield: onClientExit");
        appCallback.onClientExit(sessionID, clientUserInfo, exitCode);
    }

    @Override
    public void onApClientStateOK(long sessionID, NioUserInfo serverUserInfo) {
        SDKLog.e("AppNearfield: onApClientStateOK");
        appCallback.onApClientStateOK(sessionID, serverUserInfo);
    }

    @Override
    public void onApClientStateFailed(long sessionID) {
        SDKLog.e("AppNearfield: onApClientStateFailed");
        appCallback.onApClientStateFailed(sessionID);
    }

    @Override
    public void onApClientStateExitOK(long sessionID, int exitCode) {
        SDKLog.e("AppNearfield: onApClientStateExitOK");
        appCallback.onApClientStateExitOK(sessionID, exitCode);
    }

    @Override
    public void onApClientStateExitFailed(long sessionID) {
        SDKLog.e("AppNearfield: onApClientStateExitFailed");
        appCallback.onApClientStateExitFailed(sessionID);
    }

    @Override
    public void onApSearchShareStateOK() {
        SDKLog.e("AppNearfield: onSearchShareStateOK");
        appCallback.onApSearchShareStateOK();
    }

    @Override
    public void onApSearchNewScanResult(Collection<ApShareCircleInfo> scanResultList) {
        SDKLog.e("AppNearfield: onSearchNewScanResult");
        appCallback.onApSearchNewScanResult(scanResultList);
    }

    @Override
    public void onApSearchShareStateFailed() {
        SDKLog.e("AppNearfield: onSearchShareStateFailed");
        appCallback.onApSearchShareStateFailed();
    }

    @Override
    public void onApSearchShareStateExitOK() {
        SDKLog.e("AppNearfield: onSearchShareStateExitOK");
        appCallback.onApSearchShareStateExitOK();
    }

    @Override
    public void onApSearchShareStateExitFailed() {
        SDKLog.e("AppNearfield: onSearchShareStateExitFailed");
        appCallback.onApSearchShareStateExitFailed();
    }
    
    @Override
    public void onApSearchShareStateExitAbnormal() {
        SDKLog.e("AppNearfield: onSearchShareStateExitAbnormal");
        appCallback.onApSearchShareStateExitAbnormal();
    }

	@Override
	public void onHttpApStateOK() {
		SDKLog.e("AppNearfield: onHttpApStateOK");
		appCallback.onHttpApStateOK();
	}
	
	@Override
	public void onHttpApStateOK(String url) {
		SDKLog.e("AppNearfield: onHttpApStateOK");
		appCallback.onHttpApStateOK(url);
	}
	
    @Override
    public void onHttpApStateFailed() {
        SDKLog.e("AppNearfield: onHttpApStateFailed");
        appCallback.onHttpApStateFailed();
    }
    
    @Override
    public void onHttpApStateExitOK() {
        SDKLog.e("AppNearfield: onHttpApStateExitOK");
        appCallback.onHttpApStateExitOK();
    }
    
    @Override
    public void onHttpApStateExitFailed() {
		SDKLog.e("AppNearfield: onHttpApStateExitFailed");
		appCallback.onHttpApStateExitFailed();
    }

    @Override
    public void onMessageSendFailed(NioMessage tosendMessage) {
        SDKLog.e("AppNearfield: onMessageSendFailed");
        appCallback.onMessageSendFailed(tosendMessage);
    }

    @Override
    public boolean onRequestSendFile(NioUserInfo targetUserInfo, NioFileInfo fileinfo) {
        SDKLog.e("AppNearfield: onRequestSendFile");
        return appCallback.onRequestSendFile(targetUserInfo, fileinfo);
    }

    @Override
    public void onPrepareSendFile(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
        SDKLog.i("AppNearfield: onPrepareSendFile");
        appCallback.onPrepareSendFile(remoteUserInfo, fileinfo);
    }

    @Override
    public void onBeginSendFile(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
        SDKLog.i("AppNearfield: onBeginSendFile");
        appCallback.onBeginSendFile(remoteUserInfo, fileinfo);
    }

    /**
     * Progress updates are forwarded with no log line, unlike the other transfer events.
     */
    @Override
    public void onUpdateFileSendingProgress(NioUserInfo remoteUserInfo, NioFileInfo fileinfo, int progress, float sendspeed, long sendsize) {
        // Progress, speed and sent size pass through untouched; this class does no scaling or
        // rounding of them.
        appCallback.onUpdateFileSendingProgress(remoteUserInfo, fileinfo, progress, sendspeed, sendsize);
    }

    @Override
    public void onSendFileOK(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
        SDKLog.i("AppNearfield: onSendFileOK");
        appCallback.onSendFileOK(remoteUserInfo, fileinfo);
    }

    @Override
    public void onSendFileFailed(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
        SDKLog.i("AppNearfield: onSendFileFailed");
        appCallback.onSendFileFailed(remoteUserInfo, fileinfo);
    }
    
    @Override
    public void onSendFileCancelOK(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
        SDKLog.i("AppNearfield: onSendFileCancelOK");
        appCallback.onSendFileCancelOK(remoteUserInfo, fileinfo);
    }
    
    @Override
    public void onAllSendFileCancel(NioUserInfo remoteUserInfo) {
        SDKLog.i("AppNearfield: onAllSendFileCancel");
        appCallback.onAllSendFileCancel(remoteUserInfo);
    }

    @Override
    public void onAllSendFileCancelOK(NioUserInfo remoteUserInfo) {
        SDKLog.i("AppNearfield: onAllSendFileCancelOK");
        appCallback.onAllSendFileCancelOK(remoteUserInfo);
    }
    
    @Override
    public void onReceiveFileList(NioUserInfo fromUser, List<NioFileInfo> fileinfoList) {
        SDKLog.i("TaskProcessor: onReceiveFileList");
        appCallback.onReceiveFileList(fromUser, fileinfoList);
    }

    @Override
    public void onReceiveFileThumbnail(NioUserInfo fromUser, NioFileInfo fileinfo, byte[] thumbnail) {
        SDKLog.i("AppNearfield: onReceiveFileThumbnail");
        appCallback.onReceiveFileThumbnail(fromUser, fileinfo, thumbnail);
    }
    
    @Override
    public void onAllFileThumbnailReceiveOK(NioUserInfo fromUser) {
        SDKLog.i("AppNearfield: onAllFileThumbnailReceiveOK");
        appCallback.onAllFileThumbnailReceiveOK(fromUser);
    }

    @Override
    public void onRequestFileNotFound(NioUserInfo remoteUserInfo) {
        SDKLog.i("AppNearfield: onRequestFileNotFound");
        appCallback.onRequestFileNotFound(remoteUserInfo);
    }

    @Override
    public void onRequestFileInvalid(NioUserInfo remoteUserInfo) {
        SDKLog.i("AppNearfield: onRequestFileNotPermit");
        appCallback.onRequestFileInvalid(remoteUserInfo);
    }

    @Override
    public void onPrepareReceiveFile(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
        SDKLog.i("AppNearfield: onPrepareReceiveFile");
        appCallback.onPrepareReceiveFile(remoteUserInfo, fileinfo);
    }

    @Override
    public void onBeginReceiveFile(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
        SDKLog.i("AppNearfield: onBeginReceiveFile");
        appCallback.onBeginReceiveFile(remoteUserInfo, fileinfo);
    }

    @Override
    public void onUpdateFileReceivingProgress(NioUserInfo remoteUserInfo, NioFileInfo fileinfo, int progress, float receivespeed, long received) {
        appCallback.onUpdateFileReceivingProgress(remoteUserInfo, fileinfo, progress, receivespeed, received);
    }

    @Override
    public void onReceiveFileOK(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
        SDKLog.i("AppNearfield: onReceiveFileOK");
        appCallback.onReceiveFileOK(remoteUserInfo, fileinfo);
    }

    @Override
    public void onReceiveFileFailed(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
        SDKLog.i("AppNearfield: onReceiveFileFailed");
        appCallback.onReceiveFileFailed(remoteUserInfo, fileinfo);
    }
    
    @Override
    public void onReceiveFileCancelOK(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
        SDKLog.i("AppNearfield: onReceiveFileCancelOK");
        appCallback.onReceiveFileCancelOK(remoteUserInfo, fileinfo);
    }

    @Override
    public void onAllReceiveFileCancelOK(NioUserInfo remoteUserInfo) {
        SDKLog.i("AppNearfield: onAllReceiveFileCancelOK");
        appCallback.onAllReceiveFileCancelOK(remoteUserInfo);
    }

    @Override
    public void onAllFileReceiveOK(NioUserInfo remoteUserInfo) {
        SDKLog.i("AppNearfield: onAllFileReceiveOK");
        appCallback.onAllFileReceiveOK(remoteUserInfo);
    }

    @Override
    public void onReceiveTextMessage(String onReceivedTextMessage) {
        // 文字消息只记录日志，不转发给应用回调
        SDKLog.i("AppNearfield: onReceiveTextMessage");
    }

    @Override
    public void onReceiveByteMessage(byte[] messageData) {
        SDKLog.i("AppNearfield: onReceivedByteMessage");
        appCallback.onReceiveByteMessage(messageData);
    }

    @Override
    public void onDisconnectByRemote(NioUserInfo remoteUserInfo) {
        SDKLog.i("AppNearfield: onDisconnectByRemote");
        appCallback.onDisconnectByRemote(remoteUserInfo);
    }

    @Override
    public void onDisconnectByLocal(NioUserInfo remoteUserInfo) {
        SDKLog.i("AppNearfield: onDisconnectByLocal");
        appCallback.onDisconnectByLocal(remoteUserInfo);
    }

    @Override
    public void onDisconnectByException(NioUserInfo remoteUserInfo) {
        SDKLog.i("AppNearfield: onDisconnectByException");
        appCallback.onDisconnectByException(remoteUserInfo);
    }

    @Override
    public void onFileDisconnectByRemote(long sessionID, NioUserInfo remoteUserInfo) {
        SDKLog.i("AppNearfield: onFileDisconnectByRemote");
        appCallback.onFileDisconnectByRemote(sessionID, remoteUserInfo);
    }

    @Override
    public void onFileDisconnectByLocal(long sessionID, NioUserInfo remoteUserInfo) {
        SDKLog.i("AppNearfield: onFileDisconnectByLocal");
        appCallback.onFileDisconnectByLocal(sessionID, remoteUserInfo);
    }

    @Override
    public void onFileDisconnectByException(long sessionID, NioUserInfo remoteUserInfo) {
        SDKLog.i("AppNearfield: onFileDisconnectByException");
        // Last relay; like the others, it throws NullPointerException if no handler was ever set.
        appCallback.onFileDisconnectByException(sessionID, remoteUserInfo);
    }

}
