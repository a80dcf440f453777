package com.qihoo360.groupshare.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.qihoo360.groupshare.compat.ImageViewCompat;

public class UIUtils {
	public static void addFloatView(View view, Context ctx, int x, int y) {
		addFloatView(view, ctx, x, y, false);
	}
	/**
	 * Adds the view as a window floating over other apps, positioned from the top-left. y is raised to at least
	 * 100, so y=40 becomes 100. isFull stretches it to MATCH_PARENT in both directions.
	 */
	public static void addFloatView(View view, Context ctx, int x, int y, boolean isFull) {
		WindowManager windowManager = (WindowManager) ctx.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.format = PixelFormat.RGBA_8888;
		// FLAG_NOT_TOUCH_MODAL lets touches outside the view reach the windows behind it.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

		// from Android 8 an app's floating window must be of the overlay type
		layoutParams.type = android.os.Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		// 此处的gravity可以是top,right,bottom,left的组合，用来设置悬浮窗的相对位置
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.x = x;
		layoutParams.y = y < 100 ? 100 : y;
		if (isFull) {
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		} else {
			layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		}
		
		// Detaching first lets a view that is already shown be re-added with new params. Errors
		// for a view that is not attached are ignored.
		removeFloatView(view, ctx);
		
		// If addView throws, the view is simply not shown and no error reaches the caller.
		try {
			windowManager.addView(view, layoutParams);

		} catch (Exception e) {
		}
	}
	
	public static void removeFloatView(View view, Context ctx) {
		WindowManager windowManager = (WindowManager) ctx.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		try {
			windowManager.removeView(view);
		} catch (Exception e) {
		}

	}
	
	public static void setImageFullAlpha(ImageView iv) {
		ImageViewCompat.setAlpha(iv, 255); //0xff
	}
	
	/**
	 * As a fraction of 255, 204 is 80% opacity and 140 is about 55%.
	 */
	public static void setImageBigAlpha(ImageView iv) {
		ImageViewCompat.setAlpha(iv, 204); //0xcc
	}
	
	public static void setImageSmallAlpha(ImageView iv) {
		ImageViewCompat.setAlpha(iv, 140); //0x8c
	}
}
