/*
 * Shows images in two interchangeable views: a list of albums, and a sticky-header list where each
 * album's images are laid out four per row under a header for that album. Album and image data are
 * read from DataCenter's album list and its per-album image map. That data is filled by an
 * ImageInfoLoadThread callback and by DataCenter's image load-end callback, then flattened into
 * the shared dataSource and headSource rows. Selection flags live on the AlbumInfo and ImageInfo
 * objects that DataCenter holds. The user can toggle them per image, per album or for everything.
 * After each change, listenSelectItem recomputes album flags and the select-all label, and
 * updateAllListView rebuilds both adapters and calls DataCenter.changeSelectedFile.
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

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Listens to DataCenter for selection changes and load completion; the callbacks touch views that
 * exist only between onCreateView, where the fragment registers itself, and onDestroyView, where
 * it unregisters.
 */
public class ImageFragment2 extends Fragment implements DataCenter.DataCenterChangedCallBack, DataCenter.DataLoadTaskEndCallBack {

    private LinearLayout selectAllView;
    private TextView selectAllText;
    /**
     * Set only after loading, to the R.string.all text followed by the summed picNum of every
     * album in full-width parentheses; no selection handler changes it.
     */
    private TextView selectedCountText;
    /**
     * Its selected state is what the select-all click reads to choose between selecting and
     * clearing everything, and listenSelectItem keeps it in step with the real selection.
     */
    private ImageView image_selectedall;
    /**
     * Exactly one of albumListView and mImageListView is made visible by every handler that
     * switches views.
     */
    private ListView albumListView;
    private AlbumListAdapter albumListAdapter;
    private StickyListHeadersListView mImageListView;
    private ImageListViewAdapter mImageListViewAdapter;
    private ImageInfoLoadThread imageInfoLoadThread;
    public static Map<String, Bitmap> gridviewBitmapCaches = new HashMap<String, Bitmap>();

    private ImageView showAlbumType;
    /**
     * showAlbumType and showImageType are kept opposite: each handler that changes one also
     * changes the other, and visibility is decided from showAlbumType alone.
     */
    private ImageView showImageType;

    /**
     * Becomes true once image data has been placed into the adapters; onResume checks it so the
     * select-all sync does not run before any albums exist.
     */
    private boolean imageLoaded = false;
    /**
     * Loading indicator hidden by both load-complete paths.
     */
    private LinearLayout ll_bar_loading;
    /**
     * Empty-state panel, shown only when DataCenter has no albums after loading.
     */
    private LinearLayout nodata;

