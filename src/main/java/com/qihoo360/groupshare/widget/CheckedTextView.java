package com.qihoo360.groupshare.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The check box of a contact row: a text view whose drawables show its checked state.
 */
public class CheckedTextView extends android.widget.CheckedTextView {

	public CheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
