/*
 * Holds one image folder's data built from an Android MediaStore image cursor. setCursor stores
 * the cursor, records its row count, collects preview paths from the last rows and keeps the
 * largest DATE_MODIFIED it reads. getCursor(Context) creates a cursor lazily through
 * ImageFileUtils when none is held and a bucket id is set. getSubImages and getSubImagesBean later
 * re-read that same cursor from its first row into a path list or an ImageInfoBean list. The
 * cursor is state owned by this object: close releases it and clears the field, and after that
 * both list methods return empty lists until a cursor is set or created again.
 */
package com.qihoo360.filebrowser.netdisk.bean;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo360.filebrowser.netdisk.utils.ImageFileUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageFolderBean {

    /**
     * Row count of the cursor last given to setCursor, or whatever setCount stored.
     */
    private int count;
    private String bucketId;
    private String folderName;
    private String folderPath;
    /**
     * setCursor appends to this list without clearing it, so its limit check also counts paths
     * already in the list.
     */
    private List<String> thumbList = new ArrayList<String>(4);
    private Cursor cursor;
    /**
     * Largest DATE_MODIFIED read so far; setCursor only ever raises it, so a value from setTime
     * acts as a floor.
     */
    private long mTime = 0;
    private List<String> subImage = new ArrayList<String>();

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Creates a cursor only when none is held and bucketId is non-empty; otherwise returns the
     * held cursor, which may be null. After close the next call creates a new one.
     */
    public Cursor getCursor(Context context) {
        if (cursor == null && !TextUtils.isEmpty(bucketId)) {
            cursor = ImageFileUtils.getInstance().createCursor(context,
                    bucketId);
        }
        return cursor;
    }

    public void setCursor(Cursor cursor, int thumbCount) {
        // Preview limit: one path when thumbCount is 1, four for any other value.
        int COUNTLIMIT = 4;
        if (thumbCount == 1) {
            COUNTLIMIT = 1;
        }
        this.cursor = cursor;
        if (this.cursor == null || this.cursor.isClosed()) {
            return;
        }
        if (this.cursor.isFirst()) {
            this.cursor.moveToFirst();
        }
        // count is recorded before the walk, so it holds the full row count even when the walk
        // stops early.
        count = this.cursor.getCount();
        // Walk from the last row backwards, collecting thumbnails and the newest modification time
        for (int position = count - 1; position >= 0; position--) {
            String imagePath = "";
            // If the move fails, imagePath stays empty and the break below ends the walk.
            if (cursor.moveToPosition(position)) {
                imagePath = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA));
            }
            long dateModified = cursor.getLong(cursor
                    .getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED));
            // The time check runs before the empty-path break, so the row that stops the walk
            // still counts toward mTime.
            if (dateModified > mTime) {
                mTime = dateModified;
            }
            // An empty path ends the walk, so rows with lower indexes are neither previewed nor
            // checked for a newer time.
            if (TextUtils.isEmpty(imagePath)) {
                break;
            }
            thumbList.add(imagePath);
            // Example: 10 rows and a limit of 4 visit rows 9, 8, 7 and 6 and then stop, leaving
            // four paths, last row first.
            if (thumbList.size() >= COUNTLIMIT) {
                break;
            }
        }
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        this.mTime = time;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<String> getThumbList() {
        return thumbList;
    }

    public void setThumbList(List<String> thumbList) {
        this.thumbList = thumbList;
    }

    /**
     * Clearing the field lets getCursor(Context) build a fresh cursor later; any exception from
     * close is only printed.
     */
    public void close() {
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new list on each call, with the paths in cursor row order; the cursor is left on
     * its last row.
     */
    public List<String> getSubImages() {
        List<String> subImage = new ArrayList<String>();
        if (cursor == null || cursor.isClosed()) {
            return subImage;
        }
        // Rewinding makes repeated calls start from the first row, even after an earlier walk left
        // the cursor at the end.
        if (!cursor.isFirst()) {
            cursor.moveToFirst();
        }
        String localpath = null;
        do {
            localpath = null;
            // A row whose read throws is skipped without logging, and so is a row with an empty
            // path.
            try {
                localpath = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA));
            } catch (Exception e) {
            }
            if (!TextUtils.isEmpty(localpath)) {
                subImage.add(localpath);
            }
        } while (cursor.moveToNext());

        return subImage;
    }

    /**
     * Same walk as getSubImages, but each entry also carries the DATE_ADDED value.
     */
    public List<ImageInfoBean> getSubImagesBean() {
        List<ImageInfoBean> subImage = new ArrayList<ImageInfoBean>();
        if (cursor == null || cursor.isClosed()) {
            return subImage;
        }
        if (!cursor.isFirst()) {
            cursor.moveToFirst();
        }
        do {
            ImageInfoBean imageInfoBean = new ImageInfoBean();
            try {
                imageInfoBean.localPath = (cursor
                        .getString(cursor
                                .getColumnIndex(MediaStore.Images.Media.DATA)));
                // If the path read throws, this line is skipped and the entry is dropped below,
                // because its localPath stays empty.
                imageInfoBean.addedDate = (cursor
                        .getLong(cursor
                                .getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED)));
            } catch (Exception e) {
                Log.e("getSubImagesBean", e.getLocalizedMessage());
            }
            if (!TextUtils.isEmpty(imageInfoBean.localPath)) {
                subImage.add(imageInfoBean);
            }
        } while (cursor.moveToNext());

        return subImage;
    }

    /**
     * Plain holder pairing a file name with a modification time; nothing in this class sets or
     * reads it.
     */
    public static class FileTime {
        private String fileName;
        private long dateModified;

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public long getDateModified() {
            return dateModified;
        }

        public void setDateModified(long dateModified) {
            this.dateModified = dateModified;
        }

    }

}
