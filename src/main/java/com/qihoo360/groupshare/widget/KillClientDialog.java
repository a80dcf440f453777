/*
 * Confirmation dialog whose message names a target. showDialog stores the name and then calls
 * show(), which leads to onStart formatting the message string with that name. Confirm goes to the
 * listener passed to the constructor, and cancel has no listener.
 */
package com.qihoo360.groupshare.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.qihoo360.groupshare.R;

public class KillClientDialog extends BaseDialog {
    private final DialogInterface.OnClickListener mListener;
    private String mName;

    public KillClientDialog(Context context,DialogInterface.OnClickListener l) {
        super(context);
        mListener = l;
    }

    @Override
    protected void initDialogContent() {
        setTitle(R.string.qihoo_fc_exit_dialog_tip);
        setMessage(R.string.qihoo_fc_kill_dialog_content);
        setCancelBtn(R.string.qihoo_fc_cancel, null);
        setConfirmBtn(R.string.qihoo_fc_sure, mListener);
    }
    @Override
    protected void onStart() {
    	super.onStart();
    	TextView msgText = (TextView) findViewById(R.id.qihoo_fc_dialog_message);   	
    	// Reformatting here on every start lets a reused dialog show the latest name passed to
    	// showDialog.
    	msgText.setText(getContext().getString(R.string.qihoo_fc_kill_dialog_content,mName));
    }
    public void showDialog(String name)
    {
    	mName = name;
    	show();
    }
}
