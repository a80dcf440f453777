/*
 * Drives the connecting screen, and the "type" intent extra picks the route. "wifi_create" starts
 * the HTTP server and prepares a socket server to wait for a peer. "wifi_connect" starts the
 * server and dials the address in "fromIp". "ap_connect" joins the access point in
 * DataCenter.apShareCircleInfo and then dials the Wi‑Fi host IP. The activity registers with
 * DataTransferCenter and finishes when a client connects, when the server is reached, lost or
 * refuses, and after a failure toast through a delayed message 101. It stays registered until
 * onDestroy removes it.
 */
package com.qihoo360.feichuan.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.datatransfer.DataTransferCenter;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.engine.SettingCenter;
import com.qihoo360.feichuan.model.User;
import com.qihoo360.feichuan.util.OSUtils;
import com.qihoo360.feichuan.util.ViewUtil;
import com.qihoo360.feichuan.wifi.IWifiAP;
import com.qihoo360.feichuan.wifi.WifiAPHelper;
import com.qihoo360.feichuan.wifi.WifiAPImpl;
import com.qihoo360.qikulog.Log;
import com.qihoo360.xysdk.wifi.dao.ApShareCircleInfo;

public class ConnectingActivity extends BaseActivity implements DataTransferCenter.DataTransferCallBack {

    private static String TAG = "ConnectingActivity";

    private AnimationDrawable leftAnimationDrawable;
    private AnimationDrawable rightAnimationDrawable;
    /**
     * Obtained in onCreate and destroyed after the AP connect succeeds or fails, or when the peer
     * refuses.
     */
    private IWifiAP mWifiAP = null;

    private TextView connectText = null;
    private ImageView connect_user;

