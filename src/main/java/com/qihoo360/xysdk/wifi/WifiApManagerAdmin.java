/*
 * Drives Wi-Fi hotspot and Wi-Fi client work for a sharing feature, and reports each result as an
 * integer `what` code on a Handler the caller supplies. Hotspot calls go through WifiApAdmin and
 * client calls through WifiAdmin. Open, close and connect each start a platform call, then poll
 * its state on a GlobalThread executor thread until it succeeds or times out. Scan results are
 * filtered by decoding each SSID with WifiSSIDNameCodec, and matches are cached in a concurrent
 * map keyed by SSID. restoreWifiState does nothing unless saveWifiState has already been called.
 */
package com.qihoo360.xysdk.wifi;

import android.content.Context;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qihoo360.qikulog.Log;
import com.dalbemex.wifi.callback.CommonOpResult;
import com.qihoo360.xysdk.wifi.dao.ApShareCircleInfo;
import com.qihoo360.xysdk.wifi.direct.DirectUtils;
import com.qihoo360.xysdk.wifi.receiver.WifiApStatusChangeReceiver;
import com.qihoo360.xysdk.wifi.receiver.WifiRSSIChangeReceiver;
import com.qihoo360.xysdk.wifi.receiver.WifiSearchResultReceiver;
import com.qihoo360.xysdk.wifi.receiver.WifiStateChangeReceiver;
import com.qihoo360.xysdk.wifi.util.GlobalThread;
import com.qihoo360.xysdk.wifi.util.SSIDInfo;
import com.qihoo360.xysdk.wifi.util.WifiSSIDNameCodec;
import com.qihoo360.xysdk.wifi.util.WifiUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * wifi ap 管理类
 */
public class WifiApManagerAdmin {

	private static final String TAG = "WifiApManagerAdmin";

	/**
	 * Delay in milliseconds between finishing a share-circle refresh and starting the next Wi-Fi
	 * scan.
	 */
	public long AP_SEARCH_TIME_SPAN = 3000;
	/**
	 * Created lazily by saveWifiState and then reused, so later saves overwrite the same snapshot.
	 */
	private OldNetInfo oldNetInfo; // 记录手机的网络状态。

	private Context mContext;
	/**
	 * Target SSID with its quotes stripped, so the connect thread can compare it to the unquoted
	 * SSID it reads back.
	 */
	private String mNeedToConnectSSID;

	/**
	 * Volatile because the connect polling thread reads it while the main-thread RSSI handler sets
	 * it through exitConnectMonitor.
	 */
	private volatile boolean isExitConnectMonitor = false;

	private WifiAdmin mWifiAdmin;
	private WifiApAdmin mWifiApAdmin;
	/**
	 * Share circles from the latest non-empty scan, keyed by SSID, so several BSSIDs that share
	 * one SSID collapse into a single entry.
	 */
	private Map<String, ApShareCircleInfo> validApShareCircles;

	private WifiStateChangeReceiver wifiMonitorConnect; // 连接wifi的广播接收者
	private WifiStateChangeReceiver wifiMonitorSearchConnect;// 搜索wifi 广播者
	private WifiSearchResultReceiver wifiSearchResult; // 搜索wifi 广播者
	private WifiRSSIChangeReceiver wifiRSSIReceiver;// 信号强度接收

	private WifiApStatusChangeReceiver apStatusChangeReceiver;

	/**
	 * Each register flag records whether its receiver is registered, so a second unregister call
	 * skips unregisterReceiver.
	 */
	private boolean registerCreateAp = false;
	private boolean registerRSSIMonitor = false;
	private boolean registerWifiStateMonitor = false;
	private boolean registerSearch = false;

	public WifiApManagerAdmin(Context context) {
		mContext = context;
		mWifiAdmin = new WifiAdmin(mContext);
		mWifiApAdmin = new WifiApAdmin(mContext);
		validApShareCircles = new ConcurrentHashMap<String, ApShareCircleInfo>();
		{
			Log.e(TAG, "------ Clear FoundShareCircles.");
		}
	}

