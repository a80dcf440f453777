/*
 * Facade that turns app calls into requests on the shared WifiApController and relays each result
 * back to one app-supplied AppApCallback. Call initAppNearfield first, because it fetches and
 * initializes the controller that every request method uses. Every request passes this object, not
 * the app's handler, as the controller's callback. Results therefore arrive at the overridden
 * callback methods here and go to whatever appCallback holds at that moment. Replacing the handler
 * redirects results of requests already in flight.
 */
package com.qihoo360.xysdk.wifi.nearfield;

import android.content.Context;

import com.qihoo360.xysdk.wifi.dao.ApShareCircleInfo;
import com.qihoo360.xysdk.wifi.dao.ShareCircleInfo;
import com.qihoo360.xysdk.wifi.nearfield.callback.AppApCallback;
import com.qihoo360.xysdk.wifi.services.WifiApController;

import java.util.Collection;

public class AppNearfield implements AppApCallback {
	private static final String TAG = "AppNearfield";
	/**
	 * Receives every forwarded result, and each forwarder dereferences it directly, so a handler
	 * must be set before any request can report back.
	 */
	private AppApCallback appCallback;
	
	/**
	 * Guards lazy creation in getInstance so that concurrent first calls still build a single
	 * instance.
	 */
	private static final Object APP_CALLBACK_LOCK = new Object();
	private static AppNearfield instance;

	private WifiApController wifiApController;
	private Context context;
	/**
	 * Private so that getInstance is the only way to obtain the object.
	 */
	private AppNearfield(){		
	}
	
	public static AppNearfield getInstance(){
		synchronized(APP_CALLBACK_LOCK){
			if(instance == null){
				instance = new AppNearfield();
			}
		}
		return instance;
	}
	
	public void initAppNearfield(Context ctx){
		context = ctx;
		
		// The controller is itself a shared singleton, so calling this again re-runs its init with
		// the new context on the same controller.
		wifiApController = WifiApController.getInstance();
		wifiApController.init(context);	
	}
	
	/**
	 * 设置Ap操作结果回调处理句柄
	 */	
	public void setCallbackHandler(AppApCallback callback){
		appCallback = callback;
	}
	
	/**
	 * 创建分享热点，执行AP SERVER工作任务
	 * 本函数接口是异步调用，调用者必须通过AppApCallback接口监视本函数的工作结果
	 * @param sessionID 会话ID 与操作结果回调接口配对，方便操作管理
	 * @param apSharecircleInfo 分享圈描述数据对象 用于描述要创建的分享热点的信息
	 */
	public void setApServerState(long sessionID, ApShareCircleInfo apSharecircleInfo, boolean autoStop3G){
		wifiApController.setApServerState(sessionID, apSharecircleInfo, this, autoStop3G);
	}
	
	/**
	 * 连接并分享热点，执行AP CLIENT工作任务
	 * 本函数接口是异步调用，调用者必须通过AppApCallback接口监视本函数的工作结果
	 * @param sessionID 会话ID 与操作结果回调接口配对，方便操作管理
	 * @param apSharecircleInfo 分享圈描述数据对象 用于描述要连接的分享热点的信息
	 */
	public void setApClientState(long sessionID, ApShareCircleInfo apSharecircleInfo, boolean autoOpenWifi){
		wifiApController.setApClientState(sessionID, apSharecircleInfo, this, autoOpenWifi);
	}
	
	/** 
	 * 搜索分享热点，执行AP SEARCH工作任务
	 * 本函数接口是异步调用，调用者必须通过AppApCallback接口监视本函数的工作结果
	 */
	public void setSearchApShareState(boolean autoOpenWifi){
		// The controller's two-argument overload fills in a search interval of 1000L before
		// queuing the request.
		wifiApController.setSearchApShareState(this, autoOpenWifi);
	}
	
	/** 
	 * 搜索分享热点，执行AP SEARCH工作任务
	 * 本函数接口是异步调用，调用者必须通过AppApCallback接口监视本函数的工作结果
	 * @param searchTimeSpan 搜索时间间隔
	 */
	public void setSearchApShareState(boolean autoOpenWifi, long searchTimeSpan){
		wifiApController.setSearchApShareState(this, autoOpenWifi, searchTimeSpan);
	}
	
	/**
	 * 取消分享，执行SET IDLE工作任务
	 * 本函数接口是异步调用，调用者必须通过AppApCallback接口监视本函数的工作结果
	 */
	public void setIdleState(){
		wifiApController.setIdleState(this);
	}
	
	/**
	 * 获取搜索到的分享圈列表
	 */
	public Collection<ApShareCircleInfo> getFoundShareCircleList(){
		// Returns whatever the controller's manager admin currently holds from searching; nothing
		// is cached in this class.
		return wifiApController.getFoundShareCircleList();
	}

	/**
	 * From here on, each override passes one controller result to appCallback unchanged, with no
	 * filtering and no thread switch.
	 */
	@Override
	public void onApStartOK(long sessionID, ShareCircleInfo shareCircleInfo) {
		appCallback.onApStartOK(sessionID, shareCircleInfo);		
	}

	@Override
	public void onApStartFailed(long sessionID) {
		appCallback.onApStartFailed(sessionID);
	}

	@Override
	public void onApStopOK(long sessionID) {
		appCallback.onApStopOK(sessionID);
	}

	@Override
	public void onApStopFailed(long sessionID) {
		appCallback.onApStopFailed(sessionID);
	}

	@Override
	public void onApStopAbnormal(long sessionID) {
		appCallback.onApStopAbnormal(sessionID);
	}

	@Override
	public void onConnectApSuccess(long sessionID) {
		appCallback.onConnectApSuccess(sessionID);
	}

	@Override
	public void onConnectApFailed(long sessionID) {
		appCallback.onConnectApFailed(sessionID);
	}

	@Override
	public void onDisConnectApSuccess(long sessionID, int exitCode) {
		appCallback.onDisConnectApSuccess(sessionID, exitCode);
	}

	@Override
	public void onDisConnectApFailed(long sessionID) {
		appCallback.onDisConnectApFailed(sessionID);
	}

	@Override
	public void onApSearchStateOK() {
		appCallback.onApSearchStateOK();
	}

	@Override
	public void onApSearchNewScanResult(
			Collection<ApShareCircleInfo> scanResultList) {
		appCallback.onApSearchNewScanResult(scanResultList);
	}

	@Override
	public void onApSearchStateFailed() {
		appCallback.onApSearchStateFailed();
	}

	@Override
	public void onApSearchStateExitOK() {
		appCallback.onApSearchStateExitOK();
	}

	@Override
	public void onApSearchStateExitFailed() {
		appCallback.onApSearchStateExitFailed();
	}

	@Override
	public void onApSearchStateExitAbnormal() {
		appCallback.onApSearchStateExitAbnormal();
	}
}
