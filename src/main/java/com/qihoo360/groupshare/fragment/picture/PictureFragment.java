/*
 * Lets the user browse device pictures by album and choose images to share. The album ListView and
 * the image GridView share one area, and mCurrentViewType decides which is shown. Album and image
 * queries run on worker threads and post their results to handleMessage through mHandler; a query
 * id drops any result that is no longer the latest. Selections go into the shared selectedMap
 * under "bucketId/imageId" keys. mSelectedAlbumMap keeps a per-album count of those selections for
 * the album list, and addItem and removeItem keep the two maps in step.
 */
package com.qihoo360.groupshare.fragment.picture;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.adapter.AlbumAdapter;
import com.qihoo360.groupshare.app.WeakHandler;
import com.qihoo360.groupshare.cache.PictureThumbnailFetcher;
import com.qihoo360.feichuan.business.media.model.cache.ThumbnailInfo;
import com.qihoo360.groupshare.fragment.SendItem;
import com.qihoo360.groupshare.fragment.ShareContentBase;
import com.qihoo360.groupshare.fragment.ShareContentItemClicked;
import com.qihoo360.groupshare.main.ChooseToShareActivity;
import com.qihoo360.groupshare.utils.DBUtil;
import com.qihoo360.groupshare.utils.ImageUtils;
import com.qihoo360.groupshare.utils.SharedContentUtils;
import com.qihoo360.groupshare.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PictureFragment extends Fragment implements AdapterView.OnItemClickListener , ShareContentBase, WeakHandler.IHandler, AlbumAdapter.AlbumAdapterListener , ImageAdapter.ImageAdapterListener{
    
    /**
     * Page size for image queries. It is also how close to the end of the grid a scroll must get
     * before the next page is requested.
     */
    private final static int IMAGE_PAGE_LOAD_NUMBER = 20;
    public static final int MSG_QUERY_IMAGE = 101;
    public static final int MSG_QUERY_ALBUM = 102;
    /**
     * Cap on the total size of selectedMap. Every select-all path checks it before adding
     * anything.
     */
    private static final int MAX_SELECT_FILE_NUMBER =1000;
    /**图片文件夹列表*/
    private ListView mAlbumListView;
    /**相册的图片列表*/
    private GridView mImageGridView;
    /**没有多媒体文件*/
    private TextView mEmptyView;
    /**加载数据 */
    private ProgressBar mProgress;
    /**文件夹适配器*/
    private AlbumAdapter mAlbumAdapter;
    /**图片适配器*/
    private ImageAdapter mImageAdapter;
    private Context mContext;
    /**监听图片资源更新情况*/
    private final ContentObserver mPictureContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if(mCurrentViewType==ViewType.Album_Type){
                queryAlbum();
            }
            else if(mCurrentViewType==ViewType.Image_Type){
                queryImage();
            }            
        }
    };
    /**
     * Each query takes the next id; handleMessage applies a result only if its id is still the
     * latest, so an older, slower query cannot overwrite a newer one.
     */
    private long mQueryImageId = 0;
    private long mQueryAlbumId = 0;
    /**
     * Keys have the form "bucketId/imageId", for example "123/45". The map comes from
     * SharedContentUtils, so other code can read it too.
     */
    private Map<String,SendItem> selectedMap = SharedContentUtils.getSharedMap(0);
    /**
     * Number of selected images per album bucket id. An entry is removed instead of being stored
     * as zero.
     */
    private Map<Long,Integer> mSelectedAlbumMap = new ConcurrentHashMap<Long, Integer>();
    public enum ViewType{
        Album_Type,
        Image_Type,
    };
    public ViewType mCurrentViewType = ViewType.Album_Type;
    private long mCurAlbumBucketId = 0;
    /**
     * Set by queryImage and cleared only by a matching MSG_QUERY_IMAGE result or by opening an
     * album, so scroll events cannot start overlapping page loads.
     */
    private boolean mIsLoadingImage = false;//当前是否正在加载图片
    private boolean mHasMoreImage = true;//当前相册是否还有更多图片
    /**
     * Ensures the "no more images" toast appears once per visit to the bottom of the grid.
     * onScroll sets it again when the user scrolls back up.
     */
    private boolean mShouldShowNoMoreToast = true;//当前滚动是否需要显示没有更多图片的Toast。
    private PictureThumbnailFetcher mImageFetcher;
    /**
     * Worker thread for select-all. It loads every image in one album, or in all albums, and posts
     * what 1001 for success (list in obj) or 1002 for failure.
     */
    public static class LoadPictureThread extends Thread{
        private static final String[] columns = { 
            MediaStore.Images.Media._ID, 
            MediaStore.Images.Media.DATA, 
            MediaStore.Images.Media.BUCKET_ID, 
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, 
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_ADDED, 
            MediaStore.Images.Media.DATE_MODIFIED
        };         
        private final Context mContext;
        private final WeakHandler mHandler;
        private final long mBucketId;
        private final boolean mIsQueryAllItems;
        /**
         * When isQueryAllItems is true, bucketId is not used.
         */
        public LoadPictureThread(Context context,WeakHandler handler,long bucketId,boolean isQueryAllItems){
            mContext = context;
            mHandler = handler;
            mBucketId = bucketId;
            mIsQueryAllItems = isQueryAllItems;
        }
        
        @Override
        public void run() {
            List<ThumbnailInfo> list = new ArrayList<ThumbnailInfo>();
            Cursor cursor = null;
            try{
                // The selection closes the parenthesis that the content provider wraps around a
                // WHERE clause and appends a GROUP BY on the file path, so each path yields one
                // row. Rows of size 5 bytes or less are left out. For one album the text reads
                // "bucket_id=? AND _size>5 ) group by (_data".
                String selection= (mIsQueryAllItems?"":MediaStore.Images.Media.BUCKET_ID+"=? AND ")+
                        MediaStore.Images.Media.SIZE+">5"+
                        " ) group by (" + MediaStore.Images.Media.DATA;
                String selectionArgs[] = (!mIsQueryAllItems)?new String[]{String.valueOf(mBucketId)}:null;
                String order = MediaStore.Images.Media.DATE_ADDED +" desc";
                cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  
                        columns,  
                        selection, 
                        selectionArgs, 
                        order); 
                if (cursor != null) {     
                    int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);                   
                    int bucketIdIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                    int bucketDisplayNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    int bucketPathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    int bucketSizeIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                    int bucketDateIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                    // Rows whose file is gone from disk are skipped, so the list can hold fewer
                    // rows than the cursor returned.
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(bucketPathIndex);
                        File file = new File(path);
                        if(!file.exists())
                            continue;
                        ThumbnailInfo info = new ThumbnailInfo(path,ThumbnailInfo.PICTURE,100);
                        info.setId(cursor.getLong(idIndex));
                        info.setBucketId(cursor.getLong(bucketIdIndex));
                        info.setDisplayName(cursor.getString(bucketDisplayNameIndex));
                        info.setLength(cursor.getLong(bucketSizeIndex));
                        info.setDate(cursor.getLong(bucketDateIndex));  
                        info.generateThumbPath(ImageUtils.getImageThumbnailPath(mContext, info.getId()),mContext);
                        list.add(info);
                    }
                }
                // This runs even when the cursor is null, so the handler then gets an empty list
                // and adds nothing.
                Message msg = mHandler.obtainMessage(1001);
                msg.obj = list;
                mHandler.sendMessage(msg);                
            }catch(Exception e){
                Message msg = mHandler.obtainMessage(1002);
                mHandler.sendMessage(msg);
            }finally{
                DBUtil.close(cursor);
            }
        }
        
    }
    
    /**
     * Weak handler bound to this fragment; every worker thread delivers its results through it to
     * handleMessage.
     */
    private WeakHandler mHandler = new WeakHandler(this);
    private ShareContentItemClicked mShareContentItemClickedListener = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        View view = inflater.inflate(R.layout.qihoo_fc_picture_share_fragment, container,false);
        initView(view);
        return view;
    }
    private void initView(View resourceView){
        mAlbumListView =  (ListView) resourceView.findViewById(R.id.qihoo_fc_picture_album_grid);
        mImageGridView = (GridView) resourceView.findViewById(R.id.qihoo_fc_picture_image_grid);
        mProgress = (ProgressBar) resourceView.findViewById(R.id.qihoo_fc_picture_share_progress);
        mEmptyView = (TextView) resourceView.findViewById(R.id.qihoo_fc_pic_empty);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes the host is a ChooseToShareActivity. The casts here and in later methods would
        // fail with any other activity.
        mContext = getActivity();                
        mImageFetcher = ((ChooseToShareActivity)mContext).getImageFetcher();
        mAlbumAdapter = new AlbumAdapter(mContext, mImageFetcher, mSelectedAlbumMap, this);
        mImageAdapter = new ImageAdapter(mContext,mImageFetcher,selectedMap,this);
        mAlbumListView.setAdapter(mAlbumAdapter);
        mImageGridView.setAdapter(mImageAdapter);
        // Starts in album mode. The grid stays hidden until an album is opened.
        mImageGridView.setVisibility(View.GONE);
        mAlbumListView.setVisibility(View.VISIBLE);
        mAlbumListView.setOnItemClickListener(this);
        mImageGridView.setOnItemClickListener(this);
        mImageGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (totalItemCount > 0) {
                    if (firstVisibleItem + visibleItemCount < totalItemCount) {
                        mShouldShowNoMoreToast = true;
                    }

                    if ((firstVisibleItem + visibleItemCount >= totalItemCount) && !mHasMoreImage) {
                        // The toast needs more than one page loaded, so short albums that fit in a
                        // single page do not get it. It is also held back while the gallery view
                        // is showing.
                        if (mShouldShowNoMoreToast && totalItemCount > IMAGE_PAGE_LOAD_NUMBER) {
                            if (!((ChooseToShareActivity) mContext).isShowGalleryView()) {
                                ToastUtils.showToast(mContext, R.string.qihoo_fc_sending_toast_no_more_image, Toast.LENGTH_LONG);
                            }
                            mShouldShowNoMoreToast = false;
                        }
                    }

                    if (firstVisibleItem + visibleItemCount >= totalItemCount
                            - IMAGE_PAGE_LOAD_NUMBER) {
                        if (mHasMoreImage) {
                            queryImage();
                        }
                    }
                }
                
            }
        });
        //注册监听相册变化 
        mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,mPictureContentObserver);
        // Shows only the progress bar until the album query's result calls refreshVisible(true,
        // true).
        refreshVisible(false,false);
        queryAlbum();
        //如果重建时恢复到ImageView情况
        if(mCurrentViewType==ViewType.Image_Type){
            mImageAdapter.setAlbumBucketId(mCurAlbumBucketId);
            queryImage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is held only between onResume and onPause, so the selection animation
        // callback in onClickCheckedBox is skipped while the fragment is paused.
        mShareContentItemClickedListener = (ShareContentItemClicked) getActivity();
        if(mImageFetcher != null){           
            mImageFetcher.setLoadingImage(R.drawable.qihoo_fc_ems_photo);
        }else{
            // The fetcher may still have been null in onActivityCreated. It is fetched again here
            // and handed to both adapters so that they can load thumbnails.
            mImageFetcher = ((ChooseToShareActivity)getActivity()).getImageFetcher();
            if(mImageFetcher != null){
                mImageFetcher.setLoadingImage(R.drawable.qihoo_fc_ems_photo);       
                if(mAlbumAdapter != null){
                    mAlbumAdapter.setImageFetcher(mImageFetcher);
                }
                if(mImageAdapter != null){
                    mImageAdapter.setImageFetcher(mImageFetcher);
                }
            }
        }
        
        // Redraws the visible list so that selection changes made elsewhere, such as in the
        // gallery, show on return.
        if(mCurrentViewType==ViewType.Album_Type){
            if(mAlbumAdapter!=null){
                mAlbumAdapter.notifyDataSetChanged();
            }
        }
        else if(mCurrentViewType==ViewType.Image_Type){
            if(mImageAdapter!=null){
                mImageAdapter.notifyDataSetChanged();
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        mShareContentItemClickedListener = null;
    }
   
    @Override
    public void onDestroy() {
        // Stops the observer registered in onActivityCreated, so no further requery starts after
        // the views are gone.
        mContext.getContentResolver().unregisterContentObserver(mPictureContentObserver);
        mSelectedAlbumMap.clear();
        mAlbumAdapter.destoryAdapter();
        mImageAdapter.destoryAdpater();
        super.onDestroy();
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(parent == mAlbumListView){
            // The row id of the album list is used as the bucket id of the album to open.
            mImageAdapter.setAlbumBucketId(id);
            mCurAlbumBucketId = id;
            mCurrentViewType = ViewType.Image_Type;
            refreshVisible(false,false);       
            // Resets paging state for the new album. The adapter is set again after clearData so
            // the grid restarts at its top, and then the first page is queried.
            mIsLoadingImage = false;
            mHasMoreImage = true;
            mShouldShowNoMoreToast = true;
            mImageAdapter.clearData();
            mImageGridView.setAdapter(mImageAdapter);
            queryImage();
        }else if(parent == mImageGridView){
           // Grid position 0 is not an image, which is also why other code counts images as
           // getCount() - 1.
           if(position==0){//first item returns to the album list
               mCurrentViewType = ViewType.Album_Type;
               refreshVisible(true,false);  
           }else{//show viewpager
               ((ChooseToShareActivity)mContext).setGalleryViewVisible(0,position);
           }
        }      
        refreshSelectAllBtnStatus();
    }
    @Override
    public void onClickCheckedBox(int position, View view) {
        // addItem returns false when the image is already selected, so this call toggles the
        // selection. Only a fresh selection reports the checkbox's window position, size and
        // drawable to the activity.
        ThumbnailInfo info = (ThumbnailInfo) mImageAdapter.getItem(position);
        if(addItem(info,mCurAlbumBucketId)){
            ImageView iv = (ImageView) view;
            int[] xy = new int[2];
            iv.getLocationInWindow(xy);
            if(mShareContentItemClickedListener != null){
                mShareContentItemClickedListener.onItemClicked(xy[0], xy[1],
                        iv.getWidth(), iv.getHeight(), iv.getDrawable());
            }
        }else{
            removeItem(info,mCurAlbumBucketId);
        }
        mImageAdapter.notifyDataSetChanged();
    }
    
    /**
     * The same toggle as onClickCheckedBox, but without the position callback to the activity.
     */
    public void addItemAndRefreshAdapter(int position){
        ThumbnailInfo info = (ThumbnailInfo) mImageAdapter.getItem(position);
        if(!addItem(info,mCurAlbumBucketId)){
            removeItem(info,mCurAlbumBucketId);
        }
        mImageAdapter.notifyDataSetChanged();
    }    
    public List<ThumbnailInfo> getThumbnaliList(){
        return mImageAdapter.getListInfo();
    }
  
    /**
     * 查询图片
     */
    private void queryImage(){
        if(!mIsLoadingImage){
            mIsLoadingImage = true;
            // The offset is the number of images already loaded, the grid count minus the leading
            // non-image item. For example, 21 grid items make the next page start at offset 20.
            QueryPictureObject queryObject = new QueryPictureObject(++mQueryImageId,2,
                mCurAlbumBucketId,IMAGE_PAGE_LOAD_NUMBER,mImageAdapter.getCount() -1);
            QueryImageThread thread = new QueryImageThread(mContext,queryObject,mHandler);
            thread.start();
        }
    }
    /**
     * 查询相册
     */
    private void queryAlbum(){
        // Album queries are not guarded by a loading flag. A newer query simply replaces the id
        // that results must match.
        QueryPictureObject queryObject = new QueryPictureObject(++mQueryAlbumId,1,-1L);//-1设为不做此字段比较
        QueryAlbumThread thread = new QueryAlbumThread(mContext,mHandler,queryObject);
        thread.start();
    }
    /**
     * 选中一张文件
     * @param info 选中的文件元数据 
     * @param bucketId 文件所在相册的id
     * */
    public boolean addItem(ThumbnailInfo info , long bucketId){
        boolean bl = true;
        String imageId = new StringBuilder(String.valueOf(bucketId)).append("/").append(info.getId()).toString();
        Object countObj = mSelectedAlbumMap.get(bucketId);
        if(selectedMap.containsKey(imageId)){//文件已选中
            bl = false;
        }
        else{
            info.setChecked(true);
            File file = new File(info.getPath());//添加元素
            SendItem addItem = new SendItem(file.getName(),info.getPath(),302);
            addItem.setSize(null!=file?file.length():0);
            addItem.setKey(imageId);
            addItem.setTime(info.getDate());
            addItem.mThumbnailInfo = info;
            mImageFetcher.saveThumbnailFile(info, addItem);
            selectedMap.put(imageId, addItem);
            SharedContentUtils.fragmentItemSelect(true);
            int count = null!=countObj?(Integer)countObj+1:1;
            mSelectedAlbumMap.put(bucketId, count);
        }
        return bl;
    }
    
    /**
     * 取消选中一张文件
     * @param info 选中的文件元数据 
     * @param bucketId 文件所在相册的id
     * */
    private boolean removeItem(ThumbnailInfo info,long bucketId){
        boolean bl = false;
        String imageId = new StringBuilder(String.valueOf(bucketId)).append("/").append(info.getId()).toString();
        Object countObj = mSelectedAlbumMap.get(bucketId);
        if(selectedMap.containsKey(imageId)){//文件已选中
            info.setChecked(false);
            selectedMap.remove(imageId);
            if(null!=countObj){
                int count = (Integer)countObj;
                if(count>1){
                    count--;
                    mSelectedAlbumMap.put(bucketId, count);
                }
                else{
                    mSelectedAlbumMap.remove(bucketId);
                }
            }
            SharedContentUtils.fragmentItemSelect(false);
            bl = true;
        }
        return bl;
    }
    /**
     * 返回键
     * @return 是否已经处理按键
     */
    public boolean onBackPressed()
    {
        // Returns true when the back press was consumed by going from the image grid back to the
        // album list. In album view it returns false so the caller can handle the press.
        boolean bl = true;
        if(mCurrentViewType== ViewType.Image_Type ){
            mCurrentViewType = ViewType.Album_Type;
            refreshVisible(true,false);
            refreshSelectAllBtnStatus();
        }
        else{
            bl = false;
        }
        return bl;
    }
    private void refreshSelectAllBtnStatus(){
        Activity  activity = getActivity();
        if(activity instanceof ChooseToShareActivity){
            ((ChooseToShareActivity) activity).refreshFragmentSelectStatus();
        }        
    }
    public long getCurrentAlbumBuckedId(){
        return mCurAlbumBucketId;
    }
    /**
     * 刷新界面
     */
    public void refreshVisible(boolean endLoading,boolean checkEmpty){
        if(endLoading){
            mProgress.setVisibility(View.GONE);
            if(mCurrentViewType==ViewType.Album_Type){
                mAlbumListView.setVisibility(View.VISIBLE);
                mAlbumAdapter.notifyDataSetChanged();
                mImageGridView.setVisibility(View.GONE);
                if(checkEmpty){
                    if(mAlbumAdapter.isEmpty()){
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                    else{
                        mEmptyView.setVisibility(View.GONE);
                    }                
                }
            }
            else{
                mEmptyView.setVisibility(View.GONE);
                mAlbumListView.setVisibility(View.GONE);
                mImageGridView.setVisibility(View.VISIBLE);
            }
        }
        else{
            mEmptyView.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
            mAlbumListView.setVisibility(View.GONE);
            mImageGridView.setVisibility(View.GONE);
        }
    }
    @Override
    public void refreshSelectUI(String key){
        if(null==key){
            mSelectedAlbumMap.clear();
        }
        else{
            String[] keys = key.split("/");
            if(null!=keys&&2==keys.length){
                try{
                    long albumId = Long.valueOf(keys[0]);
                    Object countObj = mSelectedAlbumMap.get(albumId);
                    int count = null!=countObj?(Integer)countObj-1:0;
                    if(count>0){
                        mSelectedAlbumMap.put(albumId, count);
                    }
                    else{
                        mSelectedAlbumMap.remove(albumId);
                    }
                }
                catch(Exception e){
                    //donothing
                }
            }            
        }
        if(mCurrentViewType==ViewType.Album_Type){
            if(mAlbumAdapter!=null){
                mAlbumAdapter.notifyDataSetChanged();
            }
        }
        else if(mCurrentViewType==ViewType.Image_Type){
            if(mImageAdapter!=null){
                mImageAdapter.notifyDataSetChanged();
            }
        }        
    }
    @Override
    public boolean onSelectAllItems() {
        boolean bl = true;
        if(mCurrentViewType==ViewType.Album_Type){
            int count = mAlbumAdapter.getAllPictureCount();
            if(selectedMap.size()+count>MAX_SELECT_FILE_NUMBER){
                ToastUtils.showToast(getActivity(), String.format(getString(R.string.qihoo_fc_select_more_file), MAX_SELECT_FILE_NUMBER));
                bl = false;
            }
            else if(count<=0){
                bl = false;
            }
            else{
                mProgress.setVisibility(View.VISIBLE);
                LoadPictureThread thread = new LoadPictureThread(getActivity(), mHandler,-1,true);
                thread.start();
            }
        }
        else{
            List<ThumbnailInfo> list = mImageAdapter.getListInfo();
            if(list.isEmpty()){
                bl = false;
            }
            else{
                if(selectedMap.size()+list.size()>MAX_SELECT_FILE_NUMBER){
                    ToastUtils.showToast(getActivity(), String.format(getString(R.string.qihoo_fc_select_more_file), MAX_SELECT_FILE_NUMBER));
                    bl = false;
                }
                else{
                    for(ThumbnailInfo info:list){
                        if(!TextUtils.isEmpty(info.mThumbName))
                            addItem(info,info.getBucketId());
                    }
                    mImageAdapter.notifyDataSetChanged();
                }
            }
        }
        return bl;
    }
    @Override
    public boolean onCancelSelecteAllItems() {
        if(mCurrentViewType==ViewType.Album_Type){
            // Entries are copied out first because removeItem changes selectedMap, which must not
            // happen while iterating over its key set.
            Set<String> keys = selectedMap.keySet();
            List<SendItem> list = new ArrayList<SendItem>();
            for(String key:keys){
                 SendItem item = selectedMap.get(key);
                 if(item!=null){
                     list.add(item);
                 }                
            }
            for(SendItem item:list){
                removeItem(item.mThumbnailInfo,item.mThumbnailInfo.getBucketId());
            }
            mAlbumAdapter.notifyDataSetChanged();
        }
        else{
            // In image view only the images loaded into the grid are cleared. Selections in other
            // albums are kept.
            List<ThumbnailInfo> list = mImageAdapter.getListInfo();
            for(ThumbnailInfo info:list){
                removeItem(info,info.getBucketId());
            }
            mImageAdapter.notifyDataSetChanged();
        }
        return true;
    }
    
    @Override
    public void selectAllItems(long bucketId) {
        int size =selectedMap.size();
        int count = mAlbumAdapter.getPictureCount(bucketId);
        if(size+count>MAX_SELECT_FILE_NUMBER){
            ToastUtils.showToast(getActivity(), String.format(getString(R.string.qihoo_fc_select_more_file), MAX_SELECT_FILE_NUMBER));
        }
        else{
            mProgress.setVisibility(View.VISIBLE);
            LoadPictureThread thread = new LoadPictureThread(getActivity(), mHandler,bucketId,false);
            thread.start();            
        }
    }
    @Override
    public void cancelSelectAllItems(long bucketId) {
        // Collects only the selections whose thumbnail belongs to this bucket, then removes them
        // after the loop so the map is not changed during iteration.
        Set<String> keys = selectedMap.keySet();
        List<SendItem> list = new ArrayList<SendItem>();
        for(String key:keys){
             SendItem item = selectedMap.get(key);
             if(item!=null&&item.mThumbnailInfo!=null&&item.mThumbnailInfo.getBucketId() == bucketId){
                 list.add(item);
             }                
        }
        for(SendItem item:list){
            removeItem(item.mThumbnailInfo,item.mThumbnailInfo.getBucketId());
        }
        mAlbumAdapter.notifyDataSetChanged();
        refreshSelectAllBtnStatus();      
    }
    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
        // The progress bar is hidden for every message, including stale ones that are then
        // ignored.
        mProgress.setVisibility(View.GONE);
        switch(msg.what){
            case MSG_QUERY_IMAGE:
                QueryPictureObject obj = (QueryPictureObject) msg.obj;
                if(obj.mQueryId == mQueryImageId){
                    mIsLoadingImage = false;
                    List<ThumbnailInfo> data = (List<ThumbnailInfo>)obj.mThumbnailInfo;
                    // An empty page, or a page that adds no new rows to the adapter, ends paging
                    // for this album until another album is opened.
                    if(data.isEmpty() || (mImageAdapter.addDatas(data)<=0)){
                        mHasMoreImage = false;
                    }else{
                        refreshVisible(true,false);
                        ((ChooseToShareActivity)mContext).refreshGalleryView();
                    }
                    refreshSelectAllBtnStatus();
                }
                break;
            case MSG_QUERY_ALBUM:
                obj = (QueryPictureObject) msg.obj;
                // Stale album results are dropped. The latest one replaces the adapter data and
                // checks whether the list is empty.
                if(obj.mQueryId == mQueryAlbumId){                    
                    List<ThumbnailInfo> data = (List<ThumbnailInfo>)obj.mThumbnailInfo;
                    mAlbumAdapter.setDatas(data);
                    refreshVisible(true,true);                    
                }
                break;
            // Result of LoadPictureThread. addItem skips images that are already selected, so
            // repeated select-alls do not create duplicates or inflate the album counts.
            case 1001:
                List<ThumbnailInfo> list = (List<ThumbnailInfo>) msg.obj;
                for(ThumbnailInfo info:list){
                    addItem(info,info.getBucketId());
                }
                mAlbumAdapter.notifyDataSetChanged();
                refreshSelectAllBtnStatus();
                break;
            case 1002:
                ToastUtils.showToast(getActivity(), R.string.qihoo_fc_select_all_fail);
                break;
        }        
    }
    
    public void setImageGradViewSelection(int position){
        mImageGridView.setSelection(position);
    }
    @Override
    public boolean isSelectAllItems() {
        boolean bl=true;
        if(mAlbumAdapter==null||mImageAdapter==null){
            bl=false;
        }
        else
        if(mCurrentViewType==ViewType.Album_Type){
            int sumItems = mAlbumAdapter.getAllPictureCount();
            if(sumItems<=0||sumItems!=selectedMap.size()){
                bl = false; 
            }
        }
        else{
            Integer sum = mImageAdapter.getCount()-1;
            if(null==sum||sum<=0){
                bl = false;
            }   
            else{                
                Set<String> keys = selectedMap.keySet();
                for(String key:keys){
                    if(key.indexOf(mCurAlbumBucketId+"/")==0){
                        sum--;
                    }
                }
                if(sum>0){
                    bl=false;
                }
            }
        }
        return bl;
    }       
}
