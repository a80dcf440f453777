/*
 * Runs the sender side of a group file share. It collects the files handed in by a share intent,
 * or already queued in ShareCircleManager, and asks the manager to create a share circle; once
 * creation succeeds, it queues every item for sending. Manager callbacks arrive through the
 * creator and transfer listener interfaces. They drive a join-request prompt, five friend slots
 * with per-client progress, and history records for finished files. A WeakHandler runs deferred
 * work on the main thread: circle creation, retried every 200 ms until background thumbnail
 * threads finish, the kill-client prompt, hiding tips, a 60-second exit countdown and a delayed
 * circle shutdown. mClientList, mClientIndexMap, mSendByteMap and mUpdateMap track accepted
 * clients, their slot, and their byte and percent progress.
 */
package com.qihoo360.groupshare.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbemex.nearfield.dao.NioUserInfo;
import com.qihoo360.groupshare.Constants;
import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.app.BaseActivity;
import com.qihoo360.groupshare.app.WeakHandler;
import com.qihoo360.feichuan.business.media.model.cache.ThumbnailUtils;
import com.qihoo360.feichuan.business.media.model.cache.Utils;
import com.qihoo360.groupshare.core.ShareCircleCreatorListener;
import com.qihoo360.groupshare.core.ShareCircleFileListener;
import com.qihoo360.groupshare.core.ShareCircleManager;
import com.qihoo360.groupshare.core.ShareCircleNotificationManager;
import com.qihoo360.groupshare.core.ShareItem;
import com.qihoo360.groupshare.fragment.SendItem;
import com.qihoo360.groupshare.history.HistoryDBManager;
import com.qihoo360.groupshare.history.HistoryInfo;
import com.qihoo360.groupshare.media.SoundManger;
import com.qihoo360.groupshare.setting.SettingUtils;
import com.qihoo360.groupshare.stat.StatManager;
import com.qihoo360.groupshare.utils.FileUtils;
import com.qihoo360.groupshare.utils.ImageUtils;
import com.qihoo360.groupshare.utils.MyLog;
import com.qihoo360.groupshare.utils.PathUtils;
import com.qihoo360.groupshare.utils.SDCardUtils;
import com.qihoo360.groupshare.utils.ToastUtils;
import com.qihoo360.groupshare.view.CircleProgressBar;
import com.qihoo360.groupshare.waveview.WaveHeadView;
import com.qihoo360.groupshare.widget.ExitDialog;
import com.qihoo360.groupshare.widget.KillClientDialog;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class SendingActivity extends BaseActivity implements ShareCircleCreatorListener, ShareCircleFileListener,
        SDCardUtils.SDCardStateChanged, WeakHandler.IHandler {
    public static final String BUNDLE_FILE_TYPE = "file_type";
    /**
     * Message codes handled in handleMessage; MSG_KILL_CLIENT is also sent from a FriendItem
     * click, which is why the slots receive mHandler.
     */
    private static final int MSG_KILL_CLIENT = 101;
    private static final int MSG_CREATE_CIRCLE = 102;
    private static final int MSG_HIDEN_WEB_SHARE_TIPS = 103;
    private static final int MSG_TIMER_FOR_EXIT = 104;
    /**
     * Arguments to updateUI that select the success or failure layout; these are local codes, not
     * values reported by the manager.
     */
    private static final int ERROR_CREATE_WIFI_AP = 202;
    private static final int SUCCESS_CREATE_WIFI_AP = 201;
    private ShareCircleManager mShareCircleManager;
    /**
     * Per-client percent completed, counting only files already finished; updateClientProgress
     * writes it, and onFileSendStatusChanged uses it as the slot's redraw value. It is removed
     * when the client joins, exits or is killed.
     */
    private final Map<NioUserInfo, Integer> mUpdateMap = new HashMap<NioUserInfo, Integer>();

    private ViewGroup mContainerView;
    private TextView mTitleView;
    private View mFirstTipView;
    private Animation mFirstTipsAnimationIn;
    private Animation mFirstTipsAnimationOut;

    private Animation mClientTipsAnimationIn;
    private Animation mClientTipsAnimationOut;
    private Animation mTimerTipAnimationIn;
    private Animation mTimerTipAnimationOut;

    private TextView mCancelSending;

    private View mWebShareBtn;
    private View mWebShareTips;

    private View mRetryLayout;
    private ImageView mImgCreateWifiFail;
    private TextView mSendingFailedView;
    private NioUserInfo mKillUserInfo;
    private KillClientDialog mKillDialog;

    /**
     * Maps each client to its slot index into mFriendList; valid indexes are 0 to 4, and callers
     * check that range before indexing.
     */
    private final Map<NioUserInfo, Integer> mClientIndexMap = new HashMap<NioUserInfo, Integer>();
    /**
     * Per-client byte total of files whose send completed (status 102); it is the base that
     * onFileSendProgress adds the in-flight file's share to.
     */
    private final Map<NioUserInfo, Long> mSendByteMap = new HashMap<NioUserInfo, Long>();
    /**
     * Clients the user accepted with the accept button. Its emptiness picks the exit dialog,
     * decides whether onPause schedules the circle shutdown, and starts the exit countdown in
     * removeFriend.
     */
    private final List<NioUserInfo> mClientList = new ArrayList<NioUserInfo>();

    private WaveHeadView mSendWaveHeadView;

    private TextView mNameText;
    private TextView mTextMyShareNumber;

    /**
     * Cached formatted total size of the send list; getSharedSizeString computes it once, and
     * resetSharedSize recomputes it.
     */
    private String mSizeString;
    /**
     * The five on-screen friend slots, created by initRandomView before anything indexes them; the
     * literal 5 used across the class matches this length.
     */
    private final FriendItem[] mFriendList = new FriendItem[5];

    private SDCardUtils.SDCardReceiver mSdcardReceiver;
    private IntentFilter mSdcardFilter;
    private ExitDialog mExitDialog;
    private ExitDialog mExitDialog2;
    private HistoryDBManager mHistoryDBManager;

    /**
     * Delivers messages to handleMessage through the IHandler interface; the delayed shutdown
     * runnable is also posted on it.
     */
    private final WeakHandler mHandler = new WeakHandler(this);

    private PackageManager mPackageManager;
    private Resources mResources;

    private View mClientTipView;
    private TextView mClientTipRequestText;
    private ImageView mClientTipAvatar;
    private View mAcceptClientView;
    private View mRejectClientView;

    private View mTimerTipLayout;
    private TextView mTimerTipTextView;
    private View mTimerTipCancelBtn;
    /**
     * Seconds left in the exit countdown; removeFriend sets it to 60, and each MSG_TIMER_FOR_EXIT
     * lowers it by one.
     */
    private int mTimerForExit;

    /**
     * The client whose join prompt is showing or was last accepted. onAcceptedClientJoined sets
     * it; hideClientRequestView and onShareCircleStopped clear it, as do accept or reject when the
     * manager call returns false.
     */
    private NioUserInfo mCurrentClient;
    private String mClientExitStr;
    private String mTimerTipStr;
    /**
     * Placeholder sizes; initData replaces both with pixel dimensions from resources, which
     * showClientRequestView applies as pixel units.
     */
    private float mClientTipNormalTextSize = 15;

    private float mClientTipSmallTextSize = 14;

    /**
     * Acquired in onResume; released in onPause (unless the web share guide was just opened) and
     * in onDestroy.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Items to send. It is set from a parsed share intent, or read from the manager in initView;
     * onShareCircleCreated queues each entry.
     */
    private List<SendItem> allSharelist = null;
    private String mCancelSendingStr;
    private String mQuitSendingNowStr;
    private String mStatusCreatingStr;
    private String mStatusCreatedStr;
    private SoundManger mSoundManger;
    /**
     * True from the moment MSG_CREATE_CIRCLE requests creation until onShareCircleCreated answers;
     * while true, onShareCircleStopped does not switch to the failure layout.
     */
    private boolean mIsPendingCreateAp = false;
    /**
     * Set when the web share guide is launched, to stop a second launch and to keep the wake lock
     * and circle alive through the following onPause; onResume clears it.
     */
    private boolean mIsStartWebShareGuideActivity = false;
    /**
     * Volatile because background thumbnail threads write it while the main thread reads it in
     * MSG_CREATE_CIRCLE; false means a thumbnail thread is still running.
     */
    private volatile boolean thumbnailReady = true;

    /**
     * Posted with a delay by startTimerForCloseAP and removed by stopTimerForCloseAP; it stops the
     * circle with cleanFile false, so shared content is kept.
     */
    private final Runnable mCloseAPRunnable = new Runnable() {
        @Override
        public void run() {
            stopWifiAP(false);
        }
    };
    /**
     * Set when the failure layout is shown, so the next success layout makes the wave head visible
     * and restarts its send animation.
     */
    private boolean isClear = false;

    /**
     * Creation is asynchronous: the result arrives later through onShareCircleCreated, so only the
     * title changes here.
     */
    private void createCircle() {
        mShareCircleManager.createShareCircle(SettingUtils.getUserName(this));
        mTitleView.setText(mStatusCreatingStr);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qihoo_fc_sending_activity);
        StatManager.init(getApplicationContext());
        StatManager.tryReportStart(getApplicationContext());
        mSoundManger = new SoundManger(this);
        mShareCircleManager = ShareCircleManager.getInstance(this);
        mHistoryDBManager = HistoryDBManager.getInstance(this);
        mPackageManager = getPackageManager();
        // Must run before initView, which reads the manager's send list that handleIntent may
        // replace, and after mShareCircleManager is set, since handleIntent queries its state.
        handleIntent(getIntent());
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // SCREEN_DIM keeps the screen on but dimmed while held, and ACQUIRE_CAUSES_WAKEUP turns
        // the screen on when the lock is acquired.
        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "feichuan-sendingActivity");
        mResources = getResources();
        mClientExitStr = getString(R.string.qihoo_fc_sending_toast_client_exit);
        mTimerTipStr = getString(R.string.qihoo_fc_sending_timer_tips);
        mCancelSendingStr = getString(R.string.qihoo_fc_cancel_sending);
        mQuitSendingNowStr = getString(R.string.qihoo_fc_quit_sending_now);
        mStatusCreatingStr = getString(R.string.qihoo_fc_sending_status_creating);
        mStatusCreatedStr = getString(R.string.qihoo_fc_sending_status_created);
        // initView uses mResources and mStatusCreatingStr loaded above, and initData needs the
        // friend slots that initView creates, so this order is required.
        initView();
        initData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new share intent can replace the send list; the label is then refreshed with
        // resetSharedSize rather than the cached string, so the new total is shown.
        handleIntent(intent);
        setIntent(intent);
        if (mTextMyShareNumber != null && allSharelist != null) {
            mTextMyShareNumber.setText(getString(R.string.qihoo_fc_qihoo_fc_send_info,
                    allSharelist.size(), resetSharedSize()));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Static counter shared through ShareCircleManager; the onStop decrement keeps it balanced
        // while this activity is started.
        ++ShareCircleManager.mShakePhoneSwitch;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to this screen ends any guide visit, so the next onPause treats leaving
        // normally.
        mIsStartWebShareGuideActivity = false;
        MyLog.e("SendingActivity: onResume mAPState=" + mShareCircleManager.getStateStr());
        // The join prompt stays only while a client request is pending.
        if (mCurrentClient == null) {
            mClientTipView.setVisibility(View.GONE);
        }
        // Cancels the shutdown that onPause may have scheduled 2 seconds earlier, so returning
        // quickly keeps the circle.
        stopTimerForCloseAP();
        mShareCircleManager.addCreatorListener(this);
        mShareCircleManager.addTransferListener(this);
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
        // The returned dialog reports whether creation is allowed; if not, the failure layout is
        // shown and the activity finishes once that dialog is dismissed.
        ApCreateRestrictTipDlg dlg = ApCreateRestrictTipDlg.isCreateApValid(this);
        if (!dlg.isCreateApValid()) {
            dlg.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dlg) {
                    finish();
                }

            });
            updateUI(ERROR_CREATE_WIFI_AP);
        } else {
            // Removing first keeps at most one create request queued, even if the activity resumes
            // repeatedly.
            mHandler.removeMessages(MSG_CREATE_CIRCLE);
            mHandler.sendEmptyMessage(MSG_CREATE_CIRCLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyLog.e("SendingActivity: onPause mAPState="
                + (mShareCircleManager == null ? "finish" : mShareCircleManager.getStateStr()));
        // When the guide activity caused this pause, the wake lock and the circle are kept so the
        // share continues behind it.
        if (!mIsStartWebShareGuideActivity) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            // With nobody accepted, the circle is scheduled to stop after 2 seconds; with accepted
            // clients it keeps running in the background.
            if (mClientList.isEmpty()) {
                tryCloseAp(false);
            }
        }
    }

    /**
     * Schedules a 2-second delayed stop only when the manager state is 3 or 2. Any queued create
     * request is dropped regardless of state, and with finishActivity true the activity also
     * toasts and finishes.
     */
    private void tryCloseAp(boolean finishActivity) {
        if (mShareCircleManager != null) {
            if (mShareCircleManager.getState() == 3
                    || mShareCircleManager.getState() == 2) {
                startTimerForCloseAP(2, finishActivity);
            }
            mHandler.removeMessages(MSG_CREATE_CIRCLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Balances the increment in onStart.
        --ShareCircleManager.mShakePhoneSwitch;
        if (mIsStartWebShareGuideActivity) {
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the invite flag that showFirstTips reads, so a later normal entry does not open
        // the guide.
        SettingUtils.setSendFromInvite(this, false);
        if (mSoundManger != null) {
            mSoundManger.onDestory();
            mSoundManger = null;
        }
        if (mShareCircleManager != null) {
            // The list returned by getSendItemList is emptied, so getSendFileSize sees no items
            // afterwards.
            List<SendItem> list = mShareCircleManager.getSendItemList();
            list.clear();
        }
        super.onDestroy();
        MyLog.e("SendingActivity---onDestroy");
        stopTimerForCloseAP();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        if (mShareCircleManager != null) {
            // The same broadcast, listener removal and full stop appear in both exit dialogs and
            // the countdown; those paths null mShareCircleManager, so this block is skipped after
            // them.
            ShareCircleNotificationManager.sendCreateShareCircleNotificationBroadcast(this);
            mShareCircleManager.removeCreatorListener(this);
            mShareCircleManager.removeTransferListener(this);
            mShareCircleManager.stopShareCircleAp(true, true, true);
            mShareCircleManager = null;
        }
        unRegisterReceiver();
        HistoryDBManager.destory();
    }

    /**
     * Only ACTION_SEND and ACTION_SEND_MULTIPLE replace the send list, and only when the manager
     * state is neither 3 nor 2 and the receiving screen is not shown; otherwise a toast explains
     * why the share is ignored. The SD-card receiver is registered on every call.
     */
    private void handleIntent(Intent intent) {
        MyLog.d("wzt", "handleIntent");
        if (intent != null) {
            registerReceiver();
            String action = intent.getAction();
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                MyLog.d("wzt",
                        "mShareCircleManager.getState():" + mShareCircleManager.getState()
                                + ",ShareCircleManager.mShowRecevingActvity:"
                                + ShareCircleManager.mShowRecevingActvity);
                if (mShareCircleManager.getState() == 3
                        || mShareCircleManager.getState() == 2) {
                    ToastUtils.showToast(this,
                            R.string.qihoo_fc_tips_cancel_share_when_creating_created);
                } else if (ShareCircleManager.mShowRecevingActvity) {
                    ToastUtils.showToast(this,
                            R.string.qihoo_fc_tips_cancel_share_when_receiving);
                } else {
                    ArrayList<SendItem> resouceList = getResourceInfoListFromExtra(intent);
                    // A null or empty parse result leaves the manager's current list and
                    // allSharelist untouched.
                    if (resouceList != null && resouceList.size() > 0) {
                        MyLog.d("wzt", "resouceList size:" + resouceList.size());
                        allSharelist = resouceList;
                        mShareCircleManager.clearShareContent();
                        mShareCircleManager.setSendItemList(resouceList);
                    }
                }
            }
            // Entering from a notification marks notifications as cleared by the user and removes
            // them.
            boolean fromNotification = intent.getBooleanExtra("from_notification", false);
            if (fromNotification) {
                ShareCircleNotificationManager.mHasClearNotificationByUser = true;
                ShareCircleNotificationManager.clearAllNotification(null, false);
            }
        }
    }

    /**
     * Receiver and filter are created lazily once; exceptions from registering are swallowed.
     */
    private void registerReceiver() {
        if (mSdcardReceiver == null) {
            mSdcardReceiver = new SDCardUtils.SDCardReceiver(this);
        }
        if (mSdcardFilter == null) {
            mSdcardFilter = SDCardUtils.getSdcardFilter();
        }
        try {
            registerReceiver(mSdcardReceiver, mSdcardFilter);
        } catch (Exception e) {
        }
    }

    private void unRegisterReceiver() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is swallowed here.
            unregisterReceiver(mSdcardReceiver);
        } catch (Exception e) {
        }
    }


    /**
     * Returns null when there is no intent or no extras, and an empty list for any other action;
     * handleIntent treats both as nothing to share.
     */
    private ArrayList<SendItem> getResourceInfoListFromExtra(Intent intent) {
        ArrayList<SendItem> infoList = null;
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                infoList = new ArrayList<SendItem>();
                if (Intent.ACTION_SEND.equals(intent.getAction())) {
                    infoList = getOneSendItemFromExtra(infoList, intent);
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                    infoList = getMultiSendItemsFromExtra(infoList, intent);
                }
            }
        }
        return infoList;
    }

    /**
     * Handles a single EXTRA_STREAM Uri. MediaStore content URIs are resolved through the DATA
     * column to a file path, and file URIs through java.net.URI; other schemes and content
     * authorities yield no item. Images, videos and apks get a thumbnail made on a background
     * thread while thumbnailReady is false.
     */
    private ArrayList<SendItem> getOneSendItemFromExtra(ArrayList<SendItem> infoList,
            Intent intent) {
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {
            String uriStr = uri.toString();
            String scheme = uri.getScheme();
            if ("content".equals(scheme) && "media".equals(uri.getAuthority())) {
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            if (!cursor.isNull(columnIndex)) {
                                // The labelled block lets a missing file skip creating the item
                                // while still reaching the finally that closes the cursor.
                                file: {
                                    String filePath = cursor.getString(columnIndex);
                                    // The MediaStore row id is kept for the system thumbnail
                                    // lookup in the thread below.
                                    final long mediaId = cursor.getLong(cursor
                                            .getColumnIndex(MediaStore.Files.FileColumns._ID));
                                    File sendfile = new File(filePath);
                                    if (sendfile == null || !sendfile.exists()) {
                                        break file;
                                    }
                                    // 302: image, 304: video
                                    final SendItem item = new SendItem(sendfile.getName(), filePath,
                                            302);
                                    item.setSize(sendfile.length());
                                    if (uriStr.contains("/images/")) {
                                        item.setType(302);
                                    } else if (uriStr.contains("/video/")) {
                                        item.setType(304);
                                    }
                                    // Cleared before the thread starts, so a MSG_CREATE_CIRCLE
                                    // already queued keeps polling until the thumbnail is written.
                                    thumbnailReady = false;
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The cache file name is the thumbnail cache
                                                // directory plus a hash of the source path, so the
                                                // same file always maps to the same cache file.
                                                String thumbPath = String.valueOf(PathUtils.getThumbnailCacheDir(SendingActivity.this))
                                                        + Utils.hashKeyForDisk(item.getPathName());
                                                String thumb = null;
                                                if (302 == item.getType()) {
                                                    Bitmap bitmap = ImageUtils.getImageThumbnail(SendingActivity.this, mediaId, thumbPath);
                                                    thumb = ImageUtils.saveThumbnailFileFromMiniCache(new File(thumbPath), bitmap);
                                                } else if (304 == item.getType()) {
                                                    Bitmap bitmap = ImageUtils.getVideoThumbnail(SendingActivity.this, mediaId);
                                                    thumb = ImageUtils.saveThumbnailFileFromMiniCache(new File(thumbPath), bitmap);
                                                }
                                                item.setThumbPath(thumb);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // Set after the try and catch, so a failed thumbnail
                                            // still lets circle creation proceed; the item then
                                            // keeps no thumbnail path.
                                            thumbnailReady = true;
                                        }
                                    }.start();
                                    // The item is added at once; its thumbnail path is filled in
                                    // later by the thread.
                                    infoList.add(item);
                                }
                            }
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            } else if ("file".equals(scheme)) {
                try {
                    file: {
                        // A malformed file Uri makes the URI constructor throw URISyntaxException;
                        // the catch below drops that item.
                        File sendfile = new File(new URI(uriStr));
                        MyLog.e("SEND_INTENT  filepath:" + sendfile.getPath());
                        // Files inside this app's own data directory are never offered for
                        // sending.
                        if (sendfile == null || !sendfile.exists() || isInPrivateDataDir(sendfile)) {
                            break file;
                        }
                        final String path = sendfile.getPath();
                        final SendItem resource = new SendItem(sendfile.getName(),
                                path, 307);
                        resource.setSize(sendfile.length());
                        if (uriStr.endsWith(".apk")) {
                            resource.setType(301);
                            thumbnailReady = false;
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // The icon is read from the archive; if the archive cannot
                                        // be parsed, the resulting exception is caught, and the
                                        // item keeps no thumbnail.
                                        PackageInfo pi = mPackageManager.getPackageArchiveInfo(path,
                                                PackageManager.GET_ACTIVITIES);
                                        ApplicationInfo ai = pi.applicationInfo;
                                        String thumbPath = ThumbnailUtils.syncSavePackageIcon(SendingActivity.this,
                                                ai.packageName,
                                                ((BitmapDrawable) ai.loadIcon(mPackageManager)).getBitmap());
                                        resource.setThumbPath(thumbPath);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    thumbnailReady = true;
                                }
                            }.start();
                        }
                        MyLog.e("add share: len=" + resource.getSize() + ",name="
                                + resource.getFileName());
                        
                        infoList.add(resource);
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
        return infoList;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. With a data dir of
     * /data/data/pkg, /data/data/pkg/files/a gives true, while /data/data/pkg2/a gives false
     * because a separator is appended before the prefix test. A path that cannot be resolved
     * counts as private.
     */
    private boolean isInPrivateDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Parses each Uri in EXTRA_STREAM the same way as getOneSendItemFromExtra, but batches
     * thumbnails: items that need one are collected in thumbItems, and a single thread handles all
     * of them after the loop.
     */
    private ArrayList<SendItem> getMultiSendItemsFromExtra(ArrayList<SendItem> infoList,
            Intent intent) {
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uris != null) {
            // Keys are the MediaStore id as text for images and videos, and the file path for
            // apks; a repeated key keeps only the later item in the map.
            final HashMap<String, SendItem> thumbItems = new HashMap<String, SendItem>();
            for (Uri uri : uris) {
                String scheme = uri.getScheme();
                String uriStr = uri.toString();
                if ("content".equals(scheme) && "media".equals(uri.getAuthority())) {
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                                // A null DATA column means no file path, so this Uri adds no item.
                                if (!cursor.isNull(columnIndex)) {
                                    String filePath = cursor.getString(columnIndex);
                                    long mediaId = cursor.getLong(cursor
                                            .getColumnIndex(MediaStore.Files.FileColumns._ID));
                                    File sendfile = new File(filePath);
                                    file: {
                                        if (sendfile == null || !sendfile.exists()) {
                                            break file;
                                        }
                                        SendItem item = new SendItem(sendfile.getName(), filePath,
                                                302);
                                        item.setSize(sendfile.length());
                                        if (uriStr.contains("/images/")) {
                                            item.setType(302);
                                            // The id is stored as text and turned back into a long
                                            // with Long.parseLong in the thumbnail thread.
                                            thumbItems.put(mediaId + "", item);
                                        } else if (uriStr.contains("/video/")) {
                                            item.setType(304);
                                            thumbItems.put(mediaId + "", item);
                                        }
                                        // Media items whose Uri has neither "/images/" nor
                                        // "/video/" are still added as type 302 but get no
                                        // thumbnail entry.
                                        infoList.add(item);
                                    }
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }

                } else if ("file".equals(scheme)) {
                    try {
                        file: {
                            File sendfile = new File(new URI(uriStr));
                            MyLog.e("SEND_INTENT  filepath:" + sendfile.getPath());
                            if (sendfile == null || !sendfile.exists() || isInPrivateDataDir(sendfile)) {
                                break file;
                            }
                            String path = sendfile.getPath();
                            SendItem resource = new SendItem(sendfile.getName(),
                                    path, 307);
                            resource.setSize(sendfile.length());
                            if (uriStr.endsWith(".apk")) {
                                resource.setType(301);
                                // Apks are keyed by path, since the thread reads the package
                                // archive from that path.
                                thumbItems.put(path, resource);
                            }
                            MyLog.e("add share: len=" + resource.getSize() + ",name="
                                    + resource.getFileName());
                            infoList.add(resource);
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The thread starts only when something needs a thumbnail; otherwise thumbnailReady is
            // left unchanged.
            if (thumbItems.size() > 0) {
                thumbnailReady = false;
                new Thread() {
                    @Override
                    public void run() {
                        Set<Entry<String, SendItem>> sets = thumbItems.entrySet();
                        Iterator<Entry<String, SendItem>> iter = sets.iterator();
                        while (iter.hasNext()) {
                            Map.Entry<String, SendItem> entry = iter.next();
                            // media id for images and videos, file path for apks
                            String key = entry.getKey();
                            SendItem item = entry.getValue();
                            // Each entry has its own try, so one failing thumbnail does not stop
                            // the rest.
                            try {
                                String thumb = null;
                                if (302 == item.getType()) {
                                    String thumbPath = String.valueOf(PathUtils.getThumbnailCacheDir(SendingActivity.this))
                                            + Utils.hashKeyForDisk(item.getPathName());
                                    Bitmap bitmap = ImageUtils.getImageThumbnail(SendingActivity.this,
                                            Long.parseLong(key), thumbPath);
                                    thumb = ImageUtils.saveThumbnailFileFromMiniCache(new File(thumbPath), bitmap);
                                } else if (304 == item.getType()) {
                                    String thumbPath = String.valueOf(PathUtils.getThumbnailCacheDir(SendingActivity.this))
                                            + Utils.hashKeyForDisk(item.getPathName());
                                    Bitmap bitmap = ImageUtils.getVideoThumbnail(SendingActivity.this,
                                            Long.parseLong(key));
                                    thumb = ImageUtils.saveThumbnailFileFromMiniCache(new File(thumbPath), bitmap);
                                } else if (301 == item.getType()) {
                                    PackageInfo pi = mPackageManager.getPackageArchiveInfo(item.getPathName(),
                                            PackageManager.GET_ACTIVITIES);
                                    ApplicationInfo ai = pi.applicationInfo;
                                    thumb = ThumbnailUtils.syncSavePackageIcon(SendingActivity.this,
                                            ai.packageName,
                                            ((BitmapDrawable) ai.loadIcon(mPackageManager)).getBitmap());
                                }
                                item.setThumbPath(thumb);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The flag is raised only after every entry is processed, which lets
                        // MSG_CREATE_CIRCLE go ahead.
                        thumbItems.clear();
                        thumbnailReady = true;
                    }
                }.start();
            }
        }
        return infoList;
    }

    /**
     * 初始化界面
     */
    private void initView() {
        // Binds views and click handlers, shows the count and total size of the send list, and
        // creates the five friend slots through initRandomView; it relies on mResources and the
        // status strings loaded in onCreate.
        mContainerView = (ViewGroup) findViewById(R.id.qihoo_fc_sending_container);
        mTitleView = (TextView) findViewById(R.id.qihoo_fc_sending_title);
        mTitleView.setText(mStatusCreatingStr);

        mFirstTipView = findViewById(R.id.qihoo_fc_layout_first_tip);

        mCancelSending = (TextView) findViewById(R.id.qihoo_fc_cancel_sending);
        mCancelSending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
        mWebShareBtn = findViewById(R.id.qihoo_fc_web_share_btn);
        mWebShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a double launch before onResume clears the flag, and makes the
                // next onPause keep the circle running.
                if (!mIsStartWebShareGuideActivity) {
                    mIsStartWebShareGuideActivity = true;
                    WebShareGuideActivity.startActivity(SendingActivity.this);
                }
            }
        });
        // web share tips
        mWebShareTips = findViewById(R.id.qihoo_fc_web_share_tips);
        // The web share tip hides itself after 5000 ms through MSG_HIDEN_WEB_SHARE_TIPS.
        mHandler.sendEmptyMessageDelayed(MSG_HIDEN_WEB_SHARE_TIPS, 5000);

        mRetryLayout = findViewById(R.id.qihoo_fc_retry_layout);
        TextView cancelTryConnAgain = (TextView) findViewById(R.id.qihoo_fc_text_cancel_try);
        cancelTryConnAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                exit();
            }
        });

        TextView tryConnAgainText = (TextView) findViewById(R.id.qihoo_fc_text_try_conn);
        tryConnAgainText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Retry switches straight to the success layout and requests creation directly,
                // without the thumbnail wait or the pending flag used by MSG_CREATE_CIRCLE.
                updateUI(SUCCESS_CREATE_WIFI_AP);
                createCircle();
            }
        });

        mSendWaveHeadView = (WaveHeadView) findViewById(R.id.qihoo_fc_send_wave_head_view);
        int headId = SettingUtils.getUserHeadId(this);
        // The stored head id indexes USER_HEAD_RESOURCE_ID; a non-positive entry falls back to
        // qihoo_fc_head_0.
        int headDrawableId = Constants.USER_HEAD_RESOURCE_ID[headId];
        if (headDrawableId <= 0) {
            headDrawableId = R.drawable.qihoo_fc_head_0;
        }
        mSendWaveHeadView.setDownHeadDrawable(mResources.getDrawable(headDrawableId));
        mNameText = (TextView) findViewById(R.id.qihoo_fc_text_my_name);
        mNameText.setText(mResources.getString(R.string.qihoo_fc_wait_frient_receive_my_name,
                SettingUtils.getUserName(this)));
        mTextMyShareNumber = (TextView) findViewById(R.id.qihoo_fc_text_my_share_number);
        // The manager's list, possibly just replaced by handleIntent, becomes the list that
        // onShareCircleCreated sends.
        allSharelist = mShareCircleManager.getSendItemList();
        mTextMyShareNumber.setText(getString(R.string.qihoo_fc_qihoo_fc_send_info,
                allSharelist.size(), getSharedSizeString()));

        mSendingFailedView = (TextView) findViewById(R.id.qihoo_fc_sending_fail);
        // Must run before initData, which draws into mFriendList through changeRandomView.
        initRandomView();
        mImgCreateWifiFail = (ImageView) findViewById(R.id.qihoo_fc_img_create_wifi_fail);

        mClientTipsAnimationIn = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.qihoo_fc_first_tips_show);
        mClientTipsAnimationOut = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.qihoo_fc_first_tips_hide);
        mTimerTipAnimationIn = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.qihoo_fc_first_tips_show);
        mTimerTipAnimationOut = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.qihoo_fc_first_tips_hide);
        mClientTipView = findViewById(R.id.qihoo_fc_layout_client_tip);
        mClientTipAvatar = (ImageView) findViewById(R.id.qihoo_fc_client_tip_avatar);
        mClientTipRequestText = (TextView) findViewById(R.id.qihoo_fc_client_tip_request);
        mAcceptClientView = findViewById(R.id.qihoo_fc_accept_hotspot);
        mRejectClientView = findViewById(R.id.qihoo_fc_reject_hotspot);

        mAcceptClientView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentClient != null && mAcceptClientView.isShown()) {
                    mClientList.add(mCurrentClient);
                    // addNewClient runs before the prompt is hidden because clientAcceptAnim
                    // measures the prompt avatar's size and window position for the fly-in
                    // animation.
                    addNewClient(mCurrentClient);
                    mClientTipView.setVisibility(View.GONE);
                    mClientTipView.startAnimation(mClientTipsAnimationOut);
                    if (mShareCircleManager != null
                            && !mShareCircleManager.allowClientEnter(mCurrentClient)) {
                        mCurrentClient = null;
                    }
                }
            }
        });

        mRejectClientView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is rejected only while it is still on screen (checked before it is
                // hidden). mCurrentClient is cleared only when rejectClientEnter returns false.
                if (mShareCircleManager != null && mCurrentClient != null
                        && mAcceptClientView.isShown()) {
                    if (!mShareCircleManager.rejectClientEnter(mCurrentClient)) {
                        mCurrentClient = null;
                    }
                }
                // The prompt is hidden whether or not a reject request was sent.
                mClientTipView.setVisibility(View.GONE);
                mClientTipView.startAnimation(mClientTipsAnimationOut);
            }
        });

        mTimerTipLayout = findViewById(R.id.qihoo_fc_timer_layout);
        mTimerTipTextView = (TextView) findViewById(R.id.qihoo_fc_timer_text);
        mTimerTipCancelBtn = findViewById(R.id.qihoo_fc_timer_cancel);
        mTimerTipCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the countdown stops the pending tick, restores the normal cancel
                // label and hides the timer banner if it is showing.
                mHandler.removeMessages(MSG_TIMER_FOR_EXIT);
                mCancelSending.setText(mCancelSendingStr);
                if (mTimerTipLayout.getVisibility() == View.VISIBLE) {
                    mTimerTipLayout.setVisibility(View.GONE);
                    mTimerTipLayout.startAnimation(mTimerTipAnimationOut);
                }
            }
        });
    }

    private void initData() {
        // Pixel sizes are used because showClientRequestView applies them with COMPLEX_UNIT_PX.
        mClientTipNormalTextSize = mResources.getDimensionPixelSize(R.dimen.qihoo_fc_textsize_big);
        mClientTipSmallTextSize = mResources
                .getDimensionPixelSize(R.dimen.qihoo_fc_request_small_textsize);
        // Shown by exit when at least one client is accepted. It offers quit (full stop and
        // finish), a back-home button with no listener, and continue sending, which only moves to
        // the home screen and leaves the activity and circle running.
        mExitDialog = new ExitDialog(this, R.string.qihoo_fc_exit_dialog_tip,
                R.string.qihoo_fc_exit_dialog_content, R.string.qihoo_fc_sending_exit_dlg_quit_send,
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancels any delayed stop, then stops the circle itself; nulling the
                        // manager makes onDestroy and later callbacks skip manager work.
                        stopTimerForCloseAP();
                        ShareCircleNotificationManager.sendCreateShareCircleNotificationBroadcast(SendingActivity.this);
                        if (mShareCircleManager != null) {
                            mShareCircleManager.removeCreatorListener(SendingActivity.this);
                            mShareCircleManager.removeTransferListener(SendingActivity.this);
                            mShareCircleManager.stopShareCircleAp(true, true, true);
                            mShareCircleManager = null;
                        }
                        finish();
                    }

                },
                R.string.qihoo_fc_back_home,
                null,
                R.string.qihoo_fc_sending_exit_dlg_continue_send,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the dialog and opens the home screen; a failure to start the home
                        // activity is ignored.
                        mExitDialog.cancel();
                        try {
                            startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
                        } catch (Exception e) {
                        }
                    }
                }, true, true);

        // Shown by exit when no client is accepted; same quit action, without the continue option.
        mExitDialog2 = new ExitDialog(this, R.string.qihoo_fc_exit_dialog_tip,
                R.string.qihoo_fc_exit_dialog_content2, R.string.qihoo_fc_quit,
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopTimerForCloseAP();
                        ShareCircleNotificationManager.sendCreateShareCircleNotificationBroadcast(SendingActivity.this);
                        if (mShareCircleManager != null) {
                            mShareCircleManager.removeCreatorListener(SendingActivity.this);
                            mShareCircleManager.removeTransferListener(SendingActivity.this);
                            mShareCircleManager.stopShareCircleAp(true, true, true);
                            mShareCircleManager = null;
                        }
                        finish();
                    }

                },
                R.string.qihoo_fc_back_home,
                null);

        // Clients the manager already accepted are drawn into slots 0, 1, 2 and so on in list
        // order and recorded in mClientIndexMap; an index of 5 or more takes changeRandomView's
        // reset branch.
        List<NioUserInfo> clientList = mShareCircleManager.getAllAcceptedClients();
        if (clientList.size() > 0) {
            int count = clientList.size();
            for (int i = 0; i < count; ++i) {
                NioUserInfo info = clientList.get(i);
                changeRandomView(info, i, 0);
                mClientIndexMap.put(clientList.get(i), i);

            }
        } else {
            changeRandomView(null, -1, 0);
        }
        // Resets all five slots through changeRandomView with index -1.
        initRandom();
    }

    /**
     * Assigns a slot only when the client has no index in 0 to 4: it takes the first slot whose
     * client is null, records it, and starts the fly-in animation. With all five slots taken,
     * nothing is assigned; a client with a valid index is left unchanged.
     */
    private void addNewClient(NioUserInfo clientInfo) {
        Integer index = mClientIndexMap.get(clientInfo);
        if (index == null || index.intValue() >= 5 || index.intValue() < 0) {
            for (int j = 0; j < 5; ++j) {
                if (mFriendList[j].getClientInfo() == null) {
                    mFriendList[j].setClientInfo(clientInfo);
                    mClientIndexMap.put(clientInfo, j);
                    clientAcceptAnim(mFriendList[j].getHeadView(), j, clientInfo);
                    break;
                }

            }
        }
    }

    /**
     * Builds a copy of the prompt avatar over the container at the same window spot. It scales the
     * copy from the avatar's size to the qihoo_fc_my_head dimension and moves it to the target
     * head's window position over 500 ms; at the end the copy is hidden and the slot shows the
     * client at 0%.
     */
    private void clientAcceptAnim(final ImageView targetView, final int pos, final NioUserInfo clientInfo)
    {
        int sWidth = mClientTipAvatar.getWidth();
        int sHeight = mClientTipAvatar.getHeight();
        int[] xy = new int[2];
        mContainerView.getLocationInWindow(xy);
        int[] sxy = new int[2];
        mClientTipAvatar.getLocationInWindow(sxy);
        int[] txy = new int[2];
        targetView.getLocationInWindow(txy);

        final ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setBackgroundColor(0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sWidth, sHeight);
        // Margins convert window coordinates into container coordinates: an avatar at (300, 900)
        // inside a container at (0, 75) gets left 300 and top 825.
        params.topMargin = sxy[1] - xy[1];
        params.leftMargin = sxy[0] - xy[0];
        img.setLayoutParams(params);
        img.setImageDrawable(mClientTipAvatar.getDrawable());
        mContainerView.addView(img);

        int tx = txy[0];
        int ty = txy[1];
        int tWidth = mResources.getDimensionPixelSize(R.dimen.qihoo_fc_my_head);
        int tHeight = tWidth;

        AnimationSet aSet = new AnimationSet(true);
        aSet.setDuration(500);
        aSet.setInterpolator(new AccelerateInterpolator());

        // Scale factors are target over source: a 100 px avatar moving to a 50 px head scales by
        // 0.5 on each axis.
        Animation scale = new ScaleAnimation(1f, tWidth * 1f / sWidth, 1f, tHeight * 1f / sHeight,
                0.5f, 0.5f);
        scale.setDuration(500);

        // The shift is the difference of window positions, e.g. target (40, 200) minus avatar
        // (300, 900) moves by (-260, -700).
        Animation trans = new TranslateAnimation(0, tx - sxy[0], 0, ty - sxy[1]);

        aSet.addAnimation(scale);
        aSet.addAnimation(trans);
        aSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                img.setVisibility(View.GONE);
                mFriendList[pos].setClientInfoWithProgress(clientInfo, 0);
            }
        });
        img.startAnimation(aSet);

    }

    /**
     * 如果从邀请界面进入发送，则直接开启教程
     */
    private void showFirstTips() {
        // Called after a successful creation. Entry from the invite screen skips the tip and opens
        // the guide once; otherwise, when the first-show setting says so, an animated tip appears
        // with a button that hides it; in every other case the tip stays hidden.
        if (SettingUtils.isSendFromInvite(this)) {
            mFirstTipView.setVisibility(View.GONE);
            if (!mIsStartWebShareGuideActivity) {
                mIsStartWebShareGuideActivity = true;
                WebShareGuideActivity.startActivity(this);
            }
        } else if (SettingUtils.isFirstShowSendingTip(this)) {
            mFirstTipsAnimationIn = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.qihoo_fc_first_sending_tips_show);
            mFirstTipView.setVisibility(View.VISIBLE);
            if (mFirstTipsAnimationIn != null) {
                mFirstTipView.startAnimation(mFirstTipsAnimationIn);
            }

            mFirstTipsAnimationOut = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.qihoo_fc_first_sending_tips_hide);
            mFirstTipView.setClickable(true);
            View clickView = mFirstTipView.findViewById(R.id.qihoo_fc_first_tips_btn);
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFirstTipView.setVisibility(View.GONE);
                    mFirstTipView.setClickable(false);
                    v.setClickable(false);
                    if (mFirstTipsAnimationOut != null) {
                        mFirstTipView.startAnimation(mFirstTipsAnimationOut);
                    }
                }
            });
        } else {
            mFirstTipView.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the pending shutdown runnable; it has no effect when none is pending.
     */
    public void stopTimerForCloseAP() {
        MyLog.d("WifiAp", "stopTimerForCloseAP");
        mHandler.removeCallbacks(mCloseAPRunnable);
    }

    /**
     * The delay is given in seconds: tryCloseAp passes 2, which posts the stop 2000 ms later. With
     * finishActivity true it also toasts and finishes; onDestroy then removes this runnable and
     * stops the circle itself.
     */
    public void startTimerForCloseAP(long sec, boolean finishActivity) {
        MyLog.d("WifiAp", "startTimerForCloseAP " + sec);
        mHandler.postDelayed(mCloseAPRunnable, 1000 * sec);
        if (finishActivity) {
            ToastUtils.showToast(this, null, getString(R.string.qihoo_fc_sending_toast_disconnect),
                    Toast.LENGTH_LONG, Gravity.CENTER);
            if (!isFinishing()) {
                finish();
            }
        }
    }

    private void stopWifiAP(boolean cleanFile) {

        if (mShareCircleManager != null) {
            MyLog.e("SendingActivity: stopWifiAP mAPState=" + mShareCircleManager.getStateStr());
            // All three flags are passed as given; cleanFile is false when called from
            // mCloseAPRunnable.
            mShareCircleManager.stopShareCircleAp(true, true, cleanFile);
        }
    }

    /**
     * Remembers which client to remove and asks for confirmation with their nickname; the dialog's
     * confirm action calls the manager.
     */
    private void killClient(NioUserInfo info) {
        mKillUserInfo = info;
        mKillDialog.showDialog(info.nickName);
    }

    private void initRandomView() {
        mKillDialog = new KillClientDialog(this, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirm removes the remembered client if the manager is still present; the
                // target is cleared either way, so a stale client is never reused.
                if (mKillUserInfo != null && mShareCircleManager != null) {
                    mShareCircleManager.killClient(mKillUserInfo);
                }
                mKillUserInfo = null;
            }
        });
        // Each slot posts to mHandler, so a tap on an occupied slot reaches killClient through
        // MSG_KILL_CLIENT.
        mFriendList[0] = new FriendItem(findViewById(R.id.qihoo_fc_frient_item_1), mHandler, this);
        mFriendList[1] = new FriendItem(findViewById(R.id.qihoo_fc_frient_item_2), mHandler, this);
        mFriendList[2] = new FriendItem(findViewById(R.id.qihoo_fc_frient_item_3), mHandler, this);
        mFriendList[3] = new FriendItem(findViewById(R.id.qihoo_fc_frient_item_4), mHandler, this);
        mFriendList[4] = new FriendItem(findViewById(R.id.qihoo_fc_frient_item_5), mHandler, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, because exit returns true.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return exit();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * An open kill dialog is closed first; otherwise the exit dialog depends on whether any client
     * has been accepted.
     */
    private boolean exit() {
        if (mKillDialog.isShowing()) {
            mKillDialog.dismiss();
        } else if (mClientList.isEmpty()) {
            mExitDialog2.show();
        } else {
            mExitDialog.show();
        }
        return true;
    }

    /**
     * An index outside 0 to 4, such as -1, resets all five slots; otherwise that slot shows the
     * client and progress. This path updates only the display and leaves the slot's stored client
     * unchanged, and it needs a non-null info.
     */
    private void changeRandomView(NioUserInfo info, int random, int progress) {
        if (random < 0 || random >= 5) {
            for (int i = 0; i < 5; ++i) {
                mFriendList[i].resetFriendItem();
            }
        } else {
            mFriendList[random].setClientInfoWithProgress(info, progress);
        }
    }

    private String getSharedSizeString() {
        // A null or empty cache triggers a recompute.
        if (TextUtils.isEmpty(mSizeString)) {
            resetSharedSize();
        }
        return mSizeString;
    }

    private String resetSharedSize() {
        // Sums the manager's current list each time and formats it, e.g. 3 files of 1 MB each give
        // the formatted size of 3 MB.
        mSizeString = FileUtils.formatFileSize(getSendFileSize());
        return mSizeString;
    }

    private void updateUI(int type) {
        // Success restores the send controls and hides the retry area; the wave animation restarts
        // only after a failure set isClear.
        if (type == SUCCESS_CREATE_WIFI_AP) {
            mCancelSending.setVisibility(View.VISIBLE);
            mWebShareBtn.setVisibility(View.VISIBLE);
            mRetryLayout.setVisibility(View.GONE);
            mImgCreateWifiFail.setVisibility(View.GONE);
            mTextMyShareNumber.setVisibility(View.VISIBLE);

            mSendingFailedView.setVisibility(View.GONE);
            if (isClear) {
                mSendWaveHeadView.setVisibility(View.VISIBLE);
                mSendWaveHeadView.startSendAnimation();
            }
            isClear = false;

        } else if (type == ERROR_CREATE_WIFI_AP) {
            // Failure drops all per-client tracking and empties every slot, then shows the retry
            // area in place of the send controls.
            isClear = true;
            mSendByteMap.clear();
            mUpdateMap.clear();
            mClientList.clear();
            resetFriendDisplay();
            mTitleView.setText(R.string.qihoo_fc_sending_failed_title);

            mCancelSending.setVisibility(View.GONE);
            mWebShareBtn.setVisibility(View.GONE);
            mWebShareTips.setVisibility(View.GONE);

            mRetryLayout.setVisibility(View.VISIBLE);
            mImgCreateWifiFail.setVisibility(View.VISIBLE);

            mSendingFailedView.setVisibility(View.VISIBLE);
            mTextMyShareNumber.setVisibility(View.GONE);
            mSendWaveHeadView.clearSendAnimation();
            mSendWaveHeadView.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Used before each creation request from the handler, so a new circle starts with no accepted
     * clients or slots.
     */
    private void clearAllFriends() {
        mClientList.clear();
        resetFriendDisplay();
    }

    /**
     * Clears slots and indexes but not mClientList or the progress maps.
     */
    private void resetFriendDisplay() {
        mClientIndexMap.clear();
        for (int i = 0; i < 5; ++i) {
            mFriendList[i].resetFriendItem();
        }

    }

    /**
     * Called after the client was removed from mClientList. It drops their progress, toasts while
     * in the foreground, and frees their slot, or resets all slots when no valid index is stored.
     * If nobody is left, a backgrounded activity schedules a stop and finishes; a foreground one
     * with no join prompt showing starts a 60-second countdown.
     */
    private void removeFriend(NioUserInfo info) {
        MyLog.d("@@@@", "--------------------- remove client " + info);
        mSendByteMap.remove(info);
        mUpdateMap.remove(info);
        if (!isPaused()) {
            ToastUtils.showToast(this, mResources
                    .getDrawable(Constants.USER_HEAD_RESOURCE_ID[info.headImageIndex]), String
                    .format(mClientExitStr, info.nickName), Toast.LENGTH_LONG, -1);
        }

        Integer index = mClientIndexMap.get(info);
        MyLog.d("@@@@", "--------------------- remove client && index = " + index);
        if (index != null && index.intValue() < 5 && index.intValue() >= 0) {
            mFriendList[index.intValue()].resetFriendItem();
            mClientIndexMap.remove(info);
        } else {
            resetFriendDisplay();
        }

        if (mClientList.isEmpty()) {
            if (isPaused()) {
                tryCloseAp(true);
            } else if (mClientTipView.getVisibility() != View.VISIBLE) {
                // Countdown trace: 60 is shown, each tick lowers it by one, the tick that sees 1
                // exits, so about 60 seconds pass.
                mTimerForExit = 60;
                mTimerTipLayout.setVisibility(View.VISIBLE);
                mCancelSending.setText(mQuitSendingNowStr);
                mTimerTipLayout.startAnimation(mTimerTipAnimationIn);
                mTimerTipTextView.setText(String.format(mTimerTipStr, mTimerForExit));

                // Removing first keeps a single countdown even if several clients leave in a row.
                mHandler.removeMessages(MSG_TIMER_FOR_EXIT);
                mHandler.sendEmptyMessageDelayed(MSG_TIMER_FOR_EXIT, 1000);
            }
        }
    }

    @Override
    public void onShareCircleCreated(long sessionID, int errorCode) {
        // Cleared even when the activity is already destroyed, so the pending state never outlives
        // the reply.
        mIsPendingCreateAp = false;
        if (isDestoryed()) {
            return;
        }
        // Only error code 1001 is handled as success: every item in allSharelist is passed to
        // sendFile, and a notification carries the manager's file count; any other code shows the
        // failure layout.
        if (errorCode == 1001) {
            updateUI(SUCCESS_CREATE_WIFI_AP);
            showFirstTips();
            int count = allSharelist.size();
            for (int i = 0; i < count; i++) {
                SendItem resourceInfo = allSharelist.get(i);
                mShareCircleManager.sendFile(resourceInfo);
            }
            ShareCircleNotificationManager.sendSendFileNotificationBroadcast(this, mShareCircleManager.getSendFileCount());
            mTitleView.setText(mStatusCreatedStr);
        } else {
            updateUI(ERROR_CREATE_WIFI_AP);
        }
    }

    @Override
    public void onShareCircleStopped(long sessionID, boolean normal) {
        MyLog.e("SendingActivity: onShareCircleDisconnected");
        if (isDestoryed()) {
            return;
        }
        // A stopped circle invalidates any pending join request.
        mCurrentClient = null;
        mClientTipView.clearAnimation();
        // Skipped while a creation requested by the handler is awaiting its reply, so a stop
        // reported during that wait does not show the failure layout.
        if (!mIsPendingCreateAp) {
            updateUI(ERROR_CREATE_WIFI_AP);
        }
    }

    @Override
    public void onShareCircleIsCreating() {

    }

    @Override
    public void onAcceptedClientKilled(NioUserInfo info) {
        if (isDestoryed()) {
            return;
        }
        MyLog.d("wzt", "-------------------------- onAcceptedClientKilled");
        // The prompt is closed only when it belongs to this client and is still visible.
        if (info != null && info.equals(mCurrentClient) && mAcceptClientView.isShown()) {
            hideClientRequestView();
        }
        // removeFriend runs only for clients that were accepted, since remove returns false
        // otherwise.
        if (mClientList.remove(info)) {
            removeFriend(info);
        }
    }

    @Override
    public void onAcceptedClientJoined(NioUserInfo client) {
        MyLog.d("@@@@", "-------------------------- on accepted client joined! && client = " + client);
        if (isDestoryed()) {
            return;
        }
        // A joining client is not added to mClientList here; only the accept button does that.
        mUpdateMap.remove(client);
        // A join cancels the exit countdown and restores the cancel label.
        mHandler.removeMessages(MSG_TIMER_FOR_EXIT);
        mCancelSending.setText(mCancelSendingStr);
        if (mTimerTipLayout.getVisibility() == View.VISIBLE) {
            mTimerTipLayout.setVisibility(View.GONE);
            mTimerTipLayout.startAnimation(mTimerTipAnimationOut);
        }

        // Any first-use tip is dismissed so the join prompt is not covered.
        if (mFirstTipView.isShown()) {
            mFirstTipView.setVisibility(View.GONE);
            mFirstTipView.setClickable(false);
            View btn = mFirstTipView.findViewById(R.id.qihoo_fc_first_tips_btn);
            btn.setClickable(false);
            if (mFirstTipsAnimationOut != null) {
                mFirstTipView.startAnimation(mFirstTipsAnimationOut);
            }
        }
        mCurrentClient = client;
        showClientRequestView();
    }

    @Override
    public void onAcceptedClientExited(long sessionID, NioUserInfo client) {
        if (isDestoryed()) {
            return;
        }
        MyLog.d("wzt", "-------------------------- onAcceptedClientExited");
        // Same handling as a kill: close a matching visible prompt, then clean up only accepted
        // clients.
        if (client != null && client.equals(mCurrentClient) && mAcceptClientView.isShown()) {
            hideClientRequestView();
        }
        if (mClientList.remove(client)) {
            removeFriend(client);
        }
    }

    @Override
    public void onCurrentClientExit() {
        if (isDestoryed()) {
            return;
        }
        MyLog.d("wzt", "-------------onCurrentClientExit");
        // The join prompt is hidden only when its accept button is on screen.
        if (mAcceptClientView.isShown()) {
            hideClientRequestView();
        }
    }

    @Override
    public void onShareCircleStopping() {
       
    }

    private void showClientRequestView() {
        // Plays a sound, vibrates and shows the avatar and name. Names longer than 6 characters
        // get a trailing line break and the small text size, e.g. "Alexander" (9 characters) uses
        // the small size; a null nickname becomes empty. A visible exit countdown banner is
        // hidden.
        if (mCurrentClient != null) {
            mSoundManger.playSound(R.raw.dingdong);
            clientViewEnterVibrate();
            mClientTipAvatar.setImageResource(Constants.USER_HEAD_RESOURCE_ID[mCurrentClient.headImageIndex]);
            String name = mCurrentClient.nickName == null ? "" : mCurrentClient.nickName;
            if (name.length() > 6) {
                name += "\n";
                mClientTipRequestText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        mClientTipSmallTextSize);
            } else {
                mClientTipRequestText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        mClientTipNormalTextSize);

            }
            mClientTipRequestText.setText(getString(R.string.qihoo_fc_sending_first_tip_request,
                    name));
            mClientTipView.setVisibility(View.VISIBLE);
            mClientTipView.startAnimation(mClientTipsAnimationIn);
            if (mTimerTipLayout.getVisibility() == View.VISIBLE) {
                mTimerTipLayout.setVisibility(View.GONE);
                mTimerTipLayout.startAnimation(mTimerTipAnimationOut);
            }
        }
    }

    private void clientViewEnterVibrate() {
        try {
            Vibrator vib = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
            // The pattern waits 20 ms, vibrates 100 ms, pauses 50 ms and vibrates 200 ms; -1 means
            // no repeat. Any failure is ignored.
            vib.vibrate(new long[] {
                    20, 100, 50, 200
            }, -1);
        } catch (Exception e) {
        }
    }

    private void initRandom() {
        // Resets all five slots, since -1 is outside 0 to 4.
        changeRandomView(null, -1, 0);
    }

    @Override
    public void onFileReceiveStatusChanged(ShareItem item, int status) {

    }

    @Override
    public void onFileSendStatusChanged(NioUserInfo client, final ShareItem item, int status) {
        if (isDestoryed()) {
            return;
        }
        if (client == null || item == null || item.mFileInfo == null) {
            return;
        }
        // 102: file sent successfully
        if (status == 102) {
            updateClientProgress(client, item);

        }
        Integer clientIndex = mClientIndexMap.get(client);
        if (clientIndex != null) {
            int updateProgress = mUpdateMap.get(client) == null ? 0 : mUpdateMap.get(client);
            changeRandomView(client, mClientIndexMap.get(client), updateProgress);
            if (status == 102) {
                // The thumbnail lookup and the history insert run off the main thread. The
                // thumbnail is matched by the item's full path against a copy of allSharelist.
                final List<SendItem> shareListCopy = allSharelist == null ? null
                        : new ArrayList<SendItem>(allSharelist);
                new Thread() {
                    @Override
                    public void run() {
                        if (shareListCopy != null) {
                            String pathName = item.mFileInfo.sendFileFullPath;
                            if (pathName != null) {
                                for (SendItem sendItem : shareListCopy) {
                                    if (pathName.equals(sendItem.getPathName())) {
                                        item.mFileInfo.sendFileThumbnail = sendItem.getThumbPath();
                                        break;
                                    }
                                }
                            }
                        }
                        // The type is set before HistoryInfo is built from the item.
                        item.mType = 100;
                        mHistoryDBManager.add(new HistoryInfo(item));
                    }
                }.start();
            }
        }
    }

    @Override
    public void onFileReceiveProgress(ShareItem item, int progressValue, int messageType) {

    }

    @Override
    public void onFileSendProgress(NioUserInfo client, ShareItem item, int progressValue) {
        if (isDestoryed()) {
            return;
        }
        if (client == null || item == null || item.mFileInfo == null || progressValue >= 100) {
            return;
        }
        if (!mSendByteMap.containsKey(client)) {
            mSendByteMap.put(client, 0L);
        }
        long sendByte = mSendByteMap.get(client);
        long totalSize = getSendFileSize();
        int percent = totalSize > 0
                ? (int) ((sendByte + item.mFileInfo.fileSize * progressValue / 100) * 100 / totalSize)
                : 0;
        Integer clientIndex = mClientIndexMap.get(client);
        if (clientIndex != null) {
            changeRandomView(client, clientIndex, percent);
        }
    }

    /**
     * Adds the finished file's size to the client's byte total and stores the new percent. With a
     * 300 MB total, finishing files of 100 MB and then 200 MB gives 33 then 100; a zero total
     * gives 100.
     */
    private void updateClientProgress(NioUserInfo client, ShareItem item) {
        if (!mSendByteMap.containsKey(client)) {
            mSendByteMap.put(client, 0L);
        }
        long sendByte = mSendByteMap.get(client);
        sendByte += item.mFileInfo.fileSize;
        mSendByteMap.put(client, sendByte);
        long totalSize = getSendFileSize();
        int progress = totalSize > 0 ? (int) (sendByte * 100 / totalSize) : 100;
        mUpdateMap.put(client, progress);

    }

    private long getSendFileSize() {
        // Recomputed on every call from the manager's current list; null entries are skipped, so
        // an empty list gives 0.
        List<SendItem> itemList = mShareCircleManager.getSendItemList();
        long size = 0;
        for (SendItem sendItem : itemList) {
            if (sendItem != null) {
                size += sendItem.getSize();
            }
        }

        return size;
    }

    @Override
    public void onResourceInfoListChanged(Map<Long, ShareItem> data) {
        // Only the cached size string is refreshed.
        resetSharedSize();

    }

    @Override
    public void onThumbnailReceiveSuccess(ShareItem shareItem) {
    }

    /**
     * One of the five on-screen slots: head image, name, circular progress bar and percent text.
     * fClientInfo is set only through setClientInfo and cleared by resetFriendItem. A tap on a
     * slot that holds a client posts MSG_KILL_CLIENT with that client to the handler.
     */
    static class FriendItem {
        ImageView fHead;
        TextView fName;
        TextView fProT;
        CircleProgressBar fPBar;
        View fContainer;
        NioUserInfo fClientInfo;
        Handler fHandler;

        public FriendItem(View view, Handler handler, Context context) {
            final Resources res = context.getResources();
            fHandler = handler;
            fHead = (ImageView) view.findViewById(R.id.qihoo_fc_img_head);
            fName = (TextView) view.findViewById(R.id.qihoo_fc_name);
            fPBar = (CircleProgressBar) view.findViewById(R.id.qihoo_fc_progressBar);
            fProT = (TextView) view.findViewById(R.id.qihoo_fc_progress_text);
            fContainer = view;
            fPBar.setStroke(res.getDimension(R.dimen.qihoo_fc_friend_head_progress_width));
            fPBar.setColor(res.getColor(R.color.qihoo_fc_head_progress_color));
            fContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object objInfo = fClientInfo;
                    // A null fClientInfo fails instanceof, so taps on empty slots do nothing.
                    if (objInfo instanceof NioUserInfo) {
                        NioUserInfo info = (NioUserInfo) objInfo;
                        Message msg = Message.obtain(fHandler, MSG_KILL_CLIENT);
                        msg.obj = info;
                        msg.sendToTarget();
                    }
                }
            });
        }

        public NioUserInfo getClientInfo() {
            return fClientInfo;
        }

        /**
         * Shows the client and progress and makes the slot visible, but does not store info as the
         * slot's client.
         */
        public void setClientInfoWithProgress(NioUserInfo info, int progress) {
            fName.setText(String.valueOf(info.nickName));
            fHead.setImageResource(Constants.USER_HEAD_RESOURCE_ID[info.headImageIndex]);
            setProgress(progress);
            fContainer.setVisibility(View.VISIBLE);
        }

        public void setClientInfo(NioUserInfo info) {
            fClientInfo = info;
        }

        public ImageView getHeadView() {
            return fHead;

        }

        public void resetFriendItem() {
            // INVISIBLE keeps the slot's layout space, so the other slots do not move.
            fContainer.setVisibility(View.INVISIBLE);
            fClientInfo = null;
        }

        public void setProgress(int progress) {
            // Clamps to 0 to 100 before drawing: 130 shows as 100%, and -5 shows as 0%.
            if (progress > 100) {
                progress = 100;
            } else if (progress < 0) {
                progress = 0;
            }
            fPBar.setProgress(progress);
            fProT.setText(String.valueOf(progress) + '%');
        }
    }

    @Override
    public void sdcardEject(boolean mouted) {
        // The toast appears whatever the mounted flag says.
        ToastUtils.showToast(this, R.string.qihoo_fc_sdcard_ejected);
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages arriving after destruction are dropped, including delayed countdown ticks and
        // create retries.
        if (isDestoryed()) {
            return;
        }
        switch (msg.what) {
            case MSG_KILL_CLIENT:
                if (msg.obj instanceof NioUserInfo) {
                    killClient((NioUserInfo) msg.obj);
                }
                break;
            case MSG_CREATE_CIRCLE:
                if (mShareCircleManager != null) {
                    MyLog.e("SendingActivity: MSG_CREATE_CIRCLE=== state="
                            + mShareCircleManager.getStateStr());
                    // Nothing is created while the manager state is 3.
                    if (mShareCircleManager.getState() != 3) {
                        // wait until the thumbnail threads have finished
                        if (thumbnailReady) {
                            // The pending flag is raised before the request, so a stop reported
                            // during creation is ignored by onShareCircleStopped.
                            mIsPendingCreateAp = true;
                            clearAllFriends();
                            createCircle();
                            updateUI(SUCCESS_CREATE_WIFI_AP);
                        } else {
                            mHandler.sendEmptyMessageDelayed(MSG_CREATE_CIRCLE, 200);
                        }
                    }
                }
                break;
            case MSG_HIDEN_WEB_SHARE_TIPS:
                mWebShareTips.setVisibility(View.GONE);
                break;
            case MSG_TIMER_FOR_EXIT:
                // Ticks once a second while more than one second remains; the final tick performs
                // the same full stop as the quit dialogs and finishes.
                if (mTimerForExit > 1) {
                    --mTimerForExit;
                    mTimerTipTextView.setText(String.format(mTimerTipStr, mTimerForExit));
                    mHandler.sendEmptyMessageDelayed(MSG_TIMER_FOR_EXIT, 1000);
                } else {
                    stopTimerForCloseAP();
                    ShareCircleNotificationManager.sendCreateShareCircleNotificationBroadcast(this);
                    if (mShareCircleManager != null) {
                        mShareCircleManager.removeCreatorListener(SendingActivity.this);
                        mShareCircleManager.removeTransferListener(SendingActivity.this);
                        mShareCircleManager.stopShareCircleAp(true, true, true);
                        mShareCircleManager = null;
                    }
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private void hideClientRequestView() {
        // Clearing the current client makes later accept and reject taps ignore this prompt.
        mCurrentClient = null;
        mClientTipView.setVisibility(View.GONE);
        mClientTipView.startAnimation(mClientTipsAnimationOut);
    }

}
