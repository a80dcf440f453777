/*
 * Coordinates the device's Wi-Fi client and hotspot roles so that nearby share circles can be
 * found and joined. It opens and closes the access point, connects to a chosen network, scans for
 * SSIDs that WifiSSIDNameCodec can decode, and saves and later restores the earlier network setup.
 * Long waits run on GlobalThread's executor, or on a plain thread for rescans, and report back by
 * posting integer codes to caller-supplied Handlers: 2/3 for AP open, 5/7 for AP stop, 259/260 for
 * a connection and 770–774 for search. Broadcast receivers go through paired register/unregister
 * methods that use boolean flags under the object lock. restoreWifiState does nothing until
 * saveWifiState has run.
 */
package com.dalbemex.wifi;

import android.content.Context;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dalbemex.nearfield.util.GlobalData;
import com.qihoo360.xysdk.wifi.util.GlobalThread;
import com.dalbemex.nearfield.util.SDKLog;
import com.dalbemex.wifi.callback.CommonOpResult;
import com.dalbemex.wifi.dao.ApShareCircleInfo;
import com.dalbemex.wifi.receiver.WifiApStatusChangeReceiver;
import com.dalbemex.wifi.receiver.WifiRSSIChangeReceiver;
import com.dalbemex.wifi.receiver.WifiSearchResultReceiver;
import com.dalbemex.wifi.receiver.WifiStateChangeReceiver;
import com.dalbemex.wifi.util.WifiSSIDNameCodec;
import com.qihoo360.xysdk.wifi.util.WifiUtil;
import com.qihoo360.xysdk.wifi.WifiApAdmin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WifiApManagerAdmin {
	/**
	 * Milliseconds that the rescan thread started by refreshShareCircleList sleeps before it
	 * requests the next scan; it is public and mutable, so a change affects every scan scheduled
	 * afterwards.
	 */
	public static long AP_SEARCH_TIME_SPAN = 3000;

	/**
	 * Filled by validIp with the device address and a derived gateway address, both as dotted
	 * strings.
	 */
	private class InternalIpInfo {
		public String ip;
		public String gatewayIp;
	}

	/**
	 * Snapshot of mobile data, hotspot state, hotspot config, Wi-Fi state and the connected
	 * network id; saveState fills it and restore replays it through the outer admins.
	 */
	private class OldNetInfo {
		boolean mobileDataisEnabled;
		boolean wifiApIsEnabled;
		boolean wifiIsEnabled;
		int netID;
		WifiConfiguration apConfig;

		/**
		 * Set on each restore; when null, outcomes are only logged.
		 */
		private CommonOpResult mCommonOpResult;

		private class HandlerResult extends Handler {

			public HandlerResult(Looper looper) {
				super(looper);
			}

			@Override
			public void handleMessage(Message msg) {

				// Code 5 (AP stopped): if Wi-Fi was on, reconnect to the saved netID (-1 when
				// nothing was connected at save time), otherwise switch Wi-Fi off, then report
				// success. Code 7 (stop timed out) and 3 (AP open failed) report failure, and 2
				// (AP reopened) reports success.
				switch (msg.what) {
				// 下面是恢复wifi环境所用到的处理
				case 5:
					// 成功停止Ap
					if (wifiIsEnabled) {
						SDKLog.e("成功恢复Ap为关闭状态");
						if (!mWifiAdmin.connectWifi(netID)) {
							SDKLog.e("Wifi 环境恢复失败");
						}
					} else {
						mWifiAdmin.closeWifi();
					}

					if (mCommonOpResult != null) {
						mCommonOpResult.onOpOK();
					}
					break;
				case 7:
					if (mCommonOpResult != null) {
						// 恢复Ap为关闭状态失败
						SDKLog.e("恢复Ap为关闭状态失败");
						mCommonOpResult.onOpFailed();
					}
					break;
				case 3:
					if (mCommonOpResult != null) {
						mCommonOpResult.onOpFailed();
					}
					break;
				case 2:
					if (mCommonOpResult != null) {
						mCommonOpResult.onOpOK();
					}
					break;
				}
			}

		}

		/**
		 * Bound to the main looper, so callbacks run on the UI thread even though the codes are
		 * sent from executor threads.
		 */
		private HandlerResult mHandlerStateResult = new HandlerResult(
				Looper.getMainLooper());

		/**
		 * Each call overwrites the previous snapshot; netID is kept only when Wi-Fi is both
		 * enabled and connected, otherwise -1 is stored.
		 */
		void saveState() {
			SDKLog.e("----- save the phone state. -----");
			mobileDataisEnabled = mWifiApAdmin.getMobileDataStatus();
			wifiApIsEnabled = mWifiApAdmin.isWifiApEnabled();
			apConfig = mWifiApAdmin.getApConfig();
			wifiIsEnabled = mWifiAdmin.isWifiEnabled();
			if (wifiIsEnabled && mWifiAdmin.isWifiConnected()) {
				netID = mWifiAdmin.getCurrentNetId();
			} else {
				netID = -1;
			}
		}

		/**
		 * Steps run in a fixed order: mobile data, then AP config, then AP on or off. The final
		 * callback arrives later through mHandlerStateResult. A mobile-data failure calls
		 * onOpFailed but does not stop the later steps, which can post their own result.
		 */
		void restore(CommonOpResult result) {
			SDKLog.e("----- Restore the phone state. -----");
			mCommonOpResult = result;
			// Mobile data is only switched back on here; if it was off at save time, nothing
			// changes.
			if (mobileDataisEnabled) {
				if (!mWifiApAdmin.setMobileDataStatus(mobileDataisEnabled)) {
					if (mCommonOpResult != null) {
						mCommonOpResult.onOpFailed();
					}
				}
			}
			// A failed setApConfig is logged and swallowed, so the AP on/off step still runs.
			try {
				mWifiApAdmin.setApConfig(apConfig);
			} catch (Exception ex) {
				SDKLog.e(Log.getStackTraceString(ex));
			}
			try {
				if (wifiApIsEnabled) {
					SDKLog.e("恢复Ap为打开状态");
					// autoStop3G is false so that the mobile data just restored is not switched
					// off again.
					openWifiAp(apConfig, false, mHandlerStateResult);
				} else {
					SDKLog.e("恢复Ap为关闭状态");
					closeWifiAp(mHandlerStateResult);
				}
			} catch (Exception ex) {
				SDKLog.e(Log.getStackTraceString(ex));
				if (mCommonOpResult != null) {
					mCommonOpResult.onOpFailed();
				}
			}
		}
	}

	private Context mContext;

	/**
	 * Volatile because the polling thread reads it in its loop condition. connectWifi resets it,
	 * and exitConnectMonitor sets it so that only the first reporter wins.
	 */
	private volatile boolean isExitConnectMonitor = false;
	/**
	 * These flags are only touched inside the synchronized register/unregister methods, so an
	 * unregister call without a matching register does nothing.
	 */
	private boolean registerCreateAp = false;
	private boolean registerRSSIMonitor = false;
	private boolean registerWifiStateMonitor = false;

	private boolean registerSearch = false;
	/**
	 * Target SSID with quotes removed; it is compared with the current SSID after that SSID is
	 * stripped the same way.
	 */
	private String mNeedToConnectSSID;

	private WifiAdmin mWifiAdmin;
	private WifiApAdmin mWifiApAdmin;

	private WifiStateChangeReceiver wifiMonitorConnect;
	private WifiRSSIChangeReceiver wifiRSSIReceiver;
	private WifiStateChangeReceiver wifiMonitorSearchConnect;
	private WifiSearchResultReceiver wifiSearchResult;
	private WifiApStatusChangeReceiver apStatusChangeReceiver;

	/**
	 * Keyed by the raw scan SSID, so duplicate SSIDs in one scan keep the last entry. It is
	 * cleared and rebuilt on every non-empty scan.
	 */
	private Map<String, ApShareCircleInfo> validApShareCircles;

	private OldNetInfo oldNetInfo;

	/**
	 * Both admins share the given context; no receivers are registered until the register methods
	 * are called.
	 */
	public WifiApManagerAdmin(Context context) {
		mContext = context;

		mWifiAdmin = new WifiAdmin(mContext);
		mWifiApAdmin = new WifiApAdmin(mContext);

		validApShareCircles = new ConcurrentHashMap<String, ApShareCircleInfo>();
		SDKLog.e("------ Clear FoundShareCircles.");

	}

	/**
	 * 作用:创建用户指定密码的wifi ap
	 */
	public void openWifiAp(String ssid, String password, int securityType,
			boolean autoStop3G, final Handler handleCreateAp) {
		SDKLog.e("Open ap ssid: " + ssid);
		// Builds the config in "ap" mode through WifiUtil, then takes the config-based path below.
		WifiConfiguration waConfig = WifiUtil.createWifiInfo(ssid, password,
				securityType, "ap");
		openWifiAp(waConfig, autoStop3G, handleCreateAp);
	}

	public void openWifiAp(final WifiConfiguration waConfig,
			boolean autoStop3G, final Handler handleCreateAp) {
		// Mobile data is switched off only if it is currently on, and this method never switches
		// it back on.
		if (autoStop3G) {
			if (mWifiApAdmin.getMobileDataStatus()) {
				mWifiApAdmin.setMobileDataStatus(false);
			}
		}

		final WifiConfiguration currentConfig = mWifiApAdmin.getApConfig();
		// There are three paths. If the AP is off, enable it directly. If it is on with the same
		// SSID, post 2 at once. If it is on with a different SSID or no readable config, close it
		// first, then enable on code 5 or post 3 on code 7. Example: AP "CircleA" running and
		// "CircleB" requested → close, wait for 5, enable CircleB.
		if (mWifiApAdmin.getCurrentApStatus() == WifiUtil.WifiApStatus.ENABLED) {
			if ((currentConfig == null)
					|| (!WifiUtil.isEqualsSSID(waConfig.SSID,
							currentConfig.SSID))) {
				// 最好把以前打开的Ap删除
				closeWifiAp(new Handler(mContext.getMainLooper()) {

					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case 7:
							handleCreateAp.sendEmptyMessage(3);
							break;
						case 5:
							enableAp(waConfig, handleCreateAp);
							break;
						}
					}
				});
			} else {
				// 直接通知给用户说已经成功打开这个Ap
				SDKLog.e("Same ssid Ap is already opened.");
				handleCreateAp.sendEmptyMessage(2);
			}
		} else {
			// 打开Ap
			enableAp(waConfig, handleCreateAp);
		}
	}

	private void enableAp(final WifiConfiguration waConfig,
			final Handler handleCreateAp) {
		// If the enable request is refused, 3 is posted at once. Otherwise isWifiApEnabled is
		// checked before each 1-second sleep while waitime < 15000: 15 checks at 0, 1000, … 14000,
		// then 2 or 3 from the worker thread.
		if (mWifiApAdmin.setWifiApEnabled(waConfig, true)) {
			GlobalThread.threadExecutor().execute(new Runnable() {
				@Override
				public void run() {
					long waitime = 0;
					boolean openApSucceed = false;
					while (waitime < 15000) {
						if (mWifiApAdmin.isWifiApEnabled()) {
							SDKLog.d("Enable wifi Ap succeed.");
							openApSucceed = true;
							break;
						}

						try {
							Thread.sleep(1000);
						} catch (Exception ex) {
							SDKLog.e(Log.getStackTraceString(ex));
						}

						// waitime counts completed loop passes, not wall time; an interrupted
						// sleep still adds 1000.
						waitime += 1000;
					}

					if (openApSucceed) {
						// 成功打开Ap
						SDKLog.e("Open ap successfully");
						handleCreateAp.sendEmptyMessage(2);
					} else {
						SDKLog.e("Open ap failed. Time out!");
						handleCreateAp.sendEmptyMessage(3);
					}

				}
			});
		} else {
			SDKLog.e("Open ap failed. direct failed after setwifiapenable");
			handleCreateAp.sendEmptyMessage(3);
		}
	}

	/**
	 * If the AP is already off, 5 is posted synchronously from the caller's thread. Otherwise the
	 * disable request is followed by polling every 100 ms while waittime < 5000 (50 checks). Only
	 * DISABLED ends the wait early, so states such as disabling keep polling until 7 is sent.
	 */
	public void closeWifiAp(final Handler handlerCreateAp) {
		if (mWifiApAdmin.isWifiApEnabled()) {
			mWifiApAdmin.setWifiApEnabled(null, false);

			// 等待Ap状态改变
			GlobalThread.threadExecutor().execute(new Runnable() {
				@Override
				public void run() {
					long waittime = 0;
					boolean stoping = false;
					while (waittime < 5000) {
						SDKLog.e("等待Ap停止");
						int apState = mWifiApAdmin.getWifiApStatus();
						WifiUtil.WifiApStatus apStatus = WifiUtil.StatusArray
								.get(apState);
						if (apStatus == WifiUtil.WifiApStatus.DISABLED) {
							stoping = true;
							break;
						}

						try {
							Thread.sleep(100);
						} catch (Exception ex) {
							SDKLog.e(Log.getStackTraceString(ex));
						}
						waittime += 100;
					}

					if (stoping) {
						SDKLog.e("成功停止Ap");
						handlerCreateAp.sendEmptyMessage(5);
					} else {
						// 停止Ap失败
						SDKLog.e("停止Ap失败");
						handlerCreateAp.sendEmptyMessage(7);
					}
				}
			});
		} else {
			// 已经是关闭状态，返回成功
			SDKLog.e("Ap已经是关闭状态，返回成功");
			handlerCreateAp.sendEmptyMessage(5);
		}
	}

	/**
	 * 作用： 连接wifi ap
	 */
	public void connectWifi(String ssid, String shareKey, int securityType,
			final Handler handleConnect, boolean isAutoOpenWifi) {
		SDKLog.d("Start connect to " + ssid);

		// 自动打开wifi
		if (isAutoOpenWifi) {
			mWifiAdmin.openWifi();
		}

		// Quotes are removed so the later comparison works whether the caller passed the SSID
		// quoted or not, e.g. "\"Circle\"" becomes Circle.
		mNeedToConnectSSID = ssid.replace("\"", "");

		// A negative id means the network could not be added: 260 is posted at once and no
		// watchers start.
		int netID = mWifiAdmin.connectWifi(ssid, shareKey, securityType, "wt");
		if (netID >= 0) {
			SDKLog.e("true addNetwork: ssid: " + ssid);
			// Reset before both watchers start, so that exactly one of them may report 259 or 260
			// for this attempt.
			isExitConnectMonitor = false;

			// 监听RSSI信号是否改变
			registerRSSIMonitor(new Handler(mContext.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					unRegisterRSSIMonitor();

					if (!exitConnectMonitor()) {
						return;
					}

					switch (msg.what) {
					case 259:
						SDKLog.e("RSSI --- Connect OK!");
						handleConnect.sendEmptyMessage(259);
						break;
					case 260:
						SDKLog.e("RSSI --- Connect Failed!");
						handleConnect.sendEmptyMessage(260);
						break;

					default:
						return;
					}
				}
			}, ssid);

			// The poller runs for up to 30000 ms of counted sleep, or until either watcher has
			// claimed the outcome.
			GlobalThread.threadExecutor().execute(new Runnable() {
				public void run() {
					long waitime = 0;
					// waitime grows on every pass that has not succeeded, so time spent CONNECTED
					// to the wrong SSID or without an address also counts toward the 30000 ms
					// limit.
					while (waitime < 30000 && !isExitConnectMonitor) {
						// 得到wifi为连接状态
						NetworkInfo.DetailedState networkInfo = mWifiAdmin
								.isWifiConnectedDetail(mContext);
						if (networkInfo != null
								&& networkInfo == NetworkInfo.DetailedState.CONNECTED) {
							// 检查是否已获取到ip，且连接的是目标ssid
							String curSSID = mWifiAdmin.getSSID();
							// Reported CONNECTED but with a zero IP or a different SSID: drop the
							// link and reconnect to the added netID, then wait 100 ms.
							if (mWifiAdmin.getIPAddress() == 0
									|| curSSID == null
									|| !curSSID.replace("\"", "").equals(
											mNeedToConnectSSID)) {
								// 没有连接到目标ap，尝试重连
								mWifiAdmin.disconnectWifi();
								mWifiAdmin.connectWifi(netID);
								try {
									Thread.sleep(100);
								} catch (InterruptedException ex) {
									SDKLog.e(Log.getStackTraceString(ex));
								}
								waitime += 100;
							} else {
								// Claiming here makes the loop condition fail on the next pass,
								// and the exitConnectMonitor call after the loop then returns
								// false, so no 260 follows a 259.
								if (!exitConnectMonitor()) {
									return;
								}

								unRegisterRSSIMonitor();
								// 成功连接到这个wifi
								SDKLog.e("In Thread connect to ok.");
								handleConnect
										.sendEmptyMessage(259);

								SDKLog.e("In Thread - dhcp ip: "
										+ mWifiAdmin.getIPAddress());
								SDKLog.e("In Thread - dhcp ip: "
										+ WifiUtil.ipLongToString(mWifiAdmin
												.getIPAddress()) + " -- ssid"
										+ curSSID);
							}
						} else {
							try {
								Thread.sleep(100);
								waitime += 100;
							} catch (InterruptedException ex) {
								SDKLog.e(Log.getStackTraceString(ex));
							}

							// DISCONNECTED, FAILED and IDLE trigger reconnectWifi. Any other state
							// that is not CONNECTED, or a null state, only waits.
							if ((networkInfo != null)
									&& (networkInfo == NetworkInfo.DetailedState.DISCONNECTED
											|| networkInfo == NetworkInfo.DetailedState.FAILED || networkInfo == NetworkInfo.DetailedState.IDLE)) {
								mWifiAdmin.reconnectWifi();
							}
						}
					}

					// Reached on timeout or once the flag is set; if the RSSI handler or the
					// success branch already claimed the outcome, return without reporting.
					if (!exitConnectMonitor()) {
						return;
					}

					unRegisterRSSIMonitor();
					// 连接不上这个wifi
					SDKLog.e("in thread - fail to connect server, timeout!");
					handleConnect.sendEmptyMessage(260);
				}
			});
		} else {
			handleConnect.sendEmptyMessage(260);
			SDKLog.e("false addNetwork: " + ssid);
		}

	}

	/**
	 * Synchronized test-and-set: only the first caller after a reset gets true, so 259 or 260 is
	 * sent once per connectWifi attempt.
	 */
	private synchronized boolean exitConnectMonitor() {
		if (!isExitConnectMonitor) {
			isExitConnectMonitor = true;
			return true;
		}

		return false;
	}

	/**
	 * 作用： 断开当前的wifi连接
	 */
	public boolean disconnectWifi() {
		return mWifiAdmin.disconnectWifi();
	}

	/**
	 * When removing, wifiInfo is read before disconnecting so the network id still refers to the
	 * dropped link. The saved network is forgotten only if its SSID decodes as a share-circle
	 * name, and isOK reflects only the disconnect.
	 */
	public boolean disconnectWifi(boolean isRemoveFromSystem) {
		boolean isOK = false;

		if (isRemoveFromSystem) {
			WifiInfo wifiInfo = mWifiAdmin.getWifiInfo();
			WifiSSIDNameCodec.SSIDInfo ssidInfo = WifiSSIDNameCodec.getSimpleApName(wifiInfo
					.getSSID());
			isOK = disconnectWifi();
			if (ssidInfo != null) {
				mWifiAdmin.removeSSID(wifiInfo.getNetworkId());
			}
		} else {
			isOK = mWifiAdmin.disconnectWifi();
		}

		return isOK;
	}

	/**
	 * Forgets every saved configuration whose unquoted SSID decodes as a share-circle name. Any
	 * exception ends the loop early and is only logged.
	 */
	public void clearNouseConfiguration() {
		try {
			List<WifiConfiguration> wifiConfigs = mWifiAdmin
					.getConfiguration();
			if (wifiConfigs != null) {
				for (WifiConfiguration config : wifiConfigs) {
					String safeSSID = config.SSID.replace("\"", "");
					WifiSSIDNameCodec.SSIDInfo ssidInfo = WifiSSIDNameCodec
							.getSimpleApName(safeSSID);
					if (ssidInfo != null) {
						// 这个是启动程序应该删掉
						SDKLog.e("need to forget config: " + config.SSID
								+ " --- shareCircleName: "
								+ ssidInfo.shareCircleName);
						mWifiAdmin.removeSSID(config.networkId);
					}
				}
			}
		} catch (Exception e) {
			SDKLog.e(Log.getStackTraceString(e));
		}
	}

	/**
	 * 作用: 搜索ap
	 */
	public void startSearchWifi(final Handler handleSearchAp,
			boolean isAutoOpenWifi) {
		// 每次搜索Circle前清除所有以前的配置...
		clearNouseConfiguration();

		// Old circle configs are forgotten first so that stale entries do not stay saved between
		// searches.
		if (isAutoOpenWifi) {
			mWifiAdmin.openWifi();
		}

		// If the scan request is refused, 772 is posted. Otherwise the cached results are sent as
		// 771, followed by 770, both in that order on the same handler.
		if (!mWifiAdmin.searchWifiAp()) {
			handleSearchAp.sendEmptyMessage(772);
		} else {
			refreshShareCircleList(handleSearchAp);
			handleSearchAp.sendEmptyMessage(770);
		}
	}

	/**
	 * 作用：通知停止搜索ap
	 */
	public void stopSearchWifi(Handler handleSearchAp) {
		// Only posts 774; it does not unregister search receivers or stop a rescan thread that is
		// already sleeping.
		handleSearchAp.sendEmptyMessage(774);
	}

	/**
	 * 作用：创建一个简单的无密码config
	 */
	public WifiConfiguration creatSimpleConfig(String ssid) {
		// Open network: key management NONE and an empty WEP key in slot 0. The SSID is stored
		// exactly as given, with no quotes added.
		WifiConfiguration wifiConfig = new WifiConfiguration();
		wifiConfig.allowedAuthAlgorithms.clear();
		wifiConfig.allowedGroupCiphers.clear();
		wifiConfig.allowedKeyManagement.clear();
		wifiConfig.allowedPairwiseCiphers.clear();
		wifiConfig.allowedProtocols.clear();
		wifiConfig.SSID = ssid;
		wifiConfig.wepKeys[0] = "";
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		wifiConfig.wepTxKeyIndex = 0;

		return wifiConfig;
	}

	/**
	 * 作用：保存网络环境
	 */
	public void saveWifiState() {
		// A single OldNetInfo is reused, so a later save replaces the earlier snapshot.
		if (oldNetInfo == null) {
			SDKLog.e("saveWifiState");
			oldNetInfo = new OldNetInfo();
		}
		oldNetInfo.saveState();
	}

	/**
	 * 作用：恢复保存过的网络环境
	 */
	public void restoreWifiState(CommonOpResult result) {
		if (oldNetInfo != null) {
			SDKLog.e("restoreWifiState  .");
			oldNetInfo.restore(result);
		}
	}

	/**
	 * Returns false when there is no address (0). Otherwise it stores the dotted IP and a gateway
	 * formed from the same subnet.
	 */
	private boolean validIp(WifiInfo wi, InternalIpInfo ipInfo) {
		long ipint = wi.getIpAddress();
		if (ipint == 0) {
			SDKLog.e("Cannot get valid IP from " + wi.getSSID() + " on "
					+ wi.getMacAddress());
			return false;
		}

		ipInfo.ip = WifiUtil.ipLongToString(ipint);
		ipint = ipint | 0x1000000;
		ipint = ipint & 0x1FFFFFF;

		ipInfo.gatewayIp = WifiUtil.ipLongToString(ipint);
		if (ipInfo.ip != null && ipInfo.ip.length() > 0) {
			return true;
		}

		SDKLog.e("Cannot get valid IP from " + wi.getSSID() + " on "
				+ wi.getMacAddress());
		return false;
	}

	/**
	 * Listens for hotspot state changes by their raw action string and forwards them to the
	 * handler through the receiver.
	 */
	public synchronized void registerApStateChange(Handler handler) {
		apStatusChangeReceiver = new WifiApStatusChangeReceiver(handler);
		IntentFilter wifiApStateFilter = new IntentFilter();
		wifiApStateFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		mContext.registerReceiver(apStatusChangeReceiver, wifiApStateFilter);
		registerCreateAp = true;
		SDKLog.e("Registe Create Ap Service.");
	}

	public synchronized void unRegisterApStateChange() {
		try {
			if (registerCreateAp) {
				registerCreateAp = false;
				// The flag is cleared before unregistering, so even if unregisterReceiver throws
				// (logged), a later call does nothing.
				mContext.unregisterReceiver(apStatusChangeReceiver);
				SDKLog.e("Unregiste Create Ap Service.");
			}
		} catch (Exception e) {
			SDKLog.e(Log.getStackTraceString(e));
		}
	}

	public synchronized void registerRSSIMonitor(Handler handleConnect,
			String ssid) {
		// connectWifi passes its own handler here and acts on the 259/260 codes it receives.
		wifiRSSIReceiver = new WifiRSSIChangeReceiver(handleConnect, ssid);
		IntentFilter rssiChangeFilter = new IntentFilter();
		rssiChangeFilter.addAction("android.net.wifi.RSSI_CHANGED");
		mContext.registerReceiver(wifiRSSIReceiver, rssiChangeFilter);
		registerRSSIMonitor = true;
		SDKLog.e("Registe Connect Service.");
	}

	public synchronized void unRegisterRSSIMonitor() {
		try {
			if (registerRSSIMonitor) {
				registerRSSIMonitor = false;
				mContext.unregisterReceiver(wifiRSSIReceiver);
				SDKLog.e("Unregiste RSSI Service.");
			}
		} catch (Exception e) {
			SDKLog.e(Log.getStackTraceString(e));
		}
	}

	public synchronized void registerWifiStateMonitor(Handler handleConnect) {
		// Delivers NETWORK_STATE_CHANGED_ACTION broadcasts to the given handler.
		wifiMonitorConnect = new WifiStateChangeReceiver(handleConnect);
		IntentFilter wifiMConnectFilter = new IntentFilter(
				WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mContext.registerReceiver(wifiMonitorConnect, wifiMConnectFilter);
		registerWifiStateMonitor = true;
		SDKLog.e("Registe Connect Service.");
	}

	public synchronized void unRegisterWifiStateMonitor() {
		try {
			if (registerWifiStateMonitor) {
				registerWifiStateMonitor = false;
				mContext.unregisterReceiver(wifiMonitorConnect);
				SDKLog.e("Unregiste Connect Service.");
			}
		} catch (Exception e) {
			SDKLog.e(Log.getStackTraceString(e));
		}
	}

	public synchronized void registerSearch(Handler handleSearchAp) {
		// Two receivers share one handler: one for network state changes and one for
		// scan-results-available broadcasts.
		wifiMonitorSearchConnect = new WifiStateChangeReceiver(handleSearchAp);
		wifiSearchResult = new WifiSearchResultReceiver(handleSearchAp);
		IntentFilter wifiMConnectFilter = new IntentFilter(
				WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mContext.registerReceiver(wifiMonitorSearchConnect, wifiMConnectFilter);
		mContext.registerReceiver(wifiSearchResult, new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

		registerSearch = true;
		SDKLog.e("Registe Search Service.");
	}

	public synchronized void unRegisterSearch() {

		try {
			if (registerSearch) {
				registerSearch = false;
				// If the first unregister throws, the second is skipped while the flag is already
				// cleared.
				mContext.unregisterReceiver(wifiMonitorSearchConnect);
				mContext.unregisterReceiver(wifiSearchResult);
				SDKLog.e("Unregiste Search Service.");
			}
		} catch (Exception e) {
			SDKLog.e(Log.getStackTraceString(e));
		}

	}

	/**
	 * Reads the cached scan list, keeps only SSIDs that decode, and builds each entry with the
	 * security type and a share key generated from the circle name. An empty scan leaves the
	 * previous map untouched but returns an empty list. Each call schedules exactly one further
	 * scan.
	 */
	public Collection<ApShareCircleInfo> refreshShareCircleList(
			Handler handlerSearchAp) {
		List<ScanResult> scanResults = mWifiAdmin.getWifiList();
		Collection<ApShareCircleInfo> foundShareCircleList = new ArrayList<ApShareCircleInfo>();
		if (scanResults != null && scanResults.size() > 0) {
			SDKLog.e("refreshShareCircleList... get wifi list");
			validApShareCircles.clear();
			for (ScanResult w : scanResults) {
				WifiSSIDNameCodec.SSIDInfo ssidInfo = WifiSSIDNameCodec.getSimpleApName(w.SSID);
				if (ssidInfo == null) {
					continue;
				}

				ApShareCircleInfo apShareCircleInfo;
				String shareCircleName;

				SDKLog.d("shareCircleName: " + ssidInfo.shareCircleName
						+ " - SSID: " + w.SSID + " - appInfo: "
						+ GlobalData.appInfo.name);
				shareCircleName = ssidInfo.shareCircleName;

				apShareCircleInfo = new ApShareCircleInfo(shareCircleName,
						mWifiAdmin.getWifiScrettype(w));
				// Both SSID fields receive the raw scan SSID, which is also the map key.
				apShareCircleInfo.SSID = apShareCircleInfo.ssid = w.SSID;
				apShareCircleInfo.shareKey = WifiSSIDNameCodec
						.generateSharedKey(apShareCircleInfo.shareCircleName);

				SDKLog.d("Found WifiAP " + apShareCircleInfo.shareCircleName
						+ " created by " + GlobalData.appInfo.name);
				validApShareCircles.put(w.SSID, apShareCircleInfo);
			}

			if (validApShareCircles.size() > 0) {
				foundShareCircleList.clear();

				if (validApShareCircles.size() > 0) {
					Iterator<ApShareCircleInfo> iterator = validApShareCircles
							.values().iterator();
					while (iterator.hasNext()) {
						ApShareCircleInfo shareCircleInfo = iterator.next();
						// De-duplication relies on ApShareCircleInfo's equals.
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
			// The message carries the same collection that is returned to the caller.
			searchResult.obj = foundShareCircleList;
			handlerSearchAp.sendMessage(searchResult);
			SDKLog.e("InSearch, New Scanresult is OK.");
		}

		// 间隔一段时间后再次启动扫描
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(AP_SEARCH_TIME_SPAN);
				} catch (InterruptedException e) {
					SDKLog.e(Log.getStackTraceString(e));
				}
				mWifiAdmin.startWifiScan();
			}
		}).start();

		return foundShareCircleList;
	}

	/** Public Function Section */
	/**
	 * 作用： 打开wifi，如果wifi热点已打开，先关闭热点
	 */
	public void openWifi() {
		// The hotspot is closed with a handler that ignores the 5/7 result, and Wi-Fi is switched
		// on immediately without waiting for the AP to stop.
		if (mWifiApAdmin.isWifiApEnabled()) {
			closeWifiAp(new Handler(mContext.getMainLooper()) {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
				};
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

	/**
	 * @return 作用：用于立即获取当前关系网络列表
	 */
	public Collection<ApShareCircleInfo> getShareCircleList() {
		// Scanning is only requested, so the list built next comes from the results already
		// cached. With a null handler no 771 is posted, but a rescan is still scheduled.
		mWifiAdmin.searchWifiAp();
		Collection<ApShareCircleInfo> foundShareCircles = refreshShareCircleList(null);
		SDKLog.e("--- getShareCircleList --- " + foundShareCircles.toString());
		return foundShareCircles;
	}

	public boolean getMobileDataStatus() {
		return mWifiApAdmin.getMobileDataStatus();
	}

	public boolean setMobileDataStatus(boolean enabled) {
		return mWifiApAdmin.setMobileDataStatus(enabled);
	}


	/**
	 * 重置网络
	 */
	public void resetNetwork() {
		// Reset WIFI
		if (isWifiEnabled(3000)) {
			// Wi-Fi reported on within the 3000 timeout: off then on; otherwise on then off.
			// Either way it ends in its starting state, and openWifi also closes a running
			// hotspot.
			closeWifi();
			openWifi();
		} else {
			openWifi();
			closeWifi();
		}
	}

}
