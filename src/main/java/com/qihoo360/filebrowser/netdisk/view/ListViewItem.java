/*
 * List row view that looks up its child views by id once inflation has finished and hands them out
 * through getters, so an adapter can fill the icon, three text lines, status image, progress view,
 * check box and divider directly. It keeps no state besides those references and an optional
 * Button stored through setButton.
 */
package com.qihoo360.filebrowser.netdisk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo360.feichuan.R;
import com.qihoo360.widget.CheckBox;
import com.qihoo360.widget.RoundProgressBar;

public class ListViewItem extends LinearLayout {
	private ImageView imageView;
	private ImageView downloadStatusimageView;
	private ImageView imgButton;
	private TextView textView1;
	private TextView textView2;
	private TextView textView3;
	private RoundProgressBar imProgressView;
	private LinearLayout mainLayout, layout;
	private Button button;
	private CheckBox checkBox;
	private ImageView imgLine;

	public ListViewItem(Context context) {
		this(context, null);
	}

	public ListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		// When inflated from XML the children aren't attached yet, so these lookups can leave
		// fields null; onFinishInflate repeats them.
		findView();
	}

	private void findView() {
		imageView = (ImageView) findViewById(R.id.listview_item_imageview_photo);
		downloadStatusimageView = (ImageView) findViewById(R.id.listview_item_download_status);
		textView1 = (TextView) findViewById(R.id.listview_item_textview_name);
		textView2 = (TextView) findViewById(R.id.listview_item_textview_phone_num);
		textView3 = (TextView) findViewById(R.id.listview_item_textview_fileSize);
		mainLayout = (LinearLayout) findViewById(R.id.listview_item_main_layout);
		layout = (LinearLayout) findViewById(R.id.listview_item_linearlayout);
		imgButton = (ImageView) findViewById(R.id.listview_item_img_btn);
		imProgressView = (RoundProgressBar) findViewById(R.id.listview_item_progress);
		checkBox = (CheckBox) findViewById(R.id.listview_item_checkbox);
		imgLine = (ImageView) findViewById(R.id.listview_imageview_line);
	}

	@Override
	protected void onFinishInflate() {
		// Repeats the lookups once the XML children exist.
		findView();
		super.onFinishInflate();
	}

	public ImageView getImageView() {
		return imageView;
	}

	public ImageView getDownloadStatusImageView() {
		return downloadStatusimageView;
	}

	public TextView getTextView1() {
		return textView1;
	}

	public TextView getTextView2() {
		return textView2;
	}

	public TextView getTextView3() {
		return textView3;
	}

	public LinearLayout getMainLayout() {
		return mainLayout;
	}

	public LinearLayout getLayout() {
		return layout;
	}

	/**
	 * Not part of the layout lookups; returns whatever setButton stored, or null.
	 */
	public Button getButton() {
		return button;
	}

	public void setButton(Button but) {
		button = but;
	}

	public ImageView getImgButton() {
		return imgButton;
	}

	public ImageView getImgLine() {
		return imgLine;
	}

	public RoundProgressBar getImgProgressView() {
		return imProgressView;
	}
	
	public CheckBox getCheckBox(){
		return checkBox;
	}
}
