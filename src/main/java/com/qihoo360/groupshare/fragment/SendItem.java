/*
 * Describes one outgoing item (a file, SMS, contact or app, per its own Javadoc) with name, path,
 * type code, key, size, time and thumbnail info. It implements CacheInfo so it can supply a cache
 * key. Equality and hashing rest on the path alone. getCacheKey picks between the path's extension
 * and mKey according to the select type that SharedContentUtils derives from mType.
 */
package com.qihoo360.groupshare.fragment;

import android.text.TextUtils;

import com.qihoo360.feichuan.business.media.model.CacheInfo;
import com.qihoo360.feichuan.business.media.model.cache.ThumbnailInfo;
import com.qihoo360.groupshare.utils.FileUtils;
import com.qihoo360.groupshare.utils.SharedContentUtils;

import java.io.File;

/**
 * 发送出去的数据包括File, SMS, Contact, APP
 */
public class SendItem implements CacheInfo {
	private String mFileName; // SMS和Contact为null
	private String mPathName; // SMS和Contact为null
	public ThumbnailInfo mThumbnailInfo; // 预览的缩略图信息
	private String mThumbPath; // thumbnail path
	private int mType; // 往外发的类型
	/**
	 * APP Key为packageName
	 * SMS和Contact为id
	 */
	private String mKey;
	private long mSize;
	private long mTime;

	public SendItem(String fileName, String pathName, int type) {
		mFileName = fileName;
		mPathName = pathName;
		mType = type;
	}

	public void setSize(long size) {
		mSize = size;
	}

	public void setThumbPath(String thumbPath) {
		mThumbPath = thumbPath;
	}

	public void setType(int type) {
		mType = type;
	}

	public void setKey(String key) {
		mKey = key;
	}

	public void setTime(long time) {
		mTime = time;
	}

	public String getFileName() {
		return mFileName;
	}

	public String getPathName() {
		return mPathName;
	}

	/**
	 * Returns the stored path only when it is nonempty and the file exists at the time of the
	 * call, otherwise null, so callers must handle null even after setThumbPath.
	 */
	public String getThumbPath() {
		if (!TextUtils.isEmpty(mThumbPath)) {
			File file = new File(mThumbPath);
			if (file.exists()) {
				return mThumbPath;
			}
		}
		return null;
	}

	public long getSize() {
		return mSize;
	}

	public int getType() {
		return mType;
	}

	public String getKey() {
		return mKey;
	}

	public long getTime() {
		return mTime;
	}

	/**
	 * Two items are equal when this item's path is non-null and matches the other's path. An item
	 * with a null path is equal to nothing, itself included.
	 */
	@Override
	public boolean equals(Object o) {
		if (mPathName != null && o != null) {
			return mPathName.equals(((SendItem) o).mPathName);
		}
		return false;
	}

	/**
	 * Matches equals: items with the same path hash alike, and path-less items fall back to
	 * identity hashing.
	 */
	@Override
	public int hashCode() {
		return mPathName != null ? mPathName.hashCode() : super.hashCode();
	}

	@Override
	public String getCacheKey() {
		String key;
		// Select types 1 and 4 key the cache by the extension of mPathName, so items of one
		// extension share a key. Every other type uses mKey, which stays null unless setKey was
		// called.
		final int selectType = SharedContentUtils.convertTransferType2SelectType(mType);
		switch (selectType) {
		case 1:
		case 4:
			key = FileUtils.getExtensionName(mPathName);
			break;
		default:
			key = mKey;
			break;
		}
		return key;
	}
}
