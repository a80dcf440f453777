/*
 * Shows the files being received from a share circle as a list and keeps each row in step with
 * transfer callbacks from ShareCircleManager. The list comes from the hosting ReceivingActivity;
 * its items are also indexed by file ID in a map, and callbacks only touch items found there,
 * refreshing just the matching row view. Deletions run on a HistoryThread that posts back through
 * a WeakHandler, and the progress dialog is dismissed when that message arrives. Finished receives
 * are written to the history database and media store on background threads, and canceled or
 * failed ones have their partial file removed. onDestroy unregisters the listener, disconnects and
 * closes the image caches.
 */
package com.qihoo360.groupshare.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nio.dao.NioFileInfo;
import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.app.BaseFragment;
import com.qihoo360.groupshare.app.WeakHandler;
import com.qihoo360.groupshare.cache.ReceiveImageFetcher;
import com.qihoo360.groupshare.core.ShareCircleFileListener;
import com.qihoo360.groupshare.core.ShareCircleManager;
import com.qihoo360.groupshare.core.ShareCircleNotificationManager;
import com.qihoo360.groupshare.core.ShareItem;
import com.qihoo360.groupshare.history.HistoryActivity;
import com.qihoo360.groupshare.history.HistoryDBManager;
import com.qihoo360.groupshare.history.HistoryInfo;
import com.qihoo360.groupshare.history.HistoryObject;
import com.qihoo360.groupshare.history.HistoryThread;
import com.qihoo360.groupshare.utils.FileUtils;
import com.qihoo360.groupshare.utils.MyLog;
import com.qihoo360.groupshare.utils.SDCardUtils;
import com.qihoo360.groupshare.utils.ToastUtils;
import com.qihoo360.groupshare.widget.CheckBoxDialog;
import com.qihoo360.groupshare.widget.ExitDialog;
import com.qihoo360.groupshare.widget.ReceiveAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReceivingFileFragment extends BaseFragment implements ShareCircleFileListener,
        ReceiveAdapter.ReceiveAdapterListener, WeakHandler.IHandler {

    private ShareCircleManager mShareCircleManager;
    private TextView mTitleView;
    private ListView mListView;
    private ReceiveAdapter mReceiveAdapter;

    private View mBackBtn;
    private TextView mDeleteBtn;
    private View mDeleteAllBtn;
    private TextView mTextHistory;

    private ExitDialog mExitDialog;
    private ExitDialog mTryReconnectDlg;
    private ProgressDialog mProgressDialog;

    /**
     * Keyed by fileID and holding the same ShareItem objects that initReceiveFileList passes to
     * the adapter; callbacks look items up here, so a file whose ID is not in the map is ignored.
     */
    private final Map<Long, ShareItem> mShareItemMap = new LinkedHashMap<Long, ShareItem>();
    private HistoryDBManager mHistoryDBManager;
    private String mTitleNormalStr;
    private String mDeleteStr;
    private String mBackStr;
    private String mDeleteAllStr;

    /**
     * Set through setNewBundle and read only when the fragment is shown again; the first display
     * reads getArguments instead.
     */
    private Bundle mBundle;

    /**
     * Receives completion messages from HistoryThread; see handleMessage.
     */
    private final WeakHandler mHandler = new WeakHandler(this);
    /**
     * Toggled by the delete button; true while rows show delete controls.
     */
    private boolean mIsDeleteStatus = false;

    private ReceiveImageFetcher mImageFetcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate so it already exists when onActivityCreated constructs the adapter
        // with it; fade-in is off and a document icon is the placeholder while thumbnails load.
        mImageFetcher = new ReceiveImageFetcher(getActivity());
        mImageFetcher.initImageCache(getActivity());
        mImageFetcher.setImageFadeIn(false);
        mImageFetcher.setLoadingImage(R.drawable.qihoo_fc_explorer_file_doc, ReceiveImageFetcher.getAlphaBitmap(getResources(), R.drawable.qihoo_fc_explorer_file_doc));
    }

    /**
     * Must be called before the fragment is unhidden, because onHiddenChanged(false) reads it for
     * the notification flag.
     */
    public void setNewBundle(Bundle bundle) {
        mBundle = bundle;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.qihoo_fc_receiving_file_fragment;
    }

    @Override
    protected void initView(View rootView) {
        // The back button is not looked up here; onActivityCreated finds it through mRootView.
        mTitleView = (TextView) rootView.findViewById(R.id.qihoo_fc_receiving_title);
        mListView = (ListView) rootView.findViewById(R.id.qihoo_fc_receive_list);
        mTextHistory = (TextView) rootView.findViewById(R.id.qihoo_fc_text_histroy);
        mDeleteBtn = (TextView) rootView.findViewById(R.id.qihoo_fc_delete);
        mDeleteAllBtn = rootView.findViewById(R.id.qihoo_fc_delete_all);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MyLog.d("RecevingFileFragment------onActivityCreated");

        // Shown while a HistoryThread deletes items and dismissed by handleMessage; touches
        // outside cannot close it.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.qihoo_fc_del_notify));
        mProgressDialog.setCanceledOnTouchOutside(false);

        // The title and delete-all strings are format patterns, filled later with the server name
        // and the item count.
        mTitleNormalStr = getString(R.string.qihoo_fc_receive_title);
        mDeleteStr = getString(R.string.qihoo_fc_delete2);
        mBackStr = getString(R.string.qihoo_fc_back_home);
        mDeleteAllStr = getString(R.string.qihoo_fc_is_all_del);

        mShareCircleManager = ShareCircleManager.getInstance(mContext);

        mHistoryDBManager = HistoryDBManager.getInstance(mContext);

        mBackBtn = mRootView.findViewById(R.id.qihoo_fc_quit_btn);
        mBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each press flips between normal and delete mode: in delete mode the label shows
                // the back text, delete-all appears, and the back and history views are hidden;
                // the next press reverses all of it.
                mIsDeleteStatus = !mIsDeleteStatus;
                mDeleteBtn.setText(mIsDeleteStatus ? mBackStr : mDeleteStr);
                mReceiveAdapter.setDeleteStatus(mIsDeleteStatus);
                mDeleteAllBtn.setVisibility(mIsDeleteStatus ? View.VISIBLE : View.GONE);
                if (!mIsDeleteStatus) {
                    mBackBtn.setVisibility(View.VISIBLE);
                    mTextHistory.setVisibility(View.VISIBLE);
                } else {
                    mBackBtn.setVisibility(View.GONE);
                    mTextHistory.setVisibility(View.GONE);
                }
            }
        });
        mDeleteAllBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No dialog is offered for an empty list; with 3 rows the prompt is the delete-all
                // pattern formatted with 3.
                final int count = mReceiveAdapter.getCount();
                if (count > 0) {
                    final CheckBoxDialog dialog = new CheckBoxDialog(mContext, true, String.format(mDeleteAllStr, count),
                            null);
                    dialog.setConfirmBtn(R.string.qihoo_fc_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            mProgressDialog.show();
                            // The checkbox state of the dialog is passed as the last constructor
                            // argument. The adapter data is copied into a new list before
                            // clearData runs, so the background thread works on its own list
                            // rather than the one being cleared.
                            HistoryObject historyObject = new HistoryObject(-1L, -1, -1, 0, -1, true,
                                    dialog.checkBoxIsSelected());
                            historyObject.mShareItemList = new ArrayList<ShareItem>();
                            historyObject.mShareItemList.addAll(mReceiveAdapter.getDatas());

                            HistoryThread historyThread = new HistoryThread(mHandler, historyObject, mContext);
                            historyThread.start();

                            mReceiveAdapter.clearData();
                        }
                    });
                    dialog.setCancelBtn(R.string.qihoo_fc_cancle, null);
                    dialog.show();
                }
            }
        });
        // The title is rebuilt from the current server name each time the fragment is shown.
        mTitleView.setText(String.format(mTitleNormalStr, mShareCircleManager.getServerName()));

        mReceiveAdapter = new ReceiveAdapter(mContext, this, mShareCircleManager, mImageFetcher);

        // Must run after the adapter is created, because it fills the adapter and attaches it to
        // the ListView.
        initData();

        // History and delete stay hidden until onClientAllTransferFinish or
        // onShareCircleDisconnected reveals them.
        mTextHistory.setVisibility(View.GONE);
        mDeleteBtn.setVisibility(View.GONE);
        mDeleteAllBtn.setVisibility(View.GONE);
        mBackBtn.setVisibility(View.VISIBLE);
        // Registration is undone in onDestroy, or earlier in initReceiveFileList when storage is
        // insufficient.
        mShareCircleManager.addTransferListener(this);
        if (mReceiveAdapter != null) {
            mReceiveAdapter.notifyDataSetChanged();
        }

        tryCreateExitDlg();

        // Opening from a notification marks notifications as cleared by the user and clears them
        // all.
        Bundle bundle = getArguments();
        if (bundle != null) {
            boolean fromNotification = bundle.getBoolean("from_notification", false);
            if (fromNotification) {
                ShareCircleNotificationManager.mHasClearNotificationByUser = true;
                ShareCircleNotificationManager.clearAllNotification(null, false);
            }
        }
    }


    /**
     * Only acts when hosted by ReceivingActivity. It rebuilds the map and sums the file sizes, for
     * example 10 MB plus 5 MB gives 15 MB to check. On success the adapter gets the list.
     * Otherwise the adapter is not filled, controls are reset, the showing flag is cleared, and
     * the fragment stops listening and disconnects.
     */
    private void initReceiveFileList() {
        Activity parent = getActivity();
        if (parent instanceof ReceivingActivity) {
            List<ShareItem> data = ((ReceivingActivity) parent).getReceiveFileList();
            mShareItemMap.clear();
            long totalSize = 0;
            for (ShareItem item : data) {
                mShareItemMap.put(item.mFileInfo.fileID, item);
                totalSize += item.mFileInfo.fileSize;
            }
            if (sdcardIsOk(mContext, totalSize)) {
                mReceiveAdapter.setDatas(data);
            }else{
                mTextHistory.setVisibility(View.GONE);
                mDeleteBtn.setVisibility(View.GONE);
                mDeleteAllBtn.setVisibility(View.GONE);
                mBackBtn.setVisibility(View.VISIBLE);
                ShareCircleManager.mShowRecevingActvity = false;
                if (mShareCircleManager != null) {
                    mShareCircleManager.removeTransferListener(this);
                    mShareCircleManager.disconnectFromShareCircle(true,true);
                }
            }
        }
    }


    @Override
    public void deleteItem(final ShareItem item) {
        if (item != null) {
            //    对话框
            final CheckBoxDialog dialog = new CheckBoxDialog(mContext, true);

            dialog.setConfirmBtn(R.string.qihoo_fc_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {

                    mProgressDialog.show();

                    List<ShareItem> list = new ArrayList<ShareItem>();
                    list.add(item);

                    HistoryObject historyObject = new HistoryObject(-1L, -1, -1, 0, -1, true, dialog
                            .checkBoxIsSelected());
                    historyObject.mShareItemList = list;

                    HistoryThread historyThread = new HistoryThread(mHandler, historyObject, mContext);
                    historyThread.start();

                    // A fresh list is built and handed back rather than editing the adapter's own
                    // list in place.
                    List<ShareItem> data = new ArrayList<ShareItem>();
                    data.addAll(mReceiveAdapter.getDatas());

                    int position = mReceiveAdapter.getPosition(item.mFileInfo.fileID);
                    data.remove(position);

                    mReceiveAdapter.setDatas(data);
                }
            });
            dialog.setCancelBtn(R.string.qihoo_fc_cancle, null);
            dialog.show();
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (hidden) {
            dismissExitDlg();
        } else {
            if (mImageFetcher != null) {
                mImageFetcher.setExitTasksEarly(false);
            }
            initReceiveFileList();
            mTextHistory.setVisibility(View.GONE);
            mDeleteBtn.setVisibility(View.GONE);
            mShareCircleManager.addTransferListener(this);
            if (!mShareCircleManager.isReceivingFile()) {
                mShareItemMap.clear();
                mReceiveAdapter.clearData();
                if (mImageFetcher != null) {
                    mImageFetcher.initImageCache(getActivity());
                }
            }
            mTitleView.setText(String.format(mTitleNormalStr, mShareCircleManager.getServerName()));
            tryCreateExitDlg();


            if (mBundle != null) {
                boolean fromNotification = mBundle.getBoolean("from_notification", false);
                if (fromNotification) {
                    ShareCircleNotificationManager.mHasClearNotificationByUser = true;
                    ShareCircleNotificationManager.clearAllNotification(null, false);
                }
            }

        }
    }

    /**
     * Built lazily because dismissExitDlg drops the instance; confirming finishes the host only
     * when it is a ReceivingActivity, and cancel has no listener.
     */
    private void tryCreateExitDlg() {
        if (mExitDialog == null) {
            mExitDialog = new ExitDialog(mContext, R.string.qihoo_fc_exit_dialog_tip,
                    R.string.qihoo_fc_exit_receive_dialog_content, R.string.qihoo_fc_back_home, new DialogInterface
                    .OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof ReceivingActivity) {
                        activity.finish();
                    }
                }
            }, R.string.qihoo_fc_cancel, null);
        }
    }

    /**
     * The instance is released only when it was showing; a built but hidden dialog is kept for
     * reuse.
     */
    private void dismissExitDlg() {
        if (mExitDialog != null && mExitDialog.isShowing()) {
            mExitDialog.dismiss();
            mExitDialog = null;
        }
    }

    /**
     * Any result code other than the two listed counts as usable storage: the error view is hidden
     * and true is returned. On failure the view shows the matching message and a long toast
     * repeats it.
     */
    private boolean sdcardIsOk(Context context, long totalLength) {
        int result = SDCardUtils.checkReceiveDir(totalLength);
        boolean ret = true;
        TextView errorTView = (TextView) mRootView.findViewById(R.id.qihoo_fc_receive_error);
        // 1: storage full, 2: no sdcard
        if (result == 1) {
            ret = false;
            errorTView.setVisibility(View.VISIBLE);
            errorTView.setText(R.string.qihoo_fc_sdcard_full);
            ToastUtils.showToast(context, R.string.qihoo_fc_sdcard_full, Toast.LENGTH_LONG);
        } else if (result == 2) {
            ret = false;
            errorTView.setVisibility(View.VISIBLE);
            errorTView.setText(R.string.qihoo_fc_no_sdcard);
            ToastUtils.showToast(context, R.string.qihoo_fc_no_sdcard, Toast.LENGTH_LONG);
        }
        if (ret){
            errorTView.setVisibility(View.GONE);
        }

        return ret;
    }

    /**
     * Called once from onActivityCreated; the history view opens HistoryActivity from its own
     * context.
     */
    private void initData() {
        initReceiveFileList();
        mListView.setAdapter(mReceiveAdapter);

        mTextHistory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), HistoryActivity.class));
            }
        });
    }

    /**
     * Reveals history and delete only while the fragment is alive and visible; the null checks
     * cover a call arriving before views are bound.
     */
    public void onClientAllTransferFinish() {

        if (!isDestoryed() && !isHidden()) {
            if (mTextHistory != null) {
                mTextHistory.setVisibility(View.VISIBLE);
            }
            if (mDeleteBtn != null) {
                mDeleteBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onFileSendStatusChanged(NioUserInfo client, ShareItem item, int status) {

    }

    @Override
    public void onFileReceiveStatusChanged(final ShareItem item, int status) {
        // Callbacks are dropped while hidden or destroyed; showing the fragment reloads the list
        // from the activity instead.
        if (!isDestoryed() && !isHidden()) {
            // 202: received, 203/204: canceled or failed
            if (status == 202 && item != null) {
                // The database insert and the media-store insert run off the main thread; mType is
                // set before HistoryInfo is built from the item, and the media insert is skipped
                // when no path was recorded.
                new Thread() {
                    @Override
                    public void run() {
                        item.mType = 102;
                        mHistoryDBManager.insertOrUpdateReceiveHistory(new HistoryInfo(item));
                        String receiveFileFullPath = item.mFileInfo.receiveFileFullPath;
                        MyLog.d("wzt", "receive file, name:" + item.mFileInfo.fileDisplayName + ", fileType:" + item
                                .mFileInfo.fileType);
                        if (!TextUtils.isEmpty(receiveFileFullPath)) {
                            FileUtils.insertToMedia(mContext, receiveFileFullPath);
                        }

                    }
                }.start();
            } else if ((status == 203 || status == 204) && item != null) {
                new Thread() {
                    @Override
                    public void run() {
                        // Removes the partial file on a background thread; any exception is
                        // printed and swallowed so the callback is unaffected.
                        String receiveFileFullPath = item.mFileInfo.receiveFileFullPath;
                        File fs = new File(receiveFileFullPath);
                        try {
                            if (fs.exists())
                                fs.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
            // Runs for every status while visible; only a completed receive also refreshes the row
            // image.
            updateItem(item, status == 202);
        }
    }

    @Override
    public void onFileSendProgress(NioUserInfo client, ShareItem item, int progress) {
    }

    @Override
    public void onFileReceiveProgress(ShareItem item, int progress, int speed) {
        // Writes progress into the map's item and redraws its row, then also into the incoming
        // item, so both hold the same value when they are different objects.
        if (!isDestoryed() && !isHidden()) {
            if (item != null) {
                ShareItem localItem = mShareItemMap.get(item.mFileInfo.fileID);
                if (localItem != null) {
                    localItem.mProgress = progress;

                    int position = mReceiveAdapter.getPosition(item.mFileInfo.fileID);
                    // Converts the adapter position to a child index: position 7 with first
                    // visible 5 gives child 2; for an off-screen row, getChildAt returns null and
                    // that null goes to updateUI.
                    View v = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                    mReceiveAdapter.updateUI(v, localItem, false);
                }
                item.mProgress = progress;
            }
        }
    }

    @Override
    public void onResourceInfoListChanged(Map<Long, ShareItem> data) {
        if (!isDestoryed() && !isHidden()) {
            Set<Long> set = data.keySet();
            for (Long key : set) {
                ShareItem item = data.get(key);
                ShareItem uiItem = mShareItemMap.get(key);
                if (item != null && uiItem != null) {
                    uiItem.mStatus = item.mStatus;
                    updateItem(uiItem, false);
                }
            }
        }
    }


    @Override
    public void onThumbnailReceiveSuccess(ShareItem item) {
        if (!isDestoryed() && !isHidden()) {
            NioFileInfo fileInfo = item.mFileInfo;
            ShareItem shareItem = mShareItemMap.get(fileInfo.fileID);
            if (shareItem != null && shareItem.mFileInfo != null) {
                shareItem.mFileInfo.receiveFileThumbnail = fileInfo.receiveFileThumbnail;
                int position = mReceiveAdapter.getPosition(fileInfo.fileID);
                View v = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                mReceiveAdapter.updateThumbnail(v, shareItem);
            }
        }
    }

    /**
     * Copies status and received file name from the callback's item onto the map's item, then
     * redraws its row, refreshing the image only when asked.
     */
    private void updateItem(ShareItem item, boolean updateImage) {
        if (item != null) {
            ShareItem localItem = mShareItemMap.get(item.mFileInfo.fileID);
            if (localItem != null) {
                localItem.mStatus = item.mStatus;
                localItem.mFileInfo.receiveFileName = item.mFileInfo.receiveFileName;

                int position = mReceiveAdapter.getPosition(item.mFileInfo.fileID);
                View v = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                mReceiveAdapter.updateUI(v, localItem, updateImage);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mImageFetcher != null) {
            mImageFetcher.setExitTasksEarly(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mImageFetcher != null) {
            mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.flushCache();
        }
    }

    @Override
    public void onDestroy() {
        MyLog.d("RecevingFileFragment------onDestroy");
        dismissExitDlg();
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
        if (mShareCircleManager != null) {
            mShareCircleManager.removeTransferListener(this);
            mShareCircleManager.disconnectFromShareCircle(true, true);
            mShareCircleManager = null;
        }
        if (mShareItemMap != null) {
            mShareItemMap.clear();
        }

        if (mImageFetcher != null) {
            mImageFetcher.clearCache();
            mImageFetcher.closeCustomCache();
        }

        HistoryDBManager.destory();
        super.onDestroy();
    }


    @Override
    public void handleMessage(Message msg) {
        if (isViewValid()) {
            switch (msg.what) {
                // deletion finished
                case 102:
                    mProgressDialog.dismiss();
                    break;
            }
        }
    }

    /**
     * Retry is disabled in the adapter in every case. Returns false when hidden, destroyed or
     * holding no items; otherwise it may offer a reconnect dialog (only if some file was not fully
     * received), reveals history and delete, releases the history database and returns true.
     * Confirming the dialog starts the connect activity.
     */
    public boolean onShareCircleDisconnected() {
        mReceiveAdapter.setCanRetryReceive(false);
        if (!isDestoryed() && !isHidden()) {
            if (mShareItemMap.isEmpty()) {
                return false;
            } else {
                if (mTryReconnectDlg == null) {
                    mTryReconnectDlg = new ExitDialog(mContext, R.string.qihoo_fc_exit_dialog_tip,
                            R.string.qihoo_fc_tips_try_reconnect_ap, R.string.qihoo_fc_confirm, new DialogInterface
                            .OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dlg, int position) {
                            ReceivingActivity.startConnectActivity(mContext, false, false, true);
                        }
                    }, R.string.qihoo_fc_cancel, null);
                }
                if (!mShareCircleManager.isAllFileReceiveSuccess()) {
                    mTryReconnectDlg.show();
                }

                if (mTextHistory != null) {
                    mTextHistory.setVisibility(View.VISIBLE);
                }
                if (mDeleteBtn != null) {
                    mDeleteBtn.setVisibility(View.VISIBLE);
                }

                HistoryDBManager.destory();
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * The dialog is rebuilt first because dismissExitDlg may have released it.
     */
    public void onBackPressed() {
        MyLog.d("RecevingFileFragment------onBackPressed");
        tryCreateExitDlg();
        mExitDialog.show();
    }

}
