package com.qihoo360.filebrowser.netdisk.utils;

import android.content.Context;

import com.qihoo360.feichuan.R;

import java.io.File;

/**
 * File types by suffix: the type code used by the file lists, the MIME type used to open a file,
 * and the default icon.
 */
public class FileType {

	/** Dotted suffixes of the audio, video and document lists (compared ignoring case). */
	public static String[] Mine_Table_Audio = {".mp3", ".wav", ".wma", ".ogg", ".aac", ".amr", ".flac", ".m4a", ".mid", ".midi", ".ape"};
	public static String[] Mine_Table_Video = {".mp4", ".3gp", ".avi", ".mkv", ".rmvb", ".rm", ".wmv", ".flv", ".mov", ".mpeg", ".mpg", ".m4v"};
	public static String[] Mine_Table_Doc = {".doc", ".docx", ".wps", ".xls", ".xlsx", ".txt", ".rtf", ".ppt", ".pptx", ".pdf"};

	/**
	 * Suffix, MIME type and type code: 1 image, 2 audio, 3 video, 4 document, 5 apk, 6 other,
	 * 10 archive, 11 presentation, 12 pdf.
	 */
	private static final String[][] TABLE = {
		{".jpg", "image/jpeg", "1"}, {".jpeg", "image/jpeg", "1"}, {".png", "image/png", "1"},
		{".gif", "image/gif", "1"}, {".bmp", "image/bmp", "1"}, {".webp", "image/webp", "1"},
		{".mp3", "audio/mpeg", "2"}, {".wav", "audio/x-wav", "2"}, {".wma", "audio/x-ms-wma", "2"},
		{".ogg", "audio/ogg", "2"}, {".aac", "audio/aac", "2"}, {".amr", "audio/amr", "2"},
		{".flac", "audio/flac", "2"}, {".m4a", "audio/mp4", "2"}, {".mid", "audio/midi", "2"},
		{".midi", "audio/midi", "2"}, {".ape", "audio/ape", "2"},
		{".mp4", "video/mp4", "3"}, {".3gp", "video/3gpp", "3"}, {".avi", "video/x-msvideo", "3"},
		{".mkv", "video/x-matroska", "3"}, {".rmvb", "video/vnd.rn-realvideo", "3"},
		{".rm", "video/vnd.rn-realvideo", "3"}, {".wmv", "video/x-ms-wmv", "3"},
		{".flv", "video/x-flv", "3"}, {".mov", "video/quicktime", "3"}, {".mpeg", "video/mpeg", "3"},
		{".mpg", "video/mpeg", "3"}, {".m4v", "video/mp4", "3"},
		{".doc", "application/msword", "4"},
		{".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "4"},
		{".wps", "application/vnd.ms-works", "4"}, {".xls", "application/vnd.ms-excel", "4"},
		{".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "4"},
		{".txt", "text/plain", "4"}, {".rtf", "application/rtf", "4"},
		{".apk", "application/vnd.android.package-archive", "5"},
		{".htm", "text/html", "6"}, {".html", "text/html", "6"}, {".xml", "text/xml", "6"},
		{".vcf", "text/x-vcard", "6"}, {".epub", "application/epub+zip", "6"},
		{".zip", "application/zip", "10"}, {".rar", "application/x-rar-compressed", "10"},
		{".7z", "application/x-7z-compressed", "10"}, {".iso", "application/x-iso9660-image", "10"},
		{".gz", "application/gzip", "10"}, {".tar", "application/x-tar", "10"},
		{".ppt", "application/vnd.ms-powerpoint", "11"},
		{".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation", "11"},
		{".pdf", "application/pdf", "12"},
	};

	private static FileType sInstance;

	public static synchronized FileType getInstance() {
		if (sInstance == null) {
			sInstance = new FileType();
		}
		return sInstance;
	}

	private String[] find(String suffix) {
		for (String[] row : TABLE) {
			if (row[0].equalsIgnoreCase(suffix)) {
				return row;
			}
		}
		return null;
	}

	/** Type code of a file from its suffix; -1 when the suffix is unknown. */
	public int getMIMETypeInt(String path) {
		String ending = path == null ? "" : FileUtils.getFileEnding(new File(path).getName());
		String[] row = ending.length() == 0 ? null : find(ending);
		return row == null ? -1 : Integer.parseInt(row[2]);
	}

	/** MIME type for a dotted suffix such as ".pdf"; "" when unknown. */
	public String getMimeTypeWithSuffix(String suffix) {
		String[] row = suffix == null ? null : find(suffix);
		return row == null ? "" : row[1];
	}

	/** Default icon of a folder or file; -1 when the file type is unknown. */
	public int getDefalutFileDrawableId(Context context, boolean isDir, String path) {
		if (isDir) {
			return R.drawable.coolcloud_file_list_folder;
		}
		switch (getMIMETypeInt(path)) {
		case 1: return R.drawable.coolcloud_file_type_picture;
		case 2: return R.drawable.coolcloud_file_type_music;
		case 3: return R.drawable.coolcloud_file_type_vedio;
		case 4: return R.drawable.coolcloud_file_type_word;
		case 5: return R.drawable.coolcloud_file_type_apk;
		case 6: return R.drawable.coolcloud_file_type_other;
		case 10: return R.drawable.coolcloud_file_type_rar;
		case 11: return R.drawable.coolcloud_file_type_ppt;
		case 12: return R.drawable.coolcloud_file_type_pdf;
		default: return -1;
		}
	}
}
