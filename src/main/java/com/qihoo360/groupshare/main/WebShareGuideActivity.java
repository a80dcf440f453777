/*
 * Shows a two-step guide for sharing through the device hotspot and a web address. Step one names
 * the hotspot SSID and share key, while step two, the SMS text and the QR code all point at the
 * hotspot IP, with the QR code on port 8888. onCreate runs initData before initView because the
 * view setup formats mStepOneStr and mMsgContent, and it calls refreshWifiName last because that
 * method writes into views that initView looks up. The activity registers itself with
 * ShareCircleManager so a later circle creation fills in the SSID, and onDestroy unregisters it
 * and dismisses the QR dialog.
 */
package com.qihoo360.groupshare.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nearfield.dao.ShareCircleInfo;
import com.qihoo360.xysdk.wifi.WifiApAdmin;
import com.dalbemex.wifi.dao.ApShareCircleInfo;
import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.app.BaseActivity;
import com.qihoo360.groupshare.core.ShareCircleCreatorListener;
import com.qihoo360.groupshare.core.ShareCircleManager;
import com.qihoo360.groupshare.sharenearby.ContactSelectActivity;
import com.qihoo360.groupshare.sharenearby.QRCodeDialog;

public class WebShareGuideActivity extends BaseActivity implements ShareCircleCreatorListener  {
    private TextView mStepOneTextView;
    /**
     * Step-one format string with two placeholders, SSID then share key; it is kept so
     * refreshWifiName can reformat it once the circle info is known.
     */
    private String mStepOneStr;
    private TextView mWifiName;
    private ShareCircleManager mShareCircleManager;
    private QRCodeDialog mQRDialog;
    /**
     * SMS body with the hotspot IP filled in, built once in initData and handed to the contact
     * picker.
     */
    private String mMsgContent;

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, WebShareGuideActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qihoo_fc_web_share_guide_activity);
        initData();
        initView();
        refreshWifiName();
    }

    private void initView() {
        initTitleBar();
        mStepOneTextView = (TextView)findViewById(R.id.qihoo_fc_web_share_step_one);
        // Both placeholders get empty strings here, so step one renders without SSID or key until
        // refreshWifiName has real values.
        mStepOneTextView.setText(Html.fromHtml(String.format(mStepOneStr, "", "")));
        mWifiName = (TextView)findViewById(R.id.qihoo_fc_web_share_wifi_name);
        TextView stepTwoTextView = (TextView)findViewById(R.id.qihoo_fc_web_share_step_two);
        stepTwoTextView.setText(Html.fromHtml(String.format(getString(R.string.qihoo_fc_web_share_step_two), WifiApAdmin.getIPAddress())));
        View sendMsgBtn = findViewById(R.id.qihoo_fc_send_msg_btn);
        sendMsgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WebShareGuideActivity.this, ContactSelectActivity.class);
                // The picker receives source 1 and the message text prepared in initData.
                intent.putExtra("source", 1);
                intent.putExtra("share_sms_content", mMsgContent);
                startActivity(intent);
            }
        });
        View qrCodeBtn = findViewById(R.id.qihoo_fc_url_code_btn);
        qrCodeBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mQRDialog.show();
            }
        });
        // The dialog is built after its click listener is set, but clicks only arrive after
        // onCreate returns, so mQRDialog is already assigned when show() runs.
        mQRDialog = new QRCodeDialog(this, "http://" + WifiApAdmin.getIPAddress() + ":8888");
    }

    private void initTitleBar() {
        View titleBar = findViewById(R.id.qihoo_fc_title_bar);
        View backBtn = titleBar.findViewById(R.id.qihoo_fc_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleText = (TextView)titleBar.findViewById(R.id.qihoo_fc_guide_title);
        titleText.setText(R.string.qihoo_fc_web_share_title);
        // The shared title bar layout carries an invite action that this page hides.
        titleBar.findViewById(R.id.qihoo_fc_invite_friend).setVisibility(View.GONE);
    }

    private void initData() {
        mShareCircleManager = ShareCircleManager.getInstance(this);
        mShareCircleManager.addCreatorListener(this);
        mStepOneStr = getString(R.string.qihoo_fc_web_share_step_one);
        mMsgContent = String.format(getString(R.string.qihoo_fc_web_share_msg_content), WifiApAdmin.getIPAddress());
    }

    /**
     * Only an ApShareCircleInfo with a non-empty SSID updates the views. Null info fails
     * instanceof, and any other circle type or an empty SSID leaves the current text unchanged.
     */
    private void refreshWifiName() {
        ShareCircleInfo circleInfo = mShareCircleManager.getServerShareCircleInfo();
        if (circleInfo instanceof ApShareCircleInfo) {
            ApShareCircleInfo apCircleInfo = (ApShareCircleInfo)circleInfo;
            String wifiName = apCircleInfo.SSID;
            if (!TextUtils.isEmpty(wifiName)) {
                mStepOneTextView.setText(Html.fromHtml(String.format(mStepOneStr, wifiName, apCircleInfo.shareKey)));
                mWifiName.setText(wifiName);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before the reference is dropped, so no creation callback reaches
        // this activity after it is gone.
        if (mShareCircleManager != null) {
            mShareCircleManager.removeCreatorListener(this);
            mShareCircleManager = null;
        }
        if (mQRDialog != null) {
            if (mQRDialog.isShowing()) {
                mQRDialog.dismiss();
            }
            mQRDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Only circle creation affects this page, so the other listener events are left empty.
     */
    @Override
    public void onShareCircleIsCreating() {
    }

    @Override
    public void onShareCircleCreated(long sessionID, int errorCode) {
        // errorCode is not inspected, so any creation callback triggers a refresh. The guard skips
        // it once isDestoryed() reports true, since onDestroy has already nulled
        // mShareCircleManager by then.
        if (!isDestoryed()) {
            refreshWifiName();
        }
    }

    @Override
    public void onShareCircleStopping() {
    }

    @Override
    public void onShareCircleStopped(long sessionID, boolean normalstop) {
    }

    @Override
    public void onAcceptedClientJoined(NioUserInfo userInfo) {
    }

    @Override
    public void onAcceptedClientExited(long sessionID, NioUserInfo userInfo) {
    }

    @Override
    public void onAcceptedClientKilled(NioUserInfo userInfo) {
    }

    @Override
    public void onCurrentClientExit() {
    }

}
