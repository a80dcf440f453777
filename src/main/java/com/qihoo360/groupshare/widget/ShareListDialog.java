/*
 * Dialog listing the current shared items, each row showing an icon, a file name, a formatted size
 * and a delete button. onStart reloads the rows from SharedContentUtils.getSharedItems each time
 * the dialog starts. Deleting a row removes it from the adapter list, cancels the send through
 * SharedContentUtils and passes the result and the item key to the outer listener. It then
 * refreshes the list, or dismisses the dialog when no rows are left. The clear button empties the
 * shared maps and notifies the listener, and row icons come from an image worker that decodes
 * thumbnails or type icons.
 */
package com.qihoo360.groupshare.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.cache.ImageCache;
import com.qihoo360.groupshare.cache.ImageWorker;
import com.qihoo360.groupshare.compat.ViewCompat;
import com.qihoo360.groupshare.fragment.SendItem;
import com.qihoo360.groupshare.main.ChooseToShareActivity;
import com.qihoo360.groupshare.utils.FileUtils;
import com.qihoo360.groupshare.utils.ImageUtils;
import com.qihoo360.groupshare.utils.MimeTypeUtils;
import com.qihoo360.groupshare.utils.SharedContentUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareListDialog extends BaseDialog {
	
	private ShareListDialogDeleteListener mListener;
	private ListView mList;
	private ShareListAdapter mAdapter;

	public ShareListDialog(Context context,
			ShareListDialogDeleteListener listener) {
		super(context);
		// The callback reads mListener, which is set just below, only when a delete button is
		// clicked, so it is assigned by then.
		mAdapter = new ShareListAdapter(context, new ShareListDialogAdapterListener() {
			@Override
			public void onDeleteShareItem(SendItem item) {
				if(item != null) {
					mListener.onDeleteShareItem(
							SharedContentUtils.cancelSendItem(item), item.getKey());
				}
				// The row was already removed from the adapter list, so a zero count means the
				// last item is gone.
				if (mAdapter.getCount() != 0) {
					mAdapter.notifyDataSetChanged();
				} else {
					dismiss();
				}
			}
		});
		mListener = listener;
	}

	@Override
	protected void initDialogContent() {
		setTitle(R.string.qihoo_fc_dialog_title_share_list);
		setConfirmBtn(R.string.qihoo_fc_button_clear, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The shared maps are cleared before the listener hears of it.
				SharedContentUtils.clearSharedMaps();
				if (mListener != null) {
					mListener.onClearShareList();
				}
			}
		});
		setCancelBtn(R.string.qihoo_fc_dialog_btn_cancle, null);
		// onCreate hands this ListView its adapter, so this must have run before it.
		mList = new ListView(getContext());
		mList.setDivider(getContext().getResources().getDrawable(
				R.drawable.qihoo_fc_share_list_divider));
		mList.setSelector(getContext().getResources().getDrawable(
				R.drawable.qihoo_fc_transparent));
		setContent(mList);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mList.setAdapter(mAdapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloads on every start, so reopening the dialog shows the current shared items.
		mAdapter.setDataList(SharedContentUtils.getSharedItems());
	}
	
	/**
	 * Recycles the placeholder bitmaps that getView passes on; call it only once no more rows will
	 * be bound.
	 */
	public void destoryDialog() {
		mAdapter.destoryAdapter();
	}
	
	static class ShareListAdapter extends BaseAdapter {

		private LayoutInflater sInflater;
		private ShareListIconFetcher sIconFetcher;
		private Bitmap sPicLoadingBitmap;
		private Bitmap sVideoLoadingBitmap;
		ShareListDialogAdapterListener sListener;
		private Context sContext;

		public ShareListAdapter(Context context,
				ShareListDialogAdapterListener listener) {
			sInflater = LayoutInflater.from(context);
			sIconFetcher = new ShareListIconFetcher(context);
			sPicLoadingBitmap = ImageUtils.decodeBitmap(context.getResources(),
					R.drawable.qihoo_fc_ems_photo, null);
			sVideoLoadingBitmap = ImageUtils.decodeBitmap(
					context.getResources(), R.drawable.qihoo_fc_ems_video, null);
			sContext = context;
			sListener = listener;
		}

		List<SendItem> sDataList = new ArrayList<SendItem>();

		/**
		 * Copies list into the adapter's own list, so deletes here leave the caller's list alone;
		 * list must not be null.
		 */
		public void setDataList(List<SendItem> list) {
			sDataList.clear();
			sDataList.addAll(list);
			notifyDataSetChanged();
		}

		public void destoryAdapter() {
			ImageUtils.recycleBitmap(sPicLoadingBitmap);
			ImageUtils.recycleBitmap(sVideoLoadingBitmap);
		}

		@Override
		public int getCount() {
			return sDataList.size();
		}

		@Override
		public SendItem getItem(int position) {
			// Out-of-range positions give null.
			return position >= 0 && position < getCount() ? sDataList
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = sInflater.inflate(R.layout.qihoo_fc_share_list_item,
						parent, false);
			}
			final SendItem item = getItem(position);
			ImageView icon = (ImageView) view
					.findViewById(R.id.qihoo_fc_share_item_icon);
			View iconContainer = view
					.findViewById(R.id.qihoo_fc_share_item_icon_layout);

			// Type 3 rows drop the framed background and load with no placeholder. Other rows get
			// the framed background, with the photo placeholder for type 0, the video placeholder
			// for type 2 and none otherwise.
			int selectType = SharedContentUtils
					.convertTransferType2SelectType(item.getType());
			if (selectType == 3) {
				ViewCompat.setBackground(iconContainer, null);
				ViewCompat.setBackground(icon, null);
				sIconFetcher.loadImage(item, icon);
			} else {
				iconContainer.setBackgroundResource(R.drawable.qihoo_fc_share_icon_bg);
				icon.setBackgroundColor(sContext.getResources().getColor(R.color.qihoo_fc_share_list_icon_bg));
				if (selectType == 0) {
					sIconFetcher.loadImage(item, icon, sPicLoadingBitmap);
				} else if (selectType == 2) {
					sIconFetcher.loadImage(item, icon, sVideoLoadingBitmap);
				} else {
					sIconFetcher.loadImage(item, icon);
				}
			}
			
			((TextView) view.findViewById(R.id.qihoo_fc_share_item_name))
					.setText(item.getFileName());
			((TextView) view.findViewById(R.id.qihoo_fc_share_item_size))
					.setText(FileUtils.formatFileSize(item.getSize()));
			view.findViewById(R.id.qihoo_fc_share_item_del).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// position is captured when the row is bound; the row is removed here
							// before the callback, which then refreshes the list.
							sListener.onDeleteShareItem(sDataList.remove(position));
						}
					});
			return view;
		}

	}

	/**
	 * Decodes row icons on the ImageWorker, with a memory cache capped at a quarter of the
	 * available share and no fade-in.
	 */
	private static class ShareListIconFetcher extends ImageWorker {

		protected ShareListIconFetcher(Context context) {
			super(context);
			ImageCache.ImageCacheParams imageCacheParams = new ImageCache.ImageCacheParams(context,
					"thumbs");
			imageCacheParams.setMemCacheSizePercent(0.25f);
			// The context must be a ChooseToShareActivity, or this cast throws.
			addImageCache(
					((ChooseToShareActivity) context).getSupportFragmentManager(),
					imageCacheParams);
			setImageFadeIn(false);
		}

		@Override
		protected Bitmap processBitmap(Object data) {
			// Types 1 and 4 always use the icon chosen from the cache key. Types 0, 2 and 3 prefer
			// the thumbnail file and fall back to that icon, and any other type, or data that is
			// not a SendItem, gives null.
			if (data instanceof SendItem) {
				SendItem item = (SendItem) data;
				switch (SharedContentUtils.convertTransferType2SelectType(item
						.getType())) {
				case 1:
				case 4:
					return ImageUtils.decodeBitmap(mResources,
							MimeTypeUtils.getIcon(item.getCacheKey()), null);
				case 0:
				case 2:
				case 3:
					// 有缩略图时用缩略图,否则用类型图标
					String thumbPath = item.getThumbPath();
					if (thumbPath != null) {
						return ImageUtils.decodeBitmap(thumbPath, null);
					}
					return ImageUtils.decodeBitmap(mResources,
							MimeTypeUtils.getIcon(item.getCacheKey()), null);
				default:
					break;
				}
			}
			return null;
		}

		@Override
		protected Bitmap processBigBitmap(Object data) {
			// No large bitmaps are produced for this list.
			return null;
		}
	}

	public interface ShareListDialogDeleteListener {

		/**
		 * type is the value returned by SharedContentUtils.cancelSendItem, and path is the item's
		 * key.
		 */
		public void onDeleteShareItem(int type, String path);

		public void onClearShareList();

	}
	
	public interface ShareListDialogAdapterListener {
		public void onDeleteShareItem(SendItem item);
	}

}
