package com.qihoo360.groupshare.app;

import android.app.Activity;

/**
 * Base of the plain screens: remembers whether it is paused or destroyed, so callbacks that arrive
 * late (from worker threads or handlers) can tell.
 */
public class BaseActivity extends Activity {

	private volatile boolean mDestroyed = false;
	private volatile boolean mPaused = false;

	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;
	}

	@Override
	protected void onPause() {
		mPaused = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mDestroyed = true;
		super.onDestroy();
	}

	public boolean isDestoryed() {
		return mDestroyed;
	}

	public boolean isPaused() {
		return mPaused;
	}
}
