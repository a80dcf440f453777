package com.dalbemex.wifi.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dalbemex.nearfield.callback.AppNioCallback;
import com.dalbemex.nearfield.dao.NioUserInfo;
import com.qihoo360.xysdk.wifi.util.GlobalThread;
import com.dalbemex.nearfield.util.SDKLog;
import com.dalbemex.nio.NioProcessor;
import com.dalbemex.nio.dao.NioFileInfo;
import com.dalbemex.nio.dao.message.NioMessage;
import com.dalbemex.wifi.WifiAdmin;
import com.qihoo360.xysdk.wifi.WifiApAdmin;
import com.dalbemex.wifi.WifiApManagerAdmin;
import com.dalbemex.wifi.callback.CommonOpResult;
import com.dalbemex.wifi.dao.ApShareCircleInfo;
import com.dalbemex.wifi.dao.HttpShareInfo;
import com.dalbemex.wifi.http.HotspotHttpFileService;
import com.qihoo360.xysdk.wifi.util.WifiUtil;

import java.util.Collection;
import java.util.List;

/**
 * Extends Handler so that its own message queue carries the progress codes of each task.
 * Implements AppNioCallback so that session, transfer and message events can be passed on to the
 * active request's callback.
 */
public class ApTaskProcessor extends Handler implements AppNioCallback {
	//handler状态机状态
	public static final int STATUS_TASK_WAITING = 0;
	/**
	 * taskStatus moves WAITING to STARTING when the loop launches a task, to OK when the task is
	 * up, to STOPPING when it is cancelled for a queued successor, and to STOP when it ends or
	 * fails. The loop's timeout branch handles every value other than STOP, WAITING and OK.
	 */
	public static final int STATUS_TASK_STARTING = 1;
	public static final int STATUS_TASK_OK = 2;
	public static final int STATUS_TASK_STOPPING = 3;
	public static final int STATUS_TASK_STOP = 4;

	//taskprocessor 状态
	public static final int TASK_PROCESSOR_STOP = 2;
	/**
	 * Values of mTaskProcessorStatus. It is STOP at construction and is set again by the loop's
	 * finally block; RUNNING is set by startTaskProcessor; CANCELING is set by stopTaskProcessor.
	 */
	public static final int TASKPROCESSOR_RUNNING=0;
	public static final int TASKPROCESSOR_CANCELING=1;
	
	/**
	 * Values of statusTaskType. The loop's launch and cancel switches and checkTargetStatusInfo
	 * all branch on these.
	 */
	public static final int TASK_TYPE_IDLE = 0;
	public static final int TASK_TYPE_AP = 0x10 ;
	public static final int TASK_TYPE_CONNECT = 0x20;
	//扫描
	public static final int TASK_TYPE_SEARCH = 0x30;
	//http
	public static final int TASK_TYPE_HTTP_SHARE = 0x40;
	
	
	private Context mContext;
	private static ApTaskProcessor mTaskProcessorInstance;
	/**
	 * One NioProcessor serves both roles: it is started with the task's maxClients in AP mode and
	 * with 0 before opening a channel in connect mode.
	 */
	private NioProcessor nioProcessor;
	private WifiApManagerAdmin mWifiApManagerAdmin;
	private WifiAdmin mWifiAdmin;
	private WifiApAdmin mWifiApAdmin;
	//Http分享
	private HotspotHttpFileService mHttpShareService;
	//handler状态机
	private ApTaskProcessor selfHandler;
	//当前状态
	private volatile TargetStatusInfo mCurrentState=null;
	//下一状态
	private volatile TargetStatusInfo mNextState=null;
	
	/**
	 * startTaskProcessor reads this to refuse a second loop. It is volatile because the loop
	 * thread writes it in its finally block while other threads read it.
	 */
	private volatile int mTaskProcessorStatus=TASK_PROCESSOR_STOP;
	/**
	 * Last progress code seen, mostly the msg.what of a handleMessage case or a number set by a
	 * callback (10, 267, 14 and so on). Case 771 reads it to decide whether scan results are still
	 * wanted.
	 */
	private int mTaskProcessorDetailStatus=STATUS_TASK_WAITING;
	/**
	 * Counts relaunches after search failures. Case 772 caps it at 3, and the loop resets it
	 * whenever the current task is at STOP.
	 */
	private int searchStateRetryTimes = 0;
	/**
	 * A nonzero value ends the loop. It is set by stopTaskProcessor and is set back to 0 only by
	 * the constructors.
	 */
	private volatile int mIsStopTaskProcessor = 0;
	
	//设置状态的时间
	private long taskStartTime = 0l;

	/**
	 * All four constructors build the same helpers and differ only in the Handler super
	 * constructor they call. Each starts in TASK_PROCESSOR_STOP with no current or next state.
	 */
	public ApTaskProcessor(Context context){
		super();
		mContext=context;
		nioProcessor=new NioProcessor(context);
		mWifiApManagerAdmin = new WifiApManagerAdmin(mContext);
		//WIFI
		mWifiAdmin = new WifiAdmin(mContext);
		//AP
		mWifiApAdmin = new WifiApAdmin(mContext);
		mIsStopTaskProcessor = 0;
		
		//initial taskprocessor
		mTaskProcessorStatus=TASK_PROCESSOR_STOP;
		// selfHandler is the reply target handed to the helpers and listeners; stopTaskProcessor
		// clears it.
		selfHandler = this;

		mCurrentState=null;
		mNextState=null;
	}
	
	/**
	 * Same set-up, but with a Handler.Callback that sees each message before handleMessage and can
	 * consume it by returning true.
	 */
	public ApTaskProcessor(Context context,Callback callback){
		super(callback);
		mContext=context;
		nioProcessor=new NioProcessor(context);
		mWifiApManagerAdmin = new WifiApManagerAdmin(mContext);
		//WIFI
		mWifiAdmin = new WifiAdmin(mContext);
		//AP
		mWifiApAdmin = new WifiApAdmin(mContext);
		mIsStopTaskProcessor = 0;
		
		//initial taskprocessor
		mTaskProcessorStatus=TASK_PROCESSOR_STOP;
		selfHandler = this;

		mCurrentState=null;
		mNextState=null;
	}
	
	/**
	 * Binds the handler to the given looper, so handleMessage and everything it triggers
	 * synchronously run on that looper's thread.
	 */
	public ApTaskProcessor(Context context,Looper looper){
		super(looper);
		mContext=context;
		nioProcessor=new NioProcessor(context);
		mWifiApManagerAdmin = new WifiApManagerAdmin(mContext);
		//WIFI
		mWifiAdmin = new WifiAdmin(mContext);
		//AP
		mWifiApAdmin = new WifiApAdmin(mContext);
		mIsStopTaskProcessor = 0;
		
		//initial taskprocessor
		mTaskProcessorStatus=TASK_PROCESSOR_STOP;
		selfHandler = this;

		mCurrentState=null;
		mNextState=null;
	}
	

	
	/**
	 * Combines a chosen looper with a Handler.Callback that gets the first look at each message.
	 */
	public ApTaskProcessor(Context context,Looper looper,Callback callback){
		super(looper,callback);
		mContext=context;
		nioProcessor=new NioProcessor(context);
		mWifiApManagerAdmin = new WifiApManagerAdmin(mContext);
		//WIFI
		mWifiAdmin = new WifiAdmin(mContext);
		//AP
		mWifiApAdmin = new WifiApAdmin(mContext);
		mIsStopTaskProcessor = 0;
		
		//initial taskprocessor
		mTaskProcessorStatus=TASK_PROCESSOR_STOP;
		selfHandler = this;

		mCurrentState=null;
		mNextState=null;
	}
	
