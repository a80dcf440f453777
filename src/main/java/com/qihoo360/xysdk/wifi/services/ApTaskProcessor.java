/*
 * Runs Wi‑Fi hotspot, connect and scan tasks as a two-slot state machine. Callers pass a
 * TargetStatusInfo to setTargetWifiStatus, which either fills the current slot or queues the
 * target as the next one. A background loop started by startTaskProcessor polls every 500 ms. It
 * launches the current task when it is waiting, cancels it when a next target is queued after it
 * reached OK, and swaps in the next target once the current one is stopped; with nothing queued it
 * waits on this object. Progress and outcomes arrive as Messages in handleMessage, which sets the
 * task status the loop reads and reports to the task's resultCallback.
 */
package com.qihoo360.xysdk.wifi.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qihoo360.feichuan.engine.SettingCenter;
import com.qihoo360.qikulog.Log;
import com.qihoo360.xysdk.wifi.WifiAdmin;
import com.qihoo360.xysdk.wifi.WifiApAdmin;
import com.qihoo360.xysdk.wifi.WifiApManagerAdmin;
import com.qihoo360.xysdk.wifi.direct.WifiDirectCenter;
import com.qihoo360.xysdk.wifi.util.GlobalThread;

import java.util.Collection;

/**
 * 热点任务处理线程
 * 
 * 热点管理状态机
 **/

public class ApTaskProcessor extends Handler {
	/**
	 * Lifecycle of one task, held in TargetStatusInfo.taskStatus: setTargetWifiStatus sets
	 * WAITING, the loop sets STARTING and STOPPING, and handleMessage mostly sets OK and STOP.
	 */
	public static final int STATUS_TASK_OK = 2;
	public static final int STATUS_TASK_STARTING = 1;
	public static final int STATUS_TASK_STOP = 4;
	public static final int STATUS_TASK_STOPPING = 3;
	public static final int STATUS_TASK_WAITING = 0;
	private final static String TAG = "ApTaskProcessor";
	/**
	 * Worker-loop status returned by getTaskProcessorStatus; only RUNNING stops startTaskProcessor
	 * from launching another loop.
	 */
	public static final int TASKPROCESSOR_CANCELING = 1;
	public static final int TASKPROCESSOR_RUNNING = 0;
	public static final int TASK_PROCESSOR_STOP = 2;
	/**
	 * Task kinds accepted in statusTaskType; checkTargetStatusInfo rejects any other value,
	 * including TASK_TYPE_HTTP_SHARE.
	 */
	public static final int TASK_TYPE_AP = 16;
	public static final int TASK_TYPE_CONNECT = 32;
	public static final int TASK_TYPE_HTTP_SHARE = 64;
	public static final int TASK_TYPE_IDLE = 0;
	public static final int TASK_TYPE_SEARCH = 48;

	private Context mContext = null;
	/**
	 * Shared instance, built by getTaskProcessorInstance and cleared by stopTaskProcessor.
	 */
	private static ApTaskProcessor mTaskProcessorInstance = null;
	private WifiApManagerAdmin mWifiApManagerAdmin = null;
	private WifiAdmin mWifiAdmin = null;
	private WifiApAdmin mWifiApAdmin = null;
	/**
	 * Set to this in every constructor and in startTaskProcessor, and nulled by stopTaskProcessor.
	 * The worker waits on it, and setTargetWifiStatus notifies on it while holding this object's
	 * monitor through its synchronized modifier.
	 */
	private ApTaskProcessor selfHandler = null;

    private WifiDirectCenter mWifiDirectCenter = null;
    
	/**
	 * Task being run or cancelled; read by the worker thread and by handleMessage.
	 */
	private volatile TargetStatusInfo mCurrentState = null;
	/**
	 * At most one pending target; a newer request overwrites it, so only the latest queued target
	 * survives.
	 */
	private volatile TargetStatusInfo mNextState = null;

	/**
	 * Starts at TASK_PROCESSOR_STOP so the first startTaskProcessor call launches the loop.
	 */
	private volatile int mTaskProcessorStatus = ApTaskProcessor.TASK_PROCESSOR_STOP;
	/**
	 * Last progress code recorded by handleMessage; case 771 uses it to forward scan results only
	 * while a search is starting or up.
	 */
	private int mTaskProcessorDetailStatus = ApTaskProcessor.TASKPROCESSOR_RUNNING;
	
