/*
 * Owns one process-wide LRU cache of decoded bitmaps, sized from the screen, which the loaders
 * read and write by string key. init must run before lruCache() or getBitmapByResId, because the
 * cache field stays null until then. Resource bitmaps are cached under "ResId:" plus the id, and
 * destroy recycles every cached bitmap before emptying the cache.
 */
package com.qihoo360.feichuan.ui.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.view.Display;
import android.view.WindowManager;

import java.util.Iterator;
import java.util.Map;

public class BitmapCacheManager {

	private static LruCache<String, Bitmap> sBitmapCache;
	/**
	 * Defaults that stay in use when init cannot read the display.
	 */
	public static int screen_width = 720;
	public static int screen_height = 1028;

	public static void init(Context context)
	{
		try 
		{
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display dis = wm.getDefaultDisplay();
			screen_width = dis.getWidth();
			screen_height =  dis.getHeight();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		// Capacity is in bytes: five screens of four-byte pixels, so 720 × 1028 × 4 × 5 =
		// 14,803,200. sizeOf reports each bitmap's byte count, so the limit is measured in the
		// same unit.
		sBitmapCache = new LruCache<String, Bitmap>(screen_height * screen_width
				* 4 * 5) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	};

	/**
	 * Puts the smaller side first whatever the orientation; a display 1280 wide and 720 high gives
	 * "720*1280".
	 */
	public static String getScreenSize()
	{
		if(screen_width > screen_height)
		{
			return screen_height+"*"+screen_width;
		}
		else
		{
			return screen_width+"*"+screen_height;
		}
	}
	
	public static LruCache<String, Bitmap> lruCache() {
		return sBitmapCache;
	}

	
	public static void clearCache() {
		if (sBitmapCache != null) {
			sBitmapCache.evictAll();
		}
	}

	/**
	 * Recycles every bitmap found in a snapshot copy, then evictAll empties the live cache.
	 * Removing through the iterator affects only the copy.
	 */
	public static void destroy() {
		if (sBitmapCache != null) {
			Iterator<Map.Entry<String, Bitmap>> it = sBitmapCache.snapshot()
					.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Bitmap> entry = it.next();
				Bitmap b = entry.getValue();
				if (b != null) {
					b.recycle();
				}
				it.remove();
			}
			sBitmapCache.evictAll();
		}
	}

	public static Bitmap getBitmapByResId(int resId, Context cxt) {
		String cacheKey = "ResId:" + resId;
		Bitmap iconBitmap = lruCache().get(cacheKey);
		if (iconBitmap == null) {
			iconBitmap = BitmapFactory.decodeResource(cxt.getResources(), resId);
			lruCache().put(cacheKey, iconBitmap);
		}
		return iconBitmap;
	}

	/**
	 * Shares its key with the version without options, so whichever call decodes first decides the
	 * bitmap cached for that id.
	 */
	public static Bitmap getBitmapByResId(int resId, Context cxt, BitmapFactory.Options options) {
		String cacheKey = "ResId:" + resId;
		Bitmap iconBitmap = lruCache().get(cacheKey);
		if (iconBitmap == null) {
			iconBitmap = BitmapFactory.decodeResource(cxt.getResources(), resId,
					options);
			lruCache().put(cacheKey, iconBitmap);
		}
		return iconBitmap;
	}

	public static Bitmap getBitmapByPackageNameOnlyFromCache(String cacheKey) {
		return lruCache().get(cacheKey);
	}

}
