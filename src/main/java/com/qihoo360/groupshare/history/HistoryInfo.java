/*
 * Holds one transfer-history record and builds it either field by field or from a ShareItem,
 * taking the receive-side or send-side path and thumbnail according to mType. When the item's file
 * type is 0, the type is inferred from the path's extension. Callers read the preferred thumbnail,
 * a formatted time and a default icon from the record. Records sort by mTime and compare equal by
 * mId. generateCacheKey must run before getCacheKey, which otherwise returns null.
 */
package com.qihoo360.groupshare.history;

import android.text.TextUtils;

import com.dalbemex.nio.dao.NioFileInfo;
import com.qihoo360.groupshare.R;
import com.qihoo360.feichuan.business.media.model.CacheInfo;
import com.qihoo360.feichuan.business.media.model.cache.Utils;
import com.qihoo360.groupshare.core.ShareItem;
import com.qihoo360.groupshare.utils.FileUtils;
import com.qihoo360.groupshare.utils.MimeTypeUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryInfo implements Comparable<HistoryInfo>, CacheInfo {
    /**
     * Defaults to -1 until set; equals and hashCode use only this field, so two records that both
     * still hold -1 and have a path compare equal.
     */
    public long mId = -1;
    public long mSystemId = -1;
    public boolean mShouldDelete = true;
    public String mName;
    public String mPath;
    public long mSize;
    public int mType = 100;
    public int mFileType = 307;
    public String mThumbPath;
    // 系统缩略图路径
    public String mSystemThumbPath = "";
    public boolean mIsSystemThumbnail = false;
    public long mTime = System.currentTimeMillis();
    public String mCacheKey;

    public HistoryInfo() {
    }

    public HistoryInfo(ShareItem shareItem) {
        mType = shareItem.mType;
        NioFileInfo fileInfo = shareItem.mFileInfo;
        mName = fileInfo.fileDisplayName;
        // For any mType other than 102 or 100, mPath and mThumbPath stay null.
        if (mType == 102) {
            // 接收的文件：使用接收端的路径与文件名
            mPath = fileInfo.receiveFileFullPath;
            // Only .apk receive names go through FileUtils.getDisplayName with the sender's
            // display name; any other receive name is used as it is.
            if (fileInfo.receiveFileName.endsWith(".apk")) {
                mName = FileUtils.getDisplayName(fileInfo.receiveFileName, fileInfo.fileDisplayName);
            } else {
                mName = fileInfo.receiveFileName;
            }
            mThumbPath = fileInfo.receiveFileThumbnail;
        } else if (mType == 100) {
            mPath = fileInfo.sendFileFullPath;
            mThumbPath = fileInfo.sendFileThumbnail;
        }
        mSize = fileInfo.fileSize;
        mFileType = fileInfo.fileType;
        // Only a 0 type from the ShareItem is replaced, for example by 304 when MimeTypeUtils puts
        // the path's extension in VIDEO; any nonzero type is kept.
        if (mFileType == 0) {
            // 未知类型时按扩展名推断
            MimeTypeUtils.MimeType.Category category = MimeTypeUtils.getCategory(FileUtils.getExtensionName(mPath));
            switch (category) {
                case APK:
                    mFileType = 301;
                    break;
                case VIDEO:
                    mFileType = 304;
                    break;
                case AUDIO:
                    mFileType = 303;
                    break;
                case IMAGE:
                    mFileType = 302;
                    break;
                case DOCUMENT:
                    mFileType = 306;
                    break;
                case OTHER:
                default:
                    mFileType = 307;
            }
        }
    }

    public String getName() {
        // mName must be set before this is called; surrounding whitespace is stripped on every
        // read, not on store.
        return mName.trim();
    }

    public void setName(String name) {
        // Cuts at the first ".apk", so "game.apk" becomes "game" and "a.apk.apk" becomes "a".
        if (name.endsWith(".apk")) {
            int index = name.indexOf(".apk");
            name = name.substring(0, index);
        }
        mName = name;
    }

    /**
     * Sets mIsSystemThumbnail as a side effect, so the flag is only current after this call. The
     * system path wins only when it is non-empty and the file exists; otherwise mThumbPath is
     * returned, which may be null.
     */
    public String getProrityThumbPath() {
        if (!TextUtils.isEmpty(mSystemThumbPath)) {
            File file = new File(mSystemThumbPath);
            if (file.exists()) {
                mIsSystemThumbnail = true;
                return mSystemThumbPath;
            }
        }
        mIsSystemThumbnail = false;
        return mThumbPath;
    }

    public String getFormatTime(SimpleDateFormat dfs) {
        return dfs.format(new Date(mTime));
    }

    @Override
    public int compareTo(HistoryInfo another) {
        // Ascending by mTime, so older records sort first.
        return Long.compare(mTime, another.mTime);
    }

    @Override
    public boolean equals(Object o) {
        // False whenever this record has no path, even when compared with itself.
        return !(mPath == null || o == null) && mId == ((HistoryInfo) o).mId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit mId into an int, consistent with equals using only mId.
        return (int) (mId ^ (mId >>> 32));
    }

    public void generateCacheKey() {
        // 使用文件路径的哈希，无路径时使用时间
        if (!TextUtils.isEmpty(mPath)) {
            // Records with the same path share a key.
            mCacheKey = Utils.hashKeyForDisk(mPath);
        } else {
            // Without a path the key is mTime as a decimal string, so two pathless records with
            // the same mTime collide.
            mCacheKey = "" + mTime;
        }
    }

    @Override
    public String getCacheKey() {
        return mCacheKey;
    }

    public int getDefaultIcon() {
        int defaultIcon = R.drawable.qihoo_fc_explorer_unknown;
        // Codes not listed here, including the 307 default, keep the unknown icon.
        switch (mFileType) {
            case 301:
                defaultIcon = R.drawable.qihoo_fc_explorer_default_fileicon;
                break;
            case 302:
                defaultIcon = R.drawable.qihoo_fc_ems_photo;
                break;
            case 303:
                defaultIcon = R.drawable.qihoo_fc_ring_play;
                break;
            case 304:
                defaultIcon = R.drawable.qihoo_fc_ems_video;
                break;
            case 306:
                defaultIcon = R.drawable.qihoo_fc_explorer_file_doc;
                break;
        }
        return defaultIcon;
    }
}
