/*
 * Drives the device's Wi-Fi between five target modes (idle, hotspot server, client connection,
 * share search and single-file HTTP share) through a small state machine, and relays peer
 * messaging and file-transfer events to the app. Callers submit a TargetStatusInfo through
 * setTargetWifiStatus. A polling worker started by startTaskProcessor starts the current target,
 * cancels it when a newer target is queued, and swaps the queued one in once the old one reaches
 * STATUS_TASK_STOP. Each start or stop step finishes later: WifiApManagerAdmin,
 * HotspotHttpFileService and NioProcessor report back as messages to this Handler or through the
 * AppNioCallback methods, which mostly repackage their arguments into messages. handleMessage then
 * advances taskStatus and the detail status and calls the current state's resultCallback, while
 * mCurrentState, mNextState and taskStartTime are shared by the worker, looper, caller and NIO
 * threads.
 */
package com.dalbemex.wifi.services;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dalbemex.nearfield.callback.AppNioCallback;
import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nearfield.dao.ShareCircleInfo;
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
 * Acts both as the Handler that puts state updates and app callbacks onto one looper and as the
 * AppNioCallback given to NioProcessor; getTaskProcessorInstance binds it to the main looper, so
 * handleMessage runs on the UI thread while the worker loop and NIO callbacks run on other
 * threads.
 */
public class ApTaskProcessorInMain extends Handler implements AppNioCallback {

    /**
     * Values for TargetStatusInfo.statusTaskType; checkTargetStatusInfo rejects any other value,
     * and the start and cancel switches in the worker loop each have a case for all five.
     */
    public final static int TASK_TYPE_IDLE     = 0x00;
    public final static int TASK_TYPE_AP       = 0x10;
    public final static int TASK_TYPE_CONNECT  = 0x20;
    public final static int TASK_TYPE_SEARCH   = 0x30;
    public final static int TASK_TYPE_HTTP_SHARE = 0x40;

    /**
     * Lifecycle of TargetStatusInfo.taskStatus: the worker moves WAITING to STARTING and OK to
     * STOPPING, while handleMessage and the NIO callbacks set OK on success and STOP when a start
     * fails or a stop completes; STOP is what lets the worker swap in the queued next state.
     */
    public final static int STATUS_TASK_WAITING  = 0x00;
    public final static int STATUS_TASK_STARTING = 0x01;
    public final static int STATUS_TASK_OK       = 0x02;
    public final static int STATUS_TASK_STOPPING = 0x03;
    public final static int STATUS_TASK_STOP     = 0x04;

    /**
     * Values of mTaskProcessorStatus, the worker-loop status: RUNNING from startTaskProcessor,
     * CANCELING from stopTaskProcessor, STOP before the first start and again once the loop exits.
     */
    public final static int TASK_PROCESSOR_STOP   = 2;
    public final static int TASKPROCESSOR_RUNNING = 0;
    public final static int TASKPROCESSOR_CANCELING = 1;

    /**
     * Message what codes posted to this handler; the stage codes are also stored in
     * mTaskProcessorDetailStatus. One switch in handleMessage dispatches every group, so all codes
     * across the groups must stay distinct; for example 0x0102 is 258 and sits next to
     * MSG_SEND_MESSAGE_FAILED at 256.
     */
    private final static int TASKPROCESSOR_AP_STATE_START      = 1;
    private final static int TASKPROCESSOR_AP_STATE_OK         = 2;
    private final static int TASKPROCESSOR_AP_STATE_FAILED     = 3;
    private final static int TASKPROCESSOR_AP_STATE_STOP_START = 4;
    private final static int TASKPROCESSOR_AP_STATE_STOP_OK     = 5;
    private final static int TASKPROCESSOR_AP_STATE_STOP_ABNORMAL = 6;
    private final static int TASKPROCESSOR_AP_STATE_STOP_FAILED = 7;

    private final static int TASKPROCESSOR_AP_SERVICE_START    = 9;
    private final static int TASKPROCESSOR_AP_SERVICE_START_OK = 10;
    private final static int TASKPROCESSOR_AP_SERVICE_START_FAILED = 11;
    private final static int TASKPROCESSOR_AP_SERVICE_STOP     = 13;
    private final static int TASKPROCESSOR_AP_SERVICE_STOP_OK    = 14;
    private final static int TASKPROCESSOR_AP_SERVICE_STOP_FAILED = 15;

    private final static int TASKPROCESSOR_CONNECT_START     = 0x0102;
    private final static int TASKPROCESSOR_CONNECT_OK        = 0x0103;
    private final static int TASKPROCESSOR_CONNECT_FAILED    = 0x0104;
    private final static int TASKPROCESSOR_DISCONNECT_START  = 0x0106;
    private final static int TASKPROCESSOR_DISCONNECT_OK     = 0x0107;
    private final static int TASKPROCESSOR_DISCONNECT_FAILED = 0x0108;

    private final static int TASKPROCESSOR_CONNECT_SERVICE_START  = 0x010a;
    private final static int TASKPROCESSOR_CONNECT_SERVICE_OK     = 0x010b;
    private final static int TASKPROCESSOR_CONNECT_SERVICE_FAILED = 0x010c;
    private final static int TASKPROCESSOR_DISCONNECT_SERVICE_START  = 0x010e;
    private final static int TASKPROCESSOR_DISCONNECT_SERVICE_OK     = 0x010f;
    private final static int TASKPROCESSOR_DISCONNECT_SERVICE_FAILED = 0x0110;

    private final static int TASKPROCESSOR_SEARCH_START     = 0x0301;
    private final static int TASKPROCESSOR_SEARCH_OK        = 0x0302;
    private final static int TASKPROCESSOR_SEARCH_NEW_SCAN_RESULT = 0x0303;
    private final static int TASKPROCESSOR_SEARCH_FAILED    = 0x0304;
    private final static int TASKPROCESSOR_SEARCH_STOP_START  = 0x0305;
    private final static int TASKPROCESSOR_SEARCH_STOP_OK     = 0x0306;
    private final static int TASKPROCESSOR_SEARCH_STOP_FAILED = 0x0307;
    private final static int TASKPROCESSOR_SEARCH_STOP_ABNORMAL = 0x0308;

    private final static int TASKPROCESSOR_HTTP_AP_START    = 0x0400;
    private final static int TASKPROCESSOR_HTTP_AP_START_OK = 0x0401;
    private final static int TASKPROCESSOR_HTTP_AP_START_FAILED = 0x0402;
    private final static int TASKPROCESSOR_HTTP_AP_STOP_OK       = 0x0403;
    private final static int TASKPROCESSOR_HTTP_AP_STOP_FAILED = 0x0404;
    private final static int TASKPROCESSOR_HTTP_SERVICE_START_OK   = 0x0405;
    private final static int TASKPROCESSOR_HTTP_SERVICE_START_FAILED = 0x0406;
    private final static int TASKPROCESSOR_HTTP_SERVICE_STOP_OK   = 0x0407;
    private final static int TASKPROCESSOR_HTTP_SERVICE_STOP_FAILED = 0x0408;

    /**
     * Disconnect reasons, used both as what codes and, through disconnectWifi(int), as msg.arg1,
     * which the DISCONNECT_OK case forwards as the exit code to onApClientStateExitOK.
     */
    private final static int TASKPROCESSOR_DISCONNECT_BY_SERVER      = 0x0201;
    private final static int TASKPROCESSOR_DISCONNECT_BY_LOCAL      = 0x0202;
    private final static int TASKPROCESSOR_DISCONNECT_BY_EXCEPTION  = 0x0203;
    private final static int TASKPROCESSOR_DISCONNECT_BY_ABNORMAL  = 0x0204;

    private final static int MSG_SEND_MESSAGE_FAILED = 256;

    /**
     * What codes for events relayed from the AppNioCallback methods; their msg.obj is a
     * NioCallbackData, except MSG_AP_SERVER_STATE_FAILED, which onServerStartFailed posts empty
     * and whose case reads no payload.
     */
    private final static int MSG_AP_SERVER_STATE_OK = 4097;
    private final static int MSG_AP_SERVER_STATE_FAILED = 4098;
    private final static int MSG_AP_DISCONNECT_BY_CLIENT = 4099;
    private final static int MSG_AP_CLIENT_CONNECT_IN = 4100;
    private final static int MSG_AP_CLIENT_STATE_OK = 4101;
    private final static int MSG_AP_CLIENT_STATE_FAILED = 4102;
    private final static int MSG_AP_REQUEST_SEND_FILE = 4103;
    private final static int MSG_AP_BEGIN_SEND_FILE = 4105;
    private final static int MSG_AP_UPDATE_FILE_SENDING_PROGRESS = 4112;
    private final static int MSG_AP_SEND_FILE_OK = 4113;
    private final static int MSG_AP_SEND_FILE_FAILED = 4114;
    private final static int MSG_AP_SEND_FILE_CANCEL_OK = 4115;
    private final static int MSG_AP_ALL_SEND_FILE_CANCEL_OK = 4116;
    private final static int MSG_AP_RECEIVE_FILE_LIST = 4117;
    private final static int MSG_AP_RECEIVE_FILE_THUMBNAIL = 4118;
    private final static int MSG_AP_REQUEST_FILE_NOT_FOUND = 4119;
    private final static int MSG_AP_REQUEST_FILE_NOT_PERMIT = 4120;
    private final static int MSG_AP_BEGIN_RECEIVE_FILE_EX = 4128;
    private final static int MSG_AP_UPDATE_FILE_RECEIVING_PROGRESS = 4129;
    private final static int MSG_AP_RECEIVE_FILE_OK = 4130;
    private final static int MSG_AP_RECEIVE_FILE_FAILED = 4131;
    private final static int MSG_AP_RECEIVE_FILE_CANCEL_OK = 4132;
    private final static int MSG_AP_ALL_RECEIVE_FILE_CANCEL_OK = 4133;
    private final static int MSG_AP_ALL_SEND_FILE_CANCEL = 4134;
    private final static int MSG_AP_ALL_RECEIVE_FILE_THUMBNAILS_OK = 4135;

    private final static int MSG_AP_REMOTE_TEXT_MESSAGE = 65536;
    private final static int MSG_AP_REMOTE_BYTE_MESSAGE = 65537;
    private final static int MSG_AP_DISCONNECT_BY_REMOTE = 65792;
    private final static int MSG_AP_DISCONNECT_BY_LOCAL = 65793;
    private final static int MSG_AP_DISCONNECT_BY_EXCEPTION = 65794;
    private final static int MSG_AP_FILE_DISCONNECT_BY_REMOTE = 65808;
    private final static int MSG_AP_FILE_DISCONNECT_BY_LOCAL = 65809;
    private final static int MSG_AP_FILE_DISCONNECT_BY_EXCEPTION = 65810;

    /**
     * Posted empty by onNioProcessorStopFailed; handleMessage turns them into
     * onApServerStateExitFailed and onApClientStateExitFailed respectively.
     */
    private final static int MSG_AP_TASKPROCESSOR_SERVER_STOP_OK = 131072;
    private final static int MSG_AP_TASKPROCESSOR_CLIENT_STOP_OK = 131073;

    /**
     * Singleton built lazily by getTaskProcessorInstance and set back to null by
     * stopTaskProcessor.
     */
    private static ApTaskProcessorInMain mTaskProcessorInstance = null;

    /**
     * Wi-Fi and hotspot helpers created per instance; stopTaskProcessor sets them to null at the
     * same time as it drops the instance from the singleton.
     */
    private WifiAdmin mWifiAdmin;
    private WifiApAdmin mWifiApAdmin;
    private Context mContext;
    private WifiApManagerAdmin mWifiApManagerAdmin;
    /**
     * Carries the NIO server or client connection; it is created once per instance and started and
     * stopped for each AP or CONNECT task, with this object passed as the callback target.
     */
    private NioProcessor nioProcessor;

