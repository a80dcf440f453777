/*
 * Runs the receiving side of sharing: it finds nearby share circles and joins one, switching
 * between four screens (searching, connecting, failed, and a grid of circles). onActivityCreated
 * wires the views and registers the fragment as a search listener, then refreshUI picks the first
 * screen from the bundle flags, the SD card state and the manager's current list. Each show*
 * method sets the visible layout and the flags mIsConnecting, mIsShowFail and
 * mIsShowMoreShareCircle, and those flags decide whether later search callbacks and delayed
 * handler messages may change the screen. Search results from either source go through
 * handleShareCircleListChanged: one circle connects automatically, several fill the grid, and none
 * starts a new search. Every exit path goes through stopConnectAndFinish.
 */
package com.qihoo360.groupshare.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbemex.wifi.dao.ApShareCircleInfo;
import com.qihoo360.groupshare.Constants;
import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.app.BaseFragment;
import com.qihoo360.groupshare.app.WeakHandler;
import com.qihoo360.groupshare.core.ShareCircleManager;
import com.qihoo360.groupshare.core.ShareCircleNotificationManager;
import com.qihoo360.groupshare.core.ShareCircleSearchListener;
import com.qihoo360.groupshare.media.SoundManger;
import com.qihoo360.groupshare.setting.SettingUtils;
import com.qihoo360.groupshare.utils.MyLog;
import com.qihoo360.groupshare.utils.NetworkUtils;
import com.qihoo360.groupshare.utils.SDCardUtils;
import com.qihoo360.groupshare.utils.ToastUtils;
import com.qihoo360.groupshare.utils.UIUtils;
import com.qihoo360.groupshare.waveview.WaveHeadView;
import com.qihoo360.groupshare.widget.ExitDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both the search listener and WeakHandler.IHandler, so manager callbacks and the
 * delayed list check both arrive on this fragment.
 */
public class ReceivingConnectFragment extends BaseFragment implements ShareCircleSearchListener,WeakHandler.IHandler{
    private ShareCircleManager mShareCircleManager;
    /**
     * Only refreshUI sets this, and only when it gets a non-null bundle, so a later
     * refreshUI(null) keeps the previous value and shows the failed screen again.
     */
    private boolean isFail = false;
    /**
     * True only while the connecting screen is up; it blocks search results, handler messages and
     * the refresh in onHiddenChanged, so a running connection is never replaced by another screen.
     */
    private boolean  mIsConnecting = false;
    /**
     * While the failed screen is shown, search results and handler messages are ignored, so that
     * screen stays until the user acts.
     */
    private boolean mIsShowFail = false;
    /**
     * When the grid is already showing, a search that finds exactly one circle refreshes the grid
     * instead of connecting automatically.
     */
    private boolean mIsShowMoreShareCircle = false;
    private WeakHandler mHandler = new WeakHandler(this);
    /**
     * Posted 3000 ms after each search starts; handleMessage then reads the manager's current
     * Wi-Fi list.
     */
    public static final int  MSG_SHARE_CIRCLE_LIST_CHANGED  = 101;
    /**
     * Set by the research buttons, so the next grid display plays its layout animation once.
     */
    private boolean pendingLayoutAnim = false;
    private TextView mTitleText;
    private View mLayoutConnecting;
    private View mLayoutMoreShareCircle;
    private View mLayoutSearching;
    private View mLayoutFailed;
    private TextView mMyName;
    private TextView mSearchName;
    private TextView mMoreFriendName;
    private TextView mConnectSenderName;
    private GridView mListView;
    private WaveHeadView mSearchWaveHeadView;
    private WaveHeadView mConnectWaveHeadView;
    private MoreFirendAdapter mAdapter;
    private ImageView mMoreFriendHeader;
    private TextView mConnectingTips;
    private String mTitleSearchStr;
    private String mTitleConnectingStr;
    private String mTitleConnectedStr;
    private String mTitleFailStr;
    private String mTitleMoreShareCircleStr;
    private String mConnectingTipsStr;
    private String mMyNameStr;
    private String mNoSdcardTipsStr;
    private ExitDialog mOpenWifiDialog;
    private ExitDialog mCancelSearchDlg;
    private ExitDialog mCancelConnectDlg;
    private SoundManger mSoundManager;
    /**
     * Makes the very first grid display play the sound even when no layout animation is pending.
     */
    private boolean mIsFirstPlaySound = true;

