/*
 * Declares the calls for running a share-circle hotspot session: storing hotspot settings,
 * creating or closing the hotspot, searching for and joining circles, and saving and restoring
 * Wi-Fi state. Outcomes come back through the callback objects handed in.
 */
package com.qihoo360.feichuan.wifi;

import com.qihoo360.feichuan.wifi.callback.WifiAPRestoreCallback;
import com.qihoo360.feichuan.wifi.callback.WifiAPSearchCallback;
import com.qihoo360.feichuan.wifi.callback.WifiRestoreCallback;
import com.qihoo360.xysdk.wifi.dao.ApShareCircleInfo;

public interface IWifiAP {
    // 创建分享圈
    void createWifiAP(WifiAPImpl.WifiAPCallback apCallback);

    // 关闭热点
    void closeAP();

    // 搜索分享圈
    void search(WifiAPSearchCallback searchCallBack);

    // 连接分享圈
    void connect(ApShareCircleInfo shareCircle, WifiAPImpl.WifiConnectCallback callback);

    // 清空监听器
    void clearCallBack();

    /**
     * Returns the settings stored by initApShareCircleInfo.
     */
    ApShareCircleInfo getApShareCircleInfo();

    // 初始化热点信息
    void initApShareCircleInfo(ApShareCircleInfo shareCircle);

    // 等待恢复
    void waitForWifiRestore(WifiRestoreCallback callback);

    // 判断是否支持5G wifi
    boolean support5GWIFI();

    // 恢复wifi状态
    void restoreWifiState(WifiAPRestoreCallback callback);

    // 记录wifi状态
    void saveWifiState();

    void destory();

}
