package com.qihoo360.groupshare.core;

import com.dalbemex.nearfield.AppNearfieldInMain;
import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nio.dao.NioFileInfo;
import com.qihoo360.groupshare.utils.MyLog;

import java.util.List;
import java.util.Vector;

/**
 * the helper of ShareCircleServerImpl
 */
class ShareCircleServerHelper {

    /**
     * Receives each client whose enter request is now to be decided. Accept or reject must follow,
     * or later requests stay queued.
     */
    public interface ShareCircleServerImplListener {
        public void onClientJoined(NioUserInfo userInfo);
    }

    // app near field in main
    private final AppNearfieldInMain mAppNearField;

    // listener
    private final ShareCircleServerImplListener mListener;

    // File List to be send
    private final List<NioFileInfo> mSendResourceList = new Vector<NioFileInfo>();

    // accepted client who can get resource
    private final Vector<NioUserInfo> mSendingClientList = new Vector<NioUserInfo>();

    // accepted client who need to wait for send, when size exceeded, or has got next client
    private final Vector<NioUserInfo> mQueueClientList = new Vector<NioUserInfo>();

    // client whose enter request is currently being handled
    private volatile NioUserInfo mCurrentClientInfo;

    // whether a new enter request may be handled now
    private boolean mHasHandleClient = true;

    public ShareCircleServerHelper(AppNearfieldInMain appNearField, ShareCircleServerImplListener
            listener) {
        mAppNearField = appNearField;
        mListener = listener;
    }

    public boolean addSendFile(NioFileInfo info) {
        mSendResourceList.add(info);
        return true;
    }

    public int getSendFileCount() {
        return mSendResourceList.size();
    }

    /**
     * accept client's request
     * @param userinfo client's request info
     */
    public boolean allowClientEnter(NioUserInfo userinfo) {
        boolean ret = false;
        // A client already accepted is not added or sent the list again, but its request is still
        // done with, so the next queued client is dispatched either way.
        if (!mSendingClientList.contains(userinfo)) {
            mSendingClientList.add(userinfo);
            acceptClient(userinfo);
        }
        // The flag must be set before handleNextQueueClient, which only dispatches while it is
        // true.
        mHasHandleClient = true;
        mCurrentClientInfo = null;
        ret = handleNextQueueClient(userinfo, false);
        return ret;
    }

    /**
     * not accept client's request
     * @param userinfo client's request info
     */
    public boolean rejectClientEnter(NioUserInfo userinfo) {
        rejectClient(userinfo);
        mHasHandleClient = true;
        mCurrentClientInfo = null;
        // Passing true removes the rejected client from both lists before the next queued one is
        // picked.
        return handleNextQueueClient(userinfo, true);
    }

    /**
     * real accept client's request
     * @param userinfo client's request info
     */
    private void acceptClient(NioUserInfo userinfo) {
        mAppNearField.sendFilelist(userinfo, mSendResourceList);
    }

    /**
     * real not accept client's request
     * @param userinfo client's request info
     */
    private void rejectClient(NioUserInfo userinfo) {
        mAppNearField.kickOutRemoteUser(userinfo);
    }

    /**
     * the flow of handle client's enter request
     * @param userinfo client's request info
     */
    public void handleClientRequestEnter(NioUserInfo userinfo) {
        if (userinfo != null) {
            // At most 5 accepted clients at once. The sixth and later requests wait in the queue,
            // each client only once.
            if (mSendingClientList.size() >= 5) {
                if (!mQueueClientList.contains(userinfo)) {
                    mQueueClientList.add(userinfo);
                }
            } else {
                // Only one request is decided at a time. Others arriving meanwhile are queued
                // until accept, reject or resetCurrentClientInfo clears the flag.
                if (mHasHandleClient) {
                    mHasHandleClient = false;
                    mCurrentClientInfo = userinfo;
                    if (mListener != null) {
                        mListener.onClientJoined(userinfo);
                    }
                } else {
                    if (!mQueueClientList.contains(userinfo)) {
                        mQueueClientList.add(userinfo);
                    }
                }
            }
        }
    }

    /**
     * handle next queued client when accept/not accept client's request or client exit
     * @param exit client exit info
     * @param isExit client exit or not
     */
    public boolean handleNextQueueClient(NioUserInfo exit, boolean isExit) {
        boolean ret = false;
        if (isExit) {
            mSendingClientList.remove(exit);
            mQueueClientList.remove(exit);
        }
        if (!mQueueClientList.isEmpty()
                && mSendingClientList.size() < 5
                && mHasHandleClient) {
            mHasHandleClient = false;
            // Queued clients are served oldest first.
            NioUserInfo userinfo = mQueueClientList.remove(0);
            mCurrentClientInfo = userinfo;
            if (mListener != null) {
                mListener.onClientJoined(userinfo);
                // Returns true only when a queued client was handed to the listener.
                ret = true;
            }
        }
        return ret;
    }

    /**
     * reset current handle client when client exit middle way
     * @param userinfo exit client's request info
     * @return does need handle whether this exit client
     */
    public boolean resetCurrentClientInfo(NioUserInfo userinfo) {
        boolean ret = true;
        // Only an exit of the client being decided frees the slot. Any other client returns false
        // and leaves state unchanged.
        if (mCurrentClientInfo != null && mCurrentClientInfo.equals(userinfo)) {
            mCurrentClientInfo = null;
            mHasHandleClient = true;
        } else {
            ret = false;
        }
        return ret;
    }

    public List<NioUserInfo> getAllAcceptedClients() {
        // Returns the live list, so callers see later adds and removes.
        return mSendingClientList;
    }

    public void clearAll() {
        MyLog.d("ShareCircleServerImpl----ClearAll!!");
        mSendResourceList.clear();
        mSendingClientList.clear();
        mQueueClientList.clear();
        mHasHandleClient = true;
    }

}
