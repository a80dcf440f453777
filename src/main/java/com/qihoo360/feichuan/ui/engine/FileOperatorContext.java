/*
 * Chooses where cached files live and hands out the chosen operator. On construction and on each
 * updateFileOperateStrategy call, it tries the SD-card operator and falls back to one rooted at
 * java.io.tmpdir if building that throws. A static read/write lock makes a swap of
 * mCurrentFileOperator exclusive, while getFileOperator takes the shared read side.
 */
package com.qihoo360.feichuan.ui.engine;

import com.qihoo360.feichuan.util.SDCardUtils;

import java.io.File;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FileOperatorContext {

	private static FileOperatorContext instance;
	private static String tag = FileOperatorContext.class.getSimpleName();
	private static ReadWriteLock refreshStrategyLock = new ReentrantReadWriteLock();
	private AbstractFileOperator mCurrentFileOperator;

	public static synchronized FileOperatorContext getInstance() {
		if (instance == null) {
			try {
				// The write lock is reentrant, so the constructor's call to
				// updateFileOperateStrategy can lock it again while getInstance already holds it.
				refreshStrategyLock.writeLock().lock();
				if (instance == null) {
					instance = new FileOperatorContext();
				}
			} finally {
				refreshStrategyLock.writeLock().unlock();
			}
		}
		return instance;
	}

	private FileOperatorContext() {
		updateFileOperateStrategy();
	}

	public void updateFileOperateStrategy() {
		try {
			refreshStrategyLock.writeLock().lock();
			try {
				// Any Exception thrown by this constructor selects RomFileOperator instead.
				mCurrentFileOperator = new SdCardfFileOperator(this);
			} catch (Exception e) {
				mCurrentFileOperator = new RomFileOperator(this);
			}
		} finally {
			refreshStrategyLock.writeLock().unlock();
		}
	}

	public AbstractFileOperator getFileOperator() {
		try {
			refreshStrategyLock.readLock().lock();
			return mCurrentFileOperator;
		} finally {
			refreshStrategyLock.readLock().unlock();
		}
	}

	static class RomFileOperator extends AbstractFileOperator {

		private static final String tag = RomFileOperator.class.getSimpleName();

		public RomFileOperator(FileOperatorContext fileOperatorContext) {
			super(fileOperatorContext);
		}

		@Override
		protected File getRootDir() {
			return new File(System.getProperty("java.io.tmpdir"));
		}

		@Override
		protected int getIconFileMax() {
			// Limits given to AbstractFileOperator: 500 icons, 100 thumbnails and 200 other files
			// here, against 1000, 200 and 100 for the SD-card operator.
			return 500;
		}

		@Override
		protected int getThumbnailFileMax() {
			return 100;
		}

		@Override
		protected int getOtherFileMax() {
			return 200;
		}

		@Override
		protected String getFileOperatorTag() {
			return tag;
		}

	}

	static class SdCardfFileOperator extends AbstractFileOperator {

		private static final String tag = SdCardfFileOperator.class
				.getSimpleName();

		public SdCardfFileOperator(FileOperatorContext fileOperatorContext) {
			super(fileOperatorContext);
		}

		@Override
		protected File getRootDir() {
			return SDCardUtils.getSDCardRootDir();
		}

		@Override
		protected int getIconFileMax() {
			return 1000;
		}

		@Override
		protected int getThumbnailFileMax() {
			return 200;
		}

		@Override
		protected int getOtherFileMax() {
			return 100;
		}

		@Override
		protected String getFileOperatorTag() {
			return tag;
		}

	}

}
