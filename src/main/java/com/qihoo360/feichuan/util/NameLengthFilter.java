package com.qihoo360.feichuan.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Limits a name to a number of units, a Chinese (non-ASCII) character counting two and any other
 * one (a limit of 8 holds 4 Chinese or 8 Latin characters).
 */
public class NameLengthFilter implements InputFilter {

	private final int mMax;

	public NameLengthFilter(int max) {
		mMax = max;
	}

	private static int units(char c) {
		return c < 0x80 ? 1 : 2;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		int kept = 0;
		for (int i = 0; i < dest.length(); i++) {
			if (i < dstart || i >= dend) {
				kept += units(dest.charAt(i));
			}
		}
		int i = start;
		while (i < end && kept + units(source.charAt(i)) <= mMax) {
			kept += units(source.charAt(i));
			i++;
		}
		// null keeps the input as typed; otherwise only the part that fits goes in
		return i == end ? null : source.subSequence(start, i);
	}
}