	/**
	 * Builds an "ap" WifiConfiguration from the arguments and delegates to the overload, which
	 * reports 2 on success and 3 on failure.
	 */
	public void openWifiAp(final String ssid, final String password, final int secretType, boolean autoStop3G,
			boolean is5GHzAP, final Handler handleCreateAp) {
		{
			Log.e(TAG, "Open ap ssid: " + ssid);
		}
		WifiConfiguration config = WifiUtil.createWifiInfo(ssid, password, secretType, "ap", is5GHzAP);
		openWifiAp(config, autoStop3G, handleCreateAp);
	}

	public void openWifiAp(final WifiConfiguration config, boolean autoStop3G, final Handler handleCreateAp) {
		// Only API 25 and below are handled; on newer versions nothing happens and the handler
		// gets no message.
		if (Build.VERSION.SDK_INT <= 25) {
			if (autoStop3G && mWifiApAdmin.getMobileDataStatus()) {
				mWifiApAdmin.setMobileDataStatus(false);
			}
			WifiConfiguration currentConfig = mWifiApAdmin.getApConfig();
			if (mWifiApAdmin.getCurrentApStatus() == WifiUtil.WifiApStatus.ENABLED) {
				// Reports success at once only when an AP is enabled, its config can be read, and
				// its SSID matches; any other enabled AP is closed first.
				if (!(currentConfig == null || !WifiUtil.isEqualsSSID(config.SSID, currentConfig.SSID))) {
					Log.e(TAG, "Same ssid Ap is already opened.");
					handleCreateAp.sendEmptyMessage(2);
				} else {
					// closeWifiAp answers 5 once the AP is down, and only then is the new config
					// enabled; 7 means the close timed out and is passed on as failure 3.
					closeWifiAp(new Handler(mContext.getMainLooper()) {
						public void handleMessage(Message msg) {
							switch (msg.what) {
							case 5:
								enableAp(config, handleCreateAp);
								break;
							case 7:
								handleCreateAp.sendEmptyMessage(3);
								break;
							}
						}
					});
				}
			} else {
				enableAp(config, handleCreateAp);
			}
		}
	}

	/**
	 * Sends 3 at once if the platform rejects the config; otherwise a worker thread polls
	 * isWifiApEnabled once a second, 15 times (about 15 s), and sends 2 or 3.
	 */
	private void enableAp(final WifiConfiguration config, final Handler handleCreateAp) {
		if (mWifiApAdmin.setWifiApEnabled(config, true)) {
			GlobalThread.threadExecutor().execute(new Runnable() {
				@Override
				public void run() {
					boolean openSucceed = false;
					// The counter counts milliseconds: 0, 1000, … 14000 gives 15 checks with a 1 s
					// sleep after each failed one.
					for (int timeoutCount = 0; timeoutCount < 15000; timeoutCount += 1000) {
						if (!mWifiApAdmin.isWifiApEnabled()) {
							try {
								Thread.sleep(1000);
							} catch (Exception e) {
								Log.e(TAG, android.util.Log.getStackTraceString(e));
							}
						} else {
							{
								Log.d(TAG, "Enable wifi Ap succeed.");
							}
							openSucceed = true;
							break;
						}

					}
					// Android 7 上即使状态检测失败也按开启成功处理
					if (DirectUtils.isVersion7()) {
						openSucceed = true;
					}
					if (openSucceed) {
						Log.e(TAG, "Open ap successfully");
						handleCreateAp.sendEmptyMessage(2);
					} else {
						Log.e(TAG, "Open ap failed. Time out!");
						handleCreateAp.sendEmptyMessage(3);
					}
				}
			});
		} else {
			Log.e(TAG, "Open ap failed. direct failed after setwifiapenable");
			handleCreateAp.sendEmptyMessage(3);
		}
	}

	/*
	 * 关闭直连交回
	 */
	public void closedWifiDirect(final Handler handlerCreateAp) {
		// Sends the same 5 that closeWifiAp uses for a successful close, without touching any
		// radio state.
		if (handlerCreateAp != null) {
			handlerCreateAp.sendEmptyMessage(5);
		}
	}

