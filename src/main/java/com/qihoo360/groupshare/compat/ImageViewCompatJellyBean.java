/*
 * Calls ImageView.setImageAlpha, an API 16 method, which ImageViewCompat reaches only on API 16
 * and later.
 */
package com.qihoo360.groupshare.compat;

import android.annotation.TargetApi;
import android.widget.ImageView;

@TargetApi(16)
public class ImageViewCompatJellyBean {
    public static void setAlpha(ImageView imageView, int alpha) {
        imageView.setImageAlpha(alpha);
    }

}
