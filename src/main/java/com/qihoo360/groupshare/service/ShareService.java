/*
 * Elects one master among the copies of this service run by different apps, and only the master
 * searches for nearby share circles over Wi-Fi while the other copies bind to it as slaves. At
 * creation the copy that has been running longest, as reported by the running-services list, is
 * chosen as the candidate master and bound to; if that copy is this one, it becomes master at
 * once. Master-change and master-stop broadcasts, plus binder queries of a peer's state, let
 * slaves confirm, switch or take over. The master turns share-circle manager callbacks into
 * notification broadcasts and floating views whose auto-hide is driven by delayed handler
 * messages. Screen-on restarts searching and screen-off stops it, unless a transfer is running, in
 * which case the stop is deferred until doPendingScreenLockOff.
 */
package com.qihoo360.groupshare.service;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.wifi.dao.ApShareCircleInfo;
import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.adapter.ShareCircleAdapter;
import com.qihoo360.groupshare.app.WeakHandler;
import com.qihoo360.groupshare.core.ShareCircleConnectListener;
import com.qihoo360.groupshare.core.ShareCircleCreatorListener;
import com.qihoo360.groupshare.core.ShareCircleManager;
import com.qihoo360.groupshare.core.ShareCircleNotificationManager;
import com.qihoo360.groupshare.core.ShareCircleSearchListener;
import com.qihoo360.groupshare.core.ShareItem;
import com.qihoo360.groupshare.floatview.FloatCloseTipDialog;
import com.qihoo360.groupshare.floatview.FloatListView;
import com.qihoo360.groupshare.floatview.FloatListViewLayout;
import com.qihoo360.groupshare.floatview.FloatTipsLayout;
import com.qihoo360.groupshare.floatview.FloatViewListener;
import com.qihoo360.groupshare.main.AppDetailsSettingsTipActivity;
import com.qihoo360.groupshare.main.ReceivingActivity;
import com.qihoo360.groupshare.main.SendingActivity;
import com.qihoo360.groupshare.setting.SettingUtils;
import com.qihoo360.groupshare.shakephone.ShakePhoneServiceHelper;
import com.qihoo360.groupshare.stat.StatManager;
import com.qihoo360.groupshare.utils.AppUtils;
import com.qihoo360.groupshare.utils.MyLog;
import com.qihoo360.groupshare.utils.NetworkUtils;
import com.qihoo360.groupshare.utils.SDCardUtils;
import com.qihoo360.groupshare.utils.ToastUtils;
import com.qihoo360.groupshare.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 分享圈后台服务，通过广播和绑定来保证只有一个分享圈后台服务(MASTER)会开启搜索分享圈的工作<br>
 * 亮屏时开启搜索，灭屏时停止搜索
 */
