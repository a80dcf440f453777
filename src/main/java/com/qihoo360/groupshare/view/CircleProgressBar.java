/*
 * Draws a progress value as one arc outline inside a square taken from the view's width.
 * setProgress turns a 0 to 100 percentage into sweep degrees and invalidates. onDraw caches the
 * width and an inset oval, and onSizeChanged and setStroke reset them so both are rebuilt on the
 * next draw.
 */
package com.qihoo360.groupshare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {
    
    private Paint mProgressPaint;
    private int mWidth;
    private float mProgress;
    private float stroke = 4;
    /**
     * Start angle in degrees, clockwise from 3 o'clock as Canvas.drawArc measures it, so 90 starts
     * the arc at the bottom.
     */
    private float mStart = 90.0f;
    private RectF mOval;
    
    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgressPaint = new Paint();
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(stroke);
        mProgressPaint.setColor(0xff00ff00);
        mProgressPaint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = 0;
        mOval = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A width under 5 counts as not yet measured and is read again; nothing is drawn until it
        // exceeds 4.
        if (mWidth < 5) {
            mWidth = getWidth();
        }
        if (mWidth > 4) {
            if (mOval == null) {
                // Half the stroke insets the oval so the arc's outer edge stays inside the view:
                // width 100 with stroke 4 gives RectF(2, 2, 98, 98), with the height taken from
                // the width too.
                float w = stroke * 0.5f;
                float x = w;
                float y = w;
                float w2 = mWidth - w;
                float x2 = w2;
                float y2 = w2;
                mOval = new RectF(x, y, x2, y2);
            }
            drawArcs(canvas, mOval);
        }
    }
    
    private void drawArcs(Canvas canvas, RectF oval) {
        canvas.drawArc(oval, mStart, mProgress, false, mProgressPaint);
    }
    
    /**
     * Color and start changes show only on the next redraw, since neither setter invalidates.
     */
    public void setColor(int color) {
        mProgressPaint.setColor(color);
    }
    
    public void setStroke(float stroke) {
        this.stroke = stroke;
        mProgressPaint.setStrokeWidth(stroke);
        mOval = null;
    }
    
    public void setStart(float start) {
        mStart = start;
    }
    
    public void setProgress(final int progress) {
        // Percent to degrees: 25 becomes a 90 degree sweep, and 100 a full circle.
        mProgress = progress * 3.6f;
        invalidate();
    }
    
}
