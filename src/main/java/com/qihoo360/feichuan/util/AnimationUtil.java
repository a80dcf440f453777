/*
 * Loads one animation resource at construction. The setters change that same Animation and return
 * this so calls can chain, and startAnimation runs it on a view, so settings hold for every later
 * start.
 */
package com.qihoo360.feichuan.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * An animation resource, set up in a chain and started on a view.
 */
public class AnimationUtil {

	private final Animation mAnimation;

	public AnimationUtil(Context context, int animRes) {
		mAnimation = AnimationUtils.loadAnimation(context, animRes);
	}

	public AnimationUtil setInterpolator(Interpolator interpolator) {
		mAnimation.setInterpolator(interpolator);
		return this;
	}

	public AnimationUtil setFillAfter(boolean fillAfter) {
		mAnimation.setFillAfter(fillAfter);
		return this;
	}

	public void startAnimation(View view) {
		view.startAnimation(mAnimation);
	}
}
