package com.qihoo360.feichuan;

import android.app.Application;

import com.qihoo360.feichuan.util.DBOperator;

/**
 * The application of the group transfer program. It opens the app database that
 * DataCenter.getDbOperator() hands out.
 */
public class FastTransferApplication extends Application {

	private static FastTransferApplication instance;

	/** True once SplashActivity has done the start-up work (stats calls wait for it). */
	public static boolean isLoaded = false;

	/** Set before WebShareFileActivity opens to share the app itself instead of the selection. */
	private boolean shareSelfApp;

	/** The tab ReceivedActivity opens on: 0 received files, 1 history. */
	private int showWhichRecvPage;

	public static FastTransferApplication getInstance() {
		return instance;
	}

	public boolean isShareSelfApp() {
		return shareSelfApp;
	}

	public void setShareSelfApp(boolean shareSelfApp) {
		this.shareSelfApp = shareSelfApp;
	}

	public int getShowWhichRecvPage() {
		return showWhichRecvPage;
	}

	public void setShowWhichRecvPage(int page) {
		showWhichRecvPage = page;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		DBOperator.getInstance(this).open();
	}
}
