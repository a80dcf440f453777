/*
 * Wraps the system WifiManager, taken from a Context, to turn wifi on and off, add and join
 * networks, scan, and read connection details. Most state-changing calls first wait up to 3000 ms
 * for wifi to report enabled, using the polling isWifiEnabled(long), and fail if it stays off. The
 * cached lists mWifiConfigurationList and mWifiScanResultList are filled only by getConfiguration,
 * startWifiScan and getWifiList. connectConfiguration and lookUpScan read those caches, so one of
 * the filling calls must run first. The connection getters refresh mWifiInfo on each call rather
 * than trusting an earlier value.
 */
package com.dalbemex.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.util.Log;

import com.dalbemex.nearfield.util.SDKLog;
import com.qihoo360.xysdk.wifi.util.WifiUtil;

import java.util.List;

/**
 *WifiManager的封装 
 */
public class WifiAdmin {
	
	/***
	 * WifiManager的引用
	 */
	private WifiManager mWifiManager;
	/**
	 * 当前连接的wifi信息
	 */
	private WifiInfo mWifiInfo;
	/**
	 * 扫描出来的wifi列表
	 */
	private List<ScanResult> mWifiScanResultList;
	/***
	 * 已配置的wifi列表
	 */
	private List<WifiConfiguration> mWifiConfigurationList;
	/**
	 * 管理wifi锁 
	 */
	private WifiLock mWifiLock;
	/***
	 * 获取上次获取的IP 包括 dns netmask server ipaddress
	 */
	private DhcpInfo mDhcpInfo;
	
	
	public WifiAdmin(Context context) {
		// Every other method uses this manager, and its value is not checked for null.
		mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
	}
	/***
	 * 连接指定的wifi热点
	 * @param ssid
	 * @param passwd
	 * @param wifiType
	 * @param netType
	 * @return 返回的是被连接网络的netid值,返回-1则是connect失败
	 */
	public int connectWifi(final String ssid, final String passwd,int wifiType,String netType) {
		WifiConfiguration wifiConfig = null;
		int netid = -1;
		
		// Unlike connectWifi(int), this overload does not switch wifi on itself; if wifi is not
		// enabled within 3000 ms it returns -1 without adding anything.
		if (isWifiEnabled(3000)) {

			// Any saved configuration with the same SSID is removed first, so the network is
			// re-added with the new password and type. Only the first match that IsSSIDExsits
			// finds is removed.
			wifiConfig = this.IsSSIDExsits(ssid);
			if (wifiConfig != null) {
				mWifiManager.removeNetwork(wifiConfig.networkId);
			}
			
			wifiConfig = WifiUtil.createWifiInfo(ssid, passwd, wifiType,netType);
			netid = mWifiManager.addNetwork(wifiConfig);

			// The int overload also treats an addNetwork result of -1 as failure. Example:
			// removing an old entry and adding the new one yields id 7; if enable and reconnect
			// succeed the method returns 7, otherwise -1.
			if(!connectWifi(netid))
				netid = -1;

		} else {

			SDKLog.e("connectWifi - wifi is not connected.");

		}

		return netid;

	}
	
	
	/**
	 * 连接特定网络类别信息ID
	 * @param netid
	 * @return
	 */
	public boolean connectWifi(int netid)
	{
		
		// openWifi only asks for wifi to be turned on, so the wait below gives the request up to
		// 3000 ms to take effect before the method gives up and returns false.
		openWifi();
		
		boolean bisconnectWifi = false;

		if (isWifiEnabled(3000)) {

			if (netid == -1) {

				SDKLog.e("netid = -1，无法连接指定网络");

				bisconnectWifi = false;
				
			} else if (mWifiManager.enableNetwork(netid, true)) {
				
                 // enableNetwork with true also disables the other saved networks, so the
                 // reconnect that follows targets this netid.
                 bisconnectWifi = reconnectWifi();
                 
			} else {

				SDKLog.e("enableNetwork failed.");

				bisconnectWifi = false;

			}

		}

		return bisconnectWifi;
	}
	
