/*
 * Half-transparent overlay that centers the exit dialog layout and fills in its title and message
 * for closing the float view. It forwards the confirm and cancel taps to the FloatViewListener.
 */
package com.qihoo360.groupshare.floatview;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.groupshare.R;

public class FloatCloseTipDialog extends RelativeLayout {
    private final FloatViewListener mListener;

    public FloatCloseTipDialog(Context context, FloatViewListener listener) {
        super(context);
        mListener = listener;
        init(context);
    }

    private void init(Context context) {
        Resources res = getResources();
        int margin = res.getDimensionPixelSize(R.dimen.qihoo_fc_dialog_float_dialog_margin);

        // Inflated without a parent, so the layout params set below decide its size and position.
        View v = LayoutInflater.from(context).inflate(R.layout.qihoo_fc_exit_dialog, null, false);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Centered with side margins only, so the dialog keeps the same gap from both horizontal
        // edges.
        lp.addRule(CENTER_IN_PARENT);
        lp.setMargins(margin, 0, margin, 0);
        addView(v, lp);

        View layoutSure = v.findViewById(R.id.qihoo_fc_layout_sure);
        View layoutCancel = v.findViewById(R.id.qihoo_fc_layout_cancel);

        layoutSure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClickCloseTipDlgConfirmBtn();
            }
        });

        layoutCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClickCloseTipDlgCancelBtn();
            }
        });

        // These lookups search this layout, so they find the dialog's text views only because the
        // inflated view was already added above.
        TextView exitTilte = (TextView) findViewById(R.id.qihoo_fc_exit_title);
        exitTilte.setText(R.string.qihoo_fc_float_close_float_dialog_title);
        TextView content = (TextView) findViewById(R.id.qihoo_fc_exit_content);
        content.setText(R.string.qihoo_fc_float_close_float_dialog);
        setBackgroundColor(res.getColor(R.color.qihoo_fc_half_transparent));
    }
}
