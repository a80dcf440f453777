/*
 * Sends a text message synchronously, blocking the caller until the platform reports the send
 * result by broadcast or a timeout passes. sendSync tries the addresses in order and stops at the
 * first OK. Each attempt builds a BlockSendTask, a FutureTask whose value is set by its own
 * SmsSentReceiver, which listens on an action made unique by a shared counter. The task registers
 * the receiver before sending and unregisters it once the wait ends. Outcomes map to the OK,
 * FAILED, TIMEOUT, CANCELED and EXCEPTION codes. One lazily created instance holds the application
 * context.
 */
package com.qihoo360.feichuan.feedback.common.http.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.SmsManager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

public class SMSHelper {
    private static final String TAG = "SMSHelper";

    /**
     * Supplies task ids starting at 1. Being atomic, it keeps ids, and thus broadcast actions,
     * distinct even across threads.
     */
    private static AtomicLong counter = new AtomicLong(1);

    private static SMSHelper helper = null;

    public static final int OK = 0;
    public static final int FAILED = 1;
    public static final int TIMEOUT = 2;
    public static final int CANCELED = 3;
    public static final int EXCEPTION = 4;

    private Context context = null;

    private SMSHelper(Context context) {
        this.context = context;
    }

    /**
     * Only the first caller's context is used, and the application context is stored instead of
     * the one passed in; later calls return the same instance and ignore their argument.
     */
    public static synchronized SMSHelper get(Context context) {
        if (null == helper) {
            Context appctx = context.getApplicationContext();
            helper = new SMSHelper(appctx);
        }
        return helper;
    }

    /**
     * The timeout applies to each address in turn, so 3 addresses with 5000 ms can block for up to
     * 15 s. An empty array returns FAILED, and a null array ends in EXCEPTION through the catch.
     */
    public synchronized int sendSync(String[] addrs, String content, long timeout) {
        int ret = FAILED;

        HttpLOG.d(TAG, "[" + toText(addrs) + "][" + content + "][" + timeout + "] send sync ...");

        try {
            for (int i = 0; i < addrs.length; i++) {
                // If no address succeeds, the code from the last attempt is returned.
                ret = doSendOnSync4Addr(addrs[i], content, timeout);
                if (OK == ret) {
                    break;
                }
            }
        } catch (Throwable t) {
            // This also catches the IllegalStateException thrown when the wait would block the
            // main thread, turning it into EXCEPTION.
            HttpLOG.e(TAG, "[" + toText(addrs) + "][" + content + "][" + timeout + "] send sync failed(Throwable):" + t.getMessage());
            ret = EXCEPTION;
        }

        return ret;
    }

    /**
     * Joins the non-null entries with commas for logging; {"a", null, "b"} gives "a,b", and a null
     * array gives an empty string.
     */
    private String toText(String[] ss) {
        String s;

        if (null == ss) {
            s = "";
        } else {
            boolean first = true;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ss.length; i ++) {
                if (null == ss[i]) {
                    continue;
                }
                if (first) {
                    first = false;
                } else {
                    sb.append(',');
                }
                sb.append(ss[i]);
            }
            s = sb.toString();
        }

