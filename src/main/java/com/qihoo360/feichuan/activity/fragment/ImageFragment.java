/*
 * Shows the device's images two ways: as an album list, or as one flat list that groups images by
 * album with four thumbnails per row. The user can select single images, whole albums or
 * everything. Album and image data, including each selected flag, live in the DataCenter singleton
 * (sAlbumList and allImageListMap), and both adapters read from there rather than keeping copies.
 * onCreateView starts an ImageInfoLoadThread and registers with DataCenter; when loading ends,
 * createImageListData flattens the albums into dataSource rows and both lists refresh. Selection
 * changes go through listenSelectItem and updateAllListView, which recompute album flags, refresh
 * both lists and call DataCenter.changeSelectedFile.
 */
package com.qihoo360.feichuan.activity.fragment;

import com.qihoo360.groupshare.fragment.ShareContentItemClicked;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.activity.view.BasePhotoPreviewForSelectedActivity;
import com.qihoo360.feichuan.business.media.model.AlbumInfo;
import com.qihoo360.feichuan.business.media.model.ImageInfo;
import com.qihoo360.feichuan.business.task.ImageInfoLoadThread;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.qikulog.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements both DataCenter callback interfaces so DataCenter can report selection changes and
 * finished load tasks; of the load callbacks, only the image one does any work here.
 */
public class ImageFragment extends Fragment implements DataCenter.DataCenterChangedCallBack,DataCenter.DataLoadTaskEndCallBack{


	private ListView mImageListView = null;
    /**
     * Static, so every instance of this fragment shares one map and it outlives any single
     * fragment.
     */
    public static Map<String, Bitmap> gridviewBitmapCaches = new HashMap<String, Bitmap>();


	private LinearLayout selectAllView=null;
	private TextView selectAllText=null;
	private TextView selectedCountText=null;
	private ImageView image_selectedall=null;
	/**
	 * Set once image data has arrived by either load path; onResume only re-checks the select-all
	 * state after this is true.
	 */
	private boolean imageLoaded=false;
	/**
	 * Kept in a field so the loader started in onCreateView stays referenced by the fragment.
	 */
	private ImageInfoLoadThread imageInfoLoadThread;
    private ImageListViewAdapter mImageListViewAdapter = null;


	/**
	 * showAlbumType and showImageType are mode toggles that the click handlers keep in opposite
	 * selected states; the album list is shown while showAlbumType is selected, and the image list
	 * otherwise.
	 */
	private ImageView showAlbumType =null;
	private ImageView showImageType =null;
	private LinearLayout ll_bar_loading =null;//等待加载界面
	private LinearLayout nodata=null;//无数据时显示
	private ListView albumListView;
	private AlbumListAdapter albumListAdapter;
	
	/**
	 * Rows for the image list: one group row (dataType 0) per album, followed by content rows
	 * (dataType 1) of up to four images each. createImageListData clears and refills this same
	 * list object, so the adapter never needs a new reference.
	 */
	private List<ImageListData> dataSource= new ArrayList<ImageListData>();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the Fragment attaches the returned view itself.
		View v = inflater.inflate(R.layout.album_listview, container, false);
		mImageListView = (ListView) v.findViewById(R.id.lv_apply_classify);
		mImageListViewAdapter = new ImageListViewAdapter(getActivity());
		mImageListView.setAdapter(mImageListViewAdapter);
        // The hosting activity must implement ShareContentItemClicked; otherwise this cast throws
        // ClassCastException.
        mImageListViewAdapter.setShareContentItemClickedListener((ShareContentItemClicked)getActivity());

		selectAllView=(LinearLayout)v.findViewById(R.id.album_selectall);
    	selectAllText=(TextView)v.findViewById(R.id.album_selectall_txt);
    	selectedCountText=(TextView)v.findViewById(R.id.album_selectcount);
    	image_selectedall=(ImageView)v.findViewById(R.id.image_selectedall);

        showAlbumType =(ImageView)v.findViewById(R.id.albumlist_button);
        // Album mode is the starting mode, so the album toggle starts selected.
        showAlbumType.setSelected(true);
		showAlbumType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both toggles flip together so they stay opposite, and the album toggle's new
				// state then picks the visible list. Tapping the album button while already in
				// album mode therefore switches to image mode.
				showAlbumType.setSelected(!showAlbumType.isSelected());
				showImageType.setSelected(!showImageType.isSelected());

