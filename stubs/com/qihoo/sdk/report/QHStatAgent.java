/*
 * Plain stand-in for the 360 stat SDK (com.qihoo.sdk.report), which is not served anywhere. The
 * analytics SDK is not rebuilt: only the members the first-commit proxies call are here; they do
 * nothing, except that a value a setter stores is what the matching getter returns.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.social.PlatformData;

import java.util.HashMap;

public class QHStatAgent {
	/** No constants: nothing in the app names one. */
	public enum DataUploadLevel {
	}

	/** No constants: nothing in the app names one. */
	public enum SamplingPlan {
	}

	/** No constants: nothing in the app names one. */
	public enum DataType {
	}

	private static final QHStatAgent INSTANCE = new QHStatAgent();
	private static volatile boolean loggingEnabled;
	private static volatile String channel;

	public static QHStatAgent getQHStatAgent() {
		return INSTANCE;
	}

	public static void init(Context context) {
	}

	public static void setUploadFailed(boolean failed) {
	}

	public static void setTags(Context context, String tags) {
	}

	public static void onError(Context context) {
	}

	public static void onError(Context context, String error) {
	}

	public static void onError(Context context, String eventId, String error) {
	}

	public static void onSocialEvent(Context context, PlatformData data) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onEvent(Context context, String eventId, int acc) {
	}

	public static void onEvent(Context context, String groupName, String eventId, int acc) {
	}

	public static void onEvent(Context context, String groupName, String eventId, int acc, DataUploadLevel level,
			SamplingPlan plan) {
	}

	public static void onEvent(Context context, String eventId, HashMap<String, String> attributes) {
	}

	public static void onEvent(Context context, String eventId, HashMap<String, String> attributes, int acc) {
	}

	public static void onEvent(Context context, String eventId, HashMap<String, String> attributes, int acc,
			DataUploadLevel level, SamplingPlan plan) {
	}

	public static void onEvent(Context context, String eventId, HashMap<String, String> attributes, int acc,
			DataUploadLevel level, SamplingPlan plan, String abTestTagId, AbTestTag variantTag) {
	}

	public static void onStatusEvent(Context context, String groupName, int statusId) {
	}

	public static void onStatusEvent(Context context, String groupName, String eventId, int statusId) {
	}

	public static void onStatusEvent(Context context, String groupName, String eventId, int statusId,
			SamplingPlan plan, String abTestTagId, AbTestTag variantTag) {
	}

	public static void onPushEvent(Context context, String pushId, long pushTaskId) {
	}

	public static void onPushEvent(Context context, String pushId, long pushTaskId, String pushResult) {
	}

	public static void onDownEvent(Context context, String appkey, long downTime, String networkType,
			String downFrom, String downTo, String downAppName, String pushFlag, DataUploadLevel level,
			SamplingPlan plan) {
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPageStart(Context context, String pageName) {
	}

	public static void onPageEnd(Context context, String pageName) {
	}

	public static void onPageEnd(Context context, String activityName, String exitWay) {
	}

	public static void onPageEnd(Context context, String activityName, String exitWay, String eventId,
			AbTestTag abTestTag) {
	}

	public static void upload(Context context) {
	}

	public static void setDefaultReportPolicy(Context context, int policy) {
	}

	public static void setLoggingEnabled(boolean enable) {
		loggingEnabled = enable;
	}

	public static boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	public static void setUserId(Context context, String userId) {
	}

	public static void setChannel(Context context, String ch) {
		channel = ch;
	}

	/** null until setChannel is called. */
	public static String getChannel(Context context) {
		return channel;
	}

	public static void openActivityDurationTrack(Context context, boolean allow) {
	}

	public static void survivalFeedback(Context context) {
	}
}
