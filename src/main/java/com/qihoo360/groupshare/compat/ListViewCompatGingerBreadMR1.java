/*
 * Forwards straight to ListView.setOverscrollFooter. ListViewCompat calls it only when the device
 * reports API 10 or higher, so lint's NewApi warning is suppressed here.
 */
package com.qihoo360.groupshare.compat;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.widget.ListView;

@SuppressLint("NewApi")
public class ListViewCompatGingerBreadMR1 {
    public static void setOverscrollFooter(ListView listView,
            Drawable footerDrawable) {
        listView.setOverscrollFooter(footerDrawable);
    }

}
