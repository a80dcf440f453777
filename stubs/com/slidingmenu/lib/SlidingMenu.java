/*
 * Stand-in for SlidingMenu of the SlidingMenu library (com.slidingmenu.lib), which is not served.
 * Only what the app calls: a menu view lying behind the activity's content, which slides aside to
 * show it (toggle, or a sideways drag on the content) and back.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** The menu comes in from the left side. */
	public static final int LEFT = 0;
	/** A sideways drag anywhere on the content opens the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** attachToActivity: slide the activity's content view (below the title bar). */
	public static final int SLIDING_CONTENT = 1;

	private static final int DURATION_MS = 250;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final int mTouchSlop;
	private int mMode = LEFT;
	private int mTouchModeAbove;
	private int mBehindOffset;
	private boolean mShowing;
	private boolean mTaken;
	private float mDownX;
	private float mDownY;

	public SlidingMenu(Activity activity) {
		super(activity);
		mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
		mBehind = new FrameLayout(activity);
		mBehind.setVisibility(View.INVISIBLE);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		mAbove = new FrameLayout(activity);
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** LEFT puts the menu on the left; any other mode on the right. */
	public void setMode(int mode) {
		mMode = mode;
		((LayoutParams) mBehind.getLayoutParams()).gravity = mode == LEFT ? Gravity.LEFT : Gravity.RIGHT;
		requestLayout();
	}

	/** With TOUCHMODE_FULLSCREEN a drag on the content opens the menu; otherwise only toggle() does. */
	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	/** How much of the content stays in view while the menu shows. */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	/** Puts this view in place of the activity's content view, which then lies on top of the menu. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = parent.getChildAt(0);
		parent.removeView(content);
		mAbove.addView(content);
		parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		mBehind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mBehind, true);
	}

	public boolean isMenuShowing() {
		return mShowing;
	}

	/** Slides the content aside to show the menu, or back to hide it. */
	public void toggle() {
		mShowing = !mShowing;
		mBehind.setVisibility(View.VISIBLE);
		mAbove.animate().cancel();
		mAbove.animate().translationX(openTranslation()).setDuration(DURATION_MS).withEndAction(new Runnable() {
			@Override
			public void run() {
				mBehind.setVisibility(mShowing ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}

	private float openTranslation() {
		int menuWidth = mBehind.getLayoutParams().width;
		return !mShowing ? 0 : mMode == LEFT ? menuWidth : -menuWidth;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mBehind.getLayoutParams().width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed && mShowing) {
			mAbove.setTranslationX(openTranslation());
		}
	}

	/**
	 * Whether the gesture so far is one that toggles the menu: while it shows, a touch on the part
	 * of the content still in view, or a drag toward closing; while hidden, a drag toward opening
	 * (in full-screen touch mode).
	 */
	private boolean takesGesture(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			boolean onContent = mMode == LEFT ? ev.getX() >= getWidth() - mBehindOffset : ev.getX() <= mBehindOffset;
			return mShowing && onContent;
		}
		float dx = (ev.getX() - mDownX) * (mMode == LEFT ? 1 : -1);
		boolean sideways = Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY);
		return sideways && (mShowing ? dx < 0 : dx > 0 && mTouchModeAbove == TOUCHMODE_FULLSCREEN);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		mTaken = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && takesGesture(ev);
		return mTaken;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_MOVE && !mTaken)) {
			mTaken = takesGesture(ev);
		} else if (action == MotionEvent.ACTION_UP && mTaken) {
			mTaken = false;
			toggle();
		}
		return true;
	}
}
