/*
 * Starts a user-initiated feedback upload without blocking the caller. feedback() starts a new
 * background-priority thread that hands the message and file paths to a fresh CustomerLogic. The
 * context from the constructor is read on that thread; if it is null, the request is only logged
 * and dropped, and the caller never sees the upload result.
 */
package com.qihoo360.feichuan.feedback;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.qihoo360.qikulog.Log;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**

 * Description：提供 反馈入口类，外部发起反馈请求
 */
public class Customer {
    private static final String TAG = "Customer";

    /**
     * 上下文，用于获取网络信息和如sdcard等信息
     */
    private Context context;

    private ScheduledExecutorService mAnalyticExecutor;

    public Customer(Context context, ScheduledExecutorService analyticExecutor) {
        this.context = context;
        mAnalyticExecutor = analyticExecutor;
    }

    /**
     * 提供入口：需要反馈信息情况下
     * @param feedMsg 反馈信息内容
     * @param filePaths 需要一起反馈的文件路径集合
     */
    public void feedback(String feedMsg,List<String> filePaths) {
        new Thread() {
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                if (context != null) {
                    CustomerLogic cl = new CustomerLogic();
                    // Passive id "0" and type "00" mark a plain feedback. The empty subject and
                    // filename make the archive default to feedback.zip, and the returned status
                    // is discarded.
                    cl.feedback(context,"0", "00","", feedMsg, filePaths,"");
                } else {
                    Log.e(TAG, "feedback context == null");
                }
            }

        }.start();
    }

    /**
     * 提供入口：根据push消息的情况下（暂未实现）
     * @param filePaths 反馈包括的文件地址
     * @param subject
     * @param feedMsg
     * @param sbRid     反馈信息Id(特定)
     */
    public void feedbackPassive(String sbRid,String subject,String feedMsg,List<String> filePaths, String sbType, String featureContext) {


    }

    /**
     * 提供入口：根据push消息自动反馈（暂未实现）
     * @param pushintent
     */
    public void feedbackPassive(Intent pushintent) {


    }





}