public class ShareService extends Service implements ShareCircleCreatorListener, ShareCircleSearchListener, ShareCircleConnectListener,
        ShakePhoneServiceHelper.ShakePhoneServiceHelperListener, WeakHandler.IHandler, FloatViewListener {

    /**
     * Action of the bind intent built in connectService; setPackage on that intent picks which
     * app's copy of this service gets bound.
     */
    public static final String ACTION_SHARE_SERVICE = "com.qihoo360.groupshare.ShareService";

    /**
     * Boolean extra read by onStartCommand; when true every floating view is removed.
     */
    public static final String BUNDLE_REMOVE_ALL_FLOAT_VIEW = "remove_all_float_view";
    /**
     * Boolean extra read by onStartCommand; when true notifications are marked as cleared by the
     * user and then cleared.
     */
    public static final String BUNDLE_CLEARE_NOTIFICATION = "clear_notification";
    private static final String TAG = "QihooShareService";

    // 服务状态
    private static final int UNKNOWN = 0;
    /**
     * Master picked by re-election before masterChanged has finished; a slave that binds to a peer
     * in this state waits in SLAVE_WAIT instead of registering. These values cross processes
     * through getServiceState, so every peer copy compares against the same numbers.
     */
    private static final int MASTER_INIT = 1;
    /**
     * Master that has started searching; only in this state are search results shown and
     * notification broadcasts handled.
     */
    private static final int MASTER_ALIVE = 2;
    /**
     * Slave that has a candidate master name but has not yet registered with a live master.
     */
    private static final int SLAVE_WAIT = 3;
    /**
     * Slave that is bound to a live master and has added itself to that master's client map.
     */
    private static final int SLAVE_ALIVE = 4;

    // 定义广播常量
    private final static String ACTION_MASTER_STOP = "com.qihoo360.wifishare.MASTER_STOP";
    /**
     * Broadcast sent by masterChanged with the new master's package in MASTER_NAME_EXTRA; slaves
     * that are not already bound to that master rebind to it.
     */
    private final static String ACTION_MASTER_CHANGE = "com.qihoo360.wifishare.MASTER_CHANGE";
    private static final String MASTER_NAME_EXTRA = "master_name_extra";
    /**
     * Auto-hide delay in milliseconds for the circle list and the open-Wi-Fi tip.
     */
    private static final long FLOAT_VIEW_REMOVE_TIME = 5000L;
    /**
     * Shorter auto-hide delay for the failure tip, also used when the close dialog resumes the
     * tips timer.
     */
    private static final long FLOAT_FAIL_VIEW_REMOVE_TIME = 3000L;
    // define the int for handler
    private static final int MSG_REMOVE_TIPS_FLOAT_VIEW = 102;
    private static final int MSG_REMOVE_LIST_VIEW = 103;
    public static final int MIN_FLOAT_VIEW_Y = 100;
    /**
     * Public static position shared by every floating view added in this class; X starts at 0 and
     * Y at MIN_FLOAT_VIEW_Y.
     */
    public static int mFloatViewX = 0;
    public static int mFloatViewY = MIN_FLOAT_VIEW_Y;


    /**
     * This app's package name, used as the identity of this copy in the election and as the key
     * slaves register under.
     */
    private String mPackageName;

    // 当前状态
    private int mState = UNKNOWN;

    // 远端服务，只有client端有
    private ShareRemoteService mBindService;
    // client端需要保存server端的包名
    private String mMasterName;

    // 各个client端，以包名为key
    private HashMap<String, ShareRemoteService> mClientServices = new HashMap<String, ShareRemoteService>();

    private ShakePhoneServiceHelper mShakePhoneHelper;
    private ShareCircleManager mShareCircleManager;
    private WeakHandler mHandler = new WeakHandler(this);
    /**
     * Starts true and is cleared only by startSearchWifi; while true, search callbacks, handler
     * messages, touch events and Wi-Fi changes are ignored.
     */
    private boolean mStopSearchShareCircle = true;

    private FloatListViewLayout mFloatListViewLayout;
    private FloatListView mFloatListView;
    private ShareCircleAdapter mShareCircleAdapter;
    private FloatTipsLayout mOpenWifiTipsLayout;
    private FloatTipsLayout mSearchTipsLayout;
    private FloatTipsLayout mFailTipsLayout;
    private FloatCloseTipDialog mCloseTipDialog;
    /**
     * Each mHasAdd flag records whether its view is currently attached to the window, so the show
     * methods never add or remove the same view twice.
     */
    private boolean mHasAddFloatListView = false;
    private boolean mHasAddOpenWifiTipsLayout = false;
    private boolean mHasAddSearchTipsLayout = false;
    private boolean mHasAddFailTipsLayout = false;
    private boolean mHasAddCloseTipDlg = false;
    /**
     * Set by showBeginSearchUI so that the next list refresh tries to join a circle;
     * refreshShareCircleList and removeAllFloatView clear it, which makes that join happen at most
     * once per shake.
     */
    private boolean mIsShakePhoneSearch = false;

    // 是否拖拽情况
    private boolean mIsDragView = false;

    // 是否处于创建分享圈状态
    private boolean mIsOnCreateStatus = false;

    // 是否正在连接分享圈
    private boolean mIsConnecting = false;

    /**
     * Toast text shown when a circle is picked from the list but the SD card check fails.
     */
    private String mNoSdcardTipsStr;

    /**
     * Set when the screen goes off during a transfer so that the search is not stopped then;
     * cleared by screen-on or consumed by doPendingScreenLockOff.
     */
    private boolean mPendingScreenLockAction = false;

    private IntentFilter mFilter, mNotificationFilter;
    // Notification文案
    private String mNotificationOneShareCircleText;
    private String mNotificationMoreShareCircleText;
    private String mNotificationCreateShareCircleText;
    private String mNotificationSendFileText;
    private String mNotificationConnectReceiveText;
    private NotificationManager mNotificationManager;
    private ShareBroadcastReceiver mReceiver;
    // Notification广播接收类
    private NotificationBroadcastReceiver mNotificationReceiver;
    @Override
    public void onCreate() {
        super.onCreate();

        mShakePhoneHelper = new ShakePhoneServiceHelper(this, this);
        mShareCircleManager = ShareCircleManager.getInstance(this);
        mFloatListViewLayout = new FloatListViewLayout(this, this);
        mFloatListView = mFloatListViewLayout.getFloatListView();
        mFloatListView.setOnItemClickListener(mFloatListViewItemListener);
        mShareCircleAdapter = new ShareCircleAdapter(this);
        mFloatListView.setAdapter(mShareCircleAdapter);
        mOpenWifiTipsLayout = new FloatTipsLayout(this, this, true);
        mOpenWifiTipsLayout.setOpenWifiStatus();
        mOpenWifiTipsLayout.setOnClickListener(mOnClickOpenWifiListener);
        mFailTipsLayout = new FloatTipsLayout(this, this, true);
        mFailTipsLayout.setFailStatus();
        mCloseTipDialog = new FloatCloseTipDialog(this, this);
        // Format strings filled in with String.format by NotificationBroadcastReceiver, with the
        // circle name or the file count.
        mNotificationOneShareCircleText = getString(R.string.qihoo_fc_noti_one_share_circle_text);
        mNotificationMoreShareCircleText = getString(R.string.qihoo_fc_noti_more_share_circle_text);
        mNotificationCreateShareCircleText = getString(R.string.qihoo_fc_noti_create_share_circle);
        mNotificationSendFileText = getString(R.string.qihoo_fc_noti_send_file);
        mNotificationConnectReceiveText = getString(R.string.qihoo_fc_noti_connect_receive);

        mNoSdcardTipsStr = getString(R.string.qihoo_fc_receive_tips_no_sdcard);
        mPackageName = getPackageName();
        MyLog.d(TAG, "onCreate-" + mPackageName);

        // Receivers are registered before the election starts, so master-change and master-stop
        // broadcasts sent while this copy is still binding are handled.
        registerReceiver();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A non-null result names an older copy in another app; null means this copy is the oldest
        // or the lookup failed, and it then becomes master.
        String possibleMaster = getPossibleMasterName();// 先得到当前可能的MASTER
        if (possibleMaster != null) {
            MyLog.d(TAG, "onCreate: I am going to be SLAVE ---" + mPackageName);
            MyLog.d(TAG, "\t\t The Master maybe " + possibleMaster + " ---" + mPackageName);
            mMasterName = possibleMaster;// 疑似的MASTER，可能会换的
            mState = SLAVE_WAIT;
            // The outcome of the bind is decided in mConnection.onServiceConnected, which reads
            // the peer's state and may promote, demote or rebind this copy.
            connectService(possibleMaster);
        } else {
            MyLog.d(TAG, "onCreate: I am going to be MASTER!! ---" + mPackageName);
            mMasterName = mPackageName;// 疑似的MASTER，可能会换的
            // The first master takes MASTER_ALIVE directly and does not broadcast MASTER_CHANGE,
            // unlike a master chosen by later re-election through masterChanged.
            mState = MASTER_ALIVE;
            mShakePhoneHelper.registerSensorListener();
            startSearchWifi();
        }
    }

    /**
     * Finds the copy of this service with the smallest activeSince among running services whose
     * class name matches this class, and returns its package unless that copy is this app.
     * earlyTime starts at the current time and only a strictly smaller start replaces it, so on a
     * tie the earlier entry in the list wins. For example, entries A at 500, self at 300 and B at
     * 800 select self at index 1, so null is returned. A SecurityException also yields null.
     */
    private String getPossibleMasterName() {
        String maxName = null;
        int maxNameIdx = 0;
        long earlyTime = System.currentTimeMillis();

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // Integer.MAX_VALUE puts no cap on how many running services are returned, so no copy
            // is missed.
            List<ActivityManager.RunningServiceInfo> lst = am.getRunningServices(Integer.MAX_VALUE);
            ArrayList<String> possibleProcesses = new ArrayList<String>();

            for (ActivityManager.RunningServiceInfo rsi : lst) {
                ComponentName cn = rsi.service;
                if (ShareService.class.getName().equals(cn.getClassName())) {
                    possibleProcesses.add(cn.getPackageName());
                    long start = rsi.activeSince;
                    if (start < earlyTime) {
                        earlyTime = start;
                        maxNameIdx = possibleProcesses.size() - 1;
                    }
                }
            }

            // If the oldest copy is this one, maxName stays null, which tells every caller to make
            // this copy master.
            if (possibleProcesses.size() > 0 && possibleProcesses.get(maxNameIdx).equals(mPackageName) == false) {
                maxName = possibleProcesses.get(maxNameIdx);
            }
            return maxName;
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Until the license dialog has been shown, the service stops itself and does nothing else.
     * Once it has, START_STICKY asks the system to recreate the service if its process is killed,
     * and the intent may be null on such a restart, hence the check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!SettingUtils.hasShowLicenseDialog(this)) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            boolean removeAllFloatView = intent.getBooleanExtra(BUNDLE_REMOVE_ALL_FLOAT_VIEW, false);
            if (removeAllFloatView) {
                removeAllFloatView();
            }

            boolean clearNotification = intent.getBooleanExtra(BUNDLE_CLEARE_NOTIFICATION, false);
            if (clearNotification) {
                // The user-cleared flag is set before clearing so that
                // ShareCircleNotificationManager can tell this clear apart from one done by the
                // app itself.
                ShareCircleNotificationManager.mHasClearNotificationByUser = true;
                ShareCircleNotificationManager.clearAllNotification(null, false);
            }
        }
        return START_STICKY;
    }

    /**
     * Any deferred screen-off stop runs first, while mShakePhoneHelper and mShareCircleManager are
     * still set, because both are cleared further down.
     */
    @Override
    public void onDestroy() {
        doPendingScreenLockOff();

        super.onDestroy();
        MyLog.d(TAG, mPackageName + " service onDestroy.");

        unRegisterReceiver();

        // A master tells the slaves it is stopping so they re-elect, then fully stops searching
        // and detaches its listeners; a slave instead removes its entry from its master's client
        // map.
        if (mState == MASTER_INIT || mState == MASTER_ALIVE) {
            sendBroadcast(new Intent(ACTION_MASTER_STOP));
            stopSearchWifi(true);
        } else {
            if (mBindService != null) {
                try {
                    // Remote calls can fail if the master's process is already gone, so any
                    // exception is logged and teardown goes on.
                    mBindService.removeClientProcess(mPackageName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (mShakePhoneHelper != null) {
            mShakePhoneHelper.unRegisterSensorListener();
            mShakePhoneHelper = null;
        }
        if (mShareCircleManager != null) {
            mShareCircleManager = null;
        }
        // unbindService throws if this connection was never bound, which disconnectService
        // catches, so this call is made whichever role this copy has.
        disconnectService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (!SettingUtils.hasShowLicenseDialog(this)) {
            stopSelf();
            return null;
        }

        MyLog.d(TAG, "onBind---" + mPackageName);
        if (mState == SLAVE_WAIT) {
            String possibleMaster = getPossibleMasterName();
            if (possibleMaster != null) {// 找到了最老的存货
                MyLog.d(TAG, "onServiceConnected: Master is " + possibleMaster + "\n I am going to be SLAVE ---" + mPackageName);
                mMasterName = possibleMaster;// 先得到当前可能的MASTER
                mState = SLAVE_WAIT;
                connectService(possibleMaster);
            } else {
                MyLog.d(TAG, "onServiceConnected: Master Not Found, I am going to be MASTER!! ---" + mPackageName);
                mMasterName = mPackageName;// 疑似的MASTER，可能会换的
                mState = MASTER_ALIVE;
                // masterChanged broadcasts the new master's name and starts the search; mState is
                // set again to MASTER_ALIVE at its end.
                masterChanged();
            }
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        MyLog.d(TAG, "onUnbind---" + mPackageName);
        return super.onUnbind(intent);
    }

    /**
     * Logs, under the client map lock, the package of every slave registered with this master;
     * called on each search result.
     */
    private void printSlaveList() {
        MyLog.e(TAG, " MASTER printSlaveList --" + mPackageName);
        // mClientServices is also changed from binder threads through mBinder, so iteration is
        // done under the same lock.
        synchronized (mClientServices) {
            Iterator iter = mClientServices.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String) entry.getKey();
                MyLog.e(TAG, "........." + key);
            }
        }
        MyLog.e(TAG, " MASTER printSlaveList END --" + mPackageName);
    }

    /**
     * Registers the shake sensor, starts searching and announces this package as master, so slaves
     * not bound to it rebind. mState becomes MASTER_ALIVE only at the end, so when masterStoped
     * calls this, the search starts while the state is still MASTER_INIT.
     */
    private void masterChanged() {
        mShakePhoneHelper.registerSensorListener();

        startSearchWifi();
        Intent intent = new Intent(ACTION_MASTER_CHANGE);
        intent.putExtra(MASTER_NAME_EXTRA, mPackageName);
        sendBroadcast(intent);
        mState = MASTER_ALIVE;
    }

    /**
     * Re-election after the master went away. If an older copy still runs, this copy only records
     * it and waits in SLAVE_WAIT, without binding, for that copy's MASTER_CHANGE broadcast.
     * Otherwise it promotes itself through MASTER_INIT and masterChanged.
     */
    private void masterStoped() {
        String nextMasterName = getPossibleMasterName();
        if (nextMasterName != null) {
            MyLog.d(TAG, "MASTER DEAD!! -- Waiting for the next MASTER=" + nextMasterName + "!! ---" + mPackageName);
            mMasterName = nextMasterName;// 疑似的MASTER，可能会换的
            mState = SLAVE_WAIT;
        } else {
            MyLog.d(TAG, "MASTER DEAD!! -- I am going to be the next MASTER!! ---" + mPackageName);
            mMasterName = mPackageName;// 疑似的MASTER，可能会换的
            mState = MASTER_INIT;
            masterChanged();
        }
    }

    /**
     * Binds to the named app's copy of this service, with BIND_AUTO_CREATE starting it if needed;
     * a null or empty name returns without binding.
     */
    private void connectService(String bindPackageName) {
        MyLog.d(TAG, " connectService:" + bindPackageName + "----" + mPackageName);
        if (TextUtils.isEmpty(bindPackageName)) {
            return;
        }

        Intent intent = new Intent(ACTION_SHARE_SERVICE);
        intent.setPackage(bindPackageName);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    /**
     * Exceptions from unbindService, such as when no bind is registered, are swallowed so callers
     * can disconnect without tracking whether they are bound.
     */
    private void disconnectService() {
        if (mConnection != null) {
            MyLog.d(TAG, " disconnectService----" + mPackageName);
            try {
                unbindService(mConnection);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Receivers and filters are created once and reused, so repeated calls do not build new
     * objects; registration failures are ignored.
     */
    private void registerReceiver() {
        if (mReceiver == null) {
            mReceiver = new ShareBroadcastReceiver();
        }

        if (mFilter == null) {
            mFilter = new IntentFilter();
            mFilter.addAction(ACTION_MASTER_STOP);
            mFilter.addAction(ACTION_MASTER_CHANGE);
            mFilter.addAction(Intent.ACTION_SCREEN_ON);
            mFilter.addAction(Intent.ACTION_SCREEN_OFF);
        }

        try {
        AppUtils.registerExportedReceiver(this, mReceiver, mFilter);
        } catch (Exception e) {}

        // The notification actions are received only to be handled by the master, as
        // NotificationBroadcastReceiver returns early in any other state.
        if (mNotificationReceiver == null) {
        	mNotificationReceiver = new NotificationBroadcastReceiver();
        }
        if (mNotificationFilter == null) {
        	mNotificationFilter = new IntentFilter();
        	mNotificationFilter.addAction("com.qihoo360.groupshare.notification.action.SHOW_ONE_SHARE_CIRCLE");
        	mNotificationFilter.addAction("com.qihoo360.groupshare.notification.action.SHOW_MORE_SHARE_CIRCLE");
        	mNotificationFilter.addAction("com.qihoo360.groupshare.notification.action.CREATE_SHARE_CIRCLE");
        	mNotificationFilter.addAction("com.qihoo360.groupshare.notification.action.SEND_FILE");
        	mNotificationFilter.addAction("com.qihoo360.groupshare.notification.action.CONNECT_RECEIVE");
            mNotificationFilter.addAction("com.qihoo360.groupshare.notification.action.CLEAR_ALL_NOTIFICATION");
        }
        
        try {
        	AppUtils.registerExportedReceiver(this, mNotificationReceiver, mNotificationFilter);
        } catch (Exception e) {}
    }

    /**
     * Each receiver is unregistered in its own try block, so a failure on the first does not leave
     * the second registered.
     */
    private void unRegisterReceiver() {
        try {
        unregisterReceiver(mReceiver);
        } catch (Exception e) {}

        try {
        unregisterReceiver(mNotificationReceiver);
        	} catch (Exception e) {}
    }

    /**
     * The stop flag is cleared before listeners are attached and the search starts, so callbacks
     * that arrive during searchShareCircle are not dropped. The Wi-Fi receiver is registered here
     * and unregistered in stopSearchWifi.
     */
    private void startSearchWifi() {
        MyLog.d("share servie startSearchWifi");
        mStopSearchShareCircle = false;

        mShareCircleManager.addSearchListener(this);
        mShareCircleManager.addCreatorListener(this);
        mShareCircleManager.addConnectListener(this);
        mShareCircleManager.searchShareCircle(true);
        registerWifiStatusReceiver();

        ShareCircleNotificationManager.sendCreateShareCircleNotificationBroadcast(this);
    }

    /**
     * removeListener false, used by doPendingScreenLockOff, leaves this service attached to the
     * manager; later callbacks are then ignored through mStopSearchShareCircle. In both cases the
     * manager is fully stopped, the Wi-Fi receiver is dropped, floating views are removed and
     * notifications are cleared.
     */
    private void stopSearchWifi(boolean removeListener) {
        MyLog.d("share servie stopSearchWifi");
        mStopSearchShareCircle = true;
        mIsShakePhoneSearch = false;
        mIsOnCreateStatus = false;
        if (removeListener) {
            mShareCircleManager.removeSearchListener(this);
            mShareCircleManager.removeCreatorListener(this);
            mShareCircleManager.removeConnectListener(this);
        }

        mShareCircleManager.fullStopToIdle();
        // The Wi-Fi receiver may not be registered, for example on a second stop, so the exception
        // is swallowed.
        try {
            unregisterReceiver(mWifiStatusReceiver);
        } catch (Exception e) {
        }
        removeAllFloatView();
        ShareCircleNotificationManager.clearAllNotification(mNotificationManager, true);
    }

    private void registerWifiStatusReceiver() {
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(mWifiStatusReceiver, filter);
    }

    @Override
    public void onShareCircleSearched(int errorCode, List<ApShareCircleInfo> shareCircleList) {
        if (mState != MASTER_ALIVE) {
            stopSearchWifi(true);
            mStopSearchShareCircle = true;
        } else {
            if (mStopSearchShareCircle) {
                MyLog.d("share service onShareCircleSearched service stop:");
                return;
            }
            printSlaveList();
            refreshShareCircleList(mShareCircleManager.getAllShareCircleList());
        }
    }

    /**
     * The notification depends on the count: 0 circles posts the create-circle one and hides the
     * list, 1 circle posts the one-circle notification with that circle's name, and 2 or more post
     * the more-circles one. After a shake, the same result is then used to join a circle.
     */
    private void refreshShareCircleList(List<ApShareCircleInfo> shareCircleList) {
        mShareCircleAdapter.refresh(shareCircleList);
        MyLog.d("share service onShareCircleSearched:" + mShareCircleAdapter.getCount());
        if (mShareCircleAdapter.isEmpty()) {
            ShareCircleNotificationManager.sendCreateShareCircleNotificationBroadcast(this);
            if (mHasAddFloatListView) {
                showFloatListView(false);
            }
        } else if (mShareCircleAdapter.getCount() == 1) {
            String shareCircleName = ((ApShareCircleInfo) mShareCircleAdapter.getItem(0)).shareCircleName;
            ShareCircleNotificationManager.sendOneShareCircleNotificationBroadcast(this, shareCircleName);
        } else {
            ShareCircleNotificationManager.sendMoreShareCircleNotificationBroadcast(this);
        }

        if (mIsShakePhoneSearch) {
            tryJoinShareCircle();
        }

        // Cleared after every refresh, so when a search callback arrives before the delayed
        // refresh from showBeginSearchUI, only the first refresh tries to join.
        mIsShakePhoneSearch = false;
    }

    @Override
    public void onShareCircleCreated(long sessionID, int errorCode) {
        if (mStopSearchShareCircle || mIsShakePhoneSearch) {
            MyLog.d("share service onShareCircleCreated service stop:");
            return;
        }

        if (errorCode == 1002) {
            ShareCircleNotificationManager.sendCreateShareCircleNotificationBroadcast(this);
        }
    }

    @Override
    public void onShareCircleConnected(long sessionID, int errorCode) {
        if (mStopSearchShareCircle || mIsShakePhoneSearch) {
            MyLog.d("share service onShareCircleConnected service stop:");
            return;
        }

        mIsConnecting = false;
        if (errorCode == 1002) {
            ShareCircleNotificationManager.sendCreateShareCircleNotificationBroadcast(this);
        }
        removeAllFloatView();
    }

    @Override
    public void onShareCircleDisconnecting() {
        // do nothing
    }

    @Override
    public void onShareCircleDisconnected(long sessionID, int reason) {
    	doPendingScreenLockOff();
    	
        if (mStopSearchShareCircle || mIsShakePhoneSearch) {
            return;
        }

        mIsOnCreateStatus = false;
        mIsConnecting = false;
        ShareCircleNotificationManager.sendCreateShareCircleNotificationBroadcast(this);
        removeAllFloatView();
    }

    @Override
    public void onShareCircleIsSearching() {
        // ignore
    }

    @Override
    public void onShareCircleIsCreating() {
        if (!mStopSearchShareCircle) {
            mIsOnCreateStatus = true;
            mIsConnecting = false;
            mIsShakePhoneSearch = false;

            if (AppUtils.isSceenLockLocked(this) || !AppUtils.isOnLanucherActivity(this)) {
                removeAllFloatView();
            }
        }
    }

    @Override
    public void onShareCircleIsConnecting() {
        if (!mStopSearchShareCircle) {
            mIsConnecting = true;
            ShareCircleNotificationManager.sendConnectReceiveNotificationBroadcast(this, true, mShareCircleManager.getServerName());
            mIsShakePhoneSearch = false;

            if (AppUtils.isSceenLockLocked(this) || !AppUtils.isOnLanucherActivity(this)) {
                removeAllFloatView();
            }
        }
    }

    @Override
    public void onAcceptedClientJoined(NioUserInfo client) {
        // do nothing
    }

    @Override
    public void onAcceptedClientExited(long sessionID, NioUserInfo client) {
        // do nothing
    }

    @Override
    public void onAcceptedClientKilled(NioUserInfo client) {
        // do nothing
    }

    @Override
    public void onReceiveFileList(List<ShareItem> shareItemList) {
        ShareCircleNotificationManager.sendConnectReceiveNotificationBroadcast(this, false, mShareCircleManager.getServerName());
    }

    @Override
    public void onCurrentClientExit() {
        // do nothing
    }

    @Override
    public void onShakePhoneSuccess() {
        MyLog.d("shake_phone", "shake phone success");
        if (mHasAddCloseTipDlg) {
            return;
        }

        StatManager.init(getApplicationContext());
        StatManager.tryReportStart(getApplicationContext());

        if (ShareCircleManager.mShowRecevingActvity) {
            MyLog.d("shake_phone", "shake phone when receving activity alive");
            // 说明正在连接中，打开接收进度条
            Intent intent = ReceivingActivity.getFileActivityIntent(ShareService.this);
            intent.putExtra("from_shake_phone", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        } else if (mShareCircleManager.getState() == 3 || mShareCircleManager.getState() == 2) {
        	Intent intent = new Intent(ShareService.this, SendingActivity.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        	startActivity(intent);
        } else if (AppUtils.isShowAppDetailsSettingsTipModel() && SettingUtils.isFirstShowAppDetailsSettingsTip(ShareService.this)) {
            MyLog.d("shake_phone", "shake phone to show app details setttings");
            // Cleared before the activity starts, so the tip is shown at most once.
            SettingUtils.setFirstShowAppDetailsSettingsTip(ShareService.this, false);
            Intent intent = new Intent(ShareService.this, AppDetailsSettingsTipActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // Resets the create and connect flags so that Wi-Fi changes and the shake-driven join
            // are no longer blocked.
            mIsOnCreateStatus = false;
            mIsConnecting = false;
            removeAllFloatView();
            // With Wi-Fi off, the open-Wi-Fi tip is shown with its 5 s auto-hide and every other
            // view is hidden.
            if (!NetworkUtils.isWifiAvailable(ShareService.this)) {
                MyLog.d("shake_phone", "shake phone to open wifi");
                showFloatListView(false);
                showOpenWifiTipsLayout(true, true);
                showSearchTipsLayout(false);
                showFailTipsLayout(false, false);
                return;
            }

            MyLog.d("shake_phone", "shake phone to start search");

            mShareCircleManager.searchShareCircle(true);
            showBeginSearchUI();
        }
    }

    /**
     * Shows the searching tip, then after 1000 ms refreshes with the manager's current Wi-Fi
     * access points, or an empty list if there are none. Because mIsShakePhoneSearch is set, that
     * refresh calls tryJoinShareCircle, unless a search result has already refreshed and cleared
     * the flag.
     */
    private void showBeginSearchUI() {
        showFloatListView(false);
        showSearchTipsLayout(true);
        showOpenWifiTipsLayout(false, false);
        showFailTipsLayout(false, false);

        mIsShakePhoneSearch = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<ApShareCircleInfo> list = mShareCircleManager.getCurrentWifiAps();
                if (list != null) {
                    refreshShareCircleList(list);
                } else {
                    refreshShareCircleList(new ArrayList<ApShareCircleInfo>());
                }
            }
        }, 1000);
    }

    @Override
    public void handleMessage(Message msg) {
        // Timers that fire after the search stopped are dropped; stopSearchWifi has already
        // removed the views.
        if (mStopSearchShareCircle) {
            // no handle
            return;
        }

        switch (msg.what) {
            case MSG_REMOVE_TIPS_FLOAT_VIEW:
                showOpenWifiTipsLayout(false, false);
                showSearchTipsLayout(false);
                showFailTipsLayout(false, false);
                break;
            case MSG_REMOVE_LIST_VIEW:
                showFloatListView(false);
                break;
            default:
                break;
        }
    }

    /**
     * 0 circles shows the failure tip for 3 s, exactly 1 circle is joined directly through the
     * connect screen, and 2 or more show the list for the user to pick from.
     */
    private void tryJoinShareCircle() {
        if (mShareCircleAdapter.getCount() <= 0) {
            showFloatListView(false);
            showFailTipsLayout(true, true);
            showOpenWifiTipsLayout(false, false);
            showSearchTipsLayout(false);
        } else if (mShareCircleAdapter.getCount() == 1) {
            removeAllFloatView();
            ApShareCircleInfo apShareCircleInfo = (ApShareCircleInfo) mShareCircleAdapter.getItem(0);
            mShareCircleManager.setRemoteShareCircleInfo(apShareCircleInfo);
            ReceivingActivity.startConnectActivity(this, false, false, false);
        } else {
            showFloatListView(true);
            showOpenWifiTipsLayout(false, false);
            showSearchTipsLayout(false);
            showFailTipsLayout(false, false);
        }
    }

    /**
     * Showing adds the view only if it is not attached yet, and restarts the 5 s auto-hide unless
     * a drag is in progress. So a repeated call with true just resets the timer, which the touch
     * handlers rely on. Hiding removes it only if attached.
     */
    private void showFloatListView(boolean show) {
        if (show) {
            if (!mHasAddFloatListView) {
                UIUtils.addFloatView(mFloatListViewLayout, this, mFloatViewX, mFloatViewY);
            }
            if (!mIsDragView) {
                // 非拖拽时，分享圈列表在一定时间后自动消失
                mHandler.removeMessages(MSG_REMOVE_LIST_VIEW);
                mHandler.sendEmptyMessageDelayed(MSG_REMOVE_LIST_VIEW, FLOAT_VIEW_REMOVE_TIME);
            }
        } else {
            if (mHasAddFloatListView) {
                UIUtils.removeFloatView(mFloatListViewLayout, this);
                mFloatListViewLayout.hideCloseBtn();
            }
        }
        mHasAddFloatListView = show;
    }

    /**
     * isAutomatic false keeps the tip until it is hidden explicitly; both shake and touch paths
     * pass true.
     */
    private void showOpenWifiTipsLayout(boolean show, boolean isAutomatic) {
        if (show) {
            if (!mHasAddOpenWifiTipsLayout) {
                UIUtils.addFloatView(mOpenWifiTipsLayout, this, mFloatViewX, mFloatViewY);
            }
            if (isAutomatic && !mIsDragView) {
                mHandler.removeMessages(MSG_REMOVE_TIPS_FLOAT_VIEW);
                mHandler.sendEmptyMessageDelayed(MSG_REMOVE_TIPS_FLOAT_VIEW, FLOAT_VIEW_REMOVE_TIME);
            }
        } else {
            if (mHasAddOpenWifiTipsLayout) {
                UIUtils.removeFloatView(mOpenWifiTipsLayout, this);
                mOpenWifiTipsLayout.hideCloseBtn();
            }
        }
        mHasAddOpenWifiTipsLayout = show;
    }

    /**
     * The search tip is built lazily and dropped on hide, so each show gets a fresh view in search
     * state. It has no timer and goes away when tryJoinShareCircle or removeAllFloatView hides it.
     */
    private void showSearchTipsLayout(boolean show) {
        if (show) {
            if (mSearchTipsLayout == null) {
                mSearchTipsLayout = new FloatTipsLayout(this, this, false);
                mSearchTipsLayout.setSearchStatus();
            }
            if (!mHasAddSearchTipsLayout) {
                UIUtils.addFloatView(mSearchTipsLayout, this, mFloatViewX, mFloatViewY);
            }
        } else {
            if (mHasAddSearchTipsLayout) {
                UIUtils.removeFloatView(mSearchTipsLayout, this);
            }
            mSearchTipsLayout = null;
        }
        mHasAddSearchTipsLayout = show;
    }

    /**
     * Same add and remove logic as the open-Wi-Fi tip, but with the 3 s delay.
     */
    private void showFailTipsLayout(boolean show, boolean isAutomatic) {
        if (show) {
            if (!mHasAddFailTipsLayout) {
                UIUtils.addFloatView(mFailTipsLayout, this, mFloatViewX, mFloatViewY);
            }
            if (isAutomatic && !mIsDragView) {
                mHandler.removeMessages(MSG_REMOVE_TIPS_FLOAT_VIEW);
                mHandler.sendEmptyMessageDelayed(MSG_REMOVE_TIPS_FLOAT_VIEW, FLOAT_FAIL_VIEW_REMOVE_TIME);
            }
        } else {
            if (mHasAddFailTipsLayout) {
                UIUtils.removeFloatView(mFailTipsLayout, this);
                mFailTipsLayout.hideCloseBtn();
            }
        }
        mHasAddFailTipsLayout = show;
    }

    /**
     * While the close dialog is shown, the pending auto-hide of the list, or else of the tips, is
     * cancelled. On hide it is restarted: 5 s for the list, otherwise FLOAT_FAIL_VIEW_REMOVE_TIME
     * for the tips.
     */
    private void showCloseTipDlg(boolean show) {
        if (show) {
            if (!mHasAddCloseTipDlg) {
                UIUtils.addFloatView(mCloseTipDialog, this, 0, 0, true);
            }
            if (mHasAddFloatListView) {
                mHandler.removeMessages(MSG_REMOVE_LIST_VIEW);
            } else {
                mHandler.removeMessages(MSG_REMOVE_TIPS_FLOAT_VIEW);
            }
        } else {
            if (mHasAddCloseTipDlg) {
                UIUtils.removeFloatView(mCloseTipDialog, this);
            }
            if (mHasAddFloatListView) {
                mHandler.removeMessages(MSG_REMOVE_LIST_VIEW);
                mHandler.sendEmptyMessageDelayed(MSG_REMOVE_LIST_VIEW, FLOAT_VIEW_REMOVE_TIME);
            } else {
                mHandler.removeMessages(MSG_REMOVE_TIPS_FLOAT_VIEW);
                mHandler.sendEmptyMessageDelayed(MSG_REMOVE_TIPS_FLOAT_VIEW, FLOAT_FAIL_VIEW_REMOVE_TIME);
            }
        }
        mHasAddCloseTipDlg = show;
    }

    /**
     * Hides the list and all three tips (not the close dialog), cancels both timers and clears the
     * shake flag, so a pending delayed refresh will not try to join.
     */
    private void removeAllFloatView() {
        showFloatListView(false);
        showOpenWifiTipsLayout(false, false);
        showSearchTipsLayout(false);
        showFailTipsLayout(false, false);
        mHandler.removeMessages(MSG_REMOVE_TIPS_FLOAT_VIEW);
        mHandler.removeMessages(MSG_REMOVE_LIST_VIEW);
        mIsShakePhoneSearch = false;
    }

    private final AdapterView.OnItemClickListener mFloatListViewItemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // ListView positions count header rows, so the header count is subtracted; for
            // example, with one header, position 1 becomes adapter item 0, and a tap on a header
            // gives a negative value and is ignored.
            final int headerCount = mFloatListView.getHeaderViewsCount();
            position = position - headerCount;
            if (position >= 0) {
                removeAllFloatView();

                if (!SDCardUtils.checkSdCard()) {
                    ToastUtils.showToast(ShareService.this, mNoSdcardTipsStr);
                } else {
                    ApShareCircleInfo apShareCircleInfo = (ApShareCircleInfo) mShareCircleAdapter.getItem(position);

                    mShareCircleManager.setRemoteShareCircleInfo(apShareCircleInfo);
                    ReceivingActivity.startConnectActivity(ShareService.this, false, false, false);
                }
            }
        }
    };

    /**
     * Turns Wi-Fi on and starts the shake-style search UI; when Wi-Fi reports enabled,
     * mWifiStatusReceiver also starts a search.
     */
    private final View.OnClickListener mOnClickOpenWifiListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            NetworkUtils.openWifi(ShareService.this);
            showBeginSearchUI();
        }
    };

    /**
     * Interface that peer copies call across processes; its methods run on binder threads, which
     * is why the client map is accessed under its lock.
     */
    private final ShareRemoteService.Stub mBinder = new ShareRemoteService.Stub() {

        @Override
        public void addClientProcess(String packageName, IBinder client) throws RemoteException {
            if (client != null) {
                ShareRemoteService tmp = ShareRemoteService.Stub.asInterface(client);
                if (tmp != null) {
                    synchronized (mClientServices) {
                        mClientServices.put(packageName, tmp);
                    }
                }
            }
            connectService(packageName);
        }

        @Override
        public void removeClientProcess(String packageName) throws RemoteException {
            synchronized (mClientServices) {
                mClientServices.remove(packageName);
            }
        }

        @Override
        public int getServiceState() throws RemoteException {
            return mState;
        }

        @Override
        public String getMasterName() throws RemoteException {
            return mMasterName;
        }

        // Looks up the caller's registered client binder by package and calls test2 on it.
        @Override
        public void test(String packageName) throws RemoteException {
            // for test
            MyLog.d(TAG, mPackageName + " test, called by:" + packageName);

            if (!TextUtils.isEmpty(packageName)) {
                ShareRemoteService service;
                synchronized (mClientServices) {
                    service = mClientServices.get(packageName);
                }
                // if test2 can't find, will crash
                service.test2();
            }
        }

        @Override
        public void test2() throws RemoteException {
            // for test
            MyLog.d(TAG, mPackageName + " test2");
        }
    };

    /**
     * Runs on the main thread after a bind. A master ignores every result, including the
     * bind-backs made by addClientProcess, so the state checks below apply only to slaves.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                if (mState == MASTER_ALIVE || mState == MASTER_INIT) {
                    // 自己已经是MASTER，不处理
                    return;
                }

                mBindService = ShareRemoteService.Stub.asInterface(service);
                MyLog.d(TAG, " onServiceConnected. ----" + mPackageName);
                int serviceState = mBindService.getServiceState();

                // A live master: this copy becomes SLAVE_ALIVE, records the bound package as its
                // master and registers its own binder there.
                if (serviceState == MASTER_ALIVE) {// 绑定成功, 对方是个活着的MASTER
                    MyLog.d(TAG, "Bind MASTER ok, I am the slave ---" + mPackageName);
                    mState = SLAVE_ALIVE;

                    mMasterName = name.getPackageName();// 绑定成功的MASTER就是新老大啦
                    mBindService.addClientProcess(mPackageName, mBinder);
                } else if (serviceState == SLAVE_ALIVE) {
                    MyLog.d(TAG, "Bind SLAVE ok, I am the slave ---" + mPackageName);
                    disconnectService();

                    String possibleMaster = getPossibleMasterName();// 先得到当前可能的MASTER
                    if (possibleMaster != null) {// 找到了最老的存货
                        MyLog.d(TAG, "onServiceConnected: Master is " + possibleMaster + "\n I am going to be SLAVE ---" + mPackageName);
                        mMasterName = possibleMaster;// 疑似的MASTER，可能会换的
                        mState = SLAVE_WAIT;
                        connectService(possibleMaster);
                    } else {
                        MyLog.d(TAG, "onServiceConnected: Master Not Found, I am going to be MASTER!! ---" + mPackageName);
                        mMasterName = mPackageName;// 疑似的MASTER，可能会换的
                        mState = MASTER_ALIVE;
                        masterChanged();
                    }
                } else if (serviceState == MASTER_INIT) {
                    MyLog.d(TAG, "Bind  ok, waiting1... ---" + mPackageName);
                    mState = SLAVE_WAIT;
                } else if (serviceState == UNKNOWN) {
                    // The peer has no role yet; this copy forgets the master and unbinds, and
                    // connectService with null returns without binding.
                    MyLog.d(TAG, "Bind  ok, unknown... ---" + mPackageName);
                    mMasterName = null;
                    disconnectService();
                    connectService(null);
                } else if (serviceState == SLAVE_WAIT) {
                    MyLog.d(TAG, "Bind  ok, waiting2... ---" + mPackageName);
                    mMasterName = null;
                    disconnectService();

                    String possibleMaster = getPossibleMasterName();// 先得到当前可能的MASTER
                    if (possibleMaster != null) {// 找到了最老的存货
                        MyLog.d(TAG, "onServiceConnected2: Master is " + possibleMaster + "\n I am going to be SLAVE ---" + mPackageName);
                        mMasterName = possibleMaster;// 疑似的MASTER，可能会换的
                        mState = SLAVE_WAIT;
                        connectService(possibleMaster);
                    } else {
                        MyLog.d(TAG, "onServiceConnected2: Master Not Found, I am going to be MASTER!! ---" + mPackageName);
                        mMasterName = mPackageName;// 疑似的MASTER，可能会换的
                        mState = MASTER_ALIVE;
                        masterChanged();
                    }
                }
            } catch (Exception e) {
                MyLog.e(TAG, "bind error:" + e.toString());
                mBindService = null;
            }
        }

        /**
         * 当绑定服务断开的时候, 回调该方法
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            MyLog.d(TAG, mPackageName + " disconnected callback.");
            // 此时已经不能访问service的任何方法了
            mBindService = null;
            if (mState == MASTER_ALIVE || mState == MASTER_INIT)
                return;
            masterStoped();
        }
    };
    
    /**
     * Active only while searching and neither creating nor connecting. Wi-Fi enabled starts a
     * search; Wi-Fi disabled passes null to refreshShareCircleList in place of a list, and other
     * states are ignored.
     */
    private final BroadcastReceiver mWifiStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null || mStopSearchShareCircle || mIsOnCreateStatus || mIsConnecting) {
                return;
            }

            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                MyLog.d("share service wifi status changed");
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_ENABLED:
                        mShareCircleManager.searchShareCircle(true);
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        refreshShareCircleList(null);
                        break;
                    default:
                        break;
                }
            }
        }
    };
    
    /**
     * Handles the election broadcasts and the screen on and off events.
     */
    private final class ShareBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }

            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            // Masters ignore announcements; a slave already bound to the announced master keeps
            // its binding, and any other slave binds to it.
            if (ACTION_MASTER_CHANGE.equals(action)) {
                if (mState == MASTER_ALIVE || mState == MASTER_INIT)
                    return;

                String newMaster = intent.getStringExtra(MASTER_NAME_EXTRA);
                if (mState == SLAVE_ALIVE && newMaster.equals(mMasterName))
                    return;
                connectService(newMaster);
            } else if (ACTION_MASTER_STOP.equals(action)) {
                // Handled in every state; masterStoped re-elects from the running-services list.
                masterStoped();
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                MyLog.d("service get screen on action");
                onScreenLockOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                MyLog.d("service get screen off action");
                onScreenLockOff();
            }
        }
    }
    
    /**
     * Only an active master handles these, so notifications are shown by one copy. Broadcasts
     * older than the last one handled are dropped; for example, a last time of 2000 drops 1500 but
     * accepts 2000. A missing timestamp reads as 0.
     */
    private final class NotificationBroadcastReceiver extends BroadcastReceiver{

    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if (context == null || intent == null) {
    			return;
    		}
    		
    		if (mState != MASTER_ALIVE) {
    			return;
    		}
    		
    		String action = intent.getAction();
    		long notificationTime = intent.getLongExtra("notification_last_time", 0);
    		if (notificationTime < ShareCircleNotificationManager.mNotificationLastTime) {
    			return;
    		}
    		// The static last time lives in this process, so it orders broadcasts as seen by this
    		// copy only.
    		ShareCircleNotificationManager.mNotificationLastTime = notificationTime;
    		
    		if ("com.qihoo360.groupshare.notification.action.SHOW_ONE_SHARE_CIRCLE".equals(action)) {
    			String circleName = intent.getStringExtra("notification_share_circle_name");
    			circleName = ShareCircleManager.getRealNameFromName(circleName);
    			String notificationText = String.format(mNotificationOneShareCircleText, circleName);
    			// The one-circle, more-circles and create-circle notifications are skipped while
    			// their static flag says they are showing; send-file and connect-receive are
    			// always re-shown.
    			if (!ShareCircleNotificationManager.mShowOneShareCircleNotification) {
                    ShareCircleNotificationManager.showOneShareCircleNotification(mNotificationManager, context, notificationText);
    			}

    		} else if ("com.qihoo360.groupshare.notification.action.SHOW_MORE_SHARE_CIRCLE".equals(action)) {
    			
    			if (!ShareCircleNotificationManager.mShowMoreShareCircleNotification) {
                    ShareCircleNotificationManager.showMoreShareCircleNotification(mNotificationManager, context, mNotificationMoreShareCircleText);
    			}
    		} else if ("com.qihoo360.groupshare.notification.action.CREATE_SHARE_CIRCLE".equals(action)) {
    			
    			if (!ShareCircleNotificationManager.mShowCreateShareCircleNotification) {
                    ShareCircleNotificationManager.showCreateShareCircleNotification(mNotificationManager, context, mNotificationCreateShareCircleText);
    			}
    		} else if ("com.qihoo360.groupshare.notification.action.SEND_FILE".equals(action)) {
    			
    			// A missing count reads as 0 and is formatted into the text as is.
    			int count = intent.getIntExtra("notification_send_file_count", 0);
    			String notificationText = String.format(mNotificationSendFileText, count);
                ShareCircleNotificationManager.showSendFileNotification(mNotificationManager, ShareService.this, notificationText);
                // Shows the send-file notification and then starts the manager's web server.
                mShareCircleManager.startGroupShareWebServer();
    		} else if ("com.qihoo360.groupshare.notification.action.CONNECT_RECEIVE".equals(action)) {
    			
    			String circleName = intent.getStringExtra("notification_share_circle_name");
    			String notificationText = String.format(mNotificationConnectReceiveText, circleName);
    			boolean isConnecting = intent.getBooleanExtra("notification_is_conntecting", false);
                ShareCircleNotificationManager.showConnectReceiveNotification(mNotificationManager, context, isConnecting, notificationText);
    			
    		} else if ("com.qihoo360.groupshare.notification.action.CLEAR_ALL_NOTIFICATION".equals(action)) {
    			
    			ShareCircleNotificationManager.clearAllNotification(mNotificationManager, true);
    			
    		}
    		
    	}
    }
    
    /**
     * Pauses the auto-hide of whichever views are attached while the user drags, so a view is not
     * removed under the finger.
     */
    @Override
    public void onTouchDown(View view) {
        if (mStopSearchShareCircle) {
            return;
        }

        mIsDragView = true;

        if (mHasAddFloatListView) {
            mHandler.removeMessages(MSG_REMOVE_LIST_VIEW);
        }

        if (mHasAddOpenWifiTipsLayout || mHasAddFailTipsLayout) {
            mHandler.removeMessages(MSG_REMOVE_TIPS_FLOAT_VIEW);
        }
    }

    /**
     * mIsDragView is cleared before the show calls because those calls schedule auto-hide only
     * when no drag is in progress; each attached view gets a fresh timer.
     */
    @Override
    public void onTouchUp(View view) {
        if (mStopSearchShareCircle) {
            return;
        }
        mIsDragView = false;

        if (mHasAddFloatListView) {
            showFloatListView(true);
        }
        if (mHasAddOpenWifiTipsLayout) {
            showOpenWifiTipsLayout(true, true);
        }
        if (mHasAddFailTipsLayout) {
            showFailTipsLayout(true, true);
        }
    }

    /**
     * A tap restarts the tapped view's auto-hide. For a tip layout, the open-Wi-Fi tip takes
     * precedence over the failure tip when both flags are set.
     */
    @Override
    public void onTouchClick(View view) {
        if (mStopSearchShareCircle) {
            return;
        }
        mIsDragView = false;

        if (view instanceof FloatListViewLayout) {
            if (mHasAddFloatListView) {
                showFloatListView(true);
            }
        } else if (view instanceof FloatTipsLayout) {
            if (mHasAddOpenWifiTipsLayout) {
                showOpenWifiTipsLayout(true, true);
            } else if (mHasAddFailTipsLayout) {
                showFailTipsLayout(true, true);
            }
        }
    }

    /**
     * The first time, the confirm dialog is shown and the first-time flag is cleared; on later
     * presses the views close at once and shake is turned off without asking.
     */
    @Override
    public void onClickCloseTipDlgShowBtn() {
        if (SettingUtils.isFirstShowCloseFloatViewDlg(this)) {
            SettingUtils.setFirstShowCloseFloatViewDlg(this, false);
            showCloseTipDlg(true);
        } else {
            removeAllFloatView();
            SettingUtils.setShakeOpen(this, false);
        }
    }

    /**
     * Confirmation closes the dialog, removes every floating view and turns shake off.
     */
    @Override
    public void onClickCloseTipDlgConfirmBtn() {
        showCloseTipDlg(false);
        removeAllFloatView();
        SettingUtils.setShakeOpen(this, false);
    }

    /**
     * Cancel hides the dialog, and showCloseTipDlg(false) restarts the auto-hide it had paused.
     */
    @Override
    public void onClickCloseTipDlgCancelBtn() {
        showCloseTipDlg(false);
    }
    
    /**
     * If a screen-off stop is still pending, the search never stopped, so only the pending flag is
     * cleared. Otherwise, an active master restarts searching unless the receiving screen is shown
     * or the manager state is 3.
     */
    private void onScreenLockOn() {
        if (mPendingScreenLockAction) {
    		mPendingScreenLockAction = false; // 之前的灭屏操作尚未执行，直接取消
    	} else if (!ShareCircleManager.mShowRecevingActvity
                && mShareCircleManager.getState() != 3 && mState == MASTER_ALIVE) {
            mShakePhoneHelper.onScreenLockOn();
            startSearchWifi();
        }
    }
    /**
     * Only an active master acts. While the receiving screen is shown or the manager state is 3,
     * the stop is deferred through mPendingScreenLockAction; otherwise the shake helper is told
     * and the search is fully stopped with its listeners removed.
     */
    private void onScreenLockOff() {
        if (mState == MASTER_ALIVE) {
        	// 在接收或发送过程中灭屏，暂不停止搜索，先标记为待处理
        	if (ShareCircleManager.mShowRecevingActvity) {
            	mPendingScreenLockAction = true;
            	return;
        	} else if (mShareCircleManager.getState() == 3) {
            	mPendingScreenLockAction = true;
            	return;
        	}
    	mPendingScreenLockAction = false;
            mShakePhoneHelper.onScreenLockOff();
            stopSearchWifi(true);
    	}
    }
    
    /**
     * Runs a deferred screen-off stop at most once. The listeners stay attached because
     * stopSearchWifi gets false, so manager callbacks still arrive but are ignored until the next
     * start. Called from onDestroy, onShareCircleDisconnected and onShareCircleStopped.
     */
    private void doPendingScreenLockOff() {
    	// 跟上述方法对应起来处理由于正在接收或发送而推迟的灭屏操作
    	if (mPendingScreenLockAction) {
    		mPendingScreenLockAction = false;
    		mShakePhoneHelper.onScreenLockOff();
            stopSearchWifi(false);
    	}
    }

    @Override
    public void onShareCircleStopping() {
        // ignore
    }

    @Override
    public void onShareCircleStopped(long sessionID, boolean normal) {
        ShareCircleNotificationManager.sendCreateShareCircleNotificationBroadcast(this);
        doPendingScreenLockOff();
    }
}
