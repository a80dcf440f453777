/*
 * Runs the status bar notifications for share circles in two steps. The send...Broadcast methods
 * post action intents with a timestamp and extras, all but the clear-all one only when the status
 * bar setting is on. The show... methods, given a NotificationManager, build a PendingIntent for
 * the target activity and post a custom RemoteViews notification. Static flags record which
 * notification kind is showing and whether a user clear has suppressed the create, send-file and
 * connect/receive notifications. createAndShowNotification resets the showing flags before every
 * post and uses only two notify ids: 103 and 0.
 */
package com.qihoo360.groupshare.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.main.EntryActivity;
import com.qihoo360.groupshare.main.ReceivingActivity;
import com.qihoo360.groupshare.main.SendingActivity;
import com.qihoo360.groupshare.service.ShareService;
import com.qihoo360.groupshare.setting.SettingUtils;

public class ShareCircleNotificationManager {

    public static final String BUNDEL_NOTIFICATION_SHARE_CIRCLE_NAME = "notification_share_circle_name";
    public static final String BUNDLE_NOTIFICATION_IS_CONNECTING = "notification_is_conntecting";
    public static final String BUNDLE_NOTIFICATION_LAST_TIME = "notification_last_time";

    public static final String BUNDLE_NOTIFICATION_SEND_FILE_COUNT = "notification_send_file_count";

    public static final String ACTION_SHOW_ONE_SHARE_CIRCLE = "com.qihoo360.groupshare.notification.action.SHOW_ONE_SHARE_CIRCLE";

    public static final String ACTION_SHOW_MORE_SHARE_CIRCLE = "com.qihoo360.groupshare.notification.action.SHOW_MORE_SHARE_CIRCLE";

    public static final String ACTION_CREATE_SHARE_CIRCLE = "com.qihoo360.groupshare.notification.action.CREATE_SHARE_CIRCLE";

    public static final String ACTION_SEND_FILE = "com.qihoo360.groupshare.notification.action.SEND_FILE";

    public static final String ACTION_CONNECT_RECEIVE = "com.qihoo360.groupshare.notification.action.CONNECT_RECEIVE";

    public static final String ACTION_CLEAR_ALL_NOTIFICATION = "com.qihoo360.groupshare.notification.action.CLEAR_ALL_NOTIFICATION";
    /**
     * These ids only pick behaviour inside createAndShowNotification. Every value other than 103
     * is posted under id 0, so the one-circle, many-circle and connect/receive notifications
     * replace one another.
     */
    private static final int NOTIFY_ID_ONE_SHARE_CIRCLE = 101;
    private static final int NOTIFY_ID_MORE_SHARE_CIRCLE = 102;

    private static final int NOTIFY_ID_CREATE_SHARE_CIRCLE = 103;
    /**
     * Equal to NOTIFY_ID_CREATE_SHARE_CIRCLE (103), so a send-file notification gets the blank
     * ticker and is posted under 103, replacing any create notification.
     */
    private static final int NOTIFY_ID_SEND_FILE = 103;

    private static final int NOTIFY_ID_CONNECT_RECEIVE = 105;

    public static final String BUNDLE_FROM_NOTIFICATION = "from_notification";

    /**
     * All three showing flags are reset by clearAllNotification, which runs before every post.
     * After a show call at most one is true: the one that method sets afterwards.
     */
    public static boolean mShowOneShareCircleNotification = false;

    public static boolean mShowMoreShareCircleNotification = false;

    public static boolean mShowCreateShareCircleNotification = false;

    /**
     * Set false by the one-circle and many-circle show methods. While it is true, the create,
     * send-file and connect/receive show methods post nothing.
     */
    public static boolean mHasClearNotificationByUser = false;

    public static long mNotificationLastTime = 0;

    /**
     * 发送有发现一个分享圈的广播
     */
    public static void sendOneShareCircleNotificationBroadcast(Context context,
            String shareCircleName) {
        // Every broadcast sender except sendClearAllNotificationBroadcast checks this status bar
        // setting; when it is off, no intent is sent.
        if (SettingUtils.isStatusBarOpen(context)) {
            Intent intent = new Intent(ACTION_SHOW_ONE_SHARE_CIRCLE);
            intent.putExtra(BUNDEL_NOTIFICATION_SHARE_CIRCLE_NAME, shareCircleName);
            // The send time in milliseconds travels under BUNDLE_NOTIFICATION_LAST_TIME on each
            // broadcast.
            intent.putExtra(BUNDLE_NOTIFICATION_LAST_TIME, System.currentTimeMillis());
            context.sendBroadcast(intent);
        }
    }

