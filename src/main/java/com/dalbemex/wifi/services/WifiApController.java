/*
 * Singleton front end that turns each public request into a TargetStatusInfo with a fixed
 * statusTaskType code and passes it to the ApTaskProcessor through setTargetWifiStatus. init must
 * run first: it obtains and starts the processor and creates the WifiApManagerAdmin, and every
 * other method dereferences one of those two fields. Save, restore, found share circles and the
 * admin getters go to WifiApManagerAdmin. Status and the NIO processor come from the task
 * processor.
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

public final class WifiApController
{
	private static final Object WIFI_AP_CONTROLLER_LOCK = new Object();
	private static WifiApController instance;

	private ApTaskProcessor mTaskProcessor;

	private WifiApManagerAdmin mWifiApManagerAdmin;

	private WifiApController()
	{
	}

	/**
	 * Lazily creates the single instance. The second null check inside the lock stops two threads
	 * that both saw null from each building an object.
	 */
	public static WifiApController getInstance()
	{
		if (instance == null)
		{
			synchronized (WIFI_AP_CONTROLLER_LOCK)
			{
				if (instance == null)
				{
					instance = new WifiApController();
				}
			}
		}
		return instance;
	}

	public void init(Context context)
	{
		mTaskProcessor = ApTaskProcessor.getTaskProcessorInstance(context);
		mTaskProcessor.startTaskProcessor();
		mWifiApManagerAdmin = new WifiApManagerAdmin(context);

		// Sets phoneType in the shared GlobalData.appInfo to 2 when WifiUtil.isHTCPhone() returns
		// true and to 1 otherwise. The value is rewritten on every init call.
		if (WifiUtil.isHTCPhone())
		{
			GlobalData.appInfo.phoneType = 2;
		} else
		{
			GlobalData.appInfo.phoneType = 1;
		}
	}

	/**
	 * Only stops the task processor; the singleton and both fields stay in place. Because
	 * startTaskProcessor is called only from init, processing resumes only after init runs again.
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

		// A null apShareCircleInfo throws here, before any target is handed to the processor.
		SDKLog.d("Create SSID " + apShareCircleInfo.SSID);

		// Server requests carry autoStop3G and leave autoOpenWifi false; the client request below
		// does the reverse.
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
		targetStatusInfo.statusTaskType = 32;
		targetStatusInfo.sessionID = sessionID;
		targetStatusInfo.resultCallback = createClientResultCallback;
		targetStatusInfo.shareCircleInfo = apShareCircleInfo;

		targetStatusInfo.autoOpenWifi = autoOpenWifi;
		mTaskProcessor.setTargetWifiStatus(targetStatusInfo);
	}

	public void setSearchApShareState(AppApCallback searchResultCallback,
			boolean autoOpenWifi)
	{
		setSearchApShareState(searchResultCallback, autoOpenWifi, 1000);
	}

	public void setSearchApShareState(AppApCallback searchResultCallback,
			boolean autoOpenWifi, long searchTimeSpan)
	{
		// The time span is a static field on WifiApManagerAdmin, so it applies to every user of
		// that class. It is set before the target is handed over. The two-argument overload passes
		// 1000.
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
		// The HttpShareInfo goes into the ShareCircleInfo-typed field, and this type-64 request
		// leaves sessionID at 0.
		targetStatusInfo.shareCircleInfo = httpShareInfo;
		targetStatusInfo.autoStop3G = autoStop3G;

		mTaskProcessor.setTargetWifiStatus(targetStatusInfo);
	}

	public void setIdleState(AppApCallback resultCallback)
	{
		TargetStatusInfo targetStatusInfo = new TargetStatusInfo();
		// Type 0 equals the default of a new TargetStatusInfo, so this line only makes the idle
		// request explicit.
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
