/*
 * Static helpers over one private SharedPreferences file named share_setting. The typed get/set
 * pairs are the only place that opens the file, and each named accessor supplies its key and
 * default. Some "first" getters consume their flag on read, so the second call returns the
 * opposite value. getUserName derives a per-model default name from a string array and caches it
 * statically, and setStatusBarOpen also broadcasts a notification change after storing.
 */
package com.qihoo360.groupshare.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.core.ShareCircleNotificationManager;

public class SettingUtils {
    private static final String PREF_NAME = "share_setting";
    private static final String IS_CLOSE_3G_WHEN_SENDING = "is_close_3g_when_sending";
    private static final String HAS_OPEN_SOUND_TIP = "has_open_sound_tip";
    private static final String FIRST_SHOW_CHOOSE_TIP = "first_show_choose_tip";
    private static final String IS_FIRST_SHOW_SENDING_TIP = "is_first_show_sending_tip";
    private static final String IS_FIRST_SHOW_APP_DETAILS_SETTINGS_TIP = "is_first_show_app_details_settings_tip";
    private static final String IS_FIRST_SHOW_CLOSE_FLOAT_VIEW_DLG = "is_first_show_close_float_view_dlg";
    private static final String IS_SEND_FROM_INVITE = "is_send_from_invite";
    private static final String IS_FIRST_SHAKE = "is_first_shake";
    private static final String LAST_CHECK_UPGRADE_TIME = "last_check_upgrade_time";
    private static final String HAS_SHOW_LICENSE_DIALOG = "has_show_license_dialog";
    private static final String HAS_SHOW_GUIDE = "has_show_guide";
    private static final String USER_NAME = "user_name";
    private static final String USER_HEAD_ID = "user_head_id";
    /**
     * Public so callers of getSettingPreference can match this key, as with LAST_SEND_STAT_TIME.
     */
    public static final String SHAKE_OPEN = "shake_open";
    private static final String STATUSBAR_OPEN = "statusbar_open";
    public static final String LAST_SEND_STAT_TIME = "last_send_stat_time";
    /**
     * Default name resolved on the first getUserName call and then reused for the life of the
     * process.
     */
    private static String sDefaultUserName;
    /**
     * commit writes synchronously, so the value is on disk when the method returns; the same holds
     * for every typed setter below.
     */
    public static void setBooleanSetting(Context context, String key, boolean value) {
        SharedPreferences.Editor e = context.getSharedPreferences(PREF_NAME, 0).edit();
        e.putBoolean(key, value);
        e.commit();
    }