	/**
	 * Lazily creates the shared instance on the calling thread's looper, so the first call must
	 * come from a thread with a prepared Looper, such as the main thread. The lock is on the
	 * context object that was passed in.
	 */
	public static ApTaskProcessor getTaskProcessorInstance(Context context) {
		synchronized (context) {
			if(mTaskProcessorInstance==null) {
				Looper taskProcessorLooper=Looper.myLooper();
				mTaskProcessorInstance=new ApTaskProcessor(context,taskProcessorLooper);
			}
		}
		// Later calls return the same instance whatever context they pass, until stopTaskProcessor
		// clears the static reference.
		return mTaskProcessorInstance;
	}

	/**
	 * Starts the polling loop on a GlobalThread executor thread unless the status is already
	 * RUNNING. Any current or queued state is dropped first.
	 */
	public void startTaskProcessor() {
		if(getTaskProcessorStatus()!=TASKPROCESSOR_RUNNING) {
			SDKLog.i("--- mTaskProcessorStatus : " + mTaskProcessorStatus);
			mCurrentState=null;
			mNextState=null;
			selfHandler = this;
			// RUNNING is set before the runnable is queued, so a second call made right after this
			// one is refused even if the loop has not begun yet.
			this.mTaskProcessorStatus = TASKPROCESSOR_RUNNING;

			GlobalThread.threadExecutor().execute(new Runnable() {
				public void run() {
					SDKLog.i("TaskProcessor begin to run.");
					try {
					// Each pass acts on mCurrentState according to its taskStatus and then sleeps
					// 500 ms. While mCurrentState is null, a pass only sleeps.
					while(mIsStopTaskProcessor == 0){
						if(mCurrentState != null){
							switch(mCurrentState.taskStatus){
								case STATUS_TASK_STOP:
									// The swap and the wait run under the same monitor that the
									// synchronized setTargetWifiStatus holds. A request that
									// arrives after the null check therefore cannot call notifyAll
									// until wait() has released the lock, so its wake-up is not
									// lost.
									synchronized (ApTaskProcessor.this) {
										// The timeout clock only runs while a successor is waiting
										// to replace a task. Once the swap point is reached it is
										// cleared, along with the search retry count.
										taskStartTime = 0;
										searchStateRetryTimes = 0;
										if(mNextState!=null) {
											SDKLog.i(" find next target state, exchange begin. statusinfo: "  + mNextState.toString());
											SDKLog.e(" find next target state, exchange begin. next task type: "  + mNextState.statusTaskType);
											// The queued state was already set to WAITING when it
											// was queued, so the next pass launches it.
											mCurrentState = mNextState;
											mNextState=null;
										}else if(mIsStopTaskProcessor == 0){
											try {
												// Woken by notifyAll from setTargetWifiStatus or
												// stopTaskProcessor; the outer loop then re-reads
												// the flag and the state.
												ApTaskProcessor.this.wait();
											} catch (InterruptedException e) {
												SDKLog.e(Log.getStackTraceString(e));
											}
										}
									}
									break;
								case STATUS_TASK_WAITING:
									// Set to STARTING before the launch so the next pass cannot
									// launch the task again. The launch helpers return before the
									// task is up, and it reaches OK or STOP later through
									// handleMessage or the NIO callbacks.
									mCurrentState.taskStatus = STATUS_TASK_STARTING;
									switch(mCurrentState.statusTaskType){
										case TASK_TYPE_AP:
											SDKLog.e(" TaskProcessor: process current state. start TASK_TYPE_AP");
											SDKLog.e("start AP. Status: " + mCurrentState.taskStatus + " - Type: " + mCurrentState.statusTaskType);
											startAP(selfHandler);
											break;
										case TASK_TYPE_CONNECT:
											SDKLog.e(" TaskProcessor: process current state. start TASK_TYPE_CONNECT");
											startWifiConnect(selfHandler);
											break;
										case TASK_TYPE_SEARCH:
											SDKLog.e(" TaskProcessor: process current state. start TASK_TYPE_SEARCH");
											startSearchWifi(selfHandler);
											break;
										// An idle task goes straight to STOP, so the next pass
										// either swaps in a queued successor or waits.
										case TASK_TYPE_IDLE:
											//idle task
											SDKLog.e(" TaskProcessor: process current state. start TASK_TYPE_IDLE");
											SDKLog.e("change to idle.");
											mCurrentState.taskStatus = STATUS_TASK_STOP;
											break;
										case TASK_TYPE_HTTP_SHARE:
											SDKLog.e(" TaskProcessor: process current state. start TASK_TYPE_HTTP_SHARE");
											startHttpOneFileShare(selfHandler);
											break;
									}
									break;
								case STATUS_TASK_OK:
									//在待机状态下，若有下一任务，先退出当前状态
									if(mNextState!=null) {
										SDKLog.i(" find next target state, cancel current state. next statusinfo: "  + mNextState.toString());
										SDKLog.e(" find next target state, cancel current state. next task type: "  + mNextState.statusTaskType);
										mCurrentState.taskStatus = STATUS_TASK_STOPPING;
										
										switch(mCurrentState.statusTaskType) {
										case TASK_TYPE_AP:
											SDKLog.e(" TaskProcessor: process current state cancel. cancel TASK_TYPE_AP");
											SDKLog.e("stop AP. Status: " + mCurrentState.taskStatus + " - Type: " + mCurrentState.statusTaskType);
											// For AP, the NIO server is stopped first;
											// onNioProcessorStopOK then unregisters the AP
											// listener and closes the hotspot.
											stopServer();
											break;
										case TASK_TYPE_CONNECT:
											SDKLog.e(" TaskProcessor: process current state cancel. cancel TASK_TYPE_CONNECT");
											// For connect, the NIO channel is stopped first;
											// onNioProcessorStopOK then disconnects Wi-Fi.
											disconnectServerService();
											break;
										case TASK_TYPE_SEARCH:
											SDKLog.e(" TaskProcessor: process current state cancel. cancel TASK_TYPE_SEARCH");
											// A search has no hardware to stop; stopSearchWifi
											// posts the stop codes, and handling 774 ends the
											// task.
											stopSearchWifi();
											break;
										case TASK_TYPE_HTTP_SHARE:
											SDKLog.e(" TaskProcessor: process current state cancel. cancel TASK_TYPE_HTTP_SHARE");
											stopHttpOneFileShare(selfHandler);
											break;
										}
									}
									break;
								default:
									//其他状态，检测是否已经超时
									if(taskStartTime != 0){
										//超过10秒算超时，强制切换状态
										if(System.currentTimeMillis() - taskStartTime >= 10000){
											SDKLog.i("状态机任务切换已超时，将强制切换状态");
											if(nioProcessor.isNioProcessorRunning()){
												nioProcessor.stopNioProcessor();
											}
											mWifiApManagerAdmin.resetNetwork();
											
											mCurrentState.taskStatus = STATUS_TASK_STOP;
											taskStartTime = 0;
										}
									}
									break;
							}
						}
							// The 500 ms sleep sets the loop's pace, so a launch or swap may
							// follow the event that allows it by up to half a second.
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								SDKLog.e(Log.getStackTraceString(e));
							}
					}
					} finally {
					// Runs even if an exception escapes the loop, so startTaskProcessor will
					// accept another start.
					mTaskProcessorStatus = TASK_PROCESSOR_STOP;
					}
				}
			});
		}else {
			SDKLog.e("Task is running.");
		}
	}

	/**
	 * Sets the exit flag under the lock and wakes a waiting loop. A pass already running finishes,
	 * including its sleep.
	 */
	public void stopTaskProcessor() {
		synchronized (this) {
			mIsStopTaskProcessor = 1;
			notifyAll();
		}
		this.mTaskProcessorStatus = TASKPROCESSOR_CANCELING;
		
		// These references are dropped and the singleton is cleared, so the next
		// getTaskProcessorInstance call builds a new instance.
		mContext=null;
		mWifiApManagerAdmin = null;
		mWifiAdmin = null;
		mWifiApAdmin = null;
		selfHandler = null;
		mTaskProcessorInstance = null;
	}

	/**
	 * Validates a request and makes it current, merges it into the current task, or queues it.
	 * Returns false only when checkTargetStatusInfo rejects it, and requires a non-null argument
	 * because the argument is logged first.
	 */
	public synchronized boolean setTargetWifiStatus(TargetStatusInfo targetStatusInfo) {
		SDKLog.i(" TaskProcessor:  begin to set target wifi status. info: " + targetStatusInfo.toString());
		SDKLog.e(" TaskProcessor:  begin to set target wifi status. task type: "  + targetStatusInfo.statusTaskType);
		boolean result=false;
		if(checkTargetStatusInfo(targetStatusInfo)) {
			// With no current state the request becomes current at once, and the loop's next pass
			// launches it.
			if(mCurrentState==null) { //first time in
				mCurrentState=targetStatusInfo;
				mCurrentState.taskStatus = STATUS_TASK_WAITING;
				SDKLog.i(" TaskProcessor: set current state.  " + mCurrentState.toString());
				SDKLog.e(" TaskProcessor: set current state task type:  "  + mCurrentState.statusTaskType);
				notifyAll();
			} else { //has current state
				//目标任务与当前任务相同且未退出，只更新sessionID
				if(mCurrentState.statusTaskType == targetStatusInfo.statusTaskType && (mCurrentState.taskStatus == STATUS_TASK_WAITING || mCurrentState.taskStatus == STATUS_TASK_STARTING || mCurrentState.taskStatus == STATUS_TASK_OK)){
					mCurrentState.sessionID= targetStatusInfo.sessionID;
					mNextState= null;
					taskStartTime = 0;
					
					SDKLog.e(" TaskProcessor: current state is already ok. target task type: "  +  targetStatusInfo.statusTaskType);
					return true;
				} else { //不一致，需要先退出当前状态，再加入下一状态
					// A different type, or the same type once it is STOPPING or STOP, replaces any
					// earlier queued successor, so only the latest request will run.
					mNextState=targetStatusInfo;
					mNextState.taskStatus = STATUS_TASK_WAITING;
					SDKLog.e(" TaskProcessor: set next state task type:  "  + mNextState.statusTaskType);
					// The clock starts at the first queued successor and later requests do not
					// restart it, so replacing the successor does not extend the 10 s limit.
					if(taskStartTime == 0){
						taskStartTime = System.currentTimeMillis();
						SDKLog.i("设置taskStartTime： " + taskStartTime);
					}
					notifyAll();
				}
			}
			result=true;
		}
		return result;
	}
	
	/**
	 * Every type needs a resultCallback. AP and connect also need an ApShareCircleInfo with an
	 * SSID; HTTP share needs an HttpShareInfo with a shareCircleName. A shareCircleInfo of another
	 * type throws ClassCastException. On rejection the rejected request's own callback, when it has
	 * one, hears the type's failure. Idle and unknown types are rejected without a report.
	 */
	private boolean checkTargetStatusInfo(TargetStatusInfo targetStatusInfo){
		boolean result = true;
		// A failure callback fires synchronously here, from inside setTargetWifiStatus and while
		// its lock is held. A valid request passes with no side effects.
		switch(targetStatusInfo.statusTaskType) {
			case TASK_TYPE_IDLE: {
				if(targetStatusInfo.resultCallback == null)
					result = false;
				break;
			}
			case TASK_TYPE_AP: {
				if(targetStatusInfo.shareCircleInfo == null
						|| ((ApShareCircleInfo) targetStatusInfo.shareCircleInfo).SSID == null
						|| targetStatusInfo.resultCallback == null){
					result = false;
					//创建AP失败
					if(targetStatusInfo.resultCallback != null)
						targetStatusInfo.resultCallback.onApServerStateFailed(targetStatusInfo.sessionID);
				}
				break;
			}
			case TASK_TYPE_CONNECT: {
				if(targetStatusInfo.shareCircleInfo == null
						|| ((ApShareCircleInfo) targetStatusInfo.shareCircleInfo).SSID == null
						|| targetStatusInfo.resultCallback == null){
					result = false;
					//连接失败
					if(targetStatusInfo.resultCallback != null)
						targetStatusInfo.resultCallback.onApClientStateFailed(targetStatusInfo.sessionID);
				}
				break;
			}
			case TASK_TYPE_SEARCH: {
				if(targetStatusInfo.resultCallback == null){
					result = false;
				}
				break;
			}
			case TASK_TYPE_HTTP_SHARE: {
				if(targetStatusInfo.shareCircleInfo == null ||((HttpShareInfo)  targetStatusInfo.shareCircleInfo).shareCircleName == null
						|| targetStatusInfo.resultCallback == null){
					result = false;
					if(targetStatusInfo.resultCallback != null)
						targetStatusInfo.resultCallback.onHttpApStateFailed();
				}
				break;
			}
			default:{
				result = false;
				break;
			}
		}
		return result;
	}
	
	public int getTaskProcessorStatus() {
		return mTaskProcessorStatus;
	}

	/**
	 * Returns the last progress code recorded by handleMessage or one of the NIO callbacks.
	 */
	public int getTaskProcessorDetailStatus() {
		return mTaskProcessorDetailStatus;
	}

	public NioProcessor getNioProcessor() {
		return nioProcessor;
	}

	/**
	 * Saves the current Wi-Fi state so restoreWifiState can bring it back later, and posts 1 so
	 * the detail status shows AP_CREATE_STARTING. It then opens the hotspot with the request's
	 * SSID, key and security type, passing handlerAP for replies.
	 */
	private void startAP(Handler handlerAP) {
		SDKLog.e("-- ssid: " + ((ApShareCircleInfo) mCurrentState.shareCircleInfo).SSID);
		mWifiApManagerAdmin.saveWifiState();
		sendEmptyMessage(1);
		mWifiApManagerAdmin.openWifiAp(((ApShareCircleInfo) mCurrentState.shareCircleInfo).SSID,
				((ApShareCircleInfo) mCurrentState.shareCircleInfo).shareKey, ((ApShareCircleInfo) mCurrentState.shareCircleInfo).secretType, mCurrentState.autoStop3G, handlerAP);
	}
	
	/**
	 * Reached from onNioProcessorStopOK after the NIO server has stopped; it posts 4 and closes
	 * the hotspot.
	 */
	private void stopAP(Handler handlerAP) {
		sendEmptyMessage(4);
		mWifiApManagerAdmin.closeWifiAp(handlerAP);
	}
	
	/**
	 * Sets detail status 9 directly instead of posting it, replaces the IP set in case 2 with
	 * WifiApAdmin's address, and starts the NIO server with the task's maxClients. The result is
	 * reported at once through onServerStartOK or onServerStartFailed.
	 */
	private void startServer(Handler handlerServer) {
		this.mTaskProcessorDetailStatus = 9;
		nioProcessor.getProcessorUserInfo().ip = WifiApAdmin.getIPAddress();
		if(nioProcessor.startNioProcessor(mCurrentState.shareCircleInfo.maxClients,selfHandler))
			onServerStartOK();
		else
			onServerStartFailed();
	}
	
	/**
	 * Posts 13 and stops the NIO server; the AP teardown continues in onNioProcessorStopOK or ends
	 * in onNioProcessorStopFailed.
	 */
	private void stopServer() {
		sendEmptyMessage(13);
		nioProcessor.stopNioProcessor();
	}
	
	/**
	 * Posts 258, saves the Wi-Fi state for later restoring, and joins the requested network;
	 * autoOpenWifi is passed on to the helper.
	 */
	private void startWifiConnect(Handler handlerConnect) {
		sendEmptyMessage(258);
		mWifiApManagerAdmin.saveWifiState();
		mWifiApManagerAdmin.connectWifi(((ApShareCircleInfo) mCurrentState.shareCircleInfo).SSID, ((ApShareCircleInfo) mCurrentState.shareCircleInfo).shareKey, ((ApShareCircleInfo) mCurrentState.shareCircleInfo).secretType, handlerConnect,mCurrentState.autoOpenWifi);
	}
	
	/**
	 * Uses 514, the code handleMessage logs as DISCONNECT_BY_LOCAL, as the reason.
	 */
	private boolean disconnectWifi() {
		return disconnectWifi(514);
	}
	
	/**
	 * The disconnect runs synchronously, and the outcome is posted as 263 or 264 with the reason
	 * in arg1. Case 263 passes that reason on as exitCode. Example: a server-side drop (513)
	 * yields 263 with arg1 513, and onApClientStateExitOK receives 513.
	 */
	private boolean disconnectWifi(int DisconnectInfo) {
		boolean result=true;
		sendEmptyMessage(262);
		// sendMessage sets the target to this handler, so a plain new Message works here.
		Message msg=new Message();
		msg.arg1=DisconnectInfo;
		if(mWifiApManagerAdmin.disconnectWifi(true)){
			msg.what=263;
			sendMessage(msg);
		}else{
			msg.what=264;
			sendMessage(msg);
			result=false;
		}
		return result;
	}
	
	/**
	 * Posts 769 and starts the scan; autoOpenWifi is passed on, and replies go to handlerSearch.
	 */
	private void startSearchWifi(Handler handlerSearch) {
		sendEmptyMessage(769);
		mWifiApManagerAdmin.startSearchWifi(handlerSearch,mCurrentState.autoOpenWifi);
	}
	
	/**
	 * Posts the start and done codes together, so the search task stops as soon as both are
	 * handled. The 774 handler unregisters the search listener and sets STOP.
	 */
	private void stopSearchWifi() {
		sendEmptyMessage(773);
		sendEmptyMessage(774);

	}
	
	/**
	 * Runs on an executor thread so the NIO start and channel opening stay off this handler's
	 * thread. It reads mCurrentState when it runs, not when it was scheduled.
	 */
	private void connectServerService(final Handler handlerServerConnect) {
		sendEmptyMessage(266);
		GlobalThread.threadExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				NioUserInfo serverUserinfo=new NioUserInfo();
				serverUserinfo.account = "ApServer";
				serverUserinfo.nickName = "猴子";
				
				//根据SSID取得服务器IP前缀，DHCP时直接取服务器IP
				String preIP = WifiUtil.getPreIPByPhoneType(((ApShareCircleInfo) mCurrentState.shareCircleInfo).SSID);
				if(preIP.equals("DHCP")){
					serverUserinfo.ip = WifiUtil.ipLongToString(mWifiAdmin.getServerIPAddress());
				}else{
					serverUserinfo.ip = System.getProperty("host." + preIP + "1", preIP + "1");
				}
				
				// The client dials the same listen port that its own processor is configured with.
				serverUserinfo.listenPort=nioProcessor.getProcessorUserInfo().listenPort;
				// Started with 0 as maxClients. If the start fails, onRegisterFailed is called
				// directly, which stops the task and disconnects Wi-Fi.
				if(nioProcessor.startNioProcessor(0, selfHandler)) {
					nioProcessor.newMessageChannel(serverUserinfo);
				
				}else {
					onRegisterFailed(serverUserinfo);
				}
			}
		});
	}
	
	/**
	 * Posts 270 and stops the NIO processor; onNioProcessorStopOK then calls disconnectWifi, which
	 * ends in the 263 or 264 handling.
	 */
	private void disconnectServerService() {
		sendEmptyMessage(270);
		nioProcessor.stopNioProcessor();
	}
	
	/**
	 * HotspotHttpFileService is a shared instance, set up again with this context and handler on
	 * every start. stopHttpOneFileShare uses the stored reference.
	 */
	private void startHttpOneFileShare(final Handler handlerHttpShare){
		mWifiApManagerAdmin.saveWifiState();
		mHttpShareService = HotspotHttpFileService.getInstance();
		mHttpShareService.initHttpShareAp(mContext, handlerHttpShare);
		mHttpShareService.startHttpShareAp(((HttpShareInfo)mCurrentState.shareCircleInfo).shareCircleName,((HttpShareInfo)mCurrentState.shareCircleInfo).file,mCurrentState.autoStop3G);
	}
	
	private void stopHttpOneFileShare(final Handler handlerHttpShare){
		//结束分享
		if(mHttpShareService != null){
			mHttpShareService.stopHttpShare(handlerHttpShare);
		}
	}

	/**
	 * Every case reads or writes mCurrentState, so messages that arrive with no current state are
	 * dropped. sessionID is captured once, so the deferred restore callbacks report the session as
	 * it was when the message arrived.
	 */
	@Override
	public void handleMessage(Message msg) {
		if (this.mCurrentState == null) {
			return;
		}
		final long sessionID = this.mCurrentState.sessionID;
		
		switch(msg.what) {
			case 1: {
				SDKLog.e("TaskProcessor: AP_CREATE_STARTING - SessionID: " + sessionID);
				mTaskProcessorDetailStatus = 1;
				break;
			}
			// The hotspot is up. Listen for it being disabled, where 256 from the helper is
			// re-posted here as 6, then record the local IP and start the NIO server.
			case 2: {
				SDKLog.e("TaskProcessor: AP_CREATE_OK - SessionID: " + sessionID);
				mTaskProcessorDetailStatus = 2;
				// The listener runs on the main looper and forwards to selfHandler, so the
				// teardown in case 6 runs on this handler's thread.
				mWifiApManagerAdmin.registerApStateChange(new Handler (mContext.getMainLooper()) {
					public void handleMessage(Message msg) {
						switch(msg.what) {
							case 256: {
								SDKLog.e("registerApStateChange: RECEIVER_AP_DISABLE");
								selfHandler.sendEmptyMessage(6);
								break;
							}
						}
					}
				});
				nioProcessor.getProcessorUserInfo().ip=WifiUtil.ipLongToString(mWifiAdmin.getIPAddress());
				startServer(selfHandler);
				break;
			}
			// AP creation failed; the task goes to STOP, so the loop can move on to a successor or
			// wait.
			case 3: {
				SDKLog.e("TaskProcessor: AP_CREATE_FAILED - SessionID: " + sessionID);
				mTaskProcessorDetailStatus = 3;
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				mCurrentState.resultCallback.onApServerStateFailed(sessionID);
				break;
			}
			case 4: {
				SDKLog.e("TaskProcessor: AP_STOP_STARTING - SessionID: " + sessionID);
				mTaskProcessorDetailStatus = 4;
				break;
			}
			// The hotspot is closed; the saved Wi-Fi state is restored. Both a successful and a
			// failed restore end the task with an exit-OK report, while onOpAbnormalFailed changes
			// nothing.
			case 5: {
				SDKLog.e("TaskProcessor: AP_STOP_OK - SessionID: " + sessionID);
				mTaskProcessorDetailStatus = 5;
				
				mWifiApManagerAdmin.restoreWifiState(new CommonOpResult() {
					@Override
					public void onOpOK() {
						mCurrentState.taskStatus = STATUS_TASK_STOP;
						mCurrentState.resultCallback.onApServerStateExitOK(sessionID);
					}

					@Override
					public void onOpFailed() {
						mCurrentState.taskStatus = STATUS_TASK_STOP;
						mCurrentState.resultCallback.onApServerStateExitOK(sessionID);
					}
					
					public void onOpAbnormalFailed(){
						//不处理不发回调
					}
				});
				break;
			}
			// An unexpected hotspot shutdown posted by the AP-state listener. The NIO channel and
			// the listener are torn down first, then Wi-Fi is restored and an abnormal exit is
			// reported.
			case 6: {
				SDKLog.e("TaskProcessor: AP_STOP_ABNORMAL - SessionID: " + sessionID);
				mTaskProcessorDetailStatus = 6;
				//关闭Nio通道
				nioProcessor.stopNioProcessor();
				//注销AP状态监听
				mWifiApManagerAdmin.unRegisterApStateChange();
				mWifiApManagerAdmin.restoreWifiState(new CommonOpResult() {
					@Override
					public void onOpOK() {
						mCurrentState.taskStatus = STATUS_TASK_STOP;
						mCurrentState.resultCallback.onApServerStateExitAbnormal(sessionID);
					}

					@Override
					public void onOpFailed() {
						mCurrentState.taskStatus = STATUS_TASK_STOP;
						mCurrentState.resultCallback.onApServerStateExitAbnormal(sessionID);
					}

					@Override
					public void onOpAbnormalFailed() {
					}
				});
				SDKLog.e("TaskProcessor: AP_STOP_ABNORMAL - SessionID: " + sessionID);
				break;
			}
			case 7:{
				SDKLog.e("TaskProcessor: AP_STOP_FAILED - SessionID: " + sessionID);
				mTaskProcessorDetailStatus = 7;
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				mCurrentState.resultCallback.onApServerStateExitFailed(sessionID);
				break;
			}
			// Progress-only codes like this one just record mTaskProcessorDetailStatus.
			case 9: {
				SDKLog.e("TaskProcessor: AP_SERVICE_CREATE_STARTING - SessionID: " + sessionID);
				mTaskProcessorDetailStatus = 9;
				break;
			}
			case 13: {
				SDKLog.e("TaskProcessor: AP_SERVICE_STOP_STARTING - SessionID: " + sessionID);
				mTaskProcessorDetailStatus = 13;
				break;
			}
			case 258: {
				SDKLog.e("TaskProcessor: CONNECT_STARTING");
				mTaskProcessorDetailStatus = 258;
				break;
			}
			// Joined the hotspot. Watch for the Wi-Fi dropping (257 from the monitor becomes 516
			// here), record the local IP, then open the NIO channel to the server.
			case 259: {
				SDKLog.e("TaskProcessor: CONNECT_OK --- SessionID: " + sessionID);
				mTaskProcessorDetailStatus =259;
				//监听连接的Wifi是否断开
				mWifiApManagerAdmin.registerWifiStateMonitor(new Handler(mContext.getMainLooper()) {
					public void handleMessage(Message msg) {
						switch(msg.what) {
							case 257: {
								selfHandler.sendEmptyMessage(516);
								break;
							}
						}
					}
				});
				
				nioProcessor.getProcessorUserInfo().ip=WifiUtil.ipLongToString(mWifiAdmin.getIPAddress());
				connectServerService(selfHandler);
				break;
			}
			case 260: {
				SDKLog.e("TaskProcessor: CONNECT_FAILED --- SessionID: " + sessionID);
				mTaskProcessorDetailStatus =260;
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				mCurrentState.resultCallback.onApClientStateFailed(sessionID);
				break;
			}
			case 262: {
				SDKLog.e("TaskProcessor: DISCONNECT_STARTING --- SessionID: " + sessionID);
				mTaskProcessorDetailStatus =262;
				break;
			}
			// exitCode is copied to a final local because the restore callback may run after
			// handleMessage returns, when the Looper has already recycled msg.
			case 263: {
				SDKLog.e("TaskProcessor: DISCONNECT_OK --- SessionID: " + sessionID);
				final int exitCode = msg.arg1;
				mTaskProcessorDetailStatus = 263;
				//注销WIFI状态监听
				mWifiApManagerAdmin.unRegisterWifiStateMonitor();
				mWifiApManagerAdmin.restoreWifiState(new CommonOpResult() {
					@Override
					public void onOpOK() {
						mCurrentState.taskStatus = STATUS_TASK_STOP;
						mCurrentState.resultCallback.onApClientStateExitOK(sessionID,exitCode);
					}

					@Override
					public void onOpFailed() {
						mCurrentState.taskStatus = STATUS_TASK_STOP;
						mCurrentState.resultCallback.onApClientStateExitOK(sessionID,exitCode);
					}

					@Override
					public void onOpAbnormalFailed() {
					}
				});
				break;
			}
			// Disconnect failed: the state is still restored, and either restore result ends the
			// task with an exit-failed report.
			case 264:
				SDKLog.e("TaskProcessor: DISCONNECT_FAILED --- SessionID: " + sessionID);
				//断开错误
				mTaskProcessorDetailStatus =264;
				mWifiApManagerAdmin.restoreWifiState(new CommonOpResult() {
					@Override
					public void onOpOK() {
						mCurrentState.taskStatus = STATUS_TASK_STOP;
						mCurrentState.resultCallback.onApClientStateExitFailed(sessionID);
					}

					@Override
					public void onOpFailed() {
						mCurrentState.taskStatus = STATUS_TASK_STOP;
						mCurrentState.resultCallback.onApClientStateExitFailed(sessionID);
					}

					@Override
					public void onOpAbnormalFailed(){
					}
				});
				break;
			case 266: {
				SDKLog.e("TaskProcessor: CONNECT_SERVICE_STARTING --- SessionID: " + sessionID);
				mTaskProcessorDetailStatus = 266;
				break;
			}
			case 270: {
				SDKLog.e("TaskProcessor: DISCONNECT_SERVICE_STARTING --- SessionID: " + sessionID);
				mTaskProcessorDetailStatus = 270;
				break;
			}
			// Codes 513 to 516 each call disconnectWifi with their own code as the reason. That
			// call ends in 263 or 264 with the reason in arg1.
			case 513: {
				SDKLog.e("TaskProcessor: DISCONNECT_BY_SERVER --- SessionID: " + sessionID);
				mTaskProcessorDetailStatus = 513;
				disconnectWifi(513);
				break;
			}
			case 514: {
				SDKLog.e("TaskProcessor: DISCONNECT_BY_LOCAL --- SessionID: " + sessionID);
				mTaskProcessorDetailStatus = 514;
				disconnectWifi(514);
				break;
			}
			case 515: {
				SDKLog.e("TaskProcessor: DISCONNECT_BY_EXCEPTION --- SessionID: " + sessionID);
				mTaskProcessorDetailStatus = 515;
				disconnectWifi(515);
				break;
			}
			// Posted by the Wi-Fi monitor registered in case 259 when the joined network drops.
			case 516: {
				SDKLog.e("TaskProcessor: DISCONNECT_BY_ABNORMAL");
				mTaskProcessorDetailStatus = 516;
				disconnectWifi(516);
				break;
			}
			case 769: {
				SDKLog.e("TaskProcessor: SEARCH_STARTING");
				mTaskProcessorDetailStatus = 769;
				break;
			}
			// The search is running, so the task becomes OK. Its listener turns 771 into a list
			// refresh answered through selfHandler, and turns 257 into 776.
			case 770: {
				SDKLog.e("TaskProcessor: SEARCH_OK");
				mTaskProcessorDetailStatus = 770;
				mCurrentState.taskStatus = STATUS_TASK_OK;
				
				mWifiApManagerAdmin.registerSearch(new Handler(mContext.getMainLooper()) {
					public void handleMessage(Message msg) {
						switch(msg.what) {
							case 771: {
								//刷新WIFI列表
								mWifiApManagerAdmin.refreshShareCircleList(selfHandler);
								break;
							}
							case 257: {
								selfHandler.sendEmptyMessage(776);
								break;
							}
						}
					}
				});
				mCurrentState.resultCallback.onApSearchShareStateOK();
				break;
			}
			// Results are passed on only while the detail status is still 770, which case 771
			// leaves unchanged; for example, once stopping has recorded 773, later lists are
			// ignored. msg.obj must be a Collection.
			case 771: {
				SDKLog.e("TaskProcessor: SEARCH_NEW_SCAN_RESULT");
				if(mTaskProcessorDetailStatus==770)
					mCurrentState.resultCallback.onApSearchNewScanResult((Collection) msg.obj);
				break;
			}
			// Example: the first three failures with no successor queued set WAITING and raise the
			// count to 1, 2 and 3, so the loop relaunches the search each time. The fourth
			// failure, or any failure once a successor is queued, stops the task and reports
			// failure.
			case 772:{
				SDKLog.e("TaskProcessor: SEARCH_FAILED");
				//没有下一任务时重新搜索，最多重试3次
				if(searchStateRetryTimes < 3 && mNextState == null){
					mTaskProcessorDetailStatus = 769;
					mCurrentState.taskStatus = STATUS_TASK_WAITING;
					searchStateRetryTimes++;
				}else{
					searchStateRetryTimes = 0;
					mTaskProcessorDetailStatus = 772;
					mCurrentState.taskStatus = STATUS_TASK_STOP;
					mWifiApManagerAdmin.unRegisterSearch();
					mCurrentState.resultCallback.onApSearchShareStateFailed();
				}
				break;
			}
			case 773: {
				SDKLog.e("TaskProcessor: SEARCH_STOP_STARTING");
				mTaskProcessorDetailStatus = 773;
				break;
			}
			case 774: {
				SDKLog.e("TaskProcessor: SEARCH_STOP_OK");
				mTaskProcessorDetailStatus = 774;
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				//注销事件监听处理
				mWifiApManagerAdmin.unRegisterSearch();
				mCurrentState.resultCallback.onApSearchShareStateExitOK();
				break;
			}
			case 775: {
				SDKLog.e("TaskProcessor: SEARCH_STOP_FAILED");
				mTaskProcessorDetailStatus = 775;
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				mCurrentState.resultCallback.onApSearchShareStateExitFailed();
				break;
			}
			// Posted by the search listener on 257; the task stops and the listener is
			// unregistered before the abnormal exit is reported.
			case 776: {
				SDKLog.e("TaskProcessor: SEARCH_STOP_ABNORMAL");
				mTaskProcessorDetailStatus = 776;
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				//注销事件监听处理
				mWifiApManagerAdmin.unRegisterSearch();
				mCurrentState.resultCallback.onApSearchShareStateExitAbnormal();
				break;
			}

			case 1024: {
				SDKLog.e("TaskProcessor: HTTP_AP_STARTING");
				mTaskProcessorDetailStatus = 1024;
				break;
			}
			// The share AP is up. The HTTP task stays STARTING until 1029 sets it to OK.
			case 1025: {
				SDKLog.e("TaskProcessor: HTTP_AP_START_OK");
				mTaskProcessorDetailStatus = 1025;
				//开启HTTP服务
				mHttpShareService.startHttpShareServer();
				break;
			}
			case 1026: {
				SDKLog.e("TaskProcessor: HTTP_AP_START_FAILED");
				mTaskProcessorDetailStatus = 1026;
				
				mWifiApManagerAdmin.restoreWifiState(new CommonOpResult() {
					@Override
					public void onOpOK() {
						mCurrentState.taskStatus = STATUS_TASK_STOP;
						mCurrentState.resultCallback.onHttpApStateFailed();
					}

					@Override
					public void onOpFailed() {
						mCurrentState.taskStatus = STATUS_TASK_STOP;
						mCurrentState.resultCallback.onHttpApStateFailed();
					}
					
					public void onOpAbnormalFailed(){
						//不处理不发回调
					}
				});
				break;
			}
			// Unlike the other cases, the detail status is set only inside the restore callbacks,
			// so it changes when the restore finishes.
			case 1027: {
				SDKLog.e("TaskProcessor: HTTP_AP_STOP_OK");
				
				mWifiApManagerAdmin.restoreWifiState(new CommonOpResult() {
					@Override
					public void onOpOK() {
						mTaskProcessorDetailStatus = 1027;
						mCurrentState.taskStatus = STATUS_TASK_STOP;
						mCurrentState.resultCallback.onHttpApStateExitOK();
					}

					@Override
					public void onOpFailed() {
						mTaskProcessorDetailStatus = 1027;
						mCurrentState.taskStatus = STATUS_TASK_STOP;
						mCurrentState.resultCallback.onHttpApStateExitOK();
					}
					
					public void onOpAbnormalFailed(){
						//不处理不发回调
					}
				});
				break;
			}
			case 1028: {
				SDKLog.e("TaskProcessor: HTTP_AP_STOP_FAILED");
				mTaskProcessorDetailStatus = 1028;
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				mCurrentState.resultCallback.onHttpApStateExitFailed();
				break;
			}
			// msg.obj, when present, is the share URL as a String and selects the onHttpApStateOK
			// overload that takes it.
			case 1029:{
				SDKLog.e("TaskProcessor: HTTP_SERVICE_START_OK");
				mTaskProcessorDetailStatus = 1029;
				mCurrentState.taskStatus = STATUS_TASK_OK;
				if(msg.obj == null){
					SDKLog.e("HttpShareOneFile: HTTP_SERVICE_START_OK");
					mCurrentState.resultCallback.onHttpApStateOK();
				}else{
					SDKLog.e("HttpShareOneFile: HTTP_SERVICE_START_OK, Url: " + (String) msg.obj);
					mCurrentState.resultCallback.onHttpApStateOK((String) msg.obj);
				}
				break;
			}
			case 1030:{
				SDKLog.e("TaskProcessor: HTTP_SERVICE_START_FAILED");
				mTaskProcessorDetailStatus = 1030;
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				mCurrentState.resultCallback.onHttpApStateFailed();
				break;
			}
			// taskStatus is left unchanged here; among the HTTP codes, only 1026, 1027, 1028, 1030
			// and 1032 set STOP.
			case 1031:{
				SDKLog.e("TaskProcessor: HTTP_SERVICE_STOP_OK");
				mTaskProcessorDetailStatus = 1031;
				mCurrentState.resultCallback.onHttpApStateExitOK();
				break;
			}
			case 1032:{
				SDKLog.e("TaskProcessor: HTTP_SERVICE_STOP_FAILED");
				mTaskProcessorDetailStatus = 1032;
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				mCurrentState.resultCallback.onHttpApStateExitFailed();
				break;
			}
		}
	}

	/**
	 * Called synchronously from startServer once the NIO server has started. The AP task becomes
	 * OK, and the callback receives the share info.
	 */
	@Override
	public void onServerStartOK() {
		SDKLog.e("TaskProcessor: AP_SERVICE_CREATE_OK - SessionID: " + mCurrentState.sessionID);
		mTaskProcessorDetailStatus = 10;
		this.mCurrentState.taskStatus = STATUS_TASK_OK;
		mCurrentState.resultCallback.onApServerStateOK(mCurrentState.sessionID,mCurrentState.shareCircleInfo);
	}

	/**
	 * The AP listener is unregistered and Wi-Fi restored. Here all three restore outcomes,
	 * including onOpAbnormalFailed, end the task and report failure.
	 */
	@Override
	public void onServerStartFailed() {
		SDKLog.e("TaskProcessor: AP_SERVICE_CREATE_FAILED - SessionID: " + mCurrentState.sessionID);
		mTaskProcessorDetailStatus = 11;
		//注销AP状态监听
		mWifiApManagerAdmin.unRegisterApStateChange();

		//还原WIFI状态
		mWifiApManagerAdmin.restoreWifiState(new CommonOpResult() {
			@Override
			public void onOpOK() {
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				mCurrentState.resultCallback.onApServerStateFailed(mCurrentState.sessionID);
			}

			@Override
			public void onOpFailed() {
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				mCurrentState.resultCallback.onApServerStateFailed(mCurrentState.sessionID);
			}
			
			@Override
			public void onOpAbnormalFailed(){
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				mCurrentState.resultCallback.onApServerStateFailed(mCurrentState.sessionID);
			}
		});
	}



	@Override
	public void onRegisterNewClientOK(NioUserInfo registerUserinfo) {
		SDKLog.e("TaskProcessor: onRegisterNewClientOK");
		mCurrentState.resultCallback.onClientConnectIn(registerUserinfo);
	}
	

	/**
	 * The client side reaches OK only when registration with the server succeeds; registerinfoList
	 * is not passed on.
	 */
	@Override
	public void onRegisterOK(NioUserInfo serverUserinfo,List<NioUserInfo> registerinfoList) {
		SDKLog.e("TaskProcessor: CONNECT_SERVICE_OK --- SessionID: " + mCurrentState.sessionID);
		mTaskProcessorDetailStatus = 267;
		this.mCurrentState.taskStatus = STATUS_TASK_OK;
		mCurrentState.resultCallback.onApClientStateOK(mCurrentState.sessionID, serverUserinfo);
	}

	@Override
	public void onClientExit(NioUserInfo clientUserInfo, int exitCode) {
		SDKLog.e("TaskProcessor: DISCONNECT_BY_CLIENT");
		mCurrentState.resultCallback.onClientExit(mCurrentState.sessionID, clientUserInfo, exitCode);
	}

	/**
	 * Also called directly from connectServerService when the NIO processor fails to start. The
	 * task stops and Wi-Fi is disconnected through WifiApManagerAdmin, without the 263 or 264
	 * restore handling.
	 */
	@Override
	public void onRegisterFailed(NioUserInfo serverUserinfo) {
		SDKLog.e("TaskProcessor: CONNECT_SERVICE_FAILED --- SessionID: " + mCurrentState.sessionID);
		mTaskProcessorDetailStatus = 268;
		mCurrentState.taskStatus = STATUS_TASK_STOP;
		//注销监听断开回调
		mWifiApManagerAdmin.unRegisterWifiStateMonitor();
		mWifiApManagerAdmin.disconnectWifi();
		mCurrentState.resultCallback.onApClientStateFailed(mCurrentState.sessionID);
	}

	/**
	 * The callback's answer decides the request, and the boolean is returned unchanged to the
	 * caller.
	 */
	@Override
	public boolean onRequestSendFile(NioUserInfo targetUserInfo,
			NioFileInfo fileinfo) {
		SDKLog.i("TaskProcessor: onRequestSendFile");
		return mCurrentState.resultCallback.onRequestSendFile(targetUserInfo, fileinfo);
	}

	/**
	 * This and the following transfer, disconnect and message callbacks forward to the current
	 * request's resultCallback and need a current state to exist.
	 */
	@Override
	public void onPrepareSendFile(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		SDKLog.i("TaskProcessor: onPrepareSendFile");
		mCurrentState.resultCallback.onPrepareSendFile(remoteUserInfo, fileinfo);
	}

	@Override
	public void onBeginSendFile(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		SDKLog.i("TaskProcessor: onBeginSendFile");
		mCurrentState.resultCallback.onBeginSendFile(remoteUserInfo, fileinfo);
	}

	@Override
	public void onPrepareReceiveFile(NioUserInfo remoteUserInfo,NioFileInfo fileinfo) {
		SDKLog.i("TaskProcessor: onPrepareReceiveFile");
		mCurrentState.resultCallback.onPrepareReceiveFile(remoteUserInfo, fileinfo);
	}

	@Override
	public void onBeginReceiveFile(NioUserInfo remoteUserInfo,
			NioFileInfo fileinfo) {
		SDKLog.i("TaskProcessor: onBeginReceiveFile");
		mCurrentState.resultCallback.onBeginReceiveFile(remoteUserInfo, fileinfo);
	}

	@Override
	public void onUpdateFileSendingProgress(NioUserInfo userinfo, NioFileInfo fileinfo, int progress, float sendspeed, long filesize) {
		mCurrentState.resultCallback.onUpdateFileSendingProgress(userinfo, fileinfo, progress, sendspeed, filesize);
	}

	@Override
	public void onSendFileOK(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		SDKLog.i("TaskProcessor: onSendFileOK");
		mCurrentState.resultCallback.onSendFileOK(remoteUserInfo, fileinfo);
	}

	@Override
	public void onSendFileFailed(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		SDKLog.i("TaskProcessor: onSendFileFailed - errorcode: " + fileinfo.errorCode);
		mCurrentState.resultCallback.onSendFileFailed(remoteUserInfo, fileinfo);
	}

	@Override
	public void onSendFileCancelOK(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		SDKLog.i("TaskProcessor: onSendFileCancelOK");
		mCurrentState.resultCallback.onSendFileCancelOK(remoteUserInfo, fileinfo);
	}

	@Override
	public void onAllSendFileCancel(NioUserInfo remoteUserInfo) {
		SDKLog.i("TaskProcessor: onAllSendFileCancel");
		mCurrentState.resultCallback.onAllSendFileCancel(remoteUserInfo);
	}

	@Override
	public void onAllSendFileCancelOK(NioUserInfo remoteUserInfo) {
		SDKLog.i("TaskProcessor: onAllSendFileCancelOK");
		mCurrentState.resultCallback.onAllSendFileCancelOK(remoteUserInfo);
	}

	@Override
	public void onReceiveFileList(NioUserInfo fromUser, List<NioFileInfo> fileinfoList) {
		SDKLog.i("TaskProcessor: onReceiveFileList");
		mCurrentState.resultCallback.onReceiveFileList(fromUser, fileinfoList);
	}

	@Override
	public void onReceiveFileThumbnail(NioUserInfo fromUser,NioFileInfo fileinfo,byte[] thumbnail) {
		SDKLog.i("TaskProcessor: onReceiveFileThumbnail");
		mCurrentState.resultCallback.onReceiveFileThumbnail(fromUser, fileinfo,thumbnail);
	}

	@Override
	public void onAllFileThumbnailReceiveOK(NioUserInfo fromUser) {
		SDKLog.i("TaskProcessor: onAllFileThumbnailReceiveOK");
		mCurrentState.resultCallback.onAllFileThumbnailReceiveOK(fromUser);
	}

	@Override
	public void onRequestFileNotFound(NioUserInfo remoteUserInfo) {
		SDKLog.i("TaskProcessor: onRequestFileNotFound");
		mCurrentState.resultCallback.onRequestFileNotFound(remoteUserInfo);
	}

	@Override
	public void onRequestFileInvalid(NioUserInfo remoteUserInfo) {
		SDKLog.i("TaskProcessor: onRequestFileNotPermit");
		mCurrentState.resultCallback.onRequestFileInvalid(remoteUserInfo);
	}

	@Override
	public void onUpdateFileReceivingProgress(NioUserInfo userinfo,NioFileInfo fileinfo, int progress, float sendspeed, long filesize) {
		mCurrentState.resultCallback.onUpdateFileReceivingProgress(userinfo, fileinfo, progress, sendspeed, filesize);
	}

	@Override
	public void onReceiveFileOK(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		SDKLog.i("TaskProcessor: onReceiveFileOK");

		mCurrentState.resultCallback.onReceiveFileOK(remoteUserInfo, fileinfo);
	}

	@Override
	public void onReceiveFileFailed(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
		SDKLog.i("TaskProcessor: onReceiveFileFailed - errorcode: " + fileinfo.errorCode);
		mCurrentState.resultCallback.onReceiveFileFailed(remoteUserInfo, fileinfo);
	}

	@Override
	public void onReceiveFileCancelOK(NioUserInfo remoteUserInfo,
			NioFileInfo fileinfo) {
		SDKLog.i("TaskProcessor: onReceiveFileCancelOK");
		mCurrentState.resultCallback.onReceiveFileCancelOK(remoteUserInfo, fileinfo);
	}

	@Override
	public void onAllReceiveFileCancelOK(NioUserInfo remoteUserInfo) {
		SDKLog.i("TaskProcessor: onAllReceiveFileCancelOK");
		mCurrentState.resultCallback.onAllReceiveFileCancelOK(remoteUserInfo);
	}

	@Override
	public void onAllFileReceiveOK(NioUserInfo remoteUserInfo) {
		SDKLog.i("TaskProcessor: onAllFileReceiveOK");
		mCurrentState.resultCallback.onAllFileReceiveOK(remoteUserInfo);
	}

	@Override
	public void onDisconnectByRemote(NioUserInfo remoteUserInfo) {
		SDKLog.i("TaskProcessor: onDisconnectByRemote");
		mCurrentState.resultCallback.onDisconnectByRemote(remoteUserInfo);
	}

	@Override
	public void onDisconnectByLocal(NioUserInfo remoteUserInfo) {
		SDKLog.i("TaskProcessor: onDisconnectByLocal");
		mCurrentState.resultCallback.onDisconnectByLocal(remoteUserInfo);
	}

	@Override
	public void onDisconnectByException(NioUserInfo remoteUserInfo) {
		SDKLog.i("TaskProcessor: onDisconnectByException");
		mCurrentState.resultCallback.onDisconnectByException(remoteUserInfo);
	}

	/**
	 * fileID is not passed on; the callback receives the current task's sessionID instead.
	 */
	@Override
	public void onFileDisconnectByRemote(long fileID, NioUserInfo remoteUserInfo) {
		SDKLog.i("TaskProcessor: onFileDisconnectByRemote");
		mCurrentState.resultCallback.onFileDisconnectByRemote(mCurrentState.sessionID, remoteUserInfo);
	}

	@Override
	public void onFileDisconnectByLocal(long fileID, NioUserInfo remoteUserInfo) {
		SDKLog.i("TaskProcessor: onFileDisconnectByLocal");
		mCurrentState.resultCallback.onFileDisconnectByLocal(mCurrentState.sessionID, remoteUserInfo);
	}

	@Override
	public void onFileDisconnectByException(long fileID, NioUserInfo remoteUserInfo) {
		SDKLog.i("TaskProcessor: onFileDisconnectByException");
		mCurrentState.resultCallback.onFileDisconnectByException(mCurrentState.sessionID, remoteUserInfo);
	}

	/**
	 * Successful sends are not reported to the callback.
	 */
	@Override
	public void onMessageSendOK(long messageID) {

	}

	@Override
	public void onMessageSendFailed(NioMessage tosendMessage) {
		SDKLog.i("TaskProcessor: onMessageSendFailed");
		mCurrentState.resultCallback.onMessageSendFailed(tosendMessage);
	}

	@Override
	public void onReceiveTextMessage(String onReceivedTextMessage) {
		SDKLog.i("TaskProcessor: onBeginSendFile");
		mCurrentState.resultCallback.onReceiveTextMessage(onReceivedTextMessage);
	}

	@Override
	public void onReceiveByteMessage(byte[] messageData) {
		SDKLog.i("TaskProcessor: onReceivedByteMessage");
		mCurrentState.resultCallback.onReceiveByteMessage(messageData);
	}

	/**
	 * Second step of the stop sequences. AP unregisters its listener and closes the hotspot;
	 * connect calls disconnectWifi, which ends in 263 or 264. Other task types get no action.
	 */
	@Override
	public void onNioProcessorStopOK() {
		switch(mCurrentState.statusTaskType) {
			case TASK_TYPE_AP: {
				SDKLog.e("TaskProcessor: AP_SERVICE_STOP_OK - SessionID: " + mCurrentState.sessionID);
				mTaskProcessorDetailStatus = 14;
				//注销AP状态监听并关闭AP
				mWifiApManagerAdmin.unRegisterApStateChange();
				stopAP(selfHandler);
				break;
			}
			case TASK_TYPE_CONNECT: {
				//服务连接已关闭，断开WIFI
				SDKLog.e("TaskProcessor: DISCONNECT_SERVICE_OK --- SessionID: " + mCurrentState.sessionID);
				mTaskProcessorDetailStatus = 271;
				disconnectWifi();
				break;
			}
		}
	}

	/**
	 * A failed NIO stop ends the task at once and reports an exit failure, skipping the hotspot
	 * close or Wi-Fi disconnect. Other task types are left as they are.
	 */
	@Override
	public void onNioProcessorStopFailed() {
		switch(mCurrentState.statusTaskType) {
			case TASK_TYPE_AP: {
				SDKLog.e("TaskProcessor: AP_SERVICE_STOP_FAILED - SessionID: " + mCurrentState.sessionID);
				mTaskProcessorDetailStatus = 15;
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				mCurrentState.resultCallback.onApServerStateExitFailed(mCurrentState.sessionID);
				break;
			}
			case TASK_TYPE_CONNECT: {
				SDKLog.e("TaskProcessor: DISCONNECT_SERVICE_FAILED --- SessionID: " + mCurrentState.sessionID);
				mTaskProcessorDetailStatus = 272;
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				mCurrentState.resultCallback.onApClientStateExitFailed(mCurrentState.sessionID);
				break;
			}
		}
	}
}
