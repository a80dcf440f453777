/*
 * Adapter between the nearfield facade and the AP task machinery. init obtains the shared
 * ApTaskProcessor, starts it and builds a WifiApManagerAdmin, and every other method uses one of
 * these two, so init must run first. Each set*State call packs a request into a new
 * TargetStatusInfo, tags it with a task type code and hands it to the processor through
 * setTargetWifiStatus, returning at once. Results come back later through the callback stored in
 * that object. Search settings and found lists live on the manager admin, which this class only
 * reads or writes.
 */
package com.qihoo360.xysdk.wifi.services;

import android.content.Context;

import com.qihoo360.qikulog.Log;
import com.qihoo360.xysdk.wifi.WifiAdmin;
import com.qihoo360.xysdk.wifi.WifiApAdmin;
import com.qihoo360.xysdk.wifi.WifiApManagerAdmin;
import com.dalbemex.wifi.callback.CommonOpResult;
import com.qihoo360.xysdk.wifi.dao.ApShareCircleInfo;
import com.qihoo360.xysdk.wifi.nearfield.callback.AppApCallback;

import java.util.Collection;

/**
 * 控制器是统一控制所有WifiAp Service行为的适配层
 *
 */
public final class WifiApController {
	private static final String TAG = "WifiApController";
	
	private static final Object WIFI_AP_CONTROLLER_LOCK = new Object();
	/**
	 * Created lazily under WIFI_AP_CONTROLLER_LOCK in getInstance; the same object is returned to
	 * every caller.
	 */
	private static WifiApController instance;
	
	//底层适配器 执行wifi指令
	private WifiApManagerAdmin mWifiApManagerAdmin;
	
	//工作任务处理器
	private ApTaskProcessor mTaskProcessor;

	private WifiApController(){		
	}
	
	public static WifiApController getInstance(){
		synchronized(WIFI_AP_CONTROLLER_LOCK){
			if(instance == null){
				instance = new WifiApController();
			}
		}
		return instance;
	}
	
	/**
	 * 初始化工作任务处理器、工作任务处理器初始化后才可以调用
	 * 工作任务处理器 包括解析任务请求、调度并执行内部工作任务、报告处理状态和处理结果
	 * 对外接口也是工作任务处理器提供
	 *
	 * @param context 应用级环境变量
	 */
	public void init(Context context){
		mTaskProcessor = ApTaskProcessor.getTaskProcessorInstance(context);
		mTaskProcessor.startTaskProcessor();
		
		// Calling init again starts the processor again and replaces the manager admin, so
		// anything held by the previous one is no longer reachable from here.
		mWifiApManagerAdmin = new WifiApManagerAdmin(context);
	}
	
	/**
	 * 结束工作任务处理器、工作任务处理器退出后才可以结束
	 */
	public void exit(){
		mTaskProcessor.stopTaskProcessor();
	}
	
	/**
	 * 恢复wifi状态
	 */
	public void restoreWifiState(CommonOpResult result){
		mWifiApManagerAdmin.restoreWifiState(result);
	}
	
	/**
	 * 保存wifi状态
	 */
	public void saveWifiState(){
		mWifiApManagerAdmin.saveWifiState();
	}
	
	/**
	 * 创建分享热点
	 * @param sessionID 会话ID 与操作结果回调接口配对，方便操作管理
	 * @param apShareCircleInfo 分享圈描述数据对象 用作目标热点描述
	 * @param createApResultCallback 操作结果回调处理接口
	 */
	public void setApServerState(long sessionID, ApShareCircleInfo apShareCircleInfo,
			AppApCallback createApResultCallback, boolean autoStop3G){
		
		TargetStatusInfo targetStatusInfo = new TargetStatusInfo();
		// The info object is read here for logging, so a null apShareCircleInfo throws before
		// anything is queued.
		Log.i(TAG, "Create SSID " + apShareCircleInfo.SSID);
		
		// Type 16 marks a server request, while the client, search and idle requests use 32, 48
		// and 0. Fields left unset keep their TargetStatusInfo defaults.
		targetStatusInfo.statusTaskType = 16;
		targetStatusInfo.sessionID = sessionID;
		targetStatusInfo.autoStop3G = autoStop3G;
		targetStatusInfo.resultCallback = createApResultCallback;
		targetStatusInfo.shareCircleInfo = apShareCircleInfo;
		
		mTaskProcessor.setTargetWifiStatus(targetStatusInfo);		
	}
	
