package com.qihoo360.launcher.stat;

import android.content.Context;
import android.util.Log;

/**
 * Process-wide entry point for reporting events. It checks the arguments, builds the tag and the
 * Event, and passes the Event to a dispatcher that it creates lazily.
 */
public class EventAgent {
    private static final String TAG = "stat.EventAgent";
    
    private static volatile EventAgent sEventAgent;
    
    private Context mContext;
    
    private EventDispatcher mEventDispatcher;
    
    /**
     * Report policy used by overloads that take none. setReportPolicy can set it to null, and
     * those overloads then fall back to 1 rather than 3.
     */
    private Integer mReportPolicy = 3;
    
    /**
     * Get the global instance of EventAgent.
     */
    public static EventAgent getInstance(Context context) {
        // Every call takes the class lock. Only the first caller's context is used, and later
        // contexts are ignored.
        synchronized (EventAgent.class) {
            if (sEventAgent == null) {
                sEventAgent = new EventAgent(context);
            }
        }
        return sEventAgent;
    }
    
    private EventAgent(Context context) {
        // Only the application context is kept, so the long-lived singleton does not hold on to a
        // shorter-lived context.
        mContext = context.getApplicationContext();
    }
    
    /**
     * Report the event.
     * 
     * @param key A unique key for the event. Cannot be null or empty.
     * @param value the value of the event.
     * @return True if report the event successfully. False otherwise.
     */
    public boolean reportEvent(String key, Number value) {
        // Java picks the more specific (String, int, Number) overload here, so this 1 is the
        // report policy. The data policy also becomes 1 there, and mReportPolicy is not consulted.
        return reportEvent(key, 1, value);
    }
    
    /**
     * Report the event with its value wrapped under a content key.
     * 
     * @param key A unique key for the event. Cannot be null or empty.
     * @param contentKey -- the content key for data classification.
     * @param contentValue -- the content value for the event.
     * @return True if report the event successfully. False otherwise.
     */
    public boolean reportEvent(String key, String contentKey, Number contentValue) {
        return reportEvent(key, 1, EventHelper.getJsonData(contentKey, contentValue));
    }
    
    /**
     * Report the event.
     * 
     * @param key A unique key for the event. Cannot be null or empty.
     * @param dataPolicy {@link StatConstant.DataPolicy}.
     * @param value the value of the event.
     * @return True if report the event successfully. False otherwise.
     */
    public boolean reportEvent(String key, int dataPolicy, Object value) {
        // A cleared global policy falls back to report policy 1.
        return reportEvent(key, dataPolicy, mReportPolicy == null ? 1 : mReportPolicy, value);
    }
    
    /**
     * 
     * report value
     * 
     * @param key A unique key for the event. Cannot be null or empty.
     * @param reportPolicy {@link StatConstant.ReportPolicy}.
     * @param value the value of the event.
     * @return True if report the event successfully. False otherwise.
     */
    public boolean reportEvent(String key, int reportPolicy, Number value) {
        // Number values always use data policy 1.
        return reportEvent(key, 1, reportPolicy, value);
    }
    
    /**
     * Report the event with its value wrapped under a content key.
     * 
     * @param key A unique key for the event. Cannot be null or empty.
     * @param reportPolicy {@link StatConstant.ReportPolicy}.
     * @param contentKey -- the content key for data classification.
     * @param contentValue -- the content value for the event.
     * @return True if report the event successfully. False otherwise.
     */
    public boolean reportEvent(String key, int reportPolicy, String contentKey, Number contentValue) {
        return reportEvent(key, 1, reportPolicy, EventHelper.getJsonData(contentKey, contentValue));
    }
    
    /**
     * Report the event.
     * 
     * @param key A unique key for the event. Cannot be null or empty.
     * @param dataPolicy {@link StatConstant.DataPolicy}.
     * @param reportPolicy {@link StatConstant.ReportPolicy}.
     * @param value the value of the event.
     * @return True if report the event successfully. False otherwise.
     */
    public boolean reportEvent(String key, int dataPolicy, int reportPolicy, Object value) {
        // When no priority is given, it defaults to 5, the middle of the 0 to 9 range.
        return reportEvent(key, dataPolicy, reportPolicy, 5, value);
    }
    
