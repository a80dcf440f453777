/*
 * Builds a full-screen floating action menu from adapter-supplied item views stacked above a
 * bottom-right cancel icon, adding itself to the window when shown and removing itself when
 * hidden. Showing rotates the icon to 135 degrees while items grow from half size and fade in one
 * after another from the bottom. Hiding plays the reverse and, for an item click, runs the
 * adapter's listener only after the animation ends. mIsStartAnimation stays set for each
 * animation's length, so show and hide requests arriving meanwhile are dropped.
 */
package com.qihoo360.feichuan.fab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Float menu.
 */
public class FloatMenu extends RelativeLayout implements View.OnClickListener {

	private MenuAdapter mBaseAdapter;
	private Context mContext;

	/**
	 * True from an animation's start until its end; showFloatMenu and both hide methods do nothing
	 * while it is set.
	 */
	private boolean mIsStartAnimation = false;

	private ImageView mImageView;
	private WindowManager mWindowManager;
	/**
	 * Full-screen translucent panel; the show animation adds this view with these params when it
	 * starts, and the hide animation removes it when it ends.
	 */
	private WindowManager.LayoutParams mLayoutParams;

	// 0: hidden or hiding, 1: shown or showing
	private int mFloatMenuState = 0;

	public FloatMenu(Context context) {
		this(context, null);
	}

	public FloatMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FloatMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	private void initialize(Context context) {
		this.mContext = context;
		setFitsSystemWindows(true);
		mWindowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		mLayoutParams = new WindowManager.LayoutParams();
		mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
		mLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		mLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		mLayoutParams.format = PixelFormat.TRANSLUCENT;
		mLayoutParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		setBackgroundColor(getResources().getColor(R.color.main_bg));
		
        // A tap on the background outside any item reaches onClick at the end of the class and
        // hides the menu.
        setOnClickListener(this);
	}

	/**
	 * Builds the children at once, so call it before showFloatMenu: the animations act on
	 * mImageView and the item views created there.
	 */
	public void setAdapter(MenuAdapter baseAdapter) {
		this.mBaseAdapter = baseAdapter;
		refreshFloatMenu();
	}

	public int getFloatMenuState() {
		return mFloatMenuState;
	}

	public void showFloatMenu() {
		if (!mIsStartAnimation) {
			showFloatMenuwithAnimation();
		}
	}

	public void hideFloatMenu() {
		if (!mIsStartAnimation) {
			hideFloatMenuWithAnimation(null, null);
		}
	}

