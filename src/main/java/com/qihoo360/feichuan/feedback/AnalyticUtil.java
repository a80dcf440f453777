package com.qihoo360.feichuan.feedback;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Entry to the feedback upload: hands out a Customer that shares one background executor.
 */
public class AnalyticUtil {

	private static AnalyticUtil instance;

	private final ScheduledExecutorService mAnalyticExecutor = Executors.newSingleThreadScheduledExecutor();

	public static synchronized AnalyticUtil getInstance() {
		if (instance == null) {
			instance = new AnalyticUtil();
		}
		return instance;
	}

	public Customer getCustomer(Context context) {
		return new Customer(context, mAnalyticExecutor);
	}
}
