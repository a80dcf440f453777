/*
 * Gives a common dialog frame with an optional title, a message or custom content, and up to two
 * buttons, each of which dismisses the dialog before calling its listener. Setters only store
 * values in fields, and onCreate reads them once, after first letting the subclass's
 * initDialogContent fill them, so setters must run before the dialog is first created to take
 * effect. The layout is inflated in the constructor, so views can be looked up from then on, while
 * mCancelable and mCancelOutSideTouch are applied only in onCreate.
 */
package com.qihoo360.groupshare.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.utils.AndroidUtils;

public abstract class BaseDialog extends Dialog {
    protected final Context mContext;
    protected boolean mCancelable = true;
    protected boolean mCancelOutSideTouch = true;

    /**
     * Middle button and its divider are looked up in onCreate before initDialogContent, so
     * subclasses may use them there; they stay null until then.
     */
    protected TextView mMidBtn;
    protected View mMidBtnDivider;
    private CharSequence mTitle;
    private CharSequence mMessage;
    private CharSequence mCancelChar;
    private CharSequence mConfirmChar;
    private DialogInterface.OnClickListener mConfirmListener;
    private DialogInterface.OnClickListener mCancelListener;
    private View mContentView;
    private View mWholeView;

    public BaseDialog(final Context context) {
        super(context, R.style.qihoo_fc_change_user_info_dialog);

        // Content is set here rather than in onCreate so the divider and whole view below can be
        // found during construction.
        setContentView(R.layout.qihoo_fc_base_dialog);
        mContext = context;

        View view = findViewById(R.id.qihoo_fc_dialog_title_divider);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // The divider may have no layout params yet; then new ones are made with screen width and
        // wrap-content height, otherwise only the width is widened to the screen.
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(AndroidUtils.getScreenWidth(context),
              ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams.width = AndroidUtils.getScreenWidth(context);
        }
        view.setLayoutParams(layoutParams);

        mWholeView = findViewById(R.id.qihoo_fc_dialog_whole_view);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMidBtnDivider = findViewById(R.id.qihoo_fc_dialog_mid_btn_divider);
        mMidBtn = (TextView) findViewById(R.id.qihoo_fc_dialog_mid_btn);

        // Runs before the fields are read below, so titles, buttons and content set by the
        // subclass inside it are honoured.
        initDialogContent();

        TextView title = (TextView) findViewById(R.id.qihoo_fc_dialog_title_text);

        // An empty or null title hides the title text and makes its divider invisible, keeping its
        // space.
        if (TextUtils.isEmpty(mTitle)) {
            title.setVisibility(View.GONE);
            findViewById(R.id.qihoo_fc_dialog_title_divider).setVisibility(View.INVISIBLE);
        } else {
            title.setText(mTitle);
        }

        TextView message = (TextView) findViewById(R.id.qihoo_fc_dialog_message);
        // Custom content wins over the message: the message view is hidden and the content is
        // added full width to the container.
        if (mContentView == null) {
            message.setText(mMessage);
        } else {
            message.setVisibility(View.GONE);
            ViewGroup container = (ViewGroup) findViewById(R.id.qihoo_fc_dialog_container);
            container.addView(mContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Both flags are true when the text is empty, so true means that button is hidden; with
        // both empty the whole button row and its divider are removed.
        boolean confirmIsShow = TextUtils.isEmpty(mConfirmChar);
        boolean cancelIsShow = TextUtils.isEmpty(mCancelChar);
        if (confirmIsShow && cancelIsShow) {
            findViewById(R.id.qihoo_fc_dialog_bottom_divider).setVisibility(View.GONE);
            findViewById(R.id.qihoo_fc_dialog_btn_layout).setVisibility(View.GONE);
        } else {
            TextView confirmBtn = (TextView) findViewById(R.id.qihoo_fc_dialog_confirm_btn);
            if (!confirmIsShow) {
                confirmBtn.setText(mConfirmChar);
                confirmBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Dismisses first, then calls the listener with BUTTON_POSITIVE; a null
                        // listener just closes the dialog.
                        BaseDialog.this.dismiss();
                        if (mConfirmListener != null) {
                            mConfirmListener.onClick(BaseDialog.this, DialogInterface.BUTTON_POSITIVE);
                        }
                    }
                });
            } else {
                confirmBtn.setVisibility(View.GONE);
            }

            TextView cancelBtn = (TextView) findViewById(R.id.qihoo_fc_dialog_cancle_btn);
            if (!cancelIsShow) {
                cancelBtn.setText(mCancelChar);
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        BaseDialog.this.dismiss();
                        if (mCancelListener != null) {
                            mCancelListener.onClick(BaseDialog.this, DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
                });
            } else {
                cancelBtn.setVisibility(View.GONE);
            }

            // The divider between the two buttons shows only when both buttons show.
            if (cancelIsShow || confirmIsShow) {
                findViewById(R.id.qihoo_fc_dialog_btn_divider).setVisibility(View.GONE);
            }
        }
        setCancelable(mCancelable);
        setCanceledOnTouchOutside(mCancelOutSideTouch);
        // Dims the screen behind the dialog with a dim amount of 0.4.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.4F;
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    protected abstract void initDialogContent();

    @Override
    public void setTitle(final CharSequence title) {
        mTitle = title;
    }

    @Override
    public void setTitle(final int titleId) {
        mTitle = getContext().getText(titleId);
    }

    public void setMessage(final CharSequence message) {
        mMessage = message;
    }

    public void setMessage(final int messageId) {
        mMessage = getContext().getText(messageId);
    }

    public void setContent(final View view) {
        mContentView = view;
    }

    public void setConfirmBtn(final int confirmId, final DialogInterface.OnClickListener listener) {
        setConfirmBtn(getContext().getText(confirmId), listener);
    }

    public void setConfirmBtn(final CharSequence confirm, final DialogInterface.OnClickListener listener) {
        mConfirmChar = confirm;
        mConfirmListener = listener;
    }

    public void setCancelBtn(final int cancleId, final DialogInterface.OnClickListener listener) {
        setCancelBtn(getContext().getText(cancleId), listener);
    }

    public void setCancelBtn(final CharSequence cancle, final DialogInterface.OnClickListener listener) {
        mCancelChar = cancle;
        mCancelListener = listener;
    }

    /**
     * Works once construction has set mWholeView: with true, a tap on the whole view dismisses the
     * dialog, and false leaves any listener already set in place.
     */
    public void setDismissOnclick(final boolean dismiss) {
        if (dismiss && mWholeView != null) {
            mWholeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    dismiss();
                }
            });
        }
    }
}
