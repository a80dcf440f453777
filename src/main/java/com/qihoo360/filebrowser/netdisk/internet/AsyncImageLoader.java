/*
 * Loads thumbnails and full-size images from files on local disk into two in-memory caches keyed
 * by server path, and passes the bitmaps to a caller's callback on the main thread. loadImage and
 * loadOriginalImage each start an AsyncTask. Its doInBackground checks the cache, then decodes the
 * file only while loading is fully allowed or the item's position lies in the range from
 * setLoadLimit. Its onPostExecute reads the cache again and calls the callback. lock, unlock and
 * setLoadLimit change the shared flags that the tasks read, and clearData recycles and empties
 * both caches on a separate thread. getAccessToken reads a token once from shared preferences and
 * keeps it.
 */
package com.qihoo360.filebrowser.netdisk.internet;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.qihoo360.filebrowser.common.utils.CDataDefine;
import com.qihoo360.filebrowser.netdisk.utils.FileUtils;
import com.qihoo360.qikulog.Log;

import java.lang.ref.WeakReference;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * 异步加载图片
 */
public class AsyncImageLoader {

    /** 接口图片最大宽高 */
    public static final int THUMBNAIL_INTERFACE_MAX_WIDTH = 400;

    public static final int THUMBNAIL_INTERFACE_MAX_HEIGHT = 400;

    public static final String TAG = "AsyncImageLoader";

    /**
     * LoadThumbImage.doInBackground skips both loading and the cache recheck for any server path
     * found in this set.
     */
    private HashSet<String> downloadTask = new HashSet<String>();

    /**
     * LoadOriginalImage.doInBackground returns early without loading when the server path is in
     * this set.
     */
    private HashSet<String> downloadOringinalTask = new HashSet<String>();

    /**
     * Monitor that lock and unlock notify on after they change mAllowLoad.
     */
    private Object lock = new Object();

    /**
     * Set false by lock and true by unlock. Only while both this and firstLoad are true does every
     * position load regardless of the limits.
     */
    private boolean mAllowLoad = true;

    /**
     * Starts true and the first lock sets it false for good, since unlock never restores it. After
     * any lock, tasks load only positions inside the setLoadLimit range, even once unlocked.
     */
    private boolean firstLoad = true;

    /**
     * Inclusive lower bound of positions that may load once firstLoad is false. With both bounds
     * at their default 0, only position 0 loads.
     */
    private int mStartLoadLimit = 0;

    private int mStopLoadLimit = 0;

    /**
     * Empty means the token has not been read yet, and getAccessToken reads it on demand.
     */
    String accessToken = "";

    public interface ImageCallback {
        /**
         * bitmap may be null: original-image tasks always call back, and thumbnail tasks call back
         * with null when position is -1. The last argument is "" from thumbnail tasks and the file
         * name from original-image tasks.
         */
        void imageLoaded(Bitmap imageDrawable, String serverPath, int position, String originalFilePath);
    }

    // 内存缓存图标 Map<serverPath , bitmap>
    private HashMap<String, WeakReference<Bitmap>> thumbImageCache = new HashMap<String, WeakReference<Bitmap>>();

    /**
     * Full-size images under the same key and weak-reference scheme. A cached bitmap can be
     * collected at any time, so every lookup checks get() for null.
     */
    private HashMap<String, WeakReference<Bitmap>> oringinalImageCache = new HashMap<String, WeakReference<Bitmap>>();

    /**
     * The context is not kept; each load call supplies its own.
     */
    public AsyncImageLoader(Context context) {
    }

    private static WeakReference<Bitmap> getCacheRef(HashMap<String, WeakReference<Bitmap>> cache, String key) {
        // Locks on the map object itself, the same monitor clearData holds, so lookups, inserts
        // and clearing do not interleave.
        synchronized (cache) {
            return cache.get(key);
        }
    }

    private static void putCacheRef(HashMap<String, WeakReference<Bitmap>> cache, String key, Bitmap bitmap) {
        synchronized (cache) {
            // Replaces any earlier entry for the key. Only a weak reference is kept, so the entry
            // survives only while something else holds the bitmap.
            cache.put(key, new WeakReference<Bitmap>(bitmap));
        }
    }

