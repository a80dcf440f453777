/*
 * Bridges app hotspot requests to the shared AppNearfield controller and a WifiApManagerAdmin, and
 * relays AppNearfield's AppApCallback events to the app's hotspot, connect and search callbacks.
 * The constructor sets up both helpers. initApShareCircleInfo must run before createWifiAP, since
 * it builds the settings createWifiAP passes on and registers this object as AppNearfield's event
 * handler. createWifiAP and connect each store their callback and a fresh time-based session id
 * before changing AppNearfield's state. Each event is forwarded only when its matching callback
 * field is non-null, so clearCallBack silences them.
 */
package com.qihoo360.feichuan.wifi;

import android.content.Context;
import android.os.Build;

import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.wifi.callback.WifiAPRestoreCallback;
import com.qihoo360.feichuan.wifi.callback.WifiAPSearchCallback;
import com.qihoo360.feichuan.wifi.callback.WifiRestoreCallback;
import com.qihoo360.qikulog.Log;
import com.qihoo360.xysdk.wifi.WifiApManagerAdmin;
import com.dalbemex.wifi.callback.CommonOpResult;
import com.qihoo360.xysdk.wifi.dao.ApShareCircleInfo;
import com.qihoo360.xysdk.wifi.dao.ShareCircleInfo;
import com.qihoo360.xysdk.wifi.nearfield.AppNearfield;
import com.qihoo360.xysdk.wifi.nearfield.callback.AppApCallback;

import java.util.Collection;

public class WifiAPImpl implements IWifiAP, AppApCallback {

    private static String TAG = WifiAPImpl.class.getSimpleName();
    public static final int MSG_CREATE_SUCCESS = 1001;
    public static final int MSG_CREATE_FAILED = 1002;
    public static final int MSG_CONNECT_SUCCESS = 1006;
    public static final int MSG_CONNECT_FAILED = 1007;

    /**
     * Shared AppNearfield instance; hotspot, client, search and idle state changes all go through
     * it.
     */
    private AppNearfield appNearfield;
    /**
     * Handles closing the hotspot, the 5 GHz check, and saving or restoring Wi-Fi state directly.
     */
    private WifiApManagerAdmin apAdmin;
    /**
     * Null until initApShareCircleInfo runs, then handed unchanged to setApServerState.
     */
    private ApShareCircleInfo apShareCircleInfo;
    private Context mContext;
    // 搜索wifi结果回调
    private WifiAPSearchCallback mWifiAPSearchCallBack;
    //wifi 恢复后回调
    private WifiRestoreCallback mWifiRestoreCallback = null;
    //wifi热点创建后回调
    private WifiAPCallback mWifiApCallBack = null;
    // 连接wifi结果回调
    private WifiConnectCallback mWifiConnectCallBack = null;
    //本次会话的ID，用于区分多次联动及回调过程
    private long mSessionId = 0;


    /**
     * 初始化热点，这一步并未真正开启热点
     *
     * @param shareInfo ： 热点配置信息
     */
    @Override
    public void initApShareCircleInfo(ApShareCircleInfo shareInfo) {

        // Only the three factory arguments and the six fields copied below are taken from
        // shareInfo; a null shareInfo throws.
        apShareCircleInfo = ApShareCircleInfo.createApShareCircleInfo(shareInfo.shareCircleName,
                shareInfo.secretType,
                shareInfo.maxClients);
        apShareCircleInfo.androidId = shareInfo.androidId;
        apShareCircleInfo.is5GHzWifi = shareInfo.is5GHzWifi;
        apShareCircleInfo.isEncodeWifi = shareInfo.isEncodeWifi;
        apShareCircleInfo.SSID = shareInfo.SSID;
        apShareCircleInfo.userIcon = shareInfo.userIcon;
        apShareCircleInfo.isDirectWifi = shareInfo.isDirectWifi;
        // This class registers itself for AppNearfield events only here, so the on... methods
        // below depend on this call.
        appNearfield.setCallbackHandler(this);
    }


    @Override
    public void destory() {
        if (appNearfield != null) {
            // Callbacks and stored settings are left untouched.
            appNearfield.setIdleState();
        }
    }

    @Override
    public ApShareCircleInfo getApShareCircleInfo() {
        return apShareCircleInfo;
    }


    public WifiAPImpl(Context ctx) {
        // Keeps the application context, so holding this object does not pin the caller's
        // activity; both helpers are built on it.
        mContext = ctx.getApplicationContext();
        apAdmin = new WifiApManagerAdmin(mContext);
        appNearfield = AppNearfield.getInstance();
        appNearfield.initAppNearfield(mContext);
    }


    @Override
    public boolean support5GWIFI() {
        boolean is5G;
        // is5GHzBandSupported exists from API 21, so older devices report false without asking.
        if (Build.VERSION.SDK_INT >= 21) {
            is5G = apAdmin.getWifiApAdmin().getWifiManager().is5GHzBandSupported();
        } else {
            is5G = false;
        }
        return is5G;
    }

    @Override
    public void createWifiAP(WifiAPCallback apCallback) {
        mWifiApCallBack = apCallback;
        // Overwrites the session id with the current time; connect does the same, so the later of
        // the two calls wins.
        mSessionId = System.currentTimeMillis();
        // Uses the settings from initApShareCircleInfo; results are relayed through onApStartOK
        // and onApStartFailed to the callback stored above.
        appNearfield.setApServerState(mSessionId, apShareCircleInfo, true);
    }