    /**
     * Report the event.
     * 
     * @param key A unique key for the event. Cannot be null or empty.
     * @param dataPolicy {@link StatConstant.DataPolicy}.
     * @param reportPolicy {@link StatConstant.ReportPolicy}.
     * @param priority -- the Event priority that ranges from 0 to 9 (the higher the number, 
     * the higher the priority).
     * @param value the value of the event.
     * @return True if report the event successfully. False otherwise.
     */
    public boolean reportEvent(String key, int dataPolicy, int reportPolicy, int priority, Object value) {
        // Internal events are tagged with this app's own package name.
        return doReportEvent(mContext.getPackageName(), key, dataPolicy, reportPolicy, priority, value);
    }
    
    /**
     * Report the external event.
     * 
     * @param packageName The package name the event is reported for.
     * @param key A unique key for the event. Cannot be null or empty.
     * @param value the value of the event.
     * @return True if report the event successfully. False otherwise.
     */
    public boolean reportExternalEvent(String packageName, String key, Number value) {
        // This resolves to the (String, String, int, Number) overload, so this 1 is the report
        // policy and mReportPolicy is not used.
        return reportExternalEvent(packageName, key, 1, value);
    }
    
    /**
     * Report the external event.
     * 
     * @param packageName The package name the event is reported for.
     * @param key A unique key for the event. Cannot be null or empty.
     * @param contentKey -- the content key for data classification.
     * @param contentValue -- the content value for the event.
     * @return True if report the event successfully. False otherwise.
     */
    public boolean reportExternalEvent(String packageName, String key, String contentKey, Number contentValue) {
        return reportExternalEvent(packageName, key, 1, EventHelper.getJsonData(contentKey, contentValue));
    }
    
    /**
     * Report the external event.
     * 
     * @param packageName The package name the event is reported for.
     * @param key A unique key for the event. Cannot be null or empty.
     * @param dataPolicy {@link StatConstant.DataPolicy}.
     * @param value the value of the event.
     * @return True if report the event successfully. False otherwise.
     */
    public boolean reportExternalEvent(String packageName, String key, int dataPolicy, Object value) {
        return reportExternalEvent(packageName, key, dataPolicy, mReportPolicy == null ? 1 : mReportPolicy, value);
    }
    
    /**
     * Report the external event.
     * 
     * @param packageName The package name the event is reported for.
     * @param key A unique key for the event. Cannot be null or empty.
     * @param reportPolicy {@link StatConstant.ReportPolicy}.
     * @param value the value of the event.
     * @return True if report the event successfully. False otherwise.
     */
    public boolean reportExternalEvent(String packageName, String key, int reportPolicy, Number value) {
        // Number values always use data policy 1.
        return reportExternalEvent(packageName, key, 1, reportPolicy, value);
    }
    
    /**
     * Report the external event.
     * 
     * @param packageName The package name the event is reported for.
     * @param key A unique key for the event. Cannot be null or empty.
     * @param reportPolicy {@link StatConstant.ReportPolicy}.
     * @param contentKey -- the content key for data classification.
     * @param contentValue -- the content value for the event.
     * @return True if report the event successfully. False otherwise.
     */
    public boolean reportExternalEvent(String packageName, String key, int reportPolicy, String contentKey, 
            Number contentValue) {
        return reportExternalEvent(packageName, key, 1, reportPolicy, 
                EventHelper.getJsonData(contentKey, contentValue));
    }
    
    /**
     * Report the external event.
     * 
     * @param packageName The package name the event is reported for.
     * @param key A unique key for the event. Cannot be null or empty.
     * @param dataPolicy {@link StatConstant.DataPolicy}.
     * @param reportPolicy {@link StatConstant.ReportPolicy}.
     * @param value the value of the event.
     * @return True if report the event successfully. False otherwise.
     */
    public boolean reportExternalEvent(String packageName, String key, int dataPolicy, int reportPolicy, Object value) {
        // When no priority is given, it defaults to 5.
        return reportExternalEvent(packageName, key, dataPolicy, reportPolicy, 5, value);
    }
    
