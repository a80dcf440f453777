/*
 * Static helpers for the local side of a network-disk client. They pick a writable download folder
 * and thumbnail cache among primary external storage, several fixed mount points and /udisk/, and
 * map server paths to local names built from the MD5 of the path plus its extension. They also
 * save and load bitmaps, scan folders by extension, and build rename and display strings. Storage
 * counts as usable only when it exists, is writable and has at least 10 MB free (isPathAvailable,
 * isSDExist), and the path choosers try candidates in a fixed order. Scans share mutable static
 * lists (fileListMaps, resultList) and the static wantedType, so the wrapper methods clear them
 * before filling.
 */
package com.qihoo360.filebrowser.netdisk.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.qihoo360.filebrowser.common.utils.ResUtil;
import com.qihoo360.filebrowser.netdisk.provider.NetDiskDataManager;
import com.qihoo360.qikulog.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileUtils {

    public static final String DOWNLOAD_FILE_FORMAT = ".png";

    public static final int THUMBNAIL_QUALITY = 100;

    /**
     * Passed as the quality argument of Bitmap.compress in savePNGBackground and saveBitmap;
     * THUMBNAIL_QUALITY is not used by the code here.
     */
    public static final int THUMBNAIL_MAX_SIZE = 80;
    public static final String FLAG_SPLIT = "/";
    public static final String FLAG_DOT = ".";

    //缓存根目录
    public static final String DEFAULT_SAVE_FOLDER_NAME = "netdisk";
    /**
     * The trailing-slash form "/netdisk/" is appended by the no-argument getFileSavePath, and the
     * no-slash form "/netdisk" by the Context variant and the fallback mount points, so the two
     * choosers yield folder strings that differ only in the trailing separator.
     */
    public static final String DOWNLOAD_LOCAL_FOLDER = "/" + DEFAULT_SAVE_FOLDER_NAME + "/";
    public static final String DOWNLOAD_DEFAULT_LOCAL_ABSOLUTE_PATH = "sdcard" + DOWNLOAD_LOCAL_FOLDER;
    public static final String DOWNLOAD_DEFAULT_LOCAL_PATH = "/" + DEFAULT_SAVE_FOLDER_NAME;
    public static final String PATH_SD = "mnt/sdcard/";
    public static final String LOCAL_PATH_SD = "/mnt/sdcard/";
    public static final String PATH_EXTERNAL_SD = "mnt/sdcard/external_sd/";
    public static final String LOCAL_PATH_USIDK = "/udisk/";
    public static final String LOCAL_PATH_EXTERNAL_SD = "/mnt/sdcard/external_sd/";
    public static final String PATH_SD2 = "mnt/sdcard2/";
    public static final String LOCAL_PATH_SD2 = "/mnt/sdcard2/";
    public static final String LOCAL_PATH_SD1 = "/storage/sdcard1/";
    public static final String LOCAL_PATH_STORAGE_EMULATED_SD= "/storage/emulated/0/";

    /**
     * The saved "download_path" setting wins while it still passes isPathAvailable. Otherwise the
     * first usable location gets a netdisk subfolder: primary storage, external_sd, sdcard2, then
     * /udisk/. The result is created if missing. If it is still not writable, the answer comes
     * from the no-argument getFileSavePath instead. The result is "" when nothing qualifies.
     */
    public static String getFileSavePath(Context context) {
        String pathStr = "";
        String savePath = SharedPreferenceUtils.getSettingItemString(context, "download_path");
        if (TextUtils.isEmpty(savePath) || !isPathAvailable(savePath)) {
            if (isSDExist()) {
                File sdcardPath = Environment.getExternalStorageDirectory();
                pathStr = sdcardPath.getPath() + DOWNLOAD_DEFAULT_LOCAL_PATH;
            } else if (isPathAvailable(LOCAL_PATH_EXTERNAL_SD)) {
                pathStr = LOCAL_PATH_EXTERNAL_SD + DOWNLOAD_DEFAULT_LOCAL_PATH;
            } else if (isPathAvailable(LOCAL_PATH_SD2)) {
                pathStr = LOCAL_PATH_SD2 + DOWNLOAD_DEFAULT_LOCAL_PATH;
            } else {
                File file = new File(LOCAL_PATH_USIDK);
                if (file != null && file.exists() && file.canWrite()) {
                    pathStr = LOCAL_PATH_USIDK + DEFAULT_SAVE_FOLDER_NAME;
                }
            }
            // The choice is persisted only if the folder already exists, is writable and has 10 MB
            // free. A folder that is being created for the first time is made below but only saved
            // by a later call that finds it present.
            if (isPathAvailable(pathStr)) {
                File file = new File(pathStr);
                if (file != null) {
                    SharedPreferenceUtils.setSettingItemString(context, "download_path", file.getAbsolutePath());
                }
            }
        } else {
            pathStr = savePath;
        }
        if (!TextUtils.isEmpty(pathStr)){
            File pathFile = new File(pathStr);
            if (pathFile != null && !pathFile.exists()) {
                try {
                    pathFile.mkdirs();
                }catch (Exception e){
                   e.printStackTrace();
                }
            }
            // Falls back to the context-free chooser, which also tries /storage/emulated/0/ and
            // does not touch the saved setting.
            if (pathFile != null && !pathFile.canWrite()) {
               pathStr = getFileSavePath();
            }else {
                // A .nomedia file makes the Android media scanner skip a folder. Removing it here
                // and in the parent folder lets downloaded media show up in media queries.
                // Failures are only printed.
                try {
                    File noMedia = new File(pathStr, ".nomedia");
                    if (noMedia != null && noMedia.exists()) {
                        noMedia.delete();
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
                 try {
                     File appPath = new File(pathStr);
                     File noMedia = new File(appPath.getParent(), ".nomedia");
                     if (noMedia != null && noMedia.exists()) {
                         noMedia.delete();
                     }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        return pathStr;
    }


    /**
     * SD卡是否挂载且可用空间不少于10MB
     */
    public static boolean isSDExist(){
        // getSDCardAvailableSpace reports kilobytes, so 10*1024 means 10 MB. Unmounted storage
        // reports 0 and therefore counts as absent.
        long l = getSDCardAvailableSpace();
        if(l < 10*1024){
            return false;
        }
        return true;
    }

    /**
     * Returns free space in KB of primary external storage, or 0 when its state is not
     * MEDIA_MOUNTED.
     */
    public static long getSDCardAvailableSpace() {
        String sdcard = Environment.getExternalStorageState();
        if (sdcard.equals(Environment.MEDIA_MOUNTED)){
            File sdcardDir = Environment.getExternalStorageDirectory();
            if (sdcardDir != null) {
                return getAvailableSpace(sdcardDir.getPath());
            }
        }
        return 0;
    }

    /**
     * Free bytes are block size times available blocks, divided by 1024 for KB. Example: 4096-byte
     * blocks with 5000 free give 20,480,000 / 1024 = 20000 KB, which passes the 10240 KB
     * threshold. Any StatFs failure, such as a missing path, yields 0.
     */
    private static long getAvailableSpace(String path) {
        try {
            StatFs statFs = new StatFs(path);
            //每个block的大小
            long blockSize = statFs.getBlockSize();
            //可用block数目
            long availableBlocks = statFs.getAvailableBlocks();
            return (blockSize * availableBlocks / 1024);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 当前是否可写udisk 或sd
     * 
     * @return -1：不能写；0：sd可写；1：udisk可写
     */
    public static int canTempFile() {
        // Primary storage is preferred. Unlike the other checks, /udisk/ is accepted here without
        // any free-space threshold.
        if (isSDExist()) {
            return 0;
        }
        File path = new File(LOCAL_PATH_USIDK);
        if (path != null && path.exists() && path.canWrite()) {
            return 1;
        }
        return -1;
    }

    /**
     * A path qualifies only if it exists, is writable and has at least 10240 KB free. A missing
     * path or an empty string fails at exists().
     */
    public static boolean isPathAvailable(String path) {
        boolean bAvailable = false;
        File file = new File(path);
        if (file != null && file.exists()){
            if (file.canWrite()){
                if(getAvailableSpace(path)>=10*1024){
                	bAvailable = true;
                }else{
                	bAvailable = false;
                }
            }
        }
        return bAvailable;
    }

    /**
     * Only existence and writability are checked for /udisk/, with no free-space test.
     */
    public static boolean canWriteUdisk() {
        boolean bAvailable = false;
        File file = new File(LOCAL_PATH_USIDK);
        if (file != null && file.exists()) {
            if (file.canWrite()) {
                bAvailable = true;
            }
        }
        return bAvailable;
    }

    /**
     * Same decision as canTempFile, collapsed to a boolean: true when primary storage passes
     * isSDExist or /udisk/ exists and is writable.
     */
    public static boolean canShareFile() {
        boolean bAvailable = false;
        if (isSDExist()) {
            bAvailable = true;
        } else {
            File file = new File(LOCAL_PATH_USIDK);
            if (file != null && file.exists()) {
                if (file.canWrite()) {
                    bAvailable = true;
                }
            }
        }
        return bAvailable;
    }

    /**
     * Keeps everything up to and including the last "/" and appends fname. Example:
     * ("/a/b/old.jpg", "new.jpg") gives "/a/b/new.jpg". With no "/", lastIndexOf is -1, so only
     * fname is returned. A null localUrl is caught and comes back as null.
     */
    public static String getLocalPath(String localUrl, String fname) {
        String path = "";
        try {
            path = localUrl.substring(0, localUrl.lastIndexOf(FLAG_SPLIT) + 1) + fname;
        } catch (Exception e) {
            e.printStackTrace();
            path = localUrl;
        }
        return path;
    }

	/**
	 * Both constants hold the same folder string. localFolderPath is the default answer of
	 * getImageSavePath and the prefix that getRootServerPath rewrites.
	 */
	public static final String LOCAL_FOLDER_PATH = "/sdcard/我的相机/";
	public static final String localFolderPath = "/sdcard/我的相机/";
    /**
     * Instance method: replaces the last path segment of localUrl with the file name taken from
     * url.
     */
    public  String getLocalFilePath(String url,String localUrl){
        return getLocalPath(localUrl,getFileName(url));
    }

    /**
     * Shared accumulator for findImageFile; it persists across calls until clearFileListMaps
     * empties it.
     */
    private  static List<Map<String, Object>> fileListMaps = new ArrayList<Map<String, Object>>();
    /**
     * Walks the tree depth-first and appends a map with key "fname" (absolute path) for each image
     * file. The recursive result is ignored because every level appends to the same static list.
     * The suffix is taken from the last dot of the absolute path and compared case-insensitively.
     * Call getLocalImageFiles to start from an empty list; direct calls keep earlier results.
     */
    public static List<Map<String, Object>> findImageFile(String localUrl){
        File file=new File(localUrl);
        File[] fileList=file.listFiles();
        if (null==fileList)  return  fileListMaps;
        for(int i=0;i<fileList.length;i++){
            if(fileList[i].isDirectory()) findImageFile(fileList[i].getAbsolutePath());
            else{
                Map<String,Object> fileMaps = new HashMap<String,Object>();
                String fname=fileList[i].getAbsolutePath();
                if(fname.lastIndexOf(".")>0){
                    String suffixName=fname.substring(fname.lastIndexOf("."),fname.length());
                    if(suffixName.equalsIgnoreCase(".jpg")||
                            suffixName.equalsIgnoreCase(".jpeg")||
                            suffixName.equalsIgnoreCase(".bmp")||
                            suffixName.equalsIgnoreCase(".png")||
                            suffixName.equalsIgnoreCase(".icon")){
                        fileMaps.put("fname",fname);
                        fileListMaps.add(fileMaps);
                    }
                }
            }
        }
        return  fileListMaps;
    }

    /**
     * Clears the shared list first, so the result reflects only this folder tree.
     */
    public static List<Map<String, Object>> getLocalImageFiles(String localUrl){
        clearFileListMaps();
        return findImageFile(localUrl);
    }

    public static void clearFileListMaps(){
        if(fileListMaps.isEmpty()==false) {
            fileListMaps.clear();
        }
    }

    /**
     * Recursively deletes regular files only. Directories, including the one passed in, are walked
     * but left in place, so clearCachedFiles empties the thumbnail trees while keeping their
     * folders.
     */
    public static void deleteFiles(File file){
        if (file != null){
            if (file.isDirectory()){
                File[] childFiles = file.listFiles();
                if (childFiles != null && childFiles.length>0){
                    for (File childFile:
                            childFiles) {
                        deleteFiles(childFile);
                    }
                }
            } else if (file.isFile()) {
                try {
                    file.delete();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps the server path to its MD5-named local copy through getFileSaveAbsulatePath(Context,
     * String) and deletes that file. Resolving the path may create the download folder and remove
     * .nomedia files as a side effect. All errors are only printed.
     */
    public static void deleteCachedFile(Context context,String serverPath){
        if (serverPath != null){
            try {
                String filePath = getFileSaveAbsulatePath(context, serverPath);
                if (filePath != null){
                    try {
                        File file = new File(filePath);
                        if (file != null && file.exists()){
                            file.delete();
                        }
                    }catch (Exception e){
                       e.printStackTrace();
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Each entry is deleted independently, so one failing path does not stop the rest. A null list
     * does nothing.
     */
    public static void deleteCacheFiles(Context context,List<String> fullPathList){
        if (fullPathList != null){
            try {
                for (String serverPath:
                        fullPathList) {
                    try{
                        deleteCachedFile(context,serverPath);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static boolean exist(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return false;
        }

        File file = new File(filename);
        return file.exists();
    }

    /**
     * Writes only when the target is missing or zero-length. An existing non-empty file is left
     * untouched and true is returned without encoding. Parent folders are created first. The
     * result is otherwise the result of Bitmap.compress, and the stream is closed in finally
     * whether or not writing succeeds.
     */
    public static boolean savePNGBackground(Bitmap bitmap, String filePath) {
        File file = new File(filePath);
        FileOutputStream out = null;
        try {
            if (file == null || !file.exists() || file.length() <= 0) {
                if (!TextUtils.isEmpty(file.getParent())) {
                    File parentDir = new File(file.getParent());
                    if (parentDir != null && !parentDir.exists()) {
                        try {
                            parentDir.mkdirs();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                out = new FileOutputStream(file);
                if (bitmap.compress(Bitmap.CompressFormat.PNG, THUMBNAIL_MAX_SIZE, out)) {
                    out.flush();
                    return true;

                } else {
                    return false;
                }
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Same write-once rule as savePNGBackground: an existing non-empty parentdDir/fileName is
     * kept. Failures are only printed, so callers cannot tell whether the file was written.
     */
    public static void saveBitmap(Bitmap bitmap, String parentdDir,String fileName) {
        File file = new File(parentdDir,fileName);
        FileOutputStream out = null;
        try {
            if (file == null || !file.exists() || file.length() <= 0) {
                if (!TextUtils.isEmpty(file.getParent())) {
                    File parentDir = new File(file.getParent());
                    if (parentDir != null && !parentDir.exists()) {
                        try {
                            parentDir.mkdirs();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                out = new FileOutputStream(file);
                if (bitmap.compress(Bitmap.CompressFormat.PNG, THUMBNAIL_MAX_SIZE, out)) {
                    out.flush();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(out!=null){
                try{
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when the file is missing, when BitmapFactory cannot decode it, or when an
     * exception is logged.
     */
    public static Bitmap getDiskBitmap(String pathString){
        Bitmap bitmap = null;
        try{
        	File file = new File(pathString);
        	if (file.exists()){
        		bitmap = BitmapFactory.decodeFile(pathString);
        	}
        }catch (Exception e) {
            Log.info("getDiskBitmap exception is " + e);
        }
        return bitmap;
    }
    
    /**
     * Looks up image buckets in the external MediaStore. If any image lies in the bucket named by
     * resource "coolcloud_netdisk_myphoto", that name becomes a folder under primary storage, or
     * under /udisk/ when isSDExist fails. Otherwise the first row of a query for four alternative
     * bucket names is used, with rows ordered by _id ascending. The default is localFolderPath,
     * and any answer whose folder does not exist becomes "".
     */
    public static String getImageSavePath(Context context){
    	String result = localFolderPath;
        Cursor cursor = null;
        try{
        	String [] projection = new String[] { 
        			MediaStore.Images.Media._ID, 
        			MediaStore.Images.Media.DATA, 
        			MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
            StringBuffer where = new StringBuffer();  
            where.append(MediaStore.Images.Media.BUCKET_DISPLAY_NAME).append("='").append(ResUtil.getStringByName(context, "coolcloud_netdisk_myphoto")).append("'");  
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, where.toString(), null, "_id ASC");
            if (cursor != null && cursor.getCount()>0){
                if (FileUtils.isSDExist()){
    				result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+ ResUtil.getStringByName(context, "coolcloud_netdisk_myphoto")+"/";
    			}else{
    				result = "/udisk/" + ResUtil.getStringByName(context, "coolcloud_netdisk_myphoto") + "/";
    			}
            }else{
            	where = new StringBuffer();  
                where.append(MediaStore.Images.Media.BUCKET_DISPLAY_NAME).append("='").append(ResUtil.getStringByName(context, "netdisk_camera")).append("'");  
                where.append(" or ").append(MediaStore.Images.Media.BUCKET_DISPLAY_NAME).append("='").append(ResUtil.getStringByName(context, "netdisk_camera_2")).append("'");  
                where.append(" or ").append(MediaStore.Images.Media.BUCKET_DISPLAY_NAME).append("='").append(ResUtil.getStringByName(context, "netdisk_photo")).append("'");  
                where.append(" or ").append(MediaStore.Images.Media.BUCKET_DISPLAY_NAME).append("='").append(ResUtil.getStringByName(context, "netdisk_mycamera")).append("'");  
                // Closes the first cursor before the variable is reassigned to the second query,
                // so the finally block only needs to close the last one.
                if (cursor != null) {
                    cursor.close();
                }
                cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, where.toString(), null, "_id ASC");
                if (cursor != null && cursor.moveToFirst()){
                	if (FileUtils.isSDExist()){
        				result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+ cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME))+"/";
        			}else{
        				result = "/udisk/" + cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)) + "/";
        			}
                }
            }
        }catch(Exception e){
        	e.printStackTrace();
        }finally {
	    	if (cursor != null) {
	    		try {
	    			cursor.close();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }
        File path = new File(result);
        if(path == null || !path.exists()){
        	result = "";
        }
        return result;
    }

    /**
     * Returns absolute paths of the direct children only. The filter accepts every name, so files
     * and folders are both listed. A non-directory or unreadable path yields an empty list.
     */
    public static ArrayList<String> getLocalFiles(String path){
        ArrayList<String> listFile = new ArrayList<String>();
    	File file = new File(path);
    	if (file.isDirectory()){
    		FilenameFilter fileter = new FilenameFilter() {
    			@Override
    			public boolean accept(File dir, String filename) {
    				return true;
    			}
    		};
    		File[] files = file.listFiles(fileter);
    		if (files != null){
    			for (File filePath : files) {
					listFile.add(filePath.getAbsolutePath());
				}
    		}
    	}
        return listFile;
    }
    
    /**
     * Empty input gives "" and "/" is returned unchanged. Other paths go through File.getParent,
     * which gives null for a single name with no separator.
     */
    public static String getParentPath(String currentPath){
    	String result = currentPath;
    	if (TextUtils.isEmpty(currentPath)){
    		result = "";
    	}else{
    		if (!currentPath.equals("/")){
    			File file = new File(currentPath);
    			if (file != null){
    				result = file.getParent();
    			}
    		}
    	}
    	return result;
    }
    
    /**
     * Context-free chooser that ignores the saved setting. The order is primary storage,
     * /storage/emulated/0/, external_sd, sdcard2, then /udisk/. Only the primary-storage and
     * /udisk/ branches create their folder here. Returns "" when no location qualifies.
     */
    public static String getFileSavePath() {
        String pathStr = "";
        if (isSDExist()) {
            File sdcardPath = Environment.getExternalStorageDirectory();
            pathStr = sdcardPath.getPath() + DOWNLOAD_LOCAL_FOLDER;
            File tempFile = new File(pathStr);
            if (tempFile != null && !tempFile.exists()) {
                try {
                    tempFile.mkdirs();
                }catch (Exception e){
                   e.printStackTrace();
                }
            }
        }else if(isPathAvailable(LOCAL_PATH_STORAGE_EMULATED_SD)) {
            pathStr = LOCAL_PATH_STORAGE_EMULATED_SD + DOWNLOAD_DEFAULT_LOCAL_PATH;
        } else if (isPathAvailable(LOCAL_PATH_EXTERNAL_SD)) {
        	pathStr = LOCAL_PATH_EXTERNAL_SD + DOWNLOAD_DEFAULT_LOCAL_PATH;
		} else if (isPathAvailable(LOCAL_PATH_SD2)) {
        	pathStr = LOCAL_PATH_SD2 + DOWNLOAD_DEFAULT_LOCAL_PATH;
		} else if (canWriteUdisk()) {//usidk
            pathStr = LOCAL_PATH_USIDK + DOWNLOAD_LOCAL_FOLDER;
            File tempFile = new File(pathStr);
            if (tempFile != null && !tempFile.exists()) {
                try {
                    tempFile.mkdirs();
                }catch (Exception e){
                   e.printStackTrace();
                }
            }
        }
        return pathStr;
    }

    /**
     * Adds a "/" only when the save folder is non-empty and lacks one. Example: "/x/netdisk/" plus
     * "/docs/a.pdf" gives "/x/netdisk/" followed by the 32-hex MD5 of "/docs/a.pdf" and ".pdf".
     */
    public static String getFileSaveAbsulatePath(String strUrl) {
        String savePath = getFileSavePath();
        String resultPath = savePath + (savePath.length() == 0 || savePath.endsWith(FLAG_SPLIT) ? "" : FLAG_SPLIT) + getFileName2(strUrl);
        return resultPath;
    }

    /**
     * 根据服务器端文件路径获取客户端文件本地路径(根据源文件路径 加密产生独一无二的标识 避免同名非同一文件共存case )
     */
    public static String getFileSaveAbsulatePath(Context context,String serverPath){
        // Always inserts "/" between the Context-chosen folder and the hashed name. Hashing the
        // full server path keeps same-named files from different server folders apart.
        String result = getFileSavePath(context)+"/"+ getFileName2(serverPath);
         return result;
    }


    /**
     * 存储到Sd卡的绝对路径
     */
    public static String getFileSaveAbsulatePathWithoutMd5(Context context,String serverPath){
        // Uses the plain server file name instead of the hash, so same-named files from different
        // folders map to one local path. replaceAll collapses "//" left by the join.
        String result = getFileSavePath(context)+"/"+ getFileName(serverPath);
        result = result.replaceAll("//","/");
        return result;
    }

    /**
     * Rewrites the local camera folder prefix into the server folder "/apps/酷云/". Example:
     * "/sdcard/我的相机/a.jpg" becomes "/apps/酷云/a.jpg". A path without that prefix gives "".
     */
    public static String getRootServerPath(String src) {
        String strRoot = "";
        if (!TextUtils.isEmpty(src) && src.contains(localFolderPath)) {
            strRoot = src.replace(localFolderPath, "/apps/酷云/");
        }
        return strRoot;
    }

    /**
     * java.io.File drops trailing separators, so "/a/b/" gives "b" while "/" gives "". Null or
     * empty input gives "".
     */
    public static String getFileName(String strUrl) {
        String strFileName = "";
        if (TextUtils.isEmpty(strUrl)) {
            return strFileName;
        }
		try {
            File file = new File(strUrl);
            if (file != null) {
                strFileName = file.getName();
            }
       } catch (Exception e) {
       }
        return strFileName;
    }
    
    /**
     * Builds the local cache name from the MD5 hex of the whole path, then appends the extension
     * of the last segment when it has a dot. Example: "/docs/report.pdf" gives 32 hex chars +
     * ".pdf". If generator ever returned empty, the plain file name would be used instead.
     */
    public static String getFileName2(String strUrl){
    	String strFileName = "";
        if (TextUtils.isEmpty(strUrl)) {
        	return strFileName;
        }
		String fileMd5 = generator(strUrl);
		if (!TextUtils.isEmpty(fileMd5)) {
			strFileName = fileMd5;
			if (getFileName(strUrl).contains(".")) {
				strFileName +=getFileEnding(getFileName(strUrl));
			}
		}else{
			try {
				File file = new File(strUrl);
				if (file != null) {
					strFileName = file.getName();
				}
			} catch (Exception e) {
			}
		}
        return strFileName;
    }
	/**
	 * MD5 over the UTF-8 bytes, rendered as lowercase hex. If MD5 or the encoding is unavailable,
	 * it falls back to the decimal String.hashCode, which may carry a leading minus sign and is
	 * far more collision-prone.
	 */
	public static String generator(String url) {
		String cacheKey;
		try {
			MessageDigest mDigest = MessageDigest.getInstance("MD5");
			mDigest.update(url.getBytes("utf-8"));
			cacheKey = bytesToHexString(mDigest.digest());
		} catch (NoSuchAlgorithmException e) {
			cacheKey = String.valueOf(url.hashCode());
		} catch (Exception e) {
			cacheKey = String.valueOf(url.hashCode());
		}
		return cacheKey;
	}
	/**
	 * Masking with 0xFF turns signed bytes into 0..255, and single digits are zero-padded.
	 * Example: byte -5 gives 251, which is "fb", and byte 10 gives "a", which is padded to "0a". A
	 * 16-byte MD5 therefore becomes 32 characters.
	 */
	private static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			String hex = Integer.toHexString(0xFF & bytes[i]);
			if (hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}
	/**
	 * Returns a storage root, not the netdisk subfolder, trying the same order as
	 * getFileSavePath(). The Context is not used, so the result matches checkSavePath().
	 */
	public static String checkSavePath(Context context) {
		String result = "";
		if (isSDExist()) {
			File sdcardPath = Environment.getExternalStorageDirectory();
			result = sdcardPath.getPath();
		} else if (isPathAvailable(LOCAL_PATH_STORAGE_EMULATED_SD)) {
			result = LOCAL_PATH_STORAGE_EMULATED_SD ;
		}else if (isPathAvailable(LOCAL_PATH_EXTERNAL_SD)) {
			result = LOCAL_PATH_EXTERNAL_SD;
		} else if (isPathAvailable(LOCAL_PATH_SD2)) {
			result = LOCAL_PATH_SD2;
		}  else if (canWriteUdisk()) {
			result = LOCAL_PATH_USIDK;
		}
		return result;
	}

	/**
	 * Clears resultList, records the type in the static wantedType, then reassigns resultList to
	 * the list the data manager returns. Later clear() calls therefore act on that returned list
	 * object. It is synchronized with getWantedFiles(Context, int), which shares both statics.
	 */
	public static synchronized List<File> getWantedFilesEx(Context context,int wantedType){
		resultList.clear();
		FileUtils.wantedType = wantedType;
		NetDiskDataManager netDiskDataManager = NetDiskDataManager.getInstance();
		resultList = netDiskDataManager.getAllFileByType(context, wantedType);
		return resultList;
	}
	
	/**
	 * Delegates the count by type to NetDiskDataManager; no static state is touched.
	 */
	public static synchronized int getWantedFilesCountEx(Context context,int wantedType){
		int count = 0;
		NetDiskDataManager netDiskDataManager = NetDiskDataManager.getInstance();
		count = netDiskDataManager.getFileCountByType(context, wantedType);
		return count;
	}
	
	public static String checkSavePath() {
		String result = "";
		if (isSDExist()) {
			File sdcardPath = Environment.getExternalStorageDirectory();
			result = sdcardPath.getPath();
		} else if (isPathAvailable(LOCAL_PATH_STORAGE_EMULATED_SD)) {
			result = LOCAL_PATH_STORAGE_EMULATED_SD ;
		}else if (isPathAvailable(LOCAL_PATH_EXTERNAL_SD)) {
			result = LOCAL_PATH_EXTERNAL_SD;
		} else if (isPathAvailable(LOCAL_PATH_SD2)) {
			result = LOCAL_PATH_SD2;
		}  else if (canWriteUdisk()) {
			result = LOCAL_PATH_USIDK;
		}
		return result;
	}
	
	/**
	 * Hidden folders under a storage root. Example: root "/storage/emulated/0" gives
	 * "/storage/emulated/0/.netdisk/.thumbnail/".
	 */
	public static final String PIC_THUMBNAIL_PATH_1 = "/." + DEFAULT_SAVE_FOLDER_NAME + "/.thumbnail/";
	public static final String PIC_THUMBNAIL_PATH_2 = "/." + DEFAULT_SAVE_FOLDER_NAME + "/.thumbnail2/";
	/**
	 * Builds on the context-free root, so it can differ from getThumbnail1(Context) when a
	 * download_path is saved. Returns "" when no storage qualifies.
	 */
	public static String getThumbnail1() {
		String rootPath = FileUtils.checkSavePath();
		if(TextUtils.isEmpty(rootPath)){
			return "";
		}
		String thumbnail1 = rootPath + PIC_THUMBNAIL_PATH_1;
		return thumbnail1;
	}

	public static String getThumbnail2() {
		String rootPath = FileUtils.checkSavePath();
		if(TextUtils.isEmpty(rootPath)){
			return "";
		}
		String thumbnail2 = rootPath + PIC_THUMBNAIL_PATH_2;
		return thumbnail2;
	}
	
	/**
	 * Without a saved download_path it falls back to checkSavePath. Otherwise the saved path's
	 * prefix picks the storage root, provided that storage is still usable. "/mnt/sdcard/" is
	 * tested before "/mnt/sdcard/external_sd/", so with primary storage present an external_sd
	 * path resolves to primary storage. Anything unmatched, or a matched storage that fails its
	 * check, falls to /udisk/ without checking it.
	 */
	public static String getThumbnailRootPath(Context context) {
		String root = SharedPreferenceUtils.getSettingItemString(context, "download_path");
		if (TextUtils.isEmpty(root)) {
			root = checkSavePath();
			if(TextUtils.isEmpty(root)){
				return "";
			}
		} else {
			if (root.startsWith(LOCAL_PATH_SD) && isSDExist()) {// 存到sd卡
				File sdcardPath = Environment.getExternalStorageDirectory();
				root = sdcardPath.getPath();
			} else if (root.startsWith(LOCAL_PATH_STORAGE_EMULATED_SD) && isSDExist()) {// 存到sd卡
				root = LOCAL_PATH_STORAGE_EMULATED_SD;
			} else if (root.startsWith(LOCAL_PATH_EXTERNAL_SD) && isPathAvailable(LOCAL_PATH_EXTERNAL_SD)) {
				root = LOCAL_PATH_EXTERNAL_SD;
			} else if (root.startsWith(LOCAL_PATH_SD2) && isPathAvailable(LOCAL_PATH_SD2)) {
				root = LOCAL_PATH_SD2;
			} else {
				root = LOCAL_PATH_USIDK;
			}
		}
		if(TextUtils.isEmpty(root)){
			return "";
		}
		
		return root;
	}
	
	public static String getThumbnail1(Context context) {
		String rootPath = FileUtils.getThumbnailRootPath(context);
		if(TextUtils.isEmpty(rootPath)){
			return "";
		}
		String thumbnail1 = rootPath + PIC_THUMBNAIL_PATH_1;
		return thumbnail1;
	}

	public static String getThumbnail2(Context context) {
		String rootPath = FileUtils.getThumbnailRootPath(context);
		if(TextUtils.isEmpty(rootPath)){
			return "";
		}
		String thumbnail2 = rootPath + PIC_THUMBNAIL_PATH_2;
		return thumbnail2;
	}
	
	/**
	 * Uses the context-free root; see getThumbnailPath(Context, String) for the variant that
	 * respects the saved setting.
	 */
	public static String getThumbnailPath(String fileMd5) {
		return getThumbnail1() + fileMd5;
	}
	
	private static String tempAccess_token = "YOUR_ACCESS_TOKEN";
	private static String tempRefresh_token = "YOUR_REFRESH_TOKEN";
	
	/**
	 * Type of the current extension scan; -1 means none. getFiles(File[], String[], int) adds
	 * entries only while this is positive and equal to its argument.
	 */
	public static int wantedType = -1;
	@Deprecated
	public static List<File> getWantedFiles(int wantedType){
		resultList.clear();
		String[] mime_table = null;
		switch (wantedType) {
		case 2:
			mime_table = FileType.Mine_Table_Audio;
			break;
		case 3:
			mime_table = FileType.Mine_Table_Video;
			break;
		case 4:
			mime_table = FileType.Mine_Table_Doc;
			break;
		default:
			break;
		}
		if (isPathAvailable(LOCAL_PATH_SD2)) {
            File file = new File(LOCAL_PATH_SD2);
            File[] files = file.listFiles();
            if (mime_table != null) {
                getFiles(files, mime_table);
            }
        }
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File file = Environment.getExternalStorageDirectory();
			File[] files = file.listFiles();
			if (mime_table != null) {
				getFiles(files, mime_table);
			}
		}
		if (canWriteUdisk()) {//usidk
			File file = new File(LOCAL_PATH_USIDK);
			File[] files = file.listFiles();
			if(mime_table !=null){
				getFiles(files,mime_table);
			}
		}
		return resultList;
	}
	
	/**
	 * Sets wantedType before scanning so the filtering getFiles overload accepts matches. Type
	 * codes and scanned roots are the same as the deprecated overload. The Context is not used.
	 * Synchronization keeps concurrent calls from interleaving on resultList and wantedType.
	 */
	public synchronized static List<File> getWantedFiles(Context context,int wantedType){
		resultList.clear();
		FileUtils.wantedType = wantedType;
		String[] mime_table = null;
		switch (wantedType) {
		case 2:
			mime_table = FileType.Mine_Table_Audio;
			break;
		case 3:
			mime_table = FileType.Mine_Table_Video;
			break;
		case 4:
			mime_table = FileType.Mine_Table_Doc;
			break;
		default:
			break;
		}
		if (isPathAvailable(LOCAL_PATH_SD2)) {
			File file = new File(LOCAL_PATH_SD2);
			File[] files = file.listFiles();
			if (mime_table != null) {
				getFiles(files, mime_table,wantedType);
			}
		}
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File file = Environment.getExternalStorageDirectory();
			File[] files = file.listFiles();
			if (mime_table != null) {
				getFiles(files, mime_table,wantedType);
			}
		}
		if (canWriteUdisk()) {//usidk         
			File file = new File(LOCAL_PATH_USIDK);
			File[] files = file.listFiles();
			if(mime_table !=null){
				getFiles(files,mime_table,wantedType);
			}
		}
		
		return resultList;
	}
	
	/**
	 * Both sides are normalized by getCommonPath and compared case-insensitively. Example: "/a/b/"
	 * and "/A//B" both normalize to "/a/b" vs "/A/B", which gives true. An empty normalized src
	 * always gives false.
	 */
	public static boolean compare2Path(String src, String dest){
		boolean result = false;
		String srcTmp = getCommonPath(src);
		String destTmp = getCommonPath(dest);
		if (!TextUtils.isEmpty(srcTmp)){
			if (srcTmp.equalsIgnoreCase(destTmp)){
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * File.getPath collapses repeated "/" and drops a trailing one; leading backslashes are then
	 * stripped, since they are not separators on Android.
	 */
	public static String getCommonPath(String src) {
		String result = "";
		File file = new File(src);
		if (file != null) {
			result = file.getPath();
			while (result.startsWith("\\")) {
				result = result.substring(1);
			}
		}
		return result;
	}
	
	/**
	 * Shared result list filled by the getFiles overloads and returned directly by the
	 * getWantedFiles methods, so callers hold the same object that the next scan clears.
	 */
	public static ArrayList<File> resultList = new ArrayList<File>();
	@Deprecated
	private static void getFiles(File[] files, String[] mine_Table){
		if(mine_Table != null && files != null){
			for(File file : files){
				if(file.isDirectory()){
					getFiles(file.listFiles(), mine_Table);
				}else{
					String fileName = file.getName();
					for(String pointCompare : mine_Table){
						if(TextUtils.isEmpty(pointCompare)){
							continue;
						}
						String subEnding = getFileEnding(fileName);
						if(subEnding.equalsIgnoreCase(pointCompare)){
							resultList.add(file);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Same walk as the deprecated overload, but a match is added only while the static wantedType
	 * is positive and equals the requested type.
	 */
	private static void getFiles(File[] files, String[] mine_Table,int wantedType){
		if(mine_Table != null && files != null){
			for(File file : files){
				if(file.isDirectory()){
					getFiles(file.listFiles(), mine_Table,wantedType);
				}else{
					String fileName = file.getName();
					for(String pointCompare : mine_Table){
						if(TextUtils.isEmpty(pointCompare)){
							continue;
						}
						String subEnding = getFileEnding(fileName);
						if(subEnding.equalsIgnoreCase(pointCompare)){
							if (FileUtils.wantedType > 0 && FileUtils.wantedType == wantedType){//只有相同类型才添加到list中
								resultList.add(file);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the text from the last dot, dot included. "a.tar.gz" gives ".gz", "README" gives ""
	 * and ".nomedia" gives ".nomedia".
	 */
	public static String getFileEnding(String fileName){
		String subEnding = "";
		if (TextUtils.isEmpty(fileName)){
			return subEnding;
		}
		if (fileName.contains(".")){
			subEnding = fileName.substring(fileName.lastIndexOf("."));
		}
		return subEnding;
	}
	
	/**
	 * Empty currentPath means the storage root chosen by checkSavePath; if none qualifies, an
	 * empty list is returned. An unreadable folder also yields an empty list because listFiles
	 * returns null.
	 */
	public static List<File> getCurrentFiles(String currentPath){
		List<File> tempList = new ArrayList<File>();
		File[] files = null;
		if (TextUtils.isEmpty(currentPath)){//根路径
			String rootPath = checkSavePath();
			if(TextUtils.isEmpty(rootPath)){
				return tempList;
			}
			File file = new File(rootPath);
			files = file.listFiles();
			if (files != null && files.length>0){
				for(File tmp : files){
					tempList.add(tmp);
				}
			}
		}else{
			File file = new File(currentPath);
			files = file.listFiles();
			if (files != null){
				for(File tmp : files){
					tempList.add(tmp);
				}
			}
		}
		return tempList;
	}
	
	/**
	 * Same as getCurrentFiles(String), except that exceptions while listing a non-root path are
	 * swallowed and give an empty list. The Context is not used.
	 */
	public static List<File> getCurrentFiles(Context context, String currentPath){
		List<File> tempList = new ArrayList<File>();
		File[] files = null;
		if (TextUtils.isEmpty(currentPath)){//根路径
			String rootPath = checkSavePath();
			if(TextUtils.isEmpty(rootPath)){
				return tempList;
			}
			File file = new File(rootPath);
			files = file.listFiles();
			if (files != null && files.length>0){
				for(File tmp : files){
					tempList.add(tmp);
				}
			}
		}else{
			try{
				File file = new File(currentPath);
				files = file.listFiles();
				if (files != null){
					for(File tmp : files){
						tempList.add(tmp);
					}
				}
			}catch(Exception e){

			}
		}
		return tempList;
	}
	
	/**
	 * Below the root only directories are returned through the filter. At the root no filter is
	 * applied, so plain files there are returned too.
	 */
	public static List<File> getCurrentFolders(String currentPath){
		List<File> tempList = new ArrayList<File>();
		File[] files = null;
        FileFilter fileFilter  = new FileFilter(){
			@Override
			public boolean accept(File file) {
				if (file == null){
                    return false;
                }
				return file.isDirectory();
			}
		};

		if (TextUtils.isEmpty(currentPath)){//根路径
			String rootPath = checkSavePath();
			if(TextUtils.isEmpty(rootPath)){
				return tempList;
			}
			File file = new File(rootPath);
			files = file.listFiles();
			if (files != null && files.length>0){
				for(File tmp : files){
					tempList.add(tmp);
				}
			}
		}else{
			File file = new File(currentPath);
			files = file.listFiles(fileFilter);
			if (files != null){
				for(File tmp : files){
					tempList.add(tmp);
				}
			}
		}
		return tempList;
	}
	
	public static final String RENAME_ATTACH_STRING = "(1)";
	public static String renameString = "";//保存重命名后的地址，用来后面判断是否存在
	/**
	 * Inserts "(1)" before the extension of a file, or after a folder name, and repeats on the
	 * result while that path exists. Example: with "/x/a.txt" and "/x/a(1).txt" both present, it
	 * yields "/x/a(1)(1).txt". The free name is also stored in renameString.
	 */
	public static String renameFilename(String currentPath){
		String resultPath = "";
		if (TextUtils.isEmpty(currentPath)){
			return resultPath;
		}
		StringBuffer renamePath = new StringBuffer();
		
		// The dot test uses only the last segment, so a dot in a parent folder name does not make
		// a folder count as a file.
		if (getFileName(currentPath).contains(".")){//文件
			renamePath.append(currentPath.substring(0, currentPath.lastIndexOf(".")));
			renamePath.append(RENAME_ATTACH_STRING);
			renamePath.append(currentPath.substring(currentPath.lastIndexOf(".")));
		}else{//文件夹
			renamePath.append(currentPath);
			renamePath.append(RENAME_ATTACH_STRING);
		}
		File file = new File(renamePath.toString());
		if (file != null && file.exists()){
			resultPath = renameFilename(renamePath.toString());
		}else{
			renameString = renamePath.toString();//保存重命名后的地址，用来后面判断是否存在
			resultPath = renamePath.toString();
		}
		return resultPath;
	}
	
	/*
	 *  服务器文件已存在时重命名：
	 *  文件在扩展名前加(1)，文件夹在末尾加(1)
	 */
	public static String renameServerPath(String currentPath){
		// Single step with no existence check. Example: "/a/b.txt" gives "/a/b(1).txt" and
		// "/a/dir" gives "/a/dir(1)".
		String resultPath = "";
		if (TextUtils.isEmpty(currentPath)){
			return resultPath;
		}
		StringBuffer renamePath = new StringBuffer();
		
		if (getFileName(currentPath).contains(".")){//文件
			renamePath.append(currentPath.substring(0, currentPath.lastIndexOf(".")));
			renamePath.append(RENAME_ATTACH_STRING);
			renamePath.append(currentPath.substring(currentPath.lastIndexOf(".")));
		}else{//文件夹
			renamePath.append(currentPath);
			renamePath.append(RENAME_ATTACH_STRING);
		}
		return renamePath.toString();
	}
	
	/**重命名加(index)，如(1)、(2)，依此类推
	 */
	public static String renameServerFolderPath(String currentPath, int index){
		// Same split as renameServerPath with a caller-chosen number. Example: ("/a/b.doc", 3)
		// gives "/a/b(3).doc". Unlike the other rename helpers it has no empty-input guard.
		StringBuffer renamePath = new StringBuffer();
		if (getFileName(currentPath).contains(".")){//文件
			renamePath.append(currentPath.substring(0, currentPath.lastIndexOf(".")));
			renamePath.append("(").append(index).append(")");
			renamePath.append(currentPath.substring(currentPath.lastIndexOf(".")));
		}else{//文件夹
			renamePath.append(currentPath);
			renamePath.append("(").append(index).append(")");
		}
		return renamePath.toString();
	}
	
	/**
	 * 得到页面显示的结果
	 */
	public static String getDisplayPath(Context context, String currentPath){
		// getNormalPath gives "" for a path that is neither file nor folder, in which case only
		// the phone label is returned.
		StringBuilder resultPath = new StringBuilder();
		resultPath.append(getNormalPath(currentPath));
		if (resultPath.length() > 0){
			// currentPath starts with the prefix, so indexOf returns 0 and the prefix length
			// serves as the end index of the replaced span. Example: "/udisk/Music" becomes "/" +
			// the udisk label + "/Music", and the phone label is then put in front.
			if (currentPath.startsWith(SystemUtils.SDCARD_PATH)){//usidk
				resultPath.replace(resultPath.indexOf(SystemUtils.SDCARD_PATH), SystemUtils.SDCARD_PATH.length(), "/"+ResUtil.getStringByName(context, "coolcloud_netdisk_textview_udisk"));
			}else if (currentPath.startsWith("/storage/sdcard1")){
				resultPath.replace(resultPath.indexOf("/storage/sdcard1"), "/storage/sdcard1".length(), "/"+ResUtil.getStringByName(context, "coolcloud_netdisk_textview_sd_card"));
			}else if (currentPath.startsWith("/mnt/sdcard2")){
				resultPath.replace(resultPath.indexOf("/mnt/sdcard2"), "/mnt/sdcard2".length(), "/"+ResUtil.getStringByName(context, "coolcloud_netdisk_textview_sd_card")+"1");
			}else if (currentPath.startsWith("/udisk")){
				resultPath.replace(resultPath.indexOf("/udisk"), "/udisk".length(), "/"+ResUtil.getStringByName(context, "coolcloud_netdisk_textview_udisk"));
			}
		}
		String beginName = ResUtil.getStringByName(context, "coolcloud_netdisk_mobile_phone");
		return beginName + resultPath.toString();
	}
	
	/**
	 * Files come back as File.getPath, which normalizes separators. Directories are returned
	 * unchanged. Missing paths, or a null that makes the File constructor throw, give "".
	 */
	public static String getNormalPath(String path){
		String result = path;
		try{
			File file = new File(path);
			if (file.isFile()){
				result = file.getPath();
			}else if(!file.isDirectory()){
				Log.error("FileUtils", "path is error: "+path);
				result = "";
			}
		}catch(Exception e){
			result = "";
		}
		return result;
	}
	
	/**
	 * For a folder, the remote file name is appended with no separator, so localpath must already
	 * end with "/". Example: ("/x/netdisk/", "/docs/a.pdf") gives "/x/netdisk/a.pdf". A missing
	 * path is returned unchanged.
	 */
	public static String getNormalPath(String localpath, String remotePath){
		String result = localpath;
		try{
			Log.error("FileUtils", "localpath is : "+localpath);
			File file = new File(localpath);
			if (file.isFile()){
				result = file.getPath();
			}else if(file.isDirectory()){
				result = localpath+getFileName(remotePath);
			}
		}catch(Exception e){
			result = "";
		}
		return result;
	}

    public static boolean isFileExist(String localPath) {

        // Empty files count as absent because the length must be above zero.
        boolean bExist = false;
        if (!TextUtils.isEmpty(localPath)) {

            File file = new File(localPath);
            bExist = (file != null && file.exists() && file.length() > 0);

        }
        return bExist;
    }
    
    /**
     * 清除缓存文件：.thumbnail/  .thumbnail2/
     */
    public static void clearCachedFiles(Context context){
    	// Deletes the files under both Context-based thumbnail folders; the folders themselves
    	// stay, as deleteFiles removes only regular files.
    	try{
    		List<String> checkList = new ArrayList<String>();
        	checkList.add(getThumbnail1(context));
        	checkList.add(getThumbnail2(context));
        	for (String checkPath : checkList){
        		File file = new File(checkPath);
        		deleteFiles(file);
        	}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * 获取文件名称
     */
    public static String getServerFileName(String serverPath){
    	// A single trailing "/" is dropped before taking the last segment. Example: "/a/b/" gives
    	// "b", and "name" with no slash is returned whole.
    	String fileName = "";
    	if(!TextUtils.isEmpty(serverPath)){
    		if(serverPath.endsWith("/")){
    			fileName = serverPath.substring(0, serverPath.length()-1);
    		}else{
    			fileName = serverPath;
    		}
    		int pos = fileName.lastIndexOf("/");
    		if(-1 != pos){
    			fileName = fileName.substring(pos+1, fileName.length());
    		}
    	}
    	
    	return fileName;
    }
    
    /**
     * 获取上层父文件的路径
     */
	public static String getParentFilePath(String serverPath) {
		// Drops the last segment and keeps the trailing slash. Example: "/a/b/c" first becomes
		// "/a/b/", and the second cut keeps it as "/a/b/". "/a/b/c/" is trimmed to "/a/b/c" and
		// then cut to "/a/b/". Empty input gives "/".
		String parentPath = "/";
		if (!TextUtils.isEmpty(serverPath)) {
			if (serverPath.endsWith("/")) {
				parentPath = serverPath.substring(0, serverPath.length() - 1);
			} else {
				int pos = serverPath.lastIndexOf("/");
				if (-1 != pos) {
					parentPath = serverPath.substring(0, pos + 1);
				}
			}

			int pos = parentPath.lastIndexOf("/");
			if (-1 != pos) {
				parentPath = parentPath.substring(0, pos + 1);
			}
		}
		return parentPath;
	}

	/**
	 * 获取所有存储空间
	 *
	 */
	public static ArrayList<String> getAllSdPath(Context context) {
		// Keeps only volumes whose reflected state is mounted (code 1); volumes that return 0 or
		// fail reflection (-1) are dropped.
		ArrayList<String> allPathList = new ArrayList<String>();
		String[] storagePaths = FileUtils.getVolumePaths(context);
		if (storagePaths == null) {
			return allPathList;
		}
		for (String filePath : storagePaths) {
			if (isSdcardMounted(filePath, context) == 1) {
				allPathList.add(filePath);
			}
		}
		return allPathList;
	}


	/**
	 * 获取除了内置sd卡之外的所有存储空间
	 *
	 */
	public static ArrayList<String> getAllSdPathWithouInner(Context context) {
		// The primary storage path is excluded by exact string match, so the same folder spelled
		// differently would not be excluded.
		ArrayList<String> pathList = new ArrayList<String>();
		String[] storagePaths = FileUtils.getVolumePaths(context);
		if (storagePaths == null) {
			return pathList;
		}
		for (String filePath : storagePaths) {
			// 获取挂载sdcard信息
			if (!TextUtils.equals(filePath, FileUtils.getInnerSDCardPath())) {
				if (isSdcardMounted(filePath, context) == 1) {
					pathList.add(filePath);
				}
			}
		}
		return pathList;
	}

	/**
	 * 获取所有的磁盘空间
	 */
	private static String[] getVolumePaths(Context mContext) {
		// Calls StorageManager.getVolumePaths through reflection; any reflection failure is logged
		// and yields null, which both callers turn into an empty list.
		String[] storagePaths = null;
		if (mContext != null) {
			StorageManager managerStorage = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
			if (managerStorage != null) {
				try {
					Method getVolumePaths = managerStorage.getClass().getMethod("getVolumePaths");
					storagePaths = (String[]) getVolumePaths.invoke(managerStorage);
				} catch (NoSuchMethodException e) {
					Log.error("CDataDefine", "getVolumePaths, NoSuchMethodException");
				} catch (IllegalArgumentException e) {
					Log.error("CDataDefine", "getVolumePaths, IllegalArgumentException");
				} catch (IllegalAccessException e) {
					Log.error("CDataDefine", "getVolumePaths, IllegalAccessException");
				} catch (InvocationTargetException e) {
					Log.error("CDataDefine", "getVolumePaths, InvocationTargetException");
				}
			}
		} // if (null != mContext)
		return storagePaths;
	}

	/**
	 * 判断sd卡状态是否可用
	 *
	 */
	private static int isSdcardMounted(String sdcardPath, Context mContext) {
		// Returns 1 when the reflected getVolumeState equals MEDIA_MOUNTED (ignoring case), 0 for
		// any other state, and -1 when the reflection call fails.
		int iRet = -1;
		StorageManager managerStorage = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
		if (managerStorage != null) {
			try {
				Method getVolumeState = managerStorage.getClass().getDeclaredMethod("getVolumeState", String.class);
				getVolumeState.setAccessible(true);
				String mountState = (String) getVolumeState.invoke(managerStorage, sdcardPath);
				if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(mountState)) {
					iRet = 1;
				} else {
					iRet = 0;
				}
			} catch (NoSuchMethodException e) {
				Log.error("CDataDefine", "isSdcardMounted, NoSuchMethodException");
			} catch (IllegalArgumentException e) {
				Log.error("CDataDefine", "isSdcardMounted, IllegalArgumentException");
			} catch (IllegalAccessException e) {
				Log.error("CDataDefine", "isSdcardMounted, IllegalAccessException");
			} catch (InvocationTargetException e) {
				Log.error("CDataDefine", "isSdcardMounted, InvocationTargetException");
			}
		}
		return iRet;
	}

	public static String getInnerSDCardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static boolean isRootDir(String currentPath, Context context) {
		boolean bool = false;
		// Reads "bindtype" from the private "netdisk" preferences, defaulting to "360". With that
		// value, "/" or any path whose last segment is empty counts as root. The other recognised
		// value uses "/apps/酷云/" as root, with the same empty-name rule. An empty stored value
		// always counts as root; any unrecognised value never does.
		SharedPreferences sh = context.getSharedPreferences("netdisk", Context.MODE_PRIVATE);
		String bindParam = sh.getString("bindtype", "360");
		if (!TextUtils.isEmpty(bindParam)) {
			if (bindParam.equals("360")) {
				if (FileUtils.FLAG_SPLIT.equals(currentPath)) {
					bool = true;
				} else {
					String fileName = FileUtils.getFileName(currentPath);
					if (TextUtils.isEmpty(fileName)) {
						bool = true;
					}
				}
			} else if (bindParam.equals("baidu")) {
				if ("/apps/酷云/".equals(currentPath)) {
					bool = true;
				} else {
					String fileName = FileUtils.getFileName(currentPath);
					if (TextUtils.isEmpty(fileName)) {
						bool = true;
					}
				}
			}
		} else {
			bool = true;
		}
		return bool;
	}
	
	/*
	 * 创建文件所在的父目录，若该路径已被同名文件占用，则先将其重命名为 路径+"1"，
	 * 创建后发送媒体扫描广播
	 */
	public static void makeDir(Context context,String localpath){
		// Works on the text before the last "/". Example: "/x/netdisk/a/b.jpg" gives
		// "/x/netdisk/a". A missing folder is created and a media-scan broadcast is sent even if
		// mkdirs fails. An existing folder is left alone.
		int pos = localpath.lastIndexOf("/");
		if(-1 != pos){
			String path = localpath.substring(0, pos);
			File file = new File(path);
			if(null == file || !file.exists()){
				try{
					boolean flag = file.mkdirs();
					if(!flag){
						Log.error("FileUtils", "makeDir false the path is " + path );
					}
					Uri uri=Uri.parse("file://"+ path);
		        	Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri);
		        	context.sendBroadcast(intent);
				}catch(Exception e){
					Log.error("FileUtils", "makeDir false the path is " + path,e);
				}
			}else if(null != file && !file.isDirectory()){
				// A plain file occupying the folder path is renamed to path + "1" (e.g.
				// "/x/netdisk/a1") to free the name before mkdirs. If the rename fails, mkdirs
				// fails too and both are only logged.
				File newFile = new File(path+"1");
				boolean flag = file.renameTo(newFile);
				if(!flag) Log.error("FileUtils", "renameTo false the path is " + path );
				try{	
					flag = file.mkdirs();
					if(!flag){
						Log.error("FileUtils", "makeDir false the path is " + path );
					}
					Uri uri=Uri.parse("file://"+ path);
		        	Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri);
		        	context.sendBroadcast(intent);
				}catch(Exception e){
					Log.error("FileUtils", "makeDir false the path is " + path,e);
				}
			}
		}
	}


    /**
     * The thumbnail MD5 comes from NetDiskDataManager rather than from hashing serverPath. The
     * file lives in the Context-based .thumbnail folder, and the result is "" when no MD5 is
     * stored.
     */
    public static String getThumbnailPath(Context context, String serverPath){
        String resultString = "";
        String md5 = NetDiskDataManager.getInstance().getImageThumbMd5(context,serverPath);
        if (TextUtils.isEmpty(md5)){
            return  resultString;
        }else{
            resultString = getThumbnail1(context) + md5;
        }
        return resultString;
    }
}
