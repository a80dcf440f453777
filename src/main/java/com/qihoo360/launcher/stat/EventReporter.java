/*
 * Uploads stored statistics events from a dedicated worker thread. onStartUp must run first,
 * because it creates the thread and the handler that handleSend posts to, and onShutdown quits
 * that thread's looper. Each send message reaches sendDb(int), which applies a minimum interval
 * and a network check and then sends one dumped batch from the realtime and offline databases,
 * plus the wifi database when Wi-Fi is up. Uploader packs a zipped header block and the zipped
 * event JSON into one length-prefixed POST body. A failed upload schedules a delayed resend while
 * the failure count, shared across databases, stays below three.
 */
package com.qihoo360.launcher.stat;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class EventReporter {
    private static final String TAG = "stat.EventReporter";
    
    private static final int MSG_SEND = 0;
    
    /**
     * 600 * 1000 ms is ten minutes between a failed upload and its resend.
     */
    private static final long DELAY_RESEND_MILLIS = 600 * 1000;
    /**
     * Resends are scheduled only while mSendTimes is below this value, so the third consecutive
     * failure stops scheduling until handleSend resets the count.
     */
    private static final int RE_SEND_TIMES_MAX = 3;
    
    /**
     * Passed to dumpJSON, and each database gets one dump per send.
     */
    private static final int DUMP_BATCH_SIZE = 1000;
    
    private final Context mContext;
    private final EventStorage mEventStorage;
    private final Uploader mUploader;
    private final EventReportAlarm mEventReportAlarm;
    
    /**
     * Null until onStartUp runs, so handleSend and onShutdown must come after it; volatile so that
     * callers on other threads see the handler once it is assigned.
     */
    private volatile MainHandler mHandler;
    
    /**
     * Null means nothing has been attempted yet, which sendDb(int) treats as no interval to wait
     * out.
     */
    private Long mLastSendTime = null;
    /**
     * Consecutive failed uploads, counted across all databases: a success on any database resets
     * it to zero.
     */
    private int mSendTimes = 0;
    
    public EventReporter(Context context) {
        mContext = context;
        mEventStorage = new EventStorage(mContext);
        mUploader = new Uploader(mContext);
        mEventReportAlarm = new EventReportAlarm(this, mContext);
    }

    /**
     * mHandler is assigned here, on the new thread's looper, before this method returns, so
     * handleSend and onShutdown can use it once startup has run.
     */
    public void onStartUp() {
        // start work thread
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        // HandlerThread.getLooper blocks until the new thread has prepared its looper, so the
        // handler is bound to the worker thread and never to the caller's thread.
        mHandler = new MainHandler(thread.getLooper());
        
        mEventReportAlarm.onStartUp();
    }
    
    public void onShutdown() {
        mEventReportAlarm.onShutdown();
        
        // Quitting the looper ends the worker thread and drops any queued sends, including pending
        // delayed resends.
        mHandler.getLooper().quit();
    }
    
    /**
     * Resets the failure count and removes every queued send, including delayed resends, before
     * posting one immediate send, so at most one send is pending after this call. The network mode
     * travels in arg1.
     */
    public void handleSend(int targetWay) {
        mSendTimes = 0;
        mHandler.removeMessages(MSG_SEND);
        
        Message msg = EventHelper.createMessage(mHandler, MSG_SEND, null, null);
        msg.arg1 = targetWay;
        mHandler.sendMessage(msg);
    }
    
    /**
     * Sends one batch from the named database while holding its lock, so the dump, the upload and
     * the clear cannot interleave with other users of the same EventDatabase instance. Rows are
     * cleared up to the dump's max row id only after a successful upload, so a failed upload
     * leaves them for the next attempt. An empty database or a null dump returns early, and the
     * finally block still unlocks.
     */
    private void sendDb(String dbName, int targetWay) {
        EventDatabase db = mEventStorage.getEventDb(dbName);
        
        // nothing to send
        if (db.isEmpty()) {
            return;
        }
        
        // lock
        db.lock();
        
        try {
            // dump
            EventDatabase.DumpResult dumpResult = null;
            dumpResult = db.dumpJSON(DUMP_BATCH_SIZE);
            if (dumpResult == null) {
                return;
            }
            
            // upload
            boolean ok = mUploader.tryUpload(dumpResult.getData());
            
            // do as result
            if (!ok) {
                mSendTimes++;
            } else {
                mSendTimes = 0;
            }
            
            if (ok) {
                db.clear(dumpResult.getMaxRowId());
            } else if (mSendTimes < RE_SEND_TIMES_MAX) {
                Message msg = EventHelper.createMessage(mHandler, MSG_SEND, null, null);
                msg.arg1 = targetWay;
                mHandler.sendMessageDelayed(msg, DELAY_RESEND_MILLIS);
            }
        } finally {
            // unlock
            db.unlock();
        }
    }
    
    /**
     * Runs on the worker thread for every send message. The last send time is recorded before the
     * network check, so an attempt that finds no usable network still restarts the minimum
     * interval. Example: with a 60000 ms interval, a message 30000 ms after the previous attempt
     * returns at once.
     */
    private void sendDb(int targetWay) {
        long now = System.currentTimeMillis();
        long lastSendInterval = (mLastSendTime == null) ? -1 : now - mLastSendTime;
        
        // min interval
        if (lastSendInterval >= 0 && lastSendInterval < EventConfig.getEventUploadMinSendInterval(mContext)) {
            return;
        }
        
        mLastSendTime = now;
        
        // network: 0 requires wifi, 1 accepts any network
        if (!(targetWay == 0 && EventHelper.isWifiAvailable(mContext))
                && !(targetWay == 1 && EventHelper.isNetworkAvailable(mContext))) {
            return;
        }
        
        sendDb(EventStorage.REALTIME_DB, targetWay);
        sendDb(EventStorage.OFFLINE_DB, targetWay);
        // The wifi database depends only on Wi-Fi being up now, not on targetWay, so with
        // targetWay 1 on mobile data it is skipped.
        if (EventHelper.isWifiAvailable(mContext)) {
            sendDb(EventStorage.WIFI_DB, targetWay);
        }
    }
    
    /**
     * Builds and posts one upload body. It fails fast, returning false, when the token or the
     * report URL is missing or blank, or when header building or zipping throws.
     */
    private class Uploader {
        private final TokenManager mTokenManager;
        private final Context mContext;
        
        private static final String DATA_KEY = "c";
        /**
         * Shares the value of DATA_KEY without clashing, because DATA_KEY is written into the
         * outer header object and this key into the inner encoded one.
         */
        private static final String TIMEZONE_KEY = "c";
        private static final String TIME_KEY = "d";
        private static final String LC_KEY = "g";
        
        public Uploader(Context context) {
            mTokenManager = TokenManager.getInstance(context);
            mContext = context;
        }
        
        public boolean tryUpload(String content) {
            // valid token
            String token = mTokenManager.getAndReportToken();
            if (token == null || token.trim().length() == 0) {
                return false;
            }
            
            // upload url
            String url = EventConfig.getReportDataUrl(mContext);
            if (url == null || url.trim().length() == 0) {
                return false;
            }
            
            // content
            List<Pair<String, byte[]>> file = new ArrayList<Pair<String, byte[]>>();
            
            JSONObject httpHeaders = new JSONObject();
            
            try {
                addHeaders(httpHeaders);
            } catch (JSONException e) {
                return false;
            }
            
            try {
                byte[] httpHeadersData = EventHelper.zipContent(httpHeaders.toString());
                byte[] logData = EventHelper.zipContent(content);
                
                // Layout: 4-byte big-endian header length, header bytes, log bytes. Example: a
                // 100-byte zipped header gives the prefix 00 00 00 64, the header at offsets 4 to
                // 103, and the log from offset 104.
                byte[] postData = new byte[4 + httpHeadersData.length + logData.length];
                System.arraycopy(intToByteArray(httpHeadersData.length), 0, postData, 0, 4);
                System.arraycopy(httpHeadersData, 0, postData, 4, httpHeadersData.length);
                System.arraycopy(logData, 0, postData, 4 + httpHeadersData.length, logData.length);
                
                // One file and no form data make HttpPostHelper send these bytes as the raw
                // request body instead of multipart.
                file.add(new Pair<String, byte[]>("data", postData));
            } catch (Exception e) {
                return false;
            }
            
            // request
            HttpPostHelper httpPostHelper = new HttpPostHelper(mContext, url, "statclient", "statclient");
            // The result is true only for an HTTP 200 response; any exception inside the request
            // also yields false.
            return httpPostHelper.requestHttpPost(null, file);
        }

        @SuppressWarnings("unused")
        private void addHeader(HttpPostHelper httpPostHelper, String key, String value) {
            httpPostHelper.addHeader(key, EncryptionUtil.encodeData(value));
        }
        
        /**
         * The inner object holds the time in seconds and the value from EventConfig.getLc, plus
         * the timezone ID only when its raw offset differs from DEFAULT_TIMEZONE. It is
         * serialized, encoded with EncryptionUtil and stored as one string in the outer object.
         */
        private void addHeaders(JSONObject httpHeaders) throws JSONException {
            JSONObject encryptionHeaders = new JSONObject();

            Calendar c = Calendar.getInstance();
            if (c.getTimeZone().getRawOffset() != EventHelper.DEFAULT_TIMEZONE.getRawOffset()) {
                encryptionHeaders.put(TIMEZONE_KEY, c.getTimeZone().getID());
            }
            encryptionHeaders.put(TIME_KEY, EventHelper.milliSecToSec(c.getTimeInMillis()));
            encryptionHeaders.put(LC_KEY, EventConfig.getLc(mContext));
            
            httpHeaders.put(DATA_KEY, EncryptionUtil.encodeData(encryptionHeaders.toString()));
        }
        
        /**
         * Big-endian encoding, most significant byte first. Example: 300 becomes 00 00 01 2C.
         */
        private byte[] intToByteArray(int value) {
            byte[] ret = new byte[4];
            
            ret[3] = (byte) (value & 0xff);
            ret[2] = (byte) ((value >> 8) & 0xff);
            ret[1] = (byte) ((value >> 16) & 0xff);
            ret[0] = (byte) ((value >> 24) & 0xff);
            
            return ret;
        }
    }
    
    private class MainHandler extends Handler {
        MainHandler(Looper looper) {
            super(looper);
        }

        /**
         * Exceptions from a send are dropped, so the worker looper keeps running and later
         * messages are still handled.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_SEND:
                        sendDb(msg.arg1);
                        break;
                }
            } catch (Exception e) {
            }
        }
    }
}