    @Override
    protected int getLayoutResID() {
        return R.layout.qihoo_fc_receiving_connect_fragment;
    }

    @Override
    protected void initView(View rootView) {
        mTitleText = (TextView) rootView.findViewById(R.id.qihoo_fc_receiving_conn_title);
        mMyName = (TextView) rootView.findViewById(R.id.qihoo_fc_conn_my_name);
        mSearchName = (TextView) rootView.findViewById(R.id.qihoo_fc_conn_searching_name);
        mMoreFriendName = (TextView) rootView.findViewById(R.id.qihoo_fc_more_friend_name);
        mConnectSenderName = (TextView) rootView.findViewById(R.id.qihoo_fc_conn_sender_name);
        mSearchWaveHeadView =  (WaveHeadView) rootView.findViewById(R.id.qihoo_fc_search_wave_head_view);
        mConnectWaveHeadView = (WaveHeadView) rootView.findViewById(R.id.qihoo_fc_connect_wave_head_view);
        mMoreFriendHeader =  (ImageView) rootView.findViewById(R.id.qihoo_fc_more_friend_header);
        mConnectingTips = (TextView) rootView.findViewById(R.id.qihoo_fc_conn_tip);
        mListView = (GridView) rootView.findViewById(R.id.qihoo_fc_conn_grid);
        mLayoutFailed = rootView.findViewById(R.id.qihoo_fc_conn_fail_layout);
        mLayoutConnecting = rootView.findViewById(R.id.qihoo_fc_connecting_layout);
        mLayoutMoreShareCircle = rootView.findViewById(R.id.qihoo_fc_more_friend_layout);
        mLayoutSearching = rootView.findViewById(R.id.qihoo_fc_conn_search_layout);
    }
    /**
     * Bundle passed in by setNewBundle for the fragment's next reshow; the first display uses
     * getArguments() instead.
     */
    private Bundle mBundle ;
    public void setNewBundle(Bundle b) {
        mBundle = b;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MyLog.d("RecevingConnectFragment------onActivityCreated");
        Resources r = getResources();
        View reSearch = mRootView.findViewById(R.id.qihoo_fc_conn_research);
        reSearch.setOnClickListener(mOnButtonClickListener);
        mListView.setOnItemClickListener(mOnItemClickListener);
        View moreShareCircleRefSearch = mRootView.findViewById(R.id.qihoo_fc_ref_search_more_share_circle_btn);
        moreShareCircleRefSearch.setOnClickListener(mOnButtonClickListener);
        // The saved head id indexes Constants.USER_HEAD_RESOURCE_ID, and an entry of zero or less
        // falls back to the default head drawable.
        int headId = SettingUtils.getUserHeadId(mContext);
        int drawableId = Constants.USER_HEAD_RESOURCE_ID[headId];
        if (drawableId <= 0) {
            drawableId = R.drawable.qihoo_fc_head_0;
        }
        Drawable headDrawable = r.getDrawable(drawableId);
        mSearchWaveHeadView.setDownHeadDrawable(headDrawable);
        mConnectWaveHeadView.setDownHeadDrawable(headDrawable);
        // The same drawable id is used for both wave views and for the dimmed image on the grid
        // screen.
        mMoreFriendHeader.setImageResource(drawableId);
        UIUtils.setImageBigAlpha(mMoreFriendHeader);
        mConnectingTipsStr = getString(R.string.qihoo_fc_tips_connect_activity_connecting);
        mMyNameStr = getString(R.string.qihoo_fc_wait_frient_receive_my_name);
        mNoSdcardTipsStr = getString(R.string.qihoo_fc_receive_tips_no_sdcard);
        mTitleSearchStr = getString(R.string.qihoo_fc_receive_title_search);
        mTitleConnectingStr = getString(R.string.qihoo_fc_receive_status_connecting);
        mTitleConnectedStr = getString(R.string.qihoo_fc_receive_status_connected);
        mTitleFailStr = getString(R.string.qihoo_fc_receive_title_fail);
        mTitleMoreShareCircleStr = getString(R.string.qihoo_fc_receive_title_more_share_circle);
        String myName = SettingUtils.getUserName(mContext);
        mMyName.setText(getResources().getString(R.string.qihoo_fc_wait_frient_receive_my_name,myName));
        String nameInfo = String.format(mMyNameStr,myName);
        mSearchName.setText(nameInfo);
        mMoreFriendName.setText(nameInfo);
        mAdapter = new MoreFirendAdapter(mContext);
        mListView.setAdapter(mAdapter);

        View connectBackBtn = mRootView.findViewById(R.id.qihoo_fc_quit_connect_btn);
        connectBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showCancelConnectDlg();
            }
        });
        View failBackBtn = mRootView.findViewById(R.id.qihoo_fc_quit_fail_btn);
        failBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                stopConnectAndFinish();
            }
        });
        View moreShareCircleBackBtn = mRootView.findViewById(R.id.qihoo_fc_quit_more_share_circle_btn);
        moreShareCircleBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                stopConnectAndFinish();
            }
        });
        View searchBackBtn = mRootView.findViewById(R.id.qihoo_fc_quit_search_btn);
        searchBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showCancelSearchDlg();
            }
        });
        mSoundManager = new SoundManger(mContext);
        // The listener is registered before refreshUI starts any search or connection and is
        // removed in onDestroy.
        mShareCircleManager = ShareCircleManager.getInstance(mContext);
        mShareCircleManager.addSearchListener(this);
        // Placeholder only: every branch of refreshUI ends in a show* method that sets its own
        // title.
        mTitleText.setText(getResources().getString(R.string.qihoo_fc_conn_tip));
        refreshUI(getArguments());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment again reruns refreshUI with the bundle from setNewBundle, unless a
        // connection is in progress; hiding it closes any open dialog.
        if(!hidden && !mIsConnecting){
            refreshUI(mBundle);
        }else if(hidden){
            tryDismissDialog();
        }

    }

    /**
     * Dismisses only dialogs that are showing and clears their fields, so the next show* call
     * builds a new dialog; a dialog that is not showing stays cached.
     */
    private void tryDismissDialog() {
        if(mOpenWifiDialog != null && mOpenWifiDialog.isShowing()){
            mOpenWifiDialog.dismiss();
            mOpenWifiDialog = null;
        }
        if(mCancelConnectDlg != null && mCancelConnectDlg.isShowing()){
            mCancelConnectDlg.dismiss();
            mCancelConnectDlg = null;
        }
        if(mCancelSearchDlg != null && mCancelSearchDlg.isShowing()){
            mCancelSearchDlg.dismiss();
            mCancelSearchDlg = null;
        }
    }

    /**
     * Built once and reused. "Open" only turns Wi-Fi on and does not restart the search; "cancel"
     * leaves through stopConnectAndFinish.
     */
    private void showOpenWifiDlg() {
        if(mOpenWifiDialog == null) {
            mOpenWifiDialog = new ExitDialog(mContext,R.string.qihoo_fc_exit_dialog_tip ,R.string.qihoo_fc_tips_open_wifi_for_search,R.string.qihoo_fc_open, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    NetworkUtils.openWifi(mContext);
                }
            }, R.string.qihoo_fc_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    stopConnectAndFinish();
                }
            }, false, false);
        }
        mOpenWifiDialog.show();
    }
    /**
     * Confirming leaves through stopConnectAndFinish; the cancel button has no listener, so it
     * just closes the dialog and the connection continues.
     */
    private void showCancelConnectDlg() {
        if(mCancelConnectDlg == null) {
            mCancelConnectDlg = new ExitDialog(mContext,R.string.qihoo_fc_exit_dialog_tip ,R.string.qihoo_fc_tips_cancel_connect_dlg,R.string.qihoo_fc_sure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    stopConnectAndFinish();
                }
            }, R.string.qihoo_fc_cancel, null);
        }
        mCancelConnectDlg.show();
    }
    /**
     * Same shape as the connect dialog; confirming stops the search and leaves.
     */
    private void showCancelSearchDlg() {
        if(mCancelSearchDlg == null) {
            mCancelSearchDlg = new ExitDialog(mContext,R.string.qihoo_fc_exit_dialog_tip ,R.string.qihoo_fc_tips_cancel_search_dlg,R.string.qihoo_fc_sure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    stopConnectAndFinish();
                }
            }, R.string.qihoo_fc_cancel, null);
        }
        mCancelSearchDlg.show();
    }

    /**
     * Priority order: fail flag, then the grid flag, then the searching flag, then a connection
     * attempt. Example: all flags false, SD card present, first connect returns false and the list
     * holds one circle; that circle becomes the remote target, the connecting screen is shown
     * again, and a second false shows the failed screen.
     */
    private void refreshUI(Bundle bundle) {
        boolean showShareCircleList = false;
        boolean showSearchLayout = false;
        if(bundle != null){
            showShareCircleList = bundle.getBoolean("show_share_circle_list", false);
            isFail = bundle.getBoolean("is_fail", false);
            // Despite its name, the "show_connect_layout" key selects the searching screen here.
            showSearchLayout = bundle.getBoolean("show_connect_layout", showSearchLayout);
            boolean fromNotification = bundle.getBoolean("from_notification",false);
            // Opened from a notification: the notifications are marked as cleared by the user and
            // then removed.
            if(fromNotification){
                ShareCircleNotificationManager.mHasClearNotificationByUser = true;
                ShareCircleNotificationManager.clearAllNotification(null, false);
            }
        }
        if (isFail) {
            showFailedLayout();
        } else if(showShareCircleList){
            showMoreShareCircleLayout(mShareCircleManager
                    .getAllShareCircleList());
        } else if(showSearchLayout){
            showSearchingLayout();
        } else {
            // Without an SD card no connection is tried; the grid is shown with a toast instead.
            if(!SDCardUtils.checkSdCard()) {
                showMoreShareCircleLayout(mShareCircleManager
                        .getAllShareCircleList());
                ToastUtils.showToast(mContext, mNoSdcardTipsStr);
            } else {
                // The connecting screen is shown before the attempt, so mIsConnecting is already
                // true during the call.
                showConnectingLayout();
                if (!mShareCircleManager
                        .connectToCurrentShareCircle()) {
                    // The attempt did not start, so the flag is cleared before choosing a fallback
                    // screen from the current list.
                    mIsConnecting = false;
                    List<ApShareCircleInfo> shareCircleList = mShareCircleManager
                            .getAllShareCircleList();
                    if (shareCircleList.isEmpty()) {
                        showSearchingLayout();
                    } else if (shareCircleList.size() == 1) {
                        ApShareCircleInfo info = shareCircleList.get(0);
                        mShareCircleManager
                                .setRemoteShareCircleInfo(info);
                        // 显示正在连接的界面
                        showConnectingLayout();
                        if (!mShareCircleManager
                                .connectToCurrentShareCircle()) {
                            mIsConnecting = false;
                            showFailedLayout();
                        }
                    } else {
                        showMoreShareCircleLayout(shareCircleList);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        MyLog.d("RecevingConnectFragment------onDestroy");
        if (mShareCircleManager != null) {
            mShareCircleManager.removeSearchListener(this);
            mShareCircleManager = null;
        }
        if(mSoundManager != null){
            mSoundManager.onDestory();
            mSoundManager = null;
        }
        tryDismissDialog();
        super.onDestroy();
    }

    /**
     * Returns true only on the path that calls stopConnectAndFinish; while the connecting or
     * searching screen is visible it shows a confirm dialog and returns false.
     */
    public boolean onBackPressed() {
        MyLog.d("RecevingConnectFragment------onBackPressed");
        boolean finished = false;
        if(mLayoutConnecting.getVisibility() == View.VISIBLE){
            showCancelConnectDlg();
            finished = false;
        }else if(mLayoutSearching.getVisibility() == View.VISIBLE){
            showCancelSearchDlg();
            finished = false;
        }else {
            stopConnectAndFinish();
            finished = true;
        }
        return finished;
    }

    /**
     * Clears all three screen flags, broadcasts the create-share-circle notification, disconnects
     * through the manager, and finishes the host only when it is a ReceivingActivity.
     */
    private void stopConnectAndFinish() {
        MyLog.d("recieve_file_fragment-------stopConnectAndFinish");
        mIsConnecting = false;
        mIsShowFail = false;
        mIsShowMoreShareCircle = false;
        ShareCircleNotificationManager
                .sendCreateShareCircleNotificationBroadcast(mContext);
        if (mShareCircleManager != null) {
            mShareCircleManager.disconnectFromShareCircle(true, true);
        }
        FragmentActivity activity = getActivity();
        if(activity instanceof ReceivingActivity) {
            activity.finish();
        }
    }


    @Override
    public void onShareCircleSearched(int errorCode, List<ApShareCircleInfo> shareCircleList) {
        // Ignored while destroyed, hidden, connecting or showing failure, so a search result
        // cannot replace those screens.
        if(isDestoryed() || mIsConnecting || mIsShowFail || isHidden())
            return;
        handleShareCircleListChanged(errorCode, shareCircleList);
    }
    /**
     * Only codes 1001 and 1002 are handled; any other code is ignored.
     */
    private void handleShareCircleListChanged(int errorCode, List<ApShareCircleInfo> shareCircleList) {
        switch (errorCode) {
            case 1001:
                // An empty list starts another search rather than changing the screen.
                if (shareCircleList.isEmpty()) {
                    mShareCircleManager.searchShareCircle(true);
                } else if (shareCircleList.size() == 1
                        && !mIsShowMoreShareCircle) {
                    // A single circle is joined automatically only with an SD card present;
                    // without one it is shown in the grid instead.
                    if(!SDCardUtils.checkSdCard()){
                        showMoreShareCircleLayout(shareCircleList);
                    } else {
                        mShareCircleManager.setRemoteShareCircleInfo(shareCircleList.get(0));
                        // 显示正在连接的界面
                        showConnectingLayout();
                        if (!mShareCircleManager.connectToCurrentShareCircle()) {
                            mIsConnecting = false;
                            showFailedLayout();
                        }
                        mSearchWaveHeadView.clearSearchAnimation();
                    }
                } else {
                    showMoreShareCircleLayout(shareCircleList);
                    // 隐藏searching的动画
                    mSearchWaveHeadView.clearSearchAnimation();
                }
                break;
            case 1002:
                // Code 1002 just restarts the search and leaves the screen unchanged.
                mShareCircleManager.searchShareCircle(true);
                break;
            default:
                break;
        }
    }
    /**
     * Null or empty gives the create notification, one circle gives a notification carrying its
     * name, and two or more give the generic notification.
     */
    private void updateNotification(List<ApShareCircleInfo> shareCircleList) {
        if (shareCircleList == null || shareCircleList.isEmpty()) {
            ShareCircleNotificationManager
                    .sendCreateShareCircleNotificationBroadcast(mContext);
        } else if (shareCircleList.size() == 1) {
            String name = shareCircleList.get(0).shareCircleName;
            ShareCircleNotificationManager
                    .sendOneShareCircleNotificationBroadcast(mContext, name);
        } else {
            ShareCircleNotificationManager
                    .sendMoreShareCircleNotificationBroadcast(mContext);
        }
    }
    /**
     * Clears all three flags first, so later search results and handler messages are processed
     * again.
     */
    private void showSearchingLayout() {
        mIsShowFail = false;
        mIsConnecting = false;
        mIsShowMoreShareCircle = false;
        mTitleText.setText(mTitleSearchStr);
        mLayoutConnecting.setVisibility(View.INVISIBLE);
        mLayoutFailed.setVisibility(View.INVISIBLE);
        mLayoutMoreShareCircle.setVisibility(View.INVISIBLE);
        mLayoutSearching.setVisibility(View.VISIBLE);
        // Any pending list check is removed before a new one is posted, so only one is ever
        // queued. Without Wi-Fi, no search starts and the user is asked to turn it on; the search
        // animation runs in both cases.
        if(NetworkUtils.isWifiAvailable(mContext)){
            mHandler.removeMessages(MSG_SHARE_CIRCLE_LIST_CHANGED);
            mHandler.sendEmptyMessageDelayed(MSG_SHARE_CIRCLE_LIST_CHANGED,3000);
            mShareCircleManager.searchShareCircle(true);
        }else {
            showOpenWifiDlg();
        }
        mSearchWaveHeadView.setVisibility(View.VISIBLE);
        mConnectWaveHeadView.setVisibility(View.INVISIBLE);
        mSearchWaveHeadView.startSearchAnimation();
        mConnectWaveHeadView.clearConnectAnimation();
    }
    private void showConnectingLayout() {
        // Sets the static ShareCircleManager.mShowRecevingActvity flag along with this fragment's
        // own flags.
        mIsConnecting = true ;
        mIsShowFail = false;
        ShareCircleManager.mShowRecevingActvity = true;
        mIsShowMoreShareCircle = false;
        mTitleText.setText(mTitleConnectingStr);
        mLayoutConnecting.setVisibility(View.VISIBLE);
        mLayoutFailed.setVisibility(View.INVISIBLE);
        mLayoutMoreShareCircle.setVisibility(View.INVISIBLE);
        mLayoutSearching.setVisibility(View.INVISIBLE);
        mSearchWaveHeadView.setVisibility(View.INVISIBLE);
        mConnectWaveHeadView.setVisibility(View.VISIBLE);
        mSearchWaveHeadView.clearSearchAnimation();
        mConnectWaveHeadView.startConnectAnimation();
    }

    private void showFailedLayout() {
        mIsConnecting = false;
        mIsShowFail = true;
        mIsShowMoreShareCircle = false;
        // The failed title is formatted with the manager's current server name.
        mTitleText.setText(String.format(mTitleFailStr,mShareCircleManager.getServerName()));
        mLayoutConnecting.setVisibility(View.INVISIBLE);
        mLayoutFailed.setVisibility(View.VISIBLE);
        mLayoutMoreShareCircle.setVisibility(View.INVISIBLE);
        mLayoutSearching.setVisibility(View.INVISIBLE);
        mSearchWaveHeadView.setVisibility(View.INVISIBLE);
        mConnectWaveHeadView.setVisibility(View.INVISIBLE);
        mSearchWaveHeadView.clearSearchAnimation();
        mConnectWaveHeadView.clearConnectAnimation();
    }

    /**
     * Shows the grid with a copy of the list. Sound example: on the first display with nothing
     * pending, the second if plays the sound; after a research button the first if plays it and
     * starts the animation; when both apply it still plays only once.
     */
    private void showMoreShareCircleLayout(List<ApShareCircleInfo> shareCircleList) {
        mIsConnecting = false;
        mIsShowFail = false;
        mIsShowMoreShareCircle = true;
        mTitleText.setText(mTitleMoreShareCircleStr);
        mLayoutConnecting.setVisibility(View.INVISIBLE);
        mLayoutFailed.setVisibility(View.INVISIBLE);
        mLayoutMoreShareCircle.setVisibility(View.VISIBLE);
        mLayoutSearching.setVisibility(View.INVISIBLE);
        mAdapter.refresh(shareCircleList);
        if (pendingLayoutAnim) {
            if (!mIsFirstPlaySound) {
                mSoundManager.playSound(R.raw.so);
            }
            mListView.startLayoutAnimation();
            pendingLayoutAnim = false;
        }
        if (mIsFirstPlaySound) {
            mSoundManager.playSound(R.raw.so);
            mIsFirstPlaySound = false;
        }
        mSearchWaveHeadView.setVisibility(View.INVISIBLE);
        mConnectWaveHeadView.setVisibility(View.INVISIBLE);
        mSearchWaveHeadView.clearSearchAnimation();
        mConnectWaveHeadView.clearConnectAnimation();
    }


    /**
     * Code 1001 clears the flags and sets the connected title but leaves the connecting layout
     * visible; code 1002 shows the failed screen; other codes are ignored.
     */
    public void onShareCircleConnected(int code) {
        if(isDestoryed() || isHidden())
            return;
        switch (code) {
            // Once the flags are cleared, later search results and handler messages can change the
            // screen again.
            case 1001:
                MyLog.e("ReceivingConnectFragment: onShareCircleConnected OK  code="+code);
                mIsConnecting = false;
                mIsShowFail = false;
                mIsShowMoreShareCircle = false;
                mTitleText.setText(mTitleConnectedStr);
                break;
            case 1002:
                MyLog.e("ReceivingConnectFragment: onShareCircleConnected ERROR  code="+code);
                showFailedLayout();
                break;
        }
    }

    /**
     * Any disconnect while the fragment is visible shows the failed screen, whatever the reason
     * value.
     */
    public void onShareCircleDisconnected(int reason) {
        MyLog.e("ReceivingConnectFragment: onShareCircleDisconnected  reason="+reason);
        if(isDestoryed() || isHidden()) {
            return;
        }
        showFailedLayout();
    }

    @Override
    public void onShareCircleIsSearching() {
    }

    /**
     * Fills the connecting screen with the sender's name, head icon and tip text, all taken from
     * the manager's current server.
     */
    public void onShareCircleIsConnecting() {
        if(isDestoryed() || isHidden())
            return;
       mConnectSenderName.setText(mShareCircleManager.getServerName());
       mConnectWaveHeadView.setUpHeadDrawable(getResources().getDrawable(mShareCircleManager.getServerHeadIcon()));
       mConnectingTips.setText(String.format(mConnectingTipsStr, mShareCircleManager.getServerName()));
    }
    /**
     * Grid adapter that keeps its own list, copied on each refresh, so later changes to the
     * caller's list do not affect the grid.
     */
    private class MoreFirendAdapter extends BaseAdapter {
        private final List<ApShareCircleInfo> mData = new ArrayList<ApShareCircleInfo>();
        private final LayoutInflater mInflater;

        public MoreFirendAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for a position outside the list instead of throwing.
            if (position >= 0 && position < mData.size()) {
                return mData.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same id, -1.
            return -1;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView but looks up its child views on every call.
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.qihoo_fc_conn_more_item, null, false);
            }
            ImageView head = (ImageView) convertView
                    .findViewById(R.id.qihoo_fc_more_head_img);
            TextView nameText = (TextView) convertView
                    .findViewById(R.id.qihoo_fc_more_name);
            ApShareCircleInfo info = (ApShareCircleInfo) getItem(position);
            // Both the head icon and the shown name come from the circle name through
            // ShareCircleManager's static helpers.
            String name = info.shareCircleName;
            head.setImageResource(ShareCircleManager.getHeadIconFromName(name));
            nameText.setText(ShareCircleManager.getRealNameFromName(name));
            return convertView;
        }

        /**
         * Replaces the contents and notifies the grid; a null list leaves the grid empty.
         */
        public void refresh(List<ApShareCircleInfo> list) {
            mData.clear();
            if (list != null) {
                mData.addAll(list);
            }
            notifyDataSetChanged();
        }

    }
    /**
     * Shared by the research buttons on the failed and grid screens: it arms the layout animation
     * and then restarts the search.
     */
    private final View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            pendingLayoutAnim = true;
            showSearchingLayout();
        }
    };
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            // Checks the SD card again at tap time; without one the grid is refreshed from the
            // manager and a toast is shown.
            if (mContext != null) {
                if(!SDCardUtils.checkSdCard()) {
                    showMoreShareCircleLayout(mShareCircleManager
                            .getAllShareCircleList());
                    ToastUtils.showToast(mContext,mNoSdcardTipsStr);
                } else {
                    // Connects to the tapped circle; if the attempt does not start, the failed
                    // screen is shown.
                    ApShareCircleInfo info = (ApShareCircleInfo) mAdapter.getItem(position);
                    mShareCircleManager.setRemoteShareCircleInfo(info);
                    // 显示正在连接的界面
                    showConnectingLayout();
                    if (!mShareCircleManager.connectToCurrentShareCircle()) {
                        mIsConnecting = false;
                        showFailedLayout();
                    }
                }
            }
        }
    };

    @Override
    public void handleMessage(Message msg) {
        // Same gating as onShareCircleSearched, so a delayed check that arrives during a
        // connection or a failure does nothing.
        if(isDestoryed() || mIsConnecting || mIsShowFail || isHidden())
            return;
        switch (msg.what) {
            case MSG_SHARE_CIRCLE_LIST_CHANGED: {
                // Reads the manager's current Wi-Fi list, updates the notification from it, and
                // then handles it as a code-1001 result.
                List<ApShareCircleInfo> shareCircleList = mShareCircleManager
                .getCurrentWifiAps();
                updateNotification(shareCircleList);
                handleShareCircleListChanged(1001, shareCircleList);
                break;
            }
        }
    }
}
