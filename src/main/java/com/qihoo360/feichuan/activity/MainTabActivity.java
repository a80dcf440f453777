package com.qihoo360.feichuan.activity;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.gson.Gson;
import com.qihoo.sdk.report.QHStatAgentProxy;
import com.qihoo360.feichuan.FastTransferApplication;
import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.activity.fragment.AppFragment;
import com.qihoo360.feichuan.activity.fragment.FileFragment;
import com.qihoo360.feichuan.activity.fragment.ImageFragment2;
import com.qihoo360.feichuan.activity.fragment.MusicFragment;
import com.qihoo360.groupshare.fragment.ShareContentItemClicked;
import com.qihoo360.feichuan.activity.fragment.VideoFragment;
import com.qihoo360.feichuan.datatransfer.DataTransferCenter;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.engine.SettingCenter;
import com.qihoo360.feichuan.engine.UserCenter;
import com.qihoo360.feichuan.fab.FloatMenu;
import com.qihoo360.feichuan.fab.FloatMenuItem;
import com.qihoo360.feichuan.fab.MenuAdapter;
import com.qihoo360.feichuan.model.QrInfo;
import com.qihoo360.feichuan.model.User;
import com.qihoo360.feichuan.model.UserTotalProgress;
import com.qihoo360.feichuan.services.FeichuanTransferService;
import com.qihoo360.feichuan.ui.engine.SystemBarTintManager;
import com.qihoo360.feichuan.update.SoftItem;
import com.qihoo360.feichuan.update.UpdateRequest;
import com.qihoo360.feichuan.update.UpdateSelfActivity;
import com.qihoo360.feichuan.util.OSUtils;
import com.qihoo360.feichuan.util.SDCardUtils;
import com.qihoo360.feichuan.util.Utils;
import com.qihoo360.feichuan.util.ViewUtil;
import com.qihoo360.feichuan.wifi.IWifiAP;
import com.qihoo360.feichuan.wifi.WifiAPHelper;
import com.qihoo360.feichuan.zxing.android.CaptureActivity;
import com.qihoo360.qiku.android.tab.tabanimation.ScrollTabPageIndicator;
import com.qihoo360.qikulog.Log;
import com.qihoo360.xysdk.httpd.server.NanoHTTPServer;
import com.qihoo360.xysdk.wifi.dao.ApShareCircleInfo;
import com.qihoo360.xysdk.wifi.util.SSIDInfo;
import com.qihoo360.xysdk.wifi.util.WifiSSIDNameCodec;
import com.dalrira.android.app.QKAlertDialog;
import com.dalrira.android.app.QKAlertDialog.Builder;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Implements the callbacks that onCreate registers; the two DataTransferCenter registrations are
 * removed again in onDestroy, so callbacks can arrive at any point between those two lifecycle
 * steps and must tolerate views being in either toolbar layout.
 */
