/*
 * Sorts items into buckets keyed by the first letter of their pinyin, or "#". Each bucket is kept
 * ordered by concatenated syllables. addData converts the full name with HanziToPinyin and fills
 * the item's fields. It then inserts the item at one index into both a private inner map and the
 * caller's map. That caller map must hold exactly the items added since the last recyecle, or the
 * shared indices drift apart.
 */
package com.qihoo360.weather.common.pinyin.order;

import android.content.Context;
import android.text.TextUtils;

import com.meltavex.HanziToPinyin.HanziToPinyin;
import com.meltavex.HanziToPinyin.HanziToPinyin.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 参照该类实现拼音排序，步骤如下：
 * <p/>
 * 1、创建一个继承自PinyinOrderData的类用于保存数据，
 * <p/>
 * 2、调用  PinyinOrderManager.getInstance(context).addData，将数据添加进去
 * <p/>
 * 3、调用 PinyinOrderManager.getInstance(context).recyecle(),以释放内存
 */
public class PinyinOrderManager {

    private static PinyinOrderManager sInstance;

    /**
     * One instance per process; only the first caller's application context reaches HanziToPinyin.
     */
    public static PinyinOrderManager getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new PinyinOrderManager(c.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Mirror of the caller's buckets used for ordering; created lazily in addData and dropped by
     * recyecle.
     */
    private Map<String, List<PinyinOrderData>> mInnerOrderMap; // 可通过recyecle释放
    private HanziToPinyin mHanzitopinyin;

    public <T extends PinyinOrderData> void addData(T item, Map<String, List<T>> OrderMap) {
        if (item == null || TextUtils.isEmpty(item.mFullName)) {
            return;
        }

        // Highlight starts as the plain name until changeCharSequenceColor replaces it.
        item.mHighLightCS = item.mFullName;
        ArrayList<Token> tokens = mHanzitopinyin.get(item.mFullName);

        int size = tokens.size();

        // 拼音
        item.mFullPinyins = new String[size];
        for (int i = 0; i < size; i++) {
            item.mFullPinyins[i] = tokens.get(i).target.toLowerCase();
        }

        // The first character of the first syllable is the bucket key. "zhang","san" gives "z",
        // while no tokens or a leading digit or symbol gives "#".
        char c = '#';
        if (size > 0) {
            c = item.mFullPinyins[0].charAt(0);
        }
        if (c < 'a' || c > 'z') {
            c = '#';
        }
        item.mFirstChar = String.valueOf(c);

        if (size > 0) { // 因为有可能没有拼音
            Token token = tokens.get(0);
            // A token whose source equals its target was not converted, so the bucket letter is
            // used as surname. Otherwise the token's source text is the surname.
            if (token.source.equals(token.target)) {
                item.mXingStr = item.mFirstChar;
            } else {
                item.mXingStr = token.source;
            }
        } else {
            item.mXingStr = item.mFirstChar;
        }

        if (mInnerOrderMap == null) {
            mInnerOrderMap = new HashMap<String, List<PinyinOrderData>>();
        }
        if (OrderMap == null) {
            OrderMap = new HashMap<String, List<T>>();
        }

        List<PinyinOrderData> innerList = mInnerOrderMap.get(item.mFirstChar);
        if (innerList == null) {
            innerList = new ArrayList<PinyinOrderData>();
            mInnerOrderMap.put(item.mFirstChar, innerList);
        }
        List<T> list = OrderMap.get(item.mFirstChar);
        if (list == null) {
            list = new ArrayList<T>();
            OrderMap.put(item.mFirstChar, list);
        }

        // Each bucket's first item is appended. Later ones are placed by binary search.
        if (innerList.isEmpty()) {
            innerList.add(item);
            list.add(item);
        } else {
            StringBuffer sBuffer = new StringBuffer();
            for (int i = 0; i < item.mFullPinyins.length; i++) {
                sBuffer.append(item.mFullPinyins[i]);
            }
            orderItem(innerList, list, item);
        }
    }


    /**
     * Only the inner map is released; the next addData starts a new one, so the caller should also
     * start with an empty map.
     */
    public void recyecle() {
        if (mInnerOrderMap != null) {
            mInnerOrderMap.clear();
            mInnerOrderMap = null;
        }
    }

    private PinyinOrderManager(Context c) {
        mHanzitopinyin = HanziToPinyin.getInstance(c);
    }

    // 二分查找插入位置，同时插入内部列表和外部列表
    private <T extends PinyinOrderData> void orderItem(List<PinyinOrderData> innerList, List<T> list, T item) {
        // Items whose needOrder() returns false are not inserted into either list.
        if (innerList == null || item == null || !item.needOrder()) {
            return;
        }

        int start = 0;
        int end = innerList.size() - 1;
        int midden = 0;
        int result;

        // Binary search by concatenated pinyin. With keys "an","li","wang", inserting "ma" moves
        // start past "li" to 2 and end below "wang" to 1, then lands at index 2.
        while (start <= end) {
            midden = (start + end) / 2;
            PinyinOrderData datalist = innerList.get(midden);
            result = compareTo(item, datalist);
            if (result < 0) {
                end = midden - 1;
            } else if (compareTo(item, datalist) <= 0) {
                innerList.add(midden, item);
                list.add(midden, item);
                return;
            } else {
                start = midden + 1;
            }
        }
        // With no equal key found, start is the first position whose key is greater.
        innerList.add(start, item);
        list.add(start, item);
    }


    /**
     * Joins each item's syllables and compares with String.compareTo, so "lisi" sorts before "liu"
     * because 's' precedes 'u'.
     */
    private <T extends PinyinOrderData> int compareTo(T item1, T item2) {
        StringBuffer sBuffer1 = new StringBuffer();
        for (int i = 0; i < item1.getPinyins().length; i++) {
            sBuffer1.append(item1.getPinyins()[i]);
        }
        StringBuffer sBuffer2 = new StringBuffer();
        for (int i = 0; i < item2.getPinyins().length; i++) {
            sBuffer2.append(item2.getPinyins()[i]);
        }
        return sBuffer1.toString().compareTo(sBuffer2.toString());
    }
   
}
