/*
 * Forwards analytics calls to QHStatAgent behind the same ReportKeeper.refuse() gate; every method
 * returns early when refused, with getters giving null or false. init prints SDK info and sets
 * tags through ReportKeeper before initializing QHStatAgent, and the onEvent overloads refresh
 * those tags on every call. When QHConfigProxy.sbUseSeq is on, the onEvent overloads without a
 * group name stamp each event with the next number from QHConfigProxy.getSeq under
 * QHConfigProxy.SEQ_KEY. The group-name, status, push, download and page calls carry no number.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.social.PlatformData;

import java.util.HashMap;

/**
 * @hide
 */

public class QHStatAgentProxy {
    public static void setUploadFailed(final boolean filed) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHStatAgent.setUploadFailed(filed);
    }

    /**
     * Synchronized on the class, so concurrent init calls run one after another. Tags are set
     * before QHStatAgent.init runs.
     */
    public static synchronized void init(Context context) {
        if (ReportKeeper.refuse()) {
            return;
        }
        ReportKeeper.printSdkInfo();
        ReportKeeper.setTags(context);
        QHStatAgent.init(context);
    }

    /**
     * Returns null when refused, so callers must null-check before using the agent.
     */
    public static QHStatAgent getQHStatAgent() {
        if (ReportKeeper.refuse()) {
            return null;
        }
        return QHStatAgent.getQHStatAgent();
    }

    public static void onError(Context mContext) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHStatAgent.onError(mContext);
    }

    public static void onError(Context mContext, String error) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHStatAgent.onError(mContext, error);
    }

    public static void onError(Context mContext, String eventID, String error) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHStatAgent.onError(mContext, eventID, error);
    }

    /**
     * 社交事件统计
     */
    public static void onSocialEvent(Context mContext, PlatformData mPlatformData) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHStatAgent.onSocialEvent(mContext, mPlatformData);
    }

    /**
     * With numbering on, a new map holding only the sequence entry is built and the attribute
     * overload of QHStatAgent.onEvent is used instead. For example, with snSeq at 300 the event
     * carries "300" and the counter moves to 301.
     */
    public static void onEvent(Context mContext, String eventID) {
        if (ReportKeeper.refuse()) {
            return;
        }
        ReportKeeper.setTags(mContext);
        if (QHConfigProxy.sbUseSeq) {
            HashMap<String, String> event = new HashMap<String, String>();
            event.put(QHConfigProxy.SEQ_KEY, "" + QHConfigProxy.getSeq(mContext));
            QHStatAgent.onEvent(mContext, eventID, event);
        } else {
            QHStatAgent.onEvent(mContext, eventID);
        }
    }

    /**
     * Same as the one-id overload, but the count acc is forwarded on both paths.
     */
    public static void onEvent(Context mContext, String eventID, int acc) {
        if (ReportKeeper.refuse()) {
            return;
        }
        ReportKeeper.setTags(mContext);
        if (QHConfigProxy.sbUseSeq) {
            HashMap<String, String> event = new HashMap<String, String>();
            event.put(QHConfigProxy.SEQ_KEY, "" + QHConfigProxy.getSeq(mContext));
            QHStatAgent.onEvent(mContext, eventID, event, acc);
        } else {
            QHStatAgent.onEvent(mContext, eventID, acc);
        }
    }

    /**
     * Events with a group name skip sequence numbering even when it is on.
     */
    public static void onEvent(Context mContext, String groupName, String eventID, int acc) {
        if (ReportKeeper.refuse()) {
            return;
        }
        ReportKeeper.setTags(mContext);
        QHStatAgent.onEvent(mContext, groupName, eventID, acc);
    }

    public static void onEvent(Context mContext, String groupName, String eventID, int acc,
                               QHStatAgent.DataUploadLevel uploadLevel, QHStatAgent.SamplingPlan samplingPlan) {
        if (ReportKeeper.refuse()) {
            return;
        }
        ReportKeeper.setTags(mContext);
        QHStatAgent.onEvent(mContext, groupName, eventID, acc, uploadLevel, samplingPlan);
    }

    /**
     * The sequence entry is put into the caller's own map, so the map is changed after the call,
     * and a reused map has that entry overwritten each time. With numbering on, a null map throws
     * NullPointerException here.
     */
    public static void onEvent(Context mContext, String eventID, HashMap
            attributes) {
        if (ReportKeeper.refuse()) {
            return;
        }
        ReportKeeper.setTags(mContext);
        if (QHConfigProxy.sbUseSeq) {
            attributes.put(QHConfigProxy.SEQ_KEY, "" + QHConfigProxy.getSeq(mContext));
        }
        QHStatAgent.onEvent(mContext, eventID, attributes);
    }

    /**
     * Same in-place stamping as the map overload above, with the count acc forwarded as well.
     */
    public static void onEvent(Context mContext, String eventID, HashMap
            attributes, int acc) {
        if (ReportKeeper.refuse()) {
            return;
        }
        ReportKeeper.setTags(mContext);
        if (QHConfigProxy.sbUseSeq) {
            attributes.put(QHConfigProxy.SEQ_KEY, "" + QHConfigProxy.getSeq(mContext));
        }
        QHStatAgent.onEvent(mContext, eventID, attributes, acc);
    }

    /**
     * Stamps the caller's map in place like the other map overloads, then passes the upload level
     * and sampling plan through unchanged.
     */
    public static void onEvent(Context mContext, String eventID, HashMap
            attributes, int acc, QHStatAgent.DataUploadLevel uploadLevel, QHStatAgent.SamplingPlan samplingPlan) {
        if (ReportKeeper.refuse()) {
            return;
        }
        ReportKeeper.setTags(mContext);
        if (QHConfigProxy.sbUseSeq) {
            attributes.put(QHConfigProxy.SEQ_KEY, "" + QHConfigProxy.getSeq(mContext));
        }
        QHStatAgent.onEvent(mContext, eventID, attributes, acc, uploadLevel, samplingPlan);
    }

    /**
     * Also stamps the map in place; the A/B tag id and variant tag are forwarded as given.
     */
    public static void onEvent(Context mContext, String eventID, HashMap
            attributes, int acc, QHStatAgent.DataUploadLevel uploadLevel, QHStatAgent.SamplingPlan samplingPlan, String
                                       abTestTagId, AbTestTag variantTag) {
        if (ReportKeeper.refuse()) {
            return;
        }
        ReportKeeper.setTags(mContext);
        if (QHConfigProxy.sbUseSeq) {
            attributes.put(QHConfigProxy.SEQ_KEY, "" + QHConfigProxy.getSeq(mContext));
        }
        QHStatAgent.onEvent(mContext, eventID, attributes, acc, uploadLevel, samplingPlan,
                abTestTagId, variantTag);
    }

    /**
     * Status events neither refresh tags through ReportKeeper.setTags nor take a sequence number.
     */
    public static void onStatusEvent(Context mContext, String groupName, int statusId) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHStatAgent.onStatusEvent(mContext, groupName, statusId);
    }

    public static void onStatusEvent(Context mContext, String groupName, String eventID, int
            statusId) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHStatAgent.onStatusEvent(mContext, groupName, eventID, statusId);
    }

    public static void onStatusEvent(Context mContext, String groupName, String eventID, int
            statusId, QHStatAgent.SamplingPlan mSamplingPlan, String abTestTagId, AbTestTag variantTag) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHStatAgent.onStatusEvent(mContext, groupName, eventID, statusId, mSamplingPlan,
                abTestTagId, variantTag);
    }


    public static void onPushEvent(Context mContext, String pushId, long pushTaskId) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHStatAgent.onPushEvent(mContext, pushId, pushTaskId);
    }


    public static void onPushEvent(Context mContext, String pushId, long pushTaskId, String
            pushResult) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHStatAgent.onPushEvent(mContext, pushId, pushTaskId, pushResult);
    }

    /**
     * Every download detail is passed through unchanged; no tags are refreshed and no sequence
     * number is added.
     */
    public static void onDownEvent(Context mContext, String appkey, long downTime, String
            networkType, String downFrom, String downTo, String downAppName, String pushFlag,
                                   QHStatAgent.DataUploadLevel
            uploadLevel, QHStatAgent.SamplingPlan mSamplingPlan) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHStatAgent.onDownEvent(mContext, appkey, downTime, networkType, downFrom, downTo,
                downAppName, pushFlag, uploadLevel, mSamplingPlan);
    }

    /**
     * Pause, resume and page calls forward without refreshing tags, unlike onEvent.
     */
    public static void onPause(Context mContext) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHStatAgent.onPause(mContext);
    }


    public static void onResume(Context mContext) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHStatAgent.onResume(mContext);
    }


    public static void onPageStart(Context mContext, String pageName) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHStatAgent.onPageStart(mContext, pageName);
    }


    public static void onPageEnd(Context mContext, String pageName) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHStatAgent.onPageEnd(mContext, pageName);
    }

    public static void onPageEnd(Context mContext, String activityName, String exitWay) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHStatAgent.onPageEnd(mContext, activityName, exitWay);
    }


    public static void onPageEnd(Context mContext, String activityName, String exitWay, String
            eventID, AbTestTag abTestTag) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHStatAgent.onPageEnd(mContext, activityName, exitWay, eventID, abTestTag);
    }


    /**
     * When refused, this call does nothing and QHStatAgent.upload is not reached.
     */
    public static void upload(Context mContext) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHStatAgent.upload(mContext);
    }

    public static void setDefaultReportPolicy(Context context, int policy) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHStatAgent.setDefaultReportPolicy(context, policy);
    }

    /**
     * A logging change needs both the refuse check to pass and ReportKeeper.allowLogging() to be
     * true; otherwise the request is dropped without notice.
     */
    public static void setLoggingEnabled(boolean enable) {
        if (ReportKeeper.refuse()) {
            return;
        }
        if (ReportKeeper.allowLogging())
            QHStatAgent.setLoggingEnabled(enable);
    }

    /**
     * Reports false when refused, whatever the agent's own setting is.
     */
    public static boolean isLoggingEnabled() {
        if (ReportKeeper.refuse()) {
            return false;
        }
        return QHStatAgent.isLoggingEnabled();
    }

    public static void setUserId(Context context, String userId) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHStatAgent.setUserId(context, userId);
    }

    public static void setChannel(Context context, String channel) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHStatAgent.setChannel(context, channel);
    }

    /**
     * Returns null, not an empty string, when refused.
     */
    public static String getChannel(Context context) {
        if (ReportKeeper.refuse()) {
            return null;
        }
        return QHStatAgent.getChannel(context);
    }

    public static void openActivityDurationTrack(Context context, boolean allow) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHStatAgent.openActivityDurationTrack(context, allow);
    }

    public static void survivalFeedback(Context context) {
        if (ReportKeeper.refuse()) {
            return;
        }
        QHStatAgent.survivalFeedback(context);
    }
}
