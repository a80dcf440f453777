/*
 * Lets the user edit their display name and pick a head image from a grid, then saves both
 * locally, pushes them to AppNearfieldInMain and reports the picked index to a ChangeListener.
 * BaseDialog.onCreate calls initDialogContent, which inflates the layout and finds its views;
 * initData then fills the grid. onStart reloads the saved name and head each time the dialog
 * shows, dropping picks that were not confirmed. mSaveImgId holds the chosen index, used for both
 * the head image and the name lists.
 */
package com.qihoo360.groupshare.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalbemex.nearfield.AppNearfieldInMain;
import com.qihoo360.groupshare.Constants;
import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.setting.SettingUtils;
import com.qihoo360.groupshare.utils.EditTextLengthFilter;
import com.qihoo360.groupshare.utils.ToastUtils;

import java.util.ArrayList;

public class ChangeUserInfoDialog extends BaseDialog {

    private final ArrayList<String> mList = new ArrayList<String>();
    public int mSaveImgId;
    private LayoutInflater mInflater;
    private GridView mGrid;
    private HeadAdapter mAdapter;
    private ChangeListener mListener;
    private ImageView mHeader;
    private EditText mEditName;

    public ChangeUserInfoDialog(final Context context, final ChangeListener listener) {
        super(context);
        // Set after super returns, which is still before onCreate calls initDialogContent, so the
        // inflater and adapter are ready there.
        mInflater = LayoutInflater.from(context);
        mAdapter = new HeadAdapter(context, this);
        mListener = listener;
    }

    @Override
    protected void initDialogContent() {
        setTitle(R.string.qihoo_fc_change_user_info_title);
        setConfirmBtn(R.string.qihoo_fc_sure, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                String name = mEditName.getText() + "";
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.showToast(mContext, R.string.qihoo_fc_username_empty);
                } else if ("".equals(name.trim())) {
                    ToastUtils.showToast(mContext, R.string.qihoo_fc_username_blank);
                } else {
                    // save to local
                    SettingUtils.setUserName(mContext, name);
                    SettingUtils.setUserHeadId(mContext, mSaveImgId);
                    AppNearfieldInMain mAppNearfield = AppNearfieldInMain.getInstance();
                    // Passes the name twice along with the head index.
                    mAppNearfield.updateLocalUserInfo(name, name, mSaveImgId);
                    mListener.onChangeHead(mSaveImgId);
                }
            }
        });

        setCancelBtn(R.string.qihoo_fc_cancel, null);

        View view = mInflater.inflate(R.layout.qihoo_fc_change_user_info, null);
        setContent(view);
        initView(view);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, because initView inside initDialogContent sets the views
        // used here.
        initData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        setDefaultData();
    }

    private void initView(final View view) {
        mHeader = (ImageView) view.findViewById(R.id.qihoo_fc_my_header);
        mEditName = (EditText) view.findViewById(R.id.qihoo_fc_my_edit_name);
        mGrid = (GridView) view.findViewById(R.id.qihoo_fc_faces_grid);
    }

    private void initData() {
        mSaveImgId = SettingUtils.getUserHeadId(mContext);
        mEditName.setFilters(new InputFilter[]{new EditTextLengthFilter(
          mContext.getApplicationContext(), 12, R.string.qihoo_fc_change_user_tip)});
        mList.clear();
        Resources res = mContext.getResources();
        // Adds eight names, indexes 0 to 7, so grid position n maps to name n and head n.
        for (int i = 0; i <= 7; i++) {
            mList.add(res.getString(Constants.USER_NAME_RESOURCE_ID[i]));
        }
        mAdapter.setList(mList);
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
              final long id) {
                // Clicking a cell selects that head and fills the edit box with the matching name,
                // with the caret at its end.
                mSaveImgId = position;
                mHeader.setImageResource(Constants.USER_HEAD_RESOURCE_ID[mSaveImgId]);
                String name = mList.get(position);
                mEditName.setText(name);
                mEditName.setSelection(name.length());
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void setDefaultData() {
        String defaultName = SettingUtils.getUserName(mContext);
        mEditName.setText(defaultName);
        // The caret is moved to the end only when the saved name is shorter than 12 characters.
        if (defaultName.length() < 12) {
            mEditName.setSelection(defaultName.length());
        }
        mSaveImgId = SettingUtils.getUserHeadId(mContext);
        mHeader.setImageResource(Constants.USER_HEAD_RESOURCE_ID[mSaveImgId]);
        mAdapter.notifyDataSetChanged();
    }

    public interface ChangeListener {
        public void onChangeHead(int resId);
    }
}
