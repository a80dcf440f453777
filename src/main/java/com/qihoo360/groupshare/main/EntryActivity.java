/*
 * Serves as the app's home screen: it may start a background upgrade check, forwards notification
 * launches to ChooseToShareActivity, wires the send, receive, history and invite buttons, and
 * hosts a left sliding settings menu whose switches write through SettingUtils. The upgrade check
 * runs on a worker thread and reports back through mHandler, and handleMessage then clears the
 * mIsCheckUpgrade guard and hides the progress bar on the UI thread. The shake checkbox is kept in
 * step by a SharedPreferences listener that initSettingMenu registers and onDestroy removes.
 * Leaving the screen can end the whole process, either from the exit dialog or from onDestroy when
 * both shake and status-bar features are off.
 */
package com.qihoo360.groupshare.main;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalbemex.nearfield.AppNearfieldInMain;
import com.qihoo360.groupshare.Constants;
import com.qihoo360.groupshare.GroupShareManager;
import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.app.BaseActivity;
import com.qihoo360.groupshare.app.WeakHandler;
import com.qihoo360.groupshare.core.ShareCircleManager;
import com.qihoo360.groupshare.core.ShareCircleNotificationManager;
import com.qihoo360.groupshare.floatview.FloatBaseView;
import com.qihoo360.groupshare.history.HistoryActivity;
import com.qihoo360.groupshare.setting.SettingUtils;
import com.qihoo360.groupshare.sharenearby.InviteFriendActivity;
import com.qihoo360.groupshare.stat.StatManager;
import com.qihoo360.groupshare.upgrade.DownloadApkInfo;
import com.qihoo360.groupshare.upgrade.UpgradeManager;
import com.qihoo360.groupshare.utils.NetworkUtils;
import com.qihoo360.groupshare.utils.ToastUtils;
import com.qihoo360.groupshare.utils.UIUtils;
import com.qihoo360.groupshare.widget.ChangeUserInfoDialog;
import com.qihoo360.groupshare.widget.CheckBoxDialog;
import com.slidingmenu.lib.SlidingMenu;

