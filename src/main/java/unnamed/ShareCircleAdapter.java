/*
 * Backs a list with one TextView per ShareCircleItem, showing the circle's name, and hands the
 * tapped row's item to the callback. Whoever fills items must call notifyDataSetChanged for the
 * change to show.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The share circles of SharelistActivity (ShareCircleItems), one row each; a tap picks the circle. */
public class ShareCircleAdapter extends BaseAdapter {

	/**
	 * Every entry must be a ShareCircleItem, because getView casts without checking and would
	 * throw ClassCastException on anything else.
	 */
	public List items = new ArrayList();

	private final ShareCircleCallback callback;
	private final Context context;

	public ShareCircleAdapter(ShareCircleCallback callback, Context context) {
		this.callback = callback;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever items is reordered or shortened.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reusing convertView as is works only because every row this adapter builds is a plain
		// TextView.
		TextView view = convertView != null ? (TextView) convertView : new TextView(context);
		final ShareCircleItem item = (ShareCircleItem) items.get(position);
		view.setText(item.circleInfo.shareCircleName);
		// A new listener replaces the one from the row's earlier item, so a recycled view never
		// reports the old circle.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onSelected(item);
			}
		});
		return view;
	}
}
