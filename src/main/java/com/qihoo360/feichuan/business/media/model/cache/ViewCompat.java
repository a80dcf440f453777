/*
 * Sets a view's background through an implementation picked once, by the running API level, when
 * the class loads.
 */
package com.qihoo360.feichuan.business.media.model.cache;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public class ViewCompat {
	
    interface ViewCompatImpl {
        public void setBackground(View v, Drawable drawable);
    }

    static ViewCompatImpl IMPL;
    static {
        // API 16 and later go through ViewCompatJellyBean's View.setBackground; older releases use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            IMPL = new JellyBeanViewCompatImpl();
        } else {
            IMPL = new BaseViewCompatImpl();
        }
    }

    public static void setBackground(View v, Drawable drawable) {
        IMPL.setBackground(v, drawable);
    }

    /**
     * Keeps the newer call in a separate class that is only reached on API 16 and later.
     */
    static class JellyBeanViewCompatImpl extends BaseViewCompatImpl {
        @Override
        public void setBackground(View v, Drawable drawable) {
            ViewCompatJellyBean.setBackgroundDrawable(v, drawable);
        }
    }

    static class BaseViewCompatImpl implements ViewCompatImpl {
        public void setBackground(View v, Drawable drawable) {
            v.setBackgroundDrawable(drawable);
        }
    }


}
