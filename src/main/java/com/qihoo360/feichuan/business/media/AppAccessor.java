package com.qihoo360.feichuan.business.media;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.qihoo360.feichuan.business.media.model.AppInfo;
import com.qihoo360.feichuan.business.media.model.cache.ThumbnailUtils;

import java.io.File;

/**
 * Reads one installed app: its apk, label and icon (saved to the thumbnail cache so it can be shown
 * by path and served to peers).
 */
public class AppAccessor {

	/** The app of the package, or null when it is not installed. fileName is the package name. */
	public static AppInfo getAppInfo(Context context, String pkgName) {
		if (pkgName == null) {
			return null;
		}
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		AppInfo app = new AppInfo();
		app.pkgName = pkgName;
		app.fileName = pkgName;
		app.fileDisplayName = String.valueOf(pm.getApplicationLabel(ai));
		app.filePath = ai.sourceDir;
		app.fileSize = ai.sourceDir == null ? 0 : new File(ai.sourceDir).length();
		app.thumbnail_path = ThumbnailUtils.syncSavePackageIcon(context, pkgName, toBitmap(pm.getApplicationIcon(ai)));
		return app;
	}

	private static Bitmap toBitmap(Drawable icon) {
		if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
			return ((BitmapDrawable) icon).getBitmap();
		}
		int w = Math.max(icon.getIntrinsicWidth(), 1);
		int h = Math.max(icon.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		icon.setBounds(0, 0, w, h);
		icon.draw(canvas);
		return bitmap;
	}
}
