/*
 * Vertical index bar that draws "#" and A–Z in equal rows and reports the letter under the finger.
 * onLayout sizes the rows and text from the measured height, and onDraw centers each letter in its
 * row. onTouchEvent maps the touch's y position to a letter and passes it to the listener on down,
 * move and up or cancel. It also tints the background while touched. The listener defaults to the
 * hosting Context when that implements IRightSideLetterBar.
 */
package com.qihoo360.groupshare.sharenearby;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.qihoo360.groupshare.R;

/**
 * 侧边栏字母列表
 *
 */
public class RightSideLetterBar extends View {
	private Paint mPaint = new Paint();
	private boolean mDrawBg = false;
	private int mDeltaHeight;

	/**
	 * 27 entries; row height and touch mapping both divide by this length, so adding entries
	 * resizes everything.
	 */
	private static final String[] mLetters = { "#", "A", "B", "C", "D", "E",
		"F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
		"T", "U", "V", "W", "X", "Y", "Z" };
	
	public RightSideLetterBar(Context context) {
		super(context);
		init(context);
	}

	public RightSideLetterBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		mPaint.setColor(context.getResources().getColor(R.color.qihoo_fc_qihoo_text_blue));
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mPaint.setAntiAlias(true);
		
		// A listener given later through setRightSideLetterBarListener replaces this one, and
		// passing null stops the callbacks.
		if(context instanceof IRightSideLetterBar){
			mRightSideLetterBar = (IRightSideLetterBar)context;
		}else{
			mRightSideLetterBar = null;
		}
	}
	
	private IRightSideLetterBar mRightSideLetterBar = null;
	public void setRightSideLetterBarListener(IRightSideLetterBar listner){
		mRightSideLetterBar = listner;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// Integer row height, e.g. a height of 540 gives rows of 20 and a text size of 14.
		mDeltaHeight = getMeasuredHeight() / mLetters.length;
		int textSize = (int)(mDeltaHeight * 0.7);
		mPaint.setTextSize(textSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int viewWidth = getWidth();
		
		if(mDrawBg){
			canvas.drawColor(0x11000000);
		}else{
			canvas.drawColor(Color.TRANSPARENT);
		}

		for (int i = 0; i < mLetters.length; i++) {
			// Centers the letter horizontally; posY is the baseline at the bottom of row i, e.g.
			// row 0 ends at 20 when rows are 20 tall.
			int posX = (int)(viewWidth - mPaint.measureText(mLetters[i])) >> 1;
			int posY = mDeltaHeight * (i + 1);
			canvas.drawText(mLetters[i], posX, posY, mPaint);
		}
	}
	
	private String getLetterByMotionEvent(MotionEvent event){
		String letter = null;
		
		// Scales y to a row index and clamps it, e.g. height 540 and y 100 give 100*27/540 = 5,
		// which is "E"; above the top gives "#" and below the bottom gives "Z".
		int  index = (int) (event.getY() * mLetters.length / getMeasuredHeight());
		if (index >= 0 && index < mLetters.length) {
			letter = mLetters[index];
		}else if(index < 0){
			letter = mLetters[0];
		}else{
			letter = mLetters[mLetters.length - 1];
		}
		
		return letter;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
		case MotionEvent.ACTION_DOWN: {
			if(mRightSideLetterBar != null){
				mRightSideLetterBar.onTouchLetterStart(getLetterByMotionEvent(event));
			}
			mDrawBg = true;
			invalidate();
		}
		break;
		case MotionEvent.ACTION_MOVE: {
			if(mRightSideLetterBar != null){
				mRightSideLetterBar.onTouchLetterMove(getLetterByMotionEvent(event));
			}
			mDrawBg = true;
			invalidate();
		}
		break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			if(mRightSideLetterBar != null){
				mRightSideLetterBar.onTouchLetterEnd();
			}
			mDrawBg = false;
			invalidate();
		}
		break;
		}
		
		// Always consumed, so this view keeps receiving the move and up events of the same
		// gesture.
		return true;
	}


	/**
	 * Start and move report the letter under the finger; end reports only that the touch has
	 * lifted or been cancelled.
	 */
	public interface IRightSideLetterBar {
		public void onTouchLetterStart(String letter);
		public void onTouchLetterMove(String letter);
		public void onTouchLetterEnd();
	}
}
