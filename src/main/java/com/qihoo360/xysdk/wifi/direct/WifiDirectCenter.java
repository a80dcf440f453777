/*
 * Drives Android Wi-Fi P2P, either to create a group whose network name carries a chosen SSID or
 * to discover peers. On the create path, initCenter obtains the manager and channel and a receiver
 * is registered in creator mode. Then channel 6 is requested, any earlier group is removed, the
 * device is renamed and createGroup is called. groupListener checks that the resulting group name
 * contains the expected name and retries through mHandler up to MaxReNameTimes. On acceptance it
 * stores the group, requests the owner address into directIP and notifies the handler or listener.
 * The retry count, netWorkID and the shoudReqGpInfo gate are shared across these callbacks, and
 * mContext must be set before any path starts.
 */
package com.qihoo360.xysdk.wifi.direct;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Message;

import com.qihoo360.qikulog.Log;
import com.qihoo360.xysdk.wifi.dao.ApShareCircleInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@TargetApi(14)
public class WifiDirectCenter {
    private static final String TAG = "WifiDirectCenter";
    /**
     * Status codes handed to the search and create listeners.
     */
    public static final int SEARCH_STATUS_SUCCEED = 1001;
    public static final int SEARCH_STATUS_FAILED = 1002;
    public static final int SEARCH_STATUS_TIMEOUT = 1003;
    public static final int CHANNEL_STATUS_LOST_TEMP = 2001;
    public static final int CHANNEL_STATUS_LOST_FINAL = 2002;

    public interface IOnSearchListener{
        void searchResult(List<WifiP2pDevice> deviceList, int status);
        void disConnect();
        void channelStatus(int status,  String msg);
    }

    public interface IOnCreateListener{
        void createResult(boolean isSucccess, WifiP2pGroup groupInfo, int status);
        void disConnect();
        void channelStatus(int status,  String msg);
    }
    private IOnSearchListener iSearchListener;
    private IOnCreateListener iCreatorListener;
    /**
     * Created lazily by getInstance with the no-argument constructor, so it has no context until
     * setContext is called.
     */
    private static WifiDirectCenter instance;
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private final IntentFilter intentFilter = new IntentFilter();
    private BroadcastReceiver receiver = null;
    /**
     * Gate for groupListener: group results are examined only while true; it is cleared while a
     * retry is pending or after success and set again by retryCreateGroup.
     */
    private boolean shoudReqGpInfo = true;
    /**
     * Expected name, taken from info.SSID; used both to rename the device and to check the group's
     * network name.
     */
    private String wlanDirectName = "";

    private WifiP2pGroup groupInfo;
    public String directIP;
    private Context mContext;

    /**
     * Search-side setup: initializes and registers the receiver in non-creator mode at once, so
     * context must be non-null.
     */
    public WifiDirectCenter(Context context, IOnSearchListener searcher){
        shoudReqGpInfo = true;
        iSearchListener = searcher;
        initCenter(context);
        registorBroadCast(false);
    }

    /**
     * Keeps only the context; a creation listener is supplied later through
     * createGroup(IOnCreateListener).
     */
    public WifiDirectCenter(Context context, IOnCreateListener creator){
        mContext = context;
    }

    public WifiDirectCenter(Context context) {
        mContext = context;
    }

    public WifiDirectCenter() {

    }

