/*
 * Loading strip: a horizontal layout with one image child that slides from left to right over and
 * over. init builds the child and the endless translate animation and starts it at once, so the
 * strip is visible and moving as soon as it is constructed. startProgressAnimation shows the strip
 * and restarts the slide, and the end listener hides the whole strip.
 */
package com.qihoo360.filebrowser.netdisk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qihoo360.feichuan.R;

public class CustomProgressAnimation extends LinearLayout
{
	private TranslateAnimation animation;// 标题栏的进度条动画
	private ImageView loadingImg;
	private float density;
	
	public CustomProgressAnimation(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public CustomProgressAnimation(Context context)
	{
		this(context, null);
	}
	
	public void init(Context context){
		// Clears children so a second init call rebuilds one image instead of adding another.
		removeAllViews();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		density = dm.density;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundResource(R.drawable.coolcloud_netdisk_title_loading);
		setLayoutParams(layoutParams);
		
		LinearLayout.LayoutParams leftImg2Params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		loadingImg = new ImageView(context);
		loadingImg.setBackgroundResource(R.drawable.coolcloud_netdisk_title_loading);
		loadingImg.setLayoutParams(leftImg2Params);
        addView(loadingImg);
		// Offsets are fractions of the image's own size: for a 40 px wide image, x moves from -12
		// px to 40 px while y stays at 0.1 of its height.
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.3f,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
				0.1f, Animation.RELATIVE_TO_SELF, 0.1f);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
		animation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
			    // With an infinite repeat count the animation doesn't end by itself, so this hides
			    // the strip only once the animation is stopped.
			    setVisibility(View.INVISIBLE);
			}
		});
		
		startProgressAnimation();
	}
	
	/**
	 * 启动标题栏的进度条动画
	 */
	public void startProgressAnimation()
	{
		// Made visible first, since the end listener may have hidden the strip.
		setVisibility(View.VISIBLE);
		loadingImg.startAnimation(animation);
	}
	
	public ImageView getloadingImg(){
		return loadingImg;
		
	}
}
