/*
 * Groups the integer codes that the stat package uses to describe events: how important a report
 * is, when it is sent, where the channel number is read from, how values of the same event are
 * combined and what Java type a value has. Each nested class pairs its constants with a contains
 * check, so callers can reject an unknown code. DataType also maps a runtime value to its code
 * under a given data policy. All members are implicitly public and static because they are
 * declared in an interface.
 */
package com.qihoo360.launcher.stat;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.json.JSONObject;

public interface StatConstant {

    /**
     * A compile-time false; the three logging switches copy it, so setting DEBUG to true turns all
     * of them on together.
     */
    static final boolean DEBUG = false;
    static final boolean LOGI_ENABLED = DEBUG;
    static final boolean LOGD_ENABLED = DEBUG;
    static final boolean LOGE_ENABLED = DEBUG;

    class ReportPriority {
        /**
         * Higher numbers mean more important: discardable is 1, optional is 5, required is 9.
         */
        public static final int OPTIONAL = 5; // 可选数据，非重要事件
        public static final int DISCARDABLE = 1; // 可扔弃，次要事件
        public static final int REQUIED = 9; // 必报数据
    }

    class ReportPolicy {
        public static final int TYPE_REALTIME = 0; // 实时
        public static final int TYPE_OFFLINE = 1; // 延迟保存
        public static final int TYPE_WIFI = 2; // WIFI时上报
        public static final int TYPE_ONSTARTUP = 3; // 应用启动时上报
        public static final int TYPE_DAILY = 4; // 每天上报一次

        /**
         * Accepts exactly the five policy codes 0 through 4; any other int, such as 5 or -1,
         * returns false.
         */
        public static boolean contains(int type) {
            return type == TYPE_REALTIME || TYPE_OFFLINE == type
                    || TYPE_WIFI == type || TYPE_ONSTARTUP == type
                    || TYPE_DAILY == type;
        }
    }

    class LcStrategy {
        public static final int ASSETS = 0; // 从assets下面读取渠道号
        public static final int MANIFEST = 1; // 从manifest读取渠道号

        public static boolean contains(int type) {
            return type == ASSETS || MANIFEST == type;
        }
    }

    class DataPolicy {
        public static final int NONE = 0; // 不处理，原样返回
        public static final int INCREASE = 1; // 累加递增
        public static final int NORMAL = 3; // 普通累加
        public static final int MERGE = 4; // 同类数据事件合并

        /**
         * Code 2 is not defined, so contains(2) returns false even though it lies between INCREASE
         * and NORMAL.
         */
        public static boolean contains(int type) {
            return type == NONE || INCREASE == type || NORMAL == type || MERGE == type;
        }
    }

    class DataType {
        /**
         * Numeric types take codes 0 to 7 and the string, JSON and binary forms take 8 to 10, so
         * contains accepts exactly the unbroken range 0 to 10.
         */
        public static final int STR = 8;
        public static final int JSON = 9;
        public static final int BINARY = 10;
        public static final int BYTE = 0;
        public static final int SHORT = 1;
        public static final int INT = 2;
        public static final int LONG = 3;
        public static final int FLOAT = 4;
        public static final int DOUBLE = 5;
        public static final int BIGINTEGER = 6;
        public static final int BIGDECIMAL = 7;

        public static boolean contains(int type) {
            return type == BYTE || SHORT == type || INT == type
                    || LONG == type || FLOAT == type || DOUBLE == type
                    || BIGINTEGER == type || BIGDECIMAL == type
                    || STR == type || JSON == type || BINARY == type;
        }

        /**
         * Returns -1 when the value cannot be stored under the policy. With INCREASE, only a
         * JSONObject or a Number passes the first check, so a String "5" yields -1 while Integer 5
         * yields INT (2). Otherwise the instanceof chain picks the code. Values it does not list,
         * such as a Boolean, null, or Number subclasses like AtomicInteger, also end at -1.
         */
        public static int getTypeFromValue(int dataPolicy, Object value) {
            if (DataPolicy.INCREASE == dataPolicy
                    && !(value instanceof JSONObject)
                    && !(value instanceof Number)) {
                return -1;
            }
            int type = -1;
            if (value instanceof String) {
                type = DataType.STR;
            } else if (value instanceof byte[]) {
                type = DataType.BINARY;
            } else if (value instanceof JSONObject) {
                type = DataType.JSON;
            } else if (value instanceof Byte) {
                type = DataType.BYTE;
            } else if (value instanceof Short) {
                type = DataType.SHORT;
            } else if (value instanceof Integer) {
                type = DataType.INT;
            } else if (value instanceof Long) {
                type = DataType.LONG;
            } else if (value instanceof Float) {
                type = DataType.FLOAT;
            } else if (value instanceof Double) {
                type = DataType.DOUBLE;
            } else if (value instanceof BigInteger) {
                type = DataType.BIGINTEGER;
            } else if (value instanceof BigDecimal) {
                type = DataType.BIGDECIMAL;
            }
            return type;
        }
    }

}
