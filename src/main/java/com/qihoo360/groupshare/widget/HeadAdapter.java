/*
 * Adapter that feeds one view per face name: the list given to setList supplies the count and
 * labels, the image at the same index in Constants.USER_HEAD_RESOURCE_ID supplies the picture, and
 * the shared dialog's mSaveImgId decides which single position shows the selection mark.
 */
package com.qihoo360.groupshare.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.groupshare.Constants;
import com.qihoo360.groupshare.R;

import java.util.ArrayList;
import java.util.List;

public class HeadAdapter extends BaseAdapter
{
	private final LayoutInflater 	        mInflater;
	private final List<String>	                mFaceList = new ArrayList<String>();
	private ChangeUserInfoDialog 				mUserInfoDlg;
	
	public HeadAdapter(Context context,ChangeUserInfoDialog dialog) 
	{
		mInflater = LayoutInflater.from(context);
		mUserInfoDlg = dialog;
	}

	@Override
	public int getCount() 
	{
		return mFaceList.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mFaceList.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	/**
	 * Copies the entries into the adapter's own list and replaces any earlier ones, so later edits
	 * to the passed list do not change what is shown.
	 */
	public void setList(List<String> list)
	{
		mFaceList.clear();
		mFaceList.addAll(list);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder = null;
		// A recycled view carries its ViewHolder as a tag, so findViewById runs only when a view
		// is first inflated.
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.qihoo_fc_head_item,null);
			holder = new ViewHolder();
			holder.head_layout = (RelativeLayout)convertView.findViewById(R.id.qihoo_fc_rlayout_frame);
			holder.head_pic = (ImageView)convertView.findViewById(R.id.qihoo_fc_more_head_img);
			holder.head_selected = (ImageView)convertView.findViewById(R.id.qihoo_fc_head_select_img);
			holder.text_name = (TextView) convertView.findViewById(R.id.qihoo_fc_more_name);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.head_layout.getLayoutParams();
		if(layoutParams==null)
		{
			layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT);
		}
		// Margins depend only on position: position 2 gets top 10 and bottom 0, and position 5
		// gets top 0 and bottom 10.
		if(position<4)
		{
			layoutParams.topMargin=10;
			layoutParams.bottomMargin=0;
		}else{
			layoutParams.topMargin=0;
			layoutParams.bottomMargin=10;
		}
		
		// Both branches are needed because a recycled view may still show the mark from its
		// earlier position; INVISIBLE keeps the mark's space in the layout.
		if(mUserInfoDlg.mSaveImgId==position)
		{
			holder.head_selected.setVisibility(FrameLayout.VISIBLE);
		}else
		{
			holder.head_selected.setVisibility(FrameLayout.INVISIBLE);
		}
		// Position indexes the resource array directly, so the name list must not be longer than
		// that array.
		holder.head_pic.setImageResource(Constants.USER_HEAD_RESOURCE_ID[position]);
		holder.text_name.setText(mFaceList.get(position));
		return convertView;
	}
	private static class ViewHolder
	{
		RelativeLayout head_layout;
		ImageView  head_pic;
		ImageView   head_selected;
		TextView	text_name;	
	}
}
