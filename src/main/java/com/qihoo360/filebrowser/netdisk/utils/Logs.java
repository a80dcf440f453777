/*
 * Sends messages to android.util.Log under the single tag "netdisk", folding any caller tag and
 * line number into the message text rather than using them as the log tag. Every method does
 * nothing unless the static debug flag is set. The overloads differ only in level and message
 * format: msg alone, "lineNum - msg", "tag - msg" or "tag<lineNum>msg".
 */
package com.qihoo360.filebrowser.netdisk.utils;

import android.util.Log;

/**
 * 日志工具类
 */
public class Logs {

    private static final String APP_NAME = "netdisk";

    /**
     * Checked by every method; it starts true and nothing here changes it, so every call reaches
     * Log.
     */
    private static boolean debug = true;

    public static void e(String msg) {
        if (debug) {
            Log.e(APP_NAME, msg);
        }
    }

    public static void w(String msg) {
        if (debug) {
            Log.w(APP_NAME, msg);
        }
    }

    public static void i(String msg) {
        if (debug) {
            Log.i(APP_NAME, msg);
        }
    }

    public static void d(String msg) {
        if (debug) {
            Log.d(APP_NAME, msg);
        }
    }

    public static void v(String msg) {
        if (debug) {
            Log.v(APP_NAME, msg);
        }
    }

    private static final String STRING_SPACE_SIGN = " - ";

    /**
     * Example: e(42, "upload failed") logs "42 - upload failed" at error level under "netdisk".
     */
    public static void e(int lineNum, String msg) {
        if (debug) {
            Log.e(APP_NAME, lineNum + STRING_SPACE_SIGN + msg);
        }
    }

    public static void w(int lineNum, String msg) {
        if (debug) {
            Log.w(APP_NAME, lineNum + STRING_SPACE_SIGN + msg);
        }
    }

    public static void i(int lineNum, String msg) {
        if (debug) {
            Log.i(APP_NAME, lineNum + STRING_SPACE_SIGN + msg);
        }
    }

    public static void d(int lineNum, String msg) {
        if (debug) {
            Log.d(APP_NAME, lineNum + STRING_SPACE_SIGN + msg);
        }
    }

    public static void v(int lineNum, String msg) {
        if (debug) {
            Log.v(APP_NAME, lineNum + STRING_SPACE_SIGN + msg);
        }
    }

    /**
     * The tag only prefixes the text; d("Sync", "start") logs "Sync - start" under the tag
     * "netdisk".
     */
    public static void e(String tag, String msg) {
        if (debug) {
            Log.e(APP_NAME, tag + STRING_SPACE_SIGN + msg);
        }
    }

    public static void w(String tag, String msg) {
        if (debug) {
            Log.w(APP_NAME, tag + STRING_SPACE_SIGN + msg);
        }
    }

    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(APP_NAME, tag + STRING_SPACE_SIGN + msg);
        }
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(APP_NAME, tag + STRING_SPACE_SIGN + msg);
        }
    }

    public static void v(String tag, String msg) {
        if (debug) {
            Log.v(APP_NAME, tag + STRING_SPACE_SIGN + msg);
        }
    }

    private static final String STRING_LEFT_BRACKET = "<";
    private static final String STRING_RIGHT_BRACKET = ">";

    /**
     * No separator follows the closing bracket, so w("Task", 7, "retry") logs "Task<7>retry".
     */
    public static void e(String tag, int lineNum, String msg) {
        if (debug) {
            String strMsg = tag + STRING_LEFT_BRACKET + lineNum + STRING_RIGHT_BRACKET + msg;
            Log.e(APP_NAME, strMsg);
        }
    }

    public static void w(String tag, int lineNum, String msg) {
        if (debug) {
            String strMsg = tag + STRING_LEFT_BRACKET + lineNum + STRING_RIGHT_BRACKET + msg;
            Log.w(APP_NAME, strMsg);
        }
    }

    public static void i(String tag, int lineNum, String msg) {
        if (debug) {
            String strMsg = tag + STRING_LEFT_BRACKET + lineNum + STRING_RIGHT_BRACKET + msg;
            Log.i(APP_NAME, strMsg);
        }
    }

    public static void d(String tag, int lineNum, String msg) {
        if (debug) {
            String strMsg = tag + STRING_LEFT_BRACKET + lineNum + STRING_RIGHT_BRACKET + msg;
            Log.d(APP_NAME, strMsg);
        }
    }

    public static void v(String tag, int lineNum, String msg) {
        if (debug) {
            String strMsg = tag + STRING_LEFT_BRACKET + lineNum + STRING_RIGHT_BRACKET + msg;
            Log.v(APP_NAME, strMsg);
        }
    }
}
