/*
 * Base data holder for pinyin ordering. PinyinOrderManager fills the name's lowercase syllables,
 * bucket letter and surname. changeCharSequenceColor builds a colored span over the full name for
 * display. Subclasses override needOrder to opt out of sorted insertion.
 */
package com.qihoo360.weather.common.pinyin.order;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

/**
 * 根据拼音排序时，这个类作为保存数据的基类
 */
public class PinyinOrderData {

    public String mXingStr;      // 姓
    public String mFullName; // 全名
    public CharSequence mHighLightCS; // 需要高亮的部分
    public String[] mFullPinyins; // 全拼
    public String mFirstChar; // 如果为26个字母，则为第一个小写字母，如果不是，则为#
    public int mHighLightStartIndex;
    public int mHighLightLength;

    public String getFullName() {
        return mFullName;
    }

    public String[] getPinyins() {
        return mFullPinyins;
    }

    public String getXing() {
        return mXingStr;
    }

    /**
     * 给要显示的字符串区域添加颜色效果,使搜索到的字符串高亮显示
     * <p/>
     * 如果不需要，可以覆盖该方法
     */
    public boolean changeCharSequenceColor(int start, int end) {
        boolean ret = false;
        String name = mFullName;
        int nameLen = name.length();
        // Only these bounds are checked. For "Li Si", start 0 and end 2 color "Li" and return
        // true, while end 6 leaves mHighLightCS unchanged and returns false.
        if (start >= 0 && end <= nameLen) {
            SpannableStringBuilder style = new SpannableStringBuilder();
            // 高亮样式：设置文字颜色
            CharacterStyle characterStyle = new ForegroundColorSpan(0xFF3C93DD);

            // 先将全名添加到style中
            style.append(name);
            // 再根据匹配索引高亮对应的字符
            style.setSpan(characterStyle, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mHighLightCS = style;
            ret = true;
        }
        return ret;
    }

    /**
     * PinyinOrderManager skips sorted insertion for items whose override returns false.
     */
    public boolean needOrder() {
        return true;
    }

    public boolean needSearch() {
        return true;
    }

}
