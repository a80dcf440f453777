/*
 * Title bar that inflates a fixed layout into itself: a left image and text, a center layout with
 * text, and a right area holding a text layout, a second image and an image container. Callers
 * configure it after construction through setters that pass text, images, visibility and click
 * listeners straight to the child views looked up once in init. Some setters target the same view,
 * so the listener set last wins. switchMultipleChoiceMode flips the right area between its normal
 * and multi-select look and locks the center layout while selecting; the stored isMultipleMode
 * flag is separate and changes only through setMultipleChoiceMode.
 */
package com.qihoo360.filebrowser.netdisk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.feichuan.R;

public class CustomActionBar extends RelativeLayout
{
	public static final int TYPE_DEFAULT = 1;
	public static final int TYPE_MULTIPLE_CHOICE = 2;
	public static final int TYPE_SEARCH = 3;
	private Context mContext;
	private RelativeLayout actionbar_center_layout;
	private RelativeLayout actionbar_right_layout;
	private RelativeLayout actionbar_right_imageview_relativelayout;
	private TextView actionbar_right_textview;
	private ImageView actionbar_left_imageview, actionbar_right_textview_top_image;
	private ImageView actionbar_right_second_imageview;
	private TextView actionbar_center_textview, actionbar_left_textview;
	LayoutInflater mLayoutInflater;
	private boolean isMultipleMode = false;

	public CustomActionBar(Context context)
	{
		// Delegates with null attributes so both construction paths run init.
		this(context, null);
	}

