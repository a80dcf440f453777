/*
 * Lets the user browse local storage and tick files to hand over for upload to a net disk. On
 * create it reads the file type, start path and target server path from the intent, binds a
 * multi-select list adapter to the shared `data` list and starts the first load. Every load goes
 * through loadLocalDataTask: its AsyncTask fills `tempData` in the background, either by path or
 * by file type, and on the UI thread copies it into `data` and calls refresh. Ticks are kept in
 * three parallel structures (`checkedItems` keyed by local path, `selectedList` of paths and
 * `selectedBeanList` of beans), and the upload button label shows their count. In file-type 7 mode
 * a breadcrumb bar of clickable path segments sits above the list.
 */
package com.qihoo360.feichuan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo360.feichuan.R;
import com.qihoo360.filebrowser.netdisk.bean.CommonFileInfoBean;
import com.qihoo360.filebrowser.netdisk.controller.NetDiskCallback;
import com.qihoo360.filebrowser.netdisk.controller.ProxyListener;
import com.qihoo360.filebrowser.netdisk.utils.FileType;
import com.qihoo360.filebrowser.netdisk.utils.FileUtils;
import com.qihoo360.filebrowser.netdisk.utils.SortUtils;
import com.qihoo360.filebrowser.netdisk.utils.SystemUtils;
import com.qihoo360.filebrowser.netdisk.view.BaseListViewAdapter;
import com.qihoo360.qikulog.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

/**
 * New-API lint is suppressed for the whole class; the status-bar methods guard their newer calls
 * with SDK_INT checks instead.
 */
@SuppressLint("NewApi")
public class NetDiskUploadSelectListActivity extends Activity implements View.OnClickListener{

	private ListView			baseListView;
	/**
	 * Holds one TextView per breadcrumb segment, rebuilt by setPath.
	 */
	private LinearLayout qlLayout;
	private HorizontalScrollView qpathHscrollView;
	/**
	 * Directory that backToParentPath loads next: "/NetdiskLocalRootPath" when at a storage root,
	 * and "" when already at that pseudo root.
	 */
	private String				parentPath				= "";
	/**
	 * Directory currently listed. "/NetdiskLocalRootPath" is a pseudo root that lists the storage
	 * volumes. An empty or null value makes MyAsyncTask list by fileType instead of by path.
	 */
	private String				currentPath				= "";
	private String		rootPath = "/";
	/**
	 * Server directory prefix that uploadFileAsync puts in front of each file name; no separator
	 * is inserted, so it must end in "/".
	 */
	private String		targetServerPathRoot = "/";

	private LinearLayout	loadingLayout;

	/**
	 * The list the adapter displays. It is changed only in onPostExecute on the UI thread, or
	 * cleared by releaseMemory and clickListItem.
	 */
	private ArrayList<CommonFileInfoBean>	data					= new ArrayList<CommonFileInfoBean>();
	/**
	 * Scratch list filled by the background loaders and drained into `data` when the task
	 * finishes.
	 */
	private ArrayList<CommonFileInfoBean>	tempData				= new ArrayList<CommonFileInfoBean>();

	private ArrayList<String>				selectedList			= new ArrayList<String>();
	private ArrayList<CommonFileInfoBean>				selectedBeanList			= new ArrayList<CommonFileInfoBean>();
	/**
	 * Tick state per local path. The same map object is given to the adapter in init, so later
	 * puts are seen by the adapter without passing it again.
	 */
	private ArrayMap<String, Boolean>			checkedItems			= new ArrayMap<String, Boolean>();
	private BaseListViewAdapter				mListAdapter;
	/**
	 * Compared against "360" and "baidu" in uploadFileAsync; any other value gives an empty server
	 * prefix.
	 */
	private String				bindType				= "";
	/**
	 * Comes from the FILE_TYPE extra. Value 7 turns on breadcrumb path mode, and the value is
	 * passed to the by-type loader.
	 */
	private int fileType = 0;
	private int fileTotal = 0;
	/**
	 * Empty callback registered with ProxyListener in onCreate and removed again in onDestroy.
	 */
	private NetDiskCallback				callback				= new NetDiskCallback() {};
	private Button mUploadButton;
	/**
	 * 设置状态栏黑色字体图标，适用于6.0以上版本
	 * @param isDark
 	 */
	@TargetApi(11)
	public void setDarkStatusIcon(boolean isDark){
		// The light-status-bar flag exists only from API 23. Setting it draws dark icons and
		// clearing it restores light ones, and the read-modify-write keeps all other visibility
		// flags.
		if (Build.VERSION.SDK_INT >= 23) { //android 6.0
			View decorView = getWindow().getDecorView();
			if (decorView != null) {
				int vis = decorView.getSystemUiVisibility();
				if (isDark) {
					vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
				} else {
					vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
				}
				decorView.setSystemUiVisibility(vis);
			}
		}
	}

