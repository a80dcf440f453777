/*
 * Configures a BaseDialog entirely from resource ids passed to the constructor, with an optional
 * middle button between confirm and cancel. The shorter constructors default to cancelable,
 * closable by an outside touch, and no middle button.
 */
package com.qihoo360.groupshare.widget;

import android.content.Context;
import android.view.View;

public class ExitDialog extends BaseDialog {
    private final int mMidId;
    private final View.OnClickListener mMidListener;

    public ExitDialog(final Context context, final int titleId, final int messageId, final int confirmId,
      final android.content.DialogInterface.OnClickListener confirmListener, final int cancleId,
      final android.content.DialogInterface.OnClickListener cancleListener) {
        this(context, titleId, messageId, confirmId, confirmListener, cancleId, cancleListener, true, true);
    }

    public ExitDialog(final Context context, final int titleId, final int messageId, final int confirmId,
      final android.content.DialogInterface.OnClickListener confirmListener, final int cancleId,
      final android.content.DialogInterface.OnClickListener cancleListener, final boolean cancelable,
      final boolean cancelOutSideTouch) {
        this(context, titleId, messageId, confirmId, confirmListener, cancleId, cancleListener, -1, null,
          cancelable, cancelOutSideTouch);
    }

    public ExitDialog(final Context context, final int titleId, final int messageId, final int confirmId,
      final android.content.DialogInterface.OnClickListener confirmListener, final int cancleId,
      final android.content.DialogInterface.OnClickListener cancleListener, final int midId,
      final android.view.View.OnClickListener midListener,
      final boolean cancelable, final boolean cancelOutSideTouch) {
        super(context);
        // Stored before onCreate, where BaseDialog applies them along with the title, message and
        // buttons set next.
        mCancelable = cancelable;
        mCancelOutSideTouch = cancelOutSideTouch;
        setTitle(titleId);
        setMessage(messageId);
        setConfirmBtn(confirmId, confirmListener);
        setCancelBtn(cancleId, cancleListener);

        mMidId = midId;
        mMidListener = midListener;
    }

    @Override
    protected void initDialogContent() {
        // Only a positive id shows the middle button and its divider; the -1 default leaves them
        // as the layout has them. The listener is attached whenever one is given, even without a
        // text id.
        if (mMidId > 0) {
            mMidBtnDivider.setVisibility(View.VISIBLE);
            mMidBtn.setVisibility(View.VISIBLE);
            mMidBtn.setText(mMidId);
        }
        if (mMidListener != null) {
            // This click listener does not dismiss the dialog by itself.
            mMidBtn.setOnClickListener(mMidListener);
        }
    }
}
