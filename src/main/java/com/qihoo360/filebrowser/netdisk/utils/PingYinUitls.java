/*
 * Small text helpers for name handling: a first-letter key from CharacterParser, a
 * case-insensitive substring test and a character-type check.
 */
package com.qihoo360.filebrowser.netdisk.utils;

import android.text.TextUtils;

import java.util.Locale;

/**
 * 辅助拼音工具类
 */
public class PingYinUitls {

    /**
     * Null or empty input yields "#"; otherwise the getSelling result is upper-cased with the
     * default locale, so results can vary with the device locale.
     */
    public static String getPYChar(String chines) {
        if (TextUtils.isEmpty(chines)) {
            return "#";
        }

        CharacterParser instance = CharacterParser.getInstance();
        String selling = instance.getSelling(chines);
        return selling.toUpperCase(Locale.getDefault());
    }

    /**
     * 判断all里是否包含part，不区分大小写
     */
    public static boolean containsIgnoreCase(String all, String part) {
        // An empty part gives false here, although every string contains the empty string.
        if (TextUtils.isEmpty(all) || TextUtils.isEmpty(part)) {
            return false;
        }
        String allLowCase = all.toLowerCase();
        String partLowCase = part.toLowerCase();
        return allLowCase.contains(partLowCase);
    }

    /**
     * 判断此汉语是否是汉字
     */
    public static boolean isHanzi(String chines) {
        if (TextUtils.isEmpty(chines)) {
            return false;
        }

        boolean isHanzi = CharacterParser.getInstance().getCharType(chines) == 2;
        return isHanzi;
    }
}
