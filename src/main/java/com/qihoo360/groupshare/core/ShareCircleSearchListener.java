/*
 * Callbacks for a share circle search in progress and its result with the found circles.
 */
package com.qihoo360.groupshare.core;

import com.dalbemex.wifi.dao.ApShareCircleInfo;

import java.util.List;

public interface ShareCircleSearchListener {
    void onShareCircleIsSearching();

    void onShareCircleSearched(int result, List<ApShareCircleInfo> shareCircleList);
}