    /**
     * An int, so the double added in progressPlusRunnable is truncated; it is set to 100 when the
     * AP connects.
     */
    private int progress = 0;
    /**
     * Only message 101 has an effect: it finishes the screen, sent with a 1.5s delay after a
     * failure toast.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 101:
                    finish();
                    break;
                default:
                    break;
            }
        }

    };

    // 模拟真实进度条的进度
    Runnable progressPlusRunnable = new Runnable() {
        @Override
        public void run() {
            // The compound assignment casts the sum back to int: from 10 with a random of 0.9 the
            // sum is 13.7, stored as 13, so each step adds 1 to 3.
            progress += 1.0 + Math.random() * 3;
            Message message = new Message();
            message.what = 2201;
            message.obj = (Object) progress;
            mhandler.sendMessage(message);
            // Re-posts itself every 100 ms while progress is under 95; a step from 94 can stop at
            // up to 97.
            if (progress < 95) {
                mhandler.postDelayed(progressPlusRunnable, 100);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_connecting);
        mWifiAP = WifiAPHelper.getInstance().getIWifiAPInstance(this);
        connectText = (TextView) findViewById(R.id.connecting_tv_bar_loading);

        connect_user = (ImageView) findViewById(R.id.connect_user);

        ImageView create_group_an_left = (ImageView) findViewById(R.id.connect_group_an_left);
        create_group_an_left.setImageResource(R.drawable.create_group_anim);
        leftAnimationDrawable = (AnimationDrawable) create_group_an_left.getDrawable();

        ImageView create_group_an_right = (ImageView) findViewById(R.id.connect_group_an_right);
        create_group_an_right.setImageResource(R.drawable.create_group_anim_right);
        rightAnimationDrawable = (AnimationDrawable) create_group_an_right.getDrawable();

        Intent intent = getIntent();
        // Callers must supply "type"; a missing extra makes the equals calls below throw.
        String type = intent.getStringExtra("type");
        Log.i(TAG, "Start Conect " + type);
        if (type.equals("wifi_create")) {
            // The two Wi‑Fi routes turn Wi‑Fi Direct off in settings; the AP route leaves that
            // setting as it is.
            SettingCenter.getInstance().setWifiDirect(false);
            //启动Http Server
            if (DataTransferCenter.getInstance().startHttpServer()) {
                //创建一个socket 等待用户的连接
                DataTransferCenter.getInstance().prepareBuildSocketServer();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.httpCreateFailed), Toast.LENGTH_SHORT)
                        .show();
                // When the server cannot start, the toast is shown and the screen closes 1.5 s
                // later through message 101.
                mhandler.sendEmptyMessageDelayed(101, 1500);
            }

        } else if (type.equals("wifi_connect")) {
            SettingCenter.getInstance().setWifiDirect(false);
            //直接进去连接
            final String fromIp = intent.getStringExtra("fromIp");

            String userIcon = intent.getStringExtra("userIcon");
            String userName = intent.getStringExtra("userName");
            // The peer's avatar comes from the "userIcon" extra only when it is non-empty;
            // otherwise the layout's image stays.
            if (!TextUtils.isEmpty(userIcon)) {
                int resid = ViewUtil.getUserImageResId(userIcon);
                connect_user.setImageResource(resid);
            }
            connectText.setText(getString(R.string.connecting) + userName);
            //启动Http Server
            if (DataTransferCenter.getInstance().startHttpServer()) {
                // This device joins as a client, at the address passed in "fromIp". That phone opens
                // its server only after sending "Connect", so the dial waits a second for it.
                mhandler.postDelayed(new Runnable() {
                    public void run() {
                        DataTransferCenter.getInstance().connectSocketServer(fromIp);
                    }
                }, 1000);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.fonnectFailed), Toast.LENGTH_SHORT).show();
                mhandler.sendEmptyMessageDelayed(101, 1500);
            }
        } else if (type.equals("ap_connect")) {
            //连接 AP
            doConnectWho(DataCenter.getInstance().apShareCircleInfo);
            // apShareCircleInfo must be set before this route is used; it supplies the access
            // point, the avatar and the name shown.
            if (!TextUtils.isEmpty(DataCenter.getInstance().apShareCircleInfo.userIcon)) {
                int resid = ViewUtil.getUserImageResId(DataCenter.getInstance().apShareCircleInfo.userIcon);
                connect_user.setImageResource(resid);
            }
            connectText.setText(getString(R.string.connecting)
                    + DataCenter.getInstance().apShareCircleInfo.shareCircleName);
        }

        // Registration happens after each branch has started its work; the wifi_connect dial is
        // delayed one second, so it comes later than this line.
        DataTransferCenter.getInstance().addDataTransferCallBack(this);
        // Every route marks this device as not the group owner, including wifi_create.
        DataCenter.getInstance().isGroupOwner = false;
        //开始动画
        leftAnimationDrawable.start();
        rightAnimationDrawable.start();
    }

    @Override
    protected void onDestroy() {
        try {
            DataTransferCenter.getInstance().removeDataTransferCallBack(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed with a hint toast, so the user cannot leave while a connection
        // is in progress.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Toast.makeText(getApplicationContext(), getString(R.string.back_connecting), Toast.LENGTH_SHORT).show();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /** 连接大圈的实现 */
    private void doConnectWho(ApShareCircleInfo shareCircle) {
        mWifiAP.connect(shareCircle, new WifiAPImpl.WifiConnectCallback() {
            @Override
            public void onConnectApSuccessed() {
                Log.i(TAG, "Connect Ap Success");
                // Once on the access point the Wi‑Fi helper is released, progress jumps to 100 and
                // both animations stop before the server is dialled.
                mWifiAP.destory();
                progress = 100;
                //停止动画
                leftAnimationDrawable.stop();
                rightAnimationDrawable.stop();
                //启动Http Server
                String ip = OSUtils.getWifiHostIPAll();
                if (DataTransferCenter.getInstance().startHttpServer()) {
                    Log.i(TAG, "startHttpServer Success");
                    DataTransferCenter.getInstance().connectSocketServer(ip);
                } else {
                    Log.i(TAG, "startHttpServer error");
                    Toast.makeText(getApplicationContext(), getString(R.string.fonnectFailed), Toast.LENGTH_SHORT)
                            .show();
                    mhandler.sendEmptyMessageDelayed(101, 1500);
                }
            }

            @Override
            public void onConnectApFailed() {
                //显示连接失败
                Log.e(TAG, "onConnectApFailed");
                // A failed AP join stops the animations, shows a toast, releases the helper and
                // closes at once, with no delayed message.
                leftAnimationDrawable.stop();
                rightAnimationDrawable.stop();
                Toast.makeText(getApplicationContext(), getString(R.string.fonnectFailed), Toast.LENGTH_SHORT).show();
                mWifiAP.destory();
                finish();
            }

            @Override
            public void onDisConnectAp() {
                // Losing the access point only stops the animations; the screen stays open.
                leftAnimationDrawable.stop();
                rightAnimationDrawable.stop();
            }
        });
    }

    //担任服务器的时候
    @Override
    public void onOneClientConnected(User connectedUser) {
        // Server role: the first client that connects closes this screen.
        Log.e(TAG, "onOneClientConnected" + connectedUser.displayName);
        finish();
    }

    /*** 做客户端的时候 连接上某个服务器触发的回调 **/
    @Override
    public void onConnectedServer(User connectedUser) {
        Log.e(TAG, "onConnectedServer" + connectedUser.displayName);
        // Marks the device as connected in DataCenter before closing.
        DataCenter.getInstance().curIsConnected = true;
        //关闭此activity
        finish();
    }

    /**
     * Unused here; the screen has closed by the time clients matter.
     */
    @Override
    public void onOneClientDisConnected(User connectedUser) {

    }

    /**
     * 连接断开，关闭此页面
     */
    @Override
    public void onDisConnectedServer() {
        // The server connection dropped or could not be made: toast and close.
        Log.e(TAG, "onDisConnectedServer连接失败");
        Toast.makeText(getApplicationContext(), getString(R.string.fonnectFailed), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onGroupAddUser(User connectedUser) {

    }

    @Override
    public void onStartDownLoad() {
    }

    @Override
    public void onStartSend() {
    }

    @Override
    public void onRefuseConnect(User connectedUser) {
        Log.e(TAG, "onRefuseConnect连接被拒绝");
        // The peer refused: toast, close, then release the Wi‑Fi helper.
        Toast.makeText(getApplicationContext(), getString(R.string.refuseConnect), Toast.LENGTH_SHORT).show();

        finish();

        mWifiAP.destory();
    }

}