public class MainTabActivity extends FragmentActivity implements
        OnClickListener, ShareContentItemClicked,
        DataTransferCenter.DataTransferCallBack, DataCenter.DataCenterFileCountCallBack,
        DataTransferCenter.SendOrRecvFileProgressCallback {
    /**
     * Launcher broadcast actions: addShortcut sends the install action and removeShortcut the
     * uninstall action, each carrying a shortcut name and a launch intent.
     */
    public static final String ACTION_ADD_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    public static final String ACTION_REMOVE_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";
    private static final String TAG = "MainTabActivity";

    private ViewPager viewPager;
    private Button senddbutton = null;
    private RelativeLayout sendtoolbar = null;
    private RelativeLayout groupMemberList = null;

    private ImageView historyButton = null;

    private RelativeLayout menuButton = null;

    private TextView selectedbutton = null;
    private Button websharebutton = null;
    private ImageView main_receivedbutton = null;
    private Button main_scan_qt = null;
    private ImageView choose_bar = null;
    private RelativeLayout connect_group_bar = null;
    private Button breakConnectButton = null;

    private FileFragment fileFragment;
    private ImageView redPoint;
    private ProgressBar totalProgressBar;

    /**
     * Tab titles in pager order; TestAdapter.getCount returns this list's size and getItem must
     * map the same positions, so index 4 here is the file tab that onResume jumps to.
     */
    private List<String> mTabList = new ArrayList<String>();

    private GridView connectUserGridView;
    private ConnectUserGridViewAdapter connectUserGridViewAdapter;

    private ScrollTabPageIndicator mScrollTabPageIndicator;

    /**
     * Frame animation of the history icon: started when sending or receiving begins, and reset to
     * frame 0 and stopped in startToDisconnect and showSuccessView.
     */
    private AnimationDrawable historyAnimationDrawable;

    private FloatMenu mFloatMenu;
    private ImageView userImage;

    /**
     * Holds the last dialog built by displayFrameworkBugMessageAndExit.
     */
    private QKAlertDialog alertDialog;
    /**
     * Shared by the shortcut prompts and the re-download prompt; only the most recently created
     * one is tracked, and startToDisconnect dismisses it if it is still showing.
     */
    private QKAlertDialog continueDialog;

    private LayoutInflater inflate;

    private Vibrator mVibrator;

    /**
     * Set to null after every unregister so onDestroy, exit and the receiver itself do not
     * unregister the same receiver twice, which would throw IllegalArgumentException.
     */
    private DownLoadCompleteReceiver completeReceiver;
    int screenWidth = 0;

    private ViewGroup mContainer;
    private WifiManager mWifiManager;

    private static final int TAKE_PHOTO_REQUEST_CODE = 1;
    /**
     * Request code for CaptureActivity; onActivityResult only parses scan content for this code
     * together with RESULT_OK.
     */
    private final static int REQUEST_CODE_SCAN = 3;

    /**
     * Receives the result of UpdateRequest.itDoInternet started in onCreate; parses the JSON reply
     * and either prepares a silent-update item or opens UpdateSelfActivity when the server's
     * versionCode is higher than the installed one.
     */
    UpdateRequest.IHandleUpdateResultListener iHandlerResult = new UpdateRequest.IHandleUpdateResultListener() {

        public void onResult(String methodString, String objJsonStr) {
            try {
                Log.e(TAG, objJsonStr);

                JSONObject json = new JSONObject(objJsonStr);

                // A reply with two or fewer keys is treated as carrying no update data and is
                // ignored without touching hasNewVersion.
                if (json.length() > 2) {
                    boolean apkUpdate;
                    if (json.has("update")) {
                        apkUpdate = json.getBoolean("update");
                        // If this local test file exists the check continues even when "update" is
                        // false; otherwise "update" false clears hasNewVersion and stops, and
                        // "update" true continues to the field checks below.
                        String path = "/data/data/com.qihoo360.feichuan/files/updateTest.xml";
                        File file = new File(path);
                        if (file.exists()) {
                            Log.i(TAG, "file=" + file.getAbsolutePath());
                        } else if (!apkUpdate) {
                            DataCenter.getInstance().hasNewVersion = false;
                            Log.i(TAG, "[json][update][false]");
                            return;
                        }
                    } else {
                        Log.e(TAG, "[json][Not Have][update]");
                        return;
                    }
                    String apkUrl = "";
                    int apkVersionCode = 0;
                    String apkVersionName = "";
                    // Default of 20971520 bytes (20 × 1024 × 1024, 20 MiB); it is always replaced
                    // because a missing appSize ends the check below.
                    long apkSize = 20971520;
                    String apkUpdateLog = "";
                    String apkUpdateLogEng = "";
                    String apkUpdateLogTW = "";
                    String apkMd5 = "";
                    boolean apkSilenceUpdate = false;
                    String apkName = "";
                    String apkIconUrl = "";

                    if (json.has("apkUrl")) {
                        apkUrl = json.getString("apkUrl");
                    } else {
                        Log.e(TAG, "[json][Not Have][apkUrl]");
                        return;
                    }

                    if (json.has("versionCode")) {
                        apkVersionCode = json.getInt("versionCode");
                    } else {
                        Log.e(TAG, "[json][Not Have][versionCode]");
                        return;
                    }

                    if (json.has("versionName")) {
                        apkVersionName = json.getString("versionName");
                    } else {
                        Log.e(TAG, "[json][Not Have][versionName]");
                        return;
                    }

                    if (json.has("appSize")) {
                        apkSize = json.getLong("appSize");
                    } else {
                        Log.e(TAG, "[json][Not Have][appSize]");
                        return;
                    }

                    // Only "updateLog" is tested; if the English or TW variant is absent,
                    // getString throws JSONException and the outer catch ends the whole check.
                    if (json.has("updateLog")) {
                        apkUpdateLog = json.getString("updateLog");
                        apkUpdateLogEng = json.getString("updateLogEng");
                        apkUpdateLogTW = json.getString("updateLogTW");
                    } else {
                        Log.e(TAG, "[json][Not Have][updateLog]");
                        return;
                    }

                    if (json.has("silenceUpdate")) {
                        apkSilenceUpdate = json.getBoolean("silenceUpdate");
                    } else {
                        Log.e(TAG, "[json][Not Have][silenceUpdate]");
                        return;
                    }

                    // appName is the one optional field: a missing name only logs and leaves
                    // apkName empty, which the silent branch replaces with the app_name string.
                    if (json.has("appName")) {
                        apkName = json.getString("appName");
                    } else {
                        Log.e(TAG, "[json][Not Have][apkName]");
                    }

                    if (json.has("apkIconUrl")) {
                        apkIconUrl = json.getString("apkIconUrl");
                    } else {
                        Log.e(TAG, "[json][Not Have][apkIconUrl]");
                        return;
                    }

                    int _versionCode = Utils.getAppVersionInfor(
                            MainTabActivity.this).versionCode;

                    Log.i(TAG, "[MyVersionCode]" + _versionCode);

                    // Read without a has() check, so a reply lacking md5 throws here and the outer
                    // catch abandons the update.
                    apkMd5 = json.getString("md5");

                    // A silent update wins over the interactive path whenever the server version
                    // is newer; this branch only fills a SoftItem and does not open
                    // UpdateSelfActivity or set hasNewVersion.
                    if (apkSilenceUpdate && _versionCode < apkVersionCode) {
                        SoftItem item = new SoftItem();
                        item.appdownurl = apkUrl;
                        item.versionCode = apkVersionCode + "";
                        item.versionName = apkVersionName;
                        item.appMd5 = apkMd5;
                        item.fileSize = apkSize;
                        item.pkgname = "com.qihoo360.transfer";
                        item.title = apkName;
                        item.flashIconUrl = apkIconUrl;
                        if (TextUtils.isEmpty(item.title)) {
                            item.title = getString(R.string.app_name);
                        }
                    } else if (_versionCode < apkVersionCode) {
                        DataCenter.getInstance().hasNewVersion = true;
                        Intent intent = new Intent();
                        intent.setClass(MainTabActivity.this,
                                UpdateSelfActivity.class);
                        intent.putExtra("versionCode", apkVersionCode + "");
                        intent.putExtra("versionName", apkVersionName);
                        intent.putExtra("fileSize", apkSize);
                        intent.putExtra("updateLog", apkUpdateLog);
                        intent.putExtra("updateLogEng", apkUpdateLogEng);
                        intent.putExtra("updateLogTW", apkUpdateLogTW);
                        intent.putExtra("downUrl", apkUrl);
                        intent.putExtra("appMd5", apkMd5);
                        intent.putExtra("appName", apkName);
                        intent.putExtra("apkIconUrl", apkIconUrl);

                        MainTabActivity.this.startActivity(intent);
                    }
                }

            } catch (Exception e) {
                // Any parse or type error in the reply is logged and swallowed, leaving
                // hasNewVersion as it was.
                Log.e(TAG, "[Result][Exception]" + e);
            }
        }

    };

    /**
     * Created during field initialisation, so it runs on the thread that constructs the activity,
     * the main thread; it also runs the runnables posted by the animations and the share-files
     * poll.
     */
    private Handler mHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            // Delivered 2000 ms after the first back press; clearing isExit means a second press
            // after that window shows the toast again instead of exiting.
            case MSG_EXIT_DELAYED:
                isExit = false;
                break;
            // Progress messages are posted 2000 ms after a peer reaches 100%, giving the last
            // bytes time to settle before the summary toast.
            case MSG_SHOW_SEND_PROGRESS: {
                UserTotalProgress userTotalProgress = (UserTotalProgress) msg.obj;
                showSuccessView(true, userTotalProgress);
            }
                break;
            case MSG_SHOW_DOWN_PROGRESS: {
                UserTotalProgress userTotalProgress = (UserTotalProgress) msg.obj;
                showSuccessView(false, userTotalProgress);
            }
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tab titles are added in the order TestAdapter expects: apps, images, videos, music,
        // files.
        setContentView(R.layout.activity_moretab);
        this.setStatusBarTransparent();
        setDarkStatusIcon(true);
        mTabList.add(getString(R.string.app));
        mTabList.add(getString(R.string.image));
        mTabList.add(getString(R.string.vedio));
        mTabList.add(getString(R.string.music));
        mTabList.add(getString(R.string.file));
        // ReceivedActivity reads this page index: 0 is used by the received button and 1 by the
        // history button and by the automatic first-transfer jump.
        FastTransferApplication.getInstance().setShowWhichRecvPage(0);
        // 初始化控件
        viewPager = (ViewPager) findViewById(R.id.moretab_viewPager);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
        sendtoolbar = (RelativeLayout) findViewById(R.id.moretab_sendbar);

        mContainer = (ViewGroup) findViewById(R.id.qihoo_fc_share_container);

        connectUserGridView = (GridView) findViewById(R.id.connectuser_gridlist);
        connectUserGridViewAdapter = new ConnectUserGridViewAdapter(this);
        connectUserGridView.setAdapter(connectUserGridViewAdapter);

        totalProgressBar = (ProgressBar) findViewById(R.id.transfer_total_pb);
        totalProgressBar.setVisibility(View.GONE);

        groupMemberList = (RelativeLayout) findViewById(R.id.groupMemberList);
        choose_bar = (ImageView) findViewById(R.id.choose_bar);
        connect_group_bar = (RelativeLayout) findViewById(R.id.connect_group_bar);
        // An empty listener still makes the bar clickable, so touches on it are consumed instead
        // of reaching the views behind it.
        connect_group_bar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        historyButton = (ImageView) findViewById(R.id.history);
        historyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 1 opens ReceivedActivity on the history view, unlike main_receivedbutton
                // below which uses page 0.
                FastTransferApplication.getInstance().setShowWhichRecvPage(1);
                MainTabActivity.this.startActivity(new Intent(
                        getApplicationContext(), ReceivedActivity.class));
            }
        });

        // The drawable is set before being read back so the cast returns this animation; the
        // resource must be an animation-list or the cast fails.
        historyButton.setImageResource(R.drawable.history_icon_anim);
        historyAnimationDrawable = (AnimationDrawable) historyButton
                .getDrawable();

        menuButton = (RelativeLayout) findViewById(R.id.main_menu);
        userImage = (ImageView) findViewById(R.id.main_menu_img);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainTabActivity.this.startActivity(new Intent(
                        MainTabActivity.this, MenuActivity.class));
            }
        });

        selectedbutton = (TextView) findViewById(R.id.selectedbutton);
        selectedbutton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the chosen-file list only when something is selected; with a zero count
                // the tap does nothing.
                if (DataCenter.getInstance().currentSelectedFileCount > 0)
                    MainTabActivity.this
                            .startActivity(new Intent(
                                            MainTabActivity.this
                                                    .getApplicationContext(),
                                    ChoosenFileActivity.class));
            }
        });

        websharebutton = (Button) findViewById(R.id.websharebutton);
        websharebutton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainTabActivity.this
                        .getApplicationContext(), WebShareFileActivity.class);
                intent.putExtra("type", "file");
                MainTabActivity.this.startActivity(intent);
            }
        });


        main_receivedbutton = (ImageView) findViewById(R.id.main_received);
        main_receivedbutton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FastTransferApplication.getInstance().setShowWhichRecvPage(0);
                MainTabActivity.this.startActivity(new Intent(
                        getApplicationContext(), ReceivedActivity.class));
            }
        });

        main_scan_qt = (Button) findViewById(R.id.main_scan_qt);
        main_scan_qt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Start Scan QR");

                // Resets the accumulated session time before joining by QR; showSuccessView adds
                // each finished transfer's seconds to it.
                DataCenter.getInstance().totalTime = 0;
                goSearchGroupByQR();

            }
        });

        breakConnectButton = (Button) findViewById(R.id.breakConnect);
        breakConnectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showBreakDialog();
            }
        });

        redPoint = (ImageView) findViewById(R.id.history_redpoint);
        mScrollTabPageIndicator = (ScrollTabPageIndicator) findViewById(R.id.srcollindicator);
        // The adapter must be set before the indicator is bound, because setViewPager reads the
        // pager's adapter for the titles.
        viewPager.setAdapter(new TestAdapter(getSupportFragmentManager()));
        mScrollTabPageIndicator.setViewPager(viewPager);
        mScrollTabPageIndicator.setTextSize(14);


        // With five tabs, a limit of 5 keeps every tab's fragment view alive, so switching tabs
        // does not reload lists or drop selections.
        viewPager.setOffscreenPageLimit(5);
        senddbutton = (Button) findViewById(R.id.sendbutton);
        senddbutton.setOnClickListener(this);
        // Registers this activity for connection, progress and file-count events; from here on the
        // callbacks below may fire.
        DataTransferCenter.getInstance().addDataTransferCallBack(this);
        DataCenter.getInstance().setDataCenterFileCountCallBack(this);
        DataTransferCenter.getInstance().addSendOrRecvFileProgressCallback(
                this);
        // The guide flag defaults to true, and onResume opens AppGuideActivity on every resume
        // while DataCenter.showGuide stays true.
        SharedPreferences user = getSharedPreferences("showAppGuide.xml", 0);
        DataCenter.getInstance().showGuide = user.getBoolean("show", true);

        mVibrator = (Vibrator) getApplication().getSystemService(
                VIBRATOR_SERVICE);
        // Saves the Wi-Fi state before anything changes it, so disConnectAll can restore it after
        // a session.
        WifiAPHelper.getInstance()
                .getIWifiAPInstance(getApplicationContext()).saveWifiState();

        // Starts the asynchronous update check; the reply arrives in iHandlerResult.
        UpdateRequest.itDoInternet(iHandlerResult);

        completeReceiver = new DownLoadCompleteReceiver();
        // Listens for DownloadManager completions so a finished self-update download can be handed
        // to the installer.
        registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));


        // The float menu button toggles the create/join/share menu.
        choose_bar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFloatMenu();
            }
        });

    }


    /**
     * Request codes for the location-settings screen; onActivityResult uses them to re-run the QR
     * or the join flow the user started.
     */
    private final static int GPS_RESULT_CODE_QR = 36001;
    private final static int GPS_RESULT_CODE_SH = 36002;

    /**
     * what values for mHander messages.
     */
    private static final int MSG_EXIT_DELAYED = 1001;
    private static final int MSG_SHOW_SEND_PROGRESS = 1002;
    private static final int MSG_SHOW_DOWN_PROGRESS = 1003;


    private void installSelf() {
        unregisterReceiver(completeReceiver);
    }


    /**
     * On API 23 and later sets or clears SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which gives dark or
     * light status-bar icons; on older releases the call has no effect.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setDarkStatusIcon(boolean bDark) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                int vis = decorView.getSystemUiVisibility();
                if (bDark) {
                    vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(vis);
            }
        }
    }


    /**
     * On API 21 and later the window draws the status bar background itself in common_nav_color
     * with content laid out under it; older releases use translucent bars with
     * SystemBarTintManager painting the same color behind them.
     */
    private void setStatusBarTransparent() {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.common_nav_color));
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setTintResource(R.color.common_nav_color);
            tintManager.setNavigationBarTintEnabled(true);
            tintManager.setNavigationBarTintResource(R.color.common_nav_color);
        }
    }

    /**
     * Converts dp to pixels with the current display metrics, truncating; e.g. 24 dp at density
     * 2.0 gives 48.
     */
    private int dipToPix(float dip) {
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources()
                .getDisplayMetrics());
        return size;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !onceOpenWifi) {
            onceOpenWifi = true;
            mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            try {
                if (mWifiManager != null) {
                    // The scan results are requested but not used.
                    mWifiManager.getScanResults();
                }
                // isDualBandSupported is called by reflection; if lookup or invocation fails,
                // support5g keeps its previous value and only a log line is written.
                Class<?> cls = Class.forName("android.net.wifi.WifiManager");
                Method method = cls.getMethod("isDualBandSupported");
                Object invoke = method.invoke(mWifiManager);
                DataCenter.getInstance().support5g = (Boolean) invoke;
            } catch (Exception e) {
                Log.e(TAG, "检测支持5Gwifi失败：" + e.getLocalizedMessage());
            }
            try {
                // Requests Wi-Fi on; a false return shows a toast, and any exception, including a
                // null manager, is caught and printed.
                boolean isOpen = mWifiManager.setWifiEnabled(true);
                if (!isOpen) {
                    Toast.makeText(MainTabActivity.this, "wifi open error", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Guard for onWindowFocusChanged so focus changes after the first do not re-enable Wi-Fi.
     */
    private boolean onceOpenWifi = false;

    /**
     * Refreshes layout and avatar on every resume; if another app shared files in, switches to the
     * file tab (index 4) and starts polling until the file fragment can open them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        QHStatAgentProxy.onResume(this);
        isOnPause = false;
        if (DataCenter.getInstance().getFromShareFiles().size() > 0) {
            viewPager.setCurrentItem(4, true);
            mHander.post(mSelectShareFilesRunable);
        }
        checkShowWhat();
        setMenuUserIcon();

        if (DataCenter.getInstance().showGuide) {
            startGuidePage();
        }

        // Shortcut handling runs once per activity instance. hasLanchIcon starts true and is not
        // reassigned in this class, so this path removes the shortcut; the else branch holds the
        // prompt logic.
        if (!hasOnce) {
            int times = readSharedShortCut();
            hasOnce = true;
            if (hasLanchIcon) {
                removeShortcut(getString(R.string.app_name));
            } else {
                boolean hasIcon = hasShortcut(getString(R.string.app_name));
                // Prompt counter: 0 or 1 shows the ask dialog, 2 adds the shortcut and just
                // informs, 3 or more stops prompting. E.g. launches with counts 0, 1, 2 give ask,
                // ask, auto-add.
                if (!hasIcon && times < 3) {
                    if (times == 2) {
                        showNoConfrimCreateShortcutDialog();
                    } else {
                        showCreateShortcutDialog();
                    }
                    // The count is bumped as soon as the non-blocking dialog is shown; accepting
                    // later writes 3, which overrides this value and ends the prompts.
                    writeSharedShortCut(readSharedShortCut() + 1);
                }
            }
        }
    }

    private int size = 5;

    /**
     * Persisted prompt counter in show_shortcut_dialog.xml; reads 0 when it has never been
     * written.
     */
    public int readSharedShortCut() {
        SharedPreferences sp = getSharedPreferences("show_shortcut_dialog.xml", Context.MODE_PRIVATE);
        int currentStatus = sp.getInt("shortcut", 0);

        return currentStatus;
    }

    /**
     * Stores the counter synchronously with commit so it is on disk before the next resume reads
     * it.
     */
    public void writeSharedShortCut(int currentStatus) {
        SharedPreferences user = getSharedPreferences("show_shortcut_dialog.xml", 0);
        Editor editor = user.edit();
        editor.putInt("shortcut", currentStatus);
        editor.commit();
    }

    /**
     * Declining does nothing more, so the counter bump in onResume is all that advances toward the
     * automatic case.
     */
    private void showCreateShortcutDialog() {
        Builder builder = new Builder(this);
        builder.setTitle(getString(R.string.prompt), Gravity.CENTER);
        builder.setMessage(String.format(getString(R.string.create_shortcut_message)));
        builder.setNegativeButton(getString(R.string.no), null);
        // Accepting writes 3 so onResume never prompts again.
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addShortcut(getString(R.string.app_name));
                writeSharedShortCut(3);
            }
        });
        continueDialog = builder.create();
        continueDialog.show();
    }

    /**
     * Adds the shortcut before showing the dialog, so the dialog only informs the user; tapping
     * the button only stores 3.
     */
    private void showNoConfrimCreateShortcutDialog() {
        addShortcut(getString(R.string.app_name));
        Builder builder = new Builder(this);
        builder.setTitle(getString(R.string.prompt), Gravity.CENTER);
        builder.setMessage(String.format(getString(R.string.create_shortcut_message_yes)));
        builder.setPositiveButton(getString(R.string.iknow), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                writeSharedShortCut(3);
            }
        });
        continueDialog = builder.create();
        continueDialog.show();
    }

    private void startGuidePage() {
        Intent intent = new Intent();
        intent.setClass(this, AppGuideActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.guide_with_alpha_anim_in, 0);
    }

    /**
     * Maps self icon ids "d1" to "d7" to avatar drawables; any other value keeps qihoo_fc_head_0,
     * which is set first as the default.
     */
    private void setMenuUserIcon() {
        User userInfo = UserCenter.getInstance().getSelf();

        userImage.setImageResource(R.drawable.qihoo_fc_head_0);
        if (userInfo.userIcon.equals("d1")) {
            userImage.setImageResource(R.drawable.qihoo_fc_head_1);
        } else if (userInfo.userIcon.equals("d2")) {
            userImage.setImageResource(R.drawable.qihoo_fc_head_2);
        } else if (userInfo.userIcon.equals("d3")) {
            userImage.setImageResource(R.drawable.qihoo_fc_head_3);
        } else if (userInfo.userIcon.equals("d4")) {
            userImage.setImageResource(R.drawable.qihoo_fc_head_4);
        } else if (userInfo.userIcon.equals("d5")) {
            userImage.setImageResource(R.drawable.qihoo_fc_head_5);
        } else if (userInfo.userIcon.equals("d6")) {
            userImage.setImageResource(R.drawable.qihoo_fc_head_6);
        } else if (userInfo.userIcon.equals("d7")) {
            userImage.setImageResource(R.drawable.qihoo_fc_head_7);
        }
    }


    /**
     * Checks whether this app's own package holds the permission, using PackageManager rather than
     * the context check methods.
     */
    public static boolean checkPermission(Context context, String permission) {
        boolean result = false;
        PackageManager pm = context.getPackageManager();
        if (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            result = true;
        }
        return result;
    }

    /**
     * Central layout switch, called by nearly every callback. Order matters: the connection check
     * runs first, then a non-empty selection hides choose_bar and shows the send bar even when no
     * peer is connected.
     */
    private void checkShowWhat() {
        if (DataCenter.getInstance().showRedPoint) {
            redPoint.setVisibility(View.VISIBLE);
        } else {
            redPoint.setVisibility(View.GONE);
        }

        // Once a peer is connected the web-share button is hidden; nothing in this method shows it
        // again.
        if (UserCenter.getInstance().userList.size() > 0) {
            websharebutton.setVisibility(View.GONE);
        }

        // Connected layout: member grid and send bar visible, scan, received and float-menu
        // buttons hidden, and the grid rebuilt from UserCenter.
        if (UserCenter.getInstance().userList != null && UserCenter.getInstance().userList.size() > 0) {
            choose_bar.setVisibility(View.GONE);
            connect_group_bar.setVisibility(View.VISIBLE);
            main_receivedbutton.setVisibility(View.GONE);
            main_scan_qt.setVisibility(View.GONE);
            sendtoolbar.setVisibility(View.VISIBLE);
            groupMemberList.setVisibility(View.VISIBLE);
            connectUserGridViewAdapter.updateList();
        } else {
            // While paused, choose_bar stays hidden even when unconnected, matching what onPause
            // set.
            if (isOnPause) {
                choose_bar.setVisibility(View.GONE);
            } else {
                choose_bar.setVisibility(View.VISIBLE);
            }
            connect_group_bar.setVisibility(View.GONE);
            main_receivedbutton.setVisibility(View.VISIBLE);
            main_scan_qt.setVisibility(View.VISIBLE);
            groupMemberList.setVisibility(View.GONE);
            sendtoolbar.setVisibility(View.GONE);
        }
        // selectedbutton's selected state follows whether any file is chosen.
        if (DataCenter.getInstance().currentSelectedFileCount > 0) {
            selectedbutton.setSelected(true);
            choose_bar.setVisibility(View.GONE);
            sendtoolbar.setVisibility(View.VISIBLE);
        } else {
            selectedbutton.setSelected(false);
        }
        updateTotalProgress();
    }

    private boolean hasLanchIcon = true;

    private boolean hasOnce = false;

    /**
     * Toggles the float menu: an open menu (nonzero state) is hidden, otherwise a fresh FloatMenu
     * is built and shown. Returns false only for fewer than two items, which getMenuItemList never
     * yields with its three entries.
     */
    private boolean showFloatMenu() {
        ArrayList<FloatMenuItem> menuItemList = getMenuItemList();
        if (menuItemList != null && menuItemList.size() > 1) {
            // Each opening creates a new FloatMenu, so mFloatMenu always refers to the latest one,
            // which the item handlers hide.
            if (mFloatMenu != null && mFloatMenu.getFloatMenuState() != 0) {
                mFloatMenu.hideFloatMenu();
            } else {
                mFloatMenu = new FloatMenu(this);
                mFloatMenu.setAdapter(new FloatImageButtonAdapter(menuItemList));
                mFloatMenu.showFloatMenu();
            }
            return true;
        }
        return false;
    }

    /**
     * Three entries, create group, join group and share the app, whose view ids are the cases both
     * click handlers switch on.
     */
    private ArrayList<FloatMenuItem> getMenuItemList() {
        ArrayList<FloatMenuItem> menuItemList = new ArrayList<FloatMenuItem>();
        menuItemList.add(FloatMenuItem.getMenuItem(R.id.choose_create, R.string.createGroup, 0, R.drawable.fab_create));
        menuItemList.add(FloatMenuItem.getMenuItem(R.id.choose_jion, R.string.joinGroup, 0, R.drawable.fab_join));
        menuItemList.add(FloatMenuItem.getMenuItem(R.id.share_erweima, R.string.shareFeichuanForOther, 0, R.drawable.fab_shareself));
        return menuItemList;
    }

    /**
     * Supplies the float menu's item views. The image-button listener in getMenuItem and the one
     * from onMenuItemClick run the same switch, so a change to one branch must be copied to the
     * other.
     */
    private class FloatImageButtonAdapter extends MenuAdapter {
        List<FloatMenuItem> menuItemList;

        public FloatImageButtonAdapter(List<FloatMenuItem> menuItemList) {
            this.menuItemList = menuItemList;
        }

        @Override
        public int getCount() {
            return menuItemList.size();
        }

        @Override
        public int getItemId(int position) {
            return menuItemList.get(position).getId();
        }

        @Override
        public View getMenuItem(int position) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.fab_item, null);
            TextView text = (TextView) view.findViewById(R.id.menu_text);
            ImageButton menu = (ImageButton) view.findViewById(R.id.menu_image);
            menu.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position tag is set further down before the view is returned, so it is
                    // present by the time a click arrives.
                    int pos = (Integer) v.getTag();
                    FloatMenuItem item = menuItemList.get(pos);
                    switch (item.getId()) {
                        case R.id.choose_create:
                            mFloatMenu.hideFloatMenu();
                            DataCenter.getInstance().totalTime = 0;
                            // With a VPN active, creating or joining a group is refused with a
                            // toast; the menu has already been hidden.
                            if (Utils.isVpnUsed()) {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.vpnMessage), Toast.LENGTH_SHORT).show();
                                Log.e("[isVpnUsed]", "[gotoReceive]>>>>>>>>>>>>>>>isVpnUsed>>>>>>>>>true");
                                break;
                            }
                            startActivity(new Intent(getApplicationContext(), CreateGroupActivity.class));
                            break;
                        case R.id.choose_jion:
                            mFloatMenu.hideFloatMenu();
                            if (Utils.isVpnUsed()) {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.vpnMessage), Toast.LENGTH_SHORT).show();
                                Log.e("[isVpnUsed]", "[gotoReceive]>>>>>>>>>>>>>>>isVpnUsed>>>>>>>>>true");
                                break;
                            }
                            goSearchGroupBySH();
                            break;
                        case R.id.share_erweima:
                            mFloatMenu.hideFloatMenu();
                            Intent intent = new Intent();
                            intent.setClass(MainTabActivity.this, ShareInstallActivity.class);
                            startActivity(intent);
                            break;
                        default:
                            break;
                    }
                }
            });

            // The tag stores the list index that the click handler above reads back.
            FloatMenuItem item = menuItemList.get(position);
            menu.setTag(Integer.valueOf(position));
            text.setText(item.getMenuText());
            menu.setImageResource(item.getImageRes());
            menu.setBackgroundResource(item.getImageBg());
            return view;
        }

        /**
         * Returns a listener keyed on the view id instead of the position tag; its behaviour
         * matches getMenuItem's handler.
         */
        @Override
        public OnClickListener onMenuItemClick(final int viewId) {
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (viewId) {
                        case R.id.choose_create:
                            mFloatMenu.hideFloatMenu();
                            DataCenter.getInstance().totalTime = 0;
                            if (Utils.isVpnUsed()) {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.vpnMessage), Toast.LENGTH_SHORT).show();
                                Log.e("[isVpnUsed]", "[gotoReceive]>>>>>>>>>>>>>>>isVpnUsed>>>>>>>>>true");
                                break;
                            }
                            startActivity(new Intent(getApplicationContext(), CreateGroupActivity.class));
                            break;
                        case R.id.choose_jion:
                            mFloatMenu.hideFloatMenu();
                            if (Utils.isVpnUsed()) {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.vpnMessage), Toast.LENGTH_SHORT).show();
                                Log.e("[isVpnUsed]", "[gotoReceive]>>>>>>>>>>>>>>>isVpnUsed>>>>>>>>>true");
                                break;
                            }
                            goSearchGroupBySH();
                            break;
                        case R.id.share_erweima:
                            mFloatMenu.hideFloatMenu();
                            Intent intent = new Intent();
                            intent.setClass(MainTabActivity.this, ShareInstallActivity.class);
                            startActivity(intent);
                            break;
                        default:
                            break;
                    }
                }
            };
            return listener;
        }
    }

    /**
     * Removes every flying-icon copy from the overlay container; the animations reschedule it so
     * it runs 700 ms after the latest animation starts.
     */
    private Runnable mClearImageRunnable = new Runnable() {
        @Override
        public void run() {
            mContainer.removeAllViews();
        }
    };

    /**
     * Re-posts itself every 200 ms until the file fragment exists and has finished loading, then
     * opens the folder of the first shared path with all shared paths. It stops once the share
     * list is empty.
     */
    private Runnable mSelectShareFilesRunable = new Runnable() {
        @Override
        public void run() {
            if (DataCenter.getInstance().getFromShareFiles().size() > 0) {
                if (fileFragment != null) {
                    if (fileFragment.pageLoadEnd) {
                        List<String> paths = DataCenter.getInstance().getFromShareFiles();
                        File file = null;
                        if (paths.size() > 0) {
                            String path = paths.get(0);
                            file = new File(path);
                        }
                        // If the first shared file no longer exists nothing is opened and no retry
                        // is posted.
                        if (file != null && file.exists()) {
                            fileFragment.goFolderWithPath(file.getParent(), DataCenter.getInstance().getFromShareFiles());
                        }
                    } else {
                        // The fragment is still loading; check again in 200 ms.
                        mHander.postDelayed(mSelectShareFilesRunable, 200);
                    }
                } else {
                    mHander.postDelayed(mSelectShareFilesRunable, 200);
                }
            }
        }
    };

    /**
     * True until the first item animation, which targets a point near the bottom-left of the
     * container instead of selectedbutton.
     */
    private boolean firstItemClickAnim = true;

    /**
     * Broadcasts a launcher install request for a shortcut that starts SplashActivity as a
     * launcher entry, with fc_lancher_icon as its icon.
     */
    private void addShortcut(String name) {
        Intent addShortcutIntent = new Intent(ACTION_ADD_SHORTCUT);
        // Asks the launcher not to create a second shortcut with the same name.
        addShortcutIntent.putExtra("duplicate", false);
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(
                this, R.drawable.fc_lancher_icon);
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.setClass(this, SplashActivity.class);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent);
        sendBroadcast(addShortcutIntent);
    }

    /**
     * Finds the default home app and returns the authority of the first of its content providers
     * whose read permission matches ".*launcher.*READ_SETTINGS", or null when there is no home app
     * or no match.
     */
    protected String getAuthorityFromPermission() {
        String authority = null;
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        PackageManager mPackageManager;
        mPackageManager = getPackageManager();
        ResolveInfo resolveInfo = mPackageManager.resolveActivity(intent,
                0);
        if (resolveInfo != null) {
            List<ProviderInfo> info = mPackageManager.queryContentProviders(
                    resolveInfo.activityInfo.packageName,
                    resolveInfo.activityInfo.applicationInfo.uid,
                    PackageManager.GET_PROVIDERS);
            if (info != null) {
                for (int j = 0; j < info.size(); j++) {
                    ProviderInfo provider = info.get(j);
                    // Pattern.matches must match the whole permission string, hence the leading
                    // ".*".
                    if (provider.readPermission != null
                            && Pattern.matches(
                            ".*launcher.*READ_SETTINGS",
                            provider.readPermission)) {
                        return provider.authority;
                    }
                }
            }
        }
        return authority;
    }

    /**
     * Queries a fixed launcher content URI for rows whose title equals appName; any row means the
     * shortcut exists. A null cursor, no rows or any exception, such as the provider being absent,
     * gives false.
     */
    protected boolean hasShortcut(String appName) {
        long start = System.currentTimeMillis();
        String authority = "com.dalrira.android.launcher3.LauncherProvider";
        if (authority == null) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - start;
        String gdata = "content://com.dalrira.android.launcher3.compound/compoundworkspace";
        Cursor c = null;
        try {
            Uri CONTENT_URI = Uri.parse(gdata);
            // The title is passed as a selection argument, so names containing quotes need no
            // escaping.
            c = getContentResolver().query(CONTENT_URI, null, " title= ? ",
                    new String[]{appName}, null);
            if (null == c) {
            } else {
                while (c.moveToNext()) {
                    if (null != c) {
                        c.close();
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        } finally {
            // Closes the cursor on the no-row and exception paths; the found path closes it before
            // returning.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Sends the launcher uninstall request with the same name and SplashActivity target as
     * addShortcut, which is how the launcher identifies the shortcut; failures are only printed.
     */
    private void removeShortcut(String name) {

        try {
            Intent intent = new Intent(ACTION_REMOVE_SHORTCUT);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            // ACTION_MAIN is set to match the launch intent used when adding.
            Intent launcherIntent = new Intent(this, SplashActivity.class).setAction(Intent.ACTION_MAIN);
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent);
            sendBroadcast(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows an image copy at the tapped item's position in the overlay container and animates it
     * toward the selected-files button, giving visual feedback that a file was picked.
     */
    @Override
    public void onItemClicked(int x, int y, int width, int height, Drawable drawable) {
        int[] xy = new int[2];

        ImageView img = new ImageView(MainTabActivity.this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                width, height);
        // xy is never filled, so the margins equal x and y and the copy appears at the reported
        // position.
        params.topMargin = y - xy[1];
        params.leftMargin = x - xy[0];
        img.setLayoutParams(params);
        img.setImageDrawable(drawable);
        mContainer.addView(img);

        int[] txy = new int[2];
        int twidth;
        // Before the first animation the target is 24 dp from the left at the container's bottom,
        // using the container width; after that it is selectedbutton's window position and width.
        if (!firstItemClickAnim) {
            selectedbutton.getLocationInWindow(txy);
            twidth = selectedbutton.getWidth();
        } else {
            mContainer.getLocationInWindow(txy);
            txy[0] = Utils.dip2px(MainTabActivity.this, 24f);
            txy[1] = mContainer.getHeight();
            twidth = mContainer.getWidth();

        }
        firstItemClickAnim = false;
        int tx = txy[0];
        int ty = txy[1];
        AnimationSet aSet = new AnimationSet(true);
        aSet.setDuration(500);
        aSet.setInterpolator(new AccelerateInterpolator());
        // From 1.0 to 1.0 on both axes, so the copy keeps its size; it only moves and fades to
        // half opacity.
        Animation scale = new ScaleAnimation(1.0f, 1.0f, 1.0f, 1.0f, 0.5f, 0.5f);
        scale.setDuration(500);
        // Horizontal delta centres the copy on the target: e.g. twidth 200, width 100, tx 50, x
        // 300 gives 50 + 50 − 300 = −200 px; vertically it lands 36 dp above the target's top.
        Animation trans = new TranslateAnimation(0, ((twidth - width) / 2 + tx - x),
                0, ty - y - Utils.dip2px(MainTabActivity.this, 36f));
        scale.setDuration(500);
        Animation alaph = new AlphaAnimation(1.0f, 0.5f);
        scale.setDuration(500);
        aSet.addAnimation(scale);
        aSet.addAnimation(trans);
        aSet.addAnimation(alaph);
        // Each start reschedules the overlay clearing 700 ms later, after the 500 ms flight; the
        // end hides the copy right away.
        aSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mHander.removeCallbacks(mClearImageRunnable);
                mHander.postDelayed(mClearImageRunnable, 700);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                img.setVisibility(View.GONE);
            }
        });
        img.startAnimation(aSet);
    }

    /**
     * Send feedback: a 50 dp icon starts centred horizontally over selectedbutton, 10 dp above the
     * container bottom, and flies up to the history button while shrinking, turning once and
     * fading.
     */
    public void onSendFileClicked() {
        int[] fxy = new int[2];
        historyButton.getLocationInWindow(fxy);
        int fx = fxy[0];
        int fy = fxy[1];
        int[] txy = new int[2];
        selectedbutton.getLocationInWindow(txy);
        int tx = txy[0];
        int ty = txy[1];

        final ImageView img = new ImageView(MainTabActivity.this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                Utils.dip2px(MainTabActivity.this, 50f), Utils.dip2px(MainTabActivity.this, 50f));
        params.bottomMargin = Utils.dip2px(MainTabActivity.this, 10f);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Centre offset: e.g. button width 300 px and icon 100 px with tx 20 give a left margin of
        // 100 + 20 = 120 px.
        params.leftMargin = (selectedbutton.getWidth() - Utils.dip2px(MainTabActivity.this, 50f)) / 2 + tx;
        img.setLayoutParams(params);
        img.setImageResource(R.drawable.fc_recv_file_icon);
        mContainer.addView(img);

        // the icon flies from the selected button to the history button
        AnimationSet aSet = new AnimationSet(true);
        aSet.setDuration(800);
        aSet.setInterpolator(new AccelerateInterpolator());
        // One 359° turn around the icon's centre in the first 400 ms of the 800 ms set.
        Animation rotate = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(400);
        rotate.setRepeatCount(0);
        Animation scale = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, 0.5f, 0.5f);
        scale.setDuration(800);
        // The horizontal delta is the x gap between the two buttons; the vertical delta goes 24 dp
        // above the history button's top.
        Animation trans = new TranslateAnimation(0, fx - tx, 0, fy - ty - Utils.dip2px(MainTabActivity.this, 24f));
        scale.setDuration(800);
        Animation alaph = new AlphaAnimation(1.0f, 0.5f);
        scale.setDuration(800);
        aSet.addAnimation(rotate);
        aSet.addAnimation(scale);
        aSet.addAnimation(trans);
        aSet.addAnimation(alaph);
        // Keeps the icon at its end position until it is removed, so it does not jump back to the
        // start.
        aSet.setFillAfter(true);
        aSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mHander.removeCallbacks(mClearImageRunnable);
                mHander.postDelayed(mClearImageRunnable, 700);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // Removal is posted so the view leaves the hierarchy after the animation callback
            // returns, not while the framework is still dispatching it.
            @Override
            public void onAnimationEnd(Animation animation) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mContainer.removeView(img);
                    }
                });
            }
        });
        img.startAnimation(aSet);
    }

    /**
     * Looks for a running service with this exact class name among at most 40 entries returned by
     * ActivityManager.
     */
    public boolean isServiceWork(Context mContext, String serviceName) {
        boolean isWork = false;
        ActivityManager myAM = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> myList = null;
        if (myAM != null) {
            // The 40 limits how many running services are listed; a matching service beyond that
            // count is reported as not running.
            myList = myAM.getRunningServices(40);
        }
        if (myList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < myList.size(); i++) {
            String mName = myList.get(i).service.getClassName().toString();
            if (mName.equals(serviceName)) {
                isWork = true;
                break;
            }
        }
        return isWork;

    }

    /**
     * Starts the transfer service only when it is not already listed as running; the stop before
     * start is inside a try so failures are only printed.
     */
    private void startService() {
        try {
            if (!isServiceWork(MainTabActivity.this, "com.qihoo360.feichuan.services.FeichuanTransferService")) {
                Intent intent = new Intent(this, FeichuanTransferService.class);
                // Stops any leftover instance before starting a fresh one.
                stopService(intent);
                startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopService() {
        try {
            Intent intent = new Intent(this, FeichuanTransferService.class);
            stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A client joined this device's group: vibrate, switch to the connected layout, keep the
     * transfer service running, offer to resume unfinished downloads, and send any files already
     * selected.
     */
    @Override
    public void onOneClientConnected(User connectedUser) {
        // Pattern: wait 50 ms, vibrate 160 ms, pause 120 ms, vibrate 250 ms; −1 means no repeat.
        mVibrator.vibrate(new long[]{50, 160, 120, 250}, -1);
        checkShowWhat();
        startService();
        if (DataTransferCenter.getInstance().checkHasReDownload(connectedUser)) {
            showReDownloadFileDialog(connectedUser);
        }
        // Files chosen before anyone joined are sent right away, with the history animation
        // started.
        if (DataCenter.getInstance().selectedList.size() > 0) {
            DataTransferCenter.getInstance().startSendFileList();
            historyAnimationDrawable.start();
            // Only the first transfer ever opens ReceivedActivity on the history page; the flag in
            // show_recv_view.xml is then set to false for good.
            SharedPreferences sp = getSharedPreferences(
                    "show_recv_view.xml", MODE_PRIVATE);
            boolean showDia = sp.getBoolean("show", true);
            if (showDia) {
                sp.edit().putBoolean("show", false)
                        .commit();

                FastTransferApplication.getInstance().setShowWhichRecvPage(1);
                startActivity(new Intent(getApplicationContext(),
                        ReceivedActivity.class));
            }
        }
    }

    /**
     * This device joined a group: same feedback as a client joining, plus a member-grid refresh
     * and the resume offer, but selected files are not sent automatically.
     */
    @Override
    public void onConnectedServer(User connectedUser) {
        mVibrator.vibrate(new long[]{50, 160, 120, 250}, -1);
        checkShowWhat();
        startService();
        connectUserGridViewAdapter.updateList();
        if (DataTransferCenter.getInstance().checkHasReDownload(connectedUser)) {
            showReDownloadFileDialog(connectedUser);
        }
    }

    /**
     * Asks whether to resume unfinished downloads from this user; the answer "yes" calls
     * continueDownload for that user, and "no" closes the dialog.
     */
    private void showReDownloadFileDialog(final User user) {
        Builder builder = new Builder(this);
        builder.setTitle(getString(R.string.redown_prompt), Gravity.CENTER);
        builder.setMessage(String.format(getString(R.string.redown_message), user.displayName));
        builder.setNegativeButton(getString(R.string.no), null);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i(TAG, "continueDownload " + user.userId + " " + user.userName);
                DataTransferCenter.getInstance().continueDownload(user, null);
            }
        });
        continueDialog = builder.create();
        continueDialog.show();
    }

    /**
     * A client left; only when no peers remain is the session torn down and the service stopped.
     */
    @Override
    public void onOneClientDisConnected(User connectedUser) {
        mVibrator.vibrate(new long[]{50, 160, 120, 250}, -1);
        checkShowWhat();
        // A null list is left alone; an empty one triggers the full disconnect.
        if (UserCenter.getInstance().userList != null && UserCenter.getInstance().userList.size() <= 0) {
            disConnectAll();
            stopService();
        }
    }

    /**
     * The server side dropped: runs once per connection thanks to curIsConnected, then clears the
     * selection, refreshes the layout, opens the disconnect screen and stops the service.
     */
    @Override
    public void onDisConnectedServer() {
        // disConnectAll clears this flag first, so a disconnect the user started does not run this
        // block again.
        if (DataCenter.getInstance().curIsConnected) {
            DataCenter.getInstance().curIsConnected = false;
            mVibrator.vibrate(new long[]{50, 160, 120, 250}, -1);
            DataCenter.getInstance().clearSelectAll();
            checkShowWhat();
            startToDisconnect();
            stopService();
        }

    }

    @Override
    public void onGroupAddUser(User connectedUser) {
        checkShowWhat();
        connectUserGridViewAdapter.updateList();
    }

    /**
     * Hides the float-menu button while paused; isOnPause makes checkShowWhat keep it hidden until
     * onResume clears the flag.
     */
    @Override
    protected void onPause() {
        QHStatAgentProxy.onPause(this);
        isOnPause = true;
        choose_bar.setVisibility(View.GONE);
        super.onPause();
    }

    /**
     * With too little storage only a toast is shown; otherwise the history animation starts and
     * the first-ever transfer opens ReceivedActivity.
     */
    @Override
    public void onStartDownLoad() {
        if (!SDCardUtils.isEnough()) {
            Toast.makeText(getApplicationContext(), getString(R.string.kongjian), Toast.LENGTH_SHORT).show();
        } else {
            historyAnimationDrawable.start();
            checkShowWhat();
            SharedPreferences sp = getSharedPreferences(
                    "show_recv_view.xml", MODE_PRIVATE);
            boolean showDia = sp.getBoolean("show", true);
            if (showDia) {
                sp.edit().putBoolean("show", false)
                        .commit();

                FastTransferApplication.getInstance().setShowWhichRecvPage(1);
                startActivity(new Intent(getApplicationContext(),
                        ReceivedActivity.class));
            }
        }
    }

    /**
     * Makes onSendProgress start the history animation once per batch; reset in startToDisconnect
     * and showSuccessView.
     */
    private boolean sendAnimFlag = false;

    @Override
    public void onStartSend() {
        historyAnimationDrawable.start();
    }

    @Override
    public void onRefuseConnect(User connectedUser) {

    }

    /**
     * Stores the new selection count where checkShowWhat reads it, then refreshes the layout and
     * the button label.
     */
    @Override
    public void onSendFileCountChanged(int sendFileCount) {
        DataCenter.getInstance().currentSelectedFileCount = sendFileCount;
        checkShowWhat();
        // Label uses full-width parentheses, e.g. a count of 3 gives the choosed string followed
        // by "（3）".
        selectedbutton.setText(getString(R.string.choosed) + "（" + sendFileCount
                + "）");
    }

    @Override
    public void onDownFileAdded() {

    }

    @Override
    public void onDownLoadOK(String ip, String fileName, String fileMd5) {

    }

    /**
     * Per-file progress from a peer, keyed by IP; the per-peer totals in userTotalProgressesMap
     * decide whether the whole batch is done.
     */
    @Override
    public void onDownLoadProgress(String ip, String fileName, String fileMd5, long totalSize,
                                   long currentSize, long speed) {
        connectUserGridViewAdapter.updateList();
        UserTotalProgress uprogress = UserCenter.getInstance().userTotalProgressesMap.get(ip);
        updateTotalProgress();

        // Integer percent; e.g. 1999 of 2000 bytes gives 99 and is skipped, 2000 gives 100. A zero
        // total skips the division.
        if (uprogress != null && uprogress.totalDownloadSize > 0
                && uprogress.currentDownloadSize * 100 / uprogress.totalDownloadSize >= 100) {
            uprogress.completeTaskTime = System.currentTimeMillis();
            Message message = new Message();
            message.what = MSG_SHOW_DOWN_PROGRESS;
            message.obj = uprogress;
            // Each callback at 100% queues another message for the same object; showSuccessView
            // zeroes the timing fields on the first, so the later ones fail its time check and do
            // nothing.
            mHander.sendMessageDelayed(message, 2000);
        }
    }

    /**
     * Same completion logic as onDownLoadProgress, but the message marks a send so no vibration
     * follows; the per-peer totals use the same download-size fields.
     */
    @Override
    public void onSendProgress(String ip, String fileName, String fileMd5, long totalSize,
                               long currentSize, long speed) {
        // Refreshes the donut percentages on every progress tick.
        connectUserGridViewAdapter.updateList();
        if (!sendAnimFlag) {
            historyAnimationDrawable.start();
            sendAnimFlag = true;
        }
        UserTotalProgress uprogress = UserCenter.getInstance().userTotalProgressesMap.get(ip);
        updateTotalProgress();

        if (uprogress != null && uprogress.totalDownloadSize > 0
                && uprogress.currentDownloadSize * 100 / uprogress.totalDownloadSize >= 100) {
            uprogress.completeTaskTime = System.currentTimeMillis();
            Message message = new Message();
            message.what = MSG_SHOW_SEND_PROGRESS;
            message.obj = uprogress;
            mHander.sendMessageDelayed(message, 2000);
        }
    }

    @Override
    public void onDownLoadOrSendCountProgress(String ip, String fileName, String parentFileMd5,
                                              int currentCount, String subFileMd5) {
    }

    @Override
    public void onDownLoadThumbOK(String ip, String fileName, String fileMd5) {

    }

    @Override
    public void onDownLoadFailed(String fileMd5) {

    }

    @Override
    public void onReDownloadTaskAdded(List<String> fileMd5s) {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * True between onPause and onResume; read by checkShowWhat.
     */
    private boolean isOnPause = false;

    /**
     * Tears the session down in order: close the server or client socket side, destroy the hotspot
     * helper's state, drop all peers, refresh the layout, clear the selection, restore the Wi-Fi
     * state saved in onCreate, then show the disconnect screen.
     */
    private void disConnectAll() {
        DataCenter.getInstance().curIsConnected = false; // the client's own disconnect shows no second DisconnectActivity
        if (DataTransferCenter.getInstance().isServer) {
            DataTransferCenter.getInstance().closeServer();
        } else {
            DataTransferCenter.getInstance().closeClient();
        }
        WifiAPHelper.getInstance().getIWifiAPInstance(getApplicationContext()).destory();
        UserCenter.getInstance().userList.clear();
        checkShowWhat();
        DataCenter.getInstance().clearSelectAll();
        // Restores the Wi-Fi state saved by saveWifiState in onCreate.
        WifiAPHelper.getInstance().getIWifiAPInstance(this).restoreWifiState(null);
        startToDisconnect();
    }

    /**
     * Confirmation for the disconnect button and for back while connected; only the confirm button
     * calls disConnectAll.
     */
    private void showBreakDialog() {
        Builder builder = new Builder(this);
        builder.setTitle(getString(R.string.prompt), Gravity.CENTER);
        builder.setMessage(getString(R.string.breakConnectConfirm));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.breakConnect), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                disConnectAll();
            }
        });
        builder.show();
    }

    /**
     * Shared end of every disconnect: dismiss any open prompt, reset the history animation to its
     * first frame, stop the HTTP server and open DisconnectActivity.
     */
    private void startToDisconnect() {
        try {
            if (continueDialog != null && continueDialog.isShowing()) {
                continueDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Selecting frame 0 before stopping leaves the icon in its idle frame rather than wherever
        // the animation stopped.
        historyAnimationDrawable.selectDrawable(0);
        historyAnimationDrawable.stop();
        sendAnimFlag = false;

        Log.e(TAG, "startToDisconnect 停止HTTPServer");
        // The file server is stopped for both the user-started and the remote disconnect.
        NanoHTTPServer.getInstance().stop();
        Intent intent = new Intent();
        intent.setClass(this, DisconnectActivity.class);
        startActivity(intent);

    }

    /**
     * Only the send button is registered with this listener; the layout is refreshed after
     * preparing the send.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sendbutton:
                prepareSendFile();
                checkShowWhat();
                break;
            default:
                break;
        }
    }

    /**
     * Three outcomes: nothing selected shows a toast, connected starts sending with feedback, not
     * connected opens CreateGroupActivity so a group can be formed first.
     */
    private void prepareSendFile() {
        // Count comes from DataCenter, kept current by onSendFileCountChanged.
        if (DataCenter.getInstance().currentSelectedFileCount <= 0) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.choose_data_beforesend),
                    Toast.LENGTH_SHORT).show();
        } else if (UserCenter.getInstance().userList != null && UserCenter.getInstance().userList.size() > 0) {
            // Marks the history entry as having news; checkShowWhat keeps the dot visible while
            // showRedPoint is true.
            redPoint.setVisibility(View.VISIBLE);
            DataCenter.getInstance().showRedPoint = true;
            onSendFileClicked();
            DataTransferCenter.getInstance().startSendFileList();
            historyAnimationDrawable.start();

            SharedPreferences sp = getSharedPreferences("show_recv_view.xml", MODE_PRIVATE);
            boolean showDia = sp.getBoolean("show", true);
            if (showDia) {
                sp.edit().putBoolean("show", false).commit();
                FastTransferApplication.getInstance().setShowWhichRecvPage(1);
                startActivity(new Intent(getApplicationContext(), ReceivedActivity.class));
            }
        } else {
            startActivity(new Intent(getApplicationContext(), CreateGroupActivity.class));
        }
    }

    /**
     * Unregisters the receiver if it is still registered and removes the two DataTransferCenter
     * listeners so no callbacks reach this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (completeReceiver != null) {
            unregisterReceiver(completeReceiver);
            completeReceiver = null;
        }
        DataTransferCenter.getInstance().removeDataTransferCallBack(this);
        DataTransferCenter.getInstance().removeSendOrRecvFileProgressCallback(this);
        super.onDestroy();
    }

    /**
     * Set by the first back press and cleared 2000 ms later by MSG_EXIT_DELAYED.
     */
    private boolean isExit = false;

    /**
     * Back is always consumed: it either asks to disconnect or runs the double-press exit.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * While connected, back opens the disconnect dialog. Otherwise the first press shows a toast
     * and arms a 2000 ms window, and a second press within it unregisters the receiver, finishes
     * and ends the process.
     */
    private void exit() {
        if (!isExit) {
            if (UserCenter.getInstance().userList != null && UserCenter.getInstance().userList.size() > 0) {
                isExit = false;
                // Clicking the button reuses its listener, which shows the disconnect
                // confirmation.
                breakConnectButton.performClick();
            } else {
                isExit = true;
                Toast.makeText(getApplicationContext(), getString(R.string.exitApp), Toast.LENGTH_SHORT).show();
                mHander.sendEmptyMessageDelayed(MSG_EXIT_DELAYED, 2000);
            }
        } else {
            Log.e("Feichuan", "exit application");
            if (completeReceiver != null) {
                unregisterReceiver(completeReceiver);
                completeReceiver = null;
            }
            finish();
            // Ends the whole process, not only this activity, so services and singletons are
            // discarded as well.
            System.exit(0);
        }
    }

    public void decodeQRcode() {
        doConnect();
    }

    /**
     * Prepares an open, unencoded share descriptor with this device's model and system id, closes
     * any running hotspot, then opens the QR scanner for a result.
     */
    private void doConnect() {
        ApShareCircleInfo apShareInfo = ApShareCircleInfo.createApShareCircleInfo(
                android.os.Build.MODEL, 17, 3);
        apShareInfo.androidId = OSUtils.getSystemID(MainTabActivity.this);
        apShareInfo.is5GHzWifi = false;
        apShareInfo.isEncodeWifi = false;
        apShareInfo.shareKey = null;
        IWifiAP mWifiAP = WifiAPHelper.getInstance().getIWifiAPInstance(getApplicationContext());
        mWifiAP.initApShareCircleInfo(apShareInfo);
        // The hotspot is closed before scanning so the device can join the scanned network.
        mWifiAP.closeAP();

        Intent intent = new Intent(MainTabActivity.this, CaptureActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SCAN);
    }

    private void displayFrameworkBugMessageAndExit() {
        Builder builder = new Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.capture_exception));
        builder.setPositiveButton(R.string.confirm, null);
        builder.setOnCancelListener(null);
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * On API 23 and later, Wi-Fi scans need location enabled, so with location off the user is
     * sent to settings first; returning from there re-runs this check.
     */
    private void goSearchGroupByQR() {
        if (Build.VERSION.SDK_INT >= 23 && !isOPen()) {
            showGPSOpenDialog(GPS_RESULT_CODE_QR);
        } else {
            decodeQRcode();
        }
    }

    private void goSearchGroupBySH() {
        if (Build.VERSION.SDK_INT >= 23 && !isOPen()) {
            showGPSOpenDialog(GPS_RESULT_CODE_SH);
        } else {
            startActivity(new Intent(getApplicationContext(), JionGroupActivity.class));
        }
    }


    /**
     * True when the GPS or the network location provider is enabled; any exception gives false.
     */
    public boolean isOPen() {
        boolean result = false;
        try {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // 通过GPS卫星定位
            boolean gps = false;
            if (locationManager != null) {
                gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
            // 通过WLAN或移动网络确定的位置
            boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Either provider is enough for Wi-Fi scanning to work.
            if (gps || network) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    private void showGPSOpenDialog(final int code) {
        Builder builder = new Builder(this);
        builder.setTitle(getString(R.string.prompt), Gravity.CENTER);
        builder.setMessage(getString(R.string.wifiMessage));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.goOpenGps), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, code);
            }
        });
        builder.show();
    }

    /**
     * Scanner results are parsed only for REQUEST_CODE_SCAN with RESULT_OK; returns from location
     * settings re-run their flow whatever the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
            if (data != null) {
                // The scanner returns the decoded text under this key; it is parsed as JSON into
                // QrInfo, and any parse or connect-setup error only shows a toast.
                String content = data.getStringExtra(DECODED_CONTENT_KEY);
                if (!TextUtils.isEmpty(content)) {
                    try {
                        Gson gson = new Gson();
                        QrInfo qrInfo = gson.fromJson(content, QrInfo.class);
                        toConnectWifi(qrInfo);
                    } catch (Exception e) {
                        Toast.makeText(MainTabActivity.this, getString(R.string.qr_err_msg), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        // Re-checks location after settings; if still off the dialog appears again.
        if (requestCode == GPS_RESULT_CODE_QR) {
            goSearchGroupByQR();
        }

        if (requestCode == GPS_RESULT_CODE_SH) {
            goSearchGroupBySH();
        }
    }


    /**
     * Intent extra keys filled by the scanner activity; only the content key is read here.
     */
    private static final String DECODED_BITMAP_KEY = "codedBitmap";
    private static final String DECODED_CONTENT_KEY = "codedContent";

    /**
     * Turns scanned QR data (type t, SSID s, key p) into an ApShareCircleInfo stored in
     * DataCenter, then starts ConnectingActivity, which reads it from there.
     */
    private void toConnectWifi(QrInfo qrInfo) {
        Log.i(TAG, "Start toConnectWifi t:" + qrInfo.t + " s:" + qrInfo.s + " p:" + qrInfo.p);
        SSIDInfo ssidInfo = WifiSSIDNameCodec.getInstance().decodeWifiApName(qrInfo.s);
        ApShareCircleInfo wifiInfo = null;
        SettingCenter.getInstance().setWifiDirect(false);
        // Each recognised type sets its own secretType: P2P 20, WPA 19, WEP 18, NO_PASSWD 17. P2P
        // decodes the SSID with decodeDirectName and falls back to the raw SSID as the user name;
        // the others use decodeWifiApName.
        if (qrInfo.t.equals("P2P")) {
            ssidInfo = WifiSSIDNameCodec.getInstance().decodeDirectName(qrInfo.s);
            String userName;
            if (ssidInfo != null) {
                if (ssidInfo.userName != null) {
                    userName = ssidInfo.userName;
                } else {
                    userName = qrInfo.s;
                }
            } else {
                userName = qrInfo.s;
            }

            wifiInfo = ApShareCircleInfo.createApShareCircleInfo(userName,
                    20, 3);
            wifiInfo.shareKey = qrInfo.p;
            wifiInfo.secretType = 20;
            wifiInfo.SSID = qrInfo.s;
            SSIDInfo ssidInfo1 = WifiSSIDNameCodec.getInstance().decodeDirectName(qrInfo.s);
            wifiInfo.userIcon = ssidInfo1.icon;
        } else if (qrInfo.t.equals("WPA")) {
            wifiInfo = ApShareCircleInfo.createApShareCircleInfo(ssidInfo.userName,
                    19, 3);
            wifiInfo.shareKey = qrInfo.p;
            wifiInfo.secretType = 19;
            wifiInfo.SSID = qrInfo.s;
            SSIDInfo ssidInfo1 = WifiSSIDNameCodec.getInstance().decodeWifiApName(qrInfo.s);
            wifiInfo.userIcon = ssidInfo1.icon;
        } else if (qrInfo.t.equals("WEP")) {
            wifiInfo = ApShareCircleInfo.createApShareCircleInfo(ssidInfo.userName,
                    18, 3);
            wifiInfo.shareKey = qrInfo.p;
            wifiInfo.secretType = 18;
            wifiInfo.SSID = qrInfo.s;
            SSIDInfo ssidInfo1 = WifiSSIDNameCodec.getInstance().decodeWifiApName(qrInfo.s);
            wifiInfo.userIcon = ssidInfo1.icon;
        } else if (qrInfo.t.equals("NO_PASSWD")) {
            wifiInfo = ApShareCircleInfo.createApShareCircleInfo(ssidInfo.userName,
                    17, 3);
            wifiInfo.secretType = 17;
            wifiInfo.SSID = qrInfo.s;
            SSIDInfo ssidInfo1 = WifiSSIDNameCodec.getInstance().decodeWifiApName(qrInfo.s);
            wifiInfo.userIcon = ssidInfo1.icon;
        }

        // Handed over through the DataCenter singleton instead of the intent; for an unrecognised
        // type this stays null.
        DataCenter.getInstance().apShareCircleInfo = wifiInfo;
        Intent intent = new Intent(MainTabActivity.this, ConnectingActivity.class);
        intent.putExtra("type", "ap_connect");
        startActivity(intent);
    }

    /**
     * Feeds the member grid: position 0 is always this device, followed by the connected peers,
     * each with an avatar, an owner badge and a transfer donut.
     */
    public class ConnectUserGridViewAdapter extends BaseAdapter {

        private List<User> users = new ArrayList<User>();

        @Override
        public int getCount() {
            return users != null ? users.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return users == null ? null : users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rebuilds the list from UserCenter on every call, self first, then notifies the grid;
         * called from the connection and progress callbacks.
         */
        private void updateList() {
            users.clear();
            users.add(UserCenter.getInstance().getSelf());
            users.addAll(UserCenter.getInstance().userList);
            this.notifyDataSetChanged();
        }

        public ConnectUserGridViewAdapter(Context mContext) {
            this.mContext = mContext;
        }

        private Context mContext;

        /**
         * Reuses item views through ViewHolder. Items are bound only when the list holds more than
         * one user, that is, at least one peer.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.connectuser_gridview_item2, null);
                holder.image = (ImageView) convertView.findViewById(R.id.connect_grid_image);
                holder.group_owner = (ImageView) convertView.findViewById(R.id.group_owner);
                holder.donutProgress = (DonutProgress) convertView.findViewById(R.id.user_donut_progress);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            List<User> userList = (List<User>) users;
            // With only self in the list nothing is bound, so a reused view keeps its previous
            // content.
            if (userList != null && userList.size() > 1) {
                User user = userList.get(position);
                if (user != null) {

                    if (holder.image != null) {
                        holder.image.setImageResource(ViewUtil
                                .getUserImageResId(user.userIcon));
                    }
                    // Position 0 is this device; when it owns the group it gets the badge and
                    // opens ShowGroupActivity with a top slide animation.
                    if (position == 0 && DataCenter.getInstance().isGroupOwner) {
                        holder.group_owner.setVisibility(View.VISIBLE);
                        holder.image.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (DataCenter.getInstance().isGroupOwner) {
                                    MainTabActivity.this
                                            .startActivity(new Intent(
                                                    MainTabActivity.this,
                                                    ShowGroupActivity.class));
                                    MainTabActivity
                                            .this
                                            .overridePendingTransition(
                                                    R.anim.top_enter_with_alpha_anim,
                                                    R.anim.top_exit_with_alpha_anim);
                                }
                            }
                        });
                    } else {
                        holder.group_owner.setVisibility(View.GONE);
                    }

                    UserTotalProgress uprogress = UserCenter
                            .getInstance().userTotalProgressesMap
                            .get(user.ipAddr);
                    // Reset first so a reused view never shows a stale percentage.
                    holder.donutProgress.setDonut_progress("0");
                    if (uprogress != null
                            && uprogress.currentDownloadSize > 0
                            && uprogress.totalDownloadSize > 0) {
                        holder.donutProgress.setVisibility(View.VISIBLE);

                        // Integer percent; e.g. 512 of 2048 bytes gives 25. The donut stays hidden
                        // until at least one byte has moved.
                        int pencent = (int) (uprogress.currentDownloadSize * 100 / uprogress.totalDownloadSize);

                        holder.donutProgress.setDonut_progress("" + pencent);
                    } else {

                        holder.donutProgress.setVisibility(View.GONE);
                    }
                }
            }

            return convertView;
        }

        private class ViewHolder {
            ImageView image;
            ImageView group_owner;
            DonutProgress donutProgress;
        }

    }

    /**
     * Maps pager positions to fresh fragments in the same order as mTabList; any position outside
     * 0 to 4 returns null.
     */
    public class TestAdapter extends FragmentPagerAdapter {
        public TestAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this when it has to create the fragment for a position.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            if (position == 0) {
                fragment = new AppFragment();
            } else if (position == 1) {
                fragment = new ImageFragment2();
            } else if (position == 2) {
                fragment = new VideoFragment();
            } else if (position == 3) {
                fragment = new MusicFragment();
            } else if (position == 4) {
                // The file tab is also kept in fileFragment so mSelectShareFilesRunable can open
                // shared files in it.
                fileFragment = new FileFragment();
                fragment = fileFragment;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabList.get(position);
        }

        @Override
        public int getCount() {
            return mTabList.size();
        }
    }

    /**
     * Installs the self-update once DownloadManager reports the download whose id matches
     * DataCenter.downSelfId; other downloads are ignored, and after launching the installer the
     * receiver unregisters itself.
     */
    private class DownLoadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    dManager.getUriForDownloadedFile(id);
                    // Looks for the APK under the app's external Downloads directory, first by a
                    // fixed name, then by a name built from app_name.
                    File file = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "/360feichuan.apk");
                    if (!file.exists()) {
                        file = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "/" + getString(R.string.app_name) + ".apk");
                    }
                    Uri downloadFileUri = Uri.parse("file://" + file.getAbsolutePath());
                    // Only the download this app started for its own update triggers installation.
                    if (id == DataCenter.getInstance().downSelfId) {
                        try {
                            Intent installIntent = new Intent(Intent.ACTION_VIEW);
                            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            installIntent.setDataAndType(downloadFileUri,
                                    "application/vnd.android.package-archive");
                            context.startActivity(installIntent);
                            // Unregisters after a successful start and clears the field so
                            // onDestroy and exit skip it.
                            unregisterReceiver(completeReceiver);
                            completeReceiver = null;
                        } catch (Exception e) {
                            Log.e(TAG, "安装更新失败");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sums per-peer figures from userTotalProgressesMap; only curTime is stored, as
     * DataCenter.curTaskTime.
     */
    private void updateTotalProgress() {
        long total = 0;
        long down = 0;
        long curTime = 0;
        long times = 0;
        for (Map.Entry<String, UserTotalProgress> entry : UserCenter.getInstance().userTotalProgressesMap.entrySet()) {
            UserTotalProgress progress = entry.getValue();
            total += progress.totalDownloadSize;
            down += progress.currentDownloadSize;
            // A task counts as running when it has a start time and no completion time; e.g. two
            // running tasks started 10 s and 4 s ago give curTime 14.
            if (progress.completeTaskTime <= 0 && progress.createTaskTime > 0) {
                curTime += (System.currentTimeMillis() - progress.createTaskTime) / 1000;
            } else {
                times += (progress.completeTaskTime - progress.createTaskTime) / 1000;
            }
        }
        // Only the running-time sum is published; the byte totals and finished durations computed
        // above are not stored.
        DataCenter.getInstance().curTaskTime = curTime;

    }

    /**
     * Shows the end-of-transfer summary for one peer once: adds the duration to totalTime, marks
     * the session as successful, shows size and seconds in a toast, resets the history animation
     * and reloads the data.
     */
    private void showSuccessView(boolean isSend, UserTotalProgress uprogress) {

        // Completed after it started; because the fields are zeroed below, a second delayed
        // message for the same peer sees 0 > 0 and is ignored.
        if (uprogress.completeTaskTime > uprogress.createTaskTime) {
            if (!isSend) {
                mVibrator.vibrate(new long[]{50, 160, 120, 250}, -1);
            }
            long time = uprogress.completeTaskTime - uprogress.createTaskTime;
            if (time > 0) {
                // Whole seconds, at least 1: e.g. 2500 ms gives 2 and 400 ms gives 1.
                int second = (int) (time / 1000);
                if (second <= 1) {
                    second = 1;
                }
                // Accumulates across transfers in one session; QR scan and group creation reset it
                // to 0.
                DataCenter.getInstance().totalTime = DataCenter.getInstance().totalTime + second;
                UserCenter.getInstance().isSucceed = true; // DisconnectActivity reports the session as finished
                String totalSizeStr = Utils.sizeToString(uprogress.totalDownloadSize);

                // 清除缓存数据
                uprogress.currentDownloadSize = 0;
                uprogress.totalDownloadSize = 0;
                uprogress.createTaskTime = 0;
                uprogress.updateTaskTime = 0;
                uprogress.completeTaskTime = 0;
                for (User _user : UserCenter.getInstance().userList) {
                    if (_user.ipAddr.equals(uprogress.ip)) {
                        break;
                    }
                }
                String showText = String.format(getString(R.string.transferProgressStr), totalSizeStr, "" + second);
                Toast.makeText(getApplicationContext(), showText, Toast.LENGTH_SHORT).show();
                connectUserGridViewAdapter.updateList();
                historyAnimationDrawable.selectDrawable(0);
                historyAnimationDrawable.stop();
                sendAnimFlag = false;

                DataCenter.getInstance().reloadAllData(9);
            }
        }
    }

    class OnMenuClickListenerImpl implements OnClickListener {
        @Override
        public void onClick(View view) {
        }
    }
}
