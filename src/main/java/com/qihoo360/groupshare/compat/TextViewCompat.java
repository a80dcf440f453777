/*
 * Sets a TextView's background drawable with the API the running release offers, choosing once
 * when the class loads. On API 16 and later the call goes through TextViewCompatJellyBean to
 * View.setBackground. Earlier releases call the deprecated setBackgroundDrawable, which is why
 * deprecation warnings are suppressed for the whole class.
 */
package com.qihoo360.groupshare.compat;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.TextView;

@SuppressWarnings("deprecation")
public class TextViewCompat {

    static TextViewCompatImpl IMPL;

    static {
        int version = Build.VERSION.SDK_INT;
        // API 16 introduced View.setBackground(Drawable).
        if (version >= 16) {
            IMPL = new JellyBeanTextViewCompatImpl();
        } else {
            IMPL = new BaseTextViewCompatImpl();
        }
    }

    public static void setBackground(TextView textView, Drawable drawable) {
        IMPL.setBackground(textView, drawable);
    }

    interface TextViewCompatImpl {

        @SuppressLint("NewApi")
        void setBackground(TextView textView, Drawable drawable);

    }

    static class BaseTextViewCompatImpl implements TextViewCompatImpl {

        @Override
        public void setBackground(TextView textView, Drawable drawable) {
            textView.setBackgroundDrawable(drawable);
        }

    }

    static class JellyBeanTextViewCompatImpl extends BaseTextViewCompatImpl {

        @Override
        public void setBackground(TextView textView, Drawable drawable) {
            TextViewCompatJellyBean.setBackground(textView, drawable);
        }

    }
}
