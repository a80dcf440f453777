/*
 * Stores statistics events in local per-policy event databases and triggers their upload.
 * dispatchEvent drops events at or below the configured priority threshold, then either handles
 * them on the caller thread or appends them to a shared queue that a looper thread, started in
 * onStartUp, drains. mQueueLock guards the queue, the handler reference and the first-event flag.
 * handleEvent maps the report policy to a database name and a target way, and handleSend stores
 * the event via pushToDb. When the needed network is up, handleSend records the send time in the
 * "stat" preferences and asks EventReporter to upload. onStartUp must run before events are
 * handled, because isSentToday unboxes the last-send time it loads.
 */
package com.qihoo360.launcher.stat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计事件的分发控制。
 */
public final class EventDispatcher {
    private static final String TAG = "stat.EventDispatcher";

    /**
     * Preference key in the "stat" file holding the last send time in milliseconds;
     * EventReportAlarm reads the same key to plan its alarms.
     */
    private static final String LAST_SEND_TIME = "l";

    private final EventStorage mEventStorage;

    private final EventReporter mEventReporter;

    private final HwInfoService mHwInfoService;

    private final Context mContext;

    /**
     * Guards mQueue, mHandler and mFirst, which are touched by callers of dispatchEvent and by the
     * worker looper thread.
     */
    private final Object mQueueLock = new Object();

    /**
     * Pending asynchronous events. The handler swaps in a fresh list instead of clearing this one,
     * so producers can keep adding while a batch is processed.
     */
    private ArrayList<Object> mQueue = new ArrayList<Object>();

    /**
     * True until the first handleEvent call; for report policy 3 only that first event may be sent
     * over any network.
     */
    private boolean mFirst = true;

    /**
     * Boxed and null until onStartUp loads it; handleSend updates it on every upload request.
     */
    private Long mLastSendTime = null;

    /**
     * Created on the worker thread and null until that thread publishes it; events queued earlier
     * wait in mQueue.
     */
    private MainHandler mHandler;

    /**
     * 构造函数。
     */
    public EventDispatcher(Context context) {
        mEventStorage = new EventStorage(context);
        mEventReporter = new EventReporter(context);
        mHwInfoService = new HwInfoService(context);
        mContext = context;
    }

    /**
     * 启动事件分发控制。
     */
    public void onStartUp() {
        // Loading the persisted value lets isSentToday see sends made by earlier runs; 0 means
        // nothing was ever sent.
        mLastSendTime = mContext.getSharedPreferences("stat", Context.MODE_PRIVATE)
                .getLong(LAST_SEND_TIME, 0L);
        mHwInfoService.onStartUp();

        (new Thread() {
            public void run() {
                Looper.prepare();
                MainHandler handler = new MainHandler();
                // The handler is published and the queue checked under one lock, so an event added
                // while the thread starts is never stranded. Either addEventInQueue sees the
                // handler and posts message 1, or this check sees the event.
                synchronized (mQueueLock) {
                    mHandler = handler;
                    if (mQueue.size() > 0) {
                        mHandler.sendEmptyMessage(1);
                    }
                }
                // Blocks this thread until onShutdown quits the looper.
                Looper.loop();
            }
        }).start();

        mEventReporter.onStartUp();
    }

    /**
     * 关闭事件分发控制.
     */
    public void onShutdown() {
        mEventReporter.onShutdown();

        if (mHandler != null) {
            // Quitting ends the worker thread's loop; a drain message still pending at that moment
            // is discarded.
            mHandler.getLooper().quit();
        }

        mHwInfoService.onShutdown();
    }

    /**
     * 投递统计事件。
     */
    public boolean dispatchEvent(Event event, boolean asyn) {
        // The threshold is read on every dispatch, so a config change applies at once. With
        // threshold 2, a priority-2 event is dropped and a priority-3 event passes.
        int eventUploadPriorityThreshold = EventConfig.getEventUploadPriorityThreshold(mContext);

        // 如果统计事件的优先级降低于当前所设置的优先级阀值，直接Drop掉
        if (event.getPriority() <= eventUploadPriorityThreshold) {
            return false;
        }

        // The asynchronous path returns true as soon as the event is queued, whatever storage does
        // later; the synchronous path returns the storage result.
        return asyn ? addEventInQueue(event) : handleEvent(event);
    }

