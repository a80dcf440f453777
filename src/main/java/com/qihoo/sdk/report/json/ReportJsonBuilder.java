/*
 * Static factories that turn crash text, custom errors, headers, custom events, social platform
 * data and sessions into org.json objects for upload. Crash reports are routed through
 * buildErrorJson. The header, event and session builders also use JsonPutter.putValue, and the
 * event and session builders add A/B test fields only when a test name is given. The error, header
 * and session builders catch JSONException and return whatever was filled in, while buildEventJson
 * and buildPlatformJson pass it to the caller.
 */
package com.qihoo.sdk.report.json;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.sdk.report.AbTestTag;
import com.qihoo.sdk.report.social.PlatformData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON转换类
 *
 */
public class ReportJsonBuilder {

    /**
     * 构造crash上传JSON
     *
     * @param stacktrace 崩溃栈
     * @return JSON对象
     */
    public static JSONObject buildCrashReport(String stacktrace, Context context, String type) {
        // The activity name comes from the context and the time is taken at this call, so it marks
        // when the report was built.
        return ReportJsonBuilder.buildErrorJson(stacktrace, type, CommonUtil.getContextName(context), System.currentTimeMillis(), AppInfoProvider.getVersionName());
    }

    /**
     * 构造自定义错误日志上传JSON
     *
     * @param msg 自定义错误日志
     * @return JSON对象
     */
    public static JSONObject buildErrorJson(String msg, String type, String activity, long time, String vn) {
        JSONObject json = new JSONObject();
        try {
            // The message is URL-encoded as UTF-8, e.g. a space becomes + and a line break becomes
            // %0A, so the stack trace is stored as one escaped string.
            json.put("stacktrace", URLEncoder.encode(msg, "utf-8"));
            json.put("time", time);
            json.put("level", type);
            json.put("activity", activity);

            JsonPutter.putValue(json, "vn", (Object) vn);
        } catch (JSONException e) {
            // On failure the object is still returned, holding the fields put before the error.
            CommonUtil.logError("JSON", "JSON", e);
        } catch (UnsupportedEncodingException e) {
            CommonUtil.logError("JSON", "Unsupported", e);
        }
        return json;
    }

    /**
     * 构造带header的上传JSON
     *
     * @param context 上下文
     * @param fs 写入header的fs字段
     * @return JSON对象
     */
    public static JSONObject buildHeaderJson(Context context, long fs) {
        JSONObject header = HeaderBuilder.buildHeader(context, CommonUtil.getAppKey(context), false);

        JSONObject object = new JSONObject();
        try {
            // fs is written into the inner header before the header is nested, so it ends up as
            // header.fs beside the constant type 2.
            JsonPutter.putValue(header, "fs", Long.valueOf(fs));

            object.put("header", header);
            object.put("type", 2);
        } catch (JSONException e) {
            CommonUtil.logError("JSON", "", e);
        }
        return object;
    }

    /**
     * 构造自定义事件上传JSON
     *
     * @param context 上下文
     * @param eventId 事件id
     * @param label 事件标签
     * @param attributes 事件参数
     * @param acc acc字段
     * @return JSON对象
     * @throws JSONException JSON异常
     */
    public static JSONObject buildEventJson(Context context, String eventId, String label, HashMap<String, String> attributes, int acc,
        String abtName, AbTestTag ab) throws JSONException {
        JSONObject header = new JSONObject();
        header.put("time", System.currentTimeMillis());
        header.put("key", eventId);
        header.put("label", label);
        header.put("acc", acc);

        if (attributes != null) {
            JSONObject segInfo = new JSONObject();
            // Each attribute becomes a string field of seg, in no particular order because a
            // HashMap is iterated. seg is left out entirely when attributes is null.
            for (String key : attributes.keySet()) {
                segInfo.put(key, attributes.get(key));
            }
            header.put("seg", segInfo);
        }

        JsonPutter.putValue(header, "session", (Object) SessionProvider.getSessionId(context));
        // abt and ab are added together, and only for a non-empty test name.
        if (!TextUtils.isEmpty(abtName)) {
            JsonPutter.putValue(header, "abt", (Object) abtName);
            JsonPutter.putValue(header, "ab", ab);
        }
        return header;
    }

    /**
     * 构造第三方平台用户信息上传JSON
     *
     * @param social 第三方平台用户信息
     * @return JSON对象
     * @throws JSONException JSON异常
     */
    public static JSONObject buildPlatformJson(PlatformData social) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("time", social.getTime());
        // Enums are sent as ordinal numbers, so reordering the platform or gender constants
        // changes the values the receiver gets.
        json.put("plat", social.getPlatform().ordinal());
        json.put("uid", social.getUserId());
        json.put("wid", social.getWeiboId());
        json.put("name", social.getName());
        // gender is left out when it is null.
        if (social.getGender() != null) {
            json.put("gender", social.getGender().ordinal());
        }
        return json;
    }

    /**
     * 构造会话上传JSON
     *
     * @param activities 页面
     * @param start_time 开始时间
     * @param end_time 结束时间
     * @param duration 会话时长
     * @param label 所在标签
     * @param referer 来源
     * @param depth 深度
     * @return JSON对象
     */
    public static JSONObject buildSessionJson(String activities, long start_time, long end_time, long duration, String label,
        String referer, long depth, String abtName, AbTestTag ab) {
        JSONObject session = new JSONObject();

        try {
            session.put("start_millis", start_time);
            session.put("end_millis", end_time);
            session.put("duration", duration);
            session.put("activities", activities);
            session.put("label", label);
            session.put("referer", referer);

            // depth is written under the plural key depths.
            JsonPutter.putValue(session, "depths", Long.valueOf(depth));
            // Because ab.name() is called here, ab must be non-null whenever abtName is non-empty.
            if (!TextUtils.isEmpty(abtName)) {
                JsonPutter.putValue(session, "abt", (Object) abtName);
                JsonPutter.putValue(session, "ab", (Object) ab.name());
            }
        } catch (JSONException e) {
            CommonUtil.logError("JSON", "", e);
        }
        return session;
    }
}
