/*
 * Shows toasts with a custom layout of an optional icon and text, replacing any toast still shown:
 * each call cancels the previous Toast before creating a new one. The inflated layout and its icon
 * and text views are cached in static fields on the first call and reused for every later toast.
 * The resource-id overloads resolve the string through the application context when there is one,
 * and every overload ends in the five-argument method.
 */
package com.qihoo360.groupshare.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo360.groupshare.R;

public class ToastUtils {
	private static Toast mToast = null;
	private static View mRootView = null;
	private static ImageView mIconView = null;
	private static TextView mTextView = null;
	public static void showToast(Context ctx, int resId) {
		showToast(ctx, resId, Toast.LENGTH_SHORT);
	}
	
	public static void showToast(Context ctx, String text) {
		showToast(ctx, null, text, Toast.LENGTH_SHORT, -1);
	}
	
	public static void showToast(Context ctx, int resId, int duration) {
		Context app = ctx.getApplicationContext();
		String text = null;
		if (app == null) {
			text = ctx.getString(resId);
		} else {
			text = app.getString(resId);
		}
		showToast(ctx,null, text, duration, -1);
	}
	
	public static void showToast(Context ctx, Drawable drawable ,String text, int duration, int gravity) {
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
		Context app = ctx.getApplicationContext();
		mToast = new Toast(app != null ? app : ctx);
		if (mRootView == null) {
			mRootView = LayoutInflater.from(app != null ? app : ctx)
					.inflate(R.layout.qihoo_fc_toast_icon_view, null, false);
			mIconView = (ImageView)mRootView.findViewById(R.id.qihoo_fc_icon);
			mTextView = (TextView) mRootView.findViewById(R.id.qihoo_fc_text);
		}
		if (drawable == null) {
			mIconView.setVisibility(View.GONE);
		} else {
			mIconView.setVisibility(View.VISIBLE);
			mIconView.setImageDrawable(drawable);
		}
		mTextView.setText(text);
		mToast.setView(mRootView);
		// Only positive gravity is applied; the shorter overloads pass -1, keeping the default
		// position.
		if (gravity > 0) {
			mToast.setGravity(gravity, 0, 0);
		}
		mToast.setDuration(duration);
		mToast.show();
	}
	
}
