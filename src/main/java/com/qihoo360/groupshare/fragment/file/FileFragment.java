/*
 * Shows the documents QueryFileThread finds and lets the user toggle each one for sending.
 * initFileLoader starts a scan tagged with a rising query id, and handleMessage applies a result
 * only while its id is still the latest, so a late result from an older scan is dropped. Checked
 * state is held in the map SharedContentUtils.getSharedMap(4) returns, keyed by file path with one
 * SendItem per entry, not in the item list, so reloading rows leaves checks in place. Every toggle
 * is also reported through SharedContentUtils.fragmentItemSelect, and row clicks ask a
 * ChooseToShareActivity host to refresh its select-all state.
 */
package com.qihoo360.groupshare.fragment.file;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.app.WeakHandler;
import com.qihoo360.groupshare.compat.ListViewCompat;
import com.qihoo360.groupshare.compat.ViewCompat;
import com.qihoo360.groupshare.fragment.SendItem;
import com.qihoo360.groupshare.fragment.ShareContentBase;
import com.qihoo360.groupshare.fragment.ShareContentItemClicked;
import com.qihoo360.groupshare.main.ChooseToShareActivity;
import com.qihoo360.groupshare.utils.DateUtils;
import com.qihoo360.groupshare.utils.FileUtils;
import com.qihoo360.groupshare.utils.MyLog;
import com.qihoo360.groupshare.utils.SharedContentUtils;
import com.qihoo360.groupshare.utils.UIUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class FileFragment extends ListFragment implements ShareContentBase, WeakHandler.IHandler {
	private static final String TAG = "FileFragment";
	
	/**
	 * Latest accepted scan result. It stays null until the first result arrives, and
	 * onActivityCreated uses that to choose between the list and the progress indicator.
	 */
	private List<FileItem> mFileList; //要显示的条目列表
	private FileListAdapter mListAdapter; //条目列表适配器
	public static final int MSG_QUERY_FILE = 101; //查询文件返回消息
	/**
	 * Messages posted by scan threads come back to handleMessage through the IHandler interface
	 * this fragment implements.
	 */
	private WeakHandler mHandler = new WeakHandler(this);
	/**
	 * Raised by each initFileLoader call. Only a result carrying the current value is accepted.
	 */
	private long mQueryFileId = 0; //查询ID
	
	/**
	 * Example: two calls start scans with ids 1 and 2. If scan 1 posts after the second call,
	 * handleMessage ignores it because 1 != 2. Earlier threads are not stopped, only their results
	 * ignored.
	 */
	public void initFileLoader() {
		mQueryFileId++; //每次更新查询号
		QueryFileObject queryObject = new QueryFileObject(mQueryFileId);
		QueryFileThread queryThread = new QueryFileThread(mHandler, queryObject);
		queryThread.start();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The adapter is built here, so a result that came in earlier, while mListAdapter was
		// still null, is loaded from mFileList right away.
		mListAdapter = new FileListAdapter(getActivity());
		setListAdapter(mListAdapter);
		
		if (mFileList != null) {
			mListAdapter.updateFiles(mFileList);
			if (isResumed()) {
				setListShown(true);
			}
		}
		
		//display empty text when the list is empty
		setEmptyText(getString(R.string.qihoo_fc_empty_document));
		//start out with a progress indicator.
		if (mFileList != null) {
		    // With no result yet the progress indicator stays up until handleMessage calls
		    // setListShown(true).
		    setListShown(true);
		} else {
		    setListShown(false);
		}
		
		getListView().setDivider(getResources().getDrawable(R.drawable.qihoo_fc_list_divider));
		getListView().setFooterDividersEnabled(false);
		getListView().setCacheColorHint(getResources().getColor(R.color.qihoo_fc_transparent));
		// Removes the overscroll footer so nothing is drawn below the last row.
		ListViewCompat.setOverscrollFooter(getListView(), null);
		MyLog.d(TAG, "onActivityCreated");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The host activity must implement ShareContentItemClicked or this cast throws
		// ClassCastException. The listener is set here and cleared in onPause, so fly-in callbacks
		// fire only while resumed.
		mListAdapter.setShareContentItemClickedListener((ShareContentItemClicked) getActivity());
		if (mListAdapter != null) {
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mListAdapter.removeListener();
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //remove the selector
        ListView listView = getListView();
		// A transparent selector leaves the row's own background, set in getView, as the only sign
		// of selection.
		listView.setSelector(R.drawable.qihoo_fc_transparent);
    }
	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Toggles the row and restyles it first, then refreshes the host's select-all button so it
        // reflects the new count.
        mListAdapter.clickedItem(v, position);
        refreshSelectAllBtnStatus();
    }

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_QUERY_FILE:
			QueryFileObject queryObject = (QueryFileObject)msg.obj;
			// mFileList is replaced only for the latest query, so a stale result never overwrites
			// a newer one.
			if (queryObject.mQueryId == mQueryFileId) {
			    mFileList = queryObject.mList;
			}
            //判断是否最新查询的返回结果
			if (queryObject.mQueryId == mQueryFileId && mListAdapter != null) {
			    mListAdapter.updateFiles(queryObject.mList);
	            if (isResumed()) {
	                setListShown(true);
	            }
			}
			break;
		}
	}
	
    @Override
	public void refreshSelectUI(String tag) {
    	if (mListAdapter != null) {
    		mListAdapter.notifyDataSetChanged();
    	}
	}
	
	/**
	 * Checks every row whose path is not yet in the checked map and reports each new check once.
	 * Example: with 3 rows, 1 already checked, 2 toggles and 2 fragmentItemSelect(true) calls
	 * happen. It returns false only when the list is empty.
	 */
	@Override
	public boolean onSelectAllItems() {
		boolean isSelectAll = true;
		//遍历List, 全部选择
		int count = mListAdapter.getCount();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				final FileItem fileItem = (FileItem)mListAdapter.getItem(i);
				String pkgName = fileItem.getPath();
				boolean isCheaked = mListAdapter.isChecked(pkgName);
				if (!isCheaked) {
					mListAdapter.toggleChecked(i);
					SharedContentUtils.fragmentItemSelect(true);
				}
			}
			mListAdapter.notifyDataSetChanged();
		} else {
			isSelectAll = false;
		}
		
		return isSelectAll;
	}
	
	/**
	 * Mirrors onSelectAllItems for clearing: one toggle and one fragmentItemSelect(false) per
	 * checked row. It returns true even for an empty list.
	 */
	@Override
	public boolean onCancelSelecteAllItems() {
        //遍历List, 全部取消选择
		int count = mListAdapter.getCount();
		for (int i = 0; i < count; i++) {
			final FileItem fileItem = (FileItem)mListAdapter.getItem(i);
			String pkgName = fileItem.getPath();
			boolean isCheaked = mListAdapter.isChecked(pkgName);
			if (isCheaked) {
				mListAdapter.toggleChecked(i);
				SharedContentUtils.fragmentItemSelect(false);
			}
		}
		mListAdapter.notifyDataSetChanged();
		
		return true;
	}
	
    @Override
	public boolean isSelectAllItems() {
    	// Compares counts, not keys: true when the row count is nonzero and equals the checked
    	// map's size, e.g. 5 rows and 5 entries. A map entry for a path no longer in the list
    	// still counts toward the size.
    	return ((mListAdapter != null) && (mListAdapter.getCount() != 0) && (mListAdapter.getCount() == mListAdapter.getCheckedMapSize()));
	}
	
	private void refreshSelectAllBtnStatus() {
		Activity activity = getActivity();
		// Any other host activity gets no select-all refresh.
		if (activity instanceof ChooseToShareActivity) {
			((ChooseToShareActivity) activity).refreshFragmentSelectStatus();
		}
	}
	
	/**
	 * Caches a row's child views in the row's tag so getView and clickedItem can restyle it
	 * without repeated findViewById calls.
	 */
	private static class ViewHolder {
		View container;
		ImageView icon;
		TextView name;
		TextView size;
		ImageView checkImage;
	}
	
	private static class FileListAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;
		/**
		 * Maps file path to the SendItem to send. Presence of a key is the checked state.
		 */
		private Map<String, SendItem> mCheckedMap = SharedContentUtils.getSharedMap(4);
		private List<FileItem> mFileItems = new ArrayList<FileItem>();
		private ShareContentItemClicked mShareContentItemClickedListener = null;
		private Context fContext;
		
		public FileListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			fContext = context;
		}
		
		public void setShareContentItemClickedListener(ShareContentItemClicked listener) {
			mShareContentItemClickedListener = listener;
		}
		
		public void removeListener() {
			mShareContentItemClickedListener = null;
		}
		
		/**
		 * Copies the given items into the adapter's own list, and null leaves it empty. The
		 * checked map is not touched, so checks on paths that reappear still show.
		 */
		public void updateFiles(List<FileItem> fileItems) {
			mFileItems.clear();
			if (fileItems != null) {
				mFileItems.addAll(fileItems);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mFileItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mFileItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the list has no stable ids.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final FileItem fileItem = mFileItems.get(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.qihoo_fc_file_list_item, null);
				
				holder = new ViewHolder();
				holder.container = convertView.findViewById(R.id.qihoo_fc_file_item_container);
				holder.icon = (ImageView) convertView.findViewById(R.id.qihoo_fc_file_icon);
				holder.name  = (TextView) convertView.findViewById(R.id.qihoo_fc_file_name);
				holder.size  = (TextView) convertView.findViewById(R.id.qihoo_fc_file_size);
				holder.checkImage = (ImageView) convertView.findViewById(R.id.qihoo_fc_file_check_icon);
				convertView.setTag(holder);
			} else {
				holder  = (ViewHolder) convertView.getTag();
			}
			
			holder.icon.setImageResource(fileItem.getResId());
			holder.name.setText(FileUtils.getFileName(fileItem.getPath()));
			// Second line: formatted size, a tab, then the formatted last-modified date.
			holder.size.setText(new StringBuilder().append(FileUtils.formatFileSize(fileItem.getLength())).append("\t")
					.append(DateUtils.formatDate(new Date(fileItem.getTime()))).toString());
			
			Resources res = fContext.getResources();
			// Both branches set every styled view because a recycled row still carries the look of
			// the row it last showed.
			if (isChecked(fileItem.getPath())) {
				UIUtils.setImageBigAlpha(holder.icon);
				holder.name.setTextColor(res.getColor(R.color.qihoo_fc_shared_hard_text));
				holder.size.setTextColor(res.getColor(R.color.qihoo_fc_shared_hard_text));
				holder.checkImage.setImageResource(R.drawable.qihoo_fc_list_item_select);
				holder.container.setBackgroundResource(R.drawable.qihoo_fc_share_item_selected_bg);
			} else {
				UIUtils.setImageSmallAlpha(holder.icon);
				holder.name.setTextColor(res.getColor(R.color.qihoo_fc_shared_trans_text));
				holder.size.setTextColor(res.getColor(R.color.qihoo_fc_shared_trans_text));
				holder.checkImage.setImageResource(R.drawable.qihoo_fc_list_item_unselect);
				
				ViewCompat.setBackground(holder.container, null);
			}

			// The first row gets extra top padding and the last row extra bottom padding, and the
			// rest are reset to zero for recycled rows. With a single row only the first branch
			// runs, so that row gets no bottom padding.
			if (position == 0) {
				convertView.setPadding(0, res.getDimensionPixelOffset(R.dimen.qihoo_fc_shared_list_margin_top), 0, 0);
			} else if (position == getCount() - 1) {
				convertView.setPadding(0, 0, 0, res.getDimensionPixelOffset(R.dimen.qihoo_fc_share_start_height));
			} else {
				convertView.setPadding(0, 0, 0, 0);
			}
			return convertView;
	    }
		
	    /**
	     * 改变CheckStatus
	     */
        public void clickedItem(View v, int position) {
        	boolean isChecked = toggleChecked(position);
            // 更新CheckBox个背景状态
            ViewHolder holder = (ViewHolder) v.getTag();
            Resources res = fContext.getResources();
            if (holder != null) {
            	if (isChecked) {
            		UIUtils.setImageBigAlpha(holder.icon);
            		holder.name.setTextColor(res.getColor(R.color.qihoo_fc_shared_hard_text));
            		holder.size.setTextColor(res.getColor(R.color.qihoo_fc_shared_hard_text));
            		holder.checkImage.setImageResource(R.drawable.qihoo_fc_list_item_select);
            		holder.container.setBackgroundResource(R.drawable.qihoo_fc_share_item_selected_bg);
            		//添加item飞入的button事件
        			ImageView iv =  (ImageView) v.findViewById(R.id.qihoo_fc_file_icon);
        			int[] xy = new int[2];
        			iv.getLocationInWindow(xy);
        			if (mShareContentItemClickedListener != null) {
        				mShareContentItemClickedListener.onItemClicked(xy[0], xy[1], iv.getWidth(), iv.getHeight(), iv.getDrawable());
        			}
            	} else {
            		UIUtils.setImageSmallAlpha(holder.icon);
            		holder.name.setTextColor(res.getColor(R.color.qihoo_fc_shared_trans_text));
            		holder.size.setTextColor(res.getColor(R.color.qihoo_fc_shared_trans_text));
            		holder.checkImage.setImageResource(R.drawable.qihoo_fc_list_item_unselect);
            		
            		ViewCompat.setBackground(holder.container, null);
            	}
            }
            // Reports both checks and unchecks so the shared selected count tracks every toggle.
            SharedContentUtils.fragmentItemSelect(isChecked);
        }

        public int getCheckedMapSize() {
			return mCheckedMap.size();
		}

		public boolean isChecked(String pkgName) {
			// The argument named pkgName is a file path in this adapter.
			return mCheckedMap.containsKey(pkgName);
		}
		
		/**
		 * A new check stores a SendItem built from the row's name, path, type 307, length and the
		 * path as key. An uncheck removes the entry. The new state is returned.
		 */
		public boolean toggleChecked(int position) {
			final FileItem fileItem = mFileItems.get(position);
			String pkgName = fileItem.getPath();
			boolean checked = !isChecked(pkgName);
			if (checked) {
				SendItem sendItem = new SendItem(fileItem.getName(), fileItem.getPath(), 307);
				sendItem.setSize(fileItem.getLength());
				sendItem.setKey(pkgName);
				mCheckedMap.put(pkgName, sendItem);
			} else {
				mCheckedMap.remove(pkgName);
			}
			return checked;
		}
	}
}
