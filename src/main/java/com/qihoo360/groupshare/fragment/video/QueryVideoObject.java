/*
 * Holds a query id and the video list that QueryVideoThread fills in and posts back through its
 * handler.
 */
package com.qihoo360.groupshare.fragment.video;

import com.qihoo360.feichuan.business.media.model.cache.ThumbnailInfo;

import java.util.List;

public class QueryVideoObject {
	public final long mQueryId; 
	public List<ThumbnailInfo> mList;

	public QueryVideoObject(long queryId) {
		mQueryId = queryId;
	}
}
