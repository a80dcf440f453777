package com.qihoo360.groupshare.app;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the screens that host fragments: remembers whether it is destroyed.
 */
public class BaseFragmentActivity extends FragmentActivity {

	private volatile boolean mDestroyed = false;

	@Override
	protected void onDestroy() {
		mDestroyed = true;
		super.onDestroy();
	}

	public boolean isDestoryed() {
		return mDestroyed;
	}
}
