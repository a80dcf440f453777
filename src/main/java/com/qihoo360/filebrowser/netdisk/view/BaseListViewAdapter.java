/*
 * Adapter that binds file and folder records to rows of a list or to cells of a grid, and loads
 * their thumbnails in the background. Callers choose the layout with setItemLayoutType and the
 * binding mode with setListType or setGridType, and these must be set before the views are built.
 * getView reads those modes, plus the long-press mode and refreshType, on every bind. Checked
 * states come from a shared path-keyed map or from DataCenter. Thumbnails come from ImageFetcher,
 * Universal Image Loader, ImageFilesAsyncLoader or a worker thread, and each is written into a row
 * only if that row's view tag still matches when the load finishes.
 */
package com.qihoo360.filebrowser.netdisk.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qihoo360.feichuan.R;
import com.qihoo360.groupshare.fragment.ShareContentItemClicked;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.filebrowser.netdisk.bean.CommonFileInfoBean;
import com.qihoo360.filebrowser.netdisk.bitmaputil.ImageFetcher;
import com.qihoo360.filebrowser.netdisk.internet.AsyncImageLoader;
import com.qihoo360.filebrowser.netdisk.internet.ImageFilesAsyncLoader;
import com.qihoo360.filebrowser.netdisk.utils.FileType;
import com.qihoo360.filebrowser.netdisk.utils.FileUtils;
import com.qihoo360.filebrowser.netdisk.utils.ImageFileUtils;
import com.qihoo360.filebrowser.netdisk.utils.SystemUtils;
import com.qihoo360.widget.CheckBox;
import com.qihoo360.widget.RoundProgressBar;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 基础listview adapter
 */
public class BaseListViewAdapter extends BaseAdapter {
	/**
	 * Row kinds that CommonFileInfoBean.getItemType returns: data rows are bound according to
	 * listType, and separator rows are drawn as grey header strips.
	 */
	public static final int TYPE_ITEM_DATA = 0;
	public static final int TYPE_ITEM_SEPARATOR = 1;
	/**
	 * Binding modes for list layout, stored in listType. These values overlap with the other
	 * constant groups (1 is also TYPE_ITEM_SEPARATOR and TYPE_LAYOUT_LISTVIEW), so compare each
	 * group only against its own field.
	 */
	public static final int TYPE_LIST_FILE = 1;  //文件列表
	public static final int TYPE_LIST_DOWN = 2;  //下载列表
	public static final int TYPE_LIST_UPLOAD_SELECT = 3;  //选择文件列表
	public static final int TYPE_LIST_SELECT_UPLOAD_LOCATION = 4;  //上传列表的位置选择
	public static final int TYPE_LIST_SELECT_DOWNLOAD_LOCATION = 5;  //下载列表的位置选择
	/**
	 * Values for itemLayoutType; getView inflates the list item layout for 1 and the grid item
	 * layout for 2.
	 */
	public static final int TYPE_LAYOUT_LISTVIEW = 1; //listview布局
	public static final int TYPE_LAYOUT_GRIDVIEW = 2; //gridview布局 
	/**
	 * Binding modes for grid layout, stored in gridType and read only when itemLayoutType is
	 * TYPE_LAYOUT_GRIDVIEW.
	 */
	public static final int TYPE_GRID_FILE_ALL = 1; //gridview布局,文件夹整合
	public static final int TYPE_GRID_SELECT_UPLOAD_IMG = 2; //gridview布局,图片文件夹
	public static final int TYPE_GRID_SELECT_LOCAL = 3; //gridview布局,本地文件夹
	/**
	 * In grid layout, only REFRESH_TYPE_NORMAL resets each cell to its default icon before
	 * binding; the other values keep the thumbnail already shown.
	 */
	public static final int REFRESH_TYPE_NORMAL = 0; //普通刷新
	public static final int REFRESH_TYPE_LONG_PRESS = 1; //长按刷新
	public static final int REFRESH_TYPE_CHECK = 2; //checkbox刷新
	private LayoutInflater mInflater;
	/**
	 * Backing list; may be null, in which case getCount returns 0 and getView binds nothing.
	 */
	private List<? extends CommonFileInfoBean> data; // 数据源
	/**
	 * Soft-referenced bitmaps keyed by string; clearData recycles whatever is still reachable and
	 * empties the map.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache;
	private int listType= TYPE_LIST_FILE;  //默认列表显示文件
	private int gridType= TYPE_GRID_FILE_ALL;//默认Grid全部显示
	/**
	 * Stays 0 until setItemLayoutType is called; while it is 0, getView inflates nothing for a
	 * null convertView.
	 */
	private int itemLayoutType= 0; //是list还是grid布局  1表示listview布局  2 表示gridview布局， 0表示未初始化
	/**
	 * Set to REFRESH_TYPE_CHECK by the grid checked-change callback, and it stays there until a
	 * caller sets it back.
	 */
	private int refreshType = REFRESH_TYPE_NORMAL; //刷新类型 
	private int listViewItemLayoutId = R.layout.coolcloud_netdisk_listview_item_layout;
	private int gridViewItemLayoutId = R.layout.coolcloud_netdisk_gridview_item_layout;
	/**
	 * Shared with the caller through setCheckedItems, not copied. List file mode keys it by server
	 * path, download-location mode by local path, and grid modes by server path, falling back to
	 * local path when that is empty.
	 */
	private ArrayMap<String, Boolean> checkedItems; // 存放checkbox选中状态 key:路径
													// value :true 选中,false 未选中
	private boolean isLongClickMode=false; //长按模式下，多选按钮可用
	private Context mContext;
	private StringBuilder downloadPath=new StringBuilder();
	private float density;  //屏幕密度
	private RotateAnimation rotateAnimation1;
	private AbsListView listView;
	private AsyncImageLoader asyncImageLoader; //图片异步加载器
	private ImageFilesAsyncLoader imageFilesAsyncLoader; //本地图片异步加载器
	private OnItemButtonClickListener onItemButtonClickListener;
	private OnItemImgButtonClickListener onItemImgButtonClickListener;
	private OnItemCheckedChangeListener onItemCheckedChangeListener; // 选中状态改变事件
	/**
	 * Thumbnail cache for TYPE_GRID_SELECT_LOCAL, keyed by local path. Worker threads write to it,
	 * so every access is made inside synchronized(imageMap).
	 */
	private HashMap<String, Bitmap> imageMap=new HashMap<String, Bitmap>();
	//图片加载类
    private ImageFetcher mImageFetcher;
    
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the adapter. Construct the adapter on the UI thread, so that ImageObject.show
     * touches views there.
     */
    private Handler mHandler=new Handler(){
  	  @Override  
  	  public void handleMessage(Message msg) { 
  	   super.handleMessage(msg);  
  	   // what 0 is the only message sent, posted by the grid worker threads once a thumbnail is
  	   // decoded.
  	   if(msg.what==0){
  	    ImageObject object=(ImageObject)msg.obj;
  	    object.show();
  	   }
  	  }  
  	 };
    private DisplayImageOptions options;
    private String bindType; //绑定类型
    private ShareContentItemClicked mShareContentItemClickedListener = null;
	