	/**
	 * 重新连接wifi
	 * @return
	 */
	public boolean reconnectWifi()
	{
		return mWifiManager.reconnect();
	}
	
	
	/**
	 * 断开wifi
	 * @return
	 */
	public boolean disconnectWifi()
	{
		// Starts at true, so wifi that is still off after the wait counts as already disconnected.
		boolean bisDisconnectWifi = true;
		
		if (isWifiEnabled(3000)) {

			bisDisconnectWifi = mWifiManager.disconnect(); 
			
		}
		return bisDisconnectWifi;
	}
	
	
	
	
	public boolean searchWifiAp()
	{
		boolean isSearch = true;
		if (isWifiEnabled(3000)) {

			// startScan only requests a scan; its results must be read later through getWifiList.
			isSearch = mWifiManager.startScan();
		} else {

			isSearch = false;

		}

		return isSearch;
	}
	
	/***
	 * 执行wifi打开工作
	 * @return
	 */
	public boolean openWifi()
	{

		// There is no wait here; setWifiEnabled's result only tells whether the request was
		// accepted. If wifi is already enabled, true is returned without a request.
		boolean bopen = true;

		if (!isWifiEnabled()) {
			bopen = mWifiManager.setWifiEnabled(true);
		}
		
		return bopen;
	}
	
	/**
	 * 执行关断Wifi工作。
	 * @return
	 */
	public boolean closeWifi()
	{
		return (isWifiEnabled()==true?mWifiManager.setWifiEnabled(false):true);
	}
	
	/***
	 * 执行移除当前连接的wifi
	 * @return
	 */
	public boolean removeSSID()
	{
		boolean bisremoveNet = false;
		
		try{
			// Any exception, such as a null connection info, is logged and gives false; when not
			// connected, the id passed is whatever getNetworkId reports.
			bisremoveNet = mWifiManager.removeNetwork(mWifiManager.getConnectionInfo().getNetworkId());
		}catch(Exception e){
			SDKLog.e(Log.getStackTraceString(e));
		}
		
		return bisremoveNet;
	}
	
	/***
	 * 执行移除指定的wifi
	 * @return
	 */
	public boolean removeSSID(int netid)
	{
		boolean bisremoveNet = false;
		
		try{
			bisremoveNet = mWifiManager.removeNetwork(netid);
		}catch(Exception e){
			SDKLog.e(Log.getStackTraceString(e));
		}
		
		return bisremoveNet;
	}
	
	
	
	/**
	 * 获取当前网络的netid
	 * @return
	 */
	public int getCurrentNetId()
	{
		WifiInfo wi = mWifiManager.getConnectionInfo();
		// Returns 0 when the manager gives no connection info.
		return wi != null?wi.getNetworkId():0;
	}
	
	/**
	 * 判断wifi是否被连接
	 * @return
	 */
	public boolean isWifiConnected()
	{
		// Only the fully enabled state counts; a state of enabling or disabling returns false at
		// once.
		if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			WifiInfo info = mWifiManager.getConnectionInfo();
			// Counts as connected once association has completed while wifi is enabled.
			if ((info == null) || (info.getSSID() == null) || (info.getSupplicantState() != SupplicantState.COMPLETED)) {
				
				return false;
				
			} else {

				return true;
			}

		}

