/*
 * Shows the end-of-transfer summary screen and tears down the finished session. onCreate binds the
 * views and lets initView read the success flag and the size and time counters in DataCenter and
 * UserCenter, show them, and reset them. It then empties per-user progress, the receive queues and
 * the current download, re-marks unfinished history entries, reloads stored data and turns Wi-Fi
 * back on. The single button opens the received-files page or just closes, depending on the cached
 * outcome.
 */
package com.qihoo360.feichuan.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.feichuan.FastTransferApplication;
import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.datatransfer.DataTransferCenter;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.engine.UserCenter;
import com.qihoo360.feichuan.model.History_Item;
import com.qihoo360.feichuan.model.UserTotalProgress;
import com.qihoo360.feichuan.util.Utils;
import com.qihoo360.qikulog.Log;

import java.util.Iterator;
import java.util.Map;

public class DisconnectActivity extends BaseActivity {
    private final String TAG = "DisconnectActivity";
    private ImageView img_finished;
    private TextView tv_finish_status;
    private Button btn_finished_show;
    private TextView tv_size;
    private TextView tv_time;
    private TextView tv_speed;
    private RelativeLayout backButton;
    /**
     * Copy of UserCenter.isSucceed taken in initView. It is kept here because initView resets the
     * shared flag to false, and the button listener needs the original value later.
     */
    private boolean successed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disconnect);
        img_finished = (ImageView) findViewById(R.id.img_finished);
        tv_finish_status = (TextView) findViewById(R.id.tv_finish_status);
        btn_finished_show = (Button) findViewById(R.id.btn_finished_show);
        tv_size = (TextView) findViewById(R.id.tv_size);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_speed = (TextView) findViewById(R.id.tv_speed);

        backButton = (RelativeLayout) findViewById(R.id.menu_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });

        // Reads the outcome and counters and then zeroes them itself, so it has to run before the
        // button listener can rely on successed; a second call would show zero size and time.
        initView();
        // 传输成功时跳转到已接收页面，否则直接关闭
        btn_finished_show.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent mIntent = new Intent();

                // Uses the cached successed, not UserCenter.isSucceed, which initView has already
                // cleared.
                if (successed) {
                    FastTransferApplication.getInstance().setShowWhichRecvPage(1);
                    mIntent.setClass(DisconnectActivity.this, ReceivedActivity.class);
                    startActivity(mIntent);
                }
                finish();

            }
        });

        // Zeroes every UserTotalProgress before the map is cleared, so any object still referenced
        // elsewhere reads zero instead of old totals.
        for (Iterator<Map.Entry<String, UserTotalProgress>> iterator = UserCenter.getInstance().userTotalProgressesMap
                .entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, UserTotalProgress> entry = iterator.next();
            UserTotalProgress userTotalProgress = entry.getValue();

            userTotalProgress.currentDownloadSize = 0;
            userTotalProgress.totalDownloadSize = 0;
            userTotalProgress.createTaskTime = 0;
            userTotalProgress.updateTaskTime = 0;
            userTotalProgress.completeTaskTime = 0;
        }
        UserCenter.getInstance().userTotalProgressesMap.clear();
        // 清除下载队列
        DataCenter.getInstance().recvLinkedList.clear();
        DataCenter.getInstance().recvFileThumbLinkedList.clear();
        // Dropping the current download as well leaves no receive work pending once this screen is
        // shown.
        DataCenter.getInstance().currentDownloadFileInfo = null;

        // 调整中止状态 －－begin
        if (DataCenter.getInstance().getHistoryItems() != null
                && DataCenter.getInstance().getHistoryItems().size() > 0) {
            // Only entries with dataType 1 whose fileInfo.state is 0 or 1 move to state 3; all
            // other entries are untouched. This in-memory change happens before the database state
            // reset and reload below.
            for (Iterator<History_Item> iterator = DataCenter.getInstance().getHistoryItems().iterator(); iterator
                    .hasNext();) {
                final History_Item entry = iterator.next();
                if (entry.dataType == 1) {
                    if (entry.fileInfo.state == 0 || entry.fileInfo.state == 1) {
                        entry.fileInfo.state = 3;
                    }
                }
            }
        }
        DataCenter.getInstance().getDbOperator().initAllFileInfoState();
        DataCenter.getInstance().reloadAllData(9);
        // 调整中止状态 －－end

        WifiManager mWifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Any exception from setWifiEnabled is printed and swallowed so onCreate still completes.
        try {
            mWifiManager.setWifiEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the result and statistics of the transfer that just ended, then resets DataCenter's
     * size and time counters, DataTransferCenter's state and UserCenter.isSucceed, so each
     * transfer's numbers are shown once.
     */
    private void initView() {
        successed = UserCenter.getInstance().isSucceed;

        if (successed) {
            tv_finish_status.setText(getString(R.string.transferEnd));
            btn_finished_show.setText(getString(R.string.view));
        } else {
            img_finished.setImageResource(R.drawable.disconnect_failed);
            tv_finish_status.setText(getString(R.string.connectBreak));
            btn_finished_show.setText(getString(R.string.reConnect));
        }

        Log.e(TAG, "传输结束， 状态为" + successed);

        long size = DataCenter.getInstance().curDownSize;
        long time = 0;
        long speed = 0;
        // A failed transfer adds curTaskTime on top of totalTime; a successful one uses totalTime
        // alone.
        if (successed) {
            time = DataCenter.getInstance().totalTime;
        } else {
            time = DataCenter.getInstance().totalTime + DataCenter.getInstance().curTaskTime;
        }
        // Integer division, shown as a per-second rate: 10485760 over 20 gives 524288. A time of
        // zero or less yields 0 instead of dividing by zero.
        if (time > 0) {
            speed = size / time;
        } else {
            speed = 0;
        }

        String strSize = Utils.sizeToString(size);
        tv_size.setText(strSize);

        int hour = 0;
        int min = 0;
        int sec = 0;

        // Splits seconds into parts: 3725 gives hour 1, min (3725 - 3600) / 60 = 2, sec 3725 -
        // 3600 - 120 = 5. Under an hour, 125 gives 2 minutes 5 seconds; zero or less shows 0
        // seconds.
        if (time >= 3600) {
            hour = (int) (time / 60 / 60);
            min = (int) ((time - hour * 60 * 60) / 60);
            sec = (int) (time - hour * 60 * 60 - min * 60);
            tv_time.setText(hour + getString(R.string.hour) + min + getString(R.string.minute) + sec
                    + getString(R.string.second));
        } else if (time >= 60) {
            min = (int) (time / 60);
            sec = (int) (time % 60);
            tv_time.setText(min + getString(R.string.minute) + sec + getString(R.string.second));
        } else if (time > 0) {
            sec = (int) time;
            tv_time.setText(sec + getString(R.string.second));
        } else {
            tv_time.setText(sec + getString(R.string.second));
        }

        String strSpeed = Utils.sizeToString(speed);
        tv_speed.setText(strSpeed + "/s");

        Log.e(TAG, "传输结束， 状态为" + successed + "  传输时长" + hour + "-" + min + "-" + sec + "  传输速度" + strSpeed);

        // Resets run after display so the next transfer starts its counters from zero.
        DataTransferCenter.getInstance().clearState();

        DataCenter.getInstance().curDownSize = 0;
        DataCenter.getInstance().totalTime = 0;
        DataCenter.getInstance().curTaskTime = 0;
        UserCenter.getInstance().isSucceed = false;

    }

}