	/**
	 * Pairs a decoded bitmap with its target view for mHandler. show does nothing if either is
	 * null, or if the view's tag no longer matches the tag it had when the load started.
	 */
	private static class ImageObject{
	 private Bitmap bitmap;
	 private ImageView show;
	 private Object tag;
	 public void show(){
	  if(bitmap!=null&&show!=null&&(tag==null||tag.equals(show.getTag()))){
	   show.setImageBitmap(bitmap);
	  }
	 }
	}
    
	/**
	 * Takes an ImageFetcher so that picture rows in list file mode and grid file-all mode can load
	 * server thumbnails. With the other constructor, downloadAndSetImage does nothing until
	 * setmImageFetcher is called.
	 */
	public BaseListViewAdapter(Context context,
			ArrayList<? extends CommonFileInfoBean> filterData, ImageFetcher mImageFetcher) {
		mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		asyncImageLoader=new AsyncImageLoader(context);
		imageFilesAsyncLoader=new ImageFilesAsyncLoader(context);
		mContext = context;
		data = filterData;
		imageCache=new HashMap<String, SoftReference<Bitmap>>();
		density = context.getResources().getDisplayMetrics().density;
		// Apart from this assignment, the set-up matches the two-argument constructor, including a
		// one-time init of the process-wide ImageLoader.
		this.mImageFetcher=mImageFetcher;
		
		SharedPreferences settings = mContext.getSharedPreferences("netdisk",
				Context.MODE_PRIVATE);
		// Read once here and not refreshed afterwards; the default applies when the key has never
		// been written to the "netdisk" preferences.
		bindType = settings.getString("bindtype", "360");
		
		//初始化下载目录
		downloadPath.append(FileUtils.getFileSavePath(mContext));
		// The path ends up as the app's file save path with "/profile" appended.
		downloadPath.append("/profile");
		initImageLoader(context);
		initOptions();
	}
	
	/**
	 * Same set-up as the three-argument constructor, but mImageFetcher stays null.
	 */
	public BaseListViewAdapter(Context context,
			ArrayList<? extends CommonFileInfoBean> filterData) {
		mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		asyncImageLoader=new AsyncImageLoader(context);
		imageFilesAsyncLoader=new ImageFilesAsyncLoader(context);
		mContext = context;
		data = filterData;
		imageCache=new HashMap<String, SoftReference<Bitmap>>();
		density = context.getResources().getDisplayMetrics().density;
		SharedPreferences settings = mContext.getSharedPreferences("netdisk",
				Context.MODE_PRIVATE);
		bindType = settings.getString("bindtype", "360");
		//初始化下载目录
		downloadPath.append(FileUtils.getFileSavePath(mContext));
		downloadPath.append("/profile");
		initImageLoader(context);
		initOptions();
	}
	