	/*
	 * 关闭热点
	 */
	public void closeWifiAp(final Handler handlerCreateAp) {
		// When the AP is on, the disable request is made on the calling thread and the wait runs
		// on the executor; when it is off, 5 is sent at once.
		if (mWifiApAdmin.isWifiApEnabled()) {
			mWifiApAdmin.setWifiApEnabled(null, false);
			GlobalThread.threadExecutor().execute(new Runnable() {
				@Override
				public void run() {
					boolean closeSucceed = false;
					// Polls every 100 ms up to 50 times, about 5 s; success is read through
					// WifiUtil.StatusArray, not by comparing the raw state number.
					for (int timeoutCount = 0; timeoutCount < 5000; timeoutCount += 100) {
						{
							Log.e(TAG, "等待Ap停止");
						}
						int state = mWifiApAdmin.getWifiApStatus();
						if (WifiUtil.StatusArray.get(state) == WifiUtil.WifiApStatus.DISABLED) {
							closeSucceed = true;
							break;
						} else {
							try {
								Thread.sleep(100);
							} catch (Exception e) {
								Log.e(TAG, android.util.Log.getStackTraceString(e));
							}
						}
					}
					if (closeSucceed) {
						{
							Log.e(TAG, "成功停止Ap");
						}
						// The handler may be null; in that case the result is only logged.
						if (handlerCreateAp != null) {
							handlerCreateAp.sendEmptyMessage(5);
						}
					} else {
						{
							Log.e(TAG, "停止Ap失败");
						}
						if (handlerCreateAp != null) {
							handlerCreateAp.sendEmptyMessage(7);
						}
					}
				}
			});
		} else {
			{
				Log.e(TAG, "Ap已经是关闭状态，返回成功");
			}
			if (handlerCreateAp != null) {
				handlerCreateAp.sendEmptyMessage(5);
			}
		}
	}

	/*
	 * 还原热点
	 */
	public void restoreWifiAp(Handler handlerCreateAp) {
		// Only reports success code 5; no hotspot state is changed here.
		Log.e(TAG, "通知上层已经恢复");
		handlerCreateAp.sendEmptyMessage(5);
	}

	/**
	 * Reports 259 for connected and 260 for failed. An RSSI receiver and a polling thread both
	 * watch the attempt, and exitConnectMonitor lets only the first of them report.
	 */
	public void connectWifi(final String ssid, final String shareKey, final int secretType,
			final Handler handleConnect, boolean autoOpenWifi) {
		{
			Log.e(TAG, "Start connect to " + ssid);
		}
		if (autoOpenWifi) {
			mWifiAdmin.openWifi();
		}
		// Quotes are stripped so the comparison later matches whether or not the caller passed a
		// quoted SSID.
		mNeedToConnectSSID = ssid.replace("\"", "");
		final int netID = mWifiAdmin.connectWifi(ssid, shareKey, secretType, "wt");
		// A negative id means the network could not be added, so 260 is sent at once and no
		// monitor is started.
		if (netID >= 0) {
			{
				Log.e(TAG, "true addNetwork: ssid: " + ssid);
			}
			// Reset before both monitors start; otherwise a flag left true by an earlier attempt
			// would stop this attempt's thread at once and silence both reporters.
			isExitConnectMonitor = false;
			registerRSSIMonitor(new Handler(mContext.getMainLooper()) {
				public void handleMessage(android.os.Message msg) {
					// The RSSI receiver is removed on its first message, whether or not this
					// handler wins the right to report.
					unRegisterRSSIMonitor();

					if (exitConnectMonitor()) {
						switch (msg.what) {
						case 259:
							Log.e(TAG, "RSSI --- Connect OK!");
							handleConnect.sendEmptyMessage(259);
							break;
						case 260:
							Log.e(TAG, "RSSI --- Connect Failed!");
							// 连接失败
							handleConnect.sendEmptyMessage(260);
							break;
						}
					}
				};
			}, ssid);

			GlobalThread.threadExecutor().execute(new Runnable() {
				@Override
				public void run() {
					int timeoutCount = 0;
					// 隔一段时间检查一次状态，连接是否成功；超时只在等待时累计
					while (timeoutCount < 30000 && !isExitConnectMonitor) {
						NetworkInfo.DetailedState wifiState = mWifiAdmin.isWifiConnectedDetail(mContext);
						if (wifiState != null && wifiState == NetworkInfo.DetailedState.CONNECTED) {
							String ssid = mWifiAdmin.getSSID();
							// A link counts only with a non-zero IP and the expected SSID. Any
							// other association is dropped and the saved network id is
							// reconnected.
							if (mWifiAdmin.getIPAddress() == 0 || ssid == null
									|| !ssid.replace("\"", "").equals(mNeedToConnectSSID)) {
								mWifiAdmin.disconnectWifi();
								mWifiAdmin.connectWifi(netID);
							} else {
								// Winning here sets isExitConnectMonitor, which ends the while
								// loop, so the timeout report below is skipped.
								if (exitConnectMonitor()) {
									unRegisterRSSIMonitor();
									{
										Log.e(TAG, "In Thread connect to ok.");
									}
									handleConnect.sendEmptyMessage(259);
									{
										Log.e(TAG, "In Thread - dhcp ip: " + mWifiAdmin.getIPAddress());
										Log.e(TAG, "In Thread - dhcp ip: "
												+ WifiUtil.ipLongToString(mWifiAdmin.getIPAddress()) + " -- ssid"
												+ ssid);
									}
								}
							}
						} else {
							try {
								Thread.sleep(500);
								timeoutCount += 500;
							} catch (InterruptedException e) {
								Log.e(TAG, android.util.Log.getStackTraceString(e));
							}
							if (wifiState != null && (wifiState == NetworkInfo.DetailedState.DISCONNECTED
									|| wifiState == NetworkInfo.DetailedState.FAILED
									|| wifiState == NetworkInfo.DetailedState.IDLE)) {
								// 连接出错或断开，则尝试执行重连。
								mWifiAdmin.reconnectWifi();
							}
						}
					}
					// Reached on timeout or after another reporter won; the compare-and-set keeps
					// a second 259/260 from being sent.
					if (exitConnectMonitor()) {
						unRegisterRSSIMonitor();
						Log.e(TAG, "in thread - fail to connect server, timeout!");
						handleConnect.sendEmptyMessage(260);
					}
				}

			});
		} else {
			handleConnect.sendEmptyMessage(260);
			{
				Log.e(TAG, "false addNetwork: " + ssid);
			}
		}
	}