    /**
     * 清除所有图片的内存缓存
     */
    public void clearData() {
        // Runs on a new thread, so this method returns before the caches are emptied. A lookup
        // made right after may still find entries.
        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (thumbImageCache) {
                if (null != thumbImageCache && !thumbImageCache.isEmpty()) {
                    try {
                        for (Map.Entry<String, WeakReference<Bitmap>> entry : thumbImageCache.entrySet()) {
                            Bitmap bitmap = entry.getValue().get();
                            if (null != bitmap) {
                                // A caller still holding this bitmap from a callback now has a
                                // recycled one, which is why the lookups check isRecycled.
                                bitmap.recycle();
                            }
                        }
                    } catch (ConcurrentModificationException e) {
                        // 遍历时map可能被其他线程修改，忽略异常
                    }
                    // Runs even if the loop above was cut short by a
                    // ConcurrentModificationException, so the map always ends up empty.
                    thumbImageCache.clear();
                }
                }


                synchronized (oringinalImageCache) {
                if (null != oringinalImageCache && !oringinalImageCache.isEmpty()) {
                    try {
                        for (Map.Entry<String, WeakReference<Bitmap>> entry : oringinalImageCache.entrySet()) {
                            Bitmap bitmap = entry.getValue().get();
                            if (null != bitmap) {
                                bitmap.recycle();
                            }
                        }
                    } catch (ConcurrentModificationException e) {
                        // 遍历时map可能被其他线程修改，忽略异常
                    }
                    oringinalImageCache.clear();
                }
                }
            }
        }).start();
    }

    public void lock() {
        // Setting firstLoad false here is permanent. From now on, tasks created or still running
        // load only positions within the limits.
        mAllowLoad = false;
        firstLoad = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void setLoadLimit(int startLoadLimit, int stopLoadLimit) {
        // An inverted range is ignored: setLoadLimit(10, 5) leaves the previous bounds in place.
        if (startLoadLimit <= stopLoadLimit) {
            mStartLoadLimit = startLoadLimit;
            mStopLoadLimit = stopLoadLimit;
        }
    }

    public void unlock() {
        // Restores mAllowLoad only, so loading stays limited to the setLoadLimit range.
        mAllowLoad = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * 加载缩略图
     */
    public void loadImage(final Context context, final String serverPath, final String filePath,
                           final int position, final ImageCallback callback) {
        try {
            // A RejectedExecutionException, raised when the executor refuses the task, is only
            // printed. The image is then never loaded and no callback follows.
            new LoadThumbImage(context, serverPath, position, callback).execute();
        } catch (RejectedExecutionException ex) {
            ex.printStackTrace();
        } catch (NoClassDefFoundError err) {
            err.printStackTrace();
        }
    }


    /**
     * 加载原图
     */
    public void loadOriginalImage(final Context context, final String serverPath, final String filePath,
                                   final int position, final String fileName, final ImageCallback callback) {
        try {
            // Same as loadImage, but failures are also logged under TAG.
            new LoadOriginalImage(context, serverPath, position, fileName, callback).execute();
        } catch (RejectedExecutionException ex) {
            ex.printStackTrace();
            Log.error(TAG, "loadOriginalImage RejectedExecutionException " + ex);
        } catch (NoClassDefFoundError err) {
            err.printStackTrace();
            Log.error(TAG, "loadOriginalImage NoClassDefFoundError " + err);
        }
    }

    /**
     * 从thumbImageCache缓存取图片
     */
    public Bitmap getBitmapCache(String serverPath) {
        // Returns whatever the weak reference holds, which can be null or a bitmap already
        // recycled by clearData. An empty or null server path gives null.
        Bitmap bitmap = null;

        if (TextUtils.isEmpty(serverPath)) {
            bitmap = null;
        } else {
            WeakReference<Bitmap> softReference = getCacheRef(thumbImageCache, serverPath);
            if (softReference != null) {
                bitmap = softReference.get();
                if (bitmap != null && !bitmap.isRecycled()) {
                }
            }
        }
        return bitmap;
    }

    /**
     * 获取原图缓存从oringinalImageCache缓存取图片
     */
    public Bitmap getOriginalBitmapCache(String serverPath) {
        // Same lookup as getBitmapCache, against the original-image cache.
        Bitmap bitmap = null;

        if (TextUtils.isEmpty(serverPath)) {
            bitmap = null;
        } else {
            WeakReference<Bitmap> softReference = getCacheRef(oringinalImageCache, serverPath);
            if (softReference != null) {
                bitmap = softReference.get();
                if (bitmap != null && !bitmap.isRecycled()) {
                }
            }
        }
        return bitmap;
    }


    /**
     * One thumbnail request. doInBackground fills thumbImageCache from disk, and onPostExecute
     * reports the result on the main thread.
     */
    private class LoadThumbImage extends AsyncTask<Void, Void, Void> {

        String serverPath;

        int position;

        ImageCallback callback;

        Context context;

        LoadThumbImage(Context context, String serverPath, int position, ImageCallback callback) {
            this.context = context;
            this.serverPath = serverPath;
            this.position = position;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            /**
             * 如果已有缓存，但未被回收，则直接通知主线程显示，不再继续下载
             */
            if (getBitmapCache(serverPath)) {
                // This resolves to the inner boolean getBitmapCache. On a hit no file is read, and
                // onPostExecute still delivers the cached bitmap.
                return null;
            }

            boolean isCanceled = false;
            /**
             * 检查serverPath是否已经在IO线程中下载，如果存在，则不下载，退出
             */
            if (!isCanceled && !TextUtils.isEmpty(serverPath) && !downloadTask.contains(serverPath)) {
                /**
                 * 保证已经退出前台的任务不再加载图片
                 */
                if (mAllowLoad && firstLoad) {
                    loadThumbnailImage(context, serverPath, position, callback);
                } else if ((position <= mStopLoadLimit) && (position >= mStartLoadLimit)) {
                    // The position must lie inside the inclusive limits. With limits 3 and 8,
                    // position 5 loads and position 9 falls through to cancel.
                    loadThumbnailImage(context, serverPath, position, callback);
                } else {
                    // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the
                    // callback is never called for this position.
                    cancel(false);
                }

                WeakReference<Bitmap> softReference = getCacheRef(thumbImageCache, serverPath);
                if (softReference != null) {
                    Bitmap bitmap = softReference.get();
                    if (bitmap != null && !bitmap.isRecycled()) {
                    }
                }

            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // 从HashMap中获取图片
            WeakReference<Bitmap> softReference = getCacheRef(thumbImageCache, serverPath);
            Bitmap bitmap = null;
            if (softReference != null) {
                bitmap = softReference.get();
            }
            // On a cache miss the callback is skipped, so failed decodes and missing files stay
            // silent except at position -1.
            if (bitmap != null && !bitmap.isRecycled()) {
                callback.imageLoaded(bitmap, serverPath, position, "");
            } else if (position == -1) {
                /**
                 * position为-1时也通知结果
                 */
                callback.imageLoaded(bitmap, serverPath, position, "");
            }
            cancel(true);
        }

        /**
         * 从thumbImageCache缓存取图片
         */
        private boolean getBitmapCache(String serverPath) {
            // True only for a live, non-recycled bitmap, unlike the outer method, which can return
            // a recycled one.
            boolean isExists = false;

            if (!TextUtils.isEmpty(serverPath)) {
                WeakReference<Bitmap> softReference = getCacheRef(thumbImageCache, serverPath);
                if (softReference != null) {
                    Bitmap bitmap = softReference.get();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        isExists = true;
                    }
                }
            }

            return isExists;
        }

    }



    /**
     * One full-size image request. It mirrors LoadThumbImage, but reads the file named by fileName
     * and always calls back when it finishes.
     */
    private class LoadOriginalImage extends AsyncTask<Void, Void, Void> {

        String fileName;

        String serverPath;

        int position;

        ImageCallback callback;

        Context context;

        LoadOriginalImage(Context context, String serverPath, int position, String fileName, ImageCallback callback) {
            this.context = context;
            this.serverPath = serverPath;
            this.position = position;
            this.callback = callback;
            this.fileName = fileName;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // callback must not be null, since toString is called on it here and again in
            // onPostExecute.
            Log.info(TAG, "doInBackground start serverPath : " + serverPath + " position : " + position + " callback : " + callback.toString());
            /**
             * 如果已有缓存，但未被回收，则直接通知主线程显示，不再继续下载
             */
            if (getBitmapCache(serverPath)) {
                Log.info(TAG, "doInBackground getBitmapCache return1");
                return null;
            }

            boolean isCanceled = false;
            /**
             * 检查serverPath是否已经在IO线程中下载，如果存在，则不下载，退出
             */
            if (!isCanceled && !TextUtils.isEmpty(serverPath)) {
                // Checked separately from the empty-path test, so a path already being fetched
                // ends the task early, and onPostExecute then reports whatever the cache holds.
                if (downloadOringinalTask.contains(serverPath)) {
                    Log.info(TAG, "doInBackground downloadOringinalTask return2");
                    return null;
                }
                /**
                 * 保证已经退出前台的任务不再加载图片
                 */
                if (mAllowLoad && firstLoad) {
                    Log.info(TAG, "loadOriginalImage 1 start");
                    // Resolves to the outer four-argument loadOriginalImage, which reads from
                    // disk, not this class's public two-step loader.
                    loadOriginalImage(context, serverPath, position, fileName);
                    Log.info(TAG, "loadOriginalImage 1 end");
                } else if ((position <= mStopLoadLimit) && (position >= mStartLoadLimit)) {
                    Log.info(TAG, "loadOriginalImage 2 start");
                    loadOriginalImage(context, serverPath, position, fileName);
                    Log.info(TAG, "loadOriginalImage 2 end");
                } else {
                    Log.info(TAG, "cancel");
                    // As in the thumbnail task, this suppresses onPostExecute and with it the
                    // callback.
                    cancel(false);
                }

                WeakReference<Bitmap> softReference = getCacheRef(oringinalImageCache, serverPath);
                if (softReference != null) {
                    Bitmap bitmap = softReference.get();
                    if (bitmap != null && !bitmap.isRecycled()) {
                    }
                }

            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            Log.info(TAG, "onPostExecute start serverPath : " + serverPath + " position : " + position + " callback : " + callback.toString());
            super.onPostExecute(result);
            // 从HashMap中获取图片
            WeakReference<Bitmap> softReference = getCacheRef(oringinalImageCache, serverPath);
            Bitmap bitmap = null;
            if (softReference != null) {
                bitmap = softReference.get();
            }
            // Called even when bitmap is null, for example when the file is absent, so callers
            // must handle a null image.
            callback.imageLoaded(bitmap, serverPath, position, fileName);
            cancel(true);
        }

        /**
         * 从oringinalImageCache缓存取图片
         */
        private boolean getBitmapCache(String serverPath) {
            // Same check as the thumbnail task's helper, against oringinalImageCache.
            boolean isExists = false;

            if (!TextUtils.isEmpty(serverPath)) {
                WeakReference<Bitmap> softReference = getCacheRef(oringinalImageCache, serverPath);
                if (softReference != null) {
                    Bitmap bitmap = softReference.get();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        isExists = true;
                    }
                }
            }

            return isExists;
        }

    }

    /**
     * 从本地缩略图文件加载图片到内存缓存
     */
    private void loadThumbnailImage(Context context, String serverPath, int position, ImageCallback callback) {
        // FileUtils maps the server path to a local thumbnail file. Nothing is cached when that
        // file does not exist.
        String imagePath = FileUtils.getThumbnailPath(context, serverPath);
        if (FileUtils.isFileExist(imagePath)) {
            Bitmap bitmap = null;
            try {
                // decodeFile returns null for data it cannot decode. An OutOfMemoryError is caught
                // below. Either way no entry is cached, so the task reports nothing unless
                // position is -1.
                bitmap = BitmapFactory.decodeFile(imagePath);
                if (bitmap != null) {
                    if (!TextUtils.isEmpty(serverPath)) {
                        // An empty server path is never used as a key, so such requests always
                        // miss.
                        putCacheRef(thumbImageCache, serverPath, bitmap);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.isRecycled();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 从本地缓存目录加载原图到内存缓存
     */
    private void loadOriginalImage(Context context, String serverPath, int position, String fileName) {
        // fileName alone picks the file, and serverPath only keys the cache. A null fileName is
        // appended as the text "null".
        String imagePath = CDataDefine.getExternalImageCacheDir(context) + "thumpImagePath/" + fileName;
        Bitmap bitmap = FileUtils.getDiskBitmap(imagePath);
        // Only a decoded bitmap with a usable key is cached. Otherwise onPostExecute finds nothing
        // and passes null to the callback.
        if(bitmap != null && !TextUtils.isEmpty(serverPath)) {
            Log.info(TAG, "loadOriginalImage LocalPath has the image not download");
            putCacheRef(oringinalImageCache, serverPath, bitmap);
        }
    }

    public String getAccessToken(Context context) {
        // A missing preference makes getString return null. TextUtils.isEmpty treats null as
        // empty, so the preferences are read again on every call until a token is stored.
        if(TextUtils.isEmpty(accessToken)){
            // Reads the private "netdisk" preferences file under the key "accessToken".
            SharedPreferences preferences = context.getSharedPreferences("netdisk", Context.MODE_PRIVATE);
            accessToken = preferences.getString("accessToken", null);
        }
        return accessToken;
    }
}
