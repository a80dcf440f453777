/*
 * Describes one picture query, either the album list or one bucket's images with optional paging.
 * It carries the resulting ThumbnailInfo list back to the handler once a query thread fills
 * mThumbnailInfo.
 */
package com.qihoo360.groupshare.fragment.picture;

import com.qihoo360.feichuan.business.media.model.cache.ThumbnailInfo;

import java.util.List;

public class QueryPictureObject {

    /**
     * 图片库
     */
	public static final int QUERY_TYPE_ALBUM = 1;
	/**
	 * 图片
	 */
	public static final int QUERY_TYPE_IMAGE = 2;
	public final long mQueryId;			// 查询id
	public final int mQueryType;		// 查询类型
	public final long mBucketId;		// 图片所属文件夹id
	public final int mCount;			// 最多查询条数
	public final int mOffset;			// 跳过的条数
	public List<ThumbnailInfo> mThumbnailInfo;

    /**
     * @param queryType 查询类型（图片、图片库）
     */
	public QueryPictureObject(long queryId, int queryType, long bucketId) {
		// Count -1 and offset 0 add neither a limit nor an offset to the image query.
		this(queryId, queryType, bucketId, -1, 0);
	}

	public QueryPictureObject(long queryId, int queryType, long bucketId, int count, int offset) {
        mQueryId = queryId;
        mQueryType = queryType;
        mBucketId = bucketId;
        mCount = count;
        mOffset = offset;
	}
}
