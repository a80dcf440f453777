/*
 * Launcher activity that starts the sharing core and records the download URL and display name
 * from the launching intent. It then forwards to the right screen and closes itself.
 */
package com.qihoo360.feichuan;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo360.groupshare.GroupShareManager;
import com.qihoo360.groupshare.app.BaseActivity;
import com.qihoo360.groupshare.main.ChooseToShareActivity;
import com.qihoo360.groupshare.main.EntryActivity;

public class MainActivity extends BaseActivity{
	
	public static final String ACTION_INIT_FEICHUAN_SERVICE = "com.qihoo360.feichuan.ACTION_INIT_FEICHUAN_SERVICE";
	
	public static final String EXTRA_DOWNLOAD_URL = "download_url";
	public static final String EXTRA_DISPLAY_NAME = "display_name";
	
	private String mCheckType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		// 初始化飞传
		GroupShareManager.start(MainActivity.this);
		
		Intent intent = getIntent();
		if(intent != null){
			String downloadurl = intent.getStringExtra(EXTRA_DOWNLOAD_URL);
			String displayname = intent.getStringExtra(EXTRA_DISPLAY_NAME);
			mCheckType = intent.getStringExtra("checktype");
			// Both extras must be present; a lone URL or name is ignored.
			if(downloadurl != null && displayname!=null){
				GroupShareManager.setAppDownloadUrl(downloadurl);
				GroupShareManager.setAppDisplayName(displayname);
			}
			// An init-action intent only starts the service and stores the extras, showing no
			// screen.
			if(ACTION_INIT_FEICHUAN_SERVICE.equals(intent.getAction())){
				finish();
				return;
			}
		}
		Intent startintent;
		// With no checktype, including when the intent is null, EntryActivity opens. Any value
		// opens ChooseToShareActivity instead and is passed on under the same key.
		if(TextUtils.isEmpty(mCheckType)){
			startintent = new Intent(getApplicationContext(), EntryActivity.class);
		}else{
			startintent = new Intent(getApplicationContext(), ChooseToShareActivity.class);
			startintent.putExtra("checktype", mCheckType);
		}
		startActivity(startintent);
		finish();
	}

}