    /**
     * 添加统计事件到队列中.
     */
    private boolean addEventInQueue(Object event) {
        synchronized (mQueueLock) {
            // Every add posts message 1, so several messages may arrive for one batch; later ones
            // drain an empty list and do nothing.
            mQueue.add(event);

            if (mQueue.size() > 0 && mHandler != null) {
                mHandler.sendEmptyMessage(1);
            }
        }
        return true;
    }

    /**
     * 处理统计事件.
     */
    private boolean handleEvent(Event event) {
        boolean sent = false;
        // Read-and-clear of the first-event flag. It is done under the queue lock, since handleEvent
        // runs both on the caller thread (synchronous dispatch) and on the handler thread.
        boolean first;
        synchronized (mQueueLock) {
            first = mFirst;

            mFirst = false;
        }

        // Policy 3 goes to "o" and may use any network only for the first event, otherwise Wi-Fi
        // only. Policy 4 goes to "o" with any network until a send happens today, then Wi-Fi.
        // Policy 2 goes to "w" on Wi-Fi, 0 to "r" on any network, and 1 to "o" on Wi-Fi. Other
        // values are not stored and return false.
        if (3 == event.getReportPolicy()) {
            sent = first ? handleSend(event, "o", 1) : handleSend(event, "o", 0);
        } else if (4 == event.getReportPolicy()) {
            sent = isSentToday() ? handleSend(event, "o", 0) : handleSend(event, "o", 1);
        } else if (2 == event.getReportPolicy()) {
            sent = handleSend(event, "w", 0);
        } else if (event.getReportPolicy() == 0) {
            sent = handleSend(event, "r", 1);
        } else if (1 == event.getReportPolicy()) {
            sent = handleSend(event, "o", 0);
        }

        return sent;
    }

    /**
     * 判断是否已经发送过统计数据。
     */
    private boolean isSentToday() {
        boolean sent = false;

        // Zero means never sent, so the answer stays false.
        if (mLastSendTime != 0L) {
            Calendar pre = Calendar.getInstance();
            pre.setTimeInMillis(mLastSendTime);

            Calendar now = Calendar.getInstance();
            // Compares calendar year, month and day in the default time zone. A send at 23:50
            // checked at 00:10 the next day gives false.
            if (now.get(Calendar.YEAR) == pre.get(Calendar.YEAR)
                    && now.get(Calendar.MONTH) == pre.get(Calendar.MONTH)
                    && now.get(Calendar.DATE) == pre.get(Calendar.DATE)) {
                sent = true;
            }
        }

        return sent;
    }

