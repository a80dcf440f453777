/*
 * Carries one request to HistoryThread and its result back. The final fields fix the paging
 * window, the record kind, the file type and whether rows, and optionally files, are deleted. The
 * list, hasMore and total-size fields are filled by the caller or by the thread.
 */
package com.qihoo360.groupshare.history;

import com.qihoo360.groupshare.core.ShareItem;

import java.util.List;

public class HistoryObject {
    public final long mQueryId;
    public final int mLimit;
    public final int mOffset;
    public final int mType;
    public final int mFileType;
    public final boolean mIsDeleteOperation;
    public final boolean mIsDeleteFile;
    public List<HistoryInfo> mList;
    public List<ShareItem> mShareItemList;
    public boolean mHasMore;
    public long mAllSize;

    /**
     * Builds a plain query that deletes nothing.
     */
    public HistoryObject(long queryId, int limit, int offset, int type, int fileType) {
        this(queryId, limit, offset, type, fileType, false, false);
    }

    public HistoryObject(long queryId, int limit, int offset, int type, int fileType,
            boolean isDeleteOperation, boolean isDeleteFile) {
        mQueryId = queryId;
        mLimit = limit;
        mOffset = offset;
        mType = type;
        mFileType = fileType;
        mIsDeleteOperation = isDeleteOperation;
        mIsDeleteFile = isDeleteFile;
    }
}