				if(showAlbumType.isSelected()){
					albumListView.setVisibility(View.VISIBLE);
					mImageListView.setVisibility(View.GONE);
				}
				else{
					albumListView.setVisibility(View.GONE);
					mImageListView.setVisibility(View.VISIBLE);
				}
			}
		});
        // Assigned after the album button's listener is set; this is fine because that listener
        // reads showImageType only when clicked, after onCreateView has finished.
        showImageType =(ImageView)v.findViewById(R.id.imagelist_button);
		showImageType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same body as the album button's handler, so tapping either toggle swaps the
				// mode.
				showAlbumType.setSelected(!showAlbumType.isSelected());
				showImageType.setSelected(!showImageType.isSelected());

				if(showAlbumType.isSelected()){
					albumListView.setVisibility(View.VISIBLE);
					mImageListView.setVisibility(View.GONE);
				}
				else{
					albumListView.setVisibility(View.GONE);
					mImageListView.setVisibility(View.VISIBLE);
				}
			}
		});
		// Loading panel, hidden once image data arrives; the nodata panel is shown when no album
		// was found.
		ll_bar_loading=(LinearLayout)v.findViewById(R.id.img_ll_bar_loading);
		nodata=(LinearLayout)v.findViewById(R.id.nodata);

        //全选
    	selectAllView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The select-all icon's state picks the direction. When it is not selected, every
				// album in sAlbumList and every image stored under that album's disPlayName in
				// allImageListMap is marked selected; otherwise all of them are cleared.
				if(!image_selectedall.isSelected()){
					for (AlbumInfo album: DataCenter.getInstance().sAlbumList) {
						album.selected=true;
						for (ImageInfo imageInfo : DataCenter.getInstance().allImageListMap.get(album.disPlayName)) {
							imageInfo.selected=true;
						}
					}
					image_selectedall.setSelected(true);
					selectAllText.setText(getString(R.string.disSelectedAll));

					
				}else{
					for (AlbumInfo album: DataCenter.getInstance().sAlbumList) {
						album.selected=false;

						for (ImageInfo imageInfo : DataCenter.getInstance().allImageListMap.get(album.disPlayName)) {
							imageInfo.selected=false;
						}
					}
					image_selectedall.setSelected(false);
					selectAllText.setText(getString(R.string.selectedAll));
				}

                // Rebuilds both lists from the new flags and reports the changed selection to
                // DataCenter.
                updateAllListView();
			}
		});

		//显示相册列表
		albumListView=(ListView)v.findViewById(R.id.album_list);
		albumListAdapter=new AlbumListAdapter(getActivity());
		albumListView.setAdapter(albumListAdapter);
        albumListAdapter.setShareContentItemClickedListener((ShareContentItemClicked)getActivity());
		// Tapping an album switches to image mode and scrolls the image list to that album's group
		// row.
		albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if(albumListAdapter!=null){
					albumListView.setVisibility(View.GONE);
					mImageListView.setVisibility(View.VISIBLE);

					showAlbumType.setSelected(false);
					showImageType.setSelected(true);
                    // Runs before the search below so that dataSource is freshly rebuilt when the
                    // row index is computed.
                    updateAllListView();

					// Counts rows until it reaches the group row whose groupIndex equals the
					// tapped position. For example, albums of 5 and 3 images give rows [group0, 4
					// images, 1 image, group1, 3 images], so tapping album 1 scrolls to row 3. If
					// nothing matches, index ends equal to the row count.
					int index=0;
					for (ImageListData infoData : dataSource) {
						if(infoData.dataType==0&&infoData.groupIndex==position){
							break;
						}
						index++;
					}
					mImageListView.setSelection(index);
				}
			}
		});
		// Reset on each view creation, so a rebuilt view waits for a fresh load before onResume
		// re-checks the selection.
		imageLoaded=false;
		imageInfoLoadThread=new ImageInfoLoadThread(getActivity()) ;
		// The photos argument is not read; the refresh and the totals come from
		// DataCenter.sAlbumList.
		imageInfoLoadThread.getAllImages(new ImageInfoLoadThread.OnAllImageLoadedListener(){
			@Override
			public void onAllImageLoaded(List<AlbumInfo> photos) {
				try{
					albumListAdapter.updateList();

					imageLoaded=true;
					ll_bar_loading.setVisibility(View.GONE);
					// mImageListViewAdapter.updateList rebuilds dataSource before notifying its
					// list.
					mImageListViewAdapter.updateList();
					nodata.setVisibility(View.GONE);
					// nodata is hidden first and shown again only when there are no albums.
					if(DataCenter.getInstance().sAlbumList.size()<=0){
						nodata.setVisibility(View.VISIBLE);
					}
					// Sums picNum over all albums for the header, e.g. albums with 5 and 3
					// pictures show the all label followed by （8）.
					int imageCount=0;
					for(AlbumInfo albumInfo:DataCenter.getInstance().sAlbumList){
						imageCount=imageCount+albumInfo.picNum;
					}
					selectedCountText.setText(getString(R.string.all)+"（"+imageCount+"）");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});


		// Registered here and removed in onDestroyView, so DataCenter calls into this fragment
		// only while its views exist.
		DataCenter.getInstance().addDataCenterChangedCallBack(this);
		DataCenter.getInstance().addDataLoadTaskEndCallBack(this);
		return v;
	}

	@Override
	public void onDestroyView() {
		// Unregistered before super.onDestroyView so DataCenter stops calling into views that are
		// being torn down.
		DataCenter.getInstance().removeDataCenterChangedCallBack(this);
		DataCenter.getInstance().removeDataLoadTaskEndCallBack(this);
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Syncs album flags with image flags that may have changed while the fragment was paused,
		// but only once data has loaded.
		if (imageLoaded) {
			checkAllIsSelected();
		}
	}


    /**
     * albumListAdapter.updateList also calls changeSelectedFile, so each call of this method
     * reports the change to DataCenter twice.
     */
    private void updateAllListView(){
        albumListAdapter.updateList();
        mImageListViewAdapter.updateList();
        DataCenter.getInstance().changeSelectedFile();
    }
	
	/**
	 * Sets each album's selected flag to true only if every one of its images is selected; an
	 * album with an empty image list counts as selected. Returns true only if every album ends up
	 * selected, and false when sAlbumList is null or empty. When there is at least one album it
	 * also refreshes both lists, so calling it has side effects beyond the check.
	 */
	private boolean checkAllIsSelected() {
		boolean  selected=true;
		if(DataCenter.getInstance().sAlbumList!=null&&DataCenter.getInstance().sAlbumList.size()>0){
			for (AlbumInfo album: DataCenter.getInstance().sAlbumList) {
				boolean groups=true;
				for (ImageInfo imageInfo : DataCenter.getInstance().allImageListMap.get(album.disPlayName)) {
					if(!imageInfo.selected){
						groups=false;
						break;
					}
				}
				album.selected=groups;

				// selected only ever moves from true to false, so a single unselected album makes
				// the result false. The loop still visits the remaining albums so that each
				// album's flag is recomputed.
				if(!groups&&selected){
					selected=false;
				}
			}
            updateAllListView();
		}
		else{
			selected=false;
		}
		return selected;
	}


	/**
	 * Makes the select-all text and icon match the current flags; it is called after every
	 * single-image or album toggle. Exceptions are swallowed silently.
	 */
	private void listenSelectItem() {
		try {
			if (checkAllIsSelected()) {
				selectAllText.setText(getString(R.string.disSelectedAll));
				image_selectedall.setSelected(true);
			} else {
				selectAllText.setText(getString(R.string.selectedAll));
				image_selectedall.setSelected(false);
			}

		} catch (Exception e) {
		}
	}
	/**
	 * Called by DataCenter when the selection changes outside this fragment; redraws both lists
	 * with the new flags.
	 */
	@Override
	public void onSelectedDataChanged() {
		listenSelectItem();
        mImageListViewAdapter.notifyDataSetChanged();
        albumListAdapter.notifyDataSetChanged();
	}

	/**
	 * App loading is ignored by this image screen.
	 */
	@Override
	public void onDataLoadAppEnd() {
		
	}

	/**
	 * Second completion path, driven by DataCenter rather than the loader thread. It does the same
	 * refresh as onAllImageLoaded and also runs DataCenter.reSelectedImage first.
	 */
	@Override
	public void onDataLoadImageEnd() {

		try{

			// Runs before the rows are rebuilt, so any selection state it applies appears in the
			// refreshed lists.
			DataCenter.getInstance().reSelectedImage();
			imageLoaded=true;
			ll_bar_loading.setVisibility(View.GONE);
			// updateAllListView rebuilds dataSource again through
			// mImageListViewAdapter.updateList, so the rows are built twice on this path.
			createImageListData();
            updateAllListView();
			if(DataCenter.getInstance().sAlbumList.size()<=0){
				nodata.setVisibility(View.VISIBLE);
			}else{
				nodata.setVisibility(View.GONE);
			}
			int imageCount=0;
			for(AlbumInfo albumInfo:DataCenter.getInstance().sAlbumList){
				imageCount=imageCount+albumInfo.picNum;
			}
			selectedCountText.setText(getString(R.string.all) + "（" + imageCount + "）");
		}catch(Exception e){
			// Only the exception's message is logged.
			Log.e("ImageFragment",e.getLocalizedMessage());
		}
	}

	@Override
	public void onDataLoadVideoEnd() {

	}

	@Override
	public void onDataLoadMusicEnd() {

	}

	/**
	 * One holder serves both row kinds, because list_image_item holds the group header and the
	 * four-thumbnail content layout together; getView toggles which one is visible.
	 */
	private static class ViewHolder {
		RelativeLayout listview_group_layout;
		TextView image_group_name, image_group_count, image_group_check;

		LinearLayout listview_item_layout;
		ImageView listview_item_image1,listview_item_image2,listview_item_image3,listview_item_image4;
		ImageView listview_item_image_check1,listview_item_image_check2,listview_item_image_check3,listview_item_image_check4;
		View listview_item_image_check_bg1,listview_item_image_check_bg2,listview_item_image_check_bg3,listview_item_image_check_bg4;
	}

    /**
     * A row of the image list. imageInfo slots past the album's last image stay null. imageIndex
     * holds each image's position within its album list. groupIndex is the album's position in
     * sAlbumList for group rows and -1 for content rows.
     */
    static class ImageListData{
        int dataType = 0; //0:组，1：内容
        String groupName;
        int groupCount;
        ImageInfo[] imageInfo = new ImageInfo[4];
		int[] imageIndex = new int[4];
        int groupIndex;
    }

    /**
     * Binds dataSource rows to the image list, handling thumbnail loading, taps that open the
     * preview, selection toggles and group-level select-all.
     */
    public class  ImageListViewAdapter extends BaseAdapter {

        private Context mContext;
        private ShareContentItemClicked mShareContentItemClickedListener = null;

        public ImageListViewAdapter(Context context) {
            mContext = context;
        }

        public void setShareContentItemClickedListener(ShareContentItemClicked listener) {
            mShareContentItemClickedListener = listener;
        }

        public void removeListener() {
            mShareContentItemClickedListener = null;
        }

        /**
         * Must be used instead of a bare notifyDataSetChanged when albums or images changed,
         * because it rebuilds dataSource first.
         */
        public void updateList(){
            createImageListData();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return dataSource.size();
        }

        @Override
        public Object getItem(int position) {
            return dataSource.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // View recycling: a new row is inflated only when there is no convertView, and views
            // found here are cached in the holder tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_image_item, null);

                viewHolder.listview_group_layout=(RelativeLayout)convertView.findViewById(R.id.listview_group_layout);
                viewHolder.image_group_name = (TextView)convertView.findViewById(R.id.listview_group_name);
                viewHolder.image_group_count = (TextView)convertView.findViewById(R.id.listview_group_count);
                viewHolder.image_group_check = (TextView)convertView.findViewById(R.id.listview_group_check);

                // Attached once at inflation because it does not depend on the row's data: tapping
                // any group header switches back to album mode.
                viewHolder.listview_group_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						albumListView.setVisibility(View.VISIBLE);
						mImageListView.setVisibility(View.GONE);
						
						showAlbumType.setSelected(true);
						showImageType.setSelected(false);
                        updateAllListView();
					}
				});
                
                viewHolder.listview_item_layout = (LinearLayout)convertView.findViewById(R.id.listview_item_layout);

                viewHolder.listview_item_image1 = (ImageView)convertView.findViewById(R.id.listview_item_image1);
                viewHolder.listview_item_image_check_bg1 = convertView.findViewById(R.id.listview_item_image_check_bg1);
                viewHolder.listview_item_image_check1 = (ImageView)convertView.findViewById(R.id.listview_item_image_check1);

                viewHolder.listview_item_image2 = (ImageView)convertView.findViewById(R.id.listview_item_image2);
                viewHolder.listview_item_image_check_bg2 = convertView.findViewById(R.id.listview_item_image_check_bg2);
                viewHolder.listview_item_image_check2 = (ImageView)convertView.findViewById(R.id.listview_item_image_check2);

                viewHolder.listview_item_image3 = (ImageView)convertView.findViewById(R.id.listview_item_image3);
                viewHolder.listview_item_image_check_bg3 = convertView.findViewById(R.id.listview_item_image_check_bg3);
                viewHolder.listview_item_image_check3 = (ImageView)convertView.findViewById(R.id.listview_item_image_check3);

                viewHolder.listview_item_image4 = (ImageView)convertView.findViewById(R.id.listview_item_image4);
                viewHolder.listview_item_image_check_bg4 = convertView.findViewById(R.id.listview_item_image_check_bg4);
                viewHolder.listview_item_image_check4 = (ImageView)convertView.findViewById(R.id.listview_item_image_check4);

                convertView.setTag(viewHolder);
            } else{
                viewHolder = (ViewHolder)convertView.getTag();
            }

            if (dataSource != null) {
                final ImageListData data = dataSource.get(position);
                // Group row: shows the album name and count, plus a label that selects or clears
                // the whole album.
                if(data.dataType==0) {
                    viewHolder.listview_group_layout.setVisibility(View.VISIBLE);
                    viewHolder.listview_item_layout.setVisibility(View.GONE);

                    viewHolder.image_group_name.setText(data.groupName);
                    viewHolder.image_group_count.setText("(" + data.groupCount + ")");
					// Looks up the album by groupIndex, so sAlbumList must not have changed order
					// since dataSource was built.
					AlbumInfo albumInfo=DataCenter.getInstance().sAlbumList.get(data.groupIndex);
					if(albumInfo.selected){
						viewHolder.image_group_check.setText(getString(R.string.disSelectedAll));
					}else{
						viewHolder.image_group_check.setText(getString(R.string.selectedAll));
					}
					// Reassigned on every bind so that data refers to the row now shown. The
					// direction is read from the label text: if it shows the disSelectedAll
					// string, the album's images are cleared; otherwise they are selected.
					viewHolder.image_group_check.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							TextView checkView = (TextView) view;
							boolean isSelected;
							if (checkView.getText().equals(getString(R.string.disSelectedAll))) {
								checkView.setText(getString(R.string.selectedAll));
								isSelected = false;
							} else {
								checkView.setText(getString(R.string.disSelectedAll));
								isSelected = true;
							}

							// Images are found by album display name, the same key
							// createImageListData used.
							List<ImageInfo> imageList = DataCenter.getInstance().allImageListMap.get(data.groupName);
							for (ImageInfo image : imageList) {
								image.selected = isSelected;
							}
							// listenSelectItem recomputes album.selected from the new image flags,
							// which keeps this group label in step on the next redraw.
							listenSelectItem();
                            updateAllListView();
						}
					});
                } else {
                    viewHolder.listview_group_layout.setVisibility(View.GONE);
                    viewHolder.listview_item_layout.setVisibility(View.VISIBLE);

                    // Slot 0; slots 1 to 3 below repeat the same logic with their own views and
                    // indexes.
                    if(data.imageInfo[0]!=null){
                        viewHolder.listview_item_image1.setVisibility(View.VISIBLE);
                        viewHolder.listview_item_image_check_bg1.setVisibility(View.VISIBLE);
                        viewHolder.listview_item_image_check1.setVisibility(View.VISIBLE);

						// The thumbnail's tag holds the file path it last loaded. The placeholder
						// and a new load happen only when the tag is missing or names a different
						// file, so rebinding a recycled view for the same image does not reload or
						// flicker.
						if(viewHolder.listview_item_image1.getTag() == null||(viewHolder.listview_item_image1.getTag() != null &&  !viewHolder.listview_item_image1.getTag().toString().equals(data.imageInfo[0].filePath))){
							viewHolder.listview_item_image1.setImageResource(R.drawable.ic_picture_loading);
							ImageLoader.getInstance().displayImage("file://" + data.imageInfo[0].filePath, viewHolder.listview_item_image1);
							viewHolder.listview_item_image1.setTag(data.imageInfo[0].filePath);
						}

                    // Set on every bind because recycled views may still show another image's
                    // check state.
                    viewHolder.listview_item_image_check1.setSelected(data.imageInfo[0].selected);

                    // Opens the preview for this image, passing its position within the album and
                    // the album name.
                    viewHolder.listview_item_image1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Bundle bundle = new Bundle();
							bundle.putInt("position", data.imageIndex[0]);
							bundle.putString("album", data.groupName);
							Intent intent = new Intent(getActivity(), BasePhotoPreviewForSelectedActivity.class);
							intent.putExtras(bundle);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivity(intent);
						}
					});
                    
                    // Copied to a final local so the anonymous listener below can capture it.
                    final ViewHolder finalHolder = viewHolder;
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The image flag flips, and the tapped view and the check mark take its new value.
                            data.imageInfo[0].selected = !data.imageInfo[0].selected;
                            view.setSelected(data.imageInfo[0].selected);
                            finalHolder.listview_item_image_check1.setSelected(data.imageInfo[0].selected);
                            listenSelectItem();

                            // Only selecting reports the thumbnail's window position, size and
                            // drawable to the activity listener; deselecting reports nothing.
                            if(view.isSelected()) {
                                int[] location = new int[2];
                                finalHolder.listview_item_image1.getLocationInWindow(location);

                                if (mShareContentItemClickedListener != null) {
                                    mShareContentItemClickedListener.onItemClicked(location[0], location[1], finalHolder.listview_item_image1.getWidth(), finalHolder.listview_item_image1.getHeight(), finalHolder.listview_item_image1.getDrawable());
                                }
                            }
                        }
                    };

                    // The check mark and its background share one listener, so tapping either
                    // toggles the same image.
                    viewHolder.listview_item_image_check1.setOnClickListener(listener);
                    viewHolder.listview_item_image_check_bg1.setOnClickListener(listener);

                    } else {
						// Empty slot, e.g. an album of 5 images has a last row with only slot 0
						// filled, so slots 1 to 3 are hidden.
						viewHolder.listview_item_image1.setVisibility(View.GONE);
						viewHolder.listview_item_image_check_bg1.setVisibility(View.GONE);
						viewHolder.listview_item_image_check1.setVisibility(View.GONE);
					}

                    // Slot 1: same handling as slot 0, using imageInfo[1] and imageIndex[1].
                    if(data.imageInfo[1]!=null){
                        viewHolder.listview_item_image2.setVisibility(View.VISIBLE);
                        viewHolder.listview_item_image_check_bg2.setVisibility(View.VISIBLE);
                        viewHolder.listview_item_image_check2.setVisibility(View.VISIBLE);

						if(viewHolder.listview_item_image2.getTag() == null||(viewHolder.listview_item_image2.getTag() != null &&  !viewHolder.listview_item_image2.getTag().toString().equals(data.imageInfo[1].filePath))){
							viewHolder.listview_item_image2.setImageResource(R.drawable.ic_picture_loading);
							ImageLoader.getInstance().displayImage("file://" + data.imageInfo[1].filePath, viewHolder.listview_item_image2);
							viewHolder.listview_item_image2.setTag(data.imageInfo[1].filePath);
						}

                    viewHolder.listview_item_image_check2.setSelected(data.imageInfo[1].selected);

                    viewHolder.listview_item_image2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Bundle bundle = new Bundle();
							bundle.putInt("position", data.imageIndex[1]);
							bundle.putString("album", data.groupName);
							Intent intent = new Intent(getActivity(), BasePhotoPreviewForSelectedActivity.class);
							intent.putExtras(bundle);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivity(intent);
						}
					});
                    final ViewHolder finalHolder = viewHolder;
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            data.imageInfo[1].selected = !data.imageInfo[1].selected;
                            view.setSelected(data.imageInfo[1].selected);
                            finalHolder.listview_item_image_check2.setSelected(data.imageInfo[1].selected);
                            listenSelectItem();

                            if(view.isSelected()) {
                                int[] location = new int[2];
                                finalHolder.listview_item_image2.getLocationInWindow(location);

                                if (mShareContentItemClickedListener != null) {
                                    mShareContentItemClickedListener.onItemClicked(location[0], location[1], finalHolder.listview_item_image2.getWidth(), finalHolder.listview_item_image2.getHeight(), finalHolder.listview_item_image2.getDrawable());
                                }
                            }
                        }
                    };
                    viewHolder.listview_item_image_check2.setOnClickListener(listener);
                    viewHolder.listview_item_image_check_bg2.setOnClickListener(listener);
                    } else {
						viewHolder.listview_item_image2.setVisibility(View.GONE);
						viewHolder.listview_item_image_check_bg2.setVisibility(View.GONE);
						viewHolder.listview_item_image_check2.setVisibility(View.GONE);
					}

                    // Slot 2: same handling as slot 0, using imageInfo[2] and imageIndex[2].
                    if(data.imageInfo[2]!=null){
                        viewHolder.listview_item_image3.setVisibility(View.VISIBLE);
                        viewHolder.listview_item_image_check_bg3.setVisibility(View.VISIBLE);
                        viewHolder.listview_item_image_check3.setVisibility(View.VISIBLE);

						if(viewHolder.listview_item_image3.getTag() == null||(viewHolder.listview_item_image3.getTag() != null &&  !viewHolder.listview_item_image3.getTag().toString().equals(data.imageInfo[2].filePath))){
							viewHolder.listview_item_image3.setImageResource(R.drawable.ic_picture_loading);
							ImageLoader.getInstance().displayImage("file://" + data.imageInfo[2].filePath, viewHolder.listview_item_image3);
							viewHolder.listview_item_image3.setTag(data.imageInfo[2].filePath);
						}

                    viewHolder.listview_item_image_check3.setSelected(data.imageInfo[2].selected);

                    viewHolder.listview_item_image3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Bundle bundle = new Bundle();
							bundle.putInt("position", data.imageIndex[2]);
							bundle.putString("album", data.groupName);
							Intent intent = new Intent(getActivity(), BasePhotoPreviewForSelectedActivity.class);
							intent.putExtras(bundle);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivity(intent);
						}
					});
                    final ViewHolder finalHolder = viewHolder;
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            data.imageInfo[2].selected = !data.imageInfo[2].selected;
                            view.setSelected(data.imageInfo[2].selected);
                            finalHolder.listview_item_image_check3.setSelected(data.imageInfo[2].selected);
                            listenSelectItem();

                            if(view.isSelected()) {
                                int[] location = new int[2];
                                finalHolder.listview_item_image3.getLocationInWindow(location);

                                if (mShareContentItemClickedListener != null) {
                                    mShareContentItemClickedListener.onItemClicked(location[0], location[1], finalHolder.listview_item_image3.getWidth(), finalHolder.listview_item_image3.getHeight(), finalHolder.listview_item_image3.getDrawable());
                                }
                            }
                        }
                    };
                    viewHolder.listview_item_image_check3.setOnClickListener(listener);
                    viewHolder.listview_item_image_check_bg3.setOnClickListener(listener);
                    } else {
						viewHolder.listview_item_image3.setVisibility(View.GONE);
						viewHolder.listview_item_image_check_bg3.setVisibility(View.GONE);
						viewHolder.listview_item_image_check3.setVisibility(View.GONE);
					}

                    // Slot 3: same handling as slot 0, using imageInfo[3] and imageIndex[3].
                    if(data.imageInfo[3]!=null){
                        viewHolder.listview_item_image4.setVisibility(View.VISIBLE);
                        viewHolder.listview_item_image_check_bg4.setVisibility(View.VISIBLE);
                        viewHolder.listview_item_image_check4.setVisibility(View.VISIBLE);

						if(viewHolder.listview_item_image4.getTag() == null||(viewHolder.listview_item_image4.getTag() != null &&  !viewHolder.listview_item_image4.getTag().toString().equals(data.imageInfo[3].filePath))){
							viewHolder.listview_item_image4.setImageResource(R.drawable.ic_picture_loading);
							ImageLoader.getInstance().displayImage("file://" + data.imageInfo[3].filePath, viewHolder.listview_item_image4);
							viewHolder.listview_item_image4.setTag(data.imageInfo[3].filePath);
						}

                    viewHolder.listview_item_image_check4.setSelected(data.imageInfo[3].selected);

                    viewHolder.listview_item_image4.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Bundle bundle = new Bundle();
							bundle.putInt("position", data.imageIndex[3]);
							bundle.putString("album", data.groupName);
							Intent intent = new Intent(getActivity(), BasePhotoPreviewForSelectedActivity.class);
							intent.putExtras(bundle);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivity(intent);
						}
					});
                    final ViewHolder finalHolder = viewHolder;
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            data.imageInfo[3].selected = !data.imageInfo[3].selected;
                            view.setSelected(data.imageInfo[3].selected);
                            finalHolder.listview_item_image_check4.setSelected(data.imageInfo[3].selected);
                            listenSelectItem();

                            if(view.isSelected()) {
                                int[] location = new int[2];
                                finalHolder.listview_item_image4.getLocationInWindow(location);

                                if (mShareContentItemClickedListener != null) {
                                    mShareContentItemClickedListener.onItemClicked(location[0], location[1], finalHolder.listview_item_image4.getWidth(), finalHolder.listview_item_image4.getHeight(), finalHolder.listview_item_image4.getDrawable());
                                }
                            }
                        }
                    };
                    viewHolder.listview_item_image_check4.setOnClickListener(listener);
                    viewHolder.listview_item_image_check_bg4.setOnClickListener(listener);
          }else {
						viewHolder.listview_item_image4.setVisibility(View.GONE);
						viewHolder.listview_item_image_check_bg4.setVisibility(View.GONE);
						viewHolder.listview_item_image_check4.setVisibility(View.GONE);
					}
                }
            }
            return convertView;
        }
    }

	/**
	 * Rebuilds dataSource from DataCenter: for each album, one group row and then content rows
	 * filled four at a time. A content row is added when its fourth slot fills (i reaches 3) or
	 * when the album's last image lands in an earlier slot. For 6 images, images 0 to 3 form a row
	 * added at i==3; images 4 and 5 fill slots 0 and 1 of a new row, which is added when index
	 * reaches 6.
	 */
	private void createImageListData() {
		dataSource.clear();

		int albumIndex=0;
		for (AlbumInfo album: DataCenter.getInstance().sAlbumList) {
			ImageListData imageListData=new ImageListData();
			imageListData.dataType=0;
			imageListData.groupName=album.disPlayName;
			imageListData.groupCount=album.picNum;
			// Records the album's position in sAlbumList; getView and the album tap scroll both
			// depend on it.
			imageListData.groupIndex=albumIndex;
			dataSource.add(imageListData);
			albumIndex++;
			
			ImageListData imageListData_item=null;
			int i=0;
			int index=0;
			// An album whose image list is missing or empty gets only its group row.
			List<ImageInfo> imageInfos=DataCenter.getInstance().allImageListMap.get(album.disPlayName);
			if(imageInfos!=null&&imageInfos.size()>0){
				for (ImageInfo imageInfo : imageInfos) {
					if (i== 0) {
						imageListData_item = new ImageListData();
						imageListData_item.dataType = 1;
						imageListData_item.groupName = album.disPlayName;
						imageListData_item.groupCount = album.picNum;
						imageListData_item.groupIndex = -1;
					}
					imageListData_item.imageInfo[i] = imageInfo;
                    // index counts images within this album and is passed to the preview as
                    // "position".
                    imageListData_item.imageIndex[i] =index;
					imageListData_item.imageInfo[i].selected=imageInfo.selected;
                    index++;
					// At exactly 4 images the row is added here and the else branch never runs, so
					// a full last row is not added twice.
					if (i >= 3) {
						dataSource.add(imageListData_item);
						i = 0;
					} else {
						i++;
						if (index == imageInfos.size()) {
							dataSource.add(imageListData_item);
						}
					}
				}
			}
		}
	}
	
	private void recycleBitmapCaches(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount) {

	}

	/**
	 * Views of one album row, cached in the row's tag.
	 */
	public static class AlbumHolder {
		public ImageView icon;
		public TextView name;
		public TextView count;
		public ImageView selectIcon;
	}
	
	/**
	 * Binds DataCenter.sAlbumList to the album list and toggles whole albums.
	 */
	public class AlbumListAdapter extends BaseAdapter {
		
		/**
		 * Captures DataCenter's list reference; updateList reads it again in case DataCenter has
		 * replaced the list.
		 */
		List<AlbumInfo> albumList =DataCenter.getInstance().sAlbumList;

        private ShareContentItemClicked mShareContentItemClickedListener = null;
		private LayoutInflater mInflater = null;
		public AlbumListAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

        public void setShareContentItemClickedListener(ShareContentItemClicked listener) {
            mShareContentItemClickedListener = listener;
        }

        public void removeListener() {
            mShareContentItemClickedListener = null;
        }

		/**
		 * Also reports the selection to DataCenter, so every album-list refresh does as well.
		 */
		private void updateList(){
			albumList =DataCenter.getInstance().sAlbumList;
			notifyDataSetChanged();
            DataCenter.getInstance().changeSelectedFile();
		}

		@Override
		public int getCount() {
			// A null album list shows as zero rows.
			return albumList == null ? 0 : albumList.size();
		}

		@Override
		public AlbumInfo getItem(int position) {
			return albumList != null && position >= 0 && position < albumList.size() ? albumList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * position is used as an index among the list's current child views, so it matches the
		 * adapter position only when row 0 is the first visible row.
		 */
		public void updateItem(int position, AlbumInfo audioInfo) {
			View view = albumListView.getChildAt(position);
			AlbumHolder holder = (AlbumHolder) view.getTag();
			holder.selectIcon.setSelected(audioInfo.selected);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			AlbumHolder holder;
			if (convertView == null) {
				holder = new AlbumHolder();
				convertView = mInflater.inflate(R.layout.album_item, null);
				holder.icon =(ImageView)convertView.findViewById(R.id.album_icon);
				holder.name =(TextView)convertView.findViewById(R.id.album_name);
				holder.count =(TextView)convertView.findViewById(R.id.album_count);
				holder.selectIcon =(ImageView)convertView.findViewById(R.id.album_checkbox);
				convertView.setTag(holder);
			} else {
				holder = (AlbumHolder) convertView.getTag();
			}
			
			// The icon's tag records the recent path it last showed; the placeholder and a load
			// happen when that path changes or when recent is null.
			if(albumList.get(position).recent==null||(holder.icon.getTag()==null||!holder.icon.getTag().equals(albumList.get(position).recent))){
				holder.icon.setImageResource(R.drawable.ic_picture_loading);
				ImageLoader.getInstance().displayImage("file://" + albumList.get(position).recent, holder.icon);
			}
			// The position is stored in the tag, and the click handler reads it from the view.
			holder.selectIcon.setTag(position);
			holder.icon.setTag(albumList.get(position).recent);
			holder.name.setText(albumList.get(position).disPlayName);
			int count=albumList.get(position).picNum;
			holder.count.setText(""+ count);
			holder.selectIcon.setSelected(albumList.get(position).selected);

            final AlbumHolder finalHolder = holder;
			holder.selectIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Shadows the position parameter with the value from the tag.
					int position=(Integer) v.getTag();
					// The icon's state is read before it is flipped at the end, so the album and
					// all its images take the opposite of what the icon showed.
					albumList.get(position).selected=!v.isSelected();

                    if (albumList.get(position).selected) {
                        int[] location = new int[2];
                        finalHolder.icon.getLocationInWindow(location);

                        // As with single images, only selecting reports the icon's position, size
                        // and drawable to the activity listener.
                        if (mShareContentItemClickedListener != null) {
                            mShareContentItemClickedListener.onItemClicked(location[0], location[1], finalHolder.icon.getWidth(), finalHolder.icon.getHeight(), finalHolder.icon.getDrawable());
                        }
                    }
					List<ImageInfo> imageInfoList=DataCenter.getInstance().allImageListMap.get(albumList.get(position).disPlayName);
					for (ImageInfo imageInfo : imageInfoList) {
						imageInfo.selected=!v.isSelected();
					}

					// The icon flips last, because the lines above rely on its state before the
					// tap.
					v.setSelected(v.isSelected()?false:true);
					// Recomputes album flags and the select-all control, and refreshes both lists
					// so the image list shows the new album selection.
					listenSelectItem();
				}
			});
			return convertView;
		}
	}
	
}
