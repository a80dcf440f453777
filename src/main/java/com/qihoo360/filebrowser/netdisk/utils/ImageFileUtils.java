/*
 * Finds image folders through the MediaStore and decodes, scales and composes image files into
 * thumbnails and folder covers. The folder methods query images grouped by bucket id and build
 * ImageFolderBean entries; getImageFoldersExactly opens a per-bucket cursor through createCursor.
 * Those queries get their filter from whereClause and whereClauseArgs, which must agree on the
 * protected mBucketId. This class never assigns mBucketId, so a getInstance object filters by MIME
 * type only. The decode methods first read only the image bounds, pick an inSampleSize from them,
 * then decode. When a decode returns null or runs out of memory, they retry with coarser sample
 * sizes.
 */
package com.qihoo360.filebrowser.netdisk.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.text.TextUtils;

import com.qihoo360.filebrowser.common.utils.ResUtil;
import com.qihoo360.filebrowser.netdisk.bean.ImageFolderBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageFileUtils {

    /**
     * Content URI of the external image table, used by all three image queries.
     */
    private static final Uri STORAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    // Image MIME types accepted in the media queries.
    private static final String[] ACCEPTABLE_IMAGE_TYPES = new String[]{
            "image/jpeg", "image/png", "image/gif", "image/x-ms-bmp"};
    /**
     * Its four placeholders take the four ACCEPTABLE_IMAGE_TYPES in order; the count must stay
     * equal to that array's length.
     */
    private static final String WHERE_CLAUSE =
            "(mime_type in (?, ?, ?, ?))";
    /**
     * Needs a fifth argument, the bucket id, placed after the four MIME types.
     */
    private static final String WHERE_CLAUSE_WITH_BUCKET_ID =
            "(mime_type in (?, ?, ?, ?)) AND bucket_id = ?";

    /**
     * Gap between cover tiles in dp; getFolderBackgroundBitmap multiplies it by the screen
     * density.
     */
    public static final int Folder_Image_Distance = 4;
    /**
     * Columns of the per-bucket cursor that createCursor returns; readers of that cursor depend on
     * this order.
     */
    static final String[] IMAGE_PROJECTION = new String[]{
            Images.Media.DATA,
            Images.Media.TITLE,
            Images.Media.MIME_TYPE,
            Images.Media.DATE_MODIFIED,
            Images.Media.DATE_ADDED,
    };
    /**
     * Switches whereClause and whereClauseArgs between the MIME-only filter and the bucket filter;
     * the two methods must see the same value.
     */
    protected String mBucketId;
    /**
     * The parentheses are unbalanced on purpose. The string only forms valid SQL once the query
     * builder wraps the selection in its own parentheses, which closes the condition and turns the
     * tail into a GROUP BY on bucket_display_name.
     */
    public static final String GROUP_BY_FILES_FIlTER =
            " media_type =1 or media_type =3) "
                    + " and _size > 0"
                    + " and _data not like '%gallery3d%' "
                    + " group by ( bucket_display_name ";
    /**
     * Per-bucket columns plus the row count of each group, aliased as count; meant for a query
     * grouped like GROUP_BY_FILES_FIlTER.
     */
    public static final String[] PROJECTION_FILES_YULONG_FILTER = new String[]{
            "bucket_display_name",
            "bucket_id",
            "date_modified",
            "_data",
            "count(*) count"};
    /**
     * Counts, within each group, the files whose display name equals cover_for_new_album.jpeg: one
     * for each match, zero otherwise.
     */
    private static final String ALBUM_YULONG_DEFAULT_IMAGE_COUNT = "SUM(" + "CASE WHEN "
            + MediaStore.Images.ImageColumns.DISPLAY_NAME + " = '" + "cover_for_new_album.jpeg"
            + "' THEN 1 ELSE 0 END)";

    /**
     * getImageAndVideoFoldersExactly reads these by index: 1 bucket id, 2 display name, 4 file
     * path and 7 the group's row count.
     */
    public static final String[] ALBUM_PROJECTION_FILES = new String[]{
            "media_type", // 0
            "bucket_id",
            "bucket_display_name",
            "_id",
            "_data",
            "orientation",// 5
            "MAX(datetaken)",
            "COUNT(*) _count",
            ALBUM_YULONG_DEFAULT_IMAGE_COUNT};
    public static final String ALBUM_ORDER_BY_FILES = "MAX(datetaken) DESC";
    /**
     * Once wrapped in the selection's parentheses this reads "(media_type = 1 or media_type = 3)
     * and _size > 0 group by 2, (1)". That groups by column 2 (bucket_id) and column 1
     * (media_type), so one bucket holding both images and videos gives two rows.
     */
    public static final String ALBUM_GROUP_BY_FILES =
            "media_type = 1 or media_type = 3) and _size > 0 group by 2, (1";

    /**
     * Returns a fresh object on every call, so no state is shared between callers.
     */
    public static ImageFileUtils getInstance() {
        return new ImageFileUtils();
    }

    /**
     * Builds a map from bucket id to folder bean, keeping only buckets with at least one non-empty
     * accepted image. The first row seen for a bucket supplies the name and the path. The path is
     * that row's file path (DATA), not a directory. The query has no sort order, so which file
     * that is depends on the provider.
     */
    public HashMap<String, ImageFolderBean> getImageFoldersExactly(Context context, int thumbContentCount) {
        Uri uri = STORAGE_URI.buildUpon()
                .appendQueryParameter("distinct", "true")
                .build();

        // Without mBucketId this returns one row per matching image, and the distinct flag in the
        // URI asks the provider to collapse repeats. The containsKey check below still guards
        // against repeated bucket ids.
        Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(),
                uri,
                new String[]{Images.Media.BUCKET_DISPLAY_NAME, Images.Media.BUCKET_ID,
                        Images.Media.DATE_MODIFIED, Images.Media.DATA},
                whereClause(), whereClauseArgs(), null);
        try {

            HashMap<String, ImageFolderBean> folderList = new HashMap<String, ImageFolderBean>();

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    if (folderList.containsKey(cursor.getString(1))) {
                        continue;
                    }
                    // Probe cursor used only to test that the bucket has images with _size > 0; it
                    // is closed below whichever branch runs.
                    Cursor tmpCursor = createCursor(context, cursor.getString(1));

                    if (tmpCursor != null && tmpCursor.getCount() > 0) {
                        ImageFolderBean folder = new ImageFolderBean();
                        folder.setBucketId(cursor.getString(1));
                        folder.setFolderName(cursor.getString(0));
                        // A second, fresh cursor goes to the bean because the probe is closed
                        // right after. This method does not close the cursor it hands over.
                        folder.setCursor(createCursor(context, cursor.getString(1)), thumbContentCount);
                        folder.setFolderPath(cursor.getString(3));
                        folderList.put(cursor.getString(1), folder);
                    }
                    if (tmpCursor != null) {
                        tmpCursor.close();
                    }
                }
            }
            return folderList;
        } finally {
            // Runs even when building the map throws, so the outer cursor is released on every
            // path.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * MediaStore.Files appeared in API level 11, hence the annotation.
     */
    @TargetApi(11)
    private HashMap<String, ImageFolderBean> getImageAndVideoFoldersExactly(Context context, int thumbContentCount) {
        Uri uri = MediaStore.Files.getContentUri("external");
        // The selection is the GROUP BY trick of ALBUM_GROUP_BY_FILES, and the sort is newest
        // datetaken first.
        Cursor cursor = context.getContentResolver()
                .query(uri, ALBUM_PROJECTION_FILES, ALBUM_GROUP_BY_FILES,
                        null, ALBUM_ORDER_BY_FILES);
        try {

            HashMap<String, ImageFolderBean> folderList = new HashMap<String, ImageFolderBean>();

            if (cursor != null) {
                // Rows are keyed by bucket id, so for a bucket with both images and videos the
                // later row replaces the earlier. With the DESC sort, the media type whose newest
                // datetaken is older wins. Its count covers only that media type.
                while (cursor.moveToNext()) {

                    ImageFolderBean folder = new ImageFolderBean();
                    folder.setBucketId(cursor.getString(1));
                    folder.setFolderName(cursor.getString(2));
                    folder.setFolderPath(cursor.getString(4));
                    folder.setCount(cursor.getInt(7));
                    folderList.put(cursor.getString(1), folder);
                }
            }
            return folderList;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Lists every image bucket row in query order. Unlike getImageFoldersExactly, it neither
     * checks for duplicate ids nor checks that a bucket is non-empty. Each bean gets its own
     * cursor from createCursor, with a thumbnail count of 0.
     */
    public List<ImageFolderBean> getImageFoldersList(Context context) {
        Uri uri = STORAGE_URI.buildUpon()
                .appendQueryParameter("distinct", "true")
                .build();

        Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(),
                uri, new String[]{Images.Media.BUCKET_DISPLAY_NAME,
                        Images.Media.BUCKET_ID}, whereClause(), whereClauseArgs(), null);
        try {

            List<ImageFolderBean> folderList = new ArrayList<ImageFolderBean>();

            while (cursor != null && cursor.moveToNext()) {

                ImageFolderBean folder = new ImageFolderBean();
                folder.setBucketId(cursor.getString(1));
                folder.setFolderName(cursor.getString(0));
                folder.setCursor(createCursor(context, cursor.getString(1)), 0);

                folderList.add(folder);
            }
            return folderList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Opens a cursor over the non-empty accepted images of one bucket, oldest first by sortOrder.
     * The caller owns the cursor and must close it. Arguments are the four MIME types followed by
     * bucketId at index 4, matching the five placeholders.
     */
    public Cursor createCursor(Context context, String bucketId) {

        // Gives "(mime_type in (?, ?, ?, ?)) AND bucket_id = ? and _size > 0 ", which drops
        // zero-length entries.
        String whereClause = WHERE_CLAUSE_WITH_BUCKET_ID + " and " + "_size" + " > 0 ";

        int length = ACCEPTABLE_IMAGE_TYPES.length + 1;
        String[] whereClauseArgs = new String[length];

        System.arraycopy(ACCEPTABLE_IMAGE_TYPES, 0, whereClauseArgs, 0,
                ACCEPTABLE_IMAGE_TYPES.length);
        whereClauseArgs[length - 1] = bucketId;

        Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(),
                STORAGE_URI, IMAGE_PROJECTION, whereClause, whereClauseArgs, sortOrder());

        return cursor;
    }

    /**
     * Must be used together with whereClauseArgs, because the number of placeholders depends on
     * mBucketId in both.
     */
    protected String whereClause() {
        return (mBucketId == null ? WHERE_CLAUSE : WHERE_CLAUSE_WITH_BUCKET_ID);
    }

    protected String[] whereClauseArgs() {

        // With no bucket id this returns the shared static array itself, so callers must not write
        // into it.
        String[] whereClauseArgs = ACCEPTABLE_IMAGE_TYPES;

        if (mBucketId != null) {
            int length = ACCEPTABLE_IMAGE_TYPES.length + 1;
            whereClauseArgs = new String[length];

            System.arraycopy(ACCEPTABLE_IMAGE_TYPES, 0, whereClauseArgs, 0,
                    ACCEPTABLE_IMAGE_TYPES.length);
            whereClauseArgs[length - 1] = mBucketId;
        }
        return whereClauseArgs;
    }

    /**
     * Sorts ascending by capture time, falling back to the modification time when datetaken is
     * null or 0. date_modified is in seconds and datetaken in milliseconds, hence the *1000.
     * Example: datetaken null and date_modified 1000 give a key of 1000000. Ties are then broken
     * by _id and date_modified.
     */
    protected String sortOrder() {

        String sortOrder = " ASC";
        String dateSort = "case ifnull(datetaken,0) when 0 then date_modified*1000 else datetaken end";

        return (dateSort + sortOrder + ", _id" + sortOrder + ", " + Images.Media.DATE_MODIFIED + " ASC");

    }


    /**
     * Draws a square cover holding a 2x2 grid of image tiles. At density 2 the gap is 8 px, each
     * tile is 138 px and the bitmap is 284 px. Tiles sit at (0,0), (146,0), (0,146) and (146,146),
     * so the last one ends exactly at 284. Only the first four paths are used.
     */
    public Bitmap getFolderBackgroundBitmap(Context context, List<String> bitmapList) {

        float density = context.getResources().getDisplayMetrics().density;
        int Image_List_Distance = (int) (Folder_Image_Distance * density);
        int Image_Total_Size = (int) (138 * density) + Image_List_Distance;
        int Image_List_Width = (int) (69 * density);
        int Image_List_Height = (int) (69 * density);
        int Image_Width = Image_List_Width + Image_List_Distance;
        int Image_Height = Image_List_Height + Image_List_Distance;

        // Created outside the try, so an out-of-memory error here reaches the caller instead of
        // being caught below.
        Bitmap bitmap = Bitmap.createBitmap(Image_Total_Size, Image_Total_Size, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            Bitmap defaultBitmap =
                    BitmapFactory.decodeResource(context.getResources(),
                            ResUtil.getResIdByFullName(context,
                                    "R.drawable.coolcloud_netdisk_yl_yunfile_img_default"));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            Bitmap transparentBitmap =
                    Bitmap.createBitmap(Image_List_Width, Image_List_Height, Bitmap.Config.ARGB_8888);
            // Fully transparent tile drawn under each slot, so a slot whose path is empty or fails
            // to decode stays transparent.
            transparentBitmap = Bitmap.createScaledBitmap(transparentBitmap,
                    Image_List_Width, Image_List_Height, false);

            // With no paths, the default drawable is drawn unscaled at the origin and the four
            // tiles are left transparent.
            if (null == bitmapList || bitmapList.size() == 0) {
                canvas.drawBitmap(defaultBitmap, 0, 0, paint);
                canvas.drawBitmap(transparentBitmap, 0, 0, paint);
                canvas.drawBitmap(transparentBitmap, Image_Width, 0, paint);
                canvas.drawBitmap(transparentBitmap, 0, Image_Height, paint);
                canvas.drawBitmap(transparentBitmap, Image_Width, Image_Height, paint);
                return bitmap;

            }

            int size = bitmapList.size();
            // Pads the caller's list with empty strings up to four entries, so the list must be
            // mutable and grows as a side effect. Empty entries leave their tiles blank.
            if (bitmapList.size() < 4) {
                for (int i = 0; i < 4 - size; i++) {
                    bitmapList.add("");
                }
            }

            //first canvas
            if (bitmapList.size() > 0) {
                String path = bitmapList.get(0);
                canvas.drawBitmap(transparentBitmap, 0, 0, paint);
                if (!TextUtils.isEmpty(path)) {
                    // decodeBitmapLocally subsamples toward about 69 px on the longest side.
                    // createScaledBitmap then stretches the result to the exact square tile,
                    // ignoring aspect ratio.
                    Bitmap cursorBmp = decodeBitmapLocally(path);
                    if (cursorBmp != null) {
                        cursorBmp = Bitmap.createScaledBitmap(cursorBmp,
                                Image_List_Width, Image_List_Height, false);
                        canvas.drawBitmap(cursorBmp, 0, 0, paint);
                    }
                }
            }

            //second canvas
            if (bitmapList.size() > 1) {
                String path = bitmapList.get(1);
                canvas.drawBitmap(transparentBitmap, Image_Width, 0, paint);
                if (!TextUtils.isEmpty(path)) {
                    Bitmap cursorBmp = decodeBitmapLocally(path);
                    if (cursorBmp != null) {
                        cursorBmp = Bitmap.createScaledBitmap(cursorBmp,
                                Image_List_Width, Image_List_Height, false);
                        canvas.drawBitmap(cursorBmp, Image_Width, 0, paint);
                    }
                }
            }
            //third canvas
            if (bitmapList.size() > 2) {
                String path = bitmapList.get(2);
                canvas.drawBitmap(transparentBitmap, 0, Image_Height,
                        paint);
                if (!TextUtils.isEmpty(path)) {
                    Bitmap cursorBmp = decodeBitmapLocally(path);
                    if (cursorBmp != null) {
                        cursorBmp = Bitmap.createScaledBitmap(cursorBmp,
                                Image_List_Width, Image_List_Height, false);
                        canvas.drawBitmap(cursorBmp, 0, Image_Height,
                                paint);
                    }
                }
            }
            // fourth canvas
            if (bitmapList.size() > 3) {
                String path = bitmapList.get(3);

                canvas.drawBitmap(transparentBitmap, Image_Width, Image_Height, paint);

                if (!TextUtils.isEmpty(path)) {
                    Bitmap cursorBmp = decodeBitmapLocally(path);
                    if (cursorBmp != null) {
                        cursorBmp = Bitmap.createScaledBitmap(cursorBmp,
                                Image_List_Width, Image_List_Height, false);
                        canvas.drawBitmap(cursorBmp, Image_Width, Image_Height, paint);
                    }
                }
            }
        } catch (OutOfMemoryError error) {
            // After an out-of-memory error the partly drawn bitmap is still returned.
            error.printStackTrace();
        }
        if (null != bitmap) {
            // Logs the caller's class name and line by reading the stack frame at index 2.
            Logs.d(Thread.currentThread().getStackTrace()[2]
                    .getClassName() + Thread.currentThread().getStackTrace()[2].getLineNumber() + " bitmap :" + bitmap.toString());
        }
        return bitmap;
    }


    /**
     * Returns a copy of the image with corners rounded by a 5 px radius. The input is recycled in
     * finally on every path, so callers must not touch it afterwards. Returns null for null input,
     * or whatever was drawn if an exception occurs midway.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap cursorBmp) {
        Bitmap circleBitmap = null;
        if (cursorBmp == null)
            return null;
        try {
            circleBitmap = Bitmap.createBitmap(cursorBmp.getWidth(), cursorBmp.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(circleBitmap);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, cursorBmp.getWidth(), cursorBmp.getHeight());
            RectF rectF = new RectF(rect);
            float roundPx = 5;
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);
            // The opaque rounded rectangle acts as a mask: with SRC_IN below, the source shows
            // only where this shape was painted.
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(cursorBmp, rect, rect, paint);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursorBmp != null) {
                cursorBmp.recycle();
            }
        }


        return circleBitmap;
    }

    /**
     * Decodes the whole file at full size with no sampling. Returns null for an empty path, a
     * missing file, a decode failure or an out-of-memory error.
     */
    private Bitmap decodeBitmap(String path) {
        if (TextUtils.isEmpty(path))
            return null;
        Bitmap bitmap = null;
        File file = new File(path);
        if (file == null || !file.exists())
            return null;
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            if (is == null)
                return null;
            bitmap = BitmapFactory.decodeStream(is);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            return null;
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A decode that failed or produced a recycled bitmap is reported as null.
        if (bitmap == null || bitmap.isRecycled())
            return null;

        return bitmap;
    }

    /**
     * Decodes a small preview whose longest side is reduced toward 69 px, for the cover tiles. Up
     * to three attempts run: the computed sample size, then double that, then a fixed 16. Each
     * runs only if the previous one left bmp null. Errors are caught, so the result is null when
     * all attempts fail.
     */
    public Bitmap decodeBitmapLocally(String path) {
        if (TextUtils.isEmpty(path))
            return null;

        Bitmap bmp = null;
        BitmapFactory.Options mOptions = new BitmapFactory.Options();
        int ratio = 1;
        boolean is_error = false;
        Bitmap test = null;
        try {
            mOptions.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only the size fields are filled in; no pixels are
            // allocated.
            BitmapFactory.decodeFile(path, mOptions);
            int w = mOptions.outWidth;
            int h = mOptions.outHeight;
            int rate = 69;
            int MAX = Math.max(w, h);
            if (MAX > rate) {
                // Integer division: a 4000x3000 image gives 4000 / 69 = 57. An image of 69 px or
                // less, or one whose size is not known, decodes at sample size 1.
                ratio = (int) (MAX / rate);
                mOptions.inSampleSize = ratio;
            } else {
                mOptions.inSampleSize = 1;
            }
            mOptions.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeFile(path, mOptions);
        } catch (Exception e) {
            is_error = true;
            e.printStackTrace();
        } catch (OutOfMemoryError err) {
            is_error = true;
            err.printStackTrace();
        } finally {
            try {
                if (is_error) {
                    if (test != null && !test.isRecycled())
                        test.recycle();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        if (null == bmp) {
            is_error = false;
            test = null;
            try {
                // Second attempt doubles the sample size, e.g. 57 becomes 114, or 1 becomes 2 when
                // no reduction was computed.
                ratio = ratio * 2;
                mOptions.inSampleSize = ratio;
                mOptions.inJustDecodeBounds = false;
                bmp = BitmapFactory.decodeFile(path, mOptions);
            } catch (Exception e) {
                is_error = true;
                e.printStackTrace();
            } catch (OutOfMemoryError err) {
                is_error = true;
                err.printStackTrace();
            } finally {
                try {
                    if (is_error) {
                        if (test != null && !test.isRecycled())
                            test.recycle();
                    }
                } catch (Exception e3) {
                    e3.printStackTrace();
                }

            }
        }

        if (null == bmp) {
            is_error = false;
            test = null;
            try {
                // Last attempt uses a fixed 16 whatever the earlier ratio was.
                ratio = 16;
                mOptions.inSampleSize = ratio;
                mOptions.inJustDecodeBounds = false;
                bmp = BitmapFactory.decodeFile(path, mOptions);
            } catch (Exception e) {
                is_error = true;
                e.printStackTrace();
            } catch (OutOfMemoryError err) {
                is_error = true;
                err.printStackTrace();
            } finally {
                try {
                    if (is_error) {
                        if (test != null && !test.isRecycled())
                            test.recycle();
                    }
                } catch (Exception e3) {
                    e3.printStackTrace();
                }

            }
        }
        return bmp;
    }

    /**
     * Picks the sample size from the file's byte length rather than its pixel size, using decimal
     * thresholds. Examples: 2.5 MB gives factor 20 and ratio 5. 1.5 MB gives 100 - 80*0.75 = 40
     * and ratio 2. 600 KB gives 100 - 70*0.3 = 79 and ratio 1. A file of 200 KB or less keeps 90
     * and ratio 1. A single retry at twice the ratio follows when the first decode yields null.
     */
    public Bitmap decodeBitmapLocallyBySize(String path) {
        if (TextUtils.isEmpty(path))
            return null;

        Bitmap bmp = null;
        BitmapFactory.Options mOptions = new BitmapFactory.Options();
        int ratio = 1;
        boolean is_error = false;
        Bitmap test = null;
        try {
            mOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, mOptions);
            File file = new File(path);
            int qualityFactor = 90;
            // A missing file has length 0, falls through to factor 90 and is decoded at sample
            // size 1, which then yields null.
            long length = file.length();
            if (length > 2 * 1000 * 1000)
                qualityFactor = 20;
            else if (length > 1 * 1000 * 1000)
                qualityFactor = (int) (100 - 80 * (length / (double) (2 * 1000 * 1000)));
            else if (length > 500 * 1000)
                qualityFactor = (int) (100 - 70 * (length / (double) (2 * 1000 * 1000)));
            else if (length > 200 * 1000)
                qualityFactor = (int) (100 - 60 * (length / (double) (2 * 1000 * 1000)));

            if (qualityFactor > 100)
                qualityFactor = 100;

            // Every branch above keeps the factor at 20 or more, so this division never divides by
            // zero and the ratio lies between 1 and 5.
            ratio = 100 / qualityFactor;

            mOptions.inSampleSize = ratio;
            if (ratio <= 0) {
                mOptions.inSampleSize = 1;
            }

            mOptions.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeFile(path, mOptions);
        } catch (Exception e) {
            is_error = true;
            e.printStackTrace();
        } catch (OutOfMemoryError err) {
            is_error = true;
            err.printStackTrace();
        } finally {
            try {
                if (is_error) {
                    if (test != null && !test.isRecycled())
                        test.recycle();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        if (null == bmp) {
            is_error = false;
            test = null;
            try {
                // The retry doubles the ratio, e.g. 2 to 4; the else branch covers a non-positive
                // ratio.
                if (ratio > 0)
                    ratio = ratio * 2;
                else
                    ratio = 4;
                mOptions.inSampleSize = ratio;
                mOptions.inJustDecodeBounds = false;
                bmp = BitmapFactory.decodeFile(path, mOptions);
            } catch (Exception e) {
                is_error = true;
                e.printStackTrace();
            } catch (OutOfMemoryError err) {
                is_error = true;
                err.printStackTrace();
            } finally {
                try {
                    if (is_error) {
                        if (test != null && !test.isRecycled())
                            test.recycle();
                    }
                } catch (Exception e3) {
                    e3.printStackTrace();
                }

            }
        }

        return bmp;
    }

    /**
     * Returns a centered square crop, subsampled so its side is at least target_size and under
     * twice it. Example: 4000x3000 with target 100 gives s = 3000 and x = 500. 3000 / 100 = 30,
     * whose highest one bit is 16, so the sample size is 16. The crop is then 187 px starting at x
     * = 31. The result is not scaled to exactly target_size.
     */
    public Bitmap getIcon(String path, int target_size) {
        if (TextUtils.isEmpty(path))
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int w = options.outWidth;
        int h = options.outHeight;
        // The shorter side sets the square; the offsets center it along the longer side.
        int s = Math.min(w, h);
        int size = target_size;
        int x = 0, y = 0;
        if (h > w) {
            y = (h - w) / 2;
        } else if (h < w) {
            x = (w - h) / 2;
        }
        if (s > size) {
            // s / size sits outside the try, so target_size must be positive whenever the image is
            // larger than it.
            int ratio = Integer.highestOneBit(s / size);
            options.inSampleSize = ratio;
            size = (int) (s / ratio);
            // Offsets are divided by the same ratio so they refer to positions in the subsampled
            // bitmap.
            y = y / ratio;
            x = x / ratio;

        } else {
            options.inSampleSize = 1;
        }
        options.inJustDecodeBounds = false;
        options.inScaled = true;
        Bitmap bitmap = null;
        try {
            Bitmap source = BitmapFactory.decodeFile(path, options);
            // A crop falling outside the decoded bitmap throws, which the catch turns into a null
            // result.
            if (source != null)
                bitmap = Bitmap.createBitmap(source, x, y, size, size, null, false);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Decodes the file and resizes it to exactly width x height, stretching if the aspect ratios
     * differ. The sample size compares the longest side only with width, e.g. 3000x2000 to 300
     * wide gives 10. After the first try, up to four more follow at twice that ratio, then a last
     * one at sample size 64 in RGB_565. Returns null if every attempt fails.
     */
    public Bitmap zoomImage(String path, int width, int height) {
        if (TextUtils.isEmpty(path))
            return null;
        if (width <= 0 || height <= 0)
            return null;
        Bitmap reBitmap = null;
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        Bitmap test = null;
        int ratio = 1;
        try {
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);

            int w = opts.outWidth;
            int h = opts.outHeight;
            int MAX = Math.max(w, h);
            if (MAX > width) {
                ratio = (int) (MAX / width);
                opts.inSampleSize = ratio;
            } else {
                opts.inSampleSize = 1;
            }
            opts.inJustDecodeBounds = false;

            opts.outWidth = width;
            opts.outHeight = height;

            // A failed decode returns null, and the getWidth call then throws a
            // NullPointerException. The catch turns that into a null result and moves on to the
            // retries.
            test = BitmapFactory.decodeFile(path, opts);
            int test_width = test.getWidth();
            int test_height = test.getHeight();
            int newWidth = width;
            int newHeight = height;
            Matrix matrix = new Matrix();
            float scaleWidth = ((float) newWidth) / test_width;
            float scaleHeight = ((float) newHeight) / test_height;
            matrix.postScale(scaleWidth, scaleHeight);
            // With filtering on, the scale is applied as one resample; the result may be the
            // decoded bitmap itself, which the finally below checks for.
            Bitmap resizedBitmap = Bitmap.createBitmap(test, 0, 0, test_width, test_height, matrix, true);
            reBitmap = resizedBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
        } finally {
            try {
                // the decoded source is always released unless it is the result itself
                if (test != null && test != reBitmap && !test.isRecycled())
                    test.recycle();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        if (ratio < 1)
            ratio = 1;
        // Each pass runs only while no bitmap has been produced, at most four times, each with
        // inSampleSize = ratio * 2 (20 in the 3000 px example).
        for (int i = 1; reBitmap == null && i < 5; i++) {
            test = null;
            try {
                opts.inSampleSize = ratio * 2;
                opts.inJustDecodeBounds = false;
                opts.outWidth = width;
                opts.outHeight = height;

                test = BitmapFactory.decodeFile(path, opts);
                int test_width = test.getWidth();
                int test_height = test.getHeight();
                int newWidth = width;
                int newHeight = height;
                Matrix matrix = new Matrix();
                float scaleWidth = ((float) newWidth) / test_width;
                float scaleHeight = ((float) newHeight) / test_height;
                matrix.postScale(scaleWidth, scaleHeight);
                Bitmap resizedBitmap = Bitmap.createBitmap(test, 0, 0, test_width, test_height, matrix, true);

                reBitmap = resizedBitmap;
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError err) {
                err.printStackTrace();
            } finally {
                try {
                    if (test != null && test != reBitmap && !test.isRecycled())
                        test.recycle();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

            }
        }

        if (null == reBitmap) {
            test = null;
            try {
                ratio = 64;
                opts.inSampleSize = ratio;
                opts.inJustDecodeBounds = false;

                // Halves memory per pixel for the last attempt; this setting stays on the options
                // object from here on.
                opts.inPreferredConfig = Bitmap.Config.RGB_565;

                opts.outWidth = width;
                opts.outHeight = height;

                test = BitmapFactory.decodeFile(path, opts);
                int test_width = test.getWidth();
                int test_height = test.getHeight();
                int newWidth = width;
                int newHeight = height;
                Matrix matrix = new Matrix();
                float scaleWidth = ((float) newWidth) / test_width;
                float scaleHeight = ((float) newHeight) / test_height;
                matrix.postScale(scaleWidth, scaleHeight);
                Bitmap resizedBitmap = Bitmap.createBitmap(test, 0, 0, test_width, test_height, matrix, true);

                reBitmap = resizedBitmap;
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError err) {
                err.printStackTrace();
            } finally {
                try {
                    if (test != null && test != reBitmap && !test.isRecycled())
                        test.recycle();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

            }
        }

        return reBitmap;
    }

    /**
     * Uses the same sampling and retry sequence as zoomImage(String, int, int) but returns the
     * decoded bitmap unresized. Its size is about the original divided by the sample size, e.g.
     * 3000x2000 at ratio 10 gives about 300x200, not width x height.
     */
    public Bitmap zoomImageWithoutScale(String path, int width, int height) {
        if (TextUtils.isEmpty(path))
            return null;
        if (width <= 0 || height <= 0)
            return null;
        Bitmap reBitmap = null;
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        int ratio = 1;
        try {
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);

            int w = opts.outWidth;
            int h = opts.outHeight;
            int MAX = Math.max(w, h);
            if (MAX > width) {
                ratio = (int) (MAX / width);
                opts.inSampleSize = ratio;
            } else {
                opts.inSampleSize = 1;
            }
            opts.inJustDecodeBounds = false;

            opts.outWidth = width;
            opts.outHeight = height;

            // A null decode throws nothing here, so reBitmap simply stays null and the retry loop
            // runs.
            reBitmap = BitmapFactory.decodeFile(path, opts);

        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
        }

        if (ratio < 1)
            ratio = 1;
        for (int i = 1; reBitmap == null && i < 5; i++) {
            try {
                opts.inSampleSize = ratio * 2;
                opts.inJustDecodeBounds = false;
                opts.outWidth = width;
                opts.outHeight = height;

                reBitmap = BitmapFactory.decodeFile(path, opts);

            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError err) {
                err.printStackTrace();
            }
        }

        if (null == reBitmap) {
            try {
                ratio = 64;
                opts.inSampleSize = ratio;
                opts.inJustDecodeBounds = false;

                opts.inPreferredConfig = Bitmap.Config.RGB_565;

                opts.outWidth = width;
                opts.outHeight = height;

                reBitmap = BitmapFactory.decodeFile(path, opts);

            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError err) {
                err.printStackTrace();
            }
        }

        return reBitmap;
    }

    /**
     * Resizes the file to width x height and stamps the uploaded icon on it. The intermediate
     * bitmap is always recycled in finally, since only the composed copy is returned. Returns null
     * if the resize fails.
     */
    public Bitmap zoomUploadedImage(Context context, String path, int width, int height) {
        Bitmap bitmap = null;

        Bitmap resultbmp = null;
        try {
            bitmap = zoomImage(path, width, height);
            if (bitmap != null) {
                resultbmp = addUploadedFlagToImg(context, bitmap, width, height);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
        }

        return resultbmp;
    }

    /**
     * Copies the source onto a new newWidth x newHeight bitmap and draws the uploaded icon in the
     * source's bottom-right corner. Example: a 300x300 source with a 40x40 icon places the icon at
     * (260, 260). The source is not recycled here.
     */
    public Bitmap addUploadedFlagToImg(Context context, Bitmap sourcebmp, int newWidth, int newHeight) {
        Bitmap emptybitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(emptybitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        Bitmap defaultBitmap =
                BitmapFactory.decodeResource(context.getResources(),
                        ResUtil.getResIdByFullName(context,
                                "R.drawable.coolcloud_netdisk_icon_uploaded"));
        canvas.drawBitmap(sourcebmp, 0, 0, paint);
        // Offsets come from the source size, not the canvas size, so the icon lines up with the
        // source even if the two differ.
        int destwidth = sourcebmp.getWidth() - defaultBitmap.getWidth();
        int destheight = sourcebmp.getHeight() - defaultBitmap.getHeight();
        canvas.drawBitmap(defaultBitmap, destwidth, destheight, paint);

        return emptybitmap;

    }

    /**
     * Draws the original unscaled at the origin onto a new width x height canvas, so a larger
     * original is cropped. RGB_565 has no alpha channel, so transparency in the original is lost.
     */
    public static Bitmap toGrayscale(Bitmap bmpOriginal, int width, int height) {
        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // zero saturation renders the image in grayscale
        cm.setSaturation(0.0f);

        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);
        return bmpGrayscale;

    }

    /**
     * Scales a bitmap to exactly newWidth x newHeight, without keeping the aspect ratio. The input
     * is recycled in finally unless it is returned as the result, including after an exception, so
     * callers must stop using it. Returns null for null input or a non-positive size.
     */
    public Bitmap zoomImage(Bitmap bgimage, int newWidth, int newHeight) {
        Bitmap resultbmp = null;
        if (bgimage == null || newWidth <= 0 || newHeight <= 0) {
            return null;
        }
        try {
            int width = bgimage.getWidth();
            int height = bgimage.getHeight();
            // 创建操作图片用的 matrix 对象
            Matrix matrix = new Matrix();
            // 计算缩放率，新尺寸除原始尺寸
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            // 缩放图片动作
            matrix.postScale(scaleWidth, scaleHeight);
            resultbmp = Bitmap.createBitmap(bgimage, 0, 0, width, height, matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The identity check keeps the returned bitmap alive when no new bitmap was created.
            if (bgimage != null && bgimage != resultbmp && !bgimage.isRecycled())
                bgimage.recycle();
        }
        return resultbmp;
    }
}
