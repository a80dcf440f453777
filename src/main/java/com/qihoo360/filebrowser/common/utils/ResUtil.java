/*
 * Looks up Android resource ids by name at run time through Resources.getIdentifier in the
 * context's own package. It returns 0 for an empty name, a null context or a failed lookup.
 */
package com.qihoo360.filebrowser.common.utils;

import android.content.Context;

import com.qihoo360.qikulog.Log;

public final class ResUtil {
    private static final String TAG = "ResUtil";

    private static final String RES_TYPE_STRING = "string";

    public static int getStringIdByName(Context context, String resourceName) {
        int resId = 0;

        if (StringUtil.isNullOrEmpty(resourceName))
            return resId;

        if (resourceName.startsWith("R.string")) {
            // Drops "R.string" and the one character after it, so "R.string.app_name" becomes
            // "app_name"; other names are used as given.
            resourceName = resourceName.substring("R.string".length() + 1);
        }

        if (context != null) {
            try {
                resId = context.getResources().getIdentifier(resourceName, RES_TYPE_STRING, context.getPackageName());
            } catch (Exception e) {
                Log.error(TAG, "can't find resource :" + resourceName, e);
            }
        }

        return resId;
    }

    /**
     * 通过完整资源名获取资源id，完整名称形如R.string.xxxx
     */
    public static int getResIdByFullName(Context context, String resourceName) {
        int resId = 0;

        if (StringUtil.isNullOrEmpty(resourceName) || !resourceName.startsWith("R.")) {
            return resId;
        }

        // Splits on literal dots: "R.drawable.icon" gives type "drawable" and name "icon"; with
        // more parts, the middle ones are skipped.
        String[] names = resourceName.split("\\.");
        if (names.length < 3) {
            return resId;
        }
        String resType = names[1];
        String resName = names[names.length - 1];

        if (context != null) {
            try {
                resId = context.getResources().getIdentifier(resName, resType, context.getPackageName());
            } catch (Exception e) {
                Log.error(TAG, "can't find resource :" + resourceName, e);
            }
        }

        return resId;
    }

    public static String getStringByName(Context context, String resourceName) {
        int resId = ResUtil.getStringIdByName(context, resourceName);

        // A missing string yields diagnostic text naming it instead of null. Reaching getString
        // implies a non-null context, since a null context gives id 0.
        if (resId <= 0)
            return "ResUtil getStringByName resId not exist! resourceName is: " + resourceName;

        return context.getString(resId);
    }

}