	/** 
	 * 连接分享热点
	 * @param sessionID 会话ID 与操作结果回调接口配对，方便操作管理
	 * @param apShareCircleInfo 分享圈描述数据对象 用作目标热点描述
	 * @param createClientResultCallback 操作结果回调处理接口
	 * @param autoOpenWifi 是否自动打开wifi
	 */
	public void setApClientState(long sessionID, ApShareCircleInfo apShareCircleInfo, AppApCallback createClientResultCallback,
			boolean autoOpenWifi){
		
		TargetStatusInfo targetStatusInfo = new TargetStatusInfo();
		// taskStatus is logged from the freshly built object, so the log shows that field's
		// default rather than any processor state.
		Log.e(TAG, "Connect to SSID: " + apShareCircleInfo.SSID + 
				" targetStatusInfo.taskStatus> " + targetStatusInfo.taskStatus);
		
		targetStatusInfo.statusTaskType = 32;
		targetStatusInfo.sessionID = sessionID;
		targetStatusInfo.resultCallback = createClientResultCallback;
		targetStatusInfo.shareCircleInfo = apShareCircleInfo;
		targetStatusInfo.autoOpenWifi = autoOpenWifi;
		
		mTaskProcessor.setTargetWifiStatus(targetStatusInfo);
	
	}
	
	/**
	 * 搜索分享热点
	 * @param searchResultCallback 操作结果回调处理接口
	 * @param autoOpenWifi 是否自动打开wifi
	 */
	public void setSearchApShareState(AppApCallback searchResultCallback, boolean autoOpenWifi){
		setSearchApShareState(searchResultCallback, autoOpenWifi, 1000L);
	}
	
	/**
	 * 搜索分享热点
	 * @param searchResultCallback 搜索到分享热点的回调接口
	 * @param autoOpenWifi 是否自动打开wifi
	 * @param searchTimeSpan 搜索时间间隔
	 */
	public void setSearchApShareState(AppApCallback searchResultCallback, boolean autoOpenWifi, long searchTimeSpan){
		// The interval is stored on the manager admin before the request is queued; it is not
		// carried in TargetStatusInfo.
		setSearchTimeSpanValue(searchTimeSpan);
		
		TargetStatusInfo targetStatusInfo = new TargetStatusInfo();
		targetStatusInfo.statusTaskType = 48;
		targetStatusInfo.autoOpenWifi = autoOpenWifi;
		targetStatusInfo.resultCallback = searchResultCallback;
		
		mTaskProcessor.setTargetWifiStatus(targetStatusInfo);
	}
	
	private void setSearchTimeSpanValue(long searchTimeSpan){		
		mWifiApManagerAdmin.AP_SEARCH_TIME_SPAN = searchTimeSpan;
	}
	
	/**
	 * 空闲状态
	 * @param resultCallback 操作结果回调处理接口
	 */
	public void setIdleState(AppApCallback resultCallback){
		
		TargetStatusInfo targetStatusInfo = new TargetStatusInfo();
		// No session ID is set for idle or search requests, so theirs stays at the
		// TargetStatusInfo default.
		targetStatusInfo.statusTaskType = 0;
		targetStatusInfo.resultCallback = resultCallback;
		
		mTaskProcessor.setTargetWifiStatus(targetStatusInfo);
	}
	
	/**
	 * 返回当前内部任务执行状态
	 * @return 返回状态枚举中的任一值
	 */
	public int getServiceStatus(){
		return mTaskProcessor.getTaskProcessorDetailStatus();
	}
	
	/**
	 * 获得底层适配器，通过底层适配器可以获得wifi基本信息
	 * @return WifiApAdmin 或 WifiAdmin
	 */
	public WifiApAdmin getWifiApAdmin(){
		return mWifiApManagerAdmin.getWifiApAdmin();
	}
	public WifiAdmin getWifiAdmin(){
		return mWifiApManagerAdmin.getWifiAdmin();
	}
	
	/**
	 * 获得已经搜索到的分享圈列表
	 */
	public Collection<ApShareCircleInfo> getFoundShareCircleList(){
		return mWifiApManagerAdmin.getShareCircleList();
	}
}
