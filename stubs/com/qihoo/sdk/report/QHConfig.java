/*
 * Plain stand-in for the 360 stat SDK (com.qihoo.sdk.report), which is not served anywhere. The
 * analytics SDK is not rebuilt: only the members the first-commit proxies call are here; they do
 * nothing, except that a value a setter stores is what the matching getter returns.
 */
package com.qihoo.sdk.report;

import android.content.Context;

public class QHConfig {
	private static volatile boolean manualMode;
	private static volatile boolean recorderMode;
	private static volatile String hostProviderAuthorities = "";
	private static volatile String groupName = "";
	private static volatile boolean fileNameUseAppkey;
	private static volatile boolean usePrivatePath;
	private static volatile boolean multiProcessMode;
	private static volatile int performanceLevel;
	private static volatile boolean backgroundUpload;
	private static volatile boolean debugMode;
	private static volatile String longitude;
	private static volatile String latitude;
	private static volatile boolean betaVersion;

	public static void setDataGatherSwitch(Context context, long sw) {
	}

	public static void setManualMode(Context context, boolean isManual) {
		manualMode = isManual;
	}

	public static boolean isManualMode(Context context) {
		return manualMode;
	}

	public static boolean isRecorderMode() {
		return recorderMode;
	}

	public static void setIsRecorderMode(boolean isRecorder) {
		recorderMode = isRecorder;
	}

	public static void setHostProviderAuthorities(String authorities) {
		hostProviderAuthorities = authorities;
	}

	public static String getHostProviderAuthorities() {
		return hostProviderAuthorities;
	}

	public static void setAppkey(Context context, String appKey) {
	}

	public static void setGroupName(String group) {
		groupName = group;
	}

	public static String getGroupName() {
		return groupName;
	}

	public static boolean isFileNameUseAppkey() {
		return fileNameUseAppkey;
	}

	public static void setFileNameUseAppkey(boolean useAppkey) {
		fileNameUseAppkey = useAppkey;
	}

	public static boolean isUsePrivatePath() {
		return usePrivatePath;
	}

	public static void setUsePrivatePath(boolean privatePath) {
		usePrivatePath = privatePath;
	}

	public static void setVersionName(String version) {
	}

	/** Nothing is reported by this stand-in, so no server is taken: always false. */
	public static boolean setReportServer(ReportServerAddress address) {
		return false;
	}

	public static void setAbTestTag(Context context, String abTestTagString, AbTestTag tag) {
	}

	public static void setMultiProcessMode(boolean mode) {
		multiProcessMode = mode;
	}

	public static boolean isMultiProcessMode() {
		return multiProcessMode;
	}

	public static void setPerformanceLevel(int level) {
		performanceLevel = level;
	}

	public static int getPerformanceLevel() {
		return performanceLevel;
	}

	public static boolean isPerformanceLevel(int level) {
		return performanceLevel == level;
	}

	public static void setReportTimeInterval(Context context, long performanceInterval, long personalInterval,
			long limitHigh, long limitLow) {
	}

	public static void setReportTimeInterval(Context context, long performanceInterval, long personalInterval,
			long limitHigh, long limitLow, QHStatAgent.DataUploadLevel personalLevel) {
	}

	public static void setSurvivalTimeInterval(Context context, long survivalInterval) throws Exception {
	}

	public static void setEnableBackgroundUpload(Context context, boolean allow) {
		backgroundUpload = allow;
	}

	public static boolean isEnabledBackgroundUpload() {
		return backgroundUpload;
	}

	public static boolean isDebugMode(Context context) {
		return debugMode;
	}

	public static void setDebugMode(Context context, boolean debug) {
		debugMode = debug;
	}

	public static void setLocation(double lon, double lat) {
		longitude = String.valueOf(lon);
		latitude = String.valueOf(lat);
	}

	public static String getLongitude() {
		return longitude;
	}

	public static String getLatitude() {
		return latitude;
	}

	public static void setDataUploadLevel(Context context, QHStatAgent.DataType dataType,
			QHStatAgent.DataUploadLevel level) {
	}

	public static boolean isBetaVersion(Context context) {
		return betaVersion;
	}

	public static void setBetaVersion(Context context, boolean beta) {
		betaVersion = beta;
	}
}
