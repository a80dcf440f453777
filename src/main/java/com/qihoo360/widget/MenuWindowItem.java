/*
 * Wraps an inflated RippleView row that holds a TextView, stretched to fill this LinearLayout.
 * Text and press or long-press listeners are passed on to that inner view, and each layout pass
 * records the measured height.
 */
package com.qihoo360.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo360.feichuan.R;

public class MenuWindowItem extends LinearLayout {

	private RippleView mEditSmartItemLayout;
	private TextView textView;

	public MenuWindowItem(Context context){
		this(context, null);
	}
	public MenuWindowItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// Inflated with no parent, so its layout params are set by the params built below.
		mEditSmartItemLayout = (RippleView) LayoutInflater.from(context).inflate(
				R.layout.common_menu_window_item, null);
		textView = (TextView) mEditSmartItemLayout.findViewById(R.id.content);
		ViewGroup.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(mEditSmartItemLayout, params);
	}
	
	/**
	 * Stays 0 until the first onLayout call.
	 */
	public int height=0;
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		height = getMeasuredHeight();
	}
	public void setItemContent(String content) {
		textView.setText(content);
	}
	public void setOnPressListener(RippleView.OnPressListener clickListener) {
		mEditSmartItemLayout.setOnPressListener(clickListener);
	}
	public void setOnLongPressListener(RippleView.OnLongPressListener l) {
		mEditSmartItemLayout.setOnLongPressListener(l);
	}
}
