/*
 * Holds one file record, with ids, hash, paths, timestamps, thumbnail locations and list-view
 * flags, and maps it to and from database rows. cursor2Bean and toContentValues use the full
 * column set. cursor2Bean2 and toContentValues2 share a 13-column subset without fid, local_path,
 * the client times, block_list, isdir or has_subfolder. Fields that none of these four methods
 * names live only in memory.
 */
package com.qihoo360.filebrowser.netdisk.bean;

import android.content.ContentValues;
import android.database.Cursor;

public class CommonFileInfoBean {
    private long fileId; //fid  file id
    private String fileMd5; // file_md5  文件md5值
    private String fileName; // file_name 文件名
    private long fileSize; //file_size 大小
    /**
     * Stored as an int, not a boolean, and copied straight from the isdir column; getIsDir, isDir,
     * setIsDir and setDir all read or write this one field.
     */
    private int isDir = 0;
    /**
     * Stays -1 until it is set or loaded from file_type.
     */
    private int fileType = -1;
    private long serverCTime = 0; //server_ctime 文件创建时间
    private long serverMTime = 0; //server_mtime 文件修改时间
    private long clientCTime = 0; //上传到服务器的本地文件创建时间
    private long clientMTime = 0; //上传到服务器的本地文件修改时间
    private String serverPath; //server_path
    private String localPath; //本地文件的路径
    private String blockList; //block_list
    private String account; //账号
    /**
     * Starts as an empty string and is absent from every row mapping and from toString.
     */
    private String fileStatus = ""; // 文件状态
    private int hasSubFolder = 0; //has_subfolder
    /**
     * Held only as an in-memory reference; none of the cursor methods sets it.
     */
    private ImageFolderBean imageFolderBean; //图片所属的图片文件夹的bean
    private String thumbUrl; //缩略图片下载地址
    private String thumbDir; //缩略图片存放的目录
    private String parentPath; //父目录地址
    /**
     * Kept as a string and set only through setClientAddedDate.
     */
    private String clientAddedDate; //客户端记录的文件被添加到文件夹的时间
    private String extend1; // data1  扩展字段1
    private String extend2; // data2  扩展字段2
    /**
     * Defaults to 0 and is set only through setLocalLastModified.
     */
    private long localLastModified = 0; //本地文件最后修改的时间
    private int headerId; //记录所属头部的id
    private int itemType = 0; //列表项类型
    private boolean isChecked = false; //是否被选中
    private boolean isDownload = false; //是否下载了
    private boolean isUploaded = false; //是否上传了

    /**
     * Like itemType and isChecked, headerId is never read from or written to a row.
     */
    public void setHeaderId(int id) {
        headerId = id;
    }

    public int getHeaderId() {
        return headerId;
    }

    public long getLocalLastModified() {
        return localLastModified;
    }

    public void setLocalLastModified(long localLastModified) {
        this.localLastModified = localLastModified;
    }

    public boolean isUploaded() {
        return isUploaded;
    }

    public void setUploaded(boolean isUploaded) {
        this.isUploaded = isUploaded;
    }

    /**
     * Read as isDownloaded and written as setDownload; both use the isDownload field.
     */
    public boolean isDownloaded() {
        return isDownload;
    }