    /**
     * 发送有发现多个分享圈的广播
     */
    public static void sendMoreShareCircleNotificationBroadcast(Context context) {
        if (SettingUtils.isStatusBarOpen(context)) {
            Intent intent = new Intent(ACTION_SHOW_MORE_SHARE_CIRCLE);
            intent.putExtra(BUNDLE_NOTIFICATION_LAST_TIME, System.currentTimeMillis());
            context.sendBroadcast(intent);
        }
    }

    public static void sendCreateShareCircleNotificationBroadcast(Context context) {
        if (SettingUtils.isStatusBarOpen(context)) {
            // The create broadcast also requires SettingUtils.hasShowLicenseDialog to be true.
            if (SettingUtils.hasShowLicenseDialog(context)) {
                Intent intent = new Intent(ACTION_CREATE_SHARE_CIRCLE);
                intent.putExtra(BUNDLE_NOTIFICATION_LAST_TIME, System.currentTimeMillis());
                context.sendBroadcast(intent);
            }
        }
    }

    public static void sendSendFileNotificationBroadcast(Context context, int sendFileCount) {
        if (SettingUtils.isStatusBarOpen(context)) {
            Intent intent = new Intent(ACTION_SEND_FILE);
            intent.putExtra(BUNDLE_NOTIFICATION_SEND_FILE_COUNT, sendFileCount);
            intent.putExtra(BUNDLE_NOTIFICATION_LAST_TIME, System.currentTimeMillis());
            context.sendBroadcast(intent);
        }
    }

