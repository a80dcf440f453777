/*
 * Shows the invite-a-friend screen, offering several ways to share the app: SMS to chosen
 * contacts, a Wi-Fi hotspot, Bluetooth and a QR code of the download link. onCreate wires every
 * button to this Activity's onClick, which starts the matching screen or dialog. The hotspot and
 * bottom-toolbar paths start only if ApCreateRestrictTipDlg reports hotspot creation as allowed.
 * On destroy the shared SMS contact cache is cleared and any open QR dialog is closed.
 */
package com.qihoo360.groupshare.sharenearby;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.qihoo360.groupshare.GroupShareManager;
import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.app.BaseFragmentActivity;
import com.qihoo360.groupshare.main.ApCreateRestrictTipDlg;
import com.qihoo360.groupshare.main.ChooseToShareActivity;
import com.qihoo360.groupshare.setting.SettingUtils;
import com.qihoo360.groupshare.utils.ShareSMSUtils;

public class InviteFriendActivity
                extends BaseFragmentActivity
                implements View.OnClickListener {

    private String mDownloadUrl;
    private QRCodeDialog mQRDialog;
    @Override
    public void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        this.setContentView(R.layout.qihoo_fc_explorer_invite_friend_activity);
        TextView title = (TextView)findViewById(R.id.qihoo_fc_actionbar_title);
        title.setText(R.string.qihoo_fc_invite_friends_install_360_phone_helper);
        findViewById(R.id.qihoo_fc_invite_sms).setOnClickListener(this);
        findViewById(R.id.qihoo_fc_invite_mianll).setOnClickListener(this);
        findViewById(R.id.qihoo_fc_invite_bluetooch).setOnClickListener(this);
        findViewById(R.id.qihoo_fc_invite_qrcode).setOnClickListener(this);
        findViewById(R.id.qihoo_fc_actionbar_return_btn).setOnClickListener(this);
        findViewById(R.id.qihoo_fc_invite_bottom_toolbar).setOnClickListener(this);
        ForegroundColorSpan bgSpan =
                new ForegroundColorSpan(
                        this.getResources().getColor(R.color.qihoo_fc_qihoo_text_green));
        // The short download URL is kept for the QR dialog and is also highlighted in green inside
        // the help text.
        mDownloadUrl = GroupShareManager.getShortAppDownloadUrl();
        String str = getString(R.string.qihoo_fc_open_explore_enter) + mDownloadUrl
                        + getString(R.string.qihoo_fc_down_helper);
        SpannableString sp = new SpannableString(str);
        // The span covers the first place the URL appears in the built string, from its start up
        // to start plus its length.
        int start = str.indexOf(mDownloadUrl);
        int end = start +
                mDownloadUrl.length();
        sp.setSpan(bgSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.qihoo_fc_invite_download_text)).setText(sp);

    }


    @Override
    protected void onDestroy() {
        // Clears the contact list cached in ShareSMSUtils so a later visit loads contacts afresh.
        ShareSMSUtils.getInstance(this).clearContactList();
        // A dialog still showing is dismissed before the Activity goes away.
        if (mQRDialog != null && mQRDialog.isShowing()) {
            mQRDialog.dismiss();
        }
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.qihoo_fc_invite_bluetooch) {
            Intent intent = new Intent(this, InviteFriendByBTActivity.class);
            startActivity(intent);
        } else if (id == R.id.qihoo_fc_actionbar_return_btn) {
            finish();
        } else if (id == R.id.qihoo_fc_invite_sms) {
            Intent smsIntent = new Intent(this, ContactSelectActivity.class);
            // The contact picker gets a source code of 1 and a ready SMS body made of the share
            // text plus the full download URL.
            smsIntent.putExtra("source", 1);
            smsIntent.putExtra("share_sms_content", getString(R.string.qihoo_fc_push_share_content)
                        + GroupShareManager.getFullAppDownloadUrl());
            startActivity(smsIntent);
        } else if (id == R.id.qihoo_fc_invite_mianll) {
            ApCreateRestrictTipDlg dlg = ApCreateRestrictTipDlg.isCreateApValid(this);
            // The hotspot invite screen starts only when hotspot creation is reported as allowed;
            // otherwise nothing is started here.
            if (dlg.isCreateApValid()) {
                Intent intent = new Intent(this, InviteFriendByWifiAp.class);
                startActivity(intent);
            }
        } else if (id == R.id.qihoo_fc_invite_qrcode) {
            // The QR dialog is built once with the short URL and then reused on later taps.
            if (mQRDialog == null) {
                mQRDialog = new QRCodeDialog(this, mDownloadUrl);
            }
            mQRDialog.show();
        } else if (id == R.id.qihoo_fc_invite_bottom_toolbar) {
            ApCreateRestrictTipDlg dlg = ApCreateRestrictTipDlg.isCreateApValid(this);
            if (dlg.isCreateApValid()) {
                // Records that sharing began from the invite screen before opening the share
                // picker, again only when hotspot creation is allowed.
                SettingUtils.setSendFromInvite(this, true);
                Intent intent = new Intent(this, ChooseToShareActivity.class);
                startActivity(intent);
            }
        }
    }

}
