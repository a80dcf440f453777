/*
 * Reads the display's size in pixels by filling a new Point through Display.getSize and returning
 * its x or y.
 */
package com.qihoo360.groupshare.compat;

import android.graphics.Point;
import android.view.Display;

/**
 * The display's size in pixels.
 */
public class DisplayCompat {

	public static int getWidth(Display display) {
		Point size = new Point();
		display.getSize(size);
		return size.x;
	}

	public static int getHeight(Display display) {
		Point size = new Point();
		display.getSize(size);
		return size.y;
	}
}