    /**
     * Report the external event.
     * 
     * @param packageName The package name the event is reported for.
     * @param key A unique key for the event. Cannot be null or empty.
     * @param dataPolicy {@link StatConstant.DataPolicy}.
     * @param reportPolicy {@link StatConstant.ReportPolicy}.
     * @param priority -- the Event priority that ranges from 0 to 9 (the higher the number, 
     * the higher the priority).
     * @param value the value of the event.
     * @return True if report the event successfully. False otherwise.
     */
    public boolean reportExternalEvent(String packageName, String key, int dataPolicy, int reportPolicy, int priority, Object value) {
        // The caller's package name goes into the tag, and its version is looked up on this
        // device.
        return doReportEvent(packageName, key, dataPolicy, reportPolicy, priority, value);
    }
    
    /**
     * Validates the arguments, builds the event and hands it to the dispatcher,
     * which is created and started on first use.
     * 
     * @return True if the event was dispatched successfully. False if any argument is invalid
     * or dispatching failed.
     */
    private boolean doReportEvent(String packageName, String key, int dataPolicy, int reportPolicy, int priority, Object value) {

        
        // The checks run in order. The first one that fails logs the problem and returns false,
        // and nothing is created or dispatched.
        if (key == null || key.length() == 0) {
            if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "Invalid key: " + key);
            return false;
        }
        
        if (!StatConstant.DataPolicy.contains(dataPolicy)) {
            if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "Invalid data policy: " + dataPolicy);
            return false;
        }
        
        if (!StatConstant.ReportPolicy.contains(reportPolicy)) {
            if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "Invalid report policy: " + reportPolicy);
            return false;
        }
        
        // Both bounds are inclusive, so 0 and 9 are accepted.
        if (priority < 0 || priority > 9) {
            if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "Invalid priority which should be in range [0-9].");
            return false;
        }
        
        if (value == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "Invalid value which should be required.");
            return false;
        }
        
        // The data type comes from the policy together with the value's runtime class. A
        // combination that is not supported gives a type outside DataType and is rejected.
        int dataType = StatConstant.DataType.getTypeFromValue(dataPolicy, value);
        if (!StatConstant.DataType.contains(dataType)) {
            if (Log.isLoggable(TAG, Log.ERROR)) 
                Log.e(TAG, "Invalid data type for data policy " + dataPolicy + 
                        ": " + value.getClass().getName());
            return false;
        }
        
        String tag = Event.getTag(mContext, packageName, key);

        // The dispatcher is created and started once, on the first event that passes validation.
        // Invalid events never create it.
        synchronized (this) {
            if (mEventDispatcher == null) {
                mEventDispatcher = new EventDispatcher(mContext);
                mEventDispatcher.onStartUp();
            }
        }
        
        // Only the original value is stored here, and the encoded value is left null.
        boolean success = mEventDispatcher.dispatchEvent(new Event(reportPolicy, dataType, dataPolicy, tag, 
                priority, value, null), true);

        return success;
    }
    
    /**
     * Sets the global report policy, it will take effect when the {@link #reportEvent} is called.
     * An invalid policy clears it.
     * 
     * @param reportPolicy {@link StatConstant.ReportPolicy}
     */
    public void setReportPolicy(int reportPolicy) {
        // An unknown policy sets the field to null instead of keeping the previous value.
        mReportPolicy = StatConstant.ReportPolicy.contains(reportPolicy) ? reportPolicy : null;
    }
    
    /**
     * Set the lc strategy: 0 reads the lc from assets, 1 from the manifest,
     * any other value clears it.
     */
    public void setLcStrategy(int lcStrategy) {
        EventConfig.setLcStrategy(mContext, lcStrategy);
    }
    
    /**
     * Set the base url for report.
     */
    public void setReportBaseUrl(String url) {
        EventConfig.setReportBaseUrl(url);
    }
}
