/*
 * Builds feedback reports and uploads them as multipart POSTs. There are two entry points: a
 * direct call with a message and file paths, and a push Intent whose "msg" extra holds JSON that
 * getContentInfo and json2Map unpack, with attachments taken from the Log directory by getFiles.
 * Both end in postForm, which appends network info to the description, zips the attachments into
 * the Log directory and sends the parts through HttpMultipart. feedback() turns the HTTP code into
 * 0 or -1.
 */
package com.qihoo360.feichuan.feedback;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.qihoo360.feichuan.feedback.common.http.utils.Url;
import com.qihoo360.feichuan.feedback.common.util.AntZip;
import com.qihoo360.feichuan.feedback.common.util.SystemUtils;
import com.qihoo360.qikulog.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**

 * Description：
 */
public class CustomerLogic {


    private static final String TAG = "CustomerLogic";

    /**
     * 10MB
     */
    private static final int MAX_FILE_SIZE_MB = 1024 * 1024 * 10;

    /**
     * 2MB
     */
    private static final int MAX_FILE_SIZE_MB_BAK = 1024 * 1024 * 2;

    /**
     * 提供入口：需要反馈信息
     * @param passiveId 反馈信息Id，类型为"00"时固定为"0"
     * @param feedbackType 反馈的类型
     * @param subject 反馈信息标题
     * @param feedMsg 反馈信息内容
     * @param filePaths 需要一起反馈的文件路径集合
     * @param filename 附件压缩包名称
     * @return 上传成功返回0，否则返回-1
     */
    public synchronized int feedback(Context context,String passiveId, String feedbackType, String subject, String feedMsg, List<String> filePaths,String filename) {
        // For type "00" the passiveId argument is replaced by "0"; any other type sends passiveId
        // as the rid query value.
        int resultPostForm = postForm(feedMsg, feedbackType,subject, "00".equals(feedbackType) ? "0" : passiveId, context, filePaths, filename);

        // Only exactly 200 counts as success. Other 2xx or 3xx codes, and the 0 that postForm
        // returns after an exception, all map to -1.
        if (resultPostForm != 200) {
            return -1;
        } else {
            return 0;
        }
    }


    /**

     * @param intent
     * @return
     */
    public int feedback(Context context, Intent intent) {
        if (intent == null) {
            Log.e(TAG, "feedback intent == null");
            return -1;
        }
        Bundle bundle = intent.getExtras();
        String bizContent = null;
        if (bundle != null) {
            // A missing bundle or extra leaves bizContent null. If parsing then fails,
            // getContentInfo returns null and this method returns -1.
            bizContent = bundle.getString("msg");
        }
        String[] biz = getContentInfo(bizContent);
        int result = 0;
        // bizName must contain "FEEDBACK" (case-sensitive): "LOG_FEEDBACK" and "FEEDBACK" pass,
        // while "Feedback" is rejected.
        if (biz == null || biz.length != 2 || !biz[0].contains("FEEDBACK")) {
            Log.error(TAG, "biz content is invalide ! " + bizContent);
            return -1;
        }
        // The map may be empty or partial, so msgid can be null, which gives messages such as
        // "feedback--null". A missing rid sends the request down the "00" branch.
        ArrayMap<String, String> map = json2Map(biz[1]);
        String msgid = map.get("msgid");
        List<String> filePaths = getFiles(context,map.get("file"), map.get("logtype"));
        // 先上报收到推送，再上传日志；只返回日志上传的结果
        if (!TextUtils.isEmpty(map.get("rid"))) {
            feedback(context,map.get("rid"), map.get("type"),
                        "statusreport", "pushRecv--" + msgid, null, map.get("filename"));
            result = feedback(context,map.get("rid"), map.get("type"),
                        "", "feedback--" + msgid, filePaths, map.get("filename"));
        } else {
            feedback(context, "0", "00", "",
                    "pushRecv--" + msgid, null, "");
            result = feedback(context, "0", "00", "",
                    "feedback--" + msgid, filePaths, "");
        }
        return result;
    }


    /**
     * 解析push消息内容，返回 {bizName, bizContent}，解析失败返回null
     * @param contentStr
     * @return
     */
    private String[] getContentInfo(String contentStr) {
        String bizName = null;
        String bizContent = null;
        String[] biz = null;
        try {
            String content = contentStr;
            JSONObject json = new JSONObject(content);
            // Expects an object such as {"bizName": ..., "bizContent": ...}. getString throws when
            // either key is absent, so the array is created only after both values are read and is
            // never half-filled.
            bizName = json.getString("bizName");
            bizContent = json.getString("bizContent");
            biz = new String[2];
            biz[0] = bizName;
            biz[1] = bizContent;
        } catch (Exception e) {
            Log.error(TAG, "getContentInfo Exception : " + contentStr, e);
        }
        return biz;
    }

