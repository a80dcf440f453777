/*
 * Keeps a disk cache of bitmaps and text files in a data directory under a root supplied by the
 * subclass, split into icon, thumbnail and download subdirectories. The constructor creates the
 * directories and loads the current icon and thumbnail file counts into atomic counters. Each
 * bitmap save schedules a background check that bumps a counter; once the counter passes the
 * subclass limit, the oldest files by modification time are deleted and the count is reread from
 * disk. Reads decode bitmaps and retry at a coarser sample size when memory runs out. When a save
 * or read throws, the file involved is deleted and the shared FileOperatorContext is told to
 * update its strategy.
 */
package com.qihoo360.feichuan.ui.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.qihoo360.qikulog.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractFileOperator implements FileCacheManager {
	/**
	 * getFileOperatorTag runs during this class's field initialization, before the subclass
	 * constructor body, so the subclass must return its tag without relying on its own instance
	 * fields.
	 */
	private final String tag = getFileOperatorTag();
	private final FileOperatorContext mFileOperatorContext;

	/**
	 * reset runs here, so getRootDir is also called before the subclass constructor body and must
	 * work from state available at that point.
	 */
	public AbstractFileOperator(FileOperatorContext fileOperatorContext) {
		mFileOperatorContext = fileOperatorContext;
		reset();
	}

	private File mIconDir;
	private File mThumbDir;
	private File mDownloadDir;

	/**
	 * Each directory field is assigned only while null, so a repeated call keeps the same File
	 * objects and only recreates directories that are missing. It ends by recounting the icon and
	 * thumbnail files from disk.
	 */
	private void reset() {
		File rootDir = getRootDir();
		File appDir = new File(rootDir,
				FileConst.DIR_DATA);
		if (!appDir.exists()) {
			appDir.mkdirs();
		}

		if (mIconDir == null) {
			mIconDir = new File(appDir, FileConst.DIR_ICON);
		}

		if (!mIconDir.exists()) {
			mIconDir.mkdirs();
		}
		if (mThumbDir == null) {
			mThumbDir = new File(appDir, FileConst.DIR_THUMBNAIL);
		}

		if (!mThumbDir.exists()) {
			mThumbDir.mkdirs();
		}
		if (mDownloadDir == null) {
			mDownloadDir = new File(appDir, FileConst.DIR_DOWNLOAD);
		}

		if (!mDownloadDir.exists()) {
			mDownloadDir.mkdirs();
		}
		reSetIconFileCount();
		reSetThumbFileCount();
	}

	protected abstract File getRootDir();

	/**
	 * Recreates the data directory and the icon directory when they have been removed after
	 * construction, so callers always get an existing directory.
	 */
	public File getIconCacheDir() {
		if (mIconDir == null) {
			reset();
		}
		if (!mIconDir.exists()) {
			File rootDir = getRootDir();
			File appDir = new File(rootDir, FileConst.DIR_DATA);
			if (!appDir.exists()) {
				appDir.mkdirs();
			}
			mIconDir.mkdirs();
		}
		return mIconDir;
	}

	/**
	 * Same recreation logic as getIconCacheDir, applied to the thumbnail directory.
	 */
	public File getThumbCacheDir() {
		if (mThumbDir == null) {
			reset();
		}
		if (!mThumbDir.exists()) {
			File rootDir = getRootDir();
			File appDir = new File(rootDir, FileConst.DIR_DATA);
			if (!appDir.exists()) {
				appDir.mkdirs();
			}
			mThumbDir.mkdirs();
		}
		return mThumbDir;
	}

	/**
	 * Returns false without writing when a file of that name already exists. On an exception it
	 * deletes any partial file and updates the strategy. The finally block schedules the icon
	 * cleanup check on every call, including skipped and failed saves.
	 */
	@Override
	public boolean saveIconToFile(String fileName, Bitmap bitmap) {
		File saveFile = null;
		try {
			saveFile = new File(mIconDir, fileName);
			return saveBitampToFile(bitmap, saveFile);
		} catch (Exception e) {
			try {
				if (saveFile != null && saveFile.exists()) {
					saveFile.delete();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			mFileOperatorContext.updateFileOperateStrategy();
			e.printStackTrace();
		} finally {
			checkClear(true);
		}
		return false;
	}

	/**
	 * Same flow as saveIconToFile, for the thumbnail directory. It logs the target at error level
	 * and schedules the thumbnail cleanup check.
	 */
	@Override
	public boolean saveThumbnailToFile(String fileName, Bitmap bitmap) {
		File saveFile = null;
		try {
			saveFile = new File(mThumbDir, fileName);
			Log.e("SAVE", mThumbDir + " " + fileName);
			return saveBitampToFile(bitmap, saveFile);
		} catch (Exception e) {
			try {
				if (saveFile != null && saveFile.exists()) {
					saveFile.delete();
				}
			} catch (Exception e2) {
			}
			mFileOperatorContext.updateFileOperateStrategy();
			e.printStackTrace();
		} finally {
			checkClear(false);
		}
		return false;
	}

	/**
	 * Existing files are left untouched and reported as false. PNG is lossless, so the quality
	 * argument 70 has no effect on the output. The stream is closed in finally, even when compress
	 * throws.
	 */
	private boolean saveBitampToFile(Bitmap bitmap, File saveFile)
			throws IOException {
		if (saveFile.exists()) {
			return false;
		} else {
			saveFile.createNewFile();
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(saveFile);
				bitmap.compress(Bitmap.CompressFormat.PNG, 70, fos);
				return true;
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Writes the text as UTF-8 into the download directory and overwrites any existing file. The
	 * cleanup it schedules is the thumbnail one, so each call also bumps the thumbnail counter.
	 */
	@Override
	public Boolean saveOtherFileContentToFile(String fileName,
			String fileContent) {
		File saveFile = null;
		Boolean result = false;
		try {
			saveFile = new File(mDownloadDir, fileName);
			OutputStreamWriter fos = new OutputStreamWriter(
					new FileOutputStream(saveFile), "UTF-8");
			try {
				fos.write(fileContent);
			} finally {
				fos.close();
			}
			result = true;
		} catch (Exception e) {
			try {
				if (saveFile != null && saveFile.exists()) {
					saveFile.delete();
				}
			} catch (Exception e2) {
			}
			mFileOperatorContext.updateFileOperateStrategy();
			result = false;
		} finally {
			checkClear(false);
		}
		return result;
	}

	/**
	 * Returns null when the file is missing, because decodeBitmapFile returns null for a missing
	 * file. Only a thrown exception deletes the file; a decode that just yields null keeps it.
	 */
	@Override
	public Bitmap readAppItemIcon(String fileName) {
		Bitmap result = null;
		File file = null;
		try {
			file = new File(mIconDir, fileName);
			result = decodeBitmapFile(file);
		} catch (Exception e) {
			if (file != null && file.exists()) {
				file.delete();
			}
			e.printStackTrace();
			mFileOperatorContext.updateFileOperateStrategy();
		}

		return result;
	}

	/**
	 * Reads the file in 1024-char chunks. An empty file returns "". A missing file throws
	 * FileNotFoundException, which leads to a null result and a strategy update.
	 */
	@Override
	public String readOtherFileContent(String fileName) {
		File file = null;
		StringBuffer fileContent = new StringBuffer("");
		FileInputStream fis = null;
		try {
			file = new File(mDownloadDir, fileName);
			fis = new FileInputStream(file);
			InputStreamReader reader = new InputStreamReader(fis, "utf-8");
			char[] buff = new char[1024];
			int len;
			while ((len = reader.read(buff)) != -1) {
				fileContent.append(buff, 0, len);
			}
			return fileContent.toString();
		} catch (Exception e) {
			if (file != null && file.exists()) {
				file.delete();
			}
			mFileOperatorContext.updateFileOperateStrategy();
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}

			}
		}
	}

	@Override
	public Bitmap readThumbnailBitmap(String fileName) {
		Bitmap bitmap = null;
		File file = null;
		try {
			file = new File(mThumbDir, fileName);
			bitmap = decodeBitmapFile(file);
		} catch (Exception e) {
			if (file != null && file.exists()) {
				file.delete();
			}
			e.printStackTrace();
			mFileOperatorContext.updateFileOperateStrategy();
		}
		return bitmap;
	}

	/**
	 * Returns the absolute path only when the thumbnail is already on disk, otherwise null.
	 */
	public String getThumbnailPath(String fileName) {
		File file = new File(mThumbDir, fileName);
		if (file.exists()) {
			return file.getAbsolutePath();
		}
		return null;
	}

	/**
	 * scaleFactor becomes BitmapFactory's inSampleSize. For example, 2 halves the width and
	 * height, which gives a quarter of the pixels.
	 */
	@Override
	public Bitmap readScaledThumbnailBitmap(String fileName,
			int scaleFactor) {
		Bitmap bitmap = null;
		File file = null;
		try {
			file = new File(mThumbDir, fileName);
			bitmap = decodeScaleBitmapFile(file, scaleFactor);
		} catch (Exception e) {
			if (file != null && file.exists()) {
				file.delete();
			}
			e.printStackTrace();
			mFileOperatorContext.updateFileOperateStrategy();
		}
		return bitmap;
	}

	/**
	 * The tasks receive only a WeakReference to these templates. These fields hold the most recent
	 * template strongly until the next checkClear call replaces it.
	 */
	IconCheckClearTask.TaskTemplate mIconCheckClearTask;
	ThumbCheckClearTask.TaskTemplate mThumbCheckClearTask;

	/**
	 * 进行检测清理
	 */
	public void checkClear(boolean isIconFile) {
		// Each call builds a fresh template and starts a new task. All counting and deleting
		// happens inside the instance monitor, so concurrent passes run one after another.
		if (isIconFile) {
			mIconCheckClearTask = new IconCheckClearTask.TaskTemplate() {

				@Override
				public Void doInBackground(Void... params) {
					synchronized (AbstractFileOperator.this) {
						// The counter is bumped once per save call, whether or not a file was
						// written. Crossing the limit deletes the oldest share of the directory
						// when it really holds more files than the limit, and the finally block
						// then recounts from disk. Holding the instance
						// monitor keeps this apart from the synchronized recount methods and
						// clearAllFile.
						if (mIconFileCount.addAndGet(1) > getIconFileMax()) {
							List<File> fileList = null;
							try {
								// If the directory is missing, listFiles returns null and
								// Arrays.asList throws NullPointerException. The catch then finds
								// fileList null, deletes nothing, and the recount sets the counter
								// to 0.
								fileList = Arrays.asList(mIconDir.listFiles());
								Collections.sort(fileList, fileComparator);
								// Example: with a limit of 500 and 501 files on disk, (int)(501 *
								// 0.5) = 250 of the oldest files are removed. If the counter
								// passed the limit but the disk holds 500 or fewer files, nothing
								// is deleted and only the recount runs.
								int removeSum = fileList.size() > getIconFileMax()
										? (int) (fileList.size() * FileConst.FILE_CACHE_LOAD_FACTOR) : 0;
								for (int i = 0; i < removeSum; i++) {
									try {
										File removeFile = fileList.get(i);
										removeFile.delete();
									} catch (Exception e) {
										e.printStackTrace();
									}

								}
							} catch (RuntimeException e) {
								e.printStackTrace();
								if (fileList != null && fileList.size() != 0) {
									for (int i = 0, len = fileList.size(); i < len; i++) {
										try {
											File removeFile = fileList.get(i);
											removeFile.delete();
										} catch (Exception ee) {
											ee.printStackTrace();
										}
									}

								}
							} finally {
								reSetIconFileCount();
							}
						}
						return null;
					}
				}

			};
			new IconCheckClearTask(new WeakReference<IconCheckClearTask.TaskTemplate>(
					mIconCheckClearTask)).execute();
		} else {
			mThumbCheckClearTask = new ThumbCheckClearTask.TaskTemplate() {

				@Override
				public Void doInBackground(Void... params) {
					synchronized (AbstractFileOperator.this) {
						// Same pass as the icon branch, applied to the thumbnail directory with
						// getThumbnailFileMax. This branch catches any Exception, not only
						// RuntimeException.
						if (mThumbFileCount.addAndGet(1) > getThumbnailFileMax()) {
							List<File> fileList = null;
							try {
								fileList = Arrays.asList(mThumbDir.listFiles());
								Collections.sort(fileList, fileComparator);
								int removeSum = fileList.size() > getThumbnailFileMax()
										? (int) (fileList.size() * FileConst.FILE_CACHE_LOAD_FACTOR) : 0;
								for (int i = 0; i < removeSum; i++) {
									try {
										File removeFile = fileList.get(i);
										removeFile.delete();
									} catch (Exception e) {
										e.printStackTrace();
									}

								}
							} catch (Exception e) {
								e.printStackTrace();
								if (fileList != null && fileList.size() != 0) {
									for (int i = 0, len = fileList.size(); i < len; i++) {
										try {
											File removeFile = fileList.get(i);
											removeFile.delete();
										} catch (Exception ee) {
											ee.printStackTrace();
										}
									}

								}
							} finally {
								reSetThumbFileCount();
							}
						}
						return null;
					}
				}
			};
			new ThumbCheckClearTask(new WeakReference<ThumbCheckClearTask.TaskTemplate>(
					mThumbCheckClearTask)).execute();
		}
	}

	/**
	 * Per-directory file limits used by the cleanup passes to trigger deletion and to size it.
	 */
	protected abstract int getIconFileMax();

	protected abstract int getThumbnailFileMax();

	protected abstract int getOtherFileMax();

	protected abstract String getFileOperatorTag();

	/**
	 * Approximate file counts. They are set from disk at construction and after each cleanup pass,
	 * and bumped by one for each scheduled check in between.
	 */
	private final AtomicInteger mIconFileCount = new AtomicInteger(0);
	private final AtomicInteger mThumbFileCount = new AtomicInteger(0);

	/**
	 * Counts every directory entry, subdirectories included. A null or unreadable directory counts
	 * as 0.
	 */
	private synchronized void reSetIconFileCount() {
		try {
			int count = 0;
			if (mIconDir != null) {
				File[] files = mIconDir.listFiles();
				if (files != null) {
					count = files.length;
				}
			}
			mIconFileCount.set(count);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Thumbnail counterpart of reSetIconFileCount, with the same counting rules.
	 */
	private synchronized void reSetThumbFileCount() {
		try {
			int count = 0;
			if (mThumbDir != null) {
				File[] files = mThumbDir.listFiles();
				if (files != null) {
					count = files.length;
				}
			}
			mThumbFileCount.set(count);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Orders files by lastModified ascending, so index 0 of the sorted list is the oldest file and
	 * deletion starts there.
	 */
	private final Comparator<File> fileComparator = new Comparator<File>() {
		@Override
		public int compare(File object1, File object2) {
			try {
				if (object1.lastModified() > object2.lastModified()) {
					return 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}
	};

	/**
	 * 删除所有图标和缩略图缓存文件
	 */
	@Override
	public synchronized boolean clearAllFile() {
		// Removes only icon and thumbnail files; the download directory is left alone. The
		// counters are not reset here and drift until the next cleanup pass recounts. It returns
		// false only when listing a directory throws.
		try {
			if (mIconDir != null && mIconDir.exists()) {
				List<File> mIconFileList = Arrays.asList(mIconDir.listFiles());
				for (int i = 0; i < mIconFileList.size(); i++) {
					try {
						File file = mIconFileList.get(i);
						file.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (mThumbDir != null && mThumbDir.exists()) {
				List<File> mThumbFileList = Arrays.asList(mThumbDir.listFiles());
				for (int i = 0; i < mThumbFileList.size(); i++) {
					try {
						File file = mThumbFileList.get(i);
						file.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Checks only that the file exists, not that it decodes.
	 */
	@Override
	public boolean existsIconBitmap(String fileName) {
		boolean result = false;
		try {
			File file = new File(mIconDir, fileName);
			if (file.exists()) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			mFileOperatorContext.updateFileOperateStrategy();
			result = false;
		}
		return result;
	}

	/**
	 * FILE_CACHE_LOAD_FACTOR is the share of a directory's files deleted in one cleanup pass.
	 */
	public interface FileConst {
		// 应用详情缓存信息存储记录条数的最大值
		public static final int APP_DETAIL_INFO_RECORD_MAX = 100;
		// 文件缓存加载因子
		public static final float FILE_CACHE_LOAD_FACTOR = 0.50f;
		// 应用数据根目录
		public static final String ROM_DATA_ROOT = "/data/data/com.qihoo.appstore";
		// 缓存存储的根目录
		public static final String ROM_DATA_ROOT_DIR = "/data/data/com.qihoo.appstore/cache";
		// 应用程序图标缓存文件存放在SD卡上最大值
		public static final int SDCARD_ICON_FILE_MAX = 1000;
		// 应用程序图标缓存文件最大值
		public static final int ROM_ICON_FILE_MAX = 500;
		// 游戏、主题图片缓存文件存放在SD卡上最大值
		public static final int SDCARD_THUMB_FILE_MAX = 200;
		// 游戏、主题图片缓存文件最大值
		public static final int ROM_THUMB_FILE_MAX = 100;
		// 其它文件存放在SD卡上最大值
		public static final int SDCARD_OTHER_FILE_MAX = 100;
		// 其它文件最大值
		public static final int ROM_OTHER_FILE_MAX = 200;
		// 应用程序缓存文件可以存放的路径的根
		public static final String DIR_UPATE_SELF = "/data/data/com.qihoo360.feichuan/files/";

		// 应用程序存储根目录
		public static final String DIR_DATA = ".dir_com.qihoo360.feichuan";
		// 分享图临时缓存文件
		public static final File sSharedPicTmp = new File(ROM_DATA_ROOT_DIR,
				"shared_pic_zy.png");
		// 主题的缓存文件夹
		public static final String DIR_SKIN = "dir_skin";
		// 应用程序图标缓存文件
		public static final String DIR_ICON = "dir_icon";
		// 缩略图缓存文件
		public static final String DIR_THUMBNAIL = "dir_thumbnail";
		// 应用程序下载信息缓存文件
		public static final String DIR_DOWNLOAD = "dir_download";

		public static final String EXT_RES_PATH = DIR_DATA + "/" + "ext_res";
		/**
		 * Resolved once, when this interface is initialized, against the external storage
		 * directory at that time.
		 */
		public static final File EXT_RES_DIR = new File(
				Environment.getExternalStorageDirectory(), EXT_RES_PATH);
	}

	/**
	 * Full-size decode with RGB_565, the same as decodeScaleBitmapFile with scale 1 and
	 * highQuality false.
	 */
	public Bitmap decodeBitmapFile(File bitmapFile)
			throws FileNotFoundException {
		return decodeScaleBitmapFile(bitmapFile, 1);
	}

	private Bitmap decodeScaleBitmapFile(File bitmapFile, int scaleFactor)
			throws FileNotFoundException {
		return decodeScaleBitmapFile(bitmapFile, scaleFactor, false);

	}

	/**
	 * 按采样率解码图片文件，内存不足时加大采样率重试一次
	 */
	public Bitmap decodeScaleBitmapFile(File bitmapFile, int scaleFactor,
			boolean highQuality) throws FileNotFoundException {
		// Returns null when the file is null or missing.
		Bitmap bm = null;
		if (bitmapFile != null && bitmapFile.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(bitmapFile);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				if (highQuality) {
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				} else {
					// RGB_565 uses 2 bytes per pixel instead of the 4 used by ARGB_8888, which
					// halves the memory a decoded bitmap takes.
					options.inPreferredConfig = Bitmap.Config.RGB_565;
				}
				options.inInputShareable = true;
				options.inSampleSize = scaleFactor;
				options.inDither = true;
				options.inScaled = false;
				try {
					bm = BitmapFactory.decodeStream(fis, null, options);
				} catch (OutOfMemoryError e1) {
					try {
						System.gc();
						// On the first out-of-memory error the sample size is multiplied by 4, so
						// 1 becomes 4 and 2 becomes 8. The stream is reopened because the failed
						// decode has already consumed part of it. A second out-of-memory error
						// leaves the result null.
						options.inSampleSize *= 4;
						try {
							fis.close();
						} catch (IOException e) {
						}
						fis = new FileInputStream(bitmapFile);
						bm = BitmapFactory.decodeStream(fis, null, options);
					} catch (OutOfMemoryError e2) {
						e2.printStackTrace();
					}
				}
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bm;
	}

	/**
	 * Public entry point that schedules a cleanup check and logs anything thrown while setting it
	 * up, so exceptions never reach the caller.
	 */
	@Override
	public void checkClearFile(boolean isIconFile) {
		try {
			checkClear(isIconFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
