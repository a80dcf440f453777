/*
 * Shows the receiving layout and sets up no views, listeners or state beyond it.
 */
package com.qihoo360.feichuan.activity;

import android.os.Bundle;

import com.qihoo360.feichuan.R;

public class ReceivingActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receiving);  
	}
}
