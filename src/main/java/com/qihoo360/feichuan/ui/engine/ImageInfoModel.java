/*
 * Lazy singleton around the pool that runs image loads: 3 core threads, at most 4, with idle extra
 * threads kept for 600 seconds and queued work held in a LifoBlockingDeque. cancelRunnable removes
 * a task only while it is still queued.
 */
package com.qihoo360.feichuan.ui.engine;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageInfoModel {

	ThreadPoolExecutor mLoaderWorker = new ThreadPoolExecutor(3, 4, 600L,
			TimeUnit.SECONDS, new LifoBlockingDeque<Runnable>());

	static ImageInfoModel sImageModel;

	private ImageInfoModel() {
	}

	public void postRunnable(Runnable r) {
		mLoaderWorker.execute(r);
	}

	public void cancelRunnable(Runnable r) {
		mLoaderWorker.remove(r);
	}

	public static synchronized ImageInfoModel getInstance() {

		if (null == sImageModel)
			sImageModel = new ImageInfoModel();
		return sImageModel;

	}
}