	/**
	 * Counts SEARCH_FAILED retries of the current search; reset when the loop swaps states or when
	 * the retries run out.
	 */
	private int searchStateRetryTimes = 0;
	
	//退出线程的标志，否则线程一直运行
	private volatile int mIsStopTaskProcessor = 0;
	
	/**
	 * Time at which the first pending next target was queued, 0 when none; drives the 10-second
	 * switch timeout in the loop.
	 */
	private long taskStartTime = 0;
	
	
	public ApTaskProcessor(Context context) {
		super();
		mContext = context;
		mWifiApManagerAdmin = new WifiApManagerAdmin(mContext);
		mWifiAdmin = new WifiAdmin(mContext);
		mWifiApAdmin = new WifiApAdmin(mContext);
		mIsStopTaskProcessor = 0;
		mTaskProcessorStatus = ApTaskProcessor.TASK_PROCESSOR_STOP;
		selfHandler = this;
		mCurrentState = null;
		mNextState = null;

	}

	public ApTaskProcessor(Context context, Callback callback) {
		super(callback);
		mContext = context;
		mWifiApManagerAdmin = new WifiApManagerAdmin(mContext);
		mWifiAdmin = new WifiAdmin(mContext);
		mWifiApAdmin = new WifiApAdmin(mContext);
		mIsStopTaskProcessor = 0;
		mTaskProcessorStatus = ApTaskProcessor.TASK_PROCESSOR_STOP;
		selfHandler = this;
		mCurrentState = null;
		mNextState = null;

	}

	/**
	 * Constructor used by getTaskProcessorInstance. Only this constructor wires in
	 * WifiDirectCenter; the other constructors leave mWifiDirectCenter null.
	 */
	public ApTaskProcessor(Context context, Looper looper) {
		super(looper);
		mContext = context;
		mWifiApManagerAdmin = new WifiApManagerAdmin(mContext);
		mWifiAdmin = new WifiAdmin(mContext);
		mWifiApAdmin = new WifiApAdmin(mContext);
		
		//wifi直连模式
		WifiDirectCenter.getInstance().setContext(mContext);
		mWifiDirectCenter = WifiDirectCenter.getInstance();
		
		mIsStopTaskProcessor = 0;
		mTaskProcessorStatus = ApTaskProcessor.TASK_PROCESSOR_STOP;
		selfHandler = this;
		mCurrentState = null;
		mNextState = null;

	}

