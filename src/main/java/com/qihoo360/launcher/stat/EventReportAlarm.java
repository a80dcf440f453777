/*
 * Schedules when stored statistics are uploaded, using an AlarmManager alarm that fires a private
 * broadcast. The receiver for that broadcast also watches connectivity changes. onStartUp
 * registers the receiver and sets the first alarm, and each alarm or Wi-Fi connection may ask
 * EventReporter to send and then picks the next alarm. Times come first from per-weekday Wi-Fi
 * ranges stored in the "stat" preferences, then from three fixed daily ranges, as a random minute
 * inside the chosen range. Two flags record whether the pending alarm came from a same-day Wi-Fi
 * or system range, and they gate the non-Wi-Fi connectivity path.
 */
package com.qihoo360.launcher.stat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

/**
 * 统计数据上报的定时调度。
 */
final class EventReportAlarm {
    private static final String TAG = "stat.EventReportAlarm";

    /**
     * Same key that EventDispatcher writes when it requests an upload.
     */
    private static final String LAST_SEND_TIME = "l";

    /**
     * Action of the alarm broadcast; it is also added to the receiver's filter so this class gets
     * its own alarm.
     */
    private static final String INTENT_ACTIONS_SEND = "com.qihoo360.launcher.stat.INTENT_ACTIONS_SEND";

    /**
     * Minutes of the day, with from inclusive and to exclusive per the comparisons in
     * getNextSystemTime. Order matters because that method takes the first usable range.
     */
    private final PreferedRange[] SYSTEM_PREFERED_RANGES = new PreferedRange[] { new PreferedRange(60, 360), // 01:00-06:00
            new PreferedRange(540, 840), // 09:00-14:00
            new PreferedRange(1020, 1320), // 17:00-22:00
    };

    private final EventReporter mEventReporter;

    private final Context mContext;

    private IntentFilter mFilter = null;

    private BroadcastReceiver mReceiver = null;

    /**
     * Set while getNextWifiTime has found a Wi-Fi range, and cleared when none is left.
     */
    private boolean mWifiAlarmScheduledToday = false;

    /**
     * Set when getNextSystemTime picked a range today, and cleared when it fell back to tomorrow.
     */
    private boolean mSystemAlarmScheduledToday = false;

    /**
     * 构造函数。
     */
    public EventReportAlarm(EventReporter eventReporter, Context context) {
        mEventReporter = eventReporter;
        mContext = context;
    }

    /**
     * 启动上报调度。
     */
    public void onStartUp() {
        registerIntentReceivers();

        Date startTime = getNextStartTime(true);
        registerAlarm(startTime);
    }

    /**
     * 关闭上报调度。
     */
    public void onShutdown() {
        unRegisterAlarm();

        unregisterIntentReceivers();
    }

