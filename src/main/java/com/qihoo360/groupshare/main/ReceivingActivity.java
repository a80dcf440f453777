/*
 * Hosts a receiving flow with two fragments, a connect view and a received-file view, and picks
 * one from the fragment-type extra of each Intent. The static helpers build or start intents for
 * either view, and onCreate and onNewIntent pass them to handleIntent, which calls
 * showConnectFragment or showFileFragment. The activity registers itself as a connect listener on
 * ShareCircleManager and forwards connect, disconnect and file-list callbacks to whichever
 * fragment's layout is visible. It updates static fields on ShareCircleManager and holds a
 * dimmed-screen wake lock while the connect view is active, releasing it on pause, on switching to
 * the file view and on destroy.
 */
package com.qihoo360.groupshare.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.app.BaseFragmentActivity;
import com.qihoo360.groupshare.core.ShareCircleConnectListener;
import com.qihoo360.groupshare.core.ShareCircleManager;
import com.qihoo360.groupshare.core.ShareItem;
import com.qihoo360.groupshare.stat.StatManager;
import com.qihoo360.groupshare.utils.MyLog;

import java.util.ArrayList;
import java.util.List;

public class ReceivingActivity extends BaseFragmentActivity implements ShareCircleConnectListener {

	private ReceivingFileFragment mFileFragment;
	private ReceivingConnectFragment mConnectFragment;
	
	public static final String BUNDLE_FROM_SHAKE_PHONE = "from_shake_phone";
	public static final String BUNDLE_SHOW_SHARE_CIRCLE_LIST = "show_share_circle_list";
	public static final String BUNDLE_IS_FAIL = "is_fail";
	public static final String BUNDLE_SHOW_SEARCH_LAYOUT = "show_connect_layout";
	
	

	/**
	 * Values stored under BUNDLE_FRAGMENT_TYPE; handleIntent reads a missing extra as -1, which
	 * matches neither value and rejects the intent.
	 */
	private static final int FRAGMENT_TYPE_CONNECT = 0x65;
	private static final int FRAGMENT_TYPE_FILE = 0x66;
	private static final String BUNDLE_FRAGMENT_TYPE = "fragment_type";

	private View mConnectLayout;
	private View mFileLayout;

	private ShareCircleManager mShareCircleManager;
	/**
	 * Emptied and refilled on each onReceiveFileList call; getReceiveFileList hands out this same
	 * list object, so its contents change whenever a new list arrives.
	 */
	private final List<ShareItem> mReceiveFileList = new ArrayList<ShareItem>();
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Set in onCreate and compared with connectSessionID in the connect and disconnect callbacks;
	 * events whose session id is smaller than this value do not reset mShowRecevingActvity.
	 */
	private long mCreateActivityTime = 0l;
	
	
	public static Intent getConnectActivityIntent(Context context,
			boolean showShareCircleList, boolean isFail,
			boolean showSearchLayout) {
		Intent intent = new Intent(context, ReceivingActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets the intent be started from a Context that is not an
		// Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(BUNDLE_FRAGMENT_TYPE, FRAGMENT_TYPE_CONNECT);
		intent.putExtra(BUNDLE_SHOW_SHARE_CIRCLE_LIST, showShareCircleList);
		intent.putExtra(BUNDLE_IS_FAIL, isFail);
		intent.putExtra(BUNDLE_SHOW_SEARCH_LAYOUT, showSearchLayout);
		return intent;
	}
	
	
	public static Intent getFileActivityIntent(Context context) {
		Intent intent = new Intent(context, ReceivingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(BUNDLE_FRAGMENT_TYPE, FRAGMENT_TYPE_FILE);
		return intent;
	}
	
	public static void startConnectActivity(Context context,
			boolean showShareCircleList, boolean isFail,
			boolean showSearchLayout) {
		Intent intent = getConnectActivityIntent(context, showShareCircleList,
				isFail, showSearchLayout);
		context.startActivity(intent);
	}

	
	public static void startFileActivity(Context context) {
		Intent intent = getFileActivityIntent(context);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init runs before tryReportStart, so reporting starts with the stats manager already set
		// up.
		StatManager.init(getApplicationContext());
		StatManager.tryReportStart(getApplicationContext());
		mCreateActivityTime = System.currentTimeMillis();
		setContentView(R.layout.qihoo_fc_receiving_activity);
		mConnectLayout = findViewById(R.id.qihoo_fc_connect_fragment);
		mFileLayout = findViewById(R.id.qihoo_fc_file_fragment);
		mConnectFragment = (ReceivingConnectFragment) getSupportFragmentManager()
				.findFragmentById(R.id.qihoo_fc_connect_fragment);
		mFileFragment = (ReceivingFileFragment) getSupportFragmentManager()
				.findFragmentById(R.id.qihoo_fc_file_fragment);
		// Only created here, not acquired; ACQUIRE_CAUSES_WAKEUP turns the screen on at the moment
		// the lock is acquired.
		mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
				.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.SCREEN_DIM_WAKE_LOCK,
						"feichuan-ConnectShareCircleActivity");
		mShareCircleManager = ShareCircleManager.getInstance(this);
		// The listener is registered before the intent is checked, so the rejection path below
		// must unregister it through doDestory.
		mShareCircleManager.addConnectListener(this);
		// An intent with no fragment type, or one relaunched from recent tasks, goes to
		// EntryActivity instead. doDestory runs again from onDestroy, and its null and isHeld
		// checks make that second run do nothing more.
		if (!handleIntent(getIntent())) {
			Intent intent = new Intent(this, EntryActivity.class);
			startActivity(intent);
			finish();
			doDestory();
			return;
		}	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Raised in onStart and lowered in onStop, so it changes by one for each started instance.
		ShareCircleManager.mShakePhoneSwitch++;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Acquired on every resume, including when the file view is showing.
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		ShareCircleManager.mShakePhoneSwitch--;
	}
	
	
	@Override
	protected void onDestroy() {
		doDestory();
		super.onDestroy();
	}

	private void doDestory() {
		ShareCircleManager.mShowRecevingActvity = false;
		if (mShareCircleManager != null) {
			mShareCircleManager.removeConnectListener(this);
			mShareCircleManager = null;
		}
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// Intents marked as coming from a phone shake are ignored while this activity already
			// exists; all others are routed like a fresh launch.
			boolean fromShakePhone = intent.getBooleanExtra(
					BUNDLE_FROM_SHAKE_PHONE, false);
			if (!fromShakePhone) {
				handleIntent(intent);
			}

		}
	}
	
	
	
