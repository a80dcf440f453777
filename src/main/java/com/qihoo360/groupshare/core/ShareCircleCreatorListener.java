/*
 * Owner-side share circle callbacks: creating, and created with an error type; clients joined,
 * killed or exited; current client exit; and stopping or stopped.
 */
package com.qihoo360.groupshare.core;

import com.dalbemex.nearfield.dao.NioUserInfo;

public interface ShareCircleCreatorListener {
    void onShareCircleIsCreating();

    void onShareCircleCreated(long id, int errorType);

    void onAcceptedClientJoined(NioUserInfo userInfo);

    void onAcceptedClientKilled(NioUserInfo userInfo);

    void onAcceptedClientExited(long shareCircleId, NioUserInfo userInfo);

    void onCurrentClientExit();

    void onShareCircleStopping();

    void onShareCircleStopped(long shareCircleId, boolean isOwnerDestroy);
}
