/*
 * Calls View.setBackground, available from API 16, so ViewCompat reaches this class only when the
 * device runs API 16 or later.
 */
package com.qihoo360.groupshare.compat;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.View;

@SuppressLint("NewApi")
public class ViewCompatJellyBean {
    public static void setBackgroundDrawable(View view, Drawable background) {
        view.setBackground(background);
    }
}