	public CustomActionBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		init();
	}

	private void init()
	{
		// Inflating with this as root attaches the layout's children directly to this bar, which
		// the findViewById calls below rely on.
		LayoutInflater.from(mContext).inflate(R.layout.coolcloud_netdisk_custom_actionbar, this);
		
		actionbar_center_layout = (RelativeLayout) findViewById(R.id.actionbar_center_layout);
		actionbar_right_layout = (RelativeLayout) findViewById(R.id.actionbar_right_layout);
		actionbar_right_imageview_relativelayout = (RelativeLayout) findViewById(R.id.actionbar_right_imageview_relativelayout);
		actionbar_center_textview = (TextView) findViewById(R.id.actionbar_center_textview);
		actionbar_right_textview = (TextView) findViewById(R.id.actionbar_right_textview);
		actionbar_left_textview = (TextView) findViewById(R.id.actionbar_left_textview);

		actionbar_right_second_imageview = (ImageView) findViewById(R.id.actionbar_right_second_imageview);
		actionbar_left_imageview = (ImageView) findViewById(R.id.actionbar_left_imageview);
		actionbar_right_textview_top_image = (ImageView) findViewById(R.id.actionbar_right_textview_top_image);
		
		actionbar_left_textview.setTextColor(Color.BLACK);
		actionbar_right_textview.setTextColor(Color.BLACK);
		
		// defset makes the left image visible by default.
		defset();
		this.bringToFront();
	}

	private void defset()
	{
		setLeftImageVisibility(true);
		setCenterImageVisibility(true);
	}

	/**
	 * Sets the same listener slot as setLeftImageClickListener, so whichever is called last wins;
	 * the left text view gets no listener from either.
	 */
	public void setLeftLayoutClickListener(OnClickListener l)
	{
		actionbar_left_imageview.setOnClickListener(l);
	}
	
	public void setCenterLayoutClickListener(OnClickListener l)
	{
		actionbar_center_layout.setOnClickListener(l);
	}

	public void setLeftImageClickListener(OnClickListener l)
	{
		actionbar_left_imageview.setOnClickListener(l);
	}

	public void setCenterImageClickListener(OnClickListener l)
	{
	}

	public void setRightSecondImageClickListener(OnClickListener l)
	{
		actionbar_right_second_imageview.setOnClickListener(l);
	}

	public void setCenterTextViewClickListener(OnClickListener l)
	{
		actionbar_center_textview.setOnClickListener(l);
	}

	/**
	 * Attaches to the whole right layout rather than the text view, so a tap anywhere in that area
	 * fires l.
	 */
	public void setRightTextViewClickListener(OnClickListener l)
	{
		actionbar_right_layout.setOnClickListener(l);;
	}
	
	public RelativeLayout getRightActionBar(){
		return actionbar_right_layout;
	}
	
	/**
	 * Returns the right image container, the same view that setRightImageVisibility and
	 * switchMultipleChoiceMode show and hide.
	 */
	public RelativeLayout getCenterImageRelativelayout(){
		return actionbar_right_imageview_relativelayout;
	}
	
	public ImageView getRightTextViewTopImage(){
		return actionbar_right_textview_top_image;
	}
	
	public void setRightTextViewTopImage(int resId){
		actionbar_right_textview_top_image.setImageResource(resId);
	}
	
	public void setLeftLayoutCanClick(boolean flag){
		actionbar_left_imageview.setClickable(flag);
	}
	
	public void setCenterLayoutCanClick(boolean flag){
		actionbar_center_layout.setClickable(flag);
	}

	public void setCenterText(String str)
	{
		actionbar_center_textview.setText(str);
	}
	
	/**
	 * 左侧文字显示，为空时隐藏
	 */
	public void setLeftText(String str){
		// Null and "" both hide the text with GONE, so it frees its space; setLeftText("") hides
		// it and a later non-empty call shows it again.
		if(str != null && !"".equals(str)){
			actionbar_left_textview.setVisibility(View.VISIBLE);
			actionbar_left_textview.setText(str);
		}else{
			actionbar_left_textview.setVisibility(View.GONE);
			actionbar_left_textview.setText("");
		}
	}
	
	/**
	 * Unlike the String form, always makes the text visible, even for an empty string resource.
	 */
	public void setLeftText(int strId){
		actionbar_left_textview.setVisibility(View.VISIBLE);
		actionbar_left_textview.setText(strId);
	}

	/**
	 * Always shows the right text, even for null or an empty string.
	 */
	public void setRightText(String str)
	{
		actionbar_right_textview.setVisibility(View.VISIBLE);;
		actionbar_right_textview.setText(str);
	}

	public void setCenterText(int strId)
	{
		actionbar_center_textview.setText(strId);
	}

	public void setRightText(int strId)
	{
		actionbar_right_textview.setVisibility(View.VISIBLE);
		actionbar_right_textview.setText(strId);
	}

	/**
	 * Returns the text as a String; getCenterTextView returns the view itself.
	 */
	public String getCenterTextview()
	{
		return actionbar_center_textview.getText().toString();
	}
        
	public TextView getCenterTextView()
	{
		return this.actionbar_center_textview;
	}
	
	public TextView getLeftTextView()
	{
		return actionbar_left_textview;
	}

	public String getRightTextview()
	{
		return actionbar_right_textview.getText().toString();
	}

	/**
	 * Hides with INVISIBLE, so the right area keeps its space, unlike the GONE used in
	 * switchMultipleChoiceMode.
	 */
	public void setRightLayoutVisibility(boolean flag)
	{
		actionbar_right_layout.setVisibility(flag ? VISIBLE : INVISIBLE);
	}

	public void setLeftImageVisibility(boolean flag)
	{
		actionbar_left_imageview.setVisibility(flag ? VISIBLE : INVISIBLE);
	}

	public void setCenterImageVisibility(boolean flag)
	{
	}

	public void setCenterImage(Drawable mdrawable)
	{
	}

	public void setLeftImage(Drawable mdrawable)
	{
		actionbar_left_imageview.setImageDrawable(mdrawable);
	}
	
	public void setRightSecondImage(int resourceId){
		actionbar_right_second_imageview.setImageResource(resourceId);
	}

	public void setCenterImage(int resourceId)
	{
	}

	public void setLeftImage(int resourceId)
	{
		actionbar_left_imageview.setImageResource(resourceId);
	}
	
	public void setRightSecondImage(Drawable mdrawable){
		actionbar_right_second_imageview.setImageDrawable(mdrawable);
	}
	
	public ImageView getRightSecondImageView(){
		return actionbar_right_second_imageview;
	}

	public View getNavigationLayout()
	{
		return actionbar_center_layout;
	}

	public void setType(int type)
	{
	}

	
	/**
	 * With true the right layout becomes VISIBLE, the second image and image container GONE, and
	 * the center layout unclickable; false gives the reverse. isMultipleMode is left unchanged.
	 */
	public void switchMultipleChoiceMode(boolean isMultipleChoiceMode)
	{
		actionbar_right_layout.setVisibility(isMultipleChoiceMode ? View.VISIBLE : View.GONE);
		actionbar_right_second_imageview.setVisibility(isMultipleChoiceMode ? View.GONE : View.VISIBLE);
		actionbar_right_imageview_relativelayout.setVisibility(isMultipleChoiceMode ? View.GONE : View.VISIBLE);
		//是否可点击
		setCenterLayoutCanClick(!isMultipleChoiceMode);
	}
	
	 /**
	  * Package-private, and the only writer of isMultipleMode.
	  */
	 void setMultipleChoiceMode(boolean ismultiple){
		isMultipleMode = ismultiple;
	}
	 
	 public boolean isMultipleChoiceMode(){
		 return isMultipleMode;
	 }

	/**
	 * Same effect as switchMultipleChoiceMode.
	 */
	public void switchMultipleChoiceMode2(boolean isMultipleChoiceMode)
	{
		switchMultipleChoiceMode(isMultipleChoiceMode);
	}
	 
	/**
	 * 右侧图片区域的显示与隐藏
	 * @param flag true为显示
	 */
	public void setRightImageVisibility(boolean flag){
		if(flag){
			actionbar_right_imageview_relativelayout.setVisibility(View.VISIBLE);
		}else{
			actionbar_right_imageview_relativelayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 中间图片旋转效果
	 * @param rotate true为正转，false为反转
	 */	
	public void centerImageRotate(boolean rotate){
		 if(rotate){
		   RotateAnimation ra = new RotateAnimation(0,180,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
			 ra.setRepeatCount(0);
			 ra.setDuration(500);
		 }else{
		   RotateAnimation ra = new RotateAnimation(180,0,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
			 ra.setRepeatCount(0);
			 ra.setDuration(500);
		 }
	}
}