	/**
	 * Synchronized test-and-set: only the first caller after a reset gets true, so each connect
	 * attempt reports once.
	 */
	private synchronized boolean exitConnectMonitor() {
		if (!isExitConnectMonitor) {
			isExitConnectMonitor = true;
			return true;
		} else {
			return false;
		}
	}

	public boolean disconnectWifi() {
		return mWifiAdmin.disconnectWifi();
	}

	public boolean disconnectWifi(boolean isForget) {
		boolean result;
		if (isForget) {
			WifiInfo wifiInfo = mWifiAdmin.getWifiInfo();
			// The SSID is read and decoded before the disconnect, from the WifiInfo captured
			// above.
			SSIDInfo ssidInfo = WifiSSIDNameCodec.getInstance().decodeWifiApName(wifiInfo.getSSID().replace("\"", ""));
			result = disconnectWifi();
			// Only networks whose names decode as a share AP or as a direct link are forgotten;
			// any other network is just disconnected.
			if (ssidInfo != null) {
				mWifiAdmin.removeSSID(wifiInfo.getNetworkId());
			} else {
				ssidInfo = WifiSSIDNameCodec.getInstance().decodeDirectName(wifiInfo.getSSID().replace("\"", ""));
				if (ssidInfo != null) {
					mWifiAdmin.removeSSID(wifiInfo.getNetworkId());
				}
			}
		} else {
			result = mWifiAdmin.disconnectWifi();
		}
		return result;
	}

	/**
	 * Forgets every saved network whose unquoted SSID decodes as a share AP or a direct name, then
	 * saves the configuration once after the loop. Any exception is logged and ignored.
	 */
	public void clearNouseConfiguration() {
		try {
			List<WifiConfiguration> configList = mWifiAdmin.getConfiguration();
			if (configList != null) {
				for (WifiConfiguration config : configList) {
					String ssid = config.SSID;
					ssid = ssid.replace("\"", "");
					SSIDInfo ssidInfo = WifiSSIDNameCodec.getInstance().decodeWifiApName(ssid);
					if (ssidInfo != null) {
						{
							Log.e(TAG,
									"need to forget config: " + config.SSID + " --- shareCircleName: " + ssidInfo.userName);
						}
						Log.e("REMOVE", "[clearNouseConfiguration]" + config.SSID);
						boolean result = mWifiAdmin.removeSSID(config.networkId);
						Log.e("REMOVE", "[clearNouseConfiguration]" + result);
					} else {
						if (WifiSSIDNameCodec.getInstance().decodeDirectName(ssid) != null) {
							mWifiAdmin.removeSSID(config.networkId);
						}
					}
				}
				Log.e("REMOVE", "[clearNouseConfiguration]" + mWifiAdmin.saveConfig());
			}
		} catch (Exception e) {
			Log.e("REMOVE", "[clearNouseConfiguration][error]  " + e);
			Log.e(TAG, android.util.Log.getStackTraceString(e));
		}
	}

