/*
 * Holds one media item (picture, video or album entry), described by its source path and
 * MediaStore id, and builds a size-bounded thumbnail bitmap for it. Callers first call
 * generateThumbPath, which fixes the thumbnail file to read and the rotation to apply.
 * createThumnailsFromMiniCache then decodes that file, or falls back to MediaStore or a sampled
 * decode of the source, and shrinks the result with resizeBitmap. computeSampleSize picks a
 * power-of-two or multiple-of-eight sample size for the fallback decode. Equality and hashing use
 * only the source path.
 */
package com.qihoo360.feichuan.business.media.model.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.qihoo360.feichuan.business.media.model.CacheInfo;
import com.qihoo360.feichuan.env.AppEnv;
import com.qihoo360.feichuan.util.ImageUtil;
import com.qihoo360.qikulog.Log;

import java.io.File;

public class ThumbnailInfo implements CacheInfo {

    /**
     * Disk cache key taken from the source path; only the three-argument constructor sets it, so
     * after the no-argument constructor getCacheKey returns null.
     */
    public String mThumbName;
    public final static int PICTURE = 1;
    public final static int VIDEO = 2;
    public final static int ALBUM = 3;
    private long id;
    private String mPath;
    private String displayName;
    private boolean isChecked = false;
    private long length;
    private long date;
    /**
     * Rotation applied to a decoded thumbnail file of a picture or album; generateThumbPath reads
     * it from the source when an existing thumbnail path is given, and sets it to 0 otherwise.
     */
    private int mDegree;
    private int mType = PICTURE;
    private long bucketId;
    private int mMaxSize;

    private String mThumbPath;

    public ThumbnailInfo() {
        mPath = "";
    }

