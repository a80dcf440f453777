/*
 * Grid cell view that looks up its child views by id and exposes them through getters, plus a
 * checked state drawn on imageView2. Its children come from an XML layout, so the lookups run
 * again in onFinishInflate. setChecked stores the state, swaps the check image and installs a
 * click handler on imageLayout; a tap there flips the state and reports it, with the public
 * position field, to the single registered listener. toggle does the same from code but reports
 * the position it is given.
 */
package com.qihoo360.filebrowser.netdisk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.feichuan.R;

public class GridViewItem extends LinearLayout{
	private RelativeLayout relativeLayout;
	private ImageView imageView;
	private ImageView imageView1;
	private LinearLayout imageLayout;
	private ImageView imageView2;
	private LinearLayout coverTextViewLayout;
	private TextView textViewLeft;
	private TextView textViewRight;
	private TextView textView1;
	private Button button;
	/**
	 * Set by callers; the imageLayout click handler reports this value, so it has to match the
	 * item the cell currently shows.
	 */
	public int position;
	private boolean isChecked;
	private OnCheckedChangeListener onCheckedChangeListener;
	
	/**
	 * Called after the state has changed, with the new value.
	 */
	public interface OnCheckedChangeListener {  
        public abstract void onCheckedChanged(int position, View item, boolean isChecked);  
    }  

	public GridViewItem(Context context) {
		this(context, null);
	}

	public GridViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		// When built from XML the children aren't attached yet, so fields found here may be null
		// until onFinishInflate runs.
		findView();
	}

	public void findView() {
		relativeLayout = (RelativeLayout) findViewById(R.id.grid_view_item_relativelayout);
		imageView = (ImageView) findViewById(R.id.grid_view_item_imageView);
		imageView1 = (ImageView) findViewById(R.id.grid_view_item_imageView_1);
		imageLayout = (LinearLayout) findViewById(R.id.grid_view_item_image_layout);
		imageView2 = (ImageView) findViewById(R.id.grid_view_item_imageView_2);
		coverTextViewLayout = (LinearLayout) findViewById(R.id.grid_view_item_cover_textView_layout);
		textViewLeft = (TextView) findViewById(R.id.grid_view_item_textView_left);
		textViewRight = (TextView) findViewById(R.id.grid_view_item_textView_right);
		textView1 = (TextView) findViewById(R.id.grid_view_item_textView_1);
	}
	
	@Override
	protected void onFinishInflate() {
		// Looks up children again now that XML inflation has added them.
		findView();
		super.onFinishInflate();
	}
	
	public void setChecked(boolean state) {  
        isChecked = state;  
        // Changes only the image; the listener is not notified here.
        imageView2.setBackgroundResource(state ? R.drawable.common_check_on_pressed
				: R.drawable.common_check_off_pressed); 
        //为勾选区域设置点击监听
        imageLayout.setOnClickListener(new OnClickListener() {  
            @Override  
            public void onClick(View v) {  
            	// Each setChecked call replaces this handler, and imageLayout ignores taps until
            	// setChecked has run once; a tap on an unchecked item sets true, then notifies
            	// with the position field.
            	setChecked(!isChecked);
                if (onCheckedChangeListener != null) {  
                    onCheckedChangeListener.onCheckedChanged(position, GridViewItem.this, isChecked);  
                }  
            }  
        });  
    } 
	/** 
     * 判断该条目是否被选中 
     * @return true为被选中 
     */  
    public boolean isChecked() {  
        return isChecked;  
    }  
  
    /** 
     * 改变条目选中状态 
     * @param position 条目位置 
     */  
    public void toggle(int position) {  
        // Notifies with the position argument, not the field.
        setChecked(!isChecked);  
        if (onCheckedChangeListener != null) {  
            onCheckedChangeListener.onCheckedChanged(position, this, isChecked);  
        }  
    } 
	
	public LinearLayout getImageLayout(){
		return imageLayout;
	}

	public ImageView getImageView() {
		return imageView;
	}
	
	public ImageView getImageView1(){
		return imageView1;
	}
	
	public ImageView getImageView2(){
		return imageView2;
	}
	
	public LinearLayout getCoverTextViewLayout(){
		return coverTextViewLayout;
	}
	
	public TextView getTextViewLeft() {
		return textViewLeft;
	}
	
	public TextView getTextViewRight() {
		return textViewRight;
	}
	public TextView getTextView1() {
		return textView1;
	}

	/**
	 * button is not found in the layout; it holds only what setButton stored, or null.
	 */
	public Button getButton() {
		return button;
	}

	public void setButton(Button but) {
		button = but;
	}

	/**
	 * Same value as isChecked.
	 */
	public boolean ismChecked() {
		return isChecked;
	}

	public RelativeLayout getRelativeLayout() {
		return relativeLayout;
	}
	
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {  
        // Null is ignored, so a listener once set can't be cleared this way.
        if (listener != null) {  
            onCheckedChangeListener = listener;  
        }  
    } 
	
}
