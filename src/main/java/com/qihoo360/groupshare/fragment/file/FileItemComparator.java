/*
 * Orders FileItems by name with a Collator for Locale.CHINA, built on each call. Any exception is
 * logged and the pair counts as equal (0).
 */
package com.qihoo360.groupshare.fragment.file;

import com.qihoo360.groupshare.utils.MyLog;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class FileItemComparator implements Comparator<FileItem>{

	@Override
	public int compare(FileItem lhs, FileItem rhs) {  
		int ret = 0;
		try {
		    Collator collator = Collator.getInstance(Locale.CHINA);
		    ret = collator.compare(lhs.getName(), rhs.getName());
		} catch (Exception ex) {
			MyLog.e("file-compare", ex.toString());
		}
	    return ret;  
	} 
}
