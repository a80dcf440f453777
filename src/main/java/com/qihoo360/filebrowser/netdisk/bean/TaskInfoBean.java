/*
 * Carries one transfer task's record and converts it to and from a database row. cursor2Bean fills
 * all twelve fields from the cursor's current row, and toContentValues writes the same twelve
 * fields back under the same column names. The two methods must stay in step: a column renamed in
 * one but not the other loses that value on the round trip.
 */
package com.qihoo360.filebrowser.netdisk.bean;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 任务管理相关
 */
public class TaskInfoBean {

    /**
     * Stored in the fid column.
     */
    private long fileId;
    /**
     * 文件的size
     */
    private long fileSize;
    /**
     * 文件传输的具体任务类型
     */
    private int taskType;
    /**
     * Stored in the server_path column.
     */
    private String serverPath;
    /**
     * 文件传输状态
     */
    private int taskStatus;
    /**
     * Stored in the remote_url column.
     */
    private String remoteUrl;
    /**
     * Stored in the local_url column.
     */
    private String localUrl;
    /**
     * 登录的账户
     */
    private String account;
    /**
     * 已经传输的文件大小
     */
    private long offSetSize;
    /**
     * 扩展字段1
     */
    private String extend1;
    /**
     * 扩展字段2
     */
    private String extend2;

    /**
     * Stored in the date column, read and written as a long.
     */
    private long date;

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public int getTaskType() {
        return taskType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public int getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(int taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getServerPath() {
        return serverPath;
    }

    public void setServerPath(String serverPath) {
        this.serverPath = serverPath;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getOffSetSize() {
        return offSetSize;
    }

    public void setOffSetSize(long offSetSize) {
        this.offSetSize = offSetSize;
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

    /**
     * Overwrites every field from the row the cursor points at now, so the caller must position
     * the cursor first. It returns this, so a new instance can be filled and used in one
     * expression, as in new TaskInfoBean().cursor2Bean(c).
     */
    public TaskInfoBean cursor2Bean(Cursor cursor) {
        fileId = cursor.getLong(cursor.getColumnIndex("fid"));
        fileSize = cursor.getLong(cursor.getColumnIndex("size"));
        taskType = cursor.getInt(cursor.getColumnIndex("type"));
        serverPath = cursor.getString(cursor.getColumnIndex("server_path"));
        taskStatus = cursor.getInt(cursor.getColumnIndex("task_status"));
        remoteUrl = cursor.getString(cursor.getColumnIndex("remote_url"));
        localUrl = cursor.getString(cursor.getColumnIndex("local_url"));
        account = cursor.getString(cursor.getColumnIndex("account"));
        date = cursor.getLong(cursor.getColumnIndex("date"));
        offSetSize = cursor.getLong(cursor.getColumnIndex("offset_size"));
        extend1 = cursor.getString(cursor.getColumnIndex("data1"));
        extend2 = cursor.getString(cursor.getColumnIndex("data2"));
        return this;
    }

    /**
     * Builds a fresh ContentValues keyed by the same column names cursor2Bean reads; a null string
     * field is put as a null value.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("fid", fileId);
        values.put("size", fileSize);
        values.put("type", taskType);
        values.put("account", account);
        values.put("local_url", localUrl);
        values.put("remote_url", remoteUrl);
        values.put("task_status", taskStatus);
        values.put("offset_size", offSetSize);
        values.put("date", date);
        values.put("server_path", serverPath);
        values.put("data1", extend1);
        values.put("data2", extend2);
        return values;
    }

    @Override
    public String toString() {
        // Fields are appended back to back with no separators, in an order unlike toContentValues.
        // For fileId 12 and fileSize 300 the text starts with 12300, and a null string appears as
        // the text null.
        StringBuffer buffer = new StringBuffer();
        buffer.append(fileId);
        buffer.append(fileSize);
        buffer.append(taskType);
        buffer.append(account);
        buffer.append(date);
        buffer.append(localUrl);
        buffer.append(remoteUrl);
        buffer.append(offSetSize);
        buffer.append(serverPath);
        buffer.append(taskStatus);
        buffer.append(extend1);
        buffer.append(extend2);
        return buffer.toString();
    }

}