	@Override
	public void onBackPressed() {
		// The connect fragment returns true when the activity may finish. The file fragment is
		// checked separately and decides its own back handling.
		if (mConnectFragment!=null && mConnectFragment.isVisible()) {
			if (mConnectFragment.onBackPressed() && !isFinishing()) {
				finish();
			}
		}
		if (mFileFragment != null && mFileFragment.isVisible()) {
			mFileFragment.onBackPressed();
		}
	}
	
	private boolean handleIntent(Intent intent){
		if (intent != null) {
			int fragmentType = intent.getIntExtra(BUNDLE_FRAGMENT_TYPE, -1);
			if (fragmentType == -1) {
				return false;
			}

			// Intents replayed from the recent-tasks list are rejected, so stale flags from an old
			// launch are not applied.
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
				// 从最近任务启动的intent忽略
				return false;
			}

			if (fragmentType == FRAGMENT_TYPE_CONNECT) {
				boolean fromNotification = intent.getBooleanExtra(
						"from_notification", false);
				boolean showShareCircleList = intent.getBooleanExtra(
						BUNDLE_SHOW_SHARE_CIRCLE_LIST, false);
				boolean isFail = intent.getBooleanExtra(BUNDLE_IS_FAIL, false);
				boolean showSearchLayout = intent.getBooleanExtra(
						BUNDLE_SHOW_SEARCH_LAYOUT, false);
				showConnectFragment(fromNotification, showShareCircleList,
						isFail, showSearchLayout);
			} else if (fragmentType == FRAGMENT_TYPE_FILE) {
				boolean fromNotification = intent.getBooleanExtra(
						"from_notification", false);
				showFileFragment(fromNotification);
			}
			return true;
		} else {
			return false;
		}
	}

	
	private void showConnectFragment(boolean fromNotification,
			boolean showShareCircleList, boolean isFail,
			boolean showSearchLayout) {
		mConnectLayout.setVisibility(View.VISIBLE);
		mFileLayout.setVisibility(View.GONE);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Bundle bundle = new Bundle();
		bundle.putBoolean("from_notification",
				fromNotification);
		bundle.putBoolean(BUNDLE_SHOW_SHARE_CIRCLE_LIST, showShareCircleList);
		bundle.putBoolean(BUNDLE_IS_FAIL, isFail);
		bundle.putBoolean(BUNDLE_SHOW_SEARCH_LAYOUT, showSearchLayout);
		// On first use the fragment is added with the bundle as its arguments; later calls pass
		// the bundle through setNewBundle and hide then show it in the same transaction.
		if (mConnectFragment == null) {
			mConnectFragment = new ReceivingConnectFragment();
			ft.add(R.id.qihoo_fc_connect_fragment, mConnectFragment);
			mConnectFragment.setArguments(bundle);
		} else {
			mConnectFragment.setNewBundle(bundle);
			ft.hide(mConnectFragment);
			ft.show(mConnectFragment);
		}
		if (mFileFragment != null) {
			ft.hide(mFileFragment);
		}
		// commitAllowingStateLoss lets this run from callbacks that arrive after the activity
		// state has been saved, without throwing.
		ft.commitAllowingStateLoss();
		// The screen is kept on while the connect view is shown.
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
	}
	
	
	private void showFileFragment(boolean fromNotification) {
		mConnectLayout.setVisibility(View.GONE);
		mFileLayout.setVisibility(View.VISIBLE);
		// The only place that sets this flag to true; doDestory and the disconnect and connect
		// callbacks set it back to false.
		ShareCircleManager.mShowRecevingActvity = true;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Bundle bundle = new Bundle();
		bundle.putBoolean("from_notification",
				fromNotification);
		if (mFileFragment == null) {
			mFileFragment = new ReceivingFileFragment();
			ft.add(R.id.qihoo_fc_file_fragment, mFileFragment);
			mFileFragment.setArguments(bundle);
		} else {
			mFileFragment.setNewBundle(bundle);
			ft.hide(mFileFragment);
			ft.show(mFileFragment);
		}
		if (mConnectFragment != null) {
			ft.hide(mConnectFragment);
		}
		ft.commitAllowingStateLoss();
		// The lock is released once the file view takes over.
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}

	}
	
	
	@Override
	public void onShareCircleConnected(long connectSessionID, int error) {
		// Error 1001 leaves the flag unchanged; it is the same code onReceiveFileList passes to
		// the connect fragment.
		if(!isDestoryed() && error != 1001 && mCreateActivityTime <= connectSessionID){
			ShareCircleManager.mShowRecevingActvity = false;
		}
		
		if (mConnectLayout.getVisibility() == View.VISIBLE
				&& mConnectFragment != null) {
			mConnectFragment.onShareCircleConnected(error);
		}
	}

	@Override
	public void onReceiveFileList(final List<ShareItem> shareItemList) {
		if(!isDestoryed()){
			mReceiveFileList.clear();
			// The incoming list is copied into the field, so later changes to shareItemList do not
			// reach it.
			mReceiveFileList.addAll(shareItemList);
			if (mConnectFragment != null) {
				mConnectFragment
						.onShareCircleConnected(1001);
			}

			// A non-empty server name moves the screen to the file view; otherwise the connect
			// view stays up.
			if (!TextUtils.isEmpty(mShareCircleManager.getServerName())) {
				// 已经接受，显示文件列表界面
				showFileFragment(false);
			}
		}
	}
	
	/**
	 * Package-private, for the fragments in this package; it returns the live list, not a copy.
	 */
	List<ShareItem> getReceiveFileList() {
		return mReceiveFileList;
	}

	@Override
	public void onShareCircleDisconnected(long connectSessionID, int error) {
		if(!isDestoryed() && mCreateActivityTime <= connectSessionID){
			ShareCircleManager.mShowRecevingActvity = false;
			if (mConnectLayout.getVisibility() == View.VISIBLE) {
				if (mConnectFragment != null) {
					mConnectFragment.onShareCircleDisconnected(error);
				}
			} else if (mFileLayout.getVisibility() == View.VISIBLE) {
				// The file fragment returns true when it handles the disconnect itself. If it
				// returns false or is absent, the connect view is shown again with isFail set to
				// true.
				if (mFileFragment == null || !mFileFragment.onShareCircleDisconnected()) {
					//恢复到连接界面
					showConnectFragment(false, false, true, false);
				}
				MyLog.e("ReceivingFileActivity: onShareCircleDisconnected reason=" + error);
			}
		}
	}
	
	@Override
	public void onShareCircleDisconnecting() {
		if (!isDestoryed()) {
			ShareCircleManager.mShowRecevingActvity = false;
			// A disconnect that is still in progress is passed to the file view as the end of all
			// transfers.
			if (mFileLayout.getVisibility() == View.VISIBLE && mFileFragment != null) {
				mFileFragment.onClientAllTransferFinish();
			}
		}

	}

	@Override
	public void onShareCircleIsConnecting() {
		// Only the connect view is told about a connection in progress; the file view is not.
		if(!isDestoryed() && mConnectLayout.getVisibility() == View.VISIBLE && mConnectFragment != null){
			mConnectFragment.onShareCircleIsConnecting();
		}
	}
	
}
