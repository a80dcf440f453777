/*
 * Sets an ImageView's image alpha through an implementation chosen once, when the class loads. On
 * API 16 and later the call goes through ImageViewCompatJellyBean to setImageAlpha. Earlier
 * releases use the deprecated ImageView.setAlpha(int). Callers use only the static setAlpha entry
 * point.
 */
package com.qihoo360.groupshare.compat;

import android.os.Build;
import android.widget.ImageView;

public class ImageViewCompat {

    static ImageViewCompatImpl IMPL;

    static {
        int version = Build.VERSION.SDK_INT;
        // API 16 is where ImageView.setImageAlpha(int) first exists.
        if (version >= 16) {
            IMPL = new JellyBeanImageViewCompatImpl();
        } else {
            IMPL = new BaseImageViewCompatImpl();
        }
    }

    public static void setAlpha(ImageView imageView, int alpha) {
        IMPL.setImageAlpha(imageView, alpha);
    }

    interface ImageViewCompatImpl {
        @SuppressWarnings("deprecation")
        void setImageAlpha(ImageView imageView, int alpha);
    }

    static class BaseImageViewCompatImpl implements ImageViewCompatImpl {

        @SuppressWarnings("deprecation")
        @Override
        public void setImageAlpha(ImageView imageView, int alpha) {
            imageView.setAlpha(alpha);
        }

    }

    static class JellyBeanImageViewCompatImpl extends
            BaseImageViewCompatImpl {

        @Override
        public void setImageAlpha(ImageView imageView, int alpha) {
            ImageViewCompatJellyBean.setAlpha(imageView, alpha);
        }

    }
}