    /**
     * Builds both lists, wires the view-switch, select-all and album-click handlers, then starts
     * the image load and registers with DataCenter; the adapters exist before the load callback
     * can use them.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.album_listview2, container, false);
        mImageListView = (StickyListHeadersListView) v.findViewById(R.id.lv_apply_classify);
        mImageListViewAdapter = new ImageListViewAdapter(getActivity());
        mImageListView.setAdapter(mImageListViewAdapter);
        // The hosting activity must implement ShareContentItemClicked; otherwise this cast throws
        // ClassCastException when the view is created.
        mImageListViewAdapter.setShareContentItemClickedListener((ShareContentItemClicked) getActivity());

        selectAllView = (LinearLayout) v.findViewById(R.id.album_selectall);
        selectAllText = (TextView) v.findViewById(R.id.album_selectall_txt);
        selectedCountText = (TextView) v.findViewById(R.id.album_selectcount);
        image_selectedall=(ImageView) v.findViewById(R.id.image_selectedall);

        showAlbumType = (ImageView) v.findViewById(R.id.albumlist_button);
        // The album toggle starts selected while showImageType keeps its default unselected state,
        // so the pair starts opposite.
        showAlbumType.setSelected(true);
        showAlbumType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping both and then reading showAlbumType means this button swaps views every
                // time, including when it is already the active one.
                showAlbumType.setSelected(!showAlbumType.isSelected());
                showImageType.setSelected(!showImageType.isSelected());

                if (showAlbumType.isSelected()) {
                    albumListView.setVisibility(View.VISIBLE);
                    mImageListView.setVisibility(View.GONE);
                } else {
                    albumListView.setVisibility(View.GONE);
                    mImageListView.setVisibility(View.VISIBLE);
                }

            }
        });
        showImageType = (ImageView) v.findViewById(R.id.imagelist_button);
        showImageType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same swap as the album button: with albums showing, a tap here clears
                // showAlbumType and brings up the image list.
                showAlbumType.setSelected(!showAlbumType.isSelected());
                showImageType.setSelected(!showImageType.isSelected());

                if (showAlbumType.isSelected()) {
                    albumListView.setVisibility(View.VISIBLE);
                    mImageListView.setVisibility(View.GONE);
                } else {
                    albumListView.setVisibility(View.GONE);
                    mImageListView.setVisibility(View.VISIBLE);
                }
            }
        });
        ll_bar_loading = (LinearLayout) v.findViewById(R.id.img_ll_bar_loading);

        nodata = (LinearLayout) v.findViewById(R.id.nodata);

        selectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The direction comes from the icon state, not from counting selections: an
                // unselected icon selects every album and image, and a selected one clears them
                // all.
                if (!image_selectedall.isSelected()) {
                    for (AlbumInfo album : DataCenter.getInstance().sAlbumList) {
                        album.selected = true;
                        // Expects every album's disPlayName to have a list in allImageListMap; a
                        // missing list makes this enhanced for throw NullPointerException.
                        for (ImageInfo image : DataCenter.getInstance().allImageListMap.get(album.disPlayName)) {
                            image.selected = true;
                        }
                    }
                    image_selectedall.setSelected(true);
                    selectAllText.setText(getString(R.string.disSelectedAll));
                } else {
                    for (AlbumInfo album : DataCenter.getInstance().sAlbumList) {
                        album.selected = false;
                        List<ImageInfo> imageInfoList = DataCenter.getInstance().allImageListMap.get(album.disPlayName);
                        for (ImageInfo imageInfo : imageInfoList) {
                            imageInfo.selected = false;
                        }
                    }
                    image_selectedall.setSelected(false);
                    selectAllText.setText(getString(R.string.selectedAll));
                }
                //更新所有视图
                updateAllListView();

            }
        });

        albumListView = (ListView) v.findViewById(R.id.album_list);
        albumListAdapter = new AlbumListAdapter(getActivity());
        albumListView.setAdapter(albumListAdapter);
        albumListAdapter.setShareContentItemClickedListener((ShareContentItemClicked) getActivity());

        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Selecting an album switches to the image list and scrolls to that album's first
                // row.
                if (albumListAdapter != null) {
                    albumListView.setVisibility(View.GONE);
                    mImageListView.setVisibility(View.VISIBLE);
                    showAlbumType.setSelected(false);
                    showImageType.setSelected(true);

                    //更新所有视图
                    updateAllListView();

                    // find pos:
                    int i = 0;
                    // The rows are rebuilt by updateAllListView just above, so this search runs on
                    // fresh rows. Example: albums of 6 and 3 images give rows [g0, g0, g1], and
                    // tapping album 1 stops at i = 2.
                    for (ImageListData infoData : dataSource) {
                        if (infoData.groupIndex == position) {
                            break;
                        }
                        i++;
                    }
                    // If the album produced no rows because it has no images, i ends equal to
                    // dataSource.size().
                    mImageListView.setSelection(i);

                }

            }
        });

        // imageLoadThread
        imageLoaded = false;
        // A new loader is created and started on every view creation; its callback fills both
        // adapters once loading finishes.
        imageInfoLoadThread = new ImageInfoLoadThread(getActivity());
        imageInfoLoadThread.getAllImages(new ImageInfoLoadThread.OnAllImageLoadedListener() {
            @Override
            public void onAllImageLoaded(List<AlbumInfo> photos) {
                try {
                    // The album adapter is refreshed first, and imageLoaded is set before the rows
                    // are rebuilt, so an onResume after this point runs the select-all sync.
                    albumListAdapter.updateList();
                    imageLoaded = true;
                    ll_bar_loading.setVisibility(View.GONE);

                    //创建dataSource
                    mImageListViewAdapter.updateList();
                    nodata.setVisibility(View.GONE);
                    // The empty panel is hidden first and shown again only if the album list is
                    // empty, so a reload that finds albums clears an earlier empty state.
                    if (DataCenter.getInstance().sAlbumList.size() <= 0) {
                        nodata.setVisibility(View.VISIBLE);
                    }
                    // The total counts picNum from AlbumInfo rather than the loaded lists. For
                    // example, albums of 12 and 3 give a total of 15.
                    int imageCount = 0;
                    for (AlbumInfo albumInfo : DataCenter.getInstance().sAlbumList) {
                        imageCount += albumInfo.picNum;
                    }
                    selectedCountText.setText(getString(R.string.all) + "（" + imageCount + "）");

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // Both registrations are paired with removals in onDestroyView, so each created view is
        // registered once.
        DataCenter.getInstance().addDataCenterChangedCallBack(this);
        DataCenter.getInstance().addDataLoadTaskEndCallBack(this);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Removing the callbacks first stops DataCenter from updating views that are being torn
        // down.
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
        // Re-syncs album flags and the select-all label, for example after the preview activity
        // returns having changed selections.
        if(imageLoaded) {
            listenSelectItem();
        }
    }

    /**
     * Rebuilds the album list and the image rows from DataCenter's current data, then calls
     * DataCenter.changeSelectedFile; every selection handler in this file ends up here.
     */
    private void updateAllListView() {

        //更新所有视图
        albumListAdapter.updateList();
        mImageListViewAdapter.updateList();
        DataCenter.getInstance().changeSelectedFile();
    }

