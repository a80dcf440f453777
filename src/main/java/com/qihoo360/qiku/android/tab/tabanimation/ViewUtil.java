/*
 * Converts dp values to pixels with the screen density of the context.
 */
package com.qihoo360.qiku.android.tab.tabanimation;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class ViewUtil {

    /** 将dp值转换为px值 **/
    public static int computeDimension(Context context, int dimen) {
        Resources r = context.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();

        //根据手机的分辨率从dp的单位转成为px
        int px = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimen, dm) + 0.5f);
        return px;

    }
}
