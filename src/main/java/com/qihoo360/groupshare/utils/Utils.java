/*
 * Collects unrelated static helpers: screen measurement, contact loading, mobile-data toggling
 * through reflection, and QR-code bitmap drawing with ZXing. getContactContent reads phone rows
 * from the contacts provider sorted by display name and hands each row that has a number to
 * PinyinOrderManager, which files it into the returned map. The two-argument Create2DCode sizes
 * the code from getScreenWidth and getQRCodeMaxWidth, then calls the four-argument form.
 */
package com.qihoo360.groupshare.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.qihoo360.groupshare.compat.DisplayCompat;
import com.qihoo360.groupshare.sharenearby.ContactSelectFragment.ContactInfo;
import com.qihoo360.weather.common.pinyin.order.PinyinOrderManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class Utils {
	
	/**
	 * Column positions in the projections below; index 3 exists only in the API 11+ projection.
	 */
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;
	private static final int PHONES_CONTACT_ID_INDEX = 1;
	private static final int PHONES_NUMBER_INDEX = 2;
	private static final int PHONES_SORT_KEY_PRIMARY_INDEX = 3;
	
	private static final String[] PHONES_PROJECTION_ge_11 = new String[] {
		Phone.DISPLAY_NAME, Phone.CONTACT_ID, Phone.NUMBER, Phone.SORT_KEY_PRIMARY 
		};
	
	/**
	 * SORT_KEY_PRIMARY was added in API 11, so older systems query without it.
	 */
	private static final String[] PHONES_PROJECTION_lt_11 = new String[] {
		Phone.DISPLAY_NAME, Phone.CONTACT_ID, Phone.NUMBER 
		};
	
	public static int getScreenWidth(Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = DisplayCompat.getWidth(wm.getDefaultDisplay());
		return screenWidth;
	}
	
	/**
	 * Width of 1.5 inches in pixels; e.g. 320 dpi gives 320 * 3 / 2 = 480.
	 */
	public static int getQRCodeMaxWidth(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		final int densityDpi = dm.densityDpi;
		int maxWidth = densityDpi * 3 / 2;
		return maxWidth;
	}
	
	/**
	 * Returns null if the resolver is null or any step throws, and an empty map when no row has a
	 * number; recyecle is called on the shared manager before any data is added.
	 */
	public static Map<String, List<ContactInfo>> getContactContent(Context context) {
		Map<String, List<ContactInfo>> mContactInfoHashMap = new HashMap<String, List<ContactInfo>>();
		try {
			ContentResolver cr = context.getContentResolver();
			if (cr != null) {
				Cursor phoneCursor = null;
				if(Build.VERSION.SDK_INT >= 11) {  
					phoneCursor = cr.query(Phone.CONTENT_URI, PHONES_PROJECTION_ge_11, null, null, Contacts.DISPLAY_NAME + " ASC");   
				}else {  
					phoneCursor = cr.query(Phone.CONTENT_URI, PHONES_PROJECTION_lt_11, null, null, Contacts.DISPLAY_NAME + " ASC");   
				} 
				int nCnt = 0;
				PinyinOrderManager mPinYinTools = PinyinOrderManager.getInstance(context);
				mPinYinTools.recyecle();
				while (phoneCursor.moveToNext()) {
					// 得到联系人名称
					String strContactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
					int strContactId = phoneCursor.getInt(PHONES_CONTACT_ID_INDEX);
					// 得到手机号码
					String strContactNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
					ContactInfo ci = null;
					// Rows without a number are skipped and do not advance nCnt; for numbers "",
					// "123", "456" the kept rows get ids 0 and 1.
					if (!TextUtils.isEmpty(strContactNumber)) {
						ci = new ContactInfo();
						ci.id = nCnt;
						ci.contact_id = strContactId;
						ci.mFullName = strContactName;
						ci.mPhoneNum = strContactNumber;
						nCnt++;
						mPinYinTools.addData(ci, mContactInfoHashMap);
					}
				}
				phoneCursor.close();
				return mContactInfoHashMap;
			}
			
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Calls getMobileDataEnabled through reflection; any failure is logged and false is returned.
	 */
	public static boolean getMobileDataStatus(Context context){
		ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		Class<? extends ConnectivityManager> cmClass = conMgr.getClass();
		Class[] argClasses = null;
		Object[] argObject = null;
		Boolean isOpen=false;
		try {
			Method method = cmClass.getMethod("getMobileDataEnabled", argClasses);
			isOpen = (Boolean) method.invoke(conMgr, argObject);
		} catch (Exception e) {
			MyLog.d("getMobileDataStatus", e.toString());
		} 

		return isOpen;
	}
	
	/**
	 * Reads ConnectivityManager's private mService field and calls setMobileDataEnabled(boolean)
	 * on it, returning false if any step throws.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static boolean setMobileDataStatus(Context context, boolean enabled) {
		boolean success = true;
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		try {
			final Field iConMgrField = Class.forName(conMgr.getClass().getName())
					.getDeclaredField("mService");
			iConMgrField.setAccessible(true);
			Object iConMgr = iConMgrField.get(conMgr);
			Class iConMgrClass = Class.forName(iConMgr.getClass().getName());
			final Method setMobileDataEnabledMethod = iConMgrClass
					.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);
			setMobileDataEnabledMethod.invoke(iConMgr, enabled);
		} catch (Exception e) {
			MyLog.d("getMobileDataStatus", e.toString());
			success = false;
		}
		return success;
	}
	
	public static Bitmap Create2DCode(Context context, String str) throws Exception {
		//生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
		int width = getScreenWidth(context) * 2 / 3;
		int maxWidth = getQRCodeMaxWidth(context);
		MyLog.d("Create2DCode", "QrWidth: " + width + ", maxWidth: " + maxWidth);
		// Two thirds of the screen width, capped; e.g. a 1080 px screen gives 720, cut to 480 at
		// 320 dpi.
		if (width > maxWidth) {
			width = maxWidth;
		}
		return Create2DCode(context, str, width, width);
	}
	
	public static Bitmap Create2DCode(Context context, String str, int width, int height) throws Exception {
			// The UTF-8 bytes are re-read as ISO-8859-1, one char per byte, so ZXing's default
			// ISO-8859-1 encoding writes the original UTF-8 bytes into the code.
			BitMatrix matrix = new MultiFormatWriter().encode(
					new String(str.getBytes("UTF-8"), "ISO-8859-1"),
					BarcodeFormat.QR_CODE, width, height);
			//二维矩阵转为一维像素数组,也就是一直横着排了
			int w = matrix.getWidth();
			int h = matrix.getHeight();
			// Entries start at 0 (fully transparent), so only set modules are drawn and the
			// background stays transparent.
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					if(matrix.get(x, y)) {
						// Row-major index: with w = 480, x = 5 and y = 2 land at 965.
						pixels[y * w + x] = 0xff000000;
					}
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			return bitmap;
	}
	
	/**
	 * Matches strings ending in a digit: "file2" matches, "file" does not.
	 */
	public static final Pattern pattern = Pattern.compile(".*[0-9]{1}$");
}
