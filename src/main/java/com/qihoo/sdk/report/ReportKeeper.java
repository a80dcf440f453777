/*
 * Builds a device description string of KEY_value pairs joined by '&' and hands it to
 * QHStatAgent.setTags, and decides whether the SDK may run and whether it may log. setTags calls
 * getTag, which gathers the country, the eMMC id, several system properties, the soft id and the
 * storage and RAM sizes. The static flag sHasGetWholeTag stops later setTags calls once a
 * non-empty soft id has been included. The eMMC id is cached in a static field and in the default
 * SharedPreferences, so the sysfs file is read again only until a non-empty value is found.
 */
package com.qihoo.sdk.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalrira.sdk.deviceid.QKDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * 统计保留工具类
 */
public class ReportKeeper {
    private static final String TAG = "QHStatAgent_" + ReportKeeper.class.getSimpleName();

    private static final String VERSION = "2.3.7s_1.9";
    /**
     * Marker file on external storage. Its mere existence turns on logging in allowLogging; its
     * contents are not read here.
     */
    private static final String LOG_CONFIGURE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/360/sdk/.ex_log_configure";
    /**
     * Set by getTag once the soft id is non-empty; until then every setTags call rebuilds and
     * resends the whole tag string.
     */
    private static boolean sHasGetWholeTag = false;


    /**
     * Each tag entry has the form KEY_value and entries are separated by '&', e.g. co_cn&em_...;
     * values are appended as they are, without escaping.
     */
    private static final String DELIMITER = "&";
    private static final String CONNECTOR = "_";
    private static final String SERIAL_KEY = "se";
    private static final String VERSION_KEY = "ve";
    private static final String SOFT_ID_KEY = "sid";
    private static final String CUPID_KEY = "cp";
    private static final String ROM_KEY = "rom";
    private static final String RAM_KEY = "ram";
    private static final String EMMCID_KEY = "em";
    private static final String COUNTRY_KEY = "co";
    /**
     * Preferences key under which the eMMC id is persisted. It is distinct from EMMCID_KEY, which
     * is the short key used inside the tag string.
     */
    private static final String EMMC_KEY = "emmc_id_key";
    /**
     * In-memory copy of the eMMC id, filled by getEMMC from preferences or sysfs; it stays null or
     * empty until a lookup finds a non-empty value.
     */
    private static String EMMCID = null;

    private static final String MEM2_KEY = "2mem";
    private static final String MEM3_KEY = "3mem";

    /**
     * Returns true, meaning refuse, only when the QHConfigProxy override is off and the
     * defaultmode property is set to something other than "0".
     */
    static boolean refuse() {
        return !isReleaseVersion();
    }

    protected static void printSdkInfo() {
        Log.e(ReportKeeper.TAG,  "sdk version: " + VERSION);
    }

