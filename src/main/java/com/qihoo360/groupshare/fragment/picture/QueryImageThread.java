/*
 * Loads the images of one album, newest first, on a background thread, optionally one page at a
 * time using the count and offset in QueryPictureObject. Results go into a list that always starts
 * with an empty placeholder entry. sendMessage then marks entries already in the shared selection
 * map as checked, stores the list in the query object and posts it to the handler as message 101.
 */
package com.qihoo360.groupshare.fragment.picture;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.provider.MediaStore;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.app.WeakHandler;
import com.qihoo360.feichuan.business.media.model.cache.ThumbnailInfo;
import com.qihoo360.groupshare.fragment.SendItem;
import com.qihoo360.groupshare.main.ChooseToShareActivity;
import com.qihoo360.groupshare.utils.DBUtil;
import com.qihoo360.groupshare.utils.ImageUtils;
import com.qihoo360.groupshare.utils.SharedContentUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryImageThread extends Thread {

	private final QueryPictureObject mQueryObject; // 查询对象
	private final Context mContext;
    private final WeakHandler mHandler;

    private final int mThumbSize;
	public QueryImageThread(Context context, QueryPictureObject queryObject, WeakHandler handler) {
        mContext = context.getApplicationContext();
        mQueryObject = queryObject;
        mHandler = handler;
        mThumbSize = mContext.getResources().getDimensionPixelSize(R.dimen.qihoo_fc_picture_item_size);
	}

	@Override
	public void run() {
		List<ThumbnailInfo> list = new ArrayList<ThumbnailInfo>();
		// 列表首位的占位项
		ThumbnailInfo ti = new ThumbnailInfo();
		list.add(ti);
		
		final long bucketId = mQueryObject.mBucketId; // mBucketId：文件夹id
		// A bucket id of -1 skips the query, so the handler receives a list holding only the
		// placeholder.
		if (bucketId != -1L) {
			Cursor cursor = null;
			try {
				final String[] projection = { 
						MediaStore.Images.Media._ID, // 图片id
						MediaStore.Images.Media.DATA, // 文件路径
						MediaStore.Images.Media.BUCKET_ID, // 文件夹id
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME, // 文件夹name
						MediaStore.Images.Media.SIZE, // 文件大小
						MediaStore.Images.Media.DATE_ADDED, //  创建时间
						MediaStore.Images.Media.DATE_MODIFIED // 修改时间
				};
				// 查询条件
				String selection = MediaStore.Images.Media.BUCKET_ID + "=?" + " AND " + MediaStore.Images.Media.SIZE + ">5 " + ") group by (" + MediaStore.Images.Media.DATA;
				// The selection closes the WHERE condition early and groups by file path, so
				// duplicate rows for one file collapse into one. LIMIT and OFFSET are appended to
				// the sort order because this query call takes no separate parameter for them.
				String LIMIT = "";
				String OFFSET = "";
				if(mQueryObject.mCount > 0) {
					LIMIT = " limit " + mQueryObject.mCount; // 最多查询条数
				}
				if(mQueryObject.mOffset > 0) {
					// SQLite accepts OFFSET only after LIMIT, and limit -1 means no limit. For
					// example, count 30 and offset 60 give " limit 30 offset 60", while count -1
					// and offset 60 give " limit -1 offset 60".
					OFFSET = (LIMIT.length() == 0 ? " limit -1" : "") + " offset " + mQueryObject.mOffset; // 跳过的条数
				}
				// 按添加时间降序
				String ORDER = MediaStore.Images.Media.DATE_ADDED + " desc" + LIMIT + OFFSET;
				cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, 
						new String[] { bucketId + "" }, ORDER); // 查询条件bucketId
				if (cursor != null) {
					int idx = cursor.getColumnIndex(MediaStore.Images.Media._ID);
					int bucketIdIdx = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
					int bucketDisplayNameIdx = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
					int pathIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					int sizeIdx = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
					int dateIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED); 
					// The loop also stops once ChooseToShareActivity.mIsDestoryed is set, and the
					// partial list gathered so far is still sent.
					while (cursor.moveToNext() && !ChooseToShareActivity.mIsDestoryed.get()) { // 查询中断
						String bucketImagePath = cursor.getString(pathIdx);
						if((new File(bucketImagePath)).exists()) {
							ThumbnailInfo info = new ThumbnailInfo(bucketImagePath, ThumbnailInfo.PICTURE, mThumbSize);
							info.setId(cursor.getLong(idx));
							info.setBucketId(cursor.getLong(bucketIdIdx));
							info.setDisplayName(cursor.getString(bucketDisplayNameIdx));
							// Here length is the file size from the SIZE column, unlike album
							// entries where it is an image count, and date is DATE_ADDED.
							info.setLength(cursor.getLong(sizeIdx));
							info.setDate(cursor.getLong(dateIdx));
							info.generateThumbPath(ImageUtils.getImageThumbnailPath(mContext, info.getId()), mContext); //生成缩略图缓存路径
							list.add(info);
						}
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBUtil.close(cursor);
			}
		}
		sendMessage(list, bucketId);
	}

	/**
	 * Selection keys have the form bucketId/imageId, e.g. "12345/678". Every entry whose key is in
	 * the map from SharedContentUtils.getSharedMap(0) is marked checked, and the placeholder is
	 * tested too.
	 */
	private void sendMessage(List<ThumbnailInfo> list, long bucketId) {
		final Map<String, SendItem> map = SharedContentUtils.getSharedMap(0);
		
		for (ThumbnailInfo ti : list) {
			if(map.containsKey(bucketId + "/" + ti.getId())) {
				ti.setChecked(true); 
			}
		}
		mQueryObject.mThumbnailInfo = list; // 查询对象中加入图片信息
		Message msg = mHandler.obtainMessage(101);
		msg.obj = mQueryObject;
		mHandler.sendMessage(msg);
	}
}
