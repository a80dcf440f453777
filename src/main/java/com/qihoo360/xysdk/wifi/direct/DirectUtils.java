/*
 * Static helpers for Wi-Fi Direct: a process-wide on/off flag, an SDK level check, a read of the
 * singleton's group-creation result, and string parsing. QR text is built as "_S:" + name + "_P:"
 * + password, and getQRCircleName and getQRCirclePwd split it back at those markers.
 */
package com.qihoo360.xysdk.wifi.direct;

import android.os.Build;

public class DirectUtils {
    public static final int Android_v7 = 25;
    /**
     * Static, so one value is shared by the whole process; only setDirectSwitch writes it.
     */
    private static boolean directSwitch = false;
    private static final String pTitle = "_P:";
    private static final String sTitle = "_S:";

    /**
     * True for SDK_INT 25 and above.
     */
    public static boolean isVersion7(){
        return Build.VERSION.SDK_INT >= Android_v7;
    }

    /**
     * Reads the flag only from the getInstance singleton; groups created through a separately
     * constructed WifiDirectCenter do not change it.
     */
    public static boolean getCreatGPResult(){
        return WifiDirectCenter.getInstance().createGpResult;
    }

    public static void setDirectSwitch(boolean directState) {
        directSwitch = directState;
    }

    public static boolean isOpenDirect(){
        return directSwitch;
    }

    public String createSecQRStr(String circleName, String pwd){
        return (sTitle+circleName+pTitle+pwd);
    }

    public String getQRCircleName(String qrCode){
        String name = "";
        try {
            int iStart = qrCode.indexOf(sTitle);
            int iEnd = qrCode.indexOf(pTitle );
            // Text between the markers, e.g. "_S:home_P:1234" gives iStart 0, iEnd 7, so
            // substring(3, 7) is "home"; a null input or a missing "_P:" throws and yields "".
            name = qrCode.substring(iStart+sTitle.length(), iEnd);
        } catch (Exception e) {
        }
        return name;
    }

    public String getQRCirclePwd(String qrCode){
        String name = "";
        try {
            int iStart = qrCode.indexOf(sTitle);
            int iEnd = qrCode.indexOf(pTitle );
            // Everything after the first "_P:", e.g. "_S:home_P:1234" gives substring(10) =
            // "1234".
            name = qrCode.substring(iEnd+pTitle.length(), qrCode.length());
        } catch (Exception e) {
        }
        return name;
    }

    /**
     * Builds "carrier model" from the part of the SSID after "360FC_",
     * split at its first underscore.
     * @param wifiSSID
     * @return the circle name, or "" if it cannot be parsed
     */
    public static String getP2pCircleName(String wifiSSID) {
        String shareCircleName = "";
        try {
            // Example: "x-360FC_abc_def" gives tmp "abc_def", split at index 3 into "abc" and
            // "def", returning "abc def"; a tmp with no underscore makes substring throw, so "" is
            // returned.
            int iStart = wifiSSID.indexOf("360FC_");
            String tmp = wifiSSID.substring(iStart+6, wifiSSID.length());
            int suffix = tmp.indexOf("_");
            String carrier = tmp.substring(0, suffix);
            String model = tmp.substring(suffix+1, tmp.length());
            shareCircleName = carrier + " " + model;
        } catch (Exception e) {
        }
        return shareCircleName;
    }

}