    /**
     * 获取日志目录下需要反馈的文件路径集合
     * @param fileNameJson
     * @param logtype
     * @return
     */
    private List<String> getFiles( Context context,String fileNameJson, String logtype) {
        // Collects paths of entries in <external storage>/Feichuan/Log whose names contain
        // "feichuan" or "crash" (case-sensitive). For example, "feichuan_0.log" and "crash.txt"
        // match, while "Feedback.zip" does not.
        List<String> filePaths = new ArrayList<String>();
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Feichuan" + File.separator + "Log");
        // listFiles returns null for a missing or unreadable directory, hence the null check; in
        // that case the result is an empty list.
        File[] files = file.listFiles();//目录下遍历文件
        if(file.exists()&&files!=null&&files.length>0){
            for (File file1 : files){
                if (file1.getName().contains("feichuan")||file1.getName().contains("crash")){
                    filePaths.add(file1.getPath());
                }
            }
        }
        return filePaths;
    }

    private ArrayMap<String, String> json2Map(String jsonStr) {
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        // Null or empty input gives an empty map, so every later get() returns null.
        if (jsonStr == null || jsonStr.equals("")) {
            return map;
        }
        try {
            JSONArray jarray = new JSONArray(jsonStr);
            JSONObject jobject = null;
            // Only the first array element is read. Keys are put in order and getString throws on
            // a missing key, so a missing "file" leaves rid, filename, logtype and type set but
            // not file or msgid.
            if (jarray.length() > 0) {
                jobject = jarray.getJSONObject(0);
                map.put("rid", jobject.getString("rid"));
                map.put("filename", jobject.getString("filename"));
                map.put("logtype", jobject.getString("logtype"));
                // For example, logtype "share_log" becomes type "12".
                map.put("type", logTypeToType(jobject.getString("logtype")));
                map.put("file", jobject.getString("file"));
                map.put("msgid", jobject.getString("msgid"));
            }
        } catch (JSONException e) {
            Log.error(TAG, "json2Map JSONException: ",e);
        }
        return map;
    }

    private String logTypeToType(String logtype) {
        // Substrings are checked in the order sync, share, push, listen, so "sync_push" maps to
        // "11". Null, empty or unmatched values give "15".
        String type = "15";
        if (logtype == null || logtype.equals("")) {
            return type;
        }
        if (logtype.contains("sync")) {
            type = "11";
        } else if (logtype.contains("share")) {
            type = "12";
        } else if (logtype.contains("push")) {
            type = "13";
        } else if (logtype.contains("listen")) {
            type = "14";
        }
        return type;
    }


