/*
 * Builds the grid cells for picture albums, one per ThumbnailInfo, showing the album name, its
 * picture count, a thumbnail loaded through the fetcher and a three-state check box. Selection
 * state is not kept here: it comes from a map owned by the caller, keyed by bucket id and holding
 * how many pictures of that album are selected, which this adapter only reads. Check-box taps are
 * forwarded to the listener, and the map is read again right after selectAllItems returns, so
 * whatever the listener has written there by then decides whether the selection is cancelled
 * again.
 */
package com.qihoo360.groupshare.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.cache.PictureThumbnailFetcher;
import com.qihoo360.feichuan.business.media.model.cache.ThumbnailInfo;
import com.qihoo360.groupshare.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AlbumAdapter extends BaseAdapter {

    public interface AlbumAdapterListener {
        void selectAllItems(long bucketId);

        void cancelSelectAllItems(long bucketId);
    }

    private static class ViewHolder {
        View aContainer;
        ImageView aIcon;
        TextView aTitle;
        TextView aSize;
        TextView aChecked;
        ImageView mCheckBoxImage;
        View mCheckBoxBtn;
    }

    private final LayoutInflater mInflater;
    private final Context mContext;
    private PictureThumbnailFetcher mImageFetcher;
    /**
     * Bucket id to number of selected pictures in that album; an album missing from the map counts
     * as unselected.
     */
    private Map<Long, Integer> mSelectedAlbumMap;
    private List<ThumbnailInfo> mInfos;
    /**
     * Placeholder shown while a thumbnail loads; it is decoded once in the constructor and
     * released by destoryAdapter.
     */
    private Bitmap sLoadingBitmap;
    private final AlbumAdapterListener mListener;

    public AlbumAdapter(Context context, PictureThumbnailFetcher imageFetcher, Map<Long, Integer> map, AlbumAdapterListener empeListener) {
        mInflater = LayoutInflater.from(context);
        mImageFetcher = imageFetcher;
        mSelectedAlbumMap = map;
        mInfos = new ArrayList<ThumbnailInfo>();
        sLoadingBitmap = ImageUtils.decodeBitmap(context.getResources(), R.drawable.qihoo_fc_ems_photo, null);
        mContext = context;
        mListener = empeListener;
    }

    public void setImageFetcher(PictureThumbnailFetcher fetcher) {
        this.mImageFetcher = fetcher;
    }

    public void setDatas(List<ThumbnailInfo> infos) {
        // Keeps the caller's list itself rather than a copy, so later changes to that list show up
        // here.
        this.mInfos = infos;
        notifyDataSetChanged();
    }

    public void destoryAdapter() {
        ImageUtils.recycleBitmap(sLoadingBitmap);
    }

    @Override
    public int getCount() {
        return mInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return mInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are album bucket ids, not positions.
        return mInfos.get(position).getBucketId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.qihoo_fc_picture_album_grid_item_group, null);
            holder.aContainer = convertView.findViewById(R.id.qihoo_fc_album_item_container);
            holder.aIcon = (ImageView) convertView.findViewById(R.id.qihoo_fc_img_icon);
            holder.aChecked = (TextView) convertView.findViewById(R.id.qihoo_fc_album_checked_text);
            holder.aTitle = (TextView) convertView.findViewById(R.id.qihoo_fc_album_title);
            holder.aSize = (TextView) convertView.findViewById(R.id.qihoo_fc_album_size);
            holder.mCheckBoxImage = (ImageView) convertView.findViewById(R.id.qihoo_fc_album_check_box_image);
            holder.mCheckBoxBtn = convertView.findViewById(R.id.qihoo_fc_album_checked_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Resources res = mContext.getResources();
        // Clears the recycled cell's icon first so it does not show the previous album's thumbnail
        // while the new one loads.
        holder.aIcon.setImageDrawable(null);
        ThumbnailInfo info = mInfos.get(position);
        String name = info.getDisplayName();
        holder.aTitle.setText(name);
        holder.aSize.setText(res.getString(R.string.qihoo_fc_album_size, String.valueOf(info.getLength())));
        if (mImageFetcher != null) {
            mImageFetcher.loadImage(info, holder.aIcon, sLoadingBitmap);
        }
        // Picks the check state: with 10 pictures, a stored count of 10 gives image level 2 and a
        // selected button, 4 gives level 1, and no entry gives level 0.
        if (mSelectedAlbumMap.containsKey(info.getBucketId())) {
            holder.aTitle.setTextColor(res.getColor(R.color.qihoo_fc_shared_hard_text));
            holder.aSize.setTextColor(res.getColor(R.color.qihoo_fc_shared_hard_text));
            holder.aChecked.setVisibility(View.VISIBLE);
            // Safe to unbox here because containsKey has just confirmed the entry exists.
            int mSelectedCount = mSelectedAlbumMap.get(info.getBucketId());
            if (mSelectedCount == info.getLength()) {
                holder.aChecked.setSelected(true);
                holder.aChecked.setText(res.getString(R.string.qihoo_fc_album_all_checked_size,
                        mSelectedAlbumMap.get(info.getBucketId())));
                holder.mCheckBoxBtn.setSelected(true);
                holder.mCheckBoxImage.setImageLevel(2);
            } else {
                holder.aChecked.setSelected(false);
                holder.aChecked.setText(res.getString(R.string.qihoo_fc_album_checked_size,
                        mSelectedAlbumMap.get(info.getBucketId())));
                holder.mCheckBoxBtn.setSelected(false);
                holder.mCheckBoxImage.setImageLevel(1);
            }
            holder.aContainer.setSelected(true);
        } else {
            holder.aTitle.setTextColor(res.getColor(R.color.qihoo_fc_shared_trans_text));
            holder.aSize.setTextColor(res.getColor(R.color.qihoo_fc_shared_trans_text));
            holder.aChecked.setVisibility(View.GONE);
            holder.aContainer.setSelected(false);
            holder.mCheckBoxBtn.setSelected(false);
            holder.mCheckBoxImage.setImageLevel(0);
        }
        // The tag carries the bucket id so the one shared click listener knows which album was
        // tapped.
        holder.mCheckBoxBtn.setTag(info.getBucketId());
        holder.mCheckBoxBtn.setOnClickListener(mOnClickCheckBoxListener);
        // Only the first cell gets top padding and only the last gets bottom padding; with a
        // single album the first branch wins, so it gets top padding only. The final else resets
        // padding left on a recycled view.
        if (position == 0) {
            convertView.setPadding(0, res.getDimensionPixelOffset(R.dimen.qihoo_fc_shared_list_margin_top), 0, 0);
        } else if (position == getCount() - 1) {
            convertView.setPadding(0, 0, 0, res.getDimensionPixelOffset(R.dimen.qihoo_fc_share_start_height));
        } else {
            convertView.setPadding(0, 0, 0, 0);
        }
        return convertView;
    }

    private final View.OnClickListener mOnClickCheckBoxListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            long bucketId = (Long) v.getTag();
            // A selected button means the album is fully selected, since getView selects it only
            // when the stored count equals the album length.
            if (v.isSelected()) {
                mListener.cancelSelectAllItems(bucketId);
            } else {
                mListener.selectAllItems(bucketId);
                // If the album is still not fully selected in the map after selectAllItems returns,
                // the selection is cancelled again.
                Integer selected = mSelectedAlbumMap.get(bucketId);
                if (selected == null || selected != getPictureCount(bucketId)) {
                    mListener.cancelSelectAllItems(bucketId);
                }
            }
        }
    };

    /**
     * Sums the lengths of all loaded albums; returns 0 for an empty list.
     */
    public int getAllPictureCount() {
        int num = 0;
        for (ThumbnailInfo info : mInfos) {
            num += info.getLength();
        }
        return num;
    }

    /**
     * Returns the length of the first album with this bucket id, or 0 when no loaded album
     * matches.
     */
    public int getPictureCount(long id) {
        for (ThumbnailInfo info : mInfos) {
            if (info.getBucketId() == id) {
                return (int) info.getLength();
            }
        }
        return 0;
    }
}
