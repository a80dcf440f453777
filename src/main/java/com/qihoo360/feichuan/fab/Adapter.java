package com.qihoo360.feichuan.fab;

import android.view.View;

/**
 * The items a FloatMenu shows.
 */
public interface Adapter {
	int getCount();

	View getMenuItem(int index);
}
