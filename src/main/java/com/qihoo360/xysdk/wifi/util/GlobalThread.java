package com.qihoo360.xysdk.wifi.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局线程池
 */
public class GlobalThread {
	public final static boolean SHOW_SYSTEM_OUT = true;
	
	/** 线程池 */
	private static ExecutorService executorService = null;
	
	/**
	 * 全部使用ExecutorService来管理线程
	 * */
	public synchronized static ExecutorService threadExecutor() {
		// Lazily created on first call; synchronized so concurrent callers always share one cached
		// pool.
		if (executorService == null) {
			executorService = Executors.newCachedThreadPool();
		}
		return executorService;
	}

	/** The same pool, under the name the SDK samples call. */
	public static ExecutorService getExecutor() {
		return threadExecutor();
	}
}
