/*
 * Singleton that translates requests into targets for ApTaskProcessorInMain, and keeps its own
 * instance separate from WifiApController. Each setter fills a new TargetStatusInfo with a
 * statusTaskType code (0, 16, 32, 48 or 64) and forwards it through setTargetWifiStatus. Save,
 * restore, found share circles and the admin getters delegate to WifiApManagerAdmin. init must be
 * called before anything else, because both fields stay null until it runs.
 */
package com.dalbemex.wifi.services;

import android.content.Context;

import com.dalbemex.nearfield.callback.AppApCallback;
import com.dalbemex.nearfield.util.GlobalData;
import com.dalbemex.nearfield.util.SDKLog;
import com.dalbemex.nio.NioProcessor;
import com.dalbemex.wifi.WifiAdmin;
import com.qihoo360.xysdk.wifi.WifiApAdmin;
import com.dalbemex.wifi.WifiApManagerAdmin;
import com.dalbemex.wifi.callback.CommonOpResult;
import com.dalbemex.wifi.dao.ApShareCircleInfo;
import com.dalbemex.wifi.dao.HttpShareInfo;
import com.qihoo360.xysdk.wifi.util.WifiUtil;

import java.util.Collection;

public final class WifiApControllerInMain
{
	private static final Object WIFI_AP_CONTROLLER_LOCK = new Object();
	private static WifiApControllerInMain instance;
	
	private ApTaskProcessorInMain mTaskProcessor;
	private WifiApManagerAdmin mWifiApManagerAdmin;

	private WifiApControllerInMain()
	{
	}
	
	/**
	 * Double-checked creation: only callers that arrive while instance is still null take the
	 * lock, and the inner check stops a second object from being built.
	 */
	public static WifiApControllerInMain getInstance()
	{
		if (instance == null)
		{
			synchronized (WIFI_AP_CONTROLLER_LOCK)
			{
				if (instance == null)
				{
					instance = new WifiApControllerInMain();
				}
			}
		}
		return instance;
	}

	public void init(Context context)
	{
		mTaskProcessor = ApTaskProcessorInMain.getTaskProcessorInstance(context);
		mTaskProcessor.startTaskProcessor();
		mWifiApManagerAdmin = new WifiApManagerAdmin(context);

		// Writes the same GlobalData.appInfo.phoneType that WifiApController.init writes, 2 or 1
		// depending on WifiUtil.isHTCPhone(), so whichever init runs last decides the value.
		if (WifiUtil.isHTCPhone())
		{
			GlobalData.appInfo.phoneType = 2;
		} else
		{
			GlobalData.appInfo.phoneType = 1;
		}
	}

	/**
	 * Stops ApTaskProcessorInMain only. The fields keep their references, and processing resumes
	 * only through another init.
	 */
	public void exit()
	{
		mTaskProcessor.stopTaskProcessor();
	}

	public void restoreWifiState(CommonOpResult result)
	{
		mWifiApManagerAdmin.restoreWifiState(result);
	}

	public void saveWifiState()
	{
		mWifiApManagerAdmin.saveWifiState();
	}

	public void setApServerState(long sessionID,
			ApShareCircleInfo apShareCircleInfo,
			AppApCallback createApResultCallback, boolean autoStop3G)
	{
		TargetStatusInfo targetStatusInfo = new TargetStatusInfo();
		// Logging dereferences apShareCircleInfo, so null input fails before the target reaches
		// the processor.
		SDKLog.d("Create SSID " + apShareCircleInfo.SSID);
		targetStatusInfo.statusTaskType = 16;
		targetStatusInfo.sessionID = sessionID;
		targetStatusInfo.autoStop3G = autoStop3G;
		targetStatusInfo.resultCallback = createApResultCallback;
		targetStatusInfo.shareCircleInfo = apShareCircleInfo;
		mTaskProcessor.setTargetWifiStatus(targetStatusInfo);
	}

	public void setApClientState(long sessionID,
			ApShareCircleInfo apShareCircleInfo,
			AppApCallback createClientResultCallback, boolean autoOpenWifi)
	{
		TargetStatusInfo targetStatusInfo = new TargetStatusInfo();

		SDKLog.d("Connect to SSID: " + apShareCircleInfo.SSID);
		// Client requests set autoOpenWifi and leave autoStop3G false, the reverse of
		// setApServerState.
		targetStatusInfo.statusTaskType = 32;
		targetStatusInfo.sessionID = sessionID;
		targetStatusInfo.resultCallback = createClientResultCallback;
		targetStatusInfo.shareCircleInfo = apShareCircleInfo;
		targetStatusInfo.autoOpenWifi = autoOpenWifi;
		mTaskProcessor.setTargetWifiStatus(targetStatusInfo);
	}

	public void setSearchApShareState(AppApCallback searchResultCallback, boolean autoOpenWifi)
	{
		setSearchApShareState(searchResultCallback, autoOpenWifi, 1000);
	}

	public void setSearchApShareState(AppApCallback searchResultCallback, boolean autoOpenWifi, long searchTimeSpan )
	{
		// AP_SEARCH_TIME_SPAN is static and shared with WifiApController, so the last search
		// request from either controller sets it. The default overload passes 1000.
		WifiApManagerAdmin.AP_SEARCH_TIME_SPAN = searchTimeSpan;
		TargetStatusInfo targetStatusInfo = new TargetStatusInfo();

		targetStatusInfo.statusTaskType = 48;
		targetStatusInfo.autoOpenWifi = autoOpenWifi;
		targetStatusInfo.resultCallback = searchResultCallback;
		mTaskProcessor.setTargetWifiStatus(targetStatusInfo);
	}

	public void setHttpShareOneFileState(HttpShareInfo httpShareInfo,
			AppApCallback resultCallback, boolean autoStop3G)
	{
		TargetStatusInfo targetStatusInfo = new TargetStatusInfo();
		targetStatusInfo.statusTaskType = 64;
		targetStatusInfo.resultCallback = resultCallback;
		// The HTTP share info travels in the shareCircleInfo field, and sessionID stays 0 for this
		// request type.
		targetStatusInfo.shareCircleInfo = httpShareInfo;
		targetStatusInfo.autoStop3G = autoStop3G;
		mTaskProcessor.setTargetWifiStatus(targetStatusInfo);
	}

	public void setIdleState(AppApCallback resultCallback)
	{
		TargetStatusInfo targetStatusInfo = new TargetStatusInfo();
		// An explicit 0 equals the field's default in a new TargetStatusInfo and the value clear()
		// writes.
		targetStatusInfo.statusTaskType = 0;
		targetStatusInfo.resultCallback = resultCallback;
		mTaskProcessor.setTargetWifiStatus(targetStatusInfo);
	}

	public int getServiceStatus()
	{
		return mTaskProcessor.getTaskProcessorDetailStatus();
	}

	public WifiApAdmin getWifiApAdmin()
	{
		return mWifiApManagerAdmin.getWifiApAdmin();
	}

	public WifiAdmin getWifiAdmin()
	{
		return mWifiApManagerAdmin.getWifiAdmin();
	}

	public NioProcessor getNioProcessor()
	{
		return mTaskProcessor.getNioProcessor();
	}

	public Collection<ApShareCircleInfo> getFoundShareCircleList()
	{
		return mWifiApManagerAdmin.getShareCircleList();
	}

}
