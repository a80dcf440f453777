/*
 * Lazily creates one EventDatabase per name and caches it. Callers asking for the same name share
 * a single instance, and with it that instance's lock.
 */
package com.qihoo360.launcher.stat;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

final class EventStorage {
    /**
     * Names that EventReporter passes to getEventDb for the three upload queues.
     */
    public static final String REALTIME_DB = "r";
    public static final String OFFLINE_DB = "o";
    public static final String WIFI_DB = "w";

    public static final String PREFERENCE_NAME = "stat";
    
    private final Context mContext;
    private final Map<String, EventDatabase> mDbs;
    
    public EventStorage(Context context) {
        mContext = context;
        mDbs = new HashMap<String, EventDatabase>();
    }
    
    /**
     * The first request for a name creates the database; later requests return the cached
     * instance.
     */
    public EventDatabase getEventDb(String reportPolicy) {
        EventDatabase ret;
        
        if (mDbs.containsKey(reportPolicy)) {
            ret = mDbs.get(reportPolicy);
        } else {
            ret = new EventDatabase(mContext, reportPolicy);
            mDbs.put(reportPolicy, ret);
        }
        
        return ret;
    }
}