public class EntryActivity extends BaseActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, WeakHandler.IHandler {
	/**
	 * Message codes posted by the worker thread in checkUpgrade and dispatched in handleMessage:
	 * an upgrade is available, no upgrade after an automatic check, and no upgrade after a check
	 * the user started.
	 */
	private static final int MSG_SHOW_UPGRADE_DLG = 101;
	private static final int MSG_HAS_NO_UPGRADE = 102;
	private static final int MSG_SHOW_NO_UPGRADE_TIP = 103;
	private SlidingMenu mSettingMenu;
	private CheckBox mOpenShakeCb;
	private TextView mNameView;
	private ImageView mAvatarView;
	private ProgressBar mCheckUpgradePb;
	private ChangeUserInfoDialog mChangeUserInfoDlg;
	private CheckBoxDialog mExitConfirmDialog;
	private LicenseDialog mFirstLicenseDialog;
	private LicenseDialog mSettingLicenseDialog;
	/**
	 * Value of the "checktype" extra from the latest intent, passed on unchanged to
	 * ChooseToShareActivity when sending.
	 */
	private String mCheckType;
	private String mIsCheckingUpgradeStr;
	private String mNetworkNotConnectStr;
	private String mIsNewestVersionStr;
	private SharedPreferences mSharedPreferences;
	/**
	 * Set once onWindowFocusChanged has made its guide decision, so the overlay is offered at most
	 * once per activity instance.
	 */
	private boolean mHasShowGuide;
	private View mGuideView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShareCircleManager.getInstance(this);
		StatManager.init(getApplicationContext());
		StatManager.tryReportStart(getApplicationContext());
		// 检查升级
		if (NetworkUtils.isNetworkAvailable(this)
				&& !UpgradeManager.hasCheckUpgrade(this)) {
			// The automatic check runs before setContentView. This works because checkUpgrade only
			// touches mCheckUpgradePb when fromUserClick is true, and handleMessage null-checks
			// it.
			checkUpgrade(false);
		}
		// A notification launch may call finish() here, but onCreate still goes on to build the
		// layout and the menu, because finish() does not return early.
		handlerIntent(getIntent());
		setContentView(R.layout.qihoo_fc_entry_activity);
		initData();
		initView();
		initSettingMenu();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handlerIntent(intent);
		setIntent(intent);// 否则Intent中的所有数据将仍为老的数据
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsume = true;
		// The menu key opens or closes the settings menu. Back with the menu closed asks for exit
		// confirmation. Back with the menu open falls to super, which ends up in onBackPressed and
		// closes the menu.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mSettingMenu.toggle();
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& !mSettingMenu.isMenuShowing()) {
			showExitConfirmDialog();
		} else {
			isConsume = super.onKeyDown(keyCode, event);
		}
		return isConsume;
	}

	private void handlerIntent(Intent intent) {
		if (intent != null) {
			boolean fromNotification = intent.getBooleanExtra(
					"from_notification", false);
			mCheckType = intent.getStringExtra("checktype");
			// Only notification launches are redirected; a normal launch just records mCheckType.
			if (fromNotification) {
				final ApCreateRestrictTipDlg dlg = ApCreateRestrictTipDlg
						.isCreateApValid(this);
				// If the ApCreateRestrictTipDlg check fails, this activity closes once the
				// returned tip dialog is dismissed. Otherwise the launch goes straight to
				// ChooseToShareActivity with the notification flag and check type, and this screen
				// finishes.
				if (!dlg.isCreateApValid()) {
					dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							finish();
						}
					});
				} else {
					final Intent i = new Intent(this,
							ChooseToShareActivity.class);
					i.putExtra("from_notification", true);
					i.putExtra("checktype", mCheckType);
					startActivity(i);
					finish();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Each dialog is dismissed and its reference dropped before the window goes away. The
		// preference listener is unregistered so changes no longer reach a destroyed activity.
		if (mChangeUserInfoDlg != null) {
			if (mChangeUserInfoDlg.isShowing()) {
				mChangeUserInfoDlg.dismiss();
			}
			mChangeUserInfoDlg = null;
		}

		if (mSharedPreferences != null) {
			mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
			mSharedPreferences = null;
		}
		if (mFirstLicenseDialog != null) {
			if (mFirstLicenseDialog.isShowing()) {
				mFirstLicenseDialog.dismiss();
			}
			mFirstLicenseDialog = null;
		}

		if (mSettingLicenseDialog != null) {
			if (mSettingLicenseDialog.isShowing()) {
				mSettingLicenseDialog.dismiss();
			}
			mSettingLicenseDialog = null;
		}
		if (mExitConfirmDialog != null) {
			if (mExitConfirmDialog.isShowing()) {
				mExitConfirmDialog.dismiss();
			}
			mExitConfirmDialog = null;
		}
		// The guide view sits in the window manager, not the content view, so it has to be removed
		// explicitly. A failure is ignored for the case where it is already gone.
		if (mGuideView != null) {
			try {
				getWindowManager().removeViewImmediate(mGuideView);
			} catch (Exception e) {
			}
			mGuideView = null;
		}
		super.onDestroy();
		// When both shake and status-bar features are off, the share manager is stopped and the
		// whole process is killed after super.onDestroy has run.
		if (!SettingUtils.isShakeOpen(getApplicationContext())
				&& !SettingUtils.isStatusBarOpen(getApplicationContext())) {
			GroupShareManager.stop();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	private void initData() {
		mIsCheckingUpgradeStr = getString(R.string.qihoo_fc_entry_activity_upgrade_is_checking);
		mNetworkNotConnectStr = getString(R.string.qihoo_fc_entry_activity_upgrade_network_not_connect);
		mIsNewestVersionStr = getString(R.string.qihoo_fc_entry_activity_is_newest_version);
	}

	private void initView() {
		final ImageView settingBtn = (ImageView) findViewById(R.id.qihoo_fc_actionbar_left_image);
		settingBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSettingMenu.toggle();
			}

		});

		// Both history buttons open HistoryActivity, and the extra picks the starting tab: 1 here
		// for sent, 0 below for received.
		final View recommandBtn = findViewById(R.id.qihoo_fc_btn_history_send);
		recommandBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(EntryActivity.this,
						HistoryActivity.class);
				intent.putExtra("history_init_index", 1);
				startActivity(intent);
			}

		});

		final View modifyBtn = findViewById(R.id.qihoo_fc_actionbar_modify);
		modifyBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showChangeUserInfoDlg();
			}

		});

		final View sendBtn = findViewById(R.id.qihoo_fc_btn_send);
		sendBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sending only goes ahead when the ApCreateRestrictTipDlg check passes, and the
				// send-from-invite flag is cleared first.
				final ApCreateRestrictTipDlg dlg = ApCreateRestrictTipDlg
						.isCreateApValid(EntryActivity.this);
				if (dlg.isCreateApValid()) {
					SettingUtils.setSendFromInvite(EntryActivity.this, false);
					Intent i = new Intent(EntryActivity.this,
							ChooseToShareActivity.class);
					i.putExtra("checktype", mCheckType);
					startActivity(i);
				}
			}

		});
		final View receiveBtn = findViewById(R.id.qihoo_fc_btn_receive);
		receiveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ReceivingActivity.startConnectActivity(EntryActivity.this,
						false, false, true);
			}
		});

		final View historyBtn = findViewById(R.id.qihoo_fc_btn_history_receive);
		historyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EntryActivity.this,
						HistoryActivity.class);
				intent.putExtra("history_init_index", 0);
				startActivity(intent);
			}
		});

		// The first-run dialog is always built but shown only until the license has been accepted.
		// The second instance is the copy opened from the settings menu.
		mFirstLicenseDialog = new LicenseDialog(this, true);
		if (!SettingUtils.hasShowLicenseDialog(this)) {
			mFirstLicenseDialog.show();
		}

		mSettingLicenseDialog = new LicenseDialog(this, false);

		mAvatarView = (ImageView) findViewById(R.id.qihoo_fc_actionbar_avatar);
		mNameView = (TextView) findViewById(R.id.qihoo_fc_actionbar_name);
		// getUserAvatarId normalizes the stored head id and publishes the name to
		// AppNearfieldInMain before the views are filled.
		setUserAvatarAndName(getUserAvatarId());
		View recommandView=findViewById(R.id.qihoo_fc_entry_recommand);
		recommandView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(EntryActivity.this,InviteFriendActivity.class));
				
			}
		});
	}

	private void initSettingMenu() {
		mSettingMenu = new SlidingMenu(this);
		mSettingMenu.setMode(SlidingMenu.LEFT);
		mSettingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mSettingMenu
				.setBehindOffsetRes(R.dimen.qihoo_fc_slidingmenu_offset);
		mSettingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		mSettingMenu.setMenu(R.layout.qihoo_fc_setting_layout);
		mSharedPreferences = SettingUtils.getSettingPreference(this);
		// Registered so that changes to the shake setting refresh mOpenShakeCb; onDestroy
		// unregisters it.
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

		mOpenShakeCb = (CheckBox) findViewById(R.id.qihoo_fc_open_shake_checkBox);
		mOpenShakeCb.setChecked(SettingUtils
				.isShakeOpen(getApplicationContext()));
		final View shakeSwitch = findViewById(R.id.qihoo_fc_open_shake_layout);
		shakeSwitch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the other switches, this one does not set its checkbox here; mOpenShakeCb
				// is refreshed by onSharedPreferenceChanged when the "shake_open" key changes.
				// Turning shake off also removes any floating views first.
				final boolean open = !mOpenShakeCb.isChecked();
				if (!open) {
					FloatBaseView.removeAllFloatView(EntryActivity.this);
				}
				SettingUtils.setShakeOpen(getApplicationContext(), open);
			}
		});

		final CheckBox openStatusBarCb = (CheckBox) findViewById(R.id.qihoo_fc_open_statusbar_checkBox);
		openStatusBarCb.setChecked(SettingUtils
				.isStatusBarOpen(getApplicationContext()));
		final View statusSwitch = findViewById(R.id.qihoo_fc_open_statusbar_layout);
		statusSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each remaining switch flips its checkbox and saves the new state at once. For
				// example, a checked box becomes unchecked and false is saved.
				final boolean open = !openStatusBarCb.isChecked();
				openStatusBarCb.setChecked(open);
				SettingUtils.setStatusBarOpen(getApplicationContext(), open);
			}
		});

		final CheckBox openSoundTipCb = (CheckBox) findViewById(R.id.qihoo_fc_open_sound_tip_checkBox);
		openSoundTipCb.setChecked(SettingUtils
				.isOpenSoundTip(getApplicationContext()));
		final View openSoundTipSwitch = findViewById(R.id.qihoo_fc_open_sound_tip_layout);
		openSoundTipSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final boolean open = !openSoundTipCb.isChecked();
				openSoundTipCb.setChecked(open);
				SettingUtils.setOpenSoundTip(getApplicationContext(), open);
			}
		});

		final CheckBox close3GCb = (CheckBox) findViewById(R.id.qihoo_fc_close_3g_checkBox);
		close3GCb.setChecked(SettingUtils
				.isClose3GWhenSend(getApplicationContext()));
		final View close3GSwitch = findViewById(R.id.qihoo_fc_close_3g_layout);
		close3GSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final boolean open = !close3GCb.isChecked();
				close3GCb.setChecked(open);
				SettingUtils.setClose3GWhenSend(getApplicationContext(), open);
			}
		});

		final View checkUpgradeBtn = findViewById(R.id.qihoo_fc_check_upgrade_layout);
		checkUpgradeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// With no network the user gets a toast. A false return from checkUpgrade means a
				// check is already running, so the user is told it is in progress.
				if (!NetworkUtils.isNetworkAvailable(EntryActivity.this)) {
					ToastUtils.showToast(EntryActivity.this,
							mNetworkNotConnectStr);
				} else if (!checkUpgrade(true)) {
					ToastUtils.showToast(EntryActivity.this,
							mIsCheckingUpgradeStr);
				}
			}

		});
		mCheckUpgradePb = (ProgressBar) findViewById(R.id.qihoo_fc_check_upgrade_progress);
		// set build version
		final TextView versionText = (TextView) findViewById(R.id.qihoo_fc_build_version);
		versionText.setText(getString(R.string.qihoo_fc_app_version,
				"v1.2.0"));

		final TextView licenseText = (TextView) findViewById(R.id.qihoo_fc_user_license);
		licenseText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		licenseText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mSettingLicenseDialog.show();
			}

		});
	}

	/**
	 * Guards against overlapping checks. It is set in checkUpgrade and cleared only in
	 * handleMessage, both on the UI thread; the worker thread never reads or writes it.
	 */
	private boolean mIsCheckUpgrade = false;

	// 返回值表示是否进行升级检查
	private boolean checkUpgrade(final boolean fromUserClick) {
		// The check time is saved before the network request starts, whether or not the request
		// succeeds.
		if (!mIsCheckUpgrade) {
			if (fromUserClick) {
				mCheckUpgradePb.setVisibility(View.VISIBLE);
			}
			mIsCheckUpgrade = true;
			SettingUtils.setLastCheckUpgradeTime(this,
					System.currentTimeMillis());
			Thread thread = new Thread() {
				@Override
				public void run() {
					// Exactly one message is posted per run. MSG_SHOW_UPGRADE_DLG is posted when a
					// non-empty download URL comes back. In every other case (null info, an empty
					// URL or any exception), fromUserClick picks which no-upgrade message is
					// posted.
					try {
						DownloadApkInfo apkInfo = UpgradeManager
								.getDownloadInfo(EntryActivity.this);
						if (apkInfo != null) {
							String url = apkInfo.getUrl();
							if (!TextUtils.isEmpty(url)) {
								Message msg = mHandler
										.obtainMessage(MSG_SHOW_UPGRADE_DLG);
								msg.obj = url;
								mHandler.sendMessage(msg);
								return;
							}
						}
					} catch (Exception e) {
						// nothing
					}
					if (fromUserClick) {
						Message msg = mHandler
								.obtainMessage(MSG_SHOW_NO_UPGRADE_TIP);
						mHandler.sendMessage(msg);
					} else {
						Message msg = mHandler
								.obtainMessage(MSG_HAS_NO_UPGRADE);
						mHandler.sendMessage(msg);
					}
				}
			};
			thread.start();
			return true;
		}
		return false;
	}

	/**
	 * Refreshes the action bar avatar and name when the user picks a new head in
	 * ChangeUserInfoDialog.
	 */
	private final ChangeUserInfoDialog.ChangeListener mUserInfoChangeListener = new ChangeUserInfoDialog.ChangeListener() {
		@Override
		public void onChangeHead(int headId) {
			setUserAvatarAndName(headId);
		}
	};

	private void showChangeUserInfoDlg() {
		// Created lazily and reused; onDestroy dismisses it.
		if (mChangeUserInfoDlg == null) {
			mChangeUserInfoDlg = new ChangeUserInfoDialog(this,
					mUserInfoChangeListener);
		}
		mChangeUserInfoDlg.show();
	}

	private void showExitConfirmDialog() {
		final boolean isShakeOpen = SettingUtils.isShakeOpen(this
				.getApplicationContext());
		// The dialog is built once and reused. Each time it is shown, its checkbox is reset to the
		// current shake setting, and a back press while it is already showing does nothing.
		if (mExitConfirmDialog != null) {
			if (!mExitConfirmDialog.isShowing()) {
				mExitConfirmDialog.setCheckBoxStatus(isShakeOpen);
				mExitConfirmDialog.show();
			}
		} else {
			mExitConfirmDialog = new CheckBoxDialog(this, true,
					getString(R.string.qihoo_fc_entry_exit_dlg_message),
					getString(R.string.qihoo_fc_entry_exit_dlg_checkbox),
					isShakeOpen);
			mExitConfirmDialog.setConfirmBtn(R.string.qihoo_fc_quit,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Confirming with the box cleared turns shake off, clears all
							// notifications, stops the share manager and kills the process.
							// Confirming with the box ticked keeps shake on and starts the manager
							// before the activity finishes. Cancel only closes the dialog.
							if (!mExitConfirmDialog.checkBoxIsSelected()) {
								SettingUtils.setShakeOpen(EntryActivity.this,
										false);
								ShareCircleNotificationManager
										.clearAllNotification(
												(NotificationManager) getSystemService(NOTIFICATION_SERVICE),
												true);
								GroupShareManager.stop();
								android.os.Process
										.killProcess(android.os.Process.myPid());
							} else {
								SettingUtils.setShakeOpen(EntryActivity.this,
										true);
								GroupShareManager.start(EntryActivity.this);
							}
							finish();
						}
					});
			mExitConfirmDialog.setCancelBtn(R.string.qihoo_fc_cancel, null);
			mExitConfirmDialog.show();
		}
	}

	private void setUserAvatarAndName(int headId) {
		// headId must be a valid index into Constants.USER_HEAD_RESOURCE_ID; getUserAvatarId keeps
		// the stored value within 0..7.
		mAvatarView.setImageResource(Constants.USER_HEAD_RESOURCE_ID[headId]);
		UIUtils.setImageBigAlpha(mAvatarView);
		String userName = SettingUtils.getUserName(this);
		// A name longer than 12 characters is cut, saved back and sent to the nearfield profile.
		// For example, a 15-character name keeps only its first 12 characters.
		if (userName.length() > 12) {
			userName = userName.substring(0, 12);
			SettingUtils.setUserName(this, userName);
			final AppNearfieldInMain appNearfield = AppNearfieldInMain
					.getInstance();
			appNearfield.updateLocalUserInfo(userName, userName,
					SettingUtils.getUserHeadId(this));
		}
		mNameView.setText(userName);
	}

	private int getUserAvatarId() {
		int headId = SettingUtils.getUserHeadId(this);
		// An out-of-range id falls back to 0 (for example 9 or -1 becomes 0), and the result is
		// written back.
		if (headId < 0 || headId > 7) {
			headId = 0;
		}
		SettingUtils.setUserHeadId(this, headId);
		String nickName = SettingUtils.getUserName(this);
		final AppNearfieldInMain appNearfield = AppNearfieldInMain
				.getInstance();
		// An empty nickname is replaced by the device model only for the nearfield profile; the
		// stored name stays empty.
		if (TextUtils.isEmpty(nickName)) {
			nickName = Build.MODEL;
		}
		appNearfield.updateLocalUserInfo(nickName, nickName, headId);
		return headId;
	}

	@Override
	public void onBackPressed() {
		// Closes the menu if it is open. Otherwise it finishes directly, without the exit dialog
		// that onKeyDown shows.
		if (mSettingMenu.isMenuShowing()) {
			mSettingMenu.toggle();
		} else {
			finish();
		}
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharePreferences, String key) {
		if ("shake_open".equals(key)) {
			mOpenShakeCb.setChecked(SettingUtils
					.isShakeOpen(EntryActivity.this));
		}
	}

	private WeakHandler mHandler = new WeakHandler(this);

	@Override
	public void handleMessage(Message msg) {
		// Worker messages can arrive after the activity is gone. They are dropped so that no
		// dialog or toast appears on a destroyed screen.
		if (isDestoryed()) {
			return;
		}
		switch (msg.what) {
		// Every case clears mIsCheckUpgrade so a later click can start a new check, and hides the
		// progress bar, which is null-checked.
		case MSG_SHOW_UPGRADE_DLG:
			mIsCheckUpgrade = false;
			if (mCheckUpgradePb != null) {
				mCheckUpgradePb.setVisibility(View.GONE);
			}
			String url = (String) msg.obj;
			UpgradeManager.showUpgradeDlg(this, url);
			break;
		case MSG_HAS_NO_UPGRADE:
			mIsCheckUpgrade = false;
			if (mCheckUpgradePb != null) {
				mCheckUpgradePb.setVisibility(View.GONE);
			}
			break;
		case MSG_SHOW_NO_UPGRADE_TIP:
			ToastUtils.showToast(this, mIsNewestVersionStr);
			mIsCheckUpgrade = false;
			if (mCheckUpgradePb != null) {
				mCheckUpgradePb.setVisibility(View.GONE);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Waits for a focus change after layout. A bottom edge above 10 pixels shows the history
		// button has been laid out, and only then is the one-time guide decision made.
		if (!mHasShowGuide && hasFocus) {
			final View bottomView = findViewById(R.id.qihoo_fc_btn_history_receive);
			if (bottomView != null && bottomView.getBottom() > 10) {
				mHasShowGuide = true;
				// The guide overlay is added only when SettingUtils.isShowGuide returns false.
				if (!SettingUtils.isShowGuide(getApplicationContext())) {
					LayoutInflater inflater = LayoutInflater.from(this);
					final View guideView = inflater.inflate(
							R.layout.qihoo_fc_entry_guide, null);
					guideView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							try {
								getWindowManager().removeView(guideView);
							} catch (Exception e) {
							}
						}
					});
					final View guideBtn = guideView
							.findViewById(R.id.qihoo_fc_guide_btn);
					guideBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							try {
								getWindowManager().removeView(guideView);
							} catch (Exception e) {
							}
							showChangeUserInfoDlg();
						}
					});
					WindowManager.LayoutParams param = new WindowManager.LayoutParams();
					// The overlay is not focusable, so key events keep reaching the activity while
					// the full-screen overlay covers it.
					param.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
					param.format = PixelFormat.RGBA_8888;
					param.width = WindowManager.LayoutParams.MATCH_PARENT;
					param.height = WindowManager.LayoutParams.MATCH_PARENT;
					// Added straight to the window manager, outside the activity's view tree, so
					// the two click handlers above or onDestroy remove it.
					mGuideView = guideView;
					getWindowManager().addView(guideView, param);
				}
			}
		}
	}
}
