/*
 * Shows the software license from a bundled HTML asset in a full-screen dialog, in one of two
 * modes fixed at construction. In first-show mode, agreeing records the acceptance and starts
 * ShareService, while declining or pressing back finishes the host activity. The other mode offers
 * only a confirm button.
 */
package com.qihoo360.groupshare.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.service.ShareService;
import com.qihoo360.groupshare.setting.SettingUtils;
import com.qihoo360.groupshare.widget.BaseDialog;

public class LicenseDialog extends BaseDialog {
	private WebView mWebView;
	private final boolean mIsFirstShowDlg;

	public LicenseDialog(Context context, boolean isFirstShowDlg) {
		super(context);
		mIsFirstShowDlg = isFirstShowDlg;
	}

	@Override
	public void setContentView(int layoutResID) {
		// Any layout id passed in is ignored; the license layout is always used.
		super.setContentView(R.layout.qihoo_fc_license_dialog);
	}

	@Override
	protected void initDialogContent() {
		setTitle(R.string.qihoo_fc_license_title);
		if (mIsFirstShowDlg) {
			setConfirmBtn(R.string.qihoo_fc_agree, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					SettingUtils.setShowLicenseDialog(mContext, true);
					mContext.startService(new Intent(mContext, ShareService.class));
				}
			});

			setCancelBtn(R.string.qihoo_fc_not_agree, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					if (mContext instanceof Activity) {
						((Activity) mContext).finish();
					}
				}
			});
		} else {
			setConfirmBtn(R.string.qihoo_fc_confirm, null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = (WebView) findViewById(R.id.qihoo_fc_web_view);
		mWebView.loadUrl("file:///android_asset/about/software_license_agreement.html");
		// The WebView background is made transparent so the dialog's own background shows through
		// the page.
		mWebView.setBackgroundColor(0);
		mWebView.getBackground().setAlpha(0);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsume = true;
		// In first-show mode, back is consumed and closes the host activity rather than just the
		// dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK && mIsFirstShowDlg) {
			if (mContext instanceof Activity) {
				((Activity) mContext).finish();
			}
		} else {
			isConsume = super.onKeyDown(keyCode, event);
		}
		return isConsume;
	}
}
