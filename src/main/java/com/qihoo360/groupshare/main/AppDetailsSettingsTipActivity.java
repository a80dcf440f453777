/*
 * Full-screen tip screen that sends the user to this app's system details settings page. Taps on
 * the root view or the cancel button close it. Taps on the dialog view do nothing. The settings
 * button opens the details page and then closes this screen.
 */
package com.qihoo360.groupshare.main;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.app.BaseActivity;
import com.qihoo360.groupshare.utils.AppUtils;

public class AppDetailsSettingsTipActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qihoo_fc_app_details_settings_tip_activity);
        initView();
    }

    private void initView() {
        final View rootView = findViewById(R.id.qihoo_fc_root_view);
        rootView.setOnClickListener(mOnClickFinishActivity);

        final View dialogView = findViewById(R.id.qihoo_fc_dialog_view);
        dialogView.setOnClickListener(mOnClickDialogView);

        final TextView versionNameText = (TextView) findViewById(R.id.qihoo_fc_app_version_name);
        versionNameText.setText(AppUtils.getVersionName(this));

        final View setingBtn = findViewById(R.id.qihoo_fc_setting_btn);
        setingBtn.setOnClickListener(mOnClickSettingBtn);

        final View cancelBtn= findViewById(R.id.qihoo_fc_cancel_btn);
        cancelBtn.setOnClickListener(mOnClickFinishActivity);
    }

    /**
     * The isFinishing() guard means repeated taps, or a tap after closing has begun, do not call
     * finish() again.
     */
    private void finishActivity() {
        if (!isFinishing()) {
            finish();
        }
    }

    private final View.OnClickListener mOnClickFinishActivity = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishActivity();
        }
    };

    /**
     * Setting a listener, even a no-op one, makes the dialog view clickable, so it consumes its
     * own taps instead of passing them to a parent such as the closing root view.
     */
    private final View.OnClickListener mOnClickDialogView = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // do nothing
        }
    };

    private final View.OnClickListener mOnClickSettingBtn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Settings is opened before finishing, so the tip screen is not left behind when the
            // user returns.
            AppUtils.openAppDetailsSettings(AppDetailsSettingsTipActivity.this);
            finishActivity();
        }
    };
}
