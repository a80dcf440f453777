/*
 * Reports external storage paths, mount state and free space, and chooses the storage root the app
 * writes to. Volume paths and their mount states are read through reflective calls on
 * StorageManager, and getAllSdPath keeps only the volumes reported mounted.
 * getLargestSDCardRootDir compares the primary and secondary volumes by free space from
 * getDiskCapacity. getApplicationSDCardRootDir stores the chosen root in a static field the first
 * time it runs, and getApplicationSDCardPath builds on that cached root.
 */
package com.qihoo360.feichuan.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo360.feichuan.FastTransferApplication;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class SDCardUtils {
    public static final String TAG = "SDCardUtils";

    public static ArrayMap <String, String> sysLinkToReal = new ArrayMap <String, String>();
    public static ArrayMap <String, String> sysRealToLink = new ArrayMap <String, String>();
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, the free space that isEnough() requires.
     */
    private static final long MIN_SD_CAPACITY = 5 * 1024 * 1024;
    /**
     * Byte counts for one filesystem; callers compute free space as total minus used.
     */
    public static class DiskStat {
        public DiskStat(long used, long total) {
            this.used = used;
            this.total = total;
        }
        public long used;
        public long total;
    }

    public static boolean isMounted () {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 是否还有足够的空间
     * @return
     */
    public static boolean isEnough() {
        // Checks the primary external storage, not the cached application root; free space must
        // strictly exceed MIN_SD_CAPACITY.
        DiskStat ds = SDCardUtils.getDiskCapacity(SDCardUtils.getSDCardPath());
        return ((ds.total - ds.used) > MIN_SD_CAPACITY);
    }

    /**
     * 是否还有足够的空间
     * @return
     */
    public static boolean isEnough(final long fileSize) {
        // Returns false when disk stats are unavailable. Otherwise free space must exceed fileSize
        // plus 100 bytes, so a 1,000-byte file needs at least 1,101 free bytes.
        DiskStat ds = SDCardUtils.getDiskCapacity(SDCardUtils.getSDCardPath());
        if (ds == null) {
            return false;
        }
        final long capicity = ds.total - ds.used;
        return (capicity > fileSize + 100);
    }

    /**
     * 获取sd卡的path，含最后一个"/"
     *
     * @return 外部存储绝对路径
     */
    public static String getSDCardPath() {
        // Appends the separator, for example /storage/emulated/0/; getSDCardRootPath returns the
        // same absolute path without it.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }

    public static String getSDCardRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static File getSDCardRootDir() {
        return Environment.getExternalStorageDirectory();
    }

    public static String getInnerSDCardPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * 获取容量最大的外部存储的根目录
     */
    private static File getLargestSDCardRootDir() {
        try {
            // /storage/emulated/0  /storage/sdcard1
            String firstStorage = System.getenv("EXTERNAL_STORAGE");
            String secondStorage = System.getenv("SECONDARY_STORAGE");
            // 重新查找外置存储顺序，避免EXTERNAL_STORAGE顺序不固定问题
            ArrayList<String> sdCard = getAllSdPath(FastTransferApplication.getInstance());
            for (String info : sdCard) {
                if (info.equals(SDCardUtils.getInnerSDCardPath())) {
                    firstStorage = info;
                } else {
                    secondStorage = info;
                }
            }
            File first = new File(firstStorage == null ? "" : firstStorage);
            File second = new File(secondStorage == null ? "" : secondStorage);

            // value of secondStorage looks like "/storage/extsd" in GalaxyS4
            if (!TextUtils.isEmpty(secondStorage)) {
                // Probes the secondary volume by creating and deleting a test directory. If mkdirs
                // does not leave a directory there, the primary external storage directory is
                // returned at once.
                String tempDir = secondStorage + "/" + "360Test";
                File tFile = new File(tempDir);
                tFile.mkdirs();
                if (tFile.isDirectory()) {
                    tFile.delete();
                }else{
                    return Environment.getExternalStorageDirectory();
                }
            }

            // When both volumes are writable directories, the one with more free space wins. A
            // tie, or missing stats counted as 0 on both sides, favors second. Example: 2 GB free
            // on first and 8 GB on second returns second.
            if (first.exists() && second.exists() && first.isDirectory() && second.isDirectory() && first.canWrite() &&
                second.canWrite()) {
                SDCardUtils.DiskStat ds1 = getDiskCapacity(firstStorage);
                long firstSize = 0;
                if (ds1 != null) {
                    firstSize = ds1.total - ds1.used;
                }
                Log.d(TAG, firstStorage + ": " + firstSize);

                SDCardUtils.DiskStat ds2 = getDiskCapacity(secondStorage);
                long secondSize = 0;
                if (ds2 != null) {
                    secondSize = ds2.total - ds2.used;
                }
                Log.d(TAG, secondStorage + ": " + secondSize);

                return firstSize > secondSize ? first : second;
            } else if (first.exists() && first.isDirectory() && first.canWrite()) {
                return first;
            }
        } catch (Exception e) {
        }
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Once set, the cached root is never refreshed, so volumes mounted or removed later do not
     * change it.
     */
    private static File applicationSDCardRootDir = null;

    /**
     * 获取存放本应用文件的SDCard根目录
     */
    public static File getApplicationSDCardRootDir() {
        if (applicationSDCardRootDir == null) {
            applicationSDCardRootDir = getLargestSDCardRootDir();
        }
        return applicationSDCardRootDir;
    }

    /**
     * 获取存放本应用文件的SDCard目录，含最后一个"/"
     */
    public static String getApplicationSDCardPath() {
        // Uses the cached root, so the first call may run the full volume comparison.
        return getApplicationSDCardRootDir().getAbsolutePath() + File.separator;
    }

    public static String getSDPathBySDKApi() {// 用系统的api获取sd卡路径
        String sdDir = null;
        // The result stays null unless external storage reports MEDIA_MOUNTED.
        boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory().toString();// 获取跟目录
        }
        return sdDir;
    }

    /**
     * 返回磁盘容量情况
     *
     * @param path 目录
     * @returns DiskStat/null
     */
    public static DiskStat getDiskCapacity(String path) {
        DiskStat ds = null;
        try {
            // An empty path or a nonexistent file returns null, while a StatFs failure returns
            // DiskStat(0, 0), which callers read as no free space.
            if (TextUtils.isEmpty(path)) {
                return null;
            }

            File file = new File(path);

            if (!file.exists()) {
                return null;
            }

            StatFs statFs = new StatFs(file.getAbsolutePath());
            // Example: a block size of 4096 with 1,000 blocks and 250 available gives used = 750 *
            // 4096 = 3,072,000 and total = 4,096,000 bytes. blockSize is held in a long, so the
            // products use long arithmetic.
            long blockSize = statFs.getBlockSize();
            long totalBlockCount = statFs.getBlockCount();
            long usedBlockCount = totalBlockCount - statFs.getAvailableBlocks();

            ds = new DiskStat(usedBlockCount * blockSize, totalBlockCount * blockSize);
        } catch (Exception e) {
            ds = new DiskStat(0, 0);
        }
        return ds;
    }

    /**
     * 获取所有外部存储的路径
     */
    public static ArrayList<String> getAllSdPath(Context context){
        // Never returns null; it keeps only paths whose state check returns 1, which drops
        // unmounted volumes (0) and failed lookups (-1).
        ArrayList<String> sdList = new ArrayList<String>();
        String pathss[] = getVolumePaths(context);
        if (pathss == null) {
            return sdList;
        }
        for(String string : pathss){
            if(isSdcardMounted(string, context)==1){
                sdList.add(string);
            }
        }
        return sdList;
    }

    /**
     * 获取所有sdcard的路径
     */
    private static String[] getVolumePaths(Context context) {
        // Returns null for a null context, a missing StorageManager or any of the four caught
        // reflection failures, so callers must handle null.
        String[] paths = null;
        if (context == null)
            return paths;

        StorageManager mStorageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        if (mStorageManager == null)
            return paths;

        try {
            Method mMethodGetPaths = mStorageManager.getClass().getMethod("getVolumePaths");
            paths = (String[])mMethodGetPaths.invoke(mStorageManager);
        } catch (NoSuchMethodException e) {
            com.qihoo360.qikulog.Log.e("CDataDefine", "getVolumePaths, NoSuchMethodException");
        } catch (IllegalArgumentException e) {
            com.qihoo360.qikulog.Log.e("CDataDefine", "getVolumePaths, IllegalArgumentException");
        } catch (IllegalAccessException e) {
            com.qihoo360.qikulog.Log.e("CDataDefine", "getVolumePaths, IllegalAccessException");
        } catch (InvocationTargetException e) {
            com.qihoo360.qikulog.Log.e("CDataDefine", "getVolumePaths, InvocationTargetException");
        }
        return paths;
    }

    /**
     * 检测指定路径的sdcard是否有效
     * @param string
     * @param context
     * @return state -1 执行出错  0该sd卡无效（被移除或者没格式化成fat32）  1 sd卡存在
     */
    private static int isSdcardMounted(String string,Context context){
        int state = -1;
        StorageManager mStorageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        if (mStorageManager == null)
            return -1;
        try {
            // getDeclaredMethod with setAccessible reaches the method on the runtime class even if
            // it is not public; the returned state is compared with MEDIA_MOUNTED ignoring case.
            Method mMethodGetState = mStorageManager.getClass().getDeclaredMethod("getVolumeState", String.class);
            mMethodGetState.setAccessible(true);
            String rets = (String) mMethodGetState.invoke(mStorageManager, string);
            state = ((Environment.MEDIA_MOUNTED.equalsIgnoreCase(rets) ? 1 : 0));
        } catch (NoSuchMethodException e) {
            com.qihoo360.qikulog.Log.e("CDataDefine", "isSdcardMounted, NoSuchMethodException");
        } catch (IllegalArgumentException e) {
            com.qihoo360.qikulog.Log.e("CDataDefine", "isSdcardMounted, IllegalArgumentException");
        } catch (IllegalAccessException e) {
            com.qihoo360.qikulog.Log.e("CDataDefine", "isSdcardMounted, IllegalAccessException");
        } catch (InvocationTargetException e) {
            com.qihoo360.qikulog.Log.e("CDataDefine", "isSdcardMounted, InvocationTargetException");
        }
        return state;
    }

}