    /**
     * 功能注释：反馈的核心
     *
     * @param featureContext 反馈信息内容
     * @param feedbackType   反馈的类型
     * @param subject        反馈的标题
     * @param featureId      反馈信息Id
     * @param filePaths      需要携带的反馈文件全路径集合
     * @param filename       附件压缩包名称
     * @return HTTP响应码，出错时为0
     */
    public int postForm(String featureContext, String feedbackType, String subject, String featureId, Context context, List<String> filePaths,String filename) {
        // Stays 0 unless hm.send() returns, so any exception while building or sending is reported
        // as 0.
        int resonseCode = 0;
        Log.info(TAG, "postForm: feedMsg " + featureContext +" feedbackType: "+ feedbackType+" subject: "+ subject+
                " passiveId " + featureId +" filename: "+ filename +" attachments size: "+(filePaths!=null?filePaths.size():0));


        // On Wi-Fi the SSID is appended, so "hello" becomes "hello,wifiinfo:<ssid>". Off Wi-Fi the
        // network type is appended only when featureId is empty.
        if (SystemUtils.isWiFiConnected(context) ) {
            WifiManager wifiManager = null;
            WifiInfo wifiInfo = null;
            if (((WifiManager)context.getSystemService(Context.WIFI_SERVICE)) != null) {
                wifiManager = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE));
                wifiInfo = wifiManager.getConnectionInfo();
            }
            String netType = wifiInfo.getSSID();
            featureContext = featureContext + "," + "wifiinfo:" + netType;
        } else if(TextUtils.isEmpty(featureId)){
            featureContext = featureContext + "," + "netinfo:" + SystemUtils.getNetworkType(context);
        }
        StringBuffer sBuffer = new StringBuffer();


        // The query is appended to the base URL as /feedback?method=report&ver=<app
        // version>&uid=transfer_support_uid&type=<feedbackType>&rid=<featureId>.
        sBuffer.append(Url.getFeedbackUrl());
        sBuffer.append("/feedback?method=report&ver=");
        sBuffer.append(SystemUtils.getAPKVersion(context));
        sBuffer.append("&uid=");
        sBuffer.append("transfer_support_uid");
        sBuffer.append("&type=");
        sBuffer.append(feedbackType);
        sBuffer.append("&rid=");
        sBuffer.append(featureId);

        String fileString;
        // Only the last path segment of filename is kept and ".zip" is ensured. For example,
        // "logs/a" gives "a.zip", "b.zip" stays as is, and null or empty gives "feedback.zip".
        String zipName = TextUtils.isEmpty(filename) ? filename : new File(filename).getName();
        if (TextUtils.isEmpty(zipName)) {
            fileString = "feedback.zip";
        } else if(zipName.endsWith(".zip")){
            fileString = zipName;
        }else {
            fileString = zipName + ".zip";
        }

        try {
            HttpMultipart hm = new HttpMultipart(sBuffer.toString());

            // The feedbackinfo part carries a fixed uid and the send time in milliseconds. The
            // descinfo part carries the subject and the network-tagged description.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", "36360");
            jsonObject.put("telnum", "");
            jsonObject.put("email", "");
            jsonObject.put("unixtime", System.currentTimeMillis());
            hm.addParameter("feedbackinfo", jsonObject.toString().trim()); //增加反馈信息

            JSONObject descObject = new JSONObject();
            descObject.put("subject", subject);
            descObject.put("descmsg", featureContext);
            hm.addParameter("descinfo", descObject.toString().trim());   //增加 增加反馈信息

            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Feichuan" + File.separator + "Log" + File.separator;
            // The archive is made in the Log directory, e.g. ".../Feichuan/Log/feedback.zip".
            File tempFile = new File((filePath + fileString));
            // Set when the archive is still above 10485760 bytes after the second build; the
            // source files are then attached one by one instead.
            boolean isAttachmentOK = false;

            if (filePaths != null && filePaths.size() > 0) {
                AntZip zip = new AntZip();
                List<File> fileToBeZip = new ArrayList<File>();
                for (int m = 0; m < filePaths.size(); m++) {
                    File sourceFile = new File(filePaths.get(m));
                    // Paths that do not exist are skipped, so the archive holds only existing
                    // files.
                    if (sourceFile.exists()) {
                        fileToBeZip.add(sourceFile);
                    }
                }

                // The archive is written into the same Log directory that getFiles scans.
                zip.doZip(fileToBeZip, filePath + fileString);//加入文件
                // The archive is built a second time if the first one is too large. If the rebuild
                // is still too large, it is deleted as well and the per-file fallback below is
                // used.
                if (tempFile.length() > MAX_FILE_SIZE_MB) {
                    Log.error(TAG, "temp File large than 10*1024*1024....amazing! fileName is: " + tempFile.getAbsolutePath());
                    tempFile.delete();
                    zip.doZip(fileToBeZip, filePath + fileString);//加入文件
                    if (tempFile.length() > MAX_FILE_SIZE_MB) {
                        Log.error(TAG, "temp File large than 10*1024*1024 twice!....amazing! fileName is: " + tempFile.getAbsolutePath());
                        tempFile.delete();
                        isAttachmentOK = true;
                    }
                }
                // Otherwise the single archive is sent as part "file1".
                if (isAttachmentOK) {
                    //压缩包过大时发送多附件，跳过并删除超过2MB的文件
                    for (int m = 0; m < fileToBeZip.size(); m++) {
                        // Part names follow the list index, so if the file at index 1 is over
                        // 2097152 bytes and deleted, the parts sent are file0, file2 and so on.
                        if (fileToBeZip.get(m).length() > MAX_FILE_SIZE_MB_BAK) {
                            Log.error(TAG, "temp File large than 2*1024*1024 !....amazing! fileName is: " + fileToBeZip.get(m).getAbsolutePath());
                            fileToBeZip.get(m).delete();
                        } else {
                            hm.addParameter(("file" + m), fileToBeZip.get(m));
                        }
                    }
                } else {
                    //发送 单个文件 增加反馈文件
                    hm.addParameter("file1", tempFile);
                }
            }


            // With null or empty filePaths no file part is added, and only the two text parts are
            // posted.
            resonseCode = hm.send();
            hm.clearParameter();

        } catch (Exception e) {
            // Failures are logged and not rethrown, so the caller receives code 0.
            Log.e(TAG, "error:" + e.getLocalizedMessage());
        }
        return resonseCode;
    }



}