	 private void initImageLoader(Context context) {
		    // ImageLoader is a singleton shared by the whole process, so whichever adapter is
		    // created first configures it, and later adapters reuse that configuration.
		    if(!ImageLoader.getInstance().isInited()){
		    	// Uses 10 loader threads. LIFO order serves the most recently requested images
		    	// first, which favours rows just scrolled into view. Only one decoded size per URI
		    	// is kept in memory, and disk cache files are named by the MD5 of the URI.
		    	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		        .threadPoolSize(10)
				    .threadPriority(10)
				    .denyCacheImageMultipleSizesInMemory()
					.diskCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.LIFO)
					.build();
					  ImageLoader.getInstance().init(config);
		    }
		  }

	  private void initOptions() {
	      // Used only by the upload-select list binding. The picture drawable covers loading,
	      // empty-URI and failure. Results are cached in memory and on disk, EXIF orientation is
	      // applied, and bitmaps decode as ARGB_8888.
	      options = new DisplayImageOptions.Builder()
	          .showImageOnLoading(R.drawable.coolcloud_file_type_picture)
	          .showImageForEmptyUri(R.drawable.coolcloud_file_type_picture)
	          .showImageOnFail(R.drawable.coolcloud_file_type_picture)
	          .cacheInMemory(true)
	          .cacheOnDisc(true)
	          .considerExifParams(true)
	          .bitmapConfig(Bitmap.Config.ARGB_8888)
	          .build();
	  }

	@Override
	public int getItemViewType(int position) {
		// Returns the bean's own item type; out-of-range positions and null beans count as data
		// rows (0).
		if(position< data.size()&&data.get(position)!=null)
		 return data.get(position).getItemType();
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// Separator rows (item type 1) cannot be clicked or selected; out-of-range or null entries
		// are also disabled.
		if(position< data.size()&&data.get(position)!=null)
	     return data.get(position).getItemType() !=TYPE_ITEM_SEPARATOR; // 部分数据可以响应按钮事件其他并不响应
	    return false;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		// Returns the file name rather than the bean, and an empty string for out-of-range
		// positions or null entries.
		if(position< data.size()&&data.get(position)!=null)
		 return data.get(position).getFileName();
		return "";
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A fresh holder is created on each call, but for a recycled view it is replaced by the
		// one stored in the view's tag at inflation time.
		InfoViewHolder iholder = new InfoViewHolder();
		if (view == null) {
			// The cast to ListViewItem relies on the list item layout's root being that custom
			// view; the grid branch relies in the same way on GridViewItem.
			if(itemLayoutType==TYPE_LAYOUT_LISTVIEW){
			   view = mInflater.inflate(listViewItemLayoutId, parent,
					false);  //LIST
			   iholder.imageView = ((ListViewItem)view).getImageView();
			   iholder.textViewName = ((ListViewItem)view).getTextView1();
			   iholder.textViewDate = ((ListViewItem)view).getTextView2();
			   iholder.textViewFileSize = ((ListViewItem)view).getTextView3();
			   iholder.mainLayout = ((ListViewItem)view).getMainLayout();
			   iholder.layout=((ListViewItem)view).getLayout();
			   iholder.imgButton=((ListViewItem)view).getImgButton();
			   iholder.imProgressView=((ListViewItem)view).getImgProgressView();
			   iholder.checkBox=((ListViewItem)view).getCheckBox();
			   // The ConstantState is stored so that each data-row bind can call newDrawable and
			   // get its own instance. This restores the original background on a view that was
			   // last used as a grey separator.
			   iholder.listBackground=view.getBackground()!=null?view.getBackground().getConstantState():null;
			}else if(itemLayoutType==TYPE_LAYOUT_GRIDVIEW){
				view = mInflater.inflate(gridViewItemLayoutId, parent,
						false);  //GRID
				iholder.gridRelativeLayout=((GridViewItem)view).getRelativeLayout();
				iholder.gridImageView = ((GridViewItem)view).getImageView();
			    iholder.gridImageView1 = ((GridViewItem)view).getImageView1();
			    iholder.gridLinearLayout=((GridViewItem)view).getImageLayout();
			    iholder.gridImageView2 = ((GridViewItem)view).getImageView2();
			    iholder.gridCoverTextViewLayout=((GridViewItem)view).getCoverTextViewLayout();
			    iholder.gridTextViewLeft=((GridViewItem)view).getTextViewLeft();
			    iholder.gridTextViewRight=((GridViewItem)view).getTextViewRight();
			    iholder.gridTextView1=((GridViewItem)view).getTextView1();
			}
			// With itemLayoutType still 0, view stays null, nothing is tagged, and the binding
			// below is skipped only if the data lookup also fails.
			if(view!=null){
			  view.setTag(iholder);
			}
		} else {
			// Recycled views always come from this adapter, so the tag is the holder set at
			// inflation, and it matches the layout type the view was inflated for.
			iholder = (InfoViewHolder) view.getTag();
		}
        // Out-of-range positions or null data leave the bean null; the view is then returned
        // unbound.
        CommonFileInfoBean commonFileInfoBean=data!=null?(position< data.size()?data.get(position):null):null;
		if (commonFileInfoBean != null) {
			int itemType = getItemViewType(position);
			if(itemLayoutType==TYPE_LAYOUT_LISTVIEW){
				//imageView输出的bean的路径相同的话，对应的tag相同。
				String tagUrl;
				// The tag joins the path and the position, so two rows with the same path still
				// differ. For example, "/docs/a.jpg" at position 3 becomes "/docs/a.jpg3". Async
				// callbacks compare against this tag to detect a recycled view.
				if(!TextUtils.isEmpty(commonFileInfoBean.getServerPath())){
					tagUrl=commonFileInfoBean.getServerPath()+position;
				}else{
					tagUrl=commonFileInfoBean.getLocalPath()+position;
				}
				iholder.imageView.setTag(tagUrl);
				if (itemType == TYPE_ITEM_DATA) {
				   // Data rows get a new copy of the inflated background, because a separator bind
				   // may have replaced it with a solid colour.
				   view.setBackgroundDrawable(iholder.listBackground!=null?iholder.listBackground.newDrawable():null);
	       		   if(listType==TYPE_LIST_FILE){  //文件列表
		       		   iholder.imageView.setVisibility(View.VISIBLE);
		       		   iholder.imProgressView.setVisibility(View.GONE);
		    		   // Items whose parent is the netdisk root hide the secondary layout; the
		    		   // comparison ignores case.
		    		   iholder.layout.setVisibility("/NetdiskServerRoot".
		    				   equalsIgnoreCase(commonFileInfoBean.getParentPath())?View.GONE:View.VISIBLE);
		    		   iholder.imgButton.setVisibility(View.GONE);
		    		   iholder.imProgressView.setVisibility(View.GONE);
		    		   iholder.textViewFileSize.setVisibility(commonFileInfoBean.isDir()
		    				   ==1?View.GONE:View.VISIBLE);
		    		   iholder.textViewName.setText(commonFileInfoBean.getFileName());
		    		   iholder.textViewDate.setText(SystemUtils.getTimeString(commonFileInfoBean.getServerMTime()));
		    		   iholder.textViewFileSize.setText(SystemUtils.formatUsedSpaceString(commonFileInfoBean.getFileSize(), "0.00"));
		    		   iholder.checkBox.setVisibility(isLongClickMode==true?View.VISIBLE:View.GONE);
		    		   if(checkedItems!=null)
		    		     iholder.checkBox.setChecked(checkedItems.get(commonFileInfoBean.getServerPath())==null? false : checkedItems.get(commonFileInfoBean.getServerPath()));
		    		   // Only non-folder items with file type 1 fetch a server thumbnail.
		    		   // downloadAndSetImage also replaces the tag set above with fileId plus
		    		   // position.
		    		   if(commonFileInfoBean.isDir()==0&&
		    				   1==commonFileInfoBean.getFileType()){
		    			   downloadAndSetImage(commonFileInfoBean, iholder.imageView, position); //设置图片图标
		    		   }else{
		    			   setDefaultImageResource(commonFileInfoBean, iholder.imageView);
		    		   }
		    		   // Folders of file type 0 are bound a second time. The folder drawable
		    		   // overrides the default icon set just above, and the other fields are set
		    		   // to the same values again.
		    		   if(1==commonFileInfoBean.isDir()&&
		    				   commonFileInfoBean.getFileType()==0){  //设置文件夹图标
		           		   iholder.imageView.setVisibility(View.VISIBLE);
		           		   iholder.imageView.setImageResource(R.drawable.coolcloud_file_list_folder);
		        		   iholder.layout.setVisibility("/NetdiskServerRoot".
		        				   equalsIgnoreCase(commonFileInfoBean.getParentPath())?View.GONE:View.VISIBLE);
		        		   iholder.imgButton.setVisibility(View.GONE);
		        		   iholder.imProgressView.setVisibility(View.GONE);
		        		   iholder.textViewFileSize.setVisibility(commonFileInfoBean.isDir()
		        				   ==1?View.GONE:View.VISIBLE);
		        		   iholder.textViewName.setText(commonFileInfoBean.getFileName());
		        		   iholder.textViewDate.setText(SystemUtils.getTimeString(commonFileInfoBean.getServerMTime()));
		        		   iholder.textViewFileSize.setText(SystemUtils.formatUsedSpaceString(commonFileInfoBean.getFileSize(), "0.00"));
		        		   iholder.checkBox.setVisibility(isLongClickMode==true?View.VISIBLE:View.GONE);
		        		   if(checkedItems!=null)
		        		     iholder.checkBox.setChecked(checkedItems.get(commonFileInfoBean.getServerPath())==null? false : checkedItems.get(commonFileInfoBean.getServerPath()));
		    			   
		    		   }
	       	}else if(listType == TYPE_LIST_UPLOAD_SELECT){  //选择文件列表
	    	   // Upload file picker: folders hide the date line, the secondary layout and the
	    	   // checkbox, while files show their size in the date view.
	    	   iholder.imageView.setVisibility(View.VISIBLE);
      		       iholder.imProgressView.setVisibility(View.GONE);
	    		   iholder.layout.setVisibility(1 == commonFileInfoBean.isDir() ? View.GONE : View.VISIBLE);
	    		   iholder.imgButton.setVisibility(View.GONE);
	    		   iholder.textViewDate.setVisibility(1 == commonFileInfoBean.isDir() ? View.GONE : View.VISIBLE);
	    		   iholder.textViewFileSize.setVisibility(View.GONE);
	    		   iholder.textViewName.setText(commonFileInfoBean.getFileName());
				   if (commonFileInfoBean.isDir() == 0) { 
						iholder.textViewDate.setText(SystemUtils.formatUsedSpaceString(commonFileInfoBean.getFileSize(), "0.00"));
						iholder.imageView.setVisibility(View.VISIBLE);
					}else{
						//文件夹
						iholder.imageView.setVisibility(View.VISIBLE);
						iholder.imageView.setImageResource(R.drawable.coolcloud_file_list_folder);
					}
       		   iholder.checkBox.setVisibility(1 == commonFileInfoBean.isDir() ? View.GONE : View.VISIBLE);
       		   // Checked state here comes from DataCenter, keyed by local path, rather than from
       		   // checkedItems.
       		   boolean shouldChecked = DataCenter.getInstance().getFileChecked(commonFileInfoBean.getLocalPath());
       		   iholder.checkBox.setChecked(shouldChecked);
       		   if(commonFileInfoBean!=null){
        		   // Replaces the folder drawable set above with FileType's default icon, so the
        		   // final icon is the type-based one for both folders and files.
        		   setDefaultImageResource(commonFileInfoBean, iholder.imageView);
        		   // File types 1 and 3 also get a thumbnail decoded from the local path through
        		   // Universal Image Loader, using the shared options.
        		   if(1==commonFileInfoBean.getFileType() || 3 == commonFileInfoBean.getFileType()){
        			   final CommonFileInfoBean bean = commonFileInfoBean;
					ImageLoader.getInstance().displayImage("file://"+commonFileInfoBean.getLocalPath(), iholder.imageView,
							options, new ImageLoadingListener() {
										
										@Override
										public void onLoadingStarted(String arg0, View arg1) {
										}
										
										// On failure, the loader's fail drawable is swapped for
										// the type-based default icon of this bean, captured as a
										// final local.
										@Override
										public void onLoadingFailed(String arg0, View arg1,
												FailReason arg2) {
											((ImageView) arg1).setImageResource(
													FileType.getInstance().getDefalutFileDrawableId(mContext,false, bean.getLocalPath()));
											((ImageView)arg1).setScaleType(ImageView.ScaleType.CENTER_CROP);
										}
										
										@Override
										public void onLoadingComplete(String arg0, View arg1,
												Bitmap arg2) {
											// An empty URI means there was nothing to show, so the
											// type-based default icon is used. In every case the
											// image is centre-cropped.
											if (TextUtils.isEmpty(arg0)) {
												((ImageView) arg1).setImageResource(
														FileType.getInstance().getDefalutFileDrawableId(mContext,false, bean.getLocalPath()));
											}
											((ImageView)arg1).setScaleType(ImageView.ScaleType.CENTER_CROP);
										}
										
										@Override
										public void onLoadingCancelled(String arg0, View arg1) {
											
										}
									});
        		   }
        	   }
      	} else if(listType == TYPE_LIST_SELECT_UPLOAD_LOCATION){  //上传时位置选择
      		   // Upload destination picker: every row shows the folder drawable and only its name;
      		   // the checkbox and secondary views are hidden.
      		   iholder.imageView.setVisibility(View.VISIBLE);
      		   iholder.imProgressView.setVisibility(View.GONE);
	    		   iholder.layout.setVisibility(View.GONE);
	    		   iholder.imageView.setVisibility(View.VISIBLE);
	    		   iholder.imageView.setImageResource(R.drawable.coolcloud_file_list_folder);
	    		   iholder.imgButton.setVisibility(View.GONE);
	    		   iholder.textViewFileSize.setVisibility(View.GONE);
	    		   iholder.checkBox.setVisibility(View.GONE);
	    		   iholder.textViewName.setText(commonFileInfoBean.getFileName());
      	}else if(listType == TYPE_LIST_SELECT_DOWNLOAD_LOCATION){  //下载时位置选择
      		   // Download destination picker: the checkbox is hidden, but its state is still
      		   // restored from checkedItems, keyed by local path, which keeps the view consistent
      		   // if it is shown later.
      		   iholder.imProgressView.setVisibility(View.GONE);
	    		   iholder.imageView.setVisibility(View.VISIBLE);
	    		   iholder.imageView.setImageResource(R.drawable.coolcloud_file_list_folder);
	    		   iholder.layout.setVisibility(View.GONE);
	    		   iholder.imgButton.setVisibility(View.GONE);
	    		   iholder.textViewFileSize.setVisibility(View.GONE);
	    		   iholder.checkBox.setVisibility(View.GONE);
	    		   // A missing key counts as unchecked; only a stored true checks the box.
	    		   if(checkedItems!=null)
	        		     iholder.checkBox.setChecked(checkedItems.get(commonFileInfoBean.getLocalPath())==null? false : checkedItems.get(commonFileInfoBean.getLocalPath()));
	    		   iholder.textViewName.setText(commonFileInfoBean.getFileName());
      	}
			   iholder.textViewName.setTextAppearance(mContext, R.style.list_item_style);
			   iholder.textViewDate.setTextAppearance(mContext, R.style.first_list_item_subtext_style);
			   iholder.textViewFileSize.setTextAppearance(mContext, R.style.first_list_item_subtext_style);
			   LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iholder.mainLayout
				  	 				.getLayoutParams();
					 		// The row height is 64 dp converted to pixels; for example, density
					 		// 2.0 gives 128 px. The width fills the parent.
					 		params.height = (int) (64 * density);
					 		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
					 		params.gravity = Gravity.CENTER_VERTICAL;
					 		iholder.mainLayout.setLayoutParams(params);
					 		// Listeners are set again on every bind because views are recycled;
					 		// each new listener captures the current position.
					 		iholder.imgButton.setOnClickListener(new View.OnClickListener() {
					 			@Override
					 			public void onClick(View v) {
					 				if (onItemImgButtonClickListener != null) {
					 					onItemImgButtonClickListener.onClick(v, position);
					 				}
					 			}
					 		});
					 		final InfoViewHolder fViewHolder = iholder;
					 		// The item listener runs first. Only when the box becomes checked is
					 		// the icon's window position, size and drawable passed to the share
					 		// callback.
					 		iholder.checkBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
								
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									if (onItemCheckedChangeListener != null) {
					 					onItemCheckedChangeListener.onCheckedChanged(position, buttonView, isChecked);
					 					
                                       if (isChecked) {
									   int[] xy  = new int[2];
									   fViewHolder.imageView.getLocationInWindow(xy);
									   if (mShareContentItemClickedListener != null) {
										   mShareContentItemClickedListener.onItemClicked(xy[0], xy[1], fViewHolder.imageView.getWidth(), fViewHolder.imageView.getHeight(),fViewHolder.imageView.getDrawable());
									   }
									   }
					 				}
								}
							});
					 		final CommonFileInfoBean bean = commonFileInfoBean;
					 		// Clicking the row body sends folders to the list's own item-click
					 		// handling (listView must be set via setListView). For files it
					 		// toggles the checkbox, which runs the checked-change listener above.
					 		iholder.mainLayout.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if( 1 == bean.isDir() ){
										//文件夹交给列表的点击事件处理
										listView.performItemClick(v, position, 0);
									}else{
										fViewHolder.checkBox.performClick();
									}
								}
							});
					 	} else if (1==itemType) {
		            // Separator rows show only the name, in 14 dp subtext style, on a light grey
		            // background, with a 42 dp height; for example, density 3.0 gives 126 px. The
		            // width wraps its content.
		            iholder.imageView.setVisibility(View.GONE);
		            iholder.layout.setVisibility(View.GONE);
		            iholder.imgButton.setVisibility(View.GONE);
		            iholder.imProgressView.setVisibility(View.GONE);
		            iholder.checkBox.setVisibility(View.GONE);
		            iholder.textViewName.setTextAppearance(mContext, R.style.first_list_item_subtext_style);
		            iholder.textViewName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);//字体大小设置
		            iholder.textViewName.setVisibility(View.VISIBLE);
		            ((ListViewItem)view).setBackgroundColor(Color.parseColor("#f5f5f5"));
		            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iholder.mainLayout
		  	 				.getLayoutParams();
		 		     params.height = (int) (42 * density);
		 		     params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		 		     params.gravity = Gravity.CENTER_VERTICAL;
		 		     iholder.mainLayout.setLayoutParams(params);
		 		     //fileName可能为空
		 		    if(!TextUtils.isEmpty(commonFileInfoBean.getFileName()))
		 		      iholder.textViewName.setText(commonFileInfoBean.getFileName());
					}
				//设置下省略号的位置
				if(1 == commonFileInfoBean.isDir()){
				  iholder.textViewName.setEllipsize(TextUtils.TruncateAt.END);
				}else if(Build.VERSION.SDK_INT > 11){
				  // Files use middle truncation on API levels above 11, keeping both the start and
				  // the end of the name; folders always cut at the end.
				  iholder.textViewName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				}
			}else if(itemLayoutType==TYPE_LAYOUT_GRIDVIEW){  //gridview布局
    			((GridViewItem) view).position = position;
    			// Same path-plus-position tag scheme as the list branch, applied to the main grid
    			// image.
    			String tagUrl;
				if(!TextUtils.isEmpty(commonFileInfoBean.getServerPath())){
					tagUrl=commonFileInfoBean.getServerPath()+position;
				}else{
					tagUrl=commonFileInfoBean.getLocalPath()+position;
				}
				iholder.gridImageView.setTag(tagUrl);
				// The check overlay is visible only in long-press mode.
				iholder.gridImageView2.setVisibility(isLongClickMode==true?View.VISIBLE:View.GONE);
				((GridViewItem) view).setOnCheckedChangeListener(new GridViewItem.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(int postion, View view,
							boolean isChecked) {
						// The bean is looked up again from data at callback time, using the
						// position captured at bind time.
						CommonFileInfoBean infoBean=data!=null?(position< data.size()?data.get(position):null):null;
						String key=infoBean!=null?infoBean.getServerPath():null;
						if(TextUtils.isEmpty(key) && infoBean!=null){
							key=infoBean.getLocalPath();
						}
						// Switching to REFRESH_TYPE_CHECK before notifying makes the rebind skip
						// setDefaultImageResource, so thumbnails already loaded stay in place
						// while the check state redraws.
						setRefreshType(REFRESH_TYPE_CHECK);
						notifyDataSetChanged();
						if (onItemCheckedChangeListener != null) {
							onItemCheckedChangeListener.onCheckedChanged(position, view, isChecked);
						}
					}
				});
	    		if(gridType==TYPE_GRID_FILE_ALL){ //全部类型文件夹合并列表
	    		  if(commonFileInfoBean!=null){
	    		   //只有普通刷新时才设置默认图片资源
	    		   if(refreshType==REFRESH_TYPE_NORMAL){
	    		     setDefaultImageResource(commonFileInfoBean, iholder.gridImageView);
	    		   }
	    		   // Only non-folder items of file type 1 request a server thumbnail, as in the
	    		   // list file mode.
	    		   if(commonFileInfoBean.isDir()==0&&
	    				   1==commonFileInfoBean.getFileType()){
		    			   downloadAndSetImage(commonFileInfoBean, iholder.gridImageView, position); //设置图片图标
		    	   }
		    		iholder.gridTextView1.setText(commonFileInfoBean.getFileName());
		    		// In long-press mode checkedItems must already be set, because it is read
		    		// without a null check. The key is the server path, or the local path when
		    		// that is empty.
		    		if(isLongClickMode){
		    		 String key=commonFileInfoBean.getServerPath();
					 if(TextUtils.isEmpty(key)){
						key=commonFileInfoBean.getLocalPath();
					 }
		    	    ((GridViewItem) view).setChecked(
		    		    checkedItems.get(key)==null? false
		    		    		: checkedItems.get(key));
		    		}else{
		    		  ((GridViewItem) view).setChecked(false);
		    		}
	    		  }
	    		}else if(gridType==TYPE_GRID_SELECT_UPLOAD_IMG){  //图片文件夹列表
	    	      if(commonFileInfoBean!=null){
	    	       if(refreshType==REFRESH_TYPE_NORMAL){
	    	          setDefaultImageResource(commonFileInfoBean, iholder.gridImageView);
	    	       }
		    	   // Cells without an image-folder bean skip the cover, the count and the
		    	   // thumbnail load, and only their check state is updated.
		    	   if(commonFileInfoBean.getImageFolderBean()!=null){
		    	    if(1==commonFileInfoBean.isDir()){
		    	    	//设置图层
		    	    	iholder.gridCoverTextViewLayout.setVisibility(View.VISIBLE);
		    	    	//设置imageview显示图片的边距
		    	    	int paddingSize=(int) (4*density);
		    	    	// Folder cells get a 4 dp inset and a fixed 150 dp square image. For
		    	    	// example, density 2.0 gives 8 px padding and a 300 x 300 px image.
		    	    	iholder.gridImageView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
		    	    	//gridview缩放系数
		    	    	RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
			    				(int) (150 * density), (int) (150 * density));
			    		iholder.gridImageView.setLayoutParams(imageParams);
		    	    	iholder.gridRelativeLayout.setPadding(0, 0, 0, 0);
		    	    }
                    iholder.gridTextView1.setVisibility(View.GONE);
		    	    iholder.gridTextViewLeft.setText(commonFileInfoBean.getFileName());
		    	    iholder.gridTextViewRight.setText(String.valueOf(commonFileInfoBean.getImageFolderBean().getCount()));
		    	    // Loads the folder cover or image thumbnail asynchronously and replaces the
		    	    // tag set above with local path plus position.
		    	    loadImageFromLocal(commonFileInfoBean, iholder.gridImageView, position);
		    	   }
		    	    if(isLongClickMode){
		    	 		String key=commonFileInfoBean.getServerPath();
		    			 if(TextUtils.isEmpty(key)){
		    				key=commonFileInfoBean.getLocalPath();
		    			 }
		    		    ((GridViewItem) view).setChecked(
		    			    checkedItems.get(key)==null? false
		    			    		: checkedItems.get(key));
		    		}else{
		    			 ((GridViewItem) view).setChecked(false);
		    		}
	    	      }
	    		} else if (gridType == TYPE_GRID_SELECT_LOCAL) { //本地文件夹
	    			// Local folder grid: the name and count come from the image-folder bean when
	    			// it is present, and the check state follows the same key rule as the other
	    			// grid modes.
	    			if( commonFileInfoBean != null ){
	    				if( refreshType == REFRESH_TYPE_NORMAL ){
	 	    	            setDefaultImageResource(commonFileInfoBean, iholder.gridImageView);
	    				}
				    	   if(commonFileInfoBean.getImageFolderBean()!=null){
				             iholder.gridTextView1.setVisibility(View.GONE);
				    	     iholder.gridTextViewLeft.setText(commonFileInfoBean.getFileName());
				    	     iholder.gridTextViewRight.setText(String.valueOf(commonFileInfoBean.getImageFolderBean().getCount()));
				    	   }
				    	    if(isLongClickMode){
				    	 		String key=commonFileInfoBean.getServerPath();
				    			 if(TextUtils.isEmpty(key)){
				    				key=commonFileInfoBean.getLocalPath();
				    			 }
				    		    ((GridViewItem) view).setChecked(
				    			    checkedItems.get(key)==null? false
				    			    		: checkedItems.get(key));
				    		}else{
				    			 ((GridViewItem) view).setChecked(false);
				    		}
				    	   
				    	   // Thumbnails here are keyed by local path alone, so every cell showing
				    	   // the same path shares one cached bitmap.
				    	   final String path = commonFileInfoBean.getLocalPath();
				    	   Bitmap bitmap;
				    	   synchronized(imageMap){ bitmap=imageMap.get(path); }
				    	   final ImageView imageView=iholder.gridImageView;
				    	   // The tag set at the start of this grid bind is captured now.
				    	   // ImageObject.show later compares it with the view's tag, so a bitmap
				    	   // is dropped if the view has since been rebound to another position.
				    	   final Object viewTag=imageView.getTag();
			         	   if(bitmap!=null){  //显示内存缓存中的数据
		         		     imageView.setImageBitmap(bitmap);
			         	   }else{
		         		       // On a cache miss, a new thread decodes the icon and hands it to
		         		       // mHandler, because views may only be changed on the UI thread.
		         		       new Thread(new Runnable() {
			       		       public void run() {
	         		                // The icon is decoded with size argument 200. A null result
	         		                // sends no message, leaving the default icon in place.
	         		                Bitmap bitmap=ImageFileUtils.getInstance().getIcon(path, 200);
	         		                if(bitmap!=null){
	         		                  Message msg = mHandler.obtainMessage();  
	         		                  msg.what=0;
	         		                  ImageObject object=new ImageObject();
	         		                  object.show=imageView;
	         		                  object.bitmap=bitmap;
	         		                  object.tag=viewTag;
	         		                  // The bitmap is cached before the message is sent, so a
	         		                  // rebind of the same path that happens before the message is
	         		                  // handled already finds it in memory.
	         		                  synchronized(imageMap){ imageMap.put(path, bitmap); }
	         		                  msg.obj=object;
	         		                  mHandler.sendMessage(msg);  
	         		                }
	         		           }  
           		              }).start();
			         	  }
		               }
	    		    }
				}
		}
		// May return null only when no convertView was given and itemLayoutType is neither 1 nor
		// 2.
		return view;
	}

	//--------------------------------------------------setter/getter
	public int getListType() {
		return listType;
	}

	/**
	 * Takes effect on the next getView; call notifyDataSetChanged to rebind rows already visible.
	 */
	public void setListType(int listType) {
		this.listType = listType;
	}
	
	

	public int getGridType() {
		return gridType;
	}

	/**
	 * Only read when itemLayoutType is TYPE_LAYOUT_GRIDVIEW.
	 */
	public void setGridType(int gridType) {
		this.gridType = gridType;
	}

	public int getItemLayoutType() {
		return itemLayoutType;
	}

	/**
	 * Must be 1 or 2 before the first getView. Changing it later would give getView recycled views
	 * inflated for the other layout, whose holder lacks the fields the new branch reads.
	 */
	public void setItemLayoutType(int itemLayoutType) {
		this.itemLayoutType = itemLayoutType;
	}

	public int getRefreshType() {
		return refreshType;
	}

	/**
	 * Grid binds reset icons to defaults only while this is REFRESH_TYPE_NORMAL, so callers that
	 * want a full reset must set it back.
	 */
	public void setRefreshType(int refreshType) {
		this.refreshType = refreshType;
	}

	public boolean isLongClickMode() {
		return isLongClickMode;
	}

	/**
	 * Controls checkbox and overlay visibility and whether grid cells read checkedItems.
	 */
	public void setLongClickMode(boolean isLongClickMode) {
		this.isLongClickMode = isLongClickMode;
	}
	
	/**
	 * Needed for folder row clicks, for the layout animation, and for the async callbacks that
	 * find views by tag.
	 */
	public void setListView(AbsListView listView) {
		this.listView = listView;
	}

	public List<? extends CommonFileInfoBean> getData() {
		return data;
	}

	/**
	 * Replaces the list without notifying, so the caller must call notifyDataSetChanged
	 * afterwards.
	 */
	public void setData(List<CommonFileInfoBean> data) {
		this.data = data;
	}

	/**
	 * The map is stored by reference, so later changes by the caller show up on the next bind.
	 */
	public void setCheckedItems(ArrayMap<String, Boolean> checkedItems) {
		this.checkedItems = checkedItems;
	}

	// ------------------------------------列表动画
	public void addAnimToListView() {

		// The true argument makes the child animations share the set's interpolator.
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);

		// Each row fades in over 50 ms while sliding down over 100 ms from one row-height above
		// its final place.
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		// The 0.5 delay starts each child's animation half of the set's duration after the
		// previous child's.
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		listView.setLayoutAnimation(controller);

	}

	// ---------------------------------------------
	private static class InfoViewHolder {
		/**
		 * Caches each row's child views so recycled rows skip the lookups. List fields are filled
		 * only for list layout and grid fields only for grid layout, so a branch must read only
		 * its own group.
		 */
		private ImageView imageView; // 图片
		private ImageView imageView21;
		private TextView textViewName; // 名称
		private TextView textViewDate; // 日期
		private TextView textViewFileSize; // 文件大小
		private LinearLayout layout;
		private ImageView imgButton;
		private RoundProgressBar imProgressView;
		private CheckBox checkBox; // 多选框
		private LinearLayout mainLayout;
		/**
		 * The background's constant state, kept so that each bind can create a fresh drawable from
		 * it.
		 */
		private Drawable.ConstantState listBackground;
		//-----------------gridview---------------
		private RelativeLayout gridRelativeLayout;
    	private ImageView gridImageView; // 图片
    	private ImageView gridImageView1; // 文件类型图标
    	private LinearLayout gridLinearLayout;
    	private ImageView gridImageView2; // checkbox选中状态
    	private LinearLayout gridCoverTextViewLayout;
    	private TextView gridTextViewLeft;
    	private TextView gridTextViewRight;
    	private TextView gridTextView1;
	}

	//--------------------设置管理项点击事件------------------
	public interface OnItemButtonClickListener{
		public void onClick(View view,int position);
	}
	//--------------设置选中checkbox改变事件------------------
	public interface OnItemCheckedChangeListener{
		/**
		 * Called by list checkboxes with the bound position, and by grid cells after they trigger
		 * a CHECK refresh.
		 */
		public void onCheckedChanged(int postion, View view, boolean isChecked);
	}

	public void setOnItemButtonClickListener(
			OnItemButtonClickListener onItemButtonClickListener) {
		this.onItemButtonClickListener = onItemButtonClickListener;
	}
	
	//--------------------设置管理项点击事件子图标------------------
		public interface OnItemImgButtonClickListener{
			public void onClick(View view,int position);
		}

		public void setOnItemImgButtonClickListener(
				OnItemImgButtonClickListener onItemImgButtonClickListener) {
			this.onItemImgButtonClickListener = onItemImgButtonClickListener;
		}
		
		public void setOnItemCheckedChangeListener(
				OnItemCheckedChangeListener onItemCheckedChangeListener) {
			this.onItemCheckedChangeListener = onItemCheckedChangeListener;
		}

		//-----------------搜索框点击监听----------------------------
		public interface OnSearchBoxClickListener {
			public void onClick(View view);
		}
		//-----------------搜索框输入框点击监听----------------------------
				public interface OnSearchBoxEditTextClickListener {
					public void onClick(View view);
				}
		//-----------------搜索框右侧按钮点击监听----------------------------
		public interface OnSearchBoxRightImgBtnClickListener {
					public void onClick(View view);
		}
		
		private void setDefaultImageResource(
				CommonFileInfoBean commonFileInfoBean, ImageView imageView) {

			setDefaultImageResourceEx(commonFileInfoBean, imageView);
		}
		
		private void setDefaultImageResourceEx(CommonFileInfoBean commonFileInfoBean, ImageView imageView){
			// Only isDir values 1 and 0 set an icon; any other value leaves the view's current
			// drawable unchanged.
			int defaultImageResouce = 0;
			// FileType chooses the drawable from the local path, with the boolean marking folders.
			if (1 == commonFileInfoBean.isDir()) {
				defaultImageResouce = FileType.getInstance()
						.getDefalutFileDrawableId(mContext, true, commonFileInfoBean.getLocalPath());
				imageView.setImageResource(defaultImageResouce);
			} else if (commonFileInfoBean.isDir() == 0) {
				defaultImageResouce = FileType.getInstance()
						.getDefalutFileDrawableId(mContext, false, commonFileInfoBean.getLocalPath());
				imageView.setImageResource(defaultImageResouce);
			}
			
		}

		/**
		 * Lets the two-argument constructor's adapter gain server thumbnails later; it affects
		 * only binds that happen afterwards.
		 */
		public void setmImageFetcher(ImageFetcher mImageFetcher) {
			this.mImageFetcher = mImageFetcher;
		}
		
		private void downloadAndSetImage(CommonFileInfoBean commonFileInfoBean, ImageView imageView,int position){
			    // The fileId is turned into a string to serve as the fetch key. The tag then
			    // becomes that key plus the position; for example, fileId 1234 at position 5 gives
			    // "12345".
			    String profileUrl=""+commonFileInfoBean.getFileId();
			    String serverpanth=commonFileInfoBean.getServerPath();
			    imageView.setTag(profileUrl+position);
			    if(mImageFetcher!=null){
			    	//服务器加载
			    	mImageFetcher.setImageSource(0);
          		    // Source 0 selects loading from the server, while loadImageFromLocal2 uses 1
          		    // for local files. The fetcher is given the id and the server path.
          		    mImageFetcher.loadImage(profileUrl, serverpanth, imageView);
			    }
		}
		
		//加载本地图片
		private void loadImageFromLocal(CommonFileInfoBean commonFileInfoBean, ImageView imageView,int position){
			// Does nothing for an empty local path, so the cell keeps its default icon.
			String profileUrl=commonFileInfoBean.getLocalPath();
			if(!TextUtils.isEmpty(profileUrl)){
				try {
					// The callbacks rebuild this same string from the returned URL and position to
					// find the view. If the view has been retagged since, findViewWithTag returns
					// null and the result is dropped.
					imageView.setTag(profileUrl + position);
					// Folders load a cover thumbnail built from their image-folder bean; files
					// load their own image.
					if (1 == commonFileInfoBean.isDir()) {
						imageFilesAsyncLoader.loadFolderThumbImage(mContext,
							profileUrl, commonFileInfoBean.getImageFolderBean(),
							position,
							new ImageFilesAsyncLoader.ImageCallback() {

								@Override
								public void imageLoaded(Bitmap imageDrawable,
										final String imageUrl, final int position) {
									// Applies the result only if the position still exists and
									// still holds a folder-type entry (file type 0), so a cover
									// that arrives after the data has changed is ignored.
									if (data != null
											&& position < data.size() &&
									        data.get(position).getFileType() == 0) {
										ImageView iView = (ImageView) listView
										        	            .findViewWithTag(imageUrl
												                                       + position);
										if (iView != null && imageDrawable != null && 
												            !imageDrawable.isRecycled()) {
							
											// The bitmap becomes the view's background, not its
											// source image, and recycled bitmaps are skipped.
											iView.setBackgroundDrawable(new BitmapDrawable(imageDrawable));
											showImageAnimation(iView);
										}
									}
								}
						  });
					}else{
						imageFilesAsyncLoader.loadSubImage(mContext,
								profileUrl,
								profileUrl, position, commonFileInfoBean.isUploaded(),
								new ImageFilesAsyncLoader.ImageCallback() {

									@Override
									public void imageLoaded(
											Bitmap imageDrawable,
											final String imageUrl, final int position) {
										// The image-file callback requires file type 1 at that
										// position.
										if (data != null
												&& position < data.size()
												&& data.get(position).getFileType() == 1) {
											ImageView iView = (ImageView) listView
													.findViewWithTag(imageUrl
															+ position);
											if (iView != null
													&& imageDrawable != null && !imageDrawable.isRecycled()) {

													iView.setBackgroundDrawable(new BitmapDrawable(imageDrawable));
													showImageAnimation(iView);
												}
									}
								}
							});
				  }

				} catch (OutOfMemoryError e) {
					// Running out of memory while starting a load is logged and swallowed, so the
					// cell keeps whatever icon it had.
					e.printStackTrace();
				}
			}
		}
		
		//本地图片加载，有mImageFetcher时优先使用
		private void loadImageFromLocal2(CommonFileInfoBean commonFileInfoBean, ImageView imageView,int position){
			String profileUrl=commonFileInfoBean.getLocalPath();
			if(!TextUtils.isEmpty(profileUrl)){
				if(mImageFetcher!=null){
					//本地加载
					mImageFetcher.setImageSource(1);
					// With a fetcher present, source 1 loads from local storage with an empty id;
					// the tag is not changed in this path.
					mImageFetcher.loadImage("", profileUrl, imageView);
				}else{
				try {
					imageView.setTag(profileUrl + position);
						// Without a fetcher, uses the same tag-and-lookup scheme as
						// loadImageFromLocal, accepting only file type 1 positions.
						imageFilesAsyncLoader.loadLocalImage(mContext,
								profileUrl,
								profileUrl, position,commonFileInfoBean.isUploaded(),
								new ImageFilesAsyncLoader.ImageCallback() {

									@Override
									public void imageLoaded(
											Bitmap imageDrawable,
											final String imageUrl, final int position) {
										if (data != null
												&& position < data.size()
												&& data.get(position).getFileType() == 1) {
											ImageView iView = (ImageView) listView
													.findViewWithTag(imageUrl
															+ position);
											if (iView != null
													&& imageDrawable != null && !imageDrawable.isRecycled()) {

													iView.setBackgroundDrawable(new BitmapDrawable(imageDrawable));
													showImageAnimation(iView);
												}
									}
								}
							});

				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			  }
			}
		}

		private void showImageAnimation(final View imageView) {
		}
		
		//清空缓存数据
		public void clearData(){
			// Bitmap recycling runs on a background thread, while the two loaders below are
			// cleared at once on the calling thread without waiting for it.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// 清空缓存的图片
					if (imageCache != null) {
						if (!imageCache.isEmpty()) {
							try {
								for (Map.Entry<String, SoftReference<Bitmap>> entry : imageCache
										.entrySet()) {
									// Soft references the collector has already cleared return
									// null and are skipped.
									Bitmap bitmap = entry.getValue().get();
									if (bitmap != null) {
										bitmap.recycle();
									}
								}
							} catch (ConcurrentModificationException e) {
								// 忽略，后面的clear会清理剩余的缓存
							}
							imageCache.clear();
						}
					}
				}
			}).start();

			// Each loader clears its own state through its clearData method.
			if (asyncImageLoader != null) {
				asyncImageLoader.clearData();
			}
			
			if (imageFilesAsyncLoader != null) {
				imageFilesAsyncLoader.clearData();
			}
		}

		public void setShareContentItemClickedListener(ShareContentItemClicked mShareContentItemClickedListener) {
			this.mShareContentItemClickedListener = mShareContentItemClickedListener;
		}

		public ArrayMap<String, Boolean> getCheckedItems() {
			return checkedItems;
		}
		
		public void clearCheckedItems() {
			// Empties the same map the caller passed to setCheckedItems, since only the reference
			// is stored.
			checkedItems.clear();
		}

}
