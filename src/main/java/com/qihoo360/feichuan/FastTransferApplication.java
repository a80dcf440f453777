package com.qihoo360.feichuan;

import android.app.Application;

import com.qihoo360.feichuan.util.DBOperator;

/**
 * The application of the group transfer program. It opens the app database that
 * DataCenter.getDbOperator() hands out.
 */
public class FastTransferApplication extends Application {

	private static FastTransferApplication instance;

	public static FastTransferApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		DBOperator.getInstance(this).open();
	}
}
