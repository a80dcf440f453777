/*
 * Lists all external videos on a background thread, sorted by file name, turning each existing
 * file into a VIDEO ThumbnailInfo with a cached thumbnail path. The list is stored in the shared
 * QueryVideoObject and posted to the WeakHandler as message 101, even when it is empty.
 */
package com.qihoo360.groupshare.fragment.video;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.provider.MediaStore;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.app.WeakHandler;
import com.qihoo360.feichuan.business.media.model.cache.ThumbnailInfo;
import com.qihoo360.groupshare.utils.DBUtil;
import com.qihoo360.groupshare.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class QueryVideoThread extends Thread {

	private final QueryVideoObject mQueryObject; // 查询对象
	private final WeakHandler mHandler;
    private final Context mContext;

    private final int mThumbSize; // 缩略图尺寸
	public QueryVideoThread(Context context, WeakHandler handler, QueryVideoObject queryObject) {
        mContext = context.getApplicationContext();
        mHandler = handler;
        mQueryObject = queryObject;
        mThumbSize = context.getResources().getDimensionPixelSize(R.dimen.qihoo_fc_video_item_size);
	}

	@Override
	public void run() {
		final String[] VIDEO_SUMMARY_PRIJECTION = new String[] { 
				MediaStore.Video.Media._ID, // 视频id
				MediaStore.Video.Media.DATA,  
				MediaStore.Video.Media.TITLE, 
				MediaStore.Video.Media.DISPLAY_NAME,
				MediaStore.Video.Media.MIME_TYPE,
				MediaStore.Video.Media.BUCKET_ID,
				MediaStore.Video.Media.DISPLAY_NAME, 
				MediaStore.Video.Media.SIZE,
				MediaStore.Video.Media.DATE_ADDED, // 创建时间
				MediaStore.Video.Media.DATE_MODIFIED }; // 修改时间
		
		List<ThumbnailInfo> list = new ArrayList<ThumbnailInfo>();
		// As in the picture queries, ") group by (" relies on the provider parenthesising the
		// selection, so rows sharing one file path collapse into one. size>=0 drops rows whose
		// size is null or negative.
		Cursor cursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				VIDEO_SUMMARY_PRIJECTION,
				MediaStore.Video.Media.SIZE + ">=0 ) group by (" + MediaStore.Video.Media.DATA, null,
				MediaStore.Video.Media.DISPLAY_NAME + " ASC"); // 按照名字排序
		if (cursor != null) {
			try {
				int videoidColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
				int bucketIdColumn = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
				// This index points at the file's DISPLAY_NAME, so each entry's display name is
				// its file name, not a folder name.
				int bucketDisplayColumn = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
				int dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
				int fileSizeColumn = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
				while (cursor.moveToNext()) {
					String videoImagePath = cursor.getString(dataColumn);
					File file = new File(videoImagePath);
					// Files under 10 bytes are skipped by their length on disk, separately from
					// the SIZE column that is stored as the entry's length.
					if(file.exists() && file.length() >= 10L) {
						ThumbnailInfo ti = new ThumbnailInfo(videoImagePath, ThumbnailInfo.VIDEO, mThumbSize);
						ti.setId(cursor.getLong(videoidColumn));
						ti.setLength(cursor.getLong(fileSizeColumn));
						ti.setBucketId(cursor.getLong(bucketIdColumn));
						ti.setDisplayName(cursor.getString(bucketDisplayColumn));
						// The date comes from the file's last-modified time, not from the
						// DATE_ADDED column in the projection.
						ti.setDate(file.lastModified());
						ti.generateThumbPath(ImageUtils.getVideoThumbnailPath(mContext, ti.getId()), mContext);
						list.add(ti);
					}
				}
			} catch (Exception e) {
				// Errors are only logged; entries read so far are still sent.
				e.printStackTrace();
			} finally {
				DBUtil.close(cursor);
			}
		}
		mQueryObject.mList = list;
		Message msg = mHandler.obtainMessage(101);
		msg.obj = mQueryObject;
		mHandler.sendMessage(msg);
	}

}
