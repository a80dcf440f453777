package com.qihoo360.filebrowser.netdisk.provider;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.qihoo360.filebrowser.netdisk.bean.CommonFileInfoBean;
import com.qihoo360.filebrowser.netdisk.bean.LocalFilesBean;
import com.qihoo360.filebrowser.netdisk.bean.TaskInfoBean;
import com.qihoo360.filebrowser.netdisk.utils.FileUtils;
import com.qihoo360.filebrowser.netdisk.utils.Logs;
import com.qihoo360.qikulog.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 网盘数据库管理类
 */
public class NetDiskDataManager {
    private final static String TAG = "NetDiskDataManager";

    /**
     * Created when the class is loaded and handed out by getInstance. Every caller therefore
     * shares the db field below and the instance monitor that the synchronized methods lock, so
     * two callers can never hold separate handles through this class.
     */
    private static NetDiskDataManager manager = new NetDiskDataManager();

    /**
     * Shared handle, null until first use. Each method assigns it from
     * NetDiskCreateDb().getDatabase when it is null. clearDataBases closes it and sets it back to
     * null, and a few writers reopen it through getDatabaseEx when it is non-null but closed.
     * Unsynchronized readers also assign it, so it can be set from more than one thread.
     */
    SQLiteDatabase db = null;

    private static final String AND = " AND ";

    private static final String OR = " OR ";

    /**
     * Appended after a column name to form a bound equality test. For example "server_path" +
     * EQUAL_WEN_STR gives "server_path = ? ", and the value comes from the matching selectionArgs
     * entry instead of being spliced into the SQL text, so quotes in paths need no escaping.
     */
    private static final String EQUAL_WEN_STR = " = ? ";

    /**
     * Bound inequality test, used by hasRunningTasks to find tasks whose status differs from one
     * given value.
     */
    private static final String NOT_EQUAL_WEN_STR = " <> ? ";

    /**
     * Paired with SIGN to build LIKE patterns inside the bound argument rather than the SQL. path
     * + SIGN gives a prefix match, and SIGN + word + SIGN gives a substring match, as in
     * getSearchFiles.
     */
    private static final String LIKE = " like ? ";

    private static final String SIGN = "%";

    public static final String LOG_TAG_DB = "NetDisk_NetDiskDataManager";

    /**
     * Private so that the eager instance held in manager is the only one, which keeps every caller
     * on the same handle and lock.
     */
    private NetDiskDataManager () {

    }

    public static NetDiskDataManager getInstance() {
        return manager;
    }

