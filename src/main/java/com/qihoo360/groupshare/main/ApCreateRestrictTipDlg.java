/*
 * Checks whether the device can create a Wi-Fi hotspot and, if it cannot, shows a one-button
 * dialog saying why. The static isCreateApValid builds the dialog and shows a tip only for feature
 * codes other than 2. Callers then read the verdict from the instance isCreateApValid, which
 * depends only on mErrorStr.
 */
package com.qihoo360.groupshare.main;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo360.xysdk.wifi.WifiApAdmin;
import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.widget.BaseDialog;

public class ApCreateRestrictTipDlg extends BaseDialog {

    public static ApCreateRestrictTipDlg isCreateApValid(Context context) {
        ApCreateRestrictTipDlg dlg = new ApCreateRestrictTipDlg(context);
        int apFeature = WifiApAdmin.checkWifiApFeature(context);
        // 2 means the AP feature is available
        if (apFeature != 2) {
            dlg.showTipDialog(apFeature);
        }
        return dlg;
    }

    private final String mOsLowStr;
    private final String mLessApStr;
    /**
     * Stays null until showTipDialog runs. TextUtils.isEmpty treats null and "" alike, so both
     * mean the hotspot can be created.
     */
    private String mErrorStr;

    public ApCreateRestrictTipDlg(Context context) {
        super(context);
        mOsLowStr = mContext.getString(R.string.qihoo_fc_ap_create_restrict_tip_os_too_low);
        mLessApStr = mContext.getString(R.string.qihoo_fc_ap_create_restrict_tip_less_ap_module);
    }

    @Override
    protected void initDialogContent() {
        setTitle(R.string.qihoo_fc_exit_dialog_tip);
        setConfirmBtn(R.string.qihoo_fc_ok, null);
    }

    public void showTipDialog(int errorCode) {

        // reset error string
        if (errorCode == 0) {
            mErrorStr = mOsLowStr;
        } else if (errorCode == 1) {
            mErrorStr = mLessApStr;
        } else {
            mErrorStr = "";
        }

        setMessage(mErrorStr);
        show();
    }

    public boolean isCreateApValid() {
        return TextUtils.isEmpty(mErrorStr);
    }
}