    /**
     * Recomputes each album.selected as "all of its images are selected" and returns true only
     * when the album list is non-empty and every album is fully selected; as a side effect it
     * refreshes both lists.
     */
    private boolean checkAllIsSelected() {
        boolean isSelected = true;
        List<ImageInfo> imageInfoList;
        if (DataCenter.getInstance().sAlbumList != null && DataCenter.getInstance().sAlbumList.size() > 0) {
            for (AlbumInfo album : DataCenter.getInstance().sAlbumList) {
                boolean isSelectAlbum = true;
                imageInfoList = DataCenter.getInstance().allImageListMap.get(album.disPlayName);
                // An album with an empty image list keeps isSelectAlbum true and counts as fully
                // selected.
                for (ImageInfo imageInfo : imageInfoList) {
                    if (!imageInfo.selected) {
                        isSelectAlbum = false;
                        break;
                    }
                }
                album.selected =  isSelectAlbum;
                // The loop does not stop at the first partial album, because every album's flag
                // still has to be rewritten. Example: album 0 fully selected and album 1 missing
                // one image give true and false, and the method returns false.
                if (!isSelectAlbum && isSelected) {
                    isSelected = false;
                }
            }

            //更新所有视图
            updateAllListView();
        } else {
            // With no albums, select-all is reported as not active, so the label offers to select
            // all.
            isSelected = false;
        }

        return isSelected;
    }

    /**
     * Sets the select-all label and icon from checkAllIsSelected; the album flags are updated
     * along the way.
     */
    private void listenSelectItem() {
        try {
            //检测全选
            if (checkAllIsSelected()) {
                selectAllText.setText(getString(R.string.disSelectedAll));
                image_selectedall.setSelected(true);
            } else {
                selectAllText.setText(getString(R.string.selectedAll));
                image_selectedall.setSelected(false);
            }


        }catch (Exception e){

        }

    }

    /**
     * DataCenter reports a selection change made elsewhere; both lists are re-synced and redrawn
     * so their check states match the model.
     */
    @Override
    public void onSelectedDataChanged() {
        listenSelectItem();
        mImageListViewAdapter.notifyDataSetChanged();
        albumListAdapter.notifyDataSetChanged();
    }

    /**
     * Apps, videos and music are not shown here, so the load-end callbacks for those types do
     * nothing.
     */
    @Override
    public void onDataLoadAppEnd() {

    }

    @Override
    public void onDataLoadImageEnd() {
        // DataCenter.reSelectedImage runs before any row is rebuilt, so the rows and album flags
        // built below see the selection state it leaves.
        try {
            //进行选择图片重置
            DataCenter.getInstance().reSelectedImage();
            imageLoaded = true;
            ll_bar_loading.setVisibility(View.GONE);
            //创建dataSource
            createImageListData();
            //更新所有视图
            updateAllListView();

            // Unlike the loader callback, this path sets the empty panel in both branches.
            if (DataCenter.getInstance().sAlbumList.size() <= 0) {
                nodata.setVisibility(View.VISIBLE);
            } else {
                nodata.setVisibility(View.GONE);
            }
            // Same total-of-picNum label as the loader callback, also written to the log.
            int imageCount = 0;
            for (AlbumInfo albumInfo : DataCenter.getInstance().sAlbumList) {
                imageCount += albumInfo.picNum;
            }
            selectedCountText.setText(getString(R.string.all) + "（" + imageCount + "）");
            Log.i("Load","Image loadEnd imageCount= "+imageCount);

        } catch (Exception e) {
            Log.e("ImageFragment", e.getLocalizedMessage());
        }

    }

    @Override
    public void onDataLoadVideoEnd() {

    }

    @Override
    public void onDataLoadMusicEnd() {

    }

    /**
     * Flat list of image rows shared by createImageListData, the image adapter and the album-click
     * scroll. Each album's rows are contiguous and follow the order of sAlbumList.
     */
    private List<ImageListData> dataSource = new ArrayList<>();
    /**
     * One header per album, including albums with no images, so it can be indexed by groupIndex.
     */
    private List<ImageListHeadData> headSource = new ArrayList<>();

