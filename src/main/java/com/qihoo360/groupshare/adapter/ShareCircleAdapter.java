/*
 * Backs the list of nearby share circles. refresh copies a new list into the adapter and tells the
 * view to redraw. getView inflates a row or reuses a recycled one, then takes the circle's raw
 * name and turns it into a head icon and a shown name through ShareCircleManager. Item ids are
 * simply the positions.
 */
package com.qihoo360.groupshare.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.core.ShareCircleManager;
import com.dalbemex.wifi.dao.ApShareCircleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The share circles found nearby, as head and name rows (the floating list of the service).
 */
public class ShareCircleAdapter extends BaseAdapter {

	/**
	 * The adapter's own copy, so later changes to the list given to refresh do not show until the
	 * next refresh.
	 */
	private final List<ApShareCircleInfo> mData = new ArrayList<ApShareCircleInfo>();
	private final LayoutInflater mInflater;

	public ShareCircleAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/** Shows a copy of the list; null empties it. */
	public void refresh(List<ApShareCircleInfo> list) {
		mData.clear();
		if (list != null) {
			mData.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position gives null rather than an exception.
		return position >= 0 && position < mData.size() ? mData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// attachToRoot is false because the list adds the row itself; a recycled row skips
			// this and only has its icon and name reset below.
			convertView = mInflater.inflate(R.layout.qihoo_fc_conn_more_item, parent, false);
		}
		String name = mData.get(position).shareCircleName;
		((ImageView) convertView.findViewById(R.id.qihoo_fc_more_head_img))
				.setImageResource(ShareCircleManager.getHeadIconFromName(name));
		((TextView) convertView.findViewById(R.id.qihoo_fc_more_name))
				.setText(ShareCircleManager.getRealNameFromName(name));
		return convertView;
	}
}