    public static boolean getBooleanSetting(Context context, String key, boolean defValue) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, 0);
        return sp.getBoolean(key, defValue);
    }

    public static void setIntSetting(Context context, String key, int value) {
        SharedPreferences.Editor e = context.getSharedPreferences(PREF_NAME, 0).edit();
        e.putInt(key, value);
        e.commit();
    }

    public static int getIntSetting(Context context, String key, int defValue) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, 0);
        return sp.getInt(key, defValue);
    }

    public static void setStringSetting(Context context, String key, String value) {
        SharedPreferences.Editor e = context.getSharedPreferences(PREF_NAME, 0).edit();
        e.putString(key, value);
        e.commit();
    }

    public static String getStringSetting(Context context, String key, String defValue) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, 0);
        return sp.getString(key, defValue);
    }

    public static void setLongSetting(Context context, String key, long value) {
        SharedPreferences.Editor e = context.getSharedPreferences(PREF_NAME, 0).edit();
        e.putLong(key, value);
        e.commit();
    }

    public static long getLongSetting(Context context, String key, long defValue) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, 0);
        return sp.getLong(key, defValue);
    }

    /**
     * Returns the same file that the typed helpers use, so reads and writes made through it share
     * their keys and values.
     */
    public static SharedPreferences getSettingPreference(Context context) {
        return context.getSharedPreferences(PREF_NAME, 0);
    }

    public static boolean isShakeOpen(Context context) {
        return getBooleanSetting(context, SHAKE_OPEN, true);
    }

    public static void setShakeOpen(Context context, boolean shakeOpen) {
        setBooleanSetting(context, SHAKE_OPEN, shakeOpen);
    }

    public static boolean isStatusBarOpen(Context context) {
        return getBooleanSetting(context, STATUSBAR_OPEN, true);
    }

    /**
     * One-shot flag: the first call reads the default true, stores false and returns true, and
     * every later call returns false.
     */
    public static boolean isFirstShowSendingTip(Context context) {
        boolean isFisrt = getBooleanSetting(context, IS_FIRST_SHOW_SENDING_TIP, true);
        if (isFisrt) {
            setBooleanSetting(context, IS_FIRST_SHOW_SENDING_TIP, false);
        }
        return isFisrt;
    }

    /**
     * Inverted one-shot: the first call reads the default false, stores true and returns false.
     * From then on it returns true, meaning the guide was already recorded.
     */
    public static boolean isShowGuide(Context context) {
        boolean isFisrt = getBooleanSetting(context, HAS_SHOW_GUIDE, false);
        if (!isFisrt) {
            setBooleanSetting(context, HAS_SHOW_GUIDE, true);
        }
        return isFisrt;
    }

    public static boolean isSendFromInvite(Context context) {
        return getBooleanSetting(context, IS_SEND_FROM_INVITE, false);
    }

    public static void setSendFromInvite(Context context, boolean isInvite) {
        setBooleanSetting(context, IS_SEND_FROM_INVITE, isInvite);
    }

    /**
     * Same one-shot pattern as isFirstShowSendingTip: true on the first call only.
     */
    public static boolean isFirstShake(Context context) {
        boolean isFisrt = getBooleanSetting(context, IS_FIRST_SHAKE, true);
        if (isFisrt) {
            setBooleanSetting(context, IS_FIRST_SHAKE, false);
        }
        return isFisrt;
    }

    public static void setStatusBarOpen(Context context, boolean statusBarOpen) {
        setBooleanSetting(context, STATUSBAR_OPEN, statusBarOpen);
        // The value is committed before the broadcast goes out, so anything reading the setting in
        // response sees the new state.
        if (statusBarOpen) {
            ShareCircleNotificationManager.sendCreateShareCircleNotificationBroadcast(context);
        } else {
            ShareCircleNotificationManager.sendClearAllNotificationBroadcast(context);
        }
    }

    public static void setUserName(Context context, String name) {
        setStringSetting(context, USER_NAME, name);
    }

    /**
     * Each array entry is split on a comma. part[0] is compared case-insensitively to Build.MODEL
     * and part[1] becomes the default name. A stored USER_NAME still overrides the default.
     */
    public static String getUserName(Context context) {
        if (sDefaultUserName == null) {
            Resources res = context.getResources();
            String[] modelToNameArray = res.getStringArray(R.array.qihoo_fc_model_to_name);
            String[] part;
            for (int i = 0; i < modelToNameArray.length; i++) {
                part = modelToNameArray[i].split(",");
                if (android.os.Build.MODEL.equalsIgnoreCase(part[0])) {
                    sDefaultUserName = part[1];
                    break;
                }
            }
        }
        // With no matching entry the cache stays null. Here it becomes Build.MODEL itself, so
        // later calls skip the array scan.
        if (TextUtils.isEmpty(sDefaultUserName)) {
            sDefaultUserName = android.os.Build.MODEL;
        }
        return getStringSetting(context, USER_NAME, sDefaultUserName);
    }

    public static void setUserHeadId(Context context, int headId) {
        setIntSetting(context, USER_HEAD_ID, headId);
    }

    public static int getUserHeadId(Context context) {
        // Math.random() * 8.0 lies in [0, 8) and the cast truncates it to 0–7. Until setUserHeadId
        // stores a value, each call may return a different id.
        return getIntSetting(context, USER_HEAD_ID, (int)(Math.random() * 8.0));
    }

    /**
     * Unlike the other first-show flags, this one defaults to false and is not consumed on read;
     * only the setter changes it.
     */
    public static boolean isFirstShowChooseTip(Context context) {
        return getBooleanSetting(context, FIRST_SHOW_CHOOSE_TIP, false);
    }

    public static void setFirstShowChooseTip(Context context, boolean shakeOpen) {
        setBooleanSetting(context, FIRST_SHOW_CHOOSE_TIP, shakeOpen);
    }

    /**
     * Defaults to true and stays true until the setter stores false, since reading does not clear
     * it.
     */
    public static boolean isFirstShowAppDetailsSettingsTip(Context context) {
        return getBooleanSetting(context, IS_FIRST_SHOW_APP_DETAILS_SETTINGS_TIP, true);
    }

    public static void setFirstShowAppDetailsSettingsTip(Context context, boolean isFirst) {
        setBooleanSetting(context, IS_FIRST_SHOW_APP_DETAILS_SETTINGS_TIP, isFirst);
    }

    public static boolean isFirstShowCloseFloatViewDlg(Context context){
        return getBooleanSetting(context, IS_FIRST_SHOW_CLOSE_FLOAT_VIEW_DLG, true);
    }

    public static void setFirstShowCloseFloatViewDlg(Context context, boolean isFirst) {
        setBooleanSetting(context, IS_FIRST_SHOW_CLOSE_FLOAT_VIEW_DLG, isFirst);
    }

    public static boolean isOpenSoundTip(Context context) {
        return getBooleanSetting(context, HAS_OPEN_SOUND_TIP, true);
    }

    public static void setOpenSoundTip(Context context, boolean open) {
        setBooleanSetting(context, HAS_OPEN_SOUND_TIP, open);
    }

    public static boolean isClose3GWhenSend(Context context) {
        return getBooleanSetting(context, IS_CLOSE_3G_WHEN_SENDING, false);
    }

    public static void setClose3GWhenSend(Context context, boolean open) {
        setBooleanSetting(context, IS_CLOSE_3G_WHEN_SENDING, open);
    }

    /**
     * The caller supplies the key, so several timestamps can share this pair; it returns 0 when
     * nothing is stored.
     */
    public static long getLastSendStatTime(Context context, String key) {
        return getLongSetting(context, key, 0);
    }

    public static void setLastSendStatTime(Context context, String key, long time) {
        setLongSetting(context, key, time);
    }

    /**
     * Returns 0 until a check time has been stored.
     */
    public static long getLastCheckUpgradeTime(Context context) {
        return getLongSetting(context, LAST_CHECK_UPGRADE_TIME, 0);
    }

    public static void setLastCheckUpgradeTime(Context context, long time) {
        setLongSetting(context, LAST_CHECK_UPGRADE_TIME, time);
    }

    public static boolean hasShowLicenseDialog(Context context) {
        return getBooleanSetting(context, HAS_SHOW_LICENSE_DIALOG, false);
    }

    public static void setShowLicenseDialog(Context context, boolean hasShow) {
        setBooleanSetting(context, HAS_SHOW_LICENSE_DIALOG, hasShow);
    }
}
