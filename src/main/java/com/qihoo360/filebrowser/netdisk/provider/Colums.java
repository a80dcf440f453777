/*
 * Holds one column-name array per Netdisk.db table, six in all, for use as query projections. Each
 * array starts with _id, so a cursor built from it has the row id at index 0 and every other
 * column at its index in the array.
 */
package com.qihoo360.filebrowser.netdisk.provider;

/**
 * Column lists of the Netdisk.db tables, in the order NetDiskCreateDb creates them.
 */
public class Colums {

	/** tbl_file_list */
	public static class CachedFiles {
		/**
		 * Cursor indexes follow this order, e.g. file_name is at 6 and file_size at 14.
		 */
		public static String[] COLUMS = {"_id", "fid", "account", "parent_path", "local_path", "server_path",
				"file_name", "isdir", "block_list", "file_md5", "file_type", "has_subfolder", "thumb_url",
				"thumb_local", "file_size", "server_ctime", "server_mtime", "client_ctime", "client_mtime",
				"data1", "data2"};
	}

	/** tbl_type_file */
	public static class TypeFiles {
		public static String[] COLUMS = {"_id", "account", "parent_path", "server_path", "file_name", "file_md5",
				"file_type", "has_subfolder", "thumb_url", "thumb_local", "file_size", "server_ctime",
				"server_mtime", "data1", "data2"};
	}

	/** tbl_task_info */
	public static class TaskInfo {
		public static String[] COLUMS = {"_id", "fid", "account", "task_status", "local_url", "remote_url",
				"server_path", "file_name", "file_type", "type", "size", "offset_size", "date", "data1", "data2"};
	}

	/** tbl_local_files */
	public static class LocalFiles {
		/**
		 * After _id these are the keys LocalFilesBean.toContentValues writes, in the same order,
		 * so a column change here needs the same change there.
		 */
		public static String[] COLUMS = {"_id", "file_path", "folder_path", "file_name", "file_type", "size",
				"client_ctime", "client_mtime", "modify_state", "data1", "data2"};
	}

	/** tbl_search_history */
	public static class SearchHistory {
		public static String[] COLUMS = {"_id", "search_text", "search_count", "search_time", "data1"};
	}

	/** tbl_dirs_cached */
	public static class DirsCached {
		public static String[] COLUMS = {"_id", "server_path", "is_cached"};
	}
}
