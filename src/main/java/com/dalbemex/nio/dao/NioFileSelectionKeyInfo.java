/*
 * Connection state for a file transfer channel: the file list, the file now in transfer, and file,
 * channel and buffer handles for each direction, plus positions and marks for progress. It
 * declares its own sendMessageBuffer and receiveMessageBuffer, which hide the base-class fields of
 * the same names.
 */
package com.dalbemex.nio.dao;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

public class NioFileSelectionKeyInfo extends NioSelectionKeyInfo {
    /* 读入数据缓存 */
    public byte[] readByte;
    public boolean isCancelTransfer = false;

    public List<NioFileInfo> filelist;
    public NioFileInfo nowTransferFileinfo;
    // send file
    public File sendFile;
    public FileChannel sendFileChannel;
    public ByteBuffer sendFileMapBuffer;
    public RandomAccessFile raSendFile;
    // send file buffer

    public long sendFilePosition = 0;
    public ByteBuffer sendMessageBuffer;
    public long sendFileDataMark = 0;
    public long sendFileTimeMark = 0;
    // receive file
    public File receiveFile;
    /* 接收到文件数据到的硬盘上，同时映射到内存的缓存 */
    public ByteBuffer receiveFileMapBuffer;
    /* 接收到文件信息将要保存到的文件管道 */
    public FileChannel receiveFileChannel;

    public RandomAccessFile raReceiveFile;
    /* 接收到文件信息将要保存到的文件路径 */
    public String receiveFilePath;
    /* 接收到文件长度 */
    public long receiveFilePosition = 0;
    public long receiveFileLength = 0;

    // receive file buffer
    public ByteBuffer receiveMessageBuffer;
    public long receiveFileDataMark = 0;
    public long receiveFileTimeMark = 0;

    /**
     * Does not call the base init, so only these subclass buffers are allocated, each 64 * 1024 =
     * 65536 bytes.
     */
    @Override
    public void init() {
	readByte = new byte[64 * 1024];
	sendMessageBuffer = ByteBuffer.allocate(64 * 1024);
	receiveMessageBuffer = ByteBuffer.allocate(64 * 1024);
    }
}