	/**
	 * 开启wifi搜索
	 */
	public void startSearchWifi(final Handler handleSearchAp, boolean autoOpenWifi) {
		// Turning Wi-Fi on is only requested; the scan below runs right away whether or not the
		// radio is up yet.
		if (autoOpenWifi) { // 自动打开wifi
			mWifiAdmin.openWifi();
		}

		// 772 reports that the scan could not start. On success the handler gets 771 with the list
		// from refreshShareCircleList first, then 770.
		if (!mWifiAdmin.searchWifiAp()) {
			handleSearchAp.sendEmptyMessage(772);
		} else {
			clearNouseConfiguration();
			unRegisterRSSIMonitor();
			refreshShareCircleList(handleSearchAp);
			handleSearchAp.sendEmptyMessage(770);
		}
	}

	/**
	 * 通知停止wifi搜索
	 */
	public void stopSearchWifi(final Handler handleSearchAp) {
		handleSearchAp.sendEmptyMessage(774);
	}

	/**
	 * Builds an open network config (no key management, empty first WEP key). The SSID is stored
	 * exactly as passed, so callers must supply any quotes it needs.
	 */
	public WifiConfiguration creatSimpleConfig(String ssid) {
		WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		config.SSID = ssid;

		// nopass
		config.wepKeys[0] = "";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		config.wepTxKeyIndex = 0;
		return config;
	}

	/**
	 * Records mobile data, AP and Wi-Fi state, the AP config below API 26, and the current network
	 * id for later restore.
	 */
	public void saveWifiState() {
		if (oldNetInfo == null) {
			Log.i(TAG, "saveWifiState");
			oldNetInfo = new OldNetInfo();
		}
		oldNetInfo.saveState();
	}

	/**
	 * Only the AP config is written back, and only below API 26; the callback is stored for
	 * HandlerResult.
	 */
	public void restoreWifiState(CommonOpResult result) {
		if (oldNetInfo != null) {
			Log.i(TAG, "restoreWifiState .");
			oldNetInfo.restore(result);
		}
	}

	/**
	 * Snapshot of the phone's network state, taken by saveState and partly reapplied by restore.
	 */
	private class OldNetInfo {

		private CommonOpResult mCommonOpResult;

		private HandlerResult mHandlerStateResult = new HandlerResult(Looper.getMainLooper());

		// 热点信息保存
		WifiConfiguration apConfig;
		boolean wifiApIsEnabled;

		// Wifi连接信息保存
		boolean wifiIsEnabled;
		/**
		 * -1 when Wi-Fi was off or not connected at save time.
		 */
		int netID;

		boolean mobileDataisEnabled;

		void restore(CommonOpResult result) {
			Log.i(TAG, "----- 恢复热点信息. -----");
			mCommonOpResult = result;
			try {
				if (Build.VERSION.SDK_INT < 26) {
					mWifiApAdmin.setApConfig(apConfig);
				}
			} catch (Exception e) {
				Log.e(TAG, android.util.Log.getStackTraceString(e));
			}
		}

		void saveState() {
			Log.e(TAG, "----- save the phone state. -----");
			mobileDataisEnabled = mWifiApAdmin.getMobileDataStatus();
			wifiApIsEnabled = mWifiApAdmin.isWifiApEnabled();
			if (Build.VERSION.SDK_INT < 26) {
				apConfig = mWifiApAdmin.getApConfig();
			}

			wifiIsEnabled = mWifiAdmin.isWifiEnabled();
			if (wifiIsEnabled && mWifiAdmin.isWifiConnected()) {
				netID = mWifiAdmin.getCurrentNetId();
			} else {
				netID = -1;
			}
		}

