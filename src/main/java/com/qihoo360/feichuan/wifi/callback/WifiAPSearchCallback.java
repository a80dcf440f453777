package com.qihoo360.feichuan.wifi.callback;

import com.qihoo360.xysdk.wifi.dao.ApShareCircleInfo;

import java.util.Collection;

/**
 * Results of IWifiAP.search: each scan's share circles, or the failure of the search.
 */
public interface WifiAPSearchCallback {
	void onFoundShareCircle(Collection<ApShareCircleInfo> shareCircle);

	void onSearchFailed();
}
