/*
 * Callbacks for the connecting, connected, disconnecting and disconnected states of a share
 * circle, plus delivery of its shared file list.
 */
package com.qihoo360.groupshare.core;

import java.util.List;

public interface ShareCircleConnectListener {
    void onShareCircleIsConnecting();

    void onShareCircleConnected(long id, int connectResult);

    void onReceiveFileList(List<ShareItem> shareItemList);

    void onShareCircleDisconnected(long id, int connectResult);

    void onShareCircleDisconnecting();
}
