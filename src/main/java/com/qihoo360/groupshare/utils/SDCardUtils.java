package com.qihoo360.groupshare.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

/**
 * SD card state for the group share program. getSDCardRootDir, isMounted and isEnough are the group
 * transfer program's, inherited.
 */
public class SDCardUtils extends com.qihoo360.feichuan.util.SDCardUtils {

	/** Told when the SD card goes away; mounted is whether it still reads as mounted. */
	public interface SDCardStateChanged {
		void sdcardEject(boolean mounted);
	}

	/** Passes the SD card broadcasts of getSdcardFilter on to its listener. */
	public static class SDCardReceiver extends BroadcastReceiver {
		private final SDCardStateChanged mListener;

		public SDCardReceiver(SDCardStateChanged listener) {
			mListener = listener;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			mListener.sdcardEject(checkSdCard());
		}
	}

	public static boolean checkSdCard() {
		return isMounted();
	}

	/** 0 when totalLength bytes fit on the SD card, 1 when it is too full, 2 when there is none. */
	public static int checkReceiveDir(long totalLength) {
		if (!checkSdCard()) {
			return 2;
		}
		return isEnough(totalLength) ? 0 : 1;
	}

	public static boolean isExternalStorageRemovable() {
		return Environment.isExternalStorageRemovable();
	}

	/** The broadcasts sent when the SD card is ejected or removed. */
	public static IntentFilter getSdcardFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addDataScheme("file");
		return filter;
	}
}
