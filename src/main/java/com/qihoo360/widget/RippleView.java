/*
 * Turns the view's click and long-click callbacks into the two press interfaces, so a caller gets
 * the pressed view without implementing View's own listener types.
 */
package com.qihoo360.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Pressable container of a menu row. A tap is reported to the OnPressListener and a long press to
 * the OnLongPressListener.
 */
public class RippleView extends FrameLayout {

	public interface OnPressListener {
		void onPress(View view);
	}

	public interface OnLongPressListener {
		void onLongPress(View view);
	}

	public RippleView(Context context) {
		super(context);
	}

	public RippleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPressListener(final OnPressListener listener) {
		// A null listener clears the click listener; any other listener is wrapped and called with
		// the view that was clicked.
		setOnClickListener(listener == null ? null : new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onPress(v);
			}
		});
	}

	public void setOnLongPressListener(final OnLongPressListener listener) {
		setOnLongClickListener(listener == null ? null : new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				listener.onLongPress(v);
				// Returning true consumes the long click, so releasing after a long press does not
				// also fire the click and onPress.
				return true;
			}
		});
	}
}