	/**
	 * The callback is registered before init, and init starts the first load on a new thread.
	 */
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.coolcloud_netdisk_upload_select_layout);
		ProxyListener.getInstance(getApplicationContext()).addCallback(callback);
		init();
		setStatusBarTransparent();
		// Must follow setStatusBarTransparent: on API 21+ that method replaces the whole
		// visibility mask, which would drop the light-status-bar flag if it had been set earlier.
		setDarkStatusIcon(true);
	}

	/**
	 * LAYOUT_FULLSCREEN with LAYOUT_STABLE lets content draw under the status bar. API 21+ paints
	 * the bar with color 0, while 4.4 falls back to the translucent-status window flag.
	 */
	private void setStatusBarTransparent(){
		//Android 原生支持简易实现代码
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // android 5.0
			Window window = this.getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(0);
		}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){ // android 4.4
			View rootView = this.getWindow().getDecorView();
			int vis = android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			rootView.setSystemUiVisibility(vis);
			rootView.setOnSystemUiVisibilityChangeListener(null);
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}
	/**
	 * Unregisters the callback, clears and nulls the lists, and cancels an unfinished load.
	 * onPostExecute checks `data` for null because of this.
	 */
	@Override
	protected void onDestroy() {
		ProxyListener.getInstance(getApplicationContext()).remove(callback);
		releaseMemory();
		if(myAsyncTask != null && myAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			myAsyncTask.cancel(true);
		}
		super.onDestroy();
	}
	public void finish() {
		super.finish();
	}

	private void init() {
		Intent getIntent = getIntent();
		if(getIntent != null){
			// Missing extras give null strings. A null PATH makes the loader pick the by-type
			// branch, and equalsIgnoreCase(null) below returns false.
			fileType = getIntent.getIntExtra("FILE_TYPE", 0);
			currentPath = getIntent.getStringExtra("PATH");
			rootPath = getIntent.getStringExtra("ROOTPATH");
			String selectPath = getIntent.getStringExtra("SELECTPATH");
			targetServerPathRoot = selectPath;
		}
		baseListView = (ListView) findViewById(R.id.netdisk_upload_select_layout_listview);
		mUploadButton =  (Button)findViewById(R.id.upload_btn); 
		
		qlLayout = (LinearLayout) findViewById(R.id.qpath_box_layout);
		qpathHscrollView = (HorizontalScrollView)findViewById(R.id.qpath_hscroll_view);
		qpathHscrollView.setVisibility(View.VISIBLE);
		loadingLayout = (LinearLayout) findViewById(R.id.netdisk_upload_select_layout_loading);

		if (!"/NetdiskLocalRootPath".equalsIgnoreCase(currentPath)) {
			qlLayout.setVisibility(View.VISIBLE);
		}
		
		// This overrides the VISIBLE set a few lines above, so the scroll bar shows only in
		// file-type 7 mode.
		if (fileType != 7) {
			qpathHscrollView.setVisibility(View.GONE);
		} else {
			qpathHscrollView.setVisibility(View.VISIBLE);
			// 文件路径模式，初始位置为指定目录
			setPath(getFullPath());
		}
		baseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clickListItem(position);
			}
		});
		
		mListAdapter = new BaseListViewAdapter(this, data);
		mListAdapter.setListView(baseListView);
		mListAdapter.setItemLayoutType(1);
		mListAdapter.setListType(3);
		mListAdapter.setOnItemImgButtonClickListener(new BaseListViewAdapter.OnItemImgButtonClickListener() {
			@Override
			public void onClick(View v, int position) {
			}
		});
		
		mListAdapter.setOnItemCheckedChangeListener(new BaseListViewAdapter.OnItemCheckedChangeListener() {
			@Override
			public void onCheckedChanged(int position, View v, boolean checked) {
				checkedChanged(position, checked);
			}
		});
		
		// `data` is still empty here, so this loop adds nothing; entries are added as items are
		// ticked.
		for (int i = 0, len = data.size(); i < len; i++) {
			CommonFileInfoBean infoTemp = data.get(i);
			if (infoTemp != null) {
				checkedItems.put(infoTemp.getLocalPath(), false);
			}
		}
		mListAdapter.setCheckedItems(checkedItems);
		
		baseListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		baseListView.setAdapter(mListAdapter);
		
		baseListView.setVisibility(View.VISIBLE);
		baseListView.requestFocus();
		
		// Turns on the adapter's long-click mode from the start, so check boxes can be used before
		// any long press.
		enterMultiChoiceMode();
		baseListView.setLongClickable(false);
		
		// The first load is started from a new thread, which creates and executes the AsyncTask
		// through loadLocalDataTask.
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadLocalDataTask(NetDiskUploadSelectListActivity.this, currentPath, fileType);
			}
		}).start();
	}
	
	/** 头部面包屑 */
	public void setPath(String path) {
		// The display path is split on "/", and for each segment a real path is built to jump to.
		// The last segment maps to currentPath, the first to "/NetdiskLocalRootPath", and segment
		// i to currentPath with size-1-i trailing parts removed.
		if (TextUtils.isEmpty(path)){
			return ;
		} else {
			qlLayout.removeAllViews();
			String []paths = path.split("/");
			ArrayList<String> tempList = new ArrayList<String>();
			int size = paths.length;
			String str =  currentPath;
			int k;
			// Example: paths ["Phone","DCIM","Camera"] with currentPath "/s/0/DCIM/Camera" gives
			// i=0 the pseudo root, i=1 "/s/0/DCIM" (one part stripped) and i=2 "/s/0/DCIM/Camera".
			// This assumes the display segments match the last segments of currentPath.
			for (int i = 0; i < size; i++) {
				if (i == size - 1) {
					tempList.add(str);
				} else if (i == 0) {
					tempList.add("/NetdiskLocalRootPath");
				} else {
					String tmep = str;
					for (k = 0; k < size - 1 - i; k++) {
						int lastFirst = tmep.lastIndexOf('/');
						if (-1 != lastFirst) {
							tmep = tmep.substring(0, lastFirst);
						}
					}
					tempList.add(tmep);
				}
			}
			int len = paths.length;
			for (int idx = 0; idx < len; idx ++) {
				// tempList has the same length and order as paths, so each TextView gets its
				// segment index and the real target path.
				addChildPath(paths[idx], idx, tempList.get(idx));
			}
			scrollToRight();
		}
	}
	/** 头部面包屑 */
	private String getFullPath() {
		// Converts currentPath to its display form through FileUtils. Both setPath and the
		// breadcrumb click handler split this form.
		String path = FileUtils.getDisplayPath(getApplicationContext(), currentPath);
		return path;
	}
	private void addChildPath(String childNode, int position, String tempPath) {
		// A display path starting with "/" yields an empty first segment, which is skipped here
		// and gets no TextView.
		if (TextUtils.isEmpty(childNode) || position < 0) {
			return;
		}
		
		LayoutInflater inflate = LayoutInflater.from(getApplicationContext());
		
		TextView text = (TextView) inflate.inflate(R.layout.coolcloud_netdisk_qpath_item, null).findViewById(R.id.qpath_item);
		text.setMaxWidth(400);
		text.setText(childNode);
		// The id stores the segment index, which the click handler uses to rebuild the display
		// prefix up to that segment.
		text.setId(position);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds the real path that setPath built for this segment.
				currentPath = v.getTag().toString();
				String mPath =getFullPath();
				int position = 0;
				position = v.getId();
				String[] paths = mPath.split("/");
				// Joins display segments 0 to position, each followed by a separator. For example,
				// position 1 of "Phone/DCIM/Camera" gives "Phone/DCIM/".
				if(position >= 0 && position < paths.length) {
					StringBuffer path = new StringBuffer();
					for (int i = 0; i <= position; i++) {
						path.append(paths[i] + File.separator );
					}
					// Storage roots get the pseudo root as parent. Other paths use FileUtils'
					// parent with its last character dropped, which assumes that parent ends in a
					// separator.
					if (SystemUtils.SDCARD_PATH.equalsIgnoreCase(currentPath) 
							|| "/udisk".equalsIgnoreCase(currentPath)
							|| "/storage/sdcard1".equalsIgnoreCase(currentPath)
							|| "/mnt/sdcard2".equalsIgnoreCase(currentPath)) {
						parentPath = "/NetdiskLocalRootPath";
					} else {
						parentPath = FileUtils.getParentFilePath(currentPath);
						parentPath = parentPath.substring(0, parentPath.length() - 1);
					}
					// Reloads by path (type 0), then redraws the breadcrumb from the rebuilt
					// prefix, while setPath reads the currentPath updated above.
					loadLocalDataTask(NetDiskUploadSelectListActivity.this, currentPath, 0);
					onJump(path.toString());
				}
			}
		});
		text.setTag(tempPath);
		
		qlLayout.addView(text);
	}
	
	public void onJump(String path) {
		setPath(path);
	}
	private void scrollToRight() {
		// The 30 ms delay lets the newly added segment views get laid out, so getRight reflects
		// the full width before scrolling.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				qpathHscrollView.scrollTo(qlLayout.getRight(), 0);
			}
		}, 30);
	}

	/**
	 * Created with the Activity on the UI thread, so a worker thread can send 1003 here to finish
	 * the screen on the UI thread.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == MESSAGE_UPLOAD_BATCH_FILE_SUCCESS) {
				finish();
			}
		}
	};

/**
 * Runs on a worker thread. Each selected bean gets server path = prefix + file name, so "/photos/"
 * and "a.jpg" give "/photos/a.jpg". Both "360" and "baidu" use targetServerPathRoot, and other
 * bind types get only the file name. The finish message is sent afterwards.
 */
