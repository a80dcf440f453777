package com.qihoo360.launcher.stat;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Configuration for event reporting.
 */
public final class EventConfig {
    
    public static final String USERAGENT = "qihoo";
    
    /**
     * 5 minutes in milliseconds, which is 300000.
     */
    private static final long DEFAULT_EVENT_UPLOAD_MIN_SEND_INTERVAL = 5 * 60 * 1000;
    
    private static final int DEFAULT_EVENT_UPLOAD_PRIORITY_THRESHOLD = 0;
    
    private static final double DEFAULT_MAX_DB_SIZE_PERCENT = 0.1;
    
    private static final long DEFAULT_MAX_DB_SIZE = 10 * 1024 * 1024;
    
    private static final long DEFAULT_MIN_DB_SIZE = 1 * 1024 * 1024;
    
    private static String lc;
    
    private static long maxDbSize = DEFAULT_MAX_DB_SIZE;
    
    private static Double oldMaxDbSizePercent = null;
    
    private static String reportBaseUrl = null;

    /**
     * Set the lc strategy: 0 reads the lc from assets, 1 from the manifest,
     * any other value clears it.
     * 
     * @param context the context.
     * @param strategy the strategy you use.
     */
    public static void setLcStrategy(Context context, int strategy) {
        if (0 == strategy) {
            lc = EventHelper.getLcFromAssets(context);
        } else if (1 == strategy) {
            lc = EventHelper.getLcFromManifest(context);
        } else {
            lc = null;
        }
    }
    
    /**
     * Get the lc for this product, or an empty string if none is set.
     */
    public static String getLc(Context context) {
        // Null and empty are both returned as "", so callers never receive null.
        if (lc == null || lc.length() == 0) {
            return "";
        }
        return lc;
    }
    
    /**
     * Sets the base url for report.
     */
    public static void setReportBaseUrl(String baseUrl) {
        EventConfig.reportBaseUrl = baseUrl;
    }
    
    /**
     * Get the report data url, or null if no base url is set.
     */
    public static String getReportDataUrl(Context context) {
        if (reportBaseUrl == null) {
            return null;
        }
        // The suffix is appended as is, so a base url that ends in "/" produces "//data".
        return new StringBuilder(reportBaseUrl).append("/data").toString();
    }
    
    /**
     * Get the report token url, or null if no base url is set.
     */
    public static String getReportTokenUrl(Context context) {
        if (reportBaseUrl == null) {
            return null;
        }
        return new StringBuilder(reportBaseUrl).append("/tokens").toString();
    }
    
    /** 
     * 取得事件记录的最大数据库空间大小 
     */  
    public static long getMaxDbSize(Context context) {
    	
    	double maxDbSizePercent = DEFAULT_MAX_DB_SIZE_PERCENT;

        if (oldMaxDbSizePercent == null || !oldMaxDbSizePercent.equals(maxDbSizePercent)) {
        	File root = Environment.getDataDirectory();
            StatFs sf = new StatFs(root.getPath());
            // Both values are held as long, so blockSize * availCount is computed in long and does
            // not overflow int on large partitions.
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            // The limit is 10% of free space, capped at 10 MiB and then raised to at least 1 MiB.
            // The last step can lower it again to a third of free space, below 1 MiB. Example:
            // 200,000,000 bytes free gives 20,000,000, then 10,485,760. 2,097,152 bytes free gives
            // 209,715, then 1,048,576, then 699,050.
            maxDbSize = (long) Math.min(DEFAULT_MAX_DB_SIZE, blockSize * availCount * maxDbSizePercent);
            maxDbSize = Math.max(maxDbSize, DEFAULT_MIN_DB_SIZE);
            
            // 达到硬盘可用空间33%
            maxDbSize = Math.min(maxDbSize, (long) (blockSize * availCount / 3.0));
        }

        return maxDbSize;
    }

    /**
     * Get the priority threshold for uploading {@link Event}s.
     */
    public static int getEventUploadPriorityThreshold(Context context) {
        return DEFAULT_EVENT_UPLOAD_PRIORITY_THRESHOLD;
    }

    /**
     * Get the minimum time interval between sending {@link Event}s to the network.
     */
    public static long getEventUploadMinSendInterval(Context context) {
        return DEFAULT_EVENT_UPLOAD_MIN_SEND_INTERVAL;
    }

}
