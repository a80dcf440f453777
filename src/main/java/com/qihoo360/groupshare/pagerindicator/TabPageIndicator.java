/*
 * Builds one TextView tab per adapter page in a horizontal LinearLayout and keeps the selected
 * index in step with the ViewPager both ways: a tap calls setCurrentItem, which turns the pager,
 * and a swipe reaches setCurrentItem through onPageSelected. setViewPager has to come before
 * notifyDataSetChanged or setCurrentItem, since both read mViewPager. The selected index drives
 * the bold typeface, the scroll that centres the tab and the underline painted in dispatchDraw.
 * The other pager callbacks are only passed on to the optional listener.
 */
package com.qihoo360.groupshare.pagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo360.groupshare.R;

/**
 * A row of tabs for the pages of a ViewPager: each tab shows the adapter's page title and, for an
 * IconPagerAdapter, its icon; the current tab is bold and underlined. Tapping a tab turns the
 * pager to it.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

	private final LinearLayout mTabLayout;
	private final Paint mLinePaint = new Paint();
	private final int mLineHeight;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mSelectedTabIndex;

	/**
	 * The tapped tab's index among the layout's children is its page position, since
	 * notifyDataSetChanged adds tabs in page order.
	 */
	private final OnClickListener mTabClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			setCurrentItem(mTabLayout.indexOfChild(view));
		}
	};

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		mTabLayout = new LinearLayout(context);
		addView(mTabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mLinePaint.setColor(getResources().getColor(R.color.qihoo_fc_qihoo_text_green));
		// The underline is 3dp tall; at density 2.0 that is 6 pixels.
		mLineHeight = Math.round(3 * getResources().getDisplayMetrics().density);
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Binding the same pager again returns early, so this indicator is not added to it as a
		// listener twice.
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(this);
		}
		// An adapter is needed because notifyDataSetChanged reads its count and titles at once.
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		mViewPager = view;
		view.addOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void notifyDataSetChanged() {
		// Tabs are rebuilt from nothing, so child indices always match page positions.
		mTabLayout.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		int count = adapter.getCount();
		float density = getResources().getDisplayMetrics().density;
		for (int i = 0; i < count; i++) {
			TextView tab = new TextView(getContext());
			CharSequence title = adapter.getPageTitle(i);
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setPadding(Math.round(8 * density), 0, Math.round(8 * density), 0);
			tab.setCompoundDrawablePadding(Math.round(4 * density));
			if (adapter instanceof IconPagerAdapter) {
				tab.setCompoundDrawablesWithIntrinsicBounds(((IconPagerAdapter) adapter).getIconResId(i), 0, 0, 0);
			}
			tab.setOnClickListener(mTabClickListener);
			// Width 0 with weight 1 gives every tab an equal share of the row, which
			// setFillViewport stretches to at least the scroll view's width.
			mTabLayout.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// Clamps the old selection into the new range: 5 with 3 pages gives 2. With 0 pages, min
		// gives -1 and max lifts it to 0, where dispatchDraw finds no child and draws no line.
		mSelectedTabIndex = Math.max(0, Math.min(mSelectedTabIndex, count - 1));
		setCurrentItem(mSelectedTabIndex);
		requestLayout();
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		// Stored first so that the invalidate below lets dispatchDraw underline this tab.
		mSelectedTabIndex = item;
		mViewPager.setCurrentItem(item);
		for (int i = 0; i < mTabLayout.getChildCount(); i++) {
			TextView tab = (TextView) mTabLayout.getChildAt(i);
			boolean selected = i == item;
			tab.setSelected(selected);
			tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
			if (selected) {
				// keep the current tab in sight once laid out
				final View target = tab;
				// Posted because the tab's left and width are known only after layout; a tab at
				// left 600 and width 200 in a 1080px view scrolls to 600 - 440 = 160, centring it.
				post(new Runnable() {
					@Override
					public void run() {
						smoothScrollTo(target.getLeft() - (getWidth() - target.getWidth()) / 2, 0);
					}
				});
			}
		}
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// A swipe updates the tabs here before the outside listener hears of it.
		setCurrentItem(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	/** Draws the line under the current tab. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children, so the line lies on top of the tabs.
		super.dispatchDraw(canvas);
		View tab = mTabLayout.getChildAt(mSelectedTabIndex);
		if (tab != null) {
			// The line spans the selected tab's left to right and ends at the bottom padding.
			int bottom = getHeight() - getPaddingBottom();
			canvas.drawRect(tab.getLeft(), bottom - mLineHeight, tab.getRight(), bottom, mLinePaint);
		}
	}
}
