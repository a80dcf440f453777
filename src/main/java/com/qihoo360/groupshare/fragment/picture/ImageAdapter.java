/*
 * Backs a photo grid: it keeps a list of thumbnail entries with no repeated ids, draws each as a
 * grid cell whose selection state comes from a shared selection map, and passes check-box taps to
 * a listener. Cell 0 always shows a back item, so the entry at index 0 is never drawn as a
 * picture. Thumbnails load through the fetcher, using a placeholder bitmap that is decoded once in
 * the constructor and recycled by destoryAdpater. Row padding assumes three columns per row.
 */
package com.qihoo360.groupshare.fragment.picture;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.cache.PictureThumbnailFetcher;
import com.qihoo360.feichuan.business.media.model.cache.ThumbnailInfo;
import com.qihoo360.groupshare.fragment.SendItem;
import com.qihoo360.groupshare.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;

    private final List<ThumbnailInfo> mInfoList = new ArrayList<ThumbnailInfo>();

    private PictureThumbnailFetcher mImageFetcher;

    /**
     * Forms the prefix of every selection key, so it must match the album being shown before cells
     * are bound, or no cell will appear checked.
     */
    private long mCurAlbumBucketId;

    /**
     * Held by reference, not copied, so the caller's later changes show up on the next bind; keys
     * have the form "bucketId/itemId".
     */
    private Map<String, SendItem> mSelectedMap;

    private Bitmap mLoadingBitmap;

    private final ImageAdapterListener mListener;

    private final int mPicCheckPadding;

    private final int mPicMarginTop;

    private final int mShareStartHeight;

    public ImageAdapter(Context context, PictureThumbnailFetcher fetcher, Map<String, SendItem> selectedMap,
            ImageAdapterListener listener) {
        mInflater = LayoutInflater.from(context);
        this.mImageFetcher = fetcher;
        this.mSelectedMap = selectedMap;
        // Shown in each image view while its real thumbnail is still loading.
        mLoadingBitmap = ImageUtils.decodeBitmap(context.getResources(), R.drawable.qihoo_fc_ems_photo, null);
        mListener = listener;

        Resources res = context.getResources();
        mPicCheckPadding = res.getDimensionPixelOffset(R.dimen.qihoo_fc_pic_checked_padding);
        mPicMarginTop = res.getDimensionPixelOffset(R.dimen.qihoo_fc_pic_margin_top);
        mShareStartHeight = res.getDimensionPixelOffset(R.dimen.qihoo_fc_share_start_height);
    }

    public void setImageFetcher(PictureThumbnailFetcher fetcher) {
        this.mImageFetcher = fetcher;
    }

    public void clearData() {
        mInfoList.clear();
        notifyDataSetChanged();
    }

    /**
     * Compares ids against the list as it grows, so repeats inside the incoming list are dropped
     * too; null entries are skipped. For example, existing ids {1,2} plus incoming {2,3,3,null}
     * adds one entry with id 3 and returns 1. A null list returns 0, and the grid is refreshed
     * only when at least one entry was added.
     */
    public int addDatas(List<ThumbnailInfo> list) {
        if (list != null) {
            int releIncrease = 0;
            ThumbnailInfo listItem = null;
            boolean isContain = false;
            int listSize = list.size();

            for (int i = 0; i < listSize; i++) {
                listItem = list.get(i);
                if (listItem != null) {
                    int size = mInfoList.size();
                    isContain = false;
                    for (int j = 0; j < size; j++) {
                        if (mInfoList.get(j).getId() == listItem.getId()) {
                            isContain = true;
                            break;
                        }
                    }
                    if (isContain == false) {
                        mInfoList.add(listItem);
                        releIncrease++;
                    }
                }
            }

            if (releIncrease > 0) {
                notifyDataSetChanged();
            }

            return releIncrease;
        } else {
            return 0;
        }
    }

    public void setAlbumBucketId(long id) {
        mCurAlbumBucketId = id;
    }

    public void destoryAdpater() {
        ImageUtils.recycleBitmap(mLoadingBitmap);
    }

    /**
     * Returns the backing list itself, so changes made through it do not refresh the grid.
     */
    public List<ThumbnailInfo> getListInfo() {
        return mInfoList;
    }

    @Override
    public int getCount() {
        return mInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mInfoList.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        CheckedBoxHolder checkedBoxHolder;
        // A new cell gets its holders once; a recycled cell carries both in its tags, with the
        // CheckedBoxHolder kept on the check box.
        if (view == null) {
            view = mInflater.inflate(R.layout.qihoo_fc_picture_album_grid_item, null);
            holder = new ViewHolder();
            holder.iChecked = (ImageView)view.findViewById(R.id.qihoo_fc_gallery_is_checked);
            holder.iImglayout = view.findViewById(R.id.qihoo_fc_album_img_bg);
            holder.iIcon = (ImageView)view.findViewById(R.id.qihoo_fc_album_img_icon);
            holder.iCheckedGrid = (ImageView)view.findViewById(R.id.qihoo_fc_album_img_checked_grid);
            holder.iBack = view.findViewById(R.id.qihoo_fc_pic_back_item);
            view.setTag(holder);
            checkedBoxHolder = new CheckedBoxHolder();
            holder.iChecked.setTag(checkedBoxHolder);
        } else {
            holder = (ViewHolder)view.getTag();
            checkedBoxHolder = (CheckedBoxHolder)holder.iChecked.getTag();
        }

        // The first cell shows the back item instead of a picture
        if (position == 0) {
            holder.iBack.setVisibility(View.VISIBLE);
            holder.iImglayout.setVisibility(View.INVISIBLE);
        } else {
            holder.iBack.setVisibility(View.INVISIBLE);
            holder.iImglayout.setVisibility(View.VISIBLE);
            final ThumbnailInfo info = mInfoList.get(position);

            // The checked flag is rebuilt from the map on each bind and overwrites whatever the
            // entry held, so the map decides what is selected.
            if (mSelectedMap != null && mSelectedMap.containsKey(mCurAlbumBucketId + "/" + info.getId())) {
                info.setChecked(true);
            } else {
                info.setChecked(false);
            }
            holder.iChecked.setVisibility(View.VISIBLE);

            if (info.isChecked()) {
                holder.iImglayout.setPadding(mPicCheckPadding, mPicCheckPadding, mPicCheckPadding, mPicCheckPadding);
                holder.iCheckedGrid.setVisibility(View.VISIBLE);
                holder.iChecked.setSelected(true);
            } else {
                holder.iImglayout.setPadding(0, 0, 0, 0);
                holder.iCheckedGrid.setVisibility(View.GONE);
                holder.iChecked.setSelected(false);
            }

            // Refreshed on each bind because a recycled check box would otherwise report the
            // position and image of the cell it was first created for.
            checkedBoxHolder.position = position;
            checkedBoxHolder.image = holder.iIcon;
            holder.iChecked.setTag(checkedBoxHolder);
            holder.iChecked.setOnClickListener(mOnClickCheckedBoxListener);

            if (mImageFetcher != null) {
                mImageFetcher.loadImage(info, holder.iIcon, mLoadingBitmap);
            }
        }

        // With 7 items, maxLine is (7-1)/3 = 2: positions 0 to 2 get the top margin, position 6
        // gets the bottom space, and positions 3 to 5 get none. With 3 or fewer items maxLine is
        // 0, and the first branch wins, so that single row gets only the top margin.
        int line = (int)(position / 3);
        int maxLine = (int)((getCount() - 1) / 3);

        if (line == 0) {
            view.setPadding(0, mPicMarginTop, 0, 0);
        } else if (line == maxLine) {
            view.setPadding(0, 0, 0, mShareStartHeight);
        } else {
            view.setPadding(0, 0, 0, 0);
        }

        return view;
    }

    private static class ViewHolder {
        ImageView iChecked;

        View iImglayout;

        ImageView iIcon;

        ImageView iCheckedGrid;

        View iBack;
    }

    /**
     * One instance serves every cell; it reads the target from the tapped view's tag instead of
     * capturing a position.
     */
    private final View.OnClickListener mOnClickCheckedBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListener != null) {
                CheckedBoxHolder holder = (CheckedBoxHolder)view.getTag();
                mListener.onClickCheckedBox(holder.position, holder.image);
            }
        }
    };

    public interface ImageAdapterListener {
        /**
         * Receives the adapter position, which counts the back cell, and the cell's thumbnail
         * view.
         */
        void onClickCheckedBox(int position, View frontimg);
    }

    /**
     * Tag on each check box, pointing to the cell's current position and thumbnail view.
     */
    private static class CheckedBoxHolder {
        int position;

        View image;
    }
}
