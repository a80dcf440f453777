/*
 * Describes one shared file as a transfer record: the wrapped file info plus direction (send or
 * receive), status, progress and timestamp. Its cache key and hash both come from the file's ID.
 */
package com.qihoo360.groupshare.core;

import com.dalbemex.nio.dao.NioFileInfo;
import com.qihoo360.feichuan.business.media.model.CacheInfo;

public class ShareItem implements CacheInfo {


    public static final int TYPE_SEND = 100;
    public static final int TYPE_RECEIVE = 102;

    public static final int STATUS_SUCCESS = 201;
    public static final int STATUS_FAIL = 202;
    public static final int STATUS_CANCEL = 203;
    public static final int STATUS_DOING = 204;

    public static final int FILE_TYPE_APK = 301;
    public static final int FILE_TYPE_PICTURE = 302;
    public static final int FILE_TYPE_MUSIC = 303;
    public static final int FILE_TYPE_VIDEO = 304;
    public static final int FILE_TYPE_CONTACT = 305;
    public static final int FILE_TYPE_DOC = 306;
    public static final int FILE_TYPE_FILE = 307;

    public final NioFileInfo mFileInfo;
    public long mTimestamp;
    public int mStatus;
    public int mType;
    public int mProgress;

    public ShareItem(NioFileInfo fileInfo, int type, long timestamp) {
        mFileInfo = fileInfo;
        mType = type;
        mTimestamp = timestamp;
    }


    @Override
    public String getCacheKey() {
        // The cache key is the decimal text of fileID, so items for the same file share one cache
        // entry.
        return String.valueOf(mFileInfo.fileID);
    }

    @Override
    public boolean equals(Object o) {
        if (this.mFileInfo.equals(((ShareItem) o).mFileInfo) == true) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit fileID into an int by XORing its high half into its low half; e.g.
        // fileID 0x100000002 gives 1 ^ 2 = 3.
        return (int) (mFileInfo.fileID ^ (mFileInfo.fileID >>> 32));
    }
}