		return false;
		
	}
	
	
	/**
	 * 判断wifi是否可用
	 * @return
	 */
	public boolean isWifiEnabled()
	{
		return mWifiManager.isWifiEnabled();
	}
	
	/***
	 * 判断wifi是否可用，最多等待waittime毫秒
	 * @param waittime
	 * @return
	 */
	public boolean isWifiEnabled(long waittime)
	{
		long connectTimeout = waittime;
		long startTime = System.currentTimeMillis();

		// Polls every 100 ms, checking the timeout after each failed poll, so a 3000 ms wait makes
		// about 30 sleeps and can run over by up to one sleep. An interrupt is logged and the loop
		// keeps polling.
		while (!mWifiManager.isWifiEnabled()) {

			if (System.currentTimeMillis() - startTime > connectTimeout) {

				break;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {

				SDKLog.e(Log.getStackTraceString(e));
			}

		}
		// Reads the state again rather than relying on how the loop ended, so wifi that comes on
		// just at the timeout still gives true.
		return mWifiManager.isWifiEnabled();
	}

	
	/**
	 * 获取wifi连接的详细状态
	 * @param context
	 * @return
	 */
	public DetailedState isWifiConnectedDetail(Context context)
	{
		DetailedState wifiNetworkDetailedState = null;
		try
		{
			// If either service lookup returns null, the NullPointerException is swallowed and the
			// method returns null, so callers must handle null.
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			boolean isConnectedOrConnecting = wifiNetworkInfo.isConnectedOrConnecting(); 
			SDKLog.v("isConnectedOrConnecting = " + isConnectedOrConnecting);

			NetworkInfo.DetailedState wifiDetailedState = wifiNetworkInfo.getDetailedState(); 
			SDKLog.d("wifiNetworkInfo.getDetailedState() = " + wifiDetailedState);
			
            wifiNetworkDetailedState = 	wifiNetworkInfo.getDetailedState();
			
		}
		catch(NullPointerException e)
		{
			
		}
		
		return wifiNetworkDetailedState;
	}
	
	/**
	 * 判断是否存在指定SSID的已配置网络
	 * @param SSID
	 * @return
	 */
	public WifiConfiguration IsSSIDExsits(String SSID) {

	    List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
	    
	    if(existingConfigs == null)
	    {
	    	return null;
	    }
    
	    for (WifiConfiguration existingConfig : existingConfigs) {
	    	
	       // Saved SSIDs are compared in quoted form: a search for Home matches a stored
	       // "\"Home\"". The first match is returned, or null when none matches or the manager
	       // returns no list.
	       if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
	    	   
	          return existingConfig;
	       }
	     }
	    return null;
	 }
	
	/***
	 * 返回所有已配置的Wifi
	 * @return
	 */
	public List<WifiConfiguration> getConfiguration() {

		mWifiConfigurationList = mWifiManager.getConfiguredNetworks();
		return mWifiConfigurationList;
	}
	
	/***
	 * 连接指定序号的wifi
	 * @param index
	 */
	public void connectConfiguration(int index) {

		// Requires getConfiguration or startWifiScan to have filled the cache. Only the upper
		// bound is checked, so a negative index reaches get and throws.
		if (index >= mWifiConfigurationList.size()) {
			return;
		}
		mWifiManager.enableNetwork(mWifiConfigurationList.get(index).networkId,
				true);
	}
	
	/***
	 * 启动wifi扫描
	 */
	public void startWifiScan() {

		mWifiManager.startScan();

		// Scans run asynchronously, so the results read straight after startScan are those of an
		// earlier scan.
		mWifiScanResultList = mWifiManager.getScanResults();

		mWifiConfigurationList = mWifiManager.getConfiguredNetworks();
	}
	
	/***
	 * 获取扫描的wifi列表
	 * @return
	 */
	public List<ScanResult> getWifiList() {
		mWifiScanResultList = mWifiManager.getScanResults();
		return mWifiScanResultList;
	}
	
	/***
	 * 得到所有的扫描信息
	 * @return
	 */
	public StringBuilder lookUpScan() {

		StringBuilder stringBuilder = new StringBuilder();

		// Requires mWifiScanResultList to be filled first. Entries are numbered from 1, giving
		// lines such as Index_1:<result>.
		for (int i = 0; i < mWifiScanResultList.size(); i++) {

			stringBuilder.append("Index_" + new Integer(i + 1).toString()
					+ ":");

			stringBuilder.append((mWifiScanResultList.get(i)).toString());

			stringBuilder.append("\n");
		}
		return stringBuilder;
	}
	
	/**
	 * 检查wifi当前的状态
	 * @return
	 */
	public int checkState() {
		return mWifiManager.getWifiState();
	}

	/***
	 * 得到当前连接的wifi信息
	 * @return
	 */
	public WifiInfo getWifiInfo()
	{
		mWifiInfo = mWifiManager.getConnectionInfo();
		return mWifiInfo == null ? null : mWifiInfo;
	}
	
	/**
	 * 得到MAC地址
	 * @return
	 */
	public String getMacAddress() {

		mWifiInfo = mWifiManager.getConnectionInfo();
		// When there is no connection info, the getters here return the literal string "NULL"
		// rather than null.
		return mWifiInfo == null ? "NULL" : mWifiInfo.getMacAddress();
	}
	
	/***
	 * 得到接入点的BSSID
	 * @return
	 */
	public String getBSSID() {

		mWifiInfo = mWifiManager.getConnectionInfo();
		return mWifiInfo == null ? "NULL" : mWifiInfo.getBSSID();
	}
	
	/***
	 * 得到接入点的SSID
	 * @return
	 */
     public String getSSID() {

		mWifiInfo = mWifiManager.getConnectionInfo();
		return mWifiInfo == null ? "NULL" : mWifiInfo.getSSID();
	}
     
     /***
      * 得到IP地址
      * @return
      */
     public int getIPAddress() {

		// A host.local system property, when set, is used instead of the connection info. It must
		// hold four dot-separated decimal parts, or parsing throws.
		String local = System.getProperty("host.local");
		if (local != null) {
			// A run's own address, packed like WifiInfo's: first octet in the lowest byte.
			String[] b = local.split("\\.");
			return Integer.parseInt(b[0]) | Integer.parseInt(b[1]) << 8 | Integer.parseInt(b[2]) << 16 | Integer.parseInt(b[3]) << 24;
		}
		mWifiInfo = mWifiManager.getConnectionInfo();
		return (mWifiInfo == null) ? 0 : mWifiInfo.getIpAddress();
	}
     
     /***
      * 返回服务的IP
      * @return
     */
     public int getServerIPAddress() {

 		// serverAddress is returned as the raw int from DhcpInfo; the result is 0 when the manager
 		// gives no DHCP info.
 		mDhcpInfo = mWifiManager.getDhcpInfo();
 		return mDhcpInfo == null ? 0 : mDhcpInfo.serverAddress;
 	}
	
     /***
      * 得到连接的id
      * @return
      */
     public int getNetworkId() {

		mWifiInfo = mWifiManager.getConnectionInfo();
		return (mWifiInfo == null) ? 0 : mWifiInfo.getNetworkId();
	}
     
     /***
      * 创建一个wifi锁
      * @param wifiLock
      */
     public void creatWifiLock(String wifiLock) {
		// Each call replaces mWifiLock, so acquire and release afterwards act only on the newest
		// lock.
		mWifiLock = mWifiManager.createWifiLock(wifiLock);
     }
     
     /***
      * 创建一个wifi锁
      * @param lockType
      * @param tag
      */
     public void creatWifiLock(int lockType,String tag)
     {
    	 mWifiLock = mWifiManager.createWifiLock(lockType, tag);
     }

     /***
      * 锁定wifi
      */
     public void acquireWifiLock() {
 		// creatWifiLock must have run first, or mWifiLock is null and this throws. WifiLock counts
 		// references by default, so each acquire needs its own release.
 		mWifiLock.acquire();
     }

     /***
      * 解锁wifi
      */
     public void releaseWifiLock() {
    	 
 		// The isHeld check skips release when nothing is held; release on an unheld counted lock
 		// throws.
 		if (mWifiLock.isHeld()) {
 			mWifiLock.release();
 		}
     }
     
     /**
      * 获取Wifi加密类型：19为WPA，18为WEP，17为无密码
      * @return
      */
     public int getWifiScrettype(ScanResult scanresult)
     {
    	 int screttype;
    	 // WPA is tested first, and the lowercase compare means any WPA variant, such as
    	 // [WPA2-PSK-CCMP][ESS], gives 19. [WEP][ESS] gives 18, and anything else, including open
    	 // networks, gives 17.
    	 if (scanresult.capabilities.toLowerCase().contains("wpa"))
     	 {
				screttype = 19;
		 }
    	 else if(scanresult.capabilities.toLowerCase().contains("wep"))
    	 {
				
	            screttype = 18;
	     }
    	 else
    	 {
				screttype = 17;
	     }
    	 
    	 return screttype;
     }

}
