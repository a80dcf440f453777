/*
 * Callbacks for changes to the shared resource list, per-file send and receive progress and
 * status, and thumbnail arrival, plus integer codes for send and receive outcomes.
 */
package com.qihoo360.groupshare.core;

import com.dalbemex.nearfield.dao.NioUserInfo;

import java.util.Map;

public interface ShareCircleFileListener {

    /**
     * Send codes are in the 100s and receive codes in the 200s, each set running begin, success,
     * fail, cancel.
     */
    public static final int MSG_FILE_SEND_BEGIN = 101;
    public static final int MSG_FILE_SEND_SUCCESS = 102;
    public static final int MSG_FILE_SEND_FAIL = 103;
    public static final int MSG_FILE_SEND_CANCEL = 104;
    public static final int MSG_FILE_RECEIVE_BEGIN = 201;
    public static final int MSG_FILE_RECEIVE_SUCCESS = 202;
    public static final int MSG_FILE_RECEIVE_FAIL = 203;
    public static final int MSG_FILE_RECEIVE_CANCEL = 204;

    void onResourceInfoListChanged(Map<Long, ShareItem> map);

    void onFileSendProgress(NioUserInfo receiverUserInfo, ShareItem item, int progress);

    /**
     * Receive progress carries its own max, while send progress reports one value and names the
     * receiver.
     */
    void onFileReceiveProgress(ShareItem item, int progress, int max);

    void onFileSendStatusChanged(NioUserInfo receiverUserInfo, ShareItem item, int status);

    void onFileReceiveStatusChanged(ShareItem item, int status);

    void onThumbnailReceiveSuccess(ShareItem item);
}
