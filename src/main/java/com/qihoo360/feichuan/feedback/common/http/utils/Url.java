/*
 * Builds URL prefixes by looking a host key up in the host tables exposed by BuildConfig, chosen
 * by host type. Types 0 and 2 read the official table, type 1 the reserve table, and any other
 * type gives an empty host. getFeedbackUrl chains getHttpAnalyticsHost, getHttpHost and getHost to
 * form the feedback submit address.
 */
package com.qihoo360.feichuan.feedback.common.http.utils;

import android.util.Log;

public class Url {

    public static final String getHttpAnalyticsHost() {
        return getHttpHost("analytics", 0);
    }

    public static final String getHttpHost(String hostKey, int hostType) {
        return "http://" + getHost(hostKey, hostType);
    }

    public static final String getHttpsHost(String hostKey, int hostType) {
        return "https://" + getHost(hostKey, hostType);
    }

    public static final String getFeedbackUrl() {
        // 意见反馈提交地址
        return getHttpAnalyticsHost() + "/fankui/";
    }

    /***************************
     * 获取所有域名的接口
     * 域名（API） *
     ***************************/
    public static final String getHost(String hostKey, int hostType) {
        String host = "";

        if(hostType == 0){
            host = (String) BuildConfig.getHostOfficial().get(hostKey);
        } else if (1 == hostType) {
            // Types 1 and 2 and unknown types are logged at error level; type 0 is not logged.
            Log.e("Url", "getHost, hostKey: " + hostKey + " hostType: " + hostType);
            host = (String) BuildConfig.getHostReserve2().get(hostKey);
        } else if (2 == hostType) {
            Log.e("Url", "getHost, hostKey: " + hostKey + " hostType: " + hostType);
            host = (String) BuildConfig.getHostOfficial().get(hostKey);
        } else {
            Log.e("Url", "getHost, hostKey: " + hostKey + " hostType: " + hostType);
            host = "";
        }

        return host;
    }
}
