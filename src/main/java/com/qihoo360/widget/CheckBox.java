package com.qihoo360.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The check box of the file list rows (a platform CheckBox).
 */
public class CheckBox extends android.widget.CheckBox {

	public CheckBox(Context context) {
		super(context);
	}

	public CheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
