/*
 * Shows one tab of the history list. It loads the list page by page on a HistoryThread, deletes
 * selected entries on another HistoryThread, and applies the results in handleMessage. queryData
 * asks for PAGE_COUNT rows starting at mOffset; handleMessage appends them, advances mOffset and
 * records whether more exist. The scroll listener asks for the next page once the last row is
 * visible. mOffset is lowered whenever entries leave the list, so later pages line up with the
 * table. When a result's type is 0, its total size is passed to the hosting HistoryActivity, which
 * the code casts mContext to.
 */
package com.qihoo360.groupshare.history;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.adapter.HistoryAdapter;
import com.qihoo360.groupshare.app.BaseFragment;
import com.qihoo360.groupshare.app.WeakHandler;
import com.qihoo360.groupshare.cache.HistoryImageFetcher;
import com.qihoo360.groupshare.main.EntryActivity;
import com.qihoo360.groupshare.utils.ToastUtils;
import com.qihoo360.groupshare.widget.CheckBoxDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HistoryFragment extends BaseFragment implements WeakHandler.IHandler,HistoryAdapter.HistoryAdapterListener{

    public static final int MSG_GET_HISTORY_DATA = 101;

    public static final int MSG_DELETE_SUCCESS = 102;

    public static final String BUNDLE_FILE_TYPE = "bundle_file_type";
    public static final String BUNDLE_TAB_TYPE = "bundle_tab_type";

    private final WeakHandler mHandler = new WeakHandler(this);
    private final List<HistoryInfo> mHistoryInfos = new ArrayList<HistoryInfo>();

    private ProgressBar mProgress;
    private ListView mListView;
    private HistoryAdapter mAdapter;

    private View mEmptyView;
    /**
     * -1 means no file type argument was given. In that case onActivityCreated loads the first
     * page; otherwise the first page waits for checkIfHasDirtyData.
     */
    private int mFileType = -1;
    private int mTabType = 0;
    private HistoryImageFetcher mImageFetcher;

    private boolean mIsLoading = false;
    private boolean mIsEditMode = false;
    private ProgressDialog mProgressDialog;
    private boolean mHasMore = true;
    /**
     * True until the first page has been requested; checkIfHasDirtyData starts that request
     * instead of pruning while it's set.
     */
    private boolean mIsInitQuery = true;
    /**
     * Row offset of the next page. It grows by PAGE_COUNT per loaded page and shrinks by one per
     * entry removed from the list.
     */
    private int mOffset = 0;

    private static final int PAGE_COUNT = 20;

    /**
     * Id of the latest page request; handleMessage discards results that carry any other id.
     */
    private long mQueryId = 0;

    private long mAllSize = 0;

    /**
     * Newest deletion time already applied by checkIfHasDirtyData.
     */
    private long mLastCheckDirtyDataTime = 0;

    @Override
    protected int getLayoutResID() {
        return R.layout.qihoo_fc_history_file_fragment;
    }

    @Override
    protected void initView(View parent) {
        mProgress = (ProgressBar)parent.findViewById(R.id.qihoo_fc__history_progress);
        mListView = (ListView)parent.findViewById(R.id.qihoo_fc_history_list);
        mListView.setVisibility(View.INVISIBLE);
        mEmptyView = parent.findViewById(R.id.qihoo_fc_history_empty_view);

        View ikonw = parent.findViewById(R.id.qihoo_fc_ikonw);
        ikonw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), EntryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // mIsLoading blocks repeat requests while one is in flight, and mHasMore stops
                // them after the last page.
                if (totalItemCount > 0 && mHasMore && !mIsLoading) {

                    if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                        queryData();
                    }
                }
            }
        });

        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.qihoo_fc_del_notify));
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();

        if(bundle != null){
            mFileType = bundle.getInt(BUNDLE_FILE_TYPE, -1);
            mTabType = bundle.getInt(BUNDLE_TAB_TYPE, 0);
        }

        // Assumes the host activity is a HistoryActivity; any other host throws ClassCastException
        // here.
        mImageFetcher = ((HistoryActivity) mContext).getImageFetcher();
        mAdapter = new HistoryAdapter(mContext, mImageFetcher, mListView, this);
        mListView.setAdapter(mAdapter);

        if(mFileType == -1){
            mIsInitQuery = false;
            queryData();
        }
    }

    /**
     * Edit mode is forced off once the list is empty, so callers never see edit mode with nothing
     * to edit.
     */
    public boolean isEditMode(){
        if (mHistoryInfos.isEmpty()) {
            mIsEditMode = false;
        }
        return mIsEditMode;
    }

    /**
     * Toggles edit mode only when entries exist; an empty list always leaves it off.
     */
    public void changeEditMode() {
        if (!isViewValid()) {
            return;
        }
        if (mHistoryInfos.isEmpty()) {
            mIsEditMode = false;
        } else {
            mIsEditMode = !mIsEditMode;
        }

        mAdapter.setEditMode(mIsEditMode);
    }

    public void clickDeleteBtn() {
        if (!isViewValid()) {
            return;
        }

        List<HistoryInfo> list = mAdapter.getDeleteHistoryInfoList();
        deleteHistory(list);
    }

    public long getAllSize() {
        return mAllSize;
    }

    /**
     * On the first call this only starts the initial query. After that, only entries whose time is
     * at or after the last seen time are removed from the list. The watermark then becomes the
     * newest time handled in this call, or stays as it was if none qualified.
     */
    public void checkIfHasDirtyData(final Map<HistoryInfo, Long> deleteIds) {
        if (!mIsInitQuery) {
            int tempDeleteCount = 0;
            long tempSetTime = mLastCheckDirtyDataTime;
            Set<HistoryInfo> deleteSet = deleteIds.keySet();
            for (HistoryInfo info : deleteSet) {
                long time = deleteIds.get(info);
                if (time >= mLastCheckDirtyDataTime) {
                    if (tempSetTime < time) {
                        tempSetTime = time;
                    }
                    if (mHistoryInfos.remove(info)) {
                        tempDeleteCount++;
                    }
                }
            }
            mLastCheckDirtyDataTime = tempSetTime;
            // Removed entries shift later rows up in the table, so the offset drops by the number
            // actually removed. Example: offset 40 with 3 removed makes the next page start at 37.
            mOffset -= tempDeleteCount;

            if (tempDeleteCount > 0 ) {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            mIsInitQuery = false;
            queryData();
        }
    }

    @Override
    public void deleteItem(HistoryInfo info) {
        List<HistoryInfo> list = new ArrayList<HistoryInfo>();
        list.add(info);
        deleteHistory(list);
    }

    /**
     * Each request gets a new id, so only the newest request's result is applied.
     */
    private void queryData() {
        if (mIsLoading) {
            return;
        }
        mIsLoading = true;
        mProgress.setVisibility(View.VISIBLE);
        HistoryObject object = new HistoryObject(++mQueryId, PAGE_COUNT, mOffset, mTabType, mFileType);
        HistoryThread thread = new HistoryThread(mHandler, object, mContext);
        thread.start();
    }

    /**
     * Taps are ignored while a deletion's progress dialog is showing. An empty selection shows a
     * hint instead of the confirm dialog.
     */
    private void deleteHistory(final List<HistoryInfo> list) {
        if (mProgressDialog.isShowing()) {
            return;
        }
        if (list == null || list.isEmpty()) {
            ToastUtils.showToast(mContext, R.string.qihoo_fc_please_choose_del_file);
            return;
        }
        final CheckBoxDialog dialog = new CheckBoxDialog(mContext, mTabType == 0);
        dialog.setConfirmBtn(R.string.qihoo_fc_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                mProgressDialog.show();
                // The deletion runs off the UI thread; its result comes back as
                // MSG_DELETE_SUCCESS, which dismisses the progress dialog.
                HistoryObject object = new HistoryObject(-1, -1, -1,
                        mTabType, mFileType, true, dialog.checkBoxIsSelected());
                object.mList = list;
                HistoryThread historyThread = new HistoryThread(mHandler, object, mContext);
                historyThread.start();
            }
        });
        dialog.setCancelBtn(R.string.qihoo_fc_cancle, null);
        dialog.show();
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages that arrive after the view is gone are ignored.
        if (!isViewValid()) {
            return;
        }
        switch (msg.what) {
            case MSG_GET_HISTORY_DATA:
                HistoryObject obj = (HistoryObject) msg.obj;

                // Results from an earlier request are dropped; only the one matching mQueryId is
                // applied.
                if (obj.mQueryId != mQueryId) {
                    return;
                }

                List<HistoryInfo> list = obj.mList;
                if (!list.isEmpty()) {
                    mHistoryInfos.addAll(list);
                    mAdapter.refreshData(mHistoryInfos);
                }
                // Advances by the full page size, however many entries came back.
                mOffset += PAGE_COUNT;
                mHasMore = obj.mHasMore;

                mIsLoading = false;
                mProgress.setVisibility(View.GONE);

                if (mHistoryInfos.isEmpty()) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                } else{
                    mEmptyView.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }

                // An empty list forces the total size to 0, whatever the query summed.
                if (obj.mType == 0) {
                    if (mHistoryInfos.isEmpty()) {
                        obj.mAllSize = 0;
                    }

                    mAllSize = obj.mAllSize;

                    // The activity's tips are not updated while in edit mode.
                    if (!mIsEditMode) {
                        ((HistoryActivity) mContext).setReceiveTips(this, obj.mAllSize);
                    }
                }
                break;
            case MSG_DELETE_SUCCESS:
                mProgressDialog.dismiss();
                obj = (HistoryObject) msg.obj;

                if (obj.mType == 0) {
                    if (mHistoryInfos.isEmpty()) {
                        obj.mAllSize = 0;
                    }

                    mAllSize = obj.mAllSize;
                    ((HistoryActivity) mContext).setReceiveTips(this, obj.mAllSize);
                }

                int size = obj.mList.size();
                for (int i = 0; i < size; ++i) {
                    HistoryInfo hi = obj.mList.get(i);
                    // Only entries still in the list lower mOffset; every deleted entry is still
                    // reported to the activity.
                    if (mHistoryInfos.remove(hi)) {
                        mOffset--;
                    }
                    ((HistoryActivity) mContext).addDeleteData(hi);
                }

                // A finished deletion always leaves edit mode and refreshes the activity's bottom
                // layout.
                mIsEditMode = false;
                ((HistoryActivity) mContext).refreshBottomLayout();
                mAdapter.setEditMode(mIsEditMode);

                if (mHistoryInfos.isEmpty()) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }

                ToastUtils.showToast(mContext, R.string.qihoo_fc_del_suc);
                break;
        }

    }
}
