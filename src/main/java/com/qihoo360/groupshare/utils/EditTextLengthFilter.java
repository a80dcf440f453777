package com.qihoo360.groupshare.utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a text at most max characters long and shows the tip as a toast when input is cut.
 */
public class EditTextLengthFilter extends InputFilter.LengthFilter {

	private final Context mContext;
	private final int mTipResId;

	public EditTextLengthFilter(Context context, int max, int tipResId) {
		super(max);
		mContext = context;
		mTipResId = tipResId;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		CharSequence kept = super.filter(source, start, end, dest, dstart, dend);
		// null means the input fits as typed
		if (kept != null) {
			ToastUtils.showToast(mContext, mTipResId);
		}
		return kept;
	}
}
