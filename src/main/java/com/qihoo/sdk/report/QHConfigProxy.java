/*
 * Gates configuration calls for the reporting SDK and keeps an optional event sequence counter.
 * Nearly every public method first asks ReportKeeper.refuse() and, when refused, does nothing or
 * returns a fixed default (false, empty string, null, 4 or true) instead of reaching QHConfig. The
 * counter lives in the static snSeq and sbUseSeq fields, which QHStatAgentProxy also reads.
 * setUseSeq must run once to load the stored value from the default SharedPreferences before
 * getSeq hands out numbers, and getSeq writes progress back only once per block of 100.
 */
package com.qihoo.sdk.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class QHConfigProxy {

    /**
     * Serves both as the SharedPreferences key for the stored counter and as the attribute key
     * under which QHStatAgentProxy attaches the number to events.
     */
    static final String SEQ_KEY = "seq_2c890b26_616e";
    /**
     * Set to true by setDefaultModeUseless; nothing in this class sets it back to false.
     */
    static boolean sbDefaultModeUseless = false;
    /**
     * Becomes true only when setUseSeq loads a usable stored value. It makes setUseSeq run its
     * work once, and it tells QHStatAgentProxy whether to attach sequence numbers.
     */
    static boolean sbUseSeq = false;

    /**
     * Ceiling of 100000: a stored counter at or above it leaves numbering disabled.
     */
    private static final int SEQ_MAX = 100 * 1000;
    /**
     * Block size: getSeq persists once per 100 numbers, and setUseSeq restarts at the next
     * multiple of 100.
     */
    private static final int SEQ_INT = 100;

    /**
     * Next number getSeq will return; it stays -1 until setUseSeq loads it.
     */
    static int snSeq = -1;//读取本地序列号

    public static void setDefaultModeUseless() {
        sbDefaultModeUseless = true;
    }

    /**
     * Loads the stored counter and enables numbering, unless numbering is already enabled. Because
     * getSeq saves only when the counter reaches a value ending in 01, up to 99 numbers past the
     * saved value may have been issued before the process ended. The load therefore jumps to the
     * next multiple of 100: a stored 101, saved while handing out 100, gives 200, which skips
     * everything from 101 to 199. A missing key yields -1 and starts at 0. A stored value of
     * 100000 or more leaves sbUseSeq false, so a later call reads preferences again.
     */
    public static void setUseSeq(Context context) {
        if(sbUseSeq){
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp != null) {
            snSeq = sp.getInt(SEQ_KEY, -1);
            if (snSeq < SEQ_MAX) {
                // Worked example for the else branch: a stored 250 gives (1 + 250 / 100) * 100 =
                // 300 through integer division, and a stored 300 gives 400, so an exact multiple
                // still skips a whole block.
                if (snSeq <= -1) {
                    snSeq = 0;
                } else {
                    //往前去100的倍数
                    snSeq = (1 + snSeq / SEQ_INT) * SEQ_INT;
                }
                sbUseSeq = true;
            }
        }
    }

    /**
     * Returns the current number, then advances the counter. When the new value is one past a
     * multiple of 100 it is written with commit(), which is synchronous: a fresh start at 0 saves
     * 1 right away, and handing out 100 saves 101. Callers in QHStatAgentProxy call this only when
     * sbUseSeq is true; before setUseSeq has run it would return -1.
     */
    static int getSeq(Context context) {
        int n = snSeq;
        snSeq += 1;
        if (snSeq % SEQ_INT == 1) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(SEQ_KEY, snSeq).commit();
        }
        return n;
    }

    public static void setDataGatherSwitch(Context context, long sw) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHConfig.setDataGatherSwitch(context, sw);
    }

    public static void setManualMode(Context context, boolean isManual) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHConfig.setManualMode(context, isManual);
    }

    public static boolean isRecorderMode() {
        if (ReportKeeper.refuse()) {
            return false;
        }
        return QHConfig.isRecorderMode();
    }

    public static void setIsRecorderMode(boolean isRecorder) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHConfig.setIsRecorderMode(isRecorder);
    }

    public static void setHostProviderAuthorities(String hostProviderAuthorities) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHConfig.setHostProviderAuthorities(hostProviderAuthorities);
    }


    public static void setAppkey(Context context, String appKey) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHConfig.setAppkey(context, appKey);
    }

    public static void setGroupName(String group) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHConfig.setGroupName(group);
    }


    public static String getGroupName() {
        if (ReportKeeper.refuse()) {
            return "";
        }
        return QHConfig.getGroupName();
    }

    public static boolean isFileNameUseAppkey() {
        if (ReportKeeper.refuse()) {
            return false;
        }
        return QHConfig.isFileNameUseAppkey();
    }

    /**
     * 设置文件名是否使用appkey
     */
    public static void setFileNameUseAppkey(boolean useAppkey) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHConfig.setFileNameUseAppkey(useAppkey);
    }

    /**
     * 是否使用私有权限路径
     */
    public static boolean isUsePrivatePath() {
        if (ReportKeeper.refuse()) {
            return false;
        }
        return QHConfig.isUsePrivatePath();
    }

    /**
     * 设置是否使用私有权限路径
     */
    public static void setUsePrivatePath(boolean usePrivatePath) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHConfig.setUsePrivatePath(usePrivatePath);
    }

    /**
     * 设置版本号
     */
    public static void setVersionName(String version) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHConfig.setVersionName(version);
    }

    /**
     * 设置上报服务器
     */
    public static boolean setReportServer(ReportServerAddress mRrsAddress) {
        // When refused, the server is left unchanged and false is returned.
        if (ReportKeeper.refuse()) {
            return false;
        }
        return QHConfig.setReportServer(mRrsAddress);
    }

    /**
     * 设置AB测试标签
     */
    public static void setAbTestTag(Context context, String abTestTagString,
                                    AbTestTag onAbTestListener) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHConfig.setAbTestTag(context, abTestTagString, onAbTestListener);
    }

    /**
     * 设置是否开启多进程
     */
    public static void setMultiProcessMode(boolean mode) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHConfig.setMultiProcessMode(mode);
    }

    /**
     * 获得是否开启多进程
     */
    public static boolean isMultiProcessMode() {
        // When refused this reports multi-process mode as on, unlike the other boolean getters
        // here, which report false.
        if (ReportKeeper.refuse()) {
            return true;
        }
        return QHConfig.isMultiProcessMode();
    }

    public static void setPerformanceLevel(int level) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHConfig.setPerformanceLevel(level);
    }

    public static int getPerformanceLevel() {
        if (ReportKeeper.refuse()) {
            // A fixed level of 4 is returned when refused instead of the stored level.
            return 4;
        }
        return QHConfig.getPerformanceLevel();
    }

    /**
     * Delegates without the refuse check, so it answers from QHConfig even while the guarded
     * getters return defaults.
     */
    public static boolean isPerformanceLevel(int level) {
        return QHConfig.isPerformanceLevel(level);
    }

    /**
     * Also skips ReportKeeper.refuse() and always asks QHConfig.
     */
    public static boolean isManualMode(Context context) {
        return QHConfig.isManualMode(context);
    }

    public static void setReportTimeInterval(Context context, long perfomanceInterval,
                                             long personalInterval, long limitHeight, long limitLow) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHConfig.setReportTimeInterval(context, perfomanceInterval, personalInterval, limitHeight,
                limitLow);
    }


    /**
     * Same as the five-argument overload, but it also passes a DataUploadLevel for personal data
     * on to QHConfig.
     */
    public static void setReportTimeInterval(Context context, long perfomanceInterval,
                                             long personalInterval, long limitHeight, long limitLow,
                                             QHStatAgent.DataUploadLevel personalLevel) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHConfig.setReportTimeInterval(context, perfomanceInterval, personalInterval, limitHeight,
                limitLow, personalLevel);
    }

    /**
     * Any Exception from QHConfig.setSurvivalTimeInterval reaches the caller; when refused,
     * nothing is thrown.
     */
    public static void setSurvivalTimeInterval(Context context, long survivalInterval) throws
            Exception {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHConfig.setSurvivalTimeInterval(context, survivalInterval);
    }

    public static void setEnableBackgroundUpload(Context context, boolean allow) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHConfig.setEnableBackgroundUpload(context, allow);
    }

    public static boolean isEnabledBackgroundUpload() {
        if (ReportKeeper.refuse()) {
            return false;
        }
        return QHConfig.isEnabledBackgroundUpload();
    }

    public static boolean isDebugMode(Context mContext) {
        if (ReportKeeper.refuse()) {
            return false;
        }
        return QHConfig.isDebugMode(mContext);
    }


    public static void setDebugMode(Context mContext, boolean mDebug) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHConfig.setDebugMode(mContext, mDebug);
    }


    public static void setLocation(double longitude, double latitude) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHConfig.setLocation(longitude, latitude);
    }

    public static String getLongitude() {
        if (ReportKeeper.refuse()) {
            // Coordinates come back as strings, or null when refused, so callers must check for
            // null.
            return null;
        }
        return QHConfig.getLongitude();
    }

    public static String getLatitude() {
        if (ReportKeeper.refuse()) {
            return null;
        }
        return QHConfig.getLatitude();
    }


    public static void setDataUploadLevel(Context context, QHStatAgent.DataType dataType,
                                          QHStatAgent.DataUploadLevel mUploadLevel) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHConfig.setDataUploadLevel(context, dataType, mUploadLevel);
    }

    public static boolean isBetaVersion(Context context) {
        if (ReportKeeper.refuse()) {
            return false;
        }
        return QHConfig.isBetaVersion(context);
    }

    public static void setBetaVersion(Context context, boolean isBetaVersion) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHConfig.setBetaVersion(context, isBetaVersion);
    }

    public static String getHostProviderAuthorities() {
        if (ReportKeeper.refuse()) {
            return "";
        }
        return QHConfig.getHostProviderAuthorities();
    }
}