    /**
     * 关闭热点
     */
    @Override
    public void closeAP() {
        // No result listener is passed, so callers get no report of the outcome.
        apAdmin.closeWifiAp(null);
    }

    @Override
    public void search(WifiAPSearchCallback searchCallBack) {
        mWifiAPSearchCallBack = searchCallBack;
        // The constructor normally sets the field; this only re-fetches the singleton if it is
        // null.
        if (appNearfield == null) {
            appNearfield = AppNearfield.getInstance();
        }
        // Scan results are relayed through onApSearchNewScanResult and failures through
        // onApSearchStateFailed.
        appNearfield.setSearchApShareState(true);
    }


    @Override
    public void connect(ApShareCircleInfo shareCircle, WifiConnectCallback callback) {
        mWifiConnectCallBack = callback;
        mSessionId = System.currentTimeMillis();
        // Outcomes reach the stored callback through the connect and disconnect events below.
        appNearfield.setApClientState(mSessionId, shareCircle, true);
    }

    @Override
    public void clearCallBack() {
        // Only listeners are cleared; settings, session id and AppNearfield state remain, so later
        // events still arrive but are dropped.
        mWifiAPSearchCallBack = null;
        mWifiConnectCallBack = null;
        mWifiRestoreCallback = null;
        mWifiApCallBack = null;
    }

    /**
     * 保存wifi恢复回调
     */
    @Override
    public void waitForWifiRestore(WifiRestoreCallback callback) {
        mWifiRestoreCallback = callback;
    }

    @Override
    public void restoreWifiState(WifiAPRestoreCallback callback) {
        // Both failure kinds map to onRestoreFailed, so callers cannot tell them apart; with a
        // null callback the restore still runs, unreported.
        apAdmin.restoreWifiState(new CommonOpResult() {
            @Override
            public void onOpOK() {
                if (callback != null) {
                    callback.onRestoreSuccess();
                }
            }

            @Override
            public void onOpFailed() {
                if (callback != null) {
                    callback.onRestoreFailed();
                }
            }

            @Override
            public void onOpAbnormalFailed() {
                if (callback != null) {
                    callback.onRestoreFailed();
                }
            }
        });
    }

    @Override
    public void saveWifiState() {
        apAdmin.saveWifiState();
    }

    @Override
    public void onApStartOK(long sessionID, ShareCircleInfo info) {
        if (mWifiApCallBack != null) {
            mWifiApCallBack.onApStartOK(info);
        }
    }

    @Override
    public void onApStartFailed(long sessionID) {
        if (mWifiApCallBack != null) {
            mWifiApCallBack.onApStartFailed();
        }
    }

    @Override
    public void onApStopOK(long sessionID) {
        // Stop success is not forwarded to any app callback; it only logs and clears DataCenter's
        // stoppingWifiAp flag.
        Log.i(TAG, "onApStopOK");
        DataCenter.getInstance().stoppingWifiAp = false;
    }

    /**
     * Stop failures are ignored, so stoppingWifiAp keeps its current value.
     */
    @Override
    public void onApStopFailed(long sessionID) {
    }

    @Override
    public void onApStopAbnormal(long sessionID) {
        if (mWifiApCallBack != null) {
            mWifiApCallBack.onApStopAbnormal();
        }
    }

    @Override
    public void onConnectApSuccess(long sessionID) {
        if (mWifiConnectCallBack != null) {
            mWifiConnectCallBack.onConnectApSuccessed();
        }
    }

    @Override
    public void onConnectApFailed(long sessionID) {
        if (mWifiConnectCallBack != null) {
            mWifiConnectCallBack.onConnectApFailed();
        }
    }

    @Override
    public void onDisConnectApSuccess(long sessionID, int exitCode) {
        // exitCode is not passed on; both this and a failed disconnect report the same
        // onDisConnectAp.
        if (mWifiConnectCallBack != null) {
            mWifiConnectCallBack.onDisConnectAp();
        }
    }

    @Override
    public void onDisConnectApFailed(long sessionID) {
        if (mWifiConnectCallBack != null) {
            mWifiConnectCallBack.onDisConnectAp();
        }
    }


    /**
     * Search entry and exit events are accepted and ignored; only new results and failures are
     * relayed.
     */
    @Override
    public void onApSearchStateOK() {

    }

    @Override
    public void onApSearchNewScanResult(Collection<ApShareCircleInfo> scanResultList) {
        if (mWifiAPSearchCallBack != null) {
            mWifiAPSearchCallBack.onFoundShareCircle(scanResultList);
        }
    }

    @Override
    public void onApSearchStateFailed() {
        if (mWifiAPSearchCallBack != null) {
            mWifiAPSearchCallBack.onSearchFailed();
        }
    }

    @Override
    public void onApSearchStateExitOK() {

    }

    @Override
    public void onApSearchStateExitFailed() {

    }

    @Override
    public void onApSearchStateExitAbnormal() {

    }

    /**
     * 用于通知wifi创建结果
     */
    public interface WifiAPCallback {
        /**
         * 热点启动成功
         */
        public void onApStartOK(ShareCircleInfo info);

        /**
         * 热点启动失败
         */
        public void onApStartFailed();

        /**
         * Ap 非正常关闭
         */
        public void onApStopAbnormal();
    }

    /**
     * 接入wifi的结果
     */
    public interface WifiConnectCallback {
        /**
         * 代表连接上 AP 了
         */
        public void onConnectApSuccessed();

        /**
         * 代表连接 AP 失败
         */
        public void onConnectApFailed();

        /**
         * 断开了与 Ap 的连接
         */
        public void onDisConnectAp();
    }

}
