package com.qihoo360.filebrowser.netdisk.exception;

/**
 * Error of a netdisk request, as handed to NetDiskCallback. No netdisk client exists in this
 * app, so nothing creates one.
 */
public class NetDiskErrorCode {
}