    /**
     * Flattens every album into rows of up to four images. Example: an album of 6 images gives a
     * full row for images 0 to 3 and a row holding images 4 and 5 with slots 2 and 3 left null.
     */
    private void createImageListData() {
        dataSource.clear();
        headSource.clear();
        ImageListData data = new ImageListData();
        int index = 0;
        ImageListHeadData headData = null;
        for (AlbumInfo album : DataCenter.getInstance().sAlbumList) {
            headData = new ImageListHeadData();
            headData.groupName = album.disPlayName;
            headData.groupCount = album.picNum;
            // index advances for every album, even empty ones, so groupIndex always equals the
            // album's position in sAlbumList and in headSource.
            headData.groupIndex = index;
            headSource.add(headData);
            index++;
            // i is the slot within the current row (0 to 3); j is the image's index within its
            // album and is what the preview receives.
            int i = 0, j = 0;
            List<ImageInfo> imageInfos = DataCenter.getInstance().allImageListMap.get(album.disPlayName);
            if (imageInfos != null && imageInfos.size() > 0) {
                for (ImageInfo image : imageInfos) {
                    // Slot 0 starts a fresh row, so later slots never overwrite a row that was
                    // already added.
                    if (i == 0) {
                        data = new ImageListData();
                        data.groupIndex = headData.groupIndex;
                        data.groupName = headData.groupName;
                    }
                    data.imageInfo[i] = image;
                    data.imageIndex[i] = j;
                    data.imageInfo[i].selected = image.selected;
                    j++;
                    // Filling slot 3 completes a row and adds it; an album whose size is a
                    // multiple of four is fully added here.
                    if (i >= 3) {
                        dataSource.add(data);
                        i = 0;
                        continue;
                    } else {
                        i++;
                        // Adds the partly filled last row once the album's final image has been
                        // placed; a full last row never reaches this branch.
                        if (j == imageInfos.size()) {
                            dataSource.add(data);
                        }
                    }
                }
            }
            // get next group
        }

    }

    /**
     * One row of the image list: up to four images from one album, with null marking empty
     * trailing slots.
     */
    static class ImageListData {
        int groupIndex;
        String groupName;
        ImageInfo[] imageInfo = new ImageInfo[4];
        /**
         * Index of each slot's image within its album's list in allImageListMap, passed to the
         * preview as "position".
         */
        int[] imageIndex = new int[4];
    }

    /**
     * Header data for one album; groupCount is the album's picNum, not the number of rows.
     */
    static class ImageListHeadData {
        int groupIndex;
        String groupName;
        int groupCount;
    }

    /**
     * Caches the four thumbnail, check-icon and check-background views of one row so recycled rows
     * skip findViewById.
     */
    private static class ViewHolder {
        public LinearLayout listview_item_layout;
        public ImageView listview_item_image1;
        public ImageView listview_item_image_check1;
        public View listview_item_image_check_bg1;
        public ImageView listview_item_image2;
        public ImageView listview_item_image_check2;
        public View listview_item_image_check_bg2;
        public ImageView listview_item_image3;
        public ImageView listview_item_image_check3;
        public View listview_item_image_check_bg3;
        public ImageView listview_item_image4;
        public ImageView listview_item_image_check4;
        public View listview_item_image_check_bg4;
    }


    /**
     * Serves dataSource rows to the sticky list, and rows that share a groupIndex share a header;
     * it reads the fragment's fields directly, so it works only as an inner adapter of a live
     * fragment.
     */
    public class ImageListViewAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        private Context mContext;
        private ShareContentItemClicked mShareContentItemClickedListener = null;

        public ImageListViewAdapter(Context context) {
            this.mContext = context;
        }

        public void setShareContentItemClickedListener(ShareContentItemClicked mShareContentItemClickedListener) {
            this.mShareContentItemClickedListener = mShareContentItemClickedListener;
        }

        public void removeListener() {
            mShareContentItemClickedListener = null;
        }

