/*
 * The constructor reads the status and navigation bar heights from the platform's dimension
 * resources and adds two hidden, full-width views to the decor view, pinned to the top and bottom.
 * The public methods then only switch these views' visibility and backgrounds.
 */
package com.qihoo360.feichuan.ui.engine;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Colours the area behind translucent system bars (before API 21) by laying a view of the bar's
 * height over the top and the bottom of the window's decor view.
 */
public class SystemBarTintManager {

	private final View mStatusBarTintView;
	private final View mNavBarTintView;

	public SystemBarTintManager(Activity activity) {
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		mStatusBarTintView = addTintView(decorView, barHeight(activity, "status_bar_height"), Gravity.TOP);
		mNavBarTintView = addTintView(decorView, barHeight(activity, "navigation_bar_height"), Gravity.BOTTOM);
	}

	private static int barHeight(Activity activity, String name) {
		Resources res = activity.getResources();
		int id = res.getIdentifier(name, "dimen", "android");
		// getIdentifier gives 0 when the platform has no such dimension, so that bar's tint view
		// gets zero height and shows nothing.
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}

	private static View addTintView(ViewGroup decorView, int height, int gravity) {
		View view = new View(decorView.getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		params.gravity = gravity;
		view.setLayoutParams(params);
		// Tints stay hidden until the matching set...TintEnabled(true) call.
		view.setVisibility(View.GONE);
		// Added last, the view is drawn above the window content already in the decor view.
		decorView.addView(view);
		return view;
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setNavigationBarTintEnabled(boolean enabled) {
		mNavBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/** Status bar tint. */
	public void setTintResource(int res) {
		mStatusBarTintView.setBackgroundResource(res);
	}

	public void setNavigationBarTintResource(int res) {
		mNavBarTintView.setBackgroundResource(res);
	}
}
