/*
 * A list adapter for received files that shows each file's name, size, type and thumbnail, and a
 * single operation button whose text, icon, colours and action follow the item's status code.
 * setDatas fills an ordered item list plus a fileID-to-position map, so callers can find the row
 * for a file and refresh it in place with updateUI or updateThumbnail instead of rebinding the
 * whole list. getView and updateUI both end in changeUI, which picks the visuals for the status
 * and then applies the delete-mode override. The shared click listener reads the ShareItem stored
 * in the button's tag and uses the same status codes to open, cancel, retry or delete, so the
 * label a row shows matches what a click on it does.
 */
package com.qihoo360.groupshare.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalbemex.nio.dao.NioFileInfo;
import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.cache.ReceiveImageFetcher;
import com.qihoo360.groupshare.core.ShareCircleManager;
import com.qihoo360.groupshare.core.ShareItem;
import com.qihoo360.groupshare.utils.FileUtils;
import com.qihoo360.groupshare.utils.MimeTypeUtils;
import com.qihoo360.groupshare.utils.MimeTypeUtils.MimeType;
import com.qihoo360.groupshare.utils.MimeTypeUtils.MimeType.Category;
import com.qihoo360.groupshare.utils.OpenFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReceiveAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final List<ShareItem> mDataList = new ArrayList<ShareItem>();
	/**
	 * Maps each item's fileID to its index in mDataList, and is rebuilt whenever the list is
	 * replaced. If two items share a fileID, the later index overwrites the earlier one.
	 */
	private final Map<Long, Integer> mShareItems = new LinkedHashMap<Long, Integer>();
	private final Context mContext;
	private final ReceiveAdapterListener mListener;
	private ShareCircleManager mShareCircleManager;
	private ReceiveImageFetcher mImageFetcher;
	/**
	 * The strings, drawables and colours are resolved once here, so binding a row never looks up
	 * resources.
	 */
	private final String mFailStr;
	private final String mRetryStr;
	private final String mReceiveTypeStr;
	private final String mReceiveSuccessStr;
	private final String mInstallStr;
	private final String mDeleteStr;
	private final String mOpenStr;
	private final String mReceiveFailStr;
	private final String mCancelStr;
	private final Drawable mFailDrawable;
	private final Drawable mRetryDrawable;
	private final Drawable mInstallSelectorDrawable;
	private final Drawable mOpenSelectorDrawable;
	private final Drawable mCancelSelectorDrawable;
	private final Drawable mDeleteDrawable;
	private final int mFailTextColor;
	private final int mWhite80Color;
	private final int mWhite60Color;
	private final int mInstallColor;
	private final int mOpenColor;
	private final int mCancelColor;
	/**
	 * Decides, for failed and cancelled rows, both whether the button reads as retry and whether
	 * clicking it really starts a new receive.
	 */
	private boolean mCanRetryReceive = true;
	/**
	 * When true, every row's button becomes a delete button and clicks go to mListener, whatever
	 * the item's status.
	 */
	private boolean mIsDeleteStatus = false;
	
	public ReceiveAdapter(Context context, ReceiveAdapterListener listener, ShareCircleManager shareCircleManager,
			ReceiveImageFetcher imageFetcher) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mListener = listener;
		Resources res = mContext.getResources();
		mShareCircleManager = shareCircleManager;
		mImageFetcher = imageFetcher;
		
		mFailStr = mContext.getString(R.string.qihoo_fc_receive_fail);
		mRetryStr = mContext.getString(R.string.qihoo_fc_receive_try);
		mReceiveTypeStr = mContext.getString(R.string.qihoo_fc_receive_type);
		mReceiveSuccessStr = mContext.getString(R.string.qihoo_fc_receive_receive_success);
		mInstallStr = mContext.getString(R.string.qihoo_fc_install);
		mDeleteStr = mContext.getString(R.string.qihoo_fc_delete2);
		mOpenStr = mContext.getString(R.string.qihoo_fc_receive_open);
		mReceiveFailStr = mContext.getString(R.string.qihoo_fc_receive_receive_fail);
		mCancelStr = mContext.getString(R.string.qihoo_fc_receive_cancel);
		
		mFailDrawable = res.getDrawable(R.drawable.qihoo_fc_receive_ref_selector);
		mRetryDrawable = res.getDrawable(R.drawable.qihoo_fc_receive_retry);
		mInstallSelectorDrawable = res.getDrawable(R.drawable.qihoo_fc_receive_install_selector);
		mOpenSelectorDrawable = res.getDrawable(R.drawable.qihoo_fc_receive_open_selector);
		mCancelSelectorDrawable = res.getDrawable(R.drawable.qihoo_fc_receive_cancel_selector);
		mDeleteDrawable = res.getDrawable(R.drawable.qihoo_fc_delete);
		
		mFailTextColor = res.getColor(R.color.qihoo_fc_receive_ref);
		mWhite80Color = res.getColor(R.color.qihoo_fc_white_80);
		mWhite60Color = res.getColor(R.color.qihoo_fc_white_60);
		mInstallColor = res.getColor(R.color.qihoo_fc_receive_install);
		mOpenColor = res.getColor(R.color.qihoo_fc_receive_open);
		mCancelColor = res.getColor(R.color.qihoo_fc_receive_cancel);
	}
	
	/**
	 * notifyDataSetChanged makes the visible rows rebind, so they pick up the new retry look at
	 * once.
	 */
	public void setCanRetryReceive(boolean canRetryReceive) {
		this.mCanRetryReceive = canRetryReceive;
		this.notifyDataSetChanged();
	}
	
	public void setDeleteStatus(boolean isDeleteStatus) {
		this.mIsDeleteStatus = isDeleteStatus;
		this.notifyDataSetChanged();
	}

	/**
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return mDataList.size();
	}

	/**
	 * 
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	/**
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// The id is the row position, not the fileID, so ids are not stable across setDatas calls.
		return position;
	}

	/**
	 * Returns -1 for an unknown fileID. For example, after setDatas with items of fileID 7 and 9,
	 * getPosition(9) is 1 and getPosition(5) is -1. A result is valid only until the next setDatas
	 * or clearData.
	 */
	public int getPosition(long fileID) {
		if (mShareItems == null) {
			return -1;
		}
		Integer position = mShareItems.get(fileID);
		return position == null ? -1 : position;
	}

	/**
	 * Copies the elements into the adapter's own list, so later changes to the caller's list are
	 * not seen. A null list leaves the adapter empty. Every item needs a non-null mFileInfo,
	 * because its fileID is read.
	 */
	public void setDatas(List<ShareItem> infos) {
		mShareItems.clear();
		mDataList.clear();
		if (infos != null) {
			int count = infos.size();
			ShareItem info;
			for (int i = 0; i < count; i++) {
				info = infos.get(i);
				mShareItems.put(info.mFileInfo.fileID, i);
				mDataList.add(info);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the internal list itself; editing it bypasses both the fileID map and change
	 * notification.
	 */
	public List<ShareItem> getDatas() {
		return mDataList;
	}

	public void clearData() {
		mShareItems.clear();
		mDataList.clear();
		notifyDataSetChanged();
	}

	/**
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row reuses its ViewHolder from the tag, so the findViewById lookups happen
		// only once per inflated row.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.qihoo_fc_receive_item, null);

			holder = new ViewHolder();
			holder.img_border = convertView.findViewById(R.id.qihoo_fc_receive_icon_layout);
			holder.img_head = (ImageView) convertView.findViewById(R.id.qihoo_fc_receive_img_head);
			holder.text_operation = (TextView) convertView.findViewById(R.id.qihoo_fc_receive_text_operation);
			holder.text_name = (TextView) convertView.findViewById(R.id.qihoo_fc_more_name);
			holder.text_type = (TextView) convertView.findViewById(R.id.qihoo_fc_receive_text_type);
			holder.text_size = (TextView) convertView.findViewById(R.id.qihoo_fc_receive_text_size);
			holder.text_value = (TextView) convertView.findViewById(R.id.qihoo_fc_receive_text_value);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.qihoo_fc_receive_progressBar);
			holder.text_view = (TextView) convertView.findViewById(R.id.qihoo_fc_receive_text_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ShareItem info = mDataList.get(position);
		final NioFileInfo fileInfo = info.mFileInfo;
		holder.text_name.setText(fileInfo.fileDisplayName);
		final String fileName = fileInfo.receiveFileName;
		// The MIME type comes from the extension of receiveFileName, not the display name, and it
		// drives the border state, the icon and the category text.
		final MimeType mimeType = MimeTypeUtils.getMimeType(FileUtils.getExtensionName(fileName));
		Category category = mimeType.getCategory();
		
		// Only image and video rows get a selected border; the else branch resets the state a
		// recycled row may carry.
		if (category == Category.IMAGE || category == Category.VIDEO) {
			holder.img_border.setSelected(true);
		} else {
			holder.img_border.setSelected(false);
		}
		
		if (mImageFetcher != null) {
			mImageFetcher.loadImage(info, holder.img_head, mimeType.getIcon());
		}
		holder.text_size.setText(FileUtils.formatFileSize(fileInfo.fileSize));
		// mReceiveTypeStr is a format pattern, and the category's value fills its placeholder.
		holder.text_type.setText(String.format(mReceiveTypeStr, category.getValue()));
		// The tag must be reset on every bind because rows are recycled; the shared click listener
		// relies on it to learn which item was clicked.
		holder.text_operation.setTag(info);

		changeUI(info, holder, isApk(fileName));

		// A single listener instance serves all rows and tells them apart by the tag set above.
		holder.text_operation.setOnClickListener(mOnClickOperationListener);
		return convertView;
	}
	
	/**
	 * 更新缩略图
	 */
	public void updateThumbnail(View converView, ShareItem info) {
		if (converView != null) {
			Object obj = converView.getTag();
			if ((obj != null) && (obj instanceof ViewHolder)) {
				ViewHolder holder = (ViewHolder) obj;
				
				if (mImageFetcher != null) {
					final NioFileInfo fileInfo = info.mFileInfo;
					final MimeType mimeType = MimeTypeUtils.getMimeType(FileUtils.getExtensionName(fileInfo.receiveFileName));
					mImageFetcher.loadImage(info, holder.img_head, mimeType.getIcon());
				}
			}
		}
	}

	/**
	 * 
	 * @param converView
	 * @param info
	 * @param updateThumb 是否更新缩略图
	 */
	public void updateUI(View converView, ShareItem info, boolean updateThumb) {
		if (converView != null) {
			Object obj = converView.getTag();
			if (obj != null) {
				ViewHolder holder = (ViewHolder) obj;
				final boolean isApk = isApk(info.mFileInfo.receiveFileName);
				
				if (mImageFetcher != null && updateThumb) {
					final NioFileInfo fileInfo = info.mFileInfo;
					final MimeType mimeType = MimeTypeUtils.getMimeType(FileUtils.getExtensionName(fileInfo.receiveFileName));
					mImageFetcher.loadImage(info, holder.img_head, mimeType.getIcon());
				}
				
				changeUI(info, holder, isApk);
			}
		}
	}

	/**
	 * Every branch sets the visibility of the progress views, because a recycled row keeps
	 * whatever the previous item left behind.
	 */
	private void changeUI(ShareItem info, ViewHolder holder, boolean isApk) {
		switch (info.mStatus) {
		case 201: // 接收成功
			holder.text_view.setVisibility(View.INVISIBLE);
			holder.progressBar.setVisibility(View.INVISIBLE);
			holder.text_value.setVisibility(View.VISIBLE);
			// The selected state of text_value tells success (true) apart from failure (false).
			holder.text_value.setSelected(true);
			holder.text_value.setText(mReceiveSuccessStr);
			if (isApk) {
				holder.text_operation.setText(mInstallStr);
				holder.text_operation.setTextColor(mInstallColor);
				holder.text_operation.setCompoundDrawablesWithIntrinsicBounds(null, mInstallSelectorDrawable, null, null);
			} else {
				holder.text_operation.setText(mOpenStr);
				holder.text_operation.setTextColor(mOpenColor);
				holder.text_operation.setCompoundDrawablesWithIntrinsicBounds(null, mOpenSelectorDrawable, null, null);
			}
			updateTextColor(holder, mWhite80Color, mWhite60Color);
			break;
		case 202: // 接收失败
			holder.text_view.setVisibility(View.INVISIBLE);
			holder.progressBar.setVisibility(View.INVISIBLE);
			holder.text_operation.setText(mCanRetryReceive ? mRetryStr : mFailStr);
			holder.text_operation.setTextColor(mCanRetryReceive ? Color.WHITE : mFailTextColor);
			holder.text_value.setVisibility(View.VISIBLE);
			holder.text_value.setText(mReceiveFailStr);
			holder.text_value.setSelected(false);
			holder.text_operation.setCompoundDrawablesWithIntrinsicBounds(null, mCanRetryReceive ? mRetryDrawable : mFailDrawable, null, null);
			// updateTextColor sets the operation colour last, so it replaces the colour set above:
			// mWhite60Color when retry is allowed, otherwise mFailTextColor.
			updateTextColor(holder, mWhite80Color, mCanRetryReceive ? mWhite60Color : mFailTextColor);
			break;
		case 203: // 已取消
			holder.text_view.setVisibility(View.INVISIBLE);
			holder.progressBar.setVisibility(View.INVISIBLE);
			holder.text_view.setText("");
			holder.text_operation.setText(mCanRetryReceive ? mRetryStr : mFailStr);
			holder.text_operation.setTextColor(mCanRetryReceive ? Color.WHITE : mFailTextColor);
			holder.text_operation.setCompoundDrawablesWithIntrinsicBounds(null, mCanRetryReceive ? mRetryDrawable : mFailDrawable, null, null);
			holder.text_value.setVisibility(View.INVISIBLE);
			break;
		case 204: // 接收中
			holder.text_view.setVisibility(View.VISIBLE);
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.text_value.setVisibility(View.INVISIBLE);

			// 百分比文字跟随进度条位置
			int progressWidth = holder.progressBar.getMeasuredWidth();
			int textWidth = holder.text_view.getWidth();
			// textWidth / 2 is integer division, so odd widths lose half a pixel before the double
			// arithmetic.
			double dexPont = ((double) progressWidth / (double) 100) * info.mProgress - (textWidth / 2);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.text_view.getLayoutParams();
			params.leftMargin = (int) dexPont;
			holder.text_view.setLayoutParams(params);

			// mProgress is used directly as a percentage, both for the bar and for the label text.
			holder.progressBar.setProgress(info.mProgress);
			holder.text_view.setText(info.mProgress + "%");
			holder.text_operation.setText(mCancelStr);
			holder.text_operation.setTextColor(mCancelColor);
			holder.text_operation.setCompoundDrawablesWithIntrinsicBounds(null, mCancelSelectorDrawable, null, null);
			
			break;
		// For any status not listed above, no progress is shown and the button offers cancel,
		// which matches the click listener's fallback.
		default: // 其他不显示任何进度
			holder.text_view.setVisibility(View.INVISIBLE);
			holder.progressBar.setVisibility(View.INVISIBLE);
			holder.text_view.setText("");
			holder.text_operation.setText(mCancelStr);
			holder.text_operation.setTextColor(mCancelColor);
			holder.text_operation.setCompoundDrawablesWithIntrinsicBounds(null, mCancelSelectorDrawable, null, null);
			holder.text_value.setVisibility(View.INVISIBLE);
			break;
		}
		
		// Applied after the switch so that it overrides the label, icon and colours the status
		// branch chose.
		if (mIsDeleteStatus) {
			holder.text_operation.setText(mDeleteStr);
			holder.text_operation.setTextColor(mInstallColor);
			holder.text_operation.setCompoundDrawablesWithIntrinsicBounds(null, mDeleteDrawable, null, null);
			updateTextColor(holder, mWhite80Color, mWhite60Color);
		}
		
	}
	
	/**
	 * The first colour goes to name, type and size, the second to the operation button.
	 */
	private void updateTextColor(ViewHolder holder, int textColor1, int textColor2) {
		holder.text_name.setTextColor(textColor1);
		holder.text_type.setTextColor(textColor1);
		holder.text_size.setTextColor(textColor1);
		holder.text_operation.setTextColor(textColor2);
	}

	/**
	 * Called only from the operation click listener while the adapter is in delete mode.
	 */
	public static interface ReceiveAdapterListener {
		public void deleteItem(ShareItem item);
	}

	private static class ViewHolder {
		/** 图标边框 */
		View img_border;
		/** 头像图标 */
		ImageView img_head;
		/** 操作 */
		TextView text_operation;
		/** 名称 */
		TextView text_name;
		/** 类型：视频，文档 */
		TextView text_type;
		/** 大小 */
		TextView text_size;
		/** 接收结果 */
		TextView text_value;
		/** 进度条 */
		ProgressBar progressBar;
		/** 百分比 */
		TextView text_view;
	}

	/**
	 * Mirrors changeUI's status branches: 201 opens the file, 204 and any unknown status cancel,
	 * and 202 or 203 retry only when retry is allowed. Otherwise the click does nothing.
	 */
	private final View.OnClickListener mOnClickOperationListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final ShareItem item = (ShareItem) v.getTag();
			if (mIsDeleteStatus) {
				if (mListener != null) {
					mListener.deleteItem(item);
				}
			} else {
				if (item.mStatus == 201) {
					// Opens the stored full path, not receiveFileName, which is used elsewhere
					// only for the extension.
					File file = new File(item.mFileInfo.receiveFileFullPath);
					OpenFiles.openPointFile(mContext, file);
				} else if (item.mStatus == 204) {
					mShareCircleManager.cancelReceiveFile(item);
				} else if (item.mStatus == 202 || item.mStatus == 203) {
					if (mCanRetryReceive) {
						// The single item is wrapped in a list because tryReceiveFileList takes a
						// list.
						List<ShareItem> items = new ArrayList<ShareItem>();
						items.add(item);
						mShareCircleManager.tryReceiveFileList(items);
					}
				} else {
					mShareCircleManager.cancelReceiveFile(item);
				}
			}
		}
	};

	/**
	 * 根据扩展名获取类型描述
	 * 
	 * @param filePath
	 * @return
	 */
	public String getType(String filePath) {
		String type = "未知";
		if (TextUtils.isEmpty(filePath)) {
			type = "未知";
		} else if (OpenFiles.checkEndsWithInStringArray(filePath, mContext.getResources().getStringArray(R.array.fileEndingImage))) {
			type = "图片";
		} else if (OpenFiles.checkEndsWithInStringArray(filePath, mContext.getResources().getStringArray(R.array.fileEndingWebText))) {
			type = "文档";
		} else if (OpenFiles.checkEndsWithInStringArray(filePath, mContext.getResources().getStringArray(R.array.fileEndingText))) {
			type = "文档";
		} else if (OpenFiles.checkEndsWithInStringArray(filePath, mContext.getResources().getStringArray(R.array.fileEndingPdf))) {
			type = "文档";
		} else if (OpenFiles.checkEndsWithInStringArray(filePath, mContext.getResources().getStringArray(R.array.fileEndingWord))) {
			type = "文档";
		} else if (OpenFiles.checkEndsWithInStringArray(filePath, mContext.getResources().getStringArray(R.array.fileEndingExcel))) {
			type = "文档";
		} else if (OpenFiles.checkEndsWithInStringArray(filePath, mContext.getResources().getStringArray(R.array.fileEndingPPT))) {
			type = "文档";
		} else if (OpenFiles.checkEndsWithInStringArray(filePath, mContext.getResources().getStringArray(R.array.fileEndingPackage))) {
			type = "压缩包";
		} else if (OpenFiles.checkEndsWithInStringArray(filePath, mContext.getResources().getStringArray(R.array.fileZipPackage))) {
			type = "压缩包";
		} else if (OpenFiles.checkEndsWithInStringArray(filePath, mContext.getResources().getStringArray(R.array.fileEndingAudio))) {
			type = "音乐";
		} else if (OpenFiles.checkEndsWithInStringArray(filePath, mContext.getResources().getStringArray(R.array.fileEndingVideo))) {
			type = "视频";
		} else if (OpenFiles.checkEndsWithInStringArray(filePath, mContext.getResources().getStringArray(R.array.fileApkPackage))) {
			type = "应用";
		}
		return type;
	}

	/**
	 * 是否为apk
	 * 
	 * @param fileName
	 * @return
	 */
	private boolean isApk(String fileName) {
		return !TextUtils.isEmpty(fileName) && OpenFiles.checkEndsWithInStringArray(fileName, mContext.getResources().getStringArray(R.array.fileApkPackage));
	}
}
