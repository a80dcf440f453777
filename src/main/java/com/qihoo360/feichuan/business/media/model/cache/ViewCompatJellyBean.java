/*
 * Wraps View.setBackground, which needs API 16, so ViewCompat reaches it only on those releases.
 */
package com.qihoo360.feichuan.business.media.model.cache;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.View;

@SuppressLint("NewApi")
public class ViewCompatJellyBean {
    public static void setBackgroundDrawable(View v, Drawable drawable) {
        v.setBackground(drawable);
    }
}
