/*
 * Sets any View's background drawable through an implementation picked once at class load from the
 * SDK level. API 16 and later route through ViewCompatJellyBean to View.setBackground. Older
 * releases fall back to the deprecated setBackgroundDrawable. It behaves the same way as
 * TextViewCompat but accepts any View.
 */
package com.qihoo360.groupshare.compat;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

@SuppressWarnings("deprecation")
public class ViewCompat {

    static ViewCompatImpl IMPL;

    static {
        int version = Build.VERSION.SDK_INT;
        // The threshold matches the API level where View.setBackground first appears.
        if (version >= 16) {
            IMPL = new JellyBeanViewCompatImpl();
        } else {
            IMPL = new BaseViewCompatImpl();
        }
    }

    public static void setBackground(View view, Drawable background) {
        IMPL.setBackground(view, background);
    }

    interface ViewCompatImpl {
        @SuppressLint("NewApi")
        void setBackground(View view, Drawable background);

    }

    static class BaseViewCompatImpl implements ViewCompatImpl {
        public void setBackground(View view, Drawable background) {
            view.setBackgroundDrawable(background);
        }

    }

    static class JellyBeanViewCompatImpl extends BaseViewCompatImpl {

        @Override
        public void setBackground(View view, Drawable background) {
            ViewCompatJellyBean.setBackgroundDrawable(view, background);
        }

    }
}
