/*
 * Keeps hashed device details in the private preferences "h" and tells TokenManager when they
 * change. Startup starts a background thread that waits for an IMEI and then runs one full
 * comparison, and it registers a SIM state receiver. When no MAC is stored yet, it also registers
 * a Wi-Fi state receiver that stores the MAC hash the first time Wi-Fi is enabled and then
 * unregisters itself. Changes to the SN or IMEI reset the token, while changes to other fields
 * reset only the status. Shutdown unregisters both receivers and asks the thread to stop.
 */
package com.qihoo360.launcher.stat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

final class HwInfoService {
    private static final String TAG = "stat.HwInfoService";
    
    /**
     * With the 5 s interval, the thread waits about five minutes at most for an IMEI before giving
     * up.
     */
    private static final int HANDLER_MAX_RETRY_TIMES = 60;
    private static final long HANDLER_INTERVAL = 5 * 1000;
    
    private final Context mContext;
    private UpdatePreferencesThread mUpdatePreferencesThread;
    
    private IntentFilter mFilter = null;
    private BroadcastReceiver mReceiver = null;
    
    private IntentFilter mWifiFilter = null;
    private BroadcastReceiver mWifiReceiver = null;
    
    public HwInfoService(Context context) {
        mContext = context;
    }

    public void onStartUp() {
        mUpdatePreferencesThread = new UpdatePreferencesThread();
        mUpdatePreferencesThread.start();
        
        registerIntentReceivers();
    }
    
    public void onShutdown() {
        unregisterIntentReceivers();
        
        if (mUpdatePreferencesThread != null) {
            mUpdatePreferencesThread.forceStop();
            mUpdatePreferencesThread = null;
        }
    }

    private void registerIntentReceivers() {
        SharedPreferences pref = mContext.getSharedPreferences("h", Context.MODE_PRIVATE);
        
        // The filter and receivers are kept in fields and reused on a later startup. Shutdown
        // clears only the receivers, which are then rebuilt here.
        if (mFilter == null) {
            mFilter = new IntentFilter();
            mFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
        }
        
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() { 
                @Override 
                public void onReceive(Context context, Intent intent) { 
                    String action = intent.getAction();
                    
                    if ("android.intent.action.SIM_STATE_CHANGED".equals(action)) {
                        updateSimInfo();
                    }
                } 
            };
        }
        
        mContext.registerReceiver(mReceiver, mFilter);
        
        // The Wi-Fi receiver is registered only while no MAC hash is stored, so once one is saved,
        // later startups skip it.
        String macAddress = pref.getString("d", "");
        if (EventHelper.isEmpty(macAddress)) {
            if (mWifiFilter == null) {
                mWifiFilter = new IntentFilter();
                mWifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            }
            
            if (mWifiReceiver == null) {
                mWifiReceiver = new BroadcastReceiver() { 
                    @Override 
                    public void onReceive(Context context, Intent intent) { 
                        String action = intent.getAction();
                        
                        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                            updateWifiInfo(intent);
                        }
                    } 
                };
            }
            
