/*
 * Compile-time SDK constants: a debug flag and two socket server port numbers.
 */
package com.qihoo360.xysdk.env;

public class SdkEnv {
    public static final boolean debug = true;

    public static final int socketServerPort = 22360;
    public static final int socketServerPortBackup1 = 23360;

}
