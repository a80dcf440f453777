/*
 * Shows a dialog whose custom content is a message plus a tappable text view that toggles its
 * selected state, acting as a checkbox. initDialogContent builds that content and runs inside
 * BaseDialog.onCreate. This class's onCreate therefore applies the checkbox's visibility and
 * starting state only after super returns.
 */
package com.qihoo360.groupshare.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.qihoo360.groupshare.R;

public class CheckBoxDialog extends BaseDialog {

    private final String mMessageStr;
    private final boolean mIsShowCheckbox;
    private final boolean mIsSelected;
    private final String mCheckboxStr;
    private TextView mCheck = null;

    public CheckBoxDialog(final Context context, final boolean isShowCheckbox) {
        // Null strings leave the layout's own message and checkbox text; the checkbox starts
        // selected unless the longest constructor is given false.
        this(context, isShowCheckbox, null, null);
    }

    public CheckBoxDialog(final Context context, final boolean isShowCheckbox, final String messageStr,
      final String checkboxStr) {
        this(context, isShowCheckbox, messageStr, checkboxStr, true);
    }

    public CheckBoxDialog(final Context context, final boolean isShowCheckbox, final String messageStr,
      final String checkboxStr, final boolean isSelected) {
        super(context);
        mIsShowCheckbox = isShowCheckbox;
        mMessageStr = messageStr;
        mCheckboxStr = checkboxStr;
        mIsSelected = isSelected;
    }

    @Override
    protected void initDialogContent() {
        // An empty title makes BaseDialog hide the title row.
        setTitle("");
        View layout = LayoutInflater.from(mContext)
          .inflate(R.layout.qihoo_fc_checkbox_dialog, null);
        setContent(layout);
        mCheck = (TextView) layout.findViewById(R.id.qihoo_fc_delete_check);
        mCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Each tap flips the selected state, which is what checkBoxIsSelected reads back.
                mCheck.setSelected(!mCheck.isSelected());
            }
        });
        if (!TextUtils.isEmpty(mMessageStr)) {
            TextView messageTv = (TextView) layout.findViewById(R.id.qihoo_fc_delete_message);
            messageTv.setText(mMessageStr);
        }
        if (!TextUtils.isEmpty(mCheckboxStr)) {
            mCheck.setText(mCheckboxStr);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mCheck != null) {
            if (mIsShowCheckbox) {
                mCheck.setVisibility(View.VISIBLE);
                mCheck.setSelected(mIsSelected);
            } else {
                // A hidden checkbox is forced unselected, so checkBoxIsSelected then reports
                // false.
                mCheck.setVisibility(View.GONE);
                mCheck.setSelected(false);
            }
        }
    }

    public boolean checkBoxIsSelected() {
        // Before the dialog is created mCheck is null and this reports true.
        if (mCheck != null) {
            return mCheck.isSelected();
        } else {
            return true;
        }
    }

    public void setCheckBoxStatus(final boolean isSelected) {
        // Does nothing before the dialog is created.
        if (mCheck != null) {
            mCheck.setSelected(isSelected);
        }
    }

}
