package com.qihoo360.feichuan.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one background thread for database writes, so they run in the order they were queued.
 */
public class DBGlobalThread {

	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	public static ExecutorService threadExecutor() {
		return EXECUTOR;
	}
}
