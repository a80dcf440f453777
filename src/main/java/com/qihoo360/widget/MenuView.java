/*
 * Draws a menu icon that morphs between a dot image and a rotated, scaled line image, both drawn
 * in one square centered inside a 48dp box. startAction toggles the icon: it calls start when
 * closed and end when open. Each animation derives the paint alphas, lineScale, lineAngle and
 * angle from its animated fraction and invalidates, and onDraw reads those fields. The listeners
 * set isOpen and clear isRunning, which gate the next toggle.
 */
package com.qihoo360.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.qihoo360.feichuan.R;

public class MenuView extends View {

	/**
	 * Evaluated during construction, after the View superclass constructor has run, so dpToPx can
	 * reach getResources.
	 */
	private int backgroudWidth = dpToPx(48);
	private int imageWidth = dpToPx(24);

	private Rect mViewRect;
	private Bitmap mPointBitmap;
	private Bitmap mLineBitmap;
	private Paint mPointPaint;
	private Paint mLinePaint;

	Matrix matrix = new Matrix();
	static final float lineMaxScale = 0.8f;
	/**
	 * Starts at 0, so the line bitmap is drawn at zero scale, and so is not visible, until start
	 * runs.
	 */
	float lineScale;
	float lineAngle;
	float angle;
	static final int duration = 500;
	boolean isOpen = false;
	boolean isClose = true;
	boolean isRunning = false;
	/**
	 * Set to construction time, so startAction ignores calls during the first 500 ms after the
	 * view is created.
	 */
	private double lastStartTime = System.currentTimeMillis();

	public MenuView(Context context) {
		super(context);
		init();
	}
	public MenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	};

	public MenuView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	};
	private void init(){
		mPointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.common_menu_more_bg);
		mLineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.common_numberpicker_down_normal_holo);
		mPointPaint = new Paint();
		mPointPaint.setColor(Color.WHITE);
		mPointPaint.setStyle(Paint.Style.FILL);
		mPointPaint.setAntiAlias(true);
		mLinePaint = new Paint();
		mLinePaint.setColor(Color.WHITE);
		mLinePaint.setStyle(Paint.Style.FILL);
		mLinePaint.setAntiAlias(true);
		// Centers the image square in the background; at density 2 the sizes are 96 and 48 px,
		// start is 24, and the rect is (24,24,72,72).
		int start = (backgroudWidth-imageWidth)/2;
		mViewRect = new Rect(start, start, start+imageWidth, start+imageWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawThreePoint(canvas);
		drawAngleLine(canvas);
		super.onDraw(canvas);
	}

	public void drawAngleLine(Canvas canvas) {
		canvas.save();
		// Rotation and scale both pivot on the rect center, so the line turns and shrinks in place
		// rather than drifting.
		canvas.rotate(lineAngle, mViewRect.centerX(), mViewRect.centerY());
		canvas.scale(lineScale, lineScale, mViewRect.centerX(), mViewRect.centerY());
		canvas.drawBitmap(mLineBitmap, null, mViewRect, mLinePaint);
		canvas.restore();
	}
	public void drawThreePoint(Canvas canvas) {
		canvas.save();
		canvas.rotate(angle, mViewRect.centerX(), mViewRect.centerY());
		canvas.drawBitmap(mPointBitmap, null, mViewRect, mPointPaint);
		canvas.restore();
	}
	public int dpToPx(float dp) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dp * scale);
	}
	/**
	 * Sets the dot rotation directly; a running animation overwrites it on its next frame.
	 */
	public void setAngle(float progress) {
		angle = progress;
		invalidate();
	}

	public void startAction() {
		// Drops the call if less than 500 ms has passed since the last accepted call, or if an
		// animation is still running.
		if (System.currentTimeMillis()-lastStartTime<duration||isRunning)
			return;
		lastStartTime = System.currentTimeMillis();
		if (isOpen) {
			end();
		} else {
			start();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void start() {
        if(Build.VERSION.SDK_INT > 11) {
			isRunning = true;
			// Only the animated fraction (0 to 1) is read; the 1 to 100 values themselves are
			// never used.
			ValueAnimator animator = ObjectAnimator.ofFloat(1, 100);
			animator.setDuration(duration);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float radio = animation.getAnimatedFraction();
					// At fraction 0.5 the dot alpha is 127, line alpha 127, lineScale 0.4,
					// lineAngle 90 and angle 45; at 1 the dots are hidden and the line is fully
					// shown.
					int alpla = (int) (255 - radio * 255);
					mPointPaint.setAlpha(alpla);
					mLinePaint.setAlpha((int) (radio * 255));
					lineScale = lineMaxScale * radio;
					lineAngle = 180 * radio;
					angle = 90 * radio;
					invalidate();
				}
			});
			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					isOpen = true;
					isRunning = false;
				}
				@Override
				public void onAnimationCancel(Animator animation) {
					// Cancel marks the icon open just like a normal end, so the toggle state still
					// flips.
					isOpen = true;
					isRunning = false;
				}
			});
			animator.start();
		}
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void end() {
        if(Build.VERSION.SDK_INT > 11) {
		isRunning = true;
		if (isOpen) {
			ValueAnimator animator = ObjectAnimator.ofFloat(1, 100);
			animator.setDuration(duration);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float radio = animation.getAnimatedFraction();
					// The reverse fade: at fraction 0.5 the dot alpha is 127, lineScale 0.4,
					// lineAngle 270 and angle 90; at 1 the line reaches scale 0 and 360 degrees.
					int alpla = (int) (radio * 255);
					mPointPaint.setAlpha(alpla);
					mLinePaint.setAlpha((int) (255 - radio * 255));
					lineScale = lineMaxScale - lineMaxScale * radio;
					lineAngle = 180 + 180 * radio;
					angle = 180 * radio;
					invalidate();
				}
			});
			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					isOpen = false;
					isRunning = false;
				}
				@Override
				public void onAnimationCancel(Animator animation) {
					isOpen = false;
					isRunning = false;
				}
			});
			animator.start();
		}}
	}
}