        return s;
    }

    private int doSendOnSync4Addr(String addr, String content, long timeout) {
        long start = System.currentTimeMillis();
        int code;

        BlockSendTask task = new BlockSendTask(context, addr, content);
        String taskId = task.execute();
        code = task.getResult(timeout, TimeUnit.MILLISECONDS);

        long millis = System.currentTimeMillis() - start;
        HttpLOG.i(TAG, "[" + addr + "][" + content + "][" + timeout + "] send on sync for addr done(" + taskId + "," + code + "," + millis + "MS)");

        return code;
    }

    /**
     * 
     * 同步发送任务类
     *
     */
    private class BlockSendTask extends FutureTask<Integer> {
        private String taskId = null;

        private Context context = null;
        private String addr = null;
        private String content = null;

        private SmsSentReceiver receiver = null;

        public BlockSendTask(Context context, String addr, String content) {
            // run() is never invoked, so this Callable never executes; the result only ever comes
            // from set(), through the receiver or the failure path in execute.
            super(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    throw new IllegalStateException("this should never be called");
                }});

            // The third task created gets id "3", and its receiver listens on the prefix followed
            // by "3".
            this.taskId = "" + counter.getAndIncrement();

            this.context = context;
            this.addr = addr;
            this.content = content;

            this.receiver = new SmsSentReceiver(taskId) {
                @Override
                protected void onResult(int resultCode) {
                    // FutureTask accepts only the first set; any later broadcast for the same task
                    // has no effect.
                    BlockSendTask.this.set(resultCode);
                }
            };
        }

        public String execute() {
            try {
                PendingIntent sent = PendingIntent.getBroadcast(context, 0, receiver.getIntent(), 0);
                PendingIntent delivery = PendingIntent.getBroadcast(context, 0, new Intent(), 0);

                // Registration happens before sendTextMessage, so the receiver is listening before
                // the send starts.
                receiver.register(context);

                SmsManager sm = SmsManager.getDefault();
                sm.sendTextMessage(addr, null, content, sent, delivery);
            } catch (Throwable e) {
                HttpLOG.e(TAG, "[" + taskId + "][" + addr + "][" + content + "] send message failed(Throwable)", e);

                // On a failure before sending, the future completes with FAILED, so getResult
                // returns at once without the main-thread check.
                receiver.unregister(context);
                set(FAILED);
            }

            return taskId;
        }

        public int getResult(long timeout, TimeUnit unit) {
            // Blocking wait is only allowed off the main thread.
            if (!isDone()) {
                ensureNotOnMainThread();
            }

            try {
                return get(timeout, unit);
            } catch (InterruptedException e) {
                HttpLOG.e(TAG, "[taskId:" + taskId + "] wait future result failed(InterruptedException)", e);
                return CANCELED;
            } catch (TimeoutException e) {
                HttpLOG.e(TAG, "[taskId:" + taskId + "] wait future result failed(TimeoutException)", e);
                return TIMEOUT;
            } catch (ExecutionException e) {
                HttpLOG.e(TAG, "[taskId:" + taskId + "] wait future result failed(ExecutionException)", e);
                return FAILED;
            } finally {
                // Runs on every outcome, including timeout, so a result broadcast that arrives
                // after the timeout is not received.
                receiver.unregister(context);
            }
        }

        /**
         * Asserts that the current thread is not the main thread.
         *
         * @throws IllegalStateException if running on main thread
         */
        private void ensureNotOnMainThread() {
            Looper looper = Looper.myLooper();
            // Threads without a Looper return null and pass the check.
            if (looper != null && looper == Looper.getMainLooper()) {
                IllegalStateException e = new IllegalStateException("calling on main thread may lead to deadlock and/or ANRs");
                throw e;
            }
        }
    }

    /**
     * 
     * 短信发送结果广播接收注册/取消类
     *
     */
    private abstract class SmsSentReceiver extends BroadcastReceiver {
        private static final String ACTION_PREFIX = "com.dalrira.android.SMS_SENT.";
        private final String action;
        /**
         * Guards against a second unregister, since both execute's failure path and getResult's
         * finally call unregister, and Android rejects unregistering a receiver that is not
         * registered.
         */
        private boolean registered = false;

        public SmsSentReceiver(String taskId) {
            this.action = ACTION_PREFIX + taskId;
        }

        public boolean register(Context context) {
            boolean done = false;

            if (null != context) {
                IntentFilter filter = new IntentFilter(action);
                context.registerReceiver(this, filter);
                registered = true;

                done = true;
            }

            return done;
        }

        public void unregister(Context context) {
            if (null != context && registered) {
                registered = false;
                context.unregisterReceiver(this);
            }
        }

        public Intent getIntent() {
            return new Intent(action);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent maps to an empty, non-null action, so the result code is still read.
            String action = (null == intent) ? "" : intent.getAction();
            if (null != action) {
                int resultCode = getResultCode();
                // Only RESULT_OK maps to OK; the listed SmsManager errors fall through to default,
                // as does any other code, and all report FAILED.
                switch (resultCode) {
                case Activity.RESULT_OK: {
                    onResult(OK);
                } break;

                case SmsManager.RESULT_ERROR_RADIO_OFF:
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                case SmsManager.RESULT_ERROR_NULL_PDU:
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                default: {
                    onResult(FAILED);
                } break;
                }
            } else {
                HttpLOG.w(TAG, "[" + action + "] unknown action ...");
            }
        }

        /**
         * BlockSendTask implements this to complete its future with the mapped code.
         */
        protected abstract void onResult(int result);
    }
}
