/*
 * Sends a "start" event at most once per calendar day through an EventAgent, and only when an
 * upgrade-check URL can be built. init must run first, because tryReportStart does nothing while
 * sEventAgent is null. The last successful send time is cached in an in-memory map and also
 * persisted through SettingUtils under "last_send_stat_time" plus the event key. isStatSendToday
 * checks the cache before the settings store, so a fresh process still sees a send made earlier
 * that day.
 */
package com.qihoo360.groupshare.stat;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo360.groupshare.setting.SettingUtils;
import com.qihoo360.groupshare.upgrade.UpgradeManager;
import com.qihoo360.launcher.stat.EventAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class StatManager {
	public static final String STAT_SERVICE_URL = "http://stats.service.example/api";
	private static EventAgent sEventAgent;
	private static Map<String, Long> mLastStatSendTime = new HashMap<String, Long>();
	
	public static void init(Context context) {
		sEventAgent = EventAgent.getInstance(context);
		sEventAgent.setReportPolicy(4);
		sEventAgent.setLcStrategy(0);
		// The host part of the base URL can be replaced through a JVM system property; without
		// that property the URL is used unchanged.
		sEventAgent.setReportBaseUrl(STAT_SERVICE_URL.replace("stats.service.example", System.getProperty("host.stats.service.example", "stats.service.example")));
	}
	
	public static void tryReportStart(Context context) {
		if (sEventAgent != null) {
			String url = null;
			try {
				url = UpgradeManager.getUpgradeUrl(context, false);
			} catch (Exception e) {}
			// An exception while building the URL leaves url null, so failures and empty results
			// both skip reporting.
			if (TextUtils.isEmpty(url)) {
				return ;
			}
			
			final String key = "start";
			if (!isStatSendToday(context, key)) {
				boolean ret = sEventAgent.reportEvent(key, 0, "");
				// A time is recorded only when reportEvent succeeds, so a failed send is retried
				// on the next call.
				if (ret) {
					long now = System.currentTimeMillis();
					mLastStatSendTime.put(key, now);
					SettingUtils.setLastSendStatTime(context, "last_send_stat_time" + key, now);
				}
			}
			
		}
	}
	
	private static boolean isStatSendToday(Context context, String key) {
		Long lastStatSendTime = mLastStatSendTime.get(key);
		if (lastStatSendTime == null) {
			lastStatSendTime = SettingUtils.getLastSendStatTime(context, "last_send_stat_time" + key);
		}
		// A stored time of 0 or less counts as never sent.
		if (lastStatSendTime > 0L) {
			Calendar pre = Calendar.getInstance();
			pre.setTimeInMillis(lastStatSendTime);
			Calendar now = Calendar.getInstance();
			// Days are compared by local year, month and day of month, so a send at 23:59 and a
			// call at 00:01 fall on different days and the event is sent again.
			if (now.get(Calendar.YEAR) == pre.get(Calendar.YEAR)
					&& now.get(Calendar.MONTH) == pre.get(Calendar.MONTH)
					&& now.get(Calendar.DATE) == pre.get(Calendar.DATE)) {
				return true;
			}
		}
		return false;
	}
}
