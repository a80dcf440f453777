/*
 * Confirmation dialog with a fixed title resource and an optional message with confirm and cancel
 * buttons.
 */
package com.qihoo360.groupshare.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.qihoo360.groupshare.R;

public class ShareCustomDialog extends BaseDialog {

	public ShareCustomDialog(Context context) {
		super(context);
	}

	/**
	 * Sets the message and both buttons from resource ids, each button with its listener.
	 */
	public ShareCustomDialog(Context context, int msg, int okBtnTitleId,
			DialogInterface.OnClickListener okListener, int cancleBtnTitleId,
			DialogInterface.OnClickListener cancleListener) {
		super(context);
		setMessage(msg);
		setConfirmBtn(okBtnTitleId, okListener);
		setCancelBtn(cancleBtnTitleId, cancleListener);
	}

	@Override
	protected void initDialogContent() {
		setTitle(R.string.qihoo_fc_exit_dialog_tip);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