    /**
     * The running target and the single queued target; a newer request replaces an older queued
     * one, and the worker promotes mNextState to mCurrentState only when the current one reaches
     * STATUS_TASK_STOP. mCurrentState stays null until the first accepted request.
     */
    private volatile TargetStatusInfo mCurrentState = null;
    private volatile TargetStatusInfo mNextState = null;

    /**
     * mTaskProcessorStatus tracks the worker loop; mTaskProcessorDetailStatus holds the last stage
     * what code recorded, starting at TASK_TYPE_IDLE (0), and it both feeds
     * getTaskProcessorDetailStatus and gates scan results in the search flow.
     */
    private volatile int mTaskProcessorStatus = TASK_PROCESSOR_STOP;
    private int mTaskProcessorDetailStatus = TASK_TYPE_IDLE;

    /**
     * Obtained from HotspotHttpFileService.getInstance() when an HTTP share starts and null until
     * then, which is why stopHttpOneFileShare checks it.
     */
    private HotspotHttpFileService mHttpShareService;

    /**
     * All four constructors do the same setup and differ only in which Handler constructor they
     * call: a new NioProcessor and admin helpers, the worker flag cleared, processor status STOP
     * and no current or next state.
     */
    public ApTaskProcessorInMain(Context context) {
        super();
        mContext = context;
        nioProcessor = new NioProcessor(context);
        mWifiApManagerAdmin = new WifiApManagerAdmin(mContext);
        mWifiAdmin = new WifiAdmin(mContext);
        mWifiApAdmin = new WifiApAdmin(mContext);
        mIsStopTaskProcessor = 0;
        mTaskProcessorStatus = TASK_PROCESSOR_STOP;
        selfHandler = this;
        mCurrentState = null;
        mNextState = null;
    }

    /**
     * Same setup as the Context-only constructor, with a Handler.Callback.
     */
    public ApTaskProcessorInMain(Context context, Callback callback) {
        super(callback);
        mContext = context;
        nioProcessor = new NioProcessor(context);
        mWifiApManagerAdmin = new WifiApManagerAdmin(mContext);
        mWifiAdmin = new WifiAdmin(mContext);
        mWifiApAdmin = new WifiApAdmin(mContext);
        mIsStopTaskProcessor = 0;
        mTaskProcessorStatus = TASK_PROCESSOR_STOP;
        selfHandler = this;
        mCurrentState = null;
        mNextState = null;
    }

    /**
     * Same setup, bound to the given Looper; this is the form getTaskProcessorInstance uses.
     */
    public ApTaskProcessorInMain(Context context, Looper loop) {
        super(loop);
        mContext = context;
        nioProcessor = new NioProcessor(context);
        mWifiApManagerAdmin = new WifiApManagerAdmin(mContext);
        mWifiAdmin = new WifiAdmin(mContext);
        mWifiApAdmin = new WifiApAdmin(mContext);
        mIsStopTaskProcessor = 0;
        mTaskProcessorStatus = TASK_PROCESSOR_STOP;
        selfHandler = this;
        mCurrentState = null;
        mNextState = null;
    }

    /**
     * Same setup, with both a Looper and a Handler.Callback.
     */
    public ApTaskProcessorInMain(Context context, Looper loop, Callback callback) {
        super(loop, callback);
        mContext = context;
        nioProcessor = new NioProcessor(context);
        mWifiApManagerAdmin = new WifiApManagerAdmin(mContext);
        mWifiAdmin = new WifiAdmin(mContext);
        mWifiApAdmin = new WifiApAdmin(mContext);
        mIsStopTaskProcessor = 0;
        mTaskProcessorStatus = TASK_PROCESSOR_STOP;
        selfHandler = this;
        mCurrentState = null;
        mNextState = null;
    }

    /**
     * Returns the shared instance, creating it on the first call with the context's main looper;
     * after stopTaskProcessor clears the singleton, the next call creates a new instance with a
     * new NioProcessor.
     */
    public static ApTaskProcessorInMain getTaskProcessorInstance(Context context) {
        synchronized (context) {
            if (mTaskProcessorInstance == null)
            {
                Looper loop = (Looper) context.getMainLooper();
                mTaskProcessorInstance = new ApTaskProcessorInMain(context, loop);
            }
        }
        return mTaskProcessorInstance;
    }

    // 非0时结束 startTaskProcessor 中启动的线程
    private volatile int mIsStopTaskProcessor = 0;
    // 上次启动的时间
    private long taskStartTime = 0;
    // self handler
    private ApTaskProcessorInMain selfHandler = null;