    public void setDownload(boolean download) {
        isDownload = download;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public long getClientMTime() {
        return clientMTime;
    }

    public void setClientMTime(long clientMTime) {
        this.clientMTime = clientMTime;
    }

    public void setClientAddedDate(String date) {
        clientAddedDate = date;
    }

    public String getClientAddedDate() {
        return clientAddedDate;
    }

    public String getExtend1() {
        return extend1;
    }

    public void setExtend1(String extend1) {
        this.extend1 = extend1;
    }

    public String getExtend2() {
        return extend2;
    }

    public void setExtend2(String extend2) {
        this.extend2 = extend2;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public int getIsDir() {
        return isDir;
    }

    public void setIsDir(int isDir) {
        this.isDir = isDir;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getFileStatus() {
        return fileStatus;
    }

    public void setFileStatus(String fileStatus) {
        this.fileStatus = fileStatus;
    }

    /**
     * Returns the same value as isHasSubFolder; setHasSubFolder is its only setter.
     */
    public int getHasSubFolder() {
        return hasSubFolder;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getThumbDir() {
        return thumbDir;
    }

    public void setThumbDir(String thumbDir) {
        this.thumbDir = thumbDir;
    }

    public String getServerPath() {
        return serverPath;
    }

    public void setServerPath(String serverPath) {
        this.serverPath = serverPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getBlockList() {
        return blockList;
    }

    public void setBlockList(String blockList) {
        this.blockList = blockList;
    }

    /**
     * Alias of getIsDir that returns the raw int rather than a boolean.
     */
    public int isDir() {
        return isDir;
    }

    /**
     * Same effect as setIsDir.
     */
    public void setDir(int dir) {
        this.isDir = dir;
    }

    public int isHasSubFolder() {
        return hasSubFolder;
    }

    public void setHasSubFolder(int hasSubFolder) {
        this.hasSubFolder = hasSubFolder;
    }

    public ImageFolderBean getImageFolderBean() {
        return imageFolderBean;
    }

    public void setImageFolderBean(ImageFolderBean imageFolderBean) {
        this.imageFolderBean = imageFolderBean;
    }

    public long getServerCTime() {
        return serverCTime;
    }

    public void setServerCTime(long serverCTime) {
        this.serverCTime = serverCTime;
    }

    public long getServerMTime() {
        return serverMTime;
    }

    public void setServerMTime(long serverMTime) {
        this.serverMTime = serverMTime;
    }

    public long getClientCTime() {
        return clientCTime;
    }

    public void setClientCTime(long clientCTime) {
        this.clientCTime = clientCTime;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int type) {
        itemType = type;
    }

    public void setChecked(boolean check) {
        isChecked = check;
    }

    public boolean isChecked() {
        return isChecked;
    }


    /**
     * Overwrites this object's 20 row fields from the cursor's current row and returns this, so it
     * chains as new CommonFileInfoBean().cursor2Bean(c). The cursor must already be positioned on
     * a row. getColumnIndex gives -1 for an absent column, so the projection must include every
     * column named here. Fields outside the row mapping keep their prior values.
     */
    public CommonFileInfoBean cursor2Bean(Cursor mCursor) {
        this.fileId = mCursor.getLong(mCursor.getColumnIndex("fid"));
        this.fileMd5 = mCursor.getString(mCursor.getColumnIndex("file_md5"));
        this.fileName = mCursor.getString(mCursor.getColumnIndex("file_name"));
        this.fileSize = mCursor.getLong(mCursor.getColumnIndex("file_size"));
        this.fileType = mCursor.getInt(mCursor.getColumnIndex("file_type"));
        this.serverPath = mCursor.getString(mCursor.getColumnIndex("server_path"));
        this.localPath = mCursor.getString(mCursor.getColumnIndex("local_path"));
        this.serverCTime = mCursor.getLong(mCursor.getColumnIndex("server_ctime"));
        this.serverMTime = mCursor.getLong(mCursor.getColumnIndex("server_mtime"));
        this.clientCTime = mCursor.getLong(mCursor.getColumnIndex("client_ctime"));
        this.clientMTime = mCursor.getLong(mCursor.getColumnIndex("client_mtime"));
        this.blockList = mCursor.getString(mCursor.getColumnIndex("block_list"));
        this.account = mCursor.getString(mCursor.getColumnIndex("account"));
        // isdir and has_subfolder come back as ints, matching the int fields.
        this.isDir = mCursor.getInt(mCursor.getColumnIndex("isdir"));
        this.hasSubFolder = mCursor.getInt(mCursor.getColumnIndex("has_subfolder"));
        this.parentPath = mCursor.getString(mCursor.getColumnIndex("parent_path"));
        this.thumbUrl = mCursor.getString(mCursor.getColumnIndex("thumb_url"));
        // The thumb_local column fills thumbDir, and data1 and data2 fill extend1 and extend2, so
        // row and field names differ here.
        this.thumbDir = mCursor.getString(mCursor.getColumnIndex("thumb_local"));
        this.extend1 = mCursor.getString(mCursor.getColumnIndex("data1"));
        this.extend2 = mCursor.getString(mCursor.getColumnIndex("data2"));
        return this;
    }

    /**
     * Builds the 19-column value set for insert or update, holding every column cursor2Bean reads
     * except local_path. Null strings are stored as SQL NULL.
     */
    public ContentValues toContentValues() {

        ContentValues mContentValues = new ContentValues();
        // fid is written from fileId, so using these values in an update also sets that column.
        mContentValues.put("fid", fileId);
        mContentValues.put("file_md5", fileMd5);
        mContentValues.put("file_name", fileName);
        mContentValues.put("file_size", fileSize);
        mContentValues.put("file_type", fileType);
        mContentValues.put("server_ctime", serverCTime);
        mContentValues.put("server_mtime", serverMTime);
        mContentValues.put("server_path", serverPath);
        mContentValues.put("isdir", isDir);
        mContentValues.put("account", account);
        mContentValues.put("thumb_url", thumbUrl);
        mContentValues.put("thumb_local", thumbDir);
        mContentValues.put("has_subfolder", hasSubFolder);
        mContentValues.put("block_list", blockList);
        mContentValues.put("parent_path", parentPath);
        mContentValues.put("client_ctime", clientCTime);
        mContentValues.put("client_mtime", clientMTime);

        mContentValues.put("data1", extend1);
        mContentValues.put("data2", extend2);
        return mContentValues;
    }


    /**
     * Reads only the 13 shared columns and leaves fileId, localPath, isDir, hasSubFolder,
     * blockList and the client times as they were. On a fresh bean, for example, fileId stays 0
     * and localPath stays null.
     */
    public CommonFileInfoBean cursor2Bean2(Cursor mCursor) {
        this.fileMd5 = mCursor.getString(mCursor.getColumnIndex("file_md5"));
        this.fileName = mCursor.getString(mCursor.getColumnIndex("file_name"));
        this.fileSize = mCursor.getLong(mCursor.getColumnIndex("file_size"));
        this.fileType = mCursor.getInt(mCursor.getColumnIndex("file_type"));
        this.serverPath = mCursor.getString(mCursor.getColumnIndex("server_path"));
        this.serverCTime = mCursor.getLong(mCursor.getColumnIndex("server_ctime"));
        this.serverMTime = mCursor.getLong(mCursor.getColumnIndex("server_mtime"));
        this.account = mCursor.getString(mCursor.getColumnIndex("account"));
        this.parentPath = mCursor.getString(mCursor.getColumnIndex("parent_path"));
        this.thumbUrl = mCursor.getString(mCursor.getColumnIndex("thumb_url"));
        this.thumbDir = mCursor.getString(mCursor.getColumnIndex("thumb_local"));
        this.extend1 = mCursor.getString(mCursor.getColumnIndex("data1"));
        this.extend2 = mCursor.getString(mCursor.getColumnIndex("data2"));
        return this;
    }


    /**
     * Writes the same 13 columns that cursor2Bean2 reads, so the two round-trip each other; no fid
     * is written.
     */
    public ContentValues toContentValues2() {

        ContentValues mContentValues = new ContentValues();
        mContentValues.put("file_md5", fileMd5);
        mContentValues.put("file_name", fileName);
        mContentValues.put("file_size", fileSize);
        mContentValues.put("file_type", fileType);
        mContentValues.put("server_ctime", serverCTime);
        mContentValues.put("server_mtime", serverMTime);
        mContentValues.put("server_path", serverPath);
        mContentValues.put("account", account);
        mContentValues.put("thumb_url", thumbUrl);
        mContentValues.put("thumb_local", thumbDir);
        mContentValues.put("parent_path", parentPath);
        mContentValues.put("data1", extend1);
        mContentValues.put("data2", extend2);
        return mContentValues;
    }

    /**
     * Joins 19 fields with '<' in a fixed order, and null fields print as "null". A fresh bean
     * with only fileId set to 7 gives
     * 7<null<null<0<-1<null<0<0<0<0<null<null<0<0<null<null<null<null<null. localPath and the
     * in-memory-only fields are left out.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(fileId).append("<");
        buffer.append(fileMd5).append("<");
        buffer.append(fileName).append("<");
        buffer.append(fileSize).append("<");
        buffer.append(fileType).append("<");
        buffer.append(serverPath).append("<");
        buffer.append(serverCTime).append("<");
        buffer.append(serverMTime).append("<");
        buffer.append(clientCTime).append("<");
        buffer.append(clientMTime).append("<");
        buffer.append(blockList).append("<");
        buffer.append(account).append("<");
        buffer.append(hasSubFolder).append("<");
        buffer.append(isDir).append("<");
        buffer.append(parentPath).append("<");
        buffer.append(thumbDir).append("<");
        buffer.append(thumbUrl).append("<");
        buffer.append(extend1).append("<");
        buffer.append(extend2);
        return buffer.toString();
    }
}
