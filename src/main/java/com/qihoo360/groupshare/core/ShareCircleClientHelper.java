/*
 * Keeps the state of one client-side receive from a remote user on top of AppNearfieldInMain.
 * receiveFileInList marks the receive as running, remembers the remote user, and asks first for
 * thumbnails and then for the files. The thumbnail and transfer completion callbacks share one
 * counter. Each callback returns true, and clears the receiving flag, only when that counter
 * becomes exactly 1. cancelReceiveFile reuses the remembered user, so it needs an earlier
 * receiveFileInList. clearData resets the flag and the counter between sessions.
 */
package com.qihoo360.groupshare.core;

import com.dalbemex.nearfield.AppNearfieldInMain;
import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nio.dao.NioFileInfo;
import com.qihoo360.groupshare.utils.MyLog;

import java.io.IOException;
import java.util.List;

class ShareCircleClientHelper {
    private static final String TAG = "ShareCircleClientHelper";
    private final AppNearfieldInMain mAppNearField;
    private NioUserInfo mRemoteUserInfo;
    private boolean mIsReceivingFile = false;
    private int mFinishReceiveTypeCount = 0;

    public ShareCircleClientHelper(AppNearfieldInMain appNearField) {
        super();
        mAppNearField = appNearField;
    }

    public void cancelReceiveFile(long taskID, NioFileInfo cancelFileInfo) {
        mAppNearField.cancelReceiveOneFile(mRemoteUserInfo, cancelFileInfo);
    }

    public boolean isReceivingFile() {
        return mIsReceivingFile;
    }

    public void setIsReceivingFile(boolean isReceivingFile) {
        mIsReceivingFile = isReceivingFile;
    }

    public void receiveFileInList(NioUserInfo remoteUserInfo, List<NioFileInfo> fileList,
            String localSdCardRootFolderPath, boolean isReceiveToDefaultFolder) {
        mIsReceivingFile = true;
        mRemoteUserInfo = remoteUserInfo;
        // With the default folder the counter restarts at 0, so the first completion callback
        // brings it to 1 and ends the session. Otherwise it drops by one, for example from 0 to
        // -1, and then it is the second callback (-1 to 0, then 0 to 1) that returns true.
        if (isReceiveToDefaultFolder) {
            mFinishReceiveTypeCount = 0;
        } else {
            mFinishReceiveTypeCount--;
        }

        MyLog.d(TAG, "receiveFileInList count:" + mFinishReceiveTypeCount);

        try {
            // A thumbnail IOException is only logged, and the file transfer below still starts.
            mAppNearField.receiveFileThumbnailInList(mRemoteUserInfo, fileList);
        } catch (IOException e) {
            MyLog.d("receive file thumbnail failed");
        }
        mAppNearField.receiveFileInList(mRemoteUserInfo, localSdCardRootFolderPath, fileList);
    }

    public boolean onAllFileThumbnailReceiveOK(NioUserInfo userInfo) {
        mFinishReceiveTypeCount++;

        MyLog.d(TAG, "onAllFileThumbnailReceiveOK count:" + mFinishReceiveTypeCount);

        if (mFinishReceiveTypeCount != 1) {
            return false;
        }

        mIsReceivingFile = false;
        return true;
    }

    public boolean onAllFileTransferEnd() {
        mFinishReceiveTypeCount++;

        MyLog.d(TAG, "onAllFileTransferEnd count:" + mFinishReceiveTypeCount);

        if (mFinishReceiveTypeCount != 1) {
            return false;
        }

        mIsReceivingFile = false;
        return true;
    }

    public void clearData() {
        mIsReceivingFile = false;
        mFinishReceiveTypeCount = 0;
    }

}