    /**
     * 注册广播接收器
     */
    private void registerIntentReceivers() {
        // The filter and receiver are built once and reused, so unregisterIntentReceivers removes
        // the same instance that was registered.
        if (mFilter == null) {
            mFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            mFilter.addAction(INTENT_ACTIONS_SEND);
        }

        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    try {
                        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                            handleConnectivityStateChanged(intent);
                        } else if (INTENT_ACTIONS_SEND.equals(intent.getAction())) {
                            handleSend(intent);
                        }
                    } catch (Exception e) {
                        // Logging keeps an exception in scheduling from escaping onReceive.
                        Log.e(TAG, "Failed to handle the action " + intent.getAction(), e);
                    }
                }
            };
        }

        mContext.registerReceiver(mReceiver, mFilter);
    }

    /**
     * 处理网络状态改变事件。
     */
    private void handleConnectivityStateChanged(Intent intent) {
        Bundle bundle = intent.getExtras();
        // With no extras or no network info, nothing is done.
        NetworkInfo networkInfo = bundle == null ? null : (NetworkInfo) bundle.get(ConnectivityManager.EXTRA_NETWORK_INFO);

        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // 1. wifi
                mEventReporter.handleSend(0);

                Date startTime = getNextStartTime(false);
                registerAlarm(startTime);
            } else {
                // 2. 其他网络：当天未调度且超过一天未发送时，在10分钟内安排发送
                if (!mWifiAlarmScheduledToday && !mSystemAlarmScheduledToday) {
                    SharedPreferences sp = mContext.getSharedPreferences("stat", Context.MODE_PRIVATE);
                    long lastSendTime = sp.getLong(LAST_SEND_TIME, 0L);

                    // A stored 0 becomes -1 and counts as overdue, as does a negative delta after
                    // the clock moved back. A last send 30 hours ago exceeds 86,400,000 ms and
                    // triggers an alarm.
                    long delta = (lastSendTime == 0L) ? -1L : (System.currentTimeMillis() - lastSendTime);
                    if (delta < 0L || delta > 24L * 60L * 60L * 1000L) {
                        int minute = getMinute();
                        // Picks a random minute in the next ten. Near midnight the minute can
                        // exceed 1440, and the lenient Calendar rolls hour 24 into the next day.
                        Date startTime = getRandomTime(new PreferedRange(minute, minute + 10));
                        registerAlarm(startTime);
                    }
                }
            }
        }
    }

    /**
     * 处理上传事件。
     */
    private void handleSend(Intent intent) {
        // Alarm fired. On Wi-Fi the reporter is called with way 1, and the next alarm comes from a
        // later range.
        if (EventHelper.isWifiAvailable(mContext)) {
            // 1. WIFI可用
            // a. 发送数据
            mEventReporter.handleSend(1);

            // b. 调度下一次发送时机
            Date startTime = getNextStartTime(false);
            registerAlarm(startTime);
        } else {
            // Called first for its effect on mWifiAlarmScheduledToday; the returned time is used
            // only in the branch that follows.
            Date startTime = getNextWifiTime(true);

            if (mWifiAlarmScheduledToday) {
                // 2. 调度下一次wifi发送时机
                registerAlarm(startTime);
            } else if (EventHelper.isNetworkAvailable(mContext)) {
                // 3. 其他网络可用
                // a. 发送数据
                mEventReporter.handleSend(1);

                // b. 调度下一次系统预设的发送时机
                startTime = getNextSystemTime(false);
                registerAlarm(startTime);
            } else {
                // 4. 调度下一次系统预设的发送时机
                startTime = getNextSystemTime(true);
                registerAlarm(startTime);
            }
        }
    }

    /**
     * 解除广播接收器注册。
     */
    private void unregisterIntentReceivers() {
        // Needs the earlier registerIntentReceivers call, since Android rejects unregistering an
        // unknown receiver.
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * 注册定时任务。
     */
    private void registerAlarm(Date time) {
        // 1. 准备PendingIntent
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTIONS_SEND);
        // Same action and request code every time, with FLAG_CANCEL_CURRENT, so each call replaces
        // the previous alarm and at most one is pending.
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // 2. 准备AlarmManager
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // 3. 注册定时事件
        am.set(AlarmManager.RTC, time.getTime(), sender);
    }

    /**
     * 解除定时任务.
     */
    private void unRegisterAlarm() {
        // 1. 准备PendingIntent
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTIONS_SEND);
        // FLAG_NO_CREATE looks up the PendingIntent built by registerAlarm without creating a new
        // one.
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_NO_CREATE);

        // 2. 准备AlarmManager
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // 3. 取消定时事件
        am.cancel(sender);
    }

    /**
     * 获取指定时间最接近且GE这一时刻的wifi预设时间段。
     * 
     * @param minute
     *            1-1440: 0 - 24点
     */
    private PreferedRange getNextWifiPreferedRange(int minute, boolean toleranceable) {
        // The weekday key holds comma-separated "from:to" minute pairs, scanned in stored order.
        // With "60:120,600:660" and minute 100, toleranceable true returns 60-120 and false
        // returns 600-660. A malformed entry ends in null.
        try {
            String dayOfWeek = getDayOfWeek();

            SharedPreferences sp = mContext.getSharedPreferences("stat", Context.MODE_PRIVATE);
            String wifiRanges = sp.getString(dayOfWeek, null);

            if (wifiRanges != null && wifiRanges.trim().length() != 0) {
                String[] wifiRangesArray = wifiRanges.split(",");
                for (int i = 0; i < wifiRangesArray.length; i++) {
                    String[] wifiRangeArray = wifiRangesArray[i].split(":");
                    int from = Integer.parseInt(wifiRangeArray[0]);
                    int to = Integer.parseInt(wifiRangeArray[1]);

                    if (toleranceable && minute >= from && minute < to) {
                        return new PreferedRange(from, to);
                    } else if (minute < from) {
                        return new PreferedRange(from, to);
                    }
                }
            }
        } catch (Exception e) {
            // do nothing
        }

        return null;
    }

    /**
     * 获取距指定时刻最近的wifi发送时刻，即下一次wifi发送时刻。
     * 
     * @param toleranceable
     *            true 时允许返回当前所处的时间段，否则只返回之后的时间段。
     */
    private Date getNextWifiTime(boolean toleranceable) {
        // The flag is set first and cleared again if no Wi-Fi range remains today.
        int minute = getMinute();

        mWifiAlarmScheduledToday = true;
        PreferedRange preferedRange = getNextWifiPreferedRange(minute, toleranceable);
        Date randomTime = null;

        if (preferedRange != null) {
            // Starting at the current minute keeps the alarm from landing earlier in a range that
            // is already running.
            randomTime = getRandomTime(0, minute, preferedRange);
        } else {
            mWifiAlarmScheduledToday = false;
        }

        return randomTime;
    }

    /**
     * 获取距指定时刻最近的系统发送时刻，即下一次系统发送时刻。
     * 
     * @param toleranceable
     *            true 时允许返回当前所处的时间段，否则只返回之后的时间段。
     */
    private Date getNextSystemTime(boolean toleranceable) {
        int minute = getMinute();

        mSystemAlarmScheduledToday = true;

        SharedPreferences sp = mContext.getSharedPreferences("stat", Context.MODE_PRIVATE);
        long lastSendTime = sp.getLong(LAST_SEND_TIME, 0L);

        for (PreferedRange systemPreferedRange : SYSTEM_PREFERED_RANGES) {
            // 1. 判断当天时段是否已发送数据
            if (lastSendTime != 0L && lastSendTime >= getDate(systemPreferedRange.from).getTime()
                    && lastSendTime < getDate(systemPreferedRange.to).getTime()) {
                continue;
            }

            // 2. 返回一个当天时刻
            if (toleranceable && minute >= systemPreferedRange.from && minute < systemPreferedRange.to) {
                return getRandomTime(0, minute, systemPreferedRange);
            } else if (minute < systemPreferedRange.from) {
                return getRandomTime(systemPreferedRange);
            }
        }

        // 3. 返回一个次日时刻
        mSystemAlarmScheduledToday = false;
        // No usable range remains today, so pick a random time in tomorrow's 01:00-06:00 range.
        return getRandomTime(1, SYSTEM_PREFERED_RANGES[0]);
    }

    /**
     * 获取指定分钟的Date实例。
     */
    private Date getDate(int minute) {
        // Today at the given minute, e.g. 540 becomes 09:00:00.000.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, minute / 60);
        calendar.set(Calendar.MINUTE, minute % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * 获取下一次数据发送时间。
     */
    private Date getNextStartTime(boolean toleranceable) {
        // Wi-Fi ranges are preferred, and system ranges are the fallback when no Wi-Fi range
        // remains today.
        Date nextWifiTime = getNextWifiTime(toleranceable);
        if (nextWifiTime == null) {
            nextWifiTime = getNextSystemTime(toleranceable);
        }

        return nextWifiTime;
    }

    /**
     * 获取start至end之间的随机时间。
     */
    private Date getRandomTime(PreferedRange range) {
        return getRandomTime(0, range.from, range);
    }

    /**
     * 获取start至end之间的随机时间。
     */
    private Date getRandomTime(int dataOffSet, PreferedRange range) {
        return getRandomTime(dataOffSet, range.from, range);
    }

    /**
     * 获取now至end之间的随机时间。
     */
    private Date getRandomTime(int dateOffSet, int currentMinute, PreferedRange range) {
        // With current minute 600 and range 540-840, the pick is in [600, 840). Seconds and
        // milliseconds are kept from the present time.
        int from = Math.max(currentMinute, range.from);
        int minute = from + (int) (Math.random() * (range.to - from));

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, dateOffSet); // dateOffSet Days after
        calendar.set(Calendar.HOUR_OF_DAY, minute / 60);
        calendar.set(Calendar.MINUTE, minute % 60);
        return calendar.getTime();
    }

    /**
     * 获取当天是星期几。
     */
    private String getDayOfWeek() {
        Calendar calendar = Calendar.getInstance();
        // Calendar numbers days 1 for Sunday through 7 for Saturday, so the preference keys are
        // "1" to "7".
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        return String.valueOf(dayOfWeek);
    }

    /**
     * 获取当天已过的分钟数加一(1-1440)，每小时为60分钟。
     */
    private int getMinute() {
        Calendar calendar = Calendar.getInstance();
        int minute = calendar.get(Calendar.MINUTE);
        // 00:00 gives 1 and 23:59 gives 1440.
        minute += calendar.get(Calendar.HOUR_OF_DAY) * 60 + 1;

        return minute;
    }

    private class PreferedRange {
        public final int from;

        public final int to;

        public PreferedRange(int from, int to) {
            this.from = from;
            this.to = to;
        }
    }
}