    /**
     * 将数据存于本地，如果网络可用，再发送统计数据。
     */
    private boolean handleSend(Event event, String dbName, int targetWay) {
        // The upload is attempted only after the event was stored, and the return value reflects
        // storage, not the upload.
        boolean ret = pushToDb(dbName, event);

        if (ret && ((targetWay == 1 && EventHelper.isNetworkAvailable(mContext)) // 有网络时直接发送
                || (targetWay == 0 && EventHelper.isWifiAvailable(mContext)))) { // wifi网络直接发送
            // The time is recorded when the upload is requested, before EventReporter is called.
            mLastSendTime = System.currentTimeMillis();

            SharedPreferences sp = mContext.getSharedPreferences("stat", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putLong(LAST_SEND_TIME, mLastSendTime);
            EventHelper.commitQuietly(ed);

            mEventReporter.handleSend(targetWay);
        }

        return ret;
    }

    /**
     * 将新的统计数值和老的统计数值相加。
     */
    private Number add(Number number, Number b) {
        // b is cast to the same class as number, so a type mismatch throws ClassCastException,
        // which pushToDb catches. Byte and Short sums are promoted to int and come back as
        // Integer: Byte 100 plus Byte 100 gives Integer 200. A null b yields null, and other
        // Number types are returned unchanged.
        if (b == null)
            number = null;
        else if (number instanceof Byte)
            number = ((Byte) number).byteValue() + ((Byte) b).byteValue();
        else if (number instanceof Short)
            number = ((Short) number).shortValue() + ((Short) b).shortValue();
        else if (number instanceof Integer)
            number = ((Integer) number).intValue() + ((Integer) b).intValue();
        else if (number instanceof Long)
            number = ((Long) number).longValue() + ((Long) b).longValue();
        else if (number instanceof Float)
            number = ((Float) number).floatValue() + ((Float) b).floatValue();
        else if (number instanceof Double)
            number = ((Double) number).doubleValue() + ((Double) b).doubleValue();
        else if (number instanceof java.math.BigInteger)
            number = ((java.math.BigInteger) number).add((java.math.BigInteger) b);
        else if (number instanceof java.math.BigDecimal)
            number = ((java.math.BigDecimal) number).add((java.math.BigDecimal) b);

        return number;
    }

    /**
     * 将统计事件保存到数据库。
     */
    private boolean pushToDb(String reportPolicyName, Event event) {
        // Any exception here, including parse and cast failures, ends in a return of false.
        try {
            // 加密Tag
            String tag = EncryptionUtil.encodeData(event.getTag());

            // 当有差分数据时先加密差分数据
            JSONObject newValue = null;
            String encodedValue = null;
            // For data policy 1, only a type-9 JSON value is prepared here, with each key passed
            // through EncryptionUtil.encodeData and values left as they are. Scalar values are
            // read later, inside the accumulation step.
            if (1 == event.getDataPolicy()) {
                if (9 == event.getDataType()) {
                    JSONObject oldValue;
                    if (event.getOriginalValue() != null) {
                        oldValue = (JSONObject) event.getOriginalValue();
                    } else {
                        oldValue = (JSONObject) decodeMsg(event.getDataType(), event.getEncodedValue());
                    }

                    newValue = new JSONObject();
                    Iterator<String> iter = oldValue.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        newValue.put(EncryptionUtil.encodeData(key), oldValue.get(key));
                    }
                }
            } else if (4 == event.getDataPolicy()) {
                // Policies 4 and 3 keep the plain string form; every other policy except 1 also
                // passes it through EncryptionUtil.encodeData.
                if (event.getOriginalValue() != null) {
                    encodedValue = encodeMsg(event.getDataType(), event.getOriginalValue());
                } else {
                    encodedValue = event.getEncodedValue();
                }
            } else if (3 == event.getDataPolicy()) {
                if (event.getOriginalValue() != null) {
                    encodedValue = encodeMsg(event.getDataType(), event.getOriginalValue());
                } else {
                    encodedValue = event.getEncodedValue();
                }
            } else {
                if (event.getOriginalValue() != null) {
                    encodedValue = EncryptionUtil.encodeData(encodeMsg(event.getDataType(), event.getOriginalValue()));
                } else {
                    encodedValue = EncryptionUtil.encodeData(event.getEncodedValue());
                }
            }

            // 写入到数据库
            String oldEncodedValue;
            String newEncodedValue;
            // One database per report-policy name. Its lock is held across the read-modify-write,
            // so handleEvent on the caller thread and on the worker thread cannot interleave on
            // the same database.
            EventDatabase eventDb = mEventStorage.getEventDb(reportPolicyName);
            eventDb.lock();
            try {
                // 数据库原数据
                if (1 != event.getDataPolicy()) {
                    // Policy 4 goes through merge and the others through add. Returning from
                    // inside the try still runs the finally block, so the lock is released.
                    if (4 == event.getDataPolicy()) {
                        return eventDb.merge(tag, event.getDataType(), event.getDataPolicy(), encodedValue,
                                event.getTime());
                    } else {
                        return eventDb.add(tag, event.getDataType(), event.getDataPolicy(), encodedValue, event.getTime());
                    }
                }

                // Policy 1 accumulates into the record keyed by encoded tag and event time; a null
                // result means there is no record yet.
                oldEncodedValue = eventDb.get(tag, event.getTime());
                if (oldEncodedValue == null) {
                    // 之前不存在这个Key
                    if (9 == event.getDataType()) {
                        // A new type-9 record stores the JSON whose keys were encoded above.
                        newEncodedValue = encodeMsg(event.getDataType(), newValue);
                    } else {
                        if (event.getEncodedValue() != null) {
                            newEncodedValue = event.getEncodedValue();
                        } else {
                            newEncodedValue = encodeMsg(event.getDataType(), event.getOriginalValue());
                        }
                    }

                    return eventDb.add(tag, event.getDataType(), event.getDataPolicy(), newEncodedValue,
                            event.getTime());
                } else {
                    // 累加数据
                    if (9 == event.getDataType()) {
                        // Sums per key. A stored {k:3} plus a new {k:2, m:1} becomes {k:5, m:1}.
                        JSONObject oldValue = (JSONObject) decodeMsg(event.getDataType(), oldEncodedValue);
                        JSONObject newValue1 = (JSONObject) newValue;

                        Iterator<String> iter = newValue1.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            Number data = (Number) newValue1.get(key);

                            if (oldValue.has(key)) {
                                oldValue.put(key, add((Number) oldValue.get(key), data));
                            } else {
                                oldValue.put(key, data);
                            }
                        }

                        newEncodedValue = encodeMsg(event.getDataType(), oldValue);
                    } else {
                        // Scalar accumulation: a stored type-2 "5" plus a new 3 is written back as
                        // "8".
                        Number oldValue = (Number) decodeMsg(event.getDataType(), oldEncodedValue);
                        Number newValue1;

                        if (event.getOriginalValue() != null) {
                            newValue1 = (Number) event.getOriginalValue();
                        } else {
                            newValue1 = (Number) decodeMsg(event.getDataType(), event.getEncodedValue());
                        }

                        oldValue = add(oldValue, newValue1);
                        newEncodedValue = encodeMsg(event.getDataType(), oldValue);
                    }
                }

                return eventDb.update(tag, newEncodedValue, event.getTime());
            } finally {
                eventDb.unlock();
            }
        } catch (Exception e) {
            // do nothing
        }

