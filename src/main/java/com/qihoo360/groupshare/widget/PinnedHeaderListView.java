/*
 * Keeps one array of header slots that onScroll, setHeaderPinnedAtTop, dispatchDraw and
 * onInterceptTouchEvent all read. On each scroll the slots are resized to the adapter's count,
 * each header view is fetched again with the old view as convertView and marked hidden, and only
 * then does configurePinnedHeaders pin some of them. Drawing and tapping both act on the headers
 * left visible by that pass, and an outside scroll listener runs after it.
 */
package com.qihoo360.groupshare.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that draws section headers over its rows where its adapter pins them: on each scroll
 * the adapter's configurePinnedHeaders shows (setHeaderPinnedAtTop) or hides (setHeaderInvisible)
 * each header; tapping a pinned header scrolls to its section.
 */
public class PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {

	public interface PinnedHeaderAdapter {
		int getPinnedHeaderCount();

		View getPinnedHeaderView(int viewIndex, View convertView, ViewGroup parent);

		void configurePinnedHeaders(PinnedHeaderListView listView);

		int getScrollPositionForHeader(int viewIndex);
	}

	private static final class PinnedHeader {
		View view;
		boolean visible;
		int y;
	}

	private PinnedHeaderAdapter mAdapter;
	private PinnedHeader[] mHeaders = new PinnedHeader[0];
	private OnScrollListener mOnScrollListener;

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Registered through super so the override below does not store the list itself; outside
		// listeners are only forwarded.
		super.setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
		super.setAdapter(adapter);
	}

	/** The listener is called after the headers are configured. */
	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mAdapter != null) {
			int count = mAdapter.getPinnedHeaderCount();
			// Existing slots are kept by index so their views can be reused; for example, a count
			// going from 2 to 3 keeps both slots and adds one.
			if (count != mHeaders.length) {
				PinnedHeader[] headers = new PinnedHeader[count];
				for (int i = 0; i < count; i++) {
					headers[i] = i < mHeaders.length ? mHeaders[i] : new PinnedHeader();
				}
				mHeaders = headers;
			}
			for (int i = 0; i < count; i++) {
				mHeaders[i].view = mAdapter.getPinnedHeaderView(i, mHeaders[i].view, this);
				// Every header is hidden first, so only those the adapter pins during this pass
				// are drawn.
				mHeaders[i].visible = false;
			}
			mAdapter.configurePinnedHeaders(this);
			// Header positions can change without any row layout, so a redraw is forced.
			invalidate();
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	public void setHeaderInvisible(int viewIndex, boolean animate) {
		if (viewIndex < mHeaders.length) {
			mHeaders[viewIndex].visible = false;
		}
	}

	/** Shows the header with its top y pixels below the list's top. */
	public void setHeaderPinnedAtTop(int viewIndex, int y, boolean animate) {
		if (viewIndex >= mHeaders.length || mHeaders[viewIndex].view == null) {
			return;
		}
		PinnedHeader header = mHeaders[viewIndex];
		View v = header.view;
		// Headers span the list's inner width; for example, 480 wide with 16 padding on each side
		// gives 448.
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		// Re-measured only when needed, at that exact width and an unspecified height, so the
		// header keeps its natural height.
		if (v.isLayoutRequested() || v.getWidth() != width) {
			v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			v.layout(0, 0, width, v.getMeasuredHeight());
		}
		header.visible = true;
		// A negative y draws the header partly above the padding top; for example, padding 8 and y
		// -10 gives -2.
		header.y = getPaddingTop() + y;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the rows, so headers cover them.
		super.dispatchDraw(canvas);
		for (PinnedHeader header : mHeaders) {
			if (header.visible && header.view != null) {
				canvas.save();
				canvas.translate(getPaddingLeft(), header.y);
				canvas.clipRect(0, 0, header.view.getWidth(), header.view.getHeight());
				header.view.draw(canvas);
				canvas.restore();
			}
		}
	}

	/** A tap on a pinned header scrolls to the start of its section. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mAdapter != null) {
			for (int i = 0; i < mHeaders.length; i++) {
				PinnedHeader header = mHeaders[i];
				if (header.visible && header.view != null && ev.getY() >= header.y
						&& ev.getY() < header.y + header.view.getHeight()) {
					// Adds the list's own header views, since the adapter's positions do not count
					// them; returning true keeps the tap from reaching the row underneath.
					setSelectionFromTop(getHeaderViewsCount() + mAdapter.getScrollPositionForHeader(i), 0);
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
}
