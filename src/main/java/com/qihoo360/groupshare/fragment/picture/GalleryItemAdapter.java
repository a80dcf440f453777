package com.qihoo360.groupshare.fragment.picture;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.qihoo360.feichuan.business.media.model.cache.ThumbnailInfo;
import com.qihoo360.groupshare.main.ChooseToShareActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the full-screen gallery: one image per picture, loaded through the choose screen's
 * fetcher (its thumbnail first, then the big image). The pages are plain views, so the
 * FragmentManager is not needed.
 */
public class GalleryItemAdapter extends PagerAdapter {

	private final Context mContext;
	private final List<ThumbnailInfo> mData = new ArrayList<ThumbnailInfo>();

	public GalleryItemAdapter(FragmentManager fm, Context context) {
		mContext = context;
	}

	/** Shows a copy of the list. */
	public void setData(List<ThumbnailInfo> data) {
		mData.clear();
		if (data != null) {
			mData.addAll(data);
		}
		notifyDataSetChanged();
	}

	/** The picture at the position, or null outside the list. */
	public ThumbnailInfo getItem(int position) {
		return position >= 0 && position < mData.size() ? mData.get(position) : null;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(mContext);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		((ChooseToShareActivity) mContext).getImageFetcher().loadBigImage(mData.get(position), imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/** Pages are made again after setData, as the list may have changed under them. */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