	public ApTaskProcessor(Context context, Looper looper, Callback callback) {
		super(looper, callback);
		mContext = context;
		mWifiApManagerAdmin = new WifiApManagerAdmin(mContext);
		mWifiAdmin = new WifiAdmin(mContext);
		mWifiApAdmin = new WifiApAdmin(mContext);
		mIsStopTaskProcessor = 0;
		mTaskProcessorStatus = ApTaskProcessor.TASK_PROCESSOR_STOP;
		selfHandler = this;
		mCurrentState = null;
		mNextState = null;

	}

	
	/**
	 * Lazily creates the shared processor bound to the calling thread's Looper, so handleMessage
	 * runs on that thread.
	 */
	public static ApTaskProcessor getTaskProcessorInstance(Context context) {
		synchronized (context) {
			if (null == mTaskProcessorInstance) {
				Looper taskProcessorLooper = Looper.myLooper();
				mTaskProcessorInstance = new ApTaskProcessor(context, taskProcessorLooper);
			}
		}
		return mTaskProcessorInstance;
	}

	
	/**
	 * 启动状态机
	 */
	public void startTaskProcessor() {

		// Launches only when the worker is not RUNNING; both slots are cleared first so an old
		// task is not resumed.
		if (getTaskProcessorStatus() != ApTaskProcessor.TASKPROCESSOR_RUNNING) {
			mCurrentState = null;
			mNextState = null;
			selfHandler = this;
			mTaskProcessorStatus = ApTaskProcessor.TASKPROCESSOR_RUNNING;

			GlobalThread.threadExecutor().execute(new Runnable() {
				public void run() {
					try {
						// Each pass inspects the current task's status, acts on it, then sleeps
						// 500 ms; the loop ends once stopTaskProcessor sets the flag.
						while (mIsStopTaskProcessor == 0) {

							if (mCurrentState != null) {

								switch (mCurrentState.taskStatus) {
									case STATUS_TASK_WAITING:

										// Marked STARTING before launching so the next pass does
										// not launch the same task again; handleMessage later
										// moves it to OK or STOP.
										mCurrentState.taskStatus = STATUS_TASK_STARTING;
										switch (mCurrentState.statusTaskType) {

										// 开启AP
											case ApTaskProcessor.TASK_TYPE_AP:
												Log.e(TAG," TaskProcessor: process current state. start TASK_TYPE_AP");
												Log.e(TAG, "start AP. Status: " + mCurrentState.taskStatus + " - Type: " + mCurrentState.statusTaskType);
												startAP(selfHandler, mCurrentState.shareCircleInfo.isDirectWifi);
												break;

											// 连接AP
											case ApTaskProcessor.TASK_TYPE_CONNECT:
												Log.e(TAG," TaskProcessor: process current state. start TASK_TYPE_CONNECT");
												startWifiConnect(selfHandler);
												break;

											// 开启扫描AP
											case ApTaskProcessor.TASK_TYPE_SEARCH:
												Log.e(TAG," TaskProcessor: process current state. start TASK_TYPE_SEARCH");
												startSearchWifi(selfHandler);
												break;

											// An idle target has nothing to start, so it is
											// stopped at once and the next pass can swap in any
											// queued target.
											case ApTaskProcessor.TASK_TYPE_IDLE:
												Log.e(TAG," TaskProcessor: process current state. start TASK_TYPE_IDLE");
												Log.e(TAG, "change to idle.");
												mCurrentState.taskStatus = STATUS_TASK_STOP;
												break;

											default:
												break;

										}

										break;

									case STATUS_TASK_OK:

										// A running task is cancelled only when another target is
										// queued. STOPPING then leaves it to the default branch's
										// timeout until the completion message sets STOP.
										if (mNextState != null) {
											
											Log.e(TAG," find next target state, cancel current state. next statusinfo: " + mNextState.toString()
													);
											Log.e(TAG," find next target state, cancel current state. next task type: "+ mNextState.statusTaskType);

											mCurrentState.taskStatus = STATUS_TASK_STOPPING;

											switch (mCurrentState.statusTaskType) {
												case ApTaskProcessor.TASK_TYPE_AP:
													Log.e(TAG," TaskProcessor: process current state cancel. cancel TASK_TYPE_AP");
													Log.e(TAG, "stop AP. Status: " + mCurrentState.taskStatus + " - Type: " + mCurrentState.statusTaskType);
													stopAP(selfHandler);
													break;

												case ApTaskProcessor.TASK_TYPE_CONNECT:
													Log.e(TAG," TaskProcessor: process current state cancel. cancel TASK_TYPE_CONNECT");
													disconnectWifi();
													break;

												case ApTaskProcessor.TASK_TYPE_SEARCH:
													Log.e(TAG,"TaskProcessor: process current state cancel. cancel TASK_TYPE_SEARCH");
													stopSearchWifi();
													break;

												default:
													break;

											}
										}

										break;

										
									case STATUS_TASK_STOP:
										
										//服务状态机使用同步机制，防止与其他操作竞态
										synchronized (selfHandler) {
											// Holding the monitor keeps setTargetWifiStatus from
											// changing the slots mid-swap, and both counters
											// restart for the new task. With nothing queued, the
											// thread waits, releasing the monitor, until
											// setTargetWifiStatus or stopTaskProcessor calls
											// notifyAll.
											taskStartTime = 0;
											searchStateRetryTimes = 0;
											if (mNextState != null) {
												Log.e(TAG," find next target state, exchange begin. statusinfo: "+ mNextState.toString());
												Log.e(TAG," find next target state, exchange begin. next task type: "+ mNextState.statusTaskType);
												// The next target, already WAITING, becomes current
												// and is launched on the following pass.
												mCurrentState = mNextState;
												mNextState = null;
											}else if (mIsStopTaskProcessor == 0) {
												try {
													selfHandler.wait();
												} catch (InterruptedException e) {
												    Log.e(TAG, android.util.Log.getStackTraceString(e));
												}
											}

											break;
										}
								
										
									// Reached while STARTING or STOPPING. Example: a target queued
									// at t=1000 ms while the current task is still STOPPING at
									// t=11000 ms meets the 10000 ms limit, so the network is reset
									// and the task is forced to STOP. taskStartTime stays 0 when
									// nothing is queued, so a lone slow start never times out.
									default:
										// 任务切换超过10秒仍未完成时，重置网络并强制结束当前任务
										if (taskStartTime != 0
												&& (System.currentTimeMillis() - taskStartTime >= 10000L)) {
											Log.e(TAG, "状态机任务切换已超时，将强制切换状态");
											mWifiApManagerAdmin.resetNetwork();
											mCurrentState.taskStatus = STATUS_TASK_STOP;
											taskStartTime = 0;
										}
										
									}
								

							}
							
							// Also runs after the STOP branch wakes from wait, so passes are at
							// least 500 ms apart.
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
							    Log.e(TAG, android.util.Log.getStackTraceString(e));
							}

						}
						
						//状态机处理为停止状态
						mTaskProcessorStatus = TASK_PROCESSOR_STOP;

					}catch(RuntimeException e){
						// A runtime failure in any pass ends the loop and marks it stopped, so
						// startTaskProcessor can launch a new one.
						mTaskProcessorStatus = TASK_PROCESSOR_STOP;
						Log.e(TAG,"Exit:" + android.util.Log.getStackTraceString(e));
					}
				}
			});
		} else {
		
			Log.e(TAG,"Task is running.");
		}

	}

	/**
	 * 关闭状态机
	 */
	public void stopTaskProcessor() {
		Log.e(TAG,"stopTaskProcessor");
		// Setting the flag and notifying under the monitor wakes a worker waiting in the STOP
		// branch, so it sees the flag and leaves.
		synchronized (this) {
			mIsStopTaskProcessor = 1;
			notifyAll();
		}
		// Stays CANCELING until the worker leaves its loop and writes TASK_PROCESSOR_STOP.
		mTaskProcessorStatus = TASKPROCESSOR_CANCELING;
		
		// Dropping the singleton makes getTaskProcessorInstance build a fresh processor. This
		// instance keeps its stop flag set, so restarting it would run no passes.
		mContext = null;
		mWifiApManagerAdmin = null;
		mWifiAdmin = null;
		mWifiApAdmin = null;
		selfHandler = null;
		mTaskProcessorInstance = null;

	}

	/**
	 * 外部使用的主要接口，下达任务状态控制命令
	 * 
	 * 1、currentState为空时，放入当前状态，再唤醒进程处理状态 
	 * 2、currentState非空时，放入对应到nextState
	 * @param targetStatusInfo
	 * @return boolean
	 */
	synchronized public boolean setTargetWifiStatus(TargetStatusInfo targetStatusInfo) {
		// toString is called before validation, so a null argument throws here rather than
		// returning false.
		Log.e(TAG," TaskProcessor:  begin to set target wifi status. info: " + targetStatusInfo.toString());
		
		//检查状态信息配置是否正常
		if (!checkTargetStatusInfo(targetStatusInfo)) {
			Log.e(TAG, "checkTargetStatusInfo false");
			return false;
		}else{

			// Empty current slot: the target is taken as current directly, and the loop picks it
			// up on its next poll.
			if (mCurrentState == null) {
				mCurrentState = targetStatusInfo;
				mCurrentState.taskStatus = STATUS_TASK_WAITING;
				Log.e(TAG," TaskProcessor: set current state.  " + mCurrentState.toString());
				Log.e(TAG," TaskProcessor: set current state task type:  " + mCurrentState.statusTaskType);
				selfHandler.notifyAll();
				return true;
			} else {

				// A repeat of the running non-AP task type, while that task is still waiting,
				// starting or up, is merged. Only its session ID is taken and any queued target is
				// dropped. AP requests are always queued, so a new hotspot request stops the
				// running hotspot and starts again.
				if ((mCurrentState.statusTaskType == targetStatusInfo.statusTaskType)
						&& (targetStatusInfo.statusTaskType != TASK_TYPE_AP)
						&& (mCurrentState.taskStatus == STATUS_TASK_WAITING
								|| mCurrentState.taskStatus == STATUS_TASK_STARTING || mCurrentState.taskStatus == STATUS_TASK_OK)) {

					mCurrentState.sessionID = targetStatusInfo.sessionID;
					
					mNextState = null;
					Log.e(TAG,
								" TaskProcessor: current state is already ok. target task type: "+ targetStatusInfo.statusTaskType);
					return true;
				} else {
					// Otherwise the target replaces any earlier queued one; the first queue time
					// is kept for the switch timeout.
					mNextState = targetStatusInfo;
					mNextState.taskStatus = STATUS_TASK_WAITING;
					Log.e(TAG," TaskProcessor: set next state task type:  "+ mNextState.statusTaskType);

					if(taskStartTime == 0){
						taskStartTime = System.currentTimeMillis();
						Log.e(TAG,"设置taskStartTime： " + taskStartTime);
					}
					

					selfHandler.notifyAll();
					return true;
				}

			}
			

		}
		

	}

	/**
	 * Rejects null targets, unknown types and targets missing what their task needs. AP and
	 * CONNECT need a callback, share info and an SSID; SEARCH and IDLE need a callback. When a
	 * callback is present, AP and CONNECT rejections are also reported to it with the target's
	 * session ID.
	 */
	private boolean checkTargetStatusInfo(TargetStatusInfo targetStatusInfo) {

		boolean returnResult = true;

		if (targetStatusInfo == null) {
			returnResult = false;
		} else {
			
			switch (targetStatusInfo.statusTaskType) {
				case ApTaskProcessor.TASK_TYPE_AP:
	
					if (targetStatusInfo != null
							&& (targetStatusInfo.resultCallback == null
									|| targetStatusInfo.shareCircleInfo == null || targetStatusInfo.shareCircleInfo.SSID == null)) {
						returnResult = false;
						// AP_CREATE_FAILED, told to the rejected request's own callback
						if (targetStatusInfo.resultCallback != null)
							targetStatusInfo.resultCallback.onApStartFailed(targetStatusInfo.sessionID);
					}
					break;
	
				case ApTaskProcessor.TASK_TYPE_CONNECT:
	
					if (targetStatusInfo != null
							&& (targetStatusInfo.resultCallback == null
									|| targetStatusInfo.shareCircleInfo == null || targetStatusInfo.shareCircleInfo.SSID == null)) {
						returnResult = false;
						// CONNECT_FAILED, told to the rejected request's own callback
						if (targetStatusInfo.resultCallback != null)
							targetStatusInfo.resultCallback.onConnectApFailed(targetStatusInfo.sessionID);
					}
					break;
	
				case ApTaskProcessor.TASK_TYPE_SEARCH:
	
					if (targetStatusInfo.resultCallback == null) {
						returnResult = false;
						// SEARCH_FAILED, told to the rejected request's own callback
						if (targetStatusInfo.resultCallback != null)
							targetStatusInfo.resultCallback.onApSearchStateFailed();
					}
					break;
				case ApTaskProcessor.TASK_TYPE_IDLE:
					if (targetStatusInfo.resultCallback == null) {
						returnResult = false;
					}	
					break;
				default:
					returnResult = false;
					break;
			}
		}


		return returnResult;
	}

	/**
	 * 获得状态机运行状态
	 * 
	 * @return
	 */
	public int getTaskProcessorStatus() {
		return mTaskProcessorStatus;
	}

	public int getTaskProcessorDetailStatus() {
		return mTaskProcessorDetailStatus;
	}

	/**
	 * 开启热点
	 * 
	 * @param handlerAP
	 * @param isDirectWifi
	 */
	private void startAP(final Handler handlerAP, boolean isDirectWifi) {
		// Reads mCurrentState, so it is only reached from the loop after a target was set.
		Log.e(TAG,"-- ssid: " + mCurrentState.shareCircleInfo.SSID
				+ " 5GAP " + mCurrentState.shareCircleInfo.is5GHzWifi);

		// 开AP (AP_CREATE_STARTING)
		sendEmptyMessage(1);

		// Direct mode removes any old group and turns Wi‑Fi on before creating the group.
		// handleMessage case 1537 later copies the group's name and passphrase into the share
		// info.
		if (isDirectWifi) {
			mWifiDirectCenter.removeGroup();
			mWifiApManagerAdmin.openWifi();
			mWifiDirectCenter.createGroup(mCurrentState.shareCircleInfo, handlerAP);
		} else {
			mWifiApManagerAdmin.openWifiAp(mCurrentState.shareCircleInfo.SSID,
					mCurrentState.shareCircleInfo.shareKey,
					mCurrentState.shareCircleInfo.secretType,
					mCurrentState.autoStop3G,
					mCurrentState.shareCircleInfo.is5GHzWifi,
					//将handler向下传递
					handlerAP);

		}
	}

	/**
	 * 关闭热点
	 * 
	 * @param handlerAP
	 */
	private void stopAP(final Handler handlerAP) {
		// AP_STOP_STARTING
		sendEmptyMessage(4);
		// The mode comes from SettingCenter, not from the current target's isDirectWifi flag.
		if(SettingCenter.getInstance().getIsDirect()){
			mWifiDirectCenter.removeGroup(true);
			mWifiApManagerAdmin.closedWifiDirect(handlerAP);
		} else{
			//将handler向下传递
			mWifiApManagerAdmin.closeWifiAp(handlerAP);
		}
		
	}

	/**
	 * 连接热点
	 * 
	 * @param handlerConnect
	 */
	private void startWifiConnect(final Handler handlerConnect) {
		// 连接 (CONNECT_STARTING)
		sendEmptyMessage(258);

		mWifiApManagerAdmin.saveWifiState();
		mWifiApManagerAdmin.connectWifi(mCurrentState.shareCircleInfo.SSID,
				mCurrentState.shareCircleInfo.shareKey,
				mCurrentState.shareCircleInfo.secretType,
				//将handler向下传递
				handlerConnect, mCurrentState.autoOpenWifi);
	}

	/**
	 * 断开wifi连接
	 */
	private void disconnectWifi() {
		// A cancel by the loop passes 514 as the info code; an abnormal drop passes 516. The code
		// reaches onDisConnectApSuccess through arg1.
		disconnectWifi(514);
	}

	/**
	 * 断开wifi连接
	 * 
	 * @param disconnectInfo
	 */
	private void disconnectWifi(final int disconnectInfo) {
		// DISCONNECT_STARTING
		sendEmptyMessage(262);

		// The disconnect runs on the shared executor. It reports DISCONNECT_OK (263) or
		// DISCONNECT_FAILED (264) back to this handler, with disconnectInfo in arg1.
		GlobalThread.threadExecutor().execute(new Runnable() {
			public void run() {
				Message msg = new Message();
				msg.arg1 = disconnectInfo;
				if (mWifiApManagerAdmin.disconnectWifi(true)) {
					// DISCONNECT_OK
					msg.what = 263;
					sendMessage(msg);
				} else {
					// DISCONNECT_FAILED
					msg.what = 264;
					sendMessage(msg);
				}
			}
		});

	}

	/**
	 * 开启扫描
	 * 
	 * @param handlerSearch
	 */
	private void startSearchWifi(final Handler handlerSearch) {
		// 扫描 (SEARCH_STARTING)
		sendEmptyMessage(769);
		
		//将handler向下传递
		mWifiApManagerAdmin.startSearchWifi(handlerSearch, mCurrentState.autoOpenWifi);

	}

	/**
	 * 停止扫描
	 */
	private void stopSearchWifi() {
		// SEARCH_STOP_STARTING
		sendEmptyMessage(773);

		// SEARCH_STOP_OK
		sendEmptyMessage(774);
	}

	/**
	 * 处理状态机消息
	 */
	@Override
	public void handleMessage(Message msg) {
		// Every case dereferences mCurrentState, so messages that arrive before a state was set
		// are dropped.
		if (mCurrentState == null) {
			return;
		}
		// The session ID is read once for logs and callbacks; cases 2 and 1537 read it again from
		// mCurrentState.
		long sessionID = mCurrentState.sessionID;
		
		switch (msg.what) {

			case 1:
				Log.i(TAG, "TaskProcessor: AP_CREATE_STARTING - SessionID: "
						+ sessionID);
				mTaskProcessorDetailStatus = 1;
				break;
	
			case 2:
				Log.i(TAG, "TaskProcessor: AP_CREATE_OK - SessionID: "	+ sessionID);
				mTaskProcessorDetailStatus = 2;
				// 注册热点异常关闭监听
				mWifiApManagerAdmin.registerApStateChange(new Handler(mContext.getMainLooper()) {
								@Override
								public void handleMessage(Message msg) {
									switch (msg.what) {
										case 256:
											// AP_STOP_ABNORMAL
											selfHandler.sendEmptyMessage(6);
											break;
										default:
											break;
									}
								}
							});
	
				// OK lets the loop cancel the hotspot when a next target arrives.
				mCurrentState.taskStatus = STATUS_TASK_OK;
				mCurrentState.resultCallback.onApStartOK(mCurrentState.sessionID,mCurrentState.shareCircleInfo);
				break;
	
			case 3:
				Log.d(TAG, "TaskProcessor: AP_CREATE_FAILED - SessionID: " + sessionID);
				mTaskProcessorDetailStatus = 3;
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				mCurrentState.resultCallback.onApStartFailed(sessionID);
				break;
	
			case 4:
				Log.i(TAG, "TaskProcessor: AP_STOP_STARTING - SessionID: "+ sessionID);
				mTaskProcessorDetailStatus = 4;
				break;
	
			case 5:
				Log.e(TAG, "TaskProcessor: AP_STOP_OK - SessionID: "+ sessionID);
				mTaskProcessorDetailStatus = 5;
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				mCurrentState.resultCallback.onApStopOK(sessionID);
				break;
	
			case 6:
				Log.e(TAG, "TaskProcessor: AP_STOP_ABNORMAL - SessionID: "
						+ sessionID);
				// AP_STOP_ABNORMAL only unregisters and reports. taskStatus is left unchanged, so
				// the loop keeps the task until a next target is queued.
				mWifiApManagerAdmin.unRegisterApStateChange();
				mCurrentState.resultCallback.onApStopAbnormal(sessionID);
				break;
	
			case 7:
				Log.e(TAG, "TaskProcessor: AP_STOP_FAILED - SessionID: "
						+ sessionID);
				mTaskProcessorDetailStatus = 7;
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				mCurrentState.resultCallback.onApStopFailed(sessionID);
				break;
	
			case 258:
				Log.e(TAG, "TaskProcessor: CONNECT_STARTING");
				mTaskProcessorDetailStatus = 258;
	
				break;
	
			case 259:
				Log.i(TAG, "TaskProcessor: CONNECT_OK --- SessionID: "+ sessionID);
	
				mTaskProcessorDetailStatus = 259;
	
				// 注册异常断开wifi监听
				mWifiApManagerAdmin.registerWifiStateMonitor(new Handler(mContext.getMainLooper()) {
								@Override
								public void handleMessage(Message msg) {
									switch (msg.what) {
										case 257:
											// DISCONNECT_BY_ABNORMAL
											selfHandler.sendEmptyMessage(516);
											break;
										default:
											break;
									}
								}
							});
	
				// A successful connect ends the task as STOP, not OK, so the loop swaps in the
				// next target without calling disconnectWifi. A repeat CONNECT request is then
				// queued instead of merged.
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				mCurrentState.resultCallback.onConnectApSuccess(sessionID);
				break;
	
			case 260:
				Log.e(TAG, "TaskProcessor: CONNECT_FAILED --- SessionID: "+ sessionID);
				mTaskProcessorDetailStatus = 260;
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				mCurrentState.resultCallback.onConnectApFailed(sessionID);
				break;
			case 262:
				Log.i(TAG, "TaskProcessor: DISCONNECT_STARTING --- SessionID: "
						+ sessionID);
				mTaskProcessorDetailStatus = 262;
				break;
	
			case 263:
				Log.i(TAG, "TaskProcessor: DISCONNECT_OK --- SessionID: "
						+ sessionID);
				int disconnectInfo = msg.arg1;
				mTaskProcessorDetailStatus = 263;
				mWifiApManagerAdmin.unRegisterWifiStateMonitor();
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				mCurrentState.resultCallback.onDisConnectApSuccess(sessionID,disconnectInfo);
				break;
	
			case 264:
				Log.e(TAG, "TaskProcessor: DISCONNECT_FAILED --- SessionID: "
						+ sessionID);
				mTaskProcessorDetailStatus = 264;
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				mCurrentState.resultCallback.onDisConnectApFailed(sessionID);
				break;
	
			case 516:
				Log.e(TAG, "TaskProcessor: DISCONNECT_BY_ABNORMAL");
				mTaskProcessorDetailStatus = 516;
				// Runs the same disconnect path as a cancel, with 516 as the info code.
				disconnectWifi(516);
	
				break;
	
			case 769:
				Log.i(TAG, "TaskProcessor: SEARCH_STARTING");
				mTaskProcessorDetailStatus = 769;
	
				break;
	
			case 770:
				Log.i(TAG, "TaskProcessor: SEARCH_OK");
				mTaskProcessorDetailStatus = 770;
				// OK lets the loop cancel the search when a next target is queued.
				mCurrentState.taskStatus = STATUS_TASK_OK;
				// 注册异常扫描监听
				mWifiApManagerAdmin.registerSearch(new Handler(mContext.getMainLooper()) {
								@Override
								public void handleMessage(Message msg) {
									switch (msg.what) {
										case 257:
											// SEARCH_STOP_ABNORMAL
											selfHandler.sendEmptyMessage(776);
											break;
										case 771:
											mWifiApManagerAdmin.refreshShareCircleList(selfHandler);
											break;
										default:
											break;
									}
								}
							});
	
				mCurrentState.resultCallback.onApSearchStateOK();
				break;
	
			case 772:
				Log.e(TAG, "TaskProcessor: SEARCH_FAILED");
				// Retries only while no other target is pending. The counter goes from 0 to 3 over
				// three retries, each resetting the task to WAITING so the loop calls
				// startSearchWifi again. The fourth failure, or any failure while a target is
				// queued, ends the search and reports failure.
				if(searchStateRetryTimes < 3 && mNextState == null){
					mTaskProcessorDetailStatus = 769;
					//重置状态为等待，重新开始扫描
					mCurrentState.taskStatus = STATUS_TASK_WAITING;
					searchStateRetryTimes++;
				}else{
					searchStateRetryTimes = 0;
					mTaskProcessorDetailStatus = 772;
					mCurrentState.taskStatus = STATUS_TASK_STOP;
					mWifiApManagerAdmin.unRegisterSearch();
					mCurrentState.resultCallback.onApSearchStateFailed();
				}
				break;
	
			case 773:
				Log.i(TAG, "TaskProcessor: SEARCH_STOP_STARTING");
				mTaskProcessorDetailStatus = 773;
	
				break;
	
			case 775:
				Log.e(TAG, "TaskProcessor: SEARCH_STOP_FAILED");
				mTaskProcessorDetailStatus = 775;
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				mCurrentState.resultCallback.onApSearchStateExitFailed();
				break;
	
			case 776:
				Log.e(TAG, "TaskProcessor: SEARCH_STOP_ABNORMAL");
	
				mTaskProcessorDetailStatus = 776;
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				mWifiApManagerAdmin.unRegisterSearch();
				mCurrentState.resultCallback.onApSearchStateExitAbnormal();
				break;
	
			case 774:
				Log.i(TAG, "TaskProcessor: SEARCH_STOP_OK");
				mTaskProcessorDetailStatus = 774;
				// SEARCH_STOP_OK is sent directly by stopSearchWifi, right after
				// SEARCH_STOP_STARTING, so a cancelled search ends here without any call to the
				// admin.
				mCurrentState.taskStatus = STATUS_TASK_STOP;
				mWifiApManagerAdmin.unRegisterSearch();
				mCurrentState.resultCallback.onApSearchStateExitOK();
				break;
	
			// 新的扫描结果
			case 771:
				// Scan results are forwarded only while the detail status is SEARCH_STARTING or
				// SEARCH_OK; after a stop or failure they are dropped.
				if(	mTaskProcessorDetailStatus == 770 || mTaskProcessorDetailStatus == 769){
					mCurrentState.resultCallback.onApSearchNewScanResult((Collection) msg.obj);
				}
				
				break;
	
			case 1537:
				Log.i(TAG, "TaskProcessor: DIRECT_CREATE_OK - SessionID: "	+ sessionID);
				
				// Without share info, the direct-mode broadcast listener is unregistered and no
				// callback fires.
				if(mCurrentState.shareCircleInfo == null){
					mWifiDirectCenter.unregistorBroadCast();
				}else{
					mTaskProcessorDetailStatus = 2;
					// The group's network name fills both the circle name and the SSID, and its
					// passphrase fills the share key, so the callback reports the credentials the
					// group uses. The detail status is set to 2, as for AP_CREATE_OK.
					mCurrentState.shareCircleInfo.shareCircleName = mWifiDirectCenter.getGroupInfo().getNetworkName();
					mCurrentState.shareCircleInfo.SSID = mWifiDirectCenter.getGroupInfo().getNetworkName();
					mCurrentState.shareCircleInfo.shareKey = mWifiDirectCenter.getGroupInfo().getPassphrase();
					mCurrentState.shareCircleInfo.secretType = 20;
					mCurrentState.taskStatus = STATUS_TASK_OK;
					mCurrentState.resultCallback.onApStartOK(mCurrentState.sessionID,mCurrentState.shareCircleInfo);
				}

				break;
		}

	}

}