        /**
         * Rebuilds dataSource and headSource from DataCenter, then redraws.
         */
        public void updateList() {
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

        /**
         * Binds one row. Each present slot gets its thumbnail, check state, a preview click and a
         * selection toggle; empty slots are hidden. Listeners are replaced on every bind, so a
         * recycled row always acts on its current data.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_image_item3, null);
                viewHolder.listview_item_layout = (LinearLayout) convertView.findViewById(R.id.listview_item_layout);
                viewHolder.listview_item_image1 = (ImageView) convertView.findViewById(R.id.listview_item_image1);
                viewHolder.listview_item_image_check_bg1 = convertView.findViewById(R.id.listview_item_image_check_bg1);
                viewHolder.listview_item_image_check1 = (ImageView) convertView.findViewById(R.id.listview_item_image_check1);
                viewHolder.listview_item_image2 = (ImageView) convertView.findViewById(R.id.listview_item_image2);
                viewHolder.listview_item_image_check_bg2 = convertView.findViewById(R.id.listview_item_image_check_bg2);
                viewHolder.listview_item_image_check2 = (ImageView) convertView.findViewById(R.id.listview_item_image_check2);
                viewHolder.listview_item_image3 = (ImageView) convertView.findViewById(R.id.listview_item_image3);
                viewHolder.listview_item_image_check_bg3 = convertView.findViewById(R.id.listview_item_image_check_bg3);
                viewHolder.listview_item_image_check3 = (ImageView) convertView.findViewById(R.id.listview_item_image_check3);
                viewHolder.listview_item_image4 = (ImageView) convertView.findViewById(R.id.listview_item_image4);
                viewHolder.listview_item_image_check_bg4 = convertView.findViewById(R.id.listview_item_image_check_bg4);
                viewHolder.listview_item_image_check4 = (ImageView) convertView.findViewById(R.id.listview_item_image_check4);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ImageListData data;
            if (dataSource != null) {
                data = dataSource.get(position);
                viewHolder.listview_item_layout.setVisibility(View.VISIBLE);
                // Slots past the end of the album are null and fall through to the else branch,
                // which hides them.
                if (data.imageInfo[0] != null) {
                    viewHolder.listview_item_image1.setVisibility(View.VISIBLE);
                    viewHolder.listview_item_image_check_bg1.setVisibility(View.VISIBLE);
                    viewHolder.listview_item_image_check1.setVisibility(View.VISIBLE);
                    // The thumbnail's tag stores the path last requested for it, so rebinding the
                    // same image does not restart the load or flash the placeholder.
                    if (viewHolder.listview_item_image1.getTag() == null || ((viewHolder.listview_item_image1.getTag() != null) && !viewHolder.listview_item_image1.getTag().toString().equals(data.imageInfo[0].filePath))) {
                        // The placeholder covers the recycled row's old picture until ImageLoader
                        // delivers the new one.
                        viewHolder.listview_item_image1.setImageResource(R.drawable.ic_picture_loading);
                        ImageLoader.getInstance().displayImage("file://" + data.imageInfo[0].filePath, viewHolder.listview_item_image1);
                        viewHolder.listview_item_image1.setTag(data.imageInfo[0].filePath);
                    }
                    // The check icon is always set from the model, even when the thumbnail is
                    // reused.
                    viewHolder.listview_item_image_check1.setSelected(data.imageInfo[0].selected);

                    viewHolder.listview_item_image1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle mBundle = new Bundle();
                            // The preview receives the image's index within its album plus the
                            // album name, not the row position.
                            mBundle.putInt("position", data.imageIndex[0]);
                            mBundle.putString("album", data.groupName);
                            Intent intent = new Intent(getActivity(), BasePhotoPreviewForSelectedActivity.class);
                            intent.putExtras(mBundle);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                        }
                    });


                    // One listener is shared by the check icon and its background, so tapping
                    // either one toggles the same image.
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The model flips first and both check views follow it, so all end up
                            // with the same new value.
                            data.imageInfo[0].selected = !data.imageInfo[0].selected;
                            viewHolder.listview_item_image_check1.setSelected(data.imageInfo[0].selected);
                            v.setSelected(data.imageInfo[0].selected);
                            // Recomputes album flags and the select-all label, which also
                            // refreshes both lists.
                            listenSelectItem();
                            // Only a newly selected image triggers the activity callback;
                            // deselecting does not.
                            if(v.isSelected()){
                                //获取当前ImageView的值
                                int start_bounds[] = new int[2];
                                viewHolder.listview_item_image1.getLocationInWindow(start_bounds);
                                if (mShareContentItemClickedListener != null) {
                                    // Passes the thumbnail's window position, size and current
                                    // drawable to the activity's listener.
                                    mShareContentItemClickedListener.onItemClicked(start_bounds[0], start_bounds[1], viewHolder.listview_item_image1.getWidth(), viewHolder.listview_item_image1.getHeight(), viewHolder.listview_item_image1.getDrawable());
                                }
                            }
                        }
                    };

                    viewHolder.listview_item_image_check1.setOnClickListener(clickListener);
                    viewHolder.listview_item_image_check_bg1.setOnClickListener(clickListener);

                } else {
                    viewHolder.listview_item_image1.setVisibility(View.GONE);
                    viewHolder.listview_item_image_check_bg1.setVisibility(View.GONE);
                    viewHolder.listview_item_image_check1.setVisibility(View.GONE);
                }

                // Slots two to four repeat slot one, using their own index into imageInfo and
                // imageIndex.
                if (data.imageInfo[1] != null) {
                    viewHolder.listview_item_image2.setVisibility(View.VISIBLE);
                    viewHolder.listview_item_image_check_bg2.setVisibility(View.VISIBLE);
                    viewHolder.listview_item_image_check2.setVisibility(View.VISIBLE);
                    if (viewHolder.listview_item_image2.getTag() == null || ((viewHolder.listview_item_image2.getTag() != null) && !viewHolder.listview_item_image2.getTag().toString().equals(data.imageInfo[1].filePath))) {
                        viewHolder.listview_item_image2.setImageResource(R.drawable.ic_picture_loading);
                        ImageLoader.getInstance().displayImage("file://" + data.imageInfo[1].filePath, viewHolder.listview_item_image2);
                        viewHolder.listview_item_image2.setTag(data.imageInfo[1].filePath);
                    }
                    viewHolder.listview_item_image_check2.setSelected(data.imageInfo[1].selected);

                    viewHolder.listview_item_image2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle mBundle = new Bundle();
                            mBundle.putInt("position", data.imageIndex[1]);
                            mBundle.putString("album", data.groupName);
                            Intent intent = new Intent(getActivity(), BasePhotoPreviewForSelectedActivity.class);
                            intent.putExtras(mBundle);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                        }
                    });


                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            data.imageInfo[1].selected = !data.imageInfo[1].selected;
                            viewHolder.listview_item_image_check2.setSelected(data.imageInfo[1].selected);
                            v.setSelected(data.imageInfo[1].selected);
                            listenSelectItem();
                            if(v.isSelected()){
                                //获取当前ImageView的值
                                int start_bounds[] = new int[2];
                                viewHolder.listview_item_image2.getLocationInWindow(start_bounds);
                                if (mShareContentItemClickedListener != null) {
                                    mShareContentItemClickedListener.onItemClicked(start_bounds[0], start_bounds[1], viewHolder.listview_item_image2.getWidth(), viewHolder.listview_item_image2.getHeight(), viewHolder.listview_item_image2.getDrawable());
                                }
                            }
                        }
                    };
                    viewHolder.listview_item_image_check2.setOnClickListener(clickListener);
                    viewHolder.listview_item_image_check_bg2.setOnClickListener(clickListener);
                } else {
                    viewHolder.listview_item_image2.setVisibility(View.GONE);
                    viewHolder.listview_item_image_check_bg2.setVisibility(View.GONE);
                    viewHolder.listview_item_image_check2.setVisibility(View.GONE);
                }

                if (data.imageInfo[2] != null) {
                    viewHolder.listview_item_image3.setVisibility(View.VISIBLE);
                    viewHolder.listview_item_image_check_bg3.setVisibility(View.VISIBLE);
                    viewHolder.listview_item_image_check3.setVisibility(View.VISIBLE);
                    if (viewHolder.listview_item_image3.getTag() == null || ((viewHolder.listview_item_image3.getTag() != null) && !viewHolder.listview_item_image3.getTag().toString().equals(data.imageInfo[2].filePath))) {
                        viewHolder.listview_item_image3.setImageResource(R.drawable.ic_picture_loading);
                        ImageLoader.getInstance().displayImage("file://" + data.imageInfo[2].filePath, viewHolder.listview_item_image3);
                        viewHolder.listview_item_image3.setTag(data.imageInfo[2].filePath);
                    }
                    viewHolder.listview_item_image_check3.setSelected(data.imageInfo[2].selected);

                    viewHolder.listview_item_image3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle mBundle = new Bundle();
                            mBundle.putInt("position", data.imageIndex[2]);
                            mBundle.putString("album", data.groupName);
                            Intent intent = new Intent(getActivity(), BasePhotoPreviewForSelectedActivity.class);
                            intent.putExtras(mBundle);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                        }
                    });

                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            data.imageInfo[2].selected = !data.imageInfo[2].selected;
                            viewHolder.listview_item_image_check3.setSelected(data.imageInfo[2].selected);
                            v.setSelected(data.imageInfo[2].selected);
                            listenSelectItem();
                            if(v.isSelected()){
                                //获取当前ImageView的值
                                int start_bounds[] = new int[2];
                                viewHolder.listview_item_image3.getLocationInWindow(start_bounds);
                                if (mShareContentItemClickedListener != null) {
                                    mShareContentItemClickedListener.onItemClicked(start_bounds[0], start_bounds[1], viewHolder.listview_item_image3.getWidth(), viewHolder.listview_item_image3.getHeight(), viewHolder.listview_item_image3.getDrawable());
                                }
                            }
                        }
                    };
                    viewHolder.listview_item_image_check3.setOnClickListener(clickListener);
                    viewHolder.listview_item_image_check_bg3.setOnClickListener(clickListener);

                } else {
                    viewHolder.listview_item_image3.setVisibility(View.GONE);
                    viewHolder.listview_item_image_check_bg3.setVisibility(View.GONE);
                    viewHolder.listview_item_image_check3.setVisibility(View.GONE);
                }
                if (data.imageInfo[3] != null) {
                    viewHolder.listview_item_image4.setVisibility(View.VISIBLE);
                    viewHolder.listview_item_image_check_bg4.setVisibility(View.VISIBLE);
                    viewHolder.listview_item_image_check4.setVisibility(View.VISIBLE);
                    if (viewHolder.listview_item_image4.getTag() == null || ((viewHolder.listview_item_image4.getTag() != null) && !viewHolder.listview_item_image4.getTag().toString().equals(data.imageInfo[3].filePath))) {
                        viewHolder.listview_item_image4.setImageResource(R.drawable.ic_picture_loading);
                        ImageLoader.getInstance().displayImage("file://" + data.imageInfo[3].filePath, viewHolder.listview_item_image4);
                        viewHolder.listview_item_image4.setTag(data.imageInfo[3].filePath);
                    }
                    viewHolder.listview_item_image_check4.setSelected(data.imageInfo[3].selected);

                    viewHolder.listview_item_image4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle mBundle = new Bundle();
                            mBundle.putInt("position", data.imageIndex[3]);
                            mBundle.putString("album", data.groupName);
                            Intent intent = new Intent(getActivity(), BasePhotoPreviewForSelectedActivity.class);
                            intent.putExtras(mBundle);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                        }
                    });

                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            data.imageInfo[3].selected = !data.imageInfo[3].selected;
                            viewHolder.listview_item_image_check4.setSelected(data.imageInfo[3].selected);
                            v.setSelected(data.imageInfo[3].selected);
                            listenSelectItem();
                            if(v.isSelected()){
                                //获取当前ImageView的值
                                int start_bounds[] = new int[2];
                                viewHolder.listview_item_image4.getLocationInWindow(start_bounds);
                                if (mShareContentItemClickedListener != null) {
                                    mShareContentItemClickedListener.onItemClicked(start_bounds[0], start_bounds[1], viewHolder.listview_item_image4.getWidth(), viewHolder.listview_item_image4.getHeight(), viewHolder.listview_item_image4.getDrawable());
                                }
                            }
                        }
                    };
                    viewHolder.listview_item_image_check4.setOnClickListener(clickListener);
                    viewHolder.listview_item_image_check_bg4.setOnClickListener(clickListener);

                } else {
                    viewHolder.listview_item_image4.setVisibility(View.GONE);
                    viewHolder.listview_item_image_check_bg4.setVisibility(View.GONE);
                    viewHolder.listview_item_image_check4.setVisibility(View.GONE);
                }

            }
            return convertView;
        }

        /**
         * Builds the header for a row's album. The inflate-time listeners are attached once per
         * header view, and the row position is stored in the check text's tag on every bind so
         * they act on the current album.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_image_item2, parent, false);
                holder.listview_group_layout2 = (RelativeLayout) convertView.findViewById(R.id.listview_group_layout2);
                holder.image_group_name2 = (TextView) convertView.findViewById(R.id.listview_group_name2);
                holder.image_group_count2 = (TextView) convertView.findViewById(R.id.listview_group_count2);
                holder.image_group_check2 = (TextView) convertView.findViewById(R.id.listview_group_check2);
                convertView.setTag(holder);
                //设置事件
                holder.listview_group_layout2.setOnClickListener(new View.OnClickListener() {
                    // Tapping the header body returns to the album view, keeping the two toggle
                    // buttons opposite.
                    @Override
                    public void onClick(View v) {
                        albumListView.setVisibility(View.VISIBLE);
                        mImageListView.setVisibility(View.GONE);
                        showAlbumType.setSelected(true);
                        showImageType.setSelected(false);

                        //更新所有视图
                        updateAllListView();
                    }
                });

                holder.image_group_check2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean selectAll;
                        // The tag holds the row position set during binding, which leads to the
                        // album name through dataSource.
                        int pos = (int) v.getTag();
                        // The direction comes from the current text: the deselect text clears the
                        // album, any other text selects it.
                        if (((TextView) v).getText().equals(getString(R.string.disSelectedAll))) {
                            selectAll = false;
                            ((TextView) v).setText(getString(R.string.selectedAll));
                        } else {
                            selectAll = true;
                            ((TextView) v).setText(getString(R.string.disSelectedAll));
                        }
                        List<ImageInfo> imageList = DataCenter.getInstance().allImageListMap.get(dataSource.get(pos).groupName);
                        for (ImageInfo image : imageList) {
                            image.selected = selectAll;
                        }
                        // Album flags are recomputed from the images just changed, and the lists
                        // are then rebuilt so the header text follows album.selected.
                        listenSelectItem();
                        updateAllListView();
                    }
                });

            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            //设置数据
            ImageListData data = dataSource.get(position);
            holder.image_group_check2.setTag(position);
            // set data
            ImageListHeadData headData = headSource.get(data.groupIndex);
            // headSource and sAlbumList are both indexed by groupIndex; they line up as long as
            // sAlbumList has not changed since the rows were last built.
            holder.image_group_name2.setText(headData.groupName);
            holder.image_group_count2.setText("(" + headData.groupCount + ")");

            holder.image_group_check2.setText(headData.groupName);
            // The header text shows the deselect wording when the album is fully selected and the
            // select wording otherwise.
            AlbumInfo album = DataCenter.getInstance().sAlbumList.get(data.groupIndex);
            if (album.selected) {
                holder.image_group_check2.setText(getString(R.string.disSelectedAll));
            } else {
                holder.image_group_check2.setText(getString(R.string.selectedAll));
            }

            return convertView;
        }

        /**
         * Every row of an album returns the same id, which is how the sticky list groups rows
         * under one header.
         */
        @Override
        public long getHeaderId(int position) {
            ImageListData data = dataSource.get(position);
            return data.groupIndex;
        }

        /**
         * Caches the header's layout, name, count and toggle text views.
         */
        class HeaderViewHolder {
            RelativeLayout listview_group_layout2;
            TextView image_group_name2;
            TextView image_group_count2;
            TextView image_group_check2;
        }


    }

