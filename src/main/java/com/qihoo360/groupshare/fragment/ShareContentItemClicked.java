/*
 * Callback given the window position, size and drawable of a just-selected item so the host can
 * play its fly-in animation.
 */
package com.qihoo360.groupshare.fragment;

import android.graphics.drawable.Drawable;

public interface ShareContentItemClicked {
	/**
	 * 选中某项之后，播放飞入动画
	 */
	public void onItemClicked(int left, int top, int width, int height, Drawable drawable);
}
