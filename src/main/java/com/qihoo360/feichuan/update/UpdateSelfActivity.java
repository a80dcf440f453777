/*
 * Shows a dialog-style prompt describing an available app update and, once the user confirms,
 * hands the APK download to the system DownloadManager. onCreate reads the version, size,
 * changelogs and download details from the launching Intent, fills the three text views, and wires
 * up the cancel and update buttons. The update button queues a download into the app's external
 * Downloads directory, stores the download id in DataCenter and closes the screen. onPause also
 * finishes the activity, so the prompt goes away whenever it leaves the foreground.
 */
package com.qihoo360.feichuan.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.engine.DataCenter;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

public class UpdateSelfActivity extends Activity {
	private static final String TAG  = "UpdateSelfActivity";
	private RelativeLayout rl_Cancel = null;
	private RelativeLayout rl_Update = null;
	private TextView tv_VersionName = null;
	private TextView tv_FileSize = null;
	private TextView tv_UpdateContent = null;
	private DownloadManager downloadManager;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.activity_update_self);
		downloadManager=(DownloadManager)getSystemService(DOWNLOAD_SERVICE);
		setDarkStatusIcon(true);
		// From API 19 the translucent flags let the layout draw behind the status bar and the
		// navigation bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		tv_VersionName = (TextView)findViewById(R.id.tv_versionName);
		tv_FileSize = (TextView)findViewById(R.id.tv_fileSize);
		tv_UpdateContent = (TextView)findViewById(R.id.tv_updateContent);
		
		Intent intent = getIntent();
		String versionCode = intent.getStringExtra("versionCode");
		String versionName = intent.getStringExtra("versionName");
		// When the extra is absent the size defaults to 0, which is shown as "0.0M".
		long fileSize = intent.getLongExtra("fileSize", 0);
		String updateLog = intent.getStringExtra("updateLog");
		String updateLogEng = intent.getStringExtra("updateLogEng");
		String updateLogTW = intent.getStringExtra("updateLogTW");
		String downUrl = intent.getStringExtra("downUrl");
		String apkMd5 = intent.getStringExtra("appMd5");
		String apkName = intent.getStringExtra("appName");
		String apkIconUrl = intent.getStringExtra("apkIconUrl");
		String sps ;
		// Float division keeps fractions. For example, 1,572,864 bytes shows as 1.5M, and
		// 2,147,483,648 bytes shows as 2.0G. Exactly 1,073,741,824 bytes fails the test and so
		// takes the "G" branch as 1.0G.
		if(fileSize < 1024*1024*1024)
		{
			sps = new DecimalFormat("0.0").format(fileSize/1024f/1024f)+"M";
		}
		else
		{
			sps = new DecimalFormat("0.0").format(fileSize/1024f/1024f/1024f)+"G";
		}
		tv_VersionName.setText(String.format(UpdateSelfActivity.this.getString(R.string.update_find_new_version), versionName));
		tv_FileSize.setText(String.format(UpdateSelfActivity.this.getString(R.string.update_find_new_size), sps));
		// Any Chinese locale first gets updateLog, and zh-TW then overwrites it with updateLogTW.
		// Every other language gets updateLogEng.
		if (isZh()) {
			tv_UpdateContent.setText(String.format(UpdateSelfActivity.this.getString(R.string.update_find_new_content), updateLog));
			if(isTw()){
				tv_UpdateContent.setText(String.format(UpdateSelfActivity.this.getString(R.string.update_find_new_content), updateLogTW));
			}
		} else {
			tv_UpdateContent.setText(String.format(UpdateSelfActivity.this.getString(R.string.update_find_new_content), updateLogEng));
		}
		rl_Cancel = (RelativeLayout)findViewById(R.id.rl_button_cancel);
		rl_Cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				UpdateSelfActivity.this.finish();
				overridePendingTransition(R.anim.appear_anim, R.anim.dismiss_anim);
			}
		});
		// The update click handler reads appdownurl from this item. The title falls back to the
		// app_name string when the Intent supplies no name.
		final SoftItem item = new SoftItem();
		item.appdownurl = downUrl;
		item.versionCode = versionCode;
		item.versionName = versionName;
		item.appMd5 = apkMd5;
		item.fileSize = fileSize;
		item.pkgname = "com.qihoo360.feichuan";
		item.title = apkName;
		item.flashIconUrl = apkIconUrl;
		if (TextUtils.isEmpty(item.title))item.title = getString(R.string.app_name);
		
		rl_Update = (RelativeLayout)findViewById(R.id.rl_button_update);
		rl_Update.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// When the Intent carried no download URL, a fixed path on the same
				// property-configured host is used instead.
				String url = TextUtils.isEmpty(item.appdownurl) ? "http://" + System.getProperty("host.storage.example", "storage.example") + "/Object.getFile/qkfile/T1NTMy5BOS5CTEFOSy5mZWljaHVhbi5hcGs=" : item.appdownurl;
				DownloadManager.Request request=new DownloadManager.Request(Uri.parse(url));
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
				request.setTitle(UpdateSelfActivity.this.getString(R.string.app_name));
				request.setDescription(UpdateSelfActivity.this.getString(R.string.downloading_feichuan));
				request.setAllowedOverRoaming(false);

				String destination = Environment.DIRECTORY_DOWNLOADS;

				// Removes whatever already sits at the target path before the new download is
				// written under the same name, 360feichuan.apk.
				final File file = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS+"/360feichuan.apk");
				if (file.exists()) {
					file.delete();
				}
				request.setDestinationInExternalFilesDir(UpdateSelfActivity.this,destination,"360feichuan.apk");

				// enqueue returns at once and the download continues in the system service after
				// this activity finishes. The id is kept on the shared DataCenter instance, where
				// other code can read it.
				long downloadId=downloadManager.enqueue(request);
				DataCenter.getInstance().downSelfId = downloadId;
				UpdateSelfActivity.this.finish();
				overridePendingTransition(R.anim.appear_anim, R.anim.dismiss_anim);
				
			}
		});
	}
	
    /**
     * Only the language code is checked, so zh-CN, zh-TW and zh-HK all return true.
     */
    private boolean isZh() {
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("zh")) {
			return true;
		} else {
			return false;
		}
	}
    
    /**
     * Only the country code is checked. For example, zh-HK returns false here and so falls back to
     * updateLog rather than updateLogTW.
     */
    private boolean isTw() {
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getCountry();
		if (language.endsWith("TW")) {
			return true;
		} else {
			return false;
		}
	}

    protected void onResume() {
		super.onResume();
	}

	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * On API 23 and later, setting LIGHT_STATUS_BAR asks for dark status-bar icons and passing
	 * false clears it. On older releases the call changes nothing.
	 */
	public void setDarkStatusIcon(boolean bDark) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                int vis = decorView.getSystemUiVisibility();
                if (bDark) {
                    vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(vis);
            }
        }
    }



	@Override
	protected void onPause() {
		// Finishing here means that once another screen or the home screen covers the prompt,
		// returning to the app does not show it again.
		finish();
		super.onPause();
	}
}
