/*
 * Shows the screen for sharing this app with other people, with a back button and a title. A
 * download entry appears only when OSUtils.is360OS() returns false. Tapping it sets the
 * application-wide share-self flag and opens WebShareFileActivity with the extra "type" set to
 * "self".
 */
package com.qihoo360.feichuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.feichuan.FastTransferApplication;
import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.util.OSUtils;

public class ShareInstallActivity extends BaseActivity {

	private ImageView qrCodeView;
	private RelativeLayout backButton;
	private TextView tv_share_qt;
	private TextView free_down_fc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_install);
		setStatusBarTransparent();
		setDarkStatusIcon(true);
		qrCodeView = (ImageView) findViewById(R.id.share_erweima);
		tv_share_qt = (TextView) findViewById(R.id.tv_share_erweima);
		free_down_fc = (TextView) findViewById(R.id.free_down_fc);
		// The download entry's visibility is decided once, in onCreate, from the OS check.
		if (!OSUtils.is360OS()){
			free_down_fc.setVisibility(View.VISIBLE);
		}else {
			free_down_fc.setVisibility(View.GONE);
		}
		
		free_down_fc.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag is set on the application object before the activity starts, so the
				// share screen can read it as soon as it opens.
				FastTransferApplication.getInstance().setShareSelfApp(true);
				Intent intent = new Intent();
				intent.putExtra("type", "self");
				intent.setClass(ShareInstallActivity.this, WebShareFileActivity.class);
				startActivity(intent);
			}
		});

		backButton = (RelativeLayout) findViewById(R.id.menu_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView menu_title = (TextView) findViewById(R.id.menu_title);
		menu_title.setText(getString(R.string.shareFeichuanForOther));
	}


}