		/**
		 * Runs on the main looper and turns codes 2 and 3 into onOpOK and onOpFailed. Code 5 first
		 * turns Wi-Fi off again if it was off at save time, then reports onOpOK.
		 */
		private class HandlerResult extends Handler {
			public HandlerResult(Looper looper) {
				super(looper);
			}

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2:
					if (mCommonOpResult != null) {
						mCommonOpResult.onOpOK();
					}
					break;
				case 3:
					if (mCommonOpResult != null) {
						mCommonOpResult.onOpFailed();
					}
					break;
				case 5:
					if (wifiIsEnabled) {
						Log.i(TAG, "成功恢复Ap为关闭状态");
					} else {
						mWifiAdmin.closeWifi();
					}

					if (mCommonOpResult != null) {
						mCommonOpResult.onOpOK();
					}
					break;
				}
			}
		}

	}

	/**
	 * Holds the dotted IP and derived gateway string filled in by validIp.
	 */
	private static class InternalIpInfo {
		public String ip;
		public String gatewayIp;
	}

	private boolean validIp(WifiInfo wi, InternalIpInfo ipInfo) {
		long ipint = wi.getIpAddress();
		if (ipint != 0) {
			ipInfo.ip = WifiUtil.ipLongToString(ipint);
			// Keeps the low 24 bits and sets the top byte to 1; for example 0x0A02A8C0 becomes
			// 0x0102A8C0, which is the same address with its final octet set to 1.
			ipInfo.gatewayIp = WifiUtil.ipLongToString(((ipint | (1L << 24)) & ((1L << 25) - 1)));
			// Returns true only when the IP is non-zero and formats to a non-empty string;
			// otherwise it logs the SSID and MAC and returns false.
			if (ipInfo.ip != null && ipInfo.ip.length() > 0) {
				return true;
			}
		}
		{
			Log.e(TAG, "Cannot get valid IP from " + wi.getSSID() + " on " + wi.getMacAddress());
		}
		return false;
	}

	/**
	 * Uses the application context, so unRegisterApStateChange must unregister through the same
	 * context.
	 */
	public synchronized void registerApStateChange(Handler handler) {
		apStatusChangeReceiver = new WifiApStatusChangeReceiver(handler);
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		mContext.getApplicationContext().registerReceiver(apStatusChangeReceiver, filter);
		registerCreateAp = true;
		{
			Log.e(TAG, "Registe Create Ap Service.");
		}
	}

	public synchronized void unRegisterApStateChange() {
		try {
			if (registerCreateAp) {
				registerCreateAp = false;
				mContext.getApplicationContext().unregisterReceiver(apStatusChangeReceiver);
				{
					Log.e(TAG, "Unregiste Create Ap Service.");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, android.util.Log.getStackTraceString(e));
		}
	}

	/**
	 * 注册信号强度监听
	 */
	public synchronized void registerRSSIMonitor(Handler handler, String ssid) {
		wifiRSSIReceiver = new WifiRSSIChangeReceiver(handler, ssid);
		mContext.registerReceiver(wifiRSSIReceiver, new IntentFilter("android.net.wifi.RSSI_CHANGED"));
		registerRSSIMonitor = true;
		{
			Log.e(TAG, "Registe Connect Service.");
		}
	}

	public synchronized void unRegisterRSSIMonitor() {
		try {
			if (registerRSSIMonitor) {
				registerRSSIMonitor = false;
				mContext.unregisterReceiver(wifiRSSIReceiver);
				{
					Log.e(TAG, "Unregiste RSSI Service.");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, android.util.Log.getStackTraceString(e));
		}
	}

	public synchronized void registerWifiStateMonitor(Handler handler) {
		wifiMonitorConnect = new WifiStateChangeReceiver(handler);
		IntentFilter intentFilter = new IntentFilter("android.net.wifi.STATE_CHANGE");
		mContext.registerReceiver(wifiMonitorConnect, intentFilter);
		registerWifiStateMonitor = true;
		{
			Log.e(TAG, "Registe Connect Service.");
		}
	}

	public synchronized void unRegisterWifiStateMonitor() {
		try {
			if (registerWifiStateMonitor) {
				registerWifiStateMonitor = false;
				mContext.unregisterReceiver(wifiMonitorConnect);
				{
					Log.e(TAG, "Unregiste Connect Service.");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, android.util.Log.getStackTraceString(e));
		}

	}

	/**
	 * One handler receives both connection-state changes and scan-result broadcasts.
	 */
	public synchronized void registerSearch(Handler mHandler) {
		wifiMonitorSearchConnect = new WifiStateChangeReceiver(mHandler);
		wifiSearchResult = new WifiSearchResultReceiver(mHandler);
		mContext.getApplicationContext().registerReceiver(wifiMonitorSearchConnect,
				new IntentFilter("android.net.wifi.STATE_CHANGE"));
		mContext.getApplicationContext().registerReceiver(wifiSearchResult,
				new IntentFilter("android.net.wifi.SCAN_RESULTS"));
		registerSearch = true;
		{
			Log.e(TAG, "Registe Search Service.");
		}
	}

	public synchronized void unRegisterSearch() {
		try {
			if (registerSearch) {
				registerSearch = false;
				mContext.getApplicationContext().unregisterReceiver(wifiMonitorSearchConnect);
				mContext.getApplicationContext().unregisterReceiver(wifiSearchResult);
				{
					Log.e(TAG, "Unregiste Search Service.");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, android.util.Log.getStackTraceString(e));
		}
	}

	private static final int SECURITY_NONE = 0;
	private static final int SECURITY_WEP = 1;
	private static final int SECURITY_PSK = 2;
	private static final int SECURITY_EAP = 3;
	private static final int SECURITY_WAPI_PSK = 4;
	private static final int SECURITY_WAPI_CERT = 5;
	private static final int SECURITY_WAP = 6;

	/**
	 * Order matters: "wapi-psk" also contains "psk" and "wap", so the WAPI checks come first. For
	 * example "[WAPI-PSK]" lowercases to "[wapi-psk]" and returns SECURITY_WAPI_PSK. Anything
	 * unmatched counts as open.
	 */
	private int getSecurity(ScanResult result) {
		String _capabilities = result.capabilities.toLowerCase();
		if (_capabilities.contains("wapi-psk")) {
			return SECURITY_WAPI_PSK;
		} else if (_capabilities.contains("wapi-cert")) {
			return SECURITY_WAPI_CERT;
		} else if (_capabilities.contains("wep")) {
			return SECURITY_WEP;
		} else if (_capabilities.contains("psk")) {
			return SECURITY_PSK;
		} else if (_capabilities.contains("eap")) {
			return SECURITY_EAP;
		} else if (_capabilities.contains("wap")) {
			return SECURITY_WAP;
		}
		return SECURITY_NONE;
	}

	/**
	 * Decodes every scan result into share-circle entries. It sends them as 771 when a handler is
	 * given, then starts a thread that rescans after AP_SEARCH_TIME_SPAN.
	 */
	public Collection<ApShareCircleInfo> refreshShareCircleList(Handler handlerSearchAp) {
		List<ScanResult> wifiAps = mWifiAdmin.getWifiList();
		Collection<ApShareCircleInfo> foundShareCircleList = new ArrayList<ApShareCircleInfo>();

		ApShareCircleInfo apShareCircleInfo = null;
		if (wifiAps != null && wifiAps.size() > 0) {
			// The cache is cleared only when the scan list is non-empty; an empty scan returns an
			// empty list but leaves the previous entries in the map.
			validApShareCircles.clear();
			Iterator<ScanResult> iterator = wifiAps.iterator();
			while (iterator.hasNext()) {
				ScanResult wifilist = iterator.next();
				SSIDInfo ssidInfo = WifiSSIDNameCodec.getInstance().decodeWifiApName(wifilist.SSID);
				if (ssidInfo != null) {
					String shareCircleName = ssidInfo.userName;
					{
						Log.d(TAG, "shareCircleName: " + shareCircleName + " - SSID: " + wifilist.SSID + " - appInfo: ");
					}
					apShareCircleInfo = new ApShareCircleInfo(shareCircleName, mWifiAdmin.getWifiScrettype(wifilist));
					apShareCircleInfo.SSID = wifilist.SSID;
					apShareCircleInfo.BSSID = wifilist.BSSID;
					apShareCircleInfo.userIcon = ssidInfo.icon;
					apShareCircleInfo.androidId = ssidInfo.uuid;
					// Open APs get an empty key; secured ones get a key generated from the decoded
					// share-circle name.
					if (getSecurity(wifilist) == SECURITY_NONE) {
						apShareCircleInfo.shareKey = "";
					} else {
						apShareCircleInfo.shareKey = WifiSSIDNameCodec.getInstance()
								.generateSharedKey(apShareCircleInfo.shareCircleName);
					}

					{
						Log.d(TAG, "Found WifiAP " + apShareCircleInfo.shareCircleName);
					}
					validApShareCircles.put(wifilist.SSID, apShareCircleInfo);

				} else {
					int secType = mWifiAdmin.getWifiScrettype(wifilist);
					// Direct-link names are only decoded when they start with "DIRECT-", and they
					// always get an empty key.
					if (wifilist.SSID.startsWith("DIRECT-")) {
						ssidInfo = WifiSSIDNameCodec.getInstance().decodeDirectName(wifilist.SSID);
						if (ssidInfo != null) {
							String shareName = ssidInfo.userName;
							apShareCircleInfo = new ApShareCircleInfo(shareName, secType);
							apShareCircleInfo.SSID = wifilist.SSID;
							apShareCircleInfo.BSSID = wifilist.BSSID;
							apShareCircleInfo.shareKey = "";
							apShareCircleInfo.userIcon = ssidInfo.icon;
							apShareCircleInfo.androidId = ssidInfo.uuid;

							validApShareCircles.put(wifilist.SSID, apShareCircleInfo);
						}
					}
				}
			}

			if (validApShareCircles.size() > 0) {
				foundShareCircleList.clear();
				if (validApShareCircles.size() > 0) {
					Iterator<ApShareCircleInfo> iterator2 = validApShareCircles.values().iterator();
					while (iterator2.hasNext()) {
						ApShareCircleInfo shareCircleInfo = iterator2.next();
						// contains() uses ApShareCircleInfo.equals, so values that compare equal
						// are added once.
						if (!foundShareCircleList.contains(shareCircleInfo)) {
							foundShareCircleList.add(shareCircleInfo);
						}
					}
				}
			}
		}
		if (handlerSearchAp != null) {
			Message searchResult = new Message();
			searchResult.what = 771;
			searchResult.obj = foundShareCircleList;
			handlerSearchAp.sendMessage(searchResult);
		}
		// A plain thread rather than the executor; each refresh schedules one more scan after the
		// delay.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(AP_SEARCH_TIME_SPAN);
				} catch (InterruptedException e) {
					Log.e(TAG, android.util.Log.getStackTraceString(e));
				}
				mWifiAdmin.startWifiScan();
			}
		}).start();
		return foundShareCircleList;
	}

	public void openWifi() {
		// The AP disable request is issued synchronously inside closeWifiAp, then Wi-Fi is turned
		// on without waiting for the AP close to be confirmed.
		if (mWifiApAdmin.isWifiApEnabled()) {
			closeWifiAp(new Handler(mContext.getMainLooper()) {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
				}
			});
		}
		mWifiAdmin.openWifi();
	}

	public void closeWifi() {
		mWifiAdmin.closeWifi();
	}

	public boolean isWifiEnabled() {
		return mWifiAdmin.isWifiEnabled();
	}

	public boolean isWifiEnabled(long timeout) {
		return mWifiAdmin.isWifiEnabled(timeout);
	}

	public WifiApAdmin getWifiApAdmin() {
		return mWifiApAdmin;
	}

	public WifiAdmin getWifiAdmin() {
		return mWifiAdmin;
	}

	public Collection<ApShareCircleInfo> getShareCircleList() {
		// Starts a scan but reads the current scan list at once, and passes a null handler so no
		// 771 message is sent.
		mWifiAdmin.searchWifiAp();
		Collection<ApShareCircleInfo> foundShareCircleList = refreshShareCircleList(null);
		{
			Log.e(TAG, "--- getShareCircleList --- " + foundShareCircleList.toString());
		}
		return foundShareCircleList;
	}

	public boolean getMobileDataStatus() {
		return mWifiApAdmin.getMobileDataStatus();
	}

	public boolean setMobileDataStatus(boolean enabled) {
		return mWifiApAdmin.setMobileDataStatus(enabled);
	}

	/**
	 * 网络复位
	 */
	public void resetNetwork() {
		// If the timed check reports Wi-Fi on, it is switched off and back on; otherwise it is
		// switched on and then off again.
		if (isWifiEnabled(3000)) {
			closeWifi();
			openWifi();
		} else {
			openWifi();
			closeWifi();
		}
	}
}
