/*
 * Writes, deletes and clears package icon bitmaps in the thumbnail cache directory, naming each
 * file by the hashed package name appended to that directory path. The guarded writes and deletes
 * share SAVE_DELETE_LOCK, so they do not overlap. All methods but syncSavePackageIcon do their
 * work on a new thread and return at once.
 */
package com.qihoo360.feichuan.business.media.model.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.qihoo360.feichuan.util.PathUtils;

import java.io.File;
import java.io.IOException;

public class ThumbnailUtils {
    private static Object SAVE_DELETE_LOCK = new Object();

    /**
     * Returns the icon's file path whether the file was written now or already existed; returns
     * null only when writing fails with IOException.
     */
    public static String syncSavePackageIcon(Context context, final String packageName, final Bitmap bitmap) {
        final String thumbnailPath = PathUtils.getThumbnailCacheDir(context);
        String filePath = thumbnailPath + Utils.hashKeyForDisk(packageName);
        final File file = new File(filePath);
        // An existing file is kept as it is; the icon is not rewritten.
        if (!file.exists()) {
            synchronized (SAVE_DELETE_LOCK) {
                try {
                    Utils.saveBitmapToFile(bitmap, file);
                } catch (IOException e) {
                    filePath = null;
                    e.printStackTrace();
                }
            }
        }
        return filePath;
    }

    public static void savePackageIcon(Context context, final String packageName, final Bitmap bitmap) {
        final String thumbnailPath = PathUtils.getThumbnailCacheDir(context);
        // The cache dir is resolved on the caller's thread, while hashing, the existence check and
        // the write happen on the new thread, so the file may not exist yet when this returns.
        new Thread() {
            @Override
            public void run() {
                String filePath = thumbnailPath + Utils.hashKeyForDisk(packageName);
                final File file = new File(filePath);
                if (!file.exists()) {
                    synchronized (SAVE_DELETE_LOCK) {
                        try {
                            Utils.saveBitmapToFile(bitmap, file);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }
    
    public static void deletePackageIcon(Context context, final String packageName) {
        final String thumbnailPath = PathUtils.getThumbnailCacheDir(context);
        new Thread() {
            @Override
            public void run() {
                String filePath = thumbnailPath + Utils.hashKeyForDisk(packageName);
                final File file = new File(filePath);
                if (file != null && file.exists()) {
                    synchronized (SAVE_DELETE_LOCK) {
                        try {
                            file.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Deletes only regular files directly inside the directory, without taking SAVE_DELETE_LOCK;
     * subdirectories are left alone.
     */
    public static void clearThumbnails(Context context) {
        final String thumbnailPath = PathUtils.getThumbnailCacheDir(context);
        new Thread() {
            @Override
            public void run() {
                File dir = new File(thumbnailPath);
                if (dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    for (File file : files) {
                        if (file.isFile()) {
                            try {
                                file.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }.start();
    }
}