    /**
     * 在SD应用路径/360/sdk/创建.ex_log_configure文件，或在userdebug版本上，开启log
     *
     * @return 是否允许记录日志
     */
    protected static boolean allowLogging() {
        // Either condition is enough: the marker file at LOG_CONFIGURE_PATH or a userdebug build
        // type. The warning is logged on every call that returns true.
        if (new File(ReportKeeper.LOG_CONFIGURE_PATH).exists() || "userdebug".equals(android.os.Build.TYPE)) {
            Log.w(ReportKeeper.TAG,  "logging enabled!");
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return 是否是发布版本，persist.qiku.defaultmode 为 "0" 时为真
     */
    private static boolean isReleaseVersion() {
        // The QHConfigProxy flag short-circuits the property check, so every device then counts as
        // release.
        if(QHConfigProxy.sbDefaultModeUseless) {
            return true;
        } else {
            // The default "0" makes a device without the property count as release.
            return "0".equals(android.os.SystemProperties.get("persist.qiku.defaultmode", "0"));
        }
    }

    protected static void setTags(Context context) {

        // Skipped once a tag with a non-empty soft id has been built; an empty soft id leaves the
        // flag false, so the next call tries again.
        if (!ReportKeeper.sHasGetWholeTag) {
            QHStatAgent.setTags(context, ReportKeeper.getTag(context));
        }
    }

    private static String getTag(Context context) {
        StringBuilder builder = new StringBuilder();

        String country = ReportKeeper.getUserCountry(context);
        String emmc = ReportKeeper.getEMMC(context);
        String version = ReportKeeper.getVersionRelease();
        String serial = ReportKeeper.getDeviceSerial();
        String cpuid = ReportKeeper.getCpuId();
        String sid = QKDevice.getSoftId(context);
        String sizeCapacity = ReportKeeper.getStorageSize();
        String ramsize = getTotalMemorySize();
        String mem2 = ReportKeeper.get2Mem();
        String mem3 = ReportKeeper.get3Mem();

        // Only the soft id decides the flag; a missing country, eMMC id or size does not keep it
        // false.
        if (!TextUtils.isEmpty(sid)) {
            ReportKeeper.sHasGetWholeTag = true;
        }

        // Fixed order co, em, ve, se, cp, sid, rom, ram, 2mem, 3mem. StringBuilder appends a null
        // value as the text null, e.g. no country and 3791 MB of RAM give
        // co_null&em_...&ram_3791&...
        builder.append(ReportKeeper.COUNTRY_KEY).append(ReportKeeper.CONNECTOR).append(country)
            .append(ReportKeeper.DELIMITER).append(ReportKeeper.EMMCID_KEY).append(ReportKeeper.CONNECTOR).append(emmc)
            .append(ReportKeeper.DELIMITER).append(ReportKeeper.VERSION_KEY).append(ReportKeeper.CONNECTOR).append(version)
            .append(ReportKeeper.DELIMITER).append(ReportKeeper.SERIAL_KEY).append(ReportKeeper.CONNECTOR).append(serial)
            .append(ReportKeeper.DELIMITER).append(ReportKeeper.CUPID_KEY).append(ReportKeeper.CONNECTOR).append(cpuid)
            .append(ReportKeeper.DELIMITER).append(ReportKeeper.SOFT_ID_KEY).append(ReportKeeper.CONNECTOR).append(sid)
            .append(ReportKeeper.DELIMITER).append(ReportKeeper.ROM_KEY).append(ReportKeeper.CONNECTOR).append(sizeCapacity)
            .append(ReportKeeper.DELIMITER).append(ReportKeeper.RAM_KEY).append(ReportKeeper.CONNECTOR).append(ramsize)
            .append(ReportKeeper.DELIMITER).append(ReportKeeper.MEM2_KEY).append(ReportKeeper.CONNECTOR).append(mem2)
            .append(ReportKeeper.DELIMITER).append(ReportKeeper.MEM3_KEY).append(ReportKeeper.CONNECTOR).append(mem3);
        return builder.toString();
    }

    private static String getUserCountry(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            // Only a two-letter code is accepted. It is lower-cased with Locale.US so that locale
            // rules such as the Turkish dotless i cannot alter it.
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                Log.i(ReportKeeper.TAG,  "simCountry.toLowerCase(Locale.US) = " + simCountry.toLowerCase(Locale.US));
                return simCountry.toLowerCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA device
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    Log.i(ReportKeeper.TAG,  "networkCountry.toLowerCase(Locale.US) = " + networkCountry.toLowerCase(Locale.US));
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
            Log.e(ReportKeeper.TAG,  "getUserCountry() exception: " + e.toString());
        }
        // null means no code was found or a call threw, for example when tm is null; getTag then
        // writes co_null.
        return null;
    }

    private static String getEMMC(Context context) {
        // Lookup order is memory, then default SharedPreferences, then the sysfs cid file, so the
        // file is read only when neither cache holds a non-empty id.
        if (!TextUtils.isEmpty(ReportKeeper.EMMCID)) {
            return ReportKeeper.EMMCID;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ReportKeeper.EMMCID = sp.getString(ReportKeeper.EMMC_KEY, null);

        if (!TextUtils.isEmpty(ReportKeeper.EMMCID)) {
            return ReportKeeper.EMMCID;
        }

        String emmcPath = "/sys/block/mmcblk0/device/cid";
        String readEmmcId = readEmmcId(emmcPath);
        // Only a non-empty read is cached and persisted. After an empty read, the method returns
        // the value taken from preferences, which may be null or empty, and the next call reads
        // the file again.
        if (!TextUtils.isEmpty(readEmmcId)) {
            ReportKeeper.EMMCID = readEmmcId;
            // commit() writes to storage before returning, so it blocks the calling thread.
            sp.edit().putString(ReportKeeper.EMMC_KEY, ReportKeeper.EMMCID).commit();
        }
        return ReportKeeper.EMMCID;

    }

    private static String readEmmcId(String emmcIdPath) {
        String ret = "";
        if (TextUtils.isEmpty(emmcIdPath)) {
            Log.d(TAG,"readEmmcId()-->emmcIdPath is null or empty");
        } else {
            File f = new File(emmcIdPath);
            if (f.exists()) {
                InputStream is = null;
                try {
                    is = new FileInputStream(f);
                    // Bytes are copied one at a time into a fixed 1024-byte buffer. The loop stops
                    // at end of file or after 1023 bytes, because len reaching 1023 triggers the
                    // break.
                    byte[] idBytes = new byte[1024];
                    int len = 0;
                    int temp;
                    while ((temp = is.read()) != -1) {
                        idBytes[len] = (byte) temp;
                        len++;
                        if (len >= idBytes.length - 1) {
                            break;
                        }
                    }
                    // The whole buffer is decoded, including the unused zero bytes after len; the
                    // trim below strips them together with any trailing newline.
                    ret = new String(idBytes, "utf-8");
                } catch (FileNotFoundException e) {
                    Log.d(TAG,"readEmmcId()-->FileNotFoundException: " + e.getMessage());
                } catch (IOException e) {
                    Log.d(TAG,"readEmmcId()-->IOException: " + e.getMessage());
                } catch (Exception e) {
                    Log.d(TAG,"readEmmcId()-->Exception: " + e.getMessage());
                } catch (Throwable e) {
                    Log.d(TAG,"readEmmcId()-->Throwable: " + e.getMessage());
                } finally {
                    if (null != is) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            Log.d(TAG,"readEmmcId()-->is.close(), IOException: " + e.getMessage());
                        }
                    }
                }
                // Reached also after a read failure, in which case ret is still the empty string;
                // a missing file or an empty path also yields "".
                ret = ret.trim();
            }
        }
        return ret;
    }