	private void showFloatMenuwithAnimation() {
		ObjectAnimator object = ObjectAnimator.ofFloat(mImageView, "rotation",
				0.0F, 135F);
		object.setDuration(300);
		List<ObjectAnimator> objectArray = new ArrayList<ObjectAnimator>();
		int childCount = getChildCount();
		// Child 0 is the bar holding the icon and children 1 onward are items, so childCount - 1
		// is the item count. With four items the interval is 150 / 3 = 50 ms, delays are 0, 50,
		// 100 and 150 ms, and the last item ends at 300 ms together with the icon rotation.
		int intervalTime = getIntervalTime(150, childCount - 1);
		for (int i = 1; i < childCount; i++) {
			ObjectAnimator object2 = ObjectAnimator.ofFloat(getChildAt(i),
					"scaleX", 0.5F, 1.0F);
			int delayTime = intervalTime * (i - 1);
			object2.setStartDelay(delayTime);
			object2.setDuration(150);
			objectArray.add(object2);
			ObjectAnimator object3 = ObjectAnimator.ofFloat(getChildAt(i),
					"scaleY", 0.5F, 1.0F);
			object3.setStartDelay(delayTime);
			object3.setDuration(150);
			objectArray.add(object3);
			ObjectAnimator object4 = ObjectAnimator.ofFloat(getChildAt(i),
					"alpha", 0.0F, 1.0F);
			object4.setStartDelay(delayTime);
			object4.setDuration(150);
			objectArray.add(object4);
		}
		AnimatorSet animSet = new AnimatorSet();
		animSet.setInterpolator(new DecelerateInterpolator());
		animSet.play(object);
		// Each animator is played on its own, so all start together and differ only by their start
		// delays.
		for (int i = 0; i < objectArray.size(); i++) {
			animSet.play(objectArray.get(i));
		}
		animSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				// The view joins the window as the animation starts, so items are visible while
				// they grow; from here the state reads 1.
				mIsStartAnimation = true;
				mFloatMenuState = 1;
				mWindowManager.addView(FloatMenu.this, mLayoutParams);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mIsStartAnimation = false;
			}
		});
		animSet.start();
	}

	private void hideFloatMenu(View.OnClickListener listener, View view) {
		if (!mIsStartAnimation) {
			hideFloatMenuWithAnimation(listener, view);
		}
	}

	private void hideFloatMenuWithAnimation(final View.OnClickListener listener,
			final View view) {
		ObjectAnimator object = ObjectAnimator.ofFloat(mImageView, "rotation",
				135F, 0);
		object.setDuration(300);
		int childCount = getChildCount();
		int intervalTime = getIntervalTime(150, childCount - 1);
		List<ObjectAnimator> animatorList = new ArrayList<ObjectAnimator>();
		for (int i = 1; i < childCount; i++) {
			// Delays run in reverse: with four items, item 1 waits 150 ms and item 4 none, so the
			// topmost item shrinks first.
			int timeDelay = intervalTime * (childCount - i - 1);
			ObjectAnimator object2 = ObjectAnimator.ofFloat(getChildAt(i),
					"scaleX", 1.0F, 0.5F);
			object2.setStartDelay(timeDelay);
			object2.setDuration(150);
			animatorList.add(object2);
			ObjectAnimator object3 = ObjectAnimator.ofFloat(getChildAt(i),
					"scaleY", 1.0F, 0.5F);
			object3.setStartDelay(timeDelay);
			object3.setDuration(150);
			animatorList.add(object3);
			ObjectAnimator object4 = ObjectAnimator.ofFloat(getChildAt(i),
					"alpha", 1.0F, 0.0F);
			object4.setStartDelay(timeDelay);
			object4.setDuration(150);
			animatorList.add(object4);
		}

		AnimatorSet animSet = new AnimatorSet();
		animSet.setInterpolator(new DecelerateInterpolator());
		animSet.play(object);
		for (int i = 0; i < animatorList.size(); i++) {
			animSet.play(animatorList.get(i));
		}

		animSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				mIsStartAnimation = true;
				mFloatMenuState = 0;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The item action fires before the view is removed; a null listener, which
				// MenuAdapter returns by default, just closes the menu.
				if (listener != null && view != null) {
					listener.onClick(view);
				}
				if (mWindowManager != null) {
					// Removed synchronously, before the flag below clears and lets the next show
					// add the view again.
					mWindowManager.removeViewImmediate(FloatMenu.this);
				}
				mIsStartAnimation = false;
			}
		});
		animSet.start();
	}

	private void refreshFloatMenu() {
		if (mBaseAdapter != null) {
			// The bar sits bottom-right with 20 dp margins and carries the choose_bar id that the
			// first item anchors to.
			LinearLayout linearLayout = new LinearLayout(getContext());
			LayoutParams layoutParams = new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.rightMargin = Utils.dip2px(getContext(), 20);
			layoutParams.bottomMargin = Utils.dip2px(getContext(), 20);
			linearLayout.setId(R.id.choose_bar);
			linearLayout.setGravity(Gravity.CENTER);
			addView(linearLayout, layoutParams);

			mImageView = new ImageView(getContext());
			mImageView.setImageResource(R.drawable.fab_cancel_plus);
			LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			mImageView.setScaleType(ImageView.ScaleType.CENTER);
			mImageView.setOnClickListener(new onClickListenerImpl());
			linearLayout.addView(mImageView, layoutParams2);

            int count = mBaseAdapter.getCount();
			for (int i = 0; i < count; i++) {
				View menuItem = mBaseAdapter.getMenuItem(i);
				LayoutParams layoutParams3 = new LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// Items stack upward: the first sits 22 dp above the bar, and each later one sits
				// above the item at i - 1. With default ids, item 2 anchors to id 2, the id given
				// to item 1.
				int alignId = i == 0 ? R.id.choose_bar : mBaseAdapter
						.getItemId(i - 1);
				if (alignId == R.id.choose_bar) {
					layoutParams3.bottomMargin = Utils.dip2px(getContext(), 22);
				}
				layoutParams3.addRule(RelativeLayout.ABOVE, alignId);
				layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParams3.rightMargin = Utils.dip2px(getContext(), 30);
				// Ids must be distinct and match getItemId at every index, since later items
				// anchor to them and clicks pass them to onMenuItemClick.
				menuItem.setId(mBaseAdapter.getItemId(i));
				// Starts at the show animation's initial values, so items stay invisible until it
				// runs.
				menuItem.setScaleX(0.5f);
				menuItem.setScaleY(0.5f);
				menuItem.setAlpha(0.0f);
				menuItem.setOnClickListener(new onClickListenerImpl());
				addView(menuItem, layoutParams3);
			}
		}
	}

	/**
	 * Spreads animationTime so the last delay equals it: 3 items give 150 / 2 = 75 ms, for delays
	 * of 0, 75 and 150, while fewer than 2 give 0. Integer division truncates, so 5 items give 37
	 * ms and a final delay of 148.
	 */
	private int getIntervalTime(int animationTime, int count) {
		if (count < 2) {
			return 0;
		} else {
			return animationTime / (count - 1);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on its first down press, which starts tracking, and hides the menu on
		// the matching up unless cancelled; other keys and untracked Back events go to the
		// superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (getKeyDispatcherState() == null) {
				return super.dispatchKeyEvent(event);
			}

			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				KeyEvent.DispatcherState state = getKeyDispatcherState();
				if (state != null) {
					state.startTracking(event, this);
				}
				return true;
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				KeyEvent.DispatcherState state = getKeyDispatcherState();
				if (state != null && state.isTracking(event)
						&& !event.isCanceled()) {
					hideFloatMenu();
					return true;
				}
			}
			return super.dispatchKeyEvent(event);

		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	private class onClickListenerImpl implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			// The bar or its cancel icon closes the menu; any other view asks the adapter for an
			// action, which runs after the hide animation ends.
			if (id == R.id.choose_bar || view == mImageView) {
				hideFloatMenu();
			} else {
				View.OnClickListener menuItemClick = mBaseAdapter
						.onMenuItemClick(id);
				hideFloatMenu(menuItemClick, view);
			}
		}
	}
	
    @Override
    public void onClick(View v) {
        hideFloatMenu();
    }
}
