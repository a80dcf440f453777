/*
 * Stand-in for the DonutProgress view of the circleprogress library (com.github.lzyzsd), which is
 * not served. Only what the app calls: a ring whose arc shows a 0..100 percentage, set as text
 * through setDonut_progress(String).
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {

	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int progress;

	public DonutProgress(Context context) {
		this(context, null);
	}

	public DonutProgress(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DonutProgress(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		float stroke = 3 * getResources().getDisplayMetrics().density;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(stroke);
		ringPaint.setColor(Color.argb(0x40, 0, 0, 0));
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(stroke);
		arcPaint.setColor(Color.rgb(0x1e, 0x88, 0xe5));
	}

	/** Sets the percentage (clamped to 0..100); text that is not a number leaves it unchanged. */
	public void setDonut_progress(String percent) {
		try {
			progress = Math.max(0, Math.min(100, Integer.parseInt(percent.trim())));
		} catch (RuntimeException e) {
			return;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float half = ringPaint.getStrokeWidth() / 2;
		oval.set(getPaddingLeft() + half, getPaddingTop() + half,
				getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
		canvas.drawOval(oval, ringPaint);
		canvas.drawArc(oval, -90, progress * 360f / 100, false, arcPaint);
	}
}
