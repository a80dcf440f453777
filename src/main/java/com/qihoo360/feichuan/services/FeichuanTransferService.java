/*
 * Each start command builds an ongoing, low-importance notification and puts the service in the
 * foreground with it, and destruction removes that notification. Nothing binds to it, so it is
 * driven only by start and stop requests.
 */
package com.qihoo360.feichuan.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.activity.MainTabActivity;

/**
 * Runs in the foreground while MainTabActivity is connected to a group (it starts and stops this
 * service), so the transfer keeps going when the screens are in the background. Its notification
 * leads back to MainTabActivity.
 */
public class FeichuanTransferService extends Service {

	/**
	 * The fixed id makes repeated start commands replace the same notification rather than add
	 * another.
	 */
	private static final int NOTIFICATION_ID = 22360;
	private static final String CHANNEL_ID = "feichuan_transfer";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent open = new Intent(this, MainTabActivity.class);
		// Clear-top with single-top brings an existing MainTabActivity forward instead of stacking
		// a second copy.
		open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent content = PendingIntent.getActivity(this, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder;
		// From API 26 a notification needs a channel; creating one with an existing id makes no
		// new channel, so this can run on every start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.stat_sys_upload)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.transfer_service_connected))
				.setContentIntent(content)
				.setOngoing(true);
		startForeground(NOTIFICATION_ID, builder.build());
		// If the process is killed, the system does not restart the service.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
