/*
 * Base screen that supplies status-bar styling helpers and forwards resume and pause events to the
 * stats agent, but only while FastTransferApplication.isLoaded is true.
 */
package com.qihoo360.feichuan.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.qihoo.sdk.report.QHStatAgentProxy;
import com.qihoo360.feichuan.FastTransferApplication;
import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.ui.engine.SystemBarTintManager;

public class BaseActivity extends Activity {

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setDarkStatusIcon(boolean bDark){
		// bDark true sets the light-status-bar flag, which makes status icons dark; false clears
		// it. The other visibility flags are kept either way.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //6.0才用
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

	/**
	 * 状态栏沉浸
	 */
	public void setStatusBarTransparent()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// This call replaces all visibility flags, so setDarkStatusIcon must run after it, as
			// the subclasses here do, or its icon flag is lost.
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			getWindow().setStatusBarColor(getResources().getColor(R.color.white_fe));
		}else {
			// Before Lollipop the bars are made translucent, and SystemBarTintManager paints the
			// same white_fe color behind both of them.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setTintResource(R.color.white_fe);
			tintManager.setNavigationBarTintEnabled(true);
			tintManager.setNavigationBarTintResource(R.color.white_fe);
		}
	}

    @Override
    protected void onResume() {
        // Reporting is skipped until the application marks itself loaded; onPause checks the same
        // flag.
        if (FastTransferApplication.isLoaded) {
            QHStatAgentProxy.onResume(this);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (FastTransferApplication.isLoaded) {
            QHStatAgentProxy.onPause(this);
        }
        super.onPause();
    }
}
