/*
 * Carries a scan's query id together with the list the scan produced.
 */
package com.qihoo360.groupshare.fragment.file;

import java.util.List;

public class QueryFileObject {
	public List<FileItem> mList;	//查询的结果
	public final long mQueryId;		//查询ID
	public QueryFileObject(long id) {
		mQueryId = id;
	}
}