        return false;
    }

    /**
     * 将数据从字符串形式转化为具体的数据类型
     */
    private static Object decodeMsg(int type, String msg) throws JSONException {
        // Types 0 to 7 parse byte, short, int, long, float, double, BigInteger and BigDecimal.
        // Type 9 turns an empty string into an empty JSONObject, type 10 yields bytes in the
        // default charset, and any other type returns the string itself. A bad number throws
        // NumberFormatException.
        return // 字节数组
        (10 == type) ? msg.getBytes() :
                // JSONObject
                (9 == type) ? (msg.length() == 0) ? (new JSONObject()) : (new JSONObject(msg)) :
                        // byte
                        (type == 0) ? Byte.parseByte(msg) :
                                // short
                                (1 == type) ? Short.parseShort(msg) :
                                        // int
                                        (2 == type) ? Integer.parseInt(msg) :
                                                // long
                                                (3 == type) ? Long.parseLong(msg) :
                                                        // float
                                                        (4 == type) ? Float.parseFloat(msg) :
                                                                // double
                                                                (5 == type) ? Double.parseDouble(msg) :
                                                                        // BigInteger
                                                                        (6 == type) ? (new java.math.BigInteger(msg)) :
                                                                                // BigDecimal
                                                                                (7 == type) ? (new java.math.BigDecimal(
                                                                                        msg)) :
                                                                                        // string
                                                                                        msg;
    }

    /**
     * 将具体的数据类型转化为字符串形式
     */
    private static String encodeMsg(int type, Object msg) {
        // Inverse of decodeMsg: type 10 builds a String from the bytes in the default charset, and
        // every other type uses toString.
        return (10 == type) ? new String((byte[]) msg) : msg.toString();
    }

    /**
     * Runs on the worker looper thread and processes the events queued by addEventInQueue.
     */
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            ArrayList<Object> queue;
            synchronized (mQueueLock) {
                // The list is swapped under the lock but processed outside it, so dispatchers are
                // not blocked during database work; non-Event entries are skipped.
                queue = mQueue;
                mQueue = new ArrayList<Object>();
            }

            int N = queue.size();
            for (int i = 0; i < N; i++) {
                Object event = queue.get(i);
                if (event instanceof Event) {
                    handleEvent((Event) event);
                }
            }
        }
    };
}