    private static String getVersionRelease() {
        return SystemProperties.get("ro.qiku.version.release", "");
    }

    private static String getDeviceSerial() {
        return SystemProperties.get("ro.serialno", "");
    }

    private static String getCpuId() {
        return SystemProperties.get("ro.boot.cpuid", "");
    }

    private static String getTotalMemorySize() {
        String path = "/proc/meminfo";// 系统内存信息文件
        String line;
        String[] fields;
        // Stays 0 when /proc/meminfo has no first line, so the result is then "0".
        long initial_memory = 0;
        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader reader = new BufferedReader(fileReader, 8192);
            line = reader.readLine();// 读取meminfo第一行，系统总内存大小

            if (null != line) {
                fields = line.split("\\s+");
                // Expects the first line to read 'MemTotal: <n> kB', with fields[1] the number.
                // Example: 3882760 kB becomes 3975946240 bytes, and dividing by 1024 twice below
                // gives 3791 MB, truncated.
                initial_memory = Long.valueOf(fields[1]).longValue() * 1024;// 获得系统总内存，单位是KB，乘以1024转换为Byte
                reader.close();
            }
        } catch (IOException e) {
            Log.e(TAG,"get mem size failed. exception: " + e.toString());
            // Only I/O failures are caught here, and they are reported as "0".
            return "0";
        }
        int ramSize = (int)(initial_memory / 1024.0 / 1024.0);
        return String.valueOf(ramSize);
    }

    // ROM
    private static String getStorageSize() {
        long size = 0;
        // Sums the total capacity of the system, data and cache partitions that exist; free space
        // plays no part.
        String[] PHONE_SPACE_PATH = {"/system", Environment.getDataDirectory().getAbsolutePath(), "/cache"};
        try{
            for (int i = 0; i < PHONE_SPACE_PATH.length; i++) {
                if (PHONE_SPACE_PATH[i] != null && PHONE_SPACE_PATH[i].length() > 0 && new File(
                    PHONE_SPACE_PATH[i]).exists()) {
                    StatFs statFs = new StatFs(PHONE_SPACE_PATH[i]);
                    long varBlockSize = statFs.getBlockSize();
                    long varBlockCount = statFs.getBlockCount();
                    // Both factors are long, so large partitions do not overflow; e.g. 4096-byte
                    // blocks × 262144 blocks add 1073741824 bytes.
                    size += varBlockCount * varBlockSize;
                }
            }
            // Converts bytes to whole megabytes, truncated: 1073741824 bytes give 1024.
            int romSize = (int)(size / 1024.0 / 1024.0);
            return String.valueOf(romSize);
        } catch (Exception e){
            Log.e(TAG,"get storage size failed. exception: " + e.toString());
            // Any StatFs failure discards the partial sum and reports "0".
            return "0";
        }
    }

    private static String get2Mem() {
        // Uses "0" when the boot property is absent, unlike the empty default of the other
        // property readers.
        return SystemProperties.get("ro.boot.2mem", "0");
    }

    private static String get3Mem() {
        return SystemProperties.get("ro.boot.3mem", "0");
    }
}