    // 启动WifiTaskProcessor线程
    public void startTaskProcessor() {
        // Starts the worker only when it isn't RUNNING. States are cleared and the status is set
        // to RUNNING before the loop is handed to the shared executor, so a second call that comes
        // before the loop begins is rejected.
        if (getTaskProcessorStatus() != TASKPROCESSOR_RUNNING)
        {
            SDKLog.i("--- mTaskProcessorStatus : " + mTaskProcessorStatus);
            mCurrentState = null;
            mNextState = null;
            selfHandler = this;
            // The lock is created once per start; startAP and startWifiConnect acquire it, and
            // several stop and failure paths release it.
            mWifiAdmin.creatWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ApTaskProcessor");
            mTaskProcessorStatus = TASKPROCESSOR_RUNNING;
            // The loop polls mCurrentState every 500 ms rather than blocking, except when the
            // current task has stopped and nothing is queued; then it waits on this object's
            // monitor until setTargetWifiStatus or stopTaskProcessor calls notifyAll.
            GlobalThread.threadExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    SDKLog.i("TaskProcessor begin to run.");
                    // mIsStopTaskProcessor is checked once per pass, so a stop request takes
                    // effect after the current step and the following 500 ms sleep.
                    while (mIsStopTaskProcessor == 0) {
                        // With no accepted request yet, mCurrentState is null and the pass only
                        // sleeps.
                        if (mCurrentState != null)
                        {
                            switch (mCurrentState.taskStatus)
                            {
                                case STATUS_TASK_WAITING:
                                    // STARTING is set before the start call so the next pass
                                    // doesn't call it again; the start helpers only begin the
                                    // work, and handleMessage or the NIO callbacks later move the
                                    // task to OK or STOP.
                                    mCurrentState.taskStatus = STATUS_TASK_STARTING;
                                    switch (mCurrentState.statusTaskType)
                                    {
                                        case TASK_TYPE_IDLE:
                                            SDKLog.e(" TaskProcessor: process current state. start TASK_TYPE_IDLE");
                                            SDKLog.e("change to idle.");
                                            // An idle target has nothing to start, so it goes
                                            // straight to STOP, which lets a queued target be
                                            // swapped in on the next pass.
                                            mCurrentState.taskStatus = STATUS_TASK_STOP;
                                            break;
                                        case TASK_TYPE_AP:
                                            SDKLog.e(" TaskProcessor: process current state. start TASK_TYPE_AP");
                                            SDKLog.e("start AP. Status: " + mCurrentState.taskStatus + " - Type: " + mCurrentState.statusTaskType);
                                            // selfHandler is this object; passing it lets
                                            // WifiApManagerAdmin and HotspotHttpFileService post
                                            // their results back into handleMessage.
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
                                        case TASK_TYPE_HTTP_SHARE:
                                            SDKLog.e(" TaskProcessor: process current state. start TASK_TYPE_HTTP_SHARE");
                                            startHttpOneFileShare(selfHandler);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case STATUS_TASK_OK:
                                    // 执行成功
                                    if (mNextState != null) {
                                        // 查找到新的目标状态，取消当前状态
                                        SDKLog.i(" find next target state, cancel current state. next statusinfo: " + mNextState.toString());
                                        SDKLog.e(" find next target state, cancel current state. next task type: " + mNextState.statusTaskType);
                                        // STOPPING is set before the cancel call so later passes
                                        // land in the default branch, where the 10 s timeout can
                                        // force the task to STOP if the stop never completes.
                                        mCurrentState.taskStatus = STATUS_TASK_STOPPING;
                                        switch (mCurrentState.statusTaskType)
                                        {
                                            case TASK_TYPE_IDLE:
                                                break;
                                            case TASK_TYPE_AP:
                                                SDKLog.e(" TaskProcessor: process current state cancel. cancel TASK_TYPE_AP");
                                                SDKLog.e("stop AP. Status: " + mCurrentState.taskStatus + " - Type: " + mCurrentState.statusTaskType);
                                                // stopServer only stops NIO; onNioProcessorStopOK
                                                // then calls stopAP to close the hotspot, and the
                                                // AP_STATE_STOP_OK case sets STOP after restoring
                                                // Wi-Fi.
                                                stopServer();
                                                break;
                                            case TASK_TYPE_CONNECT:
                                                SDKLog.e(" TaskProcessor: process current state cancel. cancel TASK_TYPE_CONNECT");
                                                // After NIO stops, onNioProcessorStopOK calls
                                                // disconnectWifi(), whose DISCONNECT_OK message
                                                // restores Wi-Fi and sets STOP.
                                                disconnectServerService();
                                                break;
                                            case TASK_TYPE_SEARCH:
                                                SDKLog.e(" TaskProcessor: process current state cancel. cancel TASK_TYPE_SEARCH");
                                                // Search stop posts its own STOP_START and STOP_OK
                                                // messages; the STOP_OK case sets STOP and
                                                // unregisters the scan listener.
                                                stopSearchWifi();
                                                break;
                                            case TASK_TYPE_HTTP_SHARE:
                                                SDKLog.e(" TaskProcessor: process current state cancel. cancel TASK_TYPE_HTTP_SHARE");
                                                // Completes through the HTTP_AP_STOP_OK or
                                                // HTTP_AP_STOP_FAILED cases on this handler.
                                                stopHttpOneFileShare(selfHandler);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case STATUS_TASK_STOP:
                                    // 查找新的目标状态并且开始执行
                                    synchronized(ApTaskProcessorInMain.this) {
                                        // Clearing taskStartTime stops the timeout clock now that
                                        // the previous task is finished; the retry counter is
                                        // cleared so the next search gets its three retries again.
                                        taskStartTime = 0;
                                        searchStateRetryTimes = 0; //回到空闲状态后，搜索的重试次数归零
                                        // A queued target becomes current with the WAITING status
                                        // setTargetWifiStatus gave it, so the next pass starts it.
                                        if (mNextState != null) {
                                            SDKLog.i(" find next target state, exchange begin. statusinfo: " + mNextState.toString());
                                            SDKLog.e(" find next target state, exchange begin. next task type: " + mNextState.statusTaskType);
                                            mCurrentState = mNextState;
                                            mNextState = null;
                                        } else if (mIsStopTaskProcessor == 0) {
                                            // 没有需要执行的状态
                                            try
                                            {
                                                // wait() releases the monitor so
                                                // setTargetWifiStatus, synchronized on the same
                                                // object, can store a new target and call notifyAll;
                                                // after waking, the loop sleeps 500 ms and then
                                                // finds the queued state here and swaps it in.
                                                ApTaskProcessorInMain.this.wait();
                                            }
                                            catch (InterruptedException e) {
                                                SDKLog.e(Log.getStackTraceString(e));
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    // 其他状态，如果超出10s，则将状态重置,serviceProcessor stop,restore the abnormal network
                                    if (taskStartTime != 0 && System.currentTimeMillis() - taskStartTime >= 10000) {
                                        SDKLog.i("状态机任务切换已超时，将强制切换状态");
                                        if(nioProcessor.isNioProcessorRunning()){
                                            nioProcessor.stopNioProcessor();
                                        }
                                        mWifiApManagerAdmin.resetNetwork();
                                        mCurrentState.taskStatus = STATUS_TASK_STOP;
                                        taskStartTime = 0;
                                    }
                                    break;
                            }
                        }

                        // 休眠500ms
                        try {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e) {
                            SDKLog.e(Log.getStackTraceString(e));
                        }
                    }

                    // Reached only after stopTaskProcessor sets mIsStopTaskProcessor; the status
                    // goes from CANCELING to STOP.
                    mTaskProcessorStatus = TASK_PROCESSOR_STOP;
                }});
        }
        else
        {
            SDKLog.e("Task is running.");
        }
    }

    /**
     * Sets the exit flag and calls notifyAll inside the monitor so a worker parked in wait() wakes
     * and leaves the loop; the status stays CANCELING until the loop actually ends. It calls none
     * of the task stop helpers, and it clears the context, helpers and singleton, so a later
     * getTaskProcessorInstance builds a new instance.
     */
    public void stopTaskProcessor() {
        synchronized (this) {
            mIsStopTaskProcessor = 1;
            notifyAll();
        }
        mTaskProcessorStatus = TASKPROCESSOR_CANCELING;
        mContext = null;
        mWifiApManagerAdmin = null;
        mWifiAdmin = null;
        mWifiApAdmin = null;
        selfHandler = null;
        mTaskProcessorInstance = null;
    }

    // 设置目标状态；当前任务状态：0-等待,1-启动中,2-成功,3-停止中,4-停止
    public synchronized boolean setTargetWifiStatus(TargetStatusInfo statusinfo){
        // statusinfo must not be null, since it is logged before validation; the result is false
        // only when checkTargetStatusInfo rejects it. An accepted request becomes current if there
        // is none. If it has the current type and the current task is WAITING, STARTING or OK, the
        // running task is kept and only its sessionID changes. Otherwise it is queued as next,
        // replacing any earlier queued one.
        boolean bret = false;
        SDKLog.i(" TaskProcessor:  begin to set target wifi status. info: " + statusinfo.toString());
        SDKLog.e(" TaskProcessor:  begin to set target wifi status. task type: " + statusinfo.statusTaskType);
        bret = checkTargetStatusInfo(statusinfo);
        if (bret) {
            if (mCurrentState == null) {
                // 首次启动
                mCurrentState = statusinfo;
                mCurrentState.taskStatus = STATUS_TASK_WAITING;
                SDKLog.i(" TaskProcessor: set current state.  " + mCurrentState.toString());
                SDKLog.e(" TaskProcessor: set current state task type:  " + mCurrentState.statusTaskType);
                // 唤醒
                notifyAll();
            } else if (mCurrentState.statusTaskType == statusinfo.statusTaskType &&
                    (mCurrentState.taskStatus == STATUS_TASK_WAITING ||
                    mCurrentState.taskStatus == STATUS_TASK_STARTING ||
                    mCurrentState.taskStatus == STATUS_TASK_OK)) {
                // 和当前状态一致，ok

                // 设置新的sessionID
                mCurrentState.sessionID = statusinfo.sessionID;

                // 清除next state
                mNextState = null;
                // Clearing taskStartTime cancels the timeout of an earlier queued request.
                // Example: the AP is OK and the app asks for AP again with a new sessionID;
                // nothing restarts and later callbacks carry the new ID. A same-type request while
                // the task is STOPPING or STOP goes to the queue branch instead.
                taskStartTime = 0;

                SDKLog.e(" TaskProcessor: current state is already ok. target task type: " + statusinfo.statusTaskType);
                bret = true;
            } else {
                // 更新Next State
                mNextState = statusinfo;
                // The worker acts on this in its next pass: if the current task is OK it is
                // cancelled, and if it is STOP the queued one is swapped in.
                mNextState.taskStatus = STATUS_TASK_WAITING;
                SDKLog.e(" TaskProcessor: set next state task type:  " + mNextState.statusTaskType);
                // The clock starts only for the first queued request, so replacing a queued target
                // with another doesn't extend the 10 s limit.
                if(taskStartTime == 0){
                    taskStartTime = System.currentTimeMillis();
                    SDKLog.i("设置taskStartTime： " + taskStartTime);
                }
                // 唤醒
                notifyAll();
            }
        }

        return bret;
    }

    // 检查目标状态信息，根据不同的类型，检查不同的参数，返回false标明状态信息不合理
    private boolean checkTargetStatusInfo(TargetStatusInfo statusinfo) {
        // Every accepted request needs a resultCallback; AP and CONNECT also need an
        // ApShareCircleInfo with a non-null SSID, HTTP_SHARE needs an HttpShareInfo with a
        // non-null shareCircleName, and any other type is rejected. A shareCircleInfo of another
        // subtype makes the cast throw ClassCastException.
        boolean bret = true;
        switch (statusinfo.statusTaskType) {
            case TASK_TYPE_IDLE:
                if (statusinfo.resultCallback == null) {
                    // 目前要求任务执行结果必须通过回调函数返回
                    bret = false;
                }
                break;
            case TASK_TYPE_AP:
                if (statusinfo.shareCircleInfo == null ||
                    ((ApShareCircleInfo)statusinfo.shareCircleInfo).SSID == null ||
                    statusinfo.resultCallback == null) {
                    // 目前要求任务执行结果必须通过回调函数返回
                    // shareCircleInfo有可能需要用来填充接口的回调的参数，因此不能为空
                    bret = false;
                    // The failure goes to the rejected request's own callback, when it has one.
                    if (statusinfo.resultCallback != null) {
                        statusinfo.resultCallback.onApServerStateFailed(statusinfo.sessionID);
                    }
                }
                break;
            case TASK_TYPE_CONNECT:
                if (statusinfo.shareCircleInfo == null ||
                    ((ApShareCircleInfo)statusinfo.shareCircleInfo).SSID == null ||
                    statusinfo.resultCallback == null) {
                    // 目前要求任务执行结果必须通过回调函数返回
                    bret = false;
                    if (statusinfo.resultCallback != null) {
                        statusinfo.resultCallback.onApClientStateFailed(statusinfo.sessionID);
                    }
                }
                break;
            case TASK_TYPE_SEARCH:
                if (statusinfo.resultCallback == null) {
                    // 目前要求任务执行结果必须通过回调函数返回
                    bret = false;
                    if (statusinfo.resultCallback != null) {
                        statusinfo.resultCallback.onApSearchShareStateFailed();
                    }
                }
                break;
            case TASK_TYPE_HTTP_SHARE:
                if (statusinfo.shareCircleInfo == null ||
                    ((HttpShareInfo)statusinfo.shareCircleInfo).shareCircleName == null ||
                    statusinfo.resultCallback == null) {
                    // 目前要求任务执行结果必须通过回调函数返回
                    bret = false;
                    if (statusinfo.resultCallback != null) {
                        statusinfo.resultCallback.onHttpApStateFailed();
                    }
                }
                break;
            default:
                bret = false;
                break;
        }

        return bret;
    }

    // 目前的状态
    public int getTaskProcessorStatus() {
        // Read without locking from any thread; the field is volatile.
        return mTaskProcessorStatus;
    }

    // 目前的具体执行状态
    public int getTaskProcessorDetailStatus() {
        // Last stage what code recorded by handleMessage or the callbacks, for example
        // TASKPROCESSOR_SEARCH_OK (0x0302).
        return mTaskProcessorDetailStatus;
    }

    // NioProcessor
    public NioProcessor getNioProcessor(){
        // Exposes the shared NioProcessor; it is started with this object as its callback target,
        // so its events still come back through the methods below.
        return nioProcessor;
    }

    // 搜索AP重试次数
    private int searchStateRetryTimes = 0;

    /**
     * Runs on the looper given at construction; because the start helpers and NIO relays all post
     * here, the events of a task are handled one at a time in the order they reach the queue.
     */
    @Override
    public void handleMessage(Message msg) {
        // The session ID is captured when the message is dispatched. The restoreWifiState
        // callbacks below report this captured value even if a later setTargetWifiStatus has
        // replaced mCurrentState.sessionID. Every case reads mCurrentState, so a message that arrives
        // with no current state is dropped.
        if (mCurrentState == null) {
            return;
        }
        long curSessionID = mCurrentState.sessionID;
        switch (msg.what)
        {
            case TASKPROCESSOR_AP_STATE_START:
                SDKLog.e("TaskProcessor: AP_CREATE_STARTING - SessionID: " + curSessionID);
                // Stage-only cases like this just record the detail status; the task moves on in
                // the OK or FAILED cases.
                mTaskProcessorDetailStatus = TASKPROCESSOR_AP_STATE_START;
                break;
            case TASKPROCESSOR_AP_STATE_OK:
                SDKLog.e("TaskProcessor: AP_CREATE_OK - SessionID: " + curSessionID);
                mTaskProcessorDetailStatus = TASKPROCESSOR_AP_STATE_OK;
                // The listener posts AP_STATE_STOP_ABNORMAL to this handler when it receives code
                // 256; it is unregistered again in the abnormal-stop case, in onServerStartFailed
                // and in onNioProcessorStopOK.
                mWifiApManagerAdmin.registerApStateChange(new Handler(mContext.getMainLooper()) {

                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 256:
                                SDKLog.e("registerApStateChange: RECEIVER_AP_DISABLE");
                                // 热点被关闭，转到异常停止
                                selfHandler.sendEmptyMessage(TASKPROCESSOR_AP_STATE_STOP_ABNORMAL);
                                break;

                        }
                    }
                });
                // This IP is overwritten by startServer, which assigns WifiApAdmin.getIPAddress()
                // before starting NIO.
                nioProcessor.getProcessorUserInfo().ip = WifiUtil.ipLongToString(mWifiAdmin.getIPAddress());
                // Starts NIO on this thread; onServerStartOK then sets OK and posts
                // MSG_AP_SERVER_STATE_OK, which delivers onApServerStateOK.
                startServer(selfHandler);
                break;
            case TASKPROCESSOR_AP_STATE_FAILED:
                SDKLog.e("TaskProcessor: AP_CREATE_FAILED - SessionID: " + curSessionID);
                mTaskProcessorDetailStatus = TASKPROCESSOR_AP_STATE_FAILED;
                // Releases the lock startAP acquired; STOP lets a queued target proceed on the
                // next worker pass.
                mWifiAdmin.releaseWifiLock();
                mCurrentState.taskStatus = STATUS_TASK_STOP;
                mCurrentState.resultCallback.onApServerStateFailed(curSessionID);
                break;
            case TASKPROCESSOR_AP_STATE_STOP_START:
                SDKLog.e("TaskProcessor: AP_STOP_STARTING - SessionID: " + curSessionID);
                mTaskProcessorDetailStatus = TASKPROCESSOR_AP_STATE_STOP_START;
                break;
            case TASKPROCESSOR_AP_STATE_STOP_OK:
                SDKLog.e("TaskProcessor: AP_STOP_OK - SessionID: " + curSessionID);
                mTaskProcessorDetailStatus = TASKPROCESSOR_AP_STATE_STOP_OK;
                // Both the OK and failed outcomes of the restore set STOP and report exit OK;
                // onOpAbnormalFailed leaves taskStatus unchanged.
                mWifiApManagerAdmin.restoreWifiState(new CommonOpResult() {

                    @Override
                    public void onOpOK() {
                        mCurrentState.taskStatus = STATUS_TASK_STOP;
                        mCurrentState.resultCallback.onApServerStateExitOK(curSessionID);
                    }

                    @Override
                    public void onOpFailed() {
                        mCurrentState.taskStatus = STATUS_TASK_STOP;
                        mCurrentState.resultCallback.onApServerStateExitOK(curSessionID);
                    }

                    @Override
                    public void onOpAbnormalFailed() {
                    }

                });
                break;
            case TASKPROCESSOR_AP_STATE_STOP_FAILED:
                SDKLog.e("TaskProcessor: AP_STOP_FAILED - SessionID: " + curSessionID);
                mTaskProcessorDetailStatus = TASKPROCESSOR_AP_STATE_STOP_FAILED;
                // Sets STOP without restoring Wi-Fi and reports exit failed.
                mCurrentState.taskStatus = STATUS_TASK_STOP;
                mCurrentState.resultCallback.onApServerStateExitFailed(curSessionID);
                break;
            case TASKPROCESSOR_AP_STATE_STOP_ABNORMAL:
                SDKLog.e("TaskProcessor: AP_STOP_ABNORMAL - SessionID: " + curSessionID);
                mTaskProcessorDetailStatus = TASKPROCESSOR_AP_STATE_STOP_ABNORMAL;
                // Reached when the listener registered in AP_STATE_OK sees code 256; the lock and
                // listener are released first, and STOP with onApServerStateExitAbnormal follows
                // once the restore reports OK or failed.
                mWifiAdmin.releaseWifiLock();
                mWifiApManagerAdmin.unRegisterApStateChange();
                mWifiApManagerAdmin.restoreWifiState(new CommonOpResult() {
                    @Override
                    public void onOpOK() {
                        mCurrentState.taskStatus = STATUS_TASK_STOP;
                        mCurrentState.resultCallback.onApServerStateExitAbnormal(curSessionID);
                    }

                    @Override
                    public void onOpFailed() {
                        mCurrentState.taskStatus = STATUS_TASK_STOP;
                        mCurrentState.resultCallback.onApServerStateExitAbnormal(curSessionID);
                    }

                    @Override
                    public void onOpAbnormalFailed() {
                    }

                });
                SDKLog.e("TaskProcessor: AP_STOP_ABNORMAL - SessionID: " + curSessionID);
                break;
            case TASKPROCESSOR_AP_SERVICE_START:
                SDKLog.e("TaskProcessor: AP_SERVICE_CREATE_STARTING - SessionID: " + curSessionID);
                mTaskProcessorDetailStatus = TASKPROCESSOR_AP_SERVICE_START;
                break;
            case TASKPROCESSOR_AP_SERVICE_STOP:
                SDKLog.e("TaskProcessor: AP_SERVICE_STOP_STARTING - SessionID: " + curSessionID);
                mTaskProcessorDetailStatus = TASKPROCESSOR_AP_SERVICE_STOP;
                break;
            case MSG_SEND_MESSAGE_FAILED:
                // msg.obj is the NioCallbackData from onMessageSendFailed; the unsent NioMessage
                // goes back to the app.
                mCurrentState.resultCallback.onMessageSendFailed(((NioCallbackData)msg.obj).nioMessage);
                break;

            case TASKPROCESSOR_CONNECT_START:
                SDKLog.e("TaskProcessor: CONNECT_STARTING");
                mTaskProcessorDetailStatus = TASKPROCESSOR_CONNECT_START;
                break;
            case TASKPROCESSOR_CONNECT_OK:
                SDKLog.e("TaskProcessor: CONNECT_OK --- SessionID: " + curSessionID);
                // Here only the Wi-Fi link is up; taskStatus stays STARTING until onRegisterOK
                // reports the NIO channel to the server.
                mTaskProcessorDetailStatus = TASKPROCESSOR_CONNECT_OK;
                // 注册Wifi 连接状态变化监控
                mWifiApManagerAdmin.registerWifiStateMonitor(new Handler(mContext.getMainLooper()) {

                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            // Code 257 from the Wi-Fi monitor becomes DISCONNECT_BY_ABNORMAL on
                            // the task handler, which tears the connection down through
                            // disconnectWifi.
                            case 257:
                                selfHandler.sendEmptyMessage(TASKPROCESSOR_DISCONNECT_BY_ABNORMAL);
                                break;
                        }
                    }
                });

                // Records this device's client IP before connectServerService starts NIO on the
                // executor.
                nioProcessor.getProcessorUserInfo().ip = WifiUtil
                        .ipLongToString(mWifiAdmin.getIPAddress());
                // 此处转到建立nio链接
                connectServerService(selfHandler);
                break;
            case TASKPROCESSOR_CONNECT_SERVICE_START:
                SDKLog.e("TaskProcessor: CONNECT_SERVICE_STARTING --- SessionID: " + curSessionID);
                mTaskProcessorDetailStatus = TASKPROCESSOR_CONNECT_SERVICE_START;
                break;
            case TASKPROCESSOR_CONNECT_FAILED:
                SDKLog.e("TaskProcessor: CONNECT_FAILED --- SessionID: " + curSessionID);
                mTaskProcessorDetailStatus = TASKPROCESSOR_CONNECT_FAILED;
                // Sets STOP so a queued target can proceed and reports onApClientStateFailed.
                mCurrentState.taskStatus = STATUS_TASK_STOP;
                mCurrentState.resultCallback.onApClientStateFailed(curSessionID);
                break;
            case TASKPROCESSOR_DISCONNECT_START:
                SDKLog.e("TaskProcessor: DISCONNECT_STARTING --- SessionID: " + curSessionID);
                mTaskProcessorDetailStatus = TASKPROCESSOR_DISCONNECT_START;
                break;
            case TASKPROCESSOR_DISCONNECT_OK: {
                SDKLog.e("TaskProcessor: DISCONNECT_OK --- SessionID: " + curSessionID);
                // arg1 is the reason passed to disconnectWifi(int), for example 0x0204 (516) after
                // the Wi-Fi monitor reported an abnormal drop; it reaches the app as the exitCode
                // of onApClientStateExitOK.
                final int exitCode = msg.arg1;
                mTaskProcessorDetailStatus = TASKPROCESSOR_DISCONNECT_OK;

                // The monitor registered in CONNECT_OK is removed first; both restore outcomes
                // then set STOP and report exit OK with the reason.
                mWifiApManagerAdmin.unRegisterWifiStateMonitor();
                mWifiApManagerAdmin.restoreWifiState(new CommonOpResult() {

                    @Override
                    public void onOpOK() {
                        mCurrentState.taskStatus = STATUS_TASK_STOP;
                        mCurrentState.resultCallback.onApClientStateExitOK(curSessionID, exitCode);
                    }

                    @Override
                    public void onOpFailed() {
                        mCurrentState.taskStatus = STATUS_TASK_STOP;
                        mCurrentState.resultCallback.onApClientStateExitOK(curSessionID, exitCode);
                    }

                    @Override
                    public void onOpAbnormalFailed() {
                    }

                });

                }
                break;
            case TASKPROCESSOR_DISCONNECT_FAILED:
                SDKLog.e("TaskProcessor: DISCONNECT_FAILED --- SessionID: " + curSessionID);
                mTaskProcessorDetailStatus = TASKPROCESSOR_DISCONNECT_FAILED;
                // A failed disconnect still restores the saved Wi-Fi state; either restore outcome
                // sets STOP and reports exit failed.
                mWifiApManagerAdmin.restoreWifiState(new CommonOpResult() {

                    @Override
                    public void onOpOK() {
                        mCurrentState.taskStatus = STATUS_TASK_STOP;
                        mCurrentState.resultCallback.onApClientStateExitFailed(curSessionID);
                    }

                    @Override
                    public void onOpFailed() {
                        mCurrentState.taskStatus = STATUS_TASK_STOP;
                        mCurrentState.resultCallback.onApClientStateExitFailed(curSessionID);
                    }

                    @Override
                    public void onOpAbnormalFailed() {
                    }

                });
                break;

            case TASKPROCESSOR_SEARCH_START:
                SDKLog.e("TaskProcessor: SEARCH_STARTING");
                mTaskProcessorDetailStatus = TASKPROCESSOR_SEARCH_START;
                break;
            case TASKPROCESSOR_SEARCH_OK:
                SDKLog.e("TaskProcessor: SEARCH_OK");
                mTaskProcessorDetailStatus = TASKPROCESSOR_SEARCH_OK;
                // Search has no NIO stage, so OK is set here directly; the listener then passes
                // this handler to refreshShareCircleList on code 771 and posts
                // SEARCH_STOP_ABNORMAL on code 257.
                mCurrentState.taskStatus = STATUS_TASK_OK;
                mWifiApManagerAdmin.registerSearch(new Handler(mContext.getMainLooper()) {

                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            // Each 771 event makes WifiApManagerAdmin refresh the share list with
                            // this handler as its target.
                            case 771:
                                mWifiApManagerAdmin
                                        .refreshShareCircleList(selfHandler);
                                break;
                            case 257:
                                selfHandler.sendEmptyMessage(TASKPROCESSOR_SEARCH_STOP_ABNORMAL);
                                break;
                        }
                    }
                });
                mCurrentState.resultCallback.onApSearchShareStateOK();
                break;
            case TASKPROCESSOR_SEARCH_NEW_SCAN_RESULT:
                SDKLog.e("TaskProcessor: SEARCH_NEW_SCAN_RESULT");
                // Results are forwarded only while the detail status is still SEARCH_OK, so
                // results that arrive after a stop has begun and changed the detail status are
                // dropped.
                if(mTaskProcessorDetailStatus == TASKPROCESSOR_SEARCH_OK){
                    mCurrentState.resultCallback.onApSearchNewScanResult((Collection)msg.obj);
                }
                break;
            case TASKPROCESSOR_SEARCH_FAILED:
                SDKLog.e("TaskProcessor: SEARCH_FAILED");
                // Setting WAITING makes the worker call startSearchWifi again on its next pass,
                // about 500 ms later; with the counter already at 3 the next failure falls
                // through. No retry is made when a next target is queued, so the failure path
                // hands over to it at once.
                if(searchStateRetryTimes < 3 && mNextState == null){
                    // 启动搜索状态失败，阻止状态机状态转化为STATUS_TASK_OK 同时设置一个重试次数
                    // 从0开始，到第3次才能，当第4次失败的时候进入转换失败
                    mTaskProcessorDetailStatus = TASKPROCESSOR_SEARCH_START;
                    mCurrentState.taskStatus = STATUS_TASK_WAITING;
                    searchStateRetryTimes += 1;
                    break;
                }
                searchStateRetryTimes = 0;
                mTaskProcessorDetailStatus = TASKPROCESSOR_SEARCH_FAILED;
                mCurrentState.taskStatus = STATUS_TASK_STOP;
                mWifiApManagerAdmin.unRegisterSearch();
                mCurrentState.resultCallback.onApSearchShareStateFailed();
                break;
            case TASKPROCESSOR_SEARCH_STOP_START:
                SDKLog.e("TaskProcessor: SEARCH_STOP_STARTING");
                mTaskProcessorDetailStatus = TASKPROCESSOR_SEARCH_STOP_START;
                break;
            case TASKPROCESSOR_SEARCH_STOP_OK:
                SDKLog.e("TaskProcessor: SEARCH_STOP_OK");
                mTaskProcessorDetailStatus = TASKPROCESSOR_SEARCH_STOP_OK;
                // unRegisterSearch removes the listener set up in SEARCH_OK, so no further scan
                // events reach this handler.
                mCurrentState.taskStatus = STATUS_TASK_STOP;
                mWifiApManagerAdmin.unRegisterSearch();
                mCurrentState.resultCallback.onApSearchShareStateExitOK();
                break;
            case TASKPROCESSOR_SEARCH_STOP_FAILED:
                SDKLog.e("TaskProcessor: SEARCH_STOP_FAILED");
                mTaskProcessorDetailStatus = TASKPROCESSOR_SEARCH_STOP_FAILED;
                mCurrentState.taskStatus = STATUS_TASK_STOP;
                mCurrentState.resultCallback.onApSearchShareStateExitFailed();
                break;
            case TASKPROCESSOR_SEARCH_STOP_ABNORMAL:
                SDKLog.e("TaskProcessor: SEARCH_STOP_ABNORMAL");
                mTaskProcessorDetailStatus = TASKPROCESSOR_SEARCH_STOP_ABNORMAL;
                // Reached from the search listener's code 257; sets STOP and removes the listener
                // before reporting.
                mCurrentState.taskStatus = STATUS_TASK_STOP;
                mWifiApManagerAdmin.unRegisterSearch();
                mCurrentState.resultCallback.onApSearchShareStateExitAbnormal();
                break;

            case TASKPROCESSOR_HTTP_AP_START:
                SDKLog.e("TaskProcessor: HTTP_AP_STARTING");
                mTaskProcessorDetailStatus = TASKPROCESSOR_HTTP_AP_START;
                break;
            case TASKPROCESSOR_HTTP_AP_START_OK:
                SDKLog.e("TaskProcessor: HTTP_AP_START_OK");
                mTaskProcessorDetailStatus = TASKPROCESSOR_HTTP_AP_START_OK;
                // 启动HTTP服务
                mHttpShareService.startHttpShareServer();
                break;
            case TASKPROCESSOR_HTTP_AP_START_FAILED:
                SDKLog.e("TaskProcessor: HTTP_AP_START_FAILED");
                // Restores the state saved by startHttpOneFileShare; either restore outcome sets
                // STOP and reports onHttpApStateFailed.
                mTaskProcessorDetailStatus = TASKPROCESSOR_HTTP_AP_START_FAILED;
                // 设置状态机STOP， 并且回调逻辑层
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

                    @Override
                    public void onOpAbnormalFailed() {
                    }

                });
                break;
            case TASKPROCESSOR_HTTP_AP_STOP_OK:
                // The detail status is updated inside the restore callbacks, so it keeps its
                // previous value until the restore reports OK or failed.
                SDKLog.e("TaskProcessor: HTTP_AP_STOP_OK");
                // 恢复原状态， 同时回调逻辑层
                mWifiApManagerAdmin.restoreWifiState(new CommonOpResult() {

                    @Override
                    public void onOpOK() {
                        mTaskProcessorDetailStatus = TASKPROCESSOR_HTTP_AP_STOP_OK;
                        mCurrentState.taskStatus = STATUS_TASK_STOP;
                        mCurrentState.resultCallback.onHttpApStateExitOK();
                    }

                    @Override
                    public void onOpFailed() {
                        mTaskProcessorDetailStatus = TASKPROCESSOR_HTTP_AP_STOP_OK;
                        mCurrentState.taskStatus = STATUS_TASK_STOP;
                        mCurrentState.resultCallback.onHttpApStateExitOK();
                    }

                    @Override
                    public void onOpAbnormalFailed() {
                    }

                });
                break;
            case TASKPROCESSOR_HTTP_AP_STOP_FAILED:
                SDKLog.e("TaskProcessor: HTTP_AP_STOP_FAILED");
                mTaskProcessorDetailStatus = TASKPROCESSOR_HTTP_AP_STOP_FAILED;
                mCurrentState.taskStatus = STATUS_TASK_STOP;
                mCurrentState.resultCallback.onHttpApStateExitFailed();
                break;
            case TASKPROCESSOR_HTTP_SERVICE_START_OK:
                SDKLog.e("TaskProcessor: HTTP_SERVICE_START_OK");
                mTaskProcessorDetailStatus = TASKPROCESSOR_HTTP_SERVICE_START_OK;
                // OK is set once the server has started, not when the hotspot came up; msg.obj
                // picks the overload: null calls onHttpApStateOK(), otherwise it is the share URL
                // passed to onHttpApStateOK(String).
                mCurrentState.taskStatus = STATUS_TASK_OK;
                if (msg.obj == null) {
                    SDKLog.e("HttpShareOneFile: HTTP_SERVICE_START_OK");
                    mCurrentState.resultCallback.onHttpApStateOK();
                } else {
                    String sUrl = (String) msg.obj;
                    
                    SDKLog.e("HttpShareOneFile: HTTP_SERVICE_START_OK, Url: " + sUrl);
                    mCurrentState.resultCallback.onHttpApStateOK(sUrl);
            }
                break;
            case TASKPROCESSOR_HTTP_SERVICE_START_FAILED:
                SDKLog.e("TaskProcessor: HTTP_SERVICE_START_FAILED");
                mTaskProcessorDetailStatus = TASKPROCESSOR_HTTP_SERVICE_START_FAILED;
                mCurrentState.taskStatus = STATUS_TASK_STOP;
                mCurrentState.resultCallback.onHttpApStateFailed();
                break;
            case TASKPROCESSOR_HTTP_SERVICE_STOP_OK:
                SDKLog.e("TaskProcessor: HTTP_SERVICE_STOP_OK");
                mTaskProcessorDetailStatus = TASKPROCESSOR_HTTP_SERVICE_STOP_OK;
                // Reports exit OK only and leaves taskStatus unchanged; the HTTP_AP_STOP_OK case
                // is where the share reaches STOP.
                mCurrentState.resultCallback.onHttpApStateExitOK();
                break;
            case TASKPROCESSOR_HTTP_SERVICE_STOP_FAILED:
                SDKLog.e("TaskProcessor: HTTP_SERVICE_STOP_FAILED");
                mTaskProcessorDetailStatus = TASKPROCESSOR_HTTP_SERVICE_STOP_FAILED;
                mCurrentState.taskStatus = STATUS_TASK_STOP;
                mCurrentState.resultCallback.onHttpApStateExitFailed();
                break;

            // The cases from here unpack the NioCallbackData built by the AppNioCallback methods
            // below and call the matching resultCallback method on this handler's thread.
            case MSG_AP_SERVER_STATE_OK:
                mCurrentState.resultCallback.onApServerStateOK(curSessionID,
                        ((NioCallbackData)msg.obj).shareCircleInfo);
                break;
            case MSG_AP_SERVER_STATE_FAILED:
                // Posted empty by onServerStartFailed after the restore, so nothing is read from
                // msg.obj.
                mCurrentState.resultCallback.onApServerStateFailed(curSessionID);
                break;
            case MSG_AP_CLIENT_CONNECT_IN:
                // AP side: a new client registered with the NIO server.
                mCurrentState.resultCallback.onClientConnectIn(((NioCallbackData)msg.obj).userinfo);
                break;
            case MSG_AP_CLIENT_STATE_FAILED:
                mCurrentState.resultCallback.onApClientStateFailed(curSessionID);
                break;
            case MSG_AP_CLIENT_STATE_OK:
                // Client side: userinfo is the server's user info passed to onRegisterOK.
                mCurrentState.resultCallback.onApClientStateOK(curSessionID,
                        ((NioCallbackData)msg.obj).userinfo);
                break;
            case MSG_AP_DISCONNECT_BY_CLIENT:
                // Also reached for NIO disconnects in AP mode, which the onDisconnectBy methods
                // turn into onClientExit with exit code 16, 17 or 18.
                mCurrentState.resultCallback.onClientExit(curSessionID,
                        ((NioCallbackData)msg.obj).userinfo,
                        ((NioCallbackData)msg.obj).exitCode);
                break;
            case MSG_AP_REMOTE_TEXT_MESSAGE:
                mCurrentState.resultCallback.onReceiveTextMessage(((NioCallbackData)msg.obj).textMessage);
                break;
            case MSG_AP_REMOTE_BYTE_MESSAGE:
                mCurrentState.resultCallback.onReceiveByteMessage(((NioCallbackData)msg.obj).byteData);
                break;
            case MSG_AP_REQUEST_SEND_FILE:
                mCurrentState.resultCallback.onRequestSendFile(
                        ((NioCallbackData)msg.obj).userinfo, ((NioCallbackData)msg.obj).fileinfo);
                break;
            case MSG_AP_BEGIN_SEND_FILE:
                mCurrentState.resultCallback.onBeginSendFile(
                        ((NioCallbackData)msg.obj).userinfo, ((NioCallbackData)msg.obj).fileinfo);
                break;
            case MSG_AP_UPDATE_FILE_SENDING_PROGRESS:
                mCurrentState.resultCallback.onUpdateFileSendingProgress(
                        ((NioCallbackData)msg.obj).userinfo, ((NioCallbackData)msg.obj).fileinfo,
                        ((NioCallbackData)msg.obj).progress,
                        ((NioCallbackData)msg.obj).sendspeed,
                        ((NioCallbackData)msg.obj).filesize);
                break;
            case MSG_AP_SEND_FILE_OK:
                mCurrentState.resultCallback.onSendFileOK(
                        ((NioCallbackData)msg.obj).userinfo, ((NioCallbackData)msg.obj).fileinfo);
                break;
            case MSG_AP_SEND_FILE_FAILED:
                mCurrentState.resultCallback.onSendFileFailed(
                        ((NioCallbackData)msg.obj).userinfo, ((NioCallbackData)msg.obj).fileinfo);
                break;
            case MSG_AP_DISCONNECT_BY_EXCEPTION:
                // This and the next two disconnect codes are posted only when the current type
                // isn't AP; stopping NIO after the callback ends the client session, and when NIO
                // reports the stop through onNioProcessorStopOK a CONNECT task goes on to
                // disconnectWifi().
                mCurrentState.resultCallback.onDisconnectByException(
                        ((NioCallbackData)msg.obj).userinfo);
                // 如果Nio Processor断开，则所有的Nio链接都会断开，因此断开的响应同时结束NioProcessor         
                nioProcessor.stopNioProcessor();
                break;
            case MSG_AP_DISCONNECT_BY_LOCAL:
                mCurrentState.resultCallback.onDisconnectByLocal(
                        ((NioCallbackData)msg.obj).userinfo);
                // 如果Nio Processor断开，则所有的Nio链接都会断开，因此断开的响应同时结束NioProcessor 
                nioProcessor.stopNioProcessor();
                break;
            case MSG_AP_DISCONNECT_BY_REMOTE:
                mCurrentState.resultCallback.onDisconnectByRemote(
                        ((NioCallbackData)msg.obj).userinfo);
                // 如果Nio Processor断开，则所有的Nio链接都会断开，因此断开的响应同时结束NioProcessor 
                nioProcessor.stopNioProcessor();
                break;
            case MSG_AP_FILE_DISCONNECT_BY_EXCEPTION:
                // The session ID reported is the current state's, not the sessionID argument the
                // NIO callback received.
                mCurrentState.resultCallback.onFileDisconnectByException(
                        curSessionID, ((NioCallbackData)msg.obj).userinfo);
                break;
            case MSG_AP_FILE_DISCONNECT_BY_LOCAL:
                mCurrentState.resultCallback.onFileDisconnectByLocal(
                        curSessionID, ((NioCallbackData)msg.obj).userinfo);
                break;
            case MSG_AP_FILE_DISCONNECT_BY_REMOTE:
                mCurrentState.resultCallback.onFileDisconnectByRemote(
                        curSessionID, ((NioCallbackData)msg.obj).userinfo);
                break;
            case MSG_AP_SEND_FILE_CANCEL_OK:
                mCurrentState.resultCallback.onSendFileCancelOK(
                        ((NioCallbackData)msg.obj).userinfo, ((NioCallbackData)msg.obj).fileinfo);
                break;
            case MSG_AP_ALL_SEND_FILE_CANCEL_OK:
                mCurrentState.resultCallback.onAllSendFileCancelOK(
                        ((NioCallbackData)msg.obj).userinfo);
                break;
            case MSG_AP_RECEIVE_FILE_LIST:
                mCurrentState.resultCallback.onReceiveFileList(
                        ((NioCallbackData)msg.obj).userinfo,
                        ((NioCallbackData)msg.obj).fileinfoList);
                break;
            case MSG_AP_RECEIVE_FILE_THUMBNAIL:
                mCurrentState.resultCallback.onReceiveFileThumbnail(
                        ((NioCallbackData)msg.obj).userinfo,
                        ((NioCallbackData)msg.obj).fileinfo,
                        ((NioCallbackData)msg.obj).byteData);
                break;
            case MSG_AP_REQUEST_FILE_NOT_FOUND:
                mCurrentState.resultCallback.onRequestFileNotFound(
                        ((NioCallbackData)msg.obj).userinfo);
                break;
            case MSG_AP_REQUEST_FILE_NOT_PERMIT:
                mCurrentState.resultCallback.onRequestFileInvalid(
                        ((NioCallbackData)msg.obj).userinfo);
                break;
            case MSG_AP_BEGIN_RECEIVE_FILE_EX:
                mCurrentState.resultCallback.onBeginReceiveFile(
                        ((NioCallbackData)msg.obj).userinfo, ((NioCallbackData)msg.obj).fileinfo);
                break;
            case MSG_AP_UPDATE_FILE_RECEIVING_PROGRESS:
                mCurrentState.resultCallback.onUpdateFileReceivingProgress(
                        ((NioCallbackData)msg.obj).userinfo, ((NioCallbackData)msg.obj).fileinfo,
                        ((NioCallbackData)msg.obj).progress,
                        ((NioCallbackData)msg.obj).sendspeed,
                        ((NioCallbackData)msg.obj).filesize);
                break;
            case MSG_AP_RECEIVE_FILE_OK:
                mCurrentState.resultCallback.onReceiveFileOK(
                        ((NioCallbackData)msg.obj).userinfo, ((NioCallbackData)msg.obj).fileinfo);
                break;
            case MSG_AP_RECEIVE_FILE_FAILED:
                mCurrentState.resultCallback.onReceiveFileFailed(
                        ((NioCallbackData)msg.obj).userinfo, ((NioCallbackData)msg.obj).fileinfo);
                break;
            case MSG_AP_RECEIVE_FILE_CANCEL_OK:
                mCurrentState.resultCallback.onReceiveFileCancelOK(
                        ((NioCallbackData)msg.obj).userinfo, ((NioCallbackData)msg.obj).fileinfo);
                break;
            case MSG_AP_ALL_RECEIVE_FILE_CANCEL_OK:
                mCurrentState.resultCallback.onAllReceiveFileCancelOK(
                        ((NioCallbackData)msg.obj).userinfo);
                break;
            case MSG_AP_ALL_SEND_FILE_CANCEL:
                mCurrentState.resultCallback.onAllSendFileCancel(
                        ((NioCallbackData)msg.obj).userinfo);
                break;
            case MSG_AP_ALL_RECEIVE_FILE_THUMBNAILS_OK:
                // Posted by onAllFileReceiveOK and delivered as onAllFileReceiveOK.
                mCurrentState.resultCallback.onAllFileReceiveOK(
                        ((NioCallbackData)msg.obj).userinfo);
                break;
            case MSG_AP_TASKPROCESSOR_SERVER_STOP_OK:
                // Posted by onNioProcessorStopFailed after it set STOP, and reported to the app as
                // onApServerStateExitFailed.
                mCurrentState.resultCallback.onApServerStateExitFailed(curSessionID);
                break;
            case MSG_AP_TASKPROCESSOR_CLIENT_STOP_OK:
                mCurrentState.resultCallback.onApClientStateExitFailed(curSessionID);
                break;
            case TASKPROCESSOR_DISCONNECT_BY_SERVER:
            	SDKLog.e("TaskProcessor: DISCONNECT_BY_SERVER --- SessionID: " + curSessionID);
                mTaskProcessorDetailStatus = TASKPROCESSOR_DISCONNECT_BY_SERVER;
                // Each reason becomes msg.arg1 of the DISCONNECT_OK or DISCONNECT_FAILED message
                // that disconnectWifi posts, so it reaches the app as the exit code.
                disconnectWifi(TASKPROCESSOR_DISCONNECT_BY_SERVER);
                break;
            case TASKPROCESSOR_DISCONNECT_BY_LOCAL:
                SDKLog.e("TaskProcessor: DISCONNECT_BY_LOCAL --- SessionID: " + curSessionID);
                mTaskProcessorDetailStatus = TASKPROCESSOR_DISCONNECT_BY_LOCAL;
                disconnectWifi(TASKPROCESSOR_DISCONNECT_BY_LOCAL);
                break;
            case TASKPROCESSOR_DISCONNECT_BY_EXCEPTION:
                SDKLog.e("TaskProcessor: DISCONNECT_BY_EXCEPTION --- SessionID: " + curSessionID);
                mTaskProcessorDetailStatus = TASKPROCESSOR_DISCONNECT_BY_EXCEPTION;
                disconnectWifi(TASKPROCESSOR_DISCONNECT_BY_EXCEPTION);
                break;
            case TASKPROCESSOR_DISCONNECT_BY_ABNORMAL:
                SDKLog.e("TaskProcessor: DISCONNECT_BY_ABNORMAL");
                mTaskProcessorDetailStatus = TASKPROCESSOR_DISCONNECT_BY_ABNORMAL;
                // Releases the Wi-Fi lock before disconnecting, since disconnectWifi(int) doesn't
                // release it.
                mWifiAdmin.releaseWifiLock();
                disconnectWifi(TASKPROCESSOR_DISCONNECT_BY_ABNORMAL);
                break;
            case TASKPROCESSOR_DISCONNECT_SERVICE_START: {
            	SDKLog.e("TaskProcessor: DISCONNECT_SERVICE_STARTING --- SessionID: " + curSessionID);
                mTaskProcessorDetailStatus = TASKPROCESSOR_DISCONNECT_SERVICE_START;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Payload carried in Message.obj from the AppNioCallback methods, which may run on NIO
     * threads, to handleMessage; each sender fills only the fields for its event, and the rest
     * keep Java defaults.
     */
    private class NioCallbackData {
        NioUserInfo userinfo;
        NioFileInfo fileinfo;
        List<NioFileInfo> fileinfoList;
        String textMessage;
        byte[] byteData;
        int progress;
        long filesize;
        float sendspeed;
        ShareCircleInfo shareCircleInfo;
        NioMessage nioMessage;
        List<NioUserInfo> registerinfoList;
        int exitCode;
    }

    /**
     * Runs on the worker thread. saveWifiState records the current Wi-Fi setup so the later
     * restoreWifiState calls can put it back, AP_STATE_START records the start stage, and the lock
     * is taken before openWifiAp. SSID, share key and security type come from the
     * ApShareCircleInfo validated in checkTargetStatusInfo, and openWifiAp reports to handlerAP.
     */
    private void startAP(Handler handlerAP){
    	SDKLog.e("-- ssid: " + ((ApShareCircleInfo)mCurrentState.shareCircleInfo).SSID + " -- passkey: " + ((ApShareCircleInfo)mCurrentState.shareCircleInfo).shareKey);
    	// 保存下WIFI状态
        mWifiApManagerAdmin.saveWifiState();
        // 开启WIFI热点操作
        sendEmptyMessage(TASKPROCESSOR_AP_STATE_START);

        //获取wifi锁
        mWifiAdmin.acquireWifiLock();
        mWifiApManagerAdmin.openWifiAp(
                ((ApShareCircleInfo)mCurrentState.shareCircleInfo).SSID,
                ((ApShareCircleInfo)mCurrentState.shareCircleInfo).shareKey,
                ((ApShareCircleInfo)mCurrentState.shareCircleInfo).secretType,
                mCurrentState.autoStop3G,
                handlerAP);
    }

    /**
     * Called from onNioProcessorStopOK once NIO has stopped; posts the stop stage, releases the
     * lock taken in startAP and gives handlerAP to closeWifiAp for its result.
     */
    private void stopAP(Handler handlerAP){
        sendEmptyMessage(TASKPROCESSOR_AP_STATE_STOP_START);
        mWifiAdmin.releaseWifiLock();
        mWifiApManagerAdmin.closeWifiAp(handlerAP);
    }

    /**
     * Called from the AP_STATE_OK case on the handler thread; passes shareCircleInfo.maxClients
     * and this object to startNioProcessor, and its boolean result picks onServerStartOK or
     * onServerStartFailed, which are called here directly.
     */
    private void startServer(Handler handlerServer){
        mTaskProcessorDetailStatus = TASKPROCESSOR_AP_SERVICE_START;
        nioProcessor.getProcessorUserInfo().ip = WifiApAdmin.getIPAddress();
        if(nioProcessor.startNioProcessor(mCurrentState.shareCircleInfo.maxClients, selfHandler)){
            onServerStartOK();
        }else{
            onServerStartFailed();
        }
    }

    /**
     * Posts AP_SERVICE_STOP for the detail status, then stops NIO; the AP teardown continues in
     * onNioProcessorStopOK.
     */
    private void stopServer(){
        sendEmptyMessage(TASKPROCESSOR_AP_SERVICE_STOP);
        nioProcessor.stopNioProcessor();
    }

    /**
     * Runs on the worker thread; saves Wi-Fi state and takes the lock before connectWifi so later
     * teardown can restore the state and release the lock. autoOpenWifi is passed through from the
     * request.
     */
    private void startWifiConnect(Handler handlerConnect){
        sendEmptyMessage(TASKPROCESSOR_CONNECT_START);
        // 保存下WIFI网络
        mWifiApManagerAdmin.saveWifiState();
        mWifiAdmin.acquireWifiLock();
        mWifiApManagerAdmin.connectWifi(((ApShareCircleInfo)mCurrentState.shareCircleInfo).SSID,
                ((ApShareCircleInfo)mCurrentState.shareCircleInfo).shareKey,
                ((ApShareCircleInfo)mCurrentState.shareCircleInfo).secretType,
                handlerConnect,
                mCurrentState.autoOpenWifi);
    }

    /**
     * Used by onNioProcessorStopOK for a CONNECT task: releases the lock taken in startWifiConnect
     * and reports TASKPROCESSOR_DISCONNECT_BY_LOCAL (0x0202, 514) as the reason.
     */
    private boolean disconnectWifi(){
        mWifiAdmin.releaseWifiLock();
        return disconnectWifi(TASKPROCESSOR_DISCONNECT_BY_LOCAL);
    }

    /**
     * Posts DISCONNECT_START, then disconnects on the calling thread and posts OK or FAILED with
     * the reason in arg1; returns whether disconnectWifi(true) succeeded. Both messages are sent
     * from the same thread to the same queue, so the start stage is handled before the outcome.
     */
    private boolean disconnectWifi(int disconnectInfo){
        sendEmptyMessage(TASKPROCESSOR_DISCONNECT_START);
            boolean bsucc;
            Message msg = new Message();
            msg.arg1 = disconnectInfo;
            if (mWifiApManagerAdmin.disconnectWifi(true)) {
                bsucc = true;
                msg.what = TASKPROCESSOR_DISCONNECT_OK;
                sendMessage(msg);
            } else {
                bsucc = false;
                msg.what = TASKPROCESSOR_DISCONNECT_FAILED;
                sendMessage(msg);
            }
        return bsucc;
    }

    /**
     * Posts SEARCH_START, then hands the search to WifiApManagerAdmin with handlerSearch; the
     * SEARCH cases in handleMessage take it from there.
     */
    private void startSearchWifi(Handler handlerSearch){
        // 开始搜索
        sendEmptyMessage(TASKPROCESSOR_SEARCH_START);
        mWifiApManagerAdmin.startSearchWifi(handlerSearch, mCurrentState.autoOpenWifi);
    }

    /**
     * No scanner call is made here; both messages are queued in order, and the STOP_OK case does
     * the cleanup by unregistering the listener.
     */
    private void stopSearchWifi(){
        sendEmptyMessage(TASKPROCESSOR_SEARCH_STOP_START);
        sendEmptyMessage(TASKPROCESSOR_SEARCH_STOP_OK);
    }

    /**
     * Runs the connection on the shared executor, off the handler thread. The server address comes
     * from the AP's SSID: for the DHCP prefix it is the DHCP server address, otherwise the prefix
     * with "1" appended, which a system property named host.<prefix>1 can override. The server
     * port is taken from this processor's own listenPort.
     */
    private void connectServerService(final Handler handlerServerConnect){
        sendEmptyMessage(TASKPROCESSOR_CONNECT_SERVICE_START);
        // 启动NioProcessor并直接向服务器建立消息通道
        GlobalThread.threadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                NioUserInfo serverUserinfo = new NioUserInfo();
                serverUserinfo.account = "ApServer";
                serverUserinfo.nickName = "猴子";
                String preIP = WifiUtil.getPreIPByPhoneType
                        (((ApShareCircleInfo)mCurrentState.shareCircleInfo).SSID);
                if(preIP.equals("DHCP"))
                {   // DHCP方式时使用服务器地址
                    serverUserinfo.ip = WifiUtil.ipLongToString(mWifiAdmin.getServerIPAddress());
                }
                else
                    serverUserinfo.ip = System.getProperty("host." + preIP + "1", preIP + "1");
                serverUserinfo.listenPort = nioProcessor.getProcessorUserInfo().listenPort;

                // Passes 0 here instead of the maxClients value startServer uses; on success
                // newMessageChannel opens the channel to the server and the outcome arrives later
                // via onRegisterOK, while a failed start calls onRegisterFailed directly.
                boolean bstart = nioProcessor.startNioProcessor(0, selfHandler);
                if(bstart){
                    nioProcessor.newMessageChannel(serverUserinfo);
                }else{
                    onRegisterFailed(serverUserinfo);
                }
            }
        });
    }

    /**
     * Posts the stage message, then stops NIO; onNioProcessorStopOK continues with
     * disconnectWifi() for a CONNECT task.
     */
    private void disconnectServerService(){
        sendEmptyMessage(TASKPROCESSOR_DISCONNECT_SERVICE_START);
        nioProcessor.stopNioProcessor();
    }

    /**
     * Runs on the worker thread. Saves Wi-Fi state so the HTTP_AP_START_FAILED and HTTP_AP_STOP_OK
     * cases can restore it, then sets up the shared service with this handler and starts the
     * hotspot with the share name, file and autoStop3G from the HttpShareInfo.
     */
    private void startHttpOneFileShare(Handler handlerHttpShare) {
        mWifiApManagerAdmin.saveWifiState();
        mHttpShareService = HotspotHttpFileService.getInstance();
        mHttpShareService.initHttpShareAp(mContext, handlerHttpShare);
        mHttpShareService.startHttpShareAp(((HttpShareInfo) mCurrentState.shareCircleInfo).shareCircleName, ((HttpShareInfo) mCurrentState.shareCircleInfo).file, mCurrentState.autoStop3G);
    }

    /**
     * The null check covers a stop requested before any HTTP share was started in this instance.
     */
    private void stopHttpOneFileShare(Handler handlerHttpShare) {
        if (mHttpShareService != null) {
            mHttpShareService.stopHttpShare(handlerHttpShare);
        }
    }

    /**
     * Called from startServer on the handler thread. OK is set at once, so a queued target can
     * cancel the AP from the next worker pass; the app hears of it through MSG_AP_SERVER_STATE_OK
     * with the share info as payload.
     */
    @Override
    public void onServerStartOK() {
        SDKLog.e("TaskProcessor: AP_SERVICE_CREATE_OK - SessionID: " + mCurrentState.sessionID);
        mTaskProcessorDetailStatus = TASKPROCESSOR_AP_SERVICE_START_OK;
        mCurrentState.taskStatus = STATUS_TASK_OK;
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.shareCircleInfo = mCurrentState.shareCircleInfo;
        Message msg = new Message();
        msg.what = MSG_AP_SERVER_STATE_OK;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    /**
     * Removes the hotspot listener registered in AP_STATE_OK and restores Wi-Fi; only after the
     * restore reports OK or failed does the task go to STOP and MSG_AP_SERVER_STATE_FAILED get
     * posted.
     */
    @Override
    public void onServerStartFailed() {
        SDKLog.e("TaskProcessor: AP_SERVICE_CREATE_FAILED - SessionID: " + (long)mCurrentState.sessionID);
        mTaskProcessorDetailStatus = TASKPROCESSOR_AP_SERVICE_START_FAILED;
        mWifiApManagerAdmin.unRegisterApStateChange();
        mWifiApManagerAdmin.restoreWifiState(new CommonOpResult() {

            @Override
            public void onOpOK() {
                mCurrentState.taskStatus = STATUS_TASK_STOP;
                sendEmptyMessage(MSG_AP_SERVER_STATE_FAILED);
            }

            @Override
            public void onOpFailed() {
                mCurrentState.taskStatus = STATUS_TASK_STOP;
                sendEmptyMessage(MSG_AP_SERVER_STATE_FAILED);
            }

            @Override
            public void onOpAbnormalFailed() {
            }

        });
    }

    /**
     * AP side: posts MSG_AP_CLIENT_CONNECT_IN so onClientConnectIn runs on the handler thread.
     */
    @Override
    public void onRegisterNewClientOK(NioUserInfo clientUserinfo) {
        SDKLog.e("TaskProcessor: onRegisterNewClientOK");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = clientUserinfo;
        Message msg = new Message();
        msg.what = MSG_AP_CLIENT_CONNECT_IN;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    /**
     * Client-side completion of connectServerService: the task becomes OK here, on whichever
     * thread NioProcessor calls this, and MSG_AP_CLIENT_STATE_OK carries the server's user info to
     * onApClientStateOK.
     */
    @Override
    public void onRegisterOK(NioUserInfo serverUserinfo,
            List<NioUserInfo> registerinfoList) {
        SDKLog.e("TaskProcessor: CONNECT_SERVICE_OK --- SessionID: " + mCurrentState.sessionID);
        mTaskProcessorDetailStatus = TASKPROCESSOR_CONNECT_SERVICE_OK;
        mCurrentState.taskStatus = STATUS_TASK_OK;
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = serverUserinfo;
        nioCallbackData.registerinfoList = registerinfoList;
        Message msg = new Message();
        msg.what = MSG_AP_CLIENT_STATE_OK;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    /**
     * Also called by the three onDisconnectBy methods in AP mode, with exit codes 16 (local), 17
     * (remote) and 18 (exception).
     */
    @Override
    public void onClientExit(NioUserInfo clientUserInfo, int exitCode) {
        SDKLog.e("TaskProcessor: DISCONNECT_BY_CLIENT");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = clientUserInfo;
        nioCallbackData.exitCode = exitCode;
        Message msg = new Message();
        msg.what = MSG_AP_DISCONNECT_BY_CLIENT;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    /**
     * Undoes the CONNECT setup in place: the monitor is removed, the lock released, Wi-Fi
     * disconnected and the task set to STOP before MSG_AP_CLIENT_STATE_FAILED is posted. It is
     * called either by NioProcessor or directly from connectServerService when startNioProcessor
     * fails.
     */
    @Override
    public void onRegisterFailed(NioUserInfo serverUserinfo) {
        SDKLog.e("TaskProcessor: CONNECT_SERVICE_FAILED --- SessionID: " + (long)mCurrentState.sessionID);
        mTaskProcessorDetailStatus = TASKPROCESSOR_CONNECT_SERVICE_FAILED;
        mCurrentState.taskStatus = STATUS_TASK_STOP;
        mWifiApManagerAdmin.unRegisterWifiStateMonitor();
        mWifiAdmin.releaseWifiLock();
        mWifiApManagerAdmin.disconnectWifi();
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = serverUserinfo;
        Message msg = new Message();
        msg.what = MSG_AP_CLIENT_STATE_FAILED;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    /**
     * Posts the request and returns true at once, without waiting for the app's onRequestSendFile,
     * which runs later on the handler thread.
     */
    @Override
    public boolean onRequestSendFile(NioUserInfo targetUserInfo,
            NioFileInfo fileinfo) {
        SDKLog.i("TaskProcessor: onRequestSendFile");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = targetUserInfo;
        nioCallbackData.fileinfo = fileinfo;
        Message msg = new Message();
        msg.what = MSG_AP_REQUEST_SEND_FILE;
        msg.obj = nioCallbackData;
        sendMessage(msg);
        return true;
    }

    /**
     * No event is forwarded for the prepare stage; the app first hears of a send at
     * onBeginSendFile.
     */
    @Override
    public void onPrepareSendFile(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
    }

    @Override
    public void onBeginSendFile(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
        SDKLog.i("TaskProcessor: onBeginSendFile");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = remoteUserInfo;
        nioCallbackData.fileinfo = fileinfo;
        Message msg = new Message();
        msg.what = MSG_AP_BEGIN_SEND_FILE;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    /**
     * No event is forwarded for the prepare stage; the app first hears of a receive at
     * onBeginReceiveFile.
     */
    @Override
    public void onPrepareReceiveFile(NioUserInfo remoteUserInfo,
            NioFileInfo fileinfo) {
    }

    @Override
    public void onBeginReceiveFile(NioUserInfo remoteUserInfo,
            NioFileInfo fileinfo) {
        SDKLog.i("TaskProcessor: onBeginReceiveFile");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = remoteUserInfo;
        nioCallbackData.fileinfo = fileinfo;
        Message msg = new Message();
        msg.what = MSG_AP_BEGIN_RECEIVE_FILE_EX;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    /**
     * Each progress update gets its own payload and message, so every update reaches
     * onUpdateFileSendingProgress, in order, on the handler thread.
     */
    @Override
    public void onUpdateFileSendingProgress(NioUserInfo remoteUserInfo,
            NioFileInfo fileinfo, int progress, float sendspeed, long filesize) {
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = remoteUserInfo;
        nioCallbackData.fileinfo = fileinfo;
        nioCallbackData.progress = progress;
        nioCallbackData.sendspeed = sendspeed;
        nioCallbackData.filesize = filesize;
        Message msg = new Message();
        msg.what = MSG_AP_UPDATE_FILE_SENDING_PROGRESS;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    @Override
    public void onSendFileOK(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
        SDKLog.i("TaskProcessor: onSendFileOK");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = remoteUserInfo;
        nioCallbackData.fileinfo = fileinfo;
        Message msg = new Message();
        msg.what = MSG_AP_SEND_FILE_OK;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    @Override
    public void onSendFileFailed(NioUserInfo remoteUserInfo,
            NioFileInfo fileinfo) {
        SDKLog.i("TaskProcessor: onSendFileFailed");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = remoteUserInfo;
        nioCallbackData.fileinfo = fileinfo;
        Message msg = new Message();
        msg.what = MSG_AP_SEND_FILE_FAILED;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    @Override
    public void onSendFileCancelOK(NioUserInfo remoteUserInfo,
            NioFileInfo fileinfo) {
        SDKLog.i("TaskProcessor: onSendFileCancelOK");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = remoteUserInfo;
        nioCallbackData.fileinfo = fileinfo;
        Message msg = new Message();
        msg.what = MSG_AP_SEND_FILE_CANCEL_OK;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    @Override
    public void onAllSendFileCancel(NioUserInfo remoteUserInfo) {
        SDKLog.i("TaskProcessor: onAllSendFileCancel");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = remoteUserInfo;
        Message msg = new Message();
        msg.what = MSG_AP_ALL_SEND_FILE_CANCEL;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    @Override
    public void onAllSendFileCancelOK(NioUserInfo remoteUserInfo) {
        SDKLog.i("TaskProcessor: onAllSendFileCancelOK");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = remoteUserInfo;
        Message msg = new Message();
        msg.what = MSG_AP_ALL_SEND_FILE_CANCEL_OK;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    @Override
    public void onReceiveFileList(NioUserInfo fromUser,
            List<NioFileInfo> fileinfoList) {
        SDKLog.i("TaskProcessor: onReceiveFileList");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = fromUser;
        nioCallbackData.fileinfoList = fileinfoList;
        Message msg = new Message();
        msg.what = MSG_AP_RECEIVE_FILE_LIST;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    @Override
    public void onReceiveFileThumbnail(NioUserInfo fromUser,
            NioFileInfo fileinfo, byte[] thumbnail) {
        SDKLog.i("TaskProcessor: onReceiveFileThumbnail");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = fromUser;
        nioCallbackData.fileinfo = fileinfo;
        nioCallbackData.byteData = thumbnail;
        Message msg = new Message();
        msg.what = MSG_AP_RECEIVE_FILE_THUMBNAIL;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    /**
     * Unlike the other relays, this calls resultCallback directly on the caller's thread instead
     * of posting to the handler.
     */
    @Override
    public void onAllFileThumbnailReceiveOK(NioUserInfo fromUser) {
        SDKLog.i("TaskProcessor: onAllFileThumbnailReceiveOK");
        // 在客户端收到所有文件缩略图
        mCurrentState.resultCallback.onAllFileThumbnailReceiveOK(fromUser);
    }

    @Override
    public void onRequestFileNotFound(NioUserInfo remoteUserInfo) {
        SDKLog.i("TaskProcessor: onRequestFileNotFound");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = remoteUserInfo;
        Message msg = new Message();
        msg.what = MSG_AP_REQUEST_FILE_NOT_FOUND;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    @Override
    public void onRequestFileInvalid(NioUserInfo remoteUserInfo) {
        SDKLog.i("TaskProcessor: onRequestFileNotPermit");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = remoteUserInfo;
        Message msg = new Message();
        msg.what = MSG_AP_REQUEST_FILE_NOT_PERMIT;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    @Override
    public void onUpdateFileReceivingProgress(NioUserInfo remoteUserInfo,
            NioFileInfo fileinfo, int progress, float sendspeed, long filesize) {
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = remoteUserInfo;
        nioCallbackData.fileinfo = fileinfo;
        nioCallbackData.progress = progress;
        nioCallbackData.sendspeed = sendspeed;
        nioCallbackData.filesize = filesize;
        Message msg = new Message();
        msg.what = MSG_AP_UPDATE_FILE_RECEIVING_PROGRESS;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    @Override
    public void onReceiveFileOK(NioUserInfo remoteUserInfo, NioFileInfo fileinfo) {
        SDKLog.i("TaskProcessor: onReceiveFileOK");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = remoteUserInfo;
        nioCallbackData.fileinfo = fileinfo;
        Message msg = new Message();
        msg.what = MSG_AP_RECEIVE_FILE_OK;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    @Override
    public void onReceiveFileFailed(NioUserInfo remoteUserInfo,
            NioFileInfo fileinfo) {
        SDKLog.i("TaskProcessor: onReceiveFileFailed");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = remoteUserInfo;
        nioCallbackData.fileinfo = fileinfo;
        Message msg = new Message();
        msg.what = MSG_AP_RECEIVE_FILE_FAILED;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    @Override
    public void onReceiveFileCancelOK(NioUserInfo remoteUserInfo,
            NioFileInfo fileinfo) {
        SDKLog.i("TaskProcessor: onReceiveFileCancelOK");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = remoteUserInfo;
        nioCallbackData.fileinfo = fileinfo;
        Message msg = new Message();
        msg.what = MSG_AP_RECEIVE_FILE_CANCEL_OK;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    @Override
    public void onAllReceiveFileCancelOK(NioUserInfo remoteUserInfo) {
        SDKLog.i("TaskProcessor: onAllReceiveFileCancelOK");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = remoteUserInfo;
        Message msg = new Message();
        msg.what = MSG_AP_ALL_RECEIVE_FILE_CANCEL_OK;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    /**
     * Relayed as MSG_AP_ALL_RECEIVE_FILE_THUMBNAILS_OK, which handleMessage delivers as
     * onAllFileReceiveOK.
     */
    @Override
    public void onAllFileReceiveOK(NioUserInfo remoteUserInfo) {
        SDKLog.i("TaskProcessor: onAllFileReceiveOK");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = remoteUserInfo;
        Message msg = new Message();
        msg.what = MSG_AP_ALL_RECEIVE_FILE_THUMBNAILS_OK;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    /**
     * In AP mode the drop is reported as onClientExit with exit code 17; in other modes it becomes
     * MSG_AP_DISCONNECT_BY_REMOTE, whose case also stops NIO.
     */
    @Override
    public void onDisconnectByRemote(NioUserInfo remoteUserInfo) {
        SDKLog.i("TaskProcessor: onDisconnectByRemote");
        if(mCurrentState.statusTaskType == ApTaskProcessorInMain.TASK_TYPE_AP){
            onClientExit(remoteUserInfo, 17);
        }else{
            NioCallbackData nioCallbackData = new NioCallbackData();
            nioCallbackData.userinfo = remoteUserInfo;
            Message msg = new Message();
            msg.what = MSG_AP_DISCONNECT_BY_REMOTE;
            msg.obj = nioCallbackData;
            sendMessage(msg);
        }
    }

    /**
     * Same routing as onDisconnectByRemote, with exit code 16 in AP mode.
     */
    @Override
    public void onDisconnectByLocal(NioUserInfo remoteUserInfo) {
        SDKLog.i("TaskProcessor: onDisconnectByLocal");
        if(mCurrentState.statusTaskType == ApTaskProcessorInMain.TASK_TYPE_AP){
            onClientExit(remoteUserInfo, 16);
        }else{
            NioCallbackData nioCallbackData = new NioCallbackData();
            nioCallbackData.userinfo = remoteUserInfo;
            Message msg = new Message();
            msg.what = MSG_AP_DISCONNECT_BY_LOCAL;
            msg.obj = nioCallbackData;
            sendMessage(msg);
        }
    }

    /**
     * Same routing as onDisconnectByRemote, with exit code 18 in AP mode.
     */
    @Override
    public void onDisconnectByException(NioUserInfo remoteUserInfo) {
        SDKLog.i("TaskProcessor: onDisconnectByException");
        if(mCurrentState.statusTaskType == ApTaskProcessorInMain.TASK_TYPE_AP){
            onClientExit(remoteUserInfo, 18);
        }else{
            NioCallbackData nioCallbackData = new NioCallbackData();
            nioCallbackData.userinfo = remoteUserInfo;
            Message msg = new Message();
            msg.what = MSG_AP_DISCONNECT_BY_EXCEPTION;
            msg.obj = nioCallbackData;
            sendMessage(msg);
        }
    }

    /**
     * The sessionID argument is not put into the payload; handleMessage reports the current
     * state's session ID instead.
     */
    @Override
    public void onFileDisconnectByRemote(long sessionID,
            NioUserInfo remoteUserInfo) {
        SDKLog.i("TaskProcessor: onFileDisconnectByRemote");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = remoteUserInfo;
        Message msg = new Message();
        msg.what = MSG_AP_FILE_DISCONNECT_BY_REMOTE;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    @Override
    public void onFileDisconnectByLocal(long sessionID,
            NioUserInfo remoteUserInfo) {
        SDKLog.i("TaskProcessor: onFileDisconnectByLocal");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = remoteUserInfo;
        Message msg = new Message();
        msg.what = MSG_AP_FILE_DISCONNECT_BY_LOCAL;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    @Override
    public void onFileDisconnectByException(long sessionID,
            NioUserInfo remoteUserInfo) {
        SDKLog.i("TaskProcessor: onFileDisconnectByException");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.userinfo = remoteUserInfo;
        Message msg = new Message();
        msg.what = MSG_AP_FILE_DISCONNECT_BY_EXCEPTION;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    /**
     * Successful sends are not forwarded to the app.
     */
    @Override
    public void onMessageSendOK(long messageID) {
    }

    /**
     * Relayed so the app gets the unsent NioMessage through onMessageSendFailed on the handler
     * thread.
     */
    @Override
    public void onMessageSendFailed(NioMessage tosendMessage) {
        SDKLog.i("TaskProcessor: onMessageSendFailed");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.nioMessage = tosendMessage;
        Message msg = new Message();
        msg.what = MSG_SEND_MESSAGE_FAILED;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    /**
     * Relays a received text message to onReceiveTextMessage on the handler thread.
     */
    @Override
    public void onReceiveTextMessage(String onReceivedTextMessage) {
        SDKLog.i("TaskProcessor: onBeginSendFile");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.textMessage = onReceivedTextMessage;
        Message msg = new Message();
        msg.what = MSG_AP_REMOTE_TEXT_MESSAGE;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    @Override
    public void onReceiveByteMessage(byte[] messageData) {
        SDKLog.i("TaskProcessor: onReceivedByteMessage");
        NioCallbackData nioCallbackData = new NioCallbackData();
        nioCallbackData.byteData = messageData;
        Message msg = new Message();
        msg.what = MSG_AP_REMOTE_BYTE_MESSAGE;
        msg.obj = nioCallbackData;
        sendMessage(msg);
    }

    /**
     * Continues a teardown once NIO has stopped: for AP the hotspot listener is removed and stopAP
     * closes the hotspot, and for CONNECT disconnectWifi() releases the lock and disconnects with
     * the local reason. Other task types ignore it, and it runs on the caller's thread, not the
     * handler's.
     */
    @Override
    public void onNioProcessorStopOK() {
        switch(mCurrentState.statusTaskType){
            case ApTaskProcessorInMain.TASK_TYPE_AP:
                SDKLog.e("TaskProcessor: AP_SERVICE_STOP_OK - SessionID: " + mCurrentState.sessionID);
                mTaskProcessorDetailStatus = TASKPROCESSOR_AP_SERVICE_STOP_OK;
                mWifiApManagerAdmin.unRegisterApStateChange();
                stopAP(selfHandler);
                break;
            case ApTaskProcessorInMain.TASK_TYPE_CONNECT:
                SDKLog.e("TaskProcessor: DISCONNECT_SERVICE_OK --- SessionID: " + mCurrentState.sessionID);
                mTaskProcessorDetailStatus = TASKPROCESSOR_DISCONNECT_SERVICE_OK;
                disconnectWifi();
                break;
            default:
                break;
        }
    }

    /**
     * When NIO fails to stop, the task goes straight to STOP without closing the hotspot or the
     * Wi-Fi link, and the app is told through the empty messages that handleMessage turns into
     * exit-failed callbacks.
     */
    @Override
    public void onNioProcessorStopFailed() {
        switch(mCurrentState.statusTaskType){
            case ApTaskProcessorInMain.TASK_TYPE_AP:
                SDKLog.e("TaskProcessor: AP_SERVICE_STOP_FAILED - SessionID: " + mCurrentState.sessionID);
                mTaskProcessorDetailStatus = TASKPROCESSOR_AP_SERVICE_STOP_FAILED;
                mCurrentState.taskStatus = STATUS_TASK_STOP;
                sendEmptyMessage(MSG_AP_TASKPROCESSOR_SERVER_STOP_OK);
                break;
            case ApTaskProcessorInMain.TASK_TYPE_CONNECT:
                SDKLog.e("TaskProcessor: DISCONNECT_SERVICE_FAILED --- SessionID: " + mCurrentState.sessionID);
                mTaskProcessorDetailStatus = TASKPROCESSOR_DISCONNECT_SERVICE_FAILED;
                mCurrentState.taskStatus = STATUS_TASK_STOP;
                sendEmptyMessage(MSG_AP_TASKPROCESSOR_CLIENT_STOP_OK);
                break;
            default:
                break;
        }
    }
}
