/*
 * Sets a ListView's overscroll footer drawable where the platform allows it, picking the
 * implementation once in the static initializer. On API 10 and later the call is forwarded to
 * ListViewCompatGingerBreadMR1, which calls ListView.setOverscrollFooter. On older releases the
 * base implementation does nothing, so the footer request is dropped without any error.
 */
package com.qihoo360.groupshare.compat;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ListView;

public class ListViewCompat {

    static ListViewCompatImpl IMPL;

    static {
        int version = Build.VERSION.SDK_INT;
        if (version >= 10) {
            IMPL = new GingerBreadMR1ListViewCompatImpl();
        } else {
            IMPL = new BaseListViewCompatImpl();
        }
    }

    public static void setOverscrollFooter(ListView listView,
            Drawable footerDrawable) {
        IMPL.setOverscrollFooter(listView, footerDrawable);
    }

    interface ListViewCompatImpl {
        @SuppressLint("NewApi")
        void setOverscrollFooter(ListView listView, Drawable footerDrawable);
    }

    static class BaseListViewCompatImpl implements ListViewCompatImpl {

        /**
         * Empty body: below API 10 the footer drawable is ignored and the list is left unchanged.
         */
        @Override
        public void setOverscrollFooter(ListView listView,
                Drawable footerDrawable) {
        }

    }

    static class GingerBreadMR1ListViewCompatImpl extends
            BaseListViewCompatImpl {

        @Override
        @SuppressLint("NewApi")
        public void setOverscrollFooter(ListView listView,
                Drawable footerDrawable) {
            ListViewCompatGingerBreadMR1.setOverscrollFooter(listView,
                    footerDrawable);
        }

    }
}
