/*
 * Calls View.setBackground, which exists from API 16; TextViewCompat routes here only on API 16
 * and later.
 */
package com.qihoo360.groupshare.compat;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

@TargetApi(16)
public class TextViewCompatJellyBean {
    public static void setBackground(TextView textView, Drawable drawable) {
        textView.setBackground(drawable);
    }
}
