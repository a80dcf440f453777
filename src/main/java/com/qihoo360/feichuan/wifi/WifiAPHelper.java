/*
 * Lazily builds one shared helper that caches a single WifiAPImpl for all callers.
 */
package com.qihoo360.feichuan.wifi;

import android.content.Context;

public class WifiAPHelper {
    private IWifiAP mWifiAP;
    private static WifiAPHelper mHelper;

    /**
     * Only the first call's ctx is used; later calls return the cached object and ignore the
     * argument.
     */
    public IWifiAP getIWifiAPInstance(Context ctx) {
        if (mWifiAP == null) {
            mWifiAP = new WifiAPImpl(ctx);
        }
        return mWifiAP;
    }

    private WifiAPHelper() {

    }

    public static WifiAPHelper getInstance() {
        if (mHelper == null) {
            mHelper = new WifiAPHelper();
        }
        return mHelper;
    }

}
