/*
 * Lists the device's image albums on a background thread. One MediaStore query groups external
 * images by bucket, and each row becomes an ALBUM ThumbnailInfo carrying a cover image path and
 * the bucket's image count. sortAlbums then moves camera-like folders to the front and screenshot
 * folders after them. The finished list is stored in the shared QueryPictureObject, which is
 * posted to the WeakHandler as message 102 even when the query failed or found nothing.
 */
package com.qihoo360.groupshare.fragment.picture;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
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

public class QueryAlbumThread extends Thread {

	private final QueryPictureObject mQueryObject; 
	private final WeakHandler mHandler;
	private final Context mContext;
	private final int mThumbSize; // 缩略图尺寸

	public QueryAlbumThread(Context context, WeakHandler handler, QueryPictureObject queryObject) {
		mContext = context.getApplicationContext();
		mHandler = handler;
		mQueryObject = queryObject;
		// Thumbnail edge length in pixels, read once from the picture item dimension and passed to
		// every ThumbnailInfo built here.
		mThumbSize = mContext.getResources().getDimensionPixelSize(R.dimen.qihoo_fc_picture_item_size);
	}

	@Override
	public void run() {
		List<ThumbnailInfo> list = new ArrayList<ThumbnailInfo>();
		Cursor cursor = null;
		try {
			// Per group, _ID and DATA come from one of the bucket's images, which becomes the
			// album cover, while _count counts the distinct file paths in that bucket.
			final String[] projection = { 
					MediaStore.Images.Media._ID, // 图片id
					MediaStore.Images.Media.BUCKET_ID, // 文件夹id
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME, // 文件夹name
					MediaStore.Images.Media.DATA, // 文件路径
					MediaStore.Images.Media.SIZE, // 图片大小
					"count(distinct " + MediaStore.Images.Media.DATA + ")" + " as _count", // 以bucket_id分组的图片数量
			};
			// 查询条件
			final String selection =  MediaStore.Images.Media.SIZE + ">5 " + ") group by (" // 图片大小>5字节
					+ MediaStore.Images.Media.BUCKET_ID; // 分组条件
			// The selection relies on the provider wrapping it in parentheses: the extra ")"
			// closes the WHERE condition, and "group by (" takes the provider's closing
			// parenthesis, giving one row per bucket_id.
			cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, 
					null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC"); // 按相册名排序
			if (cursor != null) {
				int idx = cursor.getColumnIndex(MediaStore.Images.Media._ID);
				int bucketIdIdx = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
				int bucketNameIdx = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				int pathIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int _countIdx = cursor.getColumnIndex("_count"); // 以bucket_id分组的图片数量
				while (cursor.moveToNext()) {
					String bucketImagePath = cursor.getString(pathIdx); // 图片路径
					// Only the cover file is checked, so a bucket whose chosen image no longer
					// exists is left out even if other images in it remain.
					if(new File(bucketImagePath).exists()) {
						ThumbnailInfo info = new ThumbnailInfo(bucketImagePath, ThumbnailInfo.ALBUM, mThumbSize); 
						// 设置ThumbnailInfo属性
						info.setId(cursor.getLong(idx)); // 图片id
						info.setBucketId(cursor.getLong(bucketIdIdx)); // 文件夹id
						info.setDisplayName(cursor.getString(bucketNameIdx)); // 文件夹name
						info.generateThumbPath(ImageUtils.getImageThumbnailPath(mContext, info.getId()), mContext); // 缓存文件路径
						// For an album, length holds the image count, e.g. 42 for a bucket with 42
						// distinct paths, not a byte size.
						info.setLength(cursor.getInt(_countIdx)); // 文件夹内图片数量
						list.add(info);	// add到list
					}
				}
			}
		} catch (Exception e) {
			// Errors are only logged; whatever albums were read before the failure are still
			// sorted and sent.
			e.printStackTrace();
		} finally {
			DBUtil.close(cursor);
		}
		if(list.size() > 0) {
			list = sortAlbums(list);
		}
        mQueryObject.mThumbnailInfo = list; // 缓存到QueryPictureObject中
		Message msg = mHandler.obtainMessage(102); // 生成handler对应的message
		msg.obj = mQueryObject;
		mHandler.sendMessage(msg); // 往handler发送消息
	}

	
	public final static String DCIM = (Environment.getExternalStorageDirectory()+File.separator + "dcim" ).toLowerCase();
	public final static String DCIM1= (Environment.getExternalStorageDirectory().getPath() + File.separator + "dcim").toLowerCase();
	public final static String FEIXIN = (Environment.getExternalStorageDirectory() + File.separator + "fetion" + File.separator + "camera" ).toLowerCase();
    public final static String WEIXIN = (Environment.getExternalStorageDirectory()+ File.separator + "tencent" + File.separator + "micromsg" + File.separator + "camera").toLowerCase();
	/**
	 * Splits albums into three groups without changing the order inside each, so the name order
	 * from the query survives: camera and similar app folders first, then screenshot folders, then
	 * the rest. Both the path and the constants are lowercased, so matching ignores case; for
	 * example, if external storage is /storage/emulated/0, a cover at
	 * /storage/emulated/0/DCIM/Camera/a.jpg contains the DCIM prefix and goes first.
	 */
	private static List<ThumbnailInfo> sortAlbums(List<ThumbnailInfo> albumInfos) {

		List<ThumbnailInfo> ret = new ArrayList<ThumbnailInfo>();
		
		List<ThumbnailInfo> list1 = new ArrayList<ThumbnailInfo>();
		List<ThumbnailInfo> list2 = new ArrayList<ThumbnailInfo>();
		List<ThumbnailInfo> list3 = new ArrayList<ThumbnailInfo>();
		
		for (ThumbnailInfo albumInfo : albumInfos) {
			// Renaming only changes the shown label; grouping below still uses the path.
			if("camera".equalsIgnoreCase(albumInfo.getDisplayName()) || "dcim".equalsIgnoreCase(albumInfo.getDisplayName())) {
				albumInfo.setDisplayName("相机图库");	// 显示名
			}
			String strAlbum = albumInfo.getPath().toLowerCase();
			if (strAlbum.contains(DCIM)	|| strAlbum.contains(DCIM1)
					|| strAlbum.contains(WEIXIN) || strAlbum.contains(FEIXIN)
					|| strAlbum.contains("decopic")|| strAlbum.contains("linecamera") )
				list1.add(albumInfo);
			else if (strAlbum.contains("screencapture") || strAlbum.contains("screenshot"))
				list2.add(albumInfo);
			else
				list3.add(albumInfo);
		}
		ret.addAll(list1);
		ret.addAll(list2);
		ret.addAll(list3);
		return ret;
	}
}