public void uploadFileAsync(final Context context,
							final ArrayList<CommonFileInfoBean> selectList) {
	new Thread(new Runnable() {
		@Override
		public void run() {
			String serverPath = "";
			if (bindType.equals("360")) {
				serverPath = targetServerPathRoot;
			} else if (bindType.equals("baidu")) {
				serverPath = ""+targetServerPathRoot;
			}
			for (CommonFileInfoBean commonFileInfoBean : selectList) {
				commonFileInfoBean.setServerPath(serverPath+FileUtils.getFileName(commonFileInfoBean.getLocalPath()));
			}
			handler.sendEmptyMessage(MESSAGE_UPLOAD_BATCH_FILE_SUCCESS);
		}
	}).start();
	
}
	private void clickListItem(int position) {
		int	len	= data.size();
		// Guards against a position beyond the current list, for example after a reload has shrunk
		// it.
		if (len > 0 && position < len) {
			CommonFileInfoBean infoBean = data.get(position);
			if (infoBean != null) {
				// Opening a directory drops the current tick state, since the new listing holds
				// different paths.
				if (1 == infoBean.isDir()) {
					if (selectedList != null) {
						selectedList.clear();
					}
					if (checkedItems != null) {
						checkedItems.clear();
					}
					if (mListAdapter != null) {
						mListAdapter.setRefreshType(0);
					}
					// Both loaders set file type 0 on every directory entry, so any folder from
					// them navigates here.
					if (infoBean.getFileType() == 0) {
						currentPath = data.get(position).getLocalPath();
						parentPath = data.get(position).getParentPath();
						mUploadButton.setText(getResources().getString(R.string.coolcloud_netdisk_btn_text_upload));
						qlLayout.setVisibility(View.VISIBLE);
						setPath(getFullPath());
						loadLocalDataTask(NetDiskUploadSelectListActivity.this, currentPath, 0);
					}
				} else {
					// Tapping a file only sets refresh type 2; each file-type branch below does
					// nothing further.
					if (mListAdapter != null) {
						mListAdapter.setRefreshType(2);
					}

					
					if (infoBean.getFileType() == 1) {

					} else if (infoBean.getFileType() == 2) {

					} else if (infoBean.getFileType() == 3) {
						
					} else if (infoBean.getFileType() == 5) {
					} else {
						
					}
				}
			}
		}
	}
	
	/**
	 * Ticks every plain file (item type 0, not a directory) that still exists on disk. Missing
	 * files are counted and reported with one toast. The contains checks keep repeated calls free
	 * of duplicates. Example: 5 files with 1 deleted gives 4 ticks, one toast, and a label showing
	 * 4 when nothing was selected before.
	 */
	private void checkedSelectAllChanged() {
		int inValidFileCount = 0;
		for (int i = 0; i < data.size(); i++) {
			CommonFileInfoBean bean = data.get(i);
			if (bean != null  && bean.getItemType() == 0 && bean.getIsDir() == 0 ){
				if (!FileUtils.isFileExist(bean.getLocalPath())) {
					inValidFileCount++;
					continue;
				}
				checkedItems.put(bean.getLocalPath(), true);
				if (!selectedList.contains(bean.getLocalPath())) {
					selectedList.add(bean.getLocalPath());
				}
				if (!selectedBeanList.contains(bean)) {
					selectedBeanList.add(bean);
				}
			}
		}
		if (inValidFileCount > 0) {
			Toast.makeText(getApplicationContext(), R.string.coolcloud_netdisk_toast_upload_file_error_unexist, Toast.LENGTH_SHORT).show();
		}
		if (selectedList.size() == 0) {
			mUploadButton.setText(getResources().getString(R.string.coolcloud_netdisk_btn_text_upload));
		} else {
			mUploadButton.setText(String.format(getResources().getString(R.string.coolcloud_netdisk_btn_text_upload_1), "" + selectedList.size()));
		}
		refresh();
	}

	
	/**
	 * Single-item form of select-all with no directory check. A missing file shows a toast and a
	 * refresh and leaves the selection unchanged.
	 */
	private void checkedSelectAllChanged(CommonFileInfoBean bean) {
		if (bean != null  && bean.getItemType() == 0 ){
			if (!FileUtils.isFileExist(bean.getLocalPath())) {
				Toast.makeText(getApplicationContext(), R.string.coolcloud_netdisk_toast_upload_file_error_unexist, Toast.LENGTH_SHORT).show();
				refresh();
				return;
			} 
			
			checkedItems.put(bean.getLocalPath(), true);
			if (!selectedList.contains(bean.getLocalPath())) {
				selectedList.add(bean.getLocalPath());
			}
			if (!selectedBeanList.contains(bean)) {
				selectedBeanList.add(bean);
			}
			
			if (selectedList.size() == 0) {
				mUploadButton.setText(getResources().getString(R.string.coolcloud_netdisk_btn_text_upload));
			} else {
				mUploadButton.setText(String.format(getResources().getString(R.string.coolcloud_netdisk_btn_text_upload_1), "" + selectedList.size()));
			}
		}
	}
	/**
	 * Handles one check-box change. It ignores positions past the list and items whose item type
	 * is not 0. A vanished file gets a toast and a refresh without being recorded.
	 */
	private void checkedChanged(int position, boolean checked) {
		if(position < (data.size())){
			enterMultiChoiceMode();
			CommonFileInfoBean bean = data.get(position);
			if (bean == null || bean.getItemType() != 0){
				return;
			}
			if (!FileUtils.isFileExist(bean.getLocalPath())) {
				Toast.makeText(getApplicationContext(), R.string.coolcloud_netdisk_toast_upload_file_error_unexist, Toast.LENGTH_SHORT).show();
				refresh();
				return;
			} 
			// The map entry is kept even on uncheck, stored as false, while both lists lose the
			// item.
			checkedItems.put(bean.getLocalPath(), checked);
			if (checked) {
				if (!selectedList.contains(bean.getLocalPath())) {
					selectedList.add(bean.getLocalPath());
				}
				if (!selectedBeanList.contains(bean)) {
					selectedBeanList.add(bean);
				}
			} else {
				if (selectedList.contains(bean.getLocalPath())) {
					selectedList.remove(bean.getLocalPath());
				}
				if (selectedBeanList.contains(bean)) {
					selectedBeanList.remove(bean);
				}
			}
			// The label counts `selectedList`. Example: 2 selected and one unticked leaves 1, so
			// the label is formatted with "1"; 0 restores the plain upload text.
			if (selectedList.size() == 0) {
				mUploadButton.setText(getResources().getString(R.string.coolcloud_netdisk_btn_text_upload));
			} else {
				mUploadButton.setText(String.format(getResources().getString(R.string.coolcloud_netdisk_btn_text_upload_1), "" + selectedList.size()));
			}
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.upload_btn:
			// Uploading needs at least one bean. Otherwise the message is sent and the handler
			// finishes the activity.
			if (selectedBeanList.isEmpty()) {
				Toast.makeText(getApplicationContext(), R.string.coolcloud_netdisk_toast_msg_please_select_upload_file,
						Toast.LENGTH_SHORT).show();
				return;
			}
			handler.sendEmptyMessage(MESSAGE_UPLOAD_BATCH_FILE_SUCCESS);

			break;
		default:
			break;
		}
	}
	/**
	 * Does nothing past clearing ticks when parentPath is empty, which is the case at the pseudo
	 * root. Otherwise it loads the parent, makes it current and works out the next parent.
	 */
	private void backToParentPath() {
		if (mListAdapter != null) {
			mListAdapter.setRefreshType(0);
		}
		if (selectedList != null) {
			selectedList.clear();
		}
		if (checkedItems != null) {
			checkedItems.clear();
		}
		if (!TextUtils.isEmpty(parentPath)) {
			loadLocalDataTask(NetDiskUploadSelectListActivity.this, parentPath, 0);
			currentPath = parentPath;
			// Storage roots step up to the pseudo root next, the pseudo root steps to "" (nowhere
			// further), and deeper paths use FileUtils' parent minus its last character.
			if (SystemUtils.SDCARD_PATH.equalsIgnoreCase(currentPath) 
					|| "/udisk".equalsIgnoreCase(currentPath)
					|| "/storage/sdcard1".equalsIgnoreCase(currentPath)
					|| "/mnt/sdcard2".equalsIgnoreCase(currentPath)) {
				parentPath = "/NetdiskLocalRootPath";
			    mUploadButton.setText(getResources().getString(R.string.coolcloud_netdisk_btn_text_upload));
				qlLayout.setVisibility(View.VISIBLE);
				setPath(getFullPath());
			} else if ("/NetdiskLocalRootPath".equalsIgnoreCase(currentPath)) {
				parentPath = "";
				mUploadButton.setText(getResources().getString(R.string.coolcloud_netdisk_btn_text_upload));
				setPath(getFullPath());
			} else {
				parentPath = FileUtils.getParentFilePath(currentPath);
				parentPath = parentPath.substring(0, parentPath.length() - 1);
				mUploadButton.setText(getResources().getString(R.string.coolcloud_netdisk_btn_text_upload));
				setPath(getFullPath());
			}
			setListChoiceMode();
		}
	}
	private void backToLast() {
		String path = "";
		// The storage root chosen for type 7 is only logged. For other types finish is called, and
		// the checks below still run.
		if (fileType == 7) {
			if (FileUtils.isSDExist()) {
				path = Environment.getExternalStorageDirectory().getAbsolutePath();
			} else {
				path = "/udisk";
			}
		} else {
			finish();
		}
		Log.d("backToLast", path);
		// Finishes when at the pseudo root with no parent, at "/", or at a fixed path under
		// /apps/; otherwise it steps up one directory.
		if((("".equals(parentPath) && "/NetdiskLocalRootPath".equalsIgnoreCase(currentPath)) || "/".equalsIgnoreCase(currentPath) || "/apps/\u9177\u4e91/".equalsIgnoreCase(currentPath))) {
			finish();
		} else {
			backToParentPath();
		}
	}
	private void setListChoiceMode() {
		
		// The server root passes -1 rather than a ListView constant; every other path allows
		// multiple choice.
		if ("/NetdiskServerRoot".equalsIgnoreCase(currentPath)) {
			baseListView.setChoiceMode(-1);
		} else {
			baseListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Key code 4 is KEYCODE_BACK, which closes the screen. Every key event is reported as
		// handled, so none reaches the default handling.
		if (4 == keyEvent.getKeyCode()) {
			finish();
		}
		return true;
	}

	/**
	 * Only the adapter is switched to long-click mode. It runs from init and again on each check
	 * change.
	 */
	private void enterMultiChoiceMode() {
		if(baseListView != null) {
		}
		if (mListAdapter != null) {
			mListAdapter.setLongClickMode(true);
		}
	}
	/**
	 * Called after each load and selection change. It redraws from the shared `data`, shows the
	 * list again and hides the loading view that MyAsyncTask showed.
	 */
	private void refresh() {
		if (mListAdapter != null) {
			mListAdapter.notifyDataSetChanged();
		}

		if (baseListView != null) {
			if (View.GONE == baseListView.getVisibility()) {
				baseListView.setVisibility(View.VISIBLE);
			}
		}
		

		if (loadingLayout != null) {
			loadingLayout.setVisibility(View.GONE);
		}

		if (data != null && data.size() > 0) {
			int i = 0;
			for (; i < data.size(); i++) {
				if (0 == data.get(i).getIsDir()) {
					break;
				}
			}
		
		}
	}
	/**
	 * Nulls the lists after clearing them. Code that can run later, such as onPostExecute, checks
	 * for null.
	 */
	private void releaseMemory() {
		if (mListAdapter != null) {
			mListAdapter.clearData();
			mListAdapter = null;
		}
		if (data != null) {
			data.clear();
			data = null;
		}
		if (selectedList != null) {
			selectedList.clear();
			selectedList = null;
		}
		if (selectedBeanList != null) {
			selectedBeanList.clear();
			selectedBeanList = null;
		}
		if (checkedItems != null) {
			checkedItems.clear();
			checkedItems = null;
		}
		
	}
	
	/**
	 * Cancels any running load first so only the newest listing is delivered; a cancelled
	 * AsyncTask skips onPostExecute. Rejected execution and a missing class are only logged, and
	 * no load then happens.
	 */
	private void loadLocalDataTask(Context context, String path, int fileType){
		try {
			if(myAsyncTask != null){
				myAsyncTask.cancel(true);
				myAsyncTask = null;
			}
			myAsyncTask = new MyAsyncTask(context, path, fileType);
			myAsyncTask.execute();
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		} catch (NoClassDefFoundError e) {
			e.printStackTrace();
		}
	}
	
	private ArrayList<CommonFileInfoBean> updateListdata(ArrayList<CommonFileInfoBean> list) {		
		int listType = 0;
		// clone is shallow, so the beans changed below are the same objects as in the input list.
		ArrayList<CommonFileInfoBean> contactsInfoBeansTemp = (ArrayList<CommonFileInfoBean>) list.clone();
		for (CommonFileInfoBean fileInfoBean : contactsInfoBeansTemp) {		
			String imageResId = "";
			if (1 == fileInfoBean.isDir()) {
				if (fileInfoBean.getFileType() == -1) {
					// listType is always 0, so both branches give the same name. File types
					// without a mapping, and directories other than type -1, get "".
					if (listType == 1) {
						imageResId = "R.drawable.coolcloud_netdisk_yl_coolcloud_yunfile_icon_list_cloudfile";
					} else {
						imageResId = "R.drawable.coolcloud_netdisk_yl_coolcloud_yunfile_icon_list_cloudfile";
					}
				}
			} else if (0 == fileInfoBean.isDir()) {
				if (fileInfoBean.getFileType() == 1) {
					if (listType == 1) {
						imageResId = "R.drawable.coolcloud_file_type_picture";
					} else {
						imageResId = "R.drawable.coolcloud_file_type_picture";
					}
				} else if (fileInfoBean.getFileType() == 2) {
					if (listType == 1) {
						imageResId = "R.drawable.coolcloud_file_type_music";
					} else {
						imageResId = "R.drawable.coolcloud_file_type_music";
					}
				} else if (fileInfoBean.getFileType() == 3) {
					if (listType == 1) {
						imageResId = "R.drawable.coolcloud_file_type_vedio";
					} else {
						imageResId = "R.drawable.coolcloud_file_type_vedio";
					}
				} else if (fileInfoBean.getFileType() == 4) {
					if (listType == 1) {
						imageResId = "R.drawable.coolcloud_file_type_word";
					} else {
						imageResId = "R.drawable.coolcloud_file_type_word";
					}
				} else if (fileInfoBean.getFileType() == 5) {
					if (listType == 1) {
						imageResId = "R.drawable.coolcloud_file_type_apk";
					} else {
						imageResId = "R.drawable.coolcloud_file_type_apk";
					}
				} else if (fileInfoBean.getFileType() == 10) {
					if (listType == 1) {
						imageResId = "R.drawable.coolcloud_file_type_rar";
					} else {
						imageResId = "R.drawable.coolcloud_file_type_rar";
					}
				} else if (fileInfoBean.getFileType() == 11) {
					if (listType == 1) {
						imageResId = "R.drawable.coolcloud_file_type_ppt";
					} else {
						imageResId = "R.drawable.coolcloud_file_type_ppt";
					}
				} else if (fileInfoBean.getFileType() == 12) {
					if (listType == 1) {
						imageResId = "R.drawable.coolcloud_file_type_pdf";
					} else {
						imageResId = "R.drawable.coolcloud_file_type_pdf";
					}
				} else if (fileInfoBean.getFileType() == 6) {
					if (listType == 1) {
						imageResId = "R.drawable.coolcloud_file_type_other";
					} else {
						imageResId = "R.drawable.coolcloud_file_type_other";
					}
				}
			}
			// Extend2 carries the icon name as a string for the adapter.
			fileInfoBean.setExtend2(imageResId);
		}
		return 	contactsInfoBeansTemp;
	}

	/**
	 * Used only to post the delayed breadcrumb scroll.
	 */
	private Handler					mHandler = new Handler();
	

	/**
	 * Fills tempData with the files FileUtils returns for the type, unsorted. Entries that no
	 * longer exist and hidden dot names are dropped. An empty result shows a toast on the UI
	 * thread, and any exception is logged, leaving tempData with whatever was added before it.
	 */
	private void loadDataFromLocalByType(Context context, int fileType) {
		try {
			
			if (tempData != null) {
				tempData.clear();
			}
			ArrayList<File> fileList = (ArrayList<File>) FileUtils.getWantedFilesEx(context, fileType);
			if (fileList != null && fileList.size() == 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), getString(R.string.cannotFindThisFile), Toast.LENGTH_SHORT).show();
					}
				});
			} else if (fileList != null) {
				for (File f : fileList) {
					if (f.exists()) {
						CommonFileInfoBean fileInfoBean = new CommonFileInfoBean();
						fileInfoBean.setFileName(f.getName());
						fileInfoBean.setLocalPath(f.getAbsolutePath());
						fileInfoBean.setParentPath(f.getParent());
						boolean isFolder = f.isDirectory();
						fileInfoBean.setIsDir(isFolder ? 1 : 0);
						if (isFolder) {
							fileInfoBean.setFileType(0);
						} else {
							long size = f.length();
							fileInfoBean.setFileSize(size);
							fileInfoBean.setFileType(FileType.getInstance().getMIMETypeInt(f.getPath()));
						}
						if (!fileInfoBean.getFileName().startsWith(".")) {
							tempData.add(fileInfoBean);
						}
					}
				}
				fileTotal = tempData.size();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void loadDataFromLocalByPath(Context context, String path) {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		if (tempData != null) {
			tempData.clear();
		}
		// The pseudo root lists one directory entry per storage volume. The inner one is labelled
		// with the udisk string and each other volume with the SD-card string.
		if(path.equalsIgnoreCase("/NetdiskLocalRootPath")) {
			ArrayList<String> sdArrayList = FileUtils.getAllSdPath(getApplicationContext());
			for(String sdPath : sdArrayList) {
				CommonFileInfoBean fileInfoBean1 = new CommonFileInfoBean();
				if(sdPath.equals(FileUtils.getInnerSDCardPath())) {
					fileInfoBean1.setFileName(getResources().getString(R.string.coolcloud_netdisk_textview_udisk));
				} else {
					fileInfoBean1.setFileName(getResources().getString(R.string.coolcloud_netdisk_textview_sd_card));
				}
				
				fileInfoBean1.setLocalPath(sdPath);
				fileInfoBean1.setParentPath("/NetdiskLocalRootPath");
				fileInfoBean1.setIsDir(1);
				fileInfoBean1.setFileType(0);
				tempData.add(fileInfoBean1);
			}
			// No volumes found gives an empty list plus a toast, posted to the UI thread because
			// this runs in the background.
			if(tempData != null && tempData.isEmpty()) {
				try {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), R.string.coolcloud_netdisk_toast_msg_no_sdcard, Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}
			}
		} else {
			ArrayList<File> fileList = new ArrayList<File>();
			ArrayList<CommonFileInfoBean> tempdirData = new ArrayList<CommonFileInfoBean>();
			ArrayList<CommonFileInfoBean> tempZdData = new ArrayList<CommonFileInfoBean>();
			fileList.addAll(FileUtils.getCurrentFiles(context, path));
			
			// Splits entries into directories and files. Hidden dot names are dropped, and so are
			// files whose name has no ".". Example: "DCIM", ".thumbs", "a.jpg" and "README" leave
			// dirs [DCIM] and files [a.jpg].
			for (File f : fileList) {
				CommonFileInfoBean fileInfoBean = new CommonFileInfoBean();
				fileInfoBean.setFileName(f.getName());
				fileInfoBean.setLocalPath(f.getAbsolutePath());
				fileInfoBean.setParentPath(f.getParent());
				boolean isFolder = f.isDirectory();
				fileInfoBean.setIsDir(isFolder ? 1 : 0);
				if (isFolder) {
					fileInfoBean.setFileType(0);
				} else {
					long size = f.length();
					fileInfoBean.setFileSize(size);
					fileInfoBean.setFileType(FileType.getInstance().getMIMETypeInt(f.getPath()));
				}
				//如果是隐藏文件则不显示
				if (!fileInfoBean.getFileName().startsWith(".")) {
					if (1 == fileInfoBean.isDir()) {
						tempdirData.add(fileInfoBean);
					} else if (0 == fileInfoBean.isDir() && fileInfoBean.getFileName().contains(".")) {	
						tempZdData.add(fileInfoBean);
					}
					
				}
			}
			// Each group is sorted on its own and directories come first. fileTotal counts only
			// the files.
			SortUtils.getInstance().sort(tempdirData);
			SortUtils.getInstance().sort(tempZdData);
			tempData.addAll(tempdirData);
			tempData.addAll(updateListdata(tempZdData));
			fileTotal = tempZdData.size();
		}
	}

	/**
	 * Message code that makes the handler finish the activity.
	 */
	private static final int MESSAGE_UPLOAD_BATCH_FILE_SUCCESS  = 1003;
	/**
	 * The most recent load; loadLocalDataTask cancels it before starting another.
	 */
	private MyAsyncTask myAsyncTask;
	private class MyAsyncTask extends AsyncTask<Void, Void, Void> {
		String path = "";
		int fileType = 0;
		Context context;
		public MyAsyncTask(Context context, String path, int fileType) {
			this.path = path;
			this.fileType = fileType;
			this.context = context;
		}
		@Override
		protected Void doInBackground(Void... params) {
			// doInBackground runs off the UI thread, so the loading view swap is posted to the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					baseListView.setVisibility(View.GONE);
					loadingLayout.setVisibility(View.VISIBLE);
				}
			});
			// An empty path means type mode (the PATH extra was absent); otherwise the directory
			// is listed.
			if (TextUtils.isEmpty(path)) {
				loadDataFromLocalByType(context, fileType);
			} else {
				loadDataFromLocalByPath(context, path);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread. It copies the loaded entries into the adapter's list, then
			// clears the scratch list for the next load.
			if (data != null) {
				data.clear();
				data.addAll(tempData);
			}
			if(tempData != null) {
				tempData.clear();
			}
			refresh();	
		}
	}
	
}