    public static WifiDirectCenter getInstance() {
        if (instance == null) {
            instance = new WifiDirectCenter();
        }
        return instance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    // ----------begin create group-----------

    public void createGroup(IOnCreateListener creator){
        // Unlike the overload below, this one does not call manager.createGroup itself; it resets
        // state and registers the receiver in creator mode.
        shoudReqGpInfo = true;
        retryReNameTimes = 0;
        iCreatorListener = creator;
        initCenter(mContext);
        registorBroadCast(true);
    }

    private Handler handlerCreate;
    public void createGroup(ApShareCircleInfo info,Handler handleCreateAp) {
        handlerCreate= handleCreateAp;
        shoudReqGpInfo = true;
        wlanDirectName = info.SSID;
        // Must come before setChannel, removeGroup and renameMyPhone, which all use the manager
        // and channel it creates.
        initCenter(mContext);
        registorBroadCast(true);
        retryReNameTimes = 0;
        Log.e(TAG,"1retryReNameTimes"+retryReNameTimes);
        setChannel(6);
        // -1 means no group id was read by an earlier groupListener result.
        if(netWorkID != -1)
            removeGroup(netWorkID, false);
        // Renamed before creating so the group's network name can contain wlanDirectName, which
        // groupListener checks.
        renameMyPhone(wlanDirectName);
        manager.createGroup(channel, actionListener);
    }
    private void setChannel(final int channel_to_set)
    {
        try {
            Method setWifiP2pChannels;
            // setWifiP2pChannels is looked up by reflection; if it is absent or fails, the error
            // is only logged and group creation goes on without it.
            setWifiP2pChannels = manager.getClass().getMethod("setWifiP2pChannels", WifiP2pManager.Channel.class, int.class, int.class, WifiP2pManager.ActionListener.class);

            setWifiP2pChannels.invoke(manager, channel, 0, channel_to_set, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Log.e(TAG, "Changed channel (" + channel_to_set + ") succeeded");
                }
                @Override
                public void onFailure(int reason) {
                    Log.e(TAG, "Changed channel (" + channel_to_set + ")  failed");
                }
            });

        } catch (Exception e) {
            Log.e(TAG,"setChannel Err:"+e.getLocalizedMessage());
        }
    }

    private void setBand(int band)
    {
        try {
            // Needs mContext; calls the reflected setFrequencyBand(band, true) and only logs a
            // failure.
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

            Method setFrequencyBandMethod =  wifiManager.getClass().getMethod("setFrequencyBand", int.class, Boolean.class);
            setFrequencyBandMethod.invoke(wifiManager, band, true);

        } catch (Exception e) {
            Log.e(TAG,"setBand Err:"+e.getLocalizedMessage());
        }
    }
    // ------------end

    public void registorBroadCast(boolean isCreator){
        // An earlier receiver is unregistered first so one is active at a time; the new one is
        // given manager and channel, so initCenter must already have run.
        if(receiver != null)
            unregistorBroadCast();
        receiver = new WiFiDirectBroadcastReceiver(manager, channel, this, isCreator);
        mContext.registerReceiver(receiver, intentFilter);
    }
    public void unregistorBroadCast(){
        try {
            // unregisterReceiver throws if the receiver is not registered; the catch makes
            // repeated calls harmless.
            mContext.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    public void setIsWifiP2pEnabled(boolean isWifiP2pEnabled,boolean isCreator) {
        // The creator side only reapplies the name; the searcher asks for connection info, which
        // fills directIP, and starts discovery.
        if(isCreator)
        {
            renameMyPhone(wlanDirectName);
        }else
        {
            manager.requestConnectionInfo(channel, conInfoListener);
            searchStart();
        }
    }

    @TargetApi(14)
    public void initCenter(Context context) {
        mContext = context;
        // Reset so DirectUtils.getCreatGPResult reads false until groupListener confirms a new
        // group.
        createGpResult = false;
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        manager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
        // A fresh channel on each call, bound to the main looper, so manager callbacks arrive on
        // the main thread.
        channel = manager.initialize(mContext, mContext.getMainLooper(), null);
    }

    public void renameMyPhone(String deviceName) {
        try {
            Class[] args = new Class[] { WifiP2pManager.Channel.class, String.class, WifiP2pManager.ActionListener.class };
            // setDeviceName is reached by reflection; its success is not checked here, since
            // groupListener checks the resulting group name instead.
            Method method = manager.getClass().getMethod("setDeviceName", args);
            method.invoke(manager, channel, deviceName, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(int reason) {
                }
            });

        } catch (Exception e1) {
            Log.e(TAG, e1.getLocalizedMessage());
        }
    }

    public void searchStart() {
        manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(int reasonCode) {

            }
        });
    }

    public void setDeviceInfo(WifiP2pDevice info) {
        try {
            // Only a CONNECTED status triggers a group-info request; a null info throws and is
            // logged.
            if (info.status == WifiP2pDevice.CONNECTED) {
                startReqGroupInfo();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    private void startReqGroupInfo() {
        manager.requestGroupInfo(channel, groupListener);
    }

    public WifiP2pManager.ActionListener actionListener = new WifiP2pManager.ActionListener() {
        @Override
        public void onSuccess() {
        }
        @Override
        public void onFailure(int reason) {
            Log.e(TAG,"createGroup onFailure");
            // A failed create schedules retryCreateGroup after 500 ms while fewer than
            // MaxReNameTimes retries have run. Here SEARCH_STATUS_SUCCEED is the retry message.
            if(retryReNameTimes < MaxReNameTimes)
                mHandler.sendEmptyMessageDelayed(SEARCH_STATUS_SUCCEED, 500);
        }
    };

    private String getDeviceStatus(int deviceStatus) {
        String s;
        switch (deviceStatus) {
            case WifiP2pDevice.AVAILABLE:
                s = "Available";
                break;
            case WifiP2pDevice.INVITED:
                s = "Invited";
                break;
            case WifiP2pDevice.CONNECTED:
                s = "Connected";
                break;
            case WifiP2pDevice.FAILED:
                s = "Failed";
                break;
            case WifiP2pDevice.UNAVAILABLE:
                s = "Unavailable";
                break;
            default:
                s = "Unknown";
        }
        return s;
    }


    public void resetData() {
    }

    public void setGroupInfo(WifiP2pGroup info)
    {
        groupInfo = info;
    }

    public WifiP2pGroup getGroupInfo(){
        return this.groupInfo;
    }

    public WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {

        @Override
        public void onPeersAvailable(WifiP2pDeviceList peers) {
            // Only when a search listener is set is it given a copy of the peer list, always with
            // SEARCH_STATUS_SUCCEED, even if the list is empty.
            List<WifiP2pDevice> devList = new ArrayList<WifiP2pDevice>();
            if(iSearchListener != null)
            {
                devList.addAll(peers.getDeviceList());
                iSearchListener.searchResult(devList, SEARCH_STATUS_SUCCEED);
                if (!devList.isEmpty()) {
                    WifiP2pDevice devInfo = devList.get(0);
                    String deviceAddress = devInfo.deviceAddress;
                }
            }
        }
    };
    public WifiP2pManager.ConnectionInfoListener conInfoListener = new WifiP2pManager.ConnectionInfoListener() {
        @Override
        public void onConnectionInfoAvailable(WifiP2pInfo info) {
            try {
                // groupOwnerAddress can be null before a group forms; the exception is swallowed
                // and directIP keeps its old value.
                directIP = info.groupOwnerAddress.getHostAddress();
            } catch (Exception e) {
            }
        }
    };
    public boolean createGpResult = false;
    /**
     * Counts retryCreateGroup runs and is reset by each createGroup. Once it reaches
     * MaxReNameTimes (5), a group whose name does not match falls into the else branch and is
     * accepted anyway.
     */
    private int retryReNameTimes = 0;
    private int MaxReNameTimes = 5;
    /**
     * Id of the last group read by reflection in groupListener; -1 if none was read, and used by
     * removeGroup before each retry.
     */
    private int netWorkID = -1;
    public WifiP2pManager.GroupInfoListener groupListener = new WifiP2pManager.GroupInfoListener() {
        @Override
        public void onGroupInfoAvailable(WifiP2pGroup group) {
            if(group != null)
            {
                // Acts only in creator mode and while the gate is open; results that arrive while
                // a retry is pending are ignored.
                if((iCreatorListener != null || handlerCreate != null) && shoudReqGpInfo)
                {
                    netWorkID = -1;
                    try {
                        Method method = group.getClass().getMethod("getNetworkId");
                        // getNetworkId is read by reflection; on failure netWorkID stays -1.
                        netWorkID = (Integer)method.invoke(group);
                    } catch (Exception e) {
                        Log.e(TAG, "[onGroupInfoAvailable][Exception]"+e);
                    }
                    // Drops the last character of wlanDirectName, e.g. "abcX" matches a group
                    // whose name contains "abc". An empty wlanDirectName matches any group
                    // name.
                    String wifiName = wlanDirectName.length() > 0 ? wlanDirectName.substring(0,wlanDirectName.length()-1) : "";
                    if(!group.getNetworkName().contains(wifiName) && retryReNameTimes < MaxReNameTimes)
                    {
                        // Closes the gate and replaces any pending retry with one due in 500 ms.
                        shoudReqGpInfo = false;
                        mHandler.removeMessages(SEARCH_STATUS_SUCCEED);
                        mHandler.sendEmptyMessageDelayed(SEARCH_STATUS_SUCCEED, 500);
                    }else
                    {
                        Log.e(TAG,"2retryReNameTimes"+retryReNameTimes);
                        setGroupInfo(group);
                        manager.requestConnectionInfo(channel, conInfoListener);
                        // The handler path takes precedence and receives message 1537 after 500
                        // ms. Both paths cancel all pending retries, close the gate, set
                        // createGpResult and unregister the receiver so no further broadcasts
                        // drive requests.
                        if(handlerCreate != null)
                        {
                            Log.e(TAG,"(WifiUtil.DIRECT_CREATE_OK)"+retryReNameTimes+" name "+group.getNetworkName());
                            handlerCreate.sendEmptyMessageDelayed(1537, 500);
                            mHandler.removeCallbacksAndMessages(null);
                            shoudReqGpInfo = false;
                            createGpResult = true;
                            unregistorBroadCast();
                        }else if(iCreatorListener != null)
                        {
                            mHandler.removeCallbacksAndMessages(null);
                            shoudReqGpInfo = false;
                            createGpResult = true;
                            unregistorBroadCast();
                            iCreatorListener.createResult(true, group, SEARCH_STATUS_SUCCEED);
                        }
                    }
                }
            }else
            {
                // No group yet: the gate reopens and a retry is scheduled in 500 ms, replacing any
                // pending one, whether or not a creator is set.
                shoudReqGpInfo = true;
                mHandler.removeMessages(SEARCH_STATUS_SUCCEED);
                mHandler.sendEmptyMessageDelayed(SEARCH_STATUS_SUCCEED, 500);
            }
        }
    };
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, and
     * retries run there.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SEARCH_STATUS_SUCCEED:
                retryCreateGroup();
                break;

            default:
                break;
            }
            super.handleMessage(msg);
        };
    };

    private void retryCreateGroup()
    {
        // Counted before acting. The old group is removed by the last known id and the device
        // renamed before creating again; the gate reopens last so the new result is examined.
        retryReNameTimes++;
        Log.e(TAG,"3retryReNameTimes"+retryReNameTimes);
        removeGroup(netWorkID, false);
        renameMyPhone(wlanDirectName);
        manager.createGroup(channel, actionListener);
        shoudReqGpInfo = true;
    }

    public void removeGroup()
    {
        // Issues three removals, one for each id (stored, 1, -1), and each call also repeats
        // manager.removeGroup.
        removeGroup(netWorkID,false);
        removeGroup(1,false);
        removeGroup(-1,false);
    }

    public void removeGroup(boolean stopWifi) {
        // Acts only when stopWifi is true, and then passes false.
        if(stopWifi)
            removeGroup(netWorkID, false);
    }

    public void removeGroup(int netWorkID, boolean stopWifi) {
        Log.e(TAG,"[deletePersistentGroup][onSuccess]");
        // The parameter shadows the field. The current group is removed first, then
        // deletePersistentGroup is invoked by reflection for the given id; failures are only
        // logged.
        try {
            manager.removeGroup(channel, new WifiP2pManager.ActionListener() {

                @Override
                public void onFailure(int reasonCode) {
                    Log.e(TAG,"[removeGroup][onFailure][reasonCode]"+reasonCode);
                }

                @Override
                public void onSuccess() {
                    Log.e(TAG,"[removeGroup][onSuccess]");
                }

            });
        } catch (Exception e1) {
        }
        try {
            Method method = manager.getClass().getMethod("deletePersistentGroup", new Class[] {WifiP2pManager.Channel.class, int.class, WifiP2pManager.ActionListener.class });
            method.invoke(manager, channel, netWorkID, new WifiP2pManager.ActionListener() {

                @Override
                public void onFailure(int reason) {
                    Log.e(TAG,"[deletePersistentGroup][onFailure][reason]"+reason);
                }

                @Override
                public void onSuccess() {
                }

            });
        } catch (Exception e1) {
            Log.e(TAG,"[removeGroup][Exception]"+e1);
        }
    }

    public void setNetworkName(WifiP2pGroup group,String deviceName) {
        try {
            // setNetworkName is reached by reflection on the group object; failures are only
            // logged.
            Method method = group.getClass().getMethod("setNetworkName", new Class[] { String.class });
            method.invoke(group, deviceName);

        } catch (Exception e1) {
            Log.e(TAG, e1.getLocalizedMessage());
        }
    }

}
