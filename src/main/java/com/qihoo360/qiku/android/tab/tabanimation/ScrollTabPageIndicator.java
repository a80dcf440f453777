package com.qihoo360.qiku.android.tab.tabanimation;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Tab strip of a ViewPager: the qiku TabPageIndicator whose text size is given in sp and also
 * applies to the tabs already made by setViewPager.
 */
public class ScrollTabPageIndicator extends TabPageIndicator {

	public ScrollTabPageIndicator(Context context) {
		super(context);
	}

	public ScrollTabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Text size of the tab titles, in sp. */
	@Override
	public void setTextSize(int textSize) {
		int px = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
				getResources().getDisplayMetrics()) + 0.5f);
		super.setTextSize(px);
		// The tab row is the first child that TabPageIndicator adds.
		ViewGroup tabs = (ViewGroup) getChildAt(0);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			((TextView) tabs.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
		}
	}
}