            mContext.registerReceiver(mWifiReceiver, mWifiFilter);
        }
    }
    
    private void unregisterIntentReceivers() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (mWifiReceiver != null) {
            mContext.unregisterReceiver(mWifiReceiver);
            mWifiReceiver = null;
        }
    }
    
    /**
     * Re-reads only the IMEI after a SIM change. A new non-empty IMEI hash is stored and resets
     * the token, while an unavailable IMEI keeps the old hash and changes nothing.
     */
    private void updateSimInfo() {
        SharedPreferences pref = mContext.getSharedPreferences("h", Context.MODE_PRIVATE);
        String oldImei = pref.getString("c", "");
        String imei = filterData(oldImei, HwInfoUtil.getIMEI(mContext));
        
        if (!isEquals(oldImei, imei)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("c", imei);
            EventHelper.commitQuietly(editor);

            if (!isEquals(oldImei, imei)) {
                TokenManager.getInstance(mContext).resetToken();
            }
        }
    }
    
    /**
     * Acts only on WIFI_STATE_ENABLED with a non-empty MAC. It stores the MAC hash, resets the
     * token status but not the token, and unregisters itself so that only the first such event is
     * handled.
     */
    private void updateWifiInfo(Intent intent) {
    	int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,-1); 
    	if (wifiState==WifiManager.WIFI_STATE_ENABLED){ 	
    		String macAddress = HwInfoUtil.getWifiMac(mContext);
	        if (!EventHelper.isEmpty(macAddress)) {
	            SharedPreferences pref = mContext.getSharedPreferences("h", Context.MODE_PRIVATE);
	        	SharedPreferences.Editor editor = pref.edit();
	        	editor.putString("d", EncryptionUtil.hashData(macAddress));
	        	EventHelper.commitQuietly(editor);
	      	
	        	TokenManager.getInstance(mContext).resetStatus();
	        	
	        	if (mWifiReceiver != null) {
	        		mContext.unregisterReceiver(mWifiReceiver);
	            	mWifiReceiver = null;
	        	}
	        }      
        }
    }
    
    /**
     * Reads each stored hash, rehashes the current value and writes all nine keys when any of them
     * differs. A changed SN or IMEI resets the token; a change to any of the other seven resets
     * the status. Both can happen in one pass.
     */
    private void updatePreferences() {
        SharedPreferences pref = mContext.getSharedPreferences("h", Context.MODE_PRIVATE);
        String oldSn = pref.getString("b", "");
        String oldImei = pref.getString("c", "");
        String oldHwId = pref.getString("a", "");
        String oldMac = pref.getString("d", "");
        String oldAndroidVersion = pref.getString("k", "");
        String oldRam = pref.getString("g", "");
        String oldDpi = pref.getString("h", "");
        String oldResolution = pref.getString("i", "");
        String oldManufacturer = pref.getString("j", "");

        String sn = filterData(oldSn, HwInfoUtil.getSN(mContext));
        String imei = filterData(oldImei, HwInfoUtil.getIMEI(mContext));
        String hwId = filterData(oldHwId, HwInfoUtil.getHwID(mContext));
        String mac = filterData(oldMac, HwInfoUtil.getWifiMac(mContext));
        String androidVersion = filterData(oldAndroidVersion, HwInfoUtil.getAndroidVersion(mContext));
        String ram = filterData(oldRam, HwInfoUtil.getRam(mContext));
        String dpi = filterData(oldDpi, HwInfoUtil.getDpi(mContext));
        String resolution = filterData(oldResolution, HwInfoUtil.getResolution(mContext));
        String manufacturer = filterData(oldManufacturer, HwInfoUtil.getManufacturer(mContext));

        if (!isEquals(oldSn, sn)
                || !isEquals(oldImei, imei)
                || !isEquals(oldHwId, hwId)
                || !isEquals(oldMac, mac)
                || !isEquals(oldAndroidVersion, androidVersion)
                || !isEquals(oldRam, ram)
                || !isEquals(oldDpi, dpi)
                || !isEquals(oldResolution, resolution)
                || !isEquals(oldManufacturer, manufacturer)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("a", hwId);
            editor.putString("b", sn);
            editor.putString("c", imei);
            editor.putString("d", mac);
            editor.putString("k", androidVersion);
            editor.putString("g", ram);
            editor.putString("h", dpi);
            editor.putString("i", resolution);
            editor.putString("j", manufacturer);
            EventHelper.commitQuietly(editor);
            
            if (!isEquals(oldSn, sn) || !isEquals(oldImei, imei)) { 
                TokenManager.getInstance(mContext).resetToken();
            }
            if (!isEquals(oldHwId, hwId)
                    || !isEquals(oldMac, mac)
                    || !isEquals(oldAndroidVersion, androidVersion)
                    || !isEquals(oldRam, ram)
                    || !isEquals(oldDpi, dpi)
                    || !isEquals(oldResolution, resolution)
                    || !isEquals(oldManufacturer, manufacturer)) {
                TokenManager.getInstance(mContext).resetStatus();
            }
        }
    }
    
    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
     */
    private boolean isEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
    
    /**
     * A missing or empty current value keeps the stored hash, so a value that is briefly
     * unavailable is not seen as a change. Example: with no IMEI readable, the old hash is kept
     * and no token reset follows.
     */
    private String filterData(String oldData, String newData) {
        return EventHelper.isNotEmpty(newData) ? EncryptionUtil.hashData(newData) : oldData;
    }
    
    /**
     * Runs updatePreferences at most once, and only after an IMEI becomes readable.
     */
    private class UpdatePreferencesThread extends Thread {
        private volatile boolean mStop;
        private int mHandlerRetryTimes = 0;

        public void run() {
            // Every pass counts toward the limit, including passes that end in an exception. A
            // throw before the sleep goes straight into the next pass without waiting.
            while (!mStop && mHandlerRetryTimes < HANDLER_MAX_RETRY_TIMES) {
                mHandlerRetryTimes++;
                
                try {
                    if (EventHelper.isEmpty(HwInfoUtil.getIMEI(mContext))) {
                        Thread.sleep(HANDLER_INTERVAL);
                        continue;
                    }
                    
                    // The loop ends after the first update, even if that update wrote nothing.
                    updatePreferences();
                    break;
                } catch (Throwable e) {
                }
            }
        }
        
        /**
         * Only sets the flag, which is checked at the top of the loop, so a thread in its sleep
         * finishes that wait of up to 5 s before it stops.
         */
        public void forceStop() {
            mStop = true;
        }
    }
}
