/*
 * Shows a bundled HTML page in a WebView, picking the page and the header title from the "from"
 * string extra of the launching Intent. onCreate reads the extra, sets up the WebView and the back
 * button, then loads one of two URLs taken from string resources. onDestroy tears the WebView
 * down.
 */
package com.qihoo360.feichuan.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.feichuan.R;
import com.qihoo360.qikulog.Log;

public class WebDocActivity extends BaseActivity {

    private static final String TAG = "WebDocActivity";
    private WebView mWebView;

    public static final String fromUserSafe = "UserSafe";
    public static final String fromUseHelp = "UseHelp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_why_smash);
        setStatusBarTransparent();
        setDarkStatusIcon(true);

        // Starts empty so that a missing extra leaves the page blank and the title unset.
        // TextUtils.isEmpty below also treats the null that getStringExtra returns for a missing
        // key as empty.
        String fromWhere = "";
        try {
            fromWhere = this.getIntent().getStringExtra("from");
        } catch (Exception e) {

        }
        Log.e(TAG, "from where  " + fromWhere);
        mWebView = (WebView) findViewById(R.id.why_smash_web);
        // Pins text scaling at 100 percent, so the page ignores the system font-size setting.
        mWebView.getSettings().setTextZoom(100);
        // 设置滚动条样式
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        RelativeLayout menu_back = (RelativeLayout) findViewById(R.id.menu_back);
        TextView menu_title = (TextView) findViewById(R.id.menu_title);

        menu_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Only the exact values fromUserSafe and fromUseHelp load a page. Any other value leaves
        // the title and the WebView untouched.
        if (!TextUtils.isEmpty(fromWhere)) {
            if (TextUtils.equals(fromUserSafe, fromWhere)) {
                menu_title.setText(getResources().getString(R.string.web_user_safe));
                mWebView.loadUrl(getResources().getString(R.string.web_html_path));
            } else if (TextUtils.equals(fromUseHelp, fromWhere)) {
                menu_title.setText(getResources().getString(R.string.web_use_help));
                mWebView.loadUrl(getResources().getString(R.string.web_html_use_help));
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Child views are removed before destroy(), and the reference is dropped after it.
        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;
    }

}
