/*
 * Loads image bitmaps off the UI thread for three kinds of item: sub images, local images and
 * folder thumbnails. Each kind has its own cache and its own set of paths being decoded. A public
 * load call starts an AsyncTask whose background step returns early on a cache hit; otherwise it
 * decodes the image through ImageFileUtils and stores the result keyed by path. The post-execute
 * step then reads that same cache and passes the bitmap to the ImageCallback. Whether a miss is
 * decoded depends on the flags set by lock() and unlock() and on the position window set by
 * setLoadLimit, while clearData recycles and empties all three caches.
 */
package com.qihoo360.filebrowser.netdisk.internet;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.qihoo360.filebrowser.netdisk.bean.ImageFolderBean;
import com.qihoo360.filebrowser.netdisk.utils.ImageFileUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class ImageFilesAsyncLoader {

	/**
	 * Paths whose sub image is being decoded right now. A task that finds its path here skips
	 * decoding, so its onPostExecute sees whatever the cache holds at that moment.
	 */
	private HashSet<String> downloadSubTask = new HashSet<String>();
	/**
	 * Same in-flight role as downloadSubTask, for local images decoded into localImageCache.
	 */
	private HashSet<String> taskImageTask=new HashSet<String>();
	/**
	 * Same in-flight role, for folder thumbnails decoded into thumbImageCache.
	 */
	private HashSet<String> downloadThumbTask = new HashSet<String>();

	private Object lock = new Object();
	/**
	 * Both flags stay true until the first lock(), and while both hold, every miss is decoded
	 * whatever its position. lock() clears both but unlock() restores only mAllowLoad, so after
	 * one lock the position window always applies.
	 */
	private boolean mAllowLoad = true;
	private boolean firstLoad = true;
	/**
	 * Inclusive window of list positions that may decode once the first-load phase is over. With
	 * the initial 0..0, only position 0 passes.
	 */
	private int mStartLoadLimit = 0;
	private int mStopLoadLimit = 0;
	/**
	 * Sub and local images are held only by weak references, so a cached entry can read as null
	 * after garbage collection and is then decoded again.
	 */
	private Map<String, WeakReference<Bitmap>> subImageCache = Collections.synchronizedMap(new HashMap<String, WeakReference<Bitmap>>());
	
	private Map<String, WeakReference<Bitmap>> localImageCache=Collections.synchronizedMap(new HashMap<String, WeakReference<Bitmap>>());
	/**
	 * Folder thumbnails are held strongly and stay until clearData recycles them.
	 */
	private Map<String, Bitmap> thumbImageCache=Collections.synchronizedMap(new HashMap<String, Bitmap>());

	public static final int THUMBNAIL_SUB_IAMGE_MAX_WIDTH = 100;  
	public static final int THUMBNAIL_SUB_IAMGE_MAX_HEIGHT = 100; 
	public static final int THUMBNAIL_INTERFACE_MAX_WIDTH = 240;  
	public static final int THUMBNAIL_INTERFACE_MAX_HEIGHT = 240; 
	
	public ImageFilesAsyncLoader(Context context) {
	}

	/**
	 * Runs on a new thread and recycles every live bitmap in each cache before clearing it. A
	 * ConcurrentModificationException from a map changed during iteration stops recycling that
	 * map, but its clear still runs. Later lookups treat recycled bitmaps as misses.
	 */
	public void clearData() { 
		new Thread(new Runnable() { 
			@Override
			public void run() {  
				if(subImageCache != null && !subImageCache.isEmpty()){
					try {
						for(Map.Entry<String, WeakReference<Bitmap>> entryCache:subImageCache.entrySet()){ 
							Bitmap mBitmap = entryCache.getValue().get();
							if(mBitmap != null && !mBitmap.isRecycled()){
								mBitmap.recycle();
							}
						}
					} catch (ConcurrentModificationException e) {
					} 
					subImageCache.clear();
				}
				if(localImageCache != null && !localImageCache.isEmpty()){
					try {
						for(Map.Entry<String, WeakReference<Bitmap>> entryCache:localImageCache.entrySet()){ 
							Bitmap mBitmap = entryCache.getValue().get();
							if(mBitmap != null && !mBitmap.isRecycled()){
								mBitmap.recycle();
							}
						}
					} catch (ConcurrentModificationException e) {
					}
					localImageCache.clear();
				}
				if(thumbImageCache != null && !thumbImageCache.isEmpty()){
					try {
						for(Map.Entry<String, Bitmap> entryCache:thumbImageCache.entrySet()){ 
							Bitmap mBitmap = entryCache.getValue();
							if(mBitmap != null && !mBitmap.isRecycled()){
								mBitmap.recycle();
							}
						}
					} catch (ConcurrentModificationException e) {
					}
					thumbImageCache.clear();
				}
			}
		}).start();
	}

	/**
	 * This overload builds a task with isUploaded false, so decoding goes through getIcon. A
	 * RejectedExecutionException from the executor or a NoClassDefFoundError is printed, and the
	 * callback is then never invoked.
	 */
	public void loadSubImage(Context context, String serverPath, String uuid, int position, ImageCallback callback) {
		try {
			new LoadSubImage(context, serverPath, position, callback).execute();
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		} catch (NoClassDefFoundError e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the other entry points, this one catches only RejectedExecutionException.
	 */
	public void loadSubImage(Context context, String serverPath, String uuid, int position, boolean isUploaded, ImageCallback callback) {
		try {
			new LoadSubImage(context, serverPath, position, isUploaded, callback).execute();
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Local images are decoded with zoomImageWithoutScale within 100x100 bounds, whatever the
	 * value of isUploaded.
	 */
	public void loadLocalImage(Context context, String serverPath, String uuid, int position, boolean isUploaded, ImageCallback callback) {
		try {
			new LoadLocalImage(context, serverPath, position, isUploaded, callback).execute();
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		} catch (NoClassDefFoundError e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The result is keyed by serverPath, while the bean's thumb list, when present, decides which
	 * image is decoded (see getFolderThumbBitmap).
	 */
	public void loadFolderThumbImage(Context context, String serverPath, ImageFolderBean imageFolderBean, int position, ImageCallback callback) {
		try {
			new LoadFolderThumbImage(context, serverPath, imageFolderBean, position, callback).execute();
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		} catch (NoClassDefFoundError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called on the UI thread from onPostExecute. imageBitmap can be null only when position is
	 * -1.
	 */
	public interface ImageCallback {
		public void imageLoaded(Bitmap imageBitmap, String imagePath, int position);
	}

	private class LoadSubImage extends AsyncTask<Void, Void, Void> {
		String serverPath;
		int position;
		ImageCallback callback;
		boolean isUploaded = false;
		Context context;
		LoadSubImage(Context context, String serverPath, int position, ImageCallback callback) {
			this.context = context;
			this.serverPath = serverPath;
			this.position = position;
			this.callback = callback;
		}
		
		LoadSubImage(Context context, String serverPath, int position, Boolean isUploaded, ImageCallback callback) {
			this.context = context;
			this.serverPath = serverPath;
			this.position = position;
			this.isUploaded = isUploaded;
			this.callback = callback;
		}

		/**
		 * True only for a live, unrecycled bitmap in subImageCache; a cleared weak reference or a
		 * recycled bitmap counts as a miss.
		 */
		private boolean getBitmapCache(String imageUrl) {
			boolean fromFile = false;
			if (!TextUtils.isEmpty(imageUrl)) {
				WeakReference<Bitmap> softReference = subImageCache.get(imageUrl);
				if (softReference != null) {
					Bitmap mBitmap = softReference.get();
					if (mBitmap != null && !mBitmap.isRecycled()) {
						fromFile = true;
					}
				}
			}   
			return fromFile;
		}

		/**
		 * Decodes on the background thread only on a miss with a non-empty path that no other task
		 * is decoding. Example after lock() with setLoadLimit(5, 12): position 7 decodes, while
		 * position 3 calls cancel(false), so AsyncTask runs onCancelled instead of onPostExecute
		 * and the callback never fires.
		 */
		protected Void doInBackground(Void... params) {
			if (!getBitmapCache(serverPath)) {
				boolean miss = false;
				WeakReference<Bitmap> softReference = null;
				if (!miss) {
					if (TextUtils.isEmpty(serverPath)) {
						miss = true;
					} else if (!downloadSubTask.contains(serverPath)) {
						// Before the first lock(), the position window is ignored.
						if (mAllowLoad && firstLoad) {
							loadSubImage(context, serverPath, position, isUploaded, callback);
						} else {
							if (position <= mStopLoadLimit && position >= mStartLoadLimit) {
								loadSubImage(context, serverPath, position, isUploaded, callback);
							} else {
								cancel(false);
							}
						}

						softReference = subImageCache.get(serverPath);
						if (softReference != null) {
							Bitmap mBitmap = softReference.get();
							if (mBitmap != null && !mBitmap.isRecycled()) {
							}
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Bitmap bm = null;
			// Reads the cache rather than a result passed from doInBackground. A hit stored by any
			// task, or a bitmap collected in the meantime, therefore decides the outcome.
			WeakReference<Bitmap> softReference = subImageCache.get(serverPath);
			if (softReference != null) {
				bm = softReference.get();
			}
			if (bm != null && !bm.isRecycled()) {
				callback.imageLoaded(bm, serverPath, position);
			} else {
				// Position -1 makes the callback fire even with a null bitmap, so the caller
				// learns of a failed load. Other positions get no callback when no bitmap is
				// available.
				if (position == -1) {
					callback.imageLoaded(bm, serverPath, position);
				}
			}
			cancel(true);
		}
	}

	private class LoadLocalImage extends AsyncTask<Void, Void, Void> {
		String serverPath;
		int position;
		ImageCallback callback;
		boolean isUploaded = false;
		Context context;
		LoadLocalImage(Context context, String serverPath, int position, ImageCallback callback) {
			this.context = context;
			this.serverPath = serverPath;
			this.position = position;
			this.callback = callback;
		}
		
		LoadLocalImage(Context context, String serverPath, int position, Boolean isUploaded, ImageCallback callback) {
			this.context = context;
			this.serverPath = serverPath;
			this.position = position;
			this.isUploaded = isUploaded;
			this.callback = callback;
		}

		private boolean getBitmapCache(String imageUrl) {
			boolean fromFile = false;
			if (!TextUtils.isEmpty(imageUrl)) {
				WeakReference<Bitmap> softReference = localImageCache.get(imageUrl);
				if (softReference != null) {
					Bitmap mBitmap = softReference.get();
					if (mBitmap != null && !mBitmap.isRecycled()) {
						fromFile = true;
					}
				}
			}   
			return fromFile;
		}

		/**
		 * Same gating as LoadSubImage, but checked against taskImageTask and localImageCache.
		 */
		protected Void doInBackground(Void... params) {
			if (!getBitmapCache(serverPath)) {
				boolean miss = false;
				WeakReference<Bitmap> softReference = null;
				if (!miss) {
					if (TextUtils.isEmpty(serverPath)) {
						miss = true;
					} else if (!taskImageTask.contains(serverPath)) {
						if (mAllowLoad && firstLoad) {
							loadLocalImage(context, serverPath, position, isUploaded, callback);
						} else {
							if (position <= mStopLoadLimit && position >= mStartLoadLimit) {
								loadLocalImage(context, serverPath, position, isUploaded, callback);
							} else {
								cancel(false);
							}
						}

						softReference = localImageCache.get(serverPath);
						if (softReference != null) {
							Bitmap mBitmap = softReference.get();
							if (mBitmap != null && !mBitmap.isRecycled()) {
							}
						}
					}
				}
			}   
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Bitmap bm = null;
			// Same callback rule as LoadSubImage: it fires for a live bitmap, or with null when
			// position is -1.
			WeakReference<Bitmap> softReference = localImageCache.get(serverPath);
			if (softReference != null) {
				bm = softReference.get();
			}
			if (bm != null	&& !bm.isRecycled()) {  
				callback.imageLoaded(bm, serverPath, position);
			} else {
				if (position == -1) {
					callback.imageLoaded(bm, serverPath, position);
				}
			}
			cancel(true);
		}
	}
	
	private class LoadFolderThumbImage extends AsyncTask<Void, Void, Void> {
		String serverPath;
		int position;
		ImageCallback callback;
		ImageFolderBean imageFolderBean;
		Context context;
		/**
		 * Leaves imageFolderBean null, in which case getFolderThumbBitmap decodes serverPath
		 * itself.
		 */
		LoadFolderThumbImage(Context context, String serverPath, int position, ImageCallback callback) {
			this.context = context;
			this.serverPath = serverPath;
			this.position = position;
			this.callback = callback;
		}
		
		LoadFolderThumbImage(Context context, String serverPath, ImageFolderBean imageFolderBean, int position, ImageCallback callback) {
			this.context = context;
			this.serverPath = serverPath;
			this.position = position;
			this.callback = callback;
			this.imageFolderBean = imageFolderBean;
		}

		/**
		 * Thumbnails use the same first-load and window gating, with downloadThumbTask as the
		 * in-flight set.
		 */
		protected Void doInBackground(Void... params) {
			if (!getBitmapCache(serverPath)) {
				boolean miss = false;
				if (!miss) {
					if (TextUtils.isEmpty(serverPath)) {
						miss = true;
					} else if (!downloadThumbTask.contains(serverPath)) {
						if (mAllowLoad && firstLoad) {
							loadFolderThumbImageLocally(context, serverPath, imageFolderBean, position, callback);
						} else {
							if (position <= mStopLoadLimit && position >= mStartLoadLimit) {
								loadFolderThumbImageLocally(context, serverPath, imageFolderBean, position, callback);
							} else {
								cancel(false);
							}
						}
					}
				}   
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A direct strong lookup: only recycling by clearData, or a missing entry, makes this
			// a miss.
			Bitmap bm = thumbImageCache.get(serverPath);
			if (bm != null	&& !bm.isRecycled()) {
				callback.imageLoaded(bm, serverPath, position);
			} else {
				if (position == -1) {
					callback.imageLoaded(bm, serverPath, position);
				}
			}
			cancel(true);
		}
		
		/**
		 * Unlike the weak-reference caches, a stored thumbnail is never lost to garbage
		 * collection, so a hit here stays a hit until clearData.
		 */
		private boolean getBitmapCache(String imageUrl) {
			boolean fromFile = false;
			if (!TextUtils.isEmpty(imageUrl)) {
				Bitmap bm = thumbImageCache.get(imageUrl);
				if (bm != null && !bm.isRecycled()) {
					fromFile = true;
				}
			} 
			return fromFile;
		}
	} 

	/**
	 * Synchronous lookup in subImageCache only. It returns null for an empty url, a collected
	 * reference or a recycled bitmap.
	 */
	public Bitmap getBitmapCache(String url) {
		Bitmap bm = null;

		if (TextUtils.isEmpty(url)) {
			return null;
		}

		WeakReference<Bitmap> softReference = subImageCache.get(url);
		if (softReference != null) {
			bm = softReference.get();
			if (bm != null && !bm.isRecycled()) {
				return bm;
			}
		}
		return null;
	}
	
	/**
	 * Synchronous lookup in thumbImageCache. It returns null for an empty url, an absent entry or
	 * a recycled bitmap.
	 */
	public Bitmap getFolderThumbBitmapCache(String url) {
		Bitmap bm = null;

		if (TextUtils.isEmpty(url)) {
			return null;
		}

		bm = thumbImageCache.get(url);
		if (bm != null && !bm.isRecycled()) {
			return bm;
		}
		return null;
	}

	private void loadSubImage(Context context, String imageUrl,  int position, ImageCallback callback) {
		Bitmap bitmap = loadSubImageFromPath(context, imageUrl, position != -1);
		if (null != bitmap) {
			subImageCache.put(imageUrl, new WeakReference<Bitmap>(bitmap));
		}
	}
	
	/**
	 * Runs on the task's background thread. A null decode leaves the cache untouched, so the next
	 * request for that path decodes again.
	 */
	private void loadSubImage(Context context, String imageUrl, int position, boolean isUploaded, ImageCallback callback) {
		Bitmap bitmap = loadSubImageFromPath(context, imageUrl, position != -1, isUploaded);
		if (null != bitmap) {
			subImageCache.put(imageUrl, new WeakReference<Bitmap>(bitmap));
		}
	}
	
	/**
	 * Stores into localImageCache under the same null rule, replacing any earlier entry for the
	 * path.
	 */
	private void loadLocalImage(Context context, String imageUrl, int position, boolean isUploaded, ImageCallback callback) {
		Bitmap bitmap = loadLocalImageFromPath(context, imageUrl, position != -1, isUploaded);
		if (null != bitmap) {
			localImageCache.put(imageUrl, new WeakReference<Bitmap>(bitmap));
		}
	}
	
	/**
	 * Stores a strong reference, replacing any earlier thumbnail for the same path.
	 */
	private void loadFolderThumbImageLocally(Context context, String imageUrl, ImageFolderBean imageFolderBean,  int position, ImageCallback callback) {
		Bitmap bitmap = loadFolderThumbFromPath(context, imageUrl, imageFolderBean, position != -1);
		if (null != bitmap) {
			thumbImageCache.put(imageUrl, bitmap);
		}
	}

	private Bitmap loadSubImageFromPath(Context context, String mImageUrl, boolean cut) {
		try {
			downloadSubTask.add(mImageUrl);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		Bitmap bitmap = getSubBitmapThumbnail(context, mImageUrl); 
		downloadSubTask.remove(mImageUrl);

		return bitmap;
	}

	/**
	 * The path stays in downloadSubTask only while decoding, so other tasks for the same path skip
	 * decoding during that span.
	 */
	private Bitmap loadSubImageFromPath(Context context, String mImageUrl, boolean cut, boolean isUpload) {
		try {
			downloadSubTask.add(mImageUrl);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		Bitmap bitmap = getSubBitmapThumbnail(context, mImageUrl, isUpload); 
		downloadSubTask.remove(mImageUrl);

		return bitmap;
	}
	
	/**
	 * Marks the path in taskImageTask around the decode, just as the sub-image path does with
	 * downloadSubTask.
	 */
	private Bitmap loadLocalImageFromPath(Context context, String mImageUrl, boolean cut, boolean isUpload) {
		try {
			taskImageTask.add(mImageUrl);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		Bitmap bitmap=getLocalBitmapThumbnail(context, mImageUrl, isUpload);
		taskImageTask.remove(mImageUrl);

		return bitmap;
	}
	
	/**
	 * Marks the path in downloadThumbTask for the length of the decode.
	 */
	private Bitmap loadFolderThumbFromPath(Context context, String mImageUrl, ImageFolderBean imageFolderBean, boolean cut) {
		Bitmap bitmap = null;
		downloadThumbTask.add(mImageUrl);
		bitmap=getFolderThumbBitmap(context, mImageUrl, imageFolderBean);
		downloadThumbTask.remove(mImageUrl);
		
		return bitmap;
	}

	/**
	 * Uses zoomImage with fixed 100x100 bounds.
	 */
	private Bitmap getSubBitmapThumbnail(Context context, String image_fpath) {
		return ImageFileUtils.getInstance().zoomImage(image_fpath, 100, 100);
	}
	
	/**
	 * Uploaded images go through zoomUploadedImage within 100x100; others go through getIcon with
	 * 100 as the size argument.
	 */
	private Bitmap getSubBitmapThumbnail(Context context, String image_fpath, boolean isUploaded) {
		Bitmap bm = null;
		if(isUploaded) {
			bm = ImageFileUtils.getInstance().zoomUploadedImage(context, image_fpath, THUMBNAIL_SUB_IAMGE_MAX_WIDTH, THUMBNAIL_SUB_IAMGE_MAX_HEIGHT);
		} else {
			bm = ImageFileUtils.getInstance().getIcon(image_fpath, THUMBNAIL_SUB_IAMGE_MAX_WIDTH);
		}
		return bm;
	}
	
	private Bitmap getLocalBitmapThumbnail(Context context, String image_fpath, boolean isUploaded) {
		Bitmap bm = ImageFileUtils.getInstance().zoomImageWithoutScale(image_fpath, THUMBNAIL_SUB_IAMGE_MAX_WIDTH, THUMBNAIL_SUB_IAMGE_MAX_HEIGHT);
		return bm;
	}
	
	/**
	 * When the thumb list is non-empty and its first entry is non-empty, the result is that
	 * entry's icon at 200. The folder background bitmap is returned only when the first entry is
	 * empty. A null or empty list, or no bean, falls back to the icon of image_fpath.
	 */
	private Bitmap getFolderThumbBitmap(Context context, String image_fpath, ImageFolderBean imageFolderBean) {
		Bitmap bm = null;
		if(null != imageFolderBean){
			List<String> thumbList = imageFolderBean.getThumbList();
			if(null != thumbList && thumbList.size() > 0){
				bm = ImageFileUtils.getInstance().getFolderBackgroundBitmap(context, thumbList);
				String topImagePath = thumbList.get(0);
				if(!TextUtils.isEmpty(topImagePath)){
					bm = ImageFileUtils.getInstance().getIcon(topImagePath, 200);
				}
			}else{
				bm = ImageFileUtils.getInstance().getIcon(image_fpath, 200);
			}
		}else{
			bm = ImageFileUtils.getInstance().getIcon(image_fpath, 200);
		}
		return bm;
	}
	
	/**
	 * Affects only tasks that reach the gate afterwards; tasks already decoding still finish.
	 * notifyAll wakes any thread waiting on lock.
	 */
	public void lock() {
		mAllowLoad = false;
		firstLoad = false;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * An inverted range such as (10, 4) is ignored and the previous window stays. Equal bounds
	 * such as (6, 6) allow a single position.
	 */
	public void setLoadLimit(int startPosition, int endPosition) {
		if (startPosition > endPosition) {
			return;
		}
		mStartLoadLimit = startPosition;
		mStopLoadLimit = endPosition;
	}

	/**
	 * Restores mAllowLoad but not firstLoad, so later tasks still decode only inside the window.
	 */
	public void unlock() {
		mAllowLoad = true;
		synchronized (lock) {
			lock.notifyAll();
		}
	}
}
