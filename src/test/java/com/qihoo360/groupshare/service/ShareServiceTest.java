/*
 * Tests ShareService as it is started by accepting the licence. service() opens the home screen
 * through EntryActivityTest.entry, clicks agree, builds the service from the intent that click
 * started, and lets 100 ms of frames run. Static app flags are reset before each test because they
 * outlive a test within the JVM. The tests then drive notifications, cover broadcasts and
 * Phone.shake(). Results are read from the shadow notification manager, from started activities,
 * and from the window manager's views, which floating() counts.
 */
package com.qihoo360.groupshare.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.core.ShareCircleManager;
import com.qihoo360.groupshare.core.ShareCircleNotificationManager;
import com.qihoo360.groupshare.floatview.FloatBaseView;
import com.qihoo360.groupshare.main.AppDetailsSettingsTipActivity;
import com.qihoo360.groupshare.main.ChooseToShareActivity;
import com.qihoo360.groupshare.main.EntryActivity;
import com.qihoo360.groupshare.main.EntryActivityTest;
import com.qihoo360.groupshare.main.ReceivingActivity;
import com.qihoo360.groupshare.shakephone.ShakePhoneServiceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import standin.Phone;

/** The background service the accepted licence starts: its notifications, and shake to receive. */
@RunWith(RobolectricTestRunner.class)
public class ShareServiceTest {

	/** Each test is a new process: the app's static state as it starts. */
	@Before
	public void newProcess() {
		ShareCircleManager.mShakePhoneSwitch = 0; // none of the app's screens is showing
		ShareCircleManager.mShowRecevingActvity = false;
		ShareCircleNotificationManager.mHasClearNotificationByUser = false;
		ShareCircleNotificationManager.clearAllNotification(null, false);
	}

	/** The service as the licence's agree button starts it on a first run, on a phone with an accelerometer (Phone's). */
	private ShareService service() throws Exception {
		Phone.install(Phone.SAMPLES);
		ShadowChoreographer.setPaused(true); // frames only as the clock moves: the floating tips' animation repeats forever
		EntryActivityTest.entry();
		ShadowDialog.getLatestDialog().findViewById(R.id.qihoo_fc_dialog_confirm_btn).performClick();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// startCommand(0, 1) passes no flags and start id 1, as a first start does.
		ShareService service = Robolectric.buildService(ShareService.class, start).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // frames too
		return service;
	}

	@Test
	public void notificationOpensTheChooseScreen() throws Exception {
		ShareService service = service();
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification created = shadowOf(nm).getNotification(103); // "share circle can be created"
		// On Android 8 and later a notification must name a channel to be shown.
		assertEquals("groupshare", created.getChannelId());
		ShareCircleNotificationManager.sendConnectReceiveNotificationBroadcast(service, true, "小明"); // joining a circle
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // frames too
		// Notification 0 is the one posted for the join broadcast, and its saved intent must open
		// the receive screen.
		Intent connecting = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
		assertEquals(ReceivingActivity.class.getName(), connecting.getComponent().getClassName());
		Intent tap = shadowOf(created.contentIntent).getSavedIntent();
		assertEquals(EntryActivity.class.getName(), tap.getComponent().getClassName());
		// Building EntryActivity from the notification's own saved intent replays a tap on it.
		Activity entry = Robolectric.buildActivity(EntryActivity.class, tap).setup().get();
		assertTrue(entry.isFinishing()); // it hands on to the choose screen
		Intent choose = shadowOf(entry).getNextStartedActivity();
		assertEquals(ChooseToShareActivity.class.getName(), choose.getComponent().getClassName());
		assertTrue(choose.getBooleanExtra("from_notification", false));
		Robolectric.buildActivity(ChooseToShareActivity.class, choose).setup();
		// This flag is static, which is why newProcess resets it before every test.
		assertTrue("opened from it: no more of these notifications", ShareCircleNotificationManager.mHasClearNotificationByUser);
	}

	/** Floating windows of the service on the screen (of the one type Android 8+ lets an app float). */
	private static long floating() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// Counts only FloatBaseView instances whose window type is TYPE_APPLICATION_OVERLAY, so
		// the app's other windows are not counted.
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().stream().filter(v -> v instanceof FloatBaseView
				&& ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).count();
	}

	@Test
	public void shakeShowsFloatingWindowsUnlessTheCoverIsShut() throws Exception {
		ShareService service = service();
		// The cover broadcast reaches the service's receiver; with coverOpen false, the shake must
		// add no window.
		service.sendBroadcast(new Intent(ShakePhoneServiceHelper.ACTION_SANSUMG_COVER_OPEN).putExtra("coverOpen", false));
		Phone.shake();
		assertEquals(0, floating());
		// Reopening the cover and shaking again must show at least one floating view, so the
		// earlier zero came from the cover, not from a shake that did nothing.
		service.sendBroadcast(new Intent(ShakePhoneServiceHelper.ACTION_SANSUMG_COVER_OPEN).putExtra("coverOpen", true));
		Phone.shake();
		assertTrue(floating() > 0);
	}

	@Test
	public void shakeWhileReceivingReopensTheReceiveScreen() throws Exception {
		service();
		Application app = RuntimeEnvironment.getApplication();
		// the receive screen's file list, then the user leaves it for another app
		Robolectric.buildActivity(ReceivingActivity.class, ReceivingActivity.getFileActivityIntent(app)).setup().pause().stop();
		Phone.shake();
		Intent again = shadowOf(app).getNextStartedActivity();
		assertEquals(ReceivingActivity.class.getName(), again.getComponent().getClassName());
		// Building the activity from the started intent shows that the reopened screen stays
		// instead of finishing at once.
		assertFalse("not turned away to the home screen", Robolectric.buildActivity(ReceivingActivity.class, again).setup().get().isFinishing());
	}

	@Test
	public void firstShakeOnMiuiShowsTheFloatingWindowPermissionTip() throws Exception {
		// The build fingerprint is set before service(), so the app already sees the device family
		// this test is named for when the first shake comes.
		ShadowBuild.setFingerprint("Xiaomi/cancro/cancro:6.0.1/MMB29M/7.3.2:user/release-keys");
		service();
		Phone.shake();
		Intent tip = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AppDetailsSettingsTipActivity.class.getName(), tip.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(AppDetailsSettingsTipActivity.class, tip).setup().get();
		// The tip's button opens the app's details page in system settings, with data "package:"
		// plus the package name, and also closes the tip.
		activity.findViewById(R.id.qihoo_fc_setting_btn).performClick();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + activity.getPackageName(), settings.getDataString());
		assertTrue(activity.isFinishing());
	}
}
