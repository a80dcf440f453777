/*
 * Helper that moves a percentage label along with a progress bar; both views are looked up inside
 * the wrapped view on every setProgress call.
 */
package com.qihoo360.groupshare.widget;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.groupshare.R;

public class MyProgressBar {

	private View mView;
	private TextView text_view;
	private ProgressBar progressBar;

	public MyProgressBar(View v) 
	{
	    mView= v;
	}

	public void setProgress(int progress,int width) {

		text_view = (TextView) mView.findViewById(R.id.qihoo_fc_receive_text_view);
	    progressBar = (ProgressBar) mView.findViewById(R.id.qihoo_fc_receive_progressBar);
	    
	    int mTextW = text_view.getWidth();
	    // The label offset scales the space left after the label's own width: width 500, label 100
	    // and progress 50 give (400*50)/100.00 = 200 px of left margin.
	    double num =  ((width-mTextW)*progress)/100.00;
	    int size  = (int) num; 

	    RelativeLayout.LayoutParams localLayoutParams =(RelativeLayout.LayoutParams)text_view.getLayoutParams();
	    localLayoutParams.leftMargin = (int) size;
	    
	    progressBar.setProgress(progress);
	    text_view.setLayoutParams(localLayoutParams);
        //设置text
	    text_view.setText(String.valueOf(progress) + "%");
	}
}
