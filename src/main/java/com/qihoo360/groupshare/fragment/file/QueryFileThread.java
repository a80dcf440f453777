/*
 * Searches the SD card root for documents on a background thread, sorts them by name and posts
 * them to FileFragment. scanDir walks depth-first with an explicit stack of directory and level
 * pairs. It skips hidden entries, names starting with a dot and a fixed set of folder names, and
 * keeps nonempty files whose extension is in an allow list. The result goes into the
 * QueryFileObject and is sent as MSG_QUERY_FILE, carrying the query id FileFragment checks. Once
 * ChooseToShareActivity.mIsDestoryed is set the walk stops, and whatever was found so far is still
 * posted.
 */
package com.qihoo360.groupshare.fragment.file;

import android.os.Message;
import android.text.TextUtils;

import com.qihoo360.groupshare.app.WeakHandler;
import com.qihoo360.groupshare.main.ChooseToShareActivity;
import com.qihoo360.groupshare.utils.MimeTypeUtils;
import com.qihoo360.groupshare.utils.SDCardUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QueryFileThread extends Thread {
	private final QueryFileObject mQueryObject;
	private final WeakHandler mHandler;
	
	private Stack<ScanDirData> mScanDirStack = new Stack<ScanDirData>();
	
	public QueryFileThread(WeakHandler handler, QueryFileObject queryObject) {
		mHandler = handler;
		mQueryObject = queryObject;
	}
	
	@Override
	public void run() {
		// The root is level 0, and a directory is listed only while its level is below 3. So
		// /sdcard/a/b/x.pdf is found (b is level 2), but /sdcard/a/b/c/y.pdf is not, because c is
		// level 3.
		List<FileItem> list = scanDir(SDCardUtils.getSDCardRootDir(), 0, 3);
		// scanDir returns null for a missing or unreadable root. mList is then null, and
		// FileFragment's adapter treats that as an empty list.
		if (list != null) {
			Collections.sort(list, new FileItemComparator());
		}
		mQueryObject.mList = list;
		Message msg = mHandler.obtainMessage(FileFragment.MSG_QUERY_FILE);
		msg.obj = mQueryObject;
		mHandler.sendMessage(msg);
	}
	
	private ArrayList<FileItem> scanDir(File dirFile, int initLevel, int maxSearchLevel) {
		if (initLevel > maxSearchLevel) {
            return null;
        }
        if (!dirFile.exists()) {
            return null;
        }
        
        // This listing only proves the root is readable. The loop lists the root again when it
        // pops it.
        File[] fileList = dirFile.listFiles();
        if (fileList == null) {
            return null;
        }
        
        //排除掉一些文件夹
        Map<String, Boolean> exceptFolders = new HashMap<String, Boolean>();
        exceptFolders.put("baidumap", true);
        exceptFolders.put("cloud", true);
        exceptFolders.put("config", true);
        exceptFolders.put("log", true);
        exceptFolders.put("dcim", true);
        exceptFolders.put("littleeye", true);
        exceptFolders.put("baidu_wallpaper", true);
        exceptFolders.put("image", true);
        exceptFolders.put("music", true);
        exceptFolders.put("pictures", true);
        exceptFolders.put("360clockweather", true);
        exceptFolders.put("360video", true);
        exceptFolders.put("com.sohu.sohuvideo", true);
        exceptFolders.put("baidumapsdk", true);
        exceptFolders.put("tianqitong", true);
        exceptFolders.put("moji", true);
        
        // Extensions are matched lower-cased too, so "Report.PDF" is accepted.
        Map<String, Boolean> allowedFileExts = new HashMap<String, Boolean>();
        allowedFileExts.put("doc", true);
        allowedFileExts.put("docx", true);
        allowedFileExts.put("htm", true);
        allowedFileExts.put("html", true);
        allowedFileExts.put("txt", true);
        allowedFileExts.put("text", true);
        allowedFileExts.put("xls", true);
        allowedFileExts.put("xlsx", true);
        allowedFileExts.put("xlt", true);
        allowedFileExts.put("ppt", true);
        allowedFileExts.put("pptx", true);
        allowedFileExts.put("pdf", true);
        allowedFileExts.put("epub", true);
        
        ArrayList<FileItem> fileTree = new ArrayList<FileItem>();
        // The stack is an instance field, so each call starts from a cleared stack.
        mScanDirStack.clear();
        mScanDirStack.add(new ScanDirData(dirFile, initLevel));
        ScanDirData pathdata;
        while (!mScanDirStack.isEmpty()) {
        	// Checked once per popped directory, so a directory already being listed is finished
        	// before the walk stops.
        	if (ChooseToShareActivity.mIsDestoryed.get()) {
        		break;
        	}
            pathdata = mScanDirStack.pop();
            if (pathdata.mLevel < maxSearchLevel) {
            	File[] fileList2 = pathdata.mDirFile.listFiles(); 
                if (fileList2 != null) {
	                for (int index = 0; index < fileList2.length; index++) {
	                	if (fileList2[index] == null) {
	            			continue;
	            		}
	                    String name = fileList2[index].getName();
	                    if (!fileList2[index].isHidden() && !name.startsWith(".")) {
	                    	if (fileList2[index].isDirectory()) {
	                    		if (!exceptFolders.containsKey(name.toLowerCase())) {
	                    			mScanDirStack.push(new ScanDirData(fileList2[index], pathdata.mLevel + 1));
	                    		}
	                        } else {
	                        	String prefix = "";
	        					// The extension is the text after the last dot: "a.tar.txt" gives
	        					// "txt". "notes." and names with no dot give an empty string and
	        					// are skipped.
	        					int dotPos = name.lastIndexOf('.');
	        					if (dotPos >= 0) {
	        						prefix = name.substring(dotPos + 1);
	        					}
	        					if (TextUtils.isEmpty(prefix)) {
	        						continue;
	        					}
	                        	long length = fileList2[index].length();
	                        	// Zero-length files are dropped even when their extension is
	                        	// allowed.
	                        	if (allowedFileExts.containsKey(prefix.toLowerCase()) && length > 0) {
	                        		MimeTypeUtils.MimeType mimeType = MimeTypeUtils.getMimeType(prefix);
	                        		fileTree.add(new FileItem(name, fileList2[index].getAbsolutePath(), length,
	                        				fileList2[index].lastModified(), mimeType.getIcon()));
	                        	}
	                        }
	                    }
	                }
                }
            }
        }
        return fileTree;
	}
	
	/**
	 * One pending directory and its depth below the scan root.
	 */
	private static class ScanDirData {
		public File mDirFile;
		public int mLevel;
		
		public ScanDirData(File dir, int level) {
			mDirFile = dir;
			mLevel = level;
		}
	}
}
