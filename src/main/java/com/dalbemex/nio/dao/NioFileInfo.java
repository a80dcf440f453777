package com.dalbemex.nio.dao;

import java.io.Serializable;

public class NioFileInfo implements Serializable {
    private static final long serialVersionUID = -1148160319420156995L;
    /**
     * Transfer states kept in fileState; a new object starts in TRANSFER_WAITING.
     */
    public static final int TRANSFER_WAITING = 0x10;
    public static final int TRANSFERING = 0x11;
    public static final int TRANSFER_OK = 0x12;
    public static final int TRANSFER_CANCEL = 0x13;
    /**
     * Error codes kept in errorCode; NO_ERROR means no failure was recorded.
     */
    public static final int NO_ERROR = 0x0;
    public static final int FILE_SIZE_MISMATCH = 0x200;
    public static final int RECEIVE_FILE_CREATE_ERROR = 0x330;
    public static final int FILE_CHANNEL_CANCELED = 0x210;
    public static final int FILE_CHANNEL_ERROR = 0x211;
    public static final int FILE_SEND_EXCEPTION = 0x220;
    public static final int FILE_RECEIVE_EXCEPTION = 0x230;
    public static final int SDCARD_PATH_ERROR = 0x310;
    public static final int NO_RECEIVE_SPACE_LEFT = 0x311;
    public static final int SEND_FILE_NOT_FOUND = 0x320;
    public static final int SEND_FILE_ACCESS_ERROR = 0x321;

    /* File unique key */
    public long fileID;

    /* File size */
    public long fileSize;

    /* File display name */
    public String fileDisplayName = null;

    /* File transfer status */
    public int fileState;

    /* File type */
    public int fileType;

    /* Thumbnail path */
    public String sendFileThumbnail;
    public String receiveFileThumbnail;
    public String sendFileFullPath;
    public String receiveFileFullPath;
    public String sendFileName;
    public String receiveFileName;

    /* Whether receive the file in the root of SDCard */
    public boolean isNeedReceiveSDCardRoot;

    /* Whether to receive the file overwrite when the file already exists */
    public boolean isReceiveFileOverwrite;

    /* Error code */
    public int errorCode = NO_ERROR;

    /* Extra information */
    public String extra = null;

    public NioFileInfo() {
	isNeedReceiveSDCardRoot = true;
	isReceiveFileOverwrite = false;

	fileState = TRANSFER_WAITING;
	errorCode = NO_ERROR;

	// The ID is the current time in milliseconds plus this object's identity hash code. For
	// example, 1000000000000 + 12345 gives 1000000012345. Two objects can still end up with the
	// same ID.
	fileID = System.currentTimeMillis() + System.identityHashCode(this);
    }

    /**
     * The copy keeps fileID, so it still equals the original, but it resets state to
     * TRANSFER_WAITING and the error to NO_ERROR. isReceiveFileOverwrite is not copied and falls
     * back to the constructor default of false.
     */
    public NioFileInfo newCopy() {
	NioFileInfo toFileinfo = new NioFileInfo();
	toFileinfo.fileID = this.fileID;
	toFileinfo.fileSize = this.fileSize;
	toFileinfo.fileDisplayName = this.fileDisplayName;
	toFileinfo.fileState = TRANSFER_WAITING;
	toFileinfo.fileType = this.fileType;
	toFileinfo.receiveFileFullPath = this.receiveFileFullPath;
	toFileinfo.isNeedReceiveSDCardRoot = this.isNeedReceiveSDCardRoot;
	toFileinfo.receiveFileName = this.receiveFileName;

	toFileinfo.receiveFileThumbnail = this.receiveFileThumbnail;

	toFileinfo.sendFileFullPath = this.sendFileFullPath;
	toFileinfo.sendFileName = this.sendFileName;
	toFileinfo.sendFileThumbnail = this.sendFileThumbnail;
	toFileinfo.errorCode = NO_ERROR;
	toFileinfo.extra = this.extra;
	return toFileinfo;
    }

    @Override
    public boolean equals(Object o) {
	NioFileInfo fileinfo = (NioFileInfo) o;
	// Only fileID, fileType and sendFileFullPath take part in equality. Two null send paths count
	// as equal.
	return this.fileID == fileinfo.fileID
		&& this.fileType == fileinfo.fileType
		&& (this.sendFileFullPath == null ? fileinfo.sendFileFullPath == null
			: this.sendFileFullPath.equals(fileinfo.sendFileFullPath));
    }

    @Override
    public int hashCode() {
	return (int) (fileID ^ (fileID >>> 32));
    }
}
