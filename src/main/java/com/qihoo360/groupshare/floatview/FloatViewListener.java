/*
 * Callbacks from floating views for touch down, up and click, and for the close dialog's buttons.
 */
package com.qihoo360.groupshare.floatview;

import android.view.View;

public interface FloatViewListener {
    void onTouchDown(View v);
    void onTouchUp(View v);
    void onTouchClick(View v);
    void onClickCloseTipDlgConfirmBtn();
    void onClickCloseTipDlgCancelBtn();
    void onClickCloseTipDlgShowBtn();
}