    /**
     * Optional warm-up that opens the shared handle ahead of time. Every other method runs the
     * same null check itself, so calling this first is not required. It does nothing when a handle
     * already exists, even a closed one.
     */
    public void createDb(Context context) {
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }
    }

    /**
     * The int and string form of each task type must stay equal. Beans carry the int, while
     * queries on the type column pass the string form, or the int concatenated with "", as a bound
     * argument; changing one without the other would make the lookups miss their rows.
     */
    public static final int TASK_TYPE_DOWNLOAD_INT = 0;

    public static final int TASK_TYPE_UPLOAD_INT = 1;

    public static final String TASK_TYPE_DOWNLOAD_STRING = "0";

    public static final String TASK_TYPE_UPLOAD_STRING = "1";

    /**
     * 缓存全部目录
     * 
     * @param context
     * @param commonFileInfoBean
     * @return
     */
    public synchronized long insertCachedFiles(Context context, CommonFileInfoBean commonFileInfoBean) {
        // Upsert keyed by server_path: a lookup decides between updating every matching row and
        // inserting a new one. It returns the row count from update, the new row id from insert,
        // or -1 when the handle cannot be opened, the bean is null or a statement throws. Query
        // and write are not one transaction, but the method lock keeps the other synchronized
        // writers out between them.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        if (commonFileInfoBean == null) {
            return -1;
        }

        long result = -1;
        try {
            String selection = "server_path" + EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                commonFileInfoBean.getServerPath()
            };

            Cursor cursor = null;
            try {
                cursor = db.query("tbl_file_list", Colums.CachedFiles.COLUMS,
                        selection, selectionArgs, null, null, null);
                // Any match leads to update, even several rows sharing the path, and update then
                // rewrites all of them with the same values from the bean.
                if (cursor != null && cursor.getCount() > 0) {
                    result = db.update("tbl_file_list",
                            commonFileInfoBean.toContentValues(), selection, selectionArgs);
                } else {
                    try {
                        result = db.insert("tbl_file_list", null, commonFileInfoBean.toContentValues());
                    } catch (Exception e) {
                        Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                                e.getMessage());
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed in finally on every path, including after a failed update
                // or insert; setting the local to null afterwards has no further effect.
                if (cursor != null) {
                    try {
                        cursor.close();
                        cursor = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 文件是否已经存在
     * 
     * @param context
     * @param serverPath
     * @return
     */
    public long isFileExist(Context context, String serverPath) {
        // Returns the number of tbl_file_list rows whose server_path equals the argument, or -1
        // when there is none, the handle is missing or the path is null. Callers must therefore
        // test for a value above zero rather than for a non-zero value.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        if (serverPath == null) {
            return -1;
        }

        long result = -1;
        try {
            String selection = "server_path" + EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                serverPath
            };

            Cursor cursor = null;
            try {
                cursor = db.query("tbl_file_list", Colums.CachedFiles.COLUMS,
                        selection, selectionArgs, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    // The count is returned as it is, so two rows sharing one path give 2, not 1.
                    result = cursor.getCount();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                        cursor = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same contract as isFileExist but keyed on fid, passed as a string argument.
     * updateBatchCachedFiles calls it inside its transaction to choose between update and insert
     * for beans whose fid@ctime@size key is not in the cached map; a file whose size or creation
     * time changed lands here and is then updated by its id.
     */
    public long isFileExistByFileId(Context context, String fid) {
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        if (fid == null) {
            return -1;
        }

        long result = -1;
        try {
            String selection = "fid" + EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                fid
            };

            Cursor cursor = null;
            try {
                cursor = db.query("tbl_file_list", Colums.CachedFiles.COLUMS,
                        selection, selectionArgs, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    result = cursor.getCount();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                        cursor = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 类型文件是否已经存在
     * 
     * @param context
     * @param serverPath
     * @return
     */
    public long isTypeFileExist(Context context, String serverPath) {
        // Counterpart of isFileExist on tbl_type_file. updateTypeBatchFiles uses it to send beans
        // missing from the cached key map to the update list when their server path is already
        // indexed, and to the insert list otherwise.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        if (serverPath == null) {
            return -1;
        }

        long result = -1;
        try {
            String selection = "server_path" + EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                serverPath
            };

            Cursor cursor = null;
            try {
                cursor = db.query("tbl_type_file", Colums.TypeFiles.COLUMS,
                        selection, selectionArgs, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    result = cursor.getCount();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                        cursor = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 是否是目录
     * 
     * @param context
     * @param serverPath
     * @return
     */
    public boolean isPathDir(Context context, String serverPath) {
        // Reads only the isdir column of the first row for the path. It gives true only when that
        // value is exactly 1, and false for 0, any other value, no row, a null path, a missing
        // handle or any query error.
        boolean result = false;
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return result;
        }

        if (serverPath == null) {
            return result;
        }

        try {
            String[] COLUMS = new String[] {
                    "server_path", "isdir"
            };
            String selection = "server_path" + EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                serverPath
            };

            Cursor cursor = null;
            try {
                cursor = db.query("tbl_file_list", COLUMS,
                        selection, selectionArgs, null, null, null);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    int isdir = cursor.getInt(cursor.getColumnIndex("isdir"));

                    if (1 == isdir) {
                        result = true;
                        Log.info(TAG, "isPathDir is true serverPath = " + serverPath);
                    }

                }
            } catch (Exception e) {
                Log.info(TAG, "isPathDir serverPath = " + serverPath + "exception " + e);
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                        cursor = null;
                    } catch (Exception e) {
                        Log.error(TAG, "");
                    }

                }
            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取图片缩略图的MD5
     *
     * @param context
     * @param serverPath
     * @return
     */
    public String getImageThumbMd5(Context context, String serverPath) {
        // Returns the file_md5 column of the first tbl_file_list row with this server_path. An
        // empty string comes back when there is no row, the path is null, the handle is missing or
        // the query throws, so callers should check for emptiness before using the value.
        String result = "";
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return result;
        }

        if (serverPath == null) {
            return result;
        }

        String selection = "server_path" + EQUAL_WEN_STR;
        String[] selectionArgs = new String[] {
            serverPath
        };

        Cursor cursor = null;
        try {
            String[] COLUMS = new String[] {
                    "server_path", "file_md5"
            };
            cursor = db.query("tbl_file_list", COLUMS,
                    selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("file_md5"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return result;
    }

    /**
     * 删除
     * 
     * @param context
     * @param commonFileInfoBean
     * @return
     */
    public synchronized long deleteCachedFiles(Context context, CommonFileInfoBean commonFileInfoBean) {
        // Deletes the tbl_file_list rows with the bean's server_path after a lookup confirms one
        // exists, and returns the deleted count, or -1 when nothing matched or an input was
        // missing. Only the listing table is touched: children under a folder path and rows in the
        // type, task and dirs-cached tables stay, unlike the list overload, which goes through
        // deleteFolders.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        if (commonFileInfoBean == null) {
            return -1;
        }

        long result = -1;
        String selection = "server_path" + EQUAL_WEN_STR;
        String[] selectionArgs = new String[] {
            commonFileInfoBean.getServerPath()
        };
        Cursor cursor = null;
        try {
            cursor = db.query("tbl_file_list", Colums.CachedFiles.COLUMS,
                    selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                result = db.delete("tbl_file_list", selection, selectionArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return result;
    }

    /**
     * 删除指定的全部目录
     * 
     * @param context
     * @param paths
     * @return
     */
    public synchronized long deleteCachedFiles(Context context, List<String> paths) {
        // Removes each path and, for folders, everything under it, by running deleteFolders for
        // every entry inside one transaction so the many deletes commit together. A failure on one
        // path is logged and the loop moves on to the next.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        if (paths == null) {
            return -1;
        }

        long result = -1;
        db.beginTransaction();

        for (String ser_path : paths) {
            try {
                deleteFolders(context, ser_path);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        return result;
    }

    /**
     * Recursive walk by parent_path. Each child row of path is visited; folders with isdir 1
     * recurse and plain files go to deleteFiles, and after the children the path itself is removed
     * through deleteFiles. For a tree /a that holds /a/b/f, the order is deleteFiles(/a/b/f),
     * deleteFiles(/a/b), deleteFiles(/a). It uses db directly without opening it, so the handle
     * must already be open, as deleteCachedFiles ensures before calling it.
     */
    public void deleteFolders(Context context, String path) {

        Cursor cursor = null;
        try {
            String selection = "parent_path" + EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                path
            };

            cursor = db.query("tbl_file_list", Colums.CachedFiles.COLUMS,
                    selection, selectionArgs, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String sub_path = cursor.getString(cursor.getColumnIndex("server_path"));
                    int flag = cursor.getInt(cursor.getColumnIndex("isdir"));

                    if ( 1 == flag) {
                        deleteFolders(context, sub_path);
                    } else {
                        deleteFiles(context, sub_path);
                    }
                }
            }

            // Runs even when the path has no children, so calling deleteFolders on a plain file
            // path still removes that file's records.
            deleteFiles(context, path);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Removes every record for one exact server_path from four tables: the type index, the
     * dirs-cached flag, the listing and the task list, so upload and download tasks stored under
     * that path go as well. A throw from any delete skips the deletes after it. Like deleteFolders
     * it expects db to be open already.
     */
    public void deleteFiles(Context context, String path) {
        try {
            String selection2 = "server_path" + EQUAL_WEN_STR;
            String[] selectionArgs2 = new String[] {
                path
            };

            db.delete("tbl_type_file", selection2, selectionArgs2);

            String selection3 = "server_path" + EQUAL_WEN_STR;
            String[] selectionArgs3 = new String[] {
                path
            };

            db.delete("tbl_dirs_cached", selection3, selectionArgs3);

            String selection4 = "server_path" + EQUAL_WEN_STR;
            String[] selectionArgs4 = new String[] {
                path
            };

            db.delete("tbl_file_list", selection4, selectionArgs4);

            String selection5 = "server_path" + EQUAL_WEN_STR;
            String[] selectionArgs5 = new String[] {
                path
            };

            db.delete("tbl_task_info", selection5, selectionArgs5);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 空操作，仅开启并提交一个空事务
     * 
     * @param context
     * @param infos
     * @return
     */
    @Deprecated
    public synchronized long updateCachedFilesThumbnail(Context context, HashMap<String, Bitmap> infos) {
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        if (infos == null) {
            return -1;
        }

        long result = -1;
        db.beginTransaction();
        try {
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * 批量添加或更新
     * 
     * @param context
     * @param commonFileInfoBeans
     * @return
     */
    public synchronized long updateBatchCachedFiles(Context context, List<CommonFileInfoBean> commonFileInfoBeans) {
        // Reconciles a server listing with tbl_file_list in one transaction. Beans are sorted into
        // new rows, rows to rewrite, and the folders among the latter; then the new rows are
        // inserted, folder moves are carried down to their descendants, and finally each changed
        // bean overwrites its row by fid. A bean whose key and modification time both match the
        // cache is skipped entirely. Returns the count from the last update statement, or -1 if
        // none ran.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        if (commonFileInfoBeans == null) {
            return -1;
        }

        long result = -1;
        db.beginTransaction();

        List<CommonFileInfoBean> addFileList = new ArrayList<CommonFileInfoBean>();
        List<CommonFileInfoBean> updateFileList = new ArrayList<CommonFileInfoBean>();
        // Maps fid to the folder's new server path. Keying by id means a folder that appears twice
        // in the list is moved once, with the later path.
        HashMap<Long, String> folderList = new HashMap<Long, String>();

        // Snapshot of the whole listing as fid@server_ctime@file_size mapped to server_mtime, read
        // once before the loop so each bean is checked against a map instead of a query.
        HashMap<String, String> scp_map = getCachedServerPaths(context);
        for (CommonFileInfoBean item_file : commonFileInfoBeans) {
            long fid = item_file.getFileId();
            long server_ctime = item_file.getServerCTime();
            long filesize = item_file.getFileSize();

            // Example: fid 42, ctime 1000 and size 2048 give "42@1000@2048", the same format
            // getCachedServerPaths builds from the stored columns, so a hit means id, creation
            // time and size are all unchanged.
            String select_info = fid + "@" + server_ctime + "@" + filesize;

            long snmtime = item_file.getClientMTime();

            if (scp_map.containsKey(select_info)) {
                String smtime = scp_map.get(select_info);
                // The cached server_mtime string is compared with the bean's client mtime written
                // as a decimal string. A cached "1500" against a client mtime of 1500 is equal and
                // the bean is dropped, while 1600 sends it to the update list.
                if (!smtime.equals(snmtime + "")) {
                    updateFileList.add(item_file);

                    // Changed folders are also remembered with their new server path, so that rows
                    // under the old path can be moved before the folder's own row is rewritten.
                    if (item_file.isDir() == 1) {
                        folderList.put(item_file.getFileId(), item_file.getServerPath());
                    }
                }
            } else {
                // A miss in the map can still be a file already cached whose size or ctime
                // changed, so the fid lookup decides: a known fid is updated, an unknown one is
                // inserted.
                if (isFileExistByFileId(context, item_file.getFileId() + "") > 0) {
                    updateFileList.add(item_file);

                    if (item_file.isDir() == 1) {
                        folderList.put(item_file.getFileId(), item_file.getServerPath());
                    }
                } else {
                    addFileList.add(item_file);
                }
            }
        }

        // Inserts run first; a failure on one bean, such as a constraint error, is logged and the
        // remaining beans are still inserted.
        for (CommonFileInfoBean add_item : addFileList) {
            try {
                db.insert("tbl_file_list",
                        null, add_item.toContentValues());
            } catch (Exception e) {
                Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        e.getMessage());
                e.printStackTrace();
            }
        }

        // Each changed folder is processed by id: its currently stored path is read, then that
        // path and everything below it are rewritten to the new one. This must run before the
        // final update loop, because that loop writes the new server_path into the folder row and
        // a lookup by fid would then return the new path, leaving the descendants under the old
        // prefix.
        for (Map.Entry<Long, String> entry : folderList.entrySet()) {
            Long id = entry.getKey();
            String new_parent_path = entry.getValue();

            String fsp = "";

            Cursor cursor = null;

            //get the old server_path
            try {
                String selection = "fid" + EQUAL_WEN_STR;
                String[] selectionArgs = new String[] {
                        String.valueOf(id)
                };
                cursor = db.query("tbl_file_list", Colums.CachedFiles.COLUMS,
                        selection, selectionArgs, null, null, null);

                // If several rows share the fid, the loop leaves fsp holding the path of the last
                // one read.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        fsp = cursor.getString(cursor.getColumnIndex("server_path"));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                        cursor = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }

            //update the database
            try {
                // Prefix match on the old path. The folder row and every row whose server_path
                // starts with fsp + "/" (not a sibling such as "/a/oldX") get the leading fsp
                // replaced by the new path in both server_path and parent_path. Example: with fsp
                // "/a/old" and new path "/a/new", a row "/a/old/x.txt" with parent "/a/old"
                // becomes "/a/new/x.txt" with parent "/a/new".
                String selection = "server_path" + EQUAL_WEN_STR + OR + "server_path" + LIKE;
                String[] selectionArgs = new String[] {
                    fsp, fsp + "/" + SIGN
                };

                cursor = db.query("tbl_file_list", Colums.CachedFiles.COLUMS,
                        selection, selectionArgs, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        long ufid = cursor.getLong(cursor.getColumnIndex("fid"));
                        String server_path = cursor.getString(cursor.getColumnIndex("server_path"));
                        String parent_path = cursor.getString(cursor.getColumnIndex("parent_path"));

                        String selectionC = "fid" + EQUAL_WEN_STR;
                        String[] selectionArgsC = new String[] {
                            ufid + ""
                        };

                        try {
                            ContentValues cValues = new ContentValues();
                            // Pattern.quote and Matcher.quoteReplacement make both paths literal,
                            // so characters such as '.', '(' or '$' in folder names are not read
                            // as regex syntax or group references. replaceFirst changes only the
                            // first occurrence, which for a prefix match is the leading one; a
                            // parent_path that does not contain fsp is left as it was.
                            cValues.put("server_path", server_path.replaceFirst(Pattern.quote(fsp),
                                    Matcher.quoteReplacement(new_parent_path)));
                            cValues.put("parent_path", parent_path.replaceFirst(Pattern.quote(fsp),
                                    Matcher.quoteReplacement(new_parent_path)));

                            result = db.update("tbl_file_list", cValues, selectionC,
                                    selectionArgsC);
                        } catch (Exception e) {
                            Logs.d(LOG_TAG_DB, "update Folder Files CachedFiles exception " + e);
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                        cursor = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }

        }

        // Final pass: each changed bean overwrites the columns its toContentValues supplies on the
        // row with its fid, including server_path for moved folders, so the folder row ends with
        // the bean's full data.
        String selection = "fid" + EQUAL_WEN_STR;
        for (CommonFileInfoBean update_item : updateFileList) {
            String[] selectionArgs = new String[] {
                update_item.getFileId() + ""
            };
            try {
                result = db.update("tbl_file_list",
                        update_item.toContentValues(), selection, selectionArgs);
            } catch (Exception e) {
                Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        e.getMessage());
                e.printStackTrace();
            }
        }

        // Committed even if individual statements failed, since their exceptions were caught; only
        // the statements that succeeded take effect.
        db.setTransactionSuccessful();
        db.endTransaction();
        return result;
    }

    /**
     * 获取已缓存文件 fid@server_ctime@file_size 到 server_mtime 的映射
     *
     * @param context
     * @return
     */
    public synchronized HashMap<String, String> getCachedServerPaths(Context context) {

        // Builds the change-detection map for updateBatchCachedFiles from every tbl_file_list row:
        // key fid@server_ctime@file_size, value server_mtime as a decimal string. Rows that share
        // a key collapse to the one read last. An empty map comes back when the handle cannot be
        // opened or the query fails, and a failure partway keeps the entries read so far.
        HashMap<String, String> scp = new HashMap<String, String>();

        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return scp;
        }

        Cursor cursor = null;
        try {
            cursor = db.query("tbl_file_list", Colums.CachedFiles.COLUMS,
                    null, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long fid = cursor.getLong(cursor.getColumnIndex("fid"));
                    long ctime = cursor.getLong(cursor.getColumnIndex("server_ctime"));
                    long fsize = cursor.getLong(cursor.getColumnIndex("file_size"));
                    long smtime = cursor.getLong(cursor.getColumnIndex("server_mtime"));

                    scp.put(fid + "@" + ctime + "@" + fsize, smtime + "");
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        return scp;
    }

    /**
     * 更新单个
     * 
     * @param context
     * @param commonFileInfoBean
     * @return
     */
    public synchronized long updateCachedFiles(Context context, CommonFileInfoBean commonFileInfoBean) {
        // Same upsert as the single-bean insertCachedFiles: every row with the bean's server_path
        // is updated if any exists, otherwise a row is inserted. Returns the update count, the new
        // row id, or -1 for a missing handle or bean.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        if (commonFileInfoBean == null) {
            return -1;
        }

        long result = -1;
        String selection = "server_path" + EQUAL_WEN_STR;
        String[] selectionArgs = new String[] {
            commonFileInfoBean.getServerPath()
        };
        Cursor cursor = null;
        try {
            cursor = db.query("tbl_file_list", Colums.CachedFiles.COLUMS,
                    selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                result = db.update("tbl_file_list",
                        commonFileInfoBean.toContentValues(), selection, selectionArgs);
            } else {
                try {
                    result = db.insert("tbl_file_list",
                            null, commonFileInfoBean.toContentValues());
                } catch (Exception e) {
                    Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                            e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return result;
    }

    /**
     * 批量增量更新
     * 
     * @param context
     * @param commonFileInfoBeans
     * @return
     */
    public synchronized long incrementUpdateCachedFiles(Context context, List<CommonFileInfoBean> commonFileInfoBeans) {
        // Rewrites, for each bean in one transaction, the rows matched on both fid and
        // server_ctime. A bean with no matching row is neither inserted nor reported, so new files
        // must go through one of the insert methods. Returns the count of the last update, or -1
        // if no statement completed.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        long result = -1;
        db.beginTransaction();
        // Both the id and the creation time must match, so a row whose server_ctime differs from
        // the bean's stays unchanged even when the fid agrees.
        String selection = "fid" + EQUAL_WEN_STR + " AND "
                + "server_ctime" + EQUAL_WEN_STR;
        for (CommonFileInfoBean commonFileInfoBean : commonFileInfoBeans) {
            String[] selectionArgs = new String[] {
                    commonFileInfoBean.getFileId() + "", commonFileInfoBean.getServerCTime() + ""
            };
            try {
                result = db.update("tbl_file_list",
                        commonFileInfoBean.toContentValues(), selection, selectionArgs);
            } catch (Exception e) {
                Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        e.getMessage());
                e.printStackTrace();
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        return result;
    }

    /**
     * 更新单个
     * 
     * @param context
     * @param serverPath
     * @param newServerPath
     * @return
     */
    public synchronized long updateCachedFiles(Context context, String serverPath, String newServerPath) {
        // Only newServerPath is checked for null; serverPath is bound as given. The result is the
        // count of the last update statement across both passes, or -1 when neither pass wrote
        // anything.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        if (newServerPath == null) {
            return -1;
        }

        // A rename has two passes. First the exact row at serverPath is moved to newServerPath.
        // Then every remaining row whose server_path starts with the old path and "/" is rewritten.
        long result = -1;
        String selection = "server_path" + EQUAL_WEN_STR;
        String[] selectionArgs = new String[] {
            serverPath
        };
        Cursor cursor = null;
        try {
            cursor = db.query("tbl_file_list", Colums.CachedFiles.COLUMS,
                    selection, selectionArgs, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                // Modification times are stored in seconds, so a clock of 12345 ms gives 12. The
                // exact row also gets a file name taken from the new path by
                // FileUtils.getServerFileName, while its descendants only have their paths
                // changed.
                long lastModifyTime = System.currentTimeMillis() / 1000;
                ContentValues cValues = new ContentValues();
                cValues.put("server_path", newServerPath);
                cValues.put("server_mtime", lastModifyTime);
                cValues.put("client_mtime", lastModifyTime);
                cValues.put("file_name", FileUtils.getServerFileName(newServerPath));
                result = db.update("tbl_file_list",
                        cValues, selection, selectionArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }


        {

            // This pass runs whether or not the first one found a row. The first pass has already
            // moved the exact row, so this prefix match on the old path and "/" reaches the entries
            // below it. Example: old "/a/b" and new "/a/c" turn "/a/b/f" into "/a/c/f" and parent
            // "/a/b" into "/a/c".
            cursor = null;

            try {
                String fp_selection = "server_path" + LIKE;
                String[] fp_selectionArgs = new String[] {
                    serverPath + "/" + SIGN
                };

                cursor = db.query("tbl_file_list", Colums.CachedFiles.COLUMS,
                        fp_selection, fp_selectionArgs, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        long ufid = cursor.getLong(cursor.getColumnIndex("fid"));
                        String server_path = cursor.getString(cursor.getColumnIndex("server_path"));
                        String parent_path = cursor.getString(cursor.getColumnIndex("parent_path"));
                        String selectionC = "fid" + EQUAL_WEN_STR;
                        String[] selectionArgsC = new String[] {
                            ufid + ""
                        };

                        try {
                            ContentValues cValues = new ContentValues();

                            // Same literal prefix replacement as in updateBatchCachedFiles;
                            // descendants keep their own mtime and file name.
                            cValues.put("server_path", server_path.replaceFirst(Pattern.quote(serverPath),
                                    Matcher.quoteReplacement(newServerPath)));
                            cValues.put("parent_path", parent_path.replaceFirst(Pattern.quote(serverPath),
                                    Matcher.quoteReplacement(newServerPath)));

                            result = db.update("tbl_file_list", cValues, selectionC,
                                    selectionArgsC);
                        } catch (Exception e) {
                            Logs.d(LOG_TAG_DB, "update Folder Files CachedFiles exception " + e);
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                        cursor = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        return result;
    }

    /**
     * 更新类型文件
     * 
     * @param context
     * @param oldServerPath
     * @param newServerPath
     * @return
     */
    public synchronized long updateTypeFiles(Context context, String oldServerPath, String newServerPath) {
        // Renames one entry in tbl_type_file: the row at oldServerPath gets the new path, a file
        // name derived from it and a fresh server_mtime in seconds. There is no prefix pass here,
        // because only the exact old path is matched. Returns the updated count, or -1 when no row
        // had the old path.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        if (newServerPath == null) {
            return -1;
        }

        long result = -1;
        String selection = "server_path" + EQUAL_WEN_STR;
        String[] selectionArgs = new String[] {
            oldServerPath
        };
        Cursor cursor = null;
        try {
            cursor = db.query("tbl_type_file", Colums.TypeFiles.COLUMS,
                    selection, selectionArgs, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                ContentValues cValues = new ContentValues();
                long lastModifyTime = System.currentTimeMillis() / 1000;
                cValues.put("server_path", newServerPath);
                cValues.put("file_name", FileUtils.getServerFileName(newServerPath));
                cValues.put("server_mtime", lastModifyTime);
                result = db.update("tbl_type_file", cValues, selection, selectionArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return result;
    }

    /**
     * 批量添加,optimize the insert
     * 
     * @param context
     * @param commonFileInfoBeans
     * @return
     */
    public synchronized int inCrementInsertCachedFiles(Context context, List<CommonFileInfoBean> commonFileInfoBeans) {
        // Appends every bean to tbl_file_list in one transaction with no existence check, so
        // repeated calls can add rows for paths already present unless the schema rejects them;
        // rejected rows are logged and skipped. Returns 0 whenever the handle could be opened.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        db.beginTransaction();

        for (CommonFileInfoBean commonFileInfoBean : commonFileInfoBeans) {
            try {
                db.insert("tbl_file_list",
                        null, commonFileInfoBean.toContentValues());
            } catch (Exception e) {
                Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        e.getMessage());
                e.printStackTrace();
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        return 0;
    }

    /**
     * 批量添加,optimize the insert
     * 
     * @param context
     * @param commonFileInfoBeans
     * @return
     */
    public synchronized int insertCachedFiles(Context context, List<CommonFileInfoBean> commonFileInfoBeans) {
        // Replaces one directory's cached listing: rows whose parent_path equals the first bean's
        // parent path are deleted, then all beans are inserted, in one transaction. The list is
        // treated as the children of a single folder; beans with another parent are inserted
        // without their old siblings being cleared. Returns 0 after the commit.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        db.beginTransaction();
        String whereClause = "parent_path" + EQUAL_WEN_STR;
        String[] whereArgs = null;
        if (commonFileInfoBeans.size() > 0) {
            whereArgs = new String[] {
                commonFileInfoBeans.get(0).getParentPath()
            };
        }
        // Deleting before inserting means beans that disappeared from the listing leave the cache,
        // while every bean in the list is written fresh.
        db.delete("tbl_file_list", whereClause, whereArgs);

        for (CommonFileInfoBean commonFileInfoBean : commonFileInfoBeans) {
            try {
                db.insert("tbl_file_list",
                        null, commonFileInfoBean.toContentValues());
            } catch (Exception e) {
                Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        e.getMessage());
                e.printStackTrace();
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        return 0;
    }

    /**
     * 批量添加,optimize the insert
     * 
     * @param context
     * @param commonFileInfoBeans
     * @return
     */
    public synchronized int insertCachedFiles3(Context context, boolean is_refresh, List<CommonFileInfoBean> commonFileInfoBeans, String serverPath) {
        // Like the list insert above, but takes the folder path explicitly for an empty list and
        // deletes old children only when is_refresh is true; with false the beans are appended to
        // the folder's existing rows. Returns 0 after the commit, or -1 when no handle can be had.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        // Reopens through getDatabaseEx when db is closed but non-null. The
        // null check above does not catch that case.
        if (!db.isOpen()) {
            Log.info(LOG_TAG_DB, "insertCachedFiles2 the db is close");
            db = new NetDiskCreateDb().getDatabaseEx(context);
        }

        db.beginTransaction();
        String whereClause = "parent_path" + EQUAL_WEN_STR;
        String[] whereArgs = null;
        // A non-empty list keys the delete on its first bean's parent_path; an empty one falls
        // back to serverPath, so refreshing a folder that is now empty still clears its old
        // children.
        if (commonFileInfoBeans.size() > 0) {
            whereArgs = new String[] {
                commonFileInfoBeans.get(0).getParentPath()
            };
        } else {
            whereArgs = new String[] {
                serverPath
            };
        }

        // Without a refresh the existing children stay and the new beans are added beside them,
        // with no duplicate check.
        if (is_refresh)
            db.delete("tbl_file_list", whereClause, whereArgs);

        for (CommonFileInfoBean commonFileInfoBean : commonFileInfoBeans) {
            try {
                db.insert("tbl_file_list",
                        null, commonFileInfoBean.toContentValues());
            } catch (Exception e) {
                Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        e.getMessage());
                e.printStackTrace();
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        return 0;
    }

    /**
     * 批量添加,optimize the select with server_path
     * 
     * @param context
     * @param commonFileInfoBeans
     * @return
     */
    public synchronized int insertCachedFiles3(Context context, List<CommonFileInfoBean> commonFileInfoBeans, String serverPath) {
        // Always-refresh variant: the folder's old children are deleted unconditionally before the
        // beans are inserted, and with an empty list this clears the folder given by serverPath.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        // Same reopening of a closed handle as in the refresh variant above.
        if (!db.isOpen()) {
            Log.info(LOG_TAG_DB, "insertCachedFiles2 the db is close");
            db = new NetDiskCreateDb().getDatabaseEx(context);
        }

        db.beginTransaction();
        String whereClause = "parent_path" + EQUAL_WEN_STR;
        String[] whereArgs = null;
        if (commonFileInfoBeans.size() > 0) {
            whereArgs = new String[] {
                commonFileInfoBeans.get(0).getParentPath()
            };
        } else {
            whereArgs = new String[] {
                serverPath
            };
        }
        db.delete("tbl_file_list", whereClause, whereArgs);

        for (CommonFileInfoBean commonFileInfoBean : commonFileInfoBeans) {
            try {
                db.insert("tbl_file_list",
                        null, commonFileInfoBean.toContentValues());
            } catch (Exception e) {
                Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        e.getMessage());
                e.printStackTrace();
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        return 0;
    }

    /**
     * 根据服务器路径获取目录下的列表
     * 
     * @param context
     * @param serverPath
     * @return
     */
    public synchronized List<CommonFileInfoBean> getSpecifiedFiles(Context context, String serverPath) {
        // Direct children of serverPath, matched on an exact parent_path, newest server_mtime
        // first and alphabetical by file_name among equal times. Passing null as the column list
        // fetches every column, so cursor2Bean can read whatever it needs. An empty list comes
        // back for a missing handle, no match or an error.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }
        List<CommonFileInfoBean> commonFileInfoBeans = new ArrayList<CommonFileInfoBean>();
        if (db == null) {
            return commonFileInfoBeans;
        }
        Cursor cursor = null;
        try {
            String selection = "parent_path" + EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                serverPath
            };

            String sortOrder = "server_mtime desc , file_name asc";
            cursor = db.query("tbl_file_list",
                    null, selection, selectionArgs, null, null, sortOrder);
            if (cursor != null && cursor.getCount() > 0) {
                CommonFileInfoBean commonFileInfoBean;
                while (cursor.moveToNext()) {
                    commonFileInfoBean = new CommonFileInfoBean();
                    // The bean returned by cursor2Bean is what gets added, not the fresh instance
                    // it was called on.
                    commonFileInfoBean = commonFileInfoBean.cursor2Bean(cursor);
                    commonFileInfoBeans.add(commonFileInfoBean);
                }

            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        return commonFileInfoBeans;
    }

    /**
     * 根据关键字获取目录下的搜索列表
     * 
     * @param context
     * @param serverPath
     * @param keywords
     * @return
     */
    public synchronized List<CommonFileInfoBean> getSearchFiles(Context context, String serverPath, String keywords, String source) {
        // Substring search within one folder only: parent_path must equal serverPath and file_name
        // must contain keywords. For example keywords "rep" builds the pattern "%rep%" and matches
        // "report.doc". Subfolders are not searched, and the order is the same as in
        // getSpecifiedFiles.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        List<CommonFileInfoBean> commonFileInfoBeans = new ArrayList<CommonFileInfoBean>();
        if (db == null) {
            return commonFileInfoBeans;
        }
        Cursor cursor = null;
        try {
            String selection = "parent_path" + EQUAL_WEN_STR
                    + " AND " + "file_name" + LIKE;
            String[] selectionArgs = new String[] {
                    serverPath, SIGN + keywords + SIGN
            };

            String sortOrder = "server_mtime desc , file_name asc";

            cursor = db.query("tbl_file_list",
                    null, selection, selectionArgs, null,
                    null, sortOrder);
            if (cursor != null && cursor.getCount() > 0) {
                CommonFileInfoBean commonFileInfoBean;
                while (cursor.moveToNext()) {
                    commonFileInfoBean = new CommonFileInfoBean();
                    commonFileInfoBean = commonFileInfoBean.cursor2Bean(cursor);
                    commonFileInfoBeans.add(commonFileInfoBean);
                }

            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        return commonFileInfoBeans;
    }

    /**
     * 根据服务器路径获取单个文件信息
     * 
     * @param context
     * @param serverPath
     * @return
     */
    public synchronized CommonFileInfoBean getSpecifiedFileByServerPath(Context context, String serverPath) {
        // Never returns null: with no handle, no row or an error the caller gets a freshly
        // constructed bean, so emptiness must be judged from its fields. When several rows share
        // the path, each is loaded in turn and the last one wins.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        CommonFileInfoBean commonFileInfoBean = new CommonFileInfoBean();
        if (db == null) {
            return commonFileInfoBean;
        }

        Cursor cursor = null;
        try {
            String selection = "server_path" + EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                serverPath
            };

            cursor = db.query("tbl_file_list",
                    null, selection, selectionArgs, null,
                    null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    commonFileInfoBean = commonFileInfoBean.cursor2Bean(cursor);
                }

            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        return commonFileInfoBean;
    }

    /**
     * 获取文件夹列表
     * 
     * @param context
     * @param serverPath
     * @return
     */
    public synchronized List<CommonFileInfoBean> getListFolders(Context context, String serverPath) {
        // Subfolders, rows with isdir 1, directly under serverPath, sorted like getSpecifiedFiles
        // and read with every column.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        List<CommonFileInfoBean> commonFileInfoBeans = new ArrayList<CommonFileInfoBean>();
        if (db == null) {
            return commonFileInfoBeans;
        }

        // An empty or null path falls back to a fixed default root folder.
        if (TextUtils.isEmpty(serverPath)) {
            serverPath = "/apps/酷云/";
        }
        // The trailing slash is cut so that "/docs/" and "/docs" query the same parent_path value.
        // The default root loses its slash too, and "/" on its own becomes the empty string.
        if (!TextUtils.isEmpty(serverPath) && serverPath.endsWith("/")) {
            serverPath = serverPath.substring(0, serverPath.length() - 1);
        }

        Cursor cursor = null;
        try {
            String selection = "parent_path" + EQUAL_WEN_STR
                    + " AND " + "isdir" + EQUAL_WEN_STR;

            String[] selectionArgs = new String[] {
                    serverPath,
                    "1"
            };

            String sortOrder = "server_mtime desc , file_name asc";
            cursor = db.query("tbl_file_list",
                    null, selection, selectionArgs, null, null, sortOrder);
            if (cursor != null && cursor.getCount() > 0) {
                CommonFileInfoBean commonFileInfoBean;
                while (cursor.moveToNext()) {
                    commonFileInfoBean = new CommonFileInfoBean();
                    commonFileInfoBean = commonFileInfoBean.cursor2Bean(cursor);
                    commonFileInfoBeans.add(commonFileInfoBean);
                }

            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        return commonFileInfoBeans;
    }

    /**
     * 根据服务器路径获取目录下的子目录路径列表
     * 
     * @param context
     * @param serverPath
     * @return
     */
    public synchronized List<String> getSpecifiedFilePaths(Context context, String serverPath) {
        // Only the server_path of each direct subfolder, in the same order as getListFolders.
        // getSpecifiedFileSets runs the same query but drops the order and any duplicates.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        List<String> pathsList = new ArrayList<String>();
        if (db == null) {
            return pathsList;
        }

        Cursor cursor = null;
        try {
            String selection = "parent_path" + EQUAL_WEN_STR
                    + " AND " + "isdir" + EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                    serverPath, "1"
            };
            String sortOrder = "server_mtime desc , file_name asc";
            cursor = db.query("tbl_file_list", Colums.CachedFiles.COLUMS,
                    selection, selectionArgs, null, null, sortOrder);

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    String spath = cursor.getString(cursor.getColumnIndex("server_path"));
                    pathsList.add(spath);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return pathsList;
    }

    /**
     * Set form of getSpecifiedFilePaths for fast membership tests; the sort clause still runs, but
     * HashSet keeps no order. Not synchronized, unlike the list form.
     */
    public HashSet<String> getSpecifiedFileSets(Context context, String serverPath) {
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        HashSet<String> pathsSets = new HashSet<String>();
        if (db == null) {
            return pathsSets;
        }

        Cursor cursor = null;
        try {
            String selection = "parent_path" + EQUAL_WEN_STR
                    + " AND "
                    + "isdir" + EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                    serverPath, "1"
            };

            String sortOrder = "server_mtime desc , file_name asc";
            cursor = db.query("tbl_file_list", Colums.CachedFiles.COLUMS,
                    selection, selectionArgs, null, null, sortOrder);

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    String spath = cursor.getString(cursor.getColumnIndex("server_path"));
                    pathsSets.add(spath);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return pathsSets;
    }

    /**
     * Every search_text in tbl_search_history with no ordering clause, so the order is whatever
     * SQLite returns. No method in this class writes this table; cleaAllData only clears it.
     */
    public List<String> getSearchHistoryTexts(Context context) {

        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        List<String> searchTexts = new ArrayList<String>();
        if (db == null) {
            return searchTexts;
        }

        Cursor cursor = null;
        try {
            cursor = db.query("tbl_search_history", Colums.SearchHistory.COLUMS,
                    null, null, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String search_text = cursor.getString(cursor.getColumnIndex("search_text"));
                    searchTexts.add(search_text);
                }
            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return searchTexts;
    }

    /**
     * 添加或更新单个本地目录
     * 
     * @param context
     * @param localFilesBean
     * @return
     */
    public synchronized long insertLocalFiles(Context context, LocalFilesBean localFilesBean) {

        // Upsert into tbl_local_files keyed by folder_path: every row with that path is updated if
        // any exists, otherwise one is inserted. Returns the update count or the new row id, and
        // -1 for a missing handle or bean or a failed statement.
        long result = -1;
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return result;
        }

        if (localFilesBean == null) {
            return result;
        }

        String selection = "folder_path" + EQUAL_WEN_STR;
        String[] selectionArgs = new String[] {
            localFilesBean.getFolderPath()
        };
        Cursor cursor = null;
        try {
            cursor = db.query("tbl_local_files", Colums.LocalFiles.COLUMS, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    result = db.update("tbl_local_files", localFilesBean.toContentValues(), selection, selectionArgs);
                } catch (Exception e) {
                    Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(), e.getMessage());
                    e.printStackTrace();
                }
            } else {
                try {
                    result = db.insert("tbl_local_files", null, localFilesBean.toContentValues());
                } catch (Exception e) {
                    Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(), e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 批量添加,optimize the insert
     *
     * @param context
     * @param localFilesBeans
     */
    public synchronized void insertLocalFiles(Context context, ArrayList<LocalFilesBean> localFilesBeans) {
        // Batch form of the upsert, one query and one write per bean in a single transaction. Here
        // the commit and endTransaction sit in try and finally, so an error escaping the loop
        // still ends the transaction, which then rolls back.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return;
        }

        if (localFilesBeans == null) {
            return;
        }
        db.beginTransaction();
        try {
            for (LocalFilesBean localFilesBean : localFilesBeans) {
                String selection = "folder_path" + EQUAL_WEN_STR;
                String[] selectionArgs = new String[] {
                    localFilesBean.getFolderPath()
                };
                Cursor cursor = null;
                try {
                    cursor = db.query("tbl_local_files", Colums.LocalFiles.COLUMS, selection, selectionArgs, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        try {
                            db.update("tbl_local_files", localFilesBean.toContentValues(), selection, selectionArgs);
                        } catch (Exception e) {
                            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(), e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            db.insert("tbl_local_files", null, localFilesBean.toContentValues());
                        } catch (Exception e) {
                            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(), e.getMessage());
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        try {
                            cursor.close();
                            cursor = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return;
    }

    /**
     * 获取本地备份目录列表
     * 
     * @param localFolder
     * @return
     */
    public HashSet<String> getLocalFilePaths(Context context, String localFolder) {
        // An existence check in set form: the filter is folder_path equal to localFolder, so the
        // result is either empty or holds just that one string.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }
        HashSet<String> pathsSets = new HashSet<String>();
        if (db == null) {
            return pathsSets;
        }
        if (localFolder == null) {
            return pathsSets;
        }
        String selection = "folder_path" + EQUAL_WEN_STR;
        String[] selectionArgs = new String[] {
            localFolder
        };
        Cursor cursor = null;
        try {
            cursor = db.query("tbl_local_files", Colums.LocalFiles.COLUMS, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    String spath = cursor.getString(cursor.getColumnIndex("folder_path"));
                    pathsSets.add(spath);
                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return pathsSets;
    }

    /**
     * 添加下载文件
     * 
     * @param context
     * @param commonFileInfoBean
     * @return
     */
    public synchronized long addDownloadTask(Context context, TaskInfoBean commonFileInfoBean) {
        // Adds a task unless one already exists for the same server_path with type "0". Returns
        // the new row id, -2 for an existing task, or -1 for missing input or a failed query or
        // insert. The duplicate check always uses the download type, while the inserted row takes
        // whatever type the bean carries.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        if (commonFileInfoBean == null) {
            return -1;
        }

        if (commonFileInfoBean.getTaskType() == 0) {
            commonFileInfoBean.setTaskType(TASK_TYPE_DOWNLOAD_INT);
        }

        long result = -1;
        String selection = "server_path" + EQUAL_WEN_STR
                + " AND " + "type" + EQUAL_WEN_STR;
        String[] selectionArgs = new String[] {
                commonFileInfoBean.getServerPath(), TASK_TYPE_DOWNLOAD_STRING
        };
        Cursor cursor = null;
        try {
            cursor = db.query("tbl_task_info", Colums.TaskInfo.COLUMS,
                    selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                result = -2;
            } else {
                try {
                    result = db.insert("tbl_task_info",
                            null, commonFileInfoBean.toContentValues());
                } catch (Exception e) {
                    Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                            e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 删除下载文件
     * 
     * @param context
     * @param serverPath
     * @return
     */
    public synchronized int removeDownloadTask(Context context, String serverPath) {
        // Deletes only download-type rows for the server path; upload tasks for the same path
        // survive, unlike removeTask. Returns the number of rows deleted, possibly 0, or -1.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        if (serverPath == null) {
            return -1;
        }

        int result = -1;
        try {
            String selection = "server_path" + EQUAL_WEN_STR
                    + " AND " + "type" + EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                    serverPath, TASK_TYPE_DOWNLOAD_STRING
            };
            result = db.delete("tbl_task_info", selection, selectionArgs);
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取单个下载任务
     * 
     * @param context
     * @param serverPath
     * @return
     */
    public TaskInfoBean getDownloadTask(Context context, String serverPath) {
        // Returns an empty TaskInfoBean rather than null when nothing matches or the path is
        // empty; only the first matching row is loaded into it.
        TaskInfoBean result = new TaskInfoBean();
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }
        if (db == null) {
            return result;
        }
        if (TextUtils.isEmpty(serverPath)) {
            return result;
        }

        Cursor cursor = null;
        try {
            String selection = "server_path" + EQUAL_WEN_STR
                    + " AND " + "type" + EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                    serverPath, TASK_TYPE_DOWNLOAD_STRING
            };
            cursor = db.query("tbl_task_info", Colums.TaskInfo.COLUMS,
                    selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0
                    && cursor.moveToFirst()) {
                result.cursor2Bean(cursor);
            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return result;
    }

    /**
     * 获取下载任务列表
     * 
     * @param context
     * @return
     */
    public ArrayList<TaskInfoBean> getDownloadTasks(Context context) {
        // All download-type tasks in any status, unordered; getDownloadingTasks narrows this to
        // the statuses in TASK_PROCESSING.
        ArrayList<TaskInfoBean> result = new ArrayList<TaskInfoBean>();
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return result;
        }

        Cursor cursor = null;
        try {
            String selection = "type" + EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                "" + TASK_TYPE_DOWNLOAD_STRING
            };

            cursor = db.query("tbl_task_info", Colums.TaskInfo.COLUMS,
                    selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    TaskInfoBean task = new TaskInfoBean();
                    result.add(task.cursor2Bean(cursor));
                }
            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 添加上传文件
     * 
     * @param context
     * @param taskInfoBean
     * @return
     */
    public synchronized long addUploadTask(Context context, TaskInfoBean taskInfoBean) {
        // Upload tasks are keyed by local_url: a non-empty local path is required, and an existing
        // upload row for the same local_url yields -2 instead of a second row. Otherwise the new
        // row id is returned, or -1 on failure.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        if (taskInfoBean == null) {
            return -1;
        }

        if (TextUtils.isEmpty(taskInfoBean.getLocalUrl())) {
            return -1;
        }

        // 0 is also the download value, so a bean with type 0 would otherwise be stored as a
        // download and escape the upload lookups.
        if (taskInfoBean.getTaskType() == 0) {
            taskInfoBean.setTaskType(TASK_TYPE_UPLOAD_INT);
        }

        Cursor cursor = null;
        long result = -1;
        try {
            String selection = "local_url" + EQUAL_WEN_STR
                    + " AND " + "type" + EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                    taskInfoBean.getLocalUrl(), TASK_TYPE_UPLOAD_STRING
            };
            cursor = db.query("tbl_task_info", Colums.TaskInfo.COLUMS,
                    selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                result = -2;
            } else {
                try {
                    result = db.insert("tbl_task_info", null, taskInfoBean.toContentValues());
                } catch (Exception e) {
                    Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                            e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return result;
    }

    /**
     * 删除单个上传任务
     * 
     * @param context
     * @param localPath
     * @return
     */
    public synchronized int removeUploadTask(Context context, String localPath) {
        // Deletes the upload rows for a local path; download rows whose local_url matches are left
        // in place.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        if (localPath == null) {
            return -1;
        }

        int result = -1;
        try {
            String selection = "local_url" + EQUAL_WEN_STR
                    + " AND " + "type" + EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                    localPath, TASK_TYPE_UPLOAD_STRING
            };

            result = db.delete("tbl_task_info", selection, selectionArgs);
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 删除单个上传和下载任务
     * 
     * @param context
     * @param severPath
     * @return
     */
    public synchronized int removeTask(Context context, String severPath) {
        // Deletes every task row for the server path regardless of type, uploads and downloads
        // alike. Returns the deleted count, or -1.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        if (severPath == null) {
            return -1;
        }

        int result = -1;
        try {
            String selection = "server_path" + EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                severPath
            };

            result = db.delete("tbl_task_info", selection, selectionArgs);
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 批量删除上传和下载任务
     * 
     * @param context
     * @param serverPaths
     * @return
     */
    public synchronized int removeTask(Context context, List<String> serverPaths) {
        // Batch of the single-path removal in one transaction. The return value is the count from
        // the last path only: paths deleting 2 and then 0 rows return 0. An empty or null list
        // returns -1 without touching the table.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        int result = -1;
        if (db == null) {
            return result;
        }

        if (serverPaths == null || serverPaths.size() <= 0) {
            return result;
        }

        db.beginTransaction();
        for (String severPath : serverPaths) {
            try {
                String selection = "server_path" + EQUAL_WEN_STR;
                String[] selectionArgs = new String[] {
                    severPath
                };
                result = db.delete("tbl_task_info", selection, selectionArgs);
            } catch (Exception e) {
                Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        e.getMessage());
                e.printStackTrace();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return result;
    }

    /**
     * 是否存在此任务 type 上传或者下载
     * 
     * @param context
     * @param path
     * @param type
     * @return
     */
    public boolean isTaskExist(Context context, String path, int type) {
        // Downloads are looked up by server_path and any other type by local_url, matching the
        // keys addDownloadTask and addUploadTask use for their duplicate checks; the type itself
        // is also bound, as its decimal string.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        boolean result = false;
        if (db == null) {
            return result;
        }

        if (path == null) {
            return result;
        }

        Cursor cursor = null;
        try {
            String selection;
            if (type == TASK_TYPE_DOWNLOAD_INT) {
                selection = "server_path" + EQUAL_WEN_STR
                        + " AND " + "type" + EQUAL_WEN_STR;
            } else {
                selection = "local_url" + EQUAL_WEN_STR
                        + " AND " + "type" + EQUAL_WEN_STR;
            }
            String[] selectionArgs = new String[] {
                    path, String.valueOf(type)
            };

            cursor = db.query("tbl_task_info", Colums.TaskInfo.COLUMS,
                    selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                result = true;
            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 是否存在此任务taskStatus
     * 
     * @param context
     * @param path
     * @param type
     * @param taskStatus
     * @return
     */
    public boolean isTaskExist(Context context, String path, int type, int taskStatus) {
        // Same lookup with task_status added; true only when a row with exactly that status
        // exists.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        boolean result = false;
        if (db == null) {
            return result;
        }

        if (path == null) {
            return result;
        }

        Cursor cursor = null;
        try {
            String selection;
            if (type == TASK_TYPE_DOWNLOAD_INT) {
                selection = "server_path" + EQUAL_WEN_STR
                        + " AND " + "type" + EQUAL_WEN_STR
                        + " AND " + "task_status" + EQUAL_WEN_STR;
            } else {
                selection = "local_url" + EQUAL_WEN_STR
                        + " AND " + "type" + EQUAL_WEN_STR
                        + " AND " + "task_status" + EQUAL_WEN_STR;
            }
            String[] selectionArgs = new String[] {
                    path, String.valueOf(type), String.valueOf(taskStatus)
            };

            cursor = db.query("tbl_task_info", Colums.TaskInfo.COLUMS,
                    selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                result = true;
            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 获取单个上传任务
     * 
     * @param context
     * @param severPath
     * @return
     */
    public TaskInfoBean getUploadTask(Context context, String severPath) {
        // Looks up an upload by server_path with type "1", whereas the other upload methods key on
        // local_url; an empty bean comes back when nothing matches.
        TaskInfoBean result = new TaskInfoBean();
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return result;
        }

        if (severPath == null) {
            return result;
        }

        Cursor cursor = null;
        try {
            String selection = "server_path" + EQUAL_WEN_STR
                    + " AND " + "type" + EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                    severPath, TASK_TYPE_UPLOAD_STRING
            };

            cursor = db.query("tbl_task_info", Colums.TaskInfo.COLUMS,
                    selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                result.cursor2Bean(cursor);
            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 获取上传任务列表
     * 
     * @param context
     * @return
     */
    public ArrayList<TaskInfoBean> getUploadTasks(Context context) {
        // All upload-type tasks in any status, unordered.
        ArrayList<TaskInfoBean> result = new ArrayList<TaskInfoBean>();
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return result;
        }

        Cursor cursor = null;
        try {
            String selection = "type" + EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                "" + TASK_TYPE_UPLOAD_STRING
            };

            cursor = db.query("tbl_task_info", Colums.TaskInfo.COLUMS,
                    selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    TaskInfoBean bean = new TaskInfoBean();
                    result.add(bean.cursor2Bean(cursor));
                }
            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 插入单个类型文件
     * 
     * @param context
     * @param commonFileInfoBean
     * @return
     */
    public synchronized long insertTypeFiles(Context context, CommonFileInfoBean commonFileInfoBean) {
        // Upsert into tbl_type_file keyed by server_path, written with toContentValues2 rather
        // than the listing's toContentValues. Returns the update count, the new row id, or -1.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        if (commonFileInfoBean == null) {
            return -1;
        }

        long result = -1;
        String selection = "server_path" + EQUAL_WEN_STR;
        String[] selectionArgs = new String[] {
            commonFileInfoBean.getServerPath()
        };
        Cursor cursor = null;
        try {
            cursor = db.query("tbl_type_file", Colums.TypeFiles.COLUMS,
                    selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                result = db.update("tbl_type_file", commonFileInfoBean.toContentValues2(), selection, selectionArgs);
            } else {
                try {
                    result = db.insert("tbl_type_file", null, commonFileInfoBean.toContentValues2());
                } catch (Exception e) {
                    Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(), e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Change-detection map for updateTypeBatchFiles, built from the rows of one file type: key
     * file_md5@server_ctime, value server_mtime as a string. updateTypeBatchFiles puts the file id
     * in the md5 field, which is why its fid@ctime keys can be looked up here; a stored md5 "42"
     * with ctime 1000 gives "42@1000". Later rows overwrite earlier ones with the same key.
     */
    public synchronized HashMap<String, String> getCachedFileTypes(Context context, int fileType) {
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        HashMap<String, String> cftmp = new HashMap<String, String>();
        if (db == null) {
            return cftmp;
        }

        Cursor cursor = null;
        try {
            String selectionC = "file_type" + EQUAL_WEN_STR;
            String[] selectionArgsC = new String[] {
                fileType + ""
            };
            cursor = db.query("tbl_type_file", Colums.TypeFiles.COLUMS,
                    selectionC, selectionArgsC, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String fid = cursor.getString(cursor.getColumnIndex("file_md5"));
                    long ctime = cursor.getLong(cursor.getColumnIndex("server_ctime"));
                    long smtime = cursor.getLong(cursor.getColumnIndex("server_mtime"));
                    cftmp.put(fid + "@" + ctime, smtime + "");
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        return cftmp;
    }

    /**
     * 批量添加或更新类型文件
     * 
     * @param context
     * @param fileType
     * @param fileInfoBeans
     * @return
     */
    public synchronized long updateTypeBatchFiles(Context context, int fileType, List<CommonFileInfoBean> fileInfoBeans) {
        // Reconciles one type's server list with tbl_type_file inside a transaction. Beans with a
        // known fid@ctime key and a different server mtime are updated; unknown keys are updated
        // when their server path is already indexed and inserted otherwise; beans whose mtime
        // matches are skipped. Inserts run before updates, and updates are keyed by server_path.
        // Returns the count of the last update, or -1.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        long result = -1;
        db.beginTransaction();
        // Called inside the transaction and under this method's lock; the reentrant monitor lets
        // the synchronized getCachedFileTypes run from here.
        HashMap<String, String> cachedFileTypes = getCachedFileTypes(context, fileType);
        List<CommonFileInfoBean> addFileList = new ArrayList<CommonFileInfoBean>();
        List<CommonFileInfoBean> updateFileList = new ArrayList<CommonFileInfoBean>();

        for (CommonFileInfoBean item_file : fileInfoBeans) {
            long fid = item_file.getFileId();
            long server_ctime = item_file.getServerCTime();
            long smtime = item_file.getServerMTime();

            String dd = fid + "@" + server_ctime;
            if (cachedFileTypes.containsKey(dd)) {
                String serverMtime = cachedFileTypes.get(dd);

                // A cached "1500" against a server mtime of 1500 is equal and the bean is left
                // out; 1600 queues an update.
                if (!serverMtime.equals(smtime + "")) {
                    // Each stored bean carries its id in the md5 field; getCachedFileTypes builds
                    // its keys from this field and getTypeFilesOnPath parses it back into a file
                    // id.
                    item_file.setFileMd5(item_file.getFileId() + "");
                    updateFileList.add(item_file);
                }
            } else {
                String sp = item_file.getServerPath();
                if (isTypeFileExist(context, sp) > 0) {
                    item_file.setFileMd5(item_file.getFileId() + "");
                    updateFileList.add(item_file);
                } else {
                    item_file.setFileMd5(item_file.getFileId() + "");
                    addFileList.add(item_file);
                }
            }
        }

        for (CommonFileInfoBean add_item : addFileList) {
            try {
                db.insert("tbl_type_file",
                        null, add_item.toContentValues2());
            } catch (Exception e) {
                Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        e.getMessage());
                e.printStackTrace();
            }
        }

        String selection = "server_path" + EQUAL_WEN_STR;
        for (CommonFileInfoBean update_item : updateFileList) {
            String[] selectionArgs = new String[] {
                update_item.getServerPath()
            };
            try {
                result = db.update("tbl_type_file",
                        update_item.toContentValues2(), selection, selectionArgs);
            } catch (Exception e) {
                Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        e.getMessage());
                e.printStackTrace();
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        return result;
    }

    /**
     * 批量添加类型文件
     * 
     * @param context
     * @param fileType
     * @param fileInfoBeans
     * @return
     */
    public synchronized int insertTypeFiles(Context context, int fileType, List<CommonFileInfoBean> fileInfoBeans) {
        // Full replace for one file type: all tbl_type_file rows of that type are deleted and the
        // beans inserted, in one transaction. An empty or null list still deletes the type's rows,
        // leaving that type empty. Returns 0 whenever the handle could be opened.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        db.beginTransaction();

        if (fileInfoBeans != null && fileInfoBeans.size() > 0) {
            String whereClause = "file_type"
                    + EQUAL_WEN_STR;
            String[] whereArgs = new String[] {
                String.valueOf(fileType)
            };
            int successCount = db.delete("tbl_type_file", whereClause,
                    whereArgs);
            if (successCount >= 0) {
                for (CommonFileInfoBean commonFileInfoBean : fileInfoBeans) {
                    try {
                        db.insert("tbl_type_file",
                                null, commonFileInfoBean.toContentValues2());
                    } catch (Exception e) {
                        Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                                e.getMessage());
                        e.printStackTrace();
                    }
                }
            } else {
                Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        "delete type file " + fileType + " failed!");
            }
        } else {
            // 从服务器没获取到数据
            String whereClause = "file_type"
                    + EQUAL_WEN_STR;
            String[] whereArgs = new String[] {
                String.valueOf(fileType)
            };
            db.delete("tbl_type_file", whereClause,
                    whereArgs);
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "type files from net failed");
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        return 0;
    }

    /**
     * 根据服务器路径删除单个类型文件
     * 
     * @param context
     * @param serverPath
     * @return
     */
    public synchronized long deleteTypeFile(Context context, String serverPath) {
        // Deletes the type-index rows for one exact path after a lookup confirms one exists, and
        // returns the deleted count, or -1 when none matched. The listing table is not touched.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        if (serverPath == null) {
            return -1;
        }

        long result = -1;
        String selection = "server_path" + EQUAL_WEN_STR;
        String[] selectionArgs = new String[] {
            serverPath
        };
        Cursor cursor = null;
        try {
            cursor = db.query("tbl_type_file", Colums.TypeFiles.COLUMS,
                    selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                result = db.delete("tbl_type_file", selection, selectionArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
        return result;
    }

    /**
     * 根据服务器路径批量删除类型文件
     * 
     * @param context
     * @param serverPaths
     * @return
     */
    public synchronized long deleteTypeFiles(Context context, List<String> serverPaths) {
        // Per-path delete of type-index rows in one transaction; the return value reflects only
        // the last path that had a row, and is -1 if none did.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        if (serverPaths == null) {
            return -1;
        }

        long result = -1;

        db.beginTransaction();
        for (String path : serverPaths) {

            String selection = "server_path" + EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                path
            };
            Cursor cursor = null;

            try {
                cursor = db.query("tbl_type_file", Colums.TypeFiles.COLUMS,
                        selection, selectionArgs, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    result = db.delete("tbl_type_file", selection, selectionArgs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                        cursor = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        return result;
    }

    /**
     * 根据服务器路径获取对应的fileId
     * 
     * @param context
     * @param path
     * @return
     */
    public long getFileIdByPath(Context context, String path) {

        // fid of the first listing row with this server_path, or 0 when there is none, the handle
        // is missing or the query fails. 0 is thus the not-found value here, unlike the -1 the
        // exist checks return.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        long fileID = 0;
        if (db == null) {
            return fileID;
        }

        Cursor cursor = null;
        try {
            String selection = "server_path" + EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                path
            };

            cursor = db.query("tbl_file_list", Colums.CachedFiles.COLUMS,
                    selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                fileID = cursor.getLong(cursor.getColumnIndex("fid"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        return fileID;
    }

    /**
     * 获取指定目录下的类型文件 从列表 //parent_path like path+%
     * 
     * @param context
     * @param fileType
     * @param path
     * @return
     */
    public List<CommonFileInfoBean> getTypeFilesOnPathFromList(Context context, int fileType, String path) {

        // Reads type-filtered files from the main listing rather than the type index. parent_path
        // LIKE path% is a prefix match, so files in nested folders are included: path "/a" matches
        // parents "/a" and "/a/b". No ordering is applied, and only the CachedFiles columns are
        // fetched for cursor2Bean.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        List<CommonFileInfoBean> filesBeans = new ArrayList<CommonFileInfoBean>();
        if (db == null) {
            return filesBeans;
        }

        Cursor cursor = null;

        try {
            String selection = "file_type" + EQUAL_WEN_STR
                    + " AND " + "parent_path" + LIKE;
            String[] selectionArgs = new String[] {
                    String.valueOf(fileType), path + SIGN
            };

            cursor = db.query("tbl_file_list", Colums.CachedFiles.COLUMS,
                    selection, selectionArgs, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                CommonFileInfoBean fileInfoBean;
                while (cursor.moveToNext()) {
                    fileInfoBean = new CommonFileInfoBean();
                    fileInfoBean.cursor2Bean(cursor);
                    filesBeans.add(fileInfoBean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        return filesBeans;
    }

    /**
     * 获取指定目录下的类型文件
     * 
     * @param context
     * @param fileType
     * @param path
     * @return
     */
    public List<CommonFileInfoBean> getTypeFilesOnPath(Context context, int fileType, String path) {

        // Same prefix match on parent_path, but against tbl_type_file, ordered by newest
        // server_mtime and then name, with each row read by cursor2Bean2.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        List<CommonFileInfoBean> filesBeans = new ArrayList<CommonFileInfoBean>();
        if (db == null) {
            return filesBeans;
        }
        Cursor cursor = null;

        try {

            String selection = "file_type" + EQUAL_WEN_STR
                    + " AND " + "parent_path" + LIKE;
            String[] selectionArgs = new String[] {
                    String.valueOf(fileType), path + SIGN
            };
            String sortOrder = "server_mtime desc , file_name asc";

            cursor = db.query("tbl_type_file", Colums.TypeFiles.COLUMS,
                    selection, selectionArgs, null, null, sortOrder);

            if (cursor != null && cursor.getCount() > 0) {
                CommonFileInfoBean fileInfoBean;
                while (cursor.moveToNext()) {
                    fileInfoBean = new CommonFileInfoBean();
                    fileInfoBean.cursor2Bean2(cursor);
                    // Restores the file id from the md5 field, where updateTypeBatchFiles stores
                    // it; a non-numeric value is logged and the bean keeps whatever id
                    // cursor2Bean2 gave it.
                    if (!TextUtils.isEmpty(fileInfoBean.getFileMd5())) {
                        try {
                            fileInfoBean.setFileId(Long.parseLong(fileInfoBean.getFileMd5()));
                        } catch (Exception e) {
                            Log.error(TAG, "the fileMd5 error");
                        }
                    }
                    filesBeans.add(fileInfoBean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        return filesBeans;
    }

    /**
     * 获取指定类型的全部类型文件
     * 
     * @param context
     * @param fileType
     * @return
     */
    public List<CommonFileInfoBean> getTypeFiles(Context context, int fileType) {

        // All type-index rows of one type, sorted like getTypeFilesOnPath, without the md5-to-id
        // step that method performs.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        List<CommonFileInfoBean> filesBeans = new ArrayList<CommonFileInfoBean>();
        if (db == null) {
            return filesBeans;
        }

        Cursor cursor = null;

        try {

            String selection = "file_type" + EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                String.valueOf(fileType)
            };
            String sortOrder = "server_mtime desc , file_name asc";
            cursor = db.query("tbl_type_file", Colums.TypeFiles.COLUMS,
                    selection, selectionArgs, null, null, sortOrder);

            if (cursor != null && cursor.getCount() > 0) {
                CommonFileInfoBean fileInfoBean;
                while (cursor.moveToNext()) {
                    fileInfoBean = new CommonFileInfoBean();
                    fileInfoBean.cursor2Bean2(cursor);
                    filesBeans.add(fileInfoBean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        return filesBeans;
    }

    /**
     * 是否还有状态不为3的任务
     *
     * @param context
     * @return
     */
    public boolean hasRunningTasks(Context context) {
        // True when any task of either type has a task_status other than "3"; a missing handle or
        // a failed query gives false.
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }
        boolean result = false;

        if (db == null) {
            return result;
        }

        Cursor cursor = null;
        try {
            String selection = "task_status" + NOT_EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                "3"
            };

            cursor = db.query("tbl_task_info", Colums.TaskInfo.COLUMS,
                    selection, selectionArgs, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        return result;
    }

    /**
     * 更新下载任务状态
     * 
     * @param context
     * @param path
     * @param status
     */
    public synchronized int updateDownloadTaskStatus(Context context, String path, int status) {

        // A null context returns 0 before any database work, the same value as an update that
        // matched nothing. Otherwise the result is the number of download rows for the path whose
        // task_status was set.
        if (context == null) {
            return 0;
        }

        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        int result = 0;
        String onceselection = "server_path" + EQUAL_WEN_STR
                + " AND " + "type" + EQUAL_WEN_STR;
        String[] onceselectionArgs = new String[] {
                path, TASK_TYPE_DOWNLOAD_INT + ""
        };
        try {
            ContentValues cValues = new ContentValues();
            cValues.put("task_status", status);
            result = db.update("tbl_task_info", cValues, onceselection,
                    onceselectionArgs);
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 更新任务时间
     * 
     * @param context
     * @param path 路径
     * @param type 下载上传
     * @param date
     */
    public synchronized int updateTaskDate(Context context, String path, int type ,long date) {

        // Sets the date column on the task chosen the same way as in isTaskExist: by server_path
        // for downloads and by local_url for any other type. Returns rows changed, and 0 for a
        // null context.
        if (context == null) {
            return 0;
        }

        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        int result = 0;
        String onceselection;

        if (type == TASK_TYPE_DOWNLOAD_INT) {
            onceselection = "server_path" + EQUAL_WEN_STR
                    + " AND " + "type" + EQUAL_WEN_STR;
        } else {
            onceselection = "local_url" + EQUAL_WEN_STR
                    + " AND " + "type" + EQUAL_WEN_STR;
        }

        String[] onceselectionArgs = new String[] {
                path, type + ""
        };
        try {
            ContentValues cValues = new ContentValues();
            cValues.put("date", date);
            result = db.update("tbl_task_info", cValues, onceselection,
                    onceselectionArgs);
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 更新任务进度
     * 
     * @param context
     * @param path
     * @param offsize
     * @param total
     */
    public synchronized int updateDownloadTaskProgressRate(Context context, String path, long offsize, long total) {

        // Stores the transferred amount in offset_size and the total in size for the download with
        // this server path; offsize 512 and total 2048 record a quarter done. Returns rows
        // changed.
        if (context == null) {
            return 0;
        }

        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        int result = 0;
        String onceselection = "server_path" + EQUAL_WEN_STR
                + " AND " + "type" + EQUAL_WEN_STR;
        String[] onceselectionArgs = new String[] {
                path, TASK_TYPE_DOWNLOAD_INT + ""
        };
        try {
            ContentValues cValues = new ContentValues();
            cValues.put("offset_size", offsize);
            cValues.put("size", total);
            result = db.update("tbl_task_info", cValues, onceselection,
                    onceselectionArgs);
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 更新任务状态
     * 
     * @param context
     * @param path
     * @param status
     */
    public synchronized int updateUploadTaskStatus(Context context, String path, int status) {

        // Upload counterpart of updateDownloadTaskStatus, matched on local_url with the upload
        // type.
        if (context == null) {
            return 0;
        }

        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        int result = 0;
        String onceselection = "local_url" + EQUAL_WEN_STR
                + " AND " + "type" + EQUAL_WEN_STR;
        String[] onceselectionArgs = new String[] {
                path, TASK_TYPE_UPLOAD_INT + ""
        };
        try {
            ContentValues cValues = new ContentValues();
            cValues.put("task_status", status);
            result = db.update("tbl_task_info", cValues, onceselection,
                    onceselectionArgs);
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 更新路径信息
     * 
     * @param context
     * @param localPath
     * @param serPath
     * @return
     */
    public synchronized int updateDownloadTaskPaths(Context context, String localPath, String serPath) {

        // Writes local_url on the download row for serPath; an empty serPath returns -1 without a
        // write.
        if (context == null) {
            return 0;
        }

        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        if (TextUtils.isEmpty(serPath)) {
            return -1;
        }
        int result = 0;
        String onceselection = "server_path" + EQUAL_WEN_STR
                + " AND " + "type" + EQUAL_WEN_STR;
        String[] onceselectionArgs = new String[] {
                serPath, TASK_TYPE_DOWNLOAD_INT + ""
        };
        try {
            ContentValues cValues = new ContentValues();
            cValues.put("local_url", localPath);
            result = db.update("tbl_task_info", cValues, onceselection,
                    onceselectionArgs);
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 更新上传路径
     * 
     * @param context
     * @param localPath
     * @param serPath
     * @return
     */
    public synchronized int updateUploadTaskPaths(Context context, String localPath, String serPath) {

        // Points an upload, found by its local path, at a server destination: server_path is set
        // and file_name derived from it with FileUtils.getFileName. An empty localPath returns -1
        // without a write.
        if (context == null) {
            return 0;
        }

        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        if (TextUtils.isEmpty(localPath)) {
            return -1;
        }
        int result = 0;
        String onceselection = "local_url" + EQUAL_WEN_STR
                + " AND " + "type" + EQUAL_WEN_STR;
        String[] onceselectionArgs = new String[] {
                localPath, TASK_TYPE_UPLOAD_INT + ""
        };
        try {
            ContentValues cValues = new ContentValues();
            cValues.put("server_path", serPath);
            cValues.put("file_name", FileUtils.getFileName(serPath));
            result = db.update("tbl_task_info", cValues, onceselection,
                    onceselectionArgs);
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 更新上传任务进度
     * 
     * @param context
     * @param path
     * @param offsize
     * @param total
     * @return
     */
    public synchronized int updateUploadTaskProgressRate(Context context, String path, long offsize, long total) {

        // Upload counterpart of updateDownloadTaskProgressRate, matched on local_url.
        if (context == null) {
            return 0;
        }

        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        int result = 0;
        String onceselection = "local_url" + EQUAL_WEN_STR
                + " AND " + "type" + EQUAL_WEN_STR;
        String[] onceselectionArgs = new String[] {
                path, TASK_TYPE_UPLOAD_INT + ""
        };
        try {
            ContentValues cValues = new ContentValues();
            cValues.put("offset_size", offsize);
            cValues.put("size", total);
            result = db.update("tbl_task_info", cValues, onceselection,
                    onceselectionArgs);
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 删除部分任务
     *
     * @param context
     * @param type 任务类型
     * @param paths 路径信息
     * @return
     */
    public synchronized int delTasks(Context context, int type, List<String> paths) {

        // Deletes tasks of one type by path inside a transaction, using server_path for downloads
        // and local_url for uploads as the other task methods do. Returns the count from the last
        // delete, and 0 for a null or empty list, which only logs and commits an empty
        // transaction.
        if (context == null) {
            return 0;
        }

        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        db.beginTransaction();

        int result = 0;
        String whereClause = "";
        if (type == TASK_TYPE_DOWNLOAD_INT) {
            whereClause = "type" + EQUAL_WEN_STR
                    + " AND " + "server_path" + EQUAL_WEN_STR;
        } else if (TASK_TYPE_UPLOAD_INT == type) {
            whereClause = "type" + EQUAL_WEN_STR
                    + " AND " + "local_url" + EQUAL_WEN_STR;
        }

        if (paths != null && paths.size() > 0) {
            for (String path : paths) {
                // The argument order, type then path, follows the column order of the clause built
                // above.
                String[] whereArgs = new String[] {
                        type + "", path + ""
                };
                try {
                    result = db.delete("tbl_task_info", whereClause, whereArgs);
                } catch (Exception e) {
                    Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                            e.getMessage());
                    e.printStackTrace();
                }
            }
        } else {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "type files from net failed");
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return result;
    }

    /**
     * 记录某些目录是否加载过
     * 
     * @param context
     * @param severPath
     * @param notIsFirstLoaded
     */
    public synchronized int updateSpecifiedPathNotIsFirstLoaded(Context context, String severPath, boolean notIsFirstLoaded) {
        // Stores the loaded flag for a folder as is_cached 1 or 0. Deleting first and then
        // inserting means this method leaves one row per path however often it runs, and
        // getSpecifiedPathNotIsFirstLoaded reads that row back.
        if (context == null) {
            return 0;
        }

        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        int successCount = 0;
        String whereClause = "server_path" + EQUAL_WEN_STR;

        String[] whereArgs = new String[] {
                severPath
        };

        ContentValues cv = new ContentValues();
        cv.put("server_path", severPath);
        cv.put("is_cached", notIsFirstLoaded ? 1 : 0);

        try {
            db.delete("tbl_dirs_cached", whereClause, whereArgs);
            // If the delete throws, the insert is skipped and any previous row stays.
            db.insert("tbl_dirs_cached", null, cv);
        } catch (Exception e) {
            try {
            Log.error(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber() + "db exception is " + e.getMessage());
            e.printStackTrace();
            } catch (Exception e2) {
                Log.error(LOG_TAG_DB, "log exception is " + e2.getMessage());
            }
        }

        return successCount;
    }

    /**
     * Clears the loaded flag for each path, so getSpecifiedPathNotIsFirstLoaded reports false for
     * them afterwards. No transaction is used, and a throw stops the loop, leaving the later paths
     * flagged.
     */
    public synchronized int deleteSpecifiedPathNotIsFirstLoaded(Context context, List<String> severPaths) {
        if (context == null) {
            return 0;
        }

        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        int successCount = 0;
        try {
            for (String severPath : severPaths) {
                String whereClause = "server_path" + EQUAL_WEN_STR;

                String[] whereArgs = new String[] {
                        severPath
                };

                db.delete("tbl_dirs_cached", whereClause, whereArgs);
            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        }

        return successCount;
    }

    /**
     * 获取指定的路径是否被缓存过了，即是否不是第一次加载
     * 
     * @param serverPath
     * @return
     */
    public boolean getSpecifiedPathNotIsFirstLoaded(Context context, String serverPath) {
        // Reads is_cached for the path: 1 gives true and 0 gives false; with several rows the last
        // 0 or 1 read decides, and other values are ignored. A missing row, an empty path, a
        // missing handle or an error gives false.
        boolean notIsFirstLoaded = false;

        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return notIsFirstLoaded;
        }

        if (TextUtils.isEmpty(serverPath)) {
            return notIsFirstLoaded;
        }

        Cursor cursor = null;
        String whereClause = "server_path" + EQUAL_WEN_STR;
        String[] whereArgs = new String[] {
            serverPath
        };

        try {
            cursor = db.query("tbl_dirs_cached", Colums.DirsCached.COLUMS,
                    whereClause, whereArgs, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int result = cursor.getInt(cursor.getColumnIndex("is_cached"));
                    if (0 == result) {
                        notIsFirstLoaded = false;
                    } else if (1 == result) {
                        notIsFirstLoaded = true;
                    }
                }
            } else {
                notIsFirstLoaded = false;
            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return notIsFirstLoaded;
    }

    /**
     * 获取所有的等待或者正在运行的下载任务
     * 
     * @param context
     * @return
     */
    public ArrayList<TaskInfoBean> getDownloadingTasks(Context context) {
        ArrayList<TaskInfoBean> result = new ArrayList<TaskInfoBean>();

        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return result;
        }

        Cursor cursor = null;
        try {
            // Two placeholders for the status list plus one for the type, so TASK_PROCESSING must
            // hold exactly two values. The copy into arg1 leaves the shared static array unchanged
            // and yields {"0", "1", "0"} here.
            String WHERE_CLAUSE = "(task_status in (?, ?))";
            String whereClause = WHERE_CLAUSE + " AND type = ? ";
            String[] arg0 = TASK_PROCESSING;
            int arg0Len = arg0.length;
            String[] arg1 = new String[arg0Len + 1];
            System.arraycopy(arg0, 0, arg1, 0, arg0Len);
            arg1[arg0Len] = TASK_TYPE_DOWNLOAD_STRING;
            String[] whereArgs = arg1;

            cursor = db.query("tbl_task_info", Colums.TaskInfo.COLUMS,
                    whereClause, whereArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    TaskInfoBean task = new TaskInfoBean();
                    result.add(task.cursor2Bean(cursor));
                }
            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Task status values treated as in progress by getDownloadingTasks and getUploadingTasks. They
     * fill the two placeholders of "task_status in (?, ?)", so adding a value needs another
     * placeholder in both methods.
     */
    public static final String[] TASK_PROCESSING = new String[] {
            "0",
            "1"
    };

    /**
     * 获取所有的等待上传或者正在上传的任务
     * 
     * @param context
     * @return
     */
    public ArrayList<TaskInfoBean> getUploadingTasks(Context context) {
        ArrayList<TaskInfoBean> result = new ArrayList<TaskInfoBean>();

        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return result;
        }

        Cursor cursor = null;
        try {
            // Same argument assembly as getDownloadingTasks, ending in the upload type: {"0", "1",
            // "1"}.
            String WHERE_CLAUSE = "(task_status in (?, ?))";
            String whereClause = WHERE_CLAUSE + " AND type = ? ";
            String[] arg0 = TASK_PROCESSING;
            int arg0Len = arg0.length;
            String[] arg1 = new String[arg0Len + 1];
            System.arraycopy(arg0, 0, arg1, 0, arg0Len);
            arg1[arg0Len] = TASK_TYPE_UPLOAD_STRING;
            String[] whereClauseArgs = arg1;

            cursor = db.query("tbl_task_info", Colums.TaskInfo.COLUMS,
                    whereClause, whereClauseArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    TaskInfoBean task = new TaskInfoBean();
                    result.add(task.cursor2Bean(cursor));
                }
            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Clears every table, then closes db and clears the field, so the next call opens it again
     * through its null check.
     */
    public synchronized void clearDataBases(Context context) {
        try {

            // Rows are deleted while the handle is still open; cleaAllData opens or reopens it
            // itself if needed, before the close below.
            cleaAllData(context);
            if (db != null && db.isOpen()) {
                db.close();
            }
            db = null;

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 根据上传路径获取操作id
     * 
     * @param localPath
     * @return
     */
    public long getUploadTaskFromId(Context context, String localPath) {
        // Returns the data1 column of the first upload row for this local path parsed as a long,
        // or -1 when there is no row, the path is empty, or data1 is missing or not a number.
        long result = -1;
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return result;
        }

        if (TextUtils.isEmpty(localPath)) {
            return result;
        }
        Cursor cursor = null;
        try {
            String selection = "type" + EQUAL_WEN_STR
                    + " AND " + "local_url" + EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                    TASK_TYPE_UPLOAD_STRING, localPath
            };

            cursor = db.query("tbl_task_info", Colums.TaskInfo.COLUMS,
                    selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // Only the first matching row is read; once getCount is positive, moveToFirst
                // lands on a row.
                cursor.moveToFirst();
                try {
                    result = Long.parseLong(cursor.getString(cursor.getColumnIndex("data1")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 根据服务器路径获取操作id
     * 
     * @param serPath
     * @return
     */
    public long getDownloadTaskFromId(Context context, String serPath) {
        // Download counterpart of getUploadTaskFromId, found by server_path, with the same -1
        // fallbacks.
        long result = -1;
        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return result;
        }

        if (TextUtils.isEmpty(serPath)) {
            return result;
        }
        Cursor cursor = null;
        try {
            String selection = "type" + EQUAL_WEN_STR
                    + " AND " + "server_path" + EQUAL_WEN_STR;
            String[] selectionArgs = new String[] {
                    TASK_TYPE_DOWNLOAD_STRING, serPath
            };

            cursor = db.query("tbl_task_info", Colums.TaskInfo.COLUMS,
                    selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                try {
                    result = Long.parseLong(cursor.getString(cursor.getColumnIndex("data1")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Logs.d(LOG_TAG_DB, Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    
    /**
     * Lists files on external storage from MediaStore, newest date_modified first, as File objects
     * built from the _data path without checking that they exist. Types 1 to 5 filter on a MIME
     * prefix, e.g. 3 builds "mime_type like '%video/%' and _size > 0 "; 3601 to 3603 use a
     * prepared _data clause instead. Any other type outside 3600 to 3610 leaves the prefix empty,
     * and the pattern "%%" then matches every non-null mime_type.
     */
    @SuppressLint("NewApi")
    public ArrayList<File> getAllFileByType(Context context, int type) {

        ArrayList<File> resultList = new ArrayList<File>();

        StringBuilder typeBuilder = new StringBuilder();
        switch (type) {
            case 1:
                typeBuilder.append("image/");
                break;
            case 2:
                typeBuilder.append("audio/");
                break;
            case 3:
                typeBuilder.append("video/");
                break;
            case 4:
                typeBuilder.append("text/");
                break;
            case 5:
                typeBuilder.append("application/");
                break;
            case 3601:
                // 3601 selects paths ending in .apk outside /data/, while 3602 and 3603 select the
                // listed document and archive extensions. These clauses are used whole, not as
                // MIME prefixes.
                typeBuilder.append("_data like '%.apk' and _data not like '/data/%'");
                break;
            case 3602:
                typeBuilder.append("(_data like '%.doc'");
                typeBuilder.append(" or _data like '%.docx'");
                typeBuilder.append(" or _data like '%.xls'");
                typeBuilder.append(" or _data like '%.xlsx'");
                typeBuilder.append(" or _data like '%.ppt'");
                typeBuilder.append(" or _data like '%.wps')");
                break;
            case 3603:
                typeBuilder.append("(_data like '%.zip'");
                typeBuilder.append(" or _data like '%.rar'");
                typeBuilder.append(" or _data like '%.7z'");
                typeBuilder.append(" or _data like '%.iso')");
                break;
            default:
                break;
        }

        String[] projection = new String[] {
            "_data", 
        };
        Cursor cursor = null;
        try {
            String whereClause = "mime_type like '%" + typeBuilder.toString() + "%' and _size > 0 ";
            // Values from 3600 to 3610 take the builder as the whole condition instead of wrapping
            // it in a mime_type pattern; only rows with a positive size are kept in both forms.
            if (type >= 3600 && type <= 3610) {
                whereClause = typeBuilder.toString() + " and _size > 0 ";
            }

            // 查询外部存储中的文件
            cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, whereClause, null, "date_modified desc ");
            if (cursor != null && cursor.moveToFirst()) {
                int dataindex = cursor.getColumnIndex("_data");
                do {
                    String path = cursor.getString(dataindex);
                    File myFile = new File(path);
                    resultList.add(myFile);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Errors are logged and the list collected so far is returned.
            Log.error(TAG, "getAllFileByType error is ", e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    Log.error(TAG, "getAllFileByType error is ", e);
                }
            }
        }
        return resultList;
    }
    
    /**
     * Counts MediaStore rows for the extension types 3601 to 3603 whose _data path is non-empty
     * and exists on disk, so index entries for removed files are left out. Any other type returns
     * 0 without a query, and the sort order does not affect the count.
     */
    public int getFileCountByType(Context context, int type) {

        int fileCount = 0;

        StringBuilder typeBuilder = new StringBuilder();
        switch (type) {
            case 3601:
                typeBuilder.append("_data like '%.apk' and _data not like '/data/%'");
                break;
            case 3602:
                typeBuilder.append("(_data like '%.doc'");
                typeBuilder.append(" or _data like '%.docx'");
                typeBuilder.append(" or _data like '%.xls'");
                typeBuilder.append(" or _data like '%.xlsx'");
                typeBuilder.append(" or _data like '%.ppt'");
                typeBuilder.append(" or _data like '%.wps')");
                break;
            case 3603:
                typeBuilder.append("(_data like '%.zip'");
                typeBuilder.append(" or _data like '%.rar'");
                typeBuilder.append(" or _data like '%.7z'");
                typeBuilder.append(" or _data like '%.iso')");
                break;
            default:
                return fileCount;
        }

        String[] projection = new String[] {
            "_data", 
        };
        Cursor cursor = null;
        try {
            String whereClause = typeBuilder.toString() + " and _size > 0 ";
            cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, whereClause, null, "date_modified");
            if (cursor != null && cursor.moveToFirst()) {
                int dataindex = cursor.getColumnIndex("_data");
                do {
                    String path = cursor.getString(dataindex);
                    if (!TextUtils.isEmpty(path)) {
                        File myFile = new File(path);
                        // Existence is checked per row on disk, so the cost grows by one
                        // file-system call per indexed file.
                        if (myFile.exists()) {
                            fileCount++;
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.error(TAG, "getAllFileByType error is ", e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                    Log.error(TAG, "getAllFileByType error is ", e);
                }
            }
        }
        return fileCount;
    }
    
    /**
     * 清除所有数据
     *
     * @param context
     */
    public synchronized int cleaAllData(Context context) {

        // Empties the seven tables listed below in one transaction by deleting rows whose _id is
        // at least 1; rows with an _id below 1 would stay. A null context returns 0 and a handle
        // that cannot be opened -1. A closed but non-null handle is reopened through getDatabaseEx
        // first, which clearDataBases relies on after an earlier close.
        if (context == null) {
            return 0;
        }

        if (db == null) {
            db = new NetDiskCreateDb().getDatabase(context);
        }

        if (db == null) {
            return -1;
        }

        if (!db.isOpen()) {
            Log.info(LOG_TAG_DB, "cleaAllData the db is close");
            db = new NetDiskCreateDb().getDatabaseEx(context);
        }

        db.beginTransaction();

        int result = 0;
        String whereClause = "_id >= ? ";
        String[] TABLE_NAMES = {
                "tbl_file_list", "tbl_local_files",
                "tbl_search_history", "tbl_task_info",
                "tbl_dirs_cached", "tbl_type_file", "tbl_account_info"
        };

        for (String tableName : TABLE_NAMES) {
            String[] whereArgs = new String[] {
                "1"
            };
            try {
                // A failing table is logged and the remaining tables are still cleared before the
                // commit; the returned value is the count from the last table, tbl_account_info,
                // not the total.
                result = db.delete(tableName, whereClause, whereArgs);
            } catch (Exception e) {
                Log.error(TAG, "cleaAllData data error ", e);
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return result;
    }
    
}