    private void recycleBitmapCaches(AbsListView view, int fromPosition, int toPosition) {
    }

    /** 相册数据 */
    public static class AlbumHolder {
        /**
         * The icon's tag holds the album's recent path, so an unchanged icon is not reloaded on
         * rebind.
         */
        public ImageView icon;
        public TextView name;
        public TextView count;
        public ImageView selectIcon;
    }

    /**
     * Lists the albums from DataCenter's sAlbumList. Each row's check icon selects or clears the
     * whole album and its images.
     */
    public class AlbumListAdapter extends BaseAdapter {
        /**
         * Starts with the same list reference DataCenter holds, and updateList reads it again.
         */
        List<AlbumInfo> albumList = DataCenter.getInstance().sAlbumList;
        private ShareContentItemClicked mShareContentItemClickedListener = null;

        public AlbumListAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setShareContentItemClickedListener(ShareContentItemClicked mShareContentItemClickedListener) {
            this.mShareContentItemClickedListener = mShareContentItemClickedListener;
        }

        public void removeListener() {
            mShareContentItemClickedListener = null;
        }

        /**
         * Reads the album list from DataCenter again, redraws, and then calls
         * DataCenter.changeSelectedFile.
         */
        private void updateList() {
            this.albumList = DataCenter.getInstance().sAlbumList;
            notifyDataSetChanged();
            //更新选择图片的数量
            DataCenter.getInstance().changeSelectedFile();
        }