    public ThumbnailInfo(String path, int type, int maxSize) {
        this.mPath = path;
        this.mType = type;
        this.mMaxSize = maxSize;
        mThumbName = Utils.hashKeyForDisk(mPath);
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setBucketId(long bucketId) {
        this.bucketId = bucketId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * Must run before createThumnailsFromMiniCache, which reads mThumbPath and mDegree. An empty
     * or missing path is replaced by a file in the "thumbs" disk cache dir named by the cache key
     * plus ".0", with degree 0. An existing file keeps its path and takes the rotation read from
     * mPath.
     */
    public String generateThumbPath(String thumbPath,Context context){
        mThumbPath =thumbPath;
        if(AppEnv.bAppdebug) {
        Log.d("thumbnailInfo", "set thumbnail filePath:" + mThumbPath);
        }
        if(TextUtils.isEmpty(mThumbPath) || !new File(mThumbPath).exists()){
        	mThumbPath = ImageCache.getDiskCacheDir(context, "thumbs") +"/"+ getCacheKey() + ".0";
        	mDegree = 0;
        }else{
        	mDegree = ImageUtil.getDegree(mPath);
        }
        return mThumbPath;
    }

    public int getType() {
        return mType;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return mPath;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getLength() {
        return length;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public long getDate() {
        return date;
    }

    public String getThumbPath() {
        return mThumbPath;
    }

    public long getBucketId() {
        return bucketId;
    }

    public int getDegree() {
        return mDegree;
    }

    /**
     * Two entries are equal when their source paths match, whatever their type or id; hashCode
     * follows the same rule, so hash-based collections treat them as one item.
     */
    @Override
    public boolean equals(Object o) {
        return this.mPath.equals(((ThumbnailInfo) o).mPath);
    }

    @Override
    public int hashCode() {
        return mPath.hashCode();
    }

    @Override
    public String toString() {
        return mPath;
    }

    @Override
    public String getCacheKey() {
        return mThumbName;
    }

    /**
     * 获取缩略图
     */
    public Bitmap createThumnailsFromMiniCache(Context context) {
        // Decodes the prepared thumbnail file if it exists, rotating pictures and albums by
        // mDegree. Otherwise it asks MediaStore by id, with a fallback that depends on the type.
        // Returns null when nothing could be decoded.
        Bitmap miniThumbnail = null;
        if (!TextUtils.isEmpty(mThumbPath)) {
            File file = new File(mThumbPath);
            if (file.exists()) {
                miniThumbnail =  ImageUtil.decodeBitmap(mThumbPath, null);
                if(mType == PICTURE || mType == ALBUM) {
                    miniThumbnail = ImageUtil.rotate(miniThumbnail, mDegree);
                }
                if (AppEnv.bAppdebug) {
                Log.d("thumbnailInfo", "decode thumb from filePath:" + mThumbPath);
                }
            }
        }

        // Reached when no thumbnail file existed or it failed to decode; videos have no
        // source-file fallback, while pictures and albums do.
        if(miniThumbnail == null){
            if (mType == VIDEO) {
                miniThumbnail = getVideoThumbnail(context, id, mThumbPath);
            }else if(mType == PICTURE || mType == ALBUM){
                miniThumbnail = getImageThumbnail(context, id, mPath, mThumbPath);
            }
            if (AppEnv.bAppdebug) {
                Log.d("thumbnailInfo", "generate thumb from filePath:" + mThumbPath);
            }
        }


        if (AppEnv.bAppdebug) {
            final String TAG = "ThumbnailWorker";
            Log.d(TAG, "create thumbnail, id:" + id + ",filePath is: " + mPath + ", miniThumbnail is:" + miniThumbnail);
        }
        if (miniThumbnail == null) {
            return null;
        }
        // Shrinks only when both sides reach mMaxSize. Example with mMaxSize 200: 512x384 goes to
        // resizeBitmap and comes back 200x150, while 512x150 has one side under 200 and is
        // returned unchanged.
        if (miniThumbnail.getWidth() < mMaxSize || miniThumbnail.getHeight() < mMaxSize) {
            return miniThumbnail;
        } else {
            Bitmap temp = null;
            if (miniThumbnail != null) {
                temp = resizeBitmap(context, miniThumbnail, mMaxSize);
            }
            miniThumbnail = temp;
        }
        return miniThumbnail;
    }

    /**
     * Returns null for id -1 without touching the source. Otherwise MediaStore's MINI_KIND
     * thumbnail is tried first, and the sampled source decode is used if it is absent; either
     * result is rotated by the degree read from imagePath. Exceptions and OutOfMemoryError are
     * only printed.
     */
    public  Bitmap getImageThumbnail(Context context, long imageId, String imagePath, String thumbPath) {
        Bitmap small_bitmap = null;
        if (imageId != -1) {
            try {
                small_bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                if (small_bitmap == null) {
                    small_bitmap = createImageThumbnail(imagePath);
                    
                }
                small_bitmap = ImageUtil.rotate(small_bitmap, ImageUtil.getDegree(imagePath));
            } catch (Exception e) {
                e.printStackTrace();
            } catch(OutOfMemoryError oom) {
                oom.printStackTrace();
            }
        }
        return small_bitmap;
    }

    /**
     * Decodes in two passes. The first, with inJustDecodeBounds, only fills outWidth and outHeight
     * so computeSampleSize can choose a reduction before pixels are allocated. The second decodes
     * at that sample size. Any exception or OutOfMemoryError yields null.
     */
    public static Bitmap createImageThumbnail(String filePath) {

        Bitmap bitmap = null;
        try {

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, opts);
            int target = 320;
            opts.inSampleSize = computeSampleSize(opts, target, 196608);
            opts.inJustDecodeBounds = false;
            opts.inDither = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            bitmap = ImageUtil.decodeBitmap(filePath, opts);

        } catch (Exception ex) {
            if (AppEnv.bAppdebug) {
                final String TAG = "ThumbnailWorker";
                Log.d(TAG, "createImageThumbnail error:" + ex);
            }
        } catch (OutOfMemoryError oom) {
            if (AppEnv.bAppdebug) {
                final String TAG = "ThumbnailWorker";
                Log.d(TAG, "createImageThumbnail error2:" + oom);
            }
        }

        return bitmap;
    }

    /**
     * Rounds the initial estimate up to a power of two when it is at most 8, and up to a multiple
     * of 8 otherwise. For a 4000x3000 source with target 320 and limit 196608, the initial size 9
     * rounds to 16; an initial 5 would round to 8.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int target, int maxPixels) {
        int initialSize = computeInitialSampleSize(options, target, maxPixels);
        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    /**
     * A value of -1 for either limit disables that bound. lowerBound is the smallest sample that
     * keeps the pixel count within maxPixels, and upperBound is the largest that keeps both sides
     * at least target. For 4000x3000, lowerBound = ceil(sqrt(12000000 / 196608)) = 8 and
     * upperBound = min(12, 9) = 9, so 9 is returned.
     */
    private static int computeInitialSampleSize(BitmapFactory.Options options, int target, int maxPixels) {
        final int UNCONSTRAINED = -1;
        double w = options.outWidth;
        double h = options.outHeight;

        int lowerBound = (maxPixels == UNCONSTRAINED) ? 1 :
                (int) Math.ceil(Math.sqrt(w * h / maxPixels));
        int upperBound = (target == UNCONSTRAINED) ? 128 :
                (int) Math.min(Math.floor(w / target), Math.floor(h / target));

        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        if ((maxPixels == UNCONSTRAINED) && (target == UNCONSTRAINED)) {
            return 1;
        } else if (target == UNCONSTRAINED) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * Uses only MediaStore's MINI_KIND video thumbnail; id -1 or any failure gives null.
     */
    public static Bitmap getVideoThumbnail(Context context, long videoId, String thumbPath) {
        Bitmap small_bitmap = null;
        if (videoId != -1) {
            try {
                small_bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);

            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
            }
        }
        return small_bitmap;
    }
    
    /**
     * Shrinks the bitmap so its longer side equals size, keeping the aspect ratio; a square takes
     * the height branch. Example: 1000x600 with size 320 gives new_w 320 and new_h 320*600/1000 =
     * 192. When no side exceeds size, the same bitmap is returned; otherwise the input is recycled
     * and must not be used afterwards.
     */
    public static final Bitmap resizeBitmap(Context context, Bitmap bitmap, int size) {
        int old_w;
        int old_h;
        int new_h;
        int new_w;
        // only shrink when the longer side exceeds the limit
        boolean needsResize = false;
        Bitmap newb = null;
        if ((old_w = bitmap.getWidth()) > (old_h = bitmap.getHeight())) {
            if (old_w > size) {
                needsResize = true;
                new_w = size;
                new_h = (int) (new_w * old_h) / old_w;
            } else {
                new_h = new_w = size;
            }
        } else if (old_h > size) {
            needsResize = true;
            new_h = size;
            new_w = (int) (new_h * old_w) / old_h;
        } else {
            new_h = new_w = size;
        }
        // With a context, the copy is drawn through a scaling canvas into an RGB_565 bitmap;
        // without one, createScaledBitmap does the work.
        if(needsResize && context != null) {
            Matrix m = new Matrix();

            float scalex = (float) new_w / old_w;
            float scaley = (float) new_h / old_h;
            m.setScale(scalex, scaley);
            Rect srcR = new Rect(0, 0, old_w, old_h);
            final RectF dstR = new RectF(0, 0, old_w, old_h);

        final Bitmap.Config config = Bitmap.Config.RGB_565;
            Paint paint = null;

            final Canvas canvas = new Canvas();
            if (m == null || m.isIdentity()) {
                newb = Bitmap.createBitmap(new_w, new_h, config);
                newb.setDensity(bitmap.getDensity());
                canvas.setBitmap(newb);
                canvas.drawBitmap(bitmap, srcR, dstR, paint);
            } else {
                final RectF deviceR = new RectF();
                // Mapping the source-sized dstR through the scale gives the output size. For
                // example, 1000x600 scaled by 0.32 becomes 320x192, which replaces new_w and
                // new_h.
                m.mapRect(deviceR, dstR);
                new_w = Math.round(deviceR.width());
                new_h = Math.round(deviceR.height());
                newb = Bitmap.createBitmap(new_w, new_h, config);
                newb.eraseColor(0);

                paint = new Paint();
                paint.setFilterBitmap(true);
                // setBitmap resets the canvas matrix, so the bitmap is set before the scale.
                canvas.setBitmap(newb);
                canvas.translate(-deviceR.left, -deviceR.top);
                canvas.concat(m);
                
                newb.setDensity(bitmap.getDensity());
                canvas.drawBitmap(bitmap, srcR, dstR, paint);
            }
            ImageUtil.recycleBitmap(bitmap);
        } else if(needsResize){
            newb = Bitmap.createScaledBitmap(bitmap, new_w, new_h, true);
            ImageUtil.recycleBitmap(bitmap);
        } else {
            newb = bitmap;
        }

        return newb;
    }
}
