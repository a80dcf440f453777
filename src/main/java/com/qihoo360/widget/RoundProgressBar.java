package com.qihoo360.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress indicator of a list row (up/download progress). The rows only show or hide it;
 * nothing sets a progress, so it draws nothing of its own.
 */
public class RoundProgressBar extends View {

	public RoundProgressBar(Context context) {
		super(context);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
