/*
 * Reads and writes settings in the private preferences file "netdisk". Two methods wipe the file
 * and write the same four defaults: the download path, auto-upload state 1, auto-upload image true
 * and show type 1. Getters return "", 0 or false for missing keys. The download path getter
 * replaces a stored path that is not "/netdisk/" under a current storage root.
 */
package com.qihoo360.filebrowser.netdisk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.qihoo360.filebrowser.netdisk.provider.NetDiskSettings;

import java.util.ArrayList;

public class SharedPreferenceUtils {

    public static void initialSettingItems(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("netdisk",
                Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        // This commit empties the file; the same editor is then reused and the second commit
        // writes the defaults, so the file is briefly empty between the two.
        editor.clear().commit();// 清空preference信息
        editor.putString("download_path",
                NetDiskSettings.SETTING_DOWNLOAD_PATH_VALUE);// 设置下载路径
        editor.putInt("auto_upload_state", 1);
        editor.putBoolean("auto_upload_image", true);
        editor.putInt("show_type", 1);
        editor.commit();
    }

    /**
     * 清空登录信息
     */
    public static void clearLoginInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("netdisk",
                Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        // Editor applies clear before the puts of the same commit whatever the call order, so one
        // commit wipes everything, including "accessToken", and writes the defaults.
        editor.clear();// 清空preference信息
        editor.putString("download_path",
                NetDiskSettings.SETTING_DOWNLOAD_PATH_VALUE);// 设置下载路径
        editor.putInt("auto_upload_state", 1);
        editor.putBoolean("auto_upload_image", true);
        editor.putInt("show_type", 1);
        editor.commit();
    }

    public static void saveBaiduToken(Context context, String baiduToken) {
        SharedPreferences preferences = context.getSharedPreferences("netdisk",
                Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        // Stored under "accessToken"; both clearing methods remove it.
        editor.putString("accessToken", baiduToken);
        editor.commit();
    }

    public static String getSettingItemString(Context context, String strSettingItem) {
        SharedPreferences preferences = context.getSharedPreferences("netdisk",
                Context.MODE_PRIVATE);
        // Only "download_path" is validated, and a null key throws here. Example: a stored
        // "/mnt/sdcard/netdisk/" is kept while FileUtils lists "/mnt/sdcard", but if the roots
        // become only "/storage/emulated/0", it is replaced by the default and written back.
        if (strSettingItem.equals("download_path")) {
            String path = preferences.getString(strSettingItem, "");
            if (!TextUtils.isEmpty(path)) {
                boolean isHasSet = false;
                ArrayList<String> allSdcardPath = FileUtils.getAllSdPath(context);
                for (String str : allSdcardPath) {
                    if ((str + "/netdisk/")
                            .equals(path)) {
                        isHasSet = true;
                        break;
                    }
                }
                if (!isHasSet) {
                    path = NetDiskSettings.SETTING_DOWNLOAD_PATH_VALUE;
                    setSettingItemString(context, strSettingItem, path);
                }
                return path;
            }
        } else {
            return preferences.getString(strSettingItem, "");
        }

        // Reached only for "download_path" when the stored value is empty or missing, so it
        // returns "".
        return preferences.getString(strSettingItem, "");
    }

    public static int getSettingItemInt(Context context, String strSettingItem) {
        SharedPreferences preferences = context.getSharedPreferences("netdisk",
                Context.MODE_PRIVATE);
        return preferences.getInt(strSettingItem, 0);
    }

    public static boolean getSettingItemBoolean(Context context, String strSettingItem) {
        SharedPreferences preferences = context.getSharedPreferences("netdisk",
                Context.MODE_PRIVATE);

        return preferences.getBoolean(strSettingItem, false);
    }

    public static boolean setSettingItemString(Context context, String strSettingItem, String value) {
        SharedPreferences preferences = context.getSharedPreferences("netdisk",
                Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(strSettingItem, value);
        editor.commit();
        // Returns true whatever commit reported.
        return true;
    }

    public static boolean setSettingItemBoolean(Context context, String strSettingItem, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("netdisk",
                Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(strSettingItem, value);
        editor.commit();
        return true;
    }
}