        private LayoutInflater mInflater = null;


        public int getCount() {
            // A null album list shows as empty instead of failing.
            return albumList == null ? 0 : albumList.size();
        }

        @Override
        public AlbumInfo getItem(int position) {
            // Returns null for a null list or for any position outside 0 to size - 1.
            return albumList == null ? null : position < 0 ? null : ((position >= albumList.size()) ? null : albumList.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Updates only the check icon of the attached child view at that index, without rebinding
         * the list.
         */
        public void updateItem(int position, AlbumInfo audioInfo) {
            View view = albumListView.getChildAt(position);
            AlbumHolder holder = (AlbumHolder) view.getTag();
            holder.selectIcon.setSelected(audioInfo.selected);
        }

        /**
         * Binds one album row with its thumbnail, name, count and check state, and attaches a
         * check listener that selects or clears the album and all its images.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            AlbumHolder holder;
            if (convertView == null) {
                holder = new AlbumHolder();
                convertView = mInflater.inflate(R.layout.album_item, null);

                holder.icon = (ImageView) convertView.findViewById(R.id.album_icon);
                holder.name = (TextView) convertView.findViewById(R.id.album_name);
                holder.count = (TextView) convertView.findViewById(R.id.album_count);
                holder.selectIcon = (ImageView) convertView.findViewById(R.id.album_checkbox);
                convertView.setTag(holder);
            } else {
                holder = (AlbumHolder) convertView.getTag();
            }

            // Reloads the thumbnail only when the album has a recent path that differs from the
            // one stored in the icon's tag; otherwise the current image is kept.
            if (albumList.get(position).recent != null && ((holder.icon.getTag() != null) && holder.icon.getTag().equals(albumList.get(position).recent))) {
            } else {
                holder.icon.setImageResource(R.drawable.ic_picture_loading);
                ImageLoader.getInstance().displayImage("file://" + albumList.get(position).recent, holder.icon);
            }

            // The position is stored on the check icon so the click reads the row it is currently
            // bound to.
            holder.selectIcon.setTag(position);
            holder.icon.setTag(albumList.get(position).recent);
            holder.name.setText(albumList.get(position).disPlayName);
            int count = (int) albumList.get(position).picNum;
            holder.count.setText(count + "");
            holder.selectIcon.setSelected(albumList.get(position).selected);
            final AlbumHolder finalHolder = holder;
            holder.selectIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = ((int) v.getTag());
                    // The new state is the opposite of the icon's current state. For example, an
                    // unselected icon sets album.selected and every image in the album to true.
                    albumList.get(pos).selected = !v.isSelected();

                    if(albumList.get(pos).selected){
                        //获取当前ImageView的值
                        int start_bounds[] = new int[2];
                        finalHolder.icon.getLocationInWindow(start_bounds);
                        if (mShareContentItemClickedListener != null) {
                            mShareContentItemClickedListener.onItemClicked(start_bounds[0], start_bounds[1], finalHolder.icon.getWidth(), finalHolder.icon.getHeight(), finalHolder.icon.getDrawable());
                        }
                    }

                    // The album's display name must map to a list in allImageListMap, since the
                    // loop below reads it without a null check.
                    List<ImageInfo> imageInfoList = DataCenter.getInstance().allImageListMap.get(albumList.get(pos).disPlayName);
                    for (ImageInfo imageInfo : imageInfoList) {
                        imageInfo.selected = !v.isSelected();
                    }
                    // The icon is flipped only after the images are updated, because the loop
                    // above still reads the old state through v.isSelected().
                    v.setSelected(v.isSelected() ? false : true);
                    //监听选中
                    listenSelectItem();
                }
            });

            return convertView;
        }
    }
}
