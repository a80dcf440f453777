/*
 * Runs a screen that starts a Wi-Fi hotspot sharing the app's own installed APK and shows others
 * how to fetch it. onResume posts a state check that polls the share manager every second until it
 * may create the hotspot. The manager answers through the SelfShareListener callbacks, which pass
 * to the handler. The handler then shows the SSID, the download address and a QR code, or a retry
 * dialog on failure. Leaving the screen arms a two-second timer that stops the hotspot and
 * releases the wake lock; coming back cancels it and polls again, except around the SMS picker or
 * the failure dialog. onDestroy stops the hotspot for good.
 */
package com.qihoo360.groupshare.sharenearby;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.app.BaseFragmentActivity;
import com.qihoo360.groupshare.app.WeakHandler;
import com.qihoo360.groupshare.core.SelfShareListener;
import com.qihoo360.groupshare.core.ShareCircleManager;
import com.qihoo360.groupshare.utils.MyLog;
import com.qihoo360.groupshare.utils.Utils;
import com.qihoo360.groupshare.widget.ShareCustomDialog;

import java.io.File;

public class InviteFriendByWifiAp extends BaseFragmentActivity
		implements SelfShareListener, View.OnClickListener, WeakHandler.IHandler {

	private String Tag = InviteFriendByWifiAp.class.getSimpleName();
	private final String TAG = "InviteFriendByWifiAp";

	private TextView mWifiApName = null;
	private TextView mDownloadUrl = null;
	private ImageView mBaoheBarCodeImageView;
	private static final String HTTP_PREFIX = "http://";
	
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	
	/**
	 * SSID made fresh on each creation attempt; it is cleared when the hotspot stops or fails.
	 */
	private String mSsidNoPwd = null;
	private String mSelfShareUrl = null;

	private ShareCustomDialog mConnDialog;
	
	private View mScrollView, mOpeningWifiAp;
	private View mStep1, mStep2M1, mStep2M2;
	private Button mNextStep;
	
	private Animation wifiApAnim;
	private ImageView mWave;
	
	private ShareCircleManager mShareCircleManager;
	
	/**
	 * Set by sendSms so the pause and resume caused by the contact picker neither close nor
	 * recreate the hotspot; onResume clears it again.
	 */
	private boolean hasShowInviteSms;
	
	private WeakHandler mHandler = new WeakHandler(this);
	/**
	 * Main-looper handler used only for the delayed hotspot shutdown, so it can be cancelled apart
	 * from the state polling on mHandler.
	 */
	private final Handler mCloseAPHandler = new Handler(Looper.getMainLooper());
	private final static int MSG_WIFIAP_CREATED = 100;
	private final static int MSG_WIFIAP_FAILED = 101;
	private final static int MSG_CHECK_AP_STATE = 200;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.qihoo_fc_free_flow_invite_friend_activity);

		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Held while the hotspot is up: released when leaving the screen closes it, taken again in
		// onResume, and released in onDestroy after the hotspot is stopped.
		wakeLock = powerManager.newWakeLock(
			PowerManager.SCREEN_DIM_WAKE_LOCK |
			PowerManager.ACQUIRE_CAUSES_WAKEUP, 
			Tag);

		// 如果开启过程中，屏幕不熄灭。
		wakeLock.acquire();

		mWifiApName = (TextView)findViewById(R.id.qihoo_fc_wifi_name);
		mDownloadUrl = (TextView)findViewById(R.id.qihoo_fc_text2);

		TextView title = (TextView)findViewById(R.id.qihoo_fc_guide_title);
		title.setText(R.string.qihoo_fc_no_flow_invite);
		findViewById(R.id.qihoo_fc_back).setOnClickListener(this);
		findViewById(R.id.qihoo_fc_invite_friend).setVisibility(View.INVISIBLE);
		wifiApAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.qihoo_fc_phoneicon_anim);
		mWave = (ImageView) findViewById(R.id.qihoo_fc_phone_iconwave);
		
		mScrollView = findViewById(R.id.qihoo_fc_scrollview);
		mOpeningWifiAp = findViewById(R.id.qihoo_fc_opening_wifiap);
		mStep1 = findViewById(R.id.qihoo_fc_step_1);
		mStep2M1 = findViewById(R.id.qihoo_fc_step_2_m1);
		mStep2M2 = findViewById(R.id.qihoo_fc_step_2_m2);
		mNextStep = (Button) findViewById(R.id.qihoo_fc_next_step);
		mNextStep.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeViewToStepTwo();
			}
		});
		findViewById(R.id.qihoo_fc_send_sms).setOnClickListener(this);
		mBaoheBarCodeImageView = (ImageView)findViewById(R.id.qihoo_fc_baoheBarCodeImageView);

		mShareCircleManager = ShareCircleManager.getInstance(this);
		MyLog.e("InviteFriendsByAp---onCreate---state=" + mShareCircleManager.getStateStr());
		
		mShareCircleManager.addSelfShareListener(this);

		// Begin on the progress view; the hotspot itself is requested later by the state check
		// that onResume posts.
		changeViewToOpeningWifiAp();
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_WIFIAP_CREATED: {
			// Built only after onSelfShareCreated has stored mSelfShareUrl, so both the SSID and
			// the address are set here.
			String invitTopTxt = getString(R.string.qihoo_fc_invite_friend_open_wifi_conect) + mSsidNoPwd +
					getString(R.string.qihoo_fc_free_net);
			TextView view = (TextView) findViewById(R.id.qihoo_fc_first_step);
			view.setText(invitTopTxt);
			mWifiApName.setText(mSsidNoPwd);
			
			String url = mSelfShareUrl;
			if(mSelfShareUrl != null && mSelfShareUrl.startsWith(HTTP_PREFIX)){
				url = mSelfShareUrl.substring(HTTP_PREFIX.length());
			}
			String text = getString(R.string.qihoo_fc_friend_open_explorer_enter_url) + url;
			ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.qihoo_fc_qihoo_text_green));
			SpannableString sp = new SpannableString(text);
			// Colors the first place the address occurs in the composed text, spanning its full
			// length.
			int start = text.indexOf(url);
			int end = start + url.length();
			sp.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mDownloadUrl.setText(sp);
			
			try{
				// If encoding returns null or throws, the screen stays on the progress view,
				// because only the success path switches to step one.
				final Bitmap barCode = Utils.Create2DCode(getBaseContext(), url);
				if ( barCode != null ) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mBaoheBarCodeImageView.setImageBitmap(barCode);
							mBaoheBarCodeImageView.setVisibility(View.VISIBLE);
							changeViewToStepOne();
						}
					});
				}
			}catch(Exception e){ }
		  }
			break;
		case MSG_WIFIAP_FAILED:
			// Offers retry or cancel, then forgets the failed SSID and address so stale values are
			// not shown or sent.
			changeViewToOpenWifiApFailed();
			mSelfShareUrl = null;
			mSsidNoPwd = null;
			break;
		// poll the share state until the hotspot can be (re)created
		case MSG_CHECK_AP_STATE:
			MyLog.d("InviteFriendByWifiAp---MSG_CHECK_AP_STATE");
			if (mShareCircleManager != null) {
				// While the state is 4 or 8, check again in one second; on 0 or 1, create the
				// hotspot; any other state ends polling until the next onResume.
				if (mShareCircleManager.getState() == 4
						|| mShareCircleManager.getState() == 8) {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CHECK_AP_STATE), 1000);
				} else if (mShareCircleManager.getState() == 0
						|| mShareCircleManager.getState() == 1) {
					createWifiAPToShareSelf();
				}
			}
			break;
		}
	}
	
	private void changeViewToOpenWifiApFailed(){
		// Built once and reused; retry asks for a new hotspot, and cancel finishes the activity.
		if(mConnDialog == null){
			mConnDialog = new ShareCustomDialog(this, R.string.qihoo_fc_free_connect_failed_if_retry,
				R.string.qihoo_fc_retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						createWifiAPToShareSelf();
					}
				}, 
				R.string.qihoo_fc_cancle, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		}
		mConnDialog.show();
	}
	
	/**
	 * Each changeViewTo method sets the visibility of the progress panel, step one, the next
	 * button and both step-two panels. The wave animation is stopped here and restarted only in
	 * onResume, while the progress panel is visible.
	 */
	private void changeViewToOpeningWifiAp(){
		mOpeningWifiAp.setVisibility(View.VISIBLE);
		mScrollView.setVisibility(View.GONE);
		mStep1.setVisibility(View.GONE);
		mNextStep.setVisibility(View.GONE);
		mStep2M1.setVisibility(View.GONE);
		mStep2M2.setVisibility(View.GONE);
		mWave.clearAnimation();
	}
	
	private void changeViewToStepOne(){
		mOpeningWifiAp.setVisibility(View.GONE);
		mScrollView.setVisibility(View.VISIBLE);
		mStep1.setVisibility(View.VISIBLE);
		mNextStep.setVisibility(View.VISIBLE);
		mStep2M1.setVisibility(View.GONE);
		mStep2M2.setVisibility(View.GONE);
		mWave.clearAnimation();
	}
	
	/**
	 * Reached only from the next button, which is visible only in step one, so the scroll view is
	 * already shown and is left untouched.
	 */
	private void changeViewToStepTwo(){
		mOpeningWifiAp.setVisibility(View.GONE);
		mStep1.setVisibility(View.VISIBLE);
		mNextStep.setVisibility(View.GONE);
		mStep2M1.setVisibility(View.VISIBLE);
		mStep2M2.setVisibility(View.VISIBLE);
		mWave.clearAnimation();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the decrement in onStop, so the shared counter rises by one while this
		// screen is started.
		ShareCircleManager.mShakePhoneSwitch++;
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLog.e("InviteFriendsByAp---onResume---state=" + mShareCircleManager.getStateStr());
		// Skipped when returning from the SMS picker or while the failure dialog is up, since
		// onPause then left the hotspot running.
		if(!hasShowInviteSms && (mConnDialog == null || !mConnDialog.isShowing())) {
			// back in the foreground: cancel the pending hotspot shutdown
			stopTimerForCloseAP();
			if (!wakeLock.isHeld()) wakeLock.acquire();
			mHandler.sendEmptyMessage(MSG_CHECK_AP_STATE);
		}
		hasShowInviteSms = false;
		if(mOpeningWifiAp.getVisibility() == View.VISIBLE){
			mWave.startAnimation(wifiApAnim);
		}
	}
	
	@Override
	public void onPause() {
		MyLog.e("InviteFriendsByAp---onPause---state=" + mShareCircleManager.getStateStr());
		if(!hasShowInviteSms && (mConnDialog == null || !mConnDialog.isShowing())){
			// close the hotspot 2 seconds after leaving the screen
			startTimerForCloseAP(2);
			if (wakeLock.isHeld()) wakeLock.release();
		}
		// Removed in every case so polling never runs while the screen is paused.
		mHandler.removeMessages(MSG_CHECK_AP_STATE);
		super.onPause();
	}
	
	@Override
    protected void onStop() {
        super.onStop();
        ShareCircleManager.mShakePhoneSwitch--;
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.e("InviteFriendsByAp---onDestroy---state=" + mShareCircleManager.getStateStr());
		mWave.clearAnimation();

		// The timer is cancelled first so the delayed shutdown cannot run after this teardown; any
		// exception here is swallowed.
		try {
			stopTimerForCloseAP();
			stopWifiAP();
			if (wakeLock.isHeld()) wakeLock.release();
			mShareCircleManager.removeSelfShareListener(this);
			mShareCircleManager = null;
		}
		catch(Exception e){
		}
	}

	/**
	 * Fixed prefix plus (now + 123456) mod 10000 with no zero padding, e.g. a time ending in 0000
	 * gives suffix 3456, and one ending in 8586 gives suffix 42.
	 */
	private static String getWifiSSIDWithoutPassword(){
		String ssid = "360FC";
		long t = System.currentTimeMillis();
		t += 123456;
		t = t % 10000;
		ssid += t;

		return ssid;
	}

	/**
	 * Shares the installed APK at sourceDir under a new SSID; the outcome arrives later through
	 * onSelfShareCreated or onSelfShareCreateFailed.
	 */
	private void createWifiAPToShareSelf() {
		ApplicationInfo appInfo = getApplicationInfo();
		String source_dir = appInfo.sourceDir;
		File appfile = new File(source_dir);

		mSsidNoPwd = getWifiSSIDWithoutPassword();
		mShareCircleManager.createWifiApToShareOneFile(mSsidNoPwd, appfile);
		MyLog.d("createWifiAPToShareSelf Done! ssid=" + mSsidNoPwd + ", url=" + mSelfShareUrl);
	}

	private void stopWifiAP() {
		if (mShareCircleManager != null) {
			mShareCircleManager.stopSelfShareService(true);
		}
		
		mSsidNoPwd = null;
		mSelfShareUrl = null;
	}

	/**
	 * Confirm dialog for leaving: OK finishes the activity, so onDestroy stops the hotspot; cancel
	 * has no listener and only closes the dialog.
	 */
	private void showDialog(){
		ShareCustomDialog dialog = new ShareCustomDialog(this, R.string.qihoo_fc_will_close_connect,
											R.string.qihoo_fc_ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													finish();
												}
											},
											R.string.qihoo_fc_cancle, null);
		dialog.show();
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if ( id == R.id.qihoo_fc_back ) {
			showDialog();
		} else if(id == R.id.qihoo_fc_send_sms){
			sendSms();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventConsumed = false;
		// Back is always consumed so that leaving goes through the confirm dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog();
			eventConsumed = true;
		} else {
			eventConsumed = super.onKeyDown(keyCode, event);
		}
		return eventConsumed;
	}

	private void sendSms() {
		// Set before startActivity because the onPause that follows checks it to keep the hotspot
		// up.
		hasShowInviteSms = true;
			Intent intent = new Intent(this, ContactSelectActivity.class);
			intent.putExtra("source", 1);
			StringBuilder builder = new StringBuilder();
			builder.append(getString(R.string.qihoo_fc_invite_friend_activity_by_ap_sms_part1));
			CharSequence appName = getApplicationInfo().loadLabel(getPackageManager());
			// Falls back to the package name when the app label is null.
			builder.append(appName != null ? appName.toString() : getApplicationInfo().packageName);
			builder.append(getString(R.string.qihoo_fc_invite_friend_activity_by_ap_sms_part2));
			builder.append(mSelfShareUrl);
			intent.putExtra("share_sms_content", builder.toString());
			startActivity(intent);
	}
	
	public void stopTimerForCloseAP() {
		MyLog.d("WifiAp", "stopTimerForCloseAP");
		// Removes every pending post of the shutdown runnable, however many timers were started.
		mCloseAPHandler.removeCallbacks(mCloseAPRunnable);
	}
	
	public void startTimerForCloseAP(long sec) {
		MyLog.d("WifiAp", "startTimerForCloseAP " + sec);
		// Seconds become milliseconds, e.g. 2 gives a 2000 ms delay.
		mCloseAPHandler.postDelayed(mCloseAPRunnable, sec * 1000);
	}
	
	private final Runnable mCloseAPRunnable = new Runnable() {
		@Override
		public void run() {
			stopWifiAP();
		}
	};

	@Override
	public void onSelfShareCreated(String newurl) {
		MyLog.d("Create WifiAP succeed!! url=" + newurl);
		if (mHandler != null) {
			mSelfShareUrl = HTTP_PREFIX + newurl;
			mHandler.obtainMessage(MSG_WIFIAP_CREATED).sendToTarget();
		}
	}

	@Override
	public void onSelfShareCreateFailed() {
		MyLog.d(TAG, "开启热点失败");
		if (mHandler != null) {
			mHandler.obtainMessage(MSG_WIFIAP_FAILED).sendToTarget();
		}
	}

	@Override
	public void onSelfShareStopped() {
		
	}
}
