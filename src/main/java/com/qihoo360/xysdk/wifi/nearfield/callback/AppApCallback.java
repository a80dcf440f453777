/*
 * Hotspot operations report through success and failure pairs: start, stop, connect, disconnect,
 * search and search exit. Stop and search exit also have an abnormal callback, and search adds a
 * scan-result callback. Only the search callbacks carry no sessionID.
 */
package com.qihoo360.xysdk.wifi.nearfield.callback;

import com.qihoo360.xysdk.wifi.dao.ApShareCircleInfo;
import com.qihoo360.xysdk.wifi.dao.ShareCircleInfo;

import java.util.Collection;

/** Results of the hotspot tasks (AP server, AP client, search) run by WifiApController. */
public interface AppApCallback {
	void onApStartOK(long sessionID, ShareCircleInfo shareCircleInfo);

	void onApStartFailed(long sessionID);

	void onApStopOK(long sessionID);

	void onApStopFailed(long sessionID);

	void onApStopAbnormal(long sessionID);

	void onConnectApSuccess(long sessionID);

	void onConnectApFailed(long sessionID);

	void onDisConnectApSuccess(long sessionID, int exitCode);

	void onDisConnectApFailed(long sessionID);

	void onApSearchStateOK();

	void onApSearchNewScanResult(Collection<ApShareCircleInfo> scanResultList);

	void onApSearchStateFailed();

	void onApSearchStateExitOK();

	void onApSearchStateExitFailed();

	void onApSearchStateExitAbnormal();
}
