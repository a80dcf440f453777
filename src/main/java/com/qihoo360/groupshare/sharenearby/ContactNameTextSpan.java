/*
 * A DynamicDrawableSpan that draws a contact as a bitmap snapshot of an inflated layout and
 * remembers where it was last drawn. The constructor lays the view out at its natural size, wraps
 * its drawing cache in a BitmapDrawable, and stores the delete view's bounds relative to the chip.
 * draw refreshes mRect each time, and clickInDeleteRegion shifts a point into chip coordinates
 * before testing it against those bounds.
 */
package com.qihoo360.groupshare.sharenearby;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.qihoo360.groupshare.R;

public class ContactNameTextSpan extends DynamicDrawableSpan {

	/**
	 * UNSPECIFIED with size 0 lets the view take its own wrap-content size in both directions.
	 */
	private static final int MEASURE_SPEC = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	
	private String mContactName = null;
	private BitmapDrawable mBitmapDrawable = null;
	private int mWidth = 0;
	private RectF mRect = new RectF();
	private Rect mDelRect = new Rect();
	

	public ContactNameTextSpan(Context context, String contactName) {
		super(DynamicDrawableSpan.ALIGN_BOTTOM);
		mContactName = contactName;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.qihoo_fc_contact_name_text_span, null);
		TextView ctView = (TextView) view.findViewById(R.id.qihoo_fc_contact_name);
		ctView.setText(contactName);
		
		view.setDrawingCacheEnabled(true);
		view.measure(MEASURE_SPEC, MEASURE_SPEC);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// The cache is only usable because measure and layout ran first; its size sets the
		// drawable's width and height.
		Bitmap drawingCache = view.getDrawingCache();
        mBitmapDrawable = new BitmapDrawable(context.getResources(), drawingCache);
		mWidth = mBitmapDrawable.getIntrinsicWidth();
		int intrinsicHeight = mBitmapDrawable.getIntrinsicHeight();
		mBitmapDrawable.setBounds(0, 0, mWidth, intrinsicHeight);
		
		View delView = view.findViewById(R.id.qihoo_fc_contact_delete);
		// Read after layout, so the bounds are in the inflated view's coordinates, which match the
		// bitmap's.
		mDelRect.set(delView.getLeft(), delView.getTop(),
		        delView.getLeft() + delView.getWidth(), delView.getTop() + delView.getHeight());
	}

	@Override
	public Drawable getDrawable() {
		return mBitmapDrawable;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
			float x, int top, int y, int bottom, Paint paint) {
		// Stays empty until the first draw, so hit tests fail before then.
		mRect.set(x, (float) top, x + mWidth, (float) bottom);
		super.draw(canvas, text, start, end, x, top, y, bottom, paint);
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end,
			Paint.FontMetricsInt fm) {
		int size = super.getSize(paint, text, start, end, fm);
		return size;
	}

	public RectF getRegion() {
		return mRect;
	}
	
	public boolean clickInDeleteRegion(float x, float y) {
	    // E.g. mRect.left 50 and a tap at x 70 test local x 20 against the delete bounds.
	    return mDelRect.contains((int)(x - mRect.left), (int)(y - mRect.top));
	}

    public String getContactName() {
        return mContactName;
    }
	
}
