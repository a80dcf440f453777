/*
 * Collects feedback text of up to 200 characters and sends it, optionally with local log files,
 * through AnalyticUtil's customer object. A TextWatcher keeps the counter label current and trims
 * input past the limit. getFiles lists matching log files on external storage and decides whether
 * the log checkbox may stay checked. Send checks for text and network, then does the upload on a
 * background thread, which reports back through messageHandler so the toast and finish run on the
 * main thread.
 */
package com.qihoo360.feichuan.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo360.feichuan.FastTransferApplication;
import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.feedback.AnalyticUtil;
import com.qihoo360.feichuan.util.NetUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户反馈界面
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Message codes handled by messageHandler; the send thread below posts FEED_BACK_SUCCESS once
     * feedback() returns.
     */
    private static final int FEED_BACK_SUCCESS = 0;
    private static final int FEED_BACK_FAILED = 1;
    private static final int UPLOAD_FILE_FAILED = 2;
    private EditText mContentEditText;
    private TextView inputView;
    private Button sendBtn;
    protected TextView syncTitle;
    private Context mContext;
    private CheckBox upLoadLog;

    // 最大输入字符数
    TextWatcher mTextWatcher = new TextWatcher() {
        // Reference to the CharSequence passed to beforeTextChanged, whose length afterTextChanged
        // compares with MAX_NUM.
        private CharSequence temp;
        private int editStart;
        private int editEnd;
        private static final int MAX_NUM = 200;
        private static final String TAG_NUM = "/200";

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            temp = s;
            mContentEditText.setTextColor(Color.BLACK);
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int iCount = s.length();
            // Label is the length plus /200, for example 37 characters shows 37/200; empty text
            // shows 0/200.
            if (iCount != 0) {
                String tempString = String.valueOf(s.length()) + TAG_NUM;
                inputView.setText(tempString);
            } else {
                inputView.setText("0" + TAG_NUM);
            }

        }

        public void afterTextChanged(Editable s) {
            editStart = mContentEditText.getSelectionStart();
            editEnd = mContentEditText.getSelectionEnd();
            // Over the limit, removes text from one before the cursor to the selection end: typing
            // a 201st character at the end deletes index 200 to 201, leaving 200. setText fires
            // the watcher again, but the shortened text no longer exceeds MAX_NUM.
            if (temp.length() > MAX_NUM) {
                Toast.makeText(FeedBackActivity.this, getString(R.string.about_input_max), Toast.LENGTH_SHORT).show();
                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                mContentEditText.setText(s);
                mContentEditText.setSelection(tempSelection);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qk_activity_feedback);
        setStatusBarTransparent();
        setDarkStatusIcon(true);
        mContext = getApplicationContext();
        mContentEditText = (EditText) findViewById(R.id.beedbackcontent);
        inputView = (TextView) findViewById(R.id.input_number);
        sendBtn = (Button) findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(this);
        upLoadLog = (CheckBox) findViewById(R.id.log_checkbox);

        mContentEditText.addTextChangedListener(mTextWatcher);

        RelativeLayout menu_back = (RelativeLayout) findViewById(R.id.menu_back);
        TextView menu_title = (TextView) findViewById(R.id.menu_title);
        menu_title.setText(getString(R.string.menu_feed_back));
        menu_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FeedBackActivity.this.finish();
            }
        });

        upLoadLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Rejects the checked state with a toast when no log files exist; this check runs
                // on every change, not only on checking.
                if (getFiles().size() <= 0) {
                    Toast.makeText(FeedBackActivity.this, getString(R.string.nouploadlog), Toast.LENGTH_SHORT).show();
                    upLoadLog.setChecked(false);
                }
            }
        });
        // Pre-checks log upload only when log files exist, so the listener installed above lets it
        // stand.
        if (getFiles().size() > 0) {
            upLoadLog.setChecked(true);
        }
    }

    // 提交反馈按钮点击
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.send_btn:
            // Empty text is reported first, then a missing network; only when both checks pass is
            // the upload started.
            if (TextUtils.isEmpty(mContentEditText.getText().toString())) {
                Toast.makeText(mContext, getString(R.string.feedback_no_content), Toast.LENGTH_SHORT).show();
            } else if (!NetUtils.getNetworkAvalible(mContext)) {
                Toast.makeText(mContext, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            } else {
                // Toasts and finish() need the main thread, so the worker only posts a message and
                // messageHandler does the UI work.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Stays an empty list when the box is unchecked, so feedback() always gets
                        // a non-null list.
                        List<String> files = new ArrayList<String>();
                        if (upLoadLog.isChecked()) {
                            files = getFiles();
                        }
                        AnalyticUtil
                                .getInstance()
                                .getCustomer(
                                        FastTransferApplication.getInstance().getApplicationContext())
                                        .feedback(mContentEditText.getText().toString(), files);
                        Message msg = Message.obtain();
                        msg.what = FEED_BACK_SUCCESS;
                        messageHandler.sendMessage(msg);
                    }
                }).start();
            }
            break;
        }
    }

    /**
     * 获取本地日志文件
     * 
     */
    private List<String> getFiles() {
        // Returns full paths of files in Feichuan/Log on external storage whose names contain
        // feichuan or crash. A missing folder makes listFiles return null, which the check below
        // turns into an empty list.
        ArrayList<String> files = new ArrayList<String>();
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + "Feichuan" + File.separator + "Log");
        File[] tempFiles = dir.listFiles();
        if (dir.exists() && tempFiles != null && tempFiles.length > 0) {
            for (File file : tempFiles) {
                if (file.getName().contains("feichuan") || file.getName().contains("crash")) {
                    files.add(file.getPath());
                }
            }
        }
        return files;
    }

    /**
     * Created while the activity is constructed, so handleMessage runs on that thread's looper;
     * only the success case finishes the activity, the other two codes just show a toast.
     */
    public Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case FEED_BACK_SUCCESS:
                Toast.makeText(FeedBackActivity.this, R.string.thanks_feedback, Toast.LENGTH_SHORT).show();
                finish();
                break;
            case FEED_BACK_FAILED:
                Toast.makeText(FeedBackActivity.this, R.string.thanks_feedback_error, Toast.LENGTH_SHORT).show();
                break;
            case UPLOAD_FILE_FAILED:
                Toast.makeText(FeedBackActivity.this, R.string.thanks_feedback_upload_error, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