    public static void sendConnectReceiveNotificationBroadcast(Context context, boolean isConnecting,
            String shareCircleName) {
        if (SettingUtils.isStatusBarOpen(context)) {
            Intent intent = new Intent(ACTION_CONNECT_RECEIVE);
            intent.putExtra(BUNDEL_NOTIFICATION_SHARE_CIRCLE_NAME, shareCircleName);
            intent.putExtra(BUNDLE_NOTIFICATION_IS_CONNECTING, isConnecting);
            intent.putExtra(BUNDLE_NOTIFICATION_LAST_TIME, System.currentTimeMillis());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Not gated on the status bar setting, so a clear is broadcast even when notifications are
     * turned off.
     */
    public static void sendClearAllNotificationBroadcast(Context context) {
        Intent intent = new Intent(ACTION_CLEAR_ALL_NOTIFICATION);
        intent.putExtra(BUNDLE_NOTIFICATION_LAST_TIME, System.currentTimeMillis());
        context.sendBroadcast(intent);
    }

    /**
     * 显示有发现一个分享圈的通知
     */
    public static void showOneShareCircleNotification(NotificationManager notificationMgr,
            Context context, String shareCircleName) {
        // Differs from showMoreShareCircleNotification only in the first boolean passed to
        // getConnectActivityIntent (false here, true there) and in the flag it sets.
        Intent intent = ReceivingActivity.getConnectActivityIntent(context, false, false, false);
        intent.putExtra(BUNDLE_FROM_NOTIFICATION, true);
        // With request code 0 and FLAG_UPDATE_CURRENT, an existing PendingIntent for an equal
        // intent (extras are ignored in the match) is reused with its extras replaced.
        // FLAG_IMMUTABLE keeps the sender from changing them.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Cancels the create notification under 103, so after the id-0 post below only this
        // manager's id-0 notification remains.
        notificationMgr.cancel(NOTIFY_ID_CREATE_SHARE_CIRCLE);
        createAndShowNotification(context, notificationMgr, NOTIFY_ID_ONE_SHARE_CIRCLE,
                shareCircleName,
                pendingIntent);
        // Set after createAndShowNotification, because its clearAllNotification call would
        // otherwise reset the flag.
        mShowOneShareCircleNotification = true;
        // A new discovery re-enables the notifications that a user clear had suppressed.
        mHasClearNotificationByUser = false;
    }

    /**
     * 显示有发现多个分享圈的通知
     */
    public static void showMoreShareCircleNotification(NotificationManager notificationMgr,
            Context context, String shareCircleName) {
        Intent intent = ReceivingActivity.getConnectActivityIntent(context, true, false, false);
        intent.putExtra(BUNDLE_FROM_NOTIFICATION, true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationMgr.cancel(NOTIFY_ID_CREATE_SHARE_CIRCLE);
        createAndShowNotification(context, notificationMgr, NOTIFY_ID_MORE_SHARE_CIRCLE,
                shareCircleName,
                pendingIntent);
        mShowMoreShareCircleNotification = true;
        mHasClearNotificationByUser = false;
    }

    public static void showCreateShareCircleNotification(NotificationManager notificationMgr,
            Context context, String shareCircleName) {
        if (!mHasClearNotificationByUser) {
            Intent intent = new Intent(context, EntryActivity.class);
            intent.putExtra(BUNDLE_FROM_NOTIFICATION, true);
            // NEW_TASK with CLEAR_TOP opens EntryActivity in a task and closes the activities
            // above an existing instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Removes the one-circle, many-circle or connect/receive notification held under id 0
            // before the create notification is posted under 103.
            notificationMgr.cancel(0);
            createAndShowNotification(context, notificationMgr, NOTIFY_ID_CREATE_SHARE_CIRCLE,
                    shareCircleName,
                    pendingIntent);
            mShowCreateShareCircleNotification = true;
        }
    }

    public static void showSendFileNotification(NotificationManager notificationMgr,
            Context context, String content) {
        if (!mHasClearNotificationByUser) {
            Intent intent = new Intent(context, SendingActivity.class);
            intent.putExtra(BUNDLE_FROM_NOTIFICATION, true);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Cancels id 0. Because NOTIFY_ID_SEND_FILE is 103, the new notification lands on the
            // create id, not on 0.
            notificationMgr.cancel(0);
            createAndShowNotification(context, notificationMgr, NOTIFY_ID_SEND_FILE, content,
                    pendingIntent);
        }
    }

    public static void showConnectReceiveNotification(NotificationManager notificationMgr,
            Context context, boolean isConnecting, String content) {
        if (!mHasClearNotificationByUser) {
            Intent intent;
            // While connecting, a tap opens the connect screen; otherwise it opens the file
            // screen. Both intents come from ReceivingActivity.
            if (isConnecting) {
                intent = ReceivingActivity.getConnectActivityIntent(context, false, false, false);
            } else {
                intent = ReceivingActivity.getFileActivityIntent(context);
            }
            intent.putExtra(BUNDLE_FROM_NOTIFICATION, true);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Clears the create notification; the connect/receive notification is then posted
            // under id 0.
            notificationMgr.cancel(NOTIFY_ID_CREATE_SHARE_CIRCLE);
            createAndShowNotification(context, notificationMgr, NOTIFY_ID_CONNECT_RECEIVE, content,
                    pendingIntent);
        }
    }

    /**
     * Cancels notifications only on a user clear with a non-null manager, and then cancels both
     * ids in use, 103 and 0. With hasClearByUser false, as in createAndShowNotification, it only
     * resets the three showing flags. It never sets mHasClearNotificationByUser.
     */
    public static void clearAllNotification(NotificationManager notificationMgr,
            boolean hasClearByUser) {
        if (hasClearByUser) {
            if (notificationMgr != null) {
                notificationMgr.cancel(NOTIFY_ID_CREATE_SHARE_CIRCLE);
                notificationMgr.cancel(0);
            }
        }
        mShowOneShareCircleNotification = false;
        mShowMoreShareCircleNotification = false;
        mShowCreateShareCircleNotification = false;
    }

    private static void createAndShowNotification(Context context, NotificationManager mgr,
            int Id, String name, PendingIntent pendingIntent) {
        String tickerText = null;
        // Id 103, shared by create and send-file, gets a single-space ticker. Every other id uses
        // the shared-circle ticker string resource.
        if (Id == NOTIFY_ID_CREATE_SHARE_CIRCLE) {
            tickerText = " ";
        } else {
            tickerText = context.getString(R.string.qihoo_fc_noti_ticker_have_share);
        }
        // From Android 8 a notification without a channel is not shown.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            // Creating a channel whose id already exists does not add a second channel, so
            // repeating this on every post is harmless. IMPORTANCE_LOW posts without sound.
            mgr.createNotificationChannel(new android.app.NotificationChannel("groupshare",
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // This channel id must match the one registered above, or the notification is not shown on
        // API 26 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "groupshare")
                .setSmallIcon(R.drawable.qihoo_fc_notify_icon)
                .setTicker(tickerText).setAutoCancel(true);

        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                R.layout.qihoo_fc_notification_view);

        contentView.setTextViewText(R.id.qihoo_fc_content, name);

        // Swiping the notification away starts ShareService with the clear_notification extra.
        // Every notification uses this same delete PendingIntent.
        Intent deleteIntent = new Intent(context, ShareService.class);
        deleteIntent.putExtra("clear_notification", true);
        PendingIntent pendingIntentForDelete = PendingIntent.getService(context, 0, deleteIntent,
                PendingIntent.FLAG_IMMUTABLE);

        Notification notification = builder.build();

        // The content intent, custom view and delete intent are set on the built Notification,
        // replacing what the builder produced.
        notification.contentIntent = pendingIntent;
        notification.contentView = contentView;
        notification.deleteIntent = pendingIntentForDelete;
        // Auto-cancel is already set on the builder; either way a tap removes the notification.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Resets the showing flags before posting, so callers that track a flag must set it after
        // this method returns.
        clearAllNotification(mgr, false);

        // The create/send notification keeps its own id; all others share id 0
        mgr.notify((Id == NOTIFY_ID_CREATE_SHARE_CIRCLE ? NOTIFY_ID_CREATE_SHARE_CIRCLE : 0),
                notification);
    }

}
